/*
 * Implements the host side of the protocol over a ServerConnector. Outgoing messages are written
 * in the same uuid/type/detail/info layout that MessageManager parses. Incoming
 * authentication-UUID messages set the uuid directly. Every other message must pass
 * checkBadAuthentication and is then applied to the PositionIHM screen: a joining client is added
 * to the connector, a duplicate game ends the screen, a created game names it, and customized text
 * is shown as a toast.
 */
package com.tordavik.gamecard.coinche.comm;

import android.util.Log;

import com.tordavik.gamecard.coinche.comm.tcpssl.ServerConnector;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.ihm.PositionIHM;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;

public class ServerMessageManager extends MessageManager {

	protected ServerConnector serverConnector;

	private static final String LOG_TAG = "ServerMessageManager";
	private CoinchePlayer player;

	public ServerMessageManager(ServerConnector s, CoinchePlayer p) {
		// The super call registers this manager with s, so clientConnection and serverConnector
		// refer to the same object.
		super(s);
		serverConnector = s;
		player = p;
	}

	@Override
	public boolean translateMessage(String uuid, int type, int detail, String... info) {
		// This message is taken before the uuid check, because it is the message that sets the
		// uuid later messages are compared with.
		if (type == INFO_TYPE_AUTHENTICATION && detail == INFO_DETAIL_AUTHENTICATION_UUID) {
			this.uuid = uuid;
			Log.i(LOG_TAG, "Authentication OK uuid=" + this.uuid);
			return true;
		}

		if (checkBadAuthentication(true, uuid, type, detail, info)) {
			return true;
		}

		PositionIHM p = CoincheResources.getCoincheResources().positionIHM;
		// Messages that arrive while no position screen exists are dropped after the
		// authentication check.
		if (p == null) {
			return true;
		}

		try {

			if (type == INFO_TYPE_PLAYER) {
				if (detail == INFO_DETAIL_CLIENT) {
					// info[2] holds the serialized PlayerInfo. Shorter messages are ignored.
					if (info.length >= 3) {
						PlayerInfo pi = PlayerInfo.deserialize(info[2]);
						serverConnector.addConnection(pi);
						p.getWarningToastHandler().createToast(pi.getPlayerLogin() + " " + p.getResources().getText(R.string.toast_client_joined), false);
					}
				}
			} else if (type == INFO_TYPE_GAME) {
				if (detail == INFO_DETAIL_GAME_ALREADY_EXIST) {
					p.getWarningToastHandler().createToast(R.string.toast_game_already_exists, true);
					p.doFinalize();
				} else if (detail == INFO_DETAIL_GAME_CREATED) {
					if (info.length >= 1) {
						p.setGameName(info[0]);
					}
				}
			} else if (type == INFO_TYPE_CUSTOMIZED) {
				if (detail == INFO_DETAIL_CUSTOMIZED_MESSAGE) {
					if (info.length > 0 && info[0].length() > 0) {
						if (CoincheResources.getCoincheResources().couincheIHM != null) {
							CoincheResources.getCoincheResources().couincheIHM.getWarningToastHandler().createToast(info[0], true);
						} else {
							p.getWarningToastHandler().createToast(info[0], true);
						}
					}
				}
			}

		} catch (Exception ex) {
			ExceptionManager.getExceptionManager().addException(ex);
		}
		return true;
	}

	@Override
	public boolean send(int type, int detail, String... info) {

		// A refusal is sent with an empty uuid. For example, uuid "u", type 3, detail 0 and info
		// "x" give "u{#;#}3{#;#}0{#;#}x{#!#}".
		String s = "";
		if (!(type == INFO_TYPE_AUTHENTICATION && detail == INFO_DETAIL_AUTHENTICATION_REFUSED)) {
			s = uuid;
		}
		s += ARGUMENT_SEPARATOR + type + ARGUMENT_SEPARATOR + detail;
		if (type == INFO_TYPE_AUTHENTICATION) {
			if (detail == INFO_DETAIL_ASK_AUTHENTICATION) {
				// An authentication request puts these fixed fields and the player's full
				// serialized info ahead of any caller arguments.
				s += ARGUMENT_SEPARATOR + "10" + ARGUMENT_SEPARATOR + Main.COUINCHE_UUID + ARGUMENT_SEPARATOR + "com.tordavik.gamecard.coinche"
						+ ARGUMENT_SEPARATOR + player.getPlayerInfo().completeSerialize();
			}
		} else if (type == INFO_TYPE_STATE) {
			if (detail == INFO_DETAIL_SCORES) {
				// A scores message puts the last NS score and then the last EW score before the
				// caller's arguments.
				s += ARGUMENT_SEPARATOR + CoincheResources.getCoincheResources().couincheCommon.getTeamNSscore().getlastScore().serialize() + ARGUMENT_SEPARATOR
						+ CoincheResources.getCoincheResources().couincheCommon.getTeamEWscore().getlastScore().serialize();
			}
		}

		for (String arg : info) {
			s += ARGUMENT_SEPARATOR + arg;
		}
		s += MESSAGE_SEPARATOR;
		return clientConnection.send(s);
	}

	@Override
	public void connectionLost() {
		Log.i(LOG_TAG, "connectionLost()");
		CouincheCommon cc = CoincheResources.getCoincheResources().couincheCommon;
		if (cc != null) {
			cc.connectionToServerLost();
		}

	}
}
