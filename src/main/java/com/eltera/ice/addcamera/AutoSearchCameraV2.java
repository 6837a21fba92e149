/*
 * Finds nearby camera access points by scanning Wi-Fi and keeping only SSIDs that start with
 * "ICE_" or "MINI_", then either joins one directly or lists them for the user to pick. onResume
 * registers WifiReceiver and starts a scan, and the receiver runs filterWifiList only after
 * wifiState has moved from Initial to WIFI_CHECKING. connectWifi hands the join to a
 * ConnectThread, whose one-second Timer polls the result and posts to uiHandler: message 99 opens
 * AddICEActivity with the SSID, message 7 opens CannotFindICE. scanResults is shared by the
 * filter, the adapter and the click listener, and onPause drops it.
 */
package com.eltera.ice.addcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;
import com.eltera.ice.addcamera.util.WifiUtility;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 1.To scanning the camera in foreground. 2.To connect the camera to wifi; if
 * the connection cannot be confirmed after a few checks, it will show failed.
 * 
 */
public class AutoSearchCameraV2 extends BasicActivity implements View.OnClickListener {

    // ===========================================================
    // Constants
    // ===========================================================

    // Basic
    private static final String TAG = "AutoSearchCameraV2";
    /**
     * Message code that uiHandler treats as "several cameras found": it stops the progress
     * animation and fills the list from scanResults.
     */
    private static final int FIRST = 0;

    // ===========================================================
    private class AutoSearchState {
        /**
         * Values of wifiState: each resume sets Initial, a connectivity broadcast moves it to
         * WIFI_CHECKING, and the next scan-results broadcast moves it to WIFI_SCANING.
         * filterWifiList, the check timer and startFailedInfo set the later values, and only
         * Initial and WIFI_CHECKING are tested anywhere.
         */
        public static final int Initial = -1;
        public static final int WIFI_CHECKING = 0;
        public static final int WIFI_SCANING = 1;
        public static final int WIFI_CONNECTING = 2;

        public static final int WIFI_FAILED = 3;
        public static final int WIFI_RESULT = 4;
    }

    // ===========================================================
    // Fields
    // ===========================================================

    // UI Fields
    private LinearLayout findingLayout;
    private ImageView findingImg;
    private LinearLayout mainLayout;
    private ImageView cancelImg;

    // Result View Fields
    private LinearLayout resultLayout;
    private ListView resultView;
    private ImageView nextImg;

    private Button btnOK;

    // Other Fields
    private AnimationDrawable mAnimationDrawable;
    /**
     * The filtered scan list; the adapter and resultClickListener index into this same list
     * object, so clearing it also empties what the adapter shows.
     */
    private List<ScanResult> scanResults;
    private ICECameraAdapter adapter;
    private WifiManager wifiManager;
    private WifiReceiver wifiReceiver;
    private int wifiState = AutoSearchState.Initial;
    private Timer wifiCheckTimer;
    private ICEManager iceManager = new ICEManager(this);
    private int selectedPosition = -1;
    private String mScanningPage;
    /**
     * The SSID the phone was on before joining the camera; ConnectThread records it and uiHandler
     * passes it on as the "LASTSSID" extra.
     */
    private String lastSSID = "";
    private String connectCameraSSID = "";
    /**
     * Count of failed one-second checks. It is static, so every instance shares it, and only
     * cancelLocalUpdateTimer resets it to 0.
     */
    private static int wifiCheckTimes = 0;

    // ===========================================================
    // OverrideMethod
    // ===========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        setContentView(R.layout.activity_auto_search_camera);
        findViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");

        // Get PAGE information and Init parameter
        mScanningPage = getIntent().getStringExtra("PAGE");
        Log.d(TAG, "Is from " + mScanningPage);

