/*
 * Runs a four-seat coinche/belote game hand by hand. It owns the deck, the bidding and
 * cheat-announce boards, the trick on the table, each team's won tricks and both score histories.
 * doNextAction advances them one step per call through a phase state machine, on the thread that
 * startGame creates. A hand goes from startHand (deal, open bidding) through bidding or a coinche,
 * optional cheat announces, trick play until NB_MAX_HEAP tricks are won, then countPoints and
 * END_TURN_STATE, and from there to a new hand or END_GAME_STATE. Seats are indexes 0 to 3, with
 * seats 0 and 2 forming team NS and seats 1 and 3 team EW. Every change reaches the players
 * through updateContentForAll's numeric (state, stateID) codes. The same object also seats or
 * refuses network players and saves or restores the whole table as one separator-delimited string.
 */
package com.tordavik.gamecard.coinche.core;

import android.util.Log;

import com.tordavik.gamecard.coinche.ihm.CoincheIHM;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.AnnounceList;
import com.tordavik.gamecard.coinche.object.CheatAnnounceBoard;
import com.tordavik.gamecard.coinche.object.CheatAnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheCard;
import com.tordavik.gamecard.coinche.object.CoincheCardHand;
import com.tordavik.gamecard.coinche.object.CoincheCardHeap;
import com.tordavik.gamecard.coinche.object.CoincheCardTrick;
import com.tordavik.gamecard.coinche.object.CoincheCardTrickHeap;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.CoinchePlayerList;
import com.tordavik.gamecard.coinche.object.ScoreHistory;
import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.players.HumanPlayer;
import com.tordavik.gamecard.coinche.players.StrongIAPlayer;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinche.tools.Tools;
import com.tordavik.gamecard.coinchelite.R;
import com.tordavik.gamecard.common.core.GameCardCommon;
import com.tordavik.gamecard.common.object.Card;
import com.tordavik.gamecard.common.players.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Pauses in the game loop are timed wait calls on this object's monitor, so a notifyAll on this
 * object (as newGame does) cuts a running pause short. replacePlayerByIA, replaceIAByPlayer and
 * acceptPlayer synchronize on the same monitor.
 */
public class CouincheCommon extends GameCardCommon {
	
	/**
	 * Size of a full deck. In ANNOUNCE_STATE, a heap holding exactly this many cards means no hand
	 * is dealt, so doNextAction calls startHand.
	 */
	public static final int NB_CARD = 32;
	
	/**
	 * Separates the tricks inside one team or ordered-trick field of serialize, nested inside
	 * OBJECT_SEPARATOR fields. The two tokens must differ so that splitting on the outer one
	 * leaves the inner one intact.
	 */
	public static final String ARGUMENT_SEPARATOR = "{#!#}";
	/**
	 * Separates the top-level fields of serialize. deserialize reads them back by position, so
	 * both methods must keep the same field order.
	 */
	private static final String OBJECT_SEPARATOR = "{#;#}";
	
	/**
	 * Phase codes stored in currentPhase and compared by value together with the inherited
	 * CARD_STATE and HUMAN_TURN_CARD_STATE, so all of them must stay distinct. serialize writes
	 * the number itself, so renumbering changes what an existing saved string restores to.
	 */
	public static int ANNOUNCE_STATE=2;
	public static int HUMAN_TURN_ANNOUNCE_STATE=3;
	public static int END_TURN_STATE=4;
	public static int CONNECTION_SERVER_LOST=5;
	public static int CONNECTION_CLIENT_LOST=6;
	public static int END_GAME_STATE=7;
	public static int COUINCHED_STATE=8;
	public static int CHEAT_ANNOUNCE_STATE=9;
	public static int HUMAN_TURN_CHEAT_ANNOUNCE_STATE=10;

	/**
	 * Entered briefly after the first trick when a cheat announce was chosen. serialize saves it
	 * as CARD_STATE.
	 */
	public static int SHOW_CHEAT_ANNOUNCE_STATE=11;
	
	/**
	 * Milliseconds for the pause after a coinche and at the end of a hand.
	 */
	private static final int DEFAULT_WAITING_TIME=5000;
	
    private static final String LOG_TAG = "CouincheCommon";

	/**
	 * Reference set of every card, built by createGameCard or rebuilt by checkCardsInPacket. The
	 * heap is checked against it for duplicates before each deal.
	 */
	protected List<CoincheCard> baseCardList;
	
	/**
	 * The deck. Dealing takes cards from its front, and won tricks or passed-out hands are added
	 * back to it when a hand ends.
	 */
	protected CoincheCardHeap cardHeap;
	/**
	 * Bids of the current hand. Its getPlayerToPlay decides which seat is asked to announce next,
	 * and initAnnounces replaces it at each deal.
	 */
	protected AnnounceList announceBoard;
	/**
	 * Collects one cheat-announce list per seat. Once it holds four, the best one for the trump
	 * color becomes choosedCheatAnnounce.
	 */
	protected CheatAnnounceBoard cheatAnnounceBoard;
	
	/**
	 * The trick being played. emptyCardBoard replaces this object instead of clearing it, so
	 * lastCardTrick and the team heaps keep the finished trick.
	 */
	protected CoincheCardTrick cardBoard;
	/**
	 * Most recently completed trick, kept for display and for saved games.
	 */
	protected CoincheCardTrick lastCardTrick;
	
	/**
	 * Tricks won by seats 0 and 2 (NS) and by seats 1 and 3 (EW). Their combined size also tells
	 * how many tricks of the hand are done.
	 */
	protected CoincheCardTrickHeap teamNS;
	protected CoincheCardTrickHeap teamEW;
	/**
	 * Every trick of the hand in the order it was completed, whichever team won it.
	 */
	protected CoincheCardTrickHeap orderedTrickHeap;
	protected int teamNScurrentScore;
	/**
	 * Same object as the superclass's playerList, typed for coinche. Set both through
	 * setPlayerList.
	 */
	protected CoinchePlayerList playerList;
	/**
	 * One score entry per hand for each team. END_TURN_STATE compares each team's last entry with
	 * the score to win.
	 */
	protected ScoreHistory teamNSscore;
	protected ScoreHistory teamEWscore;
	
	/**
	 * Contract of the hand. It is null while bidding (changePhase(ANNOUNCE_STATE) and
	 * initAnnounces clear it) and is set from the last announce when bidding ends or a coinche
	 * happens. The card-phase methods dereference it without checks.
	 */
	private Announce choosedAnnounce;
	/**
	 * Cheat announce that scores this hand, or null. It is picked once all four seats have
	 * declared.
	 */
	private CheatAnnounceList choosedCheatAnnounce;
	
	/**
	 * Selection indexes that are only stored and read through their accessors here; initAnnounces
	 * resets both to 0.
	 */
	private int currentSelectedValueIndex;
	private int currentSelectedColorIndex;
	
	/**
	 * Seat holding belote-and-re in trump, or -1. Found once when card play starts and read by
	 * countPoints.
	 */
	private int beloteAndReOwner;
	
	/**
	 * Seat that bids first and leads the first trick. The dealer is (firstPlayerForTurn+3)%4, the
	 * seat just before it. It moves on by one after each scored hand or passed-out deal.
	 */
	private int firstPlayerForTurn;
	
    /**
     * Rules in force. deserialize replaces it with the config saved in the game string.
     */
    private CoincheConfig coincheConfig;

	/**
	 * Registers the engine in CoincheResources before anything else, so the shared reference is
	 * set even if a later step throws. Any failure is logged and recorded in ExceptionManager;
	 * when a UI is registered, a toast is shown and the UI goes back. No cards are created here;
	 * startGame does that.
	 */
	public CouincheCommon(CoinchePlayerList playerList, CoincheConfig coincheConfig) {
		super(playerList);
		
		try{
			CoincheResources.getCoincheResources().couincheCommon = this;
            this.setPlayerList(playerList);
            this.coincheConfig = coincheConfig;
			this.iniGame();	
		} catch ( Exception e ) {
			e.printStackTrace();
			ExceptionManager.getExceptionManager().addException(e);
			CoincheIHM couincheIHM = CoincheResources.getCoincheResources().couincheIHM;
			if ( couincheIHM != null ) {
				couincheIHM.getWarningToastHandler().createToast(R.string.toast_unknown_error,true);
				couincheIHM.doBack();
			}
		}
	}

