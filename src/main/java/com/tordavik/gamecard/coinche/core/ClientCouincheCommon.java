/*
 * Client-side game logic that reacts to server events by showing warnings and closing screens,
 * using the screens stored in the shared CoincheResources singleton. serverLeft and isKicked
 * choose which screen shows the toast based on which screens are currently open. createFakeHands
 * gives every other seat a placeholder hand of the reported size. serialize returns the saved game
 * from the configuration, and deserialize always refuses.
 */
package com.tordavik.gamecard.coinche.core;

import android.util.Log;

import com.tordavik.gamecard.coinche.ihm.CoincheIHM;
import com.tordavik.gamecard.coinche.ihm.PositionIHM;
import com.tordavik.gamecard.coinche.object.CoincheCardHand;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.CoinchePlayerList;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinchelite.R;

/**
 * Classe de la partie de Couinche Commune aux clients
 *
 */
public class ClientCouincheCommon extends CouincheCommon
{
    private static final String LOG_TAG = "ClientCouincheCommon";

    public ClientCouincheCommon(CoinchePlayerList pList, CoincheConfig config)
    {
        super(pList, config);
    }

    /**
     * Initialisation des cartes à annoncer
     */
    protected void initAnnounceCard()
    {
    }

    /**
     * Non supporté
     */
    @Override
    public boolean deserialize(String serializedData)
    {
        return false;
    }

    public void startGame()
    {
    }


    public void tryToReconnect()
    {
    }

    public void serverNotResponds(CoinchePlayer player)
    {
    }

    public void serverLeft()
    {
        Log.i(LOG_TAG, "serverLeft()");
        // The position screen is read once before branching, because it is used in both branches.
        PositionIHM positionIHM = CoincheResources.getCoincheResources().positionIHM;
        // When the game screen is open it shows the toast, then both screens back out, the game
        // screen first; otherwise the position screen shows the toast and backs out alone.
        if(CoincheResources.getCoincheResources().couincheIHM!=null)
        {
            CoincheIHM couincheIHM = CoincheResources.getCoincheResources().couincheIHM;
            couincheIHM.getWarningToastHandler().createToast(R.string.toast_server_left, true);
            couincheIHM.doBack();
            if (positionIHM != null)
                positionIHM.doBack();
        }
        else
        {
            if (positionIHM != null)
            {
                positionIHM.getWarningToastHandler().createToast(R.string.toast_server_left, true);
                positionIHM.doBack();
            }
        }
    }

    public void createFakeHands(int[] nbCardOnHands)
    {
        for (int i=0; i<nbCardOnHands.length; ++i)
        {
            // The main player's own hand is left as is. For example, with counts [8,7,8,8] and
            // main index 2, seats 0, 1 and 3 get fake hands of 8, 7 and 8 cards.
            if(i!=playerList.getMainPlayerIndex())
                this.playerList.getPlayer(i).setCardHand(CoincheCardHand.createFakeCardHand(nbCardOnHands[i]));
        }
    }

    @Override
    public void stopGame()
    {
        Log.i(LOG_TAG, "stopGame()");
        // Only the main player is notified, and this happens before the shared stop logic in the
        // parent runs.
        getMainPlayer().updateContent(6, 1);
        super.stopGame();
    }

    public void isKicked()
    {
        Log.i(LOG_TAG, "isKicked()");
        // With no game screen open, the position screen shows the toast.
        if(CoincheResources.getCoincheResources().couincheIHM!=null) {
            CoincheResources.getCoincheResources().couincheIHM.getWarningToastHandler().createToast(R.string.toast_client_kicked, true);
            CoincheResources.getCoincheResources().couincheIHM.doBack();
        } else if(CoincheResources.getCoincheResources().positionIHM!=null) {
            CoincheResources.getCoincheResources().positionIHM.getWarningToastHandler().createToast(R.string.toast_client_kicked, true);
        }
        // The position screen is finalized in both cases, including when the game screen was the
        // one that showed the toast.
        if(CoincheResources.getCoincheResources().positionIHM!=null) {
            CoincheResources.getCoincheResources().positionIHM.doFinalize();
        }
    }

    @Override
    public String serialize()
    {
        // The result comes from the configuration's saved game, not from this object's state.
        return CoincheConfig.getCoincheConfig().getSavedGame();
    }


}
