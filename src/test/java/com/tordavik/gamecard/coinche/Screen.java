package com.tordavik.gamecard.coinche;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.object.CoincheCard;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.ihm.CardGameDrawer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: clears what an earlier test left in the app's singletons, starts the activity that
 * another one asked for, draws frames as the screen would, touches views and waits for the game
 * threads.
 */
public final class Screen {
    private Screen() {
    }

    /**
     * Stops a game still running and forgets the screens, connections, settings and crash reports
     * of earlier tests.
     */
    public static void reset() throws Exception {
        // The game is stopped and the connection closed before their fields are cleared, so
        // nothing runs on without a reference.
        CoincheResources resources = CoincheResources.getCoincheResources();
        try {
            if (resources.couincheCommon != null) {
                resources.couincheCommon.stopGame();
            }
            if (resources.connection != null) {
                resources.connection.close();
            }
        } catch (RuntimeException e) {
            // a half-built game or connection of an earlier test
        }
        // Only public fields are listed here. Each one starts the next test as null.
        for (Field field : CoincheResources.class.getFields()) {
            field.set(resources, null);
        }
        // The settings singleton is private, hence the reflection. Nulling it keeps one test's
        // settings out of the next test.
        Field config = CoincheConfig.class.getDeclaredField("coincheConfig");
        config.setAccessible(true);
        config.set(null, null);
        // Cleared in place, because the manager instance itself stays.
        Field reports = ExceptionManager.class.getDeclaredField("exceptions");
        reports.setAccessible(true);
        ((List<?>) reports.get(ExceptionManager.getExceptionManager())).clear();
    }

    /** Whether the activity that {@code from} started last is of that type. */
    public static boolean started(Activity from, Class<? extends Activity> type) {
        // peek leaves the intent queued. next() is what consumes it.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        return intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
    }

    /** Builds and shows the activity that {@code from} started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        assertTrue("expected " + type.getSimpleName() + ", got " + shadowOf(from).peekNextStartedActivity(), started(from, type));
        // getNextStartedActivity removes the intent, so a second call sees the next start or none.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Runs what is posted to the main thread and draws the activity once, as a frame would. */
    public static void frame(Activity activity) {
        // Idling before drawing applies posted view changes. Idling after runs whatever the draw
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a width or height of 0, which a view that has not been laid out
        // reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws frames until the condition holds, failing after the given seconds. */
    public static void waitFor(Activity activity, String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // A frame is drawn and the condition checked before the deadline test, so the
            // condition is checked at least once.
            frame(activity);
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * The user at the table answers what the game asks: passes in the bidding, declares the bonus
     * announces offered, and drags to the table the first card the rules allow.
     */
    public static void playTurn(Activity table, CouincheCommon game) {
        LinearLayout bubble = table.findViewById(R.id.announce_layout);
        // The buttons are the bubble's last child. This is null while the bubble is empty.
        ViewGroup buttons = bubble.getChildCount() > 0 ? (ViewGroup) bubble.getChildAt(bubble.getChildCount() - 1) : null;
        if (game.getCurrentPhase() == CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE && buttons != null) {
            buttons.getChildAt(0).performClick();
        } else if (game.getCurrentPhase() == CouincheCommon.HUMAN_TURN_CHEAT_ANNOUNCE_STATE && buttons != null) {
            buttons.getChildAt(0).performClick();
        } else if (game.getCurrentPhase() == CouincheCommon.HUMAN_TURN_CARD_STATE) {
            for (int i = 0; i < 8; i++) {
                CoincheCard card = game.getMainPlayer().getCard(i);
                // drag uses the card's drawn position, so a card without one is skipped.
                if (card != null && card.getPosition() != null && game.canPlay(game.getMainPlayer(), card)) {
                    drag(card);
                    return;
                }
            }
        }
    }

    /** Drags a card of the hand to the middle of the table, where it is played if the rules allow. */
    public static void drag(CoincheCard card) {
        View drawer = CoincheResources.getCoincheResources().cardGameDrawer;
        // The touch lands inside the card, a quarter of a card width in from its left edge and 10
        // px below its top.
        touch(drawer, MotionEvent.ACTION_DOWN, card.getPosition().x + CardGameDrawer.CARD_WIDTH / 4, card.getPosition().y + 10);
        // Move and up happen at the same point, so the card is released where the finger stops.
        touch(drawer, MotionEvent.ACTION_MOVE, drawer.getWidth() / 2, drawer.getHeight() / 5);
        touch(drawer, MotionEvent.ACTION_UP, drawer.getWidth() / 2, drawer.getHeight() / 5);
    }

    public static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool and must not be used after this.
        event.recycle();
    }

    /** Where a view lies in its window. */
    public static Rect bounds(View view) {
        int[] at = new int[2];
        // Window coordinates, the same space the decor view receives touches in through tap.
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** A finger's tap at the centre of a view, sent to its window as a down and an up. */
    public static void tap(Activity activity, View view) {
        Rect at = bounds(view);
        View decor = activity.getWindow().getDecorView();
        touch(decor, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY());
        touch(decor, MotionEvent.ACTION_UP, at.centerX(), at.centerY());
        // Runs the click that the up posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two quick taps at one spot. */
    public static void doubleTap(View view, int x, int y) {
        // Nothing idles the main looper between the taps, so both taps reach the view back to
        // back.
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN, x, y);
            touch(view, MotionEvent.ACTION_UP, x, y);
        }
    }
}
