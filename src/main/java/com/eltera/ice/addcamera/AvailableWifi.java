/*
 * Shows the Wi-Fi networks that a camera reports from its site survey so the user can pick one for
 * the camera to join, either while adding a camera or while changing a camera's network. onResume
 * starts a refresh that posts message 0 to ApiHandler on a background HandlerThread, which logs
 * into the camera and then chains message 1 to run the survey, builds wifiList and posts message 0
 * to uiHandler, which binds AvailableWifiAdapter to the list. Failures post codes 7, 9, 10 or 11
 * to uiHandler instead, which either opens UnableToConnectICEActivity or swaps in the reminder
 * layout. The flags isPause and isRefreshing are set on the UI thread and read by the background
 * steps, so a paused screen stops work and repeated refresh requests do not overlap. Tapping a row
 * opens InputPassword, the final row opens AddWifiNetwork, and a cancelled result from either one
 * closes this screen.
 */
package com.eltera.ice.addcamera;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;
import com.eltera.ice.addcamera.util.AccessPoint;
import com.eltera.ice.addcamera.util.WifiSignalIcon;
import com.eltera.ice.addcamera.util.WifiState;
import com.eltera.ice.addcamera.util.WifiUtility;
import com.eltera.ice.list.util.CustomizeListView;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * AvailableWifi shows the wifi list read from the camera's site survey.
 */
public class AvailableWifi extends BasicActivity implements View.OnClickListener {
    // Activity View
    private static final String TAG = "AvailableWifi";
    /**
     * Sleep step in milliseconds for checkWifiInfo, which sleeps five times per round, so each
     * round waits about 5 seconds.
     */
    private final static int CHECK_INTERVAL = 1000;
    /**
     * Request code for the manual add-network screen; the per-network InputPassword screen uses
     * the literal 999, and onActivityResult ignores both codes and looks only at the result code.
     */
    private static final int START_MANUAL_ADD_WIFI = 998;

    private ImageView backImg;
    private TextView pageTitle;

    /**
     * Pull-to-refresh list that hosts AvailableWifiAdapter; it is shown by initialUI and hidden by
     * showErrorLayout.
     */
    private CustomizeListView wifiListView;
    private LinearLayout availableWifiLayout;
    private Button rescanBtn;

    /**
     * Reminder panel shown in place of availableWifiLayout when the scan cannot be shown; the two
     * layouts are always toggled together so only one is visible.
     */
    private LinearLayout reminderConnectingLayout;
    private TextView remindConnectingTitleTV;
    private TextView remindConnectingContentTV;
    private ImageView remindConnectingTopIV;
    private ImageView remindConnectingBottomIV;
    private Button remindConnectingBtn;

    // Members
    private static ApiHandler apiHandler;
    /**
     * The single list shared with the adapter: uiHandler case 0 passes this same object to
     * AvailableWifiAdapter, so clearing it here empties what the adapter shows.
     */
    private List<WifiState> wifiList = new ArrayList<WifiState>();

    /**
     * Null whenever no list is bound; clearAdapter uses that null to skip its cleanup, and
     * uiHandler case 0 creates a fresh adapter for each completed scan.
     */
    private AvailableWifiAdapter availableWifiAdapter;
    private WifiManager wifiManager;

    /**
     * Wraps camera login, site survey and the waiting dialog; dialogHandler message 0 is sent only
     * by showWaitingDialog, and message 1 is sent on every path that ends a request.
     */
    private ICEManager iceManager = new ICEManager(this);

    // Flag
    private boolean isRefreshing = false;
    /**
     * Set in onPause and cleared in onResume; ApiHandler and checkWifiInfo read it from the
     * background thread and abandon their work when it is true.
     */
    private boolean isPause = false;

    /**
     * SSID from the launching intent with quotes removed; a survey entry with this exact SSID is
     * pinned to the top of the list.
     */
    private String lastSSID = "";
    /**
     * Defaults to ICEManager.LOCAL_SERVER and is overwritten only when the intent carries extras;
     * both the login and the survey are sent to this address.
     */
    private String cameraIP = ICEManager.LOCAL_SERVER;
    /**
     * True for the change-network flow: it skips checkWifiInfo, requires the phone to be on
     * cameraConnectSSID, and routes errors to the reminder layout rather than the
     * unable-to-connect screen.
     */
    private boolean isChangeWifi = false;
    /**
     * Network name the phone must be joined to in the change-network flow; it also chooses the
     * reminder images and fills the reminder texts.
     */
    private String cameraConnectSSID = "";

