/*
 * Represents one Wi-Fi network as a Preference, built either from a scan result or from a saved
 * WifiConfiguration, and holds its SSID, BSSID, security class, PSK variant, network id and signal
 * reading. Each constructor loads its source and then calls refresh, which only logs the current
 * status. The update overloads merge later scan results, WifiState records or live connection info
 * into the same object. compareTo sorts the connected entry first, then entries with a reading,
 * then saved ones, then by signal strength and name. Integer.MAX_VALUE in mRssi means "no
 * reading", which getLevel reports as -1.
 */
package com.eltera.ice.addcamera.util;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.util.Log;

public class AccessPoint extends Preference {
    static final String TAG = "WifiSettings.AccessPoint";
    
    /**
     * Security classes returned by the three getSecurity overloads and turned into labels by
     * getSecurityString.
     */
    static final int SECURITY_NONE = 0;
    static final int SECURITY_WEP = 1;
    static final int SECURITY_PSK = 2;
    static final int SECURITY_EAP = 3;
    
    /**
     * Set only from scan results, and never true for EAP networks.
     */
    boolean wpsAvailable = false;

    enum PskType {
        UNKNOWN,
        WPA,
        WPA2,
        WPA_WPA2
    }
    
    /**
     * Meaningful only while security is SECURITY_PSK; a config-built entry keeps UNKNOWN until a
     * matching scan update sets it.
     */
    PskType pskType = PskType.UNKNOWN;
    
    /**
     * The ssid of the AP
     */
    public String ssid;
    
    /**
     * The bssid of the AP
     */
    String bssid;
    
    /**
     * The security protocol (such as {@value #SECURITY_NONE}) used by the AP
     */
    public int security;
    
    /**
     * The network ID for this AP from the WifiConfiguration framework
     */
    public int networkId;
    
    /**
     * Null for scan-built entries until generateOpenNetworkConfig creates one.
     */
    private WifiConfiguration mConfig;
    
    /**
     * Non-null only while update(WifiInfo, ...) has matched this entry's network id; compareTo
     * uses it to put the connected network first.
     */
    private WifiInfo mInfo;
    private NetworkInfo.DetailedState mState;
    /**
     * Integer.MAX_VALUE when built from a config, which compareTo and refresh treat as out of
     * range.
     */
    private int mRssi;
    ScanResult mScanResult;
    
    public AccessPoint(Context context, ScanResult result) {
        super(context);
        loadResult(result);
        refresh();
    }

    public AccessPoint(Context context, WifiConfiguration config) {
        super(context);
        loadConfig(config);
        refresh();
    }
    
    /**
     * PSK is tested before EAP, and a config with neither counts as WEP only when its first WEP
     * key is non-null.
     */
    static int getSecurity(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }
    
