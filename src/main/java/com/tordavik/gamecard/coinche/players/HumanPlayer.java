/*
 * Lets a person take a seat by turning each decision into a blocking wait. The game thread calls
 * announce, playCard or playCheatAnnounce, which switches the shared phase to the matching human
 * turn and waits on this object. Another thread hands in the choice through announcePlayed,
 * cardPlayed or cheatAnnouncePlayed, which store it and call notifyAll. Each wait lasts at most
 * MAX_WAITING_TIME; if the phase is still the human turn it is set back to the plain phase. The
 * caller's loop then waits again until a choice arrives, the player is stopped or, for announces,
 * a coinche happens.
 */
package com.tordavik.gamecard.coinche.players;

import android.util.Log;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.CheatAnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheCard;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.common.object.Card;

public class HumanPlayer extends CoinchePlayer{
	

	private static final String LOG_TAG = "HumanPlayer";
	
	/**
	 * Latest choices handed in by the callbacks. Each decision method sets its field to null
	 * first, and null means no answer yet.
	 */
	private Announce announce;
	private Card card;
	private CheatAnnounceList cheatAnnounces;
	
	
	protected HumanPlayer(CouincheCommon couinche, PlayerInfo playerInfo){
		this(playerInfo);
	}
	
	public HumanPlayer(PlayerInfo playerInfo) {
		super(playerInfo);
	}

	@Override
	public Announce announce() {
		announce = null;
		state = STATE_NORMAL;
		// Loops until an announce arrives, stopPlaying or playerHasCouinche; after a coinche or
		// stop the result is null unless an announce had already been handed in.
		do{
			waitUntilAnnouncePlayed();
		} while (state != STATE_STOPPED && state != STATE_COINCHED && announce == null);
		Log.i(LOG_TAG, "announce() announce=" + announce );
		return announce;
	}
	
	private void waitUntilAnnouncePlayed(){
		Log.i(LOG_TAG, "waitUntilAnnouncePlayed() phase=HUMAN_TURN_ANNOUNCE_STATE" );
		CoincheResources.getCoincheResources().couincheCommon.changePhase(CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE);
		synchronized (this) {
			try {
				// A move made before the wait is not waited for.
				if (state != STATE_STOPPED && state != STATE_COINCHED && announce == null)
					wait(MAX_WAITING_TIME);
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, e.toString());
			}
		}

