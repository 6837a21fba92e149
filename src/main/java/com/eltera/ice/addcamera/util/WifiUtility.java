/*
 * Static helpers that build, select and save Wi-Fi configurations through WifiManager. connectWifi
 * is the entry point: it either switches among saved networks or builds a new WifiConfiguration
 * from SSID, password and security type, resolves its network id and enables it, then usually
 * re-saves all configurations. It stores the WifiManager in a static field, so updateNetwork needs
 * connectWifi to have run first. SSIDs are matched in their quoted form from
 * convertToQuotedString.
 */
package com.eltera.ice.addcamera.util;

import android.app.Activity;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class WifiUtility {
	private static final String TAG = "ICEWifiUtility";
	/**
	 * Set only by connectWifi and read by updateNetwork.
	 */
	private static WifiManager mWifiManager;
	private static String selectedSSID;
	/**
	 * Hex-only check for WEP keys; the allowed lengths are tested separately in createWifiInfo.
	 */
	private static final String PATTERN_PASSWORD_WEP = "[0-9A-Fa-f]*";
	private static final String PATTERN_PASSWORD_WPA = "[0-9A-Fa-f]{64}";
	private static final String BRAND_ASUS = "asus";
	private static final String BRAND_SONY = "sony";
	
	/**
	 * Same numeric values as AccessPoint's security constants and what getWifiSecurityType
	 * returns.
	 */
	public static final int SECURITY_NONE = 0;
	public static final int SECURITY_WEP = 1;
	public static final int SECURITY_PSK = 2;
	
	/**
	 * These labels equal the long and concise strings AccessPoint.getSecurityString produces.
	 */
	public static final String WIFI_SECURITY_NONE = "NONE"; 
	public static final String WIFI_SECURITY_WEP = "WEP";
	public static final String WIFI_SECURITY_WPA = "WPA PSK" ;
	public static final String WIFI_SECURITY_WPA2 = "WPA2 PSK";
	public static final String WIFI_SECURITY_WPA_WPA2 = "WPA/WPA2 PSK";
	public static final String WIFI_SECURITY_EAP = "802.1x EAP";
	public static final String WIFI_SECURITY_SHORT_WEP = "WEP";
	public static final String WIFI_SECURITY_SHORT_WPA = "WPA";
	public static final String WIFI_SECURITY_SHORT_WPA2 = "WPA2";
	public static final String WIFI_SECURITY_SHORT_WPA_WPA2 = "WPA/WPA2";
	public static final String WIFI_SECURITY_SHORT_EAP = "802.1x";
	public static final String WIFI_SECURITY_SHORT_PSK = "PSK";
	
	/**
	 * Returns the result of reconnect or enableNetwork; type takes the SECURITY_ values above.
	 */
	public static boolean connectWifi(Activity activity, 
			String name, 
			String password,
			int type, 
			boolean isSimpleConfig,
			boolean isConnectHomeWifi) {
		Log.i("WifiUtility", "connectWifi");
		selectedSSID = name;
		mWifiManager = (WifiManager) activity.getSystemService(activity.WIFI_SERVICE);
		
		boolean result = false;
		
		// On API 21 and later, a home network connection only enables the saved network whose
		// quoted SSID matches and disables every other saved one, without creating a config.
		if ( (Build.VERSION.SDK_INT >= 21) && isConnectHomeWifi ) {
			List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();
			for(WifiConfiguration wifi: networks){
				if (wifi.SSID.equals(convertToQuotedString(name))) {
					mWifiManager.enableNetwork(wifi.networkId, true);
				} else {
					mWifiManager.disableNetwork(wifi.networkId);
				}
			}
			result = mWifiManager.reconnect(); 
		}else {
			WifiConfiguration wifiConfig = createWifiInfo(name, password, type, mWifiManager);
			// true disables other networks while enabling this one; the id comes from getNetworkId
			// and may be -1 if nothing matched and isSimpleConfig is false.
			result = mWifiManager.enableNetwork(getNetworkId(name, mWifiManager, wifiConfig, isSimpleConfig), true);
		}
		// On Sony devices the re-save runs only when isSimpleConfig is false; on all others it
		// always runs.
		if (!Build.BRAND.equalsIgnoreCase(BRAND_SONY)) {
			updateNetwork();
		} else if (!isSimpleConfig) {
			updateNetwork();
		}
		return result;
	}
	

	/**
	 * Types other than the three SECURITY_ values return a config with only the quoted SSID set.
	 */
	private static WifiConfiguration createWifiInfo(String ssid,
			String password, int type, WifiManager wifiManager) {
		Log.d(TAG, "createWifiInfo !!!!!!!!!!!!!!!!!! ");
		WifiConfiguration config = new WifiConfiguration();
		initConfig(config, ssid);
		// A null password counts as length 0 for the PSK length check.
		int pwdLength = (password!=null)?password.length():0;

		if (type == SECURITY_NONE) { // None
			 // Open network: key management NONE with a placeholder first WEP key.
			 config.wepKeys[0] = "*";//empty
			 config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			 config.wepTxKeyIndex = 0;
		} else if (type == SECURITY_WEP) { // WEP
			// hiddenSSID makes the system probe for the network even when it does not broadcast
			// its name.
			config.hiddenSSID = true;
			config.status = WifiConfiguration.Status.ENABLED;
			// This value is overwritten by getNetworkId, which always sets priority one above the
			// highest saved priority.
			config.priority = 0x28; // DEFAULT PRIORITY
			
			config.allowedKeyManagement.set(KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
			config.allowedProtocols.set(Protocol.WPA);
			config.allowedProtocols.set(Protocol.RSN);
			config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
			config.allowedGroupCiphers.set(GroupCipher.WEP40);
			config.allowedGroupCiphers.set(GroupCipher.WEP104);
			// Keys of 10, 26 or 58 hex digits are stored raw; any other key is quoted as a
			// passphrase, e.g. 12345 becomes "\"12345\"".
			if (password.length() != 0) {
				int length = password.length();
				// WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
				if ((length == 10 || length == 26 || length == 58) &&
						password.matches(PATTERN_PASSWORD_WEP)) {
					config.wepKeys[0] = password;
				} else {
					config.wepKeys[0] = convertToQuotedString(password);
				}
			}
			config.wepTxKeyIndex = 0;
		} else if(type == SECURITY_PSK){ // WPA/WPA2
			// Only passwords of 8 to 63 characters set a key; other lengths leave preSharedKey
			// unset.
			if ( pwdLength > 7 && pwdLength < 64) {
            	if (password.matches(PATTERN_PASSWORD_WPA)) {
                    // a 64-digit hex string is a raw key and stays unquoted
                    config.preSharedKey = password;
                } else {
                	config.preSharedKey = convertToQuotedString(password);
                }
             }
			
			config.hiddenSSID = true;
			config.status = WifiConfiguration.Status.ENABLED;
			
			config.allowedGroupCiphers.set(GroupCipher.TKIP);
			config.allowedGroupCiphers.set(GroupCipher.CCMP);
			config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			config.allowedProtocols.set(Protocol.WPA);
			config.allowedProtocols.set(Protocol.RSN);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
		}

		return config;
	}
	
	/**
	 * The last saved network with this SSID supplies the id, or -1 if none matches. Priority is set
	 * one above the highest in use, e.g. saved priorities 3 and 7 give 8. Only with isSimpleConfig
	 * is the config added, and then addNetwork's result is returned.
	 */
	private static int getNetworkId(String ssid, WifiManager wifiManager,
			WifiConfiguration config, boolean isSimpleConfig) {
		List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
		int netId = -1;
		int priority = 0;
		for (int i = 0; i < networks.size(); i++) {
			Log.d(TAG, "ssid is " + networks.get(i).SSID + " priority is "
					+ networks.get(i).priority + " netId is "
					+ networks.get(i).networkId + " status is "
					+ networks.get(i).status);
			
			if (networks.get(i).SSID!=null && networks.get(i).SSID.equals(convertToQuotedString(ssid))) {
				netId = networks.get(i).networkId;
			}
			// track the highest priority in use
			if ( networks.get(i).priority > priority ) {
				priority = networks.get(i).priority;
			}
		}
		config.networkId = netId;
		config.priority = priority + 1;
		
		if (isSimpleConfig) {
			//remove exist config
			removeExistConfig(ssid, wifiManager);
			netId = wifiManager.addNetwork(config);
		}
		Log.d(TAG, "netId ======================  " + netId);
		return netId;
	}
	
	
	/**
	 * Lets callers record the target SSID without connecting; connectWifi also sets it.
	 */
	public static void setSelectedSSID(String ssid) {
		selectedSSID = ssid;
	}
	/**
	 * Returns the quoted form, e.g. Cam gives "\"Cam\"", and "\"null\"" if no SSID was ever set.
	 */
	public static String getSelectedSSID() {
		return convertToQuotedString(selectedSSID);
	}
	
	/**
	 * Enables every saved network without disabling others, writes each config back, then persists
	 * them all with saveConfiguration.
	 */
	public static void updateNetwork(){
		List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();
		for (int i = 0; i < networks.size(); i++) {
			 int netnewId;
				netnewId = networks.get(i).networkId;
				mWifiManager.enableNetwork(netnewId, false);
				mWifiManager.updateNetwork(networks.get(i));
			Log.d(TAG, "ssid is " + networks.get(i).SSID + " priority is "
					+ networks.get(i).priority + " netId is "
					+ networks.get(i).networkId + " status is "
					+ networks.get(i).status);
		}
		mWifiManager.saveConfiguration();
	}

	/**
	 * Removes at most one config, the first match found by isExsits.
	 */
	private static void removeExistConfig(String ssid, WifiManager wifiManager) {
		WifiConfiguration existConfig = isExsits(ssid, wifiManager);
		if (existConfig != null) {
			Log.d(TAG, "to remove exist config !!!!!!!!!!!!!!!!!! ");
			wifiManager.removeNetwork(existConfig.networkId);
		}
	}

	/**
	 * Clears all allowed-* bit sets so createWifiInfo starts from empty sets, and stores the SSID
	 * quoted.
	 */
	private static void initConfig(WifiConfiguration config, String ssid) {
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		
		config.SSID = convertToQuotedString(ssid);
	}

	public static String convertToQuotedString(String string) {
		return "\"" + string + "\"";
	}
	
	/**
	 * Besides searching, removes each saved config with a null SSID that it passes; it stops at
	 * the first match, so null entries after it remain.
	 */
	private static WifiConfiguration isExsits(String ssid,
			WifiManager mWifiManager) {
		List<WifiConfiguration> existingConfigs = mWifiManager
				.getConfiguredNetworks();
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID == null) {
				mWifiManager.removeNetwork(existingConfig.networkId);
			}
			else if (existingConfig.SSID.equals(convertToQuotedString(ssid))) {
				return existingConfig;
			}
		}
		return null;
	}
	
	
	/**
	 * WEP is checked before PSK; EAP and any other string map to SECURITY_NONE, e.g. "802.1x EAP"
	 * gives 0.
	 */
	public static int getWifiSecurityType(String security) {
		int type = SECURITY_NONE;
		Log.d(TAG, "The security type is " + security);
		if (security.contains("WEP")) {
			type = SECURITY_WEP;
		}
		else if (security.contains("PSK")){
			type = SECURITY_PSK;
		}
		
		return type;
	}
	

	/**
	 * Returns "" when there is no connection info, otherwise the SSID exactly as WifiInfo reports
	 * it.
	 */
	public static String getCurrentSSID(WifiManager wifiManager) {
		String current_ssid = "";
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null ) {
			current_ssid = wifiInfo.getSSID();
			Log.d(TAG, "current ssid ======================  " + current_ssid);
		}
		return current_ssid;
	}	
}
