/*
 * Runs the in-game screen of a coinche card game. It builds a full-screen layout around a
 * CoincheDrawer, shows team initials, seat logins and scores, and swaps the central
 * announce_layout between the bidding bubble, the bonus-announce picker, the round details and the
 * end-of-game bubble. Game state lives in the CoincheResources singleton: onCreate registers this
 * activity there so the game core can call these display methods, and doFinalize saves the game
 * and clears those references. Button listeners turn taps into calls on couincheCommon, such as
 * announcePlayed, restartGame or the main player's cheatAnnouncePlayed. Most handlers record
 * errors in ExceptionManager, show a toast and leave through doBack, which shows a loaded
 * interstitial before finalizing.
 */
package com.tordavik.gamecard.coinche.ihm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.tordavik.gamecard.coinche.core.ClientCouincheCommon;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.AnnounceList;
import com.tordavik.gamecard.coinche.object.CheatAnnounce;
import com.tordavik.gamecard.coinche.object.CheatAnnounceBoard;
import com.tordavik.gamecard.coinche.object.CheatAnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.Score;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.tools.AboutDialog;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinche.tools.GameAlertDialog;
import com.tordavik.gamecard.coinche.tools.LoadingDialog;
import com.tordavik.gamecard.coinche.tools.MyHandlerCallback;
import com.tordavik.gamecard.coinche.tools.WarningToast;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.ihm.CardGameDrawer;
import com.tordavik.gamecard.common.ihm.GameCardActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that owns every view of the game table. Its display methods read their data from
 * CoincheResources.getCoincheResources().couincheCommon, so that field must be set before they
 * run.
 */
public class CoincheIHM extends GameCardActivity {
    private static final String LOG_TAG                = "CouincheIHM";

    /**
     * Ad unit id shared by the banner and the interstitial that onCreate creates.
     */
    private static final String AD_UNIT_ID             = "ca-app-pub-0000000000000000/0000000000";

    private static final int AD_DISPLAY_DURATION       = 10000;

    /**
     * Divisor of the drawer frame height for the two cursor icons beside the bidding galleries; a
     * 480 px frame gives 480 / 16 = 30 px squares.
     */
    private static final int   CURSOR_RATIO = 16;
    /**
     * Divisor of the drawer frame height for each bidding gallery; a 480 px frame gives galleries
     * 160 px tall.
     */
    private static final int   ANNOUNCE_HEIGHT_RATIO = 3;
    /**
     * Divisor of the drawer frame height for the contract value and colour pictures in the round
     * details; a 480 px frame gives 48 px squares.
     */
    private static final int   ANNOUNCE_RESULT_SIZE_RATIO = 10;
    /**
     * Divisor of the drawer frame width for the bidding bubble; an 800 px frame gives 800 / 3 =
     * 266 px after integer division.
     */
    public static final int    ANNOUNCE_WIDTH_RATIO  = 3;
    public static final int    SCORE_WIDTH_RATIO    = 2;
    /**
     * Divisor of the display height for the expanded score panel; a 720 px display gives a 360 px
     * panel.
     */
    public static final int    SCORE_HEIGHT_RATIO   = 2;
    public static final int    BORD_WIDTH_RATIO     = 4;
    /**
     * Margin in pixels on all four sides of the announce layout while the bonus-announce picker is
     * shown.
     */
    public static final int    MARGIN_SIZE          = 10;

    /**
     * Position in this array is the colour index the game core uses. getForbiddenColors returns
     * indexes into it, and AnnounceClickListener turns a chosen picture back into its position.
     * Reordering it would change which colour gets announced.
     */
    private static int[]      COLOR_PICTURES       = {
                                                         R.drawable.club,
                                                         R.drawable.diamond,
                                                         R.drawable.spade,
                                                         R.drawable.heart,
                                                         R.drawable.all_trump,
                                                         R.drawable.without_trump };

    /**
     * Position in this array is the announce value index. getAuthorizedValueIndex returns
     * positions in it, and AnnounceClickListener maps a chosen picture back to its position. The
     * capot and generale pictures sit at 9 and 10, ahead of the 170 to 300 pictures, so entries
     * must not be re-sorted by value.
     */
    private static int[]      ANNOUNCE_PICTURES    = { R.drawable.anounce_80,
                                                         R.drawable.anounce_90,
                                                         R.drawable.anounce_100,
                                                         R.drawable.anounce_110,
                                                         R.drawable.anounce_120,
                                                         R.drawable.anounce_130,
                                                         R.drawable.anounce_140,
                                                         R.drawable.anounce_150,
                                                         R.drawable.anounce_160,
                                                         R.drawable.anounce_capot,
                                                         R.drawable.anounce_generale,
                                                         R.drawable.anounce_170,
                                                         R.drawable.anounce_180,
                                                         R.drawable.anounce_190,
                                                         R.drawable.anounce_200,
                                                         R.drawable.anounce_210,
                                                         R.drawable.anounce_220,
                                                         R.drawable.anounce_230,
                                                         R.drawable.anounce_240,
                                                         R.drawable.anounce_250,
                                                         R.drawable.anounce_260,
                                                         R.drawable.anounce_270,
                                                         R.drawable.anounce_280,
                                                         R.drawable.anounce_290,
                                                         R.drawable.anounce_300 };

    /**
     * Login views for the seats one, two and three places after the main player, in the order
     * right, top, left. updateTeamNames reads index i + 1 for i from 0 to 2, so entry 0 is never
     * read.
     */
    private static int[]      LOGIN_IDS            = { 0, R.id.login_right, R.id.login_top, R.id.login_left };
    
    /**
     * Bonus-announce text views indexed by seat offset from the main player: 0 bottom, 1 right, 2
     * top, 3 left.
     */
    private static int[]      CHEATED_ANNOUNCE_IDS = { 
                                                         R.id.cheated_announce_bottom, 
                                                         R.id.cheated_announce_right,
                                                         R.id.cheated_announce_top, 
                                                         R.id.cheated_announce_left };
    /**
     * Stays null when ads are not set up; doBack then finalizes without showing anything.
     */
    private InterstitialAd interstitial;
    /**
     * The two galleries are rebuilt by each displayAnnounceButtons call and read by
     * AnnounceClickListener when OK is tapped.
     */
    private VerticalGallery        announceGallery;
    private VerticalGallery        colorGallery;

