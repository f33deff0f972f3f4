/*
 * Records the cheat-announce lists made around a four-seat table in turn order, starting from the
 * seat in mustBegin, and works out whose turn is next and which list wins. Each added list is
 * taken to belong to the next seat, so a list's seat is derived from its index and mustBegin
 * rather than stored. serialize and deserialize turn the board into a string holding mustBegin
 * followed by each list's own serialized form.
 */
package com.tordavik.gamecard.coinche.object;

import com.tordavik.gamecard.coinche.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class CheatAnnounceBoard {

    /**
     * This separator differs from the one CheatAnnounceList uses inside each list, so splitting
     * the board string leaves every list's text whole.
     */
    public static final String PARAM_SEPARATOR = "{#-_#}";

    private List<CheatAnnounceList> announces = new ArrayList<>();
    /**
     * Seat (0 to 3) that announced first; the list at index i belongs to seat (mustBegin + i) % 4.
     */
    private int mustBegin;

    public CheatAnnounceBoard(int begin) {
        mustBegin = begin;
    }

    public void addAnnounce(CheatAnnounceList cheatAnnounce) {
        announces.add(cheatAnnounce);
    }

    public CheatAnnounceList getCheatAnnounceList(int i) {
        return announces.get(i);
    }

    /**
     * Places at most the last four lists into an array indexed by seat, and seats with no list
     * stay null. With mustBegin 2 and five lists, indexes 4, 3, 2 and 1 go to seats 2, 1, 0 and 3,
     * and list 0 is left out.
     */
    public CheatAnnounceList[] getCheatAnnounces() {
        CheatAnnounceList[] list = new CheatAnnounceList[4];
        for(int i = announces.size()-1; i >= 0 && i >= announces.size() - 4; i--) {
            list[(mustBegin + i) % 4] = announces.get(i);
        }
        return list;
    }

    public int size() {
        return announces.size();
    }

    public int getPlayerToPlay() {
        // With mustBegin 3 and two lists added, the next seat is (3 + 2) % 4 = 1.
        return (mustBegin + announces.size()) % 4;
    }

    /**
     * Returns the list with the highest summed points, or null when every list is empty. On a tie,
     * the later list wins only if isBetter says its best announce beats the current winner's;
     * otherwise the earlier list stays.
     */
    public CheatAnnounceList getBestCheatAnnounce(int cheatTrump) {
        CheatAnnounceList best = null;
        int pointsBest = 0;
        CheatAnnounce bestAnnounce = null;
        for(CheatAnnounceList announceList : announces) {
            // Empty lists are skipped and can never become the winner.
            if(announceList.size() == 0) continue;
            CheatAnnounce tempBestAnnounce = null;
            int points = 0;
            for (int i = 0; i < announceList.size(); i++) {
                CheatAnnounce announce = announceList.getCheatAnnounce(i);
                points += announce.getPoints();
                // tempBestAnnounce starts null, so the first comparison is against null, and
                // isBetter decides how that counts.
                if(announce.isBetter(tempBestAnnounce, cheatTrump) > 0) {
                    tempBestAnnounce = announce;
                }
            }
            // on equal points, the list holding the better announce wins
            if(best == null ||
                    (pointsBest < points ||
                            (pointsBest == points &&
                                    tempBestAnnounce.isBetter(bestAnnounce, cheatTrump) > 0))) {
                pointsBest = points;
                best = announceList;
                bestAnnounce = tempBestAnnounce;
            }
        }
        return best;
    }

    public String serialize() {
        String s = mustBegin + "";
        for(CheatAnnounceList announceList : announces) {
            s += PARAM_SEPARATOR + announceList.serialize();
        }
        return s;
    }

    public static CheatAnnounceBoard deserialize(String s) {
        String[] tab = Tools.split(s, PARAM_SEPARATOR);
        // The parsed board keeps only the lists whose deserialize gives non-null. A first part
        // that is not a number makes parseInt throw NumberFormatException.
        if(tab.length >= 1) {
            CheatAnnounceBoard board = new CheatAnnounceBoard(Integer.parseInt(tab[0]));
            for(int i = 1; i < tab.length; i++) {
                CheatAnnounceList announceList = CheatAnnounceList.deserialize(tab[i]);
                if(announceList != null) board.addAnnounce(announceList);
            }
            return board;
        }
        return null;
    }

    /**
     * Builds a board whose first turn holds one announce and whose second holds two, then prints
     * whether getBestCheatAnnounce picked the first list.
     */
    public static void main(String[] args) {

        CheatAnnounceBoard board = new CheatAnnounceBoard(0);
        CheatAnnounceList list = new CheatAnnounceList(0);
        List<CoincheCard> cards = new ArrayList<>();
        cards.add(new CoincheCard(1, 7));
        cards.add(new CoincheCard(1, 8));
        cards.add(new CoincheCard(1, 9));
        CheatAnnounce announce = new CheatAnnounce(cards, 0);
        cards = new ArrayList<>();
        cards.add(new CoincheCard(2, 6));
        cards.add(new CoincheCard(2, 7));
        cards.add(new CoincheCard(2, 8));
        CheatAnnounce announce1 =  new CheatAnnounce(cards, 0);
        list.add(announce);
        list.add(announce1);

        CheatAnnounceList list1 = new CheatAnnounceList(0);
        cards = new ArrayList<>();
        cards.add(new CoincheCard(0, 7));
        cards.add(new CoincheCard(0, 8));
        cards.add(new CoincheCard(0, 9));
        announce = new CheatAnnounce(cards, 0);
        list1.add(announce);

        board.addAnnounce(list1);
        board.addAnnounce(list);

        System.out.println(board.getBestCheatAnnounce(0) == list1);

    }
}
