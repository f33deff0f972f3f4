/*
 * Shows and hides a single indeterminate progress dialog from any thread. createLoadingDialog and
 * dismissLoadingDialog post an action to a Handler bound to the constructing thread. handleMessage
 * applies these actions in posting order to the one dialog kept in currentLoadingDialog.
 */
package com.tordavik.gamecard.coinche.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class LoadingDialog implements Handler.Callback {
	private ProgressDialog currentLoadingDialog;
	private Activity activity;
	private Handler handler;
	private static final String LOG_TAG = "LoadingDialog";
	private static final String MESSAGE_ID = "message_id";
	private static final String ACTION = "action";
	private static final int ACTION_CREATE = 0;
	private static final int ACTION_DISMISS = 1;
	
	public LoadingDialog(Activity activity) {
		this.activity = activity;
		handler = new Handler(this);
	}
	
	public void createLoadingDialog(int messageId) {
		Log.i(LOG_TAG, "createLoadingDialog()");
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt(ACTION, ACTION_CREATE);
		b.putInt(MESSAGE_ID, messageId);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	public void dismissLoadingDialog() {
		Log.i(LOG_TAG, "dismissLoadingDialog()");
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt(ACTION, ACTION_DISMISS);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	public boolean handleMessage(Message msg) {
		try {
			Log.i(LOG_TAG, "handleMessage()");
			// Messages that arrive after the activity began finishing are dropped without touching
			// the dialog.
			if (activity.isFinishing()) return true;
			Bundle b = msg.getData();
			int messageId = b.getInt(MESSAGE_ID, -1);
			int action = b.getInt(ACTION, -1);
			
			if (action == ACTION_CREATE && messageId != -1) {
				Log.i(LOG_TAG, "handleMessage() ACTION_CREATE");
				// A second create replaces the visible dialog instead of stacking another.
				if (currentLoadingDialog != null) currentLoadingDialog.dismiss();
				currentLoadingDialog = ProgressDialog.show(activity, "",	activity.getResources().getText(messageId), true);
				return true;
			} else if (action == ACTION_DISMISS && currentLoadingDialog != null) {
				Log.i(LOG_TAG, "handleMessage() ACTION_DISMISS");
				if (currentLoadingDialog.isShowing())currentLoadingDialog.dismiss();
				currentLoadingDialog = null;
			}
		} catch (Exception e) {
			// Errors are only recorded; the UI is left as it is.
			ExceptionManager.getExceptionManager().addException(e);
		}
		return false;
	}
}
