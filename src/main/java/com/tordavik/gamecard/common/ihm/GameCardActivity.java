package com.tordavik.gamecard.common.ihm;

import android.app.Activity;

import com.tordavik.gamecard.coinche.tools.GameAlertDialog;
import com.tordavik.gamecard.coinche.tools.LoadingDialog;
import com.tordavik.gamecard.coinche.tools.WarningToast;

/**
 * Base class for the game card activities
 */
public abstract class GameCardActivity extends Activity {

    /**
     * Get the activity loading dialog
     *
     * @return loading dialog the activity loading dialog
     */
    public abstract LoadingDialog getLoadingDialogHandler();

    /**
     * Get the warning toast
     *
     * @return warning toast the warning toast
     */
    public abstract WarningToast getWarningToastHandler();

    /**
     * Get the game alert dialog
     *
     * @return the game alert dialog
     */
    public abstract GameAlertDialog getGameAlertHandler();

    public abstract void updateActivity();
    
    /**
     * Do last actions before close the application
     */
    public abstract void doFinalize();

    /**
     * Do the back action
     */
    public abstract void doBack();
    
}
