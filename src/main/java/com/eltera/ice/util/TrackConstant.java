/*
 * Groups tracking constants: one tracking ID string and enums for event categories, actions,
 * labels and tracker parameter keys. Each enum constant's name is its string form, so renaming a
 * constant changes that string.
 */
package com.eltera.ice.util;

public class TrackConstant {
	public static final String TRACKING_ID = "UA-00000000-0";
	
	
	
	public enum EventCategory{
		camera_list_action,
		settings_action,
		player3D_action
	};
	
	public enum EventAction{
		button_press,
		change_status
	};
	
	public enum EventLabel{
		sign_out,
		settings_camera_on_off,
		settings_change_wifi,
		settings_3d_viewer,
		settings_change_viewer,
		settings_reboot,
		player_video_relocation,
		player_viedo_calibration
	};
	
	public enum TrackerParameter { 
	    ga_trackingId,
	    ga_appName,
	    ga_appVersion,
	    ga_logLevel,
	    ga_dispatchPeriod,
	    ga_sampleFrequency,
	    ga_autoActivityTracking,
	    ga_anonymizeIp,
	    ga_reportUncaughtExceptions,
	    ga_sessionTimeout
	};
	
}
