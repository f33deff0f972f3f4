/*
 * Handles the message traffic of one remote player's connection on the hosting side. Incoming
 * messages are split into a sender uuid, a category, an info code and parameters; translateMessage
 * runs the authentication handshake, then passes game actions to the bound CoinchePlayer or to the
 * shared screens and game core in CoincheResources. send builds each outgoing frame as uuid,
 * category and info, then category-specific fields and the caller's parameters, all joined by
 * "{#;#}" and ended by "{#!#}". A player is seated only after a successful handshake, and
 * connectionLost hands a seated player's place back to an AI.
 */
package com.tordavik.gamecard.coinche.comm;

import android.util.Log;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.ihm.CoincheIHM;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.CheatAnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheCard;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.CoinchePlayerList;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.comm.SocketConnectionInterface;

import java.util.UUID;

public class ServerSocketMessageManager extends MessageManager{

	private static final String LOG_TAG = "ServerSocketMessageManager";

	/**
	 * The remote player served by this connection: it receives decoded announces and cards, gets
	 * seated by connectPlayer, and is removed again by connectionLost.
	 */
	private CoinchePlayer player;

	/**
	 * Set once this side has sent its own authentication request, whose reply is 11/1. It has no
	 * initializer: the connection's thread may send that request while the super constructor
	 * runs, and an initializer would then clear the flag again.
	 */
	private boolean authenticationAsked;

	public ServerSocketMessageManager(SocketConnectionInterface socketConnection,CoinchePlayer player){
		super(socketConnection);
		this.player = player;
	}

	/**
	 * Process the message received and do the adequate action 
	 */    
	@Override
	public boolean translateMessage(String _uuid, int category, int info, String ...params){

		// Read once per message and may be null; the category 4 branch checks this before it
		// replaces an AI.
		CouincheCommon couincheCommon = CoincheResources.getCoincheResources().couincheCommon;
		try{
			// Authentication request from the client
			if(category==11 && info==0){
				Log.i(LOG_TAG, "Ask for authentication");
				// A client asking to authenticate must not already carry a uuid; if it does, the
				// reply is 11/2 with no reason code.
				if(_uuid.length()<=1){
					// The new uuid becomes the prefix of later frames, so an accepted client gets
					// it in the 11/1 reply, e.g. "abc{#;#}11{#;#}1{#!#}".
					uuid=UUID.randomUUID().toString();
					Log.i(LOG_TAG, "Check Authentication");
					// params[0] is the protocol version and params[1] the application uuid: fewer
					// than two params or a version below 10 gives reason "1", above 10 gives "2",
					// and exactly 10 with a different uuid gives "3". A non-numeric version throws
					// and is only recorded below, so no reply is sent.
					if(params.length>1 && Integer.parseInt(params[0])>=10){
						if(Integer.parseInt(params[0])>10){
							send(11,2,"2");
						}
						else{
							if(params[1].equals(Main.COUINCHE_UUID.toString())){
								send(11,1);
								Log.i(LOG_TAG, "connectPlayer INFO_DETAIL_AUTHENTICATION_UUID");
								connectPlayer();
							}
							else{
								send(11,2,"3");
							}
						}
					}
					else {
						send(11,2,"1");
					}
					return true;
				}
				else{
					Log.i(LOG_TAG, "Authentication refused");
					send(11,2);
					return true;
				}
			}
			else if(category==11 && info==1 && authenticationAsked){
				// Reply to our own authentication request, as the connection a host opens on the
				// game server for a joining player sends one: the uuid the server assigned is
				// adopted, then the player info is sent. Taken once; a peer that was never asked
				// gets no uuid, game details or seat this way.
				authenticationAsked=false;
				uuid=_uuid;
				Log.i(LOG_TAG, "Authentication OK");
				send(8,2,player.getPlayerInfo().serialize());
				Log.i(LOG_TAG, "connectPlayer INFO_DETAIL_CLIENT_CONNECTED");
				connectPlayer();
				return true;
			}
			else if(checkBadAuthentication(false, _uuid,category, info,params)){
				return true; 
			}
			else if(category==1){
				// Each game action reads only params[0]; a message without parameters is ignored.
				if(info==0 && params.length>0){
					player.announcePlayed(Announce.deserialize(params[0]));
				}
				else if(info==3 && params.length>0 ){
					player.playerCouinche(Announce.deserialize(params[0]));
				}
			}
			else if(category==12){
				if(info==0 && params.length>0){
					player.cheatAnnouncePlayed(CheatAnnounceList.deserialize(params[0]));
				}
			}
			else if(category==2){
				if(info==1 && params.length>0){
					player.cardPlayed(CoincheCard.deserialize(params[0]));
				}
			}
			else if(category==4){
				if(info==1 && params.length>0){
					// With the game screen initialized, the AI at the given seat is replaced by
					// this player; otherwise the seat is changed on the position screen.
					if(couincheCommon!=null && CoincheResources.getCoincheResources().couincheIHM!=null && CoincheResources.getCoincheResources().couincheIHM.isInitialized())
						couincheCommon.replaceIAByPlayer(Integer.parseInt(params[0]), player);
					else if(CoincheResources.getCoincheResources().positionIHM!=null)
						CoincheResources.getCoincheResources().positionIHM.changePlayer(Integer.parseInt(params[0]),player);
				}
			}
			else if(category==6){
				if(info==1){
					// The player is detached from the game before the socket is closed.
					connectionLost();
					clientConnection.close();
				}
			}
			else if(category==8){
				if(info==1 && params.length>=3){
					// Only the third parameter is read; the first two are skipped here.
					PlayerInfo playerInfo = PlayerInfo.completeDeserialize(params[2]);
					player.setPlayerInfo(playerInfo);
				}
			}
			else if(category==10){
				if(info==0){
					// The warning goes to the game screen when it exists, otherwise to the
					// position screen; an empty text shows nothing.
					if(params.length>0 && params[0].length() >0){
						if(CoincheResources.getCoincheResources().couincheIHM!=null)
							CoincheResources.getCoincheResources().couincheIHM.getWarningToastHandler().createToast(params[0],true);
						else
							CoincheResources.getCoincheResources().positionIHM.getWarningToastHandler().createToast(params[0], true);
					}

				}
			}
		}catch(Exception e){
			// Any failure, including a number that does not parse, is recorded and the message is
			// still reported as handled.
			ExceptionManager.getExceptionManager().addException(e);
		}

		return true;
	}

