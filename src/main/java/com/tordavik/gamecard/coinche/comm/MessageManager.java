/*
 * Turns a text stream into game messages and hands each one to the abstract translateMessage(uuid,
 * type, detail, info...) that subclasses implement. Messages end with MESSAGE_SEPARATOR and their
 * fields are split on ARGUMENT_SEPARATOR. The fields are uuid, type, detail, then any extra
 * strings. A detail code is read together with its type, which is why detail values repeat across
 * types. Text after the last separator is kept and put in front of the next chunk, so a message
 * split across two reads is rebuilt. The shared uuid field is set by authentication handling and
 * checked by checkBadAuthentication against every other message.
 */
package com.tordavik.gamecard.coinche.comm;

import android.util.Log;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.tools.Tools;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.comm.MessageManagerInterface;
import com.tordavik.gamecard.common.comm.SocketConnectionInterface;
import com.tordavik.gamecard.common.ihm.GameCardActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class MessageManager implements MessageManagerInterface {
	public final static int INFO_TYPE_STATE = 0;
	public final static int INFO_TYPE_ANNOUNCE = 1;
	public final static int INFO_TYPE_CARD = 2;
	public final static int INFO_TYPE_SCORE = 3;
	public final static int INFO_TYPE_POSITION = 4;
	public final static int INFO_TYPE_GAME = 5;
	public final static int INFO_TYPE_LEAVE = 6;
	public final static int INFO_TYPE_GLOBAL = 7;
	public final static int INFO_TYPE_PLAYER = 8;
	public final static int INFO_TYPE_EXCEPTION = 9;
	public final static int INFO_TYPE_CUSTOMIZED = 10;
	public final static int INFO_TYPE_AUTHENTICATION = 11;
	public final static int INFO_TYPE_CHEAT_ANNOUNCE = 12;
	public final static int INFO_TYPE_ONGOING_GAME = 13;

	public final static int INFO_DETAIL_ALL = 0;

	public final static int INFO_DETAIL_ANNOUNCE_STATE = 0;
	public final static int INFO_DETAIL_ANNOUNCE_PLAYED = 0;
	public final static int INFO_DETAIL_CHOOSED_ANNOUNCE = 1;
	public final static int INFO_DETAIL_MUST_PLAY_ANNOUNCE = 2;

	public final static int INFO_DETAIL_CHOOSED_CHEAT_ANNOUNCE = 1;
	public final static int INFO_DETAIL_MUST_PLAY_CHEAT_ANNOUNCE = 2;

	public final static int INFO_DETAIL_CARD_STATE = 1;
	public final static int INFO_DETAIL_CARD_HAND = 0;
	public final static int INFO_DETAIL_CARD_PLAYED = 1;
	public final static int INFO_DETAIL_MUST_PLAY_CARD = 2;
	public final static int INFO_DETAIL_LAST_CARD_TRICK = 3;

	public final static int INFO_DETAIL_GLOBAL_POSITION = 0;
	public final static int INFO_DETAIL_ASK_POSITION = 1;

	public final static int INFO_DETAIL_SERVER = 0;
	public final static int INFO_DETAIL_CLIENT = 1;
	public final static int INFO_DETAIL_CLIENT_BACK = 2;

	public final static int INFO_DETAIL_SERVER_LEFT = 0;
	public final static int INFO_DETAIL_CLIENT_LEFT = 1;

	public final static int INFO_DETAIL_GAME_START = 0;
	public final static int INFO_DETAIL_GAME_REJECT = 1;
	public final static int INFO_DETAIL_GAME_KICKED = 2;
	public final static int INFO_DETAIL_END_GAME = 3;
	public final static int INFO_DETAIL_GAME_ALREADY_EXIST = 4;

	public final static int INFO_DETAIL_GAME_CONFIG = 5;
	public final static int INFO_DETAIL_GAME_LIST = 6;
	public final static int INFO_DETAIL_GAME_RESTART = 7;
	public final static int INFO_DETAIL_GAME_CREATED = 8;

	public final static int INFO_DETAIL_GAME_NOT_FOUND = 3;

	public final static int INFO_DETAIL_CLIENT_CONNECTED = 2;

	public final static int INFO_DETAIL_SCORES = 2;

	public final static int INFO_DETAIL_PLAYER_COINCHED = 3;

	public final static int INFO_DETAIL_NEW_EXCEPTION = 0;
	public final static int INFO_DETAIL_EXCEPTION_RECEIVED = 1;

	public final static int INFO_DETAIL_CUSTOMIZED_MESSAGE = 0;

	public final static int INFO_DETAIL_ASK_AUTHENTICATION = 0;
	public final static int INFO_DETAIL_AUTHENTICATION_UUID = 1;
	public final static int INFO_DETAIL_AUTHENTICATION_REFUSED = 2;

	public final static int BAD_LOGIN_PASSWORD = 0;
	public final static int VERSION_TOO_OLD = 1;
	public final static int VERSION_TOO_RECENT = 2;
	public final static int VERSION_CORRUPTED = 3;
	public final static int NB_GAME_EXCEEDED = 4;

	public final static int INFO_DETAIL_CHEAT_ANNOUNCE_PLAYED = 0;

	public final static int INFO_DETAIL_ONGOING_GAME_FREE_SPOTS = 0;
	public final static int INFO_DETAIL_ONGOING_GAME_ASK_FOR_SPOT = 1;

	public final static String MESSAGE_SEPARATOR = "{#!#}";
	public final static String ARGUMENT_SEPARATOR = "{#;#}";

	private static final String LOG_TAG = "MessageManager";

	/**
	 * Unterminated tail of the previous chunk; it becomes an empty string whenever a chunk ends
	 * exactly on a separator.
	 */
	private String lastEndMessage = "";

	protected SocketConnectionInterface clientConnection;

	/**
	 * Identifier every incoming message must carry once authentication has run; changed through
	 * setUuid, by a refusal message, or by subclasses.
	 */
	protected String uuid = "";

	public MessageManager() {
	}

	/**
	 * Passes this manager to the connection's initConnection, so the connection is set before any
	 * of its callbacks can reach this object.
	 */
	public MessageManager(SocketConnectionInterface cl) {
		this();
		clientConnection = cl;
		clientConnection.initConnection(this);
	}

	public static String encryptMessage(String message, String localKey, byte[] publicKey) {
		return null;
	}

	public static String decryptMessage(String message, String localKey, byte[] privateKey) {
		return null;
	}

	public abstract boolean send(int type, int detail, String... info);

	public abstract boolean translateMessage(String uuid, int type, int detail, String... info);

	/**
	 * Example with an empty tail: msg "a{#;#}1{#!#}b{#;#}" yields one complete message "a{#;#}1",
	 * built as MessageTranslation("a", 1, 0), and stores "b{#;#}" for the next call.
	 */
	public void translateMessage(String msg) {

		String message = lastEndMessage + msg;

		List<String> l = new ArrayList<String>();
		int indexNext = 0;
		do {
			// The search starts after the previous separator, so each complete message is cut out
			// exactly once.
			int max = message.indexOf(MESSAGE_SEPARATOR, indexNext);
			if (max == -1) {
				// No separator is left in the rest of the text, so that rest waits in
				// lastEndMessage and the loop ends.
				lastEndMessage = message.substring(indexNext);
				indexNext = -1;
			} else {
				l.add(message.substring(indexNext, max));
				indexNext = max + MESSAGE_SEPARATOR.length();
			}

		} while (indexNext != -1);

		for (int idx = 0; idx < l.size(); idx++) {
			String[] info = Tools.split(l.get(idx), ARGUMENT_SEPARATOR);
			// Field 0 is the uuid, field 1 the type and field 2 the detail. A message with fewer
			// than two fields is dropped without a warning.
			if (info.length > 1) {

				MessageTranslation mt = null;
				try {
					// With only uuid and type, detail defaults to 0 and info is empty.
					if (info.length == 2) {
						mt = new MessageTranslation(info[0], Integer.parseInt(info[1]), 0);
					} else if (info.length == 3) {
						mt = new MessageTranslation(info[0], Integer.parseInt(info[1]), Integer.parseInt(info[2]));
					} else {
						// Fields from index 3 onward become the varargs info. For example, five
						// fields give an info array of two.
						String[] inf = new String[info.length - 3];
						for (int i = 3; i < info.length; i++) {
							inf[i - 3] = info[i];
						}
						mt = new MessageTranslation(info[0], Integer.parseInt(info[1]), Integer.parseInt(info[2]), inf);
					}
				} catch (NumberFormatException e) {
					Log.w(LOG_TAG, "Malformed message ignored.");
					continue;
				}
				// Each message runs on its own thread, so messages from one batch can be handled
				// out of order and at the same time. An authentication message runs on this thread,
				// before the messages after it, since it sets the uuid they are checked against.
				if (mt.type == INFO_TYPE_AUTHENTICATION) {
					mt.run();
				} else {
					mt.start();
				}
			}
		}
	}

	/**
	 * Carries one parsed message and calls the outer translateMessage from run. Its uuid field is
	 * the uuid sent with the message, not the manager's stored uuid.
	 */
	public class MessageTranslation extends Thread {
		private String[] info;

		private int type;
		private int detail;
		private String uuid;

		public MessageTranslation(String uuid, int type, int detail, String... info) {
			this.uuid = uuid;
			this.type = type;
			this.detail = detail;
			this.info = info;
		}

		public void run() {
			translateMessage(uuid, type, detail, info);
		}

	}


	/**
	 * Returns true when the caller must stop handling the message. The warning screen is
	 * positionIHM if present, else modeChooser. With neither, every message is rejected. The
	 * method is synchronized on the manager, so concurrent MessageTranslation threads cannot
	 * interleave uuid changes and screen finalization.
	 */
	protected synchronized boolean checkBadAuthentication(boolean isServer, String uuid, int type, int detail, String... info) {

		GameCardActivity p = null;
		if (CoincheResources.getCoincheResources().positionIHM != null) {
			p = CoincheResources.getCoincheResources().positionIHM;
		} else if (CoincheResources.getCoincheResources().modeChooser != null) {
			p = CoincheResources.getCoincheResources().modeChooser;
		} else {
			return true;
		}

		if (type == INFO_TYPE_AUTHENTICATION && detail == INFO_DETAIL_AUTHENTICATION_REFUSED) {
			Log.i(LOG_TAG, "Authentication refused.");
			// A refusal is accepted whatever uuid it carries, and that uuid replaces the stored
			// one.
			this.uuid = uuid;

			Integer reason = info.length != 0 ? parseInteger(info[0]) : null;
			// The reason must parse and be at most 4, and a negative reason is accepted only when
			// a second field holds the text to show. For example, ["2"] shows version_too_recent,
			// ["-1","text"] shows "text", and ["7"], ["x"] or ["-1"] show
			// authentication_failed_unknown.
			if (reason != null && reason.intValue() <= 4 && (reason.intValue() >= 0 || info.length > 1)) {

				if (reason.intValue() == BAD_LOGIN_PASSWORD) {
					p.getWarningToastHandler().createToast(R.string.bad_login_password, isServer);
				} else if (reason.intValue() == VERSION_TOO_OLD) {
					p.getWarningToastHandler().createToast(R.string.version_too_old, isServer);
				} else if (reason.intValue() == VERSION_TOO_RECENT) {
					p.getWarningToastHandler().createToast(R.string.version_too_recent, isServer);
				} else if (reason.intValue() == VERSION_CORRUPTED) {
					p.getWarningToastHandler().createToast(R.string.version_corrupted, isServer);
				} else if (reason.intValue() == NB_GAME_EXCEEDED) {
					p.getWarningToastHandler().createToast(R.string.nb_game_exceeded, isServer);
				} else {
					p.getWarningToastHandler().createToast(info[1], isServer);
				}
			} else {
				p.getWarningToastHandler().createToast(R.string.authentication_failed_unknown, isServer);
			}
			// Every refusal ends the current screen after its toast.
			p.doFinalize();
			return true;
		} else {
			// On a uuid mismatch the server side warns and finalizes the screen, while the client
			// side only closes its connection. Both cases reject the message.
			if (!uuid.equals(this.uuid)) {
				Log.i(LOG_TAG, "bad UUID. " + uuid + "!=" + this.uuid);
				if (isServer) {
					p.getWarningToastHandler().createToast(R.string.bad_server_identifier, true);
					p.doFinalize();
				} else {
					clientConnection.close();
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null instead of throwing for non-numeric text, so the caller can fall back to the
	 * generic refusal toast.
	 */
	private static Integer parseInteger(String value) {
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void closeAll() {
		clientConnection.close();
	}

	public SocketConnectionInterface getClientConnection() {
		return clientConnection;
	}

	public void setClientConnection(SocketConnectionInterface clientConnection) {
		this.clientConnection = clientConnection;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
