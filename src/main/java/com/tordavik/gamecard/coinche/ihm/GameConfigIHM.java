/*
 * Shows the game configuration held by the shared couincheCommon as a read-only, full-screen form.
 * onCreate loads the config_menu layout, makes the back button finish the activity, and hides the
 * save button. It copies each setting into its radio button, checkbox or text field and disables
 * most of them. Finally it removes the auto-search checkbox and clears the login area, neither of
 * which belongs in this view.
 */
package com.tordavik.gamecard.coinche.ihm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinchelite.R;

/**
 * Activity whose goal is to display the current Coinche config
 */
public class GameConfigIHM extends Activity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // couincheCommon has to be set before this activity starts, for example by
    // ClientPositionIHM.initIHM; otherwise this line throws before any layout is shown.
    CoincheConfig coincheConfig = CoincheResources.getCoincheResources().couincheCommon.getCoincheConfig();

    // Full screen without title
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Android requires requestWindowFeature to be called before setContentView, so this order must
    // stay.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    // Set main layout
    setContentView(R.layout.config_menu);
    // Link config close event
    ImageButton button = ((ImageButton) this.findViewById(R.id.back_button));
    // Back only finishes the activity; there is nothing to save.
    button.setOnClickListener(new View.OnClickListener() {
      
      /**
       * onClick function for back button
       * @param v the view clicked
       */
      @Override
      public void onClick(final View v) {
        backMethod();
      }
    });
    // Make the last icon not visible
     button = ((ImageButton) this.findViewById(R.id.save_button));
     // INVISIBLE keeps the button's space in the layout, unlike GONE.
     button.setVisibility(View.INVISIBLE);
    
    // Set the config value
    RadioButton radioButton = ((RadioButton) findViewById(R.id.belote));
    // getSimpleBelote() returns a mode: 1 for belote, 0 for coinchée, 2 for contrée.
    radioButton.setChecked(coincheConfig.getSimpleBelote() == CoincheConfig.CLASSIC_BELOTE_GAME);
    // At most one of the three radio buttons ends up checked; a mode value matching none of the
    // constants leaves all three unchecked.
    radioButton.setEnabled(false);
    
    radioButton = ((RadioButton) findViewById(R.id.belote_coinchee));
    radioButton.setChecked(coincheConfig.getSimpleBelote() == CoincheConfig.BELOTE_COINCHEE_GAME);
    radioButton.setEnabled(false);
    
    radioButton = ((RadioButton) findViewById(R.id.belote_contree));
    radioButton.setChecked(coincheConfig.getSimpleBelote() == CoincheConfig.BELOTE_CONTREE_GAME);
    radioButton.setEnabled(false);
 
    CheckBox checkBox = ((CheckBox) findViewById(R.id.under_cut));
    checkBox.setChecked(coincheConfig.isUnderCut());
    checkBox.setEnabled(false);
    
    checkBox = ((CheckBox) findViewById(R.id.belote_count));
    checkBox.setChecked(coincheConfig.isBeloteCountToWin());
    checkBox.setEnabled(false);

    checkBox = ((CheckBox) findViewById(R.id.done_point_count));
    checkBox.setChecked(coincheConfig.isDonePointsCount());
    checkBox.setEnabled(false);

    checkBox = ((CheckBox) findViewById(R.id.direct_call));
    checkBox.setChecked(coincheConfig.isDirectCall());
    checkBox.setEnabled(false);
    
    checkBox = ((CheckBox) findViewById(R.id.use_announce));
    // Checked only when the mode is not contrée and cheat announces are on. For example, contrée
    // with the flag true shows the box unchecked.
    checkBox.setChecked((coincheConfig.getSimpleBelote() != CoincheConfig.BELOTE_CONTREE_GAME) && coincheConfig.isUseCheatAnnounces());
    checkBox.setEnabled(false);
    
    checkBox = ((CheckBox) findViewById(R.id.all_without_trump));
    checkBox.setChecked(coincheConfig.isAllAndWithoutTrump());
    checkBox.setEnabled(false);
    
    checkBox = ((CheckBox) findViewById(R.id.coinche_player_turn));
    // This checkbox and the next are left enabled.
    checkBox.setChecked(coincheConfig.isCoinchePlayerTurn());
    
    checkBox = ((CheckBox) findViewById(R.id.over_self_announce));
    checkBox.setChecked(coincheConfig.isOverSelfAnnounce());
    
    EditText text = ((EditText) findViewById(R.id.score_to_win_text));
    // The score is turned into text by concatenating it with an empty string.
    text.setText("" + coincheConfig.getScoreToWin());
    text.setEnabled(false);
    
    // Remove auto game button
    CheckBox autoGameSearch = ((CheckBox) findViewById(R.id.auto_game_search));
    LinearLayout mainLayout = ((LinearLayout) findViewById(R.id.config_frame));
    mainLayout.removeView(autoGameSearch);
    
    // Remove Login area
    LinearLayout loginArea = ((LinearLayout) findViewById(R.id.login_linear_layout));
    // The login container stays in the layout but has no children left.
    loginArea.removeAllViews();
  }
  
  
  @Override
  protected void onResume() {
    // Each resume installs the shared ExceptionManager again as the default handler for uncaught
    // exceptions.
    super.onResume();
    // Define Exception management
    Thread.setDefaultUncaughtExceptionHandler(ExceptionManager.getExceptionManager());
  }

  private void backMethod() {
    finish();
  }

  @Override
  public void onBackPressed() {
    backMethod();
  }
  
}
