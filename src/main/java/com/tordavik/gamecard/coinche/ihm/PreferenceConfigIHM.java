/*
 * Shows the shared CoincheConfig singleton in radio buttons, checkboxes and text fields, and lets
 * the user edit it. Saving checks that the login and score fields are filled in, writes every
 * value back into the singleton, persists it through Main.getDAO() and closes the screen. Back
 * discards the edits. Selecting the contree game type locks the cheat-announce checkbox, and
 * leaving it unlocks the box again. Each handler catches any exception, records it with
 * ExceptionManager, shows an error toast and closes the screen.
 */
package com.tordavik.gamecard.coinche.ihm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinche.tools.WarningToast;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;

/**
 * Preference settings IHM
 */
public class PreferenceConfigIHM extends Activity {

	/**
	 * Created first in onCreate so that the catch blocks of this class can show the unknown-error
	 * toast through getWarningToastHandler.
	 */
	private WarningToast warningToast;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs outside the try, so a failure in the framework's own creation step is not turned
        // into a toast.
        super.onCreate(savedInstanceState);

		try{
	        // Built before any view work so that a later failure inside this try can still report
	        // itself through the toast.
	        warningToast=new WarningToast(PreferenceConfigIHM.this);
	        
	        // Full screen setting
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // requestWindowFeature must run before setContentView, because Android rejects window
	        // features once content has been added.
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        
	        // View settings
	        setContentView(R.layout.config_menu);
	        
	        // Create listeners
	        ImageButton back = (ImageButton)findViewById(R.id.back_button);
	        back.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					backMethod();
				}});
	        ImageButton save = (ImageButton)findViewById(R.id.save_button);
	        save.setOnClickListener(new OnSaveConfigClick());
	        
	        // set values from saved config (game type: 0 = coinchee, 1 = simple belote, 2 = contree)
	        RadioButton belote=(RadioButton)findViewById(R.id.belote);
	        // Each game-type radio button is checked only when the stored game type equals its own
	        // constant, so at most one of the three starts selected.
	        belote.setChecked(CoincheConfig.CLASSIC_BELOTE_GAME == CoincheConfig.getCoincheConfig().getSimpleBelote());

	        RadioButton beloteCoinchee=(RadioButton)findViewById(R.id.belote_coinchee);
	        beloteCoinchee.setChecked(CoincheConfig.BELOTE_COINCHEE_GAME == CoincheConfig.getCoincheConfig().getSimpleBelote());
	        
	        RadioButton beloteContree=(RadioButton)findViewById(R.id.belote_contree);
	        beloteContree.setChecked(CoincheConfig.BELOTE_CONTREE_GAME == CoincheConfig.getCoincheConfig().getSimpleBelote());
	        // The listener is attached after the initial setChecked calls, so loading the stored
	        // state does not fire it. The cheat-announce box is set up directly below instead.
	        beloteContree.setOnCheckedChangeListener(new ContreeOnCheckedChangeListener());
	        

	        CheckBox underCut=(CheckBox)findViewById(R.id.under_cut);
	        underCut.setChecked(CoincheConfig.getCoincheConfig().isUnderCut());

	        CheckBox beloteCount=(CheckBox)findViewById(R.id.belote_count);
	        beloteCount.setChecked(CoincheConfig.getCoincheConfig().isBeloteCountToWin());

	        CheckBox donePointCount=(CheckBox)findViewById(R.id.done_point_count);
	        donePointCount.setChecked(CoincheConfig.getCoincheConfig().isDonePointsCount());

	        CheckBox directCall=(CheckBox)findViewById(R.id.direct_call);
	        directCall.setChecked(CoincheConfig.getCoincheConfig().isDirectCall());

	        CheckBox useAnnounce=(CheckBox)findViewById(R.id.use_announce);
	        // For contree the checkbox is disabled and shown unchecked, but the stored
	        // cheat-announce value is left untouched so it can be shown again later.
	        useAnnounce.setEnabled(CoincheConfig.BELOTE_CONTREE_GAME != CoincheConfig.getCoincheConfig().getSimpleBelote());
	        useAnnounce.setChecked(CoincheConfig.BELOTE_CONTREE_GAME != CoincheConfig.getCoincheConfig().getSimpleBelote()?
	        		CoincheConfig.getCoincheConfig().isUseCheatAnnounces():false);

	        CheckBox allAndWithoutTrump=(CheckBox)findViewById(R.id.all_without_trump);
	        allAndWithoutTrump.setChecked(CoincheConfig.getCoincheConfig().isAllAndWithoutTrump());

	        ((EditText)findViewById(R.id.score_to_win_text)).setText(""+CoincheConfig.getCoincheConfig().getScoreToWin());
	        ((EditText)findViewById(R.id.login_text)).setText(""+CoincheConfig.getCoincheConfig().getLogin());
	        ((CheckBox)findViewById(R.id.coinche_player_turn)).setChecked(CoincheConfig.getCoincheConfig().isCoinchePlayerTurn());
	        ((CheckBox)findViewById(R.id.over_self_announce)).setChecked(CoincheConfig.getCoincheConfig().isOverSelfAnnounce());
	        ((CheckBox)findViewById(R.id.auto_game_search)).setChecked(CoincheConfig.getCoincheConfig().isAutoGameSearch());
		}
		
		catch(Exception e) {
			// On any setup failure the error is logged and recorded, a toast is shown, and the
			// screen closes without changing the config.
			e.printStackTrace();
			ExceptionManager.getExceptionManager().addException(e);
			getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
			backMethod();
		}
	}

    @Override
    protected void onResume() {
    	// The uncaught-exception handler is set again on every resume, so crashes are sent to
    	// ExceptionManager while this screen is in front.
    	super.onResume();
        // Set application Exception handler : write error to error logs
        Thread.setDefaultUncaughtExceptionHandler(ExceptionManager.getExceptionManager());
    }

   /**
    * Only finishes the activity. Edits that were not saved are dropped, because the config is
    * written only in OnSaveConfigClick.
    */
   private void backMethod() {
	   finish();
   }
   
   /**
    * <p>Description : Called when back command is pressed, closes the view.</p>
    */
   @Override
   public void onBackPressed() {
	   // The hardware back key discards edits in the same way as the on-screen back button.
	   backMethod();
   }
   
   /**
    * <p>Description : SaveMethod listener save changed value and redirect to previous view.</p>
    */
   private class OnSaveConfigClick implements OnClickListener {
	   @Override
	   public void onClick(View v) {
		   try {
			   EditText login = (EditText) findViewById(R.id.login_text);
			   EditText scoreToWin = (EditText) findViewById(R.id.score_to_win_text);;

               // The login is checked before the score. An empty field shows a toast that does not
               // close the screen, and nothing is written to the config.
               if (login.getText().toString().length() == 0) {
                   getWarningToastHandler().createToast(R.string.toast_login_length_min, false);
               }
               else if (scoreToWin.getText().toString().length() == 0) {
                   // Only empty text is rejected here. Text such as "abc" gets past this check and
                   // fails at Integer.parseInt below.
                   getWarningToastHandler().createToast(R.string.toast_score_length_min, false);
               }
               else{
            	   // Integer.parseInt throws on non-numeric or overflowing text before any value is
            	   // changed; the catch then shows the error toast and closes the screen without saving.
            	   int score = Integer.parseInt(scoreToWin.getText().toString());
            	   // Update config with changed values
            	   RadioButton beloteCoinchee = (RadioButton) findViewById(R.id.belote_coinchee);
            	   RadioButton belote = (RadioButton) findViewById(R.id.belote);
            	   RadioButton beloteContree = (RadioButton) findViewById(R.id.belote_contree);
	               // The radio buttons are tested in order coinchee, classic, contree. If none is
	               // checked, the stored game type stays as it was.
	               if (beloteCoinchee.isChecked()) {
	            	   CoincheConfig.getCoincheConfig().setSimpleBelote(CoincheConfig.BELOTE_COINCHEE_GAME);
	               }
	               else if(belote.isChecked()) {
	            	   CoincheConfig.getCoincheConfig().setSimpleBelote(CoincheConfig.CLASSIC_BELOTE_GAME);
	               }
	               else if(beloteContree.isChecked()) {
	            	   CoincheConfig.getCoincheConfig().setSimpleBelote(CoincheConfig.BELOTE_CONTREE_GAME);
	               }

	               CheckBox underCut = (CheckBox) findViewById(R.id.under_cut);
	               CoincheConfig.getCoincheConfig().setUnderCut(underCut.isChecked());
	               
	               CheckBox beloteCount = (CheckBox) findViewById(R.id.belote_count);
	               CoincheConfig.getCoincheConfig().setBeloteCountToWin(beloteCount.isChecked());

	               CheckBox donePointsCount = (CheckBox) findViewById(R.id.done_point_count);
	               CoincheConfig.getCoincheConfig().setDonePointsCount(donePointsCount.isChecked());

	               CheckBox directCall = (CheckBox) findViewById(R.id.direct_call);
	               CoincheConfig.getCoincheConfig().setDirectCall(directCall.isChecked());

	               // This test reads the game type that was just saved above. For contree the
	               // cheat-announce value is not written, so the value saved before survives for
	               // when another game type is chosen.
	               if (CoincheConfig.BELOTE_CONTREE_GAME != CoincheConfig.getCoincheConfig().getSimpleBelote()) {
		               CheckBox useAnnounce = (CheckBox) findViewById(R.id.use_announce);
		               CoincheConfig.getCoincheConfig().setUseCheatAnnounces(useAnnounce.isChecked());
	               }

	               CheckBox allAndWithoutTrump = (CheckBox) findViewById(R.id.all_without_trump);
	               CoincheConfig.getCoincheConfig().setAllAndWithoutTrump(allAndWithoutTrump.isChecked());

	               CheckBox coinchePlayerTurn = (CheckBox) findViewById(R.id.coinche_player_turn);
	               CoincheConfig.getCoincheConfig().setCoinchePlayerTurn(coinchePlayerTurn.isChecked());

	               CheckBox overSelfAnnounce = (CheckBox) findViewById(R.id.over_self_announce);
	               CoincheConfig.getCoincheConfig().setOverSelfAnnounce(overSelfAnnounce.isChecked());

	               CheckBox autoGameSearch = (CheckBox) findViewById(R.id.auto_game_search);
	               CoincheConfig.getCoincheConfig().setAutoGameSearch(autoGameSearch.isChecked());

	               // Any value that Integer.parseInt accepts is stored unchanged, for example "-5"
	               // becomes -5.
	               CoincheConfig.getCoincheConfig().setScoreToWin(score);
	               CoincheConfig.getCoincheConfig().setLogin(login.getText().toString());
	               // store new values
	               CoincheConfig.saveConfig(Main.getDAO());
	               
	               // The screen closes only after the config has been saved. A validation toast
	               // above leaves it open.
	               backMethod();
               }
               
           }
		   
       	catch(Exception e) {
       		// All setters run before saveConfig. If saving fails, the in-memory singleton already
       		// holds the new values even though they were not persisted, and the screen then
       		// closes.
       		e.printStackTrace();
       		ExceptionManager.getExceptionManager().addException(e);
       		getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
       		backMethod();
       	}
	   }
   }
   
   /**
    * <p>Description : Listener for contree selection</p>
    */
   public class ContreeOnCheckedChangeListener implements OnCheckedChangeListener {
	   
	   @Override
	   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		   try {
			   // This fires only for the contree button. Becoming checked locks the cheat-announce
			   // box, and becoming unchecked means another game type was chosen.
			   if (isChecked) {
				   CheckBox useAnnounce=(CheckBox)findViewById(R.id.use_announce);
				   useAnnounce.setEnabled(false);
				   useAnnounce.setChecked(false);
			   }
			   else{	
				   CheckBox useAnnounce=(CheckBox)findViewById(R.id.use_announce);
				   useAnnounce.setEnabled(true);
				   // The box is restored from the stored config value, not from what it showed
				   // before contree was picked. A tick the user made and never saved is therefore
				   // lost.
				   useAnnounce.setChecked(CoincheConfig.getCoincheConfig().isUseCheatAnnounces());
			   }
		   }
   	
	   catch(Exception e) {
		   e.printStackTrace();
		   ExceptionManager.getExceptionManager().addException(e);
		   getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
		   backMethod();
	   }
   
	   }
   }

	/**
	 * @return the warningToast
	 */
	public WarningToast getWarningToastHandler() {
		// Returns the toast helper created at the start of onCreate.
		return warningToast;
	}

}
