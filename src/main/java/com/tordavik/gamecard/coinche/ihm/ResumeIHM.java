package com.tordavik.gamecard.coinche.ihm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tordavik.gamecard.coinche.db.DAO;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;

/**
 * Menu que l'on utilise pour faire une nouvelle partie ou reprendre une partie
 *
 */
public class ResumeIHM extends Activity {
	
	public static final String APPLICATION_PACKAGE = "com.tordavik.gamecard.coinche";
	public static final String DEFAULT_ADDRESS = "10.0.2.2";
	public static final int DEFAULT_PORT = 12345;
	
	public static DAO dao;
	
	/**
	 * Méthode appelée à la création
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			
			//suppression titre et barre de menu
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Both window changes must be made before setContentView, since requesting a window
			// feature after the content is set throws; that is why they come first.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			setContentView(R.layout.resume_menu);
	
			//quitter
			findViewById(R.id.quit_button).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					backMethod();
				}
			});
			
			//nouvelle partie
			Button button = (Button) findViewById(R.id.play_new_game);
			button.setOnClickListener(new OnNewGameClick());
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
			button.setLayoutParams(new LinearLayout.LayoutParams(Main.BUTTON_WIDTH, Main.BUTTON_HEIGHT));
			
			//reprendre partie
			button = (Button) findViewById(R.id.play_resume_game);
			button.setOnClickListener(new OnResumeGameClick());
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Main.MEDIUM_TEXT_SIZE);
			button.setLayoutParams(new LinearLayout.LayoutParams(Main.BUTTON_WIDTH, Main.BUTTON_HEIGHT));
			
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionManager.getExceptionManager().addException(e);
			// Any failure while building the menu closes the activity instead of leaving a
			// half-wired screen, after the exception is recorded.
			backMethod();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume, not only on create, so the exception manager is the default handler
		// again whenever this screen comes back to the front.
		Thread.setDefaultUncaughtExceptionHandler(ExceptionManager.getExceptionManager());
	}

	/**
	 * Quitter la page de menu
	 */
	private void backMethod() {
		finish();
	}

	/**
	 * Appelée lors d'un appui sur le bouton back du téléphone
	 */
	@Override
	public void onBackPressed() {
		backMethod();
	}

	/**
	 * Classe de callback lors d'un appui sur le bouton "nouvelle partie"
	 */
	private class OnNewGameClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				// Both buttons run the same game setup; the only difference is whether the saved
				// game is cleared before the game activity starts.
				Main.initGame();

				//nouvelle partie
				CoincheConfig.getCoincheConfig().setSavedGame(null);
				
				//création de l'activité du jeu
				Intent intent = new Intent(ResumeIHM.this, CoincheIHM.class);
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    ResumeIHM.this.startActivity(intent);
				// The menu finishes once the game activity is launched, so pressing back in the
				// game does not return here.
				ResumeIHM.this.finish();			
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionManager.getExceptionManager().addException(e);
				backMethod();
			}
		}
	}

	/**
	 * Classe de callback lors d'un appui sur le bouton "reprendre la partie"
	 */
	private class OnResumeGameClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				
				// The saved game in the config is left as it is, and the game activity is expected
				// to pick it up from there.
				Main.initGame();

				//création de l'activité du jeu
				Intent intent = new Intent(ResumeIHM.this, CoincheIHM.class);
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    ResumeIHM.this.startActivity(intent);
				ResumeIHM.this.finish();			
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionManager.getExceptionManager().addException(e);
				backMethod();
			}
		}
	}
}
