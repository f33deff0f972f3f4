/*
 * Runs the server side of seat selection for a four-seat coinche table: it seats the local human
 * at seat 0 and keeps a shared list of remote players in sync with the seat list. initIHM builds
 * the shared state in CoincheResources. In an internet game it swaps in a server message manager,
 * fills seats 1 to 3 with AI players and starts at once. Otherwise it asks for Bluetooth
 * discoverability, and onActivityResult then opens the Bluetooth server. Seat changes, joins and
 * leaves call updatePositions, which sends each remote player the seat list seen from its own
 * seat; doFinalize notifies everyone and closes the connection.
 */
package com.tordavik.gamecard.coinche.ihm;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;

import com.tordavik.gamecard.coinche.comm.MessageManager;
import com.tordavik.gamecard.coinche.comm.ServerMessageManager;
import com.tordavik.gamecard.coinche.comm.bluetooth.Server;
import com.tordavik.gamecard.coinche.comm.tcpssl.ServerConnector;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.ServerCouincheCommon;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.CoinchePlayerList;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.players.HumanPlayer;
import com.tordavik.gamecard.coinche.players.StrongIAPlayer;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinchelite.R;

import java.util.ArrayList;

/**
 * Positionnement de l'interface graphique pour le serveur
 *
 */
public class ServerPositionIHM extends PositionIHM {

	private static final String LOG_TAG = "ServerPositionIHM";
	private static final int STATE_BLUETOOTH_FINALIZED=0;
	private static final int STATE_BLUETOOTH_INITIALIZING=1;
	private static final int STATE_BLUETOOTH_INITIALIZED=2;
	/**
	 * Bluetooth server setup state, one of the three constants above; doFinalize puts it back to
	 * STATE_BLUETOOTH_FINALIZED so the server can be set up again.
	 */
	public Integer bluetoothInited = STATE_BLUETOOTH_FINALIZED;
	
	/**
	 * Changer un joueur après un clic
	 */
	@Override
	protected void changePlayerAfterClick(int position) {
		// A click toggles the seat: an empty seat gets a new AI player and an occupied one, human
		// or AI, is cleared through the null branch of changePlayer.
		changePlayer(position, (installedPlayerList.getPlayer(position) == null) ? new StrongIAPlayer(position):null);		
	}
	
	/**
	 * Changement du joueur située à une certaine position
	 * @param position
	 * @param newPlayer
	 */
	@Override
	public void changePlayer(int position, CoinchePlayer newPlayer) {
		// A non-null player is placed only on an empty seat, and is first removed from any other
		// seat so it never sits twice; passing the player already on the seat frees it, and a
		// different occupant is left in place.
		if(newPlayer != null) {
			if(installedPlayerList.getPlayer(position) == null) {
				for(int i=0; i<4; i++) {
					if(installedPlayerList.getPlayer(i) == newPlayer) {
						installedPlayerList.setPlayer(i, null);
					}
				}
				installedPlayerList.setPlayer(position, newPlayer);
			} else if(installedPlayerList.getPlayer(position) == newPlayer) {
				installedPlayerList.setPlayer(position, null);
			}
		} else {
			//rien à retirer à cette position
			if(installedPlayerList.getPlayer(position) == null) {
				// Returning here skips the broadcast because nothing changed.
				return;
			}
			installedPlayerList.setPlayer(position, null);
		}
		// Everything else reaches here, even when a different player already held the seat and
		// nothing moved.
		updatePositions();
		handlerCallback.updateActivity();
	}
	
