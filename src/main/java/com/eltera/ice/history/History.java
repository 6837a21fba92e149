/*
 * Builds, draws and handles taps on a scrolling history timebar for one camera at four zoom
 * levels: DAY, HALFDAY, HOUR and 5MINS. init starts a DrawingFirstThread that queries clips and
 * events for a four-hour first view and shows it. In parallel, loader threads fetch a week of
 * clips and events and keep the events in an EventItemDAO table, and LoadAlertListThread then
 * turns that data into per-level label, clip and event-marker lists stored in slots of shared
 * lists. Views are changed on the constructing thread through Handlers; TimelineView paints the
 * slot chosen by indexOfAlertList and records each pixel column's colour, so a tap maps back to a
 * clip or event that is played through CameraStatusDataProcess.getLinkAndPlay. Zoom steps, range
 * moves and a polling pointer thread recompute windows, scale and lists, and because much of this
 * state is static, the static methods drive the threads of the most recently constructed instance.
 */
package com.eltera.ice.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.eltera.ice.R;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.dataprocess.CameraStatusDataProcess;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.playback360.player.PlayerCenter;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Level strings must be assigned only as the literals "DAY", "HALFDAY", "HOUR" and "5MINS". Most
 * branches compare them with ==, which matches interned literals by reference, while refreshAdd
 * and refreshMinus use equalsIgnoreCase instead.
 */
@SuppressWarnings("deprecation")
public class History {
    public static final String TAG = "TimeBar-HistoryLog";

    private ICEManager mManager;
    private RelativeLayout mTimebarForScrollView;
    private RelativeLayout mTimelinePointer;
    private PlayerCenter mPlayerCenter;
    private HorizontalScrollView mTimebarHorizontalScrollView;
    private CurrentPointerHandler currentPointerHandler;
    /**
     * These Handlers are built in init without a Looper argument, so they post to the thread that
     * constructs History; the worker threads send messages to them so that view changes happen
     * there.
     */
    private TimebarHandler timebarHandler;
    private TimebarHandlerForFirstView timebarHandlerForFirstView;
    private ToastHandler toastHandler;
    
    private TimelinePointerView mTimelinePointerView;
    private TimelineViewForFirstView mTimeViewForFirstView;
    private EventItemDAO mEventItemDAO;
    /**
     * Static and overwritten by each constructor; ToastHandler reads it, so debug toasts use the
     * most recent instance's context.
     */
    private static Context mContext;
    /**
     * Gives access to LAST_QUERY_TIME in the HISTORY_DATA preferences; eventDBProcessing writes it
     * and init reads it to choose between a full week query and an incremental one.
     */
    private static SharedPreferences mSharedPreferences = null;
    
    /**
     * Days in the week window: the DAY timebar is TIMELINE_CONST timebar widths long, HALFDAY
     * twice that, and the color array is sized from it.
     */
    private int TIMELINE_CONST = 7;
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000, which still fits in int arithmetic before widening to
     * long; it is the span of the DAY and HALFDAY levels and the age limit for stored events.
     */
    private static long TIMELINE_BASE  = 7 * 24 * 60 * 60 * 1000; //one week(ms)
    /**
     * Passed as the range argument of both week-wide server queries in queryClipsList and
     * queryEventList.
     */
    private String EVENT_RANGE = "WEEK";
    /**
     * Visible timebar width in pixels, the screen width less both paddings; every level length is
     * a whole multiple of it.
     */
    private static int timebarWidth;
    /**
     * Set per level by setTimeSize and used as the view width, the live pointer's right edge and
     * the upper bound in saveTimebarColor.
     */
    private int timebarL; // whole timebar length, unit: pixel
    private int borderWidth_L;
    private int borderWidth_R;
    private int timebarH; // timebar relativelayout of Height, unit: pixel	
    private int borderWidth_diff;
    private int screenW; // devices width

    /**
     * Copies of the device_list entries from the week query; getStartList and
     * buildStartAndEndTimeList read the clips from here, not from mJSON_Video.
     */
    private ArrayList<JSONObject> mJSONArray_Video;
    /**
     * Static, so it outlives an instance; init resets it so a new instance queries again, and the
     * loader, getStartList and buildStartAndEndTimeList treat null as no data.
     */
    private static ElteraJson mJSON_Video; // store all video recording json value
    private static ElteraJson mJSON_Event; // store all event json value
    
    /**
     * Not reset by init, so a response still held from an earlier instance is reused by the
     * first-view queries until release clears it.
     */
    private static ElteraJson mJSON_Video_ForFirstView; // store first view video recording json value
    private static ElteraJson mJSON_Event_ForFirstView; // store first view event json value
    
    private ArrayList<String> eventList; // store all event list
    /**
     * One inner list per level slot, parallel to the matching alert slot, so the k-th marker's
     * time string sits at index k; checkMappingZone depends on that pairing.
     */
    private ArrayList<ArrayList<String>> eventList_forPlayer; // store all event list for Player
    private ArrayList<String> eventListForFirstView; // store all event list
    private ArrayList<String> eventListForFirstView_forPlayer; // store all event list for Player
    /**
     * Holds only the clips of the level most recently passed to getStartList; getAlertList and
     * checkMappingZone read whatever that call left.
     */
    private ArrayList<ArrayList<String>> clipList; // store all clips start time and end time, [clip][start/end time]
    private ArrayList<ArrayList<String>> clipListForFirstView; // store all clips start time and end time, [clip][start/end time]
    
    private ArrayList<Float> alertForFirstView;
    private ArrayList<Float> startForFirstView;
    private ArrayList<Float> diffForFirstView;
    
    private ArrayList<EventItem> mEventItemList;
    /**
     * Outer lists are indexed by level slot. HOUR and 5MINS are inserted at INDEX_HOUR and
     * INDEX_5MINS while DAY and HALFDAY are appended, so the slot layout depends on the order
     * LoadAlertListThread builds them. Inner values are pixel x offsets.
     */
    private ArrayList<ArrayList<Float>> alert; // alert: red square
    private ArrayList<ArrayList<Float>> start; // start: clip, diff: clip width
    private ArrayList<ArrayList<Float>> diff;
    private ArrayList<ArrayList<String>> mPeriodList; // list of different time period timebar(daily, half-daily, hourly, 5-mins)
    private ArrayList<ArrayList<Long>> mPeriodListValues; // the values of date time
    private ArrayList<String> mPeriodListForFirstView; // time tags of the first timebar view
    private ArrayList<Long> mPeriodListForFirstViewValues; // the values of date time
    
    private ArrayList<Double> clipStartTimeList;
    private ArrayList<Double> clipEndTimeList;    
    
    /**
     * Start of the incremental event query; queryEventList uses it as the start time when
     * isQueryWeek is false.
     */
    private static long lastQueryTimeForWeek;
    /**
     * Set to the current time in init; the week window runs from it minus TIMELINE_BASE up to it.
     */
    private static long queryTimeForWeek; // timebar Bottom time
    /**
     * End of the four-hour first view; init may move it back to two hours after the playback
     * timestamp.
     */
    private static long queryTimeForDay;
    
    private static String currentPeriodType; // current Period Timebar type
    /**
     * Span of the current level in ms, set through setBase; getAlertList derives its fallback
     * event partition from it.
     */
    private static long currentPeriodTimeBase; // current Period Timebar time base
    private static long currentQueryTimeBase;
    public static long lastPeriodTimeBase; // last Period Timebar time base
    /**
     * Slot of mPeriodList, start, diff, alert and eventList_forPlayer that TimelineView draws and
     * checkMappingZone reads; setBase changes it together with currentPeriodType.
     */
    private static int indexOfAlertList;
    /**
     * Both refreshAdd and refreshMinus set it to true. TimelineViewThread resizes the timebar
     * while it is true and TimelinePointerView clears it after scrolling to the pointer, so in
     * practice it marks a pending zoom.
     */
    private static boolean addOrMinusTime; // true: add time, false: minus time
    private static boolean isAddMost; // check user add time to most
    private static boolean isMinusLeast; // check user minus time to least
    private static boolean isFiveMinsToOneHour; // check 5mins change to one hour
    private static boolean isOneHourToOther; // check one hour change to other
    /**
     * Set by playNextClip; TimelineViewThread then advances the next-clip search and
     * TimelinePointerView scrolls to the pointer and clears it.
     */
    private static boolean isPlayNextClip; // play next clip
    public static boolean isFinalClip; // check this is the last clip for playing
    public static boolean isNextClipRun;
    private static boolean isDebugMode; // check is debug mode for showing the query loading time
    /**
     * Start of the clip after the playing one, found by findNextClipTimeStamp; it stays null until
     * one is found, and playNextClip closes the player while it is null.
     */
    private static Double nextClipStartTimeStamp;
    
    private int eventThick;
    private int textSize;
    /**
     * One colour entry per pixel column, filled by saveTimebarColor during onDraw; taps read
     * color[x] to tell a clip, an event or empty space apart.
     */
    private static int[] color; // Timeline show color, for time position mapping

    /**
     * Milliseconds per pixel for the shown level: pixel = (time - window start) / currentScale,
     * and the tap handlers reverse it with start + currentScale * x.
     */
    private float currentScale;
    private long currentTime;
    private long currentPointerTime;
    private long timebarMidTime; // current whole Timebar mid time
    private long timebarMidTimeForOneHour; // current one hour Timebar mid time
    /**
     * Four-hour window shared by the 5MINS level and the first view, maintained by
     * setTimebarStartAndEndTimeForFiveMins and setTimebarStartAndEndTimeForFirstView.
     */
    private long timebarStartTime; // current Timebar start value in 5-mins time
    private long timebarEndTime; // current Timebar end value in 5-mins time
    private long timebarStartTimeForOneHour; // current Timebar start value in one hour time
    private long timebarEndTimeForOneHour; // current Timebar end value in one hour time
    
    private long timeTagOffsetForFirstView; // as name: timeTagOffset for First Time TimelineView
    /**
     * Pixel offset of each level's first label, kept parallel to the slots of mPeriodList.
     */
    private ArrayList<Long> timeTagOffset; // as name: timeTagOffset for each TimelineView(Week, Day, Hour, 5mins)
    /**
     * Player position in ms at the last pointer refresh; setting it to 0 makes
     * CurrentPointerThread refresh as soon as playback reaches its threshold.
     */
    private int lastPointerTime; // for updating timeline current pointer
    private long loadingTime; // duration of query event or drawing event
    
    /**
     * Set by the next and last range methods so that onDraw scrolls the new window to its old
     * boundary once and then clears it.
     */
    private boolean nextOrLastTimeRange; // check whether is next or last time range
    /**
     * Recomputed by each window setter and by CurrentPointerThread; TimebarHandler uses it to
     * leave the pointer out for HOUR and 5MINS when the playback time lies outside the window.
     */
    private boolean isTimePointerInTimeRange; // check whether current pointer time is in Timebar time range
    
    private static CurrentPointerThread currentPointerThread;
    private static TimelineViewThread timelineViewThread;
    private static LoadVideoThread loadVideoThread;
    private static LoadEventThread loadEventThread;
    private static DrawingFirstThread drawingFirstThread;
    private static LoadAlertListThread loadAlertListThread;
    
    public TimelineView mTimeView;
    
    /**
     * Set on a tap; while true, TimelinePointerView places the pointer at
     * DataProcess.msecTimeStamp without adding the player position.
     */
    private boolean isClickEventOrClip; // check user click Event or clip in the Timebar, for add pointer on the Timebar
    public boolean isNextTimeZoneForCurrentPointer;
    private boolean isHeadOfWeek; // check timebar start time is the head of the week
    private boolean isBottomOfWeek; // check timebar end time is the bottom of the week
    private boolean isHeadOfWeekForOneHour; // check timebar start time is the head of the week for One Hour
    private boolean isBottomOfWeekForOneHour; // check timebar end time is the bottom of the week for One Hour
    public boolean isTimebarLoadingFinished; // check timebar loading whether is finished
    public boolean isFirstTimeView; // check this is the first time to view this fragment
    /**
     * Set in the stopThread methods of DrawingFirstThread and LoadAlertListThread on their worker
     * threads; volatile makes the change visible to other threads.
     */
    public volatile boolean drawingFirstViewFinished; // check this first timebar view is finished
    public volatile boolean loadAlertListThreadFinish; // after this first timebar view, check the loadAlertListThread whether is finished
    
    /**
     * True when events for the whole week are fetched, false when only events after
     * LAST_QUERY_TIME are fetched and merged into the stored ones.
     */
    private boolean isQueryWeek; // check whether under one week time interval of quering event time

    /**
     * Views and thread objects are created before init because init starts the threads and the
     * threads use those views and fields.
     */
    public History(Context context, RelativeLayout relativelayout, RelativeLayout timelineRelativelayout, HorizontalScrollView scrollView, PlayerCenter playerCornter) {
        mContext = context;
        mTimebarForScrollView = relativelayout;
        mTimelinePointer = timelineRelativelayout;        
        mTimebarHorizontalScrollView = scrollView;
        mPlayerCenter = playerCornter;
        
        mEventItemDAO = new EventItemDAO(mContext);
        mManager = new ICEManager(mContext);
        
        mTimeView = new TimelineView(mContext);
        mTimeViewForFirstView = new TimelineViewForFirstView(mContext);
        mTimelinePointerView = new TimelinePointerView(mContext);
        
        // Threads are stored in static fields, so the static refreshAdd, refreshMinus and
        // playNextClip act on the latest instance's TimelineViewThread.
        timelineViewThread = new TimelineViewThread();
        loadVideoThread = new LoadVideoThread();
        loadEventThread = new LoadEventThread();
        currentPointerThread = new CurrentPointerThread();
        loadAlertListThread = new LoadAlertListThread();
        drawingFirstThread = new DrawingFirstThread();
        init();
    }
    