		//Si au bout de 30 secondes, la phase est toujours la même, alors on passe la main
		if(CoincheResources.getCoincheResources().couincheCommon.getCurrentPhase() == CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE){
			// Reached whenever the phase still equals the human turn after the wait. The phase
			// goes back to ANNOUNCE_STATE, and the caller's next call switches it to the human
			// turn again.
			CoincheResources.getCoincheResources().couincheCommon.setCurrentPhase(CouincheCommon.ANNOUNCE_STATE);
			Log.i(LOG_TAG, "waitUntilAnnouncePlayed() phase=ANNOUNCE_STATE" );
		}else{
			Log.i(LOG_TAG, "waitUntilAnnouncePlayed() phase=" + CoincheResources.getCoincheResources().couincheCommon.getCurrentPhase() );
		}
			
	}

	@Override
	public void announcePlayed(Announce announce) {
		this.announce = announce;
		synchronized (this) {
			notifyAll();
		}	
	}
	
	@Override
	public void playerHasCouinche() {
		// Wakes the announce wait, and announce() then stops looping even though no announce was
		// given.
		state = STATE_COINCHED;
		synchronized (this) {
			notifyAll();
		}
	}



	//Ne jouer une carte que s'il y en a une de disponible
	@Override
	public CoincheCard playCard() {
		card = null;
		state = STATE_NORMAL;
		do{
			waitUntilCardPlayed();
		}while(state != STATE_STOPPED && card == null);
		
		// Only a stop can leave card null at this point.
		if(card == null){
			return null;
		}
		
		//Recherche de la carte en question
		int i=0;
		// Matches by reference, so the card passed to cardPlayed must be the same object held in
		// the hand.
		while(i < getNbCardMax() && getCard(i) != card){
			i++;
		}
		
		//Jouer la carte trouvée
	
		card = null;
		return playCard(i);
	}
	
	private void waitUntilCardPlayed(){
		
		Log.i(LOG_TAG, "waitUntilCardPlayed() phase=HUMAN_TURN_CARD_STATE" );
		CoincheResources.getCoincheResources().couincheCommon.changePhase(CouincheCommon.HUMAN_TURN_CARD_STATE);
		synchronized (this) {
			try {
				// A move made before the wait is not waited for.
				if (state != STATE_STOPPED && card == null)
					wait(MAX_WAITING_TIME);
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, e.toString());
			}
		}

		//Si au bout de 30 secondes, la phase est toujours la même, alors on passe la main
		if(CoincheResources.getCoincheResources().couincheCommon.getCurrentPhase() == CouincheCommon.HUMAN_TURN_CARD_STATE){
			CoincheResources.getCoincheResources().couincheCommon.setCurrentPhase(CouincheCommon.CARD_STATE);
			Log.i(LOG_TAG, "waitUntilCardPlayed() phase=CARD_STATE" );
		}else{
			Log.i(LOG_TAG, "waitUntilCardPlayed() phase=" + CoincheResources.getCoincheResources().couincheCommon.getCurrentPhase() );
		}
	}
	
	@Override
	public void cardPlayed(Card card) {
		this.card = card;
		synchronized (this) {
			notifyAll();
		}	
	}
	
	@Override
	public CheatAnnounceList playCheatAnnounce() {
		CheatAnnounceList cheatAnnounceList = findCheatAnnounces();
		Log.i(LOG_TAG, "playCheatAnnounce() cheatAnnounceList=" + cheatAnnounceList );
		// With nothing to announce the person is not asked, and an empty list for this seat is
		// returned at once.
		if(cheatAnnounceList.size() > 0){
			cheatAnnounces = null;
			state = STATE_NORMAL;
			do{
				waitUntilCheatAnnouncePlayed();
			}while(state != STATE_STOPPED && cheatAnnounces == null);
			
			if(cheatAnnounces != null){
				return cheatAnnounces;
			}else if(state == STATE_STOPPED){
				// A stop without an answer returns null, unlike the empty list returned when there
				// was nothing to announce.
				return null;
			}
		}
	
		return new CheatAnnounceList(position);
	}

	private void waitUntilCheatAnnouncePlayed(){
		Log.i(LOG_TAG, "waitUntilCheatAnnouncePlayed() phase=HUMAN_TURN_CHEAT_ANNOUNCE_STATE" );
		CoincheResources.getCoincheResources().couincheCommon.changePhase(CouincheCommon.HUMAN_TURN_CHEAT_ANNOUNCE_STATE);
		synchronized (this) {
			try {
				// A move made before the wait is not waited for.
				if (state != STATE_STOPPED && cheatAnnounces == null)
					wait(MAX_WAITING_TIME);
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, e.toString());
			}
		}

		// The shared game object is checked for null only here, after the wait and before its
		// phase is read.
		if(CoincheResources.getCoincheResources().couincheCommon != null){
		//Si au bout de 30 secondes, la phase est toujours la même, alors on passe la main
			if(CoincheResources.getCoincheResources().couincheCommon.getCurrentPhase() == CouincheCommon.HUMAN_TURN_CHEAT_ANNOUNCE_STATE){
				CoincheResources.getCoincheResources().couincheCommon.setCurrentPhase(CouincheCommon.CHEAT_ANNOUNCE_STATE);
				Log.i(LOG_TAG, "waitUntilCheatAnnouncePlayed() phase=CHEAT_ANNOUNCE_STATE" );
			}else{
				Log.i(LOG_TAG, "waitUntilCheatAnnouncePlayed() phase=" + CoincheResources.getCoincheResources().couincheCommon.getCurrentPhase() );
			}
		}
	}
	
	@Override
	public void cheatAnnouncePlayed(CheatAnnounceList cheatAnnounceList) {
		this.cheatAnnounces = cheatAnnounceList;
		synchronized (this) {
			notifyAll();
		}	
	}

	/**
	 * The whole string goes to PlayerInfo.deserialize with no AI flag split off, so isAI stays
	 * false. Unlike FakePlayer.deserialize, it always builds a player.
	 */
	public static HumanPlayer deserialize(String values){
		
		PlayerInfo playerInfo = PlayerInfo.deserialize(values);
		return new HumanPlayer(playerInfo);
	}
}
