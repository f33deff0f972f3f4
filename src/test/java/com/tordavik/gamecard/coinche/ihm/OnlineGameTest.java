/*
 * Drives the online screens under Robolectric against a GameServer listening on port 9090, created
 * before each test and stopped after it. onlineMenu goes from Main through the login dialog to the
 * online menu and waits until the server has given the app a uuid. phone opens a separate TLS
 * client that authenticates the same way and plays another device through a Peer. The tests cover
 * hosting a game a phone joins, joining by name or from the list, automatic search, refused names
 * and authentications, a server lost while hosting, and game-list parsing.
 */
package com.tordavik.gamecard.coinche.ihm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordavik.gamecard.coinche.Peer;
import com.tordavik.gamecard.coinche.Screen;
import com.tordavik.gamecard.coinche.comm.tcpssl.SslTools;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.Game;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.players.NetworkPlayer;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import javax.net.ssl.SSLSocket;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
    /**
     * Separates the parts of one player's details, as joined by info().
     */
    private static final String INFO = "{#-#}";
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        Screen.reset();
        // Each test gets a new server on the fixed port 9090; tearDown stops it before the next
        // test binds the port again.
        server = new GameServer(9090);
    }

    @After
    public void tearDown() throws Exception {
        Screen.reset();
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main, the login dialog, then the online menu, connected to the server. */
    private ModeChooser onlineMenu(String login, boolean autoSearch) throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        CoincheConfig.getCoincheConfig().setSimpleBelote(CoincheConfig.BELOTE_COINCHEE_GAME);
        // Auto search is set before the menu opens, so the menu's checkbox starts in that state,
        // as the automatic search test checks.
        CoincheConfig.getCoincheConfig().setAutoGameSearch(autoSearch);
        main.findViewById(R.id.play_online_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_text)).setText(login);
        dialog.findViewById(R.id.connect_button).performClick();
        ModeChooser menu = Screen.next(main, ModeChooser.class);
        // The menu is usable once the message manager exists and holds a non-empty uuid assigned
        // by the server.
        Screen.waitFor(menu, "the authentication", 10, () -> CoincheResources.getCoincheResources().messageManager != null
                && CoincheResources.getCoincheResources().messageManager.getUuid().length() > 0);
        return menu;
    }

    /** A raw TLS client of the server, as another phone running the app would be. */
    private Peer phone(String login) throws Exception {
        SSLSocket socket = SslTools.getSocket(RuntimeEnvironment.getApplication(), "coinche-server.example", 9090);
        // A 60 second read timeout bounds how long an await can block on this socket.
        socket.setSoTimeout(60000);
        // The Peer takes the stream it reads from first, then the stream it writes to.
        Peer phone = new Peer(socket.getInputStream(), socket.getOutputStream());
        // This is the same authentication frame the app sends, with version 10 and the app's UUID;
        // the server's answer carries the assigned uuid in its first field.
        phone.write("{#;#}11{#;#}0{#;#}10{#;#}" + Main.COUINCHE_UUID + "{#;#}com.tordavik.gamecard.coinche{#;#}" + info(login) + "{#!#}");
        phone.uuid = phone.await(11, 1, 10)[0];
        return phone;
    }

    private static String info(String login) {
        return login + INFO + "none" + INFO + "0" + INFO + "device-" + login + INFO + "n/a";
    }

    @Test
    public void hostsAGameOnTheServerThatAPhoneJoinsAndLeaves() throws Exception {
        ModeChooser menu = onlineMenu("Alice", false);
        menu.findViewById(R.id.refresh_button).performClick();
        Screen.waitFor(menu, "the game list", 10, () -> ((LinearLayout) menu.findViewById(R.id.players_info)).getChildCount() > 0);
        assertEquals("1 player(s) connected\n1 waiting",
                ((TextView) ((LinearLayout) menu.findViewById(R.id.players_info)).getChildAt(0)).getText().toString());

        ((EditText) menu.findViewById(R.id.game_name_text)).setText("Table");
        menu.findViewById(R.id.host_button).performClick();
        ServerPositionIHM seats = Screen.next(menu, ServerPositionIHM.class);
        // Online hosting goes straight from the seat screen to the table, with computers in the
        // other seats.
        CoincheIHM table = Screen.next(seats, CoincheIHM.class);
        CouincheCommon game = CoincheResources.getCoincheResources().couincheCommon;

        // the phone sees the game in the list and joins it
        Peer phone = phone("Bob");
        phone.send(5, 6);
        String[] list = phone.await(5, 6, 10);
        // The game list is in the fourth field; its first entry is Alice's table, already started.
        Game listed = ModeChooser.deserializedGameList(list[3]).get(0);
        assertEquals("Alice", listed.getHostName());
        assertEquals("Table", listed.getGameName());
        assertTrue(listed.isStarted());
        phone.send(8, 1, "Table", "none", info("Bob"));
        phone.await(5, 5, 10);
        assertTrue(phone.await(4, 0, 10)[3].startsWith("4{#_#}"));

        // it takes a computer's seat in the running game, and its answers are played there
        phone.send(4, 1, "2");
        // The seat answer comes before the table swaps in a NetworkPlayer, so the next line polls
        // until the swap happens.
        assertEquals("2", phone.await(5, 0, 10)[3]);
        Screen.waitFor(table, "the phone in the north seat", 10, () -> game.getPlayerList().getPlayer(2) instanceof NetworkPlayer);
        CoinchePlayer remote = game.getPlayerList().getPlayer(2);
        phone.playUntilItsCard(table, game, remote, 90);

        // the phone leaves: a computer takes the seat back
        phone.close();
        // A computer takes back seat 2, so the game does not wait on a seat with no one in it.
        Screen.waitFor(table, "the computer back in the north seat", 10, () -> game.getPlayerList().getPlayer(2).isAI());
    }

    @Test
    public void joinAsksTheServerForTheGameAndReachesItsHost() throws Exception {
        Peer host = phone("Host");
        // The Host phone creates the game Table, and the server's confirmation echoes the name.
        host.send(8, 0, "Table", "none", "Host", "0");
        assertEquals("Table", host.await(5, 8, 10)[3]);

        // an unknown game
        ModeChooser menu = onlineMenu("Bob", false);
        ((EditText) menu.findViewById(R.id.game_name_text)).setText("Nope");
        menu.findViewById(R.id.join_button).performClick();
        ClientPositionIHM seats = Screen.next(menu, ClientPositionIHM.class);
        Screen.waitFor(seats, "the refusal", 10, () -> ShadowToast.showedToast("Game not found."));
        assertTrue(seats.isFinishing());

        // a listed one, tapped once to select it and again to join: its host opens a connection
        // for the player and sends its seats
        ModeChooser list = onlineMenu("Bob", false);
        list.findViewById(R.id.refresh_button).performClick();
        LinearLayout games = list.findViewById(R.id.game_list);
        Screen.waitFor(list, "the game list", 10, () -> games.getChildCount() == 1);
        ViewGroup row = (ViewGroup) games.getChildAt(0);
        assertEquals("Host - 1/4", ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).getText().toString());
        // the menu scrolls to bring the row whole onto the landscape screen, where a finger taps it
        row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
        Screen.frame(list);
        Rect shown = new Rect();
        // The tap is only meaningful if the row is wholly visible, which its global visible
        // rectangle confirms.
        assertTrue(row.getGlobalVisibleRect(shown) && shown.width() == row.getWidth() && shown.height() == row.getHeight());
        // The first tap copies the row's game name into the name field; the second tap starts the
        // client seat screen.
        Screen.tap(list, row);
        assertEquals("Table", ((EditText) list.findViewById(R.id.game_name_text)).getText().toString());
        Screen.tap(list, row);
        ClientPositionIHM joined = Screen.next(list, ClientPositionIHM.class);
        String[] request = host.await(8, 1, 10);
        assertTrue(request[5].startsWith("Bob{#-#}0{#-#}"));
        Peer forBob = phone("Host");
        // The joining player's details from request[5] are sent back on forBob's connection,
        // followed by the config and the seats. In the seat list, the third entry, Felicien, shows
        // as north.
        forBob.send(8, 2, "Table", "none", request[5]);
        forBob.send(5, 5, CoincheConfig.getCoincheConfig().serialize());
        forBob.send(4, 0, "4{#_#}false{#/#}Host{#-#}0{#-#}h{#_#}true{#/#}Karine{#-#}0{#-#}k{#_#}"
                + "true{#/#}Felicien{#-#}0{#-#}f{#_#}true{#/#}Leopold{#-#}0{#-#}l");
        Screen.waitFor(joined, "the host's seats", 10, () -> ((TextView) joined.findViewById(R.id.login_top)).getText().toString().equals(" Felicien "));
        joined.findViewById(R.id.northPlayer).performClick();
        assertEquals("2", forBob.await(4, 1, 10)[3]);
    }

    @Test
    public void autoGameSearchHostsUnderTheLoginOrJoinsTheListedGame() throws Exception {
        ModeChooser menu = onlineMenu("Carol", true);
        assertTrue(((CheckBox) menu.findViewById(R.id.auto_connect_button)).isChecked());
        // an update that brings no game list is told, and starts nothing
        menu.launchRefresh(null, 0, 0, 0, 0);
        idle();
        assertTrue(ShadowToast.showedToast("The server cannot be reached."));
        assertNull(shadowOf(menu).peekNextStartedActivity());
        menu.findViewById(R.id.refresh_button).performClick();
        // With no game listed, auto search hosts a game named after the login.
        Screen.waitFor(menu, "a game hosted", 10, () -> Screen.started(menu, ServerPositionIHM.class));
        assertEquals("Carol", shadowOf(menu).getNextStartedActivity().getStringExtra(ModeChooser.GAME_NAME));

        Peer host = phone("Host");
        host.send(8, 0, "Table", "none", "Host", "0");
        host.await(5, 8, 10);
        ModeChooser again = onlineMenu("Carol", true);
        again.findViewById(R.id.refresh_button).performClick();
        // With Host's Table listed, auto search joins that game instead of hosting.
        Screen.waitFor(again, "a game joined", 10, () -> Screen.started(again, ClientPositionIHM.class));
        assertEquals("Table", shadowOf(again).getNextStartedActivity().getStringExtra(ModeChooser.GAME_NAME));
    }

    @Test
    public void aTakenGameNameIsRefused() throws Exception {
        Peer other = phone("Other");
        other.send(8, 0, "Table", "none", "Other", "0");
        other.await(5, 8, 10);

        ModeChooser menu = onlineMenu("Alice", false);
        ((EditText) menu.findViewById(R.id.game_name_text)).setText("Table");
        menu.findViewById(R.id.host_button).performClick();
        ServerPositionIHM seats = Screen.next(menu, ServerPositionIHM.class);
        Screen.waitFor(seats, "the refusal", 10, () -> ShadowToast.showedToast("A game with this name already exists."));
        // After the refusal, the app drops its server connection.
        Screen.waitFor(seats, "the connection closed", 5, () -> CoincheResources.getCoincheResources().connection == null);
    }

    @Test
    public void aGameThatCannotBeCreatedStartsNoTable() throws Exception {
        ModeChooser menu = onlineMenu("Alice", false);
        ((EditText) menu.findViewById(R.id.game_name_text)).setText("Table");
        menu.findViewById(R.id.host_button).performClick();
        // the server goes away while the seat screen opens
        server.stop();
        Screen.waitFor(menu, "the connection closed", 10, () -> CoincheResources.getCoincheResources().connection == null);
        ServerPositionIHM seats = Screen.next(menu, ServerPositionIHM.class);
        idle();
        assertTrue(seats.isFinishing());
        assertNull(shadowOf(seats).peekNextStartedActivity());
    }

    @Test
    public void refusedAuthenticationAndForeignFramesEndTheConnection() throws Exception {
        // Each pair is a refusal reason and the toast it should show. A -1 followed by a text
        // field shows that text, while a bare -1 or an unknown code such as 9 falls back to the
        // generic message.
        String[][] reasons = {{"0", "Wrong login or password."}, {"1", "This version is too old."},
            {"2", "This version is too recent for the server."}, {"3", "This version is corrupted."},
            {"4", "Too many games on the server."}, {"-1{#;#}Closed tonight", "Closed tonight"},
            {"-1", "Authentication failed."}, {"9", "Authentication failed."}};
        ModeChooser menu = onlineMenu("Alice", false);
        for (String[] reason : reasons) {
            ShadowToast.reset();
            // Each refusal is passed straight to the message manager as if read from the server;
            // the connection is checked as closed only after all of them.
            CoincheResources.getCoincheResources().messageManager.translateMessage("{#;#}11{#;#}2{#;#}" + reason[0] + "{#!#}");
            Screen.waitFor(menu, reason[1], 5, () -> ShadowToast.showedToast(reason[1]));
        }
        Screen.waitFor(menu, "the connection closed", 5, () -> CoincheResources.getCoincheResources().connection == null);

        ModeChooser again = onlineMenu("Alice", false);
        // The frame's first field is a uuid other than the one the app was assigned, so it is
        // refused as coming from another server.
        CoincheResources.getCoincheResources().messageManager.translateMessage("someone-else{#;#}5{#;#}6{#;#}{#;#}0{#;#}0{#;#}1{#;#}0{#!#}");
        Screen.waitFor(again, "the refusal", 5, () -> ShadowToast.showedToast("Wrong server identifier."));
        Screen.waitFor(again, "the connection closed", 5, () -> CoincheResources.getCoincheResources().connection == null);
    }

    @Test
    public void gameListKeepsTheGamesItCanRead() {
        String alice = "Alice{#-#}Table{#-#}2{#-#}0{#-#}true{#-#}120{#-#}80";
        String bob = "Bob{#-#}Club{#-#}1{#-#}2{#-#}false{#-#}0{#-#}0";
        // The unreadable entry broken is dropped, and the two readable games keep their order.
        List<Game> games = ModeChooser.deserializedGameList(alice + "{#/#}broken{#/#}" + bob);
        assertEquals(2, games.size());
        Game first = games.get(0);
        assertEquals("Alice Table 2 0 true 120 80", first.getHostName() + " " + first.getGameName() + " " + first.getNbPlayers() + " "
                + first.getBeloteType() + " " + first.isStarted() + " " + first.getScoreNS() + " " + first.getScoreEW());
        assertEquals("Club", games.get(1).getGameName());
        assertEquals(0, ModeChooser.deserializedGameList("").size());
    }
}