	@Override
	public boolean send(int category, int info, String ...params) {

		int i;
		// Example: with no extra fields, send(11,2,"3") yields "{#;#}11{#;#}2{#;#}3{#!#}", since a
		// refusal leaves out the uuid.
		String message="";
		CouincheCommon couincheCommon = CoincheResources.getCoincheResources().couincheCommon;
		// A refused authentication is sent without uuid
		if(category!=11 || info!=2)
			message+=uuid;
		message+="{#;#}"+category+"{#;#}"+info;

		if(category==0){
			if(info==2){
				// The last round score of North-South comes first, then that of East-West.
				message+="{#;#}"+couincheCommon.getTeamNSscore().getlastScore().serialize()+"{#;#}"+couincheCommon.getTeamEWscore().getlastScore().serialize();
			}
		}
		else if(category==1){
			if(info==0)
				message+="{#;#}"+couincheCommon.getAnnounceBoard().serialize();
			else if(info==1){
				message+="{#;#}"+couincheCommon.getChoosedAnnounce().serialize();
			}
			else if(info==3)
				message+="{#;#}"+couincheCommon.getAnnounceBoard().serialize();
		}
		else if(category==2){
			if(info==1){
				message+="{#;#}"+couincheCommon.getCardBoard().serialize();
				// After the card board, one card count is appended for each seat in index order,
				// NB_PLAYER values in all.
				for(int indPlayer=0;indPlayer<CoinchePlayerList.NB_PLAYER;indPlayer++){
					message+="{#;#}"+couincheCommon.getPlayerList().getPlayer(indPlayer).getNbCard();
				}
			}
			else if(info==0){
				message+="{#;#}"+player.getCardHand().serialize();
			}
			else if(info==3){
				message+="{#;#}"+couincheCommon.getLastCardTrick().serialize();
			}
		}
		else if(category==3)
			message+="{#;#}"+couincheCommon.getTeamNSscore().serialize()+"{#;#}"+couincheCommon.getTeamEWscore().serialize();
		else if(category==7){
		}
		else if(category==8){
			// Game name and password come before the caller's params, so the player info sent
			// after authentication follows them.
			if(info==2)
				message+="{#;#}"+CoincheResources.getCoincheResources().positionIHM.getGameName()+"{#;#}"+CoincheResources.getCoincheResources().positionIHM.getPassword();
		}
		else if(category==11){
			if(info==0){
				// The flag is set before the frame is written, so an 11/1 reply that arrives
				// quickly is still accepted.
				authenticationAsked=true;
				// Fields follow the order checked at 55: version 10, then the application uuid,
				// then an identifier string, then the main player's full info.
				message+="{#;#}10{#;#}"+Main.COUINCHE_UUID+"{#;#}com.walex.gamecard.coinche{#;#}"+couincheCommon.getMainPlayer().getPlayerInfo().completeSerialize();
			}
		}

		// Caller params always follow the category-specific fields.
		for(i=0;i<params.length;i++)
			message+="{#;#}"+params[i];

		message+="{#!#}";
		// Returns whatever the connection reports for the write.
		return clientConnection.send(message);

	}