    /**
     * Order matters: sizes, windows and scale are set before any thread starts, because
     * DrawingFirstThread reads timebarWidth, currentScale and queryTimeForDay as soon as it runs.
     */
    private void init() {
    	
    	// Clears week responses left by an earlier instance, since these fields are static, so the
    	// loader threads query the server again.
    	if( mJSON_Video != null ){
    		mJSON_Video = null;
    	}
    	
    	if( mJSON_Event != null ){
    		mJSON_Event = null;
    	}
    	
        clipList = new ArrayList<ArrayList<String>>();
        eventList = new ArrayList<String>();
        eventList_forPlayer = new ArrayList<ArrayList<String>>();
        clipStartTimeList = new ArrayList<Double>();
        clipEndTimeList = new ArrayList<Double>();
        mEventItemList = new ArrayList<EventItem>();
        mJSONArray_Video = new ArrayList<JSONObject>();
        alert = new ArrayList<ArrayList<Float>>();
        start = new ArrayList<ArrayList<Float>>();
        diff = new ArrayList<ArrayList<Float>>();
        mPeriodList = new ArrayList<ArrayList<String>>();
        mPeriodListValues = new ArrayList<ArrayList<Long>>();
        timeTagOffset = new ArrayList<Long>();
        mPeriodListForFirstView = new ArrayList<String>();
        mPeriodListForFirstViewValues = new ArrayList<Long>();
        clipListForFirstView = new ArrayList<ArrayList<String>>();
        eventListForFirstView = new ArrayList<String>();
        eventListForFirstView_forPlayer = new ArrayList<String>();
        alertForFirstView = new ArrayList<Float>();
        startForFirstView = new ArrayList<Float>();
        diffForFirstView = new ArrayList<Float>();
        // Reset per instance; DrawingFirstThread.stopThread sets it once the first view has been
        // posted.
        drawingFirstViewFinished = false;
        isFirstTimeView = true;
        
        // The Handlers created here bind to the current thread's Looper, so History must be
        // constructed on a thread that has one, normally the UI thread.
        timebarHandlerForFirstView = new TimebarHandlerForFirstView(this);
        
        // Screens at 480 dpi or more get 15 px markers and 30 px text, others 10 px and 20 px.
        if (mContext.getResources().getDisplayMetrics().densityDpi >= 480) {
        	eventThick = 15;
            textSize = 30;
        } else {
        	eventThick = 10;
            textSize = 20;
        }
        timebarHandler = new TimebarHandler(this);
        currentPointerHandler = new CurrentPointerHandler(this);
        toastHandler = new ToastHandler(this);
                
        // px of length
        timebarH = (int) mContext.getResources().getDimension(R.dimen.player_timeline_scrollbar);
        borderWidth_L = (int) mContext.getResources().getDimension(R.dimen.player_timeline_padding_left);
        borderWidth_R = (int) mContext.getResources().getDimension(R.dimen.player_timeline_padding_right);
        borderWidth_diff = TimelineUtility.getScreenWidthDiff(mContext);   
        LogProcess.d(TAG, "[BorderWidth_R]" + borderWidth_R + ", density=" + mContext.getResources().getDisplayMetrics().density);
        
        // The view opens at the 5MINS level, which is slot INDEX_5MINS. This matches
        // indexOfAlertList below.
        currentPeriodType = "5MINS";
        // 300,000 ms; setBase replaces it on every zoom step.
        currentPeriodTimeBase = 5 * 60 * 1000; // fiveMins = 5*60 second
        currentQueryTimeBase = 24 * 60 * 60 * 1000; // one day = 24 hours * 60 minutes * 60 second * 1000 ms
        indexOfAlertList = TimelineConstants.INDEX_5MINS;
        addOrMinusTime = true;
        isAddMost = true;
        isMinusLeast = false;
        isFiveMinsToOneHour = false;
        isOneHourToOther = false;
        isPlayNextClip = false;
        isFinalClip = false;
        isNextClipRun = false;
        isDebugMode = Utility.isDebugModeAvailable(mContext);
        isClickEventOrClip = false;
        isNextTimeZoneForCurrentPointer = false;
        loadAlertListThreadFinish = false;
        // Starts true; TimelineView sets it true again after scrolling to a moved range, and
        // setIsTimebarLoadingFinished lets callers clear it.
        isTimebarLoadingFinished = true;
        nextOrLastTimeRange = false;
        isQueryWeek = false;
        
        
        // current time
        currentTime = TimelineUtility.getCurrentTime();
        // query time from bottom to top for one week
        queryTimeForWeek = currentTime;
        
        // Private preferences kept on the application context, so the stored query time is shared
        // by every History instance.
        mSharedPreferences = mContext.getApplicationContext().getSharedPreferences("HISTORY_DATA", Context.MODE_PRIVATE);
        
        // A full week is queried when the event table is empty or no LAST_QUERY_TIME is stored, as
        // getLong then returns its default 0. Otherwise a stored time two days old gives
        // lastQueryTimeForWeek = that time and isQueryWeek = false, while one nine days old falls
        // back to a week query starting at now minus seven days.
        if( mEventItemDAO.getCount() == 0 || mSharedPreferences.getLong("LAST_QUERY_TIME", 0) == 0 ){
        	lastQueryTimeForWeek = queryTimeForWeek - TIMELINE_BASE;
        	isQueryWeek = true;
        }else{
        	if( (currentTime - mSharedPreferences.getLong("LAST_QUERY_TIME", 0)) < TIMELINE_BASE ) {
        		lastQueryTimeForWeek = mSharedPreferences.getLong("LAST_QUERY_TIME", 0);
        		isQueryWeek = false;
        	}else{
        		lastQueryTimeForWeek = queryTimeForWeek - TIMELINE_BASE;
        		isQueryWeek = true;
        	}
        }
                
        // query time from bottom to top for one day 
        queryTimeForDay = currentTime;        
        
        // When a recording is playing whose time plus two hours is still before now, the first
        // view ends two hours after it so the playback time is centred: msecTimeStamp = now - 10 h
        // gives queryTimeForDay = now - 8 h and a window from now - 12 h to now - 8 h.
        if ((!DataProcess.isLiveVideo) && (DataProcess.msecTimeStamp + (2 * 60 * 60 * 1000) < currentTime)) {
            queryTimeForDay = DataProcess.msecTimeStamp + (2 * 60 * 60 * 1000);
        }
        
        // Seeds the pointer throttle with the current player position, so CurrentPointerThread
        // waits until playback advances by its threshold before its first refresh.
        lastPointerTime = mPlayerCenter.getCurrentPosition();
        // Live video puts the pointer at the current time; a recording puts it at the playback
        // start timestamp.
        if (DataProcess.isLiveVideo) {
        	currentPointerTime = currentTime;
        } else {
        	currentPointerTime = DataProcess.msecTimeStamp;
        }
        screenW = TimelineUtility.getScreenWidth(mContext);
        // For example a 1,080 px screen with 40 px padding on each side gives a 1,000 px timebar.
        timebarWidth = screenW - (borderWidth_L + borderWidth_R);
        LogProcess.d(TAG, "[HOR scrollview width]" + mTimebarForScrollView.getWidth());
        // The first view is the 5MINS level: four hours over 48 timebar widths, 48,000 px for a
        // 1,000 px timebar.
        timebarL = timebarWidth * 48; // DEFAULT: 240 minutes
        // timebarWidth * 7 * 24 * 12 is 2,016 entries per pixel of width, more than the longest
        // level of 48 widths, so every index below timebarL fits.
        color = new int[timebarWidth * TIMELINE_CONST * 24 * 12];
        
        // Scale for 240 minutes (14,400,000 ms) over timebarL; TimelineViewThread recomputes it on
        // every zoom.
        currentScale = TimelineUtility.getScale(timebarL, (240 * 60 * 1000));
        LogProcess.i(TAG, "[init]screenW=" + screenW + ", timebarWidth=" + timebarWidth + ", timebarL=" + timebarL + ", currentScale=" + currentScale);
        // Start Drawing First
        drawingFirstThread.start();
        
        // The two loaders run alongside the first view; LoadAlertListThread polls until both have
        // cleared their isRunning flags before it builds the level lists.
        loadVideoThread.start();
        loadEventThread.start();
        loadAlertListThread.start();
    }
    
    /**
     * Places the four-hour 5MINS window around timebase, clamped to the week. With
     * queryTimeForWeek = T, timebase = T - 1 h gives T - 4 h to T and flags the bottom of the
     * week; a timebase within two hours of T - 7 days gives the first four hours of the week and
     * flags the head; any other timebase gives timebase plus or minus 2 h.
     */
    private void setTimebarStartAndEndTimeForFiveMins(long timebase){
    	// 7,200,000 ms is two hours, half of the window.
    	if ((timebase + 7200000) > queryTimeForWeek) {
    		timebarEndTime = queryTimeForWeek;
    		timebarStartTime = timebarEndTime - (240 * 60 * 1000);
    		 // check the end time is the bottom of Week
    		isBottomOfWeek = true;
        } else if ((timebase - 7200000) < (queryTimeForWeek - TIMELINE_BASE)) {
        	timebarStartTime = queryTimeForWeek - TIMELINE_BASE;
        	timebarEndTime = timebarStartTime + (240 * 60 * 1000);
            // check the start time is the head of Week
        	isHeadOfWeek = true;
        } else {
        	timebarEndTime = timebase + (2 * 60 * 60 * 1000);
        	timebarStartTime = timebase - (2 * 60 * 60 * 1000);            	
        }
    	
    	// Inclusive at both ends; TimebarHandler reads the result when deciding whether to add the
    	// pointer view.
    	if (currentPointerTime >= timebarStartTime && currentPointerTime <= timebarEndTime ) {
        	isTimePointerInTimeRange = true;
        } else {
        	isTimePointerInTimeRange = false;
        }
    }
    
    /**
     * Same clamping for the 24-hour HOUR window using plus or minus 12 h: with queryTimeForWeek =
     * T, timebase = T - 30 h gives T - 42 h to T - 18 h.
     */
    private void setTimebarStartAndEndTimeForOneHour(long timebase){
    	if ((timebase + 12 * 60 * 60 * 1000) > queryTimeForWeek) {
        	timebarEndTimeForOneHour = queryTimeForWeek;
        	timebarStartTimeForOneHour = timebarEndTimeForOneHour - (24 * 60 * 60 * 1000);
        	// check the end time is the bottom of Week
        	isBottomOfWeekForOneHour = true;
        } else if ((timebase - 12 * 60 * 60 * 1000) < (queryTimeForWeek - TIMELINE_BASE)) {
        	timebarStartTimeForOneHour = queryTimeForWeek - TIMELINE_BASE;
        	timebarEndTimeForOneHour = timebarStartTimeForOneHour + (24 * 60 * 60 * 1000);
            // check the start time is the head of Week
            isHeadOfWeekForOneHour = true;
        } else {
        	timebarEndTimeForOneHour = timebase + (12 * 60 * 60 * 1000);
        	timebarStartTimeForOneHour = timebase - (12 * 60 * 60 * 1000);         	              	
        }
    	
    	if ( (currentPointerTime >= timebarStartTimeForOneHour) && (currentPointerTime <= timebarEndTimeForOneHour) ) {
        	isTimePointerInTimeRange = true;
        } else {
        	isTimePointerInTimeRange = false;
        }
    }
    
    /**
     * Positions the first view's four-hour window against queryTimeForDay rather than the week;
     * both clamped branches give queryTimeForDay - 4 h to queryTimeForDay, and a timebase in
     * between gives timebase plus or minus 2 h.
     */
    private void setTimebarStartAndEndTimeForFirstView(long timebase){    	
    	// isLiveToHistory is consumed here: it forces the window to end at queryTimeForDay and is
    	// cleared so later calls use timebase.
    	if( DataProcess.isLiveToHistory ){
    		timebarEndTime = queryTimeForDay;
    		timebarStartTime = timebarEndTime - (240 * 60 * 1000);
    		DataProcess.isLiveToHistory = false;
    	}else{
        	if ((timebase + 7200000) > queryTimeForDay) {
        		timebarEndTime = queryTimeForDay;
        		timebarStartTime = timebarEndTime - (240 * 60 * 1000);
            } else if ((timebase - 7200000) < (queryTimeForDay - (240 * 60 * 1000))) {
            	timebarStartTime = queryTimeForDay  - (240 * 60 * 1000);
            	timebarEndTime = timebarStartTime + (240 * 60 * 1000);
            } else {
            	timebarEndTime = timebase + (2 * 60 * 60 * 1000);
            	timebarStartTime = timebase - (2 * 60 * 60 * 1000);            	
            }
    	}
    	
    	if ( (currentPointerTime >= timebarStartTime) && (currentPointerTime <= timebarEndTime) ) {
        	isTimePointerInTimeRange = true;
        } else {
        	isTimePointerInTimeRange = false;
        }
    	
    	LogProcess.d(TAG, "[setTimebarStartAndEndTimeForFirstView]timebarStartTime=" + TimelineConstants.mSimpleDateFormat.format(timebarStartTime) + ", timebarEndTime=" + TimelineConstants.mSimpleDateFormat.format(timebarEndTime));
    }
    
    /**
     * Changes the current level; type, span, previous span and list slot are set together so
     * drawing reads data that belong to one level.
     */
    private static void setBase(String type, String eventType, long Period, long lastPeriod, int index) {
        currentPeriodType = type;
        currentPeriodTimeBase = Period;
        lastPeriodTimeBase = lastPeriod;
        indexOfAlertList = index;
    }
    
    /**
     * Sets timebarL from the level: DAY 7, HALFDAY 14, HOUR 24 and any other type 48 timebar
     * widths.
     */
    private void setTimeSize() {
        if (currentPeriodType == "DAY") {
        	timebarL = timebarWidth * TIMELINE_CONST;
        }else if(currentPeriodType == "HALFDAY"){
        	timebarL = timebarWidth * TIMELINE_CONST * 2;
        }else if(currentPeriodType == "HOUR"){
        	timebarL = timebarWidth * 24;
        } else {
        	timebarL = timebarWidth * 48;
        }
    }
    
    /**
     * Builds one level's label texts and their times and stores them, with the first label's pixel
     * offset, in that level's slot. DAY and HALFDAY start at the week start, HOUR and 5MINS at
     * their window start, so their window must be set before this call.
     */
    private void setPeriodDisplayTimeProcess(String periodType) {
        long times;
        long timeTagOffsetTemp;
        String[] tString;
        String firstDate;
        int localTimeTagSize = TIMELINE_CONST * 5;
        times = queryTimeForWeek - TIMELINE_BASE;
        
        // DAY keeps this value, 604,800,000 / 35 = 17,280,000 ms or 4.8 h between labels; the
        // other branches recompute it.
        long diff = TIMELINE_BASE / localTimeTagSize;

        if (periodType == "DAY") {
        	localTimeTagSize = TIMELINE_CONST * 5;
        	
        	// Moves the first label forward one second at a time until Utility.isTimeOnMinuite
        	// accepts it; the shift from the start becomes timeTagOffsetTemp.
        	while( !Utility.isTimeOnMinuite(times) ){//make timeline's display time is always the minutes, ex: 10:30, 11:00
        		times += 1000;
        	}
        	timeTagOffsetTemp = times - (queryTimeForWeek - TIMELINE_BASE);
        	
        } else if (periodType == "HALFDAY") {
        	// 70 labels spaced 8,640,000 ms (2.4 h) apart over the week.
        	localTimeTagSize = TIMELINE_CONST * 5 * 2;
            diff = TIMELINE_BASE / localTimeTagSize;
        	
        	while( !Utility.isTimeOnMinuite(times) ){//make timeline's display time is always the minutes, ex: 10:30, 11:00
        		times += 1000;
        	}        	
            timeTagOffsetTemp = times - (queryTimeForWeek - TIMELINE_BASE);
        } else if (periodType == "HOUR") {
        	// Once all four slots exist, the old HOUR slot is removed from all three lists before
        	// a new one is inserted at the same index, keeping the lists at four slots.
        	if (mPeriodList.size() >= 4) {
        	    mPeriodList.remove(TimelineConstants.INDEX_HOUR);
        	    mPeriodListValues.remove(TimelineConstants.INDEX_HOUR);
                timeTagOffset.remove(TimelineConstants.INDEX_HOUR);
            }
        	// 120 labels over 24 hours, 720,000 ms (12 minutes) apart.
        	localTimeTagSize = 24 * 5;
        	times = timebarStartTimeForOneHour;
            diff = (24 * 60 * 60 * 1000) / localTimeTagSize;
        	while( !Utility.isTimeOnMinuite(times) ){//make timeline's display time is always the minutes, ex: 10:30, 11:00
        		times += 1000;
        	}
        	timeTagOffsetTemp = times - timebarStartTimeForOneHour;
        	
        } else { // 5 minutes
        	if (mPeriodList.size() >= 4) {
        		mPeriodList.remove(TimelineConstants.INDEX_5MINS);
        	    mPeriodListValues.remove(TimelineConstants.INDEX_5MINS);
            	timeTagOffset.remove(TimelineConstants.INDEX_5MINS);
            }
        	// 240 labels over four hours, 60,000 ms apart.
        	localTimeTagSize = 24 * 10;
        	times = timebarStartTime;
            diff = (240 * 60 * 1000) / localTimeTagSize;
        	while( !Utility.isTimeOnMinuite(times) ){//make timeline's display time is always the minutes, ex: 10:30, 11:00
        		times += 1000;
        	}
        	timeTagOffsetTemp = times - timebarStartTime;
        }
        // The shared formatter is set to the camera's zone on each call, so the labels show the
        // camera's local time.
        TimelineConstants.mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone(Utility.getCityGMT(DataProcess.cameraTimezone)));
        // Generate date String
        tString = TimelineConstants.mSimpleDateFormat.format(times).split(" ");
        firstDate = tString[0];
        String format;
        ArrayList<String> temp_array = new ArrayList<String>();
        temp_array.clear();
        ArrayList<Long> temp_array_values = new ArrayList<Long>();
        temp_array_values.clear();
        for (int i = 0; i < localTimeTagSize; i++) {
        	format = TimelineConstants.mSimpleDateFormat.format(times);
            tString = format.split(" ");
            // A label shows only the second space-separated token unless it is the first label,
            // the first token differs from the last full label, or it is the middle label of an
            // HOUR or 5MINS level; with 240 labels the middle one is index 120.
            if (i > 0 && firstDate.compareTo(tString[0]) == 0 && ((i != (localTimeTagSize / 2)) || ((periodType == "DAY") || (periodType == "HALFDAY")))) {
                temp_array.add(tString[1]);
            } else {
                firstDate = tString[0];
                temp_array.add(format);
            }
            
            // Label times are kept beside the texts so onDraw can place each label by its time.
            temp_array_values.add(times);
            times += diff;
        }

