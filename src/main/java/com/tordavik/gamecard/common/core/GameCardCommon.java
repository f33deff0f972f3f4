package com.tordavik.gamecard.common.core;

import android.util.Log;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.common.object.Card;
import com.tordavik.gamecard.common.object.CardTrick;
import com.tordavik.gamecard.common.object.PlayerList;
import com.tordavik.gamecard.common.players.Player;

/**
 * Common part of card game (Have to implement for special game)
 */
public abstract class GameCardCommon implements Runnable {
    /**
     * CARD_STATE and HUMAN_TURN_CARD_STATE are values for currentPhase. The drawer compares the
     * phase with HUMAN_TURN_CARD_STATE to decide whether a dragged card keeps its own position.
     */
    private static final String LOG_TAG = "GameCardCommon";
    public static int CARD_STATE = 0;
    public static int HUMAN_TURN_CARD_STATE = 1;

    protected PlayerList playerList;

    protected Thread thread;

    protected int currentPhase;

    /**
     * Checked only after each doNextAction call returns, so setting it never interrupts an action
     * that is already running.
     */
    protected volatile boolean gameMustStop = false;

    /**
     * Constructor
     */
    public GameCardCommon(PlayerList playerList) {
        super();
        this.playerList = playerList;
    }

    /* ---------------------------------------------------------------- */
    /* playerList */
    /* ---------------------------------------------------------------- */
    public PlayerList getPlayerList() {
        return playerList;
    }

    public void setPlayerList(PlayerList playerList) {
        this.playerList = playerList;
    }

    public Player getMainPlayer() {
        return playerList.getMainPlayer();
    }

    /* ------------------------------------------------------------------- */
    /* Phase */
    /* ------------------------------------------------------------------- */
    /**
     * Get the current phase
     * @return the current phase
     */
    public int getCurrentPhase() {
        return currentPhase;
    }

    /**
     * Set the current phase
     * @param currentPhase set the current phase
     */
    public void setCurrentPhase(int currentPhase) {
        this.currentPhase = currentPhase;
    }

    /* ------------------------------------------------------------------- */
    /* Abstract methods to implements */
    /* ------------------------------------------------------------------- */
    /**
     * Do next action in the game
     * @return true if game must continue false otherwise
     */
    public abstract boolean doNextAction();

    public abstract boolean canPlay(Player player, Card card);

    public abstract void checkCardsInPacket();

    public abstract void createGameCard();

    public abstract void startHand();

    public abstract void cardPlayed(Card card);

    public abstract void shuffleCards();

    public abstract void distribute(int nb);

    public abstract void countPoints();

    public abstract CardTrick getCardBoard();

    /**
     * Stop the thread of the Game
     */
    public void stopGame() {
        // Only the flag stops the loop. Clearing the field does not touch a thread that is already
        // running.
        gameMustStop = true;
        thread = null;
    }

    public void startGame() {
        gameMustStop = false;
    }

    public void run() {
        try {
            // Continue until track is finish
            while (doNextAction() && !gameMustStop) {
                // Refresh the ihm
                if (CoincheResources.getCoincheResources().cardGameDrawer != null) {
                    CoincheResources.getCoincheResources().cardGameDrawer.askForRefresh();
                }
            }
            // Reached only on normal exit. After an exception the field keeps its value.
            thread = null;
        } catch (Exception e) {
            // Any exception ends the loop for good and is handed to ExceptionManager instead of
            // propagating.
            Log.e(LOG_TAG, e.toString());
            ExceptionManager.getExceptionManager().addException(e);
        }
    }
}