	/**
	 * In case of loss of connection, replace the player by an Artificial Intelligence
	 */
	@Override
	public void connectionLost(){

		CoincheIHM couincheIHM=CoincheResources.getCoincheResources().couincheIHM;
		try{
			// A negative position means the player was never seated, so the game core is not told
			// and no AI takes over.
			if(player!=null){
				int position = player.getPosition();
				CouincheCommon couincheCommon = CoincheResources.getCoincheResources().couincheCommon;
				if(couincheCommon!=null){
					if(position>=0){
						couincheCommon.connectionClientLost(player);
					}
					// Without a game screen, the player is only taken off the position screen.
					if(couincheIHM!=null){
						if(position>=0){
							couincheIHM.replacePlayerByIA(couincheCommon.getPlayerList().getPlayer(position));
							CoincheResources.getCoincheResources().playerList.remove(player);
							couincheIHM.getWarningToastHandler().createToast(player.getPlayerInfo().getPlayerLogin()+" "+couincheIHM.getResources().getText(R.string.toast_message_player_left),false);
						}
					}
					else	
						CoincheResources.getCoincheResources().positionIHM.removePlayer(player);

				}
			}
		}catch(Exception e){
			ExceptionManager.getExceptionManager().addException(e);
			// On failure the game screen shows an error and goes back.
			if(couincheIHM!=null){
				couincheIHM.getWarningToastHandler().createToast(R.string.toast_unknown_error,true);
				couincheIHM.doBack();
			}
		}
	}

	/**
	 * In case the game didn't start yet, add the player in the PositionIHM and wait for everyone
	 * Otherwise add the player in the game and replace the existing AI
	 */
	private synchronized void connectPlayer(){
		Log.i(LOG_TAG, "connectPlayer");
		CouincheCommon couincheCommon = CoincheResources.getCoincheResources().couincheCommon;
		//If the couinche game is started, connect the new player to the game
		if(couincheCommon!=null && CoincheResources.getCoincheResources().couincheIHM!=null && CoincheResources.getCoincheResources().couincheIHM.isInitialized()){
			// A running game admits the player only into a seat held by an AI; otherwise 5/1 is
			// sent to the player and no seat is given.
			if(couincheCommon.isThereAI()){
				// The loop walks backwards so removals do not skip entries; it drops and makes
				// leave any earlier entry from the same device.
				for(int i = CoincheResources.getCoincheResources().playerList.size()-1; i>=0;i--){
					CoinchePlayer playerTmp = CoincheResources.getCoincheResources().playerList.get(i);
					if(player.getPlayerInfo().getDeviceId().equals(playerTmp.getPlayerInfo().getDeviceId())){
						CoincheResources.getCoincheResources().playerList.remove(playerTmp);
						playerTmp.leave();
					}
				}
				CoincheResources.getCoincheResources().playerList.add(player);
				// The configuration is sent as 5/5 before the seat positions.
				player.updateContent(5,
						5,
						CoincheConfig.getCoincheConfig().serialize());
				couincheCommon.sendPositionsToPlayer(player);
			}
			else{
				player.updateContent(5, 1);
			}
		}
		else{
			// Before the game starts, the player waits on the position screen.
			CoincheResources.getCoincheResources().positionIHM.addPlayer(player);
		}
	}

}