        // The "PAGE" extra chooses the mode. "ADD_DEVICE_STEP_3" shows the result list and lets
        // the user pick when more than one camera is found; any other value joins the first match.
        if (mScanningPage.equals("ADD_DEVICE_STEP_3")) {
            showResultLayout();
        } else {

            // Set "btnOK" text by mScanningPage
            btnOK.setText(R.string.connecting);

        }

        // Resetting to Initial on every resume means a scan-results broadcast is ignored until a
        // connectivity broadcast has arrived again.
        wifiState = AutoSearchState.Initial;
        selectedPosition = -1;

        // Clearing here empties the list an existing adapter may still hold. The receiver must be
        // registered before startScan, because initWifiReceiver is also where wifiManager is
        // fetched.
        if (scanResults != null) {
            scanResults.clear();
        }

        // Register wifi receiver
        initWifiReceiver();

        // Start scanning wifi
        wifiManager.startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // This balances the registration made on every onResume; clearAdapter then drops the list
        // and adapter so the next resume starts empty.
        unregisterReceiver(wifiReceiver);
        clearAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    protected void onStop() {
        // Cancels the polling timer and resets the failure count, so no further checks are
        // scheduled once the screen stops.
        cancelLocalUpdateTimer();
        super.onStop();
    }

    // ===========================================================
    // Callback Handler
    // ===========================================================

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // filterWifiList posts this only on the "ADD_DEVICE_STEP_3" page, when more than
                // one camera was found; the adapter wraps scanResults directly.
                case FIRST: // several cameras are found
                    mAnimationDrawable.stop();
                    adapter = new ICECameraAdapter(AutoSearchCameraV2.this, scanResults);
                    resultView.setAdapter(adapter);
                    break;
                // The check timer posts this after three failed polls. It leads to CannotFindICE,
                // and this screen finishes.
                case 7:
                    startFailedInfo(getResources().getString(R.string.makeSureCameraReset), View.VISIBLE,
                            View.INVISIBLE);
                    break;

                case 99:

