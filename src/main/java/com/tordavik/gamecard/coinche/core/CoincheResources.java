/*
 * Lazily created singleton that holds, in public fields, the current screens, the game logic, the
 * player list, the Bluetooth adapter, the connection and the message manager for the other classes
 * to read and set. The finalize methods form a chain. finalizeModeChooser calls
 * finalizePositionIhm, which calls finalizeCoinche, so inner screens are finalized and cleared
 * before outer ones.
 */
package com.tordavik.gamecard.coinche.core;

import android.bluetooth.BluetoothAdapter;

import com.tordavik.gamecard.coinche.comm.MessageManager;
import com.tordavik.gamecard.coinche.ihm.CoincheIHM;
import com.tordavik.gamecard.coinche.ihm.ModeChooser;
import com.tordavik.gamecard.coinche.ihm.PositionIHM;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.common.comm.SocketConnectionInterface;
import com.tordavik.gamecard.common.ihm.CardGameDrawer;
import com.tordavik.gamecard.common.ihm.GameCardActivity;

import java.util.List;

/**
 * Objet Singleton contenant les ressources du jeu en cours.
 *
 */
public class CoincheResources
{
    private static CoincheResources coincheCore = null;

    public CoincheIHM couincheIHM;
    public PositionIHM positionIHM;
    public ModeChooser modeChooser;
    public CardGameDrawer cardGameDrawer;

    public CouincheCommon couincheCommon;
    public List<CoinchePlayer> playerList;
    public BluetoothAdapter mBluetoothAdapter;
    public SocketConnectionInterface connection;
    public MessageManager messageManager;

    private CoincheResources()
    {
    }

    /**
     * The instance is created on the first call, and every later call returns that same instance.
     */
    public static CoincheResources getCoincheResources()
    {
        if (CoincheResources.coincheCore == null)
            CoincheResources.coincheCore = new CoincheResources();
        return CoincheResources.coincheCore;
    }

    public GameCardActivity getGameCardActivity()
    {
        // The position screen is preferred while it is set and not finishing. Otherwise the mode
        // chooser is returned, or null when neither is set.
        if(positionIHM!=null && !positionIHM.isFinishing())
            return positionIHM;
        else if(modeChooser!=null)
            return modeChooser;
        else
            return null;
    }

    public ClientCouincheCommon getClientCouincheCommon()
    {
        // This returns null when the current game logic is a server instance or is not set.
        if(couincheCommon instanceof ClientCouincheCommon)
            return (ClientCouincheCommon)couincheCommon;
        else
            return null;
    }

    public void finalizeCoinche()
    {
        if(couincheIHM!=null) {
            couincheIHM.doFinalize();
            couincheIHM = null;
            // The drawer is cleared together with the game screen it belongs to.
            cardGameDrawer = null;
        }
    }

    public void finalizePositionIhm()
    {
        finalizeCoinche();
        if(positionIHM!=null) {
            positionIHM.doFinalize();
            positionIHM = null;
        }
    }

    public void finalizeModeChooser()
    {
        finalizePositionIhm();
        if(modeChooser!=null) {
            modeChooser.doFinalize();
            modeChooser = null;
        }
    }
}
