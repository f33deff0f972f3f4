/*
 * Holds one player's hand as a fixed array of eight slots in which null marks an empty slot, so
 * card positions stay stable as cards are removed. Cards are placed with addCard or setCard and
 * taken out with removeCard, and sortHand returns a reordered copy for a given trump. serialize
 * always writes all eight slots, with "null" for the empty ones, and deserialize reads them back
 * into the same positions.
 */
package com.tordavik.gamecard.coinche.object;

import com.tordavik.gamecard.coinche.tools.Tools;
import com.tordavik.gamecard.common.object.Card;

import java.util.ArrayList;
import java.util.List;

public class CoincheCardHand {

    public static final String PARAM_SEPARATOR = "{#/#}";
    public static final String CARD_NULL = "null";

    public static final int NB_PLAYER_CARD = 8;

    private CoincheCard[] cardList;

    public CoincheCardHand() {
        cardList = new CoincheCard[NB_PLAYER_CARD];
    }

    /**
     * Copies the slot array, so the new hand can change its slots independently, while both hands
     * share the same card objects.
     */
    public CoincheCardHand(CoincheCardHand coincheCardHand) {
        this();
        for (int i = 0; i < cardList.length; i++) {
            cardList[i] = coincheCardHand.cardList[i];
        }
    }

    public CoincheCard getCard(int i) {
        return cardList[i];
    }

    public void setCard(int i, CoincheCard card) {
        cardList[i] = card;
    }

    public CoincheCard removeCard(int i) {
        CoincheCard card = cardList[i];
        // The slot is left null rather than shifted, so the indexes of the other cards do not
        // change.
        cardList[i] = null;
        return card;
    }

    public int getNbCardMax() {
        return NB_PLAYER_CARD;
    }

    /**
     * Fills the lowest-numbered empty slot and returns its index, or returns -1 when all eight
     * slots hold a card.
     */
    public int addCard(CoincheCard card) {
        for(int i = 0; i < cardList.length; i++) {
            if(cardList[i] == null) {
                cardList[i] = card;
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a new hand sorted by color ascending, then inside a color from weakest to strongest,
     * with the empty slots moved to the end. This hand is left unchanged. StrongIAPlayer plays the
     * first of its cards that score the same, so this order makes it play the weakest of them.
     */
    public CoincheCardHand sortHand(int trump) {
        List<CoincheCard> list = new ArrayList<>();
        int i;
        for (CoincheCard card : cardList) {
            if (card == null) continue;
            // Recherche de la position d'insertion

            for (i = 0; i < list.size() && card.getColor() > list.get(i).getColor(); i++);

            // Then moves past same-color cards that this card beats. With cards of rank 3 and rank
            // 1 already placed, a rank 2 card goes between them.
            for (;
                    i < list.size() &&
                            card.getColor() == list.get(i).getColor() &&
                            card.isBiggerThan(list.get(i), null, trump);
                    i++)
            ;
            // insertion de la carte
            list.add(i, card);
        }
        // The sorted cards fill the first slots and the rest stay null, even if the source hand
        // had gaps.
        CoincheCard[] cards = new CoincheCard[NB_PLAYER_CARD];
        i = 0;
        for (CoincheCard sortedCard : list) {
            cards[i] = sortedCard;
            i++;
        }

        CoincheCardHand hand = new CoincheCardHand();
        hand.cardList = cards;
        return hand;
    }

    public int getNbRemainingCard() {
        int nbCard = 0;
        for (CoincheCard card : cardList) {
            if(card != null) nbCard++;
        }
        return nbCard;
    }

    public String serialize() {
        String res = "";
        // Eight parts joined by seven separators.
        for (int i = 0; i < cardList.length; i++) {
            if (cardList[i] != null) {
                res += cardList[i].serialize();
            } else {
                res += CARD_NULL;
            }
            if (i < cardList.length - 1) res += PARAM_SEPARATOR;
        }
        return res;
    }

    public static CoincheCardHand deserialize(String data) {
        String[] tab = Tools.split(data, PARAM_SEPARATOR);
        // Fewer than eight parts yields null, and parts after the eighth are ignored.
        if(tab.length >= NB_PLAYER_CARD) {
            CoincheCardHand hand = new CoincheCardHand();
            for (int i = 0; i < NB_PLAYER_CARD; i++) {
                CoincheCard card = tab[i].equals(CARD_NULL) ? null : CoincheCard.deserialize(tab[i]);
                hand.setCard(i, card);
            }
            return hand;
        }
        return null;
    }

    /**
     * Returns true only when a king and a queen of the trump color are both in the hand; a trump
     * value that matches no card color gives false.
     */
    public boolean findBeloteAndRe(int trump) {
        boolean king = false;
        boolean queen = false;
        for(CoincheCard card : cardList) {
            if(card == null) continue;
            if(card.getColor() == trump && card.getType() == Card.KING) {
                king = true;
            } else if(card.getColor() == trump && card.getType() == Card.QUEEN) {
                queen = true;
            }
        }
        return king && queen;
    }

    /**
     * Fills the first nbCard slots, each with a new card of color 0 and type 0. An nbCard above
     * eight throws ArrayIndexOutOfBoundsException.
     */
    public static CoincheCardHand createFakeCardHand(int nbCard) {
        CoincheCardHand hand = new CoincheCardHand();
        for(int i = 0; i < nbCard; i++) {
            hand.cardList[i] = new CoincheCard(0, 0);
        }
        return hand;
    }
}
