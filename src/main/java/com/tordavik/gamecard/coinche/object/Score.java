/*
 * Records one deal's result for a team: the contract announce, the cheated announces, raw and
 * counted points, running total, trick count, belote flag and whether the contract was made. Each
 * constructor fills a different subset of fields, and ScoreHistory creates its entries through
 * them, passing in the running total it has already added up. serialize writes eight
 * separator-joined fields in a fixed order that deserialize reads back by index.
 */
package com.tordavik.gamecard.coinche.object;

import com.tordavik.gamecard.coinche.tools.Tools;

public class Score {
	
	/**
	 * Differs from the "{#_#}" that ScoreHistory joins entries with, so that splitting a history
	 * string on its own separator keeps each Score string whole.
	 */
	public final static String PARAM_SEPARATOR = "{#/#}";
	
	private Announce announce;
	private CheatAnnounceList cheatedAnnounces;
	private int currentScore;
	private int realScore;
	private int nbTricks;
	private int countedScore;
	private boolean hasBelote;
	private boolean contractAimed;
	
	
	/**
	 * Used only by deserialize, which then sets every field through the setters.
	 */
	private Score(){}
	
	/**
	 * Sets only the running total. ScoreHistory uses it for its opening 0 entry and for totals
	 * read back from a short history string.
	 */
	public Score(int s){
		this.currentScore = s;
	}
	
	/**
	 * Sets nbTricks, while realScore stays 0 and hasBelote stays false.
	 */
	public Score(Announce a, CheatAnnounceList cheatAnnonces, int c, int t, int co, boolean cA){
		announce = a;
		cheatedAnnounces = cheatAnnonces;
		currentScore = c;
		nbTricks = t;
		countedScore = co;
		contractAimed =cA;
	}
	
	/**
	 * Here t goes to realScore rather than nbTricks, which stays 0, and b sets the belote flag.
	 */
	public Score(Announce a, CheatAnnounceList cheatAnnonces, int c, int t, boolean b, int co, boolean cA){
		announce = a;
		cheatedAnnounces = cheatAnnonces;
		currentScore = c;
		realScore = t;
		countedScore = co;
		hasBelote = b;
		contractAimed =cA;
	}
	
	public Announce getAnnounce() {
		return announce;
	}

	public void setAnnounce(Announce a) {
		this.announce = a;
	}

	public int getRealScore() {
		return realScore;
	}

	public void setRealScore(int t) {
		this.realScore = t;
	}

	public boolean isHasBelote() {
		return hasBelote;
	}

	public void setHasBelote(boolean b) {
		this.hasBelote = b;
	}

	public int getCountedScore() {
		return countedScore;
	}

	public void setCountedScore(int c) {
		this.countedScore = c;
	}

	public int getCurrentScore() {
		return currentScore;
	}

	public void setCurrentScore(int c) {
		this.currentScore = c;
	}
	
	public int getNbTricks() {
		return nbTricks;
	}

	public void setNbTricks(int nT) {
		this.nbTricks = nT;
	}
	
	
	public boolean isContractAimed() {
		return contractAimed;
	}

	public void setContractAimed(boolean c) {
		this.contractAimed = c;
	}

	public CheatAnnounceList getCheatedAnnounces() {
		return cheatedAnnounces;
	}

	public void setCheatedAnnounces(CheatAnnounceList cA) {
		this.cheatedAnnounces = cA;
	}


	public String serialize(){
		
		
		// A missing announce or cheated list gives an empty field, which keeps later fields at
		// their indices. Example: no announces, real 80, no belote, counted 80, total 80, 5
		// tricks, contract made gives "{#/#}{#/#}80{#/#}false{#/#}80{#/#}80{#/#}5{#/#}true".
		String s = (announce!=null?announce.serialize():"")+PARAM_SEPARATOR;
		
		s = (cheatedAnnounces!=null?s+cheatedAnnounces.serialize():s)+PARAM_SEPARATOR;
			
		s+=realScore+PARAM_SEPARATOR
		+hasBelote+PARAM_SEPARATOR
		+countedScore+PARAM_SEPARATOR
		+currentScore+PARAM_SEPARATOR
		+nbTricks+PARAM_SEPARATOR
		+contractAimed;
		
		return s;
	}
	
	/**
	 * Fields 0 and 1 go to Announce.deserialize and CheatAnnounceList.deserialize even when they
	 * are empty. The numeric fields throw NumberFormatException on non-numeric text.
	 */
	public static Score deserialize(String s){
		
		String[] params= Tools.split(s, PARAM_SEPARATOR);
		
		if(params.length >= 7){
			Score score = new Score();
			score.setAnnounce(Announce.deserialize(params[0]));
			score.setCheatedAnnounces(CheatAnnounceList.deserialize(params[1]));
			score.setRealScore(Integer.parseInt(params[2]));
			score.setHasBelote(Boolean.parseBoolean(params[3]));
			score.setCountedScore(Integer.parseInt(params[4]));
			score.setCurrentScore(Integer.parseInt(params[5]));
			score.setNbTricks(Integer.parseInt(params[6]));
			score.setContractAimed(Boolean.parseBoolean(params[7]));
			return score;
		}else{
			return null;
		}
	}
}
