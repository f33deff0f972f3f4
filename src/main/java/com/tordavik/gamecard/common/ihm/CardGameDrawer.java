package com.tordavik.gamecard.common.ihm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.common.core.GameCardCommon;
import com.tordavik.gamecard.common.object.Card;
import com.tordavik.gamecard.common.players.Player;

/**
 * View drawing the card game and managing touch interaction
 */
public abstract class CardGameDrawer extends View {
    private static final String LOG_TAG = "CardGameDrawer";

    /**
     * Static sizes shared by all drawers. Until they are assigned they are 0, so draw targets are
     * empty and hit tests only match the card's exact corner point.
     */
    public static int CARD_WIDTH;
    public static int CARD_HEIGHT;

    protected Card currentCard;//Will draw different if null or not

    // Handler to refresh
    private RefreshHandler mRedrawHandler;

    /**
     * Constructor
     */
    public CardGameDrawer(Context context) {
        super(context);
        Log.i(LOG_TAG, "CardGameDrawer()");

        // The listener routes every touch through manageTouch and catches its exceptions.
        setOnTouchListener(new MyOnTouchListener());
        mRedrawHandler = new RefreshHandler();
    }

    /**
     * Reinitialize the interaction
     */
    public void reinit() {

    }

    /**
     * Draw the desktop game
     * @param canvas the designated canvas for drawing
     */
    protected abstract void drawDesktop(Canvas canvas);

    /**
     * Draw the different scores
     * @param canvas the designated canvas for drawing
     * @param phoenixCommon the common object
     */
    protected abstract void drawScore(Canvas canvas, CouincheCommon phoenixCommon);

    /**
     * Draw the main player card hand
     * @param canvas the designated canvas for drawing
     * @param mainPlayer the main player
     * @param phoenixCommon the common object
     */
    protected abstract void drawMainPlayerCardHand(Canvas canvas, Player mainPlayer, CouincheCommon phoenixCommon);

    /**
     * Manage the touch event for game interaction
     * @param view the designated view
     * @param event the {@link android.view.MotionEvent}
     * @return true if the event was consumed
     */
    protected abstract boolean manageTouch(View view, MotionEvent event);

    /**
     * Test if card is inside game zone
     * @param card the {@link com.tordavik.gamecard.common.object.Card} to check
     * @return true if card is inside game zone, false otherwise
     */
    protected abstract boolean isInGameZone(Card card);

    /**
     * Ask to the CardGameDrawer to refresh
     */
    public void askForRefresh() {
        // Delay 0 queues the invalidate on the handler's thread. That thread is the one that built
        // the view, so the game thread can call this.
        mRedrawHandler.refresh(0);
    }

    /**
     * Draw a card
     * @param canvas the designated canvas for drawing
     * @param card the card to draw
     * @param x the x coordinate of the card
     * @param y the y coordinate of the card
     * @param highlight true if card must be highlight, false otherwise
     * @param phoenixCommon the common object
     */
    protected void drawCard(Canvas canvas, Card card, int x, int y, boolean highlight, CouincheCommon phoenixCommon){
        // getIdentifier gives 0 when no drawable matches. The overload below then decodes no
        // bitmap and draws nothing, but it still records the position.
        int imageId = getResources().getIdentifier(Main.APPLICATION_PACKAGE + ":drawable/" + card.getPictureName(), null, null);
        drawCard(canvas, card, imageId, x, y, highlight, phoenixCommon);
    }

    /**
     * Draw a card
     * @param canvas the designated canvas for drawing
     * @param card the card to draw
     * @param x the x coordinate of the card
     * @param y the y coordinate of the card
     * @param pictureId the id of the card resource
     * @param highlight true if card must be highlight, false otherwise
     * @param phoenixCommon the common object
     */
    protected void drawCard(Canvas canvas, Card card, int pictureId, int x, int y, boolean highlight, CouincheCommon phoenixCommon){
        // While the human drags the current card, its position comes from moveCard and the
        // caller's x, y are ignored. Otherwise the drawn spot is stored so later touches can
        // hit-test it.
        if (CoincheResources.getCoincheResources().couincheCommon.getCurrentPhase() == GameCardCommon.HUMAN_TURN_CARD_STATE
                && currentCard == card) {
            x = card.getPosition().x;
            y = card.getPosition().y;
        } else {
            card.setPosition(new Point(x, y));//Draw card at (x,y)
        }

        // Decoded again on every draw call.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), pictureId);
        if (bitmap != null) {
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect target = new Rect(x, y, (x + CARD_WIDTH), (y + CARD_HEIGHT));
            Paint paint = null;
            // Alpha 200 of 255 shows the card being handled as slightly see-through.
            if (currentCard == card) {
                paint = new Paint();
                paint.setAlpha(200);//Change alpha of current card
            }
            canvas.drawBitmap(bitmap, src, target, paint);
        }
    }

    /**
     * Move the card
     * @param card the card to move
     * @param x the x coordinate of the card
     * @param y the y coordinate of the card
     */
    protected void moveCard(Card card, int x, int y) {
        // Keeps the finger's offset inside the card. For example, first position (100,400) grabbed
        // at (120,420) and moved to (150,300) gives (130,380).
        card.setPosition(new Point(x + card.getCardFirstPosition().x - card.getCardSelectedPosition().x,
                y + card.getCardFirstPosition().y - card.getCardSelectedPosition().y));
    }

    /**
     * Select a card if it is select by a move event
     * @param x the x position of the event move
     * @param y the y position of the event move
     * @param phoenixCommon the common object
     * @return null if card is not select, the selected <code>Card</code> otherwise
     */
    protected Card selectCardInHand(int x, int y, CouincheCommon phoenixCommon) {
        Log.i(LOG_TAG, "selectCardInHand() positionX=" + x + " positionY=" + y);

        Player mainPlayer = phoenixCommon.getMainPlayer();
        // Scans from the highest index down so that the last-drawn, overlapping card wins. Empty
        // slots are skipped, and the bounds are inclusive on all edges.
        for (int i = mainPlayer.getNbCardMax() - 1; i >= 0; i--) {//Select the topmost card
            Card card = mainPlayer.getCard(i);
            if (card != null &&
                    card.getPosition().x <= x && card.getPosition().x + CARD_WIDTH >= x
                    && card.getPosition().y <= y && card.getPosition().y + CARD_HEIGHT >= y) {
                // Copies the point so that later setPosition calls leave the saved start
                // untouched.
                card.setCardFirstPosition(new Point(card.getPosition()));
                card.setCardSelectedPosition(new Point(x, y));
                Log.i(LOG_TAG, "++++++++++++++++++++++++++++++++SselectCardInHand() card=" + card);
                return card;
            }
        }
        return null;
    }


    /**
     * Class for manage touch
     */
    protected class MyOnTouchListener implements View.OnTouchListener {
        public MyOnTouchListener() {
            super();
        }

        /**
         * {@inheritDoc}
         */
        public boolean onTouch(View view, MotionEvent event) {
            try {
                return manageTouch(view, event);
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionManager.getExceptionManager().addException(e);
            }
            // On an exception the event is still reported as consumed.
            return true;
        }
    }

    /**
     * Handle to refresh the canvas
     */
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            CardGameDrawer.this.invalidate();
        }

        public void refresh(long delay) {
            try {
                // Dropping any pending message merges bursts of refresh requests into a single
                // invalidate.
                removeMessages(0);
                sendMessageDelayed(obtainMessage(0), delay);
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionManager.getExceptionManager().addException(e);
            }
        }
    }
}