    /**
     * Passed to cameraLogin; the waiting dialog is shown only while it is below 1, and every new
     * refresh or failed login resets it to 0.
     */
    private int reLoginCount = 0;

    /**
     * Result codes of checkWifiInfo; only PAUSE_ERROR makes the login step stop, so CONNECT_ERROR
     * still goes on to the login attempt.
     */
    private class InfoState {
        public static final int CONNECTED = 0;
        public static final int CONNECT_ERROR = 1;
        public static final int PAUSE_ERROR = 2;
    }

    /**
     * Runs on the thread that created the activity, so ApiHandler posts all view changes here
     * instead of touching views from apiThread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Success path: dismisses the dialog, swaps the error layout back out, and clears
                // isRefreshing so the next rescan or pull is accepted.
                case 0:     // show the wifi list
                    iceManager.dialogHandler.sendEmptyMessage(1);
                    initialUI();

                    isRefreshing = false;

                    // A new adapter is built for each scan because clearAdapter nulls the previous
                    // one at the start of every refresh.
                    availableWifiAdapter = new AvailableWifiAdapter(AvailableWifi.this, wifiList);
                    wifiListView.setAdapter(availableWifiAdapter);

                    rescanBtn.setVisibility(View.VISIBLE);

                    break;

                // Add-camera failures end here: the unable-to-connect screen replaces this one,
                // and finish stops it from remaining in the back stack.
                case 7:     // unable to connect
                    Intent intent = new Intent(AvailableWifi.this, UnableToConnectICEActivity.class);
                    startActivity(intent);
                    finish();
                    break;

                // Change-network flow with Wi-Fi unusable on the phone; false hides the indicator
                // images and shows the button that opens the system Wi-Fi settings.
                case 9:     // wifi not available
                    showErrorLayout(getResources().getString(R.string.wifiNotAvailable),
                            String.format(getResources().getString(R.string.remindTurnOnandConnectCameraGetSSID),
                                    getResources().getString(R.string.startSettings),
                                    cameraConnectSSID), false);

                    // Hidden because a rescan cannot help until the user fixes the phone's
                    // connection through the settings button.
                    rescanBtn.setVisibility(View.INVISIBLE);
                    break;

                // Change-network flow where the phone is on a network other than
                // cameraConnectSSID, detected by ApiHandler before any camera request is made.
                case 10:    // not connected to the camera
                    showErrorLayout(String.format(getResources().getString(R.string.notConnectedCameraGetSSID), cameraConnectSSID),
                            String.format(getResources().getString(R.string.remindConnectCameraGetSSID),
                                    getResources().getString(R.string.startSettings),
                                    cameraConnectSSID), false);
                    rescanBtn.setVisibility(View.INVISIBLE);
                    break;

                // Change-network flow where login, survey or parsing failed or no networks were
                // found; true shows the indicator images and hides the settings button.
                case 11:    // no wifi router found
                    showErrorLayout(getResources().getString(R.string.noWifiRouterFound), getResources().getString(R.string.pleaseTryAgain), true);
                    rescanBtn.setVisibility(View.INVISIBLE);
                    break;

            }
        }
    };

    /**
     * Prepares state and views, then starts the background looper; getData must run before
     * findViews because changeReminderImage and changeTitleMessage read cameraConnectSSID and
     * isChangeWifi.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.add_camera_available_wifi);

        isRefreshing = false;

        getData();

        findViews();

        // Camera requests and the blocking checkWifiInfo sleeps run on this thread so the UI
        // thread is never blocked; it is started before its looper is read.
        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        apiHandler = new ApiHandler(apiThread.getLooper());
    }

    /**
     * Clears isPause before refreshWifiList, which does nothing but clear the list while paused,
     * so every return to this screen starts a new scan.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
        Log.d(TAG, "onResume()");

        // Fetched here rather than in onCreate; ApiHandler reads it, and it is always set before
        // the first message is posted because refreshWifiList runs only after this line.
        wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);

        initialUI();

        refreshWifiList();
    }


    /**
     * Marks the screen paused and drops queued login and survey messages; a step already running
     * on apiThread is not interrupted and relies on its own isPause checks to stop.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        isRefreshing = false;
        isPause = true;
        clearAdapter();
        apiHandler.removeMessages(0);
        apiHandler.removeMessages(1);
        // Message 1 to the dialog handler, the same signal sent on every other path that ends a
        // request after showWaitingDialog.
        iceManager.dialogHandler.sendEmptyMessage(1);
    }

    /**
     * Detaches the back button's background drawable callback so the drawable keeps no reference
     * to this activity after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        if (backImg != null && backImg.getBackground() != null) {
            backImg.getBackground().setCallback(null);
            backImg = null;
        }
    }

    /**
     * Any cancelled result from InputPassword (999) or AddWifiNetwork (998) closes this screen as
     * well; other results leave it open, and onResume then rescans.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode is " + requestCode + " resultCode is " + resultCode);

        if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Rescan and pull-to-refresh both go through refreshWifiList, so the isRefreshing guard covers
     * both; the settings button only opens system settings and does not refresh.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_camera_available_wifi_rescan:
                refreshWifiList();
                break;

            case R.id.remind_connecting_btn:
                startWifiSettings();
                break;

            case R.id.btn_title_left:
                Log.d(TAG, "To go back main or settings page!");
                finish();
                break;
        }
    }

    // Helper methods

    private void findViews() {
        // Looks up every view and wires the listeners; changeReminderImage and changeTitleMessage
        // depend on the data that getData loaded earlier.
        pageTitle = (TextView) findViewById(R.id.txt_title);

        // initiate back button and listen to click events
        backImg = (ImageView) findViewById(R.id.btn_title_left);
        backImg.setOnClickListener(this);
        backImg.setImageResource(R.drawable.btn_back_selector);
        backImg.setVisibility(View.VISIBLE);

        wifiListView = (CustomizeListView) findViewById(R.id.available_wifi_list);
        availableWifiLayout = (LinearLayout) findViewById(R.id.add_camera_available_wifi_layout);
        rescanBtn = (Button) findViewById(R.id.add_camera_available_wifi_rescan);
        rescanBtn.setOnClickListener(this);

        reminderConnectingLayout = (LinearLayout) findViewById(R.id.reminder_connecting);
        remindConnectingTitleTV = (TextView) findViewById(R.id.remind_connecting_title_tv);
        remindConnectingContentTV = (TextView) findViewById(R.id.remind_connecting_content_tv);
        remindConnectingTopIV = (ImageView) findViewById(R.id.remind_connecting_indicator_iv_top);
        remindConnectingBottomIV = (ImageView) findViewById(R.id.remind_connecting_indicator_iv_bottom);

        remindConnectingBtn = (Button) findViewById(R.id.remind_connecting_btn);
        remindConnectingBtn.setOnClickListener(this);

        changeReminderImage();

        // Pull-to-refresh ends the list's refresh header at once; the scan itself continues on
        // apiThread and shows its result through uiHandler.
        wifiListView.setOnRefreshListener(new CustomizeListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Log.d(TAG, "Refresh");
                refreshWifiList();
                wifiListView.onRefreshComplete();
            }
        });

        changeTitleMessage();
    }


    /**
     * Shows the network list and hides the reminder panel; showErrorLayout does the reverse.
     */
    private void initialUI() {
        availableWifiLayout.setVisibility(View.VISIBLE);
        reminderConnectingLayout.setVisibility(View.GONE);
    }

