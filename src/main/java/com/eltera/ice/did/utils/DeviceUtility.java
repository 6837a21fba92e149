/*
 * Fetches camera data through ICEManager with its stored token and turns the JSON replies into app
 * objects: a SettingsState for one camera, or a list of id/name maps for all cameras. Each call
 * builds a fresh ICEManager. An unusable reply is reported through a null or empty result, as
 * described at each method.
 */
package com.eltera.ice.did.utils;

import android.content.Context;
import android.util.Log;

import com.eltera.ice.settings.util.SettingsState;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceUtility {

	public static final String KEY_CAM_ID = "key_cam_id";
	public static final String KEY_CAM_NAME = "key_cam_name";
	public static final String TAG = "DeviceUtility";
	
	public static SettingsState getSettingsState(Context context, String cameraID) {
		SettingsState settingsState = null;
        ICEManager iceManager = new ICEManager(context);
        ElteraJson elteraJson = iceManager.getCameraSettings(cameraID, iceManager.getToken());
        // Null is returned when there is no reply or when the reply's payload is not a JSON
        // object, such as an array.
        if (elteraJson != null) {
			if (elteraJson.getJsonObj() instanceof JSONObject) {
				JSONObject settingsObj = (JSONObject) elteraJson.getJsonObj();
				settingsState = new SettingsState(context, settingsObj, cameraID);
			}
		}
        return settingsState;
	}

	/**
	 * Get the camera list through ICEManager (getCameraList).
	 * @param context
	 * @return List<Map<String, String>> where HashMap with keys: «KEY_CAM_ID» «KEY_CAM_NAME»
	 */
	public static List<Map<String, String>> getCameraIdName(Context context){
		ICEManager iceManager = new ICEManager(context);
		ElteraJson elteraJson = iceManager.getCameraList(iceManager.getToken());
		List<Map<String, String>> cameraList = new ArrayList<Map<String,String>>();
        // With no reply at all, the list comes back empty. An empty array, or any parse or
        // decoding failure, gives null instead, so callers must handle both cases.
        if(elteraJson!=null){
	        JSONArray array = (JSONArray) elteraJson.getJsonObj();
	        try {
	            if(array.length() > 0){
	            	Log.d(TAG, "array.length() === " + array.length());
	                for (int i = 0; i < array.length(); i++) {
	                	Map<String, String> map = new HashMap<String, String>();
	                    JSONObject jsonObject = array.getJSONObject(i);
	                    // getString throws when camId or name is missing. This drops the whole
	                    // list through the catch below, rather than skipping just that camera.
	                    String camId = jsonObject.getString("camId");
	                    String name = jsonObject.getString("name");
	                    Log.d(TAG, "camId: " + camId +" name : " + name);
	                    Log.d(TAG, "------------------------------------------------------------ ");
	                    map.put(KEY_CAM_ID, camId);
	                    // Names arrive URL-encoded and are decoded as UTF-8, so "Front%20Door" or
	                    // "Front+Door" becomes "Front Door".
	                    map.put(KEY_CAM_NAME, URLDecoder.decode(name, "UTF-8"));
	                    cameraList.add(map);
	                }
	            } else {
	            	return null;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            return null;
	        }
        }
        return cameraList;
	}

}
