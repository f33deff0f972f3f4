package com.tordavik.gamecard.coinche.tools;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Shows a long toast on the Handler's thread and can then finish the activity.
 */
public class WarningToast implements Handler.Callback {
	private Activity activity;
	private Handler handler;
	private static final String MESSAGE = "message";
	private static final String MUST_FINISH = "must_finish";
	
	public WarningToast(Activity activity) {
		this.activity = activity;
		handler = new Handler(this);
	}
	
	public void createToast(int resId, boolean finish) {
		// The resource text is resolved on the caller's thread, before posting.
		createToast(activity.getResources().getText(resId).toString(), finish);
	}
	
	public void createToast(String text, boolean finish) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString(MESSAGE, text);
		b.putBoolean(MUST_FINISH, finish);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	public boolean handleMessage(Message msg) {
		Bundle b = msg.getData();
		String text = b.getString(MESSAGE);
		boolean finish = b.getBoolean(MUST_FINISH, false);
		// A message without text is not handled and returns false.
		if (text != null) {
			// Callers often close the screen right after asking for the toast, so it is shown even
			// once finishing; only a second finish() is not run.
			Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
			if (finish && !activity.isFinishing()) activity.finish();
			return true;
		}
		return false;
	}
}
