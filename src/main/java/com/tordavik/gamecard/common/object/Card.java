package com.tordavik.gamecard.common.object;

import android.graphics.Point;

import com.tordavik.gamecard.coinche.tools.Tools;

/**
 * Card representation
 */
public class Card {
    /**
     * Separates the color and the type in serialize. Heart King gives "3{#-#}12".
     */
    public static final String PARAM_SEPARATOR = "{#-#}";

    public static final int CLUB = 0;
    public static final int DIAMOND = 1;
    public static final int SPADE = 2;
    public static final int HEART = 3;
    public static final int[] COLORS = {
            CLUB, DIAMOND, SPADE, HEART};
    public static final String[] COLOR_STRING = {
            "Club", "Diamond", "Spade", "Heart"};

    /**
     * Indexed by type. TWO to SIX have empty names, so toString gives ":Spade" for them.
     */
    public static final String[] NAME_STRING = {
            "As", "", "", "", "", "",
            "7", "8", "9", "10", "Jack", "Queen", "King"
    };

    public static final int AS = 0;
    public static final int TWO = 1;
    public static final int THREE = 2;
    public static final int FOUR = 3;
    public static final int FIVE = 4;
    public static final int SIX = 5;
    public static final int SEVEN = 6;
    public static final int EIGHT = 7;
    public static final int NINE = 8;
    public static final int TEN = 9;
    public static final int JACK = 10;
    public static final int QUEEN = 11;
    public static final int KING = 12;
    /**
     * The index of each value matches its position here and in NAME_STRING.
     */
    public static final int[] TYPES = {AS, TWO, THREE, FOUR, FIVE, SIX, SEVEN,
            EIGHT, NINE, TEN, JACK, QUEEN, KING};

    // Color OF THE CARD
    private int color;
    // TYpe of the Card
    private int type;
    // Position to Maintain in hand
    private Point position;

    // For Move
    private Point cardFirstPosition;
    private Point cardSelectedPosition;

    /**
     * Constructor
     */
    public Card(int color, int type) {
        super();
        this.color = color;
        this.type = type;
    }

    /**
     * Return the color of the card
     */
    public int getColor() {
        return color;
    }

    /**
     * Set the color of the card
     *
     * @param color set the color
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * return the type of the card
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Set the type of the Card
     *
     * @param type set the type
     */
    public void setType(final int type) {
        this.type = type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Throws ArrayIndexOutOfBoundsException if type is outside 0..12 or color is outside 0..3.
        return NAME_STRING[type] + ":" + COLOR_STRING[color];
    }

    /**
     * @return position of the card
     */
    public Point getPosition() {
        return position;
    }

    /**
     * @param position set the position of the card
     */
    public void setPosition(Point position) {
        this.position = position;
    }

    /**
     * @return the first position of the card (before a move)
     */
    public Point getCardFirstPosition() {
        return cardFirstPosition;
    }

    /**
     * Set the first position of the card (before a move)
     *
     * @param cardFirstPosition set the value
     */
    public void setCardFirstPosition(Point cardFirstPosition) {
        this.cardFirstPosition = cardFirstPosition;
    }

    /**
     * @return the card start position for a move
     */
    public Point getCardSelectedPosition() {
        return cardSelectedPosition;
    }

    /**
     * Set the selection position of the card (start of move)
     *
     * @param cardSelectedPosition set the value
     */
    public void setCardSelectedPosition(Point cardSelectedPosition) {
        this.cardSelectedPosition = cardSelectedPosition;
    }

    /**
     * @return the picture name of the card
     */
    public String getPictureName() {
        int imagelocation;
        // Maps the color to the last digit of the picture name: CLUB 3, DIAMOND 4, SPADE 1, and
        // HEART or any other value 2.
        if (color == CLUB)
            imagelocation = 3;
        else if (color == DIAMOND)
            imagelocation = 4;
        else if (color == SPADE)
            imagelocation = 1;
        else
            imagelocation = 2;
        // Type plus one, then the color digit. Ace of clubs gives "card13" and King of hearts
        // gives "card132".
        return "card" + (type + 1) + imagelocation;
    }

    /**
     * Is that card equal to the other card ?
     *
     * @param card the other card
     * @return true is both are equals
     */
    public boolean equals(Card card) {
        // false if color are different
        return !(getColor() != card.getColor())
                && (getType() == card.getType());
    }

    /**
     * @return a representation of card to save a game for exemple
     */
    public String serialize() {
        return color + PARAM_SEPARATOR + type;
    }

    /**
     * @param cardString the string representation of card to construct the card
     * @return a card in function of the string
     */
    public static Card deserialize(String cardString) {
        Card card = null;
        String[] cardInfo = Tools.split(cardString, PARAM_SEPARATOR);
        // With fewer than two parts the result is null. Extra parts are ignored, and non-numeric
        // parts throw NumberFormatException. Values are not range-checked.
        if(cardInfo.length>=2) {
            int color = Integer.parseInt(cardInfo[0]);
            int type = Integer.parseInt(cardInfo[1]);
            card = new Card(color, type);
        }
        return card;
    }

}
