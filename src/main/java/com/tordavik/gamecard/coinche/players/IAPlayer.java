/*
 * Decision helpers for computer-controlled coinche players, covering bidding, card play and
 * partner signals. Bidding helpers score a CardHandInfo into six-slot arrays: slots 0 to 3 are the
 * four colours and slots 4 and 5 are two extra announce colours. Play helpers read the chosen
 * announce, every player's hand and the board from the shared CoincheResources singleton, so they
 * need an announce to have been chosen first. Signal helpers replay the ordered trick heap to find
 * which colours the partner, or this player, has asked for by discarding.
 */
package com.tordavik.gamecard.coinche.players;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.AnnounceList;
import com.tordavik.gamecard.coinche.object.CardHandInfo;
import com.tordavik.gamecard.coinche.object.CoincheCard;
import com.tordavik.gamecard.coinche.object.CoincheCardTrick;
import com.tordavik.gamecard.coinche.object.CoincheCardTrickHeap;
import com.tordavik.gamecard.coinche.object.IACard;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.common.object.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the actual strategy; this class only gives them scoring and querying helpers
 * that use the inherited seat `position`.
 */
public abstract class IAPlayer extends CoinchePlayer {

    private static final String LOG_TAG = "IAPlayer";

    /**
     * Value bands returned by getValueRank; a lower constant means a stronger card.
     */
    protected static final int CARD_HIGH_VALUE=1;
    protected static final int CARD_MID_VALUE=2;
    protected static final int CARD_LOW_VALUE=3;

    /**
     * Per-colour bidding states produced by evaluateColorTurn; 0 is also the default of a fresh
     * int array, so it doubles as "no announce seen yet".
     */
    protected static final int MUST_ANNOUNCE=0;
    protected static final int MUST_DO_FIRST_RESPONSE=1;
    protected static final int WAIT_FOR_PARTNER_RESPONSE=2;
    protected static final int MUST_DO_SECOND_ANNOUNCE=3;
    protected static final int MUST_DO_SECOND_RESPONSE=4;
    protected static final int MUST_NOT_RESPOND=5;


    /**
     * Marks the player as computer-driven through the inherited isAI flag.
     */
    protected IAPlayer(PlayerInfo info) {
        super(info);
        isAI=true;
    }

    /**
     * Scores the hand for an opening bid, slot i for colour i. A colour needs its jack and at
     * least three cards to score, then the nine adds 10 and, with the nine, the ace adds another
     * 10, up to 30. A nine without the jack scores 10 with three or more cards. Slot 4 rewards
     * extra jacks across colours and slot 5 rewards extra aces.
     */
    protected int[] evaluateFirstAnnounce(CardHandInfo info) {
        int [] evaluation = new int[6];
        int nbJackCol=0; int nbAceCol=0;

        for (int i=0; i<=3; i++) {
            if (info.hasCard(i, Card.JACK)) {
                nbJackCol++;
                if (info.getNbCard(i)>=3) {
                    evaluation[i]+=10;
                    if (info.hasCard(i, Card.NINE)) {
                        evaluation[i]+=10;
                        if (info.hasCard(i, Card.AS)) {
                            evaluation[i] += 10;
                        }
                    }
                }
            }
            else if (info.hasCard(i, Card.NINE)) {
                if (info.getNbCard(i)>=3) {
                    evaluation[i] += 10;
                }
            }
            if (info.hasCard(i, Card.AS)) {
                nbAceCol++;
            }
        }

        // At least 2 colours hold the card: bonus for each extra colour
        if (nbJackCol>=2) {
            // The first colour holding the card earns nothing, so three jacks give (3-1)*10 = 20.
            nbJackCol--;
            evaluation[4] = nbJackCol * 10;
        }
        if (nbAceCol>=2) {
            nbAceCol--;
            evaluation[5] = nbAceCol * 10;
        }

        return evaluation;
    }

