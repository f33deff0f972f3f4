/*
 * Client side of a socket link to a coinche game server: incoming messages keyed by integer
 * cmd/sub pairs update shared game state, the local player and whichever screen is open, and
 * outgoing messages are built as delimited strings. Screens and game state are read from the
 * CoincheResources singleton on each call, so handlers test them for null before use. After
 * authentication is accepted, the stored uuid prefixes later requests, and on a Bluetooth
 * ClientConnection a join request follows at once. Errors while handling a message are logged and
 * recorded rather than thrown, and a redraw is requested afterwards.
 */
package com.tordavik.gamecard.coinche.comm;

import android.util.Log;

import com.tordavik.gamecard.coinche.comm.bluetooth.ClientConnection;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.ihm.CoincheIHM;
import com.tordavik.gamecard.coinche.ihm.ModeChooser;
import com.tordavik.gamecard.coinche.ihm.PositionIHM;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.AnnounceList;
import com.tordavik.gamecard.coinche.object.CheatAnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheCardHand;
import com.tordavik.gamecard.coinche.object.CoincheCardTrick;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.CoinchePlayerList;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinche.object.Score;
import com.tordavik.gamecard.coinche.object.ScoreHistory;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.comm.SocketConnectionInterface;

/**
 * Turns server messages into state and screen changes, and wraps local replies for the connection
 * owned by MessageManager.
 */
public class SocketMessageManager extends MessageManager {
   
   private static final String LOG_TAG = "SocketMessageManager";

   /**
    * Serialized into the join (8,1) and authentication (11,0) requests; with the CoinchePlayer
    * constructor it stays unset when the player carries no PlayerInfo.
    */
   private PlayerInfo playerInfo;
   /**
    * Set only through the CoinchePlayer constructor; the announce, card, position and departure
    * handlers call it directly.
    */
   private CoinchePlayer player;
   
   /**
    * Leaves player unset, so only messages that do not touch the player can be handled through
    * this instance.
    */
   public SocketMessageManager(SocketConnectionInterface clientconnection, PlayerInfo playerInfo) {
      super(clientconnection);
      this.playerInfo = playerInfo;
   }
   
   public SocketMessageManager(SocketConnectionInterface clientconnection, CoinchePlayer player) {
      super(clientconnection);
      this.player = player;
      // Copies the player's info only when both the player and its info are present.
      if(player != null && player.getPlayerInfo() != null) {
         this.playerInfo = player.getPlayerInfo();
      }
   }
   
