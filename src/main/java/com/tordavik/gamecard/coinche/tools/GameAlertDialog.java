/*
 * Shows game alert dialogs on the thread that created the object, whatever thread asks for them.
 * Public calls pack a dialog type and the player's position, login and device id into a Bundle and
 * post it to a Handler bound to this callback. handleMessage then builds an AlertDialog whose
 * buttons call back into the game screen or the shared CouincheCommon. The last dialog built is
 * kept, so a new request is skipped while it is showing.
 */
package com.tordavik.gamecard.coinche.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.ihm.CoincheIHM;
import com.tordavik.gamecard.coinche.ihm.PositionIHM;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.ihm.GameCardActivity;

public class GameAlertDialog implements Handler.Callback {
	private CoincheIHM coincheIHM;
	private PositionIHM positionIHM;
	/**
	 * Created in the constructor with the current thread's Looper, so the object must be built on
	 * a thread that has one, normally the UI thread.
	 */
	private Handler handler;
	private AlertDialog alertDialog;
	private static final String DIALOG_TYPE = "dialog_type";
	private static final String PLAYER_POSITION = "player_position";
	private static final String PLAYER_NAME = "player_name";
	private static final String PLAYER_UID = "player_uid";
	/**
	 * Values stored under DIALOG_TYPE; handleMessage treats a missing type, read as -1, as no
	 * dialog.
	 */
	private static final int ALERT_DIALOG_BACK = 0;
	private static final int ALERT_DIALOG_SERVER_LOST = 1;
	private static final int ALERT_DIALOG_PLAYER_LEFT = 2;
	private static final int ALERT_DIALOG_PLAYER_DO_NOT_RESPOND = 3;
	private static final int ALERT_DIALOG_PLAYER_WANT_TO_JOIN = 4;
	private static final int ALERT_DIALOG_NEW_GAME = 5;

	private static final String LOG_TAG = "GameAlertDialog";

	public GameAlertDialog(PositionIHM positionIHM, CoincheIHM coincheIHM) {
		this.positionIHM = positionIHM;
		this.coincheIHM = coincheIHM;
		handler = new Handler(this);
	}

