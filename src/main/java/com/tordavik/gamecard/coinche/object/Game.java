/*
 * Describes one listed game: host, name, player count, belote variant, started flag and the two
 * team scores. Text reaches it only through deserialize, which needs seven fields in constructor
 * order. Host, player count and variant are fixed once built, while name, started flag and scores
 * have setters.
 */
package com.tordavik.gamecard.coinche.object;

import com.tordavik.gamecard.coinche.tools.Tools;

public class Game{

	/**
	 * Same text as the separators in CoincheConfig and PlayerInfo.
	 */
	public static final String PARAM_SEPARATOR = "{#-#}";
	
	private String hostName;
	private String gameName;
	private int nbPlayers;
	private int beloteType;
	private boolean isStarted;
	private int scoreNS;
	private int scoreEW;

	public Game(String hostName, String gameName, 
			int nbPlayers, int beloteType, boolean isStarted,
			int scoreNS, int scoreEW){
		
		this.hostName = hostName;
		this.gameName = gameName;
		this.nbPlayers = nbPlayers;
		this.beloteType = beloteType;
		this.isStarted = isStarted;
		this.scoreNS = scoreNS;
		this.scoreEW = scoreEW;
	}

	public String getHostName() {
		return hostName;
	}
	
	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public int getNbPlayers() {
		return nbPlayers;
	}

	public int getBeloteType() {
		return beloteType;
	}

	public boolean isStarted() {
		return isStarted;
	}

	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}

	public int getScoreNS() {
		return scoreNS;
	}

	public void setScoreNS(int scoreNS) {
		this.scoreNS = scoreNS;
	}

	public int getScoreEW() {
		return scoreEW;
	}

	public void setScoreEW(int scoreEW) {
		this.scoreEW = scoreEW;
	}
	
	/**
	 * Example: "host{#-#}table{#-#}3{#-#}1{#-#}true{#-#}120{#-#}80" gives 3 players, variant 1,
	 * started, NS 120 and EW 80. Fewer than 7 pieces return null. Non-numeric text in positions 2,
	 * 3, 5 or 6 throws NumberFormatException.
	 */
	public static Game deserialize(String s){
		String[] params = Tools.split(s, PARAM_SEPARATOR);
		if(params.length >= 7){
			return new Game(params[0], params[1],
					Integer.parseInt(params[2]),
					Integer.parseInt(params[3]),
					Boolean.parseBoolean(params[4]),
					Integer.parseInt(params[5]),
					Integer.parseInt(params[6]));
		}else{
			return null;
		}
	}
}
