/*
 * Drives the Bluetooth hosting and joining screens under Robolectric, with a Peer that reads and
 * writes the other phone's frames on the socket streams. In the host tests, bluetoothMenu and host
 * reach the server seat screen, discoverable answers its request, and connect makes the Server's
 * listening socket accept a phone. In the join tests, join lists a bonded device and a discovered
 * one, then holds the app's connect until the client seat screen is up, storing that screen in
 * seats. Frames are text fields joined by SEP, and a player's details are joined by INFO; the
 * app's answers are checked field by field through Peer.await.
 */
package com.tordavik.gamecard.coinche.ihm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavik.gamecard.coinche.Peer;
import com.tordavik.gamecard.coinche.Screen;
import com.tordavik.gamecard.coinche.comm.MessageManager;
import com.tordavik.gamecard.coinche.comm.bluetooth.Server;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.AnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheCard;
import com.tordavik.gamecard.coinche.object.CoincheCardHand;
import com.tordavik.gamecard.coinche.object.CoincheCardTrick;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.players.NetworkPlayer;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.object.Card;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothGameTest {
    /**
     * The application UUID that the authentication frame must carry; a frame with any other value
     * is refused with code 3 in hostRefusesAPhoneOfAnotherVersionOrApplication.
     */
    private static final String APP_UUID = Main.COUINCHE_UUID.toString();
    private static final String SEP = "{#;#}";
    private static final String INFO = "{#-#}";

    @Before
    public void setUp() throws Exception {
        Screen.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    @After
    public void tearDown() throws Exception {
        Screen.reset();
    }

    private static void idle() {
        // Runs the main looper's queued tasks so posted UI work, such as toasts, takes effect
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ModeChooser bluetoothMenu(String login) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        CoincheConfig.getCoincheConfig().setSimpleBelote(CoincheConfig.BELOTE_COINCHEE_GAME);
        main.findViewById(R.id.play_on_bluetooth_button).performClick();
        // Screen.next returns the activity that main started, here the mode menu; a null login
        // leaves the stored one, which the first test checks is Unknown.
        ModeChooser menu = Screen.next(main, ModeChooser.class);
        if (login != null) {
            ((EditText) menu.findViewById(R.id.login_text)).setText(login);
        }
        return menu;
    }

    /** Answers the discoverability request the activity made. */
    private static void discoverable(Activity activity, int result) {
        // Fails unless the activity's pending started-for-result intent is a discoverability
        // request. Android returns the granted duration in seconds as the result code, so 300
        // accepts and RESULT_CANCELED refuses.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        shadowOf(activity).receiveResult(request, result, null);
    }

    private static String login(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ServerPositionIHM host() {
        ModeChooser menu = bluetoothMenu("Host");
        menu.findViewById(R.id.host_button).performClick();
        return Screen.next(menu, ServerPositionIHM.class);
    }

    /** A phone that connects to the host's server socket, and its side of the streams. */
    private Peer connect(String address) throws Exception {
        // The listening socket is a private field of Server, so it is read by reflection. This
        // only works once host() has run and discoverability was accepted, making the current
        // connection a Server.
        Field field = Server.class.getDeclaredField("mmServerSocket");
        field.setAccessible(true);
        BluetoothServerSocket serverSocket = (BluetoothServerSocket) field.get(CoincheResources.getCoincheResources().connection);
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(phone);
        // The Peer reads what the app writes to the socket and feeds what the app reads.
        return new Peer(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    /**
     * The first field, the sender's uuid, is empty because none has been assigned yet. Later
     * fields are the version, the application UUID, the package name and the login's details, and
     * the frame ends with {#!#}.
     */
    private static String authentication(String version, String appUuid, String login) {
        return SEP + "11" + SEP + "0" + SEP + version + SEP + appUuid + SEP + "com.tordavik.gamecard.coinche" + SEP
                + login + INFO + "none" + INFO + "0" + INFO + "device-" + login + INFO + "n/a" + "{#!#}";
    }

    @Test
    public void hostSeatsARemotePhoneAndPlaysWithItUntilItLeaves() throws Exception {
        ModeChooser menu = bluetoothMenu(null);
        assertEquals("Unknown", ((EditText) menu.findViewById(R.id.login_text)).getText().toString());
        ((EditText) menu.findViewById(R.id.login_text)).setText("");
        // With the login cleared, hosting is refused with a toast and no screen starts.
        menu.findViewById(R.id.host_button).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Enter a login."));
        assertNull(shadowOf(menu).getNextStartedActivity());

        ServerPositionIHM seats = host();
        discoverable(seats, 300);
        Peer phone = connect("00:11:22:33:44:55");

        // authentication, sent in two pieces: the app puts the frame together again
        String frame = authentication("10", APP_UUID, "Remote");
        // Splitting the frame at character 20 with a pause between writes makes the app get it in
        // two reads, which it must join before parsing.
        phone.write(frame.substring(0, 20));
        Thread.sleep(200);
        phone.write(frame.substring(20));
        // The host's answer carries the assigned uuid in its first field; it is kept on the Peer
        // for the frames it sends later.
        phone.uuid = phone.await(11, 1, 5)[0];
        assertTrue(phone.await(4, 0, 5)[3].startsWith("4{#_#}false{#/#}Host"));
        phone.await(5, 5, 5);
        phone.send(8, 1, "none", "none", "Remote" + INFO + "none" + INFO + "0" + INFO + "device-Remote" + INFO + "n/a");
        Screen.waitFor(seats, "the phone's login", 5, () -> "Remote".equals(
                CoincheResources.getCoincheResources().playerList.get(0).getPlayerInfo().getPlayerLogin()));

        // the phone takes the north seat; the host fills east and west with the computer
        phone.send(4, 1, "2");
        // The seat labels pad the login with a space on each side.
        Screen.waitFor(seats, "the phone seated north", 5, () -> login(seats, R.id.login_top).equals(" Remote "));
        assertTrue(phone.await(4, 0, 5)[3].startsWith("2{#_#}"));
        seats.findViewById(R.id.eastPlayer).performClick();
        // With only east filled, the create button stays disabled; it turns on once west is filled
        // too.
        assertFalse(seats.findViewById(R.id.createButton).isEnabled());
        seats.findViewById(R.id.westPlayer).performClick();
        idle();
        assertTrue(seats.findViewById(R.id.createButton).isEnabled());

        // a seat that is taken stays with its player
        phone.send(4, 1, "1");
        // A refused seat request gets no awaited answer, so the test sleeps and drains the looper.
        // It then checks that seat 1 kept its computer and the phone is still in seat 2.
        Thread.sleep(300);
        idle();
        assertTrue(seats.getPlayerList().getPlayer(1).isAI());
        assertTrue(seats.getPlayerList().getPlayer(2) instanceof NetworkPlayer);

        seats.findViewById(R.id.createButton).performClick();
        // The fourth field of the frame sent on creation is the phone's seat, 2.
        assertEquals("2", phone.await(5, 0, 5)[3]);
        CoincheIHM table = Screen.next(seats, CoincheIHM.class);
        CouincheCommon game = CoincheResources.getCoincheResources().couincheCommon;
        CoinchePlayer remote = game.getPlayerList().getPlayer(2);

        // the phone gets its hand, and its bids and its card are played for its seat
        CoincheCardHand hand = CoincheCardHand.deserialize(phone.await(2, 0, 10)[3]);
        assertEquals(8, hand.getNbRemainingCard());
        phone.playUntilItsCard(table, game, remote, 60);
        // The phone's answers were applied to seat 2: it is recorded as passing on the announce
        // board.
        assertTrue(passed(game.getAnnounceBoard(), 2));

        // the phone goes away: the computer takes its seat and the game goes on
        phone.close();
        Screen.waitFor(table, "the computer in the phone's seat", 10, () -> game.getPlayerList().getPlayer(2).isAI());
        // Tricks won by both teams so far; the loop below plays turns until one more trick is won,
        // which shows the game goes on without the phone.
        int tricks = game.getTeamNS().size() + game.getTeamEW().size();
        Screen.waitFor(table, "the next trick", 30, () -> {
            Screen.playTurn(table, game);
            return game.getTeamNS().size() + game.getTeamEW().size() > tricks;
        });
    }

    /** The join screens up to the seat screen connected to the host phone, seen from that phone. */
    private Peer join(BluetoothDevice hostPhone) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Collections.singleton(hostPhone));
        ModeChooser menu = bluetoothMenu("Guest");
        menu.findViewById(R.id.join_button).performClick();
        BluetoothManager devices = Screen.next(menu, BluetoothManager.class);
        discoverable(devices, 300);
        // After discoverability, the device screen also asks for Bluetooth to be enabled, and that
        // request is accepted.
        Intent enable = shadowOf(devices).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(devices).receiveResult(enable, Activity.RESULT_OK, null);

        // the bonded phone is listed, and the one discovery finds is added
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(found).setName("Other phone");
        devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        ListView list = devices.getListView();
        // Two rows: the bonded host phone first, as the click on item 0 below relies on, then the
        // device found by discovery.
        assertEquals(2, list.getAdapter().getCount());
        // connecting takes a while on a real radio: here it waits until the seat screen is up
        BluetoothSocket socket = hostPhone.createRfcommSocketToServiceRecord(Main.COUINCHE_UUID);
        shadowOf(socket).blockConnect();
        list.performItemClick(null, 0, 0);
        // The seat screen is stored in the seats field, so tests can reach it after join returns
        // only the Peer.
        seats = Screen.next(devices, ClientPositionIHM.class);
        shadowOf(socket).unblockConnect();
        return new Peer(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    /**
     * Set by join; tests that never call it must not read it.
     */
    private ClientPositionIHM seats;

    @Test
    public void joinFindsTheHostTakesASeatAndPlaysItsTableUntilTheHostLeaves() throws Exception {
        BluetoothDevice hostPhone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(hostPhone).setName("Host phone");
        Peer host = join(hostPhone);

        // The guest authenticates first; fields 3 and 4 are the version and the application UUID,
        // as built by authentication().
        String[] authentication = host.await(11, 0, 5);
        assertEquals("10", authentication[3]);
        assertEquals(APP_UUID, authentication[4]);
        // the host's grant and the seats it sends next, in two reads as the radio may give them, the
        // first ending inside the seats: the grant's uuid is in place once that first read is taken
        // up, so the seats are checked against it
        String table = "{#_#}false{#/#}Host{#-#}0{#-#}h{#_#}true{#/#}Karine{#-#}0{#-#}k{#_#}";
        MessageManager manager = CoincheResources.getCoincheResources().messageManager;
        manager.translateMessage("host-uuid" + SEP + "11" + SEP + "1{#!#}host-uuid" + SEP + "4" + SEP + "0" + SEP + "4" + table);
        assertEquals("host-uuid", manager.getUuid());
        // This completes the seat field left open by the previous chunk.
        manager.translateMessage("null{#_#}null{#!#}");
        // From here on, this Peer's frames carry the host's uuid, which the guest now holds.
        host.uuid = "host-uuid";
        // The guest sends its own details; their sixth field starts with its login.
        assertTrue(host.await(8, 1, 5)[5].startsWith("Guest{#-#}"));
        host.send(5, 5, CoincheConfig.getCoincheConfig().serialize());
        Screen.waitFor(seats, "the host's seats", 5, () -> login(seats, R.id.login_bottom).equals(" Host "));

        seats.findViewById(R.id.northPlayer).performClick();
        // Tapping north makes the guest request seat 2.
        assertEquals("2", host.await(4, 1, 5)[3]);
        host.send(4, 0, "2" + table + "false{#/#}Guest{#-#}0{#-#}g{#_#}true{#/#}Leopold{#-#}0{#-#}l");
        Screen.waitFor(seats, "the guest seated north", 5, () -> login(seats, R.id.login_top).equals(" Guest "));
        host.send(5, 0, "2");
        Screen.waitFor(seats, "the table", 5, () -> Screen.started(seats, CoincheIHM.class));
        CoincheIHM tableScreen = Screen.next(seats, CoincheIHM.class);
        CouincheCommon game = CoincheResources.getCoincheResources().couincheCommon;

        // the hand and the bidding the host sends; the guest's pass goes back
        CoincheCardHand hand = new CoincheCardHand();
        // One club of each used card name gives a full 8-card hand.
        for (int type : CoincheCard.CARD_NAME_USED) {
            hand.addCard(new CoincheCard(Announce.CLUB, type));
        }
        // (each frame runs on its own thread in the app, so the next one waits for its effect)
        host.send(2, 0, hand.serialize());
        Screen.waitFor(tableScreen, "the hand", 5, () -> game.getMainPlayer().getNbCard() == 8);
        host.send(0, 0, "2");
        Screen.waitFor(tableScreen, "the bidding", 5, () -> game.getAnnounceBoard().getPlayerToPlay() == 2);
        host.send(1, 2);
        LinearLayout bubble = tableScreen.findViewById(R.id.announce_layout);
        Screen.waitFor(tableScreen, "the bidding bubble", 5, () -> game.getCurrentPhase() == CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE
                && bubble.getChildCount() > 0);
        assertEquals(8, game.getMainPlayer().getNbCard());
        ((ViewGroup) bubble.getChildAt(bubble.getChildCount() - 1)).getChildAt(0).performClick();
        assertEquals(Announce.PASS, Announce.deserialize(host.await(1, 0, 5)[3]).getColor());

        // the contract and the board the host sends; the guest's card goes back
        Announce contract = new Announce(Announce.INDEX_VALUE_80, Announce.CLUB);
        contract.setPlayerIndex(1);
        host.send(1, 1, contract.serialize());
        Screen.waitFor(tableScreen, "the contract", 5, () -> game.getChoosedAnnounce() != null);
        host.send(0, 1, "1");
        Screen.waitFor(tableScreen, "the card play", 5, () -> game.getCurrentPhase() == CouincheCommon.CARD_STATE);
        CoincheCardTrick board = new CoincheCardTrick(1);
        board.addCard(new CoincheCard(Announce.HEART, Card.SEVEN));
        // The trick already holds seat 1's card, so seat 1 is drawn with one card fewer.
        host.send(2, 1, board.serialize(), "8", "7", "8", "8");
        Screen.waitFor(tableScreen, "the board", 5, () -> game.getCardBoard().getCard(1) != null);
        // the guest sits north, so the backs of seat 1, which has played its card, are on the left
        List<Rect> backs = new ArrayList<>();
        CoincheDrawer drawer = (CoincheDrawer) CoincheResources.getCoincheResources().cardGameDrawer;
        // This Canvas records the destination rectangle of each bitmap drawn, so card backs can be
        // counted without rendering anything.
        drawer.drawPlayersCardHand(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                backs.add(new Rect(dst));
            }
        }, game);
        // Backs are told apart by position: those at x = 0 are seat 1's 7 remaining cards, and
        // those flush with the drawer's right edge are the other side's 8.
        assertEquals(7, backs.stream().filter(r -> r.left == 0).count());
        assertEquals(8, backs.stream().filter(r -> r.right == drawer.getWidth()).count());
        host.send(2, 2);
        Screen.waitFor(tableScreen, "the guest's turn to play", 5, () -> game.getCurrentPhase() == CouincheCommon.HUMAN_TURN_CARD_STATE);
        // The first card is noted before playTurn so it can be compared with the card the host
        // receives.
        CoincheCard card = game.getMainPlayer().getCard(0);
        Screen.playTurn(tableScreen, game);
        assertTrue(card.equals(CoincheCard.deserialize(host.await(2, 1, 5)[3])));

        // the host leaves: the guest is told and the screens close
        host.send(6, 0);
        Screen.waitFor(tableScreen, "the table closed", 5, () -> tableScreen.isFinishing());
        assertTrue(ShadowToast.showedToast("The host has left the game."));
        assertTrue(seats.isFinishing());
    }

    @Test
    public void hostRefusesAPhoneOfAnotherVersionOrApplication() throws Exception {
        ServerPositionIHM seats = host();
        discoverable(seats, 300);
        // Each case is a version, an application UUID and the refusal code expected back. The
        // code's digit also ends the phone's device address, so each phone connects as a different
        // device.
        String[][] cases = {{"11", APP_UUID, "2"}, {"10", "00000000-0000-0000-0000-000000000000", "3"}};
        for (String[] c : cases) {
            Peer phone = connect("00:11:22:33:44:5" + c[2]);
            phone.write(authentication(c[0], c[1], "Remote"));
            assertEquals(c[2], phone.await(11, 2, 5)[3]);
        }
        // a phone that sends the host's answer to a request instead of its own request is not let in
        Peer skipping = connect("00:11:22:33:44:50");
        skipping.send(11, 1);
        skipping.write(authentication("11", APP_UUID, "Remote"));
        assertEquals("2", skipping.await(11, 2, 5)[3]);
        // After the refusal, no frame carrying the phone's details reaches the host.
        assertNull(skipping.poll(8, 2));
        idle();
        // None of the three phones was added as a player.
        assertTrue(CoincheResources.getCoincheResources().playerList.isEmpty());
    }

    @Test
    public void refusedAuthenticationIsToldAndClosesTheSeatScreen() throws Exception {
        Peer host = join(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
        host.await(11, 0, 5);
        // A raw refusal frame with reason 1; the guest shows the too-old toast, closes its seat
        // screen and answers with 1 in its third field.
        host.write("{#;#}11{#;#}2{#;#}1{#!#}");
        Screen.waitFor(seats, "the seat screen closed", 5, () -> seats.isFinishing());
        assertTrue(ShadowToast.showedToast("This version is too old."));
        assertEquals("1", host.await(6, 1, 5)[2]);
    }

    @Test
    public void kickedAtTheSeatScreenIsToldAndLeavesTheHost() throws Exception {
        Peer host = join(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
        host.await(11, 0, 5);
        host.uuid = "host-uuid";
        host.send(11, 1);
        host.await(8, 1, 5);
        // This frame, sent after the guest has sent its details, removes the guest; the guest
        // answers before showing the removal toast.
        host.send(5, 2);
        host.await(6, 1, 5);
        Screen.waitFor(seats, "the toast", 5, () -> ShadowToast.showedToast("You have been removed from the game."));
    }

    @Test
    public void refusedDiscoverabilityEndsHostingAndJoining() throws Exception {
        ServerPositionIHM seats = host();
        discoverable(seats, Activity.RESULT_CANCELED);
        idle();
        assertTrue(ShadowToast.showedToast("Bluetooth is unavailable."));
        assertTrue(seats.isFinishing());
        // Refusing discoverability leaves no connection open.
        assertNull(CoincheResources.getCoincheResources().connection);

        ModeChooser menu = bluetoothMenu("Guest");
        menu.findViewById(R.id.join_button).performClick();
        BluetoothManager devices = Screen.next(menu, BluetoothManager.class);
        // Clears the toast record so the next check sees only the join screen's toast, not the one
        // left from hosting.
        ShadowToast.reset();
        discoverable(devices, Activity.RESULT_CANCELED);
        idle();
        assertTrue(ShadowToast.showedToast("Bluetooth is unavailable."));
        assertTrue(devices.isFinishing());
    }

    /** Whether that seat passed in the bidding. */
    static boolean passed(AnnounceList board, int seat) {
        // Returns true on the first pass found for that seat, or false after scanning the whole
        // board; an empty board gives false.
        for (int i = 0; i < board.size(); i++) {
            if (board.getAnnounce(i).getPlayerIndex() == seat && board.getAnnounce(i).getColor() == Announce.PASS) {
                return true;
            }
        }
        return false;
    }
}
