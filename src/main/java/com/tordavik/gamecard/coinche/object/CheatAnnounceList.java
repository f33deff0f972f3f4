/*
 * Holds the cheat announces made by one player, sums their points and joins their display texts.
 * It converts itself to and from a string made of the player number followed by each announce's
 * serialized form, in order.
 */
package com.tordavik.gamecard.coinche.object;

import android.content.Context;

import com.tordavik.gamecard.coinche.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class CheatAnnounceList {

    /**
     * This separator must differ from the board's, since these strings are nested inside a board
     * string.
     */
    public static final String PARAM_SEPARATOR = "{#__#}";

    private List<CheatAnnounce> cheatAnnounces = new ArrayList<>();
    private int player;

    public CheatAnnounceList(int player) {
        this.player = player;
    }

    public void add(CheatAnnounce announce) {
        cheatAnnounces.add(announce);
    }

    public int size() {
        return cheatAnnounces.size();
    }

    public CheatAnnounce getCheatAnnounce(int i) {
        return cheatAnnounces.get(i);
    }

    public int getPlayer() {
        return player;
    }

    /**
     * A plain sum of each announce's points; an empty list gives 0.
     */
    public int getPoints() {
        int points = 0;
        for(CheatAnnounce announce : cheatAnnounces) {
            points += announce.getPoints();
        }
        return points;
    }

    /**
     * The texts are joined with one newline between them and none at the end, and an empty list
     * yields an empty string.
     */
    public String getDrawingText(Context context, int announceTrump) {
        String text = "";
        for(CheatAnnounce announce : cheatAnnounces) {
            if(text.length() > 0)
                text += "\n";
            text += announce.getDrawingText(context, announceTrump);
        }
        return text;
    }

    public String serialize() {
        String s = player + "";
        for(CheatAnnounce announce : cheatAnnounces) {
            s += PARAM_SEPARATOR + announce.serialize();
        }
        return s;
    }

    /**
     * Announces whose deserialize returns null are dropped. A player part that is not a number
     * makes parseInt throw NumberFormatException.
     */
    public static CheatAnnounceList deserialize(String s) {
        String[] tab = Tools.split(s, PARAM_SEPARATOR);
        if(tab.length >= 1) {
            CheatAnnounceList announceList = new CheatAnnounceList(Integer.parseInt(tab[0]));
            for(int i = 1; i < tab.length; i++) {
                CheatAnnounce announce = CheatAnnounce.deserialize(tab[i]);
                if(announce != null) announceList.add(announce);
            }
            return announceList;
        }
        return null;
    }

    @Override
    public String toString() {
        // Returns the serialized form, so logging shows exactly what deserialize reads.
        return serialize();
    }
}
