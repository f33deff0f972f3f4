/*
 * Keeps one trick of four cards indexed by seat rather than by play order, along with the seat
 * that led and the seat whose turn is next. addCard stores each card at the current seat and
 * advances to the next seat modulo 4, and setWinner moves the turn to the winning seat. serialize
 * writes the starting seat, the current seat and the four seat slots, and deserialize restores
 * them.
 */
package com.tordavik.gamecard.coinche.object;

import com.tordavik.gamecard.coinche.tools.Tools;
import com.tordavik.gamecard.common.object.CardTrick;

public class CoincheCardTrick extends CardTrick {

    public static final String CARD_NULL = "null";

    public static final String PARAM_SEPARATOR = "{#/#}";

    private int startingPlayer;
    private int currentPlayerIndex;
    /**
     * Stays -1 until setWinner is called, and it is not part of the serialized string.
     */
    private int winner = -1;
    private CoincheCard[] cards;

    public CoincheCardTrick(int startingPlayer) {
        this.startingPlayer = startingPlayer;
        this.currentPlayerIndex = this.startingPlayer;
        cards = new CoincheCard[4];
    }

    public void addCard(CoincheCard card) {
        cards[currentPlayerIndex] = card;
        // With startingPlayer 3, the cards land in seats 3, 0, 1 and 2.
        currentPlayerIndex = (currentPlayerIndex + 1) % 4;
    }

    public CoincheCard getCard(int index) {
        return cards[index];
    }

    public CoincheCard getCurrentPartnerCard() {
        // Returns the card of the seat opposite the player about to play.
        return cards[(currentPlayerIndex + 2) % 4];
    }

    public CoincheCard getPartnerCard(int index) {
        return cards[(index + 2) % 4];
    }

    public int getFirstPlayer() {
        return startingPlayer;
    }

    public int getCurrentPlayer() {
        return currentPlayerIndex;
    }

    public CoincheCard getFirstPlayedCard() {
        return cards[startingPlayer];
    }

    public CoincheCard getLastPlayedCard() {
        // Returns the card of the seat just before the current one, so current seat 0 gives seat
        // 3. After setWinner, it refers to the seat before the winner.
        return cards[(currentPlayerIndex + 3) % 4];
    }

    public int countPoints(int trump) {
        int points = 0;
        for(int i = 0; i < 4; i++) {
            // Every seat must hold a card, since an empty seat throws NullPointerException.
            points += cards[i].getValue(trump);
        }
        return points;
    }

    public boolean isFull() {
        for(int i = 0; i < 4; i++) {
            if(cards[i] == null) return false;
        }
        return true;
    }

    public String serialize() {
        String res = startingPlayer + PARAM_SEPARATOR + currentPlayerIndex;
        for (CoincheCard card : cards) {
            if(card != null) {
                res += PARAM_SEPARATOR + card.serialize();
            } else {
                res += PARAM_SEPARATOR + CARD_NULL;
            }
        }

        return res;
    }

    public static CoincheCardTrick deserialize(String data) {
        String[] tab = Tools.split(data, PARAM_SEPARATOR);
        if(tab.length >= 2) {
            CoincheCardTrick trick = new CoincheCardTrick(Integer.parseInt(tab[0]));
            // Parts from the third onward fill seats 0 onward, and "null" parts leave the seat
            // empty.
            for(int i = 2; i < tab.length; i++) {
                if(!tab[i].equals(CARD_NULL)) {
                    CoincheCard card = CoincheCard.deserialize(tab[i]);
                    if(card != null) {
                        trick.cards[i - 2] =  card;
                    }
                }
            }
            // Set after the cards, because the constructor starts the current seat at the starting
            // seat.
            trick.currentPlayerIndex = Integer.parseInt(tab[1]);
            return trick;
        }
        return null;
    }

    public void setWinner(int winner) {
        currentPlayerIndex = winner;
        this.winner = winner;
    }

    public int getWinner() {
        return winner;
    }
}