    /**
     * Looser scoring than evaluateFirstAnnounce, for answering a partner's bid. Two cards are
     * enough. A jack scores 10, plus 10 more with the nine or a third card. A nine without the
     * jack scores 10 with two cards and 20 with three. With neither jack nor nine, an ace and
     * three cards score 10. Example: nine plus two small cards, no jack, gives 20.
     */
    protected int[] evaluateFirstResponse(CardHandInfo info) {
        int [] evaluation = new int[6];
        int nbJackCol=0; int nbAceCol=0;

        for (int i=0; i<=3; i++) {
            if (info.hasCard(i, Card.JACK)) {
                nbJackCol++;
                if (info.getNbCard(i)>=2) {
                    evaluation[i]+=10;
                    if (info.hasCard(i, Card.NINE)||(info.getNbCard(i)>=3)) {
                        evaluation[i] += 10;
                    }
                }
            }
            else if (info.hasCard(i, Card.NINE)) {
                if (info.getNbCard(i)>=2) {
                    evaluation[i] += 10;
                    if (info.getNbCard(i)>=3) {
                        evaluation[i] += 10;
                    }
                }
            }
            else if (info.hasCard(i, Card.AS)) {
                if (info.getNbCard(i)>=3) {
                    evaluation[i] += 10;
                }
            }
            if (info.hasCard(i, Card.AS)) {
                nbAceCol++;
            }
        }

        // At least 2 colours hold the card: bonus for each extra colour
        if (nbJackCol>=2) {
            nbJackCol--;
            evaluation[4] = nbJackCol * 10;
        }
        if (nbAceCol>=2) {
            nbAceCol--;
            evaluation[5] = nbAceCol * 10;
        }

        return evaluation;
    }

    /**
     * Returns, for each announce colour index, the latest non-pass announce in that colour,
     * because later entries overwrite earlier ones. Null entries and passes are skipped, and
     * colours never announced stay null.
     */
    protected Announce[] lastAnnounces(AnnounceList announces) {
        Announce [] lastAnnounces = new Announce[6];
        for (int i=0; i<announces.size(); i++) {
            Announce ann=announces.getAnnounce(i);
            if ((ann!=null)&&(ann.getColor()!= Announce.PASS)) {
                lastAnnounces[ann.getColor()]=ann;
            }
        }

        return lastAnnounces;
    }

    /**
     * Replays the non-pass announces in order and keeps one state per colour, depending on who bid
     * it and what came before. Example: the partner opens colour 2, giving MUST_DO_FIRST_RESPONSE.
     * This player then bids colour 2, giving WAIT_FOR_PARTNER_RESPONSE. The partner bids it again,
     * giving MUST_DO_SECOND_RESPONSE.
     */
    protected int[] evaluateColorTurn(AnnounceList announces) {
        int [] evaluation = new int[6];
        Announce previousAnn = null;
        for (int i=0; i<announces.size(); i++) {
            Announce ann=announces.getAnnounce(i);
            if ((ann!=null)&&(ann.getColor()!= Announce.PASS)) {
                // Own announce: first time in the colour, answering a partner's first bid, or any
                // later own bid.
                if (ann.getPlayerIndex()==position) {
                    if (evaluation[ann.getColor()]==0) {
                        evaluation[ann.getColor()] = MUST_DO_SECOND_ANNOUNCE;
                    }
                    else if (evaluation[ann.getColor()]==MUST_DO_FIRST_RESPONSE) {
                        evaluation[ann.getColor()] = WAIT_FOR_PARTNER_RESPONSE;
                    }
                    else {
                        evaluation[ann.getColor()] = MUST_NOT_RESPOND;
                    }
                }
                else if (ann.getPlayerIndex()==CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPartnerPosition(position)) {
                    if (evaluation[ann.getColor()]==0) {
                        if ((previousAnn==null)||(previousAnn.getValueIndex()==ann.getValueIndex()-1))
                            evaluation[ann.getColor()] = MUST_DO_FIRST_RESPONSE;
                        else
                            evaluation[ann.getColor()] = MUST_DO_SECOND_RESPONSE;
                    }
                    else if ((evaluation[ann.getColor()]==WAIT_FOR_PARTNER_RESPONSE)||(evaluation[ann.getColor()]==MUST_DO_FIRST_RESPONSE)) {
                        evaluation[ann.getColor()] = MUST_DO_SECOND_RESPONSE;
                    }
                }
                else { // Announce by an opponent
                    if (evaluation[ann.getColor()]==MUST_DO_SECOND_RESPONSE) {
                        evaluation[ann.getColor()] = MUST_NOT_RESPOND;
                    }
                }
                // previousAnn tracks the last non-pass announce of any colour, which is what the
                // raise check above compares against.
                previousAnn=ann;
            }
        }

        return evaluation;
    }


