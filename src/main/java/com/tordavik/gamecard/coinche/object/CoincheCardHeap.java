/*
 * Models an ordered pile of cards in which index 0 is the top, and removeFirstCard deals from that
 * end. The pile can be shuffled and cut, and cards can be gathered back from tricks, trick heaps
 * or players' hands. checkDuplicates repairs the pile against a reference list so that each listed
 * card appears in it. serialize and deserialize map the pile to and from a string of cards joined
 * by a separator.
 */
package com.tordavik.gamecard.coinche.object;

import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CoincheCardHeap {

    // Param to serialize the object
    public static final String PARAM_SEPARATOR = "{#/#}";

    /**
     * This field is package-private, and shuffleCards and cut replace it with a new list, so a
     * reference to the old list held elsewhere goes stale after those calls.
     */
    List<CoincheCard> cardList;

    public CoincheCardHeap() {
        cardList = new ArrayList<>();
    }

    public void addCard(CoincheCard card) {
        cardList.add(card);
    }

    public void addCard(int i, CoincheCard card) {
        cardList.add(i, card);
    }

    public CoincheCard removeFirstCard() {
        // Returns null on an empty heap, unlike getFirstCard, which throws there.
        return cardList.size() > 0 ? cardList.remove(0) : null;
    }

    public CoincheCard getFirstCard() {
        return cardList.get(0);
    }

    public CoincheCard removeCard(int i) {
        return cardList.remove(i);
    }

    public CoincheCard getCard(int i) {
        return cardList.get(i);
    }

    public int size() {
        return cardList.size();
    }

    public void shuffleCards() {
        List<CoincheCard> newList = new ArrayList<>();
        Random random = new Random();

        while (cardList.size() > 0) {
            // nextFloat is below 1, so the index stays within the list. Each pass moves one random
            // card to the new list until the old list is empty.
            int i = (int)(random.nextFloat() * cardList.size());
            newList.add(cardList.remove(i));
        }
        cardList = newList;
    }

    /**
     * Rotates the heap so the card at index becomes the top: with ten cards and index 3, the order
     * becomes cards 3 to 9, then 0 to 2. On a non-empty heap, an index outside 0 to size-1 throws.
     */
    public void cut(int index) {
        List<CoincheCard> newList = new ArrayList<>();
        int i = index;

        while(cardList.size() > newList.size()) {
            newList.add(cardList.get(i));
            i++;
            i %= cardList.size();
        }

        cardList = newList;
    }

    public void add(CoincheCardHeap cardHeap) {
        for(int i = 0; i < cardHeap.size(); i++) {
            addCard(cardHeap.getCard(i));
        }
    }

    public void add(CoincheCard[] cards) {
        for (int i = 0; i < cards.length; i++) {
            addCard(cards[i]);
        }
    }

    public void add(List<CoincheCard> cards) {
        for(int i = 0; i < cards.size(); i++) {
            addCard(cards.get(i));
        }
    }

    public void add(CoincheCardTrick trick) {
        // Adds the four cards in seat order 0 to 3, not in play order, and an empty seat adds
        // null.
        for(int i = 0; i < 4; i++) {
            addCard(trick.getCard(i));
        }
    }

    public void add(CoincheCardTrickHeap trickHeap) {
        for(int i = 0; i < trickHeap.size(); i++) {
            CoincheCardTrick trick = trickHeap.getCardTrick(i);
            add(trick);
        }
    }

    public void add(CoinchePlayer player) {
        // Empty hand slots are skipped, so only the cards actually held are added.
        for(int i = 0; i < player.getNbCardMax(); i++) {
            if(player.getCard(i) == null) continue;
            addCard(player.getCard(i));
        }
    }

    public String serialize() {
        String res = "";

        // Puts the separator between cards, and an empty heap gives an empty string.
        if (cardList.size() > 0) {
            res = cardList.get(0).serialize();
            for(int i = 1; i < cardList.size(); i++) {
                res += PARAM_SEPARATOR + cardList.get(i).serialize();
            }
        }
        return res;
    }

    public void checkDuplicates(List<CoincheCard> cards) {
        List<CoincheCard> missingCards = new ArrayList<>();

        // First pass: every reference card with no equal card in the heap is queued as missing.
        for(int i = 0; i < cards.size(); i++) {
            CoincheCard card = cards.get(i);
            // Compared by color and type, since a resumed game holds other objects for the same cards.
            boolean found = false;
            for (CoincheCard heapCard : cardList) {
                found |= heapCard != null && heapCard.equals(card);
            }
            if(!found) {
                missingCards.add(card);
            }
        }

        // The second pass runs from the end. For each card, earlier equal cards are overwritten
        // with the next missing card or, when none remain, removed, so the last copy is the one
        // kept.
        for(int i = cardList.size() - 1; i >= 0; i--) {
            CoincheCard currentCard = cardList.get(i);
            for(int j = i - 1; j >= 0; j--) {
                CoincheCard card2 = cardList.get(j);
                if(currentCard.equals(card2)) {
                    if(missingCards.size() > 0) {
                        cardList.set(j, missingCards.remove(0));
                    } else {
                        cardList.remove(j);
                    }
                }
            }
        }

        // add remaining object
        for(CoincheCard card : missingCards) {
            // Missing cards that were not used to replace duplicates go to the bottom of the heap.
            cardList.add(card);
        }
    }

    public static CoincheCardHeap deserialize(String data) {
        CoincheCardHeap heap = new CoincheCardHeap();
        // An empty string gives an empty heap, and a card part that fails to parse is added as
        // null.
        if (data.length() > 0) {
            String[] tab = Tools.split(data, PARAM_SEPARATOR);
            for (String cardString : tab) {
                heap.addCard(CoincheCard.deserialize(cardString));
            }
        }
        return heap;
    }

}