                    // Only the exact locale string "ja_JP" puts the SSID before the localized
                    // text; every other locale appends it, e.g. the connectingTo text followed by
                    // "ICE_1234".
                    if (Locale.getDefault().toString().equals("ja_JP")) {
                        Toast.makeText(
                                AutoSearchCameraV2.this,
                                (String) msg.obj + AutoSearchCameraV2.this.getResources().getString(R.string.connectingTo),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(
                                AutoSearchCameraV2.this,
                                AutoSearchCameraV2.this.getResources().getString(R.string.connectingTo) + (String) msg.obj,
                                Toast.LENGTH_LONG).show();
                    }

                    // Go to Next Page, add device step 3
                    Intent intent = new Intent();
                    // The next page gets the camera SSID in "SSID" and the earlier network in
                    // "LASTSSID"; this activity is not finished here.
                    intent.putExtra("PAGE", "ADD_DEVICE_STEP_3");
                    intent.putExtra("SSID", msg.obj.toString());
                    intent.putExtra("LASTSSID", lastSSID);
                    intent.setClass(AutoSearchCameraV2.this, com.eltera.ice.addcamera.AddICEActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    // ===========================================================
    // Methods
    // ===========================================================

    // ===========================================================
    // LayoutMethod
    // ===========================================================

    private void findViews() {
        TextView title = (TextView) findViewById(R.id.txt_title);
        title.setText(getResources().getString(R.string.findNewCamera));

        cancelImg = (ImageView) findViewById(R.id.btn_title_left);

        cancelImg.setOnClickListener(this);
        cancelImg.setImageResource(R.drawable.btn_cancel_selector);
        cancelImg.setVisibility(View.VISIBLE);

        // To hide button: title_right
        findViewById(R.id.btn_title_right).setVisibility(View.INVISIBLE);

        // Scanning View
        findingLayout = (LinearLayout) findViewById(R.id.relativeContent);
        findingImg = (ImageView) findViewById(R.id.ivProgress);

        // Result View
        resultLayout = (LinearLayout) findViewById(R.id.add_camera_auto_search_result_layout);
        resultView = (ListView) findViewById(R.id.add_camera_auto_search_result_list);

        // Item taps go to resultClickListener, which joins the tapped SSID.
        resultView.setOnItemClickListener(resultClickListener);

        // Start animation
        mAnimationDrawable = (AnimationDrawable) findingImg.getDrawable();
        // The progress image's drawable must be an AnimationDrawable for the cast above to
        // succeed; uiHandler stops it when the list is filled.
        mAnimationDrawable.start();

        btnOK = (Button) findViewById(R.id.btnOK);
    }

    private void initWifiReceiver() {
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiReceiver = new WifiReceiver();
        IntentFilter filters = new IntentFilter();
        // The receiver returns at once on WIFI_STATE_CHANGED; only the scan-results and
        // connectivity actions move the state.
        filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filters.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, filters);
    }

    /**
     * Marks the search as failed, opens CannotFindICE and finishes this screen, so Back does not
     * return to the search.
     */
    private void startFailedInfo(String errorMsg, int resetVisibleType, int settingsVisibleType) {
        iceManager.dialogHandler.sendEmptyMessage(1);

        wifiState = AutoSearchState.WIFI_FAILED;

        startActivity(new Intent(this, CannotFindICE.class));
        finish();
    }

    private void connectWifi(String ssid, String password, int type) {
        Log.d(TAG, "To connect camera ssid : " + ssid);
        // Stores the target SSID, then runs the join on its own thread; results come back only
        // through uiHandler messages.
        connectCameraSSID = ssid;

        ConnectThread connectThread = new ConnectThread(ssid, password, type);
        connectThread.start();
    }

    private void filterWifiList() {
        clearAdapter();
        // clearAdapter first releases the previous list and adapter. Non-camera SSIDs are then
        // removed in place through the iterator; for example "HomeNet", "ICE_1234" and "MINI_ab"
        // leave "ICE_1234" and "MINI_ab".
        scanResults = wifiManager.getScanResults();
        Iterator<ScanResult> it = scanResults.iterator();
        while (it.hasNext()) {
            String ssid = it.next().SSID;
            if (!ssid.startsWith("ICE_") && !ssid.startsWith("MINI_")) {
                it.remove();
            } else {
                Log.d(TAG, "[ssid] " + ssid);
            }
        }

        int listSize = scanResults.size();
        Log.d(TAG, "listSize is " + listSize);

        if (mScanningPage.equals("ADD_DEVICE_STEP_3")) {
            iceManager.dialogHandler.sendEmptyMessage(1);
        }

        // There are three outcomes. No camera goes to the failure screen, and exactly one is
        // joined at once. Several are listed on the step-3 page; otherwise the first remaining
        // entry is joined, so with the example above that is "ICE_1234". Every join passes an
        // empty password and type 0.
        if (listSize <= 0) {
            startFailedInfo(getResources().getString(R.string.makeSureCameraReset), View.VISIBLE, View.INVISIBLE);
        } else if (listSize == 1) {

            wifiState = AutoSearchState.WIFI_RESULT;

            connectWifi(scanResults.get(0).SSID, "", 0);
        } else {

            wifiState = AutoSearchState.WIFI_RESULT;

            if (mScanningPage.equals("ADD_DEVICE_STEP_3")) {
                uiHandler.sendEmptyMessage(0);
            } else {
                connectWifi(scanResults.get(0).SSID, "", 0);
            }
        }

    }

    private void showFindingLayout() {

        findingLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Used on the step-3 page: it hides the finding view, shows the list and keeps the cancel
     * button visible.
     */
    private void showResultLayout() {

        findingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        mAnimationDrawable.start();
        cancelImg.setVisibility(View.VISIBLE);
    }

    /**
     * Runs both from onStop on the UI thread and from inside the timer task. Nulling
     * wifiCheckTimer lets the next ConnectThread create a fresh timer, and the failure count
     * restarts at 0.
     */
    private void cancelLocalUpdateTimer() {
        if (wifiCheckTimer != null) {
            Log.d(TAG, "cancelLocalUpdateTimer");
            wifiCheckTimes = 0;
            wifiCheckTimer.cancel();
            wifiCheckTimer = null;
        }
    }

    /**
     * Clears the drawable callback on each visible row's selection-image background. getChildAt
     * only returns rows currently laid out, so indices past them give null and are skipped.
     */
    private void removeListView() {
        if (resultView != null) {
            for (int i = 0; i < scanResults.size(); i++) {

                if (resultView.getChildAt(i) != null && resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_selected_iv) != null)
                    if (resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_selected_iv).getBackground() != null)
                        resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_selected_iv).getBackground().setCallback(null);
            }
        }
    }

    /**
     * Order matters. Callbacks are cleared while scanResults still gives the row count, then the
     * list is emptied and nulled, then the ListView drops its adapter. With nothing set it does
     * nothing.
     */
    private void clearAdapter() {
        if (scanResults != null) {
            removeListView();
            scanResults.clear();
            scanResults = null;
        }

        if (adapter != null) {
            resultView.setAdapter(null);
            adapter = null;
        }
    }

    /**
     * Clears the background callback on the cancel image, the main layout and the progress image,
     * nulling each field whose background it handled; fields without a background stay set. It
     * ends with clearList for the rows.
     */
    private void resetViewsBackground() {
        if (cancelImg != null && cancelImg.getBackground() != null) {
            cancelImg.getBackground().setCallback(null);
            cancelImg = null;
        }

        if (mainLayout != null && mainLayout.getBackground() != null) {
            mainLayout.getBackground().setCallback(null);
            mainLayout = null;
        }

        if (findingImg != null && findingImg.getBackground() != null) {
            findingImg.getBackground().setCallback(null);
            findingImg = null;
        }

        clearList();

    }

    /**
     * Like removeListView, but it also covers the cell layout's background, and it bounds each
     * index by the ListView's item count as well as the list size.
     */
    private void clearList() {
        if (resultView != null && scanResults != null) {
            for (int i = 0; i < scanResults.size(); i++) {

                if (i < resultView.getCount() && resultView.getChildAt(i) != null
                        && resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_llyout) != null
                        && resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_llyout).getBackground() != null)
                    resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_llyout).getBackground().setCallback(null);

                if (i < resultView.getCount() && resultView.getChildAt(i) != null
                        && resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_selected_iv) != null
                        && resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_selected_iv).getBackground() != null)
                    resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_selected_iv).getBackground().setCallback(null);

            }
        }

    }

    // ===========================================================
    // Thread
    // ===========================================================

    private class ConnectThread extends Thread {
        private String ssid;
        private String password;
        private int type;

        public ConnectThread(String ssid, String password, int type) {
            this.ssid = ssid;
            this.password = password;
            this.type = type;
        }

        @Override
        public void run() {
            // Records the current network before switching, so the next page can receive it as
            // "LASTSSID".
            lastSSID = WifiUtility.getCurrentSSID(wifiManager);

            // The join result is final so the timer task can read it. If it is false, every check
            // counts as a failure and the failure path fires on the third tick.
            final boolean enable = WifiUtility.connectWifi(AutoSearchCameraV2.this, ssid, password, type, true, false);

            Log.d(TAG, "ssid is " + ssid);
            Log.d(TAG, "enable is " + enable);

            iceManager.dialogHandler.sendEmptyMessage(1);

            // Only one check timer exists at a time. If one is already running, no new task is
            // scheduled, and the running task keeps its own ssid and enable. The first check comes
            // after 1000 ms, then one every 1000 ms.
            if (wifiCheckTimer == null) {
                wifiCheckTimer = new Timer();
                TimerTask wifiCheckTask = new TimerTask() {
                    @Override
                    public void run() {

                        // Success needs both the join result and Utility.checkSSID. The timer is
                        // cancelled before message 99 carries the SSID to the UI thread.
                        if (enable && Utility.checkSSID(wifiManager)) {
                            wifiState = AutoSearchState.WIFI_CONNECTING;
                            cancelLocalUpdateTimer();

                            Message msg = new Message();
                            msg.what = 99;
                            msg.obj = ssid;

                            uiHandler.sendMessage(msg);

                        } else {
                            // Example: failing ticks at about 1 s, 2 s and 3 s raise the count to
                            // 3, which exceeds 2, so the timer is cancelled and message 7 is
                            // posted.
                            wifiCheckTimes++;
                            if (wifiCheckTimes > 2) {
                                cancelLocalUpdateTimer();
                                uiHandler.sendEmptyMessage(7);
                            }
                        }
                    }
                };
                wifiCheckTimer.schedule(wifiCheckTask, 1000, 1000);
            }
        }
    }

    // ===========================================================
    // Inner and Anonymous Class
    // ===========================================================

    private class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts arrive on the UI thread. The action decides the step, and the current
            // wifiState gates whether a scan result is acted on.
            String action = intent.getAction();
            Log.d(TAG, "get action is " + action + " wifiState is " + wifiState);
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                return;
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                // A connectivity broadcast arms scan handling only from Initial; later
                // connectivity changes, e.g. while joining the camera, leave the state alone.
                if (wifiState == AutoSearchState.Initial) {
                    wifiState = AutoSearchState.WIFI_CHECKING;
                }
            } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) && wifiState == AutoSearchState.WIFI_CHECKING) {

                // Leaving WIFI_CHECKING first makes later scan-results broadcasts fall through, so
                // filterWifiList runs once per resume.
                wifiState = AutoSearchState.WIFI_SCANING;

                iceManager.dialogHandler.sendEmptyMessage(1);
                filterWifiList();
            }

        }
    }

    private class ICECameraAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ScanResult> iceCameras;

        public ICECameraAdapter(Context context, List<ScanResult> iceCameras) {
            inflater = LayoutInflater.from(context);
            this.iceCameras = iceCameras;
        }

        @Override
        public int getCount() {
            return iceCameras.size();
        }

        @Override
        public Object getItem(int position) {
            return iceCameras.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled. A new row is inflated only when convertView is null, its child
            // views are cached in a ViewHolder tag, and only the SSID text is rebound for each
            // position.
            ViewHolder myView;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ice_camera_cell, null);
                myView = new ViewHolder();
                myView.cellLayout = (RelativeLayout) convertView.findViewById(R.id.ice_camera_cell_llyout);
                myView.selectedImg = (ImageView) convertView.findViewById(R.id.ice_camera_cell_selected_iv);
                myView.showSSID = (TextView) convertView.findViewById(R.id.ice_camera_cell_ssid_tv);
                convertView.setTag(myView);
            } else {
                myView = (ViewHolder) convertView.getTag();
            }

            myView.showSSID.setText(iceCameras.get(position).SSID);

            return convertView;
        }

        private class ViewHolder {
            RelativeLayout cellLayout;
            ImageView selectedImg;
            TextView showSSID;
        }
    }

    // ===========================================================
    // Listener
    // ===========================================================

    private AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes scanResults, the same list the adapter shows, so the tapped row and
            // the joined SSID match.
            Log.d(TAG, "click item is " + scanResults.get(position).SSID);
            iceManager.dialogHandler.sendEmptyMessage(0);

            connectWifi(scanResults.get(position).SSID, "", 0);
        }
    };

    @Override
    public void onClick(View v) {
        // Only the title-left cancel button is handled. It finishes the screen, and onPause and
        // onStop then unregister the receiver and cancel the timer.
        switch (v.getId()) {
            case R.id.btn_title_left:
                finish();
                break;
        }
    }

}
