/*
 * Tests, under Robolectric, that Main stores exception reports in its DAO and sends them to a
 * GameServer on port 9090: an uncaught thread exception is stored on one resume and sent on the
 * next, at most ten reports are kept, and reports stay stored while the server is down.
 */
package com.tordavik.gamecard.coinche.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordavik.gamecard.coinche.Screen;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ExceptionManagerTest {
    private GameServer server;
    private ActivityController<Main> main;

    @Before
    public void setUp() throws Exception {
        Screen.reset();
        // tearDown stops this server so that the next test can bind port 9090 again.
        server = new GameServer(9090);
        main = Robolectric.buildActivity(Main.class).setup();
        // what threads of earlier tests reported late was just stored by this first resume
        Main.getDAO().deleteExceptions();
    }

    @After
    public void tearDown() throws Exception {
        Screen.reset();
        server.stop();
    }

    private int stored() {
        return Main.getDAO().getExceptionList(100).size();
    }

    /** The report the server received with that text, waiting for it a while. */
    private String received(String text) throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds, since a report may arrive after resume() has
        // returned; null means that no received report matched in time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String report : server.getReports()) {
                if (report.contains(text)) {
                    return report;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void anUncaughtExceptionIsStoredThenSentOnTheNextResume() throws Exception {
        main.get().findViewById(R.id.play_solo_button).performClick();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("lost card");
        });
        thread.start();
        // join() makes sure the uncaught exception has reached the default handler before the
        // activity resumes.
        thread.join();

        // The first resume only stores the report; the second resume sends it and empties the
        // store.
        main.pause().resume();
        assertTrue(stored() >= 1);
        assertEquals(0, server.getReports().size());

        main.pause().resume();
        String report = received("java.lang.IllegalStateException: lost card");
        assertTrue(report, report.contains("class com.tordavik.gamecard.coinche.core.CouincheCommon\n"));
        assertEquals(0, stored());
    }

    @Test
    public void noMoreThanTenReportsAreStored() {
        for (int i = 0; i < 12; i++) {
            // Twelve reports added before one resume leave exactly ten stored.
            ExceptionManager.getExceptionManager().addException(new RuntimeException("report " + i));
        }
        main.pause().resume();
        assertEquals(10, stored());
    }

    @Test
    public void reportsWaitWhileTheReportServerIsDown() throws Exception {
        // While the server is stopped, each resume leaves the report in the store.
        server.stop();
        ExceptionManager.getExceptionManager().addException(new RuntimeException("kept"));
        for (int i = 0; i < 2; i++) {
            main.pause().resume();
            assertTrue(Main.getDAO().getExceptionList(100).stream().anyMatch(r -> r.contains("RuntimeException: kept")));
        }

        // Reassigning the field lets tearDown stop this second server; because the report was
        // already stored, one resume is enough to send it.
        server = new GameServer(9090);
        main.pause().resume();
        assertTrue(received("java.lang.RuntimeException: kept") != null);
        assertEquals("sent once", 1, server.getReports().stream().filter(r -> r.contains("RuntimeException: kept")).count());
        assertEquals(0, stored());
    }
}
