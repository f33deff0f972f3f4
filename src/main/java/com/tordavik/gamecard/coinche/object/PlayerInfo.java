/*
 * Carries a player's identity: login, password, level, device ID and network address, with "n/a"
 * standing for an unknown device ID or address. The two-argument constructor turns a null login or
 * password into an empty string, and the other constructors call it first and then overwrite the
 * address and device ID. There are two string forms: completeSerialize includes the password and
 * address, while serialize keeps only login, level and device ID, and each has a deserializer that
 * reads its fields by position.
 */
package com.tordavik.gamecard.coinche.object;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tordavik.gamecard.coinche.tools.Tools;

import java.util.UUID;

public class PlayerInfo{

	public static final String PARAM_SEPARATOR = "{#-#}";
	
	private String playerLogin;
	private String playerPassword;
	private int playerLevel;
	private String deviceId;
	private String address;
	
	/**
	 * Minimalistic constructor...
	 * 
	 * @param _playerLogin
	 * @param _playerPassword
	 */
	public PlayerInfo(String _playerLogin, String _playerPassword){
		
		// Turning null into an empty string here means equals and serialization do not meet a null
		// login from the constructors.
		if(_playerLogin==null)
		{
			playerLogin = "";
		}else{
			playerLogin = _playerLogin;
		}
		if(_playerPassword==null)
		{
			playerPassword = "";
		}else{
			playerPassword = _playerPassword;
		}
		
		// These placeholders stay until a richer constructor or a setter replaces them.
		deviceId = "n/a";
		address = "n/a";
	}
	
	/**
	 * Constructor with a known address and device id.
	 * 
	 * @param _playerLogin
	 * @param _playerPassword
	 * @param _address
	 * @param _deviceId
	 */
	public PlayerInfo(String _playerLogin, String _playerPassword,
			String _address, String _deviceId){
		
		// Runs the null handling first. A null device ID or address argument leaves "n/a" in
		// place.
		this(_playerLogin, _playerPassword);
		
		if(_deviceId!=null)
		{
			deviceId = _deviceId;
		}
		
		if(_address!=null){
			address = _address;
		}
	}
	
	/**
	 * Constructor computing the device id from the phone identifiers.
	 * 
	 * @param _playerLogin
	 * @param _playerPassword
	 * @param _address
	 * @param _activity
	 */
	public PlayerInfo(String _playerLogin, String _playerPassword,
			String _address, Activity _activity){
		
		this(_playerLogin, _playerPassword);
		
		if(_address!=null){
			address = _address;
		}
		
		// The activity supplies both the telephony service and the content resolver used below.
		final TelephonyManager tm = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Prefixing "" turns a null result into the text "null", so each of the three strings can
		// always be hashed.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Builds a 128-bit UUID whose high half is the ANDROID_ID hash and whose low half packs
		// the device hash into the upper 32 bits, OR'd with the SIM serial hash. The same three
		// identifiers always give the same ID.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();
		
		if(deviceId!=null)
		{
			this.deviceId = deviceId;
		}
	}
	

	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPlayerLogin() {
		return playerLogin;
	}


	public void setPlayerLogin(String playerLogin) {
		this.playerLogin = playerLogin;
	}


	public int getPlayerLevel() {
		return playerLevel;
	}


	public void setPlayerLevel(int playerLevel) {
		this.playerLevel = playerLevel;
	}


	public String getPlayerPassword() {
		return playerPassword;
	}


	public void setPlayerPassword(String playerPassword) {
		this.playerPassword = playerPassword;
	}


	public String getAddress() {
		return address;
	}


	public void setAddress(String address) {
		this.address = address;
	}


	/**
	 * Writes five fields in the order completeDeserialize reads them. This is the only form that
	 * carries the password and the address.
	 */
	public String completeSerialize() {

		return playerLogin+PARAM_SEPARATOR+
				playerPassword+PARAM_SEPARATOR+
				playerLevel+PARAM_SEPARATOR+
				deviceId+PARAM_SEPARATOR+
				address;
	}
	
	/**
	 * Needs five pieces. The level at position 2 must be numeric, or Integer.parseInt throws
	 * NumberFormatException.
	 */
	public static PlayerInfo completeDeserialize(String s){
		
		String[] params = Tools.split(s, PARAM_SEPARATOR);
		
		if(params.length >= 5){
			PlayerInfo res = new PlayerInfo(params[0], params[1]);
			res.setPlayerLevel(Integer.parseInt(params[2]));
			res.setDeviceId(params[3]);
			res.setAddress(params[4]);
			
			return res;
		}
		return null;
	}

	/**
	 * Writes three fields and leaves out the password and the address.
	 */
	public String serialize() {

		return playerLogin+PARAM_SEPARATOR+
				playerLevel+PARAM_SEPARATOR+
				deviceId;
	}
	
	/**
	 * The password is set to "" and the address keeps "n/a", since neither is in this form.
	 */
	public static PlayerInfo deserialize(String s){
		
		String[] params = Tools.split(s, PARAM_SEPARATOR);
		
		if(params.length >= 2){
			PlayerInfo res = new PlayerInfo(params[0], "");
			res.setPlayerLevel(Integer.parseInt(params[1]));
			res.setDeviceId(params[2]);		
			return res;
		}
		return null;
	}
	
	/**
	 * Overloads rather than overrides equals(Object), so it is picked only when the argument's
	 * static type is PlayerInfo. It compares login and device ID and ignores level, password and
	 * address. A null argument throws NullPointerException.
	 */
	public boolean equals(PlayerInfo pj)
	{
		return playerLogin.equals(pj.playerLogin)&&
				deviceId.equals(pj.deviceId);
	}
}
