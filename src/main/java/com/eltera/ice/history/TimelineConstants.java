package com.eltera.ice.history;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimelineConstants {
	/**
	 * When false, ICEManager calls do not show their own loading dialog.
	 */
	public static final boolean IS_SHOW_LOADING_DIALOG_FROM_ICEMANAGE = false;
	
	// Shared preference.
	public static final String PREF_NAME = "HISTORY_DATA";
	public static final String PREF_LAST_QUERY_TIME = "LAST_QUERY_TIME";

	// Query range for 1 day.
	public static final long TIME_RANGE_FOR_ONE_DAY = 2073600000;
	
	// Query range for 5 minutes.
	public static final long TIME_RANGE_FOR_FIVE_MINS = 14400000;

	// Query range for 1 hour.
	public static final long TIME_RANGE_FOR_ONE_HOUR = 86400000; // 24 hours
	
	// Fixed pointer move time for 5 minutes.
	public static final long CURRENT_POINTER_MOVE_TIME_FOR_FIVE_MIS = 10000;
	
	// Fixed pointer move time for 1 hour.
	public static final long CURRENT_POINTER_MOVE_TIME_FOR_ONE_HOUR = 120000;
	
	// Type base from other base. Other types will add this base to difference each other.
	public static final int TYPEBASE = 100;
	
	// (Local use for accessing array.)
	public static final int START_TIME = 0;
	
	// (Local use for accessing array.)
	public static final int END_TIME = 1;
	
	// Clip type for one chunk of queried data.
	public static final int CLIP = TYPEBASE + 1; // CLIP type.
	
	// Event type for one event of queried data (Alarm).
	public static final int EVENT = TYPEBASE + 2; // EVENT type.
	
	// Color for #0280CE, Ｃlip color in timeline.
	public static final int CLIP_COLOR_TO_INT = -16613170;
	
	// Color for #FF994D, Ｅvent color in timeline.
	public static final int EVENT_COLOR_TO_INT = -26291;
	
	// Event thick settings.
	public static final int EVENT_THICK_SMALL = 10;
	
	// Event thick settings.
	public static final int EVENT_THICK_LARGE = 15;
	
	// Fixed partition number of timeline.
	public static final int PARTITION = 24;
	
	// Text size of time tag.
	public static final int TIME_TEXT_SIZE_SMALL = 20;
	
	// Text size of time tag.
	public static final int TIME_TEXT_SIZE_LARGE = 30;
	
	// Base for one day.
	public static final long DAY_BASE = 86400000;
	
	// Base for half day.
	public static final long HALF_DAY_BASE = 43200000;
	
	// Base for one hour.
	public static final long HOUR_BASE = 3600000;
	
	// Base for 5 minutes.
	public static final long FIVE_MINS_BASE = 300000;
	
	// Base for one week.
	public static final long WEEK_BASE = 604800000;
	
	/**
	 * Indexes for the zoom levels day, half day, hour and five minutes.
	 */
	public static final int INDEX_DAY = 0;
	public static final int INDEX_HALF_DAY = 1;
	public static final int INDEX_HOUR = 2;
	public static final int INDEX_5MINS = 3;
	
	// Format settings for time tag of date.
	public static final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("M/dd HH:mm", Locale.getDefault());
}
