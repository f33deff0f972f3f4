package com.tordavik.gamecard.coinche.object;

import com.tordavik.gamecard.coinche.tools.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered per-round scores for one side; the last entry's current score is the running total.
 */
public class ScoreHistory {
	
	/** The maximum scores count to print for a game */
	private static final int NB_SCORE_MAX = 6;
	
	public static final String PARAM_SEPARATOR = "{#_#}";
	
	private boolean isReaded;
	
	/** The list of scores to store */
	private List<Score> scores = new ArrayList<Score>();
	
	/**
	 * Construct a new ScoreHistory Object with the default value (0)
	 */
	public ScoreHistory(){
		this.isReaded = false;
		// Seeds a zero entry so the first added round has a previous total to add to.
		scores.add(new Score(0));
	}
	
	/**
	 * Rebuilds only the running totals; announces and other details are lost. A non-numeric piece
	 * throws.
	 */
	private ScoreHistory(String[] tab){
		for(String s : tab){
			scores.add(new Score(Integer.parseInt(s)));
		}
	}
	
	/**
	 * Rounds half up to the nearest ten: 84 gives 80, 85 gives 90. Negative values round toward
	 * zero on the division, e.g. -15 gives -10.
	 */
	private int roundScore(int p){

		int decScore = p%10;
		int sc = 0;

		if(decScore>=5){
			sc = p/10+1;
		}else{
			sc = p/10;
		}

		return sc*10;     
		
	}
	
	public void addScore(Announce a, CheatAnnounceList cheatedAnnounces, int t, boolean hasBelote, int s, boolean contractAimed){
	
		// The rounded value is both stored as the round's points and added to the total.
		int decScore = roundScore(s);
		
		//Calcul du score actuel (incrémental)
		int sc;
		if(scores.size() > 0){
			sc = scores.get(scores.size()-1).getCurrentScore();
		}else{
			sc = 0;
		}
		
		sc+=decScore;
		
		scores.add(new Score(a, cheatedAnnounces, sc, t, hasBelote, decScore, contractAimed));
		
		isReaded = false;
	}
	
	public void addScore(Announce a, CheatAnnounceList cheatedAnnounces, int t, int s, boolean contractAimed){
	
		
		int decScore = roundScore(s);
		
		//Calcul du score actuel (incrémental)
		int sc;
		if(scores.size() > 0){
			sc = scores.get(scores.size()-1).getCurrentScore();
		}else{
			
			sc = 0;
		}
		
		sc+=decScore;
		
		scores.add(new Score(a, cheatedAnnounces, sc, t, decScore, contractAimed));
		
		isReaded = false;
	}
	
	public void addScore(Score s){
		scores.add(s);
		isReaded = false;
	}
	
	/**
	 * Return the last scores saved. The scores count is #NB_SCORE_MAX or less
	 * if the game is not a long time played ;)
	 * @return int[] The scores to print.
	 */
	public int[] getScores(){
		// Keeps only the newest six entries; with 9 stored it starts at index 3.
		int nb_tmp_score = scores.size()>=NB_SCORE_MAX?NB_SCORE_MAX:scores.size();
		int oldNbRound = (nb_tmp_score==NB_SCORE_MAX?scores.size()-NB_SCORE_MAX:0);
		int[] tmp_score = new int[nb_tmp_score];
		
		for(int j = 0; j < tmp_score.length; j++)
		{
			tmp_score[j] = scores.get(oldNbRound+j).getCurrentScore();
		}
		
		return tmp_score;
	}
	
	/**
	 * Return the last scores saved. The scores count is #NB_SCORE_MAX or less
	 * if the game is not a long time played ;)
	 * @return Score[] The scores to print.
	 */
	public Score[] getFullScores(){
		
		int nb_tmp_score = scores.size()>=NB_SCORE_MAX?NB_SCORE_MAX:scores.size();
		
		int oldNbRound = (nb_tmp_score==NB_SCORE_MAX?scores.size()-NB_SCORE_MAX:0);
		
		Score[] tmp_score = new Score[nb_tmp_score];
		
		for(int j = 0; j < tmp_score.length; j++)
		{
			tmp_score[j] = (scores.get(oldNbRound+j));
		}
		
		return tmp_score;
	}
	
	public Score getlastScore(){
		return scores.size()>0?scores.get(scores.size()-1):null;
	}
	
	public String serialize(){
		int[] ts = getScores();
		// Serialization keeps just the last six totals, so older rounds are dropped on restore.
		// ts[0] relies on the list being non-empty.
		String s = ts[0]+"";
		
		for(int i = 1; i < ts.length; i++)
		{
			s+=PARAM_SEPARATOR+ts[i];
		}
		
		return s;
	}
	
	public static ScoreHistory deserialize(String s){
		String[] params = Tools.split(s, PARAM_SEPARATOR);
		
		return new ScoreHistory(params);
	}
	
	public String fullSerialize(){
		
		Score[] ts = this.getFullScores();
		String s = ts[0].serialize();
		
		for(int i = 1; i < ts.length; i++)
		{
			s+=PARAM_SEPARATOR+ts[i].serialize();
		}
		
		return s;
	}
	
	public static ScoreHistory fullDeserialize(String s){
		
		String[] array = Tools.split(s, PARAM_SEPARATOR);
		
		ScoreHistory res = new ScoreHistory();
		// Drops the seeded zero entry so only deserialized scores remain; a malformed piece adds
		// null.
		res.scores = new ArrayList<Score>();
		for(String cp_tmp: array)
		{
			res.scores.add(Score.deserialize(cp_tmp));
		}
		
		return res;
	}

	public boolean isReaded() {
		return isReaded;
	}

	public void setReaded(boolean isReaded) {
		this.isReaded = isReaded;
	}
}
