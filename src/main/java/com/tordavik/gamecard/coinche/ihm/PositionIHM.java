package com.tordavik.gamecard.coinche.ihm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.CoinchePlayerList;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.players.HumanPlayer;
import com.tordavik.gamecard.coinche.players.StrongIAPlayer;
import com.tordavik.gamecard.coinche.tools.AboutDialog;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinche.tools.GameAlertDialog;
import com.tordavik.gamecard.coinche.tools.LoadingDialog;
import com.tordavik.gamecard.coinche.tools.MyHandlerCallback;
import com.tordavik.gamecard.coinche.tools.WarningToast;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.ihm.GameCardActivity;

/**
 * IHM for players selection at table.<br>
 * Creates the HumanPlayer with the login received from the launching intent.
 */
public class PositionIHM extends GameCardActivity{
	private static final String LOG_TAG="PositionIHM";
	/** 
	 * Game creation mode received from the launching intent (3 by default)
	 * */
	protected static int gameInfo; 
	/** 
	 * Contains the game name if defined
	 * */
	protected static String gameName;
	/** 
	 * Contains the player login
	 * */
	protected static String login;
	/** 
	 * Contains the player password
	 * */
	protected static String password;

	/** 
	 * Automatic game search option received from the launching intent
	 * */
	protected static boolean autoGameSearch;
	
	protected GameAlertDialog gameAlertDialog;
	
	/** 
	 * Warning toast handler 
	 * */
	protected WarningToast warningToast;

	/** 
	 * Loading dialog handler 
	 * */
	protected LoadingDialog loadingDialog;

	/** 
	 * Used to update main UI 
	 * */
	protected MyHandlerCallback handlerCallback;

	/** 
	 * UI player ids array for positions changes event listener management. 4 players are ordered like this : south, east, north and west 
	 * */
	protected final static int[] POSITION_IDS=new int[]{	R.id.southPlayer, 
														R.id.eastPlayer, 
														R.id.northPlayer, 
														R.id.westPlayer };
	
	/** 
	 * UI player login ids array for player positions
	 * */
	protected final static int[] LOGIN_IDS=new int[]{	R.id.login_bottom, 
														R.id.login_right, 
														R.id.login_top, 
														R.id.login_left };
	
	/**
	 * Player list describing the handled player positions : 0=south, 1=east, 2=north and 3=west
	 */
	protected CoinchePlayerList installedPlayerList;
	
	public boolean coincheStarted;
	public boolean isInitialized;
	public boolean configView;