	/**
	 * Resets the table to a fresh game: phase ANNOUNCE_STATE, seat 0 first, empty boards, trick
	 * heaps and score histories, and no belote owner. The deck, the hands and choosedAnnounce are
	 * left untouched, so they are rebuilt or cleared elsewhere (startGame, stopGame, newGame).
	 * Errors are handled as in the constructor.
	 */
	public void iniGame(){
		try{
			this.beloteAndReOwner=-1;
			this.currentPhase = ANNOUNCE_STATE;
	
			// Empty tricks led by seat 0, so the table has non-null boards before the first deal.
			this.lastCardTrick = new CoincheCardTrick(0);
			this.cardBoard = new CoincheCardTrick(0);
			
			this.announceBoard = new AnnounceList(0);
			this.cheatAnnounceBoard = new CheatAnnounceBoard(0);
			
			this.firstPlayerForTurn=0;
			this.teamNS=new CoincheCardTrickHeap();
			this.teamEW=new CoincheCardTrickHeap();
			this.orderedTrickHeap=new CoincheCardTrickHeap();
			this.teamNSscore=new ScoreHistory();
			this.teamEWscore=new ScoreHistory();
			
			// The drawer is optional and is reset only when one is registered.
			if ( CoincheResources.getCoincheResources().cardGameDrawer != null ) {
				CoincheResources.getCoincheResources().cardGameDrawer.reinit();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			ExceptionManager.getExceptionManager().addException(e);
			CoincheIHM couincheIHM = CoincheResources.getCoincheResources().couincheIHM;
			if ( couincheIHM != null ) {
				couincheIHM.getWarningToastHandler().createToast(R.string.toast_unknown_error,true);
				couincheIHM.doBack();
			}
		}	
	}

	/**
	 * Keeps the inherited field and the typed field pointing at the same list. Assigning only one
	 * would let generic and coinche code see different seats.
	 */
	public void setPlayerList(CoinchePlayerList playerList) {
		super.playerList = playerList;
		this.playerList = playerList;
	}
	
	/**
	 * Checks a bid against the announces already made. The three flags passed are: all-trump and
	 * no-trump bids allowed, classic belote rules, and cheat announces in use outside belote
	 * contrée. The player argument is not used.
	 */
	public boolean canPlay(Player checkPlayer, Announce checkAnnounce){
		return this.announceBoard.canPlayAnnounce(checkAnnounce, this.getCoincheConfig().isAllAndWithoutTrump(), this.getCoincheConfig().getSimpleBelote()==CoincheConfig.CLASSIC_BELOTE_GAME, this.getCoincheConfig().getSimpleBelote()!=CoincheConfig.BELOTE_CONTREE_GAME && this.getCoincheConfig().isUseCheatAnnounces());			
	}
	
	/**
	 * Bridges the generic card check to the coinche one. The casts throw ClassCastException if the
	 * arguments are not coinche types.
	 */
	@Override
	public boolean canPlay(Player checkPlayer, Card card){
		return this.canPlay((CoinchePlayer)checkPlayer, (CoincheCard)card);
	}
	
	/**
	 * Applies the follow rules to one card. The leader may play anything. A player following a
	 * color that is trump (or any color under all-trump) must beat the current winner if some card
	 * of that color in hand can. A player who cannot follow may discard freely under all-trump or
	 * no-trump, or when trump was led. Otherwise, unless the partner is winning, he must trump,
	 * and overtrump when the winner is already a trump and he can. Reaching the end means no rule
	 * forbids the card.
	 */
	public boolean canPlay(CoinchePlayer checkPlayer, CoincheCard card){
		Log.i(LOG_TAG, "canPlay() card=" + card + " cardBoard[firstPlayerIndex]=" + this.cardBoard.getFirstPlayedCard());
		
		// When the trick's first player is still the one to play, he is leading and unrestricted.
		if ( this.cardBoard.getFirstPlayer() == this.cardBoard.getCurrentPlayer() ) {
			//First to play, he can play anything
			return true;
		}else {
			// Every later rule is keyed on the color of the led card.
			int cardBoardFirstPlayedCardColor = this.cardBoard.getFirstPlayedCard().getColor();
			if ( cardBoardFirstPlayedCardColor == card.getColor() ){
				//Color is correct
				if ( this.choosedAnnounce.getColor() == Announce.WITHOUT_TRUMP ) {
					//no trump, any card of the right color is correct
					return true;
				} else if ( this.choosedAnnounce.getColor() != Announce.ALL_TRUMP && cardBoardFirstPlayedCardColor != this.choosedAnnounce.getColor() ) {
					//played color is not trump
					return true;
				}else {
					// Following in trump, e.g. hearts trump and hearts led: a heart that
					// isBiggerThan ranks above the current winner is accepted at once. Otherwise,
					// any other heart in hand that would beat the winner makes this card illegal.
					CoincheCard winnerCard = this.getWinnerCard();
					if ( card.isBiggerThan(winnerCard, this.cardBoard.getFirstPlayedCard(), this.choosedAnnounce.getColor()) ) {
						//the card is bigger than current winner card
						return true;
					}else {
						//Check if there is a bigger card available in player hand
						for ( int i = 0 ; i < checkPlayer.getNbCardMax() ; i++ ) {
							// Hand slots up to getNbCardMax may be null, and the card being tested
							// is skipped by reference.
							CoincheCard otherCard = checkPlayer.getCard(i);
							if ( otherCard != null && otherCard != card && otherCard.getColor() == cardBoardFirstPlayedCardColor && otherCard.isBiggerThan(winnerCard, this.cardBoard.getFirstPlayedCard(), this.choosedAnnounce.getColor()) ) {
								Log.i(LOG_TAG, "canPlay() exist bigger trump");
								//There is a bigger card in player hand
								return false;
							}
						}
						// No higher card of the led color in hand, so playing under the winner is
						// allowed.
						return true;
					}
				}
			}else {
				//Check if there is a card of the correct color available in player hand
				for ( int i = 0 ; i < checkPlayer.getNbCardMax() ; i++ ) {
					CoincheCard otherCard = checkPlayer.getCard(i);
					// Holding any card of the led color forbids playing another color.
					if ( otherCard != null && otherCard.getColor() == cardBoardFirstPlayedCardColor ) {
						//There is such a card in player hand
						Log.i(LOG_TAG, "canPlay() exist color");
						return false;
					}
				}
				//No such a card
				if ( this.choosedAnnounce.getColor() == Announce.ALL_TRUMP || this.choosedAnnounce.getColor() == Announce.WITHOUT_TRUMP ) {
					// Without a trump suit, or when every color is trump, a player out of the led
					// color may discard anything.
					return true;
				}else if  ( cardBoardFirstPlayedCardColor == this.choosedAnnounce.getColor() ) {
					// Trump was led and the player has none, so any card goes.
					return true;
				}else {
					//We have to trump the current winner card
					CoincheCard winnerCard = this.getWinnerCard(); 
					// The partner's card, if any, is compared by reference with the winning card.
					// When the partner is winning, the player need not trump.
					CoincheCard currentPartnerCard = this.cardBoard.getCurrentPartnerCard();
					if ( currentPartnerCard != null && currentPartnerCard == winnerCard ) {
						//Winner card is partner card
						return true;
					}else {
						// Against a non-trump winner any trump wins. Against a trump winner the
						// player must overtrump if a higher trump is in hand.
						if ( card.getColor() == this.choosedAnnounce.getColor() ) {
							//Played card is trump 
							if ( winnerCard.getColor() != this.choosedAnnounce.getColor() ) {
								//Winner card is not trump, so the card is correct
								return true;
							}else {
								//Winner card is trump too
								if ( card.isBiggerThan(winnerCard, this.cardBoard.getFirstPlayedCard(), this.choosedAnnounce.getColor()) ) {
									//the card is bigger than current winner card
									return true;
								}else {
									//Check if there is a bigger card available in player hand
									for ( int i = 0 ; i < checkPlayer.getNbCardMax() ; i++ ) {
										CoincheCard otherCard = checkPlayer.getCard(i);
										if ( otherCard != null && otherCard != card && otherCard.getColor() == this.choosedAnnounce.getColor() && otherCard.isBiggerThan(winnerCard, this.cardBoard.getFirstPlayedCard(), this.choosedAnnounce.getColor()) ) {
											Log.i(LOG_TAG, "canPlay() exist bigger trump to cut");
											//There is a bigger card in player hand
											return false;
										}
									}
									// No higher trump in hand, so undertrumping is allowed.
									return true;
								}
							}
						}else {
							// The card is not trump
							//Check if there is a trump
							for ( int i = 0 ; i < checkPlayer.getNbCardMax() ; i++ ) {
								// Discarding a non-trump while holding trump is forbidden in the
								// cases below.
								CoincheCard otherCard = checkPlayer.getCard(i);
								if ( otherCard != null && otherCard != card && otherCard.getColor() == this.choosedAnnounce.getColor() ) {
									// With the under-cut option on, holding any trump at all
									// forbids the discard, even a trump that cannot beat the
									// winner.
									if ( this.coincheConfig.isUnderCut() ) {
										return false;
									}
									// Otherwise the discard is forbidden only when this trump
									// would win: the winner is not a trump, or isBiggerThan ranks
									// this trump above it.
									if ( winnerCard.getColor() != this.choosedAnnounce.getColor() || otherCard.isBiggerThan(winnerCard, this.cardBoard.getFirstPlayedCard(), this.choosedAnnounce.getColor()) ) {
										Log.i(LOG_TAG, "canPlay() exist trump to cut");
										//There is such a card in player hand
										return false;
									}
								}
							}
						}
					}
				}
			}
		}
		// Every rule above either returned or found nothing that forbids the card.
		return true;
	}
	
	/**
	 * Tells whether the seat may coinche or answer a coinche now. Never in classic belote, and
	 * never before a first announce. With the player-turn option, the seat must also be the one to
	 * bid. An uncoinched bid can be coinched only by the bidder's opponents; once coinched, only
	 * the bidder or his partner may answer. Example with seats 1 and 3 as partners: seat 1 bids,
	 * seat 2 may coinche, then seat 3 may answer.
	 */
	public boolean canCoinche(int playerIndex){
		boolean canCoinche=false;
		if ( this.getCoincheConfig().getSimpleBelote()!=CoincheConfig.CLASSIC_BELOTE_GAME ){
			Announce lastAnnouce = this.announceBoard.getlastAnnounce();
			if ( lastAnnouce != null ) {
				if ( !this.getCoincheConfig().isCoinchePlayerTurn() || this.announceBoard.getPlayerToPlay()==playerIndex ) {
					if ( lastAnnouce.getCoincheur() == -1 ) {
						if (lastAnnouce.getPlayerIndex()!=playerIndex && lastAnnouce.getPlayerIndex()!=this.playerList.getPartnerPosition(playerIndex)) {
							canCoinche=true;
						}
					}else{
						if (lastAnnouce.getPlayerIndex()==playerIndex || lastAnnouce.getPlayerIndex()==this.playerList.getPartnerPosition(playerIndex)) {
							canCoinche=true;
						}
					}
				}
			}
		}
		return canCoinche;
	}
	
	/**
	 * Starts the game loop once. The first call builds either a freshly shuffled deck or the saved
	 * game from the config, falling back to a new deck when the saved string fails to parse, then
	 * runs this object on a new thread. Later calls, while a thread is kept, only refresh the
	 * drawer.
	 */
	@Override
	public void startGame() {
		super.startGame();
		Log.i(LOG_TAG, "startGame()");
		
		
		if ( this.thread == null ) {
			if ( this.getCoincheConfig().getSavedGame()==null ) {
				this.createGameCard();
				this.shuffleCards();
			}else {
				if (this.deserialize(this.getCoincheConfig().getSavedGame()) ) {
					this.getCoincheConfig().setSavedGame(null);
				}else {
					this.createGameCard();
					this.shuffleCards();
				}
			}
			// The thread field doubles as the started flag checked above.
			this.thread = new Thread(this);
			this.thread.start();	
		}else {
			if ( CoincheResources.getCoincheResources().cardGameDrawer != null ) {
				CoincheResources.getCoincheResources().cardGameDrawer.askForRefresh();
			}
		}
	}

	/**
	 * Stops each of the four seats and gives it an empty hand before the superclass stops the
	 * game. All four seats must be filled.
	 */
	@Override
	public void stopGame() {
		for ( int i = 0 ; i < 4 ; i++ ) {
			CoinchePlayer player = this.playerList.getPlayer(i);
			player.stopPlaying();
			player.setCardHand(new CoincheCardHand());
		}
		super.stopGame();
	}
	
	/**
	 * Discards the current game and starts a fresh one. Players are stopped with empty hands and
	 * told (5, 7), the game thread is woken, the table is reset, and play restarts in
	 * ANNOUNCE_STATE.
	 */
	public void newGame(){
		
		for ( int i = 0 ; i < 4 ; i++ ) {
			CoinchePlayer player = this.playerList.getPlayer(i);
			player.stopPlaying();
			player.setCardHand(new CoincheCardHand());
		}
		this.updateContentForAll(5, 7);
		
		// notifyAll wakes the game thread out of any timed pause in doNextAction or changePhase.
		// The 100 ms wait releases the monitor so that thread can run before the table is reset.
		synchronized(this) {
			try {
				this.notifyAll();
	    		this.wait(100);
			} catch (InterruptedException e) {
				Log.e(LOG_TAG,e.toString() );
			}
		}
		
		
		// The deck is not rebuilt here; startGame rebuilds it only when no game thread is kept.
		this.iniGame();
		this.changePhase(CouincheCommon.ANNOUNCE_STATE);
		
		for ( int i = 0 ; i < 4 ; i++ ) {
			CoinchePlayer player = this.playerList.getPlayer(i);
			player.startPlaying();
		}
		this.startGame();
	}
	
	/**
	 * Starts a new game keeping the current deck and hands. Only the score histories are replaced,
	 * players get the result update (3, 0), and the phase returns to bidding.
	 */
	public void restartGame(){
        this.teamNSscore=new ScoreHistory();
        this.teamEWscore=new ScoreHistory();
        
		this.updateContentForAll(3, 0);
		this.changePhase(CouincheCommon.ANNOUNCE_STATE);
	    this.startGame();
	}
	
	/**
	 * Builds the deck as one card per color in COLOR_USED and per name in CARD_NAME_USED, in that
	 * nested order. The same card objects go into both baseCardList and the heap.
	 */
	@Override
	public void createGameCard(){
		Log.i(LOG_TAG, "createGameCard()");
		this.baseCardList=new ArrayList<CoincheCard>();
		this.cardHeap=new CoincheCardHeap();
		for ( int color : CoincheCard.COLOR_USED ) {
			for ( int cardName : CoincheCard.CARD_NAME_USED ) {
				CoincheCard card = new CoincheCard(color, cardName);
				this.baseCardList.add(card);
				this.cardHeap.addCard(card);
			}
		} 
	} 
	
	/**
	 * Shuffles the heap in place. It is called right after createGameCard but not after a restore,
	 * so a restored deck keeps its saved order.
	 */
	@Override
	public void shuffleCards(){
		Log.i(LOG_TAG, "shuffleCards()");
		this.cardHeap.shuffleCards();
	}

	/**
	 * Deals a new hand and opens bidding. Passing the dealer, (firstPlayerForTurn+3)%4, makes the
	 * first card go to firstPlayerForTurn: with firstPlayerForTurn 1, seat 0 is passed and seats
	 * 1, 2, 3, 0 are served in that order. initAnnounces runs after the deal, so in classic belote
	 * the card shown for bidding is the first one left in the heap.
	 */
	@Override
	public void startHand(){
		Log.i(LOG_TAG, "startHand()");
		this.checkCardsInPacket();
		this.distribute((this.firstPlayerForTurn+3)%4);
		
		this.initAnnounces(this.firstPlayerForTurn);
		this.changePhase(ANNOUNCE_STATE);
		this.updateContentForAll(1, 0);
	}
	
	/**
	 * Makes sure a reference list exists, rebuilding the full set of cards when it is missing (as
	 * after a restored game, where createGameCard does not run). It then passes that list to
	 * cardHeap.checkDuplicates. The rebuilt cards are not added to the heap.
	 */
	@Override
	public void checkCardsInPacket(){
		if ( baseCardList==null ) {
			this.baseCardList=new ArrayList<CoincheCard>();
			for ( int color : CoincheCard.COLOR_USED ) {
				for ( int cardName : CoincheCard.CARD_NAME_USED ) {
					CoincheCard card = new CoincheCard(color, cardName);
					this.baseCardList.add(card);
				}
			} 
		}
		this.cardHeap.checkDuplicates(this.baseCardList);
	}
	
	/**
	 * Cuts the deck at a random position, then deals in rounds. Classic belote deals 3 then 2
	 * cards per seat (20 dealt, the rest kept for the second deal after a take); otherwise 3, 2,
	 * 3, which uses all 32 cards of a full heap. The cut position is nextFloat times the heap
	 * size, truncated, so it lies in 0 to size-1; with 32 cards and 0.5 it is 16.
	 */
	@Override
	public void distribute(int firstPlayerIndex){
		Log.i(LOG_TAG, "distribute()");
		//We cut the heap at a random position
        Random random=new Random();
        int cutPosition = (int)(random.nextFloat()*this.cardHeap.size()); 
        this.cardHeap.cut(cutPosition);
        distribute( firstPlayerIndex, this.getCoincheConfig().getSimpleBelote()==CoincheConfig.CLASSIC_BELOTE_GAME ? new int[]{3,2} : new int[]{3,2,3} );
	}
	
	/**
	 * Second deal in classic belote after a take. The shown card, first in the heap, must be one
	 * of the taker's three cards. It is moved to position 3*index, where index is the taker's
	 * place in serving order, so it opens the taker's batch. Example: firstPlayerIndex 0 and taker
	 * at seat 3 give index (3-0-1+4)%4 = 2 and position 6. Seats 1 and 2 take cards 0 to 5, and
	 * seat 3 takes the shown card and the next two.
	 */
	public void distribute2ndTurn(int firstPlayerIndex){
		Log.i(LOG_TAG, "distribute2ndTurn()");
		int index = (this.choosedAnnounce.getPlayerIndex()-firstPlayerIndex-1+4)%4;
		int number = 3*index;
		CoincheCard firstCard = this.cardHeap.removeFirstCard();
		if ( firstCard != null ) {
			this.cardHeap.addCard(number, firstCard);
		}
		distribute( firstPlayerIndex, new int[]{3} );
	}
	
	/**
	 * 
	 * @param firstPlayerIndex Index of the player just before the first one who will receive cards
	 * @param list for each round, number of cards to give to each player
	 */
	private void distribute(int firstPlayerIndex, int list[]){
		// Serving starts at firstPlayerIndex+1 and wraps modulo 4, and each round serves every
		// seat before the next round starts. With list {3,2} and firstPlayerIndex 3, seats 0, 1,
		// 2, 3 get 3 cards each, then 2 each.
		for ( int number : list ) {
			for ( int i = 0 ; i < 4 ; i++ ) {
				Player player = this.playerList.getPlayer((firstPlayerIndex + 1 + i)%4);
				for ( int j=0 ; j < number ; j++ ) {
					player.addCard(this.cardHeap.removeFirstCard());
				}
			}
		}
		// Players are told of their new hands only once, after all rounds.
		this.updateContentForAll(2, 0);
	}
	
	/**
	 * Scores the finished hand into both histories. Ordinary contracts compare points; capot and
	 * generale, in the second branch, compare trick counts. Belote and the last-trick bonus apply
	 * outside all-trump only. Must run before the tricks go back to the heap and before cardBoard
	 * is replaced, since both are read here.
	 */
	@Override
	public void countPoints(){
		Log.i(LOG_TAG, "countPoints()");
		
		// True when the contract was taken by seat 0 or 2 (north-south); every later branch treats
		// it as "announcer is team NS".
		boolean announcedByFirstTeam=(this.choosedAnnounce.getPlayerIndex()==0 || this.choosedAnnounce.getPlayerIndex()==2);
		// Used only by the capot and generale branch, where it stays GENERALE unless the contract
		// is capot.
		int contractValue=Announce.GENERALE;
		
		// Capot and generale are scored by trick count rather than by points, in the else branch
		// further down; a 250 bid is an ordinary contract.
		if ( this.choosedAnnounce.getValueIndex()!=Announce.INDEX_VALUE_CAPOT && this.choosedAnnounce.getValueIndex()!=Announce.INDEX_VALUE_GENERALE ) {
			boolean firstTeamIsWinner=false;
			boolean secondTeamIsWinner=false;
			int firstTeamScore=0;
			int secondTeamScore=0;
			int firstTeamBelote=0;
			int secondTeamBelote=0;
			
			//Count
			int firstTeamTrickPoints = this.teamNS.countPoints(this.choosedAnnounce.getColor());
			if ( this.choosedAnnounce.getColor() == Announce.ALL_TRUMP ) {
				//Bring the points back to a 162 points scale
				firstTeamTrickPoints=(firstTeamTrickPoints*Announce.NORMAL_MODE_POINTS_TOTAL)/Announce.ALL_TRUMP_MODE_POINTS_TOTAL; 
			}else {
				// cardBoard here is the empty trick that emptyCardBoard opened with the last
				// trick's winner as its first player, so this tests who took the last trick.
				if ( this.cardBoard.getFirstPlayer()==0 || this.cardBoard.getFirstPlayer()==2  ){
					firstTeamTrickPoints+=10;//10 points for the last trick
				}
				
				// Belote is kept apart from trick points and counts only when the config says so
				// or in classic belote.
				if ( this.coincheConfig.isBeloteCountToWin() || this.getCoincheConfig().getSimpleBelote()==CoincheConfig.CLASSIC_BELOTE_GAME) {
					if ( this.beloteAndReOwner == 0 || this.beloteAndReOwner == 2 ) {
						firstTeamBelote = Announce.BELOTE_POINTS;
					}
					if ( this.beloteAndReOwner == 1 || this.beloteAndReOwner == 3 ) {
						secondTeamBelote = Announce.BELOTE_POINTS;
					}
				}
			}
			// EW gets the rest of the normal total, so the 10 for the last trick lands on
			// whichever team took it. With a 162 total, NS 90 + 10 gives NS 100 and EW 62.
			int secondTeamTrickPoints=Announce.NORMAL_MODE_POINTS_TOTAL-firstTeamTrickPoints;
			
			//Cheat announce
			if ( this.choosedCheatAnnounce!=null ) {
				// The cheat announce goes to its holder's team: always in classic belote,
				// otherwise only when that team holds the contract. It is added before the
				// contract check, so it helps the announcer reach the bid.
				if ( this.choosedCheatAnnounce.getPlayer() == 0 || this.choosedCheatAnnounce.getPlayer() == 2 ) {
					if (this.getCoincheConfig().getSimpleBelote() == CoincheConfig.CLASSIC_BELOTE_GAME || announcedByFirstTeam) {
						firstTeamTrickPoints+=this.choosedCheatAnnounce.getPoints();
					}
				}else {
					if (this.getCoincheConfig().getSimpleBelote() == CoincheConfig.CLASSIC_BELOTE_GAME || !announcedByFirstTeam) {
						secondTeamTrickPoints+=this.choosedCheatAnnounce.getPoints();
					}
				}
			}
			
			// Contract score: the bid value, doubled for a coinche and doubled again for an
			// over-coinche. A coinched and over-coinched 80 gives 320.
			int basicScore=Announce.VALUES[this.choosedAnnounce.getValueIndex()];
			if ( this.choosedAnnounce.getCoincheur() != -1 ){
				basicScore*=2;//Coinche
			}
			if ( this.choosedAnnounce.getOverCoincheur() != -1 ){
				basicScore*=2;//Sur-Coinche
			}
			
			if ( announcedByFirstTeam ) {
				//Team 1 was the announcer, belote counts to reach the contract
				int firstTeamTotalPoints=firstTeamTrickPoints+firstTeamBelote;
				// Made when NS reach the bid with tricks plus belote and are not below EW's trick
				// points; EW's belote is not counted here. With a bid of 100 and no belote, NS 105
				// against EW 57 is made, while NS 95 fails.
				if ( firstTeamTotalPoints >= Announce.VALUES[this.choosedAnnounce.getValueIndex()] && firstTeamTotalPoints>=secondTeamTrickPoints ){
					//Announcer won the bid
					firstTeamIsWinner=true;
					// Contract points are not scored in classic belote, where only done points
					// count.
					if ( this.getCoincheConfig().getSimpleBelote()!=CoincheConfig.CLASSIC_BELOTE_GAME ){
						firstTeamScore+=basicScore;
					}
					if ( this.getCoincheConfig().isDonePointsCount() || this.getCoincheConfig().getSimpleBelote()==CoincheConfig.CLASSIC_BELOTE_GAME ){
						// All NB_MAX_HEAP tricks to NS is a capot: NS score belote plus CAPOT
						// instead of their points, and EW score nothing.
						if ( this.teamNS.size()!=CoincheCardTrickHeap.NB_MAX_HEAP ) {
							// Otherwise both teams keep their own points, EW with its belote.
							firstTeamScore+=firstTeamTotalPoints;
							secondTeamScore=secondTeamTrickPoints+secondTeamBelote;
						}else {
							//All tricks
							firstTeamScore+=firstTeamBelote+Announce.CAPOT;
							secondTeamScore=0;
						}
					}
				}else {
					//Announcer lost the bid
					if ( this.getCoincheConfig().getSimpleBelote()!=CoincheConfig.CLASSIC_BELOTE_GAME ){
						// Failed contract: EW takes the contract score. With done points counted,
						// EW also gets its belote plus ANNOUNCE_FAIL, and NS keeps only its
						// belote.
						secondTeamScore+=basicScore;
					}
					if ( this.getCoincheConfig().isDonePointsCount() || this.getCoincheConfig().getSimpleBelote()==CoincheConfig.CLASSIC_BELOTE_GAME ){
						secondTeamScore+=secondTeamBelote+Announce.ANNOUNCE_FAIL;
						firstTeamScore=firstTeamBelote;
					}
				}
			}else {
				//Team 2 was the announcer, belote counts to reach the contract
				int secondTeamTotalPoints=secondTeamTrickPoints+secondTeamBelote;
				// Mirror of the NS case with the teams swapped.
				if ( secondTeamTotalPoints >= Announce.VALUES[this.choosedAnnounce.getValueIndex()] && secondTeamTotalPoints>=firstTeamTrickPoints ){
					//Announcer won the bid
					secondTeamIsWinner=true;
					if ( this.getCoincheConfig().getSimpleBelote()!=CoincheConfig.CLASSIC_BELOTE_GAME ){
						secondTeamScore+=basicScore;
					}
					if ( this.getCoincheConfig().isDonePointsCount() || this.getCoincheConfig().getSimpleBelote()==CoincheConfig.CLASSIC_BELOTE_GAME ){
						if ( this.teamEW.size()!=CoincheCardTrickHeap.NB_MAX_HEAP ) {
							firstTeamScore=firstTeamTrickPoints+firstTeamBelote;
							secondTeamScore+=secondTeamTotalPoints;
						}else {
							//All tricks
							secondTeamScore+=secondTeamBelote+Announce.CAPOT;
							firstTeamScore=0;
						}
					}
				}else {
					//Announcer lost the bid
					if ( this.getCoincheConfig().getSimpleBelote()!=CoincheConfig.CLASSIC_BELOTE_GAME ){
						firstTeamScore+=basicScore;
					}
					if ( this.getCoincheConfig().isDonePointsCount() || this.getCoincheConfig().getSimpleBelote()==CoincheConfig.CLASSIC_BELOTE_GAME ){
						firstTeamScore+=firstTeamBelote+Announce.ANNOUNCE_FAIL;
						secondTeamScore=secondTeamBelote;
					}
				}
			}
			// The belote flag stored in the history is set only with the belote-counts option, not
			// by classic belote alone.
			this.teamNSscore.addScore(this.choosedAnnounce, choosedCheatAnnounce, firstTeamTrickPoints, this.getCoincheConfig().isBeloteCountToWin() && firstTeamBelote==Announce.BELOTE_POINTS, firstTeamScore, firstTeamIsWinner);
			this.teamEWscore.addScore(this.choosedAnnounce, choosedCheatAnnounce, secondTeamTrickPoints, this.getCoincheConfig().isBeloteCountToWin() && secondTeamBelote==Announce.BELOTE_POINTS, secondTeamScore, secondTeamIsWinner);
		}else {
			//Capot or Generale
			int nbTricks;
			// Capot counts every trick the bidder's team won.
			if ( Announce.VALUES[this.choosedAnnounce.getValueIndex()]==Announce.CAPOT ) {
				nbTricks = announcedByFirstTeam ? this.teamNS.size() : this.teamEW.size();
				contractValue=Announce.CAPOT;
			}else {
				//Generale: only the tricks won by the announcer himself count
				CoincheCardTrickHeap announcerHeap = announcedByFirstTeam ? this.teamNS : this.teamEW;
				nbTricks=0;
				for ( int i = 0 ; i < announcerHeap.size() ; i++ ) {
					if ( announcerHeap.getCardTrick(i).getWinner() == this.choosedAnnounce.getPlayerIndex() ) {
						nbTricks++;
					}
				}
			}
			// Same doubling as for ordinary contracts, applied to the capot or generale value.
			int basicScore=contractValue;
			if ( this.choosedAnnounce.getCoincheur() != -1 ){
				basicScore*=2;//Coinche
			}
			if ( this.choosedAnnounce.getOverCoincheur() != -1 ){
				basicScore*=2;//Sur-Coinche
			}
			
			boolean announcerIsWinner;
			int announcerTeamScore=0;
			int defenderTeamScore=0;
			// Success requires all NB_MAX_HEAP tricks. With done points counted, the winning team
			// gets the contract value once more on top of the contract score.
			if ( nbTricks == CoincheCardTrickHeap.NB_MAX_HEAP ) {
				//Announcer team is winner
				announcerIsWinner=true;
				if ( this.getCoincheConfig().getSimpleBelote()!=CoincheConfig.CLASSIC_BELOTE_GAME ){
					announcerTeamScore+=basicScore;
				}
				if ( this.getCoincheConfig().isDonePointsCount() || this.getCoincheConfig().getSimpleBelote()==CoincheConfig.CLASSIC_BELOTE_GAME ){
					announcerTeamScore+=contractValue;
				}
			}else {
				//Defender team is winner
				announcerIsWinner=false;
				// On failure the defenders take the contract score and, with done points counted,
				// ANNOUNCE_FAIL.
				if ( this.getCoincheConfig().getSimpleBelote()!=CoincheConfig.CLASSIC_BELOTE_GAME ){
					defenderTeamScore+=basicScore;
				}
				if ( this.getCoincheConfig().isDonePointsCount() || this.getCoincheConfig().getSimpleBelote()==CoincheConfig.CLASSIC_BELOTE_GAME ){
					defenderTeamScore+=Announce.ANNOUNCE_FAIL;
				}
			}
			
			//Cheat announce counts only for the announcer team when the contract is done
			if ( this.choosedCheatAnnounce!=null ) {
				if ( announcedByFirstTeam && announcerIsWinner && (this.choosedCheatAnnounce.getPlayer() == 2 || this.choosedCheatAnnounce.getPlayer() == 0 ) ) {
					announcerTeamScore+=this.choosedCheatAnnounce.getPoints();
				}else if ( !announcedByFirstTeam && announcerIsWinner && ( this.choosedCheatAnnounce.getPlayer() == 3 || this.choosedCheatAnnounce.getPlayer() == 1 ) ) {
					announcerTeamScore+=this.choosedCheatAnnounce.getPoints();
				}
			}
			
			// For these contracts each history receives the team's trick count instead of its
			// points.
			if ( announcedByFirstTeam ) {
				this.teamNSscore.addScore(this.choosedAnnounce, choosedCheatAnnounce, this.teamNS.size(), announcerTeamScore, announcerIsWinner);
				this.teamEWscore.addScore(this.choosedAnnounce, choosedCheatAnnounce, this.teamEW.size(), defenderTeamScore, !announcerIsWinner);
			}else {
				this.teamNSscore.addScore(this.choosedAnnounce, choosedCheatAnnounce, this.teamNS.size(), defenderTeamScore, !announcerIsWinner);
				this.teamEWscore.addScore(this.choosedAnnounce, choosedCheatAnnounce, this.teamEW.size(), announcerTeamScore, announcerIsWinner);
			}
		}
		
		//Update result
		this.updateContentForAll(3, 0);
		
		if ( CoincheResources.getCoincheResources().messageManager != null ) {
			CoincheResources.getCoincheResources().messageManager.send(0, 2);
		}
		
	}
	
	/**
	 * Returns the first seat, from 0 to 3, whose hand holds belote-and-re in the trump color, or
	 * -1. It needs full hands, which is why changePhase calls it before the first trick.
	 */
	private int findBeloteAndRe() {
		Log.i(LOG_TAG, "findBeloteAndRe()");
		for ( int i = 0 ; i < 4 ; i++ ) {
			if ( this.playerList.getPlayer(i).findBeloteAndRe(this.choosedAnnounce.getColor()) ) {
				Log.i(LOG_TAG, "findBeloteAndRe() position=" + i);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Advances the game one step for the current phase. Returns true when something happened, and
	 * false when the step waits for a player (seat not playing, or no announce, card or cheat list
	 * yet) or the game is over. Pauses are timed waits on this object. Each branch either acts or
	 * changes phase, so repeated calls walk the hand from deal to scoring.
	 */
	@Override	
	public boolean doNextAction() {
        if ( this.currentPhase == ANNOUNCE_STATE ) {
			// A full heap means no hand is out (start of game, or all cards returned), so a new
			// hand is dealt first.
			if ( this.cardHeap.size() == NB_CARD ) {
				this.startHand();
			}else {
				if ( !this.playerList.getPlayer(this.announceBoard.getPlayerToPlay()).isPlaying() ) {
					return false;
				}
				// Asks the seat to bid. It may return null when no decision exists yet, and a
				// coinche made meanwhile changes the phase during this call.
				Announce announce=this.playerList.getPlayer(this.announceBoard.getPlayerToPlay()).announce();
				
				//If coinche button pressed
				if ( this.currentPhase == CouincheCommon.COUINCHED_STATE ) {
					// A coinche switched the phase to COUINCHED_STATE, whose branch ends the
					// bidding on the next call, so the returned announce is not recorded.
					return true;
				}
				
				if ( announce == null ) {
					return false;
				}
				this.announceBoard.addAnnounce(announce);
				this.updateContentForAll(1, 0);
				
				// Classic belote: the first non-pass bid is a take and ends bidding at once,
				// followed by the second deal.
				if ( this.getCoincheConfig().getSimpleBelote()==CoincheConfig.CLASSIC_BELOTE_GAME && announce.getColor() != Announce.PASS) {
					//Simple belote only
					this.choosedAnnounce=this.announceBoard.getlastAnnounce();
					this.updateContentForAll(1, 1);
					// Uses the same dealer index as startHand, so the serving order matches the
					// first deal.
					this.distribute2ndTurn((this.firstPlayerForTurn+3)%4);
					
					// Card play starts with firstPlayerForTurn leading.
					this.cardBoard=new CoincheCardTrick(this.firstPlayerForTurn);
					
					if ( this.getCoincheConfig().getSimpleBelote()!=CoincheConfig.BELOTE_CONTREE_GAME && this.getCoincheConfig().isUseCheatAnnounces() ){
						this.changePhase(CouincheCommon.CHEAT_ANNOUNCE_STATE);
					}else {
						this.changePhase(CouincheCommon.CARD_STATE);
					}
				}else {
					// Bidding ends after four passes, or after three passes behind a bid unless
					// isOverSelfAnnounce is set, in which case a fourth is needed. Classic belote
					// reaches this branch only on passes and needs eight of them, two full rounds
					// without a take.
					int nbPass=this.announceBoard.getNbPass();
					this.choosedAnnounce=this.announceBoard.getlastAnnounce();
					if ( ((nbPass>=4 || (nbPass==3 && !this.getCoincheConfig().isOverSelfAnnounce() && this.choosedAnnounce!=null)) && (this.getCoincheConfig().getSimpleBelote()!=CoincheConfig.CLASSIC_BELOTE_GAME || this.announceBoard.getNbPass()>=8 ) ) ) {
						if ( this.choosedAnnounce!=null ) {
							this.updateContentForAll(1, 1);
							this.cardBoard=new CoincheCardTrick(this.firstPlayerForTurn);
							if ( this.getCoincheConfig().getSimpleBelote()!=CoincheConfig.BELOTE_CONTREE_GAME && this.getCoincheConfig().isUseCheatAnnounces() ){
								this.changePhase(CouincheCommon.CHEAT_ANNOUNCE_STATE);
							}else {
								this.changePhase(CouincheCommon.CARD_STATE);	
							}
						}else {
							// Everyone passed: each seat's cards are added to the heap through
							// cardHeap.add, each seat gets an empty hand, and the next seat bids
							// first. Once the heap is full again, the next call deals a new hand.
							for ( int i=0; i < 4 ; i++ ) {
								CoinchePlayer player = this.playerList.getPlayer(i);
								this.cardHeap.add(player);
								player.setCardHand(new CoincheCardHand());
							}
							Log.i(LOG_TAG, "doNextAction() cardList.size=" + this.cardHeap.size() );
							this.firstPlayerForTurn=(this.firstPlayerForTurn+1)%4;
						}
					}
				}
			}
			return true;
        }else if ( this.currentPhase == CARD_STATE ) {
			CoinchePlayer player;
			if ( !this.playerList.getPlayer(this.cardBoard.getCurrentPlayer()).isPlaying() ) {
				return false;
			}
			// A full trick first stays on the table for two seconds, then is collected; its winner
			// leads the next trick.
			if ( this.cardBoard.isFull() ) {
				synchronized(this){
					try {
						//Pause après chaque tour
				    	this.wait(2000);
					} catch (InterruptedException e) {
				        Log.e(LOG_TAG, e.toString());
					}
				}
				// Collecting must come before the end-of-hand check below, which counts won
				// tricks.
				this.emptyCardBoard(this.getWinnerIndex());
				// Right after the first trick, a chosen cheat announce is shown for three seconds,
				// then play resumes.
				if ( this.choosedCheatAnnounce!=null && this.teamNS.size()+this.teamEW.size() == 1 ) {
					this.changePhase(SHOW_CHEAT_ANNOUNCE_STATE);
					synchronized(this){
						try {
							//Leave time to show the cheat announces
					    	this.wait(3000);
						} catch (InterruptedException e) {
					        Log.e(LOG_TAG, e.toString());
						}
					}
					this.changePhase(CouincheCommon.CARD_STATE);
				}
			}else if ( this.teamNS.size()+this.teamEW.size() == CoincheCardTrickHeap.NB_MAX_HEAP ) {
				// The last trick was collected on the previous call. Scoring comes first because
				// countPoints reads the team heaps and cardBoard; then the tricks go back to the
				// deck, the first player rotates and the hand ends.
				this.countPoints();
				this.cardHeap.add(this.teamNS);
				this.cardHeap.add(this.teamEW);
				this.teamNS = new CoincheCardTrickHeap();
				this.teamEW = new CoincheCardTrickHeap();
				this.orderedTrickHeap = new CoincheCardTrickHeap();
				//Next turn
				this.firstPlayerForTurn=(this.firstPlayerForTurn+1)%4;
				this.cardBoard=new CoincheCardTrick(this.firstPlayerForTurn);
				this.changePhase(END_TURN_STATE);
			}else {
				// Tells the seat to play with (2, 0), then asks for its card. A null card means it
				// has not played yet, and the same seat is asked again on the next call.
				player = this.playerList.getPlayer(this.cardBoard.getCurrentPlayer());
				player.updateContent(2, 0);
				
				CoincheCard card = player.playCard();
				if ( card == null ) {
					return false;
				}
				this.cardBoard.addCard(card);
				Log.i(LOG_TAG, "doNextAction() played card=" + card );
				this.updateContentForAll(2, 1);
				
				// The winner is stored as soon as the trick is full, before the pause of the next
				// call; emptyCardBoard computes it again.
				if ( this.cardBoard.isFull() ) {
					this.cardBoard.setWinner(this.getWinnerIndex());
				}
			}
			return true;
		}else if ( this.currentPhase == CHEAT_ANNOUNCE_STATE ) {
			if ( !this.playerList.getPlayer(this.cheatAnnounceBoard.getPlayerToPlay()).isPlaying() ) {
				return false;
			}
			
			// Each seat returns its list of cheat announces, possibly empty; null means it has not
			// decided yet.
			CheatAnnounceList cheatAnnounces=this.playerList.getPlayer(this.cheatAnnounceBoard.getPlayerToPlay()).playCheatAnnounce();
			Log.i(LOG_TAG, "doNextAction() cheatAnnounces=" + cheatAnnounces );
			if ( cheatAnnounces == null ) {
				return false;
			}
			this.cheatAnnounceBoard.addAnnounce(cheatAnnounces);
			// Every seat's list is broadcast, and a non-empty one is followed by a two-second
			// pause.
			this.updateContentForAll(12, 0, cheatAnnounces.serialize());
			if ( cheatAnnounces.size()>0 ){
				synchronized(this){
					try {
				    	this.wait(2000);
					} catch (InterruptedException e) {
				        Log.e(LOG_TAG, e.toString());
					}
				}
			}
			// After all four seats have declared, only the best list for the trump color is kept
			// and play begins.
			if ( this.cheatAnnounceBoard.size()>=4 ) {
				this.choosedCheatAnnounce=this.cheatAnnounceBoard.getBestCheatAnnounce(this.choosedAnnounce.getColor());
				this.changePhase(CouincheCommon.CARD_STATE);
			}
			
			return true;
		}else if ( this.currentPhase == END_TURN_STATE ) {
			// The game goes on while both teams' latest totals are below the score to win. The
			// ANNOUNCE_STATE branch then deals once the heap holds NB_CARD cards again.
			if ( this.teamNSscore.getlastScore().getCurrentScore() < this.getCoincheConfig().getScoreToWin() && this.teamEWscore.getlastScore().getCurrentScore() < this.getCoincheConfig().getScoreToWin() ) {
				this.changePhase(ANNOUNCE_STATE);
			}else {
				this.changePhase(END_GAME_STATE);
			}
			return true;
		} else if ( this.currentPhase == END_GAME_STATE ) {
			// The game is over and nothing further happens.
			return false;
		} else if ( this.currentPhase == COUINCHED_STATE ) {
			Log.i(LOG_TAG, "doNextAction() COUINCHED_STATE" );
			// Pause of DEFAULT_WAITING_TIME after a coinche, plus two more seconds when an
			// over-coinche was recorded by then. Play then starts on the coinched contract without
			// further bidding, just as after a normal end of bidding.
			synchronized(this){
				try {
			    	this.wait(DEFAULT_WAITING_TIME);
				} catch (InterruptedException e) {
			        Log.e(LOG_TAG, e.toString());
				}
			}
			Log.i(LOG_TAG, "doNextAction() COUINCHED_STATE end" );
			if ( this.choosedAnnounce.getOverCoincheur() != -1 ) {
				synchronized(this){
					try {
				    	this.wait(2000);
					} catch (InterruptedException e) {
				        Log.e(LOG_TAG, e.toString());
					}
				}
				Log.i(LOG_TAG, "doNextAction() COUINCHED_STATE overcoinched end" );
			}
			this.updateContentForAll(1, 1);
			this.cardBoard=new CoincheCardTrick(this.firstPlayerForTurn);
			if ( this.getCoincheConfig().getSimpleBelote()!=CoincheConfig.BELOTE_CONTREE_GAME && this.getCoincheConfig().isUseCheatAnnounces() ){
				this.changePhase(CouincheCommon.CHEAT_ANNOUNCE_STATE);
			}else {
				this.changePhase(CouincheCommon.CARD_STATE);	
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Sets the phase, asks the drawer to refresh and runs the entry actions of the new phase. For
	 * END_TURN_STATE the caller blocks for DEFAULT_WAITING_TIME inside this call.
	 */
	public void changePhase(int phase) {
		this.currentPhase = phase;
		if ( CoincheResources.getCoincheResources().cardGameDrawer != null ) {
			CoincheResources.getCoincheResources().cardGameDrawer.askForRefresh();
		}
		if ( phase == CARD_STATE ) {
			Log.i(LOG_TAG, "changePhase() phase=CARD_STATE" );
			for ( int i=0; i < 4 ; i++ ) {
				CoinchePlayer player = this.playerList.getPlayer(i);
				// Hands are re-sorted for the trump color once a contract exists.
				if ( this.choosedAnnounce != null ) {
					player.setCardHand(player.getCardHand().sortHand(this.choosedAnnounce.getColor()));
				}
			}	
			// The seat to play is sent as text with (0, 1).
			this.updateContentForAll(0, 1,""+this.cardBoard.getCurrentPlayer());
			// Runs only at the start of play, with no trick won yet. Re-entering CARD_STATE after
			// the cheat announce display does not search again.
			if ( this.teamNS.size()+this.teamEW.size() == 0 ){
				//go for belote and re
				this.beloteAndReOwner=this.findBeloteAndRe();
			}
		} else if ( phase == ANNOUNCE_STATE ) {
			Log.i(LOG_TAG, "changePhase() phase=ANNOUNCE_STATE" );
			// The contract is cleared at each new bidding round, so code that reads
			// choosedAnnounce must wait until bidding ends.
			this.choosedAnnounce=null;
			this.updateContentForAll(0, 0,""+this.announceBoard.getPlayerToPlay());
			
		} else if ( phase == SHOW_CHEAT_ANNOUNCE_STATE ) {
			Log.i(LOG_TAG, "changePhase() phase=SHOW_CHEAT_ANNOUNCE_STATE" );
			if ( this.choosedCheatAnnounce!=null ) {
				this.updateContentForAll(12, 1, this.choosedCheatAnnounce.serialize());
				if ( CoincheResources.getCoincheResources().cardGameDrawer != null ) {
					CoincheResources.getCoincheResources().cardGameDrawer.askForRefresh();
				}
			}
		} else if ( phase == END_TURN_STATE ) {
			Log.i(LOG_TAG, "changePhase() phase=END_TURN_STATE" );
			this.updateContentForAll(0, 2);
			synchronized(this){
				try {
					//Pause entre chaque tour
			    	this.wait(DEFAULT_WAITING_TIME);
				} catch (InterruptedException e) {
			        Log.e(LOG_TAG, e.toString());
				}
			}
		} else if ( phase == END_GAME_STATE ) {
			Log.i(LOG_TAG, "changePhase() phase=END_GAME_STATE" );
			this.updateContentForAll(0, 3);	
		}else if ( phase == COUINCHED_STATE ) {
			Log.i(LOG_TAG, "changePhase() phase=COUINCHED_STATE" );
			// Every seat is told of the coinche, and the contract is fixed to the last announce so
			// the card phase has one.
			for ( int i=0 ; i < 4 ; i++ ){
				if ( this.playerList.getPlayer(i) != null ) {
					this.playerList.getPlayer(i).playerHasCouinche();
				}
			}
			this.choosedAnnounce=this.announceBoard.getlastAnnounce();
			if ( CoincheResources.getCoincheResources().cardGameDrawer != null ) {
				CoincheResources.getCoincheResources().cardGameDrawer.askForRefresh();
			}
		} else {
			Log.i(LOG_TAG, "changePhase() phase=" + phase );
		}
	}
	
	/**
	 * Returns the slot of the winning card in cardBoard, which emptyCardBoard treats as the
	 * winner's seat, or -1 when no card is on the table. Slots are scanned 0 to 3, and a card
	 * takes over whenever isBiggerThan does not rank the current winner above it, judged against
	 * the led card and the trump. Needs choosedAnnounce.
	 */
	public int getWinnerIndex() {
		int winnerIndex = -1;
		CoincheCard winnerCard = null;
		CoincheCard otherCard;
		for ( int i = 0 ; i < 4 ; i++ ) {
			otherCard = this.cardBoard.getCard(i);
			if ( otherCard != null && otherCard != winnerCard ) {
				if ( winnerCard == null || !winnerCard.isBiggerThan(otherCard, this.cardBoard.getFirstPlayedCard(), this.choosedAnnounce.getColor()) ) {
					winnerCard = otherCard;
					winnerIndex = i;
				}
			}
		}
		return winnerIndex;
	}
	
	/**
	 * Card in the winning slot, or null when the table is empty.
	 */
	public CoincheCard getWinnerCard() {
		int index = this.getWinnerIndex();
		if ( index != -1 ) {
			return this.cardBoard.getCard(index);
		}
		return null;
	}

	/**
	 * Files the finished trick under the winner's team (seats 0 and 2 to NS, others to EW) and in
	 * play order, keeps it as lastCardTrick, and opens a new trick led by that winner.
	 */
	protected void emptyCardBoard(int nextFirstPlayerIndex){
		if ( nextFirstPlayerIndex == 0 || nextFirstPlayerIndex == 2 ) {
			this.teamNS.addCardTrick(this.cardBoard);
		}else {
			this.teamEW.addCardTrick(this.cardBoard);
		}
		this.orderedTrickHeap.addCardTrick(this.cardBoard);
		this.lastCardTrick = this.cardBoard;
		
		this.cardBoard=new CoincheCardTrick(nextFirstPlayerIndex);
		this.updateContentForAll(2, 3);
		this.updateContentForAll(2, 1);
	}
	
	/**
	 * Forwards the announce to the main player only when that seat is a HumanPlayer; for any other
	 * player type nothing happens.
	 */
	public void announcePlayed(Announce announce) {
		Log.i(LOG_TAG, "announcePlayed() announce=" + announce );
		if ( this.getMainPlayer() instanceof HumanPlayer ) {
			((HumanPlayer)this.getMainPlayer()).announcePlayed(announce);
		}
	}
	
	/**
	 * Same forwarding for a played card.
	 */
	@Override
	public void cardPlayed(Card card) {
		if ( this.getMainPlayer() instanceof HumanPlayer ) {
			((HumanPlayer)this.getMainPlayer()).cardPlayed(card);
		}
	}

	public AnnounceList getAnnounceBoard() {
		return this.announceBoard;
	}

	public void setAnnounceBoard(AnnounceList announceBoard) {
		this.announceBoard = announceBoard;
	}

	public int getCurrentSelectedValueIndex() {
		return currentSelectedValueIndex;
	}

	public void setCurrentSelectedValueIndex(int currentSelectedValueIndex) {
		this.currentSelectedValueIndex = currentSelectedValueIndex;
	}

	public int getCurrentSelectedColorIndex() {
		return currentSelectedColorIndex;
	}

	public void setCurrentSelectedColorIndex(int currentSelectedColorIndex) {
		this.currentSelectedColorIndex = currentSelectedColorIndex;
	}

	public Announce getChoosedAnnounce() {
		return choosedAnnounce;
	}

	public void setChoosedAnnounce(Announce choosedAnnounce) {
		this.choosedAnnounce = choosedAnnounce;
	}

	public ScoreHistory getTeamNSscore() {
		return teamNSscore;
	}

	public void setTeamNSscore(ScoreHistory teamNSscore) {
		this.teamNSscore = teamNSscore;
	}

	public ScoreHistory getTeamEWscore() {
		return teamEWscore;
	}

	public void setTeamEWscore(ScoreHistory teamEWscore) {
		this.teamEWscore = teamEWscore;
	}

	/**
	 * Opens bidding for a hand, with firstPlayerIndex bidding first. It creates new announce and
	 * cheat boards, resets lastCardTrick, and clears the selection indexes, the contract and the
	 * belote owner. In classic belote it then shows the heap's first card, so it must run after
	 * the first deal.
	 */
	public void initAnnounces(int firstPlayerIndex){
		this.announceBoard = new AnnounceList(firstPlayerIndex);
		this.cheatAnnounceBoard = new CheatAnnounceBoard(firstPlayerIndex);
		this.lastCardTrick = new CoincheCardTrick(firstPlayerIndex);
		this.currentSelectedColorIndex=0;
		this.currentSelectedValueIndex=0;
		this.choosedAnnounce=null;
		this.beloteAndReOwner=-1;
		this.initAnnounceCard();
	}
	
	protected void initAnnounceCard(){
		if ( this.getCoincheConfig().getSimpleBelote()==CoincheConfig.CLASSIC_BELOTE_GAME ) {
			this.announceBoard.setShowedCard(this.cardHeap.getFirstCard());
		}
	}

	@Override
	public CoincheCardTrick getCardBoard() {
		return cardBoard;
	}
	
	public void setCardBoard(CoincheCardTrick cardBoard) {
		this.cardBoard = cardBoard;
	}

	public CoincheCardTrick getLastCardTrick() {
		return lastCardTrick;
	}

	public void setLastCardTrick(CoincheCardTrick lastCardTrick) {
		this.lastCardTrick = lastCardTrick;
	}

	/**
	 * Sends one (state, stateID, arguments) update to every filled seat; the pairs are codes
	 * understood by the player classes.
	 */
	public void updateContentForAll(int state, int stateID, String ... arguments){
		for(int i=0 ; i < 4 ; i++){
			if ( this.playerList.getPlayer(i) != null ){
				this.playerList.getPlayer(i).updateContent(state, stateID, arguments);
			}
		}
	}

	public CoincheCardTrickHeap getTeamNS() {
		return teamNS;
	}

	public CoincheCardTrickHeap getTeamEW() {
		return teamEW;
	}

	public CoincheCardTrickHeap getOrderedTrickHeap() {
		return orderedTrickHeap;
	}

	@Override
	public CoinchePlayerList getPlayerList() {
		return this.playerList;
	}
	
	public int getBeloteAndReOwner() {
		return beloteAndReOwner;
	}

	@Override
	public CoinchePlayer getMainPlayer() {
		return playerList.getMainPlayer();
	}
	
	public CoincheConfig getCoincheConfig() {
		return coincheConfig;
	}

	public void setCoincheConfig(CoincheConfig coincheConfig) {
		this.coincheConfig = coincheConfig;
	}
	public CoincheCardHeap getCardHeap() {
		return cardHeap;
	}
	
	public CheatAnnounceList getChoosedCheatAnnounce() {
		return choosedCheatAnnounce;
	}

	public void setChoosedCheatAnnounce(CheatAnnounceList choosedCheatAnnounce) {
		this.choosedCheatAnnounce = choosedCheatAnnounce;
	}
	
	public CheatAnnounceBoard getCheatAnnounceBoard() {
		return cheatAnnounceBoard;
	}

	public void setCheatAnnounceBoard(CheatAnnounceBoard cheatAnnounceBoard) {
		this.cheatAnnounceBoard = cheatAnnounceBoard;
	}

	/**
	 * Hands a leaving human's seat to a StrongIAPlayer built from that player. The seat is swapped
	 * and the player removed from the connected list first, so the position update that follows
	 * reaches only those still connected. The leaver is told (5, 2) before leaving. A registered
	 * UI is required, since it is refreshed without a null check.
	 */
	public synchronized void replacePlayerByIA(CoinchePlayer player) {
		int playerIndex = player.getPosition();
		StrongIAPlayer iaPlayer = new StrongIAPlayer(player);
		player.replacedByPlayer(iaPlayer);
		this.playerList.setPlayer(playerIndex, iaPlayer);
		CoincheResources.getCoincheResources().playerList.remove(player);
		player.updateContent(5, 2);
		player.leave();
		this.sendPositionsToAllPlayers();
		
		CoincheResources.getCoincheResources().couincheIHM.askForRefresh();
	}

	/**
	 * Gives an AI-held seat to a joining player. He takes the seat index and the AI's hand, is
	 * told his position (5, 0), receives the whole game state, and only then is placed in the
	 * seat; all players get new positions and a toast names him. If the seat is not an AI, he only
	 * gets the positions, which refuses him when four humans already sit. Returns whether he was
	 * seated.
	 */
	public synchronized boolean replaceIAByPlayer(int playerIndex, CoinchePlayer player) {
		CoinchePlayer aiPlayer = this.playerList.getPlayer(playerIndex);
		if ( aiPlayer.isAI() ) {
			player.setPosition(playerIndex);
			player.setCardHand(new CoincheCardHand(aiPlayer.getCardHand()));
			player.updateContent(5, 0,""+player.getPosition());
			this.sendAllGameInfo(player);
			this.playerList.setPlayer(playerIndex, player);
			this.sendPositionsToAllPlayers();
			CoincheResources.getCoincheResources().couincheIHM.askForRefresh();
			CoincheResources.getCoincheResources().couincheIHM.getWarningToastHandler().createToast(player.getPlayerInfo().getPlayerLogin()+" "+CoincheResources.getCoincheResources().positionIHM.getResources().getText(R.string.toast_client_joined), false);
			return true;
		}else {
			this.sendPositionsToPlayer(player);
			return false;
		}
	}
	
	/**
	 * Finds a connected player by device id (first match), or returns null.
	 */
	private CoinchePlayer findPlayer(String playerUid) {
		for ( CoinchePlayer player : CoincheResources.getCoincheResources().playerList ) {
			Log.i(LOG_TAG, "findPlayer() Player connected playerUid=" + playerUid );
			if ( player.getPlayerInfo() != null && player.getPlayerInfo().getDeviceId().equals(playerUid) ) {
				return player;
			}
		}
		Log.i(LOG_TAG, "findPlayer() no player found for playerUid=" + playerUid );
		return null;
	}
	
	/**
	 * Replays to one player the updates needed to rebuild the table for the current phase. The (3,
	 * 0) result update is always sent, followed by either the end-of-hand or end-of-game screen,
	 * or the hands plus the phase's boards and the seat to play.
	 */
	public void sendAllGameInfo(CoinchePlayer player){
		player.updateContent(3, 0);
		if ( this.currentPhase == END_TURN_STATE ) {
			player.updateContent(0, 2);
		}else if ( this.currentPhase == END_GAME_STATE ) {
			player.updateContent(0, 3);
		}else {
			player.updateContent(2, 0);
			if ( this.currentPhase == ANNOUNCE_STATE || this.currentPhase == HUMAN_TURN_ANNOUNCE_STATE ) {
				player.updateContent(1, 0);
			}else if ( this.currentPhase == CHEAT_ANNOUNCE_STATE || this.currentPhase == HUMAN_TURN_CHEAT_ANNOUNCE_STATE ) {
				player.updateContent(1, 1);
				// Resends every cheat announce already declared, skipping empty slots of the
				// board's array.
				for ( int i= 0 ; i < this.cheatAnnounceBoard.size() ; i++ ) {
					CheatAnnounceList cheatAnnounces = this.cheatAnnounceBoard.getCheatAnnounces()[i];
					if ( cheatAnnounces != null ) {
						player.updateContent(12, 0 ,cheatAnnounces.serialize());
					}
				}
				player.updateContent(0, 0,""+this.cardBoard.getCurrentPlayer());
			}else if ( this.currentPhase == CARD_STATE || this.currentPhase == HUMAN_TURN_CARD_STATE || this.currentPhase == SHOW_CHEAT_ANNOUNCE_STATE ) {
				player.updateContent(2, 1);
				player.updateContent(1, 1);
				player.updateContent(2, 3);
				player.updateContent(0, 1,""+this.cardBoard.getCurrentPlayer());
			}
		}
	}
	
	public void sendPositionsToAllPlayers() {
		// Goes through a copy, since a refused player is removed from the list.
		for ( CoinchePlayer player : new ArrayList<CoinchePlayer>(CoincheResources.getCoincheResources().playerList) ) {
			this.sendPositionsToPlayer(player);
		}
	}
	
	public void sendPositionsToWaitingPlayers() {
		for ( CoinchePlayer player : new ArrayList<CoinchePlayer>(CoincheResources.getCoincheResources().playerList) ) {
			for ( int i = 0 ; i < 4 ; i++ ) {
				this.playerList.getPlayer(i);
			}
			this.sendPositionsToPlayer(player);
		}
	}
	
	/**
	 * Sends the player the seating as seen from his own seat: a copy of the list whose main
	 * position is his seat index, or 4 when he has no seat. Human seats are counted first; with
	 * all four human and this player not among them, he is refused instead. A null player gets
	 * nothing.
	 */
	public void sendPositionsToPlayer(CoinchePlayer player) {
		int nbPlayers=0;
		for ( int i = 0 ; i < 4 ; i++ ) {
			if ( !this.playerList.getPlayer(i).isAI() ) {
				nbPlayers++;
			}
		}
		
		CoinchePlayerList playerListClone=new CoinchePlayerList(playerList);
		playerListClone.setMainPlayerPosition(4);
		for ( int i = 0 ; i < 4 ; i++ ) {
			if ( player == playerList.getPlayer(i) ) {
				playerListClone.setMainPlayerPosition(i);
			}
		}
		if ( player != null ) {
			// When all four seats are already human, a player without a seat is refused and removed.
			if ( nbPlayers==4 && !this.isPlaying(player) ) {
				this.refusePlayer(player);
			}else {
				player.updateContent(4, 0, playerListClone.serialize());
			}
		}
	}
	
	/**
	 * True as soon as one seat holds an AI.
	 */
	public boolean isThereAI() {
		for ( int i = 0 ; i < 4 ; i++ ) {
			if ( this.playerList.getPlayer(i).isAI() ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sends a found player the serialized config from CoincheConfig.getCoincheConfig() as (5, 5),
	 * then his positions. An unknown id is ignored.
	 */
	public synchronized void acceptPlayer(String playerUid) {
		CoinchePlayer player = this.findPlayer(playerUid);
		if ( player != null ) {
			player.updateContent(5, 5, CoincheConfig.getCoincheConfig().serialize());
			this.sendPositionsToPlayer(player);
		}
	}
	
	/**
	 * Looks the id up among connected players; an unknown id does nothing.
	 */
	public void refusePlayer(String playerUid) {
		CoinchePlayer player = this.findPlayer(playerUid);
		this.refusePlayer(player);
	}

	/**
	 * Tells the player (5, 1) and drops him from the connected list.
	 */
	private void refusePlayer(CoinchePlayer player) {
		if ( player != null ) {
			player.updateContent(5, 1);
			CoincheResources.getCoincheResources().playerList.remove(player);
		}
	}
	
	/**
	 * Checks seat membership by reference, not by equals.
	 */
	public boolean isPlaying(CoinchePlayer player) {
		for ( int i = 0 ; i < 4 ; i++ ) {
			if ( player == this.playerList.getPlayer(i) ) {
				return true;
			}
		}
		return false;
	}
	
	public void connectionClientLost(CoinchePlayer player){
		
	}
	
	public void connectionToServerLost(){
		
	}
	
	public void playerDoNotResponds(CoinchePlayer player){
		
	}

	public int getFirstPlayerForTurn() {
		return firstPlayerForTurn;
	}
	
	/**
	 * Writes the table as twenty fields, each followed by OBJECT_SEPARATOR, in the order
	 * deserialize reads them. The fields are the four hands; NS, EW and ordered tricks (each trick
	 * followed by ARGUMENT_SEPARATOR); then phase, first player, belote owner, announce board,
	 * current trick, last trick, both full score histories, deck, contract, config, cheat board
	 * and chosen cheat announce.
	 */
	public String serialize(){
        String serializedGame="";
        //Players
        for ( int i = 0 ; i < 4 ; i++ ) {
        	serializedGame+=this.playerList.getPlayer(i).getCardHand().serialize()+OBJECT_SEPARATOR;
        }
        //teamNS
        for ( int i = 0 ; i < this.teamNS.size() ; i++ ) {
        	serializedGame+=this.teamNS.getCardTrick(i).serialize()+ARGUMENT_SEPARATOR;
        }
        serializedGame+=OBJECT_SEPARATOR;
        //teamEW
        for ( int i = 0 ; i < this.teamEW.size() ; i++ ) {
        	serializedGame+=this.teamEW.getCardTrick(i).serialize()+ARGUMENT_SEPARATOR;
        }
        serializedGame+=OBJECT_SEPARATOR;
        //orderedTrickHeap
        for ( int i = 0 ; i < this.orderedTrickHeap.size() ; i++ ) {
        	serializedGame+=this.orderedTrickHeap.getCardTrick(i).serialize()+ARGUMENT_SEPARATOR;
        }
        serializedGame+=OBJECT_SEPARATOR;
        //currentPhase
        if ( this.currentPhase==HUMAN_TURN_ANNOUNCE_STATE || this.currentPhase==ANNOUNCE_STATE) {
        	serializedGame+=ANNOUNCE_STATE;
        }else if ( this.currentPhase==HUMAN_TURN_CARD_STATE || this.currentPhase==CARD_STATE || this.currentPhase==SHOW_CHEAT_ANNOUNCE_STATE) {
        	serializedGame+=CARD_STATE;
		}else if ( this.currentPhase == CHEAT_ANNOUNCE_STATE || this.currentPhase == HUMAN_TURN_CHEAT_ANNOUNCE_STATE) {
			serializedGame+=CHEAT_ANNOUNCE_STATE;	
		}else {
        	serializedGame+=this.currentPhase;
        }
        serializedGame+=OBJECT_SEPARATOR;
        //firstPlayerForTurn
        serializedGame+=this.firstPlayerForTurn;
        serializedGame+=OBJECT_SEPARATOR;
        //beloteAndReOwner
        serializedGame+=this.beloteAndReOwner;
        serializedGame+=OBJECT_SEPARATOR;
        //announceBoard
        serializedGame+=this.announceBoard.serialize()+OBJECT_SEPARATOR;
        //cardBoard
        serializedGame+=this.cardBoard.serialize()+OBJECT_SEPARATOR;
        //lastCardTrick
        serializedGame+=this.lastCardTrick.serialize()+OBJECT_SEPARATOR;
        //teamNSscore
        serializedGame+=this.teamNSscore.fullSerialize()+OBJECT_SEPARATOR;
        //teamEWscore
        serializedGame+=this.teamEWscore.fullSerialize()+OBJECT_SEPARATOR;
        //cardList
        serializedGame+=this.cardHeap.serialize()+OBJECT_SEPARATOR;
        //choosedAnnounce
        if ( this.choosedAnnounce != null ) {
        	serializedGame+=this.choosedAnnounce.serialize()+OBJECT_SEPARATOR;
        }else {
        	// Java string concatenation writes the text null for a missing contract.
        	serializedGame+=null+OBJECT_SEPARATOR;
        }
        //coincheConfig
        serializedGame+=this.coincheConfig.serialize()+OBJECT_SEPARATOR;
        //cheatAnnounceBoard
        serializedGame+=this.cheatAnnounceBoard.serialize()+OBJECT_SEPARATOR;
		//choosedCheatAnnounce
		if ( this.choosedCheatAnnounce != null ) {
			// A missing cheat announce leaves the field empty, still closed by the separator.
			serializedGame+=this.choosedCheatAnnounce.serialize();
		}
		serializedGame+=OBJECT_SEPARATOR;

		return serializedGame;
	}
	
	/**
	 * Restores a string produced by serialize, reading each field by its position.
	 */
	public boolean deserialize(String serializedGame){
		try {
			// Any parse error returns false with the table cleared again; startGame then rebuilds
			// and reshuffles the deck.
			this.cardHeap=new CoincheCardHeap();
	        Log.i(LOG_TAG, "deserialize() serializedGame=" + serializedGame);
	        String [] arguments = Tools.split(serializedGame, OBJECT_SEPARATOR);
	        int argumentIndex=0;
	        //Players
			for ( ; argumentIndex < 4 ; argumentIndex++) {
	        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] player=" + arguments[argumentIndex]);
	        	// Fields 0 to 3 are the hands of seats 0 to 3.
	        	this.playerList.getPlayer(argumentIndex).setCardHand(CoincheCardHand.deserialize(arguments[argumentIndex]));
	        }
	        //teamNS
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] teamNS=" + arguments[argumentIndex]);
			// An empty field means no tricks, and tricks that parse to null are skipped. Tricks
			// are appended to the current heaps, so this expects them empty, as iniGame leaves
			// them.
			if ( arguments[argumentIndex].length() > 0 ) {
				String [] teamNSArguments = Tools.split(arguments[argumentIndex], ARGUMENT_SEPARATOR);
				for ( int i = 0 ; i < teamNSArguments.length ; i++) {
					CoincheCardTrick trick = CoincheCardTrick.deserialize(teamNSArguments[i]);
					if ( trick != null ) {
						this.teamNS.addCardTrick(trick);
					}
				}	
			}
			argumentIndex++;
	        //teamEW
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] teamEW=" + arguments[argumentIndex]);
			if ( arguments[argumentIndex].length() > 0 ) {
				String [] teamEWArguments = Tools.split(arguments[argumentIndex], ARGUMENT_SEPARATOR);
				for ( int i = 0 ; i < teamEWArguments.length ; i++) {
					CoincheCardTrick trick = CoincheCardTrick.deserialize(teamEWArguments[i]);
					if ( trick != null ) {
						this.teamEW.addCardTrick(trick);
					}
				}	
			}
			argumentIndex++;
	        //orderedTrickHeap
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] orderedTrickHeap=" + arguments[argumentIndex]);
			if ( arguments[argumentIndex].length() > 0 ) {
				String [] orderedTrickHeapArguments = Tools.split(arguments[argumentIndex], ARGUMENT_SEPARATOR);
				for ( int i = 0 ; i < orderedTrickHeapArguments.length ; i++) {
					CoincheCardTrick trick = CoincheCardTrick.deserialize(orderedTrickHeapArguments[i]);
					if ( trick != null ) {
						this.orderedTrickHeap.addCardTrick(trick);
					}
				}	
			}
			argumentIndex++;
	        //currentPhase
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] currentPhase=" + arguments[argumentIndex]);
			// A malformed number or a missing field throws here and lands in the catch below.
			this.currentPhase=Integer.parseInt(arguments[argumentIndex]);
			argumentIndex++;
	        //firstPlayerForTurn
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] firstPlayerForTurn=" + arguments[argumentIndex]);
			this.firstPlayerForTurn=Integer.parseInt(arguments[argumentIndex]);
			argumentIndex++;
	        //beloteAndReOwner
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] beloteAndReOwner=" + arguments[argumentIndex]);
			this.beloteAndReOwner=Integer.parseInt(arguments[argumentIndex]);
			argumentIndex++;
	        //announceBoard
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] announceBoard=" + arguments[argumentIndex]);
			this.announceBoard=AnnounceList.deserialize(arguments[argumentIndex]);
			argumentIndex++;
	        //cardBoard
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] cardBoard=" + arguments[argumentIndex]);
			this.cardBoard=CoincheCardTrick.deserialize(arguments[argumentIndex]);
			argumentIndex++;
	        //lastCardTrick
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] lastCardTrick=" + arguments[argumentIndex]);
			this.lastCardTrick=CoincheCardTrick.deserialize(arguments[argumentIndex]);
			argumentIndex++;
	        //teamNSscore
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] teamNSscore=" + arguments[argumentIndex]);
			this.teamNSscore=ScoreHistory.fullDeserialize(arguments[argumentIndex]);
			argumentIndex++;
	        //teamEWscore
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] teamNSscore=" + arguments[argumentIndex]);
			this.teamEWscore=ScoreHistory.fullDeserialize(arguments[argumentIndex]);
			argumentIndex++;
	        //cardList
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] cardList=" + arguments[argumentIndex]);
			this.cardHeap=CoincheCardHeap.deserialize(arguments[argumentIndex]);
			argumentIndex++;
	        //choosedAnnounce
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] choosedAnnounce=" + arguments[argumentIndex]);
			this.choosedAnnounce=Announce.deserialize(arguments[argumentIndex]);
			argumentIndex++;
	        //coincheConfig
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] coincheConfig=" + arguments[argumentIndex]);
			// The saved config replaces the one given to the constructor.
			this.coincheConfig=CoincheConfig.deserialize(arguments[argumentIndex]);
			argumentIndex++;
	        //cheatAnnounceBoard
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] cheatAnnounceBoard=" + arguments[argumentIndex]);
			this.cheatAnnounceBoard=CheatAnnounceBoard.deserialize(arguments[argumentIndex]);
			argumentIndex++;
	        //choosedCheatAnnounce
        	Log.i(LOG_TAG, "deserialize() arguments["+argumentIndex+"] choosedCheatAnnounce=" + arguments[argumentIndex]);
			// Last field, index 19.
			this.choosedCheatAnnounce=CheatAnnounceList.deserialize(arguments[argumentIndex]);
			
			return true;
		} catch ( Exception e ) {
			Log.e(LOG_TAG, e.toString());
			ExceptionManager.getExceptionManager().addException(e);
			// Hands are emptied and iniGame resets boards, heaps, scores and phase. Fields iniGame
			// leaves alone, such as the contract or the config, keep any value already restored.
			for ( int i = 0 ; i < 4 ; i++ ) {
				this.playerList.getPlayer(i).setCardHand(new CoincheCardHand());
			}
			this.iniGame();
		}
		return false;
	}

}
