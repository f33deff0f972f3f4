/*
 * Lets any thread ask an activity to refresh: updateActivity posts an empty message to a Handler
 * bound to the constructing thread, and handleMessage then calls the activity's updateActivity
 * there.
 */
package com.tordavik.gamecard.coinche.tools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tordavik.gamecard.common.ihm.GameCardActivity;

public class MyHandlerCallback implements Handler.Callback {
	private GameCardActivity activity;
	private Handler handler;
	private static final String LOG_TAG = "MyHandlerCallback";

	public MyHandlerCallback(GameCardActivity activity) {
		this.activity = activity;
		handler = new Handler(this);
	}

	public boolean handleMessage(Message msg) {
		// Skips the refresh once the activity is finishing.
		if (activity.isFinishing()) return true;
		activity.updateActivity();
		return false;
	}

	public void updateActivity() {
		Log.d(LOG_TAG, "sendMessage");
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		msg.setData(b);
		Log.d(LOG_TAG, "sendMessage result="+handler.sendMessage(msg));
	}
}
