/*
 * An AI coinche player that chooses bids, decides whether to coinche an opposing bid, and picks
 * cards, reading the shared game state from CoincheResources.getCoincheResources().couincheCommon
 * each time. announce() and playCard() both pause up to half a second and return null if state
 * became STATE_STOPPED during the pause; otherwise they delegate to findBestAnnounce or
 * findBestCard. Both of those, and playerCanCouinche, first call initAnnounces, which rebuilds
 * cardHandInfo and may recompute maxForAnnounces, the per-color bid ceilings every bidding
 * decision starts from. Card play scores each legal card by adding signed powers of ten and plays
 * the highest score.
 */
package com.tordavik.gamecard.coinche.players;

import android.util.Log;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.core.CouincheCommon;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.AnnounceList;
import com.tordavik.gamecard.coinche.object.CardHandInfo;
import com.tordavik.gamecard.coinche.object.CheatAnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheCard;
import com.tordavik.gamecard.coinche.object.CoincheCardHand;
import com.tordavik.gamecard.coinche.object.CoincheConfig;
import com.tordavik.gamecard.coinche.object.IACard;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.common.object.Card;

import java.util.ArrayList;
import java.util.List;

public class StrongIAPlayer extends IAPlayer{
	
	private static final String LOG_TAG = "StrongIAPlayer";


	
	/**
	 * Each tier is ten times the next, so one step of a higher tier outweighs up to nine steps of
	 * any lower tier. COEF_9 is 100,000,000, which fits in an int, and sums of a few such terms
	 * stay below the int limit.
	 */
	private static final int COEF_9 = 10*10*10*10*10*10*10*10;
	private static final int COEF_8 = 10*10*10*10*10*10*10;
	private static final int COEF_7 = 10*10*10*10*10*10;
	private static final int COEF_6 = 10*10*10*10*10;
	private static final int COEF_5 = 10*10*10*10;
	private static final int COEF_4 = 10*10*10;
	private static final int COEF_3 = 10*10;
	private static final int COEF_2 = 10;
	private static final int COEF_1 = 1;
	

	
	
	
	/**
	 * Indexed by announce color 0 to 5. Each entry is the bid value the hand is judged to support.
	 * It stays null until initAnnounces first runs.
	 */
	private int [] maxForAnnounces;
	/**
	 * Rebuilt from cardHand on every initAnnounces call, so it reflects the cards held at the last
	 * decision.
	 */
	private CardHandInfo cardHandInfo;
	
	
	/**
	 * Indexed by seat position, so position must be 0 to 3 or the constructors throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String DEFAULT_LOGIN[] = new String[] { "", "Karine", "F\u00e9licien",  "L\u00e9opold"};
	
	public StrongIAPlayer(int position) {
		super(new PlayerInfo(DEFAULT_LOGIN[position], "none"));
		this.position = position;

	}
	/**
	 * Builds an AI for the same seat as the given player, holding a new CoincheCardHand built from
	 * that player's hand.
	 */
	public StrongIAPlayer(CoinchePlayer player) {

		super(new PlayerInfo(DEFAULT_LOGIN[player.position], "none"));
		cardHand= new CoincheCardHand(player.cardHand);
		this.position = player.position;
	
	}
	@Override
	public Announce announce() {
		
		
		int time = 500;
		// state is reset before the pause, so only a stop that happens during this call is seen by
		// the check below.
		state = STATE_NORMAL;
		synchronized (this) {
		   try {
			   // Sleeps up to 500 ms while releasing the monitor; a notify on this object ends the
			   // pause early.
			   wait(time); 
			} catch (InterruptedException e) {

				// An interrupt only ends the pause early; the bid is still computed unless state
				// was stopped.
				Log.e(LOG_TAG, e.toString());
			}
		}
		
		if( state == STATE_STOPPED)
			return null;

		return findBestAnnounce();
		

	}
	
	/**
	 * Nothing is recorded from this notification or from the cardPlayed and announcePlayed
	 * callbacks; decisions read the board from couincheCommon instead.
	 */
	@Override
	public void cheatAnnouncePlayed(CheatAnnounceList cheatAnnounce) {

		
	}
	