	public boolean handleMessage(Message msg) {
		GameCardActivity activity = coincheIHM;
		// Resources and the dialog parent come from the game screen when present, else from the
		// position screen.
		if (activity == null) activity = positionIHM;

		try {
			Bundle b = msg.getData();
			int dialogType = b.getInt(DIALOG_TYPE, -1);
			// Reads 0 and null when no player was passed; only the player dialogs use these
			// values.
			int playerPosition = b.getInt(PLAYER_POSITION);
			String playerName = b.getString(PLAYER_NAME);
			String playerUid = b.getString(PLAYER_UID);

			if (dialogType != -1) {
				alertDialog = new AlertDialog.Builder(activity).create();

				alertDialog.setTitle(activity.getResources().getText(R.string.alert_dialog_title));
				if (dialogType == ALERT_DIALOG_BACK) {
					alertDialog.setMessage(activity.getResources().getText(R.string.alert_message_back));
					alertDialog.setButton(activity.getResources().getText(R.string.alert_button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					// Confirming leaves the game screen; the no button only dismisses.
					alertDialog.setButton2(activity.getResources().getText(R.string.alert_button_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							coincheIHM.doBack();
						}
					});
				} else if (dialogType == ALERT_DIALOG_SERVER_LOST) {
					alertDialog.setMessage(activity.getResources().getText(R.string.alert_message_server_lost));
					alertDialog.setButton(activity.getResources().getText(R.string.alert_button_exit), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Unlike the dialog parent, the server-lost buttons prefer the
							// position screen when both screens are set.
							if (positionIHM != null)
								positionIHM.doBack();
							else
								coincheIHM.doBack();
						}
					});
					alertDialog.setButton2(activity.getResources().getText(R.string.alert_button_reconnect), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (positionIHM != null)
								positionIHM.reconnect();
							else
								coincheIHM.reconnect();
						}
					});
				} else if (dialogType == ALERT_DIALOG_PLAYER_LEFT || dialogType == ALERT_DIALOG_PLAYER_DO_NOT_RESPOND) {
					if (dialogType == ALERT_DIALOG_PLAYER_DO_NOT_RESPOND) {
						alertDialog.setMessage(playerName+" "+activity.getResources().getText(R.string.alert_message_player_not_responds));
					} else {
						alertDialog.setMessage(playerName+" "+activity.getResources().getText(R.string.alert_message_player_left));	
					}
					alertDialog.setButton(activity.getResources().getText(R.string.alert_button_exit), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							coincheIHM.doBack();
						}
					});
					alertDialog.setButton2(activity.getResources().getText(R.string.alert_button_add_ia), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The player is looked up by position when the button is pressed, so
							// it is whoever holds that seat at that moment.
							coincheIHM.replacePlayerByIA(CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPlayer(playerPosition));
						}
					});
					// Only the not-responding case offers a third button, which just dismisses and
					// keeps waiting.
					if (dialogType == ALERT_DIALOG_PLAYER_DO_NOT_RESPOND) {
						alertDialog.setButton3(activity.getResources().getText(R.string.alert_button_wait), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					}
				} else if (dialogType == ALERT_DIALOG_PLAYER_WANT_TO_JOIN) {
					alertDialog.setMessage(playerName+" "+activity.getResources().getText(R.string.alert_message_player_join));
					alertDialog.setButton(activity.getResources().getText(R.string.alert_button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The device id identifies the joining player to CouincheCommon for
							// both refuse and accept.
							CoincheResources.getCoincheResources().couincheCommon.refusePlayer(playerUid);
						}
					});
					alertDialog.setButton2(activity.getResources().getText(R.string.alert_button_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CoincheResources.getCoincheResources().couincheCommon.acceptPlayer(playerUid);
						}
					});
				} else if (dialogType == ALERT_DIALOG_NEW_GAME) {
					alertDialog.setMessage(activity.getResources().getText(R.string.replay_game));
					alertDialog.setButton(activity.getResources().getText(R.string.alert_button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertDialog.setButton2(activity.getResources().getText(R.string.alert_button_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CoincheResources.getCoincheResources().couincheCommon.newGame();
						}
					});
				}
				// No dialog is shown over a finishing activity; the message still counts as
				// handled.
				if (activity.isFinishing()) return true;
				alertDialog.show();
				return true;
			}
		} catch (Exception e) {
			// Any failure while building is recorded, reported with a toast that finishes the
			// activity, and followed by doBack.
			ExceptionManager.getExceptionManager().addException(e);
			activity.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
			activity.doBack();
		}

		// Reached for messages without a dialog type and after a caught exception.
		return false;
	}

	public void createAlertDialog(int dialogType, CoinchePlayer player) {
		Log.d(LOG_TAG, "createAlertDialog");
		// Requests made while a dialog is showing are dropped, not queued; the check runs at
		// request time, before the message is handled.
		if (alertDialog != null && alertDialog.isShowing()) return;
		
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt(DIALOG_TYPE, dialogType);
		
		// Without a player, or without player info, the name and uid keys are simply absent from
		// the Bundle.
		if (player != null) {
			b.putInt(PLAYER_POSITION, player.getPosition());
			if (player.getPlayerInfo() != null) {
				b.putString(PLAYER_NAME, player.getPlayerInfo().getPlayerLogin());
				b.putString(PLAYER_UID, player.getPlayerInfo().getDeviceId());
			}
		}
		msg.setData(b);
		Log.d(LOG_TAG, "sendMessage result="+handler.sendMessage(msg));
	}

	/**
	 * Back, new-game, not-responding and join requests have wrappers; server-lost and player-left
	 * are requested through createAlertDialog.
	 */
	public void backAlertDialog() {
		createAlertDialog(ALERT_DIALOG_BACK, null);
	}

	public void newGameAlertDialog() {
		createAlertDialog(ALERT_DIALOG_NEW_GAME, null);
	}
	
	public void playerDoNotRespondAlertDialog(CoinchePlayer player) {
		createAlertDialog(ALERT_DIALOG_PLAYER_DO_NOT_RESPOND, player);
	}
	
	public void playerWantToJoin(CoinchePlayer player) {
		createAlertDialog(ALERT_DIALOG_PLAYER_WANT_TO_JOIN, player);
	}
}