    /**
     * Starts one login-and-survey cycle: when not paused and no cycle is running, it empties the
     * old list, resets reLoginCount and posts message 0; requests made while a cycle runs are only
     * logged.
     */
    private void refreshWifiList() {
        if (isPause == false) {
            if (isRefreshing == false) {
                isRefreshing = true;
                clearAdapter();
                reLoginCount = 0;
                apiHandler.sendEmptyMessage(0);
            } else {
                Log.d(TAG, "Refreshing...");
            }
        } else {
            clearAdapter();
        }
    }

    /**
     * Reads the launch extras; without extras, lastSSID becomes empty while cameraIP and
     * cameraConnectSSID keep their field defaults.
     */
    private void getData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            lastSSID = bundle.getString("last_ssid");

            isChangeWifi = bundle.getBoolean("change_wifi_action");
            cameraIP = bundle.getString("change_wifi_camera_ip");
            cameraConnectSSID = bundle.getString("change_wifi_camera_connect_ssid");

        } else {
            lastSSID = "";
        }
        Log.d(TAG, "lastSSID : " + lastSSID + " isChangeWifi : " + isChangeWifi + " cameraIP " + cameraIP + " cameraConnectSSID " + cameraConnectSSID);

        // Stored SSIDs may be quoted, for example "\"Home\"" becomes Home, so that it can equal
        // the unquoted ssid values in the survey JSON.
        if (lastSSID.contains("\"")) {
            lastSSID = lastSSID.replace("\"", "");
        }
    }

    /**
     * Detaches the drawable callbacks of the security, signal and add-more icons in each visible
     * row, then empties the shared list and drops the adapter.
     */
    private void clearAdapter() {
        if (availableWifiAdapter != null) {
            if (wifiListView != null) {
                // getChildAt indexes only the rows currently attached to the ListView and returns
                // null past them, so bounding the loop by wifiList.size() relies on the null
                // checks below.
                for (int i = 0; i < wifiList.size(); i++) {
                    if (wifiListView.getChildAt(i) != null) {
                        if (wifiListView.getChildAt(i).findViewById(R.id.available_wifi_cell_security) != null) {
                            if (wifiListView.getChildAt(i).findViewById(R.id.available_wifi_cell_security).getBackground() != null) {
                                wifiListView.getChildAt(i).findViewById(R.id.available_wifi_cell_security).getBackground().setCallback(null);
                            }
                        }

                        if (wifiListView.getChildAt(i).findViewById(R.id.available_wifi_cell_signal) != null) {
                            if (wifiListView.getChildAt(i).findViewById(R.id.available_wifi_cell_signal).getBackground() != null) {
                                wifiListView.getChildAt(i).findViewById(R.id.available_wifi_cell_signal).getBackground().setCallback(null);
                            }
                        }

                        if (wifiListView.getChildAt(i).findViewById(R.id.available_wifi_cell_add_more) != null) {
                            if (wifiListView.getChildAt(i).findViewById(R.id.available_wifi_cell_add_more).getBackground() != null) {
                                wifiListView.getChildAt(i).findViewById(R.id.available_wifi_cell_add_more).getBackground().setCallback(null);
                            }
                        }
                    }
                }
            }
            // Runs after the loop because the loop bound reads wifiList.size(); clearing first
            // would skip every row.
            wifiList.clear();
            availableWifiAdapter.notifyDataSetChanged();
            availableWifiAdapter = null;
        }
        Log.d(TAG, "clearAdapter() end...");
    }

    /**
     * Waits for Utility.checkSSID to report the expected connection: 6 rounds, each checking once
     * and then sleeping five times for 1000 ms, so about 30 s at most before returning
     * CONNECT_ERROR.
     */
    private int checkWifiInfo() {
        int j = 0;
        int result = InfoState.PAUSE_ERROR;

        Log.d(TAG, "To check wifi info ");
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        for (int i = 0; i < 6; i++) {
            if (Utility.checkSSID(wifiManager, connManager)) {
                result = InfoState.CONNECTED;
                return result;
            }

            // Checked both before and between the sleeps so that a pause ends the wait within one
            // CHECK_INTERVAL instead of finishing the 30 s.
            if (isPause) {
                Log.d(TAG, "checkWifiInfo() get pause state ");
                return result;
            }

            Log.d(TAG, "checkWifiInfo i " + i);

            for (j = 0; j < 5; j++) {
                if (isPause) {
                    Log.d(TAG, "checkWifiInfo() get pause state ");
                    return result;
                }

                try {
                    Thread.sleep(CHECK_INTERVAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        result = InfoState.CONNECT_ERROR;
        return result;
    }

    /**
     * Message 0 carries this activity in obj for the dialog handler; ApiHandler calls this only on
     * the first login attempt, while reLoginCount is 0.
     */
    private void showWaitingDialog() {
        Message msg = new Message();
        msg.what = 0;
        msg.obj = this;

        iceManager.dialogHandler.sendMessage(msg);
    }

    /**
     * Add-camera flow when the phone's Wi-Fi is unusable: shows an alert and then posts code 7,
     * which opens UnableToConnectICEActivity and finishes this screen.
     */
    private void sendNormalErrorMessage() {
        Utility.showAlertDialog(this, getResources().getString(R.string.warning),
                getResources().getString(R.string.noWifiConnectivity));
        uiHandler.sendEmptyMessage(7);
    }

    /**
     * Common failure exit for login and survey: it ends the dialog and then picks the error by
     * flow, 11 for changing a network and 7 for adding a camera.
     */
    private void checkNormalErrorandSendMessage() {
        iceManager.dialogHandler.sendEmptyMessage(1);
        if (isChangeWifi) {
            uiHandler.sendEmptyMessage(11);
        } else {
            uiHandler.sendEmptyMessage(7);
        }
    }

    /**
     * Replaces the list with the reminder panel and clears isRefreshing so that a later refresh
     * request is accepted.
     */
    private void showErrorLayout(String titleMsg, String contentMsg, boolean showIndicatorImg) {
        isRefreshing = false;

        availableWifiLayout.setVisibility(View.GONE);
        reminderConnectingLayout.setVisibility(View.VISIBLE);

        remindConnectingTitleTV.setText(titleMsg);
        remindConnectingContentTV.setText(contentMsg);


        // With images, the normal title is restored and the settings button hidden; without
        // images, the title is forced to changeWifi and the button shown.
        if (showIndicatorImg) {
            remindConnectingTopIV.setVisibility(View.VISIBLE);
            remindConnectingBottomIV.setVisibility(View.VISIBLE);

            changeTitleMessage();
            remindConnectingBtn.setVisibility(View.GONE);
        } else {
            remindConnectingTopIV.setVisibility(View.GONE);
            remindConnectingBottomIV.setVisibility(View.GONE);

            pageTitle.setText(getResources().getString(R.string.changeWifi));
            remindConnectingBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Title follows the flow chosen by the change_wifi_action extra.
     */
    private void changeTitleMessage() {
        if (isChangeWifi) {
            pageTitle.setText(getResources().getString(R.string.changeWifi));
        } else {
            pageTitle.setText(getResources().getString(R.string.addCamera));
        }
    }

    /**
     * Picks the reminder drawables by the MINI_ prefix of cameraConnectSSID; an empty SSID takes
     * the second pair.
     */
    private void changeReminderImage() {
        Log.d(TAG, "========== cameraConnectSSID ===========" + cameraConnectSSID);
        if (cameraConnectSSID.startsWith("MINI_")) {
            remindConnectingTopIV.setImageResource(R.drawable.info_wating_connect_mini);
            remindConnectingBottomIV.setImageResource(R.drawable.info_power_set_up_mini);
        } else {
            remindConnectingTopIV.setImageResource(R.drawable.info_wating_connect);
            remindConnectingBottomIV.setImageResource(R.drawable.info_power_set_up);
        }
    }

    /**
     * Opens the system Wi-Fi settings; the scan starts again from onResume when the user returns.
     */
    private void startWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    // Private classes

    private class AvailableWifiAdapter extends BaseAdapter {
        /**
         * Binds wifiList rows, treating the last entry as the add-network row that ApiHandler
         * always appends after the scanned networks.
         */
        private static final String TAG = "AvailableWifiAdapter";
        private LayoutInflater inflater;
        private List<WifiState> wifiList;

        public AvailableWifiAdapter(Context context, List<WifiState> wifiList) {
            this.inflater = LayoutInflater.from(context);
            this.wifiList = wifiList;
        }

        @Override
        public int getCount() {
            return wifiList.size();
        }

        @Override
        public Object getItem(int position) {
            return wifiList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses rows through ViewHolder, picks the top, middle or bottom background by position,
         * and sets the security and signal icons.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.add_camera_available_wifi_cell, null);
                holder = new ViewHolder();
                holder.ssid = (TextView) convertView.findViewById(R.id.available_wifi_cell_ssid);
                holder.security = (ImageView) convertView.findViewById(R.id.available_wifi_cell_security);
                holder.signal = (ImageView) convertView.findViewById(R.id.available_wifi_cell_signal);
                holder.addMore = (ImageView) convertView.findViewById(R.id.available_wifi_cell_add_more);
                holder.cellLayout = (RelativeLayout) convertView.findViewById(R.id.available_wifi_cell_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.ssid.setText(wifiList.get(position).getSSID());

            // Determine the background of every cell
            Log.d(TAG, "position === " + position);
            // Position 0 is tested first, so when the list holds only the add-network entry that
            // row gets the top style with addMore hidden, yet a tap on it still opens
            // AddWifiNetwork.
            if (position == 0) {
                holder.cellLayout.setBackgroundResource(R.drawable.add_camera_top);
                holder.addMore.setVisibility(View.INVISIBLE);

                holder.security.setVisibility(View.VISIBLE);
                holder.signal.setVisibility(View.VISIBLE);
            } else if (position == wifiList.size() - 1) {
                holder.cellLayout.setBackgroundResource(R.drawable.add_camera_bottom);
                holder.addMore.setVisibility(View.VISIBLE);

                holder.security.setVisibility(View.INVISIBLE);
                holder.signal.setVisibility(View.INVISIBLE);

            } else {
                holder.cellLayout.setBackgroundResource(R.drawable.add_camera_middle);
                holder.addMore.setVisibility(View.INVISIBLE);

                holder.security.setVisibility(View.VISIBLE);
                holder.signal.setVisibility(View.VISIBLE);
            }

            // Grab the security type
            if (wifiList.get(position).getSecurity().equalsIgnoreCase("NONE"))
                holder.security.setVisibility(View.INVISIBLE);
            else
                holder.security.setVisibility(View.VISIBLE);

            // Grab the signal level
            WifiSignalIcon wifiSignalIcon = WifiSignalIcon.getInstance();
            // The signal icon is derived again from the RSSI string, so a non-numeric rssi throws
            // NumberFormatException here; the add-network entry uses "71" and its icon is hidden.
            holder.signal.setImageResource(wifiSignalIcon
                    .getWifiSignalIcon(WifiState.getWifiSignal(Integer.valueOf(wifiList
                            .get(position).getRSSI()))));


            // Set click listener for every item
            holder.cellLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "the position ================= " + position);
                    Log.d(TAG, "wifiList.size() is " + wifiList.size());
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("change_wifi_action", isChangeWifi);
                    bundle.putString("change_wifi_camera_ip", cameraIP);
                    bundle.putString("change_wifi_camera_connect_ssid", cameraConnectSSID);
                    intent.putExtras(bundle);

                    try {
                        // Every row except the last sends its WifiState to InputPassword; the last
                        // row opens AddWifiNetwork. Both carry the flow, camera IP and camera SSID
                        // extras so the next screen talks to the same camera.
                        if (position != wifiList.size() - 1) {
                            Log.d(TAG, "This item is " + wifiList.get(position).getSSID());
                            intent.putExtra("WifiSource", "AvailableWifi");
                            intent.putExtra("WifiState", (Parcelable) wifiList.get(position));
                            intent.setClass(AvailableWifi.this, InputPassword.class);
                            startActivityForResult(intent, 999);
                        } else {
                            intent.setClass(AvailableWifi.this, AddWifiNetwork.class);
                            startActivityForResult(intent, START_MANUAL_ADD_WIFI);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed launch or cast is treated like a lost connection and goes to
                        // the unable-to-connect screen.
                        uiHandler.sendEmptyMessage(7);
                    }

                }
            });

            return convertView;
        }

        private class ViewHolder {
            TextView ssid;
            ImageView security;
            ImageView signal;
            ImageView addMore;
            RelativeLayout cellLayout;
        }
    }

    /**
     * Runs the camera requests on apiThread; message 0 logs in and, if that works, posts message
     * 1, which runs the survey and fills wifiList before asking uiHandler to show it.
     */
    private class ApiHandler extends Handler {
        public ApiHandler(Looper looper) {
            super(looper);
        }

        /**
         * Before either step it checks that the phone's Wi-Fi is usable and, in the change-network
         * flow, that the current SSID matches cameraConnectSSID; any failure posts an error code
         * and sends no request.
         */
        @Override
        public void handleMessage(Message msg) {
            if (isPause) {
                Log.d(TAG, "It is on pause state");
            } else {
                if (Utility.isWifiAvailable(wifiManager)) {
                    // this is from change wifi action
                    if (isChangeWifi) {
                        // Check wifi is connect to the camera and compare the result is same with cameraConnectSSID
                        String currentSSID = WifiUtility.getCurrentSSID(wifiManager);

                        // The currentSSID may be a quoted string while the cameraConnectSSID is unquoted
                        if (currentSSID.startsWith("\"")) {
                            // A quoted current SSID is compared with the quoted form of
                            // cameraConnectSSID, for example "\"MyCam\"" with MyCam quoted, so
                            // both spellings of the same name match.
                            if (!currentSSID.equals(WifiUtility.convertToQuotedString(cameraConnectSSID))) {
                                uiHandler.sendEmptyMessage(10);
                                return;
                            }
                        } else {
                            if (!currentSSID.equals(cameraConnectSSID)) {
                                uiHandler.sendEmptyMessage(10);
                                return;
                            }
                        }
                    }


                    switch (msg.what) {
                        case 0:     // CAMERA LOGIN
                            // The waiting dialog is shown only on the first attempt, while
                            // reLoginCount is 0.
                            if (reLoginCount < 1) {
                                showWaitingDialog();
                            }
                            if (isChangeWifi) {
                                Log.d(TAG, "It's in change wifi, no need to check wifi info! ");
                            } else {
                                // Only the add-camera flow waits for the connection; a pause ends
                                // this step without any error message, and CONNECT_ERROR still
                                // goes on to try the login.
                                if (checkWifiInfo() == InfoState.PAUSE_ERROR) {
                                    break;
                                }
                            }

                            Log.d(TAG, "CAMERA LOGIN cameraIP : " + cameraIP);
                            ElteraJson elteraJson = iceManager.cameraLogin(cameraIP,
                                    "admin", "CAMERA_PASSWORD", reLoginCount);
                            // Re-checked after the blocking login so that a screen paused
                            // meanwhile does not chain the survey.
                            if (isPause) {
                                Log.d(TAG, "ConstantValue.Api.CAMERA_LOGIN get pause state ");
                                break;
                            }
                            if (elteraJson != null) {
                                // Posts to itself instead of calling the survey directly, so
                                // onPause's removeMessages(1) can still cancel the survey.
                                apiHandler.sendEmptyMessage(1);
                            } else {
                                Log.d(TAG, "login fail! ");
                                iceManager.dialogHandler.sendEmptyMessage(1);
                                reLoginCount = 0;
                                checkNormalErrorandSendMessage();
                            }
                            break;
                        case 1:     // SITE SURVEY
                            Log.d(TAG, "SITE SURVEY ");

                            if (isPause) {
                                Log.d(TAG, "ConstantValue.Api.SITE_SURVEY get pause state ");
                                break;
                            }

                            elteraJson = iceManager.siteSurvey(cameraIP);
                            if (elteraJson != null) {
                                // Expects apCount as a numeric string and wtable as an array of
                                // objects holding channel, rssi, ssid, bssid, security and
                                // encryption strings.
                                JSONObject obj = (JSONObject) elteraJson.getJsonObj();
                                int count = 0;
                                try {
                                    count = Integer.valueOf(obj.getString("apCount"));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    checkNormalErrorandSendMessage();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    checkNormalErrorandSendMessage();
                                }

                                // A count of 0 goes to the no-item error, including the case where
                                // apCount could not be parsed and count kept its initial 0.
                                if (count != 0) {
                                    List<WifiState> tempwifiList = new ArrayList<WifiState>();
                                    try {
                                        JSONArray array = obj.getJSONArray("wtable");
                                        Log.d(TAG, "array.length() ===  " + array.length());
                                        Log.d(TAG, "lastSSID === " + lastSSID);
                                        WifiState wifiState = null;

                                        for (int i = 0; i < array.length(); i++) {
                                            String channel = array.getJSONObject(i).getString("channel");
                                            String rssi = array.getJSONObject(i).getString("rssi");
                                            String ssid = array.getJSONObject(i).getString("ssid");
                                            String bssid = array.getJSONObject(i).getString("bssid");
                                            String security = array.getJSONObject(i).getString("security");
                                            String encryption = array.getJSONObject(i).getString("encryption");

                                            int signalLevel = Integer.valueOf(rssi);
                                            Log.d(TAG, "channel : " + channel
                                                    + " rssi : " + rssi
                                                    + " ssid: " + ssid
                                                    + " bssid: " + bssid
                                                    + " security: " + security
                                                    + " encryption: " + encryption);
                                            // Entries with an empty SSID are skipped; for example,
                                            // ssids Home, "", Office with lastSSID Office keep
                                            // Home and Office and mark Office as wifiState.
                                            if (!ssid.equals("")) {
                                                // wifi : lastSSID is at top page
                                                if (ssid.equals(lastSSID)) {
                                                    wifiState = new WifiState(channel, rssi, ssid, bssid,
                                                            security, encryption, WifiState.getWifiSignal(signalLevel));
                                                    tempwifiList.add(wifiState);
                                                } else {
                                                    tempwifiList.add(new WifiState(channel, rssi, ssid, bssid,
                                                            security, encryption, WifiState.getWifiSignal(signalLevel)));
                                                }

                                            } else {
                                                Log.d(TAG, "ssid is empty !!! then skip ");
                                            }
                                        }

                                        // The sort uses WifiState's own natural order; the pinned
                                        // entry is then placed in front of it.
                                        Collections.sort(tempwifiList);

                                        // With a match, the pinned entry comes first and every
                                        // other entry with the same SSID is dropped, so Home,
                                        // Office with lastSSID Office becomes Office, Home.
                                        if (wifiState != null) {
                                            Log.d(TAG, "wifiState not null ");
                                            wifiList.add(wifiState);
                                            for (int i = 0; i < tempwifiList.size(); i++) {
                                                if (!tempwifiList.get(i).getSSID().equals(lastSSID)) {
                                                    wifiList.add(tempwifiList.get(i));
                                                }
                                            }
                                        } else {
                                            wifiList.addAll(tempwifiList);
                                        }
                                        // The add-network entry is always last, because the
                                        // adapter and its click handler detect it by position; its
                                        // NONE security hides the lock icon.
                                        wifiList.add(new WifiState("2",
                                                "71", getResources().getString(R.string.addWifiNetwork),
                                                "10:6f:3f:0e:2a:6a", "NONE", "", -100));  // SignalLevel = -100 for custom wifi

                                        // Posted only after the list is complete, so uiHandler
                                        // binds the whole list in one step.
                                        uiHandler.sendEmptyMessage(0);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.d(TAG, "Error! ");
                                        checkNormalErrorandSendMessage();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d(TAG, "Error! ");
                                        checkNormalErrorandSendMessage();
                                    }
                                } else {
                                    Log.d(TAG, "No item! ");
                                    checkNormalErrorandSendMessage();
                                }
                            } else {
                                Log.d(TAG, "elteraJson reponse null! ");
                                checkNormalErrorandSendMessage();
                            }

                            break;
                    }
                } else {
                    // Phone Wi-Fi unusable: the change-network flow shows reminder 9, while the
                    // add-camera flow shows an alert and leaves through code 7.
                    Log.d(TAG, "The wifi cannot work!!!");
                    iceManager.dialogHandler.sendEmptyMessage(1);
                    if (isChangeWifi) {
                        uiHandler.sendEmptyMessage(9);
                    } else {
                        sendNormalErrorMessage();
                    }
                }
            }
        }
    }

    /**
     * Merges saved networks, the phone's scan results and the camera's survey into AccessPoint
     * objects, matched by SSID through apMap, and returns them sorted.
     */
    public List<AccessPoint> constructAccessPoints(ArrayList<WifiState> wifiListViaCamera) {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        ArrayList<AccessPoint> accessPoints = new ArrayList<AccessPoint>();

        /** Lookup table to more quickly update AccessPoints by only considering objects with the
         * correct SSID.  Maps SSID -> List of AccessPoints with the given SSID. */
        Multimap<String, AccessPoint> apMap = new Multimap<String, AccessPoint>();
        // Saved networks come first, each updated with the current connection info, so scan
        // results can be attached to them instead of creating duplicates.
        final List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                AccessPoint accessPoint = new AccessPoint(this, config);
                WifiInfo info = wifiManager.getConnectionInfo();
                accessPoint.update(info, WifiInfo.getDetailedStateOf(info.getSupplicantState()));
                accessPoints.add(accessPoint);
                apMap.put(accessPoint.ssid, accessPoint);
            }
        }

        final List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // Ignore hidden and ad-hoc networks.
                if (result.SSID == null || result.SSID.length() == 0 ||
                        result.capabilities.contains("[IBSS]")) {
                    // Skips scan results with no SSID and ad-hoc results whose capabilities
                    // contain [IBSS].
                    continue;
                }

                // A scan result is added as a new AccessPoint only if no saved AccessPoint with
                // that SSID accepted it through update.
                boolean found = false;
                for (AccessPoint accessPoint : apMap.getAll(result.SSID)) {
                    if (accessPoint.update(result)) {
                        found = true;
                    }
                }
                if (!found) {
                    AccessPoint apResult = new AccessPoint(this, result);
                    accessPoints.add(apResult);
                    apMap.put(apResult.ssid, apResult);
                }
            }
        }

        if (wifiListViaCamera != null) {
            for (WifiState wifiState : wifiListViaCamera) {
                boolean found = false;
                // Camera entries are offered to every AccessPoint with the same SSID; apMap.getAll
                // returns an empty list for unknown SSIDs, so nothing is updated for them.
                for (AccessPoint accessPoint : apMap.getAll(wifiState.getSSID())) {
                    if (accessPoint.update(wifiState)) {
                        found = true;
                    }
                }
                if (!found) {
                    accessPoints.remove(wifiState.getSSID());
                }
            }
        }

        // Sorting uses AccessPoint's natural order, after all three sources have been merged.
        Collections.sort(accessPoints);

        return accessPoints;
    }

    /**
     * Minimal SSID-to-list map used by constructAccessPoints to find the AccessPoints that share a
     * name.
     */
    private class Multimap<K, V> {
        private HashMap<K, List<V>> store = new HashMap<K, List<V>>();

        /** retrieve a non-null list of values with key K */
        List<V> getAll(K key) {
            // Returns an empty immutable list for a missing key, so callers can loop over it
            // without a null check.
            List<V> values = store.get(key);
            return values != null ? values : Collections.<V> emptyList();
        }

        /**
         * Creates each key's list on the first put with capacity 3, then appends; values repeated
         * under the same key are kept.
         */
        void put(K key, V val) {
            List<V> curVals = store.get(key);
            if (curVals == null) {
                curVals = new ArrayList<V>(3);
                store.put(key, curVals);
            }
            curVals.add(val);
        }
    }
}
