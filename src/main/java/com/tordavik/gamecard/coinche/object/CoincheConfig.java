/*
 * Holds the game rule options and the player login as one shared instance, which is created with
 * defaults by whichever of loadConfig, saveConfig or getCoincheConfig runs first. loadConfig and
 * saveConfig pass that same instance to a DAO, so values loaded from storage overwrite the
 * defaults in place, and later getCoincheConfig calls see them. serialize and deserialize turn the
 * rule options into one separator-joined string, and deserialize builds a new instance rather than
 * changing the shared one.
 */
package com.tordavik.gamecard.coinche.object;

import com.tordavik.gamecard.coinche.db.DAO;
import com.tordavik.gamecard.coinche.tools.Tools;

public class CoincheConfig {

	/** The log tag */
	private final static String LOG_TAG = "CoincheConfig";
	
	/**
	 * Goes between fields in serialize. Game and PlayerInfo use the same text for their own
	 * strings.
	 */
	public static final String PARAM_SEPARATOR = "{#-#}";
	
	private String login;
	private int scoreToWin;
	private boolean directCall;
	private boolean donePointsCount;
	private boolean beloteCountToWin;
	private boolean underCut;
	private boolean announceAfterCoinche;
	private boolean coinchePlayerTurn;
	private boolean autoGameSearch;
	private boolean overSelfAnnounce;
	
	private String savedGame;
	
	/**
	 * Allowed values for simpleBelote. The constructor default is CLASSIC_BELOTE_GAME (1).
	 */
	public final static int BELOTE_COINCHEE_GAME = 0;
	public final static int CLASSIC_BELOTE_GAME = 1;
	public final static int BELOTE_CONTREE_GAME = 2;
	
	
	private int simpleBelote;
	private boolean allAndWithoutTrump;
	private boolean useCheatAnnounces;
	
	/**
	 * Private, so instances come only from the lazy accessors below or from deserialize. These
	 * defaults stay in place for any field that the DAO or the serialized string does not set, for
	 * example scoreToWin 1500 and login "Unknown".
	 */
	private CoincheConfig(){
		underCut = false;
		beloteCountToWin = true;
		donePointsCount = false;
		directCall = false;
		simpleBelote = CLASSIC_BELOTE_GAME;
		allAndWithoutTrump = false;
		useCheatAnnounces = true;
		scoreToWin = 1500;
		login = "Unknown";
		announceAfterCoinche = false;
		coinchePlayerTurn = false;
		overSelfAnnounce = true;
		autoGameSearch = true;
	}
	
	private static CoincheConfig coincheConfig = null;

	
	/**
	 * Creates the default instance first if needed, so the DAO always receives a non-null object
	 * to fill in place.
	 */
	public static void loadConfig(DAO dao){
		if(coincheConfig==null){
			coincheConfig = new CoincheConfig();
		}
		dao.loadConfig(coincheConfig);
	}
	
	/**
	 * If nothing was loaded or read before this call, the DAO is handed the constructor defaults.
	 */
	public static void saveConfig(DAO dao){
		if(coincheConfig==null){
			coincheConfig = new CoincheConfig();
		}
		dao.saveConfig(coincheConfig);
	}

	/**
	 * Returns the same object on every call, so a setter called through it changes the options for
	 * every caller until the next loadConfig.
	 */
	public static CoincheConfig getCoincheConfig() {
		if(coincheConfig==null){
			coincheConfig = new CoincheConfig();
		}
		return coincheConfig;
	}

	public boolean isUnderCut() {
		return underCut;
	}

	public void setUnderCut(boolean underCut) {
		this.underCut = underCut;
	}

	public boolean isBeloteCountToWin() {
		return beloteCountToWin;
	}

	public void setBeloteCountToWin(boolean beloteCountToWin) {
		this.beloteCountToWin = beloteCountToWin;
	}

	public boolean isDonePointsCount() {
		return donePointsCount;
	}

	public void setDonePointsCount(boolean donePointsCount) {
		this.donePointsCount = donePointsCount;
	}

	public boolean isDirectCall() {
		return directCall;
	}

	public void setDirectCall(boolean directCall) {
		this.directCall = directCall;
	}


	public int getScoreToWin() {
		return scoreToWin;
	}

