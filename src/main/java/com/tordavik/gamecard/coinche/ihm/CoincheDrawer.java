/*
 * Draws the coinche table on an Android view and turns touches into coinche calls and card plays.
 * onDraw reads the shared game state from the CoincheResources singleton and picks what to draw
 * from the current phase: bids while bidding, the chosen contract while playing, then opponents'
 * card backs, the compass, the coinche banner, the trick and, last, the main player's hand. Every
 * seat is rotated by the main player's position, so the main player always sits in screen slot 0
 * (bottom), then 1 right, 2 top and 3 left. Card, announce and compass sizes are computed lazily
 * from the view height on the first draw and kept in static fields that all instances share.
 * manageTouch changes the state through the game object and calls invalidate to redraw.
 */
package com.tordavik.gamecard.coinche.ihm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.AnnounceList;
import com.tordavik.gamecard.coinche.object.CheatAnnounceBoard;
import com.tordavik.gamecard.coinche.object.CheatAnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheCardHand;
import com.tordavik.gamecard.coinche.object.CoincheCardTrick;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinchelite.Main;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.ihm.CardGameDrawer;
import com.tordavik.gamecard.common.object.Card;
import com.tordavik.gamecard.common.players.Player;

public class CoincheDrawer extends CardGameDrawer 
	{
	private static final String LOG_TAG = "CouincheDrawer";
	/**
	 * Width in pixels of the black vertical bar drawn by drawDesktop.
	 */
	private static final int LINE_SIZE = 3;
	/**
	 * Margin in pixels used for the announce positions and the compass square.
	 */
	private static final int INTER_SIZE = 10;
	/**
	 * Side of the compass square, set to a fifth of the view height by the first drawBoussole call
	 * and never recomputed while it is non-zero.
	 */
	protected static int BOUSSOLE_SIZE = 0;
	/**
	 * Set by initAnnounces to a tenth of the view height; the width is set to the same value, so
	 * announce images are square.
	 */
	protected static int  ANNOUNCE_HEIGHT = 0;
	protected static int  ANNOUNCE_WIDTH = 0;
	/**
	 * Indexed by screen slot (0 bottom, 1 right, 2 top, 3 left) and filled once by initAnnounces.
	 */
	private static int[] ANNONCES_POSITION_X = null;
	private static int[] ANNONCES_POSITION_Y = null;
	/**
	 * Alpha step per shade level: shades 1, 2 and 3 give alpha 50, 100 and 150, and shade 0 keeps
	 * opaque black.
	 */
	private static final int FADE_COEF = 50;
	/**
	 * A press counts as a tap only if it is released within this many milliseconds of ACTION_DOWN.
	 */
	private static final int ACTION_DOWN_TOUCH_DELAY = 300;
	/**
	 * A second tap counts as a double tap if it ends within this many milliseconds of the first
	 * tap's release.
	 */
	private static final int ACTION_DOUBLE_TOUCH_DELAY = 600;
	private long lastTouchDownDate;
	/**
	 * Release time of the first tap of a possible double tap; 0 makes the elapsed time huge, so no
	 * pending first tap exists.
	 */
	private long lastTouchUpDate;
	private int lastStatus;
	/**
	 * Card released by the first tap; a double tap plays a card only when both taps hit this same
	 * card.
	 */
	protected Card doubleTapCard;
	/**
	 * When true and the previous trick is full, the centre shows that trick on a bubble background
	 * instead of the current one.
	 */
	private boolean checkLastCardTrick = false;
	
	
	public CoincheDrawer(Context context) 
		{ 
		super(context); 
		// Registers itself in the singleton so other game code can reach this drawer.
		CoincheResources.getCoincheResources().cardGameDrawer = this;
		}
	@Override
	public void reinit()
	    {
		lastStatus=0;
	    }
	@Override
	protected void drawDesktop(Canvas canvas)
		{
		// Draws a LINE_SIZE-wide bar over the full height at a quarter of the width; with a width
		// of 800 it covers x 200 to 203.
		Rect r = new Rect(getWidth()/4,0,getWidth()/4,getHeight());
		r.right+=LINE_SIZE;
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.FILL);
		canvas.drawRect(r,p);
		}
	
	@Override
	protected void drawMainPlayerCardHand(Canvas canvas,Player mainPlayer,CouincheCommon cardGameCommon)
	    {
		// Bridges the base signature to the coinche overload; a main player that is not a
		// CoinchePlayer throws ClassCastException here.
		drawMainPlayerCardHand(canvas,(CoinchePlayer)mainPlayer ,cardGameCommon);
	    }
	protected void drawMainPlayerCardHand(Canvas canvas,CoinchePlayer mainPlayer,CouincheCommon cardGameCommon)
	    {
		Log.i(LOG_TAG, "drawMainPlayerCardHand()");
		// The row starts two and a half card widths left of centre, and each card overlaps the
		// previous one by half a width. With width 800 and CARD_WIDTH 100, cards sit at x 150,
		// 200, 250 and so on.
		int nb_card = 5;
		// Only the top two thirds of each card is on screen; the bottom third falls below the
		// view.
		int y = getHeight()-CARD_HEIGHT*2/3;
		int x = getWidth()/2 - nb_card*CARD_WIDTH/2;
		CoincheCardHand ch = mainPlayer.getCardHand();
		// The order of the hand depends on the phase: sortHand(5) while bidding, sorted by the
		// chosen trump colour once a contract exists, and getCardHand order otherwise.
		if(cardGameCommon.getCurrentPhase() == CouincheCommon.ANNOUNCE_STATE ||
				cardGameCommon.getCurrentPhase() == CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE)
			{
			ch = mainPlayer.sortHand(5);
			}
		else if(cardGameCommon.getCurrentPhase() == CouincheCommon.CHEAT_ANNOUNCE_STATE ||
				cardGameCommon.getCurrentPhase() == CouincheCommon.HUMAN_TURN_CHEAT_ANNOUNCE_STATE ||
				cardGameCommon.getCurrentPhase() == CouincheCommon.COUINCHED_STATE)
			{
			if(cardGameCommon.getChoosedAnnounce()!=null)
			    ch = mainPlayer.sortHand(cardGameCommon.getChoosedAnnounce().getColor());
			}
			
		// Walks every slot up to the hand's maximum, including empty ones, and x still advances on
		// null slots, so played cards leave gaps. next tells drawCard whether a card lies on top
		// of this one.
		for(int i=0;i<ch.getNbCardMax();i++)
			{
			Card card = ch.getCard(i);
			boolean next = (i+1<ch.getNbCardMax() && ch.getCard(i+1)!=null);
			if(card!=null)
			    drawCard(canvas,card,x,y,next,cardGameCommon);
			x+=CARD_WIDTH/2;
			}
		}
	
	protected void drawLogin(Canvas canvas,String login,int x,int y,CouincheCommon cardGameCommon)
		{
		// Uses the default Paint text size; only the colour and style are set.
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.STROKE);
		canvas.drawText(login, x,y, p);
		
		}
	@Override
	protected void drawCard(
			Canvas canvas,
			Card card,
			int x,
			int y,
			boolean pNext,
			CouincheCommon cardGameCommon)
		{
		// king (12) and queen (11) of trump get the belote / rebelote marks
		if(cardGameCommon.getChoosedAnnounce()!=null &&
			cardGameCommon.getBeloteAndReOwner()!=-1 &&
			((card.getColor() == cardGameCommon.getChoosedAnnounce().getColor() 
				&& card.getType()==Card.KING) 
			||(card.getColor() == cardGameCommon.getChoosedAnnounce().getColor() 
					&& card.getType()==Card.QUEEN)))
			{
			// The card picture is resolved by name at run time; getIdentifier returns 0 when no
			// drawable has that name.
			int cardDrawableId = this.getResources().getIdentifier(
						Main.APPLICATION_PACKAGE+":drawable/"+card.getPictureName(), null, null);
			int markDrawableId=0;
			if(card.getType()==Card.KING)
				markDrawableId=R.drawable.belote;
			else
				markDrawableId=R.drawable.rebelote;
			// The card is drawn first so the belote or rebelote mark lands on top of it at the
			// same place.
			drawCard(canvas,card,cardDrawableId,x,y,pNext,cardGameCommon);
			drawCard(canvas,card,markDrawableId,x,y,pNext,cardGameCommon);
			}
		else
			super.drawCard(canvas,card,x,y,pNext,cardGameCommon);
		
		}
	
	protected void drawCardBoard(
			Canvas canvas,
			CoincheCardTrick cardTrick,
			boolean showBubble,
			CouincheCommon cardGameCommon)
		{
		int width = getWidth();
		int height = getHeight();
		int card_width = CARD_WIDTH;
		int card_height = CARD_HEIGHT;
		int xcenter = width/2;
		int ycenter = height/2;
		
		// Four boxes around the centre, indexed by screen slot. With a centre of (400,240),
		// CARD_WIDTH 100 and CARD_HEIGHT 144, they are (350,212) bottom, (433,168) right,
		// (350,125) top and (267,168) left.
		int[] cardBoxX =
			{ 	
				xcenter-card_width/2,
				xcenter+card_width/3,
				xcenter-card_width/2,
				xcenter-4*card_width/3
			};
		
		int[]cardBoxY =
			{
				ycenter-card_height/5,
				ycenter-card_height/2,
				ycenter-4*card_height/5,
				ycenter-card_height/2
			};
		
		// The bubble is drawn before the cards, so it stays under them; it is stretched to three
		// card widths by 8/5 card heights around the centre.
		if(showBubble)
			{
			Bitmap bubble = BitmapFactory.decodeResource(getResources(),R.drawable.bubble_bkg);
			if(bubble!=null)
			canvas.drawBitmap(bubble,new Rect(0,0,bubble.getWidth(),bubble.getHeight()), 
					new Rect(xcenter-3*card_width/2,ycenter-4*card_height/5,
							xcenter+3*card_width/2,ycenter+4*card_height/5), null);
			}
		
		for(int i=0;i<4;i++)
			{
			// Drawing from the trick's first player puts later cards on top of earlier ones. For
			// example, main seat 2 and place 3 give slot (4-2+3)%4 = 1, the right box.
			int place = (cardTrick.getFirstPlayer()+i)%4;
			// screen slot of the player, relative to the main player
			int slot = (4-cardGameCommon.getMainPlayer().getPosition()+place)%4;
			Card card = cardTrick.getCard(place);
			if(card!=null)
				drawCard(canvas,card,cardBoxX[slot],cardBoxY[slot],false,cardGameCommon);
			}
		}
	
	protected void drawPlayersCardHand(Canvas canvas,CouincheCommon couincheCommon)
		{
		// Slot 0 is the main player; drawPlayerCardHand returns without drawing for it, since that
		// hand is drawn face up elsewhere.
		for(int i=0;i<4;i++)
			{
			drawPlayerCardHand(canvas,i,couincheCommon);
			}
		}
	protected void drawPlayerCardHand(Canvas canvas,int position,CouincheCommon couincheCommon)
		{
		// position is the screen slot; the player sitting there is found from the main player's seat.
		CoinchePlayer player = couincheCommon.getPlayerList().getPlayer((couincheCommon.getMainPlayer().getPosition()+position)%4);
		int card_width = CARD_WIDTH;
		int card_height = CARD_HEIGHT;
		// Takes the smaller of the two card sides, so each back is drawn as a square of that size.
		int card_size = CARD_HEIGHT>CARD_WIDTH?card_width:card_height;
		int[] placeX =
			{ 	
				0,
				getWidth()-card_size,
				(getWidth()-card_size)/2,
				0
			};
		int[] placeY =
			{
				0,
				(getHeight()-card_size)/2,
				0,
				(getHeight()-card_size)/2
			};
		Bitmap back;
		Rect source;
		int incpX = 0,incpY = 0;
		// Each side crops a square from a card-back bitmap: the left end of the horizontal back on
		// the right, its right end on the left, and the bottom of the vertical back on top. Each
		// further card is shifted 2 pixels, down, up or right, to form a small stack.
		if(position==1)
			{
			back = BitmapFactory.decodeResource(getResources(),R.drawable.card_back_horiz);
			source = new Rect(0,0,back.getHeight(),back.getHeight());
			incpY = 2;
			}
		else if(position==3)
			{
			back = BitmapFactory.decodeResource(getResources(),R.drawable.card_back_horiz);
			source = new Rect((back.getWidth()-back.getHeight()),0,back.getWidth(),back.getHeight());
			incpY = -2;
			}
		else if(position==2)
			{
			back = BitmapFactory.decodeResource(getResources(),R.drawable.card_back);
			source = new Rect(0,back.getHeight()-back.getWidth(),back.getWidth(),back.getHeight());
			incpX = 2;
			}
		else
			return;
		// Only the count of cards matters here; the actual cards of other players are never shown.
		for(int i=0;i<player.getNbCard();i++)
			{
			int delta_x = i*incpX;
			int delta_y = i*incpY;
			canvas.drawBitmap(back,source, 
				new Rect(placeX[position]+delta_x,placeY[position]+delta_y,
						 placeX[position]+card_size+delta_x,placeY[position]+card_size+delta_y), null);
			}
		}
	
	
	@Override
	public void onDraw(Canvas canvas)
		{
		try
		{
		// The card size is set once, from the first laid-out height: 30 percent of the height,
		// with width in the ratio 99/144. A height of 480 gives 144 by 99. initAnnounces reads
		// CARD_HEIGHT, so this must run before it.
		if(CARD_HEIGHT==0)
			{
			CARD_HEIGHT = getHeight()*3/10;
			CARD_WIDTH = CARD_HEIGHT*99/144;
			Log.i(LOG_TAG, "onDraw() CARD_WIDTH="+CARD_WIDTH+" CARD_HEIGHT="+CARD_HEIGHT);
			Log.i(LOG_TAG, "onDraw() getWidth()="+getWidth()+" getHeight()="+getHeight());
			}
			
		CouincheCommon cardGameCommon = CoincheResources.getCoincheResources().couincheCommon;
		
		// No game state yet means nothing is drawn.
		if(cardGameCommon == null)
			return;
		
		if(cardGameCommon.getCurrentPhase() == CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE ||
			cardGameCommon.getCurrentPhase() == CouincheCommon.ANNOUNCE_STATE)
			{
			drawAnnounces(canvas,cardGameCommon.getAnnounceBoard(),cardGameCommon);
			}
		else if(cardGameCommon.getCurrentPhase() == CouincheCommon.HUMAN_TURN_CARD_STATE ||
				cardGameCommon.getCurrentPhase() == CouincheCommon.CARD_STATE ||
				cardGameCommon.getCurrentPhase()==CouincheCommon.COUINCHED_STATE ||
				cardGameCommon.getCurrentPhase()== CouincheCommon.CHEAT_ANNOUNCE_STATE ||
				cardGameCommon.getCurrentPhase()== CouincheCommon.HUMAN_TURN_CHEAT_ANNOUNCE_STATE ||
				cardGameCommon.getCurrentPhase()== CouincheCommon.SHOW_CHEAT_ANNOUNCE_STATE)
			{
			drawChoosedAnnounce(canvas,cardGameCommon.getChoosedAnnounce(),cardGameCommon);
			}
		
		drawPlayersCardHand(canvas,cardGameCommon);
		
		drawAnnouncePicker(cardGameCommon);
		
		drawBoussole(canvas,cardGameCommon);
		
		drawCoinched(canvas,cardGameCommon);
		
		if(CoincheResources.getCoincheResources().couincheIHM!=null)
		    CoincheResources.getCoincheResources().couincheIHM.displayScores();
		
		    // In classic belote the turned-up card is shown in the centre while bidding lasts.
		    if(cardGameCommon.getCoincheConfig().getSimpleBelote()==CoincheConfig.CLASSIC_BELOTE_GAME && (cardGameCommon.getCurrentPhase() == cardGameCommon.ANNOUNCE_STATE ||
		            cardGameCommon.getCurrentPhase() == cardGameCommon.HUMAN_TURN_ANNOUNCE_STATE))
			{
			Card card = cardGameCommon.getAnnounceBoard().getShowedCard();
			Log.i(LOG_TAG, "onDraw drawCard belote: "+card);
			if(card!=null)
				{
				int x = (getWidth()-CARD_WIDTH)/2;
				int y = (getHeight()-CARD_HEIGHT)/2;
				drawCard(canvas,card,x,y,false,cardGameCommon);
				}
			}
		
		if(cardGameCommon.getCurrentPhase() == cardGameCommon.HUMAN_TURN_CARD_STATE ||
			cardGameCommon.getCurrentPhase()== cardGameCommon.CARD_STATE)
			{
			// The previous trick is shown only after a tap toggled checkLastCardTrick and that
			// trick is complete; otherwise the current trick is drawn, with the timer only while
			// it is unfinished and no card is being dragged.
			if(checkLastCardTrick==true && cardGameCommon.getLastCardTrick()!=null &&
					cardGameCommon.getLastCardTrick().isFull())
				drawCardBoard(canvas,cardGameCommon.getLastCardTrick(),checkLastCardTrick,cardGameCommon);
			else
				{
				drawCardBoard(canvas,cardGameCommon.getCardBoard(),checkLastCardTrick,cardGameCommon);
				if(cardGameCommon.getCardBoard().isFull()==false && currentCard == null)
					drawTimer(canvas,cardGameCommon.getCardBoard().getCurrentPlayer(),cardGameCommon);
				}
			}	
		// Drawn last so the main hand covers everything else.
		drawMainPlayerCardHand(canvas,cardGameCommon.getMainPlayer(),cardGameCommon);

		}
		catch(Exception e)
			{
			// Any failure ends this frame early; it is logged and recorded in ExceptionManager
			// instead of leaving onDraw.
			Log.e(LOG_TAG, e.toString());
			ExceptionManager.getExceptionManager().addException(e);
			}
		}
	
	
	protected void drawCoinched(Canvas canvas,CouincheCommon couincheCommon)
		{
		// The banner is centred. The coincher's login goes under its bottom edge; a surcoinche
		// draws a second banner over the first, with that player's login a third of the banner
		// height above the centre. The game variant picks coinched or contred images.
		if(couincheCommon.getCurrentPhase()==CouincheCommon.COUINCHED_STATE)
			{
			Announce ann = couincheCommon.getAnnounceBoard().getlastAnnounce();
			if(ann!=null)
				{
				if(ann.getCoincheur()!=-1)
					{
					CoinchePlayer player = couincheCommon.getPlayerList().getPlayer(ann.getCoincheur());
					Bitmap coinched = null;
					if(couincheCommon.getCoincheConfig().getSimpleBelote()==CoincheConfig.BELOTE_COINCHEE_GAME)
						coinched = BitmapFactory.decodeResource(getResources(),R.drawable.coinched);
					else
						coinched = BitmapFactory.decodeResource(getResources(),R.drawable.contred);
					canvas.drawBitmap(coinched, 
							(getWidth()-coinched.getWidth())/2, (getHeight()-coinched.getHeight())/2, null);
					drawLogin(canvas,player.getPlayerInfo().getPlayerLogin()+" "+this.getResources().getString(R.string.has),
							(getWidth()-coinched.getWidth())/2, (getHeight()+coinched.getHeight())/2,couincheCommon);
					}
				if(ann.getOverCoincheur()!=-1)
					{
					Bitmap coinched;
					CoinchePlayer player = couincheCommon.getPlayerList().getPlayer(ann.getOverCoincheur());
					if(couincheCommon.getCoincheConfig().getSimpleBelote()==CoincheConfig.BELOTE_COINCHEE_GAME)
						 coinched = BitmapFactory.decodeResource(getResources(),R.drawable.overcoinched);
					else
						coinched = BitmapFactory.decodeResource(getResources(),R.drawable.overcontred);
					canvas.drawBitmap(coinched, 
							(getWidth()-coinched.getWidth())/2, (getHeight()-coinched.getHeight())/2, null);
					drawLogin(canvas,player.getPlayerInfo().getPlayerLogin()+" "+this.getResources().getString(R.string.has),
									(getWidth()-coinched.getWidth())/2, (getHeight()-2*coinched.getHeight()/3)/2,couincheCommon);
					}
				}
			}
				
				
		}
	protected void drawAnnouncePicker(CouincheCommon couincheCommon)
		{
		CoincheIHM couincheIHM = CoincheResources.getCoincheResources().couincheIHM;
		if(couincheIHM == null)
			return;
		// lastStatus holds the phase handled last, so dialogs and buttons change once per phase
		// change and not on every redraw; reinit sets it to 0 so the next draw handles the phase
		// again. The phase is read once, so the game thread changing it meanwhile is handled on the
		// next draw.
		int phase = couincheCommon.getCurrentPhase();
		if(phase != lastStatus)
			{
			// Whenever a new phase is not a cheat-announce phase, the chosen cheat announces are
			// hidden.
			if(couincheCommon.getCurrentPhase()!=couincheCommon.CHEAT_ANNOUNCE_STATE
					&& couincheCommon.getCurrentPhase() != couincheCommon.HUMAN_TURN_CHEAT_ANNOUNCE_STATE)
				couincheIHM.hideChoosedCheatedAnnounces();
			if(couincheCommon.getCurrentPhase()==couincheCommon.HUMAN_TURN_CHEAT_ANNOUNCE_STATE)
				{
				// true here and false below seem to pick whether the list accepts a choice; the
				// main player's own finds are offered in the human turn, and the chosen ones are
				// shown afterwards.
				couincheIHM.displayCheatedAnnounces(couincheCommon.getMainPlayer().findCheatAnnounces(),true);
				}
			else if(couincheCommon.getCurrentPhase()==couincheCommon.SHOW_CHEAT_ANNOUNCE_STATE)
				{
				couincheIHM.displayCheatedAnnounces(couincheCommon.getChoosedCheatAnnounce(),false);
				}
			else if(couincheCommon.getCurrentPhase() == couincheCommon.HUMAN_TURN_ANNOUNCE_STATE)
				{
				couincheIHM.displayAnnounceButtons();
				}
			else if(couincheCommon.getCurrentPhase() == couincheCommon.END_TURN_STATE)
				{
				couincheIHM.displayDetailedScore(couincheCommon.getTeamNSscore().getlastScore(), couincheCommon.getTeamEWscore().getlastScore());
				}
			else if(couincheCommon.getCurrentPhase() == couincheCommon.END_GAME_STATE)
				{
				couincheIHM.displayGameFinished(couincheCommon.getTeamNSscore().getlastScore(),couincheCommon.getTeamEWscore().getlastScore());
				}
			else
				{
				couincheIHM.hideAnnounceButtons();
				}
			lastStatus = phase;
			}
		// Outside the once-per-phase block, so the chosen cheat announces are refreshed from the
		// board on every redraw during both cheat phases.
		if(couincheCommon.getCurrentPhase()==couincheCommon.CHEAT_ANNOUNCE_STATE
				|| couincheCommon.getCurrentPhase() == couincheCommon.HUMAN_TURN_CHEAT_ANNOUNCE_STATE)
			{
			if(CoincheResources.getCoincheResources().couincheIHM!=null)
				{
				if(couincheCommon!=null)
					CoincheResources.getCoincheResources().couincheIHM.displayChoosedCheatedAnnounces(couincheCommon.getCheatAnnounceBoard());
				}
			}
		}
	protected void initAnnounces()
		{
		// Computed once. With a view of 800 by 480 and CARD_HEIGHT 144, the announce size is 48, X
		// is {742,742,294,58} and Y is {422,144,92,298}. X is the boundary between the value image
		// on its left and the colour image on its right.
		if(ANNOUNCE_HEIGHT == 0)
			{
			ANNOUNCE_HEIGHT = getHeight()/10;
			ANNOUNCE_WIDTH = ANNOUNCE_HEIGHT;
			ANNONCES_POSITION_X = 
				new int[]{ 
					getWidth()-INTER_SIZE-ANNOUNCE_WIDTH,
					getWidth()-INTER_SIZE-ANNOUNCE_WIDTH,
					getWidth()/2-2*ANNOUNCE_WIDTH-INTER_SIZE,
					INTER_SIZE+ANNOUNCE_WIDTH
				};
			ANNONCES_POSITION_Y = new int[]{
					getHeight()-INTER_SIZE-ANNOUNCE_HEIGHT,
					getHeight()/2-ANNOUNCE_HEIGHT*2,
					CARD_HEIGHT/2+20,
					getHeight()/2+ANNOUNCE_HEIGHT+INTER_SIZE
				};
			}
		}
	
	protected void drawChoosedAnnounce(Canvas canvas,Announce announce,CouincheCommon couincheCommon)
		{
		initAnnounces();
		if(announce!=null) 
			{
			// Turns the announcer's seat into a screen slot; announcer 1 with main seat 3 gives
			// (1+4-3)%4 = 2, the top slot. Shade 0 draws it fully opaque.
			int playerIndex = (announce.getPlayerIndex()+4-(couincheCommon.getMainPlayer().getPosition()))%4;
			drawAnnounce(canvas,announce,ANNONCES_POSITION_X[playerIndex],ANNONCES_POSITION_Y[playerIndex],0,couincheCommon);
			}
		}
	
	protected void drawAnnounces(Canvas canvas,AnnounceList announceBoard,CouincheCommon couincheCommon)
		{
		initAnnounces();
		int playerToPlay = announceBoard.getPlayerToPlay();
		Announce[] list = announceBoard.getlastAnnounces();
		for(int i=0;i<list.length;i++)
			{
			// i is the screen slot and mod is the seat shown there. The shade fades bids by age:
			// with seat 2 to play and main seat 0, seat 1 (latest) gets 0 and is opaque, seat 0
			// gets 3 (alpha 150), seat 3 gets 2, and seat 2 gets 1 (alpha 50). The raw difference
			// is between -3 and 3, so adding 5 keeps the modulo non-negative.
			int mod = (i+couincheCommon.getMainPlayer().getPosition()) % 4;
			int shade = playerToPlay - mod;
			shade = (4-shade+1)%4;
			drawAnnounce(canvas,list[mod],ANNONCES_POSITION_X[i],ANNONCES_POSITION_Y[i],shade,couincheCommon);
			}
		}
	
	
	
	
	
	
	protected void drawAnnounce(Canvas canvas,Announce announce,int x_delta,int y_delta,int shade,CouincheCommon couincheCommon)
		{
		if(announce==null)
			return;
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.STROKE);
		if(shade>0)
			{
			// The Paint's alpha also applies to the bitmaps drawn with it, so the images fade as
			// well as the text.
			int alpha = shade * FADE_COEF;
			p.setARGB(alpha, 0, 0, 0);
			}
		// color 6 is a pass
		if(announce.getColor() != Announce.PASS)
			{
			int colorId = announce.getColorPictureId();
			int valueId = this.getResources().getIdentifier(
					Main.APPLICATION_PACKAGE+":drawable/"+announce.getValuePictureName(), null, null);
			Bitmap value = BitmapFactory.decodeResource(getResources(),valueId);
			Bitmap color = BitmapFactory.decodeResource(getResources(),colorId);
			
			// If either bitmap fails to decode, the bid is not drawn at all.
			if(value!=null && color!=null)
				{
				// The value image sits left of x_delta and the colour right of it; classic belote
				// bids show only the colour.
				if(couincheCommon.getCoincheConfig().getSimpleBelote()!=CoincheConfig.CLASSIC_BELOTE_GAME) // case no belote
					canvas.drawBitmap(value,new Rect(0,0,value.getWidth(),value.getHeight()), 
					new Rect(x_delta-ANNOUNCE_WIDTH,y_delta,x_delta,y_delta+ANNOUNCE_HEIGHT), p);
				canvas.drawBitmap(color,new Rect(0,0,color.getWidth(),color.getHeight()), 
						new Rect(x_delta,y_delta,x_delta+ANNOUNCE_WIDTH,y_delta+ANNOUNCE_HEIGHT), p);
				}
			}
		else
			{
			p.setTextSize(getResources().getDimension(R.dimen.announce_size));
			// A pass is drawn as text, centred about half an announce width left of the slot
			// point.
			canvas.drawText(getResources().getText(R.string.pass).toString(), x_delta-ANNOUNCE_WIDTH/2,
					y_delta+ANNOUNCE_HEIGHT/2, p);
			}
		}
	
	
	
	protected void drawCheatedAnnounces(Canvas canvas,CheatAnnounceBoard cheatAnnounceBoard,CouincheCommon couincheCommon)
		{
		int width = getWidth();
		int height = getHeight();
		int card_width = CARD_WIDTH;
		int card_height = CARD_HEIGHT;
		int xcenter = width/2;
		int ycenter = height/2;
		
		int[] cardBoxX =
			{ 	
				xcenter-card_width/2,
				xcenter+card_width/3,
				xcenter-card_width/2,
				xcenter-4*card_width/3
			};
		
		int[]cardBoxY =
			{
				ycenter-card_height/5,
				ycenter-card_height/2,
				ycenter-4*card_height/5,
				ycenter-card_height/2
			};
		
		
		// Uses the same centre boxes and the same age shading as drawCardBoard and drawAnnounces,
		// with i as the slot and mod as the seat.
		int playerToPlay = cheatAnnounceBoard.getPlayerToPlay();
		for(int i=0;i<cheatAnnounceBoard.size();i++)
			{
			int mod = (i+couincheCommon.getMainPlayer().getPosition()) % 4;
			int shade = playerToPlay - mod;
			shade = (4-shade+1)%4;
			drawCheatedAnnounce(canvas,cheatAnnounceBoard.getCheatAnnounceList(mod),cardBoxX[i],
					cardBoxY[i],shade,couincheCommon);
			}
		}
	
	protected void drawCheatedAnnounce(Canvas canvas,CheatAnnounceList cheatList,
				int x_delta,int y_delta,int shade,CouincheCommon couincheCommon)
		{
		if(cheatList==null)
			return;
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.STROKE);
		if(shade>0)
			{
			int alpha = shade * FADE_COEF;
			p.setARGB(alpha, 0, 0, 0);
			}
		// Needs a chosen announce, because its colour is passed to format the text.
		String text = cheatList.getDrawingText(this.getContext(),couincheCommon.getChoosedAnnounce().getColor());
		p.setTextSize(getResources().getDimension(R.dimen.announce_size));
		canvas.drawText(text, x_delta-ANNOUNCE_WIDTH/2,y_delta+ANNOUNCE_HEIGHT/2, p);
		}
	
	
	
	
	
	
	@Override
	protected void drawScore(Canvas c,CouincheCommon cardGameCommon)
		{
		int x = 10;
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.STROKE);
		// Relies on the score objects' string form; drawn at fixed positions in the top-left
		// corner.
		c.drawText("Team N-S : "+cardGameCommon.getTeamNSscore(), x,20, p);
		c.drawText("Team E-W : "+cardGameCommon.getTeamEWscore(), x,40, p);
		}
	protected void drawBoussole(Canvas canvas,CouincheCommon couincheCommon)
		{
		
		if(BOUSSOLE_SIZE == 0)
			BOUSSOLE_SIZE = getHeight()/5;
		
		Bitmap boussole = BitmapFactory.decodeResource(getResources(),R.drawable.boussole);
		
		if(couincheCommon.getCurrentPhase() == CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE ||
				couincheCommon.getCurrentPhase() == CouincheCommon.ANNOUNCE_STATE)
			{
			// The arrow turns by -90 degrees per slot; seat 1 to play with main seat 3 gives slot
			// 2, so -180. The seat from getFirstPlayerForTurn gets its own dealer bitmap, drawn
			// over the compass in the same square.
			int playerToPlay = 
				(couincheCommon.getAnnounceBoard().getPlayerToPlay()+
						(4-couincheCommon.getMainPlayer().getPosition()))%4;
			playerToPlay *= -90;
			
			int dealerPlayer = 
				(couincheCommon.getFirstPlayerForTurn()+
						(4-couincheCommon.getMainPlayer().getPosition()))%4;
			dealerPlayer *= -90;
			
			drawBoussole(canvas,boussole,playerToPlay);
			boussole = BitmapFactory.decodeResource(getResources(),R.drawable.dealer);
			drawBoussole(canvas,boussole,dealerPlayer);
			}
		else if(couincheCommon.getCurrentPhase() == CouincheCommon.HUMAN_TURN_CARD_STATE ||
				couincheCommon.getCurrentPhase() == CouincheCommon.CARD_STATE)
			{
			// In the card phases only the trick's current player is marked; in other phases
			// nothing is drawn, even though the bitmap was decoded.
			int currentPlayer = 
				(couincheCommon.getCardBoard().getCurrentPlayer()+
					(4-couincheCommon.getMainPlayer().getPosition()))%4;
			currentPlayer *= -90;
			drawBoussole(canvas,boussole,currentPlayer);
			}
		}
	
	
	public void drawBoussole(Canvas canvas,Bitmap boussole,int angle)
		{
		Matrix m =null;
		
		// Angle 0 skips the matrix and the bitmap copy; other angles rotate a new bitmap, which is
		// then scaled into the BOUSSOLE_SIZE square at the top-left margin.
		if(angle != 0 )
			{
			m = new Matrix();
			m.postRotate(angle);
			}
		if(boussole != null)
			{
			if(m!=null)
				boussole = Bitmap.createBitmap(boussole,0, 0, boussole.getWidth(), boussole.getHeight(), m, true);
			canvas.drawBitmap(boussole,new Rect(0,0,boussole.getWidth(),boussole.getHeight()), 
					new Rect(INTER_SIZE,INTER_SIZE,INTER_SIZE+BOUSSOLE_SIZE,INTER_SIZE+BOUSSOLE_SIZE), null);
			}
		}
	
	
	
	
	
	
	
	
	
	
	@Override
	protected boolean isInGameZone(Card card)
		{
		// The card's top-left corner must be inside the view's width margin and no lower than the
		// top of slot 0's box. With height 480 and CARD_HEIGHT 144, that limit is y 212, exactly
		// that box's y.
		return (card.getPosition().x < getWidth()-CARD_WIDTH
		&& card.getPosition().x > 0
		&& card.getPosition().y <= getHeight()/2-CARD_HEIGHT/5 
		&& card.getPosition().y > 0);
		}
	
	@Override
	protected boolean manageTouch(View view,MotionEvent event)
		{
		CouincheCommon cardGameCommon = CoincheResources.getCoincheResources().couincheCommon;
		boolean doubleTap = true;
		try
		{
		// In bidding or coinched phases, a quick double tap anywhere coinches the last bid, but
		// only if the main player may coinche now. A long press clears the pending first tap.
		if(cardGameCommon.getCurrentPhase() == CouincheCommon.ANNOUNCE_STATE ||
				cardGameCommon.getCurrentPhase() == CouincheCommon.HUMAN_TURN_ANNOUNCE_STATE ||
				cardGameCommon.getCurrentPhase() == CouincheCommon.COUINCHED_STATE)
			{
			if(cardGameCommon.canCoinche(cardGameCommon.getMainPlayer().getPosition()))
				{
				if (event.getAction() == MotionEvent.ACTION_DOWN) 
					{
					lastTouchDownDate = System.currentTimeMillis();
					}
				else if(event.getAction() == MotionEvent.ACTION_UP)
					{
					long currentTime = System.currentTimeMillis();
					if(currentTime-lastTouchDownDate<=ACTION_DOWN_TOUCH_DELAY)
						{
						if(currentTime-lastTouchUpDate <= ACTION_DOUBLE_TOUCH_DELAY)
							{
							cardGameCommon.getMainPlayer().playerCouinche(cardGameCommon.getAnnounceBoard().getlastAnnounce());
							Log.i(LOG_TAG, "manageTouch() MotionEvent.ACTION_UP double");
							}
						else
							{
							lastTouchUpDate = System.currentTimeMillis(); // for doubleTap
							}
						}
					else
						{
						lastTouchUpDate = 0;
						}					
					}
				}
			else
				{
				Log.i(LOG_TAG, "cant Coinche");
				}
			}
		else if(cardGameCommon.getCurrentPhase() == cardGameCommon.HUMAN_TURN_CARD_STATE )
			{
			if (event.getAction() == MotionEvent.ACTION_DOWN) 
				{
				// Pressing on a card in hand starts a drag and returns the centre to the current
				// trick.
				lastTouchDownDate = System.currentTimeMillis();
				currentCard = selectCardInHand((int)event.getX(),(int)event.getY(),cardGameCommon);
				if(currentCard!=null)
					checkLastCardTrick = false;
				}
			else if(event.getAction() == MotionEvent.ACTION_MOVE)
			    {
			    if(currentCard!=null)
			    	{
			    	moveCard(currentCard,(int)event.getX(),(int)event.getY());
			    	invalidate();
			    	}
			    }
			else if(event.getAction() == MotionEvent.ACTION_UP)
			    {
			    if(currentCard!=null)
			        {
			    	// A drop in the game zone keeps doubleTap at its initial true and plays the
			    	// card at once. Outside the zone, the first quick tap remembers the card and
			    	// time; a second quick tap on that same card within the delay plays it.
			    	if(!isInGameZone(currentCard))
				    	{
					    long currentTime = System.currentTimeMillis();
					    if(currentTime-lastTouchDownDate<=ACTION_DOWN_TOUCH_DELAY)
						    {
						    if(currentTime-lastTouchUpDate <= ACTION_DOUBLE_TOUCH_DELAY && currentCard == doubleTapCard)
							    {
						    	doubleTap=true;
							    Log.i(LOG_TAG, "manageTouch() MotionEvent.ACTION_UP double");
							    }
						    else
							    {
						    	lastTouchUpDate = System.currentTimeMillis(); // for doubleTap
						    	doubleTapCard = currentCard;
							    doubleTap = false;
							    }
						    }
					    else
						    {
						    doubleTapCard = null;
						    doubleTap = false;
						    lastTouchUpDate = 0;
						    }					
				    	}
			    	
			    	if(doubleTap==true && cardGameCommon.canPlay(cardGameCommon.getMainPlayer(),currentCard))
					    {
					    // Switching the phase first takes the human out of HUMAN_TURN_CARD_STATE,
					    // so later touches cannot play another card.
					    cardGameCommon.setCurrentPhase(cardGameCommon.CARD_STATE);
					    cardGameCommon.cardPlayed(currentCard);
					    }
			    	else
			    	    currentCard.setPosition(currentCard.getCardFirstPosition());
			        currentCard = null;
				    invalidate();
			        }
			    else if(cardGameCommon.getLastCardTrick()!=null && cardGameCommon.getLastCardTrick().isFull())
			    	{
			    	// A release with no card selected toggles the view of the previous trick, but
			    	// only when such a trick exists and is full.
			    	checkLastCardTrick = (checkLastCardTrick==false?true:false); 
			    	invalidate();
			    	}
				} 
			}
		}
		catch(Exception e)
			{
			e.printStackTrace();
			ExceptionManager.getExceptionManager().addException(e);	
			}
		// Returns true for every event, including ones that failed or were ignored.
		return true;
		}
	
	
	
	private void drawTimer(Canvas canvas,int player,CouincheCommon couincheCommon)
		{
		Bitmap timer = BitmapFactory.decodeResource(getResources(),R.drawable.timer);
		// Places the timer next to the current player's slot, one card width in from the bottom,
		// right, top or left edge, and centred along that side.
		int position = (player+(4-couincheCommon.getMainPlayer().getPosition()))%4;
		int[] timerLeft =
			{(getWidth()-timer.getWidth())/2,getWidth()-CARD_WIDTH-timer.getWidth(),(getWidth()-timer.getWidth())/2,CARD_WIDTH};
		int[] timerTop=
			{getHeight()-CARD_WIDTH-timer.getHeight(),(getHeight()-timer.getHeight())/2,CARD_WIDTH,(getHeight()-timer.getHeight())/2};
		if(timer != null)
			{
			canvas.drawBitmap(timer, new Rect(0,0,timer.getWidth(),timer.getHeight()),
					new Rect(timerLeft[position],timerTop[position],timerLeft[position]+timer.getWidth(),
							timerTop[position]+timer.getHeight()),null);
		
			}
		
		}
	
	}
