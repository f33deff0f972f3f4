/*
 * An Android menu screen where the player chooses to host or join a card game, in either an
 * internet layout or a local (Bluetooth) layout picked from the GAME_INFO intent extra. In
 * internet mode it keeps a server connection in the shared CoincheResources singleton and asks for
 * the game list every 20 seconds. Each list arrives through launchRefresh, which goes through
 * handlerCallback to updateActivity; that rebuilds the list rows and may join or host a game
 * automatically. startGame checks the typed fields and then either starts a position activity with
 * extras or, for a local client, hands the login to BluetoothManager. doFinalize closes the
 * connection and clears isInitialized, which ends the refresh loop.
 */
package com.tordavik.gamecard.coinche.ihm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordavik.gamecard.coinche.comm.SocketMessageManager;
import com.tordavik.gamecard.coinche.comm.tcpssl.ServerConnector;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.Game;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinche.tools.GameAlertDialog;
import com.tordavik.gamecard.coinche.tools.LoadingDialog;
import com.tordavik.gamecard.coinche.tools.MyHandlerCallback;
import com.tordavik.gamecard.coinche.tools.WarningToast;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.ihm.GameCardActivity;

import java.util.ArrayList;
import java.util.List;

public class ModeChooser extends GameCardActivity {
/**
 * Static, so it is shared by every instance and outlives the activity; onCreate sets it, and every
 * handler reads it to choose the internet path or the local path.
 */
private static int gameInfo;
	
	public static final String LOGIN = "login";
	public static final String AUTO_GAME_SEARCH = "auto_game_search";
	public static final String PASSWORD = "password";
	public static final String GAME_NAME = "game_name";
	/**
	 * Sent in place of an empty game name or password, and used as the blank fields of the
	 * PlayerInfo; it is the literal text "none", not an empty string.
	 */
	private static final String EMPTY_STRING = "none";
	public static final String GAME_INFO = "game_info";
	/**
	 * Delimiter between serialized games, matched as literal text by deserializedGameList.
	 */
	public static final String PARAM_SEPARATOR = "{#/#}";
	
	/**
	 * Delay in milliseconds between requests in the launchAutoRefresh loop.
	 */
	private static final int REFRESH_TIMER_DURATION = 20000; // 20s
	
	/**
	 * SERVER_GAME and CLIENT_GAME are passed as the role to startGame, while BLUETOOTH_GAME and
	 * INTERNET_GAME are mode values for gameInfo; the two pairs are never compared with each
	 * other.
	 */
	public static final int SERVER_GAME = 0; // Coinche Hote
	public static final int CLIENT_GAME = 1; // Coinche Client (normal)
	public static final int BLUETOOTH_GAME = 2; // Coinche Bluetooth
	public static final int INTERNET_GAME = 3; // Coinche Internet
	private static final String LOG_TAG = "ModeChooser";
	/**
	 * Id of the selected row view; rows get setId(i), so it is also the game's index in gameList,
	 * and -1 means no row is selected.
	 */
	private int currentGameIndex;
	private List <Game> gameList;
	private int nbGames;
	private int nbWaitingGames;
	private int nbConnected;
	private int nbPlayers;
	/**
	 * Set to true only at the end of a successful onCreate and cleared by doFinalize;
	 * launchAutoRefresh reschedules itself only while it is true.
	 */
	public static boolean isInitialized = false;
	protected LoadingDialog loadingDialog;
	protected WarningToast warningToast;
	protected MyHandlerCallback handlerCallback;
	
