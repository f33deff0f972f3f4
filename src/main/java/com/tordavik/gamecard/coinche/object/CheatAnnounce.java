/*
 * A declared card combination, a sequence or a four of a kind, whose points the constructor sets
 * from the card count or the first card's type. isBetter ranks two declarations by type, then
 * points, then the last card's CARD_RANK entry, then trump color; getDrawingText builds a
 * localized label. serialize writes points, type and cards, and deserialize rebuilds the
 * combination then restores the stored points over the computed ones.
 */
package com.tordavik.gamecard.coinche.object;

import android.content.Context;

import com.tordavik.gamecard.coinche.tools.Tools;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.object.Card;

import java.util.ArrayList;
import java.util.List;

public class CheatAnnounce {

	public static final String PARAM_SEPARATOR = "{#//#}";
	
	/**
	 * SQUARE is greater, so in isBetter any square beats any sequence whatever its points.
	 */
	public static final int CONTINUATION = 0;
	public static final int SQUARE = 1;
	
	public static final int QUARTE_POINTS = 50;
	public static final int TIERCE_POINTS = 20;
	public static final int QUINTE_POINTS = 100;
	public static final int BELOTE_REBELOTE_POINTS = 20;
	
	public static final int SMALL_SQUARE_POINTS = 100;
	public static final int NICE_SQUARE_POINTS = 150;
	public static final int JACK_SQUARE_POINTS = 200;
	
	private List<CoincheCard> cards;
	private int points;
	private int type;
	
	public CheatAnnounce(List<CoincheCard> cards, int type){
		this.cards = cards;
		this.type = type;
		// Sequences of any length other than 3, 4 or 5 keep points at 0.
		if (type == CONTINUATION){
			if (cards.size() == 3){
				points = TIERCE_POINTS;
			} else if (cards.size() == 4){
				points = QUARTE_POINTS;
			} else if (cards.size() == 5){
				points = QUINTE_POINTS;
			}
		} else if (type == SQUARE){
			// Square points come from the first card's type: jack 200, nine 150, eight or seven 0,
			// any other 100.
			if (cards.get(0).getType() == Card.JACK){
				points = JACK_SQUARE_POINTS;
			} else if (cards.get(0).getType() == Card.NINE){
				points = NICE_SQUARE_POINTS;
			} else if (cards.get(0).getType() == Card.EIGHT || cards.get(0).getType() == Card.SEVEN){
				points = 0;
			} else {
				points = SMALL_SQUARE_POINTS;
			}
		}
	}
	
