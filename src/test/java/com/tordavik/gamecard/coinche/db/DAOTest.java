/*
 * Checks the DAO against the SQLite database it writes, reading rows back through a separate
 * read-only connection so the assertions see what was stored. Each test builds a fresh DAO on the
 * Robolectric application context after Screen.reset(). The tests cover three things: the single
 * config row being seeded and then replaced, a saved game surviving a reload through a new DAO,
 * and the exception list's count limit and deletion.
 */
package com.tordavik.gamecard.coinche.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordavik.gamecard.coinche.Screen;
import com.tordavik.gamecard.coinche.object.CoincheConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DAOTest {

    private Context context;
    private DAO dao;

    @Before
    public void setUp() throws Exception {
        Screen.reset();
        context = RuntimeEnvironment.getApplication();
        dao = new DAO(context);
    }

    /** The config rows as "login score type savedGame". */
    private String[] configRows() {
        // Opens the gamecard database file directly and read-only, bypassing the DAO, and closes
        // it before returning.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("gamecard").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT login, score_to_win, simple_belote, saved_game FROM config", null);
        String[] rows = new String[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            // String concatenation turns a NULL saved_game into the text null, as in the expected
            // rows below.
            rows[i] = c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getString(3);
        }
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void firstLoadSeedsOneRowAndSaveReplacesIt() {
        CoincheConfig.loadConfig(dao);
        assertEquals("[Unknown 1500 1 null]", Arrays.toString(configRows()));

        CoincheConfig config = CoincheConfig.getCoincheConfig();
        config.setLogin("Zoe");
        config.setScoreToWin(2500);
        config.setSimpleBelote(CoincheConfig.BELOTE_CONTREE_GAME);
        CoincheConfig.saveConfig(dao);
        // There is still exactly one row, so saveConfig replaces the seeded row instead of adding
        // one; BELOTE_CONTREE_GAME is stored as 2.
        assertEquals("[Zoe 2500 2 null]", Arrays.toString(configRows()));
    }

    @Test
    public void savedGameSurvivesReload() {
        CoincheConfig config = CoincheConfig.getCoincheConfig();
        config.setSavedGame("saved-game-state");
        config.setScoreToWin(1000);
        CoincheConfig.saveConfig(dao);

        // The in-memory values are changed after saving, so the assertions only pass if loadConfig
        // through a new DAO overwrites them from the database.
        config.setSavedGame(null);
        config.setScoreToWin(3000);
        CoincheConfig.loadConfig(new DAO(context));
        assertEquals("saved-game-state", CoincheConfig.getCoincheConfig().getSavedGame());
        assertEquals(1000, CoincheConfig.getCoincheConfig().getScoreToWin());
    }

    @Test
    public void exceptionListIsCappedAndDeleteEmptiesIt() {
        for (String e : new String[] {"first", "second", "third"}) {
            assertTrue(dao.addException(e));
        }
        // The argument caps the count: with three stored, 2 returns two entries, and 10 returns
        // all three in the order they were added.
        assertEquals(2, dao.getExceptionList(2).size());
        assertEquals(Arrays.asList("first", "second", "third"), dao.getExceptionList(10));
        assertTrue(dao.deleteExceptions());
        assertEquals(0, dao.getExceptionList(10).size());
    }
}