    /**
     * Estimates how high the player can bid for each slot. Colour i is scored from its own trump
     * strength plus side strength in the other three colours. Example: jack, nine, ace and two
     * small cards (5 cards) give 20+20+min(80,60)+(5-4)*10+10 = 120 before side cards.
     */
    protected int[] evaluateMaxForAnnounces(CardHandInfo info) {
        int [] hierarchEval = new int[6];
        for (int i=0; i<=3; i++) { // Color
            if (info.hasCard(i, Card.JACK)) {
                hierarchEval[i]+=20;
                if (info.hasCard(i, Card.NINE)) {
                    hierarchEval[i] += 20;
                }
                // Length bonus is capped at 60, so cards beyond the fourth count only through the
                // extra 10 each below.
                hierarchEval[i] += Math.min((info.getNbCard(i) - 1) *20, 60);
                if (info.getNbCard(i) >= 5)
                    hierarchEval[i] += (info.getNbCard(i) - 4) * 10;
                if (info.hasCard(i, Card.AS)) {
                    hierarchEval[i] += 10;
                }
            }
            else if (info.hasCard(i, Card.NINE)) {
                if (info.getNbCard(i)>=2) {
                    hierarchEval[i] = Math.max((info.getNbCard(i) - 1) *20, 60);
                    if (info.hasCard(i, Card.AS)) {
                        hierarchEval[i] += 10;
                    }
                }
            }
            else if (info.getNbCard(i)>=3) {
                if (info.getNbCard(i) >= 3)
                    hierarchEval[i] += (info.getNbCard(i) -2) * 10;
            }

            // Side strength: each other colour adds 10 for the ace, 10 more with the ten, and 10
            // more with a third card. A bare ten needs a second card to add 10.
            for (int j=0; j<=3; j++) { // Color
                if (i == j) continue;

                if (info.hasCard(j, Card.AS)) {
                    hierarchEval[i] += 10;
                    if (info.hasCard(j, Card.TEN)) {
                        hierarchEval[i] += 10;
                        if (info.getNbCard(j)>=3) {
                            hierarchEval[i] += 10;
                        }
                    }
                }
                else if (info.hasCard(j, Card.TEN)) {
                    if (info.getNbCard(j)>=2) {
                        hierarchEval[i] += 10;
                    }
                }
            }

            // Slot 4 accumulates jack and nine strength from every colour as the outer loop runs.
            if (info.hasCard(i, Card.JACK)) {
                hierarchEval[4] += 15;
                if (info.hasCard(i, Card.NINE)) {
                    hierarchEval[4] += (info.getNbCard(i) - 1) * 15;
                } else {
                    hierarchEval[4] = (info.getNbCard(i) ) * 10 ;
                }
            } else if (info.hasCard(i, Card.NINE)) {
                if (info.getNbCard(i) >= 2) {
                    hierarchEval[4] += 10;
                }
            } else if (info.getNbCard(i) >= 3) {
                if (info.hasCard(i, Card.AS)) {
                    hierarchEval[4] += 10;
                }
            }

            // Slot 5 accumulates ace and ten strength. Ace plus ten scores 20 + n*10, so ace, ten
            // and one other card (n=3) give 20+30+10 = 60.
            if (info.hasCard(i, Card.AS)) {
                hierarchEval[5] += 20;
                if (info.hasCard(i, Card.TEN)) {
                    hierarchEval[5] += info.getNbCard(i) *  10;
                }
                if (info.getNbCard(i)>=3) {
                    hierarchEval[5] += 10;
                }
            } else if (info.hasCard(i, Card.TEN) && (info.getNbCard(i)>=2)) {
                hierarchEval[5] += (info.getNbCard(i)-1) * 10;
            } else if (info.hasCard(i, Card.KING) && (info.getNbCard(i)>=2)) {
                hierarchEval[5] += 10;
            }
        }

        return hierarchEval;
    }

