package com.tordavik.gamecard.coinche;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.CheatAnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheCard;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the other phone, or a raw client of the server, speaking the app's frames
 * ({@code uuid{#;#}type{#;#}detail{#;#}arg...{#!#}}) over a pair of streams. A thread reads what
 * the app writes, so the app never blocks on a full pipe.
 */
public final class Peer {
    private final OutputStream out;
    /**
     * Guarded by its own monitor: the reader thread adds frames while test threads poll and remove
     * them.
     */
    private final List<String[]> frames = new ArrayList<>();
    /**
     * Sent as the first field of every frame. It stays empty until the test sets it.
     */
    public String uuid = "";

    public Peer(InputStream in, OutputStream out) {
        this.out = out;
        Thread reader = new Thread(() -> {
            StringBuilder pending = new StringBuilder();
            byte[] data = new byte[4096];
            int count = 0;
            // read returns -1 at the end of the stream, which ends the loop. A count of 0 after a
            // tolerated error just reads again.
            while (count >= 0) {
                try {
                    count = in.read(data);
                } catch (IOException e) {
                    // a piped stream (the Bluetooth shadow) says so whenever the app thread that
                    // wrote last has ended; the next write from another thread goes through
                    if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage())) {
                        return;
                    }
                    count = 0;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
                // Math.max keeps a -1 count away from the String constructor.
                pending.append(new String(data, 0, Math.max(count, 0), StandardCharsets.UTF_8));
                int end;
                while ((end = pending.indexOf("{#!#}")) >= 0) {
                    synchronized (frames) {
                        // Limit -1 keeps trailing empty fields, so an empty last argument still
                        // takes a slot.
                        frames.add(pending.substring(0, end).split("\\{#;#\\}", -1));
                    }
                    // 5 is the length of the end marker {#!#}.
                    pending.delete(0, end + 5);
                }
            }
        });
        // A daemon, so a reader still blocked on the stream does not keep the JVM alive after the
        // tests.
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one frame with this peer's uuid. */
    public void send(int type, int detail, String... args) throws IOException {
        StringBuilder frame = new StringBuilder(uuid).append("{#;#}").append(type).append("{#;#}").append(detail);
        for (String arg : args) {
            frame.append("{#;#}").append(arg);
        }
        write(frame.append("{#!#}").toString());
    }

    public void write(String raw) throws IOException {
        out.write(raw.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Takes the first frame of that type and detail received so far, or null. */
    public String[] poll(int type, int detail) {
        synchronized (frames) {
            for (String[] frame : frames) {
                // Field 0 is the sender's uuid; fields 1 and 2 are the type and the detail.
                if (frame[1].equals("" + type) && frame[2].equals("" + detail)) {
                    // Removing inside the for-each is fine only because the method returns right
                    // away.
                    frames.remove(frame);
                    return frame;
                }
            }
        }
        return null;
    }

    /** Takes the first frame of that type and detail, waiting for it; fails after the given seconds. */
    public String[] await(int type, int detail, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        String[] frame;
        // The last poll runs at or after the deadline, and its result is kept. A null then fails
        // the assert.
        while ((frame = poll(type, detail)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull("no frame " + type + "/" + detail, frame);
        return frame;
    }

    /**
     * Answers what the host asks of this phone's seat: passes, declares nothing, and plays the first
     * card the rules allow, which it returns.
     */
    public CoincheCard answer(CouincheCommon game, CoinchePlayer seat) throws IOException {
        // Each request is taken only once. A request that has not arrived yet is left for a later
        // call.
        if (poll(1, 2) != null) {
            send(1, 0, new Announce(6, 6).serialize());
        }
        if (poll(12, 2) != null) {
            send(12, 0, new CheatAnnounceList(seat.getPosition()).serialize());
        }
        if (poll(2, 2) != null) {
            // Hand slots 0 to 7. Empty slots come back null and are skipped.
            for (int i = 0; i < 8; i++) {
                CoincheCard card = seat.getCard(i);
                if (card != null && game.canPlay(seat, card)) {
                    send(2, 1, card.serialize());
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * Lets the user at the table and this phone answer what the game asks until the phone has
     * played a card for its seat, and waits for that card on the table; fails after the given seconds.
     */
    public CoincheCard playUntilItsCard(Activity table, CouincheCommon game, CoinchePlayer seat, int seconds)
            throws IOException, InterruptedException {
        CoincheCard sent = null;
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (sent == null) {
            // Checked at the start of each round, so one round runs even with zero seconds.
            assertTrue("the phone was not asked to play", System.currentTimeMillis() < end);
            Screen.frame(table);
            Screen.playTurn(table, game);
            sent = answer(game, seat);
            Thread.sleep(50);
        }
        // A final copy for the lambda, because sent is reassigned in the loop.
        CoincheCard card = sent;
        // Compared by identity: the wait ends only when this very object is on the board or in the
        // last trick.
        Screen.waitFor(table, "the phone's card on the table", 10, () -> card == game.getCardBoard().getCard(seat.getPosition())
                || card == game.getLastCardTrick().getCard(seat.getPosition()));
        return card;
    }

    public void close() throws IOException {
        out.close();
    }
}
