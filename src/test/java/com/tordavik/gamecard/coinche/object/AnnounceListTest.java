/*
 * Tests of bidding and declaration rules on plain objects, run under Robolectric with
 * Screen.reset() before each test. They check which value indices and colours an auction allows,
 * when a bid may be played, and that only trailing passes count. They also cover which runs and
 * squares a hand holds, how two declarations compare, and which list a board picks as best.
 * Helpers build auctions where seat 0 speaks first, one-colour runs, lists for a seat, and a text
 * form of a hand's declarations.
 */
package com.tordavik.gamecard.coinche.object;

import static com.tordavik.gamecard.coinche.object.Announce.ALL_TRUMP;
import static com.tordavik.gamecard.coinche.object.Announce.INDEX_VALUE_100;
import static com.tordavik.gamecard.coinche.object.Announce.INDEX_VALUE_110;
import static com.tordavik.gamecard.coinche.object.Announce.INDEX_VALUE_170;
import static com.tordavik.gamecard.coinche.object.Announce.INDEX_VALUE_80;
import static com.tordavik.gamecard.coinche.object.Announce.INDEX_VALUE_GENERALE;
import static com.tordavik.gamecard.coinche.object.Announce.WITHOUT_TRUMP;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordavik.gamecard.coinche.Screen;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.players.StrongIAPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class AnnounceListTest {

    @Before
    public void setUp() throws Exception {
        Screen.reset();
    }

    private static Announce bid(int valueIndex, int colour) {
        return new Announce(valueIndex, colour);
    }

    private static Announce pass() {
        // A pass is a value index of 0 with the PASS colour.
        return new Announce(0, Announce.PASS);
    }

    /** Seat 0 speaks first. */
    private static AnnounceList auction(Announce... announces) {
        AnnounceList list = new AnnounceList(0);
        for (Announce announce : announces) {
            list.addAnnounce(announce);
        }
        return list;
    }

    private static List<Integer> range(int from, int to) {
        return IntStream.rangeClosed(from, to).boxed().collect(Collectors.toList());
    }

    private static Set<Integer> set(Integer... colours) {
        return new TreeSet<>(Arrays.asList(colours));
    }

    /**
     * Copies into a TreeSet so comparisons ignore order.
     */
    private static Set<Integer> forbidden(AnnounceList list, boolean allowed, boolean jacked) {
        return new TreeSet<>(list.getForbiddenColors(allowed, jacked));
    }

    private static CoincheCard c(int colour, int type) {
        return new CoincheCard(colour, type);
    }

    private static CheatAnnounce run(int colour, int... types) {
        List<CoincheCard> cards = new ArrayList<>();
        for (int type : types) {
            cards.add(c(colour, type));
        }
        // Every card given is put in one CONTINUATION declaration.
        return new CheatAnnounce(cards, CheatAnnounce.CONTINUATION);
    }

    private static CheatAnnounceList list(int player, CheatAnnounce... announces) {
        CheatAnnounceList list = new CheatAnnounceList(player);
        for (CheatAnnounce announce : announces) {
            list.add(announce);
        }
        return list;
    }

    /**
     * The board starts at seat 0 and judges with hearts as trump.
     */
    private static CheatAnnounceList best(CheatAnnounceList... lists) {
        CheatAnnounceBoard board = new CheatAnnounceBoard(0);
        for (CheatAnnounceList list : lists) {
            board.addAnnounce(list);
        }
        return board.getBestCheatAnnounce(HEART);
    }

    /** The announces found in a hand, e.g. "square 200, run 20". */
    private static String found(CoincheCard... cards) {
        CoincheCardHand hand = new CoincheCardHand();
        for (CoincheCard card : cards) {
            hand.addCard(card);
        }
        // The player only holds the hand so findCheatAnnounces can scan it.
        CoinchePlayer player = new StrongIAPlayer(0);
        player.setCardHand(hand);
        CheatAnnounceList announces = player.findCheatAnnounces();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < announces.size(); i++) {
            CheatAnnounce announce = announces.getCheatAnnounce(i);
            result.add((announce.getType() == CheatAnnounce.SQUARE ? "square " : "run ") + announce.getPoints());
        }
        return String.join(", ", result);
    }

    @Test
    public void authorizedValuesAfterABid() {
        AnnounceList list = auction(bid(INDEX_VALUE_100, HEART));
        // After a 100 bid, passing false allows every index from 110 to the generale. Passing true
        // stops at index 24.
        assertEquals("up to the generale", range(INDEX_VALUE_110, INDEX_VALUE_GENERALE),
                list.getAuthorizedValueIndex(false));
        assertEquals("up to 300", range(INDEX_VALUE_110, 24), list.getAuthorizedValueIndex(true));

        // The smallest point value still allowed after 100 is 110.
        assertEquals("points above 100", 110, (int) Collections.min(list.getAuthorizedAnnounceValues()));

        // After a 170 bid with true, the list runs from 180 to index 24, then adds capot and
        // generale.
        List<Integer> above170 = range(Announce.INDEX_VALUE_180, 24);
        above170.addAll(Arrays.asList(Announce.INDEX_VALUE_CAPOT, INDEX_VALUE_GENERALE));
        assertEquals("capot and generale above every point bid", above170,
                auction(bid(INDEX_VALUE_170, HEART)).getAuthorizedValueIndex(true));

        // After a capot only the generale remains; after a generale nothing does.
        list.addAnnounce(bid(Announce.INDEX_VALUE_CAPOT, SPADE));
        assertEquals(Arrays.asList(INDEX_VALUE_GENERALE), list.getAuthorizedValueIndex(true));

        list.addAnnounce(bid(INDEX_VALUE_GENERALE, CLUB));
        assertTrue(list.getAuthorizedValueIndex(true).isEmpty());
    }

    @Test
    public void forbiddenColours() {
        // On an empty auction, false forbids ALL_TRUMP and WITHOUT_TRUMP while true forbids
        // nothing.
        assertEquals(set(ALL_TRUMP, WITHOUT_TRUMP), forbidden(auction(), false, false));
        assertEquals(set(), forbidden(auction(), true, false));

        // Seat 0's hearts bid was passed three times, so the turn is seat 0's again and hearts are
        // forbidden. Once spades outbid it, nothing is.
        AnnounceList notOutbid = auction(bid(INDEX_VALUE_80, HEART), pass(), pass(), pass());
        assertEquals("seat 0 may not repeat hearts", set(HEART), forbidden(notOutbid, true, false));
        AnnounceList outbid = auction(bid(INDEX_VALUE_80, HEART), bid(Announce.INDEX_VALUE_90, SPADE), pass(), pass());
        assertEquals(set(), forbidden(outbid, true, false));

        AnnounceList jacked = auction();
        // With the nine of diamonds shown and the jacked flag on, only diamonds may be bid at
        // first. After four passes diamonds alone are forbidden, and with false ALL_TRUMP and
        // WITHOUT_TRUMP are too.
        jacked.setShowedCard(c(DIAMOND, NINE));
        assertEquals("only diamonds", set(CLUB, SPADE, HEART, ALL_TRUMP, WITHOUT_TRUMP), forbidden(jacked, true, true));
        for (int i = 0; i < 4; i++) {
            jacked.addAnnounce(pass());
        }
        assertEquals("anything but diamonds", set(DIAMOND), forbidden(jacked, true, true));
        assertEquals(set(DIAMOND, ALL_TRUMP, WITHOUT_TRUMP), forbidden(jacked, false, true));
    }

    @Test
    public void canPlayAnnounceNeedsAnAuthorizedValueAndColour() {
        AnnounceList list = auction(bid(INDEX_VALUE_100, HEART));
        // The cases: 110 spades passes with all flags off, and 100 is refused as not above the
        // bid. 110 ALL_TRUMP is accepted only with the first flag on, and 170 spades only with the
        // last flag on.
        assertTrue(list.canPlayAnnounce(bid(INDEX_VALUE_110, SPADE), false, false, false));
        assertFalse("not above 100", list.canPlayAnnounce(bid(INDEX_VALUE_100, SPADE), true, false, true));
        assertFalse(list.canPlayAnnounce(bid(INDEX_VALUE_110, ALL_TRUMP), false, false, true));
        assertTrue(list.canPlayAnnounce(bid(INDEX_VALUE_110, ALL_TRUMP), true, false, false));
        assertFalse(list.canPlayAnnounce(bid(INDEX_VALUE_170, SPADE), true, false, false));
        assertTrue(list.canPlayAnnounce(bid(INDEX_VALUE_170, SPADE), true, false, true));
    }

    @Test
    public void onlyTrailingPassesCount() {
        // Only the passes after the last bid count: 3 here, so not all pass. A fourth makes 4 and
        // allPass true.
        AnnounceList list = auction(pass(), pass(), pass(), bid(INDEX_VALUE_80, HEART), pass(), pass(), pass());
        assertEquals(3, list.getNbPass());
        assertFalse(list.allPass());
        list.addAnnounce(pass());
        assertEquals(4, list.getNbPass());
        assertTrue(list.allPass());
    }

    @Test
    public void findCheatAnnouncesInAHand() {
        // Seven to nine of clubs gives a run of 20. Adding the ten makes 50, and seven to jack
        // makes 100. A gap at nine finds nothing.
        assertEquals("run 20", found(c(CLUB, SEVEN), c(CLUB, EIGHT), c(CLUB, NINE), c(CLUB, JACK), c(DIAMOND, TEN)));
        assertEquals("run 50", found(c(CLUB, SEVEN), c(CLUB, EIGHT), c(CLUB, NINE), c(CLUB, TEN), c(DIAMOND, JACK)));
        assertEquals("run 100", found(c(CLUB, SEVEN), c(CLUB, EIGHT), c(CLUB, NINE), c(CLUB, TEN), c(CLUB, JACK)));
        // Four of a kind scores by rank: jacks 200, nines 150, aces 100, and sevens are still
        // found, worth 0.
        assertEquals("square 200", found(c(CLUB, JACK), c(DIAMOND, JACK), c(SPADE, JACK), c(HEART, JACK),
                c(CLUB, NINE)));
        assertEquals("square 150", found(c(CLUB, NINE), c(DIAMOND, NINE), c(SPADE, NINE), c(HEART, NINE)));
        assertEquals("square 100", found(c(CLUB, AS), c(DIAMOND, AS), c(SPADE, AS), c(HEART, AS)));
        assertEquals("square 0", found(c(CLUB, SEVEN), c(DIAMOND, SEVEN), c(SPADE, SEVEN), c(HEART, SEVEN)));
        assertEquals("broken run", "", found(c(CLUB, SEVEN), c(CLUB, EIGHT), c(CLUB, TEN), c(CLUB, JACK),
                c(HEART, AS)));
    }

    @Test
    public void betterCheatAnnounce() {
        CheatAnnounce squareOfAces = new CheatAnnounce(Arrays.asList(c(CLUB, AS), c(DIAMOND, AS), c(SPADE, AS),
                c(HEART, AS)), CheatAnnounce.SQUARE);
        CheatAnnounce trumpQuinteToAce = run(HEART, TEN, JACK, QUEEN, KING, AS);
        // A square beats even a trump run of five, and the reverse comparison gives -1.
        assertEquals("a square beats a run", 1, squareOfAces.isBetter(trumpQuinteToAce, HEART));
        assertEquals(-1, trumpQuinteToAce.isBetter(squareOfAces, HEART));

        CheatAnnounce quarteToTen = run(CLUB, SEVEN, EIGHT, NINE, TEN);
        CheatAnnounce tierceToAce = run(SPADE, QUEEN, KING, AS);
        // A four-card run beats a three-card run whatever its top card.
        assertEquals("more points", 1, quarteToTen.isBetter(tierceToAce, HEART));

        CheatAnnounce tierceToTen = run(CLUB, EIGHT, NINE, TEN);
        // Between two three-card runs the higher top card wins.
        assertEquals("higher top card", 1, tierceToAce.isBetter(tierceToTen, HEART));

        CheatAnnounce clubsToJack = run(CLUB, NINE, TEN, JACK);
        CheatAnnounce heartsToJack = run(HEART, NINE, TEN, JACK);
        // Same length and top card: the trump-suit run wins, and with spades as trump neither
        // does, giving 0.
        assertEquals("trump", 1, heartsToJack.isBetter(clubsToJack, HEART));
        assertEquals(-1, clubsToJack.isBetter(heartsToJack, HEART));
        assertEquals("tie", 0, clubsToJack.isBetter(heartsToJack, SPADE));
    }

    @Test
    public void bestCheatAnnounceList() {
        CheatAnnounceList twoTierces = list(0, run(CLUB, SEVEN, EIGHT, NINE), run(SPADE, QUEEN, KING, AS));
        CheatAnnounceList quarteToTen = list(1, run(DIAMOND, SEVEN, EIGHT, NINE, TEN));
        // Two tierces total 40, below the quarte's 50, so the quarte's list wins. The empty lists
        // of seats 2 and 3 are passed over.
        assertSame("50 beats 40", quarteToTen, best(list(2), twoTierces, quarteToTen, list(3)));

        CheatAnnounceList quarteToAce = list(3, run(SPADE, JACK, QUEEN, KING, AS));
        // Both lists hold 50; the run topped by the ace wins in either order.
        assertSame("equal points, better announce", quarteToAce, best(quarteToTen, quarteToAce));
        assertSame(quarteToAce, best(quarteToAce, quarteToTen));

        // When every list is empty there is no best list.
        assertNull(best(list(0), list(1)));
    }
}
