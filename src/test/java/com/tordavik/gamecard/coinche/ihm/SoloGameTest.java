/*
 * Robolectric tests that play the solo game through its table activity. One runs a full deal with
 * a human bid, a declared tierce and card drags, then folds and unfolds the score panel, and plays
 * on to the end of the game and a replay. Others cover when a double tap may coinche, the About
 * and New game menu entries, and leaving with a save, then resuming or dropping it. playSolo must
 * run first in each test: it sets the table and game fields that the helpers read. The game
 * advances on its own thread, so tests poll its phase with Screen.waitFor and Screen.frame.
 */
package com.tordavik.gamecard.coinche.ihm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordavik.gamecard.coinche.Screen;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.AnnounceList;
import com.tordavik.gamecard.coinche.object.CheatAnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheCard;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.ihm.CardGameDrawer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SoloGameTest {
    /**
     * Set by playSolo and set again when a game is resumed or restarted, since each start yields a
     * new table and game object.
     */
    private CoincheIHM table;
    private CouincheCommon game;

    @Before
    public void setUp() throws Exception {
        Screen.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Resets again after each test, so a game left running does not carry into the next class.
        Screen.reset();
    }

    private CoincheIHM playSolo() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Set before the click so the game it starts uses coinchee mode, where announces are
        // declared.
        CoincheConfig.getCoincheConfig().setSimpleBelote(CoincheConfig.BELOTE_COINCHEE_GAME);
        main.findViewById(R.id.play_solo_button).performClick();
        table = Screen.next(main, CoincheIHM.class);
        game = CoincheResources.getCoincheResources().couincheCommon;
        return table;
    }

    private View drawer() {
        return CoincheResources.getCoincheResources().cardGameDrawer;
    }

    /**
     * The last child of the announce bubble is its row of buttons. Which index is OK or pass
     * depends on the bubble shown, so each caller picks by index.
     */
    private ViewGroup bubbleButtons() {
        LinearLayout bubble = table.findViewById(R.id.announce_layout);
        return (ViewGroup) bubble.getChildAt(bubble.getChildCount() - 1);
    }

    /**
     * The phase alone is not enough: the bubble for that phase must also have children before a
     * test clicks in it.
     */
    private void waitForPhase(int phase, int seconds) throws InterruptedException {
        Screen.waitFor(table, "phase " + phase, seconds, () -> game.getCurrentPhase() == phase
                && ((LinearLayout) table.findViewById(R.id.announce_layout)).getChildCount() > 0);
    }

    /** Gives seat 0 the seven, eight and nine of hearts, swapped with whoever holds them. */
    private void giveTierceOfHearts() {
        CoinchePlayer me = game.getMainPlayer();
        // For each of the three card types that the test treats as seven to nine of hearts, any
        // copy held by seats 1 to 3 is swapped with seat 0's first non-heart card. The break stops
        // after one swap per found card.
        for (int type = 6; type <= 8; type++) {
            for (int seat = 1; seat < 4; seat++) {
                CoinchePlayer other = game.getPlayerList().getPlayer(seat);
                for (int i = 0; i < 8; i++) {
                    if (other.getCard(i).getColor() == Announce.HEART && other.getCard(i).getType() == type) {
                        for (int j = 0; j < 8; j++) {
                            if (me.getCard(j).getColor() != Announce.HEART) {
                                CoincheCard mine = me.getCard(j);
                                me.getCardHand().setCard(j, other.getCard(i));
                                other.getCardHand().setCard(i, mine);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Test
    public void soloGameFromTheMenuPlaysADealToTheEndOfTheGameAndReplays() throws Exception {
        playSolo();
        // With 1 point to win, the first deal that scores ends the game, which the end of this
        // test waits for.
        CoincheConfig.getCoincheConfig().setScoreToWin(1);
        waitForPhase(CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE, 10);

        // the table: a hand of 8 drawn cards, all on the screen, 8 backs for each other seat, team names, scores
        CoinchePlayer me = game.getMainPlayer();
        for (int i = 0; i < 8; i++) {
            Point at = me.getCard(i).getPosition();
            // Each card in seat 0's hand lies fully inside the drawer's width.
            assertTrue("card at " + at, at.x >= 0 && at.x + CardGameDrawer.CARD_WIDTH <= drawer().getWidth());
        }
        for (int seat = 1; seat < 4; seat++) {
            assertEquals(8, game.getPlayerList().getPlayer(seat).getNbCard());
        }
        assertEquals(" U - F ", ((TextView) table.findViewById(R.id.team_ns_text)).getText().toString());
        assertEquals(" Karine ", ((TextView) table.findViewById(R.id.login_right)).getText().toString());
        assertEquals(" 0", ((TextView) ((ViewGroup) table.findViewById(R.id.score_1)).getChildAt(0)).getText().toString());

        // the bidding bubble: every value the rules allow (capot and generale included), four colours
        LinearLayout galleries = (LinearLayout) ((LinearLayout) table.findViewById(R.id.announce_layout)).getChildAt(0);
        VerticalGallery values = (VerticalGallery) galleries.getChildAt(1);
        VerticalGallery colours = (VerticalGallery) galleries.getChildAt(2);
        // At the opening bid 25 value indices are allowed. The value gallery holds two children
        // more than that, and the colour gallery four colours plus two.
        int allowedValues = game.getAnnounceBoard().getAuthorizedValueIndex(true).size();
        assertEquals(25, allowedValues);
        assertEquals(allowedValues + 2, ((ViewGroup) values.getChildAt(0)).getChildCount());
        assertEquals(4 + 2, ((ViewGroup) colours.getChildAt(0)).getChildCount());
        // the screen is landscape, so both galleries and OK have room in the bubble
        assertTrue(values.getWidth() > 0 && colours.getWidth() > 0 && bubbleButtons().getChildAt(1).getWidth() > 0);

        // Done before bidding so the declaration phase later offers this tierce.
        giveTierceOfHearts();
        // OK without moving either gallery bids the first entries: seat 0, 80, clubs.
        bubbleButtons().getChildAt(1).performClick();
        Screen.waitFor(table, "the bid", 5, () -> game.getAnnounceBoard().size() > 0);
        Announce bid = game.getAnnounceBoard().getAnnounce(0);
        assertEquals(0, bid.getPlayerIndex());
        assertEquals(Announce.INDEX_VALUE_80, bid.getValueIndex());
        assertEquals(Announce.CLUB, bid.getColor());

        // Ensures an illegal drag is tried once at most during the deal.
        boolean refusedOnce = false;
        // A 150-second limit on the whole deal loop.
        long end = System.currentTimeMillis() + 150000;
        while (game.getCurrentPhase() != CouincheCommon.END_TURN_STATE) {
            assertTrue("the deal did not end", System.currentTimeMillis() < end);
            Screen.frame(table);
            LinearLayout bubble = table.findViewById(R.id.announce_layout);
            // Every later bidding turn of the human is passed with button 0.
            if (game.getCurrentPhase() == CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE && bubble.getChildCount() > 0) {
                bubbleButtons().getChildAt(0).performClick();
            } else if (game.getCurrentPhase() == CouincheCommon.HUMAN_TURN_CHEAT_ANNOUNCE_STATE && bubble.getChildCount() > 0) {
                // the tierce is offered checked, and OK declares what is offered
                assertTrue(((CheckBox) ((ViewGroup) ((ViewGroup) bubble.getChildAt(0)).getChildAt(0)).getChildAt(0)).isChecked());
                // A tierce is worth 20, so the offered points must be at least that.
                int offered = me.findCheatAnnounces().getPoints();
                assertTrue(offered >= 20);
                bubbleButtons().getChildAt(0).performClick();
                Screen.waitFor(table, "the declared tierce", 5, () -> game.getCheatAnnounceBoard().size() > 0);
                CheatAnnounceList declared = game.getCheatAnnounceBoard().getCheatAnnounceList(0);
                assertEquals(offered, declared.getPoints());
            } else if (game.getCurrentPhase() == CouincheCommon.HUMAN_TURN_CARD_STATE) {
                // Among cards still drawn, that is with a position, keeps the last that canPlay
                // accepts and the last it refuses.
                CoincheCard refused = null;
                CoincheCard allowed = null;
                for (int i = 0; i < 8; i++) {
                    CoincheCard card = me.getCard(i);
                    if (card != null && card.getPosition() != null) {
                        if (game.canPlay(me, card)) {
                            allowed = card;
                        } else {
                            refused = card;
                        }
                    }
                }
                // Dragging a refused card must change nothing: the phase stays the human's turn
                // and the card returns to where it was.
                if (refused != null && !refusedOnce) {
                    refusedOnce = true;
                    Point from = new Point(refused.getPosition());
                    Screen.drag(refused);
                    assertEquals(CouincheCommon.HUMAN_TURN_CARD_STATE, game.getCurrentPhase());
                    assertEquals(from, refused.getPosition());
                }
                // The legal drag counts as played once the hand shrinks by one card.
                int before = me.getNbCard();
                Screen.drag(allowed);
                Screen.waitFor(table, "the card played", 5, () -> me.getNbCard() == before - 1);
            }
            // Lets the game thread advance between polls.
            Thread.sleep(50);
        }

        // the end-of-deal bubble shows the contract and both teams, the score panel adds the deal
        Screen.waitFor(table, "the deal's bubble", 5, () -> ((LinearLayout) table.findViewById(R.id.announce_layout)).getChildCount() > 0);
        LinearLayout details = (LinearLayout) ((LinearLayout) table.findViewById(R.id.announce_layout)).getChildAt(0);
        String contract = ((TextView) ((ViewGroup) details.getChildAt(0)).getChildAt(0)).getText().toString();
        assertEquals(" Contract : ", contract);
        // The last deal's score for each team. Their sum is positive, and the panel's first row
        // shows the NS score.
        int nsScore = game.getTeamNSscore().getlastScore().getCurrentScore();
        int ewScore = game.getTeamEWscore().getlastScore().getCurrentScore();
        assertTrue(nsScore + ewScore > 0);
        assertEquals(" " + nsScore, ((TextView) ((ViewGroup) table.findViewById(R.id.score_1)).getChildAt(0)).getText().toString());

        // a tap on the score panel, clear of Back, unfolds every deal's score to half the screen; a second folds it
        View panel = table.findViewById(R.id.score_layout);
        // Checks the tap point cannot land on Back.
        assertTrue(!Rect.intersects(Screen.bounds(panel), Screen.bounds(table.findViewById(R.id.back_button))));
        Screen.tap(table, panel);
        Screen.frame(table);
        // Unfolded, the panel is the display height divided by SCORE_HEIGHT_RATIO and shows one
        // row per deal score.
        assertEquals(table.getWindowManager().getDefaultDisplay().getHeight() / CoincheIHM.SCORE_HEIGHT_RATIO, panel.getHeight());
        assertEquals(game.getTeamNSscore().getScores().length, ((ViewGroup) table.findViewById(R.id.score_1)).getChildCount());
        Screen.tap(table, panel);
        Screen.frame(table);
        // Folded again, the panel shows a single row and is shorter than that height.
        assertEquals(1, ((ViewGroup) table.findViewById(R.id.score_1)).getChildCount());
        assertTrue(panel.getHeight() < table.getWindowManager().getDefaultDisplay().getHeight() / CoincheIHM.SCORE_HEIGHT_RATIO);
        assertTrue(!table.isFinishing());

        // a team reached the score to win: the end-of-game bubble, whose OK restarts the game
        waitForPhase(CouincheCommon.END_GAME_STATE, 10);
        // the bubble may still be the deal's: the table swaps it on its next frame after the phase changes
        Screen.frame(table);
        LinearLayout result = (LinearLayout) ((LinearLayout) table.findViewById(R.id.announce_layout)).getChildAt(0);
        assertTrue(((TextView) result.getChildAt(0)).getText().toString().endsWith("wins the game!"));
        // Button 1 of the end-of-game bubble restarts: the NS score goes back to 0 and a new deal
        // gives 8 cards.
        bubbleButtons().getChildAt(1).performClick();
        assertEquals(0, game.getTeamNSscore().getlastScore().getCurrentScore());
        Screen.waitFor(table, "a new deal", 10, () -> me.getNbCard() == 8);
    }

    @Test
    public void doubleTapCoinchesAnOpponentsBidOnlyWhenTheRulesAllowIt() throws Exception {
        playSolo();
        waitForPhase(CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE, 10);
        // The drawer's centre, used as the double-tap point.
        int x = drawer().getWidth() / 2;
        int y = drawer().getHeight() / 2;

        // the partner's bid cannot be coinched
        AnnounceList board = new AnnounceList(2);
        board.addAnnounce(new Announce(Announce.INDEX_VALUE_90, Announce.SPADE));
        game.setAnnounceBoard(board);
        Screen.doubleTap(drawer(), x, y);
        assertEquals(CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE, game.getCurrentPhase());
        // The double tap is ignored: the phase stays and no coincheur is set (-1).
        assertEquals(-1, board.getlastAnnounce().getCoincheur());

        // an opponent's bid is
        board = new AnnounceList(1);
        board.addAnnounce(new Announce(Announce.INDEX_VALUE_90, Announce.SPADE));
        game.setAnnounceBoard(board);
        Screen.doubleTap(drawer(), x, y);
        assertEquals(CouincheCommon.COUINCHED_STATE, game.getCurrentPhase());
        assertEquals(0, board.getlastAnnounce().getCoincheur());
        assertSame(board.getlastAnnounce(), game.getChoosedAnnounce());
    }

    @Test
    public void tableMenuShowsAboutAndDealsANewGameAfterConfirmation() throws Exception {
        playSolo();
        waitForPhase(CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE, 10);
        // Bids with the default OK so the board is not empty before New game.
        bubbleButtons().getChildAt(1).performClick();
        Screen.waitFor(table, "the bid", 5, () -> game.getAnnounceBoard().size() > 0);

        shadowOf(table).clickMenuItem(R.id.about);
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The About dialog shows the about_text string.
        assertEquals(table.getString(R.string.about_text), shadowOf(about).getMessage().toString());

        // New game asks first. The negative button confirms it, and a fresh deal follows with an
        // empty board and 8 cards in hand.
        shadowOf(table).clickMenuItem(R.id.new_game);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(table.getString(R.string.replay_game), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForPhase(CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE, 10);
        assertEquals(0, game.getAnnounceBoard().size());
        assertEquals(8, game.getMainPlayer().getNbCard());

        // the game thread turns to the player's bid while a draw is hiding the bubble: the next frame shows it
        game.setCurrentPhase(CouincheCommon.ANNOUNCE_STATE);
        LinearLayout bubble = table.findViewById(R.id.announce_layout);
        // When a frame removes the old bubble, the listener switches the phase to the human's bid,
        // in the middle of that draw.
        bubble.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                game.setCurrentPhase(CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE);
            }
        });
        // The first frame removes the bubble and flips the phase; the second must then show the
        // bidding bubble.
        Screen.frame(table);
        Screen.frame(table);
        assertTrue(bubble.getChildCount() > 0);
    }

    @Test
    public void leavingSavesTheGameAndResumeRestoresItWhileNewGameDropsIt() throws Exception {
        playSolo();
        // Plays turns until at least one trick has been won by either team and it is the human's
        // turn to play a card.
        Screen.waitFor(table, "a trick and the human's turn to play", 60, () -> {
            if (game.getCurrentPhase() == CouincheCommon.HUMAN_TURN_CARD_STATE && game.getTeamNS().size() + game.getTeamEW().size() > 0) {
                return true;
            }
            Screen.playTurn(table, game);
            return false;
        });
        // The serialized game before leaving, compared after resuming.
        String state = game.serialize();

        // back asks first; yes saves into the config row and closes the table
        table.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(table.isFinishing());

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The new main screen reads the saved game back from the config, equal to the state taken
        // before leaving.
        assertEquals(state, CoincheConfig.getCoincheConfig().getSavedGame());
        main.findViewById(R.id.play_solo_button).performClick();
        // With a saved game, solo play opens ResumeIHM first; resuming rebuilds exactly that
        // state.
        ResumeIHM resume = Screen.next(main, ResumeIHM.class);
        resume.findViewById(R.id.play_resume_game).performClick();
        table = Screen.next(resume, CoincheIHM.class);
        game = CoincheResources.getCoincheResources().couincheCommon;
        assertEquals(state, game.serialize());
        Screen.waitFor(table, "the human's turn to play again", 5, () -> game.getCurrentPhase() == CouincheCommon.HUMAN_TURN_CARD_STATE);

        // Leaves directly this time. New game on the resume screen clears the saved game and deals
        // afresh: no tricks, and a different state.
        table.doBack();
        main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.play_solo_button).performClick();
        resume = Screen.next(main, ResumeIHM.class);
        resume.findViewById(R.id.play_new_game).performClick();
        assertNull(CoincheConfig.getCoincheConfig().getSavedGame());
        table = Screen.next(resume, CoincheIHM.class);
        game = CoincheResources.getCoincheResources().couincheCommon;
        Screen.waitFor(table, "a fresh deal", 10, () -> game.getMainPlayer().getNbCard() == 8);
        assertEquals(0, game.getTeamNS().size() + game.getTeamEW().size());
        assertNotEquals(state, game.serialize());
    }
}
