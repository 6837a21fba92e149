/*
 * Holds one access point's details as strings (channel, RSSI text, SSID, BSSID, security,
 * encryption) plus an integer signal level, and can be written to and read back from a Parcel.
 * compareTo sorts higher levels first and breaks ties by SSID, putting lowercase initials ahead of
 * uppercase ones. getWifiSignal buckets a 0 to 100 style reading into the 0 to 4 range that
 * WifiSignalIcon expects. The nested classes and trailing constants hold key names for passing
 * these values around.
 */
package com.eltera.ice.addcamera.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class WifiState implements Parcelable, Comparable<Object> {
	private static final String TAG = "WifiState";
	private static final int ZERO = 0;
	/**
	 * Negative return values sort earlier, so LIST_TOP moves this object ahead.
	 */
	private static final int LIST_TOP = -1;
	private static final int LIST_MEDIUM = 0;
	private static final int LIST_DOWN = 1;
	private String channel, rssi, ssid, bssid, security, encryption;
	private int rssiLevel;
	
	public WifiState(String channel, String rssi, String ssid, String bssid,
			String security, String encryption, int rssiLevel) {
		this.channel = channel;
		this.rssi = rssi;
		this.ssid = ssid;
		this.bssid = bssid;
		this.security = security;
		this.encryption = encryption;
		this.rssiLevel = rssiLevel;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side requires the
	 * same change on the other.
	 */
	private WifiState(Parcel in){
		channel = in.readString();
		rssi = in.readString();
		ssid = in.readString();
		bssid = in.readString();
		security = in.readString();
		encryption = in.readString();
		rssiLevel = in.readInt();
		Log.d(TAG, "channel === " + channel + " rssi=== " + rssi);
	}
	
	@Override
	public int describeContents() {
		return ZERO;
	}

	public String getChannel(){
		return channel;
	}
	
	public String getRSSI(){
		return rssi;
	}
	
	public String getSSID(){
		return ssid;
	}
	
	public String getBSSID(){
		return bssid;
	}
	
	public String getSecurity(){
		return security;
	}
	
	public String getEncryption(){
		return encryption;
	}
	
	public int getRSSILevel(){
		return rssiLevel;
	}
	
	public void setRSSILevel(int signalLevel){
		rssiLevel = signalLevel;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(channel);
		out.writeString(rssi);
		out.writeString(ssid);
		out.writeString(bssid);
		out.writeString(security);
		out.writeString(encryption);
		out.writeInt(rssiLevel);
	}
	
	/**
	 * Parcelable requires this public static field named CREATOR to rebuild instances.
	 */
	public static final Parcelable.Creator<WifiState> CREATOR = new Parcelable.Creator<WifiState>(){
		@Override
		public WifiState createFromParcel(Parcel in) {
			return new WifiState(in);
		}

		@Override
		public WifiState[] newArray(int size) {
			return new WifiState[size];
		}
		
	};

	/**
	 * Buckets of 20, e.g. 55 gives 2; negative values and values above 80 both fall to 4.
	 */
	public static int getWifiSignal(int rssi){
		Log.d(TAG, "signal === " + rssi);
		if (rssi>=0&&rssi<=20){ //p0
			return 0;
		}
		else if (rssi>=21&&rssi<=40) {//p1
			return 1;
		}
		else if (rssi>=41&&rssi<=60) {//p2
			return 2;
		}
		else if (rssi>=61&&rssi<=80) {//p3
			return 3;
		}
		else {//p4
			return 4;
		}
	}
	
	@Override
	public int compareTo(Object signal) {
		if ( rssiLevel > ((WifiState) signal).getRSSILevel() ){
			return LIST_TOP;
		}
		else if ( rssiLevel == ((WifiState) signal).getRSSILevel() ){
			return checkSSID(ssid, ((WifiState) signal).getSSID());
		}
		else {
			return LIST_DOWN;
		}	
	}
	
	/**
	 * An empty SSID is treated as a space, which is neither case, so it falls through to
	 * String.compareTo; a lowercase initial sorts before an uppercase one, e.g. "cam" before
	 * "Home", otherwise plain compareTo order applies.
	 */
	private int checkSSID(String source, String target){
		char firstA = (source.equals(""))?' ':source.charAt(0);
		char firstB = (target.equals(""))?' ':target.charAt(0);
		if ( ( Character.isLowerCase(firstA) && Character.isUpperCase(firstB) ) ){
			return LIST_TOP;
		}
		else if ( ( Character.isUpperCase(firstA) && Character.isLowerCase(firstB) ) ){
			return LIST_DOWN;
		}
		else if ( (source.compareTo(target) ) > 0){
			return LIST_DOWN;
		}
		else if ( (source.compareTo(target) ) == 0){
			return LIST_MEDIUM;
		}
		else {
			return LIST_TOP;
		}
	}
	
	
	/**
	 * Key names under which individual Wi-Fi fields are stored.
	 */
	public class WifiTag {
		public static final String W_TABLE = "wtable";
		public static final String AP_COUNT = "apCount";
		public static final String CHANNEL = "channel";
		public static final String RSSI = "rssi";
		public static final String BSSID = "bssid";
		public static final String SSID = "ssid";
		public static final String SECURITY = "security";
		public static final String ENCRYPTION = "encryption";
	}
	
	public class WifiSource {
		public static final String AddWifi = "AddWifi";
		public static final String AvailableWifi = "AvailableWifi";
	}
	/**
	 * Keys for passing a WifiState, its source and a password.
	 */
	public static final String WIFI_STATE = "WifiState";
	public static final String WIFI_SOURCE = "WifiSource";
	public static final String WIFI_PASSWORD = "WifiPassword";
}
