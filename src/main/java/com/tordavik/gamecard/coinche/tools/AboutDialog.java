/*
 * Builds and shows a one-button dialog with the about title and text from the given activity's
 * resources; nothing is returned or kept.
 */
package com.tordavik.gamecard.coinche.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.tordavik.gamecard.coinchelite.R;

public class AboutDialog {
	public static void displayAboutDialog(Activity activity) {
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle(activity.getResources().getText(R.string.menu_about));
		alertDialog.setMessage(activity.getResources().getText(R.string.about_text));
		// The OK listener is empty because pressing an AlertDialog button already dismisses the
		// dialog.
		alertDialog.setButton(activity.getResources().getText(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}
}
