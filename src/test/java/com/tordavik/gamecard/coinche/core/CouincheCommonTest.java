/*
 * Tests the coinche rules engine without a screen, running under Robolectric so the app's
 * Android-backed singletons can load. Each test builds a fresh game from four computer seats with
 * one shared config. It then writes a board, hands, a contract or finished tricks straight into
 * that game and checks what the game allows, who wins a trick, what each team scores, what a
 * computer seat bids or answers, and whether a saved game reloads intact. The config is a
 * singleton, so a setting changed in one test stays in force until the next setUp resets it.
 */
package com.tordavik.gamecard.coinche.core;

import static com.tordavik.gamecard.coinche.object.Announce.INDEX_VALUE_100;
import static com.tordavik.gamecard.coinche.object.Announce.INDEX_VALUE_80;
import static com.tordavik.gamecard.coinche.object.Announce.INDEX_VALUE_CAPOT;
import static com.tordavik.gamecard.coinche.object.Announce.INDEX_VALUE_GENERALE;
import static com.tordavik.gamecard.common.object.Card.AS;
import static com.tordavik.gamecard.common.object.Card.CLUB;
import static com.tordavik.gamecard.common.object.Card.DIAMOND;
import static com.tordavik.gamecard.common.object.Card.EIGHT;
import static com.tordavik.gamecard.common.object.Card.HEART;
import static com.tordavik.gamecard.common.object.Card.JACK;
import static com.tordavik.gamecard.common.object.Card.KING;
import static com.tordavik.gamecard.common.object.Card.NINE;
import static com.tordavik.gamecard.common.object.Card.QUEEN;
import static com.tordavik.gamecard.common.object.Card.SEVEN;
import static com.tordavik.gamecard.common.object.Card.SPADE;
import static com.tordavik.gamecard.common.object.Card.TEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tordavik.gamecard.coinche.Screen;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.AnnounceList;
import com.tordavik.gamecard.coinche.object.CheatAnnounce;
import com.tordavik.gamecard.coinche.object.CheatAnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheCard;
import com.tordavik.gamecard.coinche.object.CoincheCardHand;
import com.tordavik.gamecard.coinche.object.CoincheCardHeap;
import com.tordavik.gamecard.coinche.object.CoincheCardTrick;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.CoinchePlayerList;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinche.object.Score;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.players.NetworkPlayer;
import com.tordavik.gamecard.coinche.players.StrongIAPlayer;
import com.tordavik.gamecard.common.comm.MessageManagerInterface;
import com.tordavik.gamecard.common.comm.SocketConnectionInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CouincheCommonTest {

    /**
     * The config singleton returned by CoincheConfig; every game built by newGame reads its rules
     * from this same object.
     */
    private CoincheConfig config;
    private CoinchePlayer[] players;
    /**
     * Replaced by each newGame call, so helpers must be called again after it to act on the new
     * game.
     */
    private CouincheCommon game;
    /**
     * Kept so a test can coinche or overcoinche the contract after setting it; the game sees the
     * change on its next countPoints.
     */
    private Announce contract;

    @Before
    public void setUp() throws Exception {
        // Clears the singletons an earlier test left behind, such as its config, game, connection
        // and crash reports, so getCoincheConfig below yields a fresh config.
        Screen.reset();
        config = CoincheConfig.getCoincheConfig();
        config.setSimpleBelote(CoincheConfig.BELOTE_COINCHEE_GAME);
        players = new CoinchePlayer[4];
        for (int i = 0; i < 4; i++) {
            // The same player objects are reused by every newGame in a test, so hands set through
            // hand stay with the seat across games.
            players[i] = new StrongIAPlayer(i);
            players[i].setPosition(i);
        }
        newGame();
        contract(INDEX_VALUE_80, HEART, 0); // unless a test bids otherwise
    }

    private void newGame() {
        game = new CouincheCommon(new CoinchePlayerList(0, players), config);
    }

    /**
     * Builds the bid, names the seat that made it, and makes it the game's chosen contract,
     * replacing any earlier one.
     */
    private void contract(int valueIndex, int colour, int bidder) {
        contract = new Announce(valueIndex, colour);
        contract.setPlayerIndex(bidder);
        game.setChoosedAnnounce(contract);
    }

    private static CoincheCard c(int colour, int type) {
        return new CoincheCard(colour, type);
    }

    /**
     * Replaces the cards on the table with a new trick led by firstSeat, the cards being played in
     * seat order after it.
     */
    private void board(int firstSeat, CoincheCard... cards) {
        CoincheCardTrick trick = new CoincheCardTrick(firstSeat);
        for (CoincheCard card : cards) {
            trick.addCard(card);
        }
        game.setCardBoard(trick);
    }

    /**
     * Overwrites the seat's hand; called with no cards it empties it.
     */
    private void hand(int seat, CoincheCard... cards) {
        CoincheCardHand hand = new CoincheCardHand();
        for (CoincheCard card : cards) {
            hand.addCard(card);
        }
        players[seat].setCardHand(hand);
    }

    /** Whether the seat may play that card from its hand. */
    private boolean canPlay(int seat, int colour, int type) {
        return game.canPlay(players[seat], c(colour, type));
    }

    /**
     * Gives the 32 cards out as 8 tricks: each colour as A 7 8 9, then 10 J Q K. With hearts trump
     * the tricks are worth 11, 19, 11, 19, 11, 19, 25 and 37. Listed tricks go to NS (won by seat
     * 0), the others to EW (seat 1); the last trick is won by lastTrickSeat.
     */
    private void tricks(int lastTrickSeat, int... nsTricks) {
        // Trick k holds colour k / 2; an even k takes the first four names of CARD_NAME_USED and
        // an odd k the next four. With hearts as colour 1, k = 2 and 3 are the trump tricks worth
        // 25 and 37 in the list above.
        for (int k = 0; k < 8; k++) {
            CoincheCardTrick trick = new CoincheCardTrick(0);
            for (int j = 0; j < 4; j++) {
                trick.addCard(c(k / 2, CoincheCard.CARD_NAME_USED[(k % 2) * 4 + j]));
            }
            final int index = k;
            boolean ns = Arrays.stream(nsTricks).anyMatch(t -> t == index);
            // A stored winner of 0 or 1 stands for a team here; countPoints reads the winner from
            // the trick rather than from the team list it sits in.
            trick.setWinner(ns ? 0 : 1);
            (ns ? game.getTeamNS() : game.getTeamEW()).addCardTrick(trick);
        }
        // An empty board led by lastTrickSeat is what countPoints treats as the winner of the last
        // trick, and so of its extra 10 points.
        game.setCardBoard(new CoincheCardTrick(lastTrickSeat));
    }

    /** Only this seat holds king and queen of hearts when play starts. */
    private void belote(int seat) {
        // Every other hand is emptied so that only this seat can hold the king and queen of
        // hearts; moving to CARD_STATE then lets the game record the belote for that seat.
        for (int i = 0; i < 4; i++) {
            hand(i);
        }
        hand(seat, c(HEART, KING), c(HEART, QUEEN));
        game.changePhase(CouincheCommon.CARD_STATE);
    }

    private Score ns() {
        return game.getTeamNSscore().getlastScore();
    }

    private void assertScores(int nsScore, int ewScore) {
        // Each call adds a new last score per team, which is why the same tricks can be rescored
        // after the contract is coinched.
        game.countPoints();
        assertEquals("NS", nsScore, ns().getCountedScore());
        assertEquals("EW", ewScore, game.getTeamEWscore().getlastScore().getCountedScore());
    }

    @Test
    public void mustFollowTheLeadColourAndOverTrump() {
        // An empty board means the seat leads, so any card is allowed.
        board(0);
        hand(0, c(CLUB, AS), c(HEART, SEVEN));
        assertTrue("the leader plays anything", canPlay(0, HEART, SEVEN));

        board(0, c(CLUB, AS));
        hand(1, c(CLUB, KING), c(HEART, SEVEN), c(DIAMOND, AS));
        assertTrue("a lower card of the lead colour", canPlay(1, CLUB, KING));
        assertFalse(canPlay(1, HEART, SEVEN));
        assertFalse(canPlay(1, DIAMOND, AS));

        board(0, c(HEART, NINE));
        hand(1, c(HEART, JACK), c(HEART, SEVEN), c(CLUB, AS));
        assertTrue(canPlay(1, HEART, JACK));
        assertFalse("the jack beats the nine", canPlay(1, HEART, SEVEN));
        assertFalse(canPlay(1, CLUB, AS));

        // Seat 1 holds only the seven and queen of hearts, and neither beats the nine, so the
        // lower trump is allowed.
        hand(1, c(HEART, SEVEN), c(HEART, QUEEN), c(CLUB, AS));
        assertTrue("no trump can beat the nine", canPlay(1, HEART, SEVEN));
    }

    @Test
    public void voidInLeadColourMustTrumpUnlessPartnerHoldsTheTrick() {
        // Seat 1 has no club, so it must trump; the diamond is refused.
        board(0, c(CLUB, AS));
        hand(1, c(HEART, SEVEN), c(DIAMOND, KING));
        assertTrue(canPlay(1, HEART, SEVEN));
        assertFalse(canPlay(1, DIAMOND, KING));

        board(0, c(CLUB, AS), c(HEART, NINE));
        hand(2, c(HEART, JACK), c(HEART, SEVEN), c(DIAMOND, KING));
        assertTrue(canPlay(2, HEART, JACK));
        assertFalse("must over-trump the opponent", canPlay(2, HEART, SEVEN));
        assertFalse(canPlay(2, DIAMOND, KING));

        // The ace of clubs from seat 0, the partner of seat 2, still holds the trick, so seat 2
        // may discard.
        board(0, c(CLUB, AS), c(CLUB, SEVEN));
        hand(2, c(HEART, SEVEN), c(DIAMOND, KING));
        assertTrue("partner holds the trick", canPlay(2, DIAMOND, KING));
    }

    @Test
    public void underCutForcesATrumpThatCannotWin() {
        // The opponent's jack of hearts cannot be beaten, so whether seat 2 must still play its
        // seven depends only on the underCut setting.
        board(0, c(CLUB, AS), c(HEART, JACK));
        hand(2, c(HEART, SEVEN), c(DIAMOND, KING));

        config.setUnderCut(true);
        assertTrue(canPlay(2, HEART, SEVEN));
        assertFalse(canPlay(2, DIAMOND, KING));

        config.setUnderCut(false);
        assertTrue(canPlay(2, DIAMOND, KING));
    }

    @Test
    public void winnerOfTheTrick() {
        // Seat 1 plays the club ace above the club ten; the ace of diamonds is off-colour and does
        // not count.
        board(0, c(CLUB, TEN), c(CLUB, AS), c(DIAMOND, AS), c(CLUB, KING));
        assertEquals("highest of the lead colour", 1, game.getWinnerIndex());
        board(2, c(SPADE, AS), c(SPADE, TEN), c(HEART, SEVEN), c(SPADE, KING));
        assertEquals("the trump played by seat 0", 0, game.getWinnerIndex());
        board(0, c(HEART, AS), c(HEART, NINE), c(HEART, TEN), c(HEART, KING));
        assertEquals("nine above ace in trump", 1, game.getWinnerIndex());

        // With ALL_TRUMP every colour ranks as trump, yet only the lead colour can win, so the
        // club nine from seat 1 beats the club ace and the jack of hearts loses.
        contract(INDEX_VALUE_80, Announce.ALL_TRUMP, 0);
        board(0, c(CLUB, AS), c(CLUB, NINE), c(HEART, JACK), c(CLUB, TEN));
        assertEquals("trump order in the lead colour only", 1, game.getWinnerIndex());

        contract(INDEX_VALUE_80, Announce.WITHOUT_TRUMP, 0);
        board(0, c(SPADE, NINE), c(SPADE, JACK), c(SPADE, TEN), c(HEART, AS));
        assertEquals("ten above jack, no colour trumps", 2, game.getWinnerIndex());
    }

    @Test
    public void contractScoresItsValueOnlyWithoutDonePoints() {
        contract(INDEX_VALUE_100, HEART, 0);
        // Tricks 1, 3, 5 and 7 are 19 + 19 + 19 + 37 = 94, which makes a 100 bid once the 10 for
        // the last trick is added.
        tricks(0, 1, 3, 5, 7); // NS 94 + 10 for the last trick = 104, EW 58
        assertScores(100, 0);
        assertTrue(ns().isContractAimed());
        // A coinche doubles the contract to 200 and an overcoinche doubles it again to 400, as the
        // two assertions check.
        contract.setCoinched(1);
        assertScores(200, 0);
        contract.setOverCoinched(0);
        assertScores(400, 0);

        // Now seat 1, which sits in EW, bids 80, but EW hold 58; NS score the 80 and EW nothing.
        contract(INDEX_VALUE_80, HEART, 1); // EW fail with 58
        assertScores(80, 0);
        assertFalse(game.getTeamEWscore().getlastScore().isContractAimed());
    }

    @Test
    public void donePointsCountTricksLastTrickAndBelote() {
        config.setDonePointsCount(true);
        contract(INDEX_VALUE_100, HEART, 0);
        belote(1);
        tricks(0, 1, 3, 5, 7);
        // The 20 for the belote goes to EW because seat 1 holds it; the assertions expect each sum
        // rounded to a ten.
        assertScores(200, 80); // 100 + 104 = 204; 58 + 20 = 78

        newGame();
        contract(INDEX_VALUE_100, HEART, 0);
        // With the last trick to seat 1, NS have 94 and fall short of 100.
        tricks(1, 1, 3, 5, 7); // NS 94, EW 58 + 10
        assertScores(0, 260); // failed: 100 + 160

        newGame();
        contract(INDEX_VALUE_100, HEART, 0);
        belote(2);
        tricks(1, 1, 3, 5, 7);
        // The belote here is held by seat 2 of NS, so its 20 carries them past 100.
        assertScores(210, 70); // 94 + 20 makes it: 100 + 114 = 214; 68
    }

    @Test
    public void capotAndGeneraleNeedEveryTrick() {
        config.setDonePointsCount(true);
        contract(INDEX_VALUE_CAPOT, HEART, 0);
        // All eight tricks go to NS; a capot bid needs every trick.
        tricks(0, 0, 1, 2, 3, 4, 5, 6, 7);
        assertScores(500, 0);

        newGame();
        contract(INDEX_VALUE_CAPOT, HEART, 0);
        // Trick 0, worth 11, goes to EW, so the capot fails.
        tricks(0, 1, 2, 3, 4, 5, 6, 7);
        assertScores(0, 410); // 250 + 160

        newGame();
        contract(INDEX_VALUE_GENERALE, HEART, 0);
        tricks(0, 0, 1, 2, 3, 4, 5, 6, 7);
        assertScores(800, 0);
        // Tricks stay in NS's list, but a generale needs the bidder to win every trick personally,
        // and trick 7 is now won by seat 2.
        game.getTeamNS().getCardTrick(7).setWinner(2);
        assertScores(0, 560); // the partner won a trick: 400 + 160
    }

    @Test
    public void bidOf250IsAContractByPointsNotACapot() {
        // A 250 bid is met by counting points, unlike the capot checked above.
        contract(Announce.INDEX_VALUE_250, HEART, 0);
        CheatAnnounceList quinte = new CheatAnnounceList(0);
        quinte.add(new CheatAnnounce(Arrays.asList(c(CLUB, SEVEN), c(CLUB, EIGHT), c(CLUB, NINE), c(CLUB, TEN),
                c(CLUB, JACK)), CheatAnnounce.CONTINUATION));
        game.setChoosedCheatAnnounce(quinte);
        // Only trick 0, worth 11, goes to EW, leaving NS 141 of the 152 trick points; with the
        // last trick and the quinte that makes 251.
        tricks(0, 1, 2, 3, 4, 5, 6, 7); // 7 tricks: 141 + 10 + 100 = 251
        assertScores(250, 0);
        assertTrue(ns().isContractAimed());
    }

    @Test
    public void bidsFollowTheTableSettings() {
        // canPlay also has a form taking an Announce, which checks a bid against the table
        // settings rather than a card against the board.
        config.setAllAndWithoutTrump(false);
        config.setUseCheatAnnounces(true);
        assertFalse("no all trump", game.canPlay(players[0], new Announce(INDEX_VALUE_80, Announce.ALL_TRUMP)));
        assertTrue("170 with bonus announces", game.canPlay(players[0], new Announce(Announce.INDEX_VALUE_170, SPADE)));
    }

    @Test
    public void theComputerPassesOverAHigherBidThanItsHandIsWorth() {
        config.setUseCheatAnnounces(true);
        // 3:90 hearts, 0:pass, 1:pass, 2:100 clubs, 3:300 hearts, then three passes
        AnnounceList board = new AnnounceList(3);
        board.addAnnounce(new Announce(Announce.INDEX_VALUE_90, HEART));
        board.addAnnounce(new Announce(0, Announce.PASS));
        board.addAnnounce(new Announce(0, Announce.PASS));
        board.addAnnounce(new Announce(INDEX_VALUE_100, CLUB));
        board.addAnnounce(new Announce(Announce.INDEX_VALUE_300, HEART));
        for (int i = 0; i < 3; i++) {
            board.addAnnounce(new Announce(0, Announce.PASS));
        }
        game.setAnnounceBoard(board);
        // a square of jacks, worth 250 diamonds to it
        hand(3, c(SPADE, JACK), c(DIAMOND, JACK), c(DIAMOND, EIGHT), c(HEART, JACK), c(HEART, SEVEN),
                c(SPADE, KING), c(CLUB, JACK), c(DIAMOND, KING));
        // Seat 3 values its hand at 250, below the 300 already on the board, so it must pass
        // rather than bid higher.
        assertEquals("no bid below 300", Announce.PASS, players[3].announce().getColor());
    }

    /** A remote player whose connection keeps the frames sent to it. */
    private static NetworkPlayer remote(int seat, List<String> frames) {
        // The stub connection never fails or closes; every frame the game sends is added to the
        // given list, shared by all players made with it.
        NetworkPlayer player = new NetworkPlayer(new PlayerInfo("Remote" + seat, "none"), new SocketConnectionInterface() {
            public void initConnection(MessageManagerInterface messageManager) {
            }

            public void close() {
            }

            public String getAddress() {
                return "remote";
            }

            public void reconnect() {
            }

            public boolean send(String s) {
                frames.add(s);
                return true;
            }

            public boolean isClosed() {
                return false;
            }
        });
        player.setPosition(seat);
        return player;
    }

    @Test
    public void onceEverySeatIsHumanOnlyAPlayerWithoutASeatIsRefused() {
        // Five remote players connect but only four seats exist.
        List<String> frames = new ArrayList<>();
        List<CoinchePlayer> connected = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            players[i] = remote(i, frames);
            connected.add(players[i]);
        }
        connected.add(remote(4, frames));
        CoincheResources.getCoincheResources().playerList = connected;
        newGame();
        game.sendPositionsToAllPlayers();
        // After sending positions the connected list must hold just the four seated players in
        // seat order, so the fifth has been dropped.
        assertEquals(Arrays.asList(players), connected);
    }

    @Test
    public void theComputerReplacingARemotePlayerAnswersItsBonusAnnounces() throws Exception {
        // The list is synchronized because the game thread adds to it while this thread scans it.
        List<String> frames = Collections.synchronizedList(new ArrayList<>());
        NetworkPlayer remote = remote(0, frames);
        players[0] = remote;
        newGame();
        hand(0, c(CLUB, SEVEN), c(CLUB, EIGHT), c(CLUB, NINE), c(HEART, AS));
        CheatAnnounceList[] answer = new CheatAnnounceList[1];
        // playCheatAnnounce sends a request and blocks until answered, so it runs on its own
        // thread.
        Thread gameThread = new Thread(() -> answer[0] = remote.playCheatAnnounce());
        gameThread.start();
        // An empty uuid followed by type 12 and detail 2 is the frame that asks the remote seat
        // for its bonus announces.
        while (frames.stream().noneMatch(frame -> frame.startsWith("{#;#}12{#;#}2"))) {
            Thread.sleep(20);
        }
        Thread.sleep(200); // into its wait
        // Replacing the remote seat with a computer copy must end the wait at once; join gives it
        // five seconds.
        remote.replacedByPlayer(new StrongIAPlayer(remote));
        gameThread.join(5000);
        assertNotNull("answered at once", answer[0]);
        // The seven, eight and nine of clubs dealt to seat 0 form a tierce, and the assertion
        // expects it scored at 20.
        assertEquals("the tierce", 20, answer[0].getPoints());
    }

    /** Deals all the cards; seat 0 bids 100 hearts, coinched by seat 1, and shows a tierce. */
    private void dealAndBid() {
        // createGameCard makes the deck and distribute hands it to the four seats, so every hand
        // is full before the bidding is written.
        game.createGameCard();
        game.distribute(3);
        Announce bid = new Announce(INDEX_VALUE_100, HEART);
        game.getAnnounceBoard().addAnnounce(bid);
        for (int i = 0; i < 3; i++) {
            game.getAnnounceBoard().addAnnounce(new Announce(0, Announce.PASS));
        }
        // The coinche is set after the bid joins the board but before it becomes the contract.
        bid.setCoinched(1);
        game.setChoosedAnnounce(bid);
        CheatAnnounceList tierce = new CheatAnnounceList(0);
        tierce.add(new CheatAnnounce(Arrays.asList(c(CLUB, SEVEN), c(CLUB, EIGHT), c(CLUB, NINE)),
                CheatAnnounce.CONTINUATION));
        game.getCheatAnnounceBoard().addAnnounce(tierce);
        game.setChoosedCheatAnnounce(tierce);
        // A score row is added per team so the saved state includes a history, not only the
        // current hand.
        game.getTeamNSscore().addScore(bid, tierce, 104, true, 200, true);
        game.getTeamEWscore().addScore(bid, null, 58, false, 0, false);
    }

    @Test
    public void savedGameResumesUnchanged() {
        dealAndBid();
        CoincheCardTrick trick = new CoincheCardTrick(0);
        for (CoinchePlayer player : players) {
            // The first card of each seat makes one finished trick, recorded in NS's pile, the
            // ordered heap and as the last trick, as a played trick would be.
            trick.addCard(player.getCardHand().removeCard(0));
        }
        game.getTeamNS().addCardTrick(trick);
        game.getOrderedTrickHeap().addCardTrick(trick);
        game.setLastCardTrick(trick);
        // Index 1 is read after index 0 was removed, so each of the two seats puts its original
        // third card on the board.
        board(0, players[0].getCardHand().removeCard(1), players[1].getCardHand().removeCard(1));
        game.setCurrentPhase(CouincheCommon.CARD_STATE);
        String saved = game.serialize();

        newGame();
        assertTrue(game.deserialize(saved));
        // A second serialize must match the first exactly, so every part written is also read
        // back.
        assertEquals(saved, game.serialize());
    }

    @Test
    public void resumedGameDealsTheNextHandFromOneDeck() {
        dealAndBid();
        String saved = game.serialize();
        newGame();
        assertTrue(game.deserialize(saved));
        CoincheCardHeap heap = game.getCardHeap();
        // Each seat's cards join the heap, as they would after a finished hand, before
        // checkCardsInPacket verifies the deck.
        for (CoinchePlayer player : players) {
            heap.add(player);
        }
        game.checkCardsInPacket();

        Set<String> cards = new HashSet<>();
        for (int i = 0; i < heap.size(); i++) {
            cards.add(heap.getCard(i).serialize());
        }
        // 32 cards with 32 distinct serializations proves the reloaded deck neither lost nor
        // duplicated a card.
        assertEquals(32, heap.size());
        assertEquals(32, cards.size());
    }
}
