/*
 * Runs Main under Robolectric and checks the main menu: the labels of the four buttons, that
 * creating the activity leaves exactly one row in the config table of the gamecard database, and
 * that the quit button finishes the activity.
 */
package com.tordavik.gamecard.coinchelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;

import com.tordavik.gamecard.coinche.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void setUp() throws Exception {
        Screen.reset();
    }

    @Test
    public void mainMenuShowsItsButtonsSeedsTheConfigRowAndQuits() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertEquals("Play solo", ((Button) main.findViewById(R.id.play_solo_button)).getText().toString());
        assertEquals("Play online", ((Button) main.findViewById(R.id.play_online_button)).getText().toString());
        assertEquals("Bluetooth", ((Button) main.findViewById(R.id.play_on_bluetooth_button)).getText().toString());
        assertEquals("Settings", ((Button) main.findViewById(R.id.config_button)).getText().toString());

        // The database file is opened directly and read-only, so this check does not go through
        // the app's DAO.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("gamecard").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT score_to_win FROM config", null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        db.close();

        main.findViewById(R.id.quit_button).performClick();
        // isFinishing() turns true only after finish() has been called, so the click must have
        // requested it.
        assertTrue(main.isFinishing());
    }
}
