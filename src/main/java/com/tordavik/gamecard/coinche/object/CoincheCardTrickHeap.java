/*
 * Stores tricks in the order they are added and sums their card points under a given trump;
 * counting needs every trick to be full, because an empty seat throws.
 */
package com.tordavik.gamecard.coinche.object;

import java.util.ArrayList;
import java.util.List;

public class CoincheCardTrickHeap {

    public static int NB_MAX_HEAP = 8;

    private List<CoincheCardTrick> cardTricks = new ArrayList<>();

    public CoincheCardTrickHeap() {

    }

    public CoincheCardTrick getCardTrick(int i) {
        return cardTricks.get(i);
    }


    public int size() {
        return cardTricks.size();
    }

    public int countPoints(int trump) {
        int points = 0;
        for(int i = 0; i < cardTricks.size(); i++) {
            points += cardTricks.get(i).countPoints(trump);
        }
        return points;
    }

    public void addCardTrick(CoincheCardTrick trick) {
        cardTricks.add(trick);
    }
}
