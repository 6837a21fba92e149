/*
 * Maps camera state strings to Android color resource IDs through one lazily created shared
 * instance. The map is filled when the instance is built, and the colors for the four p2p states
 * depend on GlobalValue.mDebugMode at that moment. getCameraStateColor rebuilds the map whenever
 * Utility.isChangeAppMode is set and then clears that flag, so a mode change takes effect on the
 * next lookup.
 */
package com.eltera.ice.list.util;

import com.eltera.ice.R;
import com.eltera.ice.util.GlobalValue;
import com.eltera.ice.util.Utility;

import java.util.HashMap;
import java.util.Map;

public class CameraStateColor {
    private Map<String, Integer> cameraColorMap;
    public static final String CAMERA_STATE_ON = "camOn";
    public static final String CAMERA_STATE_OFF = "camOff";
    public static final String CAMERA_STATE_DISCONNECT = "disconn";
    public static final String CAMERA_STATE_WAIT_ON = "waitOn";
    public static final String CAMERA_STATE_WAIT_OFF = "waitOff";
    public static final String CAMERA_STATE_UNKNOW = "unknow"; 
    
    /**
     * P2P State
     */
    public static final String CAMERA_P2P_STATE_ON = "p2pOn";
    public static final String CAMERA_P2P_STATE_CONNECTING = "p2pConnecting";
    public static final String CAMERA_P2P_STATE_WAIT_ON = "p2pWaitOn";
    public static final String CAMERA_P2P_STATE_WAIT_OFF = "p2pWaitOff";

    
    /**
     * volatile makes the double-checked locking in getInstance work: other threads see the
     * instance only after its constructor has built the map.
     */
    private volatile static CameraStateColor mCameraStateColor;

    private CameraStateColor() {
    	constructColorMap();
    }
    
    /**
     * Each call makes a new HashMap, so a rebuild replaces every entry rather than merging with
     * the old map.
     */
    private void constructColorMap() {
    	cameraColorMap = new HashMap<String, Integer>();
    	cameraColorMap.put(CAMERA_STATE_ON, R.color.txt_info_normal);
        cameraColorMap.put(CAMERA_STATE_OFF, R.color.event_list_state_off);
        cameraColorMap.put(CAMERA_STATE_DISCONNECT, R.color.txt_info_press);
        cameraColorMap.put(CAMERA_STATE_WAIT_ON, R.color.txt_info_normal);
        cameraColorMap.put(CAMERA_STATE_WAIT_OFF, R.color.txt_info_normal);
        cameraColorMap.put(CAMERA_STATE_UNKNOW, R.color.txt_info_press);

        // Read only while the map is being built; changing mDebugMode later has no effect until
        // the next rebuild.
        if (GlobalValue.mDebugMode) {
        	cameraColorMap.put(CAMERA_P2P_STATE_ON, R.color.green);
            cameraColorMap.put(CAMERA_P2P_STATE_WAIT_ON, R.color.green);
            cameraColorMap.put(CAMERA_P2P_STATE_WAIT_OFF, R.color.green);
            cameraColorMap.put(CAMERA_P2P_STATE_CONNECTING, R.color.green);
        }else{
        	cameraColorMap.put(CAMERA_P2P_STATE_ON, R.color.txt_info_normal);
            cameraColorMap.put(CAMERA_P2P_STATE_WAIT_ON, R.color.txt_info_normal);
            cameraColorMap.put(CAMERA_P2P_STATE_WAIT_OFF, R.color.txt_info_normal);
            cameraColorMap.put(CAMERA_P2P_STATE_CONNECTING, R.color.txt_info_normal); 
        }
    }

    public static CameraStateColor getInstance() {
    	
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating an instance.
        if (mCameraStateColor == null) {
            synchronized (CameraStateColor.class) {
            	
                if (mCameraStateColor == null) {
                	mCameraStateColor = new CameraStateColor();
                }
            }
        }
        return mCameraStateColor;
    }
    
    /**
     * status must be one of the constants above: an unknown or null key makes get return null, and
     * unboxing that to int throws NullPointerException.
     */
    public int getCameraStateColor(String status) {
    	if (cameraColorMap == null || Utility.isChangeAppMode) {
    		constructColorMap();
    		Utility.isChangeAppMode = false;
    	}
        return cameraColorMap.get(status);
    }
}