	@Override
	public CoincheCard playCard() {
		  
		 int time = 500;
		 CoincheCard bestCard;
		 
		 state = STATE_NORMAL;
		 synchronized (this) {
			 try {
				 wait(time);
			 } catch (InterruptedException e) {

					Log.e(LOG_TAG, e.toString());
			   }
		 }
		 
		 // findBestCard calls initAnnounces, which sorts the hand, so slot indices are only
		 // searched after that sort.
		 bestCard = findBestCard();
		 int indexCard;

		 // Leaves indexCard on the slot holding bestCard.
		 for(indexCard=0 ;indexCard<getNbCardMax(); indexCard++){
	
			// The error case of findBestCard gives a copy of the card, so it is matched by value.
			if(getCard(indexCard)==bestCard || (bestCard!=null && getCard(indexCard)!=null && getCard(indexCard).equals(bestCard)))
				 break;
		 }
		
		 // Checked again after the search, so a stop during the pause discards the chosen card.
		 if( state == STATE_STOPPED)
				return null;
		
		return playCard(indexCard);
	}

	/**
	 * The config argument is not read.
	 */
	private void initAnnounces(CoincheConfig config){
		
		AnnounceList totalAnnounceList = CoincheResources.getCoincheResources().couincheCommon.getAnnounceBoard();

		// cardHandInfo is rebuilt on every call, but the ceilings below are only recomputed while
		// fewer than four bids are on the board, or on the first call. Later in the bidding, the
		// ceilings from the first round are kept even if the hand content changed.
		cardHandInfo = new CardHandInfo(cardHand);

		if(maxForAnnounces ==null || (totalAnnounceList.size() < 4) ){
			
			maxForAnnounces = evaluateMaxForAnnounces( cardHandInfo );
			
			String maxString="";
			for(int i=0; i<=5; i++)
				maxString = maxString+Announce.COLOR_STRING[i]+":"+maxForAnnounces[i]+" ";

			
			Log.i(LOG_TAG, "name="+playerInfo.getPlayerLogin());
			Log.i(LOG_TAG, "maxForAnnounces="+maxString);
			
			// Side effect: reorders cardHand in all-trump order, which can move cards to different
			// slots between calls.
			cardHand.sortHand(Announce.ALL_TRUMP);
			String stringCardHand="";
			for(int i=0; i<cardHand.getNbCardMax(); i++)
				stringCardHand= stringCardHand+cardHand.getCard(i)+" ; ";
			
			Log.i(LOG_TAG, "cardHand="+stringCardHand);
			
			
		}



		
	}
	
	@Override
	public void updateContent(int type,int detail,  String... data){
		
		
		Log.i(LOG_TAG, "updateContent");
		CouincheCommon client;
		Announce lastAnnounce;
		client = CoincheResources.getCoincheResources().couincheCommon;
		
		if(client==null)
			return;
		
		// Per the log text, type 1 with detail 0 is the notification that an announce was just
		// played.
		if(type == 1 && detail == 0){
			
			Log.i(LOG_TAG, "updateContent INFO_TYPE_ANNOUNCE INFO_DETAIL_ANNOUNCE_PLAYED");
			
			// Stops on an empty board, a pass, or a bid that already has a coincheur (any value
			// other than -1).
			if(client.getAnnounceBoard().size()==0)
				return;
			
			lastAnnounce = client.getAnnounceBoard().getAnnounce(client.getAnnounceBoard().size()-1);
			
			if(lastAnnounce.getColor()==Announce.PASS)
				return;
			if(lastAnnounce.getCoincheur()!=-1)
				return;// COINCHED
			
			Log.i(LOG_TAG, "updateContent test");
			
			// Coinches only when the game allows this seat to coinche and the hand rule in
			// playerCanCouinche agrees.
			if(client.canCoinche(position))
				if(playerCanCouinche(lastAnnounce))
					playerCouinche(lastAnnounce);
		}
		
		
		
	}
	