    /**
     * Substring tests run in the order WEP, PSK, EAP, so the first hit wins; e.g.
     * "[WPA2-PSK-CCMP][ESS]" contains "PSK" and gives SECURITY_PSK.
     */
    private static int getSecurity(ScanResult result) {
        if (result.capabilities.contains("WEP")) {
        	return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (result.capabilities.contains("EAP")) {
        	return SECURITY_EAP;
        } else {
        	return SECURITY_NONE;
        }
    }
    
    /**
     * Same rules as the ScanResult overload, so update(WifiState) matches an entry built from a
     * scan.
     */
    private static int getSecurity(WifiState wifiState) {
        if (wifiState.getSecurity().contains("WEP")) {
        	return SECURITY_WEP;
        } else if (wifiState.getSecurity().contains("PSK")) {
            return SECURITY_PSK;
        } else if (wifiState.getSecurity().contains("EAP")) {
            return SECURITY_EAP;
        } else {
            return SECURITY_NONE;
        }
    }
    
    /**
     * Concise labels suit short displays; an open network gives an empty string when concise and
     * "NONE" otherwise, and an UNKNOWN PSK type is shown as WPA/WPA2.
     */
    public String getSecurityString(boolean concise) {
        switch(security) {
            case SECURITY_EAP:
                return concise ? "802.1x" : "802.1x EAP";
            case SECURITY_PSK:
                switch (pskType) {
                    case WPA:
                        return concise ? "WPA" : "WPA PSK";
                    case WPA2:
                        return concise ? "WPA2" : "WPA2 PSK";
                    case WPA_WPA2:
                        return concise ? "WPA/WPA2" : "WPA/WPA2 PSK";
                    case UNKNOWN:
                    default:
                        return concise ? "WPA/WPA2" : "WPA/WPA2 PSK";
                }
            case SECURITY_WEP:
                return concise ? "WEP" : "WEP";
            case SECURITY_NONE:
            default:
                return concise ? "" : "NONE";
        }
    }
    
    /**
     * "WPA2-PSK" does not contain "WPA-PSK", so the two flags are independent; e.g.
     * "[WPA-PSK-TKIP][WPA2-PSK-CCMP]" gives WPA_WPA2.
     */
    private static PskType getPskType(ScanResult result) {
        boolean wpa = result.capabilities.contains("WPA-PSK");
        boolean wpa2 = result.capabilities.contains("WPA2-PSK");
        if (wpa2 && wpa) {
            return PskType.WPA_WPA2;
        } else if (wpa2) {
            return PskType.WPA2;
        } else if (wpa) {
            return PskType.WPA;
        } else {
            Log.w(TAG, "Received abnormal flag string: " + result.capabilities);
            return PskType.UNKNOWN;
        }                
    }
    
    private static PskType getPskType(WifiState wifiState) {
        boolean wpa = wifiState.getSecurity().contains("WPA-PSK");
        boolean wpa2 = wifiState.getSecurity().contains("WPA2-PSK");
        if (wpa2 && wpa) {
            return PskType.WPA_WPA2;
        } else if (wpa2) {
            return PskType.WPA2;
        } else if (wpa) {
            return PskType.WPA;
        } else {
            Log.w(TAG, "Received abnormal flag string: " + wifiState.getSecurity());
            return PskType.UNKNOWN;
        }                
    }
    
    /**
     * Saved SSIDs carry surrounding quotes, which are stripped so they compare with scan SSIDs; a
     * null SSID becomes "" so equals and compareToIgnoreCase can be called on it.
     */
    private void loadConfig(WifiConfiguration config) {
        ssid = (config.SSID == null ? "" : removeDoubleQuotes(config.SSID));
        bssid = config.BSSID;
        security = getSecurity(config);
        networkId = config.networkId;
        mRssi = Integer.MAX_VALUE;
        mConfig = config;
    }
    
    /**
     * networkId -1 marks a network with no saved configuration, which compareTo and
     * update(WifiInfo, ...) rely on.
     */
    private void loadResult(ScanResult result) {
        ssid = result.SSID;
        bssid = result.BSSID;
        security = getSecurity(result);
        wpsAvailable = security != SECURITY_EAP && result.capabilities.contains("WPS");
        if (security == SECURITY_PSK)
            pskType = getPskType(result);
        networkId = -1;
        mRssi = result.level;
        mScanResult = result;
    }
    
    @Override
    public int compareTo(Preference another) {
    	// Preferences of other types sort before every AccessPoint.
    	if (!(another instanceof AccessPoint)) return 1;
        AccessPoint other = (AccessPoint) another;
        // The one with connection info goes first
        if (mInfo != other.mInfo) {
            return (mInfo != null) ? -1 : 1;
        }
        // The XOR is negative only when the signs differ, e.g. a negative reading against the
        // positive Integer.MAX_VALUE marker; the entry without a reading goes last.
        if ((mRssi ^ other.mRssi) < 0) {
            return (mRssi == Integer.MAX_VALUE) ? 1 : -1;
        }
        // Signs differ between -1 (not saved) and a non-negative saved id; the unsaved entry goes
        // last.
        if ((networkId ^ other.networkId) < 0) {
            return (networkId == -1) ? 1 : -1;
        }
        // Arguments are swapped so a stronger signal yields a negative result and sorts first.
        int difference = WifiManager.compareSignalLevel(other.mRssi, mRssi);
        if (difference != 0) {
            return difference;
        }
        // Ties on all of the above fall back to case-insensitive SSID order.
        return ssid.compareToIgnoreCase(other.ssid);
    }
    
    /**
     * Matches only on the same SSID and security class, and raises mRssi only when the new level
     * is stronger, so the best reading among several records is kept; returns whether it matched.
     */
    public boolean update(WifiState wifiState) {
        if (ssid.equals(wifiState.getSSID()) && security == getSecurity(wifiState)) {	
            if (WifiManager.compareSignalLevel(wifiState.getRSSILevel(), mRssi) > 0) {
                int oldLevel = getLevel();
                mRssi = wifiState.getRSSILevel();
                if (getLevel() != oldLevel) {
                }
            }
            // This flag only comes from scans, is not easily saved in config
            if (security == SECURITY_PSK) {
                pskType = getPskType(wifiState);
            }
            refresh();
            return true;
        }
        return false;
    }
    
    /**
     * Same merge as update(WifiState), fed by a raw scan result's level and capabilities.
     */
    public boolean update(ScanResult result) {
        if (ssid.equals(result.SSID) && security == getSecurity(result)) {	
            if (WifiManager.compareSignalLevel(result.level, mRssi) > 0) {
                int oldLevel = getLevel();
                mRssi = result.level;
                if (getLevel() != oldLevel) {
                }
            }
            // This flag only comes from scans, is not easily saved in config
            if (security == SECURITY_PSK) {
                pskType = getPskType(result);
            }
            refresh();
            return true;
        }
        return false;
    }
    
    /**
     * Attaches the live connection only to a saved entry whose id matches; otherwise it drops any
     * connection this entry held before.
     */
    public void update(WifiInfo info, NetworkInfo.DetailedState state) {
        boolean reorder = false;
        if (info != null && networkId != -1 && networkId == info.getNetworkId()) {
            // Only the first attach asks for a resort, since compareTo only cares whether mInfo is
            // null.
            reorder = (mInfo == null);
            mRssi = info.getRssi();
            mInfo = info;
            mState = state;
            refresh();
        } else if (mInfo != null) {
            reorder = true;
            mInfo = null;
            mState = null;
            refresh();
        }
        if (reorder){
        	// Tells the hierarchy the order may have changed, because compareTo puts the connected
        	// entry first.
        	notifyHierarchyChanged();
        }
    }
    
    /**
     * Returns -1 without a reading, otherwise a bucket from 0 to 3 from calculateSignalLevel with
     * four levels.
     */
    public int getLevel() {
        if (mRssi == Integer.MAX_VALUE) {
            return -1;
        }
        return WifiManager.calculateSignalLevel(mRssi, 4);
    }

    WifiConfiguration getConfig() {
        return mConfig;
    }

    WifiInfo getInfo() {
        return mInfo;
    }

    NetworkInfo.DetailedState getState() {
        return mState;
    }

    /**
     * Strips one pair of quotes only when both ends are quotes and length is above 1, e.g.
     * "\"Home\"" becomes Home while a lone quote character stays as is.
     */
    static String removeDoubleQuotes(String string) {
        int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
        	return string.substring(1, length - 1);
        }
        return string;
    }

