/*
 * Server-side game logic. startGame launches the game thread only once, after optionally sending a
 * message and building and shuffling the deck, and later calls only ask the drawer to refresh.
 * stopGame updates content for all players before the shared stop logic runs. Unresponsive players
 * are reported to the game screen when it is open. A lost server connection closes screens the
 * same way the client's serverLeft does. serialize returns the configuration's saved game, and
 * deserialize is not supported.
 */
package com.tordavik.gamecard.coinche.core;

import android.util.Log;

import com.tordavik.gamecard.coinche.ihm.CoincheIHM;
import com.tordavik.gamecard.coinche.ihm.PositionIHM;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.CoinchePlayerList;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinchelite.R;

/**
 * Classe de la partie de Couinche Commune aux serveurs
 *
 */
public class ServerCouincheCommon extends CouincheCommon
{
    private static final String LOG_TAG = "ServerCouincheCommon";

    public ServerCouincheCommon(CoinchePlayerList pList, CoincheConfig config)
    {
        super(pList, config);
    }

    /**
     * Lance la partie si elle n'est pas déjà en cours, sinon rafraîchit l'affichage
     */
    public void startGame()
    {
        Log.i(LOG_TAG, "startGame()");
        // A null thread means the game has not started, and since the field is set below, a second
        // call takes the refresh branch.
        if (thread == null)
        {
            // The message is skipped when no message manager is set, and the rest of the start
            // sequence still runs.
            if(CoincheResources.getCoincheResources().messageManager!=null)
                CoincheResources.getCoincheResources().messageManager.send(5,0);

            // The deck is created and shuffled before the thread starts, so its run loop begins
            // with shuffled cards.
            createGameCard();
            shuffleCards();

            thread = new Thread(this);
            thread.start();
        }
        else if (CoincheResources.getCoincheResources().cardGameDrawer != null)
        {
            CoincheResources.getCoincheResources().cardGameDrawer.askForRefresh();
        }
    }

    public void stopGame()
    {
        Log.i(LOG_TAG, "stopGame()");
        // Every player is updated here, whereas the client version updates only its main player.
        updateContentForAll(6, 0);

        super.stopGame();
    }

    public void connectionClientLost(CoinchePlayer player)
    {
    }

    @Override
    public void playerDoNotResponds(CoinchePlayer player)
    {
        // The report is silently dropped when no game screen is open.
        if (CoincheResources.getCoincheResources().couincheIHM != null)
        {
            CoincheResources.getCoincheResources().couincheIHM.playerDoNotResponds(player);
        }

    }

    @Override
    public void connectionToServerLost()
    {
        Log.i(LOG_TAG, "connectionToServerLost()");
        PositionIHM positionIHM = CoincheResources.getCoincheResources().positionIHM;
        CoincheIHM couincheIHM = CoincheResources.getCoincheResources().couincheIHM;
        if(couincheIHM!=null)
        {
            couincheIHM.getWarningToastHandler().createToast(R.string.toast_server_lost, true);
            couincheIHM.doBack();
            if (positionIHM != null)
                positionIHM.doBack();
        }
        else
        {
            if (positionIHM != null)
            {
                positionIHM.getWarningToastHandler().createToast(R.string.toast_server_lost, true);
                positionIHM.doBack();
            }
        }
    }

    /**
     * Renvoie la partie sauvegardée dans la configuration
     */
    @Override
    public String serialize()
    {
        return CoincheConfig.getCoincheConfig().getSavedGame();
    }

    @Override
    /**
     * Non supporté
     */
    public boolean deserialize(String serializedData)
    {
        return false;
    }

}