    protected WarningToast    warningToast;

    protected GameAlertDialog   gameAlertDialog;

    /**
     * Team labels built by updateTeamNames from login initials. They stay null until a main player
     * exists, and the end-of-round and end-of-game bubbles print them.
     */
    private String            teamNSName;
    private String            teamEWName;
    /**
     * The list last given to displayCheatedAnnounces. selectedAnnounces is sized to it, and
     * CheatAnnounceClickListener pairs the two by index.
     */
    private CheatAnnounceList cheatAnnounceList;
    /**
     * One flag per entry of cheatAnnounceList, set to true when the picker opens and updated by
     * AnnounceCheckedChangeListener through each checkbox id.
     */
    private boolean[]         selectedAnnounces;

    /**
     * Chooses between the single latest score per team and the full history. ScoreClickListener
     * flips it.
     */
    private boolean           scoreExpanded;
	
	private AdView adView;

	/**
	 * True from the end of the layout setup in onCreate until doFinalize. displayAd and hideAd do
	 * nothing while it is false.
	 */
	private boolean isInitialized;

	/**
	 * Built in onCreate with this activity; askForRefresh goes through it.
	 */
	protected MyHandlerCallback handlerCallback;

	/**
	 * Shows the banner again. It has no effect before onCreate has finished or after doFinalize,
	 * and none when no banner was created. The banner keeps the size and unit id onCreate gave it,
	 * since an ad view takes each of them only once.
	 */
	public void displayAd() {
		if (isInitialized) {
			if (adView != null) {
				adView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Counterpart of displayAd, under the same guards. INVISIBLE keeps the banner's space in the
	 * layout, so the table does not shift. The banner's onAdClosed callback also calls it.
	 */
	public void hideAd() {
		if (isInitialized) {
			if (adView != null) {
				adView.setVisibility(View.INVISIBLE);
			}
		}
	}

	

    /**
     * Registers the activity, builds the table and starts the game, then sets up ads outside the
     * coinche package. Any exception in these steps is recorded and the screen is left through
     * doBack.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
    		super.onCreate(savedInstanceState);
        		
    		// The game core reaches this screen through this field; doFinalize sets it back to
    		// null.
    		CoincheResources.getCoincheResources().couincheIHM = this;

    		// The toast, dialog and handler helpers are created before the layout work, because
    		// the catch block below and most listeners use warningToast.
    		warningToast = new WarningToast(this);
    		gameAlertDialog = new GameAlertDialog(null, this);
    		handlerCallback = new MyHandlerCallback(this);
    		
            // Android requires window features to be requested before setContentView. Moving this
            // below setContentView would throw.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Hides the status bar so the table uses the whole screen; like the title request, it
            // runs before setContentView.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // displayScores redraws only a team whose score is unread, so clearing both flags
            // makes the first displayScores call below fill both columns.
            CoincheResources.getCoincheResources().couincheCommon.getTeamNSscore().setReaded(false);
            CoincheResources.getCoincheResources().couincheCommon.getTeamEWscore().setReaded(false);

            // Every findViewById below depends on this layout being set first.
            setContentView(R.layout.couinche);

            FrameLayout drawerContainer = (FrameLayout) findViewById(R.id.drawer_container);
            drawerContainer.setBackgroundResource(R.drawable.playmat);

            // The drawer is created before startGame and added to drawer_frame below. Later sizing
            // code reads drawer_frame's width and height.
            CardGameDrawer drawer = new CoincheDrawer(getApplicationContext());
            CoincheResources.getCoincheResources().couincheCommon.startGame();
            drawer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

            LinearLayout scoreLayout = (LinearLayout) findViewById(R.id.score_layout);

            FrameLayout drawerFrame = (FrameLayout) findViewById(R.id.drawer_frame);
            drawerFrame.addView(drawer);

            // Both the back button and the hardware back key go through backMethod's confirmation
            // dialog rather than leaving at once.
            ImageButton quitButton = (ImageButton) findViewById(R.id.back_button);
            quitButton.setOnClickListener(new BackClickListener());
            // Tapping the score panel switches between the latest score and the full history.
            scoreLayout.setOnClickListener(new ScoreClickListener());

            // Fills the first display: team labels, both score columns, and all four
            // bonus-announce views hidden until a round shows them.
            updateTeamNames();
            displayScores();
            hideChoosedCheatedAnnounces();
            
    		// Set before ad setup, so the banner listener's hideAd call and later displayAd calls
    		// take effect.
    		isInitialized = true;
	                      		
    		// Ads are set up only when the package is not com.tordavik.gamecard.coinche. In that
    		// package neither the banner nor the interstitial exists, and doBack then finalizes at
    		// once.
    		if(!Main.APPLICATION_PACKAGE.equals("com.tordavik.gamecard.coinche")){

                // The id is looked up by name because the layout may have no adframe view.
                // getIdentifier returns 0 in that case, and the banner is skipped while the
                // interstitial is still created.
                int adframeId = getResources().getIdentifier("adframe", "id", this.getPackageName());
                Log.d(LOG_TAG, "onCreate R.id.adframe="+adframeId);

                if(adframeId > 0){
                    FrameLayout layout = (FrameLayout)findViewById(adframeId);
                    
                    adView = new AdView(this);
                    // Full width, natural height, centred horizontally inside the ad frame.
                    FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
                    adView.setAdUnitId(AD_UNIT_ID);
                    adView.setAdSize(AdSize.BANNER);
                    adView.setLayoutParams(adParams);
                    adView.setVisibility(View.VISIBLE);
                    AdRequest request = new AdRequest.Builder().build();
                    // The request starts before the view is attached and before the listener is
                    // set; the listener then covers later load and close events.
                    adView.loadAd(request);
                    layout.addView(adView);
                    
                    // A loaded banner is made visible again. A closed one is hidden through
                    // hideAd, which has no effect once doFinalize has run.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            Log.d(LOG_TAG, "onAdLoaded");
                            if(adView != null){
                                adView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            Log.d(LOG_TAG, "onAdClosed");
                            hideAd();
                        }
                    });
                }

		        // The interstitial is loaded here, long before it is needed, so doBack can show it
		        // when the player leaves if loading has finished by then.
		        interstitial = new InterstitialAd(this);
		        interstitial.setAdUnitId(AD_UNIT_ID);

		        AdRequest request = new AdRequest.Builder().build();
		        interstitial.loadAd(request);
    		}	            		
        } catch (Exception e) {
            // Failure while building the screen: the error is printed and recorded, a generic
            // toast is shown and the screen is left.
            e.printStackTrace();            
            ExceptionManager.getExceptionManager().addException(e);
            warningToast.createToast(R.string.toast_unknown_error, true);
            doBack();
        }
    }

    @Override
    public void updateActivity() {
        try {        
            Log.i(LOG_TAG, "updateActivity");
            updateTeamNames();
        } catch (Exception e) {
            ExceptionManager.getExceptionManager().addException(e);
            warningToast.createToast(R.string.toast_unknown_error, true);
            doBack();
        }
    }

    /**
     * Lets the game core ask for a refresh through handlerCallback instead of touching the views
     * itself.
     */
    public void askForRefresh(){
        handlerCallback.updateActivity();
    }

    /**
     * Does nothing until the core has a main player. Team NS is players 0 and 2 and team EW is
     * players 1 and 3, each shown by the upper-cased first letter of the login. For logins "ab",
     * "cd", "ef" and "gh" the labels are " A - E " and " C - G ". An empty login makes substring
     * throw, which ends in the catch block and doBack.
     */
    protected void updateTeamNames() {
        try {        
            if (CoincheResources.getCoincheResources().couincheCommon.getMainPlayer() != null) {
                teamNSName = " " + CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPlayer(0).getPlayerInfo().getPlayerLogin().substring(0, 1).toUpperCase() +
                        " - "+CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPlayer(2).getPlayerInfo().getPlayerLogin().substring(0, 1).toUpperCase() + " ";
                        
                teamEWName = " " + CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPlayer(1).getPlayerInfo().getPlayerLogin().substring(0, 1).toUpperCase() +
                        " - "+CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPlayer(3).getPlayerInfo().getPlayerLogin().substring(0, 1).toUpperCase() + " ";

                TextView teamNSText = (TextView) findViewById(R.id.team_ns_text);
                TextView teamEWText = (TextView) findViewById(R.id.team_ew_text);

                teamNSText.setText(teamNSName);
                teamEWText.setText(teamEWName);

                // Fills the right, top and left logins with the players one, two and three seats
                // after the main player, wrapping with % 4. With the main player at position 2: i
                // = 0 gives seat 3 on the right, i = 1 gives seat 0 on top and i = 2 gives seat 1
                // on the left.
                for (int i = 0; i < 3; i++) {
                    TextView loginText = (TextView) findViewById(LOGIN_IDS[i + 1]);
                    loginText.setText(" "
                            + CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPlayer(
                                    (CoincheResources.getCoincheResources().couincheCommon.getMainPlayer().getPosition() + i + 1) % 4).getPlayerInfo()
                                    .getPlayerLogin() + " ");
                }
            }
        } catch (Exception e) {
            ExceptionManager.getExceptionManager().addException(e);
            warningToast.createToast(R.string.toast_unknown_error, true);
            doBack();
        }
    }

    @Override
    protected void onResume() {
        // Installs ExceptionManager as the default handler for uncaught exceptions each time the
        // screen comes back to the foreground.
        super.onResume();
        Thread.setDefaultUncaughtExceptionHandler(ExceptionManager.getExceptionManager());
    }

    @Override
    public void doFinalize() {
        if (CoincheResources.getCoincheResources().positionIHM != null) {
            CoincheResources.getCoincheResources().positionIHM.doFinalize();
        }
        try {
            Log.i(LOG_TAG, "doFinalize()");
            CouincheCommon couincheCommon = CoincheResources.getCoincheResources().couincheCommon;
            if (couincheCommon != null) {
                // Sauvegarde de la partie
                CoincheConfig.getCoincheConfig().setSavedGame(couincheCommon.serialize());
                CoincheConfig.saveConfig(Main.getDAO());

                couincheCommon.stopGame();

                // Both singleton references are cleared. displayScores checks couincheCommon for
                // null, while the other display methods expect it to be set.
                CoincheResources.getCoincheResources().couincheCommon = null;
                CoincheResources.getCoincheResources().couincheIHM = null;
            }
        } catch (Exception e) {
            ExceptionManager.getExceptionManager().addException(e);
            warningToast.createToast(R.string.toast_unknown_error, true);
        }

        // Cleared before finish so that banner callbacks arriving during shutdown no longer change
        // the banner.
        isInitialized = false;
        CoincheIHM.this.finish();
    }

    // ////////////////////////////////////////////////////////////////////
    // Gestion du menu
    // ////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adjusts the inflated game menu. A client game loses the new-game entry. The auto-search
        // entry is kept only when there is no Bluetooth adapter and a connection exists, and its
        // title reads "activate" when the search is off. The method returns true even after an
        // error.
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.game_menu, menu);

            if (CoincheResources.getCoincheResources().couincheCommon instanceof ClientCouincheCommon) {
                menu.removeItem(R.id.new_game);
            }

            if (CoincheResources.getCoincheResources().mBluetoothAdapter == null && CoincheResources.getCoincheResources().connection != null) {
                if (!CoincheConfig.getCoincheConfig().isAutoGameSearch()) {
                    MenuItem item = menu.findItem(R.id.menu_auto_game_search);
                    item.setTitle(R.string.menu_activate_auto_game_search);
                }
            } else {
                menu.removeItem(R.id.menu_auto_game_search);
            }
        } catch (Exception e) {
            ExceptionManager.getExceptionManager().addException(e);
            warningToast.createToast(R.string.toast_unknown_error, true);
            doBack();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent myIntent;
        try {
            switch (item.getItemId()) {
            case R.id.about:
                AboutDialog.displayAboutDialog(CoincheIHM.this);
                return true;
            case R.id.game_config:
                myIntent = new Intent(CoincheIHM.this, GameConfigIHM.class);
                // The config screen is started as a new task with the game activity's context.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
                return true;
            case R.id.menu_auto_game_search:
                if (CoincheConfig.getCoincheConfig().isAutoGameSearch()) {
                    item.setTitle(R.string.menu_activate_auto_game_search);
                    CoincheConfig.getCoincheConfig().setAutoGameSearch(false);
                    CoincheConfig.saveConfig(Main.getDAO());
                } else {
                    item.setTitle(R.string.menu_deactivate_auto_game_search);
                    CoincheConfig.getCoincheConfig().setAutoGameSearch(true);
                    CoincheConfig.saveConfig(Main.getDAO());
                }
                return true;
            case R.id.new_game:
                gameAlertDialog.newGameAlertDialog();
                return true;
            }
        } catch (Exception e) {
            ExceptionManager.getExceptionManager().addException(e);
            warningToast.createToast(R.string.toast_unknown_error, true);
            doBack();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Quitte l'écran de jeu, après l'interstitiel s'il est chargé
     */
    @Override
    public void doBack() {
    	 // The listener is attached just before show, so closing the ad is what finalizes the
    	 // screen. With no interstitial, or one still loading, the screen finalizes at once.
    	 if (interstitial != null && interstitial.isLoaded()) {
    		 interstitial.setAdListener(new AdListener() {
    		       @Override
    		       public void onAdClosed() {
    		         super.onAdClosed();
    		         doFinalize();
    		       }
    		     });
    		     interstitial.show();
    		   } else {
    		     doFinalize();
    		   }
    }

    /**
     * Delegates to the position screen, which must be registered in CoincheResources; unlike
     * doFinalize, this method does not check it for null.
     */
    public void reconnect() {
        CoincheResources.getCoincheResources().positionIHM.reconnect();
    }
    
    /**
     * Forwards to gameAlertDialog, which asks the user what to do about a player who is not
     * responding.
     */
    public void playerDoNotResponds(CoinchePlayer player) {
        gameAlertDialog.playerDoNotRespondAlertDialog(player);
    }

    public void playerWantToJoin(CoinchePlayer player) {
        gameAlertDialog.playerWantToJoin(player);
    }

    /**
     * Hands the player over to the game core, which replaces it with an AI.
     */
    public void replacePlayerByIA(CoinchePlayer player) {
        CoincheResources.getCoincheResources().couincheCommon.replacePlayerByIA(player);
    }

    // ////////////////////////////////////////////////////////////////////
    // Gestion du bouton retour
    // ////////////////////////////////////////////////////////////////////

    private void backMethod() {
        gameAlertDialog.backAlertDialog();
    }

    @Override
    public void onBackPressed() {
        backMethod();
    }

    // ////////////////////////////////////////////////////////////////////
    // Dessin de l'IHM
    // ////////////////////////////////////////////////////////////////////

    public TextView createTextView(String text) {

        TextView row = new TextView(this);
        row.setText(text);
        row.setTextColor(Color.BLACK);

        return row;
    }

    /**
     * Sets the panel height first: half the display height when expanded, for example 720 / 2 =
     * 360 px, or its content height otherwise. Then it rebuilds each team column only if that
     * score is unread and marks it read. Collapsed, only the last entry is shown, so scores [80,
     * 162, 250] give " 250"; expanded, there is one row per entry. An empty score array leaves the
     * column empty, and a missing game skips the rebuild.
     */
    public void displayScores() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        LinearLayout scoreLayout = (LinearLayout) findViewById(R.id.score_layout);

        if (scoreExpanded) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, display.getHeight() / SCORE_HEIGHT_RATIO);
            scoreLayout.setLayoutParams(param);
        } else {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            scoreLayout.setLayoutParams(param);
        }

        if (CoincheResources.getCoincheResources().couincheCommon != null) {
            if (!CoincheResources.getCoincheResources().couincheCommon.getTeamNSscore().isReaded()) {

                LinearLayout scoreLayout1 = (LinearLayout) findViewById(R.id.score_1);
                scoreLayout1.removeAllViews();
                int[] scores = CoincheResources.getCoincheResources().couincheCommon.getTeamNSscore().getScores();
                if (scoreExpanded) {
                    for (int score : scores) {
                        scoreLayout1.addView(createTextView(" " + score));
                    }
                } else {
                    if (scores.length > 0) {
                        scoreLayout1.addView(createTextView(" " + scores[scores.length - 1]));
                    }
                }
                CoincheResources.getCoincheResources().couincheCommon.getTeamNSscore().setReaded(true);
            }

            if (!CoincheResources.getCoincheResources().couincheCommon.getTeamEWscore().isReaded()) {

                LinearLayout scoreLayout2 = (LinearLayout) findViewById(R.id.score_2);
                scoreLayout2.removeAllViews();
                int[] scores = CoincheResources.getCoincheResources().couincheCommon.getTeamEWscore().getScores();
                if (scoreExpanded) {
                    for (int score : scores) {
                        scoreLayout2.addView(createTextView(" " + score));
                    }
                } else {
                    if (scores.length > 0) {
                        scoreLayout2.addView(createTextView(" " + scores[scores.length - 1]));
                    }
                }
                CoincheResources.getCoincheResources().couincheCommon.getTeamEWscore().setReaded(true);
            }
        }
    }

