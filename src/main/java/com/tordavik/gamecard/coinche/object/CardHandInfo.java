/*
 * Summarizes a hand as a presence grid indexed by color and type plus a card count per color, both
 * filled once from the hand's non-null slots; nbCards holds four counts, indexed by color.
 */
package com.tordavik.gamecard.coinche.object;

import com.tordavik.gamecard.common.object.Card;

public class CardHandInfo {
	
	private boolean[][] hasCard;
	private int[] nbCards;
	
	public CardHandInfo(){
		hasCard = new boolean[Card.COLORS.length][Card.TYPES.length];
		nbCards = new int[4];
	}
	
	public CardHandInfo(CoincheCardHand hand){
		this();
		for (int i=0; i < hand.getNbCardMax(); i++){
			CoincheCard card = hand.getCard(i);
			if (card != null){
				hasCard[card.getColor()][card.getType()] = true;
				nbCards[card.getColor()] += 1;
			}
		}
	}
	
	public boolean hasCard(int color, int type){
		return hasCard[color][type];
	}
	
	public int getNbCard(int color){
		return nbCards[color];
	}
	
	
	

}