	/**
	 * Gates auto-join in updateActivity: set true by onCreate and the refresh button, set false
	 * after an auto-started game.
	 */
	private boolean canLaunchGame;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	// All setup runs inside one try; any failure is recorded, shown as a toast, and followed by
	// doFinalize.
	try {
	    super.onCreate(savedInstanceState);
	    CoincheResources.getCoincheResources().finalizePositionIhm();
	    // Registers this instance in the shared resources so that code holding CoincheResources
	    // can reach this activity.
	    CoincheResources.getCoincheResources().modeChooser = this;
		gameList = null;
		warningToast = new WarningToast(this);
		loadingDialog = new LoadingDialog(this);
		handlerCallback= new MyHandlerCallback(this);
		
		// requestWindowFeature must run before setContentView, or Android throws; the order here
		// keeps that rule.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    Intent gameInfoIntent = getIntent();
	    if(gameInfoIntent!=null){
	    	// When the extra is missing, the mode defaults to BLUETOOTH_GAME. Without an intent,
	    	// the previous static value is kept.
	    	gameInfo = gameInfoIntent.getIntExtra(ModeChooser.GAME_INFO, ModeChooser.BLUETOOTH_GAME);
	    }
	    
	    // The chosen layout decides which view ids exist, so internet-only ids are looked up only
	    // in the internet branch and login_text only in the other.
	    if(gameInfo==INTERNET_GAME)
	    	setContentView(R.layout.online_menu);
	    else
	    	setContentView(R.layout.bluetooth_menu);
	    
	    Button hostButton=(Button)findViewById(R.id.host_button);
		Button joinButton=(Button)findViewById(R.id.join_button);
		hostButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
		joinButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
		
	    if(gameInfo==INTERNET_GAME){
			View refreshButton = findViewById(R.id.refresh_button);
			refreshButton.setOnClickListener(new OnRefreshGameListClick());
			WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = windowMgr.getDefaultDisplay();

			// Each button takes half the display width; for example, an 800 px wide display gives
			// 400 px per button.
			hostButton.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/2, Main.BUTTON_HEIGHT));
			joinButton.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/2, Main.BUTTON_HEIGHT));
			
			currentGameIndex = -1;
			TextView gamePasswordLabel=(TextView)findViewById(R.id.game_password);
			EditText gamePasswordValue=(EditText)findViewById(R.id.game_password_text);
			TextView gameNameLabel=(TextView)findViewById(R.id.game_name);
			EditText gameNameValue=(EditText)findViewById(R.id.game_name_text);
			
			gamePasswordLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
			gamePasswordValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
			gameNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
			gameNameValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
			
			TextView gameListTitle=(TextView)findViewById(R.id.game_list_title);
			gameListTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.BIG_TEXT_SIZE);
			
			CheckBox isGamePrivate = (CheckBox)findViewById(R.id.button_private);
			isGamePrivate.setOnCheckedChangeListener(new OnPrivateGameClick());
			// The password stays disabled until the private checkbox is checked (see
			// OnPrivateGameClick).
			gamePasswordLabel.setEnabled(false);
			gamePasswordValue.setEnabled(false);
			// Only its text size is set here; onResume sets its checked state and attaches its
			// listener.
			CheckBox autoConnect = (CheckBox)findViewById(R.id.auto_connect_button);
			autoConnect.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
			canLaunchGame = true;
	    } else {
	    	TextView loginLabel=(TextView)findViewById(R.id.login);
	    	EditText loginValue=(EditText)findViewById(R.id.login_text);
	    	loginLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
	    	loginValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
	    	
	        hostButton.setLayoutParams(new LinearLayout.LayoutParams(Main.BUTTON_WIDTH, Main.BUTTON_HEIGHT));
            joinButton.setLayoutParams(new LinearLayout.LayoutParams(Main.BUTTON_WIDTH, Main.BUTTON_HEIGHT));
	    }
	    
	    hostButton.setOnClickListener(new OnHostGameClick());
    	joinButton.setOnClickListener(new OnJoinGameClick());

	    findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				backMethod();
			}
		});
	    
	    // Fills the login from saved config; only the local layout has this field.
	    if(gameInfo!=INTERNET_GAME)
    		((EditText)findViewById(R.id.login_text)).setText(CoincheConfig.getCoincheConfig().getLogin());
	    
		isInitialized = true;
	} catch(Exception e) { 
		ExceptionManager.getExceptionManager().addException(e);
		warningToast.createToast(R.string.toast_unknown_error, true);
		doFinalize();
	}
	}
	
	/**
	 * Toggles the password field with the private checkbox; unchecking also clears the text, so
	 * startGame sends EMPTY_STRING as the password.
	 */
	private class OnPrivateGameClick implements OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			try {
				EditText gamePwdView = ((EditText)findViewById(R.id.game_password_text));
				if(isChecked){
					((TextView)findViewById(R.id.game_password)).setTextColor(Color.WHITE);
				}
				else{
					((TextView)findViewById(R.id.game_password)).setTextColor(Color.GRAY);
					gamePwdView.setText("");
				}
				gamePwdView.setEnabled(isChecked);
			} catch(Exception e) { 
				ExceptionManager.getExceptionManager().addException(e);
				warningToast.createToast(R.string.toast_unknown_error, true);
				doBack();
			}
		}
	}
	
	/**
	 * Saves the auto-search choice at once; checking it also asks for a refresh, so the next list
	 * that arrives can auto-join in updateActivity.
	 */
	private class OnAutoConnectClick implements OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			try {
				Log.i(LOG_TAG, "OnAutoConnectClick.onCheckedChanged");
				CoincheConfig.getCoincheConfig().setAutoGameSearch(isChecked);
				CoincheConfig.saveConfig(Main.getDAO());
				if(isChecked){
					askForRefresh();
				}
			} catch(Exception e) { 
				ExceptionManager.getExceptionManager().addException(e);
				warningToast.createToast(R.string.toast_unknown_error, true);
				doBack();
			}
		}
	}

	/**
	 * Sets canLaunchGame back to true before refreshing, so a list received after this click can
	 * auto-join again.
	 */
	private class OnRefreshGameListClick implements OnClickListener {
		public void onClick(final View v) {
			try {
				canLaunchGame = true;
				askForRefresh();
			} catch(Exception e) { 
				ExceptionManager.getExceptionManager().addException(e);
				warningToast.createToast(R.string.toast_unknown_error, true);
				doBack();
			}
		}
	}

	private class OnJoinGameClick implements OnClickListener {
		public void onClick(final View v) {
			try {
				startGame(CLIENT_GAME, false);
			} catch(Exception e) { 
				ExceptionManager.getExceptionManager().addException(e);
				warningToast.createToast(R.string.toast_unknown_error, true);
				doBack();
			}
		}
	}

	private class OnHostGameClick implements OnClickListener {
		public void onClick(final View v) {
			try {
				startGame(SERVER_GAME, false);
			} catch(Exception e) { 
				ExceptionManager.getExceptionManager().addException(e);
				warningToast.createToast(R.string.toast_unknown_error, true);
				doBack();
			}
		}
	}

	/**
	 * A first click on a row selects it (green background, name copied into the game name field);
	 * a second click on the same row joins that game.
	 */
	private class OnSelectGameListClick implements OnClickListener {
		public void onClick(final View v) {
			try {
				// The row's view id equals its index in gameList, which lets the lookup below
				// work.
				if(currentGameIndex==v.getId()){
					startGame(CLIENT_GAME, false);
				}
				else{
					if(currentGameIndex!=-1)
						findViewById(currentGameIndex).setBackgroundColor(Color.TRANSPARENT);
					currentGameIndex = v.getId();
					((EditText)findViewById(R.id.game_name_text)).setText(gameList.get(currentGameIndex).getGameName());
					v.setBackgroundColor(Color.GREEN);
				}
			} catch(Exception e) { 
				ExceptionManager.getExceptionManager().addException(e);
				warningToast.createToast(R.string.toast_unknown_error, true);
				doBack();
			}
		}
	}

	/**
	 * Resets the selection because the list will be rebuilt. If there is no open connection, it
	 * builds a new ServerConnector and SocketMessageManager with a PlayerInfo made from the saved
	 * login and sends nothing itself; otherwise it sends a request through the existing manager.
	 * On failure, doFinalize closes the connection and stops the refresh loop.
	 */
	private synchronized void askForRefresh() {
		Log.i(LOG_TAG, "askForRefresh");
		currentGameIndex = -1;
		
		try {
			if(CoincheResources.getCoincheResources().connection == null || CoincheResources.getCoincheResources().connection.isClosed()){
				Log.i(LOG_TAG, "askForRefresh connection==null");
				PlayerInfo player = new PlayerInfo(CoincheConfig.getCoincheConfig().getLogin(),EMPTY_STRING,EMPTY_STRING, this);
				CoincheResources.getCoincheResources().connection = new ServerConnector(this, "coinche-server.example", 9090);
				CoincheResources.getCoincheResources().messageManager = new SocketMessageManager(CoincheResources.getCoincheResources().connection, player);
			} else {
				Log.i(LOG_TAG, "askForRefresh connection!=null");
				CoincheResources.getCoincheResources().messageManager.send(5, 6);
			}
		} catch(Exception e) { 
			ExceptionManager.getExceptionManager().addException(e);
			warningToast.createToast(R.string.toast_unknown_error, true);
			doFinalize();
		}
		Log.i(LOG_TAG, "askForRefresh end");
	}

	/**
	 * Stores the received list and counts in fields that updateActivity reads, then asks
	 * handlerCallback to run the screen update.
	 */
	public void launchRefresh(List <Game>  aGameList, int aNbGames, int nbWaitingGames, int nbConnected, int nbPlayers) {
		try {
			Log.i(LOG_TAG, "launchRefresh");
			this.gameList = aGameList;
			this.nbGames = aNbGames;
			this.nbWaitingGames = nbWaitingGames;
			this.nbConnected = nbConnected;
			this.nbPlayers = nbPlayers;
			handlerCallback.updateActivity();
		} catch(Exception e) { 
			ExceptionManager.getExceptionManager().addException(e);
			warningToast.createToast(R.string.toast_unknown_error, true);
			doFinalize();
		}
	}
	
	/**
	 * A self-rescheduling loop: each pass refreshes and posts itself on main_layout to run again
	 * after REFRESH_TIMER_DURATION. It stops once the position screen is initialized or
	 * isInitialized is false.
	 */
	public synchronized void launchAutoRefresh(){
		Log.i(LOG_TAG, "launchAutoRefresh");
		if(CoincheResources.getCoincheResources().positionIHM==null || !CoincheResources.getCoincheResources().positionIHM.isInitialized){
			if(ModeChooser.isInitialized){
				askForRefresh();
				((FrameLayout)findViewById(R.id.main_layout)).postDelayed(new Runnable() {
				     public void run() {
				    	 launchAutoRefresh();
				     }
				}, REFRESH_TIMER_DURATION);
			}
		}
	}
	
	/**
	 * Rebuilds the counts, the player info and the game rows from the fields set by launchRefresh,
	 * then runs the auto-join step below.
	 */
	public void updateActivity(){
		Log.i(LOG_TAG, "updateActivity");
		Game game = null;
		try {
			LinearLayout gameListInfo = (LinearLayout)findViewById(R.id.games_info);
			if(gameList!=null && gameListInfo!=null){
				Log.i(LOG_TAG, "updateActivity gameList!=null");
				// infos jeux
				gameListInfo.removeAllViews();
				TextView gameData = new TextView(this);
				gameData.setText("("+getResources().getString(R.string.pending)+":"+nbGames+", "+getResources().getString(R.string.waiting)+":"+nbWaitingGames+")");
				gameData.setTextColor(Color.WHITE);
				gameData.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
				gameListInfo.addView(gameData);
				// infos joueurs
				LinearLayout playerListInfo = (LinearLayout)findViewById(R.id.players_info);
				playerListInfo.removeAllViews();
				TextView playerData = new TextView(this);
				// The waiting count is connected minus playing; for example, 10 connected and 8
				// playing shows "2" waiting.
				playerData.setText(nbConnected+" "+getResources().getString(R.string.player)+" "+getResources().getString(R.string.connected)+"\n"+(nbConnected-nbPlayers)+" "+getResources().getString(R.string.waiting));
				playerData.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
				playerData.setTextColor(Color.WHITE);
				playerListInfo.addView(playerData);
				// jeux disponibles
				LinearLayout layoutGameList =(LinearLayout) findViewById(R.id.game_list);
				layoutGameList.removeAllViews();
				for(int i=0; i<gameList.size(); i++){
					Game g = gameList.get(i);
					LinearLayout gameRow = new LinearLayout(this);
					gameRow.setOrientation(LinearLayout.HORIZONTAL);
		            // The id equals the list index, which OnSelectGameListClick uses to find the
		            // Game.
		            gameRow.setId(i);
		            gameRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
		                    LinearLayout.LayoutParams.WRAP_CONTENT));
		            gameRow.setOnClickListener(new OnSelectGameListClick());
					//  Nom du jeu
					TextView textGameName = createTextView(g.getGameName());
					textGameName.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
		            textGameName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
		                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					// Info du jeu
					LinearLayout gameDetails = new LinearLayout(this);
					gameDetails.setOrientation(LinearLayout.VERTICAL);
		            gameDetails.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
		                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					TextView textHostName = createTextView(g.getHostName()+" - "+g.getNbPlayers()+"/4");
					textHostName.setSingleLine(true);
					textHostName.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
					String beloteTypeName = "";
					// A type code of 1 shows belote, 0 shows coinche, and any other value shows
					// contree.
					if(g.getBeloteType()==1)
						beloteTypeName += getString(R.string.belote);
					else if(g.getBeloteType()==0)
						beloteTypeName += getString(R.string.coinche);
					else 
						beloteTypeName += getString(R.string.contree);
					// The score is added only when either side has points, for example "coinche -
					// score: 120/80".
					if(g.getScoreNS()>0 || g.getScoreEW()>0)
						beloteTypeName += " - "+ "score: "+g.getScoreNS()+"/"+g.getScoreEW();
					TextView beloteType = createTextView(beloteTypeName);
					beloteType.setSingleLine(true);
					beloteType.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.SMALL_TEXT_SIZE);
					gameDetails.addView(textHostName);
					gameDetails.addView(beloteType);
					// construction du layour
					gameRow.addView(textGameName);
					gameRow.addView(gameDetails);
					layoutGameList.addView(gameRow);
				}
			} else {
				// A null list or a missing container counts as an unreachable server.
				warningToast.createToast(R.string.toast_server_unreachable, false);
			}
		} catch(Exception e) { 
			ExceptionManager.getExceptionManager().addException(e);
			warningToast.createToast(R.string.toast_unknown_error, true);
			doFinalize();
		}
		// Auto-join runs after every update that brought a game list, even when showing it above
		// failed. canLaunchGame is cleared once a game is started, so later timed refreshes do not
		// start another game. Only the refresh button sets it back to true.
		if(gameList!=null && gameInfo==INTERNET_GAME && CoincheConfig.getCoincheConfig().isAutoGameSearch() && canLaunchGame
			&& CoincheResources.getCoincheResources().couincheCommon==null){
			// si on a demandé le jeu automatique, on va lancer une partie directement
			if(currentGameIndex!=-1)
				findViewById(currentGameIndex).setBackgroundColor(Color.TRANSPARENT);
			EditText gameNameView = (EditText)findViewById(R.id.game_name_text);
			// Picks the game with the most players. Scanning from the end and replacing only on a
			// strictly larger count means ties go to the later entry; for counts [3,1,3], index 2
			// wins.
			for(int i=gameList.size()-1; i>=0; i--){
				Game g = gameList.get(i);
				if(game==null){
					game = g;
				}else if(game.getNbPlayers()<g.getNbPlayers()){
					game = g;
				}
			}
			if(game!=null){
				gameNameView.setText(game.getGameName());
				startGame(CLIENT_GAME, true);
			} else{
				gameNameView.setText(CoincheConfig.getCoincheConfig().getLogin());
				startGame(SERVER_GAME, true);
			}
			canLaunchGame = false;
		}
	}
	
	/**
	 * Builds the white-text TextView used for each piece of text in a game row.
	 */
	public TextView createTextView(String text){
		TextView textView = new TextView(this);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);	
		return textView;
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			Thread.setDefaultUncaughtExceptionHandler(ExceptionManager.getExceptionManager());
			if(gameInfo==INTERNET_GAME){
				launchAutoRefresh();
	        	CheckBox autoConnect = (CheckBox)findViewById(R.id.auto_connect_button);
	        	autoConnect.setChecked(CoincheConfig.getCoincheConfig().isAutoGameSearch());
				autoConnect.setOnCheckedChangeListener(new OnAutoConnectClick());
			}
		} catch(Exception e) { 
			ExceptionManager.getExceptionManager().addException(e);
			warningToast.createToast(R.string.toast_unknown_error, true);
			doBack();
		}
	}

	@Override
	public synchronized void doFinalize() {
		try {
			if(CoincheResources.getCoincheResources().messageManager != null)
				CoincheResources.getCoincheResources().messageManager.send(6, 1);
			if(CoincheResources.getCoincheResources().connection != null){
				CoincheResources.getCoincheResources().connection.close();
				CoincheResources.getCoincheResources().connection = null;
			}
		} catch(Exception e) { 
			ExceptionManager.getExceptionManager().addException(e);
		}
		isInitialized = false;
	}

	/**
	 * Shared exit path for the back button, onBackPressed and doBack: finalize the connection,
	 * then close the activity.
	 */
	private void backMethod(){
		doFinalize();
		finish();
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		backMethod();
	}
	
	/**
	 * In internet mode with no open connection, it only asks for a refresh and launches nothing.
	 * Otherwise it requires a game name (internet) or a login (local) and shows a toast and
	 * returns when the field is empty.
	 */
	private synchronized void startGame(int role, boolean autoSearch){
		Log.i(LOG_TAG, "startGame");
		if(gameInfo==INTERNET_GAME && (CoincheResources.getCoincheResources().connection == null || CoincheResources.getCoincheResources().connection.isClosed())){
			askForRefresh();
		} else {
			EditText loginView = (EditText)findViewById(R.id.login_text);
			EditText gameNameView = (EditText)findViewById(R.id.game_name_text);
			EditText gamePwdView = (EditText)findViewById(R.id.game_password_text);
			if(gameInfo==INTERNET_GAME){
					if(gameNameView.getText().toString().length()==0){
						getWarningToastHandler().createToast(R.string.toast_game_name_length_min, false);
						return;
					}
			}
			else {
				if(loginView.getText().toString().length()==0){
					getWarningToastHandler().createToast(R.string.toast_login_length_min, false);
					return;
				}
			}
			// Hosting and every internet game open a position activity; a local client goes to
			// BluetoothManager instead.
			if(role==SERVER_GAME || gameInfo==INTERNET_GAME){
				Intent intent;
				if(role==SERVER_GAME)
					intent = new Intent(this, ServerPositionIHM.class);
				else
					intent = new Intent(this, ClientPositionIHM.class);
				
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				intent.putExtra(ModeChooser.GAME_INFO, gameInfo);
				
				if(gameInfo==INTERNET_GAME) {
					// The internet layout has no login field, so the saved login is passed.
					intent.putExtra(ModeChooser.LOGIN, CoincheConfig.getCoincheConfig().getLogin());
					intent.putExtra(ModeChooser.AUTO_GAME_SEARCH, autoSearch);
				} else {
					// The typed login is saved to config before launch, so it prefills the field
					// next time.
					CoincheConfig.getCoincheConfig().setLogin(loginView.getText().toString());
					CoincheConfig.saveConfig(Main.getDAO());
			    	intent.putExtra(ModeChooser.LOGIN, loginView.getText().toString());
				}
				
				if(gameInfo==INTERNET_GAME){
			    	intent.putExtra(ModeChooser.GAME_NAME, gameNameView.getText().toString());
			    	String password = gamePwdView.getText().toString();
			    	// An empty password is sent as EMPTY_STRING.
			    	intent.putExtra(ModeChooser.PASSWORD, password.length()==0 ? EMPTY_STRING : password);
				}
				else {
		    		intent.putExtra(ModeChooser.GAME_NAME, EMPTY_STRING);
			    	intent.putExtra(ModeChooser.PASSWORD, EMPTY_STRING);
				}

				startActivity(intent);
			} else {
				CoincheConfig.getCoincheConfig().setLogin(loginView.getText().toString());
				CoincheConfig.saveConfig(Main.getDAO());
				BluetoothManager.initBluetoothManager(this, loginView.getText().toString());
			}
		}
	}
	@Override
	public WarningToast getWarningToastHandler() {
		return warningToast;
	}
	@Override
	public LoadingDialog getLoadingDialogHandler() {
		return loadingDialog;
	}
	@Override
	public GameAlertDialog getGameAlertHandler() {
		return null;
	}
	@Override
	public void doBack() {
		backMethod();
	}

	/**
	 * Splits the text on the literal separator (indexOf, not a regex) and deserializes each piece,
	 * dropping pieces for which Game.deserialize returns null. For example, "A{#/#}B" gives the
	 * pieces "A" and "B", while an empty input or a trailing separator passes an empty piece to
	 * Game.deserialize.
	 */
	public static List <Game> deserializedGameList(String aGameListString){
		List <Game> list = new ArrayList<Game>();
		String gameString;
		int prevgamePos= 0;
		int gameEndPos;
		Game aGame;
		while(true){
			gameEndPos = aGameListString.indexOf(PARAM_SEPARATOR, prevgamePos);
			if(gameEndPos==-1){
				gameString = aGameListString.substring(prevgamePos);
			} else {
				gameString = aGameListString.substring(prevgamePos, gameEndPos);
			}
			aGame = Game.deserialize(gameString);
			if(aGame!=null)
				list.add(aGame);
			if(gameEndPos==-1){
				break;
			}
			// Skips past the whole separator so the next search starts right after it.
			prevgamePos = gameEndPos+PARAM_SEPARATOR.length();
		}		
		return list;
	}
}