    /**
     * True when no other card of the same colour in the list beats the given card under the chosen
     * trump. The null first-played card means only colour hierarchy is compared. The card itself
     * is skipped by reference, and an empty list gives true.
     */
    protected boolean isMasterInPlayableCardsForSameColor(List<IACard> playableCards, CoincheCard card) {

        Announce selected = CoincheResources.getCoincheResources().couincheCommon.getChoosedAnnounce();
        for (int i=0; i<playableCards.size(); i++) {
            IACard testCard = playableCards.get(i);
            if ((testCard != null) && (testCard != card)) {
                if (testCard.getColor()==card.getColor()) {
                    if (testCard.isBiggerThan(card, null, selected.getColor()))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * True when the card beats no other playable card of its colour, i.e. it is the smallest of
     * that colour in the list.
     */
    protected boolean isLowerInPlayableCardsForSameColor(List<IACard> playableCards, CoincheCard card) {

        Announce selected = CoincheResources.getCoincheResources().couincheCommon.getChoosedAnnounce();
        for (int i=0; i<playableCards.size(); i++) {
            CoincheCard testCard = playableCards.get(i);
            if ((testCard != null) && (testCard != card)) {
                if (testCard.getColor()==card.getColor()) {
                    if (card.isBiggerThan(testCard, null, selected.getColor()))
                        return false;
                }
            }
        }

        return true;
    }
    
    /**
     * Like isLowerInPlayableCardsForSameColor but across all colours. A trump card is never lowest
     * if any other-colour card is present. Otherwise it loses only if its trump-context value
     * exceeds that of an other-colour card, so equal values still count as lowest.
     */
    protected boolean isLowerInPlayableCards(List<IACard> playableCards, CoincheCard card) {

        Announce selected = CoincheResources.getCoincheResources().couincheCommon.getChoosedAnnounce();
        for (int i=0; i<playableCards.size(); i++) {
            CoincheCard testCard = playableCards.get(i);
            if ((testCard != null) && (testCard != card)) {
                if (testCard.getColor()==card.getColor()) {
                    if (card.isBiggerThan(testCard, null, selected.getColor()))
                        return false;
                }
                else {
                    if (card.getColor()==selected.getColor())
                        return false;
                    else if (card.getValue(selected.getColor())>testCard.getValue(selected.getColor())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
    
    /**
     * Rank 1 means no card still in a hand or on the board beats it in its colour. Each stronger
     * same-colour card adds one, so two stronger cards still out give rank 3. Cards already
     * gathered into tricks are not counted.
     */
    protected int getRelativeRankInSameColor(CoincheCard card) {

        int rank=1;

        Announce selected = CoincheResources.getCoincheResources().couincheCommon.getChoosedAnnounce();
        for (int i=0; i<4; i++) {
            CoinchePlayer player = CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPlayer(i);
            for (int j = 0; j < player.getNbCardMax(); j++) {
                CoincheCard testCard = player.getCard(j);
                if ((testCard != null) && (testCard != card)) {
                    if (testCard.getColor()==card.getColor()) {
                        if (testCard.isBiggerThan(card, null, selected.getColor()))
                            rank++;
                    }
                }
            }
            // The board is scanned per seat inside the same loop, so a card just played by seat i
            // is counted like one still held.
            CoincheCard testCard = CoincheResources.getCoincheResources().couincheCommon.getCardBoard().getCard(i);
            if ((testCard != null) && (testCard != card)) {
                if (testCard.getColor()==card.getColor()) {
                    if (testCard.isBiggerThan(card, null, selected.getColor()))
                        rank++;
                }
            }
        }

        return rank;
    }

    /**
     * True when no same-colour card in any hand or on the board beats the card, ignoring seat
     * `except` entirely, both its hand and its board card.
     */
    protected boolean isRelativeMasterForSameColor(CoincheCard card, int except) {

        Announce selected = CoincheResources.getCoincheResources().couincheCommon.getChoosedAnnounce();
        for (int i=0; i<4; i++) {
            if (i==except) continue;
            CoinchePlayer player = CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPlayer(i);
            for (int j = 0; j < player.getNbCardMax(); j++) {
                CoincheCard testCard = player.getCard(j);
                if (testCard != null) {
                    if (testCard.getColor()==card.getColor()) {
                        if (testCard.isBiggerThan(card, null, selected.getColor()))
                            return false;
                    }
                }
            }
            CoincheCard testCard = CoincheResources.getCoincheResources().couincheCommon.getCardBoard().getCard(i);
            if ((testCard != null) && (testCard != card)) {
                if (testCard.getColor()==card.getColor()) {
                    if (testCard.isBiggerThan(card, null, selected.getColor()))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * True when no card on the board beats this one, judged against the first played card so that
     * led colour and trumps apply. Seat `except` is ignored, and an empty board gives true.
     */
    protected boolean isRelativeMasterOnBoard(CoincheCard card, int except) {

        Announce selected = CoincheResources.getCoincheResources().couincheCommon.getChoosedAnnounce();
        for (int i=0; i<4; i++) {
            if (i==except) continue;
            CoincheCard testCard = CoincheResources.getCoincheResources().couincheCommon.getCardBoard().getCard(i);
            if (testCard != null) {
                if (testCard.isBiggerThan(card, CoincheResources.getCoincheResources().couincheCommon.getCardBoard().getFirstPlayedCard(), selected.getColor()))
                    return false;
            }
        }

        return true;
    }

    /**
     * Returns the lowest opponent seat holding at least one card of the card's colour, or -1. It
     * reads the opponents' actual hands.
     */
    protected int opponentHasColor(CoincheCard card) {
        for (int i=0; i<4; i++) { // Player Index
            if (i==position) continue;
            if (i==CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPartnerPosition(position))
                continue;

            CoinchePlayer player = CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPlayer(i);
            boolean found=false;
            for (int j=0; j<player.getNbCardMax(); j++) { // Card Index
                if ((player.getCard(j)!=null) && (player.getCard(j).getColor()==card.getColor())) {
                    found=true;
                }
            }
            if (found)
                return i;
        }

        return -1;
    }

    /**
     * Returns the lowest opponent seat that has no card of this colour but does hold trump, so it
     * could trump it. Returns -1 under all-trump or no-trump contracts, for trump cards
     * themselves, or when no opponent qualifies.
     */
    protected int canBeCutByOpponent(CoincheCard card) {
        Announce selected = CoincheResources.getCoincheResources().couincheCommon.getChoosedAnnounce();

        if (selected.getColor()==Announce.ALL_TRUMP)
            return -1;
        if (selected.getColor()==Announce.WITHOUT_TRUMP)
            return -1;
        if (selected.getColor()==card.getColor())
            return -1;

        int partner=CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPartnerPosition(position);
        for (int i=0; i<4; i++) { // Player Index
            if (i==position) continue;
            if (i==partner)
                continue;

            CoinchePlayer player = CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPlayer(i);
            boolean others=false;
            boolean trump=false;
            for (int j=0; j<player.getNbCardMax(); j++) { // Card Index
                if (player.getCard(j)==null)
                    continue;
                if (player.getCard(j).getColor()==card.getColor())
                    others=true;
                else if (player.getCard(j).getColor()== selected.getColor()) {
                    trump = true;
                }
            }
            // Holding both the colour and trump means the opponent must follow, so only a void
            // with trump counts.
            if ((trump) && (!others))
                return i;
        }

        return -1;
    }
    
    /**
     * Counts, per colour 0 to 3, the cards already collected in both teams' trick heaps, so the
     * total is 4 times the number of completed tricks.
     */
    protected int[] countColorsCard() {
        int [] countCol=new int[4];

        countColorsCard( CoincheResources.getCoincheResources().couincheCommon.getTeamNS(), countCol );
        countColorsCard( CoincheResources.getCoincheResources().couincheCommon.getTeamEW(), countCol );

        return countCol;
    }

    /**
     * Adds into the caller's array. Each trick is assumed to hold four non-null cards, since every
     * one is dereferenced.
     */
    protected void countColorsCard(CoincheCardTrickHeap heap, int[] countCol) {
        for (int i=0; i< heap.size(); i++) {
            CoincheCardTrick cardTrick=heap.getCardTrick(i);
            for (int j=0; j<4; j++)
                countCol[cardTrick.getCard(j).getColor()]++;
        }
    }
    
    /**
     * Buckets the card's value under the trump colour with an interval of 2. Below 2 is low, below
     * 4 is mid, and anything else is high. Example: value 3 gives CARD_MID_VALUE.
     */
    protected int getValueRank(CoincheCard card) {
        int interval=2;
        int trump=CoincheResources.getCoincheResources().couincheCommon.getChoosedAnnounce().getColor();

        if (card.getValue(trump)<interval)
            return CARD_LOW_VALUE;
        else if (card.getValue(trump)<(interval*2))
            return CARD_MID_VALUE;
        else
            return CARD_HIGH_VALUE;
    }

    /**
     * Lists colours the partner has signalled. With onlyOne, at most one colour found from a
     * discard is returned. Otherwise every non-trump colour starts as a candidate and is filtered
     * by the trick history.
     */
    protected List<Integer> checkCalls(boolean onlyOne) {
        List<Integer> calls=new ArrayList<Integer>();
        Announce announce = CoincheResources.getCoincheResources().couincheCommon.getChoosedAnnounce();

        if (!onlyOne) {
            for (int i = 0; i <= 3; i++) {
                if (i == announce.getColor())
                    continue;
                calls.add(i);
            }

            checkIndirectCalls(announce, CoincheResources.getCoincheResources().couincheCommon.getOrderedTrickHeap(), calls);
        }
        else {
            checkDirectCalls(announce, CoincheResources.getCoincheResources().couincheCommon.getOrderedTrickHeap(), calls);
        }
        return calls;
    }

    /**
     * Takes the partner's first off-colour, non-trump discard as the call. Tricks are scanned in
     * play order.
     */
    private void checkDirectCalls(Announce announce, CoincheCardTrickHeap heap, List<Integer> calls) {
        for (int i=0; i< heap.size(); i++) {
            CoincheCardTrick trick = heap.getCardTrick(i);

            int partnerPosition = CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPartnerPosition(position);

            // The partner discarded a non-trump card on a trick he did not lead
            if ((trick.getFirstPlayer() != partnerPosition)
                    && (trick.getFirstPlayedCard().getColor() != trick.getCard(partnerPosition).getColor())
                    && (trick.getCard(partnerPosition).getColor() != announce.getColor())
                    && (calls.size()==0))
                calls.add(trick.getCard(partnerPosition).getColor());
            // Once a later trick is led in the called colour, the call is considered answered. The
            // list is emptied and the scan stops.
            if ((calls.size()==1)&&(calls.remove(new Integer(trick.getFirstPlayedCard().getColor()))))
                return;
        }
    }

    /**
     * Adjusts the candidate list from partner discards. A discard whose rank under trump is 1 adds
     * its colour, possibly as a duplicate. Any other discard removes one occurrence of its colour.
     * List.remove(Object) removes only the first occurrence.
     */
    private void checkIndirectCalls(Announce announce, CoincheCardTrickHeap heap, List<Integer> calls) {
        for (int i=0; i< heap.size(); i++) {
            CoincheCardTrick trick = heap.getCardTrick(i);

            int partnerPosition = CoincheResources.getCoincheResources().couincheCommon.getPlayerList().getPartnerPosition(position);

            // Tricks where the partner led, followed suit or trumped are skipped before the
            // led-colour removal below, so only discard tricks remove their led colour.
            if (trick.getFirstPlayer() == partnerPosition)
                continue;
            if (trick.getFirstPlayedCard().getColor() == trick.getCard(partnerPosition).getColor())
                continue;
            if (trick.getCard(partnerPosition).getColor() == announce.getColor())
                continue;
            if (trick.getCard(partnerPosition).getRank(announce.getColor()) == 1) {
                calls.add(trick.getCard(partnerPosition).getColor());
            }
            else if (calls.size()>0) {
                calls.remove(new Integer(trick.getCard(partnerPosition).getColor()));
            }

            // Example: candidates [0,1,3], trick led in colour 1, partner discards a rank-1 card
            // of colour 3. This gives [0,1,3,3], then removes 1 to give [0,3,3]. The scan stops
            // only if the list empties.
            if ((calls.remove(new Integer(trick.getFirstPlayedCard().getColor())))&&(calls.size()==0))
                return;
         }
    }

    /**
     * Marks which non-trump colours this player may call by discarding. The trump slot stays
     * false, and with active false every slot ends false.
     */
    protected boolean[] bestColorToDoCall(boolean active) {
        boolean [] allowedColors=new boolean[4];

        Announce announce = CoincheResources.getCoincheResources().couincheCommon.getChoosedAnnounce();
        for (int i=0; i<allowedColors.length; i++) {
            if (announce.getColor()==i)
                continue;

            allowedColors[i]=active;
        }

        // Colours where this player holds a rank-1 non-trump card are set to active again.
        for (int i=0; i<getNbCardMax(); i++) {
            if ((getCard(i)==null))
                continue;
            if (getCard(i).getColor()==announce.getColor())
                continue;

            if (getCard(i).getRank(announce.getColor())==1) {
                allowedColors[getCard(i).getColor()]=active;
            }
        }

        // Colours already led, or already discarded by this player as a signal, are closed, since
        // a call in them would be ambiguous.
        for (int i=0; i<CoincheResources.getCoincheResources().couincheCommon.getOrderedTrickHeap().size(); i++) {
            CoincheCardTrick trick = CoincheResources.getCoincheResources().couincheCommon.getOrderedTrickHeap().getCardTrick(i);

            if ((trick.getFirstPlayer() != position)
                    && (trick.getFirstPlayedCard().getColor() != trick.getCard(position).getColor())
                    && (trick.getCard(position).getColor() != announce.getColor()))
                allowedColors[trick.getCard(position).getColor()]=false;

            allowedColors[trick.getFirstPlayedCard().getColor()]=false;
        }

        return allowedColors;
    }

    /**
     * Tells whether the player holds the top three of a colour. Under all-trump that is jack, nine
     * and ace. Otherwise it is ace, ten and king, and the trump colour itself always gives false.
     */
    protected boolean fullMasterColor(CardHandInfo info, int color) {

        Announce selected = CoincheResources.getCoincheResources().couincheCommon.getChoosedAnnounce();
        if (selected.getColor()==Announce.ALL_TRUMP) {
            if (info.hasCard(color, Card.JACK) && info.hasCard(color, Card.NINE) && info.hasCard(color, Card.AS))
                return true;
        }
        else {
            if (color!=selected.getColor()) {
                if (info.hasCard(color, Card.AS)&&info.hasCard(color, Card.TEN)&&info.hasCard(color, Card.KING))
                    return true;
            }
        }

        return false;
    }

}
