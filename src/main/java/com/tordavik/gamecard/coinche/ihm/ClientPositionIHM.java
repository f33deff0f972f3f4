/*
 * Runs the client side of the seat-choosing screen and keeps its connection in the shared
 * CoincheResources state. initIHM builds an empty four-seat list and the local HumanClientPlayer,
 * installs a ClientCouincheCommon, and then either wraps the existing internet connection or opens
 * a Bluetooth ClientConnection to the device picked in BluetoothManager. Seat clicks go out as
 * numbered requests through the message manager. setPlayerList stores the list it is given, with
 * the local player placed at its own seat, and updateActivity redraws the four seats from it.
 * doFinalize sends an end request and closes the shared connection before the parent cleanup runs.
 */
package com.tordavik.gamecard.coinche.ihm;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tordavik.gamecard.coinche.comm.MessageManager;
import com.tordavik.gamecard.coinche.comm.SocketMessageManager;
import com.tordavik.gamecard.coinche.comm.bluetooth.ClientConnection;
import com.tordavik.gamecard.coinche.core.ClientCouincheCommon;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.CoinchePlayerList;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.players.HumanClientPlayer;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinchelite.R;

import java.util.List;

/**
 * Activity for client side.
 */
public class ClientPositionIHM extends PositionIHM {

  private static final String LOG_TAG = "ClientPositionIHM";

  /**
   * Static, so setPlayerList can put this same local player object into every list it receives.
   */
  private static HumanClientPlayer player;

  protected static List<CoinchePlayer> playerList;

  /**
   * The internet branch keeps the existing connection but swaps in a new SocketMessageManager,
   * copying the old manager's uuid onto it before sending request 8. The Bluetooth branch has no
   * earlier manager, so it creates both the connection and the manager.
   */
  @Override
  protected synchronized void initIHM() {
    Log.i(LOG_TAG, "initIHM");
    if (isInitialized) {
      return;
    }
    // The flag is set before the try block, so a failed first attempt still blocks any retry on
    // this instance.
    isInitialized = true;

    try {
      // get Layout elements
      View createButton = this.findViewById(R.id.createButton);
      createButton.setVisibility(View.INVISIBLE);

      // Launch client service
      CoinchePlayer[] playerArray = { null, null, null, null };
      // All four seats start empty, so updateActivity shows the empty image for each one until
      // setPlayerList supplies a list.
      installedPlayerList = new CoinchePlayerList(0, playerArray);

      // Init Client player
      PlayerInfo playerInfo = new PlayerInfo(login, "none", "none", this);
      player = new HumanClientPlayer(playerInfo);

      // Create Common
      CoincheResources.getCoincheResources().couincheCommon = new ClientCouincheCommon(installedPlayerList,
          CoincheConfig.getCoincheConfig());

      // Init Socket connection
      if (gameInfo == ModeChooser.INTERNET_GAME) {
        // Get the uuid of messageManager
        MessageManager messageManager = CoincheResources.getCoincheResources().messageManager;
        
        // Create messageManger
        CoincheResources.getCoincheResources().messageManager = new SocketMessageManager(CoincheResources.getCoincheResources().connection, player);
        
        // Set the uuid of messageManager
        CoincheResources.getCoincheResources().messageManager.setUuid(messageManager.getUuid());
        
        // Set the MessageManager for the client player
        player.setMessageManager(CoincheResources.getCoincheResources().messageManager);
        
        // Send gamename request
        CoincheResources.getCoincheResources().messageManager.send(8, 1);
      } else {
        // BluetoothManager stores the clicked row index before it finishes, and getChoosedDevice
        // reads the device back from its static list here.
        bluetoothGame = true;
        
        // Init BLUETOOTH connection
        CoincheResources.getCoincheResources().connection = new ClientConnection(BluetoothManager.getChoosedDevice());

        // Create messageManger
        CoincheResources.getCoincheResources().messageManager = new SocketMessageManager(CoincheResources.getCoincheResources().connection, player);
      
        // Set the MessageManager for the client player
          player.setMessageManager(CoincheResources.getCoincheResources().messageManager);
      }
      
      getWarningToastHandler().createToast(R.string.toast_client_click_on_icons, false);
    } catch (Exception e) {
      // On failure, doFinalize also closes whatever connection was created before the exception.
      ExceptionManager.getExceptionManager().addException(e);
      warningToast.createToast(R.string.toast_unknown_error, true);
      this.doFinalize();
    }
  }