	/**
	 * Initialisation de l'interface
	 */
	@Override
	protected synchronized void initIHM() {
		
		Log.i(LOG_TAG, "initIHM");
		
		try {
			isInitialized = true;
			
			//initialisation des listes des joueurs
			CoincheResources.getCoincheResources().playerList = new ArrayList<CoinchePlayer>();
			// Four empty seats. ServerCouincheCommon below gets this same list object before seat
			// 0 is filled.
			installedPlayerList = new CoinchePlayerList(0,new CoinchePlayer[4]);
			
			//joueur local
			PlayerInfo playerInfo = new PlayerInfo(login, "none", "none", this);
			CoinchePlayer player = new HumanPlayer(playerInfo);
			//joueur côté serveur + communications
			CoincheResources.getCoincheResources().couincheCommon = new ServerCouincheCommon(installedPlayerList, CoincheConfig.getCoincheConfig());
			installedPlayerList.setPlayer(0, player);
			
			updateActivity();
			
			// In an internet game the previous message manager must exist, since its uuid is
			// copied to the new server manager; any failure here goes back without starting a
			// game.
			if (gameInfo == ModeChooser.INTERNET_GAME){
				try{
					//joueur local
					MessageManager previousMessageManager = CoincheResources.getCoincheResources().messageManager;
					//MessageManaged réseau
					CoincheResources.getCoincheResources().messageManager = new ServerMessageManager((ServerConnector)CoincheResources.getCoincheResources().connection, player);
					CoincheResources.getCoincheResources().messageManager.setUuid(previousMessageManager.getUuid());
					CoincheResources.getCoincheResources().connection.initConnection(CoincheResources.getCoincheResources().messageManager);
					//envoie du message de création de partie
					CoincheResources.getCoincheResources().messageManager.send(8, 0,
							CoincheResources.getCoincheResources().positionIHM.getGameName(),
							CoincheResources.getCoincheResources().positionIHM.getPassword(),
							player.getPlayerInfo().getPlayerLogin(),
							CoincheConfig.getCoincheConfig().getSimpleBelote()+"");
				} 
				catch (Exception e) {
					ExceptionManager.getExceptionManager().addException(e);
					// No game is started on a connection that could not create it.
					doBack();
					return;
				}
				//joueurs IA
				for(int i=1; i<4; i++) {
					CoinchePlayer iaPlayer = new StrongIAPlayer(i);
					iaPlayer.setPosition(i);
					installedPlayerList.setPlayer(i, iaPlayer);
				}
				CoincheResources.getCoincheResources().couincheCommon.setPlayerList(installedPlayerList);
				startGame();
				
			}
			//partie bluetooth
			else if (CoincheResources.getCoincheResources().connection == null || CoincheResources.getCoincheResources().connection.isClosed()){				
				CoincheResources.getCoincheResources().mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if(CoincheResources.getCoincheResources().mBluetoothAdapter == null) {
					// Device does not support Bluetooth
					getWarningToastHandler().createToast(R.string.toast_bluetooth_unavailable, false);
					doBack();
					return;
				}
				bluetoothGame=true;
				//on attend qu'il accepte le discoverable pour lancer la connexion Bluetooth coté serveur
				Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			    // The server is not opened here; it waits for the result in onActivityResult.
			    startActivityForResult(discoverableIntent,BluetoothManager.REQUEST_ENABLE_DISCOVERABLE);
			}
		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			warningToast.createToast(R.string.toast_unknown_error, true);
			doFinalize();
		}
	}
	