   // *****************  Translate messages   *****************
   @Override
   public boolean translateMessage(String uuid, int cmd, int sub, String... msg) {
      // Both references may be null when no game or position screen is active, which is why most
      // branches check them.
      CouincheCommon couincheCommon = CoincheResources.getCoincheResources().couincheCommon;
      PositionIHM positionIHM = CoincheResources.getCoincheResources().positionIHM;

      // The (11,1) reply carries the uuid that send prefixes to every later request except (11,2).
      if(cmd == 11 
            && sub == 1) {
         // Authentication accepted by the server
         this.uuid = uuid;
         // The join request (8,1) is sent automatically only over the Bluetooth ClientConnection.
         if(clientConnection instanceof ClientConnection) {
            this.send(8, 1);
         }
         Log.i(LOG_TAG, "Authentication OK uuid="+this.uuid);
         return true;
      } else if(checkBadAuthentication(true, uuid, cmd, sub, msg)) {
         return true;
      } else {      
         // A malformed message, for example a non-numeric field for parseInt or too few fields, is
         // caught below; the redraw request still runs.
         try {
            if (cmd == 0) {
               if (sub == 0) {
                  // Announce phase: players will put or pass an announce
                  if(couincheCommon != null) {
                     couincheCommon.changePhase(CouincheCommon.ANNOUNCE_STATE);
                     // msg[0] is parsed as an int and passed to initAnnounces.
                     couincheCommon.initAnnounces(Integer.parseInt(msg[0]));
                     // Every seat gets a placeholder hand of NB_PLAYER_CARD cards at the start of
                     // bidding, so hidden hands can be drawn at full size.
                     CoincheResources.getCoincheResources().getClientCouincheCommon().createFakeHands(new int[] {CoincheCardHand.NB_PLAYER_CARD,CoincheCardHand.NB_PLAYER_CARD,CoincheCardHand.NB_PLAYER_CARD,CoincheCardHand.NB_PLAYER_CARD});
                  }
               } else if (sub == 1) {
                  // Card phase: players will put a card each
                  if(couincheCommon != null) {
                     couincheCommon.changePhase(CouincheCommon.CARD_STATE);
                     // The new empty trick is built from the int in msg[0].
                     couincheCommon.setCardBoard(new CoincheCardTrick(Integer.parseInt(msg[0])));
                  }
               } else if (sub == 2) {
                  // End of turn: add the turn scores
                  if(couincheCommon != null) {
                     // msg[0] is the North-South score and msg[1] the East-West score; both are
                     // added before the phase change, so the end-of-turn state sees the new
                     // totals.
                     couincheCommon.getTeamNSscore().addScore(Score.deserialize(msg[0]));
                     couincheCommon.getTeamEWscore().addScore(Score.deserialize(msg[1]));
                     couincheCommon.changePhase(CouincheCommon.END_TURN_STATE);
                  }
               }
            } else if (cmd == 1) {
               if (sub == 0) {
                  // Display announce list
                  if(msg.length >0 && couincheCommon != null) {
                     // Replaces the whole announce board with the list sent by the server.
                     couincheCommon.setAnnounceBoard(AnnounceList.deserialize(msg[0]));
                  }
                  
               } else if (sub == 3) {
                  // Display couinched announces
                  if(msg.length >0 && couincheCommon != null) {
                     couincheCommon.setAnnounceBoard(AnnounceList.deserialize(msg[0]));
                     couincheCommon.changePhase(CouincheCommon.COUINCHED_STATE);
                  }
                  
               } else if (sub == 1) {
                  // Contract selected
                  if(msg.length >0 && couincheCommon != null) {
                     couincheCommon.setChoosedAnnounce(Announce.deserialize(msg[0]));
                     // Re-sorts the hand by the contract's colour; this needs a player and the
                     // announce set on the previous line.
                     player.setCardHand(player.getCardHand().sortHand(couincheCommon.getChoosedAnnounce().getColor()));
                  }
                  
               } else if (sub == 2) {
                  // Server asks for announce
                  Announce ann = player.announce();
                  if(ann != null) {
                     this.send(1, 0, ann.serialize());
                  }
                  
               }
            } else if (cmd == 12) {
               if (sub == 0) {
                  // Display announce list
                  if(msg.length >= 1) {
                     // Cheat announces are added to the existing board rather than replacing it,
                     // and the phase is set with setCurrentPhase.
                     CoincheResources.getCoincheResources().getClientCouincheCommon().getCheatAnnounceBoard().addAnnounce(CheatAnnounceList.deserialize(msg[0]));
                     CoincheResources.getCoincheResources().getClientCouincheCommon().setCurrentPhase(CouincheCommon.CHEAT_ANNOUNCE_STATE);
                  }
                  
               } else if (sub == 1) {
                  // Cheat announce selected
                  if(msg.length >= 1) {
                     CoincheResources.getCoincheResources().getClientCouincheCommon().setChoosedCheatAnnounce(CheatAnnounceList.deserialize(msg[0]));
                     CoincheResources.getCoincheResources().getClientCouincheCommon().changePhase(CouincheCommon.SHOW_CHEAT_ANNOUNCE_STATE);
                  }
                  
               } else if (sub == 2) {
                  // Server asks for announce
                  CheatAnnounceList ann = player.playCheatAnnounce();
                  if(ann != null) {
                     this.send(12, 0, ann.serialize());
                  }
               }
            } else if (cmd == 2) {
               if (sub == 1) {
                  // Display card board and the hand sizes of all players
                  if(msg.length >4 && couincheCommon != null) {
                     // A full trick is saved as the last trick before the new board overwrites it,
                     // so the completed trick stays viewable.
                     if(couincheCommon.getCardBoard().isFull()) {
                        couincheCommon.setLastCardTrick(couincheCommon.getCardBoard());
                     }
                     couincheCommon.setCardBoard(CoincheCardTrick.deserialize(msg[0]));
                     
                     // msg[1] to msg[4] give each seat's card count; for example "8","7","7","7"
                     // draws one hand with eight cards and three with seven.
                     CoincheResources.getCoincheResources().getClientCouincheCommon().createFakeHands(new int[] {Integer.parseInt(msg[1]),Integer.parseInt(msg[2]),Integer.parseInt(msg[3]),Integer.parseInt(msg[4])});
                  }
                  
               } else if (sub == 0) {
                  // Display player hand
                  if(msg.length >0) {
                     player.setCardHand(CoincheCardHand.deserialize(msg[0]));
                  }
                  
               } else if (sub == 2) {
                  // Server asks for a card
                  this.send(2, 1, player.playCard().serialize());
                  
               } else if (sub == 3) {
                  // Display last card board
                  if(msg.length >0 && couincheCommon != null) {
                     couincheCommon.setLastCardTrick(CoincheCardTrick.deserialize(msg[0]));
                  }
               }
            } else if (cmd == 3) {
               // cmd 3 ignores sub and replaces both score histories outright, unlike (0,2), which
               // adds one turn's scores.
               if(msg.length >=2 && couincheCommon != null) {
                  couincheCommon.setTeamNSscore(ScoreHistory.deserialize(msg[0]));
                  couincheCommon.setTeamEWscore(ScoreHistory.deserialize(msg[1]));
               }
               
            } else if (cmd == 4) {
               if (sub == 0 
                     && msg.length >= 1 && positionIHM != null) {
                  // The loading dialog is dismissed before the player list is shown; the game
                  // screen refreshes only if it exists and is initialized.
                  positionIHM.getLoadingDialogHandler().dismissLoadingDialog();
                  positionIHM.setPlayerList(CoinchePlayerList.deserialize(msg[0]));
                  if(CoincheResources.getCoincheResources().couincheIHM != null && CoincheResources.getCoincheResources().couincheIHM.isInitialized()) {
                     CoincheResources.getCoincheResources().couincheIHM.askForRefresh();
                  }
               }
            } else if (cmd == 5) {
               // Position Selection management
               if (sub == 0
                     && msg.length >= 1 && positionIHM != null) {
                  // The seat granted by the server in msg[0] is stored before the game screen
                  // starts.
                  player.setPosition(Integer.parseInt(msg[0]));
                  positionIHM.startGame();
                  
               } else if (sub == 1
                     && positionIHM != null) {
                  // A rejected join shows a toast and closes the position screen.
                  positionIHM.getWarningToastHandler().createToast(R.string.toast_client_reject, true);
                  positionIHM.doFinalize();
               
               } else if (sub == 2) {
                  CoincheResources.getCoincheResources().getClientCouincheCommon().isKicked();
                  
               } else if (sub == 3
                     && positionIHM != null) {
                  positionIHM.getLoadingDialogHandler().dismissLoadingDialog();
                  positionIHM.getWarningToastHandler().createToast(R.string.toast_game_not_found, true);
                  positionIHM.doFinalize();
               
               } else if (sub == 5
                     && msg.length >= 1) {
                  // Stores the game configuration sent by the server on the client game state.
                  CoincheResources.getCoincheResources().getClientCouincheCommon().setCoincheConfig(CoincheConfig.deserialize(msg[0]));
                  
               } else if (sub == 6
                     && CoincheResources.getCoincheResources().modeChooser != null) {
                  // msg[0] is the game list and msg[1] to msg[4] are four ints passed unchanged to
                  // launchRefresh; shorter messages are ignored.
                  if(msg.length >= 5) {
                     CoincheResources.getCoincheResources().modeChooser.launchRefresh(ModeChooser.deserializedGameList(msg[0]),
                           Integer.parseInt(msg[1]),Integer.parseInt(msg[2]),
                           Integer.parseInt(msg[3]),Integer.parseInt(msg[4]));
                  }
                  
               } else if (sub == 7) {
                  // The player stops before the game state is reset with iniGame.
                  player.stopPlaying();
                  if(couincheCommon != null) {
                     couincheCommon.iniGame();
                  }
                  
               }
            } else if (cmd == 6) {
               if (sub == 0) {
                  CoincheResources.getCoincheResources().getClientCouincheCommon().serverLeft();
                  
               } else if (sub == 1
                     && msg.length >=1) {
                  // The "player left" toast appears only when the departed seat in msg[0] is not
                  // this player's seat.
                  if(player.getPosition() != Integer.parseInt(msg[0])
                        && positionIHM != null) {
                     positionIHM.getWarningToastHandler().createToast(R.string.toast_client_left, false);
                  }
               } else if (sub == 2
                     && positionIHM != null) {
                  positionIHM.getWarningToastHandler().createToast(R.string.toast_client_back, false);
               }
            } else if(cmd == 10) {
               // Server text is shown only if non-empty, on the game screen when present,
               // otherwise on the position screen.
               if(sub == 0
                     && msg.length > 0 && msg[0].length() > 0) {
                  if(CoincheResources.getCoincheResources().couincheIHM != null) {
                     CoincheResources.getCoincheResources().couincheIHM.getWarningToastHandler().createToast(msg[0], true);
                  } else if(positionIHM != null) {
                     positionIHM.getWarningToastHandler().createToast(msg[0], true);
                  }
               }
            }
            
         } catch(Exception ex) {
            Log.e(LOG_TAG, ex.toString());
            ExceptionManager.getExceptionManager().addException(ex);
         }
         // Runs after every message that reaches the dispatch, even one that threw, provided the
         // game state and drawer both exist.
         if(couincheCommon != null && CoincheResources.getCoincheResources().cardGameDrawer != null) {
            // Refresh the display to reflect the game variables
            CoincheResources.getCoincheResources().cardGameDrawer.askForRefresh();
         }
         return true;
      }
   }
   
