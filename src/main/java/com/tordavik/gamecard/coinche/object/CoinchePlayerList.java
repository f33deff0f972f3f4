/*
 * Keeps the four seats of a coinche table in an array indexed by the seat constants, together with
 * the index of the local player. Seats go round in index order modulo four, so partner and
 * next-player lookups are plain index arithmetic. The list turns into one string holding the main
 * position and then one entry per seat, with "null" for an empty seat, and deserialize rebuilds
 * every seat with FakePlayer.deserialize.
 */
package com.tordavik.gamecard.coinche.object;

import com.tordavik.gamecard.coinche.players.CoinchePlayer;
import com.tordavik.gamecard.coinche.players.FakePlayer;
import com.tordavik.gamecard.coinche.tools.Tools;
import com.tordavik.gamecard.common.object.PlayerList;
import com.tordavik.gamecard.common.players.Player;

public class CoinchePlayerList  extends PlayerList {
	
    /**
     * Seat order is south, east, north, west, so index+1 is the next seat and index+2 is the seat
     * across. PLAYER_NOT_INSTALLED (4) lies outside 0..3.
     */
    public static final int PLAYER_SOUTH = 0;
    public static final int PLAYER_EAST  = 1;
    public static final int PLAYER_NORTH = 2;
    public static final int PLAYER_WEST  = 3;
    public static final int PLAYER_NOT_INSTALLED = 4;
    public static final int NB_PLAYER = 4;
	
	public static final String PARAM_SEPARATOR = "{#_#}";
	public static final String PLAYER_NULL = "null";
	
	private CoinchePlayer[] players;
	
	private int mainPlayerPosition;
	
	public CoinchePlayerList(int mainPlayerPos, CoinchePlayer[] cp){
		
		this.players = cp;
		this.mainPlayerPosition = mainPlayerPos;
	}
	
	/**
	 * Copies the array reference, not the seats, so setPlayer on either list changes both.
	 */
	public CoinchePlayerList(CoinchePlayerList cplist){
		
		this.players = cplist.players;
		this.mainPlayerPosition = cplist.mainPlayerPosition;
	}
	
	@Override
	public CoinchePlayer getPlayer(int i) {
		return players[i];
	}
	
	@Override
	public void setPlayer(int i, Player p) {
		// Throws ClassCastException when p is not a CoinchePlayer.
		this.setPlayer(i, (CoinchePlayer)p);
	}
	
	public void setPlayer(int i, CoinchePlayer cp) {
		this.players[i] = cp;
	}
	
	public int getMainPlayerIndex() {
		return mainPlayerPosition;
	}
	
	@Override
	public CoinchePlayer getMainPlayer(){
		// A position outside 0..3, such as PLAYER_NOT_INSTALLED, gives null instead of an index
		// error.
		if(mainPlayerPosition>=0&&mainPlayerPosition<NB_PLAYER){
			return players[mainPlayerPosition];
		}
		return null;
	}
	
	public void setMainPlayerPosition(int mainPlayerPosition) {
		this.mainPlayerPosition = mainPlayerPosition;
	}
	
	/**
	 * For example, west 3 gives (3+2)%4 = 1, east.
	 */
	public int getPartnerPosition(int i){
		return ((i+2)%NB_PLAYER);
	}
	
	/**
	 * Wraps around: west 3 gives (3+1)%4 = 0, south.
	 */
	public int getNextPlayerPosition(int i){
		return ((i+1)%NB_PLAYER);
	}
	
	public CoinchePlayer getPartner(int i){
		return players[getPartnerPosition(i)];
	}
	
	/**
	 * Same layout as serialize, but seats held by AI players are written as "null" too, so only
	 * human seats carry player data.
	 */
	public String serializeWithoutIA(){
		
		String s = mainPlayerPosition+PARAM_SEPARATOR;
		
		for(int i = 0; i < players.length; i++)
		{
			CoinchePlayer p = players[i];
			if(p!=null&&!p.isAI())
			{
				s+=p.serialize();
			}else{
				s+=PLAYER_NULL;
			}
			
			// No separator follows the last seat, so four seats give five pieces, the position
			// plus four entries, which is what deserialize expects.
			if(i<players.length-1)
			{
				s+=PARAM_SEPARATOR;				
			}
		}
		
		return s;
	}
	
	public String serialize(){
		
		String s = mainPlayerPosition+PARAM_SEPARATOR;
		
		for(int i = 0; i < players.length; i++)
		{
			CoinchePlayer p = players[i];
			if(p!=null)
			{
				s+=p.serialize();
			}else{
				s+=PLAYER_NULL;
			}
			
			if(i<players.length-1)
			{
				s+=PARAM_SEPARATOR;				
			}
		}
		
		return s;
	}
	
	public static CoinchePlayerList deserialize(String s)
	{
		String[] params = Tools.split(s, PARAM_SEPARATOR);
		
		// Needs the position plus NB_PLAYER entries and ignores any extra pieces. Each entry,
		// "null" placeholders included, goes to FakePlayer.deserialize.
		if(params.length >= NB_PLAYER + 1){
		
			int mainPlayerPos = Integer.parseInt(params[0]);
			CoinchePlayer[] players = new CoinchePlayer[NB_PLAYER];
			
			for(int i = 1; i < NB_PLAYER + 1; i++)
			{
				players[i-1] = FakePlayer.deserialize(params[i]);
			}
			return new CoinchePlayerList(mainPlayerPos, players);
		}
		return null;
	}
}
