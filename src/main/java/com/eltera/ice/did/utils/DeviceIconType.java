/*
 * Maps device type names to positions in a fixed icon list and to drawable resource names. Every
 * lookup rebuilds the list. A type name outside the list falls back to index 0 or to the power
 * source type.
 */
package com.eltera.ice.did.utils;

import java.util.ArrayList;
import java.util.List;

public class DeviceIconType {

	public static final int DEFAULT_INDEX = 0;
	public static final String DEVICE_TYPE_AIR_CONDITIONER = "air_conditioner";
	public static final String DEVICE_TYPE_CAM = "ip_cam";
	public static final String DEVICE_TYPE_CURLIN_IRON = "curling_iron";
	public static final String DEVICE_TYPE_FAN = "fan";
	public static final String DEVICE_TYPE_HEATER = "heater";
	public static final String DEVICE_TYPE_LIGHT = "light";
	public static final String DEVICE_TYPE_POWER_SOURCE = "power_source";
	public static final String DEVICE_TYPE_RADIO = "radio";
	public static final String DEVICE_TYPE_TV = "tv";
	
	/**
	 * The order here defines the indices that getIconIndex returns, so power_source is 0 and
	 * curling_iron is 8. A new list is built on each call.
	 */
	public static List<String> getIconNameList(){
		List<String> mList = new ArrayList<String>();
		mList.add(DEVICE_TYPE_POWER_SOURCE);
		mList.add(DEVICE_TYPE_FAN);
		mList.add(DEVICE_TYPE_LIGHT);
		mList.add(DEVICE_TYPE_TV);
		mList.add(DEVICE_TYPE_AIR_CONDITIONER);
		mList.add(DEVICE_TYPE_CAM);
		mList.add(DEVICE_TYPE_RADIO);
		mList.add(DEVICE_TYPE_HEATER);
		mList.add(DEVICE_TYPE_CURLIN_IRON);
		return mList;
	}
	
	public static int getIconIndex(String name){
		int i = DEFAULT_INDEX;
		List<String> mList = getIconNameList();
		for (i = 0; i < mList.size(); i++) {
			// Matching ignores case, so "TV" gives 3. A name not in the list gives DEFAULT_INDEX,
			// which is 0, the power source slot. A null name throws NullPointerException.
			if(name.equalsIgnoreCase(mList.get(i))){
				return i;
			}
		}
		return DEFAULT_INDEX;
	}
	
	public static String getOffBtnSelector(String type){
		String typeStr = checkType(type);
		return "btn_selector_" + typeStr +"_off";
	}
	
	public static String getOnBtnSelector(String type){
		String typeStr = checkType(type);
		return "btn_selector_" + typeStr +"_on";
	}
	
	public static String getPicIcon(String type){
		String typeStr = checkType(type);
		return "pic_ico_" + typeStr;
	}
	
	private static String checkType(String type) {
		boolean isInList = false;
		List<String> list = getIconNameList();
		for (String name : list) {
			if(type.equalsIgnoreCase(name)){
				isInList = true;
				break;
			}
		}
		if (isInList) {
			// The caller's own spelling is returned, not the list entry. So "TV" yields
			// "btn_selector_TV_off", while the unknown "lamp" yields
			// "btn_selector_power_source_off".
			return type;
		} else {
			return DEVICE_TYPE_POWER_SOURCE;
		}
	}
}
