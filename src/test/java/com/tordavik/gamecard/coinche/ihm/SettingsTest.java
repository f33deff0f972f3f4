/*
 * Robolectric tests that drive the settings screen opened from the main menu. The first test edits
 * the rule toggles, the score and the login, then saves. It builds a new main activity and checks
 * that the values come back and reach the config of the next solo game. The second checks that an
 * empty login or score is refused with a toast, and that Back leaves both memory and the stored
 * config row unchanged. The third opens the game-config view from the table menu during a game and
 * checks it shows the running config read-only.
 */
package com.tordavik.gamecard.coinche.ihm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.tordavik.gamecard.coinche.Screen;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The eight toggles that the first test clicks once each. The expected array in that test is
     * indexed in this same order, so the two must be kept aligned.
     */
    private static final int[] BOXES = {R.id.under_cut, R.id.belote_count, R.id.done_point_count, R.id.direct_call,
        R.id.all_without_trump, R.id.coinche_player_turn, R.id.over_self_announce, R.id.auto_game_search};

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each one starts from the state Screen.reset() sets up.
        Screen.reset();
    }

    /**
     * Clicks the menu's config button and returns the PreferenceConfigIHM that Screen.next yields
     * for the activity started from main.
     */
    private static PreferenceConfigIHM openSettings(Main main) {
        main.findViewById(R.id.config_button).performClick();
        return Screen.next(main, PreferenceConfigIHM.class);
    }

    private static CompoundButton box(Activity a, int id) {
        return (CompoundButton) a.findViewById(id);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Runs the tasks queued on the main looper, so work posted by a click, such as a toast or a
     * finish, has happened before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editedSettingsAreSavedKeptAfterRestartAndUsedByTheNextSoloGame() throws Exception {
        PreferenceConfigIHM settings = openSettings(Robolectric.buildActivity(Main.class).setup().get());
        // The starting state: plain belote mode with announces on.
        assertTrue(box(settings, R.id.belote).isChecked());
        assertTrue(box(settings, R.id.use_announce).isChecked());
        // Choosing the contree mode disables the announce toggle and shows it unchecked. Choosing
        // coinchee enables it again with its stored value.
        box(settings, R.id.belote_contree).performClick();
        assertFalse(box(settings, R.id.use_announce).isEnabled());
        assertFalse(box(settings, R.id.use_announce).isChecked());
        box(settings, R.id.belote_coinchee).performClick();
        assertTrue(box(settings, R.id.use_announce).isEnabled());
        assertTrue("stored announce value comes back", box(settings, R.id.use_announce).isChecked());
        // Unchecks announces while in coinchee mode; after the restart the toggle must be enabled
        // but unchecked.
        box(settings, R.id.use_announce).performClick();
        for (int id : BOXES) {
            box(settings, id).performClick();
        }
        ((EditText) settings.findViewById(R.id.score_to_win_text)).setText("2000");
        ((EditText) settings.findViewById(R.id.login_text)).setText("Alice");
        settings.findViewById(R.id.save_button).performClick();
        idle();
        // A valid save closes the settings screen.
        assertTrue(settings.isFinishing());

        // The reset and a newly built Main stand for a restart, so the checks below see what the
        // save kept.
        Screen.reset();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        settings = openSettings(main);
        assertTrue(box(settings, R.id.belote_coinchee).isChecked());
        assertFalse(box(settings, R.id.belote).isChecked());
        assertFalse(box(settings, R.id.belote_contree).isChecked());
        assertTrue(box(settings, R.id.use_announce).isEnabled());
        assertFalse(box(settings, R.id.use_announce).isChecked());
        // The state of each BOXES entry after the single click each received above.
        boolean[] expected = {true, false, true, true, true, true, false, false};
        for (int i = 0; i < BOXES.length; i++) {
            // The resource entry name is the failure message, so a failing assertion names the
            // toggle.
            assertEquals(settings.getResources().getResourceEntryName(BOXES[i]), expected[i], box(settings, BOXES[i]).isChecked());
        }
        assertEquals("2000", text(settings, R.id.score_to_win_text));
        assertEquals("Alice", text(settings, R.id.login_text));

        // Starting a solo game must launch CoincheIHM with the saved score and the coinchee mode
        // in the running game's config.
        main.findViewById(R.id.play_solo_button).performClick();
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(CoincheIHM.class.getName(), game.getComponent().getClassName());
        CoincheConfig played = CoincheResources.getCoincheResources().couincheCommon.getCoincheConfig();
        assertEquals(2000, played.getScoreToWin());
        assertEquals(CoincheConfig.BELOTE_COINCHEE_GAME, played.getSimpleBelote());
    }

    @Test
    public void emptyLoginOrScoreIsRefusedAndBackLeavesWithoutSaving() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        PreferenceConfigIHM settings = openSettings(main);
        // Makes an unsaved change, which the end of the test checks was dropped.
        box(settings, R.id.under_cut).performClick();
        // Each case holds the login, the score and the toast expected when saving; each blanks one
        // field.
        String[][] cases = {{"", "2000", "Enter a login."}, {"Bob", "", "Enter a score to win."}};
        for (String[] c : cases) {
            ((EditText) settings.findViewById(R.id.login_text)).setText(c[0]);
            ((EditText) settings.findViewById(R.id.score_to_win_text)).setText(c[1]);
            settings.findViewById(R.id.save_button).performClick();
            idle();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // A refused save keeps the screen open, so the next case runs on the same activity.
            assertFalse(settings.isFinishing());
        }
        ((EditText) settings.findViewById(R.id.score_to_win_text)).setText("2000");
        settings.findViewById(R.id.back_button).performClick();
        idle();
        assertTrue(settings.isFinishing());

        // In memory the change was not applied and the score stays at 1500.
        assertFalse(CoincheConfig.getCoincheConfig().isUnderCut());
        assertEquals(1500, CoincheConfig.getCoincheConfig().getScoreToWin());
        // Reads the app's "gamecard" database directly: the config table must hold one row with
        // login "Unknown", score 1500 and under_cut 0.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("gamecard").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor row = db.rawQuery("SELECT login, score_to_win, under_cut FROM config", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Unknown", row.getString(0));
        assertEquals(1500, row.getInt(1));
        assertEquals(0, row.getInt(2));
        row.close();
        db.close();
    }

    @Test
    public void tableMenuShowsTheRunningGameConfigReadOnly() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Starts a game so the table exists; its config is then replaced.
        main.findViewById(R.id.play_solo_button).performClick();
        String s = CoincheConfig.PARAM_SEPARATOR;
        // A serialized config of twelve fields, each followed by PARAM_SEPARATOR. The checked and
        // unchecked arrays below give the toggles it sets, and the score field shows 3000.
        CoincheResources.getCoincheResources().couincheCommon.setCoincheConfig(CoincheConfig.deserialize(
                "true" + s + "false" + s + "true" + s + "true" + s + "2" + s + "true" + s + "true" + s + "3000" + s
                + "false" + s + "true" + s + "false" + s + "false" + s));
        CoincheIHM table = Screen.next(main, CoincheIHM.class);
        // The table's menu item opens the GameConfigIHM for the running game.
        shadowOf(table).clickMenuItem(R.id.game_config);
        GameConfigIHM shown = Screen.next(table, GameConfigIHM.class);

        int[] checked = {R.id.belote_contree, R.id.under_cut, R.id.done_point_count, R.id.direct_call,
            R.id.all_without_trump, R.id.coinche_player_turn};
        int[] unchecked = {R.id.belote, R.id.belote_coinchee, R.id.belote_count, R.id.use_announce, R.id.over_self_announce};
        for (int id : checked) {
            assertTrue(shown.getResources().getResourceEntryName(id), box(shown, id).isChecked());
        }
        for (int id : unchecked) {
            assertFalse(shown.getResources().getResourceEntryName(id), box(shown, id).isChecked());
        }
        // Every rule toggle listed here and the score field are disabled. With Save hidden, the
        // login row emptied and auto_game_search absent, the view cannot change the config.
        int[] disabled = {R.id.belote, R.id.belote_coinchee, R.id.belote_contree, R.id.under_cut, R.id.belote_count,
            R.id.done_point_count, R.id.direct_call, R.id.use_announce, R.id.all_without_trump, R.id.score_to_win_text};
        for (int id : disabled) {
            assertFalse(shown.getResources().getResourceEntryName(id), shown.findViewById(id).isEnabled());
        }
        assertEquals("3000", text(shown, R.id.score_to_win_text));
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.save_button).getVisibility());
        assertEquals(0, ((ViewGroup) shown.findViewById(R.id.login_linear_layout)).getChildCount());
        assertNull(shown.findViewById(R.id.auto_game_search));

        shown.findViewById(R.id.back_button).performClick();
        assertTrue(shown.isFinishing());
        // Stops the game started in this test.
        CoincheResources.getCoincheResources().couincheCommon.stopGame();
    }
}
