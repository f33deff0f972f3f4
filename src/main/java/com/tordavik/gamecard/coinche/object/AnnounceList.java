/*
 * Keeps the ordered auction history begun by seat mustBegin, with turns rotating modulo 4 so each
 * bid's player follows from its position in the list. Queries walk back over trailing passes to
 * find the standing bid; getAuthorizedValueIndex and getForbiddenColors combine in canPlayAnnounce
 * to validate a new bid, and the showed card limits colors in jacked play. serialize writes
 * mustBegin, the showed card and each announce; deserialize replays addAnnounce, so player indices
 * are recomputed from position.
 */
package com.tordavik.gamecard.coinche.object;

import com.tordavik.gamecard.coinche.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class AnnounceList {
	
	private List<Announce> announces;
	/**
	 * Card whose color constrains bids when jacked; may be null, and the jacked checks then add
	 * nothing for it.
	 */
	private CoincheCard showedCard;
	
	private int mustBegin;
	
	/**
	 * Differs from Announce's separator, so splitting at this level leaves each nested announce
	 * string whole.
	 */
	public static final String PARAM_SEPARATOR = "{#/#}";
	
	public AnnounceList(int mustBegin){
		announces = new ArrayList<Announce>();
		this.mustBegin = mustBegin;
	}
	
	public void addAnnounce(Announce announce){
		// Overwrites any player index already on the announce; e.g. mustBegin 2 with three bids
		// stored gives seat (2+3)%4 = 1.
		announce.setPlayerIndex(this.getPlayerToPlay());
		announces.add(announce);
	}
	
	public Announce getAnnounce(int index){
		return announces.get(index);
	}
	
	public int size(){
		return announces.size();
	}
	
	public int getPlayerToPlay(){
		return (mustBegin+announces.size())%4;
	}
	
	public boolean allPass(){
		// True only after four consecutive trailing passes; a bid followed by three passes gives 3
		// and stays false.
		return this.getNbPass() >= 4;
	}
	
	public int getNbPass(){
		int nb_pass = 0;
		// Counts from the end and stops at the first real bid, e.g. [100 Heart, Pass, Pass] gives
		// 2.
		for (int i=size()-1; i >= 0; i--){
			if (getAnnounce(i).getColor() == Announce.PASS){
				nb_pass += 1;
			} else {
				break;
			}
		}
		return nb_pass;
	}
	
	public Announce getlastAnnounce(){
		int index = getlastIndexAnnounce();
		if (index >= 0){
			return announces.get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * Index of the latest non-pass bid, or -1 when the list is empty or holds only passes.
	 */
	public int getlastIndexAnnounce(){
		int index = size()-1;
		while (index >= 0 && getAnnounce(index).getColor() == Announce.PASS){
			index -= 1;
		}
		return index;
	}
	
	/**
	 * Value-index gap between the bid at index and the previous real bid, or from index 0 (80)
	 * when none; e.g. 80 (0), pass, 110 (3) gives 3. Because it is index arithmetic, 160 (8) to
	 * 170 (11) gives 3, counting the capot and generale slots.
	 */
	public int getJump(int index){
		int index_previous = index - 1;
		while (index_previous >= 0){
			if (getAnnounce(index_previous).getColor() != Announce.PASS){
				return this.getAnnounce(index).getValueIndex() - this.getAnnounce(index_previous).getValueIndex();
			} else {
				index_previous -= 1;
			}
		}
		return this.getAnnounce(index).getValueIndex() - Announce.INDEX_VALUE_80;
	}
	
	/**
	 * First match by color and value only, whoever bid it; -1 when absent.
	 */
	public int searchAnnounce(Announce announce){
		for (int i=0; i < this.size(); i++){
			if (announce.equals(this.getAnnounce(i))){
				return i;
			}
		}
		return -1;
	}
	
	public Announce[] getlastAnnounces(){
		Announce[] lastAnnounces = new Announce[4];
		// Slots are seats, not list positions: with mustBegin 1 and six bids, i runs 5 to 2 into
		// seats 2, 1, 0, 3; seats with no bid in the last four stay null.
		for (int i=announces.size()-1; i >= 0 && i >= announces.size()-4; i--){
			lastAnnounces[(mustBegin+i)%4] = announces.get(i);
		}
		return lastAnnounces;
	}
	
	/**
	 * Returns point values, not indices, strictly above the standing bid's points; with no bid
	 * every VALUES entry is returned, so 250 appears twice.
	 */
	public List<Integer> getAuthorizedAnnounceValues(){
		List<Integer> result = new ArrayList<Integer>();
		Announce lastAnnounce = getlastAnnounce();
		int lowestValue = 0;
		if (lastAnnounce != null){
			lowestValue = Announce.VALUES[lastAnnounce.getValueIndex()];
		}
		for (int value : Announce.VALUES){
			if (lowestValue < value){
				result.add(value);
			}
		}
		return result;
	}
	
	/**
	 * Returns the entries of COLORS once each, in order.
	 */
	public List<Integer> getAuthorizedAnnounceColors(boolean coinched, boolean surcoinched){
		List<Integer> result = new ArrayList<Integer>();
		for (int color : Announce.COLORS){
			if (!result.contains(color)){
				result.add(color);
			}
		}
		return result;
	}
	
	/**
	 * In jacked play before all have passed, every color except the showed card's is forbidden;
	 * after four passes the showed card's color is forbidden, plus both trump modes unless
	 * authorize_same_color. Otherwise the trump modes follow authorize_same_color and the standing
	 * bid's color is added below.
	 */
	public List<Integer> getForbiddenColors(boolean authorize_same_color, boolean jacked){
		List<Integer> result = new ArrayList<Integer>();
		if (jacked){
			if (!allPass()){
				// Player can only announce the color of the showed card
				for (int color : Announce.COLORS){
					if (showedCard != null && showedCard.getColor() != color){
						result.add(color);	
					}	
				}
			} else { // The first announce after passes
				if (showedCard != null){
					result.add(showedCard.getColor());
					if (!authorize_same_color){
						result.add(Announce.WITHOUT_TRUMP);
						result.add(Announce.ALL_TRUMP);
					}
				}
			}
		} else {
			if (!authorize_same_color){
				result.add(Announce.WITHOUT_TRUMP);
				result.add(Announce.ALL_TRUMP);
			}
			
			Announce lastAnnounce = getlastAnnounce();
			if (lastAnnounce != null){
				// A player whose own bid is standing may not bid that color again.
				if (lastAnnounce.getPlayerIndex() == getPlayerToPlay()){
					result.add(lastAnnounce.getColor());
				}
			}
		}
		return result;
	}
	
	/**
	 * After capot only generale remains, after generale nothing; otherwise every index above the
	 * last bid, and with allow_generale capot and generale still after a bid of 170 or more.
	 */
	public List<Integer> getAuthorizedValueIndex(boolean allow_generale){
		List<Integer> result = new ArrayList<Integer>();
		Announce lastAnnounce = getlastAnnounce();
		int first_index = 0;
		if (lastAnnounce != null){
			if (lastAnnounce.getValueIndex() == Announce.INDEX_VALUE_CAPOT){
				result.add(Announce.INDEX_VALUE_GENERALE);
				return result;
			} else if (lastAnnounce.getValueIndex() == Announce.INDEX_VALUE_GENERALE){
				return result;
			} else {
				first_index = lastAnnounce.getValueIndex() + 1;
			}
		}
		// Without allow_generale the loop stops at the first index above 10, e.g. after 120 (4) it
		// offers 5 to 10: 130 to 160, capot, generale.
		for (int i=first_index; i < Announce.VALUES_INDEX.length; i++){
			if (allow_generale || Announce.VALUES_INDEX[i] <= Announce.INDEX_VALUE_GENERALE){
				result.add(Announce.VALUES_INDEX[i]);
			} else {
				break;
			}
		}
		// Capot and generale rank above every point bid, though their indices come before 170.
		if (allow_generale && first_index > Announce.INDEX_VALUE_GENERALE){
			// E.g. after 200 (14) with allow_generale the result is 15 to 24, then 9 and 10.
			result.add(Announce.INDEX_VALUE_CAPOT);
			result.add(Announce.INDEX_VALUE_GENERALE);
		}
		return result;
	}
	
	/**
	 * Same selection as getAuthorizedValueIndex but in rank order; with no bid and allow_generale
	 * false it gives 0 to 8, breaks at 11, then appends 9 and 10. Capot and generale are appended
	 * whenever the last bid is neither of them.
	 */
	public List<Integer> getSortedAuthorizedValueIndex(boolean allow_generale){
		List<Integer> result = new ArrayList<Integer>();
		Announce lastAnnounce = getlastAnnounce();
		int first_index = 0;
		if (lastAnnounce != null){
			if (lastAnnounce.getValueIndex() == Announce.INDEX_VALUE_CAPOT){
				result.add(Announce.INDEX_VALUE_GENERALE);
				return result;
			} else if (lastAnnounce.getValueIndex() == Announce.INDEX_VALUE_GENERALE){
				return result;
			} else {
				first_index = lastAnnounce.getValueIndex() + 1;
			}
		}
		for (int i=first_index; i < Announce.VALUES_INDEX.length; i++){
			// Capot and generale are left out here and appended last, below.
			if (Announce.VALUES_INDEX[i] != Announce.INDEX_VALUE_CAPOT && Announce.VALUES_INDEX[i] != Announce.INDEX_VALUE_GENERALE){
				if (allow_generale || Announce.VALUES_INDEX[i] <= Announce.INDEX_VALUE_GENERALE){
					result.add(Announce.VALUES_INDEX[i]);
				} else {
					break;
				}
			}
		}
		
		result.add(Announce.INDEX_VALUE_CAPOT);
		result.add(Announce.INDEX_VALUE_GENERALE);
		
		return result;
	}
	
	public boolean canPlayAnnounce(Announce announce, boolean authorize_same_color, boolean jacked, boolean allow_generale){
		// The color test runs first; a bid passes only if its color is not forbidden and its index
		// is authorized.
		List<Integer> authorizedAnnouceValuesIndex = getAuthorizedValueIndex(allow_generale);
		List<Integer> forbiddenColors = getForbiddenColors(authorize_same_color, jacked);
		if (forbiddenColors.contains(announce.getColor())){
			return false;
		} else if (!authorizedAnnouceValuesIndex.contains(announce.getValueIndex())){
			return false;
		} else {
			return true;
		}
	}
	
	public String serialize(){
		String result = "";
		// The literal "null" stands for a missing showed card.
		String showedCardSerialized = "null";
		if (showedCard != null){
			showedCardSerialized = showedCard.serialize();
		}
		result += mustBegin+PARAM_SEPARATOR+showedCardSerialized;
		for (Announce announce : announces){
			result += PARAM_SEPARATOR+announce.serialize();
		}
		return result;
	}
	
	/**
	 * Returns null with fewer than two fields; announces that fail to parse are skipped, and each
	 * announce's stored player index is overwritten by addAnnounce from its position.
	 */
	public static AnnounceList deserialize(String serial){
		String[] splitted_serial = Tools.split(serial, PARAM_SEPARATOR);
		if (splitted_serial.length >= 2){
			AnnounceList announceList = new AnnounceList(Integer.parseInt(splitted_serial[0]));
			CoincheCard showedCard = CoincheCard.deserialize(splitted_serial[1]);
			announceList.setShowedCard(showedCard);
			for (int i=2; i < splitted_serial.length; i++){
				Announce an = Announce.deserialize(splitted_serial[i]);
				if (an != null){
					announceList.addAnnounce(an);
				}
			}
			return announceList;
		} else {
			return null;
		}
	}

	public CoincheCard getShowedCard() {
		return showedCard;
	}

	public void setShowedCard(CoincheCard showedCard) {
		this.showedCard = showedCard;
	}
	
	
	
}
