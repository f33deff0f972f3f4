/*
 * Gives each card its point value and its strength rank under the current trump setting, and
 * decides which of two cards wins a trick. The lookup tables are indexed by card type, and types 1
 * to 5 hold CARD_NOT_USED. A lower rank means a stronger card, and isBiggerThan relies on getRank
 * to compare cards of the same color.
 */
package com.tordavik.gamecard.coinche.object;

import com.tordavik.gamecard.common.object.Card;

public class CoincheCard extends Card {

    public static final int CARD_NOT_USED = -1;

    /**
     * Lists the card types the lookup tables define; every other type maps to CARD_NOT_USED.
     */
    public static final int[] CARD_NAME_USED = new int[] {0, 6, 7, 8, 9, 10, 11, 12};

    public static final int[] COLOR_USED = new int[] {0, 1, 2, 3};

    /**
     * Each table has 13 entries indexed by getType(), so a type outside 0 to 12 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] CARD_VALUE_NON_TRUMP =         new int[]{11, CARD_NOT_USED, CARD_NOT_USED, CARD_NOT_USED,  CARD_NOT_USED, CARD_NOT_USED, 0,  0,  0,  10,  2,  3,  4};
    private static final int[] CARD_VALUE_WITHOUT_TRUMP =     new int[] {19, CARD_NOT_USED, CARD_NOT_USED, CARD_NOT_USED, CARD_NOT_USED, CARD_NOT_USED, 0,  0,  0,  10,  2,  3,  4};
    private static final int[] CARD_VALUE_TRUMP =             new int[]{11, CARD_NOT_USED, CARD_NOT_USED, CARD_NOT_USED, CARD_NOT_USED, CARD_NOT_USED, 0,  0, 14,  10, 20,  3,  4};

    /**
     * Rank 1 is the strongest card of its color and rank 8 the weakest.
     */
    private static final int[] CARD_RANK_NON_TRUMP =          new int[]{ 1, CARD_NOT_USED, CARD_NOT_USED, CARD_NOT_USED, CARD_NOT_USED, CARD_NOT_USED, 8,  7, 6,   2,  5,  4,  3};
    private static final int[] CARD_RANK_TRUMP =              new int[]{ 3, CARD_NOT_USED, CARD_NOT_USED, CARD_NOT_USED, CARD_NOT_USED, CARD_NOT_USED, 8,  7, 2,   4,  1,  6,  5};

    public CoincheCard(Card card) {
        this(card.getColor(), card.getType());
    }

    public CoincheCard(int color, int type) {
        super(color, type);
    }

    // trump 4 = all trump, trump 5 = no trump
    public int getValue(int trump) {
        // The trump column applies when every color is trump or when this card's color is the
        // trump color; for type 10 that gives 20 points instead of 2.
        if (trump == Announce.ALL_TRUMP || trump == getColor()) {
            return CARD_VALUE_TRUMP[getType()];
        }
        // trump = NO TRUMP
        else if (trump == Announce.WITHOUT_TRUMP) {
            return CARD_VALUE_WITHOUT_TRUMP[getType()];
        }
        else {
            return CARD_VALUE_NON_TRUMP[getType()];
        }
    }

    public int getRank(int trump) {
        // There is no separate no-trump rank table, so without trump the non-trump order applies.
        if (trump == Announce.ALL_TRUMP || trump == getColor()) {
            return CARD_RANK_TRUMP[getType()];
        }
        else {
            return CARD_RANK_NON_TRUMP[getType()];
        }
    }

    // leadCard is the first card of the trick, or null
    public boolean isBiggerThan(CoincheCard card, CoincheCard leadCard, int trump) {
        // For cards of the same color, under trump a rank 1 card beats a rank 3 card, because the
        // lower rank wins.
        if (getColor() == card.getColor()) {
            return getRank(trump) < card.getRank(trump);
        }
        // For cards of different colors with a trump color in play, a trump card beats any card
        // that is not trump.
        if (trump != Announce.WITHOUT_TRUMP) {
            if (trump == getColor()) return true;
            if (trump == card.getColor()) return false;
        }
        // When neither card is trump, this card wins only if it follows the lead color; with no
        // lead card it counts as bigger.
        if (leadCard != null) {
            return leadCard.getColor() == getColor();
        }
        return true;
    }

    public static CoincheCard deserialize(String cardString) {
        Card card = Card.deserialize(cardString);
        return card != null ? new CoincheCard(card) : null;
    }
}
