/*
 * Holds the shared state of one coinche seat: its card hand, seat position, player info, AI flag
 * and a play state that the human subclass uses to block and wake threads. Rule checks and coinche
 * handling go to the shared CouincheCommon held by CoincheResources, and hand operations go to
 * CoincheCardHand. Subclasses supply the decisions (announce, card, cheat announces) and the
 * callbacks that deliver other players' moves. findCheatAnnounces scans the hand for
 * four-of-a-rank squares and same-color runs. serialize writes the AI flag and player info in the
 * form FakePlayer.deserialize reads back.
 */
package com.tordavik.gamecard.coinche.players;

import android.util.Log;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.CardHandInfo;
import com.tordavik.gamecard.coinche.object.CheatAnnounce;
import com.tordavik.gamecard.coinche.object.CheatAnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheCard;
import com.tordavik.gamecard.coinche.object.CoincheCardHand;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.common.object.Card;
import com.tordavik.gamecard.common.players.Player;

import java.util.ArrayList;
import java.util.List;

public abstract class CoinchePlayer extends Player{


	private static final String LOG_TAG = "CouinchePlayer";
	
	/**
	 * Time in milliseconds that one human wait blocks, so 30 seconds, passed to the wait(long)
	 * calls in HumanPlayer.
	 */
	public static final int MAX_WAITING_TIME = 30000;
	/**
	 * Separates the AI flag from the player info in serialize, and is the delimiter
	 * FakePlayer.deserialize splits on.
	 */
	public static final String PARAM_SEPARATOR = "{#/#}";
	public static final int PLAYER_NOT_INSTALLED = -1;
	
	//Gestion de joueur humain
	protected static final int STATE_NORMAL = 0;
	protected static final int STATE_WAITING_FOR_ANNOUNCE = 1;
	protected static final int STATE_WAITING_FOR_CARD = 2;
	protected static final int STATE_REPLACED = 3;
	protected static final int STATE_STOPPED = 4;
	protected static final int STATE_COINCHED = 5;
	protected static final int STATE_WAITING_FOR_CHEAT_ANNOUNCE = 6;
	
	protected CoincheCardHand cardHand = new CoincheCardHand();
	/**
	 * Starts at 0, which equals STATE_NORMAL, so isPlaying is true even before startPlaying is
	 * called. stopPlaying and playerHasCouinche change it from other threads.
	 */
	protected int state;
	
	
	/**
	 * Stays -1 until setPosition is called. It is the seat checked by canCoinche, recorded as
	 * coincheur, and used as the owner of cheat announce lists.
	 */
	protected int position = PLAYER_NOT_INSTALLED;
	
	protected PlayerInfo playerInfo;
	
	//Joueur est ordi ou pas. Utile pour la sérialisation
	protected boolean isAI;
	
	protected CoinchePlayer(PlayerInfo playerInfo) {
		this.playerInfo = playerInfo;
	}
	
	public abstract CheatAnnounceList playCheatAnnounce();
	public abstract Announce announce();
	
	@Override
	public boolean canPlay(Card card) {
		// Narrows to the coinche overload, so a card that is not a CoincheCard throws
		// ClassCastException; addCard below does the same.
		return canPlay((CoincheCard) card);
	}
	
	@Override
	public void addCard(Card card) {
		addCard((CoincheCard) card);
	}

	@Override
	protected CoincheCard playCard(int index) {
		return cardHand.removeCard(index);
	}

	@Override
	public abstract CoincheCard playCard();
	

	public boolean canPlay(CoincheCard card){
		return CoincheResources.getCoincheResources().couincheCommon.canPlay(this, card);
	}
	
	public CoincheCardHand getCardHand() {
		return cardHand;
	}
	
	@Override
	public CoincheCard getCard(int index) {
		return cardHand.getCard(index);
	}

	public void addCard(CoincheCard card) {
		cardHand.addCard(card);
	}
	
	


	public void setCardHand(CoincheCardHand cardHand) {
		this.cardHand = cardHand;
	}
	
	public CoincheCardHand sortHand(int trump){
		return cardHand.sortHand(trump);
	}

	@Override
	public int getNbCardMax() {
		return cardHand.getNbCardMax();
	}


	public int getNbCard() {
		return cardHand.getNbRemainingCard();
	}
	
	public PlayerInfo getPlayerInfo() {
		return playerInfo;
	}

	public void setPlayerInfo(PlayerInfo playerInfo) {
		this.playerInfo = playerInfo;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}




	public boolean isAI() {
		return isAI;
	}
	public void setAI(boolean isAI) {
		this.isAI = isAI;
	}
	
	

	public abstract void cardPlayed(Card card);
	
	public abstract void announcePlayed(Announce announce);
	
	public abstract void cheatAnnouncePlayed(CheatAnnounceList cheatAnnounceList);
	
	public void replacedByPlayer(CoinchePlayer newPlayer) {
		//TODO a implementer
	}
	