	/**
	 * Returns true when the bid is below 160 and 170 minus its value is below this hand's ceiling
	 * for the bid color. Example: a bid of 120 gives 170-120=50, so it coinches when
	 * maxForAnnounces for that color exceeds 50.
	 */
	public boolean playerCanCouinche(Announce lastAnnounce){
		
		Log.i(LOG_TAG, "playerCanCouinche announce="+lastAnnounce);
		
		initAnnounces(CoincheResources.getCoincheResources().couincheCommon.getCoincheConfig());

		return ((lastAnnounce!=null) &&
			(Announce.VALUES[lastAnnounce.getValueIndex()]<160) &&
			(170-Announce.VALUES[lastAnnounce.getValueIndex()]) < maxForAnnounces[lastAnnounce.getColor()]);
		
	}
	
	
	private Announce findBestAnnounce(){
		
		int partnerShowedCardIndex;

		CoincheConfig coincheConfig;
		CouincheCommon client;
		client = CoincheResources.getCoincheResources().couincheCommon;
		
		if(client==null)
			return null;

		// the showed card is temporarily added to the hand to be evaluated with it
		partnerShowedCardIndex = -1;
		// In CLASSIC_BELOTE_GAME the board's shown card is added to the hand only while
		// initAnnounces evaluates it, then removed at its returned index, so the hand is unchanged
		// afterwards. addCard returning -1 means nothing needs removing.
		if(client.getCoincheConfig().getSimpleBelote() == CoincheConfig.CLASSIC_BELOTE_GAME)
			partnerShowedCardIndex = getCardHand().addCard(client.getAnnounceBoard().getShowedCard());

		coincheConfig = client.getCoincheConfig();
		initAnnounces(coincheConfig);
		
		if(partnerShowedCardIndex!=-1)
			getCardHand().removeCard(partnerShowedCardIndex);

		AnnounceList totalAnnounceList = client.getAnnounceBoard();
		
		List<Integer> authorizedValueIndex=totalAnnounceList.getAuthorizedValueIndex(false);
		List<Integer> forbiddenColorList=totalAnnounceList.getForbiddenColors(coincheConfig.isAllAndWithoutTrump(), (coincheConfig.getSimpleBelote() == CoincheConfig.CLASSIC_BELOTE_GAME) );

		// No bid level left to make, so pass; a pass is always built with value index 6.
		if(authorizedValueIndex.size()==0)
			return new Announce( 6, Announce.PASS);

		
		// Defaults to 70 when nobody has bid yet.
		int lastHigherAnnounceValue=70;
		if(totalAnnounceList.getlastAnnounce()!=null)
			lastHigherAnnounceValue= Announce.VALUES[totalAnnounceList.getlastAnnounce().getValueIndex()];
			
		int betterPossible;
		int[] maxValueForColor= new int[maxForAnnounces.length];
		
		CheatAnnounceList cheatAnnounces=null;
		
		// Points from cheat announces are only counted outside BELOTE_CONTREE_GAME and when the
		// option is on. They raise the ceiling of every color equally.
		if( (CoincheConfig.getCoincheConfig().getSimpleBelote() != CoincheConfig.BELOTE_CONTREE_GAME) &&
			coincheConfig.isUseCheatAnnounces() == true)
			cheatAnnounces = findCheatAnnounces();
		
		betterPossible = (cheatAnnounces != null && cheatAnnounces.size()>0) ? cheatAnnounces.getPoints() :0;
		

		for(int i=0; i<=5; i++)
			maxValueForColor[i] = maxForAnnounces[i] +  betterPossible;
		
			
		int color=-1;
		int myPosition;
		
		myPosition = getPosition();

		
		// A forbidden color gets ceiling 0, so it can only be chosen if every other ceiling is
		// also 0 or lower.
		for(Integer value: forbiddenColorList)
			maxValueForColor[value]=0;
		
		int colorTurn[] = evaluateColorTurn( totalAnnounceList);
		Announce lastAnnounceForColor[] = lastAnnounces(totalAnnounceList);
		
		int announcesValueF1[] = evaluateFirstAnnounce(cardHandInfo);
		int announcesValueF2[] = evaluateFirstResponse(cardHandInfo);
		
		int maxValueForColor2;
		
		for (int i=0; i<=5; i++){
			
			maxValueForColor2 = 0;
			
			// Opens a color: target is last highest bid plus evaluateFirstAnnounce, capped by the
			// ceiling. Example: last bid 90, F1=20, ceiling 130 gives 110. A non-positive F1 drops
			// the color to 0.
			if(colorTurn[i] == MUST_ANNOUNCE){ // COLOR NOT IN BIDDING

				if(announcesValueF1[i] > 0){
					if((announcesValueF1[i] + lastHigherAnnounceValue)<= maxValueForColor[i])
						maxValueForColor[i]= announcesValueF1[i] + lastHigherAnnounceValue;
				}else{
					maxValueForColor[i] = 0;
				}
				
					
			}else if(colorTurn[i] == MUST_DO_FIRST_RESPONSE){// I AM FIRST TO ANNOUNCED FOR THIS COLOR
				// Answers a bid made by someone else in this color. The ceiling is measured on top
				// of that bid's value. Example: partner bid 100, F2=20, ceiling 80: 120 <= 180, so
				// 120. If it does not fit, the ceiling is just raised by the partner's bid value.
				if(announcesValueF2[i] > 0){
					if((announcesValueF2[i] + lastHigherAnnounceValue) <= maxValueForColor[i] + Announce.VALUES[lastAnnounceForColor[i].getValueIndex()])
						maxValueForColor[i]= announcesValueF2[i] + lastHigherAnnounceValue;
					else
						maxValueForColor[i] += Announce.VALUES[lastAnnounceForColor[i].getValueIndex()];
				}else{
					maxValueForColor[i] = 0;
				}
				
			}		
			else if(colorTurn[i] == MUST_DO_SECOND_ANNOUNCE){ // ANNOUNCE FROM MY PARTNER

				// Only when someone else made the last bid in this color: the raise between that
				// bid and the bid in this color just before it is added to the ceiling. Example:
				// 90 then 110 adds 20. If the last bid is the first in this color, nothing is
				// added.
				if((lastAnnounceForColor[i]).getPlayerIndex()!=myPosition){
					Announce lastAnnounceBeforeMine=null;
					maxValueForColor2=0;

					for(int j=0; j<totalAnnounceList.size();j++){
						if((totalAnnounceList.getAnnounce(j)).getColor()==i){
							if((totalAnnounceList.getAnnounce(j)) != lastAnnounceForColor[i]){
								lastAnnounceBeforeMine= (totalAnnounceList.getAnnounce(j));		
								continue;
							}
							
							if(lastAnnounceBeforeMine!=null){
								maxValueForColor2 =Announce.VALUES[ (totalAnnounceList.getAnnounce(j)).getValueIndex()] 
										-Announce.VALUES[(lastAnnounceBeforeMine).getValueIndex()];
							}
							break;
							
						}
					}
					maxValueForColor[i] +=maxValueForColor2;
				}
				
			}else if(colorTurn[i] == MUST_DO_SECOND_RESPONSE){ // AT LEAST MY SECOND ANNOUNCE

				// Example: bids 80 and 100 were the first two in this color and the last is 120.
				// The ceiling grows by 120-20=100.
				Announce firstAnnounceForColor=null;
				maxValueForColor2=0;

				// difference between the first two announces made for this color
				for(int j=0; j<totalAnnounceList.size();j++){
					if((totalAnnounceList.getAnnounce(j)).getColor()==i){
						if(firstAnnounceForColor!=null){
							maxValueForColor2=Announce.VALUES[ (totalAnnounceList.getAnnounce(j)).getValueIndex()] 
										-Announce.VALUES[(firstAnnounceForColor).getValueIndex()];
							break;
						}
						firstAnnounceForColor= (totalAnnounceList.getAnnounce(j));
					}
				}
				maxValueForColor[i] +=
						(Announce.VALUES[(lastAnnounceForColor[i]).getValueIndex()] - maxValueForColor2);
				
			}
	
		
			
		}

		
		// Highest ceiling wins; the strict comparison keeps the lowest color index on ties.
		int indexColor=-1;

		// FIND THE COLOR TO ANNOUNCE
		for (int i=0; i<=5; i++){
			if(indexColor==-1)
				indexColor =i;
			else{
				if(maxValueForColor[i]>maxValueForColor[indexColor])
					indexColor=i;
			}
		} 
		int iAnnounce;
		color = indexColor;
		iAnnounce=-1;
		// Bids only when the ceiling reaches the minimum allowed value, which is the value of the
		// first authorized index.
		if(maxValueForColor[color] - Announce.VALUES[authorizedValueIndex.get(0)]>=0){
			// With cheat points the bid must equal a value in SORTED_VALUES_INDEX exactly; if no
			// value matches, iAnnounce stays -1 and the player passes.
			if(cheatAnnounces != null && cheatAnnounces.size()>0){
				for(int announceIndex : Announce.SORTED_VALUES_INDEX)
					if(maxValueForColor[color]==Announce.VALUES[announceIndex]){
						iAnnounce=announceIndex;
						break;
					}
			}else{
				// Adds one index per full 10 points above the minimum. Example: minimum 100 at
				// index k and ceiling 127 gives a surplus of 27 and index k+2, never above
				// INDEX_VALUE_CAPOT.
				iAnnounce=maxValueForColor[color] - Announce.VALUES[authorizedValueIndex.get(0)];
				iAnnounce = Math.min(authorizedValueIndex.get(0) + (iAnnounce/10), Announce.INDEX_VALUE_CAPOT);
			}
		}
		


		if(iAnnounce==-1)
		 return(new Announce( 6, Announce.PASS));
		else
		 return(new Announce( iAnnounce, color));
		
	}
	
