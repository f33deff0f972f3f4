package com.tordavik.gamecard.common.players;

import com.tordavik.gamecard.common.object.Card;

/**
 * Represent a common player for Coinche
 */
public abstract class Player {

    /**
     * Constructor
     */
    public Player() {
        // getCard is read for indexes 0 to getNbCardMax()-1, and the drawer allows null entries
        // for empty slots.
        super();
    }

    /**
     * Add a card to the player
     * @param card the card to add
     */
    public abstract void addCard(Card card);

    /**
     * Test if player can play a card
     * @param card the card to play
     * @return true if player can play, false otherwise
     */
    public abstract boolean canPlay(Card card);

    /**
     * Play a card
     * @param currentPlayerPlayIndex if you want to play a specific card index
     * @return the <code>Card</code> the player play
     */
    protected abstract Card playCard(int currentPlayerPlayIndex);

    /**
     * Play a card
     * @return the <code>Card</code> the player play
     */
    public abstract Card playCard();

    /**
     *
     * @return the max number card
     */
    public abstract int getNbCardMax();

    /**
     *
     * @param i the index of the card
     * @return the card at index
     */
    public abstract Card getCard(int i);
}