   // *****************  Send messages   *****************
   @Override
   public boolean send(int cmd, int sub, String... msg) {
      // Requests are the uuid, cmd and sub, then any fields, each joined by "{#;#}" and ending
      // with "{#!#}"; with uuid "U", send(1,0,"X") gives "U{#;#}1{#;#}0{#;#}X{#!#}".
      String request = "";

      // For (11,2) the uuid is left out, but the delimiter before cmd is still written, so the
      // request starts with "{#;#}".
      if(cmd != 11 || sub != 2) {
         request += uuid;
      }
      request +=
         "{#;#}" +
         cmd +
         "{#;#}" +
         sub;

      if(cmd == 8) {
         if(sub == 1) {
            // The connection's address is stored in playerInfo first, so the serialized info sent
            // below includes it.
            this.playerInfo.setAddress(this.clientConnection.getAddress());
            // Game name and password come from the position screen, which must exist when a join
            // is sent.
            request +=
               "{#;#}" + CoincheResources.getCoincheResources().positionIHM.getGameName() +
               "{#;#}" + CoincheResources.getCoincheResources().positionIHM.getPassword() +
               "{#;#}" + playerInfo.completeSerialize();
         }
      } else if(cmd == 11) {
         if(sub == 0) {
            // (11,0) carries the fixed fields "10", Main.COUINCHE_UUID and the package name before
            // the full player info.
            request +=
               "{#;#}" + "10" +
               "{#;#}" + Main.COUINCHE_UUID +
               "{#;#}" + "com.tordavik.gamecard.coinche" +
               "{#;#}" + playerInfo.completeSerialize();
         }
      }

      // Caller fields come after any command-specific fields, in the order given.
      for (String aMsg : msg) {
         request += "{#;#}" + aMsg;
      }
      request += "{#!#}";
      // The result is whatever the connection's send reports.
      return this.clientConnection.send(request);
   }
   
   /**
    * Delegates to the connection; the stored uuid is kept.
    */
   public void reconnect() {
      this.clientConnection.reconnect();
   }

   @Override
   public void connectionLost() {
      CoincheIHM couincheIHM = CoincheResources.getCoincheResources().couincheIHM;
      PositionIHM positionIHM = CoincheResources.getCoincheResources().positionIHM;
      ModeChooser modeChooser = CoincheResources.getCoincheResources().modeChooser;
      if(CoincheResources.getCoincheResources().getClientCouincheCommon() != null
            && couincheIHM != null) {
         couincheIHM.getWarningToastHandler().createToast(R.string.toast_server_unreachable, true);
         couincheIHM.doBack();
      } else if(positionIHM != null) {
         positionIHM.getWarningToastHandler().createToast(R.string.toast_server_unreachable, true);
         positionIHM.doFinalize();
      } else if(modeChooser != null) {
         modeChooser.getWarningToastHandler().createToast(R.string.toast_server_unreachable, true);
         modeChooser.doFinalize();
      }
   }
}
