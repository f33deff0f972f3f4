/*
 * Shows the game's main menu and shares app-wide state through static fields: the current activity
 * in main, a lazily built DAO, and pixel sizes for text and buttons. onCreate loads the
 * configuration, sizes text and buttons from the display, and wires four menu buttons. Each button
 * opens another screen through an intent. Solo play either builds a fresh table with initGame or
 * resumes a saved game. onCreate and the button handlers route exceptions the same way: record
 * them in ExceptionManager, show an error toast, and finish the activity.
 */
package com.tordavik.gamecard.coinchelite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.db.DAO;
import com.tordavik.gamecard.coinche.ihm.CoincheIHM;
import com.tordavik.gamecard.coinche.ihm.ModeChooser;
import com.tordavik.gamecard.coinche.ihm.PreferenceConfigIHM;
import com.tordavik.gamecard.coinche.ihm.ResumeIHM;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.CoinchePlayerList;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.players.HumanPlayer;
import com.tordavik.gamecard.coinche.players.StrongIAPlayer;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinche.tools.LoginPasswordDialog;
import com.tordavik.gamecard.coinche.tools.WarningToast;

import java.util.UUID;

public class Main extends Activity {
    /**
     * Cached across instances; onCreate sets it back to null when a new Main becomes main, so the
     * next getDAO call rebuilds it with the new activity.
     */
    private static DAO dao;
    /**
     * Static handle to the latest created menu activity. getDAO and the internet login dialog use
     * it as their context.
     */
    public static Main main;

    // static const
    public final static int VERSION = 10;
    public static final String GAME_NAME = "Coinche";
    public final static UUID COUINCHE_UUID = UUID.fromString("beb129d7-6935-4039-b5a7-451ae97e833d");
    public static final String DEFAULT_APPLICATION_PACKAGE = "com.tordavik.gamecard.coinche";
    public static final String APPLICATION_PACKAGE = Main.class.getPackage().getName();
    public static final int GAME_PORT = 9090;
    public static final String DEFAULT_ADDRESS = "game-server.example";

    /**
     * Fractions of the display size; onCreate turns them into BUTTON_WIDTH and BUTTON_HEIGHT. For
     * example, a 720×1280 display gives buttons of 360×192 px.
     */
    public static double BUTTON_WIDTH_RATIO = 0.5D;
    public static double BUTTON_HEIGHT_RATIO = 0.15D;
    /**
     * Pixel sizes that stay 0 until onCreate has run.
     */
    public static int BUTTON_WIDTH;
    public static int BUTTON_HEIGHT;

    protected WarningToast warningToast;

    /**
     * Fractions of the display height. For a 1280 px tall display, the int casts in onCreate give
     * 102, 76, 51 and 38 px.
     */
    public static final double RATIO_BIG_TEXT = 8D / 100D;
    public static final double RATIO_MEDIUM_TEXT = 6D / 100D;
    public static final double RATIO_SMALL_TEXT = 4D / 100D;
    public static final double RATIO_VERY_SMALL_TEXT = 3D / 100D;

    /**
     * Pixel text sizes; buttons apply them with COMPLEX_UNIT_PX. They are recomputed on every
     * onCreate.
     */
    public static int BIG_TEXT_SIZE;
    public static int MEDIUM_TEXT_SIZE;
    public static int SMALL_TEXT_SIZE;
    public static int VERY_SMALL_TEXT_SIZE;

