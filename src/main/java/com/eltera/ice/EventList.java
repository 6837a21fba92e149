/*
 * Shows the recorded events of one camera as a list, loading them either from a cloud API on a
 * background HandlerThread or, for "ice-mini" devices with an SD card present, from the camera's
 * SD card through a peer-to-peer command. On resume the screen first fetches settings if the
 * camera name is missing. It then either refreshes directly or, for "ice-mini", reads the SD card
 * status so that the capacity message on the main thread triggers the refresh. refreshEventList
 * clears the adapter and routes the load to ApiHandler (cloud) or P2pHandler (SD); both paths
 * append to the shared events list and post SET_ADAPTER or ERROR to UiHandler, which builds the
 * adapter and releases the isRefreshing guard. Static timers schedule a one-shot refresh five
 * minutes after each successful load and a 30-second timeout on the P2P path, and isPause makes
 * queued work stop while the screen is hidden.
 */
package com.eltera.ice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.ice.adapter.EventListAdapter;
import com.eltera.ice.list.util.CustomizeListView;
import com.eltera.ice.list.util.EventThumbnail;
import com.eltera.ice.p2p.util.P2PListener;
import com.eltera.ice.p2p.util.P2PManager;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.playback360.view.ShowDialog;
import com.eltera.ice.settings.util.SettingsState;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;
import com.elvefen.huzza.plugin.CloudAgent;
import com.elvefen.huzza.plugin.CloudAgentCommand;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventList extends BasicActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, CloudAgent.Callback, P2PListener {

    // data
    private static final String TAG = "EventList";
    private Context context;
    private ICEManager iceManager;

    /**
     * Camera identity fields come from the launching intent in getBundle; GET_SETTINGS can
     * overwrite the name, city, timezone and device type later, so checks on deviceType may change
     * outcome after onCreate.
     */
    private String cameraID;
    private String cameraName;
    private String cameraTimezone;
    private String cameraCity;
    private String deviceType;

    /**
     * The list the adapter shows; both load paths append to it and clearAdapter empties it, so a
     * load relies on the list having been cleared first.
     */
    private List<EventThumbnail> events;
    /**
     * Copy of the last merged cloud result, used by TEST_API_GET_EVENT to keep events that a
     * later, shorter server reply no longer contains.
     */
    private List<EventThumbnail> eventsOld;
    /**
     * Scratch list for the merge: old events with no date and time match in the fresh result,
     * collected before being appended to events.
     */
    private List<EventThumbnail> eventsTemp;
    /**
     * Upper bound passed to the cloud event query; a reply of this many or more skips the merge
     * with eventsOld.
     */
    private int sMaxEvent = 200;
    /**
     * Last position reported through setPosition; DownloadPicHandler passes it to loadImage so
     * thumbnails load from there.
     */
    private int position = 0;
    private ElteraJson elteraJson;
    /**
     * Static, so every instance of the screen shares it and it can be reached without an EventList
     * reference.
     */
    public static CloudAgent cloudAgent;
    private ApiHandler apiHandler;
    private HandlerThread apiThread;
    /**
     * Public and static so that other code can post a message here to make the current screen
     * reload; the handler holds the activity only weakly.
     */
    public static RefreshEventListHandler refreshEventListHandler;
    private DownloadPicHandler mDownloadPicHandler;

    /**
     * Set in onPause and cleared in onResume; the handlers check it to drop queued work while the
     * screen is hidden.
     */
    private boolean isPause;
    /**
     * Set by the ERROR path; onScrollStateChanged then skips thumbnail loading, and
     * refreshEventList clears it when a new load starts.
     */
    private boolean isEmptyEventList;
    /**
     * Guard against overlapping loads: set when refreshEventList dispatches a load and cleared by
     * SET_ADAPTER, ERROR, or ApiHandler when it drops a message because the screen is paused.
     */
    private boolean isRefreshing;
    /**
     * Set by pull-to-refresh and cleared when the load finishes; while set, a pending thumbnail
     * message does not start image loading.
     */
    private boolean isPullDownRefreshed = false;

    /**
     * Message code for DownloadPicHandler; queued with a delay on scroll idle and removed whenever
     * a scroll starts or the list is cleared.
     */
    private final static int GET_EVENT_THUMNAIL = 0x462;
    // UI
    private CustomizeListView eventListView;
    private TextView cameraNameView;
    private ImageView backImg;
    private ImageView SDCardCloudSwitchImage;
    private EventListAdapter eventListAdapter;
    private LinearLayout noItemLayout;

    private P2pHandler p2pHandler;
    private UiHandler uiHandler;
    /**
     * Static timer and task, shared across instances, for the automatic refresh; clearAdapter
     * cancels the timer and drops the task so the next cycle builds a fresh one.
     */
    private static Timer timer;
    private static RefreshTask refreshTask;

    /**
     * Handled by UiHandler alongside the UIEvent codes and SHOW_CAPACITY, so all of these values
     * must stay distinct from each other.
     */
    private final static int UPDATE_CAMERA_NAME = 112;

    /**
     * Negative codes for P2pHandler messages, kept apart from the codes used on the other
     * handlers.
     */
    private class P2pHandlerState {
        public static final int CHECK_P2P_CONNECTION = -999;
        public static final int GET_FILE_LIST = -998;
    }

    /**
     * Milliseconds the SD card path may take before CountP2pTask marks it timed out: 30000 ms is
     * 30 seconds.
     */
    private static final int COUNT_P2P_INTERVAL = 30000;
    /**
     * Character ranges used by getDate and getTime: characters 0 to 9 for the date part and 11 to
     * 18 for the time part, skipping the separator at index 10.
     */
    private static final int DATE_START_POSITION = 0;
    private static final int DATE_END_POSITION = 10;
    private static final int TIME_START_POSITION = 11;
    private static final int TIME_END_POSITION = 19;
    /**
     * Number of entries asked from the SD card in one file-list request, sent as "num".
     */
    private static final int NUM_OF_EVENT = 50;
    /**
     * Formats the current time as fourteen digits for the "time" field of the SD file-list
     * request; the pattern has no separators.
     */
    private static final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss", Locale.getDefault());
    /**
     * Static timeout timer and task for the P2P path; started on CHECK_P2P_CONNECTION and
     * cancelled once the list arrives, on pause, or when the timeout fires.
     */
    private static Timer countTimer;
    private static CountP2pTask countP2pTask;
    /**
     * Static flags shared with the Timer thread: isP2pTimeOut makes P2P results and handler
     * messages be ignored, and isGetFileListRunning lets only one file-list request go out per
     * connection check.
     */
    private static boolean isP2pTimeOut = false;
    private static boolean isGetFileListRunning = false;

    private P2PManager p2pManager;
    private TextView capacityTextView;

    private final static int SHOW_CAPACITY = 0xBB8;
    private String sdCapacity;

    /**
     * Chooses where the list comes from; it starts at INIT, and checkSdInfo or the switch button
     * sets CLOUD or SD.
     */
    private SourceMode sourceMode;
    /**
     * Command identifiers and the method string passed to CloudAgentCommand.builder for the SD
     * card file-list request; SHARED is passed when constructing P2PManager.
     */
    private static final int SD_CARD = 51;
    private static final int GET_SD_FILE_LIST = 29;
    private static final String GET = "get";
    private static final String SHARED = "shared";

    /**
     * INIT means the SD card state has not been read yet; CLOUD and SD select the load path in
     * refreshEventList.
     */
    public enum SourceMode {
        INIT, CLOUD, SD;
    }

    /**
     * Filled from the "sdcard" object of the camera status reply; hasNoVideo is set when the SD
     * list comes back empty or unparseable and adds a note to the capacity text.
     */
    private boolean hasSdCard = false;
    private long sdRemainSize = 0;
    private boolean hasNoVideo = false;

    /**
     * JSON keys read from both the cloud event list and the SD card reply.
     */
    private class JSONTag {
        public static final String EVENT_LIST = "event_list";
        public static final String TIME = "time";
        public static final String TYPE = "type";
        public static final String CLIPS = "clips";
    }

    /**
     * Runs on the Timer's own thread, so it only posts REFRESH to uiHandler and lets the reload
     * happen on the main thread.
     */
    public class RefreshTask extends TimerTask {
        public void run() {
            uiHandler.sendEmptyMessage(UIEvent.REFRESH);
        }
    }

    /**
     * Fires on the Timer thread after COUNT_P2P_INTERVAL and marks the P2P load as timed out,
     * which also shows the empty-list layout.
     */
    public class CountP2pTask extends TimerTask {
        public void run() {
            resetP2pCountTimerState(true);
        }
    }

    /**
     * Message codes for UiHandler; their values must not clash with UPDATE_CAMERA_NAME or
     * SHOW_CAPACITY, which the same switch handles.
     */
    private class UIEvent {
        public final static int SET_ADAPTER = 0;
        public final static int REFRESH = 4;
        public final static int ERROR = 7;
    }

    /**
     * Message codes for ApiHandler; they may reuse values from UIEvent because they go to a
     * different handler.
     */
    private class ApiHandlerState {
        public static final int GET_SETTINGS = 7;
        public static final int TEST_API_GET_EVENT = 11;
        public static final int GET_MAX_LOG = 15;
    }

    /**
     * Creates the lists, the cloud agent and the handlers. P2pHandler and UiHandler bind to the
     * main thread's looper, while ApiHandler runs on its own HandlerThread. getBundle must run
     * before findViews because findViews reads deviceType and cameraName. No load starts here;
     * onResume begins it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_eventlist);
        context = this;
        iceManager = new ICEManager(context);

        eventsOld = new ArrayList<EventThumbnail>();
        eventsTemp = new ArrayList<EventThumbnail>();
        events = new ArrayList<EventThumbnail>();
        isPause = false;
        isEmptyEventList = false;
        isRefreshing = false;
        cloudAgent = new CloudAgent(this);
        getBundle();
        findViews();
        getDeviceInfo();

        uiHandler = new UiHandler(this);
        // The P2P handler and manager exist only for "ice-mini" devices from the start;
        // refreshEventList builds them later if GET_SETTINGS turns the device type into
        // "ice-mini".
        if ("ice-mini".equals(deviceType)) {
            Log.d(TAG, "construct p2p handler");
            p2pHandler = new P2pHandler(this);
            p2pManager = new P2PManager(this, iceManager, this, SHARED);
        }
        mDownloadPicHandler = new DownloadPicHandler(this);
        refreshEventListHandler = new RefreshEventListHandler(this);
        // The API thread is started for each activity instance and quit when it is destroyed.
        apiThread = new HandlerThread("apiThread");
        apiThread.start();
        apiHandler = new ApiHandler(apiThread.getLooper());
        isRefreshing = false;
        // INIT until GET_MAX_LOG or the switch button picks a source.
        sourceMode = SourceMode.INIT;
    }

    /**
     * Stores the new intent and rereads the camera extras; no load starts here, the onResume that
     * follows does it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "[On New Intent]");
        setIntent(intent);
        getBundle();
    }

    /**
     * Resets the adapter's click state and starts a load unless DataProcess reports a retry in
     * progress, in which case only the retry dialog is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        isPause = false;
        if (eventListAdapter != null) {
            eventListAdapter.setClicked(false);
        }
        if (DataProcess.isRunRetry) {
            ShowDialog.showAlertDialog(context, "IS_SHOW_RETRUE_DIALOG", false);
        } else {
            // Without a camera name the settings are fetched first on the API thread, and
            // GET_SETTINGS calls doGetEvent once they are known.
            if (TextUtils.isEmpty(cameraName)) {
                apiHandler.sendEmptyMessage(ApiHandlerState.GET_SETTINGS);
            } else {
                doGetEvent();
            }
        }
    }

    /**
     * Non-"ice-mini" devices load cloud events at once. "ice-mini" devices first read the camera
     * status so the SD card state picks the source, and SHOW_CAPACITY then calls refreshEventList.
     * When called from GET_SETTINGS this runs on the API thread.
     */
    private void doGetEvent() {
        if (!"ice-mini".equals(deviceType)) {
            refreshEventList();
            DataProcess.checkRunRetryPlayVideo(this);
        } else {
            apiHandler.sendEmptyMessage(ApiHandlerState.GET_MAX_LOG);
        }
    }

    /**
     * Drops the list and all timers, and resets the static P2P flags so that the next visit starts
     * a new connection check instead of inheriting a timeout or a running request.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        isPause = true;

        clearAdapter(true);

        isP2pTimeOut = false;
        isGetFileListRunning = false;
    }

    /**
     * Quitting the HandlerThread ends the API thread and discards messages still queued on it. The
     * back image drawable's callback is cleared so it stops referring to the view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        apiThread.quit();
        if (backImg != null) {
            if (backImg.getBackground() != null) {
                backImg.getBackground().setCallback(null);
                backImg = null;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "This item is " + position);
    }

    /**
     * The switch button's tag records which icon is shown: the SD icon flips to cloud and the
     * other icon flips to SD, then the list reloads from the new source.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_title_left) {
            backMainList();
        } else if (v.getId() == R.id.btn_sdcard_cloud_switch) {
            if (SDCardCloudSwitchImage.getTag().equals("btn_sdcard_selector")) {
                SDCardCloudSwitchImage.setTag("btn_cloud_selector");
                SDCardCloudSwitchImage.setImageResource(R.drawable.btn_cloud_selector);
                sourceMode = SourceMode.CLOUD;
            } else {
                SDCardCloudSwitchImage.setTag("btn_sdcard_selector");
                SDCardCloudSwitchImage.setImageResource(R.drawable.btn_sdcard_selector);
                sourceMode = SourceMode.SD;
            }
            // Clears the new drawable's callback right after setting it, the same way clearAdapter
            // handles list item backgrounds.
            SDCardCloudSwitchImage.getDrawable().setCallback(null);
            refreshEventList();
        }

    }

    // Initial view
    private void findViews() {
        // Wires the title bar, the source switch and the list. The switch starts tagged as SD and
        // is only made visible for "ice-mini" devices. Pull-to-refresh reloads through
        // refreshEventList and ends the pull animation at once without waiting for the load.
        backImg = (ImageView) findViewById(R.id.btn_title_left);
        backImg.setOnClickListener(this);
        backImg.setImageResource(R.drawable.btn_back_selector);
        backImg.setVisibility(View.VISIBLE);
        SDCardCloudSwitchImage = (ImageView) findViewById(R.id.btn_sdcard_cloud_switch);
        SDCardCloudSwitchImage.setTag("btn_sdcard_selector");
        SDCardCloudSwitchImage.setImageResource(R.drawable.btn_sdcard_selector);
        SDCardCloudSwitchImage.setOnClickListener(this);

        if ("ice-mini".equals(deviceType)) {
            SDCardCloudSwitchImage.setVisibility(View.VISIBLE);
        }

        cameraNameView = (TextView) findViewById(R.id.txt_title);
        cameraNameView.setText(cameraName);

        eventListView = (CustomizeListView) findViewById(R.id.event_list);
        eventListView.setOnItemClickListener(this);

        noItemLayout = (LinearLayout) findViewById(R.id.event_list_no_item_layout);
        noItemLayout.setVisibility(View.INVISIBLE);

        capacityTextView = (TextView) findViewById(R.id.event_list_capacity_text_view);

        eventListView.setOnRefreshListener(new CustomizeListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "Pull down to refresh");
                isPullDownRefreshed = true;
                refreshEventList();
                eventListView.onRefreshComplete();
            }
        });
    }

    /**
     * SD mode is chosen only for an "ice-mini" device reporting a card; every other case falls
     * back to cloud.
     */
    private void checkSdInfo() {
        // check if can show sd card information or not
        if ("ice-mini".equals(deviceType) && hasSdCard) {
            sourceMode = SourceMode.SD;
        } else {
            sourceMode = SourceMode.CLOUD;
        }
    }

    /**
     * Reads the screen size and density only to log them; nothing is stored.
     */
    private void getDeviceInfo() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mDisplayWidth = dm.widthPixels;
        int mDisplayHeight = dm.heightPixels;
        float density = this.getResources().getDisplayMetrics().densityDpi;
        Log.d(TAG, "density = " + density + "displayWidth = " + mDisplayWidth + "displayHeight = "
                + mDisplayHeight);
    }

    /**
     * Replaces any running refresh timer with a new one and schedules a single run after 5 * 60 *
     * 1000 = 300000 ms, five minutes. The task is reused if one exists; clearAdapter sets it to
     * null on each new load, so a fresh task is normally created.
     */
    private void setRefreshTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        if (refreshTask == null) {
            refreshTask = new RefreshTask();
        }
        timer.schedule(refreshTask, 5 * 60 * 1000);
    }

    /**
     * Same pattern as setRefreshTimer for the P2P timeout: a new timer with a single run after
     * 30000 ms.
     */
    private void setCountP2pTimer() {
        if (countTimer != null) {
            countTimer.cancel();
        }
        countTimer = new Timer();
        if (countP2pTask == null) {
            countP2pTask = new CountP2pTask();
        }
        countTimer.schedule(countP2pTask, COUNT_P2P_INTERVAL);
    }

    // load image
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Thumbnails load only on the cloud path and only when the list is not empty. Stopping
        // schedules a load 1500 ms later, so short pauses between scrolls are cancelled by the
        // next touch-scroll before any download starts.
        Log.d(TAG, "scrollState " + scrollState);
        if (isEmptyEventList) {
            Log.d(TAG, "isEmptyEventList is true ");
            return;
        }
        if (sourceMode != SourceMode.SD) {
            // SCROLL_STATE_IDLE: The view is not scrolling
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mDownloadPicHandler.sendEmptyMessageDelayed(GET_EVENT_THUMNAIL, 1500);
            }

            // SCROLL_STATE_TOUCH_SCROLL: The user is scrolling using touch, and
            // their finger is still on the screen
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                if (eventListAdapter != null) {
                    eventListAdapter.interruptApiThread();
                }
                mDownloadPicHandler.removeMessages(GET_EVENT_THUMNAIL);
            }
        }

    }

    /**
     * Stops the adapter's download thread and cancels a pending thumbnail load; eventListAdapter
     * must be set before this is called, as it is used without a null check.
     */
    public void removeDownloadedMessage() {
        eventListAdapter.interruptApiThread();
        mDownloadPicHandler.removeMessages(GET_EVENT_THUMNAIL);
    }

    // Back main List
    private void backMainList() {
        // Marks the adapter as loading by user click, opens MainList and finishes this screen.
        Log.d(TAG, "To go back to main page!");
        if (eventListAdapter != null) {
            eventListAdapter.setUserClickloading(true);
        }
        Intent intent = new Intent();
        intent.setClass(EventList.this, MainList.class);
        startActivity(intent);
        finish();
    }

    /**
     * Starts one load unless one is already running; while paused it only clears the adapter. The
     * load goes to P2pHandler for SD mode on an "ice-mini" device and to the cloud query
     * otherwise. Results come back through SET_ADAPTER or ERROR, which clear isRefreshing.
     */
    private void refreshEventList() {
        Log.d(TAG, "refreshEventList() ");
        if (!isPause) {
            if (!isRefreshing) {

                Log.d(TAG, "uiHandler REFRESH !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                isRefreshing = true;

                // Clearing before the load matters because both load paths append to events rather
                // than replacing it.
                clearAdapter(false);

                isEmptyEventList = false;
                if ("ice-mini".equals(deviceType)) {
                    if (sourceMode == SourceMode.SD) {
                        // Built lazily because onCreate only creates them when the intent already
                        // named an "ice-mini" device.
                        if (p2pHandler == null) {
                            Log.d(TAG, "construct p2p handler");
                            p2pHandler = new P2pHandler(this);
                            p2pManager = new P2PManager(this, iceManager, this, SHARED);
                        }
                        capacityTextView.setVisibility(View.VISIBLE);
                        p2pHandler.sendEmptyMessage(P2pHandlerState.CHECK_P2P_CONNECTION);
                    } else {
                        capacityTextView.setVisibility(View.GONE);
                        apiHandler.sendEmptyMessage(ApiHandlerState.TEST_API_GET_EVENT);
                    }
                } else {
                    apiHandler.sendEmptyMessage(ApiHandlerState.TEST_API_GET_EVENT);
                }
            } else {
                Log.d(TAG, "Refreshing...");
            }
        } else {
            clearAdapter(true);
        }
    }

    /**
     * Tears down the current adapter: stops its download thread, drops thumbnails, detaches
     * callbacks from visible row backgrounds, empties events and forgets the adapter. It also
     * cancels pending thumbnail loads and both static timers. With no adapter, only the messages
     * and timers are cleared.
     */
    private void clearAdapter(boolean isClickLoading) {
        if (eventListAdapter != null) {
            eventListAdapter.setUserClickloading(isClickLoading);
            eventListAdapter.setPauseState(isPause);
            eventListAdapter.interruptApiThread();
            eventListAdapter.removeThumb();
            if (eventListView != null) {
                if (events != null) {
                    // getChildAt indexes only the rows currently on screen, so rows beyond the
                    // visible ones yield null and are skipped.
                    for (int i = 0; i < events.size(); i++) {
                        if (i < eventListView.getCount()) {
                            if (eventListView.getChildAt(i) != null) {
                                if (eventListView.getChildAt(i).getBackground() != null) {
                                    eventListView.getChildAt(i).getBackground().setCallback(null);
                                }
                            }
                        }
                    }
                }
            }
            if (events != null) {
                events.clear();
            }
            eventListAdapter.notifyDataSetChanged();
            // Setting the adapter to null makes later scroll and thumbnail messages skip image
            // loading until SET_ADAPTER builds a new one.
            eventListAdapter = null;
        }

        if (mDownloadPicHandler != null) {
            mDownloadPicHandler.removeMessages(GET_EVENT_THUMNAIL);
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (refreshTask != null) {
            refreshTask = null;
        }
        if (countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }
        if (countP2pTask != null) {

            countP2pTask = null;
        }
    }

    // Set position
    public void setPosition(int position) {
        // Stores the position that the next delayed thumbnail load starts from.
        this.position = position;
    }

    /**
     * Reads the camera extras from the current intent; the extras bundle must be present, as it is
     * dereferenced directly.
     */
    private void getBundle() {
        cameraName = getIntent().getExtras().getString("camera_name");
        cameraID = getIntent().getExtras().getString("camera_id");
        cameraTimezone = getIntent().getExtras().getString("camera_timezone");
        cameraCity = getIntent().getExtras().getString("camera_city");
        deviceType = getIntent().getExtras().getString("device_type");
        Log.d(TAG, "deviceType === " + deviceType);
        Log.d(TAG, "cameraID === " + cameraID);
    }

    /**
     * Returns the first ten characters of the string, or an empty string when it is shorter than
     * ten.
     */
    private String getDate(String utcTime) {
        String date = "";
        if (utcTime.length() >= DATE_END_POSITION) {
            date = utcTime.substring(DATE_START_POSITION, DATE_END_POSITION);
        }

        Log.d(TAG, "date === " + date);
        return date;
    }

    /**
     * Returns characters 11 to 18, eight characters after the separator at index 10, or an empty
     * string when the input has fewer than 19 characters.
     */
    private String getTime(String utcTime) {
        String time = "";
        if (utcTime.length() >= TIME_END_POSITION) {
            time = utcTime.substring(TIME_START_POSITION, TIME_END_POSITION);
        }
        return time;
    }

    /**
     * Only logs the failed command; the list state is left as it is.
     */
    @Override
    public void onParseCloudAgentCommandFailure(String camera_id, int CID, byte[] valueReceived) {
        Log.d(TAG, "onParseCloudAgentCommandFailure! cid: " + CID + " ; data: " + valueReceived);
        if (isP2pTimeOut) {
            return;
        }
    }

    /**
     * Receives the SD card file-list reply. Each entry's "time" is converted to a timestamp
     * through Utility, shown in the camera's timezone, and appended to events along with the raw
     * time string. Results arriving after the P2P timeout are ignored. A parse failure shows the
     * empty layout. Either way the dialog handler gets message 1, the counterpart of the 0 sent
     * when the connection check starts.
     */
    @Override
    public void onParseCloudAgentCommandSuccess(String camera_id, int CID,
            CloudAgentCommand commandFormat) {
        Log.d(TAG, "onParseCloudAgentCommandSuccess! \n" + "value: " + commandFormat.val
                + " ; code: " + commandFormat.code + " ; cid: " + CID + " ; cmd: "
                + commandFormat.cmd);
        if (isP2pTimeOut) {
            return;
        }

        try {
            JSONObject val = new JSONObject(commandFormat.val);
            // An empty "event" array sets hasNoVideo, which SHOW_CAPACITY uses to add a note to
            // the capacity text.
            JSONArray jsonArray = val.getJSONArray("event");
            Log.d(TAG, "   jsonArray  :" + jsonArray.length());
            if (jsonArray.length() <= 0) {
                hasNoVideo = true;
            } else {
                hasNoVideo = false;
            }

            for (int i = 0; i < jsonArray.length(); ++i) {
                long timeStamp = Utility.getDateTimeFromSD(jsonArray.getJSONObject(i).getString(
                        JSONTag.TIME), "0");

                String date = Utility.getDateFormatForEventlist(timeStamp, cameraTimezone);
                String time = Utility.getTimeFormat(timeStamp, cameraTimezone, false);
                EventThumbnail eventThumbnail = new EventThumbnail(cameraID, cameraName, date,
                        time, jsonArray.getJSONObject(i).getString(JSONTag.TYPE), jsonArray
                        .getJSONObject(i).getString(JSONTag.TIME), cameraTimezone, cameraCity);
                events.add(eventThumbnail);
            }
            uiHandler.sendEmptyMessage(UIEvent.SET_ADAPTER);

        } catch (JSONException e) {
            hasNoVideo = true;
            e.printStackTrace();
            Log.d(TAG, "JSONException e: " + e.toString());
            uiHandler.sendEmptyMessage(UIEvent.ERROR);
        }

        iceManager.dialogHandler.sendEmptyMessage(1);
    }

    /**
     * Wraps the request JSON in a CloudAgentCommand for the SD card file-list call and sends it to
     * the peer through the shared P2PManager.huzza connection; the reply arrives in
     * onParseCloudAgentCommandSuccess.
     */
    private void getFileList(String peerId, JSONObject value) {
        byte[] cmd = CloudAgentCommand.builder(SD_CARD, GET_SD_FILE_LIST, GET, value.toString(),
                peerId, null, null, null, null, -1);
        P2PManager.huzza.sendData(peerId, cmd);
    }

    /**
     * P2P status callback. For this camera it asks for the file list once a connection type other
     * than "NONE" is reported, unless the timeout already fired; when paused it ends the attempt
     * without a timeout.
     */
    @Override
    public void refreshUI(String peerId) {
        if (cameraID.equals(peerId)) {
            Log.d(TAG, "refreshUI ---- status : " + P2PManager.huzza.getConnectionType(peerId));
            if (!isPause) {
                if (!("NONE".equals(P2PManager.huzza.getConnectionType(cameraID)))) {
                    if (!isP2pTimeOut) {
                        p2pHandler.sendEmptyMessage(P2pHandlerState.GET_FILE_LIST);
                    }
                }
            } else {
                // Passing false clears the timeout flag, yet the reset still posts ERROR and hides
                // the dialog, as it does for a real timeout.
                resetP2pCountTimerState(false);
            }
        }
    }

    @Override
    public void getCameraList() {
        Log.d(TAG, "getCameraList");
    }

    /**
     * Synchronized because it runs both on the Timer thread, through CountP2pTask, and from
     * refreshUI. It records whether this was a timeout, cancels the timeout timer, hides the
     * dialog through message 1 and shows the empty layout.
     */
    private synchronized void resetP2pCountTimerState(boolean isTimeOut) {
        Log.d(TAG, "is time out : " + isTimeOut);
        isP2pTimeOut = isTimeOut;
        resetP2pTimer();
        iceManager.dialogHandler.sendEmptyMessage(1);
        uiHandler.sendEmptyMessage(UIEvent.ERROR);
    }

    /**
     * Cancels and forgets the timeout timer without touching the flags; SET_ADAPTER calls it once
     * the SD list has arrived.
     */
    private void resetP2pTimer() {
        if (countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }
        if (countP2pTask != null) {
            countP2pTask = null;
        }
    }

    /**
     * Runs the SD card path on the main thread. Every message first checks network, pause and
     * timeout; a missing network also shows a warning and the empty layout.
     */
    private class P2pHandler extends Handler {
        WeakReference<EventList> mActivity;
        /**
         * Request body reused for every GET_FILE_LIST message; put replaces "num" and "time" each
         * time, so no old values remain.
         */
        JSONObject VAL = new JSONObject();

        P2pHandler(EventList activity) {
            mActivity = new WeakReference<EventList>(activity);
        }

        public void handleMessage(Message msg) {
            Log.d(TAG, "in P2PHandler handleMessage");
            if (!Utility.isInternetAvailable(context)) {
                Log.d(TAG, "!isInternetAvailable");
                Utility.showAlertDialog(EventList.this,
                        EventList.this.getResources().getString(R.string.warning),
                        EventList.this.getResources().getString(R.string.noNetworkConnectivity));
                uiHandler.sendEmptyMessage(UIEvent.ERROR);
                return;
            }
            if (isPause) {
                Log.d(TAG, "in P2PHandler handleMessage, activity was paused!");
                return;
            }
            if (isP2pTimeOut) {
                Log.d(TAG, "in P2PHandler handleMessage, current is time out!");
                return;
            }
            switch (msg.what) {
                // Starts a connection attempt: shows the dialog, clears the static flags and
                // starts the 30-second timeout. With no connection, setP2PConnect is asked to
                // connect and refreshUI later posts GET_FILE_LIST. With a connection, the list is
                // requested straight away.
                case P2pHandlerState.CHECK_P2P_CONNECTION:
                    iceManager.dialogHandler.sendEmptyMessage(0);
                    isP2pTimeOut = false;
                    isGetFileListRunning = false;
                    Utility.setWhoCloudAgentCommand(TAG);
                    Log.d(TAG,
                            "P2PHandler ConnectionType: "
                                    + P2PManager.huzza.getConnectionType(cameraID));
                    setCountP2pTimer();

                    if ("NONE".equals(P2PManager.huzza.getConnectionType(cameraID))) {
                        p2pManager.setP2PConnect(cameraID);
                    } else {
                        p2pHandler.sendEmptyMessage(P2pHandlerState.GET_FILE_LIST);
                    }

                    break;
                case P2pHandlerState.GET_FILE_LIST:
                    // Both refreshUI and the connection check can post this message, and the flag
                    // lets only the first one send a request until the next connection check or
                    // onPause resets it.
                    if (!isGetFileListRunning) {
                        isGetFileListRunning = true;
                        try {
                            VAL.put("num", NUM_OF_EVENT);
                            VAL.put("time", mSimpleDateFormat.format(System.currentTimeMillis()));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "VAL.toString(): " + VAL.toString());
                        getFileList(cameraID, VAL);
                    }
                    break;

            }
        }
    }

    /**
     * Static handler holding the activity weakly, so a message posted after the screen is gone is
     * dropped instead of keeping the activity alive.
     */
    public static class RefreshEventListHandler extends Handler {
        WeakReference<EventList> mActivity;

        RefreshEventListHandler(EventList activity) {
            mActivity = new WeakReference<EventList>(activity);
        }

        public void handleMessage(Message msg) {
            EventList eventList = mActivity.get();
            if (msg == null || eventList == null) {
                return;
            }
            eventList.refreshEventList();
        }
    }

    /**
     * Delayed thumbnail loading, held weakly like the other static handlers.
     */
    static class DownloadPicHandler extends Handler {
        WeakReference<EventList> mActivity;

        DownloadPicHandler(EventList activity) {
            mActivity = new WeakReference<EventList>(activity);
        }

        public void handleMessage(Message msg) {
            EventList eventList = mActivity.get();
            if (msg == null || eventList == null) {
                return;
            }
            switch (msg.what) {
                case GET_EVENT_THUMNAIL:
                    Log.d(TAG, "GET_EVENT_THUMNAIL eventListAdapter is "
                            + eventList.eventListAdapter + " isPullDownRefreshed === "
                            + eventList.isPullDownRefreshed);
                    // Images load only when a cloud adapter exists and no pull-to-refresh is in
                    // progress; the adapter's thread is woken before loading from the stored
                    // position.
                    if (!eventList.isPullDownRefreshed && eventList.eventListAdapter != null
                            && eventList.sourceMode != SourceMode.SD) {
                        eventList.eventListAdapter.wakeupApiThread();
                        eventList.eventListAdapter.loadImage(eventList.position, true);
                    }
                    break;
            }
        }

    }

    /**
     * Main-thread side of every load. Each result path ends here, so this is where the list is
     * rebuilt, the refresh guard is released and the next automatic refresh is scheduled.
     */
    static class UiHandler extends Handler {
        WeakReference<EventList> mActivity;

        UiHandler(EventList activity) {
            mActivity = new WeakReference<EventList>(activity);
        }

        public void handleMessage(Message msg) {
            EventList eventList = mActivity.get();
            if (msg == null || eventList == null) {
                return;
            }
            switch (msg.what) {
                // Builds a fresh adapter over the same events list, shows the list and schedules
                // the five-minute refresh. In SD mode it also shows the capacity line and cancels
                // the P2P timeout, since the load finished in time.
                case UIEvent.SET_ADAPTER:
                    Log.d(TAG, "UIEvent.SET_ADAPTER\nevents.size(): " + eventList.events.size());
                    for (EventThumbnail event : eventList.events) {
                        Log.d(TAG, "pic = " + event.getThumbnailfromPosition(event.getIndex()));
                    }

                    eventList.cameraNameView.setText(eventList.cameraName);
                    eventList.eventListAdapter = new EventListAdapter(eventList, eventList.events,
                            eventList.eventListView, eventList.iceManager, eventList.deviceType,
                            eventList.sourceMode);
                    eventList.eventListView.setAdapter(eventList.eventListAdapter);
                    eventList.eventListAdapter.setPauseState(false);
                    eventList.eventListView.setVisibility(View.VISIBLE);
                    eventList.noItemLayout.setVisibility(View.INVISIBLE);
                    eventList.setRefreshTimer();

                    eventList.isRefreshing = false;
                    eventList.isPullDownRefreshed = false;
                    if (SourceMode.SD.equals(eventList.sourceMode)) {
                        eventList.capacityTextView.setVisibility(View.VISIBLE);
                        eventList.resetP2pTimer();
                    }
                    break;
                case UPDATE_CAMERA_NAME:
                    eventList.cameraNameView.setText(eventList.cameraName);
                    break;
                // Shows the empty layout and sets isEmptyEventList so scrolling stops requesting
                // thumbnails; clearing both refresh flags lets the next refresh start.
                case UIEvent.ERROR:
                    Log.d(TAG, "uiHandler ERROR !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    eventList.noItemLayout.setVisibility(View.VISIBLE);
                    eventList.eventListView.setVisibility(View.INVISIBLE);
                    eventList.isEmptyEventList = true;
                    eventList.isRefreshing = false;
                    eventList.isPullDownRefreshed = false;
                    break;
                case UIEvent.REFRESH:
                    if (!eventList.isPause) {
                        eventList.refreshEventList();
                    }
                    break;

                // Posted after the camera status is read. In SD mode it shows the switch and
                // builds text such as "<size> <available label>" with the no-video note in
                // parentheses, and sets the switch to the SD icon; otherwise it sets the cloud
                // icon. Either way the list then reloads from the chosen source.
                case SHOW_CAPACITY:
                    if (eventList.sourceMode.equals(SourceMode.SD)) {
                        eventList.SDCardCloudSwitchImage.setVisibility(View.VISIBLE);
                        String message = eventList.sdCapacity + " "
                                + eventList.getString(R.string.sd_capacity_available);
                        if (eventList.hasNoVideo) {
                            message += "(" + eventList.getString(R.string.sd_has_no_video) + ")";
                        }
                        eventList.capacityTextView.setText(message);
                        eventList.SDCardCloudSwitchImage
                                .setImageResource(R.drawable.btn_sdcard_selector);
                        eventList.SDCardCloudSwitchImage.setTag("btn_sdcard_selector");
                    } else {
                        eventList.SDCardCloudSwitchImage
                                .setImageResource(R.drawable.btn_cloud_selector);
                        eventList.SDCardCloudSwitchImage.setTag("btn_cloud_selector");
                    }
                    eventList.refreshEventList();
                    break;
            }

        }
    }

    /**
     * Runs network calls on apiThread so they stay off the main thread. Every message first checks
     * connectivity; without it a warning is shown and ERROR is posted.
     */
    private class ApiHandler extends Handler {

        public ApiHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            if (!Utility.isInternetAvailable(context)) {
                Log.d(TAG, "!isInternetAvailable");
                Utility.showAlertDialog(EventList.this,
                        EventList.this.getResources().getString(R.string.warning),
                        EventList.this.getResources().getString(R.string.noNetworkConnectivity));
                uiHandler.sendEmptyMessage(UIEvent.ERROR);
                return;
            }
            // A message queued before onPause is dropped, and its refresh guard released. The
            // next onResume starts a fresh load.
            if (isPause) {
                isRefreshing = false;
                return;
            }
            switch (msg.what) {

                // Queries up to sMaxEvent cloud events. Each entry's "time" must parse as a long;
                // a bad value throws, which the catch below turns into ERROR. A missing reply, a
                // non-object reply or a reply without "event_list" also posts ERROR.
                case ApiHandlerState.TEST_API_GET_EVENT:
                    Utility.setEventListCameraStatus(context, cameraID, false);
                    elteraJson = iceManager.getEventListByNumber(iceManager.getToken(),
                            cameraID, sMaxEvent);
                    if (elteraJson != null) {
                        Object jsonObj = elteraJson.getJsonObj();
                        if (jsonObj instanceof JSONObject) {
                            try {
                                JSONObject obj = (JSONObject) jsonObj;
                                if (obj.has(JSONTag.EVENT_LIST)) {
                                    JSONArray array = obj.getJSONArray(JSONTag.EVENT_LIST);
                                    Log.d(TAG, "event size get from server= " + array.length());
                                    for (int i = 0; i < array.length(); i++) {
                                        String utcTime = array.getJSONObject(i).getString(JSONTag.TIME);
                                        Long formatTime = Long.valueOf(utcTime);
                                        String date = Utility.getDateFormatForEventlist(formatTime,
                                                cameraTimezone);
                                        String time = Utility.getTimeFormat(formatTime, cameraTimezone,
                                                false);
                                        String type = array.getJSONObject(i).getString(JSONTag.TYPE);
                                        Log.d(TAG, "utcTime: " + utcTime + "formatTime : "
                                                + formatTime + "cameraTimezone : "
                                                + cameraTimezone);
                                        Log.d(TAG, "event" + i + " -- date: " + date + "time : "
                                                + time + "type : " + type);
                                        Log.d(TAG,
                                                "------------------------------------------------------------ ");
                                        EventThumbnail eventThumbnail = new EventThumbnail(
                                                cameraID, cameraName, date, time, type, utcTime,
                                                cameraTimezone, cameraCity);

                                        if (array.getJSONObject(i).has(JSONTag.CLIPS)) {
                                            int j;
                                            JSONArray clipsArray = array.getJSONObject(i)
                                                    .getJSONArray(JSONTag.CLIPS);
                                            // Types "35" and "AD" keep one clip in slot 0, taken
                                            // from index 1 when it exists. For example, with one
                                            // clip, j starts at 1, 1 >= 1 resets it to 0, and clip
                                            // 0 is used. Other types copy every clip to the same
                                            // index.
                                            if (type.equals("35") || type.equals("AD")) {
                                                // The event which type is
                                                // AD needs to download
                                                // path is 0.
                                                j = 1;
                                                if (j >= clipsArray.length()) {
                                                    j = 0;
                                                }
                                                Log.d(TAG, "i = " + i + " -- j= " + j
                                                        + " --url is " + clipsArray.getString(j));
                                                eventThumbnail.setPathList(0,
                                                        clipsArray.getString(j));
                                            } else {
                                                for (j = 0; j < clipsArray.length(); j++) {
                                                    Log.d(TAG, "i = " + i + " -- j= " + j
                                                            + " --url is " + clipsArray.getString(j));
                                                    eventThumbnail.setPathList(j,
                                                            clipsArray.getString(j));
                                                }
                                            }
                                            Log.d(TAG,
                                                    "------------------------------------------------------------ ");
                                        }

                                        events.add(eventThumbnail);
                                    }

                                    // A short reply is merged with the previous result. An old
                                    // event is kept only when no new event has both the same time
                                    // and date; kept ones go after the new ones. Example: old [A,
                                    // B, C] and new [B, C, D] give events [B, C, D, A].
                                    if (events.size() < sMaxEvent) {
                                        /**
                                         * Prints events
                                         */
                                        for (int i = 0; i < events.size(); i++) {
                                            Log.d(TAG, "event size events item  = " + events.get(i));
                                        }
                                        if (eventsOld.size() > 0) {
                                            eventsTemp.clear();
                                            for (EventThumbnail oldPic : eventsOld) {
                                                boolean isAdd = true;
                                                for (int i = 0; i < events.size(); i++) {
                                                    if (oldPic.getTime().equals(events.get(i).getTime())) {
                                                        if (oldPic.getDate().equals(
                                                                events.get(i).getDate())) {
                                                            isAdd = false;
                                                        }
                                                    }
                                                }
                                                if (isAdd) {
                                                    eventsTemp.add(oldPic);
                                                }
                                            }
                                            if (eventsTemp.size() > 0) {
                                                for (int i = 0; i < eventsTemp.size(); i++) {
                                                    events.add(eventsTemp.get(i));
                                                }
                                                eventsOld.clear();
                                                // Inserting at index 0 while walking from the end
                                                // copies events into eventsOld in the same order:
                                                // events [X, Y] adds Y, then X before it, giving [X,
                                                // Y]. When no old event was kept, eventsOld is not
                                                // rebuilt.
                                                for (int i = events.size(); i > 0; i--) {
                                                    eventsOld.add(0, events.get(i - 1));
                                                }
                                            }
                                        } else {
                                            eventsOld.clear();
                                            for (int i = events.size(); i > 0; i--) {
                                                eventsOld.add(0, events.get(i - 1));
                                            }
                                        }
                                    }
                                    uiHandler.sendEmptyMessage(UIEvent.SET_ADAPTER);
                                } else {
                                    Log.d(TAG, "obj don't have event list");
                                    uiHandler.sendEmptyMessage(UIEvent.ERROR);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d(TAG, "Exception: " + e.toString());
                                uiHandler.sendEmptyMessage(UIEvent.ERROR);
                            }
                        } else {
                            uiHandler.sendEmptyMessage(UIEvent.ERROR);
                        }
                    } else {
                        Log.d(TAG, "elteraJson == null");
                        uiHandler.sendEmptyMessage(UIEvent.ERROR);
                    }
                    break;

                // Reads the "sdcard" object of the camera status: "status" defaults to false and
                // "remain" to -1. The capacity text is formatted only when "remain" is present.
                // When the reply is missing or not an object, no message is posted.
                case ApiHandlerState.GET_MAX_LOG: {
                    ElteraJson elteraJson = iceManager.getCameraStatus(cameraID,
                            iceManager.getToken());
                    if (elteraJson != null) {
                        Object jsonObj = elteraJson.getJsonObj();
                        if (jsonObj instanceof JSONObject) {
                            JSONObject root = (JSONObject) jsonObj;
                            JSONObject sdcardJson;
                            try {
                                sdcardJson = root.optJSONObject("sdcard");
                                if (sdcardJson != null) {
                                    hasSdCard = sdcardJson.optBoolean("status", false);
                                    long remain = sdcardJson.optLong("remain", -1);
                                    sdRemainSize = remain;
                                    if (remain != -1) {
                                        sdCapacity = sizeToString(remain);
                                    }
                                }
                                // Picks SD or cloud from the card state, then SHOW_CAPACITY on the
                                // main thread updates the switch and starts the load.
                                checkSdInfo();
                                uiHandler.sendEmptyMessage(SHOW_CAPACITY);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                }

                // Fills the camera name, city, timezone and type from the settings profile. The
                // title is updated through the UI handler, then doGetEvent runs on this thread
                // with the new device type.
                case ApiHandlerState.GET_SETTINGS:
                    elteraJson = iceManager
                            .getCameraSettings(cameraID, iceManager.getToken(), true);
                    if (elteraJson != null && elteraJson.getJsonObj() instanceof JSONObject) {
                        JSONObject settingsObj = (JSONObject) elteraJson.getJsonObj();
                        SettingsState settingsState = new SettingsState(EventList.this, settingsObj,
                                cameraID);
                        cameraCity = Utility.getCityHourGMT(Utility.getCityTimezone(settingsState
                                .getProfile().getCity()));
                        cameraName = settingsState.getProfile().getName();
                        cameraTimezone = settingsState.getProfile().getTimeZone();
                        deviceType = settingsState.getProfile().getCamType();
                        LogProcess.d(TAG, "camName=" + cameraName + ", camCity=" + cameraCity
                                + " ,camType=" + deviceType + ", camTimezone=" + cameraTimezone);
                        uiHandler.sendEmptyMessage(UPDATE_CAMERA_NAME);
                        doGetEvent();
                    } else {
                        Log.d(TAG, "ConstantValue.Api.GET_SETTINGS, elteraJson == null");
                        uiHandler.sendEmptyMessage(UIEvent.ERROR);
                    }
                    break;
            }

        }

    }

    /**
     * Divides by 1024 until the value drops below 1024, counting the steps; the count picks the
     * unit label, starting from "KB" for no division. Example: 1536 gives 1.5 after one step, so
     * the result is "1.50MB".
     */
    private String sizeToString(long size) {
        String s = "";
        double ret = size;
        int cnt = 0;

        while (ret >= 1024) {
            ret = ret / 1024;
            ++cnt;
        }
        switch (cnt) {
            case 0:
                s = String.format("%.2f", ret) + "KB";
                break;
            case 1:
                s = String.format("%.2f", ret) + "MB";
                break;
            case 2:
                s = String.format("%.2f", ret) + "GB";
                break;
            case 3:
                s = String.format("%.2f", ret) + "TB";
                break;
            // Four or more divisions fall through here and give the number with no unit.
            default:
                s += String.format("%.2f", ret);
                break;
        }
        return s;
    }
}
