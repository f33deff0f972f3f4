/*
 * Opens a cancelable dialog that asks for a login, prefilled from the saved config; on connect it
 * saves a non-empty login, then starts the internet menu.
 */
package com.tordavik.gamecard.coinche.tools;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;

public class LoginPasswordDialog {
	
	public static void displayLoginPasswordDialog(final Main main) {
		int width = main.getWindowManager().getDefaultDisplay().getWidth();
        final Dialog dialog = new Dialog(main);
        dialog.setContentView(R.layout.login_password_dialog);
        dialog.setCancelable(true);
        LinearLayout login_password = (LinearLayout) dialog.findViewById(R.id.login_password);
        // The content is sized to half the default display width, e.g. 400 pixels on an 800-pixel
        // screen.
        login_password.setLayoutParams(new FrameLayout.LayoutParams(width/2, FrameLayout.LayoutParams.WRAP_CONTENT));
        TextView login = (TextView) dialog.findViewById(R.id.login_text);
		login.setText(CoincheConfig.getCoincheConfig().getLogin());
		dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dialog.cancel(); } });
		dialog.findViewById(R.id.connect_button).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			// Looks up the same view as the prefill, read here as an editable field so the typed
			// value is used.
			EditText login = (EditText) dialog.findViewById(R.id.login_text);
			// An empty login shows a warning toast and keeps the dialog open.
			if (login.getText().toString().length() == 0) {
				main.getWarningToastHandler().createToast(R.string.toast_login_length_min, false);
				return;
			} else {
				CoincheConfig.getCoincheConfig().setLogin(login.getText().toString());
				// Saved through the DAO before the menu starts and the dialog closes.
				CoincheConfig.saveConfig(Main.getDAO());
				main.startInternetMenu();
				dialog.cancel();
			}
		} });
        
		dialog.show();
	}
}
