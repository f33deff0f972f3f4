/*
 * A single auction bid: a value index into the parallel VALUES and STRING_VALUES tables, a color
 * code that also indexes COLOR_STRING, the bidding player's index and the positions of the players
 * who coinched and overcoinched it, -1 meaning none. Capot and generale sit at indices 9 and 10,
 * between 160 and 170, so index order and bid order differ above 160 and SORTED_VALUES_INDEX gives
 * the ranked order. serialize joins the five integer fields with PARAM_SEPARATOR, and deserialize
 * reads them back in the same order.
 */
package com.tordavik.gamecard.coinche.object;

import com.tordavik.gamecard.coinche.tools.Tools;
import com.tordavik.gamecard.coinchelite.R;

public class Announce {
	
	/**
	 * Separates the five serialized fields, which are all integers.
	 */
	public static final String PARAM_SEPARATOR = "{#-#}";
	
	/**
	 * Color codes double as indices into COLOR_STRING; PASS is a color code here, so a pass's
	 * value index carries no meaning in toString.
	 */
	public static final int CLUB = 0;
	public static final int DIAMOND = 1;
	public static final int SPADE = 2;
	public static final int HEART = 3;
	public static final int ALL_TRUMP = 4;
	public static final int WITHOUT_TRUMP = 5;
	public static final int PASS = 6;
	
	public static final String[] COLOR_STRING = {"Club", "Diamond", "Spade", "Heart", "All Trump", "Without Trump", "Pass"};
	
	public static final int[] VALUES_INDEX = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
	/**
	 * Indices in rank order: 0 to 8 (80 to 160), then 11 to 24 (170 to 300), then capot (9) and
	 * generale (10) last.
	 */
	public static final int[] SORTED_VALUES_INDEX = {0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 9, 10};
	
	public static final int INDEX_VALUE_80 = 0;
	public static final int INDEX_VALUE_90 = 1;
	public static final int INDEX_VALUE_100 = 2;
	public static final int INDEX_VALUE_110 = 3;
	public static final int INDEX_VALUE_120 = 4;
	public static final int INDEX_VALUE_130 = 5;
	public static final int INDEX_VALUE_140 = 6;
	public static final int INDEX_VALUE_150 = 7;
	public static final int INDEX_VALUE_160 = 8;
	public static final int INDEX_VALUE_CAPOT = 9;
	public static final int INDEX_VALUE_GENERALE = 10;
	public static final int INDEX_VALUE_170 = 11;
	public static final int INDEX_VALUE_180 = 12;
	public static final int INDEX_VALUE_190 = 13;
	public static final int INDEX_VALUE_200 = 14;
	public static final int INDEX_VALUE_210 = 15;
	public static final int INDEX_VALUE_220 = 16;
	public static final int INDEX_VALUE_230 = 17;
	public static final int INDEX_VALUE_240 = 18;
	public static final int INDEX_VALUE_250 = 19;
	public static final int INDEX_VALUE_260 = 20;
	public static final int INDEX_VALUE_270 = 21;
	public static final int INDEX_VALUE_280 = 22;
	public static final int INDEX_VALUE_290 = 23;
	public static final int INDEX_VALUE_300 = 24;
	
	
	/**
	 * Points per value index: VALUES[9] equals CAPOT and VALUES[10] equals GENERALE, so index 11
	 * gives 170, not 250; VALUES[19] is also 250.
	 */
	public static final int[] VALUES = {80, 90, 100, 110, 120, 130, 140, 150, 160, 250, 400, 170, 180, 190, 200, 210, 220, 230, 240, 250, 260, 270, 280, 290, 300};
	public static final int BELOTE_POINTS = 20;
	public static final int CAPOT = 250;
	public static final int GENERALE = 400;
	
	/**
	 * The six biddable colors, without PASS.
	 */
	public static final int[] COLORS = {CLUB, DIAMOND, SPADE, HEART, ALL_TRUMP, WITHOUT_TRUMP};
	public static final int NORMAL_MODE_POINTS_TOTAL = 162;
	public static final int ALL_TRUMP_MODE_POINTS_TOTAL = 248;
	