    /**
     * Each screen slot i shows the player at seat (main position + i) % 4, because the board array
     * is indexed by absolute seat. With the main player at seat 1, the bottom shows seat 1, the
     * right seat 2, the top seat 3 and the left seat 0. A seat with no list, or whose drawing text
     * for the chosen announce colour is empty, gets its view hidden.
     */
    public void displayChoosedCheatedAnnounces(CheatAnnounceBoard cheatAnnounceBoard) {
        for (int i = 0; i < 4; i++) {
            TextView cheatedAnnounceView = (TextView) findViewById(CHEATED_ANNOUNCE_IDS[i]);
            int loginIndex = (CoincheResources.getCoincheResources().couincheCommon.getMainPlayer().getPosition() + i) % 4;
            CheatAnnounceList cheatAnnounce = cheatAnnounceBoard.getCheatAnnounces()[loginIndex];

            if (cheatAnnounce != null) {
                String text = cheatAnnounce.getDrawingText(this, CoincheResources.getCoincheResources().couincheCommon.getChoosedAnnounce().getColor());

                if (text.length() > 0) {
                    cheatedAnnounceView.setVisibility(View.VISIBLE);
                    cheatedAnnounceView.setText(text);
                } else {
                    cheatedAnnounceView.setVisibility(View.INVISIBLE);
                }
            } else {
                cheatedAnnounceView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hides all four bonus-announce views without clearing their text.
     */
    public void hideChoosedCheatedAnnounces() {
        for (int i = 0; i < 4; i++) {
            TextView cheatedAnnounceView = (TextView) findViewById(CHEATED_ANNOUNCE_IDS[i]);
            cheatedAnnounceView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the centre bubble with the bonus announces. With first true, the main player picks:
     * each row gets a checkbox, all rows start selected and an OK button sends the choice. With
     * first false, another player's announces are shown read-only under a "<login> announce"
     * header, and the bottom row stays empty. Each call replaces the stored list and resets every
     * selection to true.
     */
    public void displayCheatedAnnounces(CheatAnnounceList cheatAnnounces, boolean first) {
        Log.i(LOG_TAG, "displayCheatedAnnounces()");

        cheatAnnounceList = cheatAnnounces;

        LinearLayout announceLayout = (LinearLayout) findViewById(R.id.announce_layout);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        param.setMargins(MARGIN_SIZE, MARGIN_SIZE, MARGIN_SIZE, MARGIN_SIZE);

        announceLayout.setLayoutParams(param);
        announceLayout.removeAllViews();
        announceLayout.setVisibility(View.VISIBLE);

        LinearLayout layout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(linearParams);
        layout.setOrientation(LinearLayout.VERTICAL);

        announceLayout.addView(layout);

        // Starts fully selected to match the checkboxes, which are created checked, so tapping OK
        // without changes sends every announce.
        selectedAnnounces = new boolean[cheatAnnounces.size()];
        for (int i = 0; i < selectedAnnounces.length; i++) {
            selectedAnnounces[i] = true;
        }

        if (!first) {
            String loginText = CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPlayer(cheatAnnounces.getPlayer()).getPlayerInfo().getPlayerLogin() + " "
                    + getResources().getText(R.string.announce);
            TextView row = createTextView(loginText);
            layout.addView(row);
        }

        for (int j = 0; j < cheatAnnounces.size(); j++) {
            LinearLayout cacheLayout = new LinearLayout(getApplicationContext());
            cacheLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (first) {
                CheckBox checkbox = new CheckBox(getApplicationContext());
                checkbox.setChecked(true);
                checkbox.setOnCheckedChangeListener(new AnnounceCheckedChangeListener());
                // The checkbox id is the row index; AnnounceCheckedChangeListener uses it to index
                // selectedAnnounces.
                checkbox.setId(j);
                // The third argument is the layout weight for the checkbox in its row.
                checkbox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 17));
                cacheLayout.addView(checkbox);
            }
            CheatAnnounce cheatAnnounce = cheatAnnounces.getCheatAnnounce(j);
            for (int i = 0; i < cheatAnnounce.size(); i++) {
                ImageView cardImage = new ImageView(getApplicationContext());
                // Each card picture is resolved by name in the "package:drawable/name" form, so
                // the card's picture name must match a drawable in Main.APPLICATION_PACKAGE.
                cardImage.setImageResource(getResources().getIdentifier(Main.APPLICATION_PACKAGE + ":drawable/" + cheatAnnounce.getCard(i).getPictureName(), null, null));
                LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(CardGameDrawer.CARD_WIDTH, CardGameDrawer.CARD_HEIGHT);
                cardLayout.weight = 1;
                cardImage.setLayoutParams(cardLayout);

                cacheLayout.addView(cardImage);
            }

            layout.addView(cacheLayout);
        }

        LinearLayout bottonLayout = new LinearLayout(getApplicationContext());
        bottonLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottonLayout.setGravity(Gravity.CENTER);

        if (first) {
            ImageButton okButton = new ImageButton(getApplicationContext());
            okButton.setBackgroundResource(R.drawable.btn_ok_state);
            okButton.setOnClickListener(new CheatAnnounceClickListener());

            bottonLayout.addView(okButton);
        }

        announceLayout.addView(bottonLayout);

    }

    /**
     * End-of-game bubble at half the drawer width. w is read as team NS and l as team EW: NS is
     * named the winner only when w's current score is strictly higher, so a tie names EW. For
     * example, 1010 against 980 names NS and prints "1010 / 980". Cancel goes to the back
     * confirmation and OK restarts through the game core.
     */
    public void displayGameFinished(Score w, Score l) {
        String loginText;
        Log.i(LOG_TAG, "displayGameFinished()");

        FrameLayout drawerFrame = (FrameLayout) findViewById(R.id.drawer_frame);
        LinearLayout announceLayout = (LinearLayout) findViewById(R.id.announce_layout);
        announceLayout.setLayoutParams(new FrameLayout.LayoutParams(drawerFrame.getWidth() / 2, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        announceLayout.removeAllViews();

        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.bubble_bkg);

        announceLayout.addView(layout);

        TextView resultView = new TextView(getApplicationContext());
        resultView.setTextColor(Color.RED);
        resultView.setGravity(Gravity.CENTER);
        resultView.setTextSize(18);

        if (w.getCurrentScore() > l.getCurrentScore()) {
            loginText = getResources().getText(R.string.team) + teamNSName + " " + getResources().getText(R.string.win_game);
        } else {
            loginText = getResources().getText(R.string.team) + teamEWName + " " + getResources().getText(R.string.win_game);
        }

        resultView.setText(loginText);

        TextView endLine = new TextView(getApplicationContext());
        endLine.setText(" ");

        TextView scoreView = new TextView(getApplicationContext());
        scoreView.setGravity(Gravity.CENTER);
        scoreView.setTextColor(Color.BLACK);
        scoreView.setText(" " + getResources().getText(R.string.final_score) + " : " + w.getCurrentScore() + " / " + l.getCurrentScore());

        TextView endLine1 = new TextView(getApplicationContext());
        endLine1.setText(" ");

        TextView replayView = new TextView(getApplicationContext());
        replayView.setGravity(Gravity.CENTER);
        replayView.setTextColor(Color.BLACK);
        replayView.setText(R.string.replay_game);

        // On ajoute les vues dans la bulle
        layout.addView(resultView);
        layout.addView(endLine);
        layout.addView(scoreView);
        layout.addView(endLine1);
        layout.addView(replayView);

        LinearLayout bottonLayout = new LinearLayout(getApplicationContext());
        bottonLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottonLayout.setGravity(Gravity.CENTER);

        ImageButton cancelButton = new ImageButton(getApplicationContext());
        cancelButton.setBackgroundResource(R.drawable.btn_cancel_state);
        cancelButton.setOnClickListener(new BackClickListener());

        ImageButton okButton = new ImageButton(getApplicationContext());
        okButton.setBackgroundResource(R.drawable.btn_ok_state);
        okButton.setOnClickListener(new RestartClickListener());

        bottonLayout.addView(cancelButton);
        bottonLayout.addView(okButton);

        // On ajoute les boutons
        announceLayout.addView(bottonLayout);
    }

    /**
     * Round summary in the centre bubble, half the drawer width. Nothing is drawn if either score
     * or its announce is missing. w fills the NS line and l the EW line, while the contract row,
     * the cheated line and the coinche line all come from w's announce and cheated announces.
     */
    public void displayDetailedScore(Score w, Score l) {
        String loginText;
        Log.i(LOG_TAG, "displayAnnounceButtons()");

        if (w == null || l == null || w.getAnnounce() == null || l.getAnnounce() == null) {
            return;
        }

        CoincheConfig coincheConfig = CoincheResources.getCoincheResources().couincheCommon.getCoincheConfig();

        FrameLayout drawerFrame = (FrameLayout) findViewById(R.id.drawer_frame);
        LinearLayout announceLayout = (LinearLayout) findViewById(R.id.announce_layout);
        announceLayout.setLayoutParams(new FrameLayout.LayoutParams(drawerFrame.getWidth() / 2, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        announceLayout.removeAllViews();

        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.bubble_bkg);

        announceLayout.addView(layout);

        LinearLayout contractLayout = new LinearLayout(getApplicationContext());
        contractLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView scoreView = new TextView(getApplicationContext());
        loginText = " " + getResources().getText(R.string.contract) + " : ";
        scoreView.setText(loginText);
        scoreView.setTextColor(Color.BLACK);
        scoreView.setGravity(Gravity.CENTER);

        ImageView contractValueView = new ImageView(getApplicationContext());
        contractValueView.setImageResource(getResources().getIdentifier(Main.APPLICATION_PACKAGE + ":drawable/" + w.getAnnounce().getValuePictureName(), null, null));

        // Contract pictures are square at a tenth of the drawer height, for example 48 px for a
        // 480 px frame.
        contractValueView.setLayoutParams(new LinearLayout.LayoutParams(drawerFrame.getHeight() / ANNOUNCE_RESULT_SIZE_RATIO, drawerFrame.getHeight() / ANNOUNCE_RESULT_SIZE_RATIO));

        ImageView contractColorView = new ImageView(getApplicationContext());
        contractColorView.setImageResource(w.getAnnounce().getColorPictureId());

        contractColorView.setLayoutParams(new LinearLayout.LayoutParams(drawerFrame.getHeight() / ANNOUNCE_RESULT_SIZE_RATIO, drawerFrame.getHeight() / ANNOUNCE_RESULT_SIZE_RATIO));

        contractLayout.addView(scoreView);
        // The value picture is left out when getSimpleBelote() is 1. The bidding bubble drops the
        // value gallery under the same setting.
        if (coincheConfig.getSimpleBelote() != CoincheConfig.CLASSIC_BELOTE_GAME) {
            contractLayout.addView(contractValueView);
        }
        contractLayout.addView(contractColorView);

        TextView endLine = new TextView(getApplicationContext());
        endLine.setText(" ");

        TextView cheatedView = null;
        // The cheated-announce line appears only when w carries cheated announces, and it names
        // their player from the player list.
        if (w.getCheatedAnnounces() != null) {
            loginText = " " + CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPlayer(w.getCheatedAnnounces().getPlayer()).getPlayerInfo().getPlayerLogin() + " "
                    + getResources().getText(R.string.announce) + " " + w.getCheatedAnnounces().getDrawingText(getApplicationContext(), w.getAnnounce().getColor());
            cheatedView = createTextView(loginText);
        }

        TextView endLine1 = new TextView(getApplicationContext());
        endLine.setText(" ");

        TextView scoreWView = new TextView(getApplicationContext());
        scoreWView.setTextColor(Color.BLACK);
        TextView scoreLView = new TextView(getApplicationContext());
        scoreLView.setTextColor(Color.BLACK);

        // For capot and generale, scored by trick count, the team lines show the tricks instead of points.
        if (w.getAnnounce().getValueIndex() == Announce.INDEX_VALUE_CAPOT || w.getAnnounce().getValueIndex() == Announce.INDEX_VALUE_GENERALE) {
            loginText = " " + getResources().getText(R.string.team) + teamNSName + " : " + w.getNbTricks() + " " + getResources().getText(R.string.tricks);
            scoreWView.setText(loginText);

            loginText = " " + getResources().getText(R.string.team) + teamEWName + " : " + l.getNbTricks() + " " + getResources().getText(R.string.tricks);
            scoreLView.setText(loginText);
        } else {
            loginText = " " + getResources().getText(R.string.team) + teamNSName + " : " + w.getRealScore() + " " + getResources().getText(R.string.points);
            if (w.isHasBelote()) {
                loginText = loginText + " + " + getResources().getText(R.string.belote);
            }
            scoreWView.setText(loginText);

            loginText = " " + getResources().getText(R.string.team) + teamEWName + " : " + l.getRealScore() + " " + getResources().getText(R.string.points);
            if (l.isHasBelote()) {
                loginText = loginText + " + " + getResources().getText(R.string.belote);
            }
            scoreLView.setText(loginText);
        }

        TextView endLine2 = new TextView(getApplicationContext());
        endLine1.setText(" ");

        TextView coincheTextView = null;
        // A coincheur of -1 means nobody coinched, so the red line is left out. The overcoinche
        // text is added only when that index is not -1 as well.
        if (w.getAnnounce().getCoincheur() != -1) {
            coincheTextView = new TextView(getApplicationContext());
            coincheTextView.setTextColor(Color.RED);
            loginText = " " + getResources().getText(R.string.coinched);
            if (w.getAnnounce().getOverCoincheur() != -1) {
                loginText = loginText + "  " + getResources().getText(R.string.overcoinched);
            }
            coincheTextView.setText(loginText);
            coincheTextView.setTextSize(16);
        }

        TextView endLine3 = new TextView(getApplicationContext());
        endLine2.setText(" ");

        TextView resultView = new TextView(getApplicationContext());
        resultView.setTextColor(Color.RED);
        resultView.setGravity(Gravity.CENTER);
        resultView.setTextSize(18);

        // Seats 0 and 2 belong to team NS, so their contract is judged from w; any other bidder is
        // judged from l.
        if (w.getAnnounce().getPlayerIndex() == 2 || w.getAnnounce().getPlayerIndex() == 0) {
            if (w.isContractAimed()) {
                resultView.setText(R.string.succeed);
            } else {
                resultView.setText(R.string.failed);
            }
        } else {
            if (l.isContractAimed()) {
                resultView.setText(R.string.succeed);
            } else {
                resultView.setText(R.string.failed);
            }
        }

        TextView endLine4 = new TextView(getApplicationContext());
        endLine2.setText(" ");

        TextView scoreView0 = new TextView(getApplicationContext());
        scoreView0.setGravity(Gravity.CENTER);
        scoreView0.setTextColor(Color.BLACK);
        scoreView0.setText(" " + getResources().getText(R.string.final_score) + " : " + w.getCurrentScore() + " / " + l.getCurrentScore());

        // On ajoute les vues dans la bulle
        layout.addView(contractLayout);
        layout.addView(endLine);
        if (cheatedView != null) {
            layout.addView(cheatedView);
            layout.addView(endLine1);
        }
        layout.addView(scoreWView);
        layout.addView(scoreLView);
        layout.addView(endLine2);
        if (coincheTextView != null) {
            layout.addView(coincheTextView);
            layout.addView(endLine3);
        }
        layout.addView(resultView);
        layout.addView(endLine4);
        layout.addView(scoreView0);

    }

    /**
     * Builds the bidding bubble at a third of the drawer width. A Pass button is always present.
     * The galleries and OK appear only when at least one value is allowed, so a player with no
     * higher bid left can only pass.
     */
    public void displayAnnounceButtons() {
        Log.i(LOG_TAG, "displayAnnounceButtons()");

        FrameLayout drawerFrame = (FrameLayout) findViewById(R.id.drawer_frame);
        LinearLayout announceLayout = (LinearLayout) findViewById(R.id.announce_layout);
        announceLayout.setLayoutParams(new FrameLayout.LayoutParams(drawerFrame.getWidth() / ANNOUNCE_WIDTH_RATIO, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        announceLayout.removeAllViews();
        announceLayout.setVisibility(View.VISIBLE);

        AnnounceList board = CoincheResources.getCoincheResources().couincheCommon.getAnnounceBoard();

        CoincheConfig coincheConfig = CoincheResources.getCoincheResources().couincheCommon.getCoincheConfig();
        // When getSimpleBelote() is 2, bonus announces are never counted when computing the allowed
        // values, whatever isUseCheatAnnounces says.
        List<Integer> valueIndexes = board.getAuthorizedValueIndex(coincheConfig.getSimpleBelote() == CoincheConfig.BELOTE_CONTREE_GAME ? false : coincheConfig.isUseCheatAnnounces());
        // The second argument is true only in classic belote mode.
        List<Integer> colors = board.getForbiddenColors(coincheConfig.isAllAndWithoutTrump(), coincheConfig.getSimpleBelote() == CoincheConfig.CLASSIC_BELOTE_GAME);

        // Keeps colour pictures in index order minus the forbidden ones. Forbidden [4, 5] leaves
        // club, diamond, spade and heart.
        List<Integer> colorPictures = new ArrayList<Integer>();
        for (int i = 0; i < COLOR_PICTURES.length; i++) {
            if (!colors.contains(i)) {
                colorPictures.add(COLOR_PICTURES[i]);
            }
        }
        List<Integer> announcePictures = new ArrayList<Integer>();
        // Maps each allowed value index to its picture. Indexes [2, 3] give the 100 and 110
        // pictures.
        for (int i = 0; i < valueIndexes.size(); i++) {
            announcePictures.add(ANNOUNCE_PICTURES[valueIndexes.get(i)]);
        }


        LinearLayout bottonLayout = new LinearLayout(getApplicationContext());
        bottonLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottonLayout.setGravity(Gravity.CENTER);

        // Le bouton annuler
        ImageButton cancelButton = new ImageButton(getApplicationContext());
        cancelButton.setBackgroundResource(R.drawable.btn_cancel_state);
        cancelButton.setOnClickListener(new PassClickListener());

        bottonLayout.addView(cancelButton);

        if (announcePictures.size() > 0) {
            LinearLayout galleryLayout = new LinearLayout(getApplicationContext());
            galleryLayout.setOrientation(LinearLayout.HORIZONTAL);
            galleryLayout.setGravity(Gravity.CENTER);
            galleryLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            ImageView leftCursor = new ImageView(getApplicationContext());
            leftCursor.setImageResource(R.drawable.cursor_left);
            leftCursor.setLayoutParams(new LinearLayout.LayoutParams(drawerFrame.getHeight() / CURSOR_RATIO, drawerFrame.getHeight() / CURSOR_RATIO));

            // Both galleries are rebuilt on every call, even when the value gallery is not shown,
            // because AnnounceClickListener reads the selection of both.
            colorGallery = new VerticalGallery(getApplicationContext(), colorPictures, FrameLayout.LayoutParams.WRAP_CONTENT, drawerFrame.getHeight() / ANNOUNCE_HEIGHT_RATIO);
            announceGallery = new VerticalGallery(getApplicationContext(), announcePictures, FrameLayout.LayoutParams.WRAP_CONTENT, drawerFrame.getHeight() / ANNOUNCE_HEIGHT_RATIO);

            ImageView rightCursor = new ImageView(getApplicationContext());
            rightCursor.setImageResource(R.drawable.cursor_right);
            rightCursor.setLayoutParams(new LinearLayout.LayoutParams(drawerFrame.getHeight() / CURSOR_RATIO, drawerFrame.getHeight() / CURSOR_RATIO));

            galleryLayout.addView(leftCursor);
            // In classic belote mode the value gallery is built but not added, so the player
            // chooses only a colour.
            if (coincheConfig.getSimpleBelote() != CoincheConfig.CLASSIC_BELOTE_GAME) {
                galleryLayout.addView(announceGallery);
            }
            galleryLayout.addView(colorGallery);
            galleryLayout.addView(rightCursor);

            galleryLayout.setBackgroundResource(R.drawable.bubble_bkg);

            announceLayout.addView(galleryLayout);

            // Le bouton OK
            ImageButton okButton = new ImageButton(getApplicationContext());
            okButton.setBackgroundResource(R.drawable.btn_ok_state);
            okButton.setOnClickListener(new AnnounceClickListener());

            bottonLayout.addView(okButton);
        }

        announceLayout.addView(bottonLayout);
    }

    /**
     * Empties the centre bubble but leaves announce_layout's visibility and size as they were.
     */
    public void hideAnnounceButtons() {
        Log.i(LOG_TAG, "hideAnnounceButtons()");

        LinearLayout announceLayout = (LinearLayout) findViewById(R.id.announce_layout);
        announceLayout.removeAllViews();

    }

    /**
     * Opens the back confirmation. Unlike the other listeners, a failure here only shows a toast
     * and does not call doBack.
     */
    public class BackClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                CoincheIHM.this.backMethod();
            } catch (Exception e) {
                ExceptionManager.getExceptionManager().addException(e);
                warningToast.createToast(R.string.toast_unknown_error, true);
            }
        }
    }

    /**
     * Flips the expanded state and marks both scores unread, since displayScores skips read scores
     * and would otherwise keep the old rows.
     */
    public class ScoreClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                scoreExpanded = !scoreExpanded;
                CoincheResources.getCoincheResources().couincheCommon.getTeamNSscore().setReaded(false);
                CoincheResources.getCoincheResources().couincheCommon.getTeamEWscore().setReaded(false);
                CoincheIHM.this.displayScores();
            } catch (Exception e) {
                ExceptionManager.getExceptionManager().addException(e);
                warningToast.createToast(R.string.toast_unknown_error, true);
                doBack();
            }
        }
    }

    /**
     * Sends a pass announce to the game core. The bubble is not cleared here, unlike
     * AnnounceClickListener.
     */
    public class PassClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                Announce announce = new Announce(6, Announce.PASS);
                CoincheResources.getCoincheResources().couincheCommon.announcePlayed(announce);
            } catch (Exception e) {
                ExceptionManager.getExceptionManager().addException(e);
                warningToast.createToast(R.string.toast_unknown_error, true);
                doBack();
            }
        }
    }

    /**
     * Asks the game core to start a new game from the end-of-game bubble.
     */
    public class RestartClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                CoincheResources.getCoincheResources().couincheCommon.restartGame();
            } catch (Exception e) {
                ExceptionManager.getExceptionManager().addException(e);
                warningToast.createToast(R.string.toast_unknown_error, true);
                doBack();
            }
        }
    }

    /**
     * Records the new checkbox state at the index given by the checkbox id. Setting the same state
     * again does not fire the listener a second time.
     */
    public class AnnounceCheckedChangeListener implements OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                buttonView.setChecked(isChecked);
                selectedAnnounces[buttonView.getId()] = isChecked;
            } catch (Exception e) {
                ExceptionManager.getExceptionManager().addException(e);
                warningToast.createToast(R.string.toast_unknown_error, true);
                doBack();
            }
        }

    }

    /**
     * Maps the gallery selections back to their positions in the full picture arrays, since the
     * galleries hold filtered lists. A diamond selection gives colour index 1, and the 100 picture
     * gives value index 2. The colour index is stored in the core before the value is searched, so
     * when the value is not found the stored colour stays changed and no announce is sent. The
     * bubble is cleared only after announcePlayed returns.
     */
    public class AnnounceClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                boolean colorFound = false;
                boolean announceFound = false;
                int colorId = colorGallery.getItemId();
                int announceId = announceGallery.getItemId();

                for (int i = 0; i < COLOR_PICTURES.length; i++) {
                    if (COLOR_PICTURES[i] == colorId) {
                        colorFound = true;
                        CoincheResources.getCoincheResources().couincheCommon.setCurrentSelectedColorIndex(i);
                        break;
                    }
                }
                if (!colorFound) {
                    return;
                }

                for (int i = 0; i < ANNOUNCE_PICTURES.length; i++) {
                    if (ANNOUNCE_PICTURES[i] == announceId) {
                        announceFound = true;
                        CoincheResources.getCoincheResources().couincheCommon.setCurrentSelectedValueIndex(i);
                        break;
                    }
                }
                if (!announceFound) {
                    return;
                }

                // The announce is built from the indexes just stored in the game core, not from
                // local variables.
                Announce announce = new Announce(CoincheResources.getCoincheResources().couincheCommon.getCurrentSelectedValueIndex(),
                        CoincheResources.getCoincheResources().couincheCommon.getCurrentSelectedColorIndex());

                CoincheResources.getCoincheResources().couincheCommon.announcePlayed(announce);
                hideAnnounceButtons();
            } catch (Exception e) {
                ExceptionManager.getExceptionManager().addException(e);
                warningToast.createToast(R.string.toast_unknown_error, true);
                doBack();
            }

        }
    }

    /**
     * Builds a new list for the same player holding only the checked announces, in their original
     * order. Selections [true, false, true] keep entries 0 and 2. The list is then handed to the
     * main player.
     */
    public class CheatAnnounceClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                CheatAnnounceList list = new CheatAnnounceList(cheatAnnounceList.getPlayer());
                for (int i = 0; i < selectedAnnounces.length; i++) {
                    if (selectedAnnounces[i]) {
                        list.add(cheatAnnounceList.getCheatAnnounce(i));
                    }
                }
                CoincheResources.getCoincheResources().couincheCommon.getMainPlayer().cheatAnnouncePlayed(list);
            } catch (Exception e) {
                ExceptionManager.getExceptionManager().addException(e);
                warningToast.createToast(R.string.toast_unknown_error, true);
                doBack();
            }
        }
    }

    /**
     * Gives the base class the dialog helper built in onCreate.
     */
    @Override
    public GameAlertDialog getGameAlertHandler() {
        return gameAlertDialog;
    }

    /**
     * Gives the base class the toast helper built in onCreate.
     */
    @Override
    public WarningToast getWarningToastHandler() {
        return warningToast;
    }

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Writes the flag that guards displayAd and hideAd.
	 */
	public void setInitialized(boolean mInitialized) {
		this.isInitialized = mInitialized;
	}

	/**
	 * This screen has no loading dialog, so callers get null.
	 */
	@Override
	public LoadingDialog getLoadingDialogHandler() {
		return null;
	}

}
