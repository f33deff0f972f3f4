package com.tordavik.gamecard.common.object;

import com.tordavik.gamecard.common.players.Player;

/**
 * Represents the player list and getter function
 */
public abstract class PlayerList {
    /**
     * Get the player for index
     * @param index the index of the player
     * @return the Player at index
     */
    public abstract Player getPlayer(int index);

    /**
     * Set the player for index
     * @param index set the player at index
     * @param player the player to set
     */
    public abstract void setPlayer(int index, Player player);

    /**
     * Get the main player
     * @return the main player (user)
     */
    public abstract Player getMainPlayer();
}