	public void playerHasCouinche() {
		//TODO a implementer
	}
	
	public void updateContent(int type, int id, String... params){
		//TODO ne rien faire (faire hériter les enfants si besoin)
	}
	
	public String serialize(){
		// For an AI player this yields "true{#/#}" followed by the player info text.
		return isAI +  PARAM_SEPARATOR + playerInfo.serialize();
	}
	
	public boolean findBeloteAndRe(int trump){
		return cardHand.findBeloteAndRe(trump);
	}

	/**
	 * Returns true only when CouincheCommon lets this seat coinche and the given announce equals
	 * the board's last announce. In that case it marks the announce as coinched by this seat if no
	 * one has yet (coincheur -1), or as over-coinched otherwise, then switches the phase to
	 * COUINCHED_STATE. Any other case changes nothing and returns false.
	 */
	public boolean playerCouinche(Announce announce) {
		if(CoincheResources.getCoincheResources().couincheCommon.canCoinche(position)){
			Announce lastAnnounce = CoincheResources.getCoincheResources().couincheCommon.getAnnounceBoard().getlastAnnounce();
			if(lastAnnounce != null && announce.equals(lastAnnounce)){
				//Pas encore de coincheur : coinche, sinon surcoinche
				if(lastAnnounce.getCoincheur() == -1){
					Log.i(LOG_TAG, "playerCouinche() coinche");
					lastAnnounce.setCoinched(position);
				}else{
					Log.i(LOG_TAG, "playerCouinche() overcoinche");
					lastAnnounce.setOverCoinched(position);
				}
				CoincheResources.getCoincheResources().couincheCommon.changePhase(CouincheCommon.COUINCHED_STATE);
				return true;
			}
		}
		return false;
	}
	
	public void startPlaying(){
		state = STATE_NORMAL;
	}
	
	
	public void stopPlaying(){
		state = STATE_STOPPED;
		// notifyAll runs under this object's monitor so a thread blocked in a HumanPlayer wait
		// wakes and sees STATE_STOPPED.
		synchronized (this) {
			notifyAll();
		}
	}
	
	public boolean isPlaying(){
		return state != STATE_STOPPED;
	}
	
	
	public void leave(){
		//Ne rien faire ici
	}
	
	
	/**
	 * Squares are searched first, then runs, and all go into one list owned by this seat; a hand
	 * with no match gives an empty list.
	 */
	public CheatAnnounceList findCheatAnnounces(){
		CheatAnnounceList cheatAnnounceList = new CheatAnnounceList(position);
		CardHandInfo cardHandInfo = new CardHandInfo(cardHand);
		for(int i=0; i< CheatAnnounce.CARD_ORDER.length; i++){
			
			//Recherche des carré
			List<CoincheCard> cardList = new ArrayList<CoincheCard>();
			// Colors are tried in Card.COLORS order and the scan stops at the first missing one,
			// so a square is recorded only when four colors in a row hold this rank.
			for(int color : Card.COLORS){
				if(cardHandInfo.hasCard(color, CheatAnnounce.CARD_ORDER[i])){
					cardList.add(new CoincheCard(color, CheatAnnounce.CARD_ORDER[i]));
				}else{
					break;
				}
			}
			if(cardList.size() == 4){
				CheatAnnounce cheatAnnounce = new CheatAnnounce(cardList, CheatAnnounce.SQUARE);
				cheatAnnounceList.add(cheatAnnounce);
			}
		}
		
		//recherche des suites
		for(int color : Card.COLORS){
			List<CoincheCard> cardList = new ArrayList<CoincheCard>();
			// Walks ranks in CARD_ORDER order, and a run of three or more consecutive ranks is
			// recorded when the next rank is missing. Example: holding the ranks at positions 2, 3
			// and 4 but not 5 records a run of three when position 5 is reached.
			for(int i=0; i < CheatAnnounce.CARD_ORDER.length; i++){
				if(cardHandInfo.hasCard(color, CheatAnnounce.CARD_ORDER[i])){
					cardList.add(new CoincheCard(color, CheatAnnounce.CARD_ORDER[i]));
				}else{
					//Regarder quelle suite on a trouvé
					if(cardList.size() >=3){
						CheatAnnounce cheatAnnounce = new CheatAnnounce(cardList, CheatAnnounce.CONTINUATION);
						cheatAnnounceList.add(cheatAnnounce);
						// A fresh list is started here, so the list given to the announce is never
						// cleared; the clear below only reuses a list that was not handed out.
						cardList = new ArrayList<CoincheCard>();
					}else{
						cardList.clear();
					}
				}
			}
			//Vérifier si la suite termine la ligne
			if(cardList.size() >=3){
				CheatAnnounce cheatAnnounce = new CheatAnnounce(cardList, CheatAnnounce.CONTINUATION);
				cheatAnnounceList.add(cheatAnnounce);
			}
			
		}
		
		
		return cheatAnnounceList;
	}
}