	public List<CoincheCard> getCards() {
		return cards;
	}
	public void setCards(List<CoincheCard> cards) {
		this.cards = cards;
	}
	public int getPoints() {
		return points;
	}
	public void setPoints(int points) {
		this.points = points;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	public int size(){
		return cards.size();
	}
	
	public CoincheCard getCard(int index){
		return cards.get(index);
	}
	
	public CoincheCard getLastCard(){
		return cards.get(cards.size()-1);
	}
	
	public String serialize(){
		// Points, then type, then each card, all joined by PARAM_SEPARATOR.
		String result = ""+points+PARAM_SEPARATOR+type;
		for (CoincheCard card : cards){
			result += PARAM_SEPARATOR+card.serialize();
		}
		return result;
	}
	
	public static final int[] CARD_ORDER = {6, 7, 8, 9, 10, 11, 12, 0};
	
	/**
	 * Indexed by card type; in isBetter a smaller entry marks the stronger last card.
	 */
	public static final int[] CARD_RANK = {1, -1, -1, -1, -1, -1, 8, 7, 6, 5, 4, 3, 2};
	
	/**
	 * 
	 * @param announce
	 * @param trump
	 * @return -1 if announce is better, 0 if equals, 1 if this announce is better or if announce is null
	 */
	public int isBetter(CheatAnnounce announce, int trump){
		if (announce == null){
			return 1;
		}
		// Type decides first, then points, so a higher-scoring declaration wins before card rank
		// is looked at.
		if (this.getType() < announce.getType()){
			return -1;
		} else if (this.getType() == announce.getType()){
			if (this.getPoints() < announce.getPoints()){
				return -1;
			} else if (this.getPoints() == announce.getPoints()){
				// Equal points: the last card with the smaller CARD_RANK entry wins.
				if (CARD_RANK[this.getLastCard().getType()] > CARD_RANK[announce.getLastCard().getType()]){
					return -1;
				} else if (CARD_RANK[this.getLastCard().getType()] == CARD_RANK[announce.getLastCard().getType()]){
					// Equal rank: a trump-colored last card wins, and if both are trump this side
					// returns 1; 0 only when neither is trump.
					if (this.getLastCard().getColor() == trump){
						return 1;
					} else if (announce.getLastCard().getColor() == trump){
						return -1;
					} else {
						return 0;
					}
				} else {
					return 1;
				}
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}
	
	public static int TIERCE_TEXT_ID = R.string.announce_tierce;
	public static int CINQUANTE_TEXT_ID = R.string.announce_cinquante;
	public static int CENT_TEXT_ID = R.string.announce_cent;
	public static int CARRE_TEXT_ID = R.string.announce_carre;
	public static int AS_TEXT_ID = R.string.announce_as;
	public static int KING_TEXT_ID = R.string.announce_king;
	public static int QUEEN_TEXT_ID = R.string.announce_queen;
	public static int JACK_TEXT_ID = R.string.announce_jack;
	public static int TRUMP_TEXT_ID = R.string.announce_trump;
	
	/**
	 * Builds the name by sequence length or square, adds the trump word when a sequence's first
	 * card has the trump color, then the last card's name in parentheses, falling back to
	 * Card.NAME_STRING for types below jack.
	 */
	public String getDrawingText(Context context, int trump){
		String result = "";
		if (this.type == CheatAnnounce.CONTINUATION){
			if (cards.size() == 3){
				result += context.getString(TIERCE_TEXT_ID);
			} else if (cards.size() == 4){
				result += context.getString(CINQUANTE_TEXT_ID);
			} else if (cards.size() == 5){
				result += context.getString(CENT_TEXT_ID);
			}
			if (cards.get(0).getColor() == trump){
				result = result + " " + context.getString(TRUMP_TEXT_ID);
			}
		} else if (this.type == CheatAnnounce.SQUARE){
			result += context.getString(CARRE_TEXT_ID);
		}
		
		CoincheCard lastCard = getLastCard();
		if (lastCard.getType() == Card.AS){
			result = result + "("+context.getString(AS_TEXT_ID)+")";
		} else if (lastCard.getType() == Card.KING){
			result = result + "("+context.getString(KING_TEXT_ID)+")";
		} else if (lastCard.getType() == Card.QUEEN){
			result = result + "("+context.getString(QUEEN_TEXT_ID)+")";
		} else if (lastCard.getType() == Card.JACK){
			result = result + "("+context.getString(JACK_TEXT_ID)+")";
		} else {
			result = result + "("+Card.NAME_STRING[lastCard.getType()]+")";
		}
		
		return result;
	}
	
	/**
	 * Cards that fail to parse are skipped, and the serialized points replace those the
	 * constructor computed from the remaining cards.
	 */
	public static CheatAnnounce deserialize(String serial){
		String[] splitted_serial = Tools.split(serial, PARAM_SEPARATOR);
		
		if (splitted_serial.length >= 1){
			int points = Integer.parseInt(splitted_serial[0]);
			int type = Integer.parseInt(splitted_serial[1]);
			List<CoincheCard> cards = new ArrayList<CoincheCard>();
			for (int i=2; i < splitted_serial.length; i++){
				CoincheCard card = CoincheCard.deserialize(splitted_serial[i]);
				if (card != null){
					cards.add(card);
				}
			}
			CheatAnnounce result = new CheatAnnounce(cards, type);
			result.setPoints(points);
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Prints isBetter for two three-card sequences with trump 0; both score 20 points, so
	 * CARD_RANK of their last cards and trump decide.
	 */
	public static void main(String[] args){
		List<CoincheCard> list1 = new ArrayList<CoincheCard>();
		list1.add(new CoincheCard(1, 7));
		list1.add(new CoincheCard(1, 8));
		list1.add(new CoincheCard(1, 9));
		CheatAnnounce announce1 = new CheatAnnounce(list1, CONTINUATION);
		
		List<CoincheCard> list2 = new ArrayList<CoincheCard>();
		list2.add(new CoincheCard(2, 6));
		list2.add(new CoincheCard(2, 7));
		list2.add(new CoincheCard(2, 8));
		CheatAnnounce announce2 = new CheatAnnounce(list2, CONTINUATION);
		
		System.out.println(announce1.isBetter(announce2, 0));
	}
	
}