    /**
     * Builds the DAO on first use with main as its context, so main must already be set. onCreate
     * does this before its first getDAO call.
     */
    public static DAO getDAO() {
        if (dao == null) {
            dao = DAO.getDAO(main);
        }
        return dao;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            // Created first, so the catch below can show its toast whatever fails.
            warningToast = new WarningToast(this);
            CoincheResources.getCoincheResources().finalizeModeChooser();

            // A new activity instance takes over main and drops the cached DAO that was tied to
            // the previous instance.
            if (main == null || main != this) {
                main = this;
                dao = null;
            }
            // The configuration must be loaded before the solo handler reads the saved game or
            // initGame reads the login.
            CoincheConfig.loadConfig(getDAO());
            ExceptionManager.initExceptionManager(main);
            // Android requires window features to be requested before setContentView, so this
            // order must be kept.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.setContentView(R.layout.main_menu);
            // Sizes come from the display as measured once at creation; nothing recomputes them
            // after that.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            BIG_TEXT_SIZE = (int) (RATIO_BIG_TEXT * display.getHeight());
            MEDIUM_TEXT_SIZE = (int) (RATIO_MEDIUM_TEXT * display.getHeight());
            SMALL_TEXT_SIZE = (int) (RATIO_SMALL_TEXT * display.getHeight());
            VERY_SMALL_TEXT_SIZE = (int) (RATIO_VERY_SMALL_TEXT * display.getHeight());
            BUTTON_WIDTH = (int) (BUTTON_WIDTH_RATIO * display.getWidth());
            BUTTON_HEIGHT = (int) (BUTTON_HEIGHT_RATIO * display.getHeight());
            // The quit button only gets a listener; only the four buttons below are resized.
            this.findViewById(R.id.quit_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    backMethod();
                }
            });
            // Each button gets the same medium text size and centered fixed-size FrameLayout
            // params, which replace the params from the XML layout.
            Button button = (Button) this.findViewById(R.id.play_solo_button);
            button.setOnClickListener(new OnPlaySoloClick());
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, MEDIUM_TEXT_SIZE);
            button.setLayoutParams(new FrameLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, Gravity.CENTER));
            button = (Button) this.findViewById(R.id.play_online_button);
            button.setOnClickListener(new OnInternetClick());
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, MEDIUM_TEXT_SIZE);
            button.setLayoutParams(new FrameLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, Gravity.CENTER));
            button = (Button) this.findViewById(R.id.play_on_bluetooth_button);
            button.setOnClickListener(new OnBluetoothGameClick());
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, MEDIUM_TEXT_SIZE);
            button.setLayoutParams(new FrameLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, Gravity.CENTER));
            button = (Button) this.findViewById(R.id.config_button);
            button.setOnClickListener(new OnConfigGameClick());
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, MEDIUM_TEXT_SIZE);
            button.setLayoutParams(new FrameLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, Gravity.CENTER));
        } catch (Exception exception) {
            exception.printStackTrace();
            ExceptionManager.getExceptionManager().addException(exception);
            this.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
            this.backMethod();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so ExceptionManager is reinstalled as the
        // default handler each time. It also calls trySendExceptions.
        Thread.setDefaultUncaughtExceptionHandler(ExceptionManager.getExceptionManager());
        ExceptionManager.getExceptionManager().trySendExceptions();
    }

    private void backMethod() {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        this.backMethod();
    }

    /**
     * Builds a four-seat table: a HumanPlayer with the configured login at seat 0, and
     * StrongIAPlayer instances at seats 1 to 3. Each position equals its array index. The
     * CouincheCommon is created while the array is still empty, and the filled list is set on it
     * again at the end.
     */
    public static void initGame() {
        CoinchePlayer[] coinchePlayers = new CoinchePlayer[4];
        CoinchePlayerList plist = new CoinchePlayerList(0, coinchePlayers);

        CoincheResources.getCoincheResources().couincheCommon = new CouincheCommon(plist, CoincheConfig.getCoincheConfig());
        CoinchePlayer player;
        player = new HumanPlayer(new PlayerInfo(CoincheConfig.getCoincheConfig().getLogin(), "none"));
        player.setPosition(0);
        plist.setPlayer(0, player);
        for (int i = 1; i <= 3; i++) {
            player = new StrongIAPlayer(i);
            player.setPosition(i);
            plist.setPlayer(i, player);
        }
        CoincheResources.getCoincheResources().couincheCommon.setPlayerList(plist);
    }

    /**
     * Opens ModeChooser with the "game_info" extra set to BLUETOOTH_GAME. startInternetMenu uses
     * the same key with INTERNET_GAME.
     */
    private class OnBluetoothGameClick implements View.OnClickListener {

        public void onClick(View v) {
            try {
                Intent game = new Intent(Main.this, ModeChooser.class);
                game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                game.putExtra("game_info", ModeChooser.BLUETOOTH_GAME);
                Main.this.startActivity(game);
            } catch (Exception exception) {
                exception.printStackTrace();
                ExceptionManager.getExceptionManager().addException(exception);
                Main.this.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
                Main.this.backMethod();
            }
        }
    }

    private class OnInternetClick implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // Passes the static main rather than Main.this as the dialog's context.
                LoginPasswordDialog.displayLoginPasswordDialog(Main.main);
            } catch (Exception exception) {
                exception.printStackTrace();
                ExceptionManager.getExceptionManager().addException(exception);
                Main.this.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
                Main.this.backMethod();
            }
        }
    }

    /**
     * Nothing in this class calls this method, and it has no try/catch, so exceptions from
     * startActivity reach the caller.
     */
    public void startInternetMenu() {
        Intent game = new Intent(Main.this, ModeChooser.class);
        game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        game.putExtra("game_info", ModeChooser.INTERNET_GAME);
        Main.this.startActivity(game);
    }

    private class OnPlaySoloClick implements View.OnClickListener {

        public void onClick(View v) {
            try {
                Intent game = null;
                // Without a saved game a fresh table is built before CoincheIHM starts. With a
                // saved game, ResumeIHM starts and initGame is skipped.
                if (CoincheConfig.getCoincheConfig().getSavedGame() == null) {
                    Main.initGame();
                    game = new Intent(Main.this, CoincheIHM.class);
                } else {
                    game = new Intent(Main.this, ResumeIHM.class);
                }
                game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Main.this.startActivity(game);
            } catch (Exception exception) {
                exception.printStackTrace();
                ExceptionManager.getExceptionManager().addException(exception);
                Main.this.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
                Main.this.backMethod();
            }
        }
    }


    private class OnConfigGameClick implements View.OnClickListener {

        public void onClick(View v) {
            try {
                Intent game;
                game = new Intent(Main.this, PreferenceConfigIHM.class);
                game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Main.this.startActivity(game);
            } catch (Exception exception) {
                exception.printStackTrace();
                ExceptionManager.getExceptionManager().addException(exception);
                Main.this.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
                Main.this.backMethod();
            }
        }
    }

    /**
     * Returns null if onCreate has not run yet.
     */
    public WarningToast getWarningToastHandler() {
        return warningToast;
    }
}