    static String convertToQuotedString(String string) {
        return "\"" + string + "\"";
    }

    /**
     * Only logs; the first true case wins: active connection, then out of range, then disabled
     * config, then in range.
     */
    private void refresh() {
    	Log.d(TAG, "Wifi: " + ssid);
        
        if (mState != null) { // This is the active connection
        	Log.d(TAG, "active connection: " + mState);
        } else if (mRssi == Integer.MAX_VALUE) { // Wifi out of range
        	Log.d(TAG, "wifi not in range");
        } else if (mConfig != null && mConfig.status == WifiConfiguration.Status.DISABLED) {
        	Log.d(TAG, "wifi disabled");
        } else { // In range, not disabled.
        	StringBuilder summary = new StringBuilder();
            if (mConfig != null) { // Is saved network
            	Log.d(TAG, "saved network");
            }
            if (security != SECURITY_NONE) {
            	Log.d(TAG, "security: " + getSecurityString(true));
            }
        	Log.d(TAG, "Protected network available: " + summary.toString());
        }
    }

    /**
     * Valid only for open networks, which it enforces by throwing IllegalStateException; an
     * existing config is kept, otherwise a new one gets the quoted SSID and key management NONE.
     */
    protected void generateOpenNetworkConfig() {
        if (security != SECURITY_NONE)
            throw new IllegalStateException();
        if (mConfig != null)
            return;
        mConfig = new WifiConfiguration();
        mConfig.SSID = AccessPoint.convertToQuotedString(ssid);
        mConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }
}