	private CoincheCard findBestCard(){


		
		CouincheCommon client;
		client = CoincheResources.getCoincheResources().couincheCommon;
		
		if(client==null)
			return null;
		
		initAnnounces(client.getCoincheConfig());

	
		// Wraps each legal card in an IACard so it can carry a score. Empty slots are null and
		// skipped.
		List<IACard> validateCardList = new ArrayList<IACard>();
		
		// CREATE CARD LIST 
			for(int i=0; i< cardHand.getNbCardMax();i++){
				CoincheCard currentCard = cardHand.getCard(i);
				
		
				if(currentCard!=null && canPlay(currentCard))
					validateCardList.add(new IACard(currentCard));
			}
			
		try{

		
		// No legal card gives null. A single legal card skips scoring and wins the selection below
		// with its initial score.
		if(validateCardList.size()==0){
			return null;
		}else if(validateCardList.size()==1){
			// single playable card: no scoring needed
			
		}else{
			
			Card showCard = client.getCardBoard().getFirstPlayedCard();
			Announce announce=null;
			
			announce = client.getChoosedAnnounce();	
			
			
	        int myPosition = getPosition();
	        int leftPosition = client.getPlayerList().getNextPlayerPosition(myPosition);
	        int partnerPosition = client.getPlayerList().getPartnerPosition(myPosition);
			
			// True when the chosen contract belongs to this seat or its partner.
			boolean imAnnouncerTeam = ( (announce.getPlayerIndex() == myPosition) || (announce.getPlayerIndex() == partnerPosition));
		
	        
	        boolean iamFirst=(client.getCardBoard().getFirstPlayer() == myPosition);
	        // The last player sits just before the leader. Example: leader 0 gives (0+4-1)%4 = 3.
	        boolean iamLast=( ((client.getCardBoard().getFirstPlayer()+ 4)-1)%4 == myPosition);
		
			List<Integer> callColorList = checkCalls( client.getCoincheConfig().isDirectCall());
			
			boolean[] colorForMaxCall = bestColorToDoCall(client.getCoincheConfig().isDirectCall());
			
			
	
			for(IACard currentCard : validateCardList){
				
				
				if(iamFirst){//First
		
					// Leading trump: the contract color matches the card color.
					if(currentCard.getColor()==announce.getColor()){// SAME COLOR

						// opponentHasColor returns -1 when no opponent is found holding the color.
						// Defenders, or leads into a color no opponent holds, get -COEF_9.
						if(imAnnouncerTeam && opponentHasColor(currentCard)!= -1){ // If opponent have this color     
								if(isRelativeMasterForSameColor(currentCard,position))
									currentCard.addCoef(COEF_9);
								else if( announce.getPlayerIndex() == partnerPosition){ // if my partner 
			
			
									if( cardHandInfo.getNbCard(currentCard.getColor()) == 1) 
										currentCard.addCoef(COEF_8);
									else if( cardHandInfo.getNbCard(currentCard.getColor()) >= getRelativeRankInSameColor(currentCard) )
										currentCard.addCoef(-COEF_8);
									else if( isLowerInPlayableCardsForSameColor(validateCardList, currentCard) == false)
										currentCard.addCoef(COEF_8);
									
								}else { // if opponent

									if(cardHandInfo.getNbCard(currentCard.getColor()) == 1) 
										currentCard.addCoef(-COEF_8);
									else if( cardHandInfo.getNbCard(currentCard.getColor()) >= getRelativeRankInSameColor(currentCard) )
										currentCard.addCoef(-COEF_8);
									else if( isLowerInPlayableCardsForSameColor(validateCardList, currentCard) == true)
										currentCard.addCoef(COEF_8);
								}
								
						}else{
							currentCard.addCoef(-COEF_9);
						}
						
					}else { // OTHER COLOR
						// canBeCutByOpponent gives the seat that can trump this card, or -1. If
						// the next player can trump it, only a card of at least mid value that is
						// the lowest of its color is favoured.
						if(canBeCutByOpponent(currentCard)==leftPosition){
							if( getValueRank(currentCard) >= CARD_MID_VALUE){
								if(isLowerInPlayableCardsForSameColor(validateCardList, currentCard)==true)
									currentCard.addCoef(COEF_7);
							}
								
							
						}else if(isRelativeMasterForSameColor(currentCard,position))	{
							currentCard.addCoef(COEF_7);
							if(isMasterInPlayableCardsForSameColor(validateCardList, currentCard)==true){
								if(canBeCutByOpponent(currentCard)==-1)
									currentCard.addCoef(COEF_6);
							}else if(canBeCutByOpponent(currentCard)!=-1)
								currentCard.addCoef(COEF_6);
						
							
						}else{
							// Called colors get COEF_5. Then the lowest legal card overall gets
							// COEF_4; otherwise the lowest legal card in its color gets COEF_3.
							if( callColorList.indexOf(currentCard.getColor()) != -1 )
								currentCard.addCoef(COEF_5);
							
									
							if( isLowerInPlayableCards(validateCardList, currentCard) == true)
									currentCard.addCoef(COEF_4);
							else if( isLowerInPlayableCardsForSameColor(validateCardList, currentCard) == true)
								currentCard.addCoef(COEF_3);
							
						}

					}
					
				}else{ // Not first
					
					if(currentCard.getColor()==showCard.getColor()){// SAME COLOR AS FIRST PLAYED CARD
						
						// The card would currently win the trick relative to what is on the board.
						if(isRelativeMasterOnBoard(currentCard,position)){
							if(iamLast){
								
								if(isRelativeMasterForSameColor(currentCard,position))	{
									currentCard.addCoef(COEF_9);
									if(isMasterInPlayableCardsForSameColor(validateCardList, currentCard)==false)
										currentCard.addCoef(-COEF_8);
								}else
									if(isMasterInPlayableCardsForSameColor(validateCardList, currentCard)==true){
										currentCard.addCoef(COEF_9);
								
									}
								
									// Added to every card that reaches this point in the
									// last-player case, whichever branch above ran.
									currentCard.addCoef(COEF_8);
									
							}else{
								if(isRelativeMasterForSameColor(currentCard,position) ==false ){
									if( canBeCutByOpponent(currentCard) == leftPosition){
										currentCard.addCoef(COEF_9);
									}else{
										if(getValueRank(currentCard) >= CARD_MID_VALUE){
											currentCard.addCoef(COEF_7);
										}else
										currentCard.addCoef(COEF_3);
									}
								}else{
									if(canBeCutByOpponent(currentCard) == leftPosition){	
										if(isMasterInPlayableCardsForSameColor(validateCardList, currentCard)==false)
											currentCard.addCoef(COEF_8);
										else
											currentCard.addCoef(COEF_6);
									}else{
										if(isMasterInPlayableCardsForSameColor(validateCardList, currentCard)==true)
											currentCard.addCoef(COEF_9);
										else
											currentCard.addCoef(COEF_5);
									}
												
								}
							}
						}else{
							// The card cannot win. If the partner holds the trick, cards are
							// sorted by whether the next player can trump them and by team role.
							// Otherwise only the lowest legal card gets COEF_4.
							if( (client.getWinnerIndex() == partnerPosition) ){// partner currently wins the trick
								if( canBeCutByOpponent(currentCard) == leftPosition){
									if(isLowerInPlayableCards(validateCardList, currentCard)==true)
										currentCard.addCoef(COEF_6);
									else
										currentCard.addCoef(COEF_3);
								}else{
									if(imAnnouncerTeam){
										if(isMasterInPlayableCardsForSameColor(validateCardList, currentCard)==true){
											if( cardHandInfo.getNbCard(currentCard.getColor()) < getRelativeRankInSameColor(currentCard) )
												currentCard.addCoef(COEF_6);
											else{
												currentCard.addCoef(COEF_5);
											}
										}
									}else{
										if(isMasterInPlayableCardsForSameColor(validateCardList, currentCard)==true){
											if( (cardHandInfo.getNbCard(currentCard.getColor()) >=2) 
													&& (getRelativeRankInSameColor(currentCard) == 2)){
												   // countColorsCard is indexed by color; two or fewer
												   // cards in this color lowers the bonus to COEF_3.
												   if(countColorsCard()[currentCard.getColor()]<= 2)
												    	currentCard.addCoef(COEF_3);
												   else
													    currentCard.addCoef(COEF_6);
												}
											else
												currentCard.addCoef(COEF_6);
										}else
											currentCard.addCoef(COEF_5);


									}
								}
							}else  if(isLowerInPlayableCards(validateCardList, currentCard) ==true)
								currentCard.addCoef(COEF_4);
						}
						
					}else if(currentCard.getColor()==announce.getColor()){// TRUMP
						// Trumping because the led color cannot be followed. With the partner
						// winning, a high trump is only favoured for a defender holding one or two
						// trumps; otherwise low COEF_2.
						if( client.getWinnerIndex() == partnerPosition){
							
							if( (getValueRank(currentCard) == CARD_HIGH_VALUE) && (imAnnouncerTeam==false) ){
								if(cardHandInfo.getNbCard(currentCard.getColor())==1 && 
										getRelativeRankInSameColor(currentCard) > 1)
									currentCard.addCoef(COEF_9);
								else if(cardHandInfo.getNbCard(currentCard.getColor())==2 && 
										getRelativeRankInSameColor(currentCard) > 2)
										currentCard.addCoef(COEF_8);
							}else	
								currentCard.addCoef(COEF_2);
							
						}else if( isRelativeMasterForSameColor(currentCard,position)	){
							// A winning trump gets COEF_9 when its relative rank exceeds the trump
							// count and it is the top legal trump; otherwise the lowest legal card
							// gets COEF_8.
							if( (getRelativeRankInSameColor(currentCard) > cardHandInfo.getNbCard(currentCard.getColor())) && (isMasterInPlayableCardsForSameColor(validateCardList, currentCard)==true) )
								currentCard.addCoef(COEF_9);
							else if( isLowerInPlayableCards(validateCardList, currentCard) ==true)
								currentCard.addCoef(COEF_8);
						}else 
							currentCard.addCoef(COEF_2);
						
						
					}else{
						// Discard. This branch applies when the partner holds the trick with a
						// card that is master in its color.
						if((client.getWinnerIndex() == partnerPosition) && (isRelativeMasterForSameColor(client.getWinnerCard(),partnerPosition))){
							if( (currentCard.getRank(announce.getColor()) == 2) && (! (isRelativeMasterForSameColor(currentCard,position)) ) && (cardHandInfo.getNbCard(currentCard.getColor()) == 1) )
								currentCard.addCoef(COEF_9);
							else if(cardHandInfo.getNbCard(currentCard.getColor())==2){
								
								CoincheCard otherDoubleLastCard=null;
								
								// Scans the whole hand, not just this color, and keeps the last
								// card whose rank under the trump color is 2.
								for(int i=0; i< cardHand.getNbCardMax(); i++ ){
									CoincheCard currentCard2 = cardHand.getCard(i);
									if( (currentCard2!=null) && (currentCard2.getRank(announce.getColor()) == 2) ){
										otherDoubleLastCard = currentCard2;
									}
								}
								
								if( (otherDoubleLastCard != null) && (isRelativeMasterForSameColor(otherDoubleLastCard, position) == false) )
									currentCard.addCoef(-COEF_9);
								else
									currentCard.addCoef(COEF_7);
							}else if( (currentCard.getRank(announce.getColor()) == 1) && (fullMasterColor(cardHandInfo,currentCard.getColor())) )
								currentCard.addCoef(COEF_8);
							
							// A master card is penalised when discarding, so it tends to be kept.
							if( isRelativeMasterForSameColor(currentCard,position) )
								currentCard.addCoef(-COEF_7);
							
								
							// colorForMaxCall is indexed by color. Colors marked by
							// bestColorToDoCall get COEF_5 or COEF_6. Other colors get a bonus by
							// card value.
							if(colorForMaxCall[currentCard.getColor()]){
								if( (currentCard.getRank(announce.getColor()) == 2) && (isRelativeMasterForSameColor(currentCard,position) == false) && (cardHandInfo.getNbCard(currentCard.getColor()) == 2 ))  
												currentCard.addCoef(COEF_6);
										else
											currentCard.addCoef(COEF_5);
								
							}else
								if( getValueRank(currentCard) == CARD_MID_VALUE)
									currentCard.addCoef(COEF_4);
								else if( getValueRank(currentCard) == CARD_LOW_VALUE)
									currentCard.addCoef(COEF_3);
							
							
						}else if( getValueRank(currentCard) == CARD_LOW_VALUE)
							currentCard.addCoef(COEF_4);
						else if( getValueRank(currentCard) == CARD_MID_VALUE)
							currentCard.addCoef(COEF_3);
						
						// Tie-breakers applied to every discard: lowest legal card overall, then
						// lowest in its color.
						if( isLowerInPlayableCards(validateCardList, currentCard) ==true)
							currentCard.addCoef(COEF_2);
							
						
						if( isLowerInPlayableCardsForSameColor(validateCardList, currentCard) ==true)
							currentCard.addCoef(COEF_1);
						
						
					}

					
				}
	

			}
			
		}
		
		IACard bestCoefCard=null;
		

		// Strict comparison keeps the earliest card in validateCardList on equal scores.
		for(IACard currentCard2 : validateCardList){
			
			if((bestCoefCard==null || (bestCoefCard.getCoef() < currentCard2.getCoef() )))
					bestCoefCard=currentCard2;
			
		}
		
		// Returns the hand's own instance equal to the winner rather than the IACard wrapper, so
		// playCard can match it by identity.
		for(int i=0; i< cardHand.getNbCardMax(); i++ ){
			CoincheCard currentCard = cardHand.getCard(i);
			
			if(currentCard !=null && currentCard.equals(bestCoefCard)){
				return currentCard;
			}
		
		}
		}catch (Exception e) {
			// The exception is logged and recorded, then the first legal card is returned. That
			// card is also returned when no hand card equals the winner.
			Log.e(LOG_TAG, e.toString());
			ExceptionManager.getExceptionManager().addException(e);
		}
		
		// ERROR CASE
		return validateCardList.get(0);
		
		

	}
	@Override
	public CheatAnnounceList playCheatAnnounce() {

		// Uses the same cheat announce search that findBestAnnounce counts toward bid ceilings.
		return findCheatAnnounces();
	}
	
	
	@Override
	public void cardPlayed(Card card) {
		
	}
	@Override
	public void announcePlayed(Announce announce) {
		
	}

}
