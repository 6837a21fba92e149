/*
 * Maps a signal bucket from 0 to 4, as returned by WifiState.getWifiSignal, to its Wi-Fi icon
 * drawable through one lazily created shared instance.
 */
package com.eltera.ice.addcamera.util;

import com.eltera.ice.R;

import java.util.HashMap;
import java.util.Map;

public class WifiSignalIcon {
	private static final String TAG = "WifiSignalIcon";
	/**
	 * volatile so the double-checked locking in getInstance sees a fully built instance.
	 */
	private static volatile WifiSignalIcon mWifiSignalIcon;
	
	private Map<Integer, Integer> mWifiSignalMap;
	
	private WifiSignalIcon(){
		mWifiSignalMap = new HashMap<Integer, Integer>();
		mWifiSignalMap.put(0, R.drawable.ico_wifi_0);
		mWifiSignalMap.put(1, R.drawable.ico_wifi_1);
		mWifiSignalMap.put(2, R.drawable.ico_wifi_2);
		mWifiSignalMap.put(3, R.drawable.ico_wifi_3);
		mWifiSignalMap.put(4, R.drawable.ico_wifi_4);
	}
	 public static WifiSignalIcon getInstance() {
		 if (mWifiSignalIcon == null) {
			 synchronized (WifiSignalIcon.class) {
				 if (mWifiSignalIcon == null)
					 mWifiSignalIcon = new WifiSignalIcon();
			 }
		 }
		 return mWifiSignalIcon;
	 }
	 
	 public int getWifiSignalIcon(int signal){
		 // signal must be 0 to 4; any other key makes get return null, and unboxing that to int
		 // throws NullPointerException.
		 return mWifiSignalMap.get(signal);
	 }
}