	public void setScoreToWin(int scoreToWin) {
		this.scoreToWin = scoreToWin;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getSavedGame() {
		return savedGame;
	}

	public void setSavedGame(String savedGame) {
		this.savedGame = savedGame;
	}

	public int  getSimpleBelote() {
		return simpleBelote;
	}

	public void setSimpleBelote(int simpleBelote) {
		this.simpleBelote = simpleBelote;
	}

	public boolean isAllAndWithoutTrump() {
		return allAndWithoutTrump;
	}

	public void setAllAndWithoutTrump(boolean allAndWithoutTrump) {
		this.allAndWithoutTrump = allAndWithoutTrump;
	}

	public boolean isUseCheatAnnounces() {
		return useCheatAnnounces;
	}

	public void setUseCheatAnnounces(boolean useCheatAnnounces) {
		this.useCheatAnnounces = useCheatAnnounces;
	}

	public boolean isAnnounceAfterCoinche() {
		return announceAfterCoinche;
	}

	public void setAnnounceAfterCoinche(boolean announceAfterCoinche) {
		this.announceAfterCoinche = announceAfterCoinche;
	}

	public boolean isCoinchePlayerTurn() {
		return coinchePlayerTurn;
	}

	public void setCoinchePlayerTurn(boolean coinchePlayerTurn) {
		this.coinchePlayerTurn = coinchePlayerTurn;
	}

	public boolean isAutoGameSearch() {
		return autoGameSearch;
	}

	public void setAutoGameSearch(boolean autoGameSearch) {
		this.autoGameSearch = autoGameSearch;
	}

	public boolean isOverSelfAnnounce() {
		return overSelfAnnounce;
	}

	public void setOverSelfAnnounce(boolean overSelfAnnounce) {
		this.overSelfAnnounce = overSelfAnnounce;
	}

	/**
	 * Field order matters because deserialize reads by index. Login and savedGame are not written,
	 * and the string ends with a separator after the twelfth field. With the defaults it is
	 * "false{#-#}true{#-#}false{#-#}false{#-#}1{#-#}false{#-#}true{#-#}1500{#-#}false{#-#}false{#-#}true{#-#}true{#-#}".
	 */
	public String serialize(){
		String s = isUnderCut()+PARAM_SEPARATOR+
		isBeloteCountToWin()+PARAM_SEPARATOR+
		isDonePointsCount()+PARAM_SEPARATOR+
		isDirectCall()+PARAM_SEPARATOR+
		getSimpleBelote()+PARAM_SEPARATOR+
		isAllAndWithoutTrump()+PARAM_SEPARATOR+
		isUseCheatAnnounces()+PARAM_SEPARATOR+
		getScoreToWin()+PARAM_SEPARATOR+
		isAnnounceAfterCoinche()+PARAM_SEPARATOR+
		isCoinchePlayerTurn()+PARAM_SEPARATOR+
		isOverSelfAnnounce()+PARAM_SEPARATOR+
		isAutoGameSearch()+PARAM_SEPARATOR;
		
		return s;
	}
	
	/**
	 * Reads the fields by position in serialize order. Boolean.parseBoolean turns any text other
	 * than "true" (case ignored) into false. Integer.parseInt throws NumberFormatException on
	 * non-numeric text at positions 4 and 7. Returns null when the split gives fewer than 8
	 * pieces.
	 */
	public static CoincheConfig deserialize(String s)
	{
		String[] params = Tools.split(s, PARAM_SEPARATOR);
		
		if(params.length >= 8){
			// Starts from the constructor defaults, so login stays "Unknown" and savedGame stays
			// null, since neither is in the string.
			CoincheConfig conf = new CoincheConfig();
			conf.setUnderCut(Boolean.parseBoolean(params[0]));
			conf.setBeloteCountToWin(Boolean.parseBoolean(params[1]));
			conf.setDonePointsCount(Boolean.parseBoolean(params[2]));
			conf.setDirectCall(Boolean.parseBoolean(params[3]));
			conf.setSimpleBelote(Integer.parseInt(params[4]));
			conf.setAllAndWithoutTrump(Boolean.parseBoolean(params[5]));
			conf.setUseCheatAnnounces(Boolean.parseBoolean(params[6]));
			conf.setScoreToWin(Integer.parseInt(params[7]));
			conf.setAnnounceAfterCoinche(Boolean.parseBoolean(params[8]));
			conf.setCoinchePlayerTurn(Boolean.parseBoolean(params[9]));
			conf.setOverSelfAnnounce(Boolean.parseBoolean(params[10]));
			conf.setAutoGameSearch(Boolean.parseBoolean(params[11]));
			return conf;
		}
		return null;
	}
}
