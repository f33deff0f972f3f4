/*
 * Models a seat whose hand is filled by createFakeCardHand with NB_PLAYER_CARD cards, whose
 * decision methods all return null and whose move callbacks do nothing.
 */
package com.tordavik.gamecard.coinche.players;

import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.CheatAnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheCard;
import com.tordavik.gamecard.coinche.object.CoincheCardHand;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinche.tools.Tools;
import com.tordavik.gamecard.common.object.Card;

public class FakePlayer extends CoinchePlayer{
	
	public FakePlayer(PlayerInfo playerInfo) {
		super(playerInfo);
		cardHand = CoincheCardHand.createFakeCardHand(CoincheCardHand.NB_PLAYER_CARD);
	}
	
	/**
	 * Reads the format written by CoinchePlayer.serialize: the first part is the AI flag, true
	 * only for "true" in any case, and the second is the player info. Extra parts are ignored.
	 * Returns null when fewer than two parts are found or the player info cannot be read.
	 */
	public static FakePlayer deserialize(String params){
		String[] values = Tools.split(params, PARAM_SEPARATOR);
		FakePlayer currentPlayer = null;
		if(values.length >= 2){
			boolean isAI = Boolean.parseBoolean(values[0]);
			PlayerInfo playerInfo = PlayerInfo.deserialize(values[1]);
			if(playerInfo != null){
				currentPlayer = new FakePlayer(playerInfo);
				currentPlayer.setAI(isAI);
			}
		}
		
		return currentPlayer;
		
	}

	@Override
	public CheatAnnounceList playCheatAnnounce() {
		//rien à faire ici
		return null;
	}

	@Override
	public void cheatAnnouncePlayed(CheatAnnounceList cheatAnnounceList) {
		//rien à faire ici
	}

	@Override
	public void cardPlayed(Card card) {
		//On ne fait rien
	}
	
	@Override
	public Announce announce() {
		// Rien à faire ici
		return null;
	}

	@Override
	public void announcePlayed(Announce announce) {
		// Ne rien faire
	}
	
	@Override
	public CoincheCard playCard() {
		// Rien à faire ici
		return null;
	}
}