  @Override
  public synchronized void doFinalize() {
    Log.i(LOG_TAG, "doFinalize");
    try {
      // The end request is sent only when a manager exists. An exception in send skips the close
      // below, but super.doFinalize still runs.
      if (CoincheResources.getCoincheResources().messageManager != null) {
        // Send end request
        CoincheResources.getCoincheResources().messageManager.send(6, 1);
      }
      
      // Finalise connection object
      if (CoincheResources.getCoincheResources().connection != null) {
        CoincheResources.getCoincheResources().connection.close();
        // Cleared after closing, so a second doFinalize call skips the close.
        CoincheResources.getCoincheResources().connection = null;
      }
    } catch (Exception e) {
      ExceptionManager.getExceptionManager().addException(e);
    }
    
    super.doFinalize();    
  }
  
  //***********************************************
  // DIRECT GAME FUNCTIONS
  //***********************************************

  @Override
  protected void changePlayerAfterClick(final int playerListIndexClicked) {
    // Only the clicked index is sent, as text; installedPlayerList is not touched here.
    CoincheResources.getCoincheResources().messageManager.send(4, 1, "" + playerListIndexClicked);
  }

  @Override
  public void setPlayerList(final CoinchePlayerList playerList) {
    Log.i(LOG_TAG, "setPlayerList");
    // Example: if the main index is 2, seat 2 is replaced by the local player that owns the
    // message manager. If the index is PLAYER_NOT_INSTALLED, the list is stored without the local
    // player.
    if (playerList.getMainPlayerIndex() != CoinchePlayerList.PLAYER_NOT_INSTALLED) {
      playerList.setPlayer(playerList.getMainPlayerIndex(), player);
    }
    CoincheResources.getCoincheResources().couincheCommon.setPlayerList(playerList);
    installedPlayerList = playerList;
    handlerCallback.updateActivity();
  }
  
  @Override
  public void updateActivity() {
    Log.i(LOG_TAG, "updateActivity");
    
    try { 
      // Seats 0 to 3 match the POSITION_IDS and LOGIN_IDS entries. An empty seat shows the empty
      // image and hides its login, an AI shows the computer image, and anyone else shows the human
      // image with the login padded by spaces.
      for (int i = 0; i < 4; i += 1) {
        ImageButton imageButton = ((ImageButton) this.findViewById(POSITION_IDS[i]));
        TextView loginTextView = ((TextView) this.findViewById(LOGIN_IDS[i]));
          
        Log.i(LOG_TAG, "updateActivity Player=" + installedPlayerList.getPlayer(i));
        if (installedPlayerList.getPlayer(i) == null) {
          imageButton.setBackgroundResource(R.drawable.empty);
          loginTextView.setVisibility(View.INVISIBLE);;
        } else {
            // Set the new background image of player
            if (installedPlayerList.getPlayer(i).isAI()) {
              imageButton.setBackgroundResource(R.drawable.computer);
            } else {
              imageButton.setBackgroundResource(R.drawable.human);
            }
              
            // Set the new label
          loginTextView.setText(" " + installedPlayerList.getPlayer(i).getPlayerInfo().getPlayerLogin() + " ");
            loginTextView.setVisibility(View.VISIBLE);
        }
      }
    } catch (Exception e) {
      ExceptionManager.getExceptionManager().addException(e);
      warningToast.createToast(R.string.toast_unknown_error, true);
      this.doFinalize();
    }    
  }
  
  // Client callback event
  public void rejected() {
    // Reads the shared positionIHM instead of this, so the toast and the teardown reach whichever
    // screen is registered there.
    PositionIHM positionIHM = CoincheResources.getCoincheResources().positionIHM;
    if (positionIHM != null) { // null when the activity has already been destroyed
      positionIHM.getWarningToastHandler().createToast(R.string.toast_client_reject, false);
      positionIHM.doFinalize();
    }
  }
  
  @Override
  public void reconnect() {
    // Needs a live connection; after doFinalize the field is null.
    CoincheResources.getCoincheResources().connection.reconnect();
  }
  
  public TextView createTextView(String label) {
    TextView textView = new TextView(this);
        
    textView.setText(label);
    textView.setTextColor(Color.BLACK);
    return textView;
  }
  
}
