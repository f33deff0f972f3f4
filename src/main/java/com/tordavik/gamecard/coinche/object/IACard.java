package com.tordavik.gamecard.coinche.object;

/**
 * This class represent a card for an IA.
 * It has a value.
 * The game choose which card can be played depending on this value.
 */
public class IACard extends CoincheCard {
	
	/** The Card's value */
	private int coef;

	/**
	 * Construct a new IA Card.
	 * For additionnal information, @see CoincheCard
	 */
	public IACard(CoincheCard card) {
		// The coefficient starts at 0; callers accumulate weights with addCoef.
		super(card.getColor(),card.getType());
	}
	
	
	/**
	 * Add some value to the Card's value
	 * @param p The value to add
	 */
	public void addCoef(int p){
		coef+=p;
	}
	
	/**
	 * Return the Card's value
	 * @return int, the Card's value
	 */
	public int getCoef() {
		return coef;
	}

}