	@Override
	protected synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {	
			// The result is ignored once the server is initialized or for any other request code.
			if(bluetoothInited != STATE_BLUETOOTH_INITIALIZED && requestCode == BluetoothManager.REQUEST_ENABLE_DISCOVERABLE) {	
			    //Discoverable refusé
			    if (resultCode == RESULT_CANCELED) {
			    	getWarningToastHandler().createToast(R.string.toast_bluetooth_unavailable, false);
					doBack();
			    }
				//initialisation du serveur
			    else if(bluetoothInited == STATE_BLUETOOTH_FINALIZED) {
			    	synchronized (bluetoothInited) {
				    	if (CoincheResources.getCoincheResources().connection == null || CoincheResources.getCoincheResources().connection.isClosed()){	
							try {
								// If initConnection throws, the state stays
								// STATE_BLUETOOTH_INITIALIZING until doFinalize resets it, so a
								// later result does not set up the server again.
								bluetoothInited = STATE_BLUETOOTH_INITIALIZING;
								CoincheResources.getCoincheResources().connection = new Server();
								CoincheResources.getCoincheResources().connection.initConnection(null);
								bluetoothInited = STATE_BLUETOOTH_INITIALIZED;
							} catch (Exception e) {						
								ExceptionManager.getExceptionManager().addException(e);
								doBack();					
							}			
						}	
				    }	
			    }
			} 
		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			warningToast.createToast(R.string.toast_unknown_error, true);
			doFinalize();
		}
	}
	
	/**
	 * Démarrer la partie, on initialise les positions
	 */
	@Override
	public void startGame() {
		try {
			// Each connected remote player is told its seat with message code 5, subcode 0,
			// followed by the seat number as text; one that holds no seat gets subcode 1 instead.
			for(CoinchePlayer playerNet: CoincheResources.getCoincheResources().playerList) {
				boolean valid = false;
				for(int i=0; i<4; i++) {
					if(playerNet == installedPlayerList.getPlayer(i)) {
						valid = true;
						playerNet.setPosition(i);
						playerNet.updateContent(5, 0, playerNet.getPosition()+"");
						break;
					}
				}
				if(!valid) {
					playerNet.updateContent(5, 1);
				}
			}
			// Every seat must hold a player here: an empty seat throws, and the catch below
			// finalizes the screen.
			for(int i=0; i<4; i++) {
				installedPlayerList.getPlayer(i).setPosition(i);
			}
			super.startGame();
		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
			warningToast.createToast(R.string.toast_unknown_error, true);
			doFinalize();
		}
	}

	/**
	 * Finalisation de l'interface
	 */
	@Override
	public synchronized void doFinalize() {
		Log.i(LOG_TAG, "doFinalize");
		// Reset first, before any step below can throw.
		bluetoothInited = STATE_BLUETOOTH_FINALIZED;
		try {
			//fermeture des connexions
			for(CoinchePlayer playerNet: CoincheResources.getCoincheResources().playerList) {
				if(playerNet != null) {
					playerNet.updateContent(6, 0);
				}
			}
			//fermeture des connexions
			if (CoincheResources.getCoincheResources().messageManager != null){
				CoincheResources.getCoincheResources().messageManager.send(6, 0);	
			}
			//fermeture de la connexion
			if (CoincheResources.getCoincheResources().connection != null){
				CoincheResources.getCoincheResources().connection.close();
				// Set to null so initIHM and onActivityResult treat the connection as absent on a
				// later start.
				CoincheResources.getCoincheResources().connection = null;
			}
		} catch (Exception e) {
			ExceptionManager.getExceptionManager().addException(e);
		}
		super.doFinalize();
	}

	/**
	 * Mise à jour de toutes les positions
	 */
	public void updatePositions(){
		// One copy is reused for every recipient, so the main position is reset on each pass.
		CoinchePlayerList playerListTmp = new CoinchePlayerList(installedPlayerList);
		for(CoinchePlayer playerNet: CoincheResources.getCoincheResources().playerList) {
			//positon du serveur
			playerListTmp.setMainPlayerPosition(CoinchePlayerList.PLAYER_NOT_INSTALLED);
			for(int i=0; i<4; i++) {
				// For example, a remote player seated at 2 gets the list with main position 2, and
				// a player without a seat gets PLAYER_NOT_INSTALLED.
				if(playerNet == installedPlayerList.getPlayer(i)) {
					playerListTmp.setMainPlayerPosition(i);
				}
			}
			if(playerNet != null) {
				playerNet.updateContent(4, 0, playerListTmp.serialize());
			}
		}
	}

	/**
	 * Ajout d'un joueur
	 */
	@Override
	public void addPlayer(CoinchePlayer newPlayer) {
		CoincheResources.getCoincheResources().playerList.add(newPlayer);
		//envoie des trames d'initialisation
		CoinchePlayerList playerListTmp = new CoinchePlayerList(installedPlayerList);
		// A newly joined player holds no seat yet, so its list has no main position; the game
		// configuration follows in a second message.
		playerListTmp.setMainPlayerPosition(CoinchePlayerList.PLAYER_NOT_INSTALLED);
		newPlayer.updateContent(4, 0, playerListTmp.serialize());
		newPlayer.updateContent(5, 5, CoincheConfig.getCoincheConfig().serialize());
	}
	
	/**
	 * Supprimer un joueur
	 */
	@Override
	public void removePlayer(CoinchePlayer playerToRemove) {
		Log.i(LOG_TAG,"player="+playerToRemove);
		CoincheResources.getCoincheResources().playerList.remove(playerToRemove);	

		// Only the first seat holding this player is freed, and the broadcast happens only if the
		// player was seated.
		for(int i=0; i<4; i++) {
			if(installedPlayerList.getPlayer(i) == playerToRemove) {
				installedPlayerList.setPlayer(i, null);
				updatePositions();
				handlerCallback.updateActivity();
				break;
			}
		}
	}
}