	/** Bluetooth game indicator, keeps the IHM open on pause */
	public boolean bluetoothGame;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);

			// Clean previous data objects
			CoincheResources.getCoincheResources().finalizeCoinche();
			
			// Registers this activity in the shared resources right after finalizeCoinche(), so
			// the cleanup of the previous game cannot clear the new reference.
			CoincheResources.getCoincheResources().positionIHM=this;

			coincheStarted=false;
			bluetoothGame=false;
			
			// Full screen setting
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// requestWindowFeature must run before setContentView below, otherwise the platform
			// rejects the feature request.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// Initialize local objects with intent parameters
			Intent launchingData = getIntent();
			if (launchingData != null) {
				// Extras are stored in static fields, so they outlive this instance and are shared
				// by every PositionIHM; a relaunch without extras keeps the previous values.
				gameInfo = launchingData.getIntExtra("game_info", ModeChooser.INTERNET_GAME);
				gameName = launchingData.getStringExtra("game_name");
				login = launchingData.getStringExtra("login");
				password = launchingData.getStringExtra("password");
				autoGameSearch = launchingData.getBooleanExtra("auto_game_search", false);
			}

			// Init handlers and objects
			handlerCallback = new MyHandlerCallback(this);
			warningToast = new WarningToast(this);
			gameAlertDialog = new GameAlertDialog(this, null);
			loadingDialog = new LoadingDialog(this);

			// View settings
			this.setContentView(R.layout.position);
			FrameLayout gameLayout = (FrameLayout)this.findViewById(R.id.main_frame);
			gameLayout.setBackgroundResource(R.drawable.playmat);

			// find and activate button
			View create = findViewById(R.id.createButton);
			// The create button stays disabled until updateActivity counts four installed players.
			create.setEnabled(false);

			create.setOnClickListener(new CreateClickListener());

			// Click listener for any other player position
			PositionClickListener positionClickListener = new PositionClickListener();
			for (int i : POSITION_IDS) {
				findViewById(i).setOnClickListener(positionClickListener);
			}
			
			// Back button actions
			findViewById(R.id.back_button).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					doBack();
				}});
			
			// isInitialized is an instance field and starts false in a new instance, so initIHM
			// runs here unless the flag was set earlier on this same object.
			if (!isInitialized) {
				initIHM();
			}
			else{
				updateActivity();
			}
		}
		catch(Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			// warningToast is still null if the failure happens before its creation, and the
			// handler would then throw again.
			warningToast.createToast(R.string.toast_unknown_error, true);
			doFinalize();
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();

			// Initialization
			configView = false;

			// Set application Exception handler : write error to error logs
			Thread.setDefaultUncaughtExceptionHandler(ExceptionManager.getExceptionManager());
		}
		catch(Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			warningToast.createToast(R.string.toast_unknown_error, true);	
			doFinalize();
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();

			// Leaving the screen ends it unless a game was started, a Bluetooth game runs, or the
			// config screen was opened; each of these cases needs the activity kept alive.
			if (!coincheStarted && !bluetoothGame  && !configView ) {
				// Exit of IHM
				doBack();
			}
		}
		catch(Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			warningToast.createToast(R.string.toast_unknown_error, true);
			doFinalize();
		}
	}

	/**
	 * <p>Description : Called when activity creates menu, from the static menu defined in "common_menu.xml"</p>
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.common_menu, menu);
			// Only mode 3, the default game_info value, keeps the auto game search entry.
			if (gameInfo != ModeChooser.INTERNET_GAME) {
				// Auto game search menu item is only kept for game mode 3
				menu.removeItem(R.id.menu_auto_game_search);
			}
			else{
				if (!CoincheConfig.getCoincheConfig().isAutoGameSearch()) {
					// The inflated title is assumed to be the deactivate text, so it is only
					// switched when the option is off.
					menu.findItem(R.id.menu_auto_game_search).setTitle(R.string.menu_activate_auto_game_search);
				}
			}

		}
		catch(Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			warningToast.createToast(R.string.toast_unknown_error, true);	
			doFinalize();
		}
		return true;
	}

	/**
	 * <p>Description : Called when menu item is selected. Used to call relevant actions for each menu item.</p>
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId())
			{
			case R.id.about:
				AboutDialog.displayAboutDialog(PositionIHM.this);
				return true;
			case R.id.game_config:
				Intent configIntent=new Intent(PositionIHM.this, GameConfigIHM.class);
				configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(configIntent);
				// Set after startActivity so that the onPause caused by the config screen does not
				// close this activity.
				configView=true;
				return true;
			case R.id.menu_auto_game_search:
				// Toggles the option, updates the title to the action now available, and saves the
				// config at once.
				if (CoincheConfig.getCoincheConfig().isAutoGameSearch()) {
					item.setTitle(R.string.menu_activate_auto_game_search);
					CoincheConfig.getCoincheConfig().setAutoGameSearch(false);
					CoincheConfig.saveConfig(Main.getDAO());
				}
				else {
					item.setTitle(R.string.menu_deactivate_auto_game_search);
					CoincheConfig.getCoincheConfig().setAutoGameSearch(true);	
					CoincheConfig.saveConfig(Main.getDAO());
				}
				return true;
			}
		}
		catch(Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			warningToast.createToast(R.string.toast_unknown_error, true);
			doFinalize();
		}

		// Items not handled above, and items whose handling threw, fall through to the default
		// handling.
		return super.onOptionsItemSelected(item);
	}	

	/**
	 * List of installed players
	 * @return the installed player list
	 */
	public CoinchePlayerList getPlayerList() {
		return this.installedPlayerList;
	}
	/**
	 * The given list is ignored; only a log line is written.
	 */
	public void setPlayerList( CoinchePlayerList playerList) {
		Log.i(LOG_TAG, "setPlayerList");
	}

	public void addPlayer(CoinchePlayer newPlayer) {
		
	}
	
	public void removePlayer( CoinchePlayer playerToRemove){
		
	}
	
	public void reconnect(){
		
	}

	/**
	 * <p>Description : PositionClickListener allows the player selection at every position in the table.</p>
	 */
	public class PositionClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// Index mapping follows installedPlayerList: 1=east, 2=north, 3=west. A south
				// click matches no branch and does nothing.
				if (v.getId() == R.id.northPlayer) {
					// north player click
					changePlayerAfterClick(CoinchePlayerList.PLAYER_NORTH);
				}
				else if (v.getId() == R.id.westPlayer) {
					// West player click
					changePlayerAfterClick(CoinchePlayerList.PLAYER_WEST);
				}
				else if (v.getId() == R.id.eastPlayer) {
					// East player click
					changePlayerAfterClick(CoinchePlayerList.PLAYER_EAST);
				}
				else if (v.getId() == R.id.eastPlayer) {
					// East player click
					changePlayerAfterClick(CoinchePlayerList.PLAYER_EAST);
				}
			}
			catch(Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				warningToast.createToast(R.string.toast_unknown_error, true);
				doFinalize();
			}

		}
	}

	/**
	 * The player built here is not used by changePlayer, which creates its own StrongIAPlayer.
	 */
	protected void changePlayerAfterClick(int i) {
		CoinchePlayer player=null;
		// Throws if installedPlayerList is still null, meaning initIHM has not run.
		if (installedPlayerList.getPlayer(i) == null) {
			// If empty, put a standard AI
			player = new StrongIAPlayer(i); 
		}
		changePlayer(i,player);
	}

	/**
	 * <p>Description : CreateClickListener allows the creation of coinche cards panel</p>
	 */
	public class CreateClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// create action, every player is assigned
				startGame();
			}
			
			catch(Exception e) {
				ExceptionManager.getExceptionManager().addException(e);
				warningToast.createToast(R.string.toast_unknown_error, true);
				doFinalize();
			}
		}	
	}

	/**
	 * Called when handler is initialized for the first time
	 * This is where player data is created
	 */
	protected void initIHM() {
		try{
			Log.i(LOG_TAG, "initIHM");

			this.isInitialized=true;
			
			// Four empty slots with the main player index set to 0; the human player is put at
			// south.
			this.installedPlayerList = new CoinchePlayerList(0, new CoinchePlayer[4]);
			
			// Create current human player
			PlayerInfo playerInfo = new PlayerInfo(login, "none", "none", this);
			CoinchePlayer currentPlayer = new HumanPlayer(playerInfo);
	
			this.installedPlayerList.setPlayer(0,currentPlayer);
	
			// The shared game object holds the same list instance, so later position changes are
			// visible to it without another call.
			CoincheResources.getCoincheResources().couincheCommon=new CouincheCommon(this.installedPlayerList, 
					CoincheConfig.getCoincheConfig());
			
			updateActivity();
			
		}
		
		catch(Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			warningToast.createToast(R.string.toast_unknown_error, true);
			doFinalize();
		}
	}

	/**
	 * Add / remove an AI player at every side of the panel except the main player position
	 * @param i
	 * @param player
	 */
	public void changePlayer(int i,CoinchePlayer player) {
		// The main (human) position can never be emptied or replaced from this screen.
		if (i == installedPlayerList.getMainPlayerIndex()) {
			return;
		}
		// Add or remove player
		if (installedPlayerList.getPlayer(i) == null) {
			this.installedPlayerList.setPlayer(i, new StrongIAPlayer(i));
		}
		else {
			// reset player position
			this.installedPlayerList.setPlayer(i, null);
		}

		// update GUI
		handlerCallback.updateActivity();
	}



	/**
	 * <p>Description : Reset the game state flags.</p>
	 */
	@Override
	public void doFinalize() {
		Log.i(LOG_TAG, "doFinalize()");

		// Only the flags are reset; the player list and the shared resources are left as they are.
		this.coincheStarted=false; 
		this.isInitialized=false;
	}

	/**
	 * <p>Description : Called when back key is pressed, reset state and close the activity.</p>
	 */
	@Override
	public void doBack() {
		Log.i(LOG_TAG, "doBack");
		doFinalize();
		finish();
	}

	/**
	 * <p>Description : Called when back command is pressed.</p>
	 */
	@Override
	public void onBackPressed() {
		doBack();
	}

	/**
	 * Launch game after player selection and end position IHM
	 */
	public void startGame() {
		// Guards against a double tap that would start two game activities.
		if (!coincheStarted) {
			coincheStarted=true;
			Log.i(LOG_TAG, "startGame");

			//close my activity
			finish();
			// Start game activity
			Intent startGameIntent = new Intent(this, CoincheIHM.class);
			startGameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startGameIntent);
		}
	}

	/**
	 * <p>Description : Update activity display</p>
	 */
	@Override
	public void updateActivity() {
		Log.i(LOG_TAG, "updateActivity");
		try{
			// POSITION_IDS and LOGIN_IDS share the player list order: south, east, north, west.
			for (int i = 0; i < 4; i++) {
				ImageButton imgButton = (ImageButton) findViewById(POSITION_IDS[i]);
				TextView textView = (TextView) findViewById(LOGIN_IDS[i]);
				Log.i(LOG_TAG, "updateActivity Player="+ this.installedPlayerList.getPlayer(i));
				if (this.installedPlayerList.getPlayer(i) == null) {
					imgButton.setBackgroundResource(R.drawable.empty);
					// Some layouts may lack a login label for a position, so the null check is
					// required.
					if (textView != null) {
						textView.setVisibility(View.INVISIBLE);
					}
				}
				else {
					if (this.installedPlayerList.getPlayer(i).isAI()) {
						imgButton.setBackgroundResource(R.drawable.computer);
					}
					else {
						imgButton.setBackgroundResource(R.drawable.human);
					}
					if (textView != null) {
						textView.setText(" " + this.installedPlayerList.getPlayer(i).getPlayerInfo().getPlayerLogin() + " ");
						textView.setVisibility(View.VISIBLE);
					}
				}
			}

			// Check if game can be launched
			int number = 0;
			for (int i = 0; i < 4; i++) {
				if (this.installedPlayerList.getPlayer(i) != null) {
					number++;
				}
			}
			View create = findViewById(R.id.createButton);
			// The game can start only when all four seats are filled; a human plus three AIs gives
			// 4.
			if (number == 4) {
				create.setEnabled(true);
			}
			else {
				create.setEnabled(false);
			}
		}
		
		catch(Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			warningToast.createToast(R.string.toast_unknown_error, true);
			doFinalize();
		}
	}

	@Override
	public GameAlertDialog getGameAlertHandler() {
		return gameAlertDialog;
	}

	@Override
	public WarningToast getWarningToastHandler() {
		return warningToast;
	}

	@Override
	public LoadingDialog getLoadingDialogHandler() {
		return loadingDialog;
	}

	public String getLogin() {
		return login;
	}

	public String getGameName() {
		return gameName;
	}
	public void setGameName( String name) {
		PositionIHM.gameName = name;
	}

	public String getPassword() {
		return PositionIHM.password;
	}
}