        if (periodType == "5MINS") {
            LogProcess.d(TAG, "EVENT_5MINS timeTagOffsetTemp: " + timeTagOffsetTemp);
            LogProcess.d(TAG, "EVENT_5MINS scale:" + TimelineUtility.getScale(48 * timebarWidth, 240 * 60 * 1000));
            // The offset is turned from ms into px with the 5MINS scale: a 30,000 ms shift at 300
            // ms per px gives 100 px.
            timeTagOffset.add(TimelineConstants.INDEX_5MINS, (long) (timeTagOffsetTemp / TimelineUtility.getScale(48 * timebarWidth, 240 * 60 * 1000)));
            mPeriodList.add(TimelineConstants.INDEX_5MINS, temp_array);
            mPeriodListValues.add(TimelineConstants.INDEX_5MINS, temp_array_values);
        } else if (periodType == "HOUR") {
        	LogProcess.d(TAG, "EVENT_HOUR timeTagOffsetTemp: " + timeTagOffsetTemp);
        	LogProcess.d(TAG, "EVENT_HOUR scale:" + TimelineUtility.getScale(24 * timebarWidth, 24 * 60 * 60 * 1000));
        	timeTagOffset.add(TimelineConstants.INDEX_HOUR, (long) (timeTagOffsetTemp / TimelineUtility.getScale(24 * timebarWidth, 24 * 60 * 60 * 1000)));
        	mPeriodList.add(TimelineConstants.INDEX_HOUR, temp_array);
        	mPeriodListValues.add(TimelineConstants.INDEX_HOUR, temp_array_values);
        } else if (periodType == "HALFDAY") {
        	LogProcess.d(TAG, "EVENT_HALF_DAY timeTagOffsetTemp: " + timeTagOffsetTemp);
        	LogProcess.d(TAG, "EVENT_HALF_DAY scale:" + TimelineUtility.getScale(timebarWidth * TIMELINE_CONST * 2, TIMELINE_BASE));
        	// DAY and HALFDAY are appended, so their slot depends on the order in which
        	// LoadAlertListThread builds the levels.
        	timeTagOffset.add((long) ((float) timeTagOffsetTemp / (long) TimelineUtility.getScale(timebarWidth * TIMELINE_CONST * 2, TIMELINE_BASE)));
        	mPeriodList.add(temp_array);
        	mPeriodListValues.add(temp_array_values);
        } else {
        	timeTagOffset.add((long) ((float) timeTagOffsetTemp / (long) TimelineUtility.getScale(timebarWidth * TIMELINE_CONST, TIMELINE_BASE)));
            mPeriodList.add(temp_array);
            mPeriodListValues.add(temp_array_values);
        }
    }
    
    /**
     * Fills the first view's labels: 240 labels 60,000 ms apart from timebarStartTime, with the
     * first moved onto a whole minute. It appends without clearing, and DrawingFirstThread calls
     * it once.
     */
    private void setPeriodDisplayTimeProcessForFirstView() {
        long times;
        String[] tString;
        String firstDate;
        String format;
        
        int localTimeTagSize = 24 * 10;
        times = timebarStartTime;        
        long diff = (240 * 60 * 1000) / localTimeTagSize;
        
        LogProcess.d(TAG, "[setPeriodDisplayTimeProcessForFirstView]localTimeTagSize=" + localTimeTagSize + ", times=" + times + ", diff=" + diff);
        while( !Utility.isTimeOnMinuite(times) ){//make timeline's display time is always the minutes, ex: 10:30, 11:00
    		times += 1000;
    	}
        
        timeTagOffsetForFirstView = times - timebarStartTime;        
        LogProcess.d(TAG, "[setPeriodDisplayTimeProcessForFirstView]timeTagOffsetForFirstView=" + timeTagOffsetForFirstView);
        
        // Converts the shift into pixels with currentScale, which init set for the four-hour 5MINS
        // span.
        timeTagOffsetForFirstView = (long) (timeTagOffsetForFirstView / currentScale);
        LogProcess.d(TAG, "[setPeriodDisplayTimeProcessForFirstView]timeTagOffsetForFirstView=" + timeTagOffsetForFirstView);
        
        TimelineConstants.mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone(Utility.getCityGMT(DataProcess.cameraTimezone)));
        // Generate date String
        tString = TimelineConstants.mSimpleDateFormat.format(times).split(" ");
        firstDate = tString[0];
        
        for (int i = 0; i < localTimeTagSize; i++) {
        	format = TimelineConstants.mSimpleDateFormat.format(times);
        	LogProcess.d(TAG, "[setPeriodDisplayTimeProcessForFirstView]" + format);
            tString = format.split(" ");
            
            // Same rule as the level labels: full text for the first label, for the middle one at
            // index 120 and whenever the first token changes.
            if ((i > 0) && (i != (localTimeTagSize / 2)) && (firstDate.compareTo(tString[0]) == 0)) {
            	mPeriodListForFirstView.add(tString[1]);
            } else {
                firstDate = tString[0];
                mPeriodListForFirstView.add(format);
            }
            
            mPeriodListForFirstViewValues.add(times);
            times += diff;
        }
    }
    
    /**
     * Fetches a week of recordings ending at queryTimeForWeek and copies each device_list entry
     * into mJSONArray_Video, which later code reads instead of the JSON.
     */
    private void queryClipsList() {
        // remove current clip list if there is the clip string information
        if (clipList != null) {
            clipList.clear();
        }
        
        // Queries only when no response is held.
        if( mJSON_Video == null ){
        	LogProcess.d(TAG, "----------- querying Video ----------");
        	mJSON_Video = mManager.getVideoRecordingListByRange(mManager.getToken(), DataProcess.cameraId, String.valueOf(queryTimeForWeek), EVENT_RANGE, false);
        	LogProcess.d(TAG, "----------- querying Video End ----------");
        }

        if (mJSON_Video != null && mJSON_Video.getJsonObj() instanceof JSONObject) {
                // confirm this is json object format
            try {
                JSONArray array = ((JSONObject) mJSON_Video.getJsonObj())
                        .getJSONArray("device_list");
                JSONObject jsonObject = null;

                if (mJSONArray_Video != null) {
                    for (int i = 0; i < array.length(); i++) {
                        jsonObject = array.getJSONObject(i);
                        mJSONArray_Video.add(jsonObject);
                    }
                }

                // After copying, each element of the parsed array is replaced by JSONObject.NULL
                // and one more NULL is appended, so the response no longer holds the clip objects;
                // mJSON_Video stays non-null and acts as the loaded marker for getStartList and
                // buildStartAndEndTimeList.
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        array.put(i, JSONObject.NULL);
                    }
                    array.put(JSONObject.NULL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
                
        } else {
            LogProcess.e(TAG, "Video recording list: Blacloud JSON no response!!");
        }
    }
    
    /**
     * Fetches events into mJSON_Event only when none are held; parsing and storage happen in
     * eventDBProcessing, which LoadEventThread calls right after.
     */
    private void queryEventList() {
        if (eventList != null) {
            eventList.clear();
        }
        
        if (eventList_forPlayer != null) {
            eventList_forPlayer.clear();
        }
        
        if( mJSON_Event == null ){
        	LogProcess.d(TAG, "----------- querying Event ----------");
        	
        	long beforeTime = System.currentTimeMillis();
        	
        	// Either a week query by range ending at queryTimeForWeek, or an incremental one from
        	// lastQueryTimeForWeek to queryTimeForWeek.
        	if( isQueryWeek ) {
        		mJSON_Event = mManager.getEventListByRange(mManager.getToken(), DataProcess.cameraId, EVENT_RANGE, String.valueOf(queryTimeForWeek), false);
        	}else{
        		mJSON_Event = mManager.getEventListByStart(mManager.getToken(), DataProcess.cameraId, String.valueOf(lastQueryTimeForWeek), String.valueOf(queryTimeForWeek), false);
        	}
        	
        	long afterTime = System.currentTimeMillis();
            // Round-trip time in ms, shown by ToastHandler message 2 in debug mode.
            loadingTime = afterTime - beforeTime;
            if (isDebugMode) {
                toastHandler.sendEmptyMessage(2);        
            }
        	
        	LogProcess.d(TAG, "----------- querying Event End ----------");
        }
    	
    }
    
    /**
     * Merges the fetched events into the EventItemDAO table, deletes stored events older than the
     * week window, records the query time on success and reloads mEventItemList for getAlertList.
     */
    private void eventDBProcessing(){
    	LogProcess.d(TAG, "----------- Event Database Processing ----------");
    	boolean querySucceeded = false;
    	
    	if (mJSON_Event != null && mJSON_Event.getJsonObj() instanceof JSONObject) {
    		// confirm this is json object format
    		try {
    			JSONArray array = ((JSONObject) mJSON_Event.getJsonObj()).getJSONArray("event_list");
        		JSONObject jsonObject = null;
        		
    			// Week results are inserted from first to last, incremental ones from last to
    			// first; the loop index i is passed into each EventItem as it stands.
    			if ( isQueryWeek ) {
	                for (int i = 0; i < array.length(); i++) {
	                	jsonObject = array.getJSONObject(i);
	                	EventItem mEventItem = new EventItem(i, jsonObject.getString("time"));
	                	mEventItemDAO.insert(mEventItem);
	                }
                }else{
                	for(int i = array.length()-1; i >= 0; i--){
                		jsonObject = array.getJSONObject(i);
	                	EventItem mEventItem = new EventItem(i, jsonObject.getString("time"));
	                	mEventItemDAO.insert(mEventItem);
                	}
                }
                // Reached only when every element parsed and was inserted, so a failure part-way
                // does not advance LAST_QUERY_TIME.
                querySucceeded = true;
    			if (array != null) {
	                for (int i = 0; i < array.length(); i++) {
	                	array.put(i, JSONObject.NULL);
	                }
	                array.put(JSONObject.NULL);
	            }
    		} catch (Exception e) {
        		e.printStackTrace();
            }
    		
    	} else {
    		LogProcess.e(TAG, "Event list: Blacloud JSON no response!!");
    	}
    	
    	mEventItemList.clear();
        // Reloaded so the pruning below sees old and newly inserted events together.
        mEventItemList = mEventItemDAO.getAll();

        // delete the stored events older than one week
        if (mEventItemList.size() > 0) {
            // getAll() gives the oldest first, so the loop deletes from the front and stops at the
            // first entry inside the week.
            int i = 0;
            // With week start W = queryTimeForWeek - 604,800,000, stored events at W - 2 days, W -
            // 1 h and W + 3 h delete the first two and stop at the third; the loop never looks
            // past the first event inside the week.
            EventItem mEventItemTemp = mEventItemList.get(i);
            while (Long.valueOf(mEventItemTemp.getStartTime()) < queryTimeForWeek - TIMELINE_BASE) {
            	mEventItemDAO.delete(mEventItemTemp.getId());
            	i++;
            	if (i >= mEventItemList.size()) {
            		break;
            	}
            	mEventItemTemp = mEventItemList.get(i);
            }
        }
        
    	/*
         * save the next search's last search time for one week range
         */
        if (querySucceeded) {
        	// apply() writes in the background; the next init reads this value to choose an
        	// incremental query.
        	mSharedPreferences.edit().putLong("LAST_QUERY_TIME", queryTimeForWeek).apply();
        }
    	
        mEventItemList.clear();
        // Reloaded again so mEventItemList no longer contains the deleted rows.
        mEventItemList = mEventItemDAO.getAll();
    	
    	LogProcess.d(TAG, "----------- Event Database Processing End ----------");
    }
    
    /**
     * Fetches recordings for the four hours ending at queryTimeForDay and turns them into
     * first-view pixel positions in startForFirstView and diffForFirstView.
     */
    private void queryClipsListForFirstView() {
        // remove current clip list if there is the clip string information
        if (clipList != null) {
            clipList.clear();
        }
        
        if( mJSON_Video_ForFirstView == null ){
        	LogProcess.d(TAG, "----------- querying Video ForFirstView ----------");        	
        	mJSON_Video_ForFirstView = mManager.getVideoRecordingListByStart(mManager.getToken(), DataProcess.cameraId, String.valueOf(queryTimeForDay-(240 * 60 * 1000)), String.valueOf(queryTimeForDay), false);
        	LogProcess.d(TAG, "----------- querying Video ForFirstView End ----------"); 
        }

        if (mJSON_Video_ForFirstView != null && mJSON_Video_ForFirstView.getJsonObj() instanceof JSONObject) {
        	// confirm this is json object format
        	try {
        		JSONArray array = ((JSONObject) mJSON_Video_ForFirstView.getJsonObj()).getJSONArray("device_list");
        		JSONObject jsonObject = null;
        		
        		// j is the index of the row just added; it equals i because each element gets a
        		// row.
        		int j = 0;
        		if ( clipListForFirstView != null ) {
        			for (int i = 0; i < array.length(); i++) {
        				jsonObject = array.getJSONObject(i);
        				
        				clipListForFirstView.add(new ArrayList<String>());
        				clipListForFirstView.get(j).add(0, jsonObject.getString("start_time"));
        				clipListForFirstView.get(j).add(1, jsonObject.getString("end_time"));
        				j++;
        			}
        		}
        		
        		if (array != null) {
    	            for (int i = 0; i < array.length(); i++) {
    	            	array.put(i, JSONObject.NULL);
    	            }
    	            array.put(JSONObject.NULL);
    	        }
        	} catch (Exception e) {
        		e.printStackTrace();
            }
        	
        } else {
            LogProcess.e(TAG, "Video recording list: Blacloud JSON no response!!");
        }
        
        // Scale for 240 minutes over 48 timebar widths, the same as the 5MINS level.
        Float localScale = TimelineUtility.getScale((48 * timebarWidth), (240 * 60 * 1000));
        
        if ( clipListForFirstView != null ) {
        	for (int j = 0; j < clipListForFirstView.size(); j++) {
        		// Offset from W = queryTimeForDay - 4 h, the first-view window start; it is
        		// negative for clips that began before W.
        		long startValue = Long.valueOf(clipListForFirstView.get(j).get(0)) - (queryTimeForDay-(240 * 60 * 1000));
        		long diffValue;
        		
        		/*
        		 * Calculate the start time and diff for three situations.
        		 */
        		if( (Long.valueOf(clipListForFirstView.get(j).get(0)) >= queryTimeForDay - (240 * 60 * 1000)) && (Long.valueOf(clipListForFirstView.get(j).get(1)) < queryTimeForDay - (240 * 60 * 1000)) ){
        			// A clip that starts inside the window keeps its full length.
        			diffValue = Math.abs(Long.valueOf(clipListForFirstView.get(j).get(1)) - Long.valueOf(clipListForFirstView.get(j).get(0)));
        		}else if( (Long.valueOf(clipListForFirstView.get(j).get(0)) < queryTimeForDay - (240 * 60 * 1000)) && (Long.valueOf(clipListForFirstView.get(j).get(1)) > queryTimeForDay - (240 * 60 * 1000)) ) {
        			// A clip that straddles W is measured from W: with W = 10:00, a clip
        			// 09:50-10:05 gets startValue clamped to 0 and diffValue 300,000 ms.
        			diffValue = Math.abs(Long.valueOf(clipListForFirstView.get(j).get(1)) - (queryTimeForDay-(240 * 60 * 1000)));
        		}else{
        			diffValue = Math.abs(Long.valueOf(clipListForFirstView.get(j).get(1)) - Long.valueOf(clipListForFirstView.get(j).get(0)));
        		}
                
        		if (startValue <= 0) {
                	startValue = 0;
                }
        		
        		// Clips that end before W are left out; clips that start inside the window are
        		// kept at full length even if they run past its end.
        		if ( (Long.valueOf(clipListForFirstView.get(j).get(0)) >= queryTimeForDay - (240 * 60 * 1000)) || (Long.valueOf(clipListForFirstView.get(j).get(1)) >= queryTimeForDay - (240 * 60 * 1000)) ) {
                	startForFirstView.add(startValue / localScale);
                    diffForFirstView.add(diffValue / localScale);
                }
        	}	
        }
    }
    
    /**
     * Fetches events for the first-view window, keeps those between timebarStartTime and
     * timebarEndTime inclusive, and turns their times into pixel offsets in alertForFirstView.
     */
    private void queryEventListForFirstView() {
        if( mJSON_Event_ForFirstView == null ){
        	LogProcess.d(TAG, "----------- querying Event ForFirstView----------");
        	
        	long beforeTime = System.currentTimeMillis(); 
        	
        	mJSON_Event_ForFirstView = mManager.getEventListByStart(mManager.getToken(), DataProcess.cameraId, String.valueOf(queryTimeForDay - (240 * 60 * 1000)), String.valueOf(queryTimeForDay), false);
        	
        	long afterTime = System.currentTimeMillis();
            loadingTime = afterTime - beforeTime;
            if (isDebugMode) {
                // Message 0 shows the first-view query time in debug mode.
                toastHandler.sendEmptyMessage(0);        
            }
        	
        	LogProcess.d(TAG, "----------- querying Event ForFirstView End ----------");
        }
    	
    	if (mJSON_Event_ForFirstView != null && mJSON_Event_ForFirstView.getJsonObj() instanceof JSONObject) {
        	// confirm this is json object format
        	try {
        		JSONArray array = ((JSONObject) mJSON_Event_ForFirstView.getJsonObj()).getJSONArray("event_list");
        		JSONObject jsonObject = null;
        		long startTime;
        		
        		LogProcess.d(TAG, "array.length(): " + array.length());
        		
                // Walks the response from last to first, so the kept events are in the reverse of
                // the response's order.
                for (int i = array.length() - 1; i >= 0; i--) {
                	jsonObject = array.getJSONObject(i);
                	startTime = Long.valueOf(jsonObject.getString("time"));
                	
            		if ( (startTime >= timebarStartTime) && (startTime <= timebarEndTime)){
                		eventListForFirstView.add(jsonObject.getString("time"));
                		eventListForFirstView_forPlayer.add(jsonObject.getString("time"));
                	}
                }
                
                LogProcess.d(TAG, "eventListForFirstView.size(): " + eventListForFirstView.size());
                
    			if (array != null) {
	                for (int i = 0; i < array.length(); i++) {
	                	array.put(i, JSONObject.NULL);
	                }
	                array.put(JSONObject.NULL);
	            }
        	} catch (Exception e) {
        		e.printStackTrace();
            }
        	
        } else {
            LogProcess.e(TAG, "Event list: Blacloud JSON no response!!");
        }
    	
        Float localScale = TimelineUtility.getScale((48 * timebarWidth), (240 * 60 * 1000));
        if (eventListForFirstView != null) {
            for (int j = 0; j < eventListForFirstView.size(); j++) {
                // Measured from queryTimeForDay - 4 h; an event 90 minutes after that start lands
                // at 5,400,000 ms divided by the scale.
                long eventAlertValue = Long.valueOf(eventListForFirstView.get(j)) - (queryTimeForDay-(240 * 60 * 1000));
                alertForFirstView.add(eventAlertValue / localScale);
            }
            LogProcess.d(TAG, "alertForFirstView.size(): " + alertForFirstView.size());
        }
    }
    
    /**
     * Builds clip rectangles for one level. The parameter shadows the static currentPeriodType, so
     * any level can be rebuilt while another is shown. It refills clipList, then stores pixel
     * start offsets and widths in that level's slot of start and diff.
     */
    private void getStartList(String currentPeriodType) {
    	LogProcess.d(TAG, "getStartList");
        // Default scale over the whole week; each of the four known types replaces it below.
        Float localScale = TimelineUtility.getScale(timebarL, TIMELINE_BASE);
        long localTimebarStartTime = timebarStartTime;
        long localTimebarEndTime = timebarEndTime;
        
        clipList.clear();
        
        if (currentPeriodType == "DAY") {
        	LogProcess.d(TAG, "getStartList EVENT_DAY");
            localScale = TimelineUtility.getScale(timebarWidth * TIMELINE_CONST, TIMELINE_BASE);
        } else if (currentPeriodType == "HALFDAY") {
        	LogProcess.d(TAG, "getStartList EVENT_HALF_DAY");
            localScale = TimelineUtility.getScale(timebarWidth * TIMELINE_CONST * 2, TIMELINE_BASE);
        } else if (currentPeriodType == "HOUR") {
        	LogProcess.d(TAG, "getStartList EVENT_HOUR");
        	// Once all four slots exist, the HOUR slot of start and diff is removed before the new
        	// one is inserted at the same index.
        	if (start.size() >= 4) {
        		start.remove(TimelineConstants.INDEX_HOUR);
            }
            if (diff.size() >= 4) {
                diff.remove(TimelineConstants.INDEX_HOUR);
            }
        	// HOUR uses the 24-hour window, while 5MINS below uses the four-hour one.
        	localTimebarStartTime = timebarStartTimeForOneHour;
        	localTimebarEndTime = timebarEndTimeForOneHour;
            localScale = TimelineUtility.getScale(24 * timebarWidth, (24 * 60 * 60 * 1000));
        } else if (currentPeriodType == "5MINS") {
        	LogProcess.d(TAG, "getStartList EVENT_5MINS");
        	if (start.size() >= 4) {
                start.remove(TimelineConstants.INDEX_5MINS);
            }
            if (diff.size() >= 4) {
                diff.remove(TimelineConstants.INDEX_5MINS);
            }
        	localTimebarStartTime = timebarStartTime;
        	localTimebarEndTime = timebarEndTime;
            localScale = TimelineUtility.getScale(48 * timebarWidth, (240 * 60 * 1000));
        }
        
        // mJSON_Video only acts as a loaded marker here; the clip data come from mJSONArray_Video.
        if (mJSON_Video != null && mJSON_Video.getJsonObj() instanceof JSONObject) {
            // confirm this is json object format
        	try {
        		JSONObject jsonObject = null;
        		int k = 0;
        		
        		// DAY and HALFDAY span the whole week, so every clip is kept as received.
        		if ((currentPeriodType == "DAY") || (currentPeriodType == "HALFDAY")) {
                    for (int j = 0; j < mJSONArray_Video.size(); j++) {
                    	jsonObject = mJSONArray_Video.get(j);
                        clipList.add(new ArrayList<String>());
                        clipList.get(j).add(0, jsonObject.getString("start_time"));
                        clipList.get(j).add(1, jsonObject.getString("end_time"));
                    }
                } else {
                	for (int j = 0; j < mJSONArray_Video.size(); j++) {
                    	// when start time between timebar time range
                    	jsonObject = mJSONArray_Video.get(j);
                    	long startTime = Long.valueOf(jsonObject.getString("start_time"));
                		long endTime = Long.valueOf(jsonObject.getString("end_time"));		
                		
                		// Clips are cut to the window: with a window of 10:00-14:00, 11:00-11:30
                		// stays whole, 13:50-14:20 becomes 13:50-14:00, 09:40-10:10 becomes
                		// 10:00-10:10, 09:00-15:00 becomes 10:00-14:00, and 08:00-09:00 is
                		// dropped.
                		if ((startTime >= localTimebarStartTime) && (endTime <= localTimebarEndTime)) {
                			clipList.add(new ArrayList<String>());
                			clipList.get(k).add(0, jsonObject.getString("start_time"));
                            clipList.get(k).add(1, jsonObject.getString("end_time"));
                            k++;
                		} else if ((startTime >= localTimebarStartTime) && (startTime <= localTimebarEndTime) && (endTime >= localTimebarEndTime)) {
                			// start time between timebar time range and end time later than timebar end time
                			clipList.add(new ArrayList<String>());
                			clipList.get(k).add(0, jsonObject.getString("start_time"));
                            clipList.get(k).add(1, String.valueOf(localTimebarEndTime));
                            k++;
                		} else if ((startTime <= localTimebarStartTime) && (endTime <= localTimebarEndTime) && (endTime >= localTimebarStartTime)) {
                			// start time earlier than timebar start time and end time between timebar time range
                			clipList.add(new ArrayList<String>());
                			clipList.get(k).add(0, String.valueOf(localTimebarStartTime));
                            clipList.get(k).add(1, jsonObject.getString("end_time"));
                            k++;
                		} else if ((startTime <= localTimebarStartTime) && (endTime >= localTimebarEndTime)) {
                			// start time earlier than timebar start time and end time later than timebar end time
                			clipList.add(new ArrayList<String>());
                			clipList.get(k).add(0, String.valueOf(localTimebarStartTime));
                            clipList.get(k).add(1, String.valueOf(localTimebarEndTime));
                            k++;
                		}
                    }
                }
        		    		
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        } else {
            LogProcess.e(TAG, "Video recording list: Blacloud JSON no response!!");
        }
        
        // Rebuilding DAY also updates nextClipStartTimeStamp from DataProcess.cameraTimeStamp; a
        // timestamp that does not parse is caught and logged.
        if ((currentPeriodType == "DAY") && (DataProcess.cameraTimeStamp != null) && (DataProcess.cameraTimeStamp != "")) {
        	LogProcess.d(TAG, "findNextClipTimeStamp in queryClipsList");
        	try {
            	LogProcess.d(TAG, "findNextClipTimeStamp in queryClipsList" + DataProcess.cameraTimeStamp);
            	findNextClipTimeStamp(Long.valueOf(DataProcess.cameraTimeStamp));
        	} catch (Exception e) {                				
        		e.printStackTrace();
        	}
        }
        
        ArrayList<Float> temp_start = new ArrayList<Float>();
        ArrayList<Float> temp_diff = new ArrayList<Float>();
        temp_start.clear();
        temp_diff.clear();
        for (int j = 0; j < clipList.size(); j++) {
        	// for day and half day, take clip start time minus weekly start time
        	long startValue;
            if ((currentPeriodType != "DAY") && (currentPeriodType != "HALFDAY")) {
                startValue = Long.valueOf(clipList.get(j).get(0)) - localTimebarStartTime;
            } else {
                // DAY and HALFDAY measure from the week start W; a clip starting 36 h after W sits
                // at 129,600,000 ms divided by the scale.
                startValue = Long.valueOf(clipList.get(j).get(0)) - (queryTimeForWeek - TIMELINE_BASE);
            }
            long diffValue = Math.abs(Long.valueOf(clipList.get(j).get(1)) - Long.valueOf(clipList.get(j).get(0)));
            
            // clip starts before the timebar start
            if (startValue <= 0) {
                // Cut clips already start at the window start, so this catches the remaining
                // negatives, such as DAY clips that began before the week.
                startValue = 0;
            }
            
            if (diffValue <= 0) {
                diffValue = 0;
            }
            
            temp_start.add(startValue / localScale);
            temp_diff.add(diffValue / localScale);
        }
        // HOUR and 5MINS go to their fixed slots; DAY and HALFDAY are appended.
        if (currentPeriodType == "HOUR") {
            start.add(TimelineConstants.INDEX_HOUR, temp_start);
            diff.add(TimelineConstants.INDEX_HOUR, temp_diff);
        } else if(currentPeriodType == "5MINS") {
            start.add(TimelineConstants.INDEX_5MINS, temp_start);
            diff.add(TimelineConstants.INDEX_5MINS, temp_diff);
        } else {
            start.add(temp_start);
            diff.add(temp_diff);
        }
    }

    /**
     * Builds one level's event markers from mEventItemList into eventList, the level's
     * eventList_forPlayer slot and pixel offsets in its alert slot. For levels other than 5MINS it
     * reads clipList, so getStartList for the same level must run first, as LoadAlertListThread
     * does.
     */
    private void getAlertList(String currentPeriodType) {
        Float localScale = TimelineUtility.getScale(timebarL, TIMELINE_BASE);
        // Fallback partition from the shown level's span; each of the four known types overrides
        // it.
        long timePartition = currentPeriodTimeBase / 24;
        long localTimebarStartTime = timebarStartTime;
        eventList.clear();
        
        if (currentPeriodType == "DAY") {
        	LogProcess.d(TAG, "getAlertList EVENT_DAY");
            localScale = TimelineUtility.getScale(timebarWidth * TIMELINE_CONST, TIMELINE_BASE);
            // One marker per hour for DAY; HALFDAY below uses 30 minutes and HOUR 150,000 ms (2.5
            // minutes).
            timePartition = 60 * 60 * 1000;
        } else if (currentPeriodType == "HALFDAY") {
        	LogProcess.d(TAG, "getStartList EVENT_HALF_DAY");
            localScale = TimelineUtility.getScale(timebarWidth * TIMELINE_CONST * 2, TIMELINE_BASE);
            timePartition = 30 * 60 * 1000;
        } else if (currentPeriodType == "HOUR") {
        	LogProcess.d(TAG, "getAlertList EVENT_HOUR");
        	// The HOUR alert and player slots are replaced together so they stay parallel.
        	if (alert.size() >= 4) {
                alert.remove(TimelineConstants.INDEX_HOUR);
                eventList_forPlayer.remove(TimelineConstants.INDEX_HOUR);
            }
        	localTimebarStartTime = timebarStartTimeForOneHour;
            localScale = TimelineUtility.getScale(24 * timebarWidth, (24 * 60 * 60 * 1000));
            timePartition = 150000;
        } else if (currentPeriodType == "5MINS") {
        	LogProcess.d(TAG, "getAlertList EVENT_5MINS");
        	if (alert.size() >= 4) {
                alert.remove(TimelineConstants.INDEX_5MINS);
                eventList_forPlayer.remove(TimelineConstants.INDEX_5MINS);
            }
        	localTimebarStartTime = timebarStartTime;
            localScale = TimelineUtility.getScale(48 * timebarWidth, (240 * 60 * 1000));
        }
        
        if (mEventItemList.size() != 0) {
        	try {
        		ArrayList<String> tempEventList_forPlayer = new ArrayList<String>();
        		
                // 5MINS shows each event inside the window at its own time.
                if (currentPeriodType == "5MINS") {
                	for (int j = 0; j < mEventItemList.size(); j++) {
                		EventItem eventItem = mEventItemList.get(j);                		
                		long startTime = Long.valueOf(eventItem.getStartTime());
                		
                		if ( (startTime >= timebarStartTime) && (startTime <= timebarEndTime) ) {
                    		eventList.add(eventItem.getStartTime());
                    		tempEventList_forPlayer.add(eventItem.getStartTime());
                    	}
                    }
                	
                	eventList_forPlayer.add(TimelineConstants.INDEX_5MINS, tempEventList_forPlayer);
                	
                } else {
                	// nowIndex is the first partition that may still receive a marker.
                	int nowIndex = 0;
                	long timebarHeadTime;
                	
                	/*
                	 * get the head time of timebar for calculating the event alert list
                	 */
                	timebarHeadTime = queryTimeForWeek - TIMELINE_BASE;
                	if (currentPeriodType == "HOUR") {
                		timebarHeadTime = timebarStartTimeForOneHour;
                    }
                	
                	for (int j = 0; j < mEventItemList.size(); j++) {
                		EventItem eventItem = mEventItemList.get(j);
                    	/*
                    	 * for the one hour timebar, skip the events out of the timebar time range
                    	 */
                    	long startTime = Long.valueOf(eventItem.getStartTime());
                    	
                    	// HOUR skips events outside its 24-hour window; DAY and HALFDAY keep the
                    	// whole week.
                    	if( (currentPeriodType == "HOUR") && ((startTime < timebarStartTimeForOneHour) || (startTime > timebarEndTimeForOneHour)) ){
                    		continue;
                    	}
                    	
                    	long eventAlertValue = Long.valueOf(eventItem.getStartTime()) - timebarHeadTime;

                        /*
                    	 * only one event alert for each time partition
                    	 */
                        if ((int)(eventAlertValue / timePartition) >= nowIndex) {
                        	boolean isInClip = false;
                        	long nowPartitionTime;
                        	// For DAY with head H, an event at H + 3 h 20 min falls in partition
                        	// 3, so the marker time is H + 3 h; nowIndex becomes 4, so a later
                        	// event at H + 3 h 50 min adds nothing. An event earlier than one
                        	// already handled is skipped as well.
                        	nowPartitionTime = timebarHeadTime + ((int)(eventAlertValue / timePartition) * timePartition);
                        	if( (clipList != null) && (clipList.size() > 0) ){
                        		try {
                        			for (int k=0; k<clipList.size(); k++) {
                        				// Strict comparisons: a partition start exactly at a
                        				// clip's start or end does not count as inside.
                        				if ((nowPartitionTime > Long.valueOf(clipList.get(k).get(0))) && (nowPartitionTime < Long.valueOf(clipList.get(k).get(1)))) {
                        					isInClip = true;
                        				}
                        			}
                        		} catch (Exception e) {
                        			e.printStackTrace();
                        		}
                        	}

                        	// A marker is added only when its partition start lies inside a clip
                        	// in clipList; nowIndex advances either way.
                        	if ((eventList != null) && isInClip) {
                        		eventList.add(String.valueOf(nowPartitionTime));
                            	tempEventList_forPlayer.add(String.valueOf(nowPartitionTime));
                        	}
                        	
                            nowIndex = (int)(eventAlertValue / timePartition) + 1;
                        }
                    }
                	
                	if (currentPeriodType == "HOUR") {
            			eventList_forPlayer.add(TimelineConstants.INDEX_HOUR, tempEventList_forPlayer);
            		} else if (currentPeriodType == "HALFDAY") {
            			eventList_forPlayer.add(TimelineConstants.INDEX_HALF_DAY, tempEventList_forPlayer);
            		} else {
            			eventList_forPlayer.add(TimelineConstants.INDEX_DAY, tempEventList_forPlayer);
            		}
                	
                }	
        	} catch (Exception e) {
        		e.printStackTrace();
            }
            
        } else {
            // With no stored events eventList stays empty, so the alert slot below gets an empty
            // list as well.
            LogProcess.e(TAG, "Event list: Blacloud JSON no response!!");
            // An empty week still gets its slot, as in alert below, for the removes above.
            eventList_forPlayer.add(currentPeriodType == "HOUR" ? TimelineConstants.INDEX_HOUR : currentPeriodType == "5MINS" ? TimelineConstants.INDEX_5MINS : currentPeriodType == "HALFDAY" ? TimelineConstants.INDEX_HALF_DAY : TimelineConstants.INDEX_DAY, new ArrayList<String>());
        }
        
        ArrayList<Float> temp_list = new ArrayList<Float>();
        temp_list.clear();
        for (int j = 0; j < eventList.size(); j++) {
        	// for day and half day, take event time minus weekly start time
        	long eventAlertValue;
        	if ((currentPeriodType != "DAY") && (currentPeriodType != "HALFDAY")) {
                eventAlertValue = Long.valueOf(eventList.get(j)) - localTimebarStartTime;
            } else {
                eventAlertValue = Long.valueOf(eventList.get(j)) - (queryTimeForWeek - TIMELINE_BASE);
            }

        	if (eventAlertValue <= 0) {
        		eventAlertValue = 0;
            }
            // Pixel offset from the window or week start; an event 90 minutes after the window
            // start at 300 ms per px sits at 18,000 px.
            temp_list.add(eventAlertValue / localScale);
        }
        if (currentPeriodType == "HOUR") {
            alert.add(TimelineConstants.INDEX_HOUR, temp_list);
        } else if (currentPeriodType == "5MINS") {
            alert.add(TimelineConstants.INDEX_5MINS, temp_list);
        } else {
            alert.add(temp_list);
        }
    }
    
    /**
     * Finds the first clip that starts after currentStartTimeStamp and stores its start in
     * nextClipStartTimeStamp, or sets isFinalClip when the walk reaches the last clip. Clips are
     * taken in mJSONArray_Video order, which the walk needs to be ascending.
     */
    public void findNextClipTimeStamp(long currentStartTimeStamp) {
    	LogProcess.d(TAG, "findNextClipTimeStamp");
    	isFinalClip = false;
    	buildStartAndEndTimeList();
    	int j=0;
    	for(j=0; j < clipEndTimeList.size(); j++) {
    		// With clips 10:00-10:30 and 11:00-11:20: from 10:10, clip 0 starts earlier and clip 1
    		// later, so the next start is 11:00; from 11:05 no clip starts later and j reaches the
    		// last index, so isFinalClip is set. With no clips the loop does not run and
    		// nextClipStartTimeStamp keeps its earlier value.
    		if(currentStartTimeStamp < clipEndTimeList.get(j) && currentStartTimeStamp < clipStartTimeList.get(j)) {
    			break;
    		}else{
    			if(j == clipEndTimeList.size()-1 || clipStartTimeList.size() == 0) {
    				LogProcess.d(TAG, "isFinalClip!");
    				isFinalClip = true;
    				break;
    			}
    		}
    	}
    	if(!isFinalClip && !(clipStartTimeList.size() == 0)) {
    		nextClipStartTimeStamp = clipStartTimeList.get(j);
        	LogProcess.d(TAG, "currentStartTimeStamp: " + currentStartTimeStamp);
    		LogProcess.d(TAG, "nextClipStartTimeStamp:" + nextClipStartTimeStamp);
    	}
    }
    
    /**
     * Rebuilds parallel start and end lists from mJSONArray_Video, so index j of both lists
     * describes the same clip.
     */
    public void buildStartAndEndTimeList(){
    	if (mJSON_Video != null && mJSON_Video.getJsonObj() instanceof JSONObject) {
            // confirm this is json object format
        	try {
        		if( clipEndTimeList.size() != 0 ){//previous data exist
        			clipStartTimeList.clear();
        			clipEndTimeList.clear();
        		}
        		for (int i = 0; i < mJSONArray_Video.size(); i++) {
            		JSONObject jsonObject = mJSONArray_Video.get(i);
        			// Times are held as Double, whose 53-bit mantissa keeps millisecond
        			// timestamps exact.
        			clipStartTimeList.add(Double.valueOf(jsonObject.getString("start_time")));
        			clipEndTimeList.add(Double.valueOf(jsonObject.getString("end_time")));
        		}
        	} catch (Exception e) {
        		LogProcess.e(TAG, "In buildStartAndEndTimeList(): Blacloud JSON no response!!");
        		e.printStackTrace();
        	}
        } else {
            LogProcess.e(TAG, "Video recording list: Blacloud JSON no response!!");
        }
 
    }
    
    /**
     * Plays the stored next clip, then runs TimelineViewThread, whose pass with isPlayNextClip set
     * advances nextClipStartTimeStamp to the clip after it, and the pointer view then scrolls to
     * the pointer.
     */
    public static void playNextClip(){
    	
    	LogProcess.d(TAG, "playNextClip() nextClipStartTimeStamp:" + nextClipStartTimeStamp);
    	isPlayNextClip = true;
    	if( nextClipStartTimeStamp != null ){
    		CameraStatusDataProcess.getLinkAndPlay("cloud", String.valueOf(nextClipStartTimeStamp.longValue()), false, false);
    		// run() is called directly, so its body executes on the caller's thread; isRunning is
    		// set first because every pass ends by clearing it.
    		timelineViewThread.isRunning = true;
            timelineViewThread.run();
    	}else{
    		LogProcess.d(TAG, "RogerPlayerHandler:onForceStop");
            VideoPlayback.closePlayer("RogerPlayerHandler:onForceStop");
    	}
    }
    
    /**
     * Returns the entry for the marker at or nearest to the left of pixel x. list must be
     * ascending and non-empty, since get(0) is read first. Type CLIP returns the matching clip
     * start and EVENT returns the matching event time for the current level.
     */
    public String checkMappingZone(final ArrayList<Float> list, int x, int type) {
    	int diff;
    	int min_diff;
    	int min_index = 0;
    	
    	// For list [100, 250, 400] and x = 300, element 0 gives diff 200, element 1 gives 50 and
    	// becomes the match, and element 2 lies right of x and stops the loop, so index 1 is used.
    	// If x is left of every marker, the loop stops at once and index 0 is used.
    	min_diff = (int) Math.abs(list.get(0) - x);
    	
    	for (int i = 0; i < list.size(); i++) {
    		if (list.get(i) <= x) {
    			diff = (int) Math.abs(list.get(i) - x);

    			if (diff < min_diff) {
    				min_diff = diff;
    				min_index = i;
    			}
    		} else {
    			break;
    		}
    	}
    	
    	switch (type) {
        case TimelineConstants.CLIP:
        	LogProcess.d(TAG, "Result:" + clipList.get(min_index).get(0));
            return clipList.get(min_index).get(0);
        case TimelineConstants.EVENT:
        	// Works because eventList_forPlayer and alert hold the same events in the same order
        	// in each slot.
        	LogProcess.d(TAG, "Reault:" + eventList_forPlayer.get(indexOfAlertList).get(min_index));
            return eventList_forPlayer.get(indexOfAlertList).get(min_index);
        default:
        	return null;
    	}
    }
    
    /**
     * Same nearest-marker-to-the-left search, over the first view's marker positions.
     */
    public String checkMappingZoneForFirstView(final ArrayList<Float> list, int x, int type) {
    	int diff;
    	int min_diff;
    	int min_index = 0;
    	
    	min_diff = (int) Math.abs(list.get(0) - x);
    	
    	for (int i = 0; i < list.size(); i++) {
    		if (list.get(i) <= x) {
    			diff = (int) Math.abs(list.get(i) - x);

    			if (diff < min_diff) {
    				min_diff = diff;
    				min_index = i;
    			}
    		} else {
    			break;
    		}
    	}
    	
    	switch (type) {
        case TimelineConstants.CLIP:
        	LogProcess.d(TAG, "Result For FirstTimeView:" + clipList.get(min_index).get(0));
            return clipList.get(min_index).get(0);
        case TimelineConstants.EVENT:
        	LogProcess.d(TAG, "Reault For FirstTimeView:" + eventListForFirstView.get(min_index));
            // alertForFirstView is built from eventListForFirstView in the same order, so the
            // indices match.
            return eventListForFirstView.get(min_index);
        default:
        	return null;
    	}
    }

    /**
     * Zooms in one level, DAY to HALFDAY to HOUR to 5MINS, and redraws; at 5MINS the level stays
     * and only the redraw runs.
     */
    public static void refreshAdd() {
        timelineViewThread.isRunning = true;

        if (currentPeriodType.equalsIgnoreCase("DAY")) {
            LogProcess.d(TAG, "---set to half day ---");
            setBase("HALFDAY", "DAY", TimelineConstants.HALF_DAY_BASE, TIMELINE_BASE, TimelineConstants.INDEX_HALF_DAY);
            isMinusLeast = false;
            addOrMinusTime = true;
        } else if (currentPeriodType.equalsIgnoreCase("HALFDAY")) {
            LogProcess.d(TAG, "----set to hour---");
            setBase("HOUR", "DAY", TimelineConstants.HOUR_BASE, TimelineConstants.HALF_DAY_BASE, TimelineConstants.INDEX_HOUR);
            addOrMinusTime = true;
        } else if (currentPeriodType.equalsIgnoreCase("HOUR")) {
            LogProcess.d(TAG, "----set to 5mins---");
            setBase("5MINS", "DAY", TimelineConstants.FIVE_MINS_BASE, TimelineConstants.HOUR_BASE, TimelineConstants.INDEX_5MINS);
            // During the redraw, entering 5MINS rebuilds the HOUR level around the live time or
            // playback timestamp; isAddMost marks the deepest level.
            isOneHourToOther = true;
            isAddMost = true;
            addOrMinusTime = true;
        }
        // Runs the redraw pass synchronously on the caller's thread.
        timelineViewThread.run();
    }

    /**
     * Zooms out one level, 5MINS to HOUR to HALFDAY to DAY, and redraws; at DAY the level stays
     * and only the redraw runs.
     */
    public static void refreshMinus() {
        timelineViewThread.isRunning = true;

        if (currentPeriodType.equalsIgnoreCase("5MINS")) {
            LogProcess.d(TAG, "----set to hour---");
            setBase("HOUR", "DAY", TimelineConstants.HOUR_BASE, TimelineConstants.FIVE_MINS_BASE, TimelineConstants.INDEX_HOUR);
            // During the redraw, leaving 5MINS rebuilds the 5MINS level around the live time or
            // playback timestamp, and isAddMost is cleared.
            isFiveMinsToOneHour = true;
            isAddMost = false;
            addOrMinusTime = true;
        } else if (currentPeriodType.equalsIgnoreCase("HOUR")) {
            LogProcess.d(TAG, "----set to half day---");
            setBase("HALFDAY", "DAY", TimelineConstants.HALF_DAY_BASE, TimelineConstants.HOUR_BASE, TimelineConstants.INDEX_HALF_DAY);
            // During the redraw, leaving HOUR rebuilds the HOUR level around the live time or
            // playback timestamp.
            isOneHourToOther = true;
            addOrMinusTime = true;
        } else if (currentPeriodType.equalsIgnoreCase("HALFDAY")) {
            LogProcess.d(TAG, "----set to day---");
            setBase("DAY", "DAY", TIMELINE_BASE, TimelineConstants.HALF_DAY_BASE, TimelineConstants.INDEX_DAY);
            // isMinusLeast marks the outermost level.
            isMinusLeast = true;
            addOrMinusTime = true;
        }
        timelineViewThread.run();
    }
    
    /**
     * Moves the 5MINS window forward: an old window of 10:00-14:00 gives mid 13:55 and a new
     * window of 11:55-15:55, or the last four hours of the week when clamped; onDraw then scrolls
     * 13:55 to the left edge.
     */
    public void nextTimeRangeForFiveMins() {
        nextOrLastTimeRange = true;
    	
    	timebarMidTime = timebarEndTime - (5 * 60 * 1000);
        
        setTimebarStartAndEndTimeForFiveMins(timebarMidTime);
        setPeriodDisplayTimeProcess("5MINS");        
        getStartList("5MINS");
        getAlertList("5MINS");
        
        timelineViewThread.isRunning = true;
        timelineViewThread.run();        
    }
    
    /**
     * Moves the 5MINS window back: an old window of 10:00-14:00 is re-centred on 10:00, giving
     * 08:00-12:00 with 10:00 scrolled to the left edge.
     */
    public void lastTimeRangeForFiveMins() {
        nextOrLastTimeRange = true;
        
    	timebarMidTime = timebarStartTime;
        
        setTimebarStartAndEndTimeForFiveMins(timebarMidTime);
        setPeriodDisplayTimeProcess("5MINS");        
        getStartList("5MINS");
        getAlertList("5MINS");
        
        timelineViewThread.isRunning = true;
        timelineViewThread.run();        
    }
    
    /**
     * Re-centres the 5MINS level on the live time or playback timestamp without redrawing;
     * TimelineViewThread calls it when isFiveMinsToOneHour is set.
     */
    public void chageTimeRangeForFiveMinsToOneHour() {
        if (DataProcess.isLiveVideo) {
            setTimebarStartAndEndTimeForFiveMins(currentTime);
        } else {
        	setTimebarStartAndEndTimeForFiveMins(DataProcess.msecTimeStamp);	
        }
        
        setPeriodDisplayTimeProcess("5MINS");
        getStartList("5MINS");
        getAlertList("5MINS");
    }
    
    /**
     * Moves the HOUR window forward: an old window of 00:00-24:00 gives mid 23:00 and a new window
     * from 11:00 to 11:00 the next day, clamped at the week end.
     */
    public void nextTimeRangeForOneHour() {
        nextOrLastTimeRange = true;
    	timebarMidTimeForOneHour = timebarEndTimeForOneHour - (60 * 60 * 1000);
        
        setTimebarStartAndEndTimeForOneHour(timebarMidTimeForOneHour);
        setPeriodDisplayTimeProcess("HOUR");        
        getStartList("HOUR");
        getAlertList("HOUR");
        
        timelineViewThread.isRunning = true;
        timelineViewThread.run();        
    }

    /**
     * Moves the HOUR window back so the new window is centred on the old start.
     */
    public void lastTimeRangeForOneHour() {
        nextOrLastTimeRange = true;
    	timebarMidTimeForOneHour = timebarStartTimeForOneHour;
        
        setTimebarStartAndEndTimeForOneHour(timebarMidTimeForOneHour);
        setPeriodDisplayTimeProcess("HOUR");        
        getStartList("HOUR");
        getAlertList("HOUR");
        
        timelineViewThread.isRunning = true;
        timelineViewThread.run();        
    }
    
    /**
     * Re-centres the HOUR level on the live time or playback timestamp without redrawing;
     * TimelineViewThread calls it when isOneHourToOther is set.
     */
    public void chageTimeRangeForOneHourToOther() {
        if (DataProcess.isLiveVideo) {
            setTimebarStartAndEndTimeForOneHour(currentTime);
        } else {
        	setTimebarStartAndEndTimeForOneHour(DataProcess.msecTimeStamp);	
        }
        
        setPeriodDisplayTimeProcess("HOUR");
        getStartList("HOUR");
        getAlertList("HOUR");
    }
    
    public boolean getIsAddMost() {
    	return isAddMost;
    }
    
    public boolean getIsMinusLeast() {
    	return isMinusLeast;
    }
    
    public boolean getIsClickEventOrClip() {
        return isClickEventOrClip;
    }
    
    public void setIsClickEventOrClip(boolean value) {
    	isClickEventOrClip = value;
    }
    
    /**
     * Scroll x that shows the last timebar width, e.g. 48,000 - 1,000 = 47,000 px.
     */
    public int getTimebarBottom() {
        return timebarL - timebarWidth;
    }
    
    public String getCurrentPeriodType() {
        return currentPeriodType;
    }
    
    public void setIsBottomOfWeek(boolean value) {
    	isBottomOfWeek = value;
    }
    
    public boolean getIsBottomOfWeek() {
        return isBottomOfWeek;
    }
    
    public void setIsHeadOfWeek(boolean value) {
    	isHeadOfWeek = value;
    }
    
    public boolean getIsHeadOfWeek() {
        return isHeadOfWeek;
    }
    
    public void setIsBottomOfWeekForOneHour(boolean value) {
    	isBottomOfWeekForOneHour = value;
    }
    
    public boolean getIsBottomOfWeekForOneHour() {
        return isBottomOfWeekForOneHour;
    }
    
    public void setIsHeadOfWeekForOneHour(boolean value) {
    	isHeadOfWeekForOneHour = value;
    }
    
    public boolean getIsHeadOfWeekForOneHour() {
        return isHeadOfWeekForOneHour;
    }
    
    public void setIsTimebarLoadingFinished(boolean value) {
    	isTimebarLoadingFinished = value;
    }
    
    public boolean getIsTimebarLoadingFinished() {
        return isTimebarLoadingFinished;
    }
    
    public boolean getAddOrMinusTime(){
    	return addOrMinusTime;
    }
    
    /**
     * Stops the worker threads, drops the static JSON responses so a new instance queries again,
     * clears the level and first-view lists, and detaches the views and layouts.
     */
    public void release () {
        if (timelineViewThread != null) {
            timelineViewThread.stopThread();
        }

        if (loadVideoThread != null) {
        	loadVideoThread.stopThread();
        }

        if (currentPointerThread != null) {
        	currentPointerThread.stopThread();
        }
        
        if (loadAlertListThread != null) {
        	loadAlertListThread.stopThread();
        }
        
        if (drawingFirstThread != null) {
        	drawingFirstThread.stopThread();
        }
        
        if (mJSON_Video != null) {
        	mJSON_Video.setJsonObj(JSONObject.NULL);            
        	mJSON_Video.setHeader(null);            
        	mJSON_Video = null;
        }
        
        if (mJSON_Video_ForFirstView != null) {
        	mJSON_Video_ForFirstView.setJsonObj(JSONObject.NULL);            
        	mJSON_Video_ForFirstView.setHeader(null);            
        	mJSON_Video_ForFirstView = null;
        }
        
        if (mJSON_Event != null) {
        	mJSON_Event.setJsonObj(JSONObject.NULL);            
        	mJSON_Event.setHeader(null);            
        	mJSON_Event = null;
        }
        
        if (mJSON_Event_ForFirstView != null) {
        	mJSON_Event_ForFirstView.setJsonObj(JSONObject.NULL);            
        	mJSON_Event_ForFirstView.setHeader(null);            
        	mJSON_Event_ForFirstView = null;
        }
        
        if (mJSONArray_Video != null) {
        	mJSONArray_Video.clear();
        	mJSONArray_Video = null;
        }
        
        if (color != null) {
        	color = null;
        }
        if (mPeriodList != null) {
            int i;
            for( i = 0; i < mPeriodList.size(); i++ ){
            	mPeriodList.get(i).clear();
            }
        	mPeriodList.clear();
        	mPeriodList = null;
        }
        if (mPeriodListValues != null) {
            int i;
            for( i = 0; i < mPeriodListValues.size(); i++ ){
            	mPeriodListValues.get(i).clear();
            }
        	mPeriodListValues.clear();
        	mPeriodListValues = null;
        }
        if (clipList != null) {
            int i;
            for (i = 0; i < clipList.size(); i++) {
            	clipList.get(i).clear();
            }
        	clipList.clear();
        	clipList = null;
        }
        if (clipListForFirstView != null) {
            int i;
            for (i = 0; i < clipListForFirstView.size(); i++) {
            	clipListForFirstView.get(i).clear();
            }
            clipListForFirstView.clear();
            clipListForFirstView = null;
        }
        if (eventList != null) {
        	eventList.clear();
        	eventList = null;
        }
        if (eventListForFirstView != null) {
        	eventListForFirstView.clear();
            eventListForFirstView = null;
        }
        if (eventList_forPlayer != null) {
            int i;
            for( i = 0; i < eventList_forPlayer.size(); i++ ){
            	eventList_forPlayer.get(i).clear();
            }
        	eventList_forPlayer.clear();
        	eventList_forPlayer = null;
        }
        if (eventListForFirstView_forPlayer != null) {
        	eventListForFirstView_forPlayer.clear();
        	eventListForFirstView_forPlayer = null;
        }
        if (clipStartTimeList != null) {
        	clipStartTimeList.clear();
        	clipStartTimeList = null;
        }
        if (clipEndTimeList != null) {
        	clipEndTimeList.clear();
        	clipEndTimeList = null;
        }

        if (start != null) {
            int i;
            for (i = 0; i < start.size(); i++) {
            	start.get(i).clear();
            }
        	start.clear();
        	start = null;
        }
        
        if (diff != null) {
            int i;
            for (i = 0; i < diff.size(); i++) {
            	diff.get(i).clear();
            }
        	diff.clear();
        	diff = null;
        }
        
        if (alert != null) {
            int i;
            for (i = 0; i < alert.size(); i++) {
            	alert.get(i).clear();
            }
        	alert.clear();
        	alert = null;
        }
        
        if (startForFirstView != null) {
            startForFirstView.clear();
            startForFirstView = null;
        }
        if (diffForFirstView != null) {
            diffForFirstView.clear();
            diffForFirstView = null;
        }
        if (alertForFirstView != null) {
        	alertForFirstView.clear();
            alertForFirstView = null;
        }


        // Each view gives up its paints and shaders, its background callback and drawing cache,
        // and is then dereferenced.
        if (mTimeView != null) {
        	mTimeView.releaseData();
        	mTimeView.clearAnimation();

            if (mTimeView.getBackground() != null) {
            	mTimeView.getBackground().setCallback(null);
            }
            if (mTimeView.getBackground() != null) {
            	mTimeView.setBackgroundResource(0);
            }
            
            mTimeView.destroyDrawingCache();
            mTimeView = null;
        }
        
        if (mTimeViewForFirstView != null) {
        	mTimeViewForFirstView.releaseData();
        	mTimeViewForFirstView.clearAnimation();

            if (mTimeViewForFirstView.getBackground() != null) {
            	mTimeViewForFirstView.getBackground().setCallback(null);
            }
            if (mTimeViewForFirstView.getBackground() != null) {
            	mTimeViewForFirstView.setBackgroundResource(0);
            }
            
            mTimeViewForFirstView.destroyDrawingCache();
            mTimeViewForFirstView = null;
        }
        
        if (mTimelinePointerView != null) {
        	mTimelinePointerView.releaseData();
            mTimelinePointerView.clearAnimation();

            if (mTimelinePointerView.getBackground() != null) {
            	mTimelinePointerView.getBackground().setCallback(null);
            }
            if (mTimelinePointerView.getBackground() != null) {
            	mTimelinePointerView.setBackgroundResource(0);
            }
            
            mTimelinePointerView.destroyDrawingCache();
        	mTimelinePointerView = null;
        }
        
        // The layouts lose their children and backgrounds and their references are cleared, so
        // this instance cannot add views again afterwards.
        if (mTimebarForScrollView != null) {
        	mTimebarForScrollView.clearAnimation();
        	mTimebarForScrollView.removeAllViews();

            if (mTimebarForScrollView.getBackground() != null) {
            	mTimebarForScrollView.getBackground().setCallback(null);
            }
            if (mTimebarForScrollView.getBackground() != null) {
            	mTimebarForScrollView.setBackgroundResource(0);
            }
            
            mTimebarForScrollView.destroyDrawingCache();
            mTimebarForScrollView = null;
        }
        
        if (mTimelinePointer != null) {
        	mTimelinePointer.clearAnimation();
        	mTimelinePointer.removeAllViews();

            if (mTimelinePointer.getBackground() != null) {
            	mTimelinePointer.getBackground().setCallback(null);
            }
            if (mTimelinePointer.getBackground() != null) {
            	mTimelinePointer.setBackgroundResource(0);
            }
            
            mTimelinePointer.destroyDrawingCache();
        	mTimelinePointer = null;
        }
        
        if (mTimebarHorizontalScrollView != null) {
        	mTimebarHorizontalScrollView.clearAnimation();
        	mTimebarHorizontalScrollView.removeAllViews();

            if (mTimebarHorizontalScrollView.getBackground() != null) {
            	mTimebarHorizontalScrollView.getBackground().setCallback(null);
            }
            if (mTimebarHorizontalScrollView.getBackground() != null) {
            	mTimebarHorizontalScrollView.setBackgroundResource(0);
            }
            
            mTimebarHorizontalScrollView.destroyDrawingCache();
        	mTimebarHorizontalScrollView = null;
        }
        
    }
    
    /**
     * Draws the shown level from slot indexOfAlertList: a label band 30 px high, clip bars and
     * event markers below it, and each drawn pixel's colour in color for tap lookup.
     */
    public class TimelineView extends View {
        private Paint paint1 = new Paint();
        private Paint paint2 = new Paint();
        private Paint paint3 = new Paint();
        private Paint paint4 = new Paint();
        /**
         * Both gradients run vertically from y 30 to y 70 and clamp outside that range.
         */
        private Shader mShaderForClip = new LinearGradient(0, 30, 0, 70, 0xFF000000, 0xFF0280CE, Shader.TileMode.CLAMP);
        private Shader mShaderForEvent = new LinearGradient(0, 30, 0, 70, 0xFF000000, 0xFFFF994D, Shader.TileMode.CLAMP);

        private TimelineView(Context context) {
            super(context);
        }
        
        private void releaseData(){
        	paint1 = null;
            paint2 = null;
            paint3 = null;
            paint4 = null;
            mShaderForClip = null;
            mShaderForEvent = null;
            
            invalidate();
        }

        /**
         * Runs on the UI thread after TimebarHandler adds the view; the colour map is rebuilt on
         * every draw because positions change with level and window.
         */
        @Override
        protected void onDraw(final Canvas canvas) {
            LogProcess.d( TAG, "TimelineView onDraw." );
            
            long beforeTime = System.currentTimeMillis();
            
            super.onDraw(canvas);

            canvas.drawColor(0xFF000000);
            int i;
            // The whole array is cleared, not only the first timebarL entries, so columns of a
            // longer earlier level do not keep old colours.
            for (i = 0; i < color.length; i++) {
                color[i] = 0x00000000;
            }
            
            paint1.setColor(0xFF333333);
            canvas.drawRect(0, 0, timebarL, 30, paint1);
            
            float timebarTop = 0;
            long time;
            long timeTagPos;

            if (mPeriodList.size() > 0) {
                paint2.setColor(0xFFFFFFFF);
                paint2.setTextSize(textSize);
                // The first label is drawn left-aligned at the level's offset; the rest are
                // centred on their times.
                canvas.drawText(mPeriodList.get(indexOfAlertList).get(0), 0 + timeTagOffset.get(indexOfAlertList), timebarTop + 25, paint2);
                paint2.setTextAlign(Paint.Align.CENTER);
                for (i = 1; i < mPeriodList.get(indexOfAlertList).size(); i++) {
                    time = mPeriodListValues.get(indexOfAlertList).get(i);
                    
                    long startTime;
                    if (currentPeriodType == "5MINS") {
	                    startTime = timebarStartTime;
	                } else if (currentPeriodType == "HOUR") {
	                	startTime = timebarStartTimeForOneHour;
	                } else {
	                	// DAY and HALFDAY place labels from currentTime minus a week.
	                	startTime = currentTime - TIMELINE_BASE;
	                }
                    
                    // Label x = (label time - start) / scale with the scale truncated to a long;
                    // 3,600,000 ms at 300 ms per px gives 12,000 px.
                    timeTagPos = (time - startTime) / (long) currentScale;
                    
                    Utility.getTimeFormat(time, DataProcess.cameraTimezone, false);
                    
                    canvas.drawText(mPeriodList.get(indexOfAlertList).get(i), (float) timeTagPos, timebarTop + 25, paint2);
                }
            }

            if (start.size() > 0) {
                paint3.setColor(TimelineConstants.CLIP_COLOR_TO_INT);
                paint3.setShader(mShaderForClip);
                for (i = 0; i < start.get(indexOfAlertList).size(); i++) {
                    // Bars run from y 30 to timebarH, and their x range goes into the colour map.
                    canvas.drawRect(start.get(indexOfAlertList).get(i), timebarTop + 30, start.get(indexOfAlertList).get(i) + diff.get(indexOfAlertList).get(i), timebarTop + timebarH, paint3);
                    float long_data = start.get(indexOfAlertList).get(i);
                    float long_data_diff = start.get(indexOfAlertList).get(i) + diff.get(indexOfAlertList).get(i);
                    saveTimebarColor(long_data, long_data_diff, paint3);
                }
            }

            // Markers are drawn after clips, so where they overlap the map records the event
            // colour.
            if (alert.size() > 0) {
                paint4.setColor(TimelineConstants.EVENT_COLOR_TO_INT);
                paint4.setShader(mShaderForEvent);
                for (int j = 0; j < alert.get(indexOfAlertList).size(); j++) {
                    float long_data = alert.get(indexOfAlertList).get(j);
                    canvas.drawRect(alert.get(indexOfAlertList).get(j), timebarTop + 30,
                            alert.get(indexOfAlertList).get(j) + eventThick,
                            timebarTop + timebarH, paint4);
                    float long_data_diff = alert.get(indexOfAlertList).get(j) + eventThick;
                    saveTimebarColor(long_data, long_data_diff, paint4);
                }
            }
            
            long timebarMidTimePosition;

            // After a range move, scrolls so the previous boundary timebarMidTime sits at the left
            // edge, then reports loading finished and clears the move flag.
            if (currentPeriodType == "5MINS" && nextOrLastTimeRange) {
            	timebarMidTimePosition = (long)((timebarMidTime - timebarStartTime) / currentScale);
            	
            	mTimebarHorizontalScrollView.scrollTo((int)timebarMidTimePosition, 0);

            	SystemClock.sleep(100);
            	
            	isTimebarLoadingFinished = true;
                nextOrLastTimeRange = false;
            }else if ( (currentPeriodType == "HOUR") && nextOrLastTimeRange ){            	
            	timebarMidTimePosition = (long)((timebarMidTimeForOneHour - timebarStartTimeForOneHour) / currentScale);
            	
            	mTimebarHorizontalScrollView.scrollTo((int)timebarMidTimePosition, 0);
            	
            	SystemClock.sleep(100);
            	
            	isTimebarLoadingFinished = true;
                nextOrLastTimeRange = false;
            }
            
            long afterTime = System.currentTimeMillis();
            
            // Time taken by this draw in ms, shown by toast 1 in debug mode.
            loadingTime = afterTime - beforeTime;

            if (isDebugMode) {
                toastHandler.sendEmptyMessage(1);        
            }
        }

        /**
         * Marks columns from data_l up to but not including data_diff_l, both truncated to int,
         * limited to 0 through timebarL - 1; 120.7 to 135.2 fills 120 to 134.
         */
        private void saveTimebarColor(float data_l, float data_diff_l, Paint p) {
            int data = (int) data_l;
            int data_diff = (int) data_diff_l;
            int index;
            for (index = data; index < data_diff; index++) {
                if (index < timebarL && index >= 0) {
                    color[index] = p.getColor();
                }
            }
        }
        
        /**
         * Handles a tap at x through the colour map and does nothing while the loading dialog
         * shows. A clip tap plays from the time under the finger, an event tap plays the nearest
         * event to its left; both re-add the pointer and rebuild a finer level around the camera
         * timestamp.
         */
        public void clickVideoOrEvent(float x){
        	switch (color[(int)x]) {
            case TimelineConstants.CLIP_COLOR_TO_INT:
        		
            	if ( VideoPlayback.isLoadingDialogEnable() ){
            		break;
            	}
            	
            	LogProcess.d(TAG, "clip video or event 1");
            	
            	// Leaving live mode here makes TimelinePointerView place the pointer by time
            	// instead of at the right end.
            	DataProcess.isLiveVideo = false;
            	isClickEventOrClip = true;

            	long timeStamp;
            	String timeInFormat;
            	// x is turned back into time: at 5MINS with start S and 300 ms per px, x = 1,200
            	// plays from S + 360,000 ms.
            	if( currentPeriodType == "5MINS" ){
            		timeStamp = timebarStartTime + (long)(currentScale * x);
            	}else if( currentPeriodType == "HOUR" ){
            		timeStamp = timebarStartTimeForOneHour + (long)(currentScale * x);
            	}else{
            		timeStamp = currentTime - TIMELINE_BASE + (long)(currentScale * x);
            	}
            	
            	CameraStatusDataProcess.getLinkAndPlay("cloud", String.valueOf(timeStamp), false, false);
            	
            	timeInFormat = Utility.getTimeFormat(timeStamp, DataProcess.cameraTimezone, false);
            	LogProcess.d(TAG, "[ClickVideoOrEvent]" + timeStamp + ", inFormat:" + timeInFormat);
            	
            	// The pointer view is removed and added again so it is laid out and drawn at its
            	// new position.
            	if (mTimelinePointer.getChildCount() != 0) {
                    mTimelinePointer.removeView(mTimelinePointerView);
                }

                mTimelinePointer.addView(mTimelinePointerView, timebarL, timebarH);

            	// Outside 5MINS, the 5MINS level is rebuilt around 150,000 ms before
            	// DataProcess.cameraTimeStamp; at 5MINS the inner test always holds, so the HOUR
            	// level is rebuilt around 1,800,000 ms before it.
            	if (currentPeriodType != "5MINS") {
            		setTimebarStartAndEndTimeForFiveMins(Long.valueOf(DataProcess.cameraTimeStamp) - (150000));
                    setPeriodDisplayTimeProcess("5MINS");
                    getStartList("5MINS");
                    getAlertList("5MINS");
                } else {
                	if (currentPeriodType != "HOUR") {
                		setTimebarStartAndEndTimeForOneHour(Long.valueOf(DataProcess.cameraTimeStamp) - (1800000));
                        setPeriodDisplayTimeProcess("HOUR");
                        getStartList("HOUR");
                        getAlertList("HOUR");
                    }
                }

                // Refreshes the next clip for continued playback when a camera timestamp string is
                // set.
                if ((DataProcess.cameraTimeStamp != null) && (DataProcess.cameraTimeStamp != "")) {
                	LogProcess.d(TAG, "findNextClipTimeStamp in clickVide");
                    findNextClipTimeStamp(Long.valueOf(DataProcess.cameraTimeStamp));
                }
                
                // Zero makes CurrentPointerThread refresh as soon as playback reaches its
                // threshold.
                lastPointerTime = 0;
        		
            	break;
    		case TimelineConstants.EVENT_COLOR_TO_INT:
    			
    			if ( VideoPlayback.isLoadingDialogEnable() ){
            		break;
            	}
    			
            	LogProcess.d(TAG, " click video event 2");
            	
            	// The event branch looks up the marker time through checkMappingZone on the shown
            	// level's alert slot and plays from it.
            	DataProcess.isLiveVideo = false;
            	isClickEventOrClip = true;

                // play the recording video of the event mapped from the clicked position
                CameraStatusDataProcess.getLinkAndPlay("cloud", checkMappingZone(alert.get(indexOfAlertList), (int)x, TimelineConstants.EVENT), false, false);
                // set the current time pointer position
                if (mTimelinePointer.getChildCount() != 0) {
                    mTimelinePointer.removeView(mTimelinePointerView);
                }
                mTimelinePointer.addView(mTimelinePointerView, timebarL, timebarH);

                // update current all timebar corresponded start and end time, then update alert event and clip video zone position as now!
                if (currentPeriodType != "5MINS") {
                	setTimebarStartAndEndTimeForFiveMins(Long.valueOf(DataProcess.cameraTimeStamp) - (150000));
                    setPeriodDisplayTimeProcess("5MINS");
                    getStartList("5MINS");
                    getAlertList("5MINS");
                } else {
                	if (currentPeriodType != "HOUR") {
                		setTimebarStartAndEndTimeForOneHour(Long.valueOf(DataProcess.cameraTimeStamp) - (1800000));
                        setPeriodDisplayTimeProcess("HOUR");
                        getStartList("HOUR");
                        getAlertList("HOUR");
                    }
                }

                
                if ((DataProcess.cameraTimeStamp != null) && (DataProcess.cameraTimeStamp != "")) {
                	LogProcess.d(TAG, "findNextClipTimeStamp in clickEvent");
                    findNextClipTimeStamp(Long.valueOf(DataProcess.cameraTimeStamp));
                }
                
                lastPointerTime = 0;
    			
    			break;

    		default:
    			break;
    		}
        }
        
        /**
         * First-view variant: the view covers the 5MINS window, so clip times come from
         * timebarStartTime and event times from alertForFirstView, and no level lists are rebuilt.
         */
        public void clickVideoOrEventForFirstView(float x){
        	switch (color[(int)x]) {
            case TimelineConstants.CLIP_COLOR_TO_INT:
            	
            	if ( VideoPlayback.isLoadingDialogEnable() ){
            		break;
            	}
            	
            	LogProcess.d(TAG, "clip ForFirstView");
            	
            	DataProcess.isLiveVideo = false;
            	isClickEventOrClip = true;
            	
            	// get current clip position time
            	long timeStamp;
        		String timeInFormat;
        		timeStamp = timebarStartTime + (long)(currentScale * x);
        		timeInFormat = Utility.getTimeFormat(timeStamp, DataProcess.cameraTimezone, false);
                
        		LogProcess.d(TAG, "clip timeStamp:" + timeStamp + ", " + timeInFormat + ", x=" + x);
        		
        		CameraStatusDataProcess.getLinkAndPlay("cloud", String.valueOf(timeStamp), false, false);
        		
        		// set the current time pointer position
                if (mTimelinePointer.getChildCount() != 0) {
                    mTimelinePointer.removeView(mTimelinePointerView);
                }
                mTimelinePointer.addView(mTimelinePointerView, timebarL, timebarH);
                
                lastPointerTime = 0;            	
            	break;
    		case TimelineConstants.EVENT_COLOR_TO_INT:
    			
    			if ( VideoPlayback.isLoadingDialogEnable() ){
            		break;
            	}
    			
    			LogProcess.d(TAG, "event ForFirstView");
    			
    			DataProcess.isLiveVideo = false;
    			isClickEventOrClip = true;
            	
                // play the recording video of the event mapped from the clicked position
                CameraStatusDataProcess.getLinkAndPlay("cloud", checkMappingZoneForFirstView(alertForFirstView, (int)x, TimelineConstants.EVENT), false, false);
                
                // set the current time pointer position
                if (mTimelinePointer.getChildCount() != 0) {
                    mTimelinePointer.removeView(mTimelinePointerView);
                }
                mTimelinePointer.addView(mTimelinePointerView, timebarL, timebarH);
                
                lastPointerTime = 0;
    			
    			break;

    		default:
    			break;
    		}
        }
    }
    
    /**
     * Draws the playback pointer, eventThick wide, over the timebar and, after a zoom or a
     * next-clip jump, scrolls to centre it.
     */
    public class TimelinePointerView extends View {
        private long currentPointerPosition;
        private Paint paint = new Paint();

        public TimelinePointerView(Context context) {
            super(context);
        }
        
        private void releaseData(){
        	paint = null;
        	            
            invalidate();
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            LogProcess.d(TAG, "mTimelinePointerView onDraw.");
            super.onDraw(canvas);

            canvas.drawColor(0x00000000);
            
            float timebarTop = 0;
            
            if (DataProcess.isLiveVideo) {
                // Live video puts the pointer at the right end of the timebar.
                currentPointerPosition = timebarL - eventThick;
            } else {
                if (!DataProcess.isLiveVideo) {
                    // Right after a tap the pointer shows the requested start; after that it adds
                    // the player position.
                    if (isClickEventOrClip) {
                    	currentPointerTime = DataProcess.msecTimeStamp;
                    } else {
                    	/*
                         * Pointer Position is timeStamp + timeStamp current Progress
                         */
                    	currentPointerTime = DataProcess.msecTimeStamp + mPlayerCenter.getCurrentPosition();
                    }
                    
                    // Position = (pointer time - window start) / scale; 90 minutes into a 5MINS
                    // window at 300 ms per px is 18,000 px.
                    if (currentPeriodType == "5MINS") {
                    	currentPointerPosition = (long)((currentPointerTime - timebarStartTime) / currentScale);
                    } else if( currentPeriodType == "HOUR" ) {
                    	currentPointerPosition = (long)((currentPointerTime - timebarStartTimeForOneHour) / currentScale);
                    } else {
                        currentPointerPosition = (long)((currentPointerTime - (queryTimeForWeek - TIMELINE_BASE)) /  currentScale);
                    }
                }
            }
            paint.setColor(0xFF06D628);
            canvas.drawRect(currentPointerPosition, timebarTop + 30, currentPointerPosition + eventThick, timebarTop + timebarH, paint);
            // Centres the pointer: position 18,000 with a 1,000 px timebar scrolls to 17,500. Both
            // flags are cleared so later redraws do not scroll again.
            if ((addOrMinusTime == true) || isPlayNextClip) {
            	
            	mTimebarHorizontalScrollView.scrollTo((int) currentPointerPosition - (timebarWidth / 2), 0);
            	
                addOrMinusTime = false;
                isPlayNextClip = false;
            	
                lastPointerTime = 0;
            }
        }
    }
    
    /**
     * Draws the four-hour first view from the first-view lists with the same layout and colour map
     * as TimelineView.
     */
    public class TimelineViewForFirstView extends View {
        private Paint paint1 = new Paint();
        private Paint paint2 = new Paint();
        private Paint paint3 = new Paint();
        private Paint paint4 = new Paint();
        private Shader mShaderForClip = new LinearGradient(0, 30, 0, 70, 0xFF000000, 0xFF0280CE, Shader.TileMode.CLAMP);
        private Shader mShaderForEvent = new LinearGradient(0, 30, 0, 70, 0xFF000000, 0xFFFF994D, Shader.TileMode.CLAMP);

        private TimelineViewForFirstView(Context context) {
            super(context);
        }
        
        private void releaseData(){
        	paint1 = null;
            paint2 = null;
            paint3 = null;
            paint4 = null;
            mShaderForClip = null;
            mShaderForEvent = null;
            
            invalidate();
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            LogProcess.d( TAG, "TimelineViewForFirstView onDraw." );
            
            super.onDraw(canvas);

            canvas.drawColor(0xFF000000);
            int i;
            for (i = 0; i < color.length; i++) {
                color[i] = 0x00000000;
            }
            
            paint1.setColor(0xFF333333);
            canvas.drawRect(0, 0, timebarL, 30, paint1);
            
            float timebarTop = 0;
            long time, timeTagPos;

            if (mPeriodListForFirstView.size() > 0) {
            	paint2.setColor(0xFFFFFFFF);
                paint2.setTextSize(textSize);
                canvas.drawText(mPeriodListForFirstView.get(0), 0 + timeTagOffsetForFirstView, timebarTop + 25, paint2);
                paint2.setTextAlign(Paint.Align.CENTER);
                for (i = 1; i < mPeriodListForFirstView.size(); i++) {
                    time = mPeriodListForFirstViewValues.get(i);
                    // Labels are placed by time from timebarStartTime with the scale truncated to
                    // a long, as in TimelineView.
                    timeTagPos = (time - timebarStartTime) / (long) currentScale;
                    canvas.drawText(mPeriodListForFirstView.get(i), (timeTagPos), timebarTop + 25, paint2);
                    long tagTime = (long) currentScale * timeTagPos + timebarStartTime;
                }
            }
            
            LogProcess.d( TAG, "startForFirstView size: " + startForFirstView.size() );
            
            if (startForFirstView.size() > 0) {
            	for (i = 0; i < startForFirstView.size(); i++) {
                	paint3.setColor(TimelineConstants.CLIP_COLOR_TO_INT);
                	paint3.setShader(mShaderForClip);
                    canvas.drawRect(startForFirstView.get(i), timebarTop + 30, startForFirstView.get(i) + diffForFirstView.get(i), timebarTop + timebarH, paint3);
                    float long_data = startForFirstView.get(i);
                    float long_data_diff = startForFirstView.get(i) + diffForFirstView.get(i);
                    saveTimebarColor(long_data, long_data_diff, paint3);
                }
            }
            long timebarMidTimePosition;

            if (alertForFirstView.size() > 0) {
                for (int j = 0; j < alertForFirstView.size(); j++) {
                	paint4.setColor(TimelineConstants.EVENT_COLOR_TO_INT);
                    paint4.setShader(mShaderForEvent);
                    float long_data = alertForFirstView.get(j);
                    canvas.drawRect(alertForFirstView.get(j), timebarTop + 30,
                    		alertForFirstView.get(j) + eventThick,
                            timebarTop + timebarH, paint4);
                    float long_data_diff = alertForFirstView.get(j) + eventThick;
                    saveTimebarColor(long_data, long_data_diff, paint4);
                }
            }
            
            // Same scroll-after-range-move step as TimelineView.
            if ((currentPeriodType == "5MINS") && (nextOrLastTimeRange)) {
            	timebarMidTimePosition = (long)((timebarMidTime - timebarStartTime) / currentScale);
            	
            	mTimebarHorizontalScrollView.scrollTo((int)timebarMidTimePosition, 0);

            	SystemClock.sleep(100);
            	
            	isTimebarLoadingFinished = true;
                nextOrLastTimeRange = false;
            }
            
        }

        /**
         * Same column marking as TimelineView, bounded above by timebarL.
         */
        private void saveTimebarColor(float data_l, float data_diff_l, Paint p) {
            int data = (int) data_l;
            int data_diff = (int) data_diff_l;
            int index;
            for (index = data; index < data_diff; index++) {
                if (index < timebarL) {
                    color[index] = p.getColor();
                }
            }
        }
    }

    /**
     * Every 500 ms, while the level is 5MINS or HOUR and a recording plays, refreshes the pointer
     * when playback has moved by at least the threshold: 10 s at 5MINS, 120 s at HOUR.
     */
    public class CurrentPointerThread extends Thread {
        public boolean isRunning = true;
        private long threshold = 120000;

        @Override
        public void run() {
        	LogProcess.d(TAG, "CurrentPointerThread run");
        	while (isRunning) {
                SystemClock.sleep(500);
                // DAY and HALFDAY are skipped; their pointer moves only on redraws.
                if (currentPeriodType != "5MINS" && currentPeriodType != "HOUR") {
                    continue;
                }
                if (currentPeriodType == "5MINS") {
                    threshold = 10000;
                } else if (currentPeriodType == "HOUR") {
                    threshold = 120000;
                }
                if (!DataProcess.isLiveVideo) {
                    // At 5MINS, lastPointerTime 20,000 and position 30,500 differ by 10,500, which
                    // reaches 10,000, so the pointer moves and lastPointerTime becomes 30,500.
                    if (mPlayerCenter.getCurrentPosition() - lastPointerTime >= threshold) {
                    	lastPointerTime = mPlayerCenter.getCurrentPosition();
                        currentPointerTime = DataProcess.msecTimeStamp + mPlayerCenter.getCurrentPosition();
                        if (currentPointerTime >= timebarStartTime && currentPointerTime <= timebarEndTime ) {
                        	isTimePointerInTimeRange = true;
                        } else {
                        	isTimePointerInTimeRange = false;
                        }
                        if (isTimePointerInTimeRange) {
                            // The redraw is posted to the handler so invalidate runs on the thread
                            // that built the views.
                            currentPointerHandler.sendEmptyMessage(0);
                        }
                    }
                }
            }

        }

        /**
         * SystemClock.sleep does not end on interrupt, so the loop stops at its next isRunning
         * check.
         */
        public void stopThread() {
            isRunning = false;
            interrupt();
            LogProcess.d(TAG, "CurrentPointerThread stop");
        }
    }
    
    /**
     * Applies a level change in one pass: resizes timebarL or advances the next clip, sets the
     * scale for the level's span, rebuilds a level when flagged, and posts to TimebarHandler.
     */
    private class TimelineViewThread extends Thread {
    	public boolean isRunning = true;    	
    	
    	@Override
        public void run() {
            while(isRunning){
            	LogProcess.d( TAG, "TimelineViewThread run" );
            	
            	// setTimeSize runs for zoom changes; for next-clip playback findNextClipTimeStamp
            	// moves past the clip just started, which needs nextClipStartTimeStamp to be set.
            	if (addOrMinusTime)
            		setTimeSize();
            	else if(isPlayNextClip){
            		LogProcess.d(TAG, "findNextClipTimeStamp in TimelineViewThread run()");
            		findNextClipTimeStamp(nextClipStartTimeStamp.longValue());
            	}
            	
            	// Spans: 5MINS 14,400,000 ms, HOUR 86,400,000 ms, others 604,800,000 ms, each over
            	// timebarL.
            	if (currentPeriodType == "5MINS"){
            		currentScale = TimelineUtility.getScale(timebarL, (240 * 60 * 1000));
            	}else if( currentPeriodType == "HOUR" ){
            		currentScale = TimelineUtility.getScale(timebarL, (24 * 60 * 60 * 1000));
            	}else {
            		currentScale = TimelineUtility.getScale(timebarL, TIMELINE_BASE);
            	}
            	
            	// The flags are cleared after use so the next pass does not rebuild again.
            	if (isFiveMinsToOneHour) {
                    chageTimeRangeForFiveMinsToOneHour();
                    isFiveMinsToOneHour = false;
                } else if( isOneHourToOther ){
                    chageTimeRangeForOneHourToOther();
                    isOneHourToOther = false;
                }
            	            	
            	timebarHandler.sendEmptyMessage(0);
            	
            	// The loop makes one pass; callers set isRunning to true before each run.
            	stopThread();
            }        	
        }    	
        
        public void stopThread() {
            LogProcess.d(TAG, "TimelineViewThread stop");
            isRunning = false;
            interrupt();
        }
    }
    
    /**
     * Fetches the week of clips and marks itself finished; isRunning is volatile because
     * LoadAlertListThread polls it from another thread.
     */
    private class LoadVideoThread extends Thread {
    	public volatile boolean isRunning = true;    	
    	
    	@Override       
        public void run() {
            LogProcess.d( TAG, "LoadVideoThread run" );            
            
            if( mJSON_Video == null ){
            	queryClipsList();
            }
            
            // stopThread runs even when no query was needed, otherwise LoadAlertListThread would
            // keep waiting.
            stopThread(); 
        }

        public void stopThread() {
            LogProcess.d( TAG, "LoadVideoThread stop" );
            isRunning = false;
            interrupt();
        }
    }
    
    /**
     * Fetches and stores the week of events, then marks itself finished for LoadAlertListThread.
     */
    private class LoadEventThread extends Thread {
    	public volatile boolean isRunning = true;    	
    	
    	@Override    
        public void run() {
            LogProcess.d( TAG, "LoadEventThread run" );            
            
            if( mJSON_Event == null ){
            	queryEventList();
            	eventDBProcessing();
            }
            
            stopThread(); 
        }

        public void stopThread() {
        	LogProcess.d( TAG, "LoadEventThread stop" );
            isRunning = false;
            interrupt();
        }
    }
    
    // builds the clip and alert lists of all timebar periods once the video and event loading threads are finished
    private class LoadAlertListThread extends Thread {
    	public boolean isRunning = true;
    	   	
    	/**
    	 * Spins without sleeping until both loaders report finished, then builds every level in
    	 * the order the slot layout needs: DAY and HALFDAY are appended first, and HOUR and 5MINS
    	 * go to their fixed slots after their windows are set.
    	 */
    	@Override    
        public void run() {
    		
        	while(isRunning){
        		if ( (!loadEventThread.isRunning) && (!loadVideoThread.isRunning) ) {
                	try {
                		LogProcess.d( TAG, "LoadAlertListThread run" );
                		
                    	// getStartList runs before getAlertList at each level because event
                    	// markers are kept only inside the clips just placed in clipList.
                    	getStartList("DAY");
                    	getAlertList("DAY");
                    	setPeriodDisplayTimeProcess("DAY");
                    	getStartList("HALFDAY");
                    	getAlertList("HALFDAY");
                    	setPeriodDisplayTimeProcess("HALFDAY");
                    	
                    	if (DataProcess.isLiveVideo) {
                            setTimebarStartAndEndTimeForOneHour(currentTime);
                        } else {
                        	setTimebarStartAndEndTimeForOneHour(DataProcess.msecTimeStamp);	
                        }
                    	
                    	setPeriodDisplayTimeProcess("HOUR");
                    	getStartList("HOUR");
                    	getAlertList("HOUR");
                    	
                    	if (DataProcess.isLiveVideo) {
                            setTimebarStartAndEndTimeForFiveMins(currentTime);
                        } else {
                        	setTimebarStartAndEndTimeForFiveMins(DataProcess.msecTimeStamp);	
                        }
                    	
                    	setPeriodDisplayTimeProcess("5MINS");
                    	getStartList("5MINS");
                    	getAlertList("5MINS");
                    	
						// stopThread ends the loop and sets loadAlertListThreadFinish.
						stopThread();
					} catch (Exception e) {
						// Any exception ends the thread the same way, leaving the slots built so
						// far.
						LogProcess.d( TAG, "LoadAlertListThread NullPointerException" );
						stopThread();
					}
                	
                }
        	}
        }

        public void stopThread() {
        	LogProcess.d( TAG, "LoadAlertListThread stop" );
            isRunning = false;
            interrupt();
            loadAlertListThreadFinish = true;
        }
    }
    
    /**
     * Builds and shows the first view before the week data arrive: window, labels, clip and event
     * positions, a post to TimebarHandlerForFirstView, then the pointer thread is started and the
     * loop ends.
     */
    private class DrawingFirstThread extends Thread {
    	public boolean isRunning = true;    	
    	
    	@Override    
        public void run() {
            while(isRunning){
            	
        		LogProcess.d( TAG, "DrawingFirstThread run" );
        		
        		if(DataProcess.isLiveVideo){
        			setTimebarStartAndEndTimeForFirstView(currentTime);
        		}else{
        			setTimebarStartAndEndTimeForFirstView(DataProcess.msecTimeStamp);
        		}
        		
        		setPeriodDisplayTimeProcessForFirstView();
        		
            	queryClipsListForFirstView();
            	queryEventListForFirstView();
            	
            	timebarHandlerForFirstView.sendEmptyMessage(0);
            	
            	try {
            		// Thread.start throws IllegalThreadStateException when the pointer thread has
            		// already been started; the catch stops that from escaping.
            		currentPointerThread.start();
                	stopThread();
            	} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }

        /**
         * Sets drawingFirstViewFinished so other code can see the first view has been posted.
         */
        public void stopThread() {
        	LogProcess.d( TAG, "DrawingFirstThread stop" );
        	drawingFirstViewFinished = true;
            isRunning = false;
            interrupt();
        }
    }
    
    /**
     * Runs on the UI thread: swaps in mTimeView at the new size and, subject to the range test,
     * the pointer view. The weak reference does not keep History alive; if it has been collected,
     * the null access is caught and printed.
     */
    private static class TimebarHandler extends Handler {
        WeakReference<History> mActivity;

        TimebarHandler(History activity) {
        	mActivity = new WeakReference<History>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	
        	LogProcess.d( TAG, "In timebarHandler" );
        	
        	History activity = mActivity.get();
        	
        	try {
            	// Old children, backgrounds and drawing caches are removed before re-adding, so
            	// the views are laid out again at the new timebarL.
            	if (activity.mTimebarForScrollView.getChildCount() != 0) {
                    activity.mTimebarForScrollView.removeView(activity.mTimeView);
                    activity.mTimelinePointer.removeView(activity.mTimelinePointerView);
                    
                    activity.mTimebarForScrollView.clearAnimation();
                    activity.mTimebarForScrollView.removeAllViews();
                    
                    if ( activity.mTimebarForScrollView.getBackground() != null ) {
                    	activity.mTimebarForScrollView.getBackground().setCallback(null);
                    }
                    if ( activity.mTimebarForScrollView.getBackground() != null ) {
                    	activity.mTimebarForScrollView.setBackgroundResource(0);
                    }
                    activity.mTimebarForScrollView.destroyDrawingCache();
	                
	                activity.mTimelinePointer.clearAnimation();
	                activity.mTimelinePointer.removeAllViews();
	                
	                if ( activity.mTimelinePointer.getBackground() != null ) {
	                	activity.mTimelinePointer.getBackground().setCallback(null);
	                }
	                if ( activity.mTimelinePointer.getBackground() != null ) {
	                	activity.mTimelinePointer.setBackgroundResource(0);
	                }
	                activity.mTimelinePointer.destroyDrawingCache();
	                
	                if ( activity.mTimeView.getBackground() != null ) {
	                	activity.mTimeView.getBackground().setCallback(null);
	                }
	                
	                if ( activity.mTimeView.getBackground() != null ) {
	                	activity.mTimeView.setBackgroundResource(0);
	                }
	                activity.mTimeView.destroyDrawingCache();
	                
	                if ( activity.mTimelinePointerView.getBackground() != null ) {
	                	activity.mTimelinePointerView.getBackground().setCallback(null);
	                }
	                
	                if ( activity.mTimelinePointerView.getBackground() != null ) {
	                	activity.mTimelinePointerView.setBackgroundResource(0);
	                }
	                activity.mTimelinePointerView.destroyDrawingCache();
                }
            	
            	// The view is added with width timebarL and height timebarH, so a zoom changes the
            	// scrollable length.
            	activity.mTimebarForScrollView.addView(activity.mTimeView, activity.timebarL, activity.timebarH);
            	
            	// for 5 mins and one hour, only show the pointer when it is in the new timebar range
            	if ( ((currentPeriodType != "5MINS") && (currentPeriodType != "HOUR")) || addOrMinusTime || activity.isTimePointerInTimeRange ) {
    	            activity.mTimelinePointer.addView(activity.mTimelinePointerView, activity.timebarL, activity.timebarH);
            	}
       		} catch (Exception e) {
       			e.printStackTrace();
       		}
        }
    }
    
    /**
     * Adds the first-view timebar and the pointer once DrawingFirstThread has filled the
     * first-view lists.
     */
    private static class TimebarHandlerForFirstView extends Handler {
        WeakReference<History> mActivity;

        TimebarHandlerForFirstView(History activity) {
        	mActivity = new WeakReference<History>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	
        	LogProcess.d( TAG, "In timebarHandlerForFirstView" );
        	
        	History activity = mActivity.get();
			
        	try {
            	activity.mTimebarForScrollView.addView(activity.mTimeViewForFirstView, activity.timebarL, activity.timebarH);
                activity.mTimelinePointer.addView(activity.mTimelinePointerView, activity.timebarL, activity.timebarH);
       		} catch (Exception e) {
       			e.printStackTrace();
       		}
        }
    }
    
    /**
     * Redraws the pointer on the UI thread when CurrentPointerThread reports movement.
     */
    private static class CurrentPointerHandler extends Handler {
        WeakReference<History> mActivity;

        CurrentPointerHandler(History activity) {
        	mActivity = new WeakReference<History>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	
        	History activity = mActivity.get();
        	
        	activity.mTimelinePointerView.invalidate();
        }
    }
    
    /**
     * Debug toasts of loadingTime: 0 for the first-view event query, 1 for a draw, 2 for the week
     * event query.
     */
    private static class ToastHandler extends Handler {
        WeakReference<History> mActivity;

        ToastHandler(History activity) {
        	mActivity = new WeakReference<History>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	
        	History activity = mActivity.get();
        	
        	switch (msg.what) {
            case 0:
                Toast.makeText(mContext, "Query Event Time For One day: " + activity.loadingTime, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(mContext, "Drawing Time: " + activity.loadingTime, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(mContext, "Query Event Time For One Week: " + activity.loadingTime, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        	}
        }
    }
}