	public static final int ANNOUNCE_FAIL = 160;
	
	public static final String[] STRING_VALUES = {"80", "90", "100", "110", "120", "130", "140", "150", "160", "capot", "generale",
		"170", "180", "190", "200", "210", "220", "230", "240", "250", "260", "270", "280", "290", "300"};
	
	private int valueIndex;
	private int color;
	private int playerIndex;
	
	/**
	 * Seat of the player who coinched, or -1; the constructor starts both coinche positions at -1.
	 */
	private int coincheurPosition;
	private int overCoincheurPosition;
	
	public Announce(int valueIndex, int color){
		this.setValue(valueIndex);
		this.setColor(color);
		coincheurPosition = -1;
		overCoincheurPosition = -1;
	}
	
	public int getValueIndex(){
		return valueIndex;
	}
	
	public void setValue(int valueIndex){
		this.valueIndex = valueIndex;
	}
	
	public int getColor(){
		return color;
	}
	
	public void setColor(int color){
		this.color = color;
	}
	
	public int getPlayerIndex(){
		return playerIndex;
	}
	
	public void setPlayerIndex(int playerIndex){
		this.playerIndex = playerIndex;
	}
	
	@Override
	public String toString(){
		if (color == PASS){
			return COLOR_STRING[color];
		} else {
			return VALUES[valueIndex] + ":" + COLOR_STRING[color];
		}
	}
	
	public String serialize(){
		// Field order is value index, color, player, coincheur, overcoincheur, e.g.
		// 2{#-#}3{#-#}1{#-#}-1{#-#}-1.
		return this.getValueIndex()+PARAM_SEPARATOR+this.getColor()+PARAM_SEPARATOR+this.getPlayerIndex()+PARAM_SEPARATOR+coincheurPosition+PARAM_SEPARATOR+overCoincheurPosition;
	}
	
	/**
	 * Returns null when fewer than five fields are found; fields past the fifth are ignored, and a
	 * non-numeric field makes Integer.parseInt throw NumberFormatException.
	 */
	public static Announce deserialize(String serial){
		String[] splitted_serial = Tools.split(serial, PARAM_SEPARATOR);
		if (splitted_serial.length >= 5){
			Announce announce = new Announce(Integer.parseInt(splitted_serial[0]), Integer.parseInt(splitted_serial[1]));
			announce.setPlayerIndex(Integer.parseInt(splitted_serial[2]));
			announce.setCoinched(Integer.parseInt(splitted_serial[3]));
			announce.setOverCoinched(Integer.parseInt(splitted_serial[4]));
			return announce;
		} else {
			return null;
		}
	}
	
	/**
	 * Compares only color and value index, not player or coinche positions; taking an Announce
	 * parameter, this overloads Object.equals and is chosen only where the argument's static type
	 * is Announce.
	 */
	public boolean equals(Announce announce){
		return getColor() == announce.getColor() && getValueIndex() == announce.getValueIndex();
	}
	
	/**
	 * Any color besides the four suits and ALL_TRUMP, PASS included, falls through to the
	 * without-trump drawable.
	 */
	public int getColorPictureId(){
		if (color == CLUB){
			return R.drawable.club;
		} else if (color == DIAMOND){
			return R.drawable.diamond;
		} else if (color == SPADE){
			return R.drawable.spade;
		} else if (color == HEART){
			return R.drawable.heart;
		} else if (color == ALL_TRUMP){
			return R.drawable.all_trump;
		} else {
			return R.drawable.without_trump;
		}
	}
	
	/**
	 * For example value index 9 gives "anounce_capot" and index 11 gives "anounce_170".
	 */
	public String getValuePictureName(){
		return "anounce_" + STRING_VALUES[valueIndex];
	}
	
	public void setCoinched(int playerIndex){
		this.coincheurPosition = playerIndex;
	}
	
	public void setOverCoinched(int playerIndex){
		this.overCoincheurPosition = playerIndex;
	}
	
	public int getCoincheur(){
		return coincheurPosition;
	}
	
	public int getOverCoincheur(){
		return overCoincheurPosition;
	}
}
