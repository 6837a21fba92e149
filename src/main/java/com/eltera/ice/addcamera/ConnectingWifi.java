/*
 * Sends the chosen home Wi-Fi settings to a camera, either to pair a new camera or to change an
 * existing camera's Wi-Fi. onCreate finds the views and getData reads the intent extras and starts
 * a background HandlerThread that backs ApiHandler. onResume checks connectivity and, if that
 * passes, sendUserPairing shows the connecting screen and posts message 2 to ApiHandler.
 * ApiHandler makes the ICEManager call off the main thread and posts 1 (success) or 6 (API error)
 * to uiHandler, while onResume posts 7 when there is no usable network. uiHandler passes each
 * result to setLayoutContent, which shows a result screen or moves on to FinishRegistration or
 * UnableToConnectICEActivity. The two threads share the outer fields, and isChangeWifiSuccessfully
 * stops onResume from sending again after a successful change.
 */
package com.eltera.ice.addcamera;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;
import com.eltera.ice.addcamera.util.WifiState;
import com.eltera.ice.addcamera.util.WifiUtility;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.TrackConstant;
import com.eltera.ice.util.Utility;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class ConnectingWifi extends BasicActivity implements View.OnClickListener {
    private static final String TAG = "ConnectingWifi";
    
    /**
     * Built during field initialisation with the activity as its context, before onCreate runs.
     */
    private ICEManager iceManager = new ICEManager(this);
    private TextView title;
    private ImageView okImg;
    private WifiManager wifiManager;
    private static ApiHandler apiHandler;                                //Performs a background thread which will make all the network calls.
    private EasyTracker easyTracker;                                    //For Google Analytics
    private LinearLayout connectingWifiLayout;
    private LinearLayout connectionFailedLayout;
    private TextView connectionFailedTitle, connectionFailedMessage;
    private ImageView connectionFailedTopIV, connectionFailedBottomIV;
    private TextView showSSID;
    private WifiState wifiState;
    private String password;
    private boolean isChangeWifi = false;                                //false => Connecting WIFI(1st time) -> Finish Registration
                                                                        //true => Settings -> ChangeWifi
    private String cameraIP = ICEManager.LOCAL_SERVER;                    //target to call the pairing / change wifi api
    private String cameraConnectSSID;                                    //Used when going to Finish Registration Page
    private boolean isChangeWifiSuccessfully = false;                    //Set after a successful change wifi; onResume then doesn't send again.
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_camera_connecting_wifi);
        // Cleared on every creation so a new instance always sends once.
        isChangeWifiSuccessfully = false;

        findViews();
        getData();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() isChangeWifiSuccessfully : " + isChangeWifiSuccessfully);
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
    
        // After a successful change the activity only waits on its result screen; resuming, for
        // example from the OK flow or another app, does not send the request again.
        if(!isChangeWifiSuccessfully) {
	        // In change-Wifi mode only general Wi-Fi availability is required; in add-camera mode
	        // the SSID check must also pass.
	        if(Utility.isWifiAvailable(wifiManager) == true) {
	        	if(isChangeWifi == true) { 
	        		//change wifi skips the SSID check
	        		sendUserPairing();
	        	}
	            else if(Utility.checkSSID(wifiManager) == true) {
	            	//only send when the SSID check passes, otherwise show an error
	                sendUserPairing();
	            }
	            else{
	            	// Message 7 reaches setLayoutContent(true, false), the branch for when the app
	            	// cannot reach the device.
	            	uiHandler.sendEmptyMessage(7);
	            }
	        }
	        else{
	        	uiHandler.sendEmptyMessage(7);
	        }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Also resets the flag here, then releases drawable callbacks of the title and error
        // images.
        isChangeWifiSuccessfully = false;
        resetViewsBackground();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Consuming the back key keeps the user on this screen while the request runs; the OK
        // image, which is hidden until a result shows, is the only exit handled here.
        case KeyEvent.KEYCODE_BACK:
            //Do nothing
            return true;
        default:
            break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_title_right:
            finish();
            break;
        }
    }
    
    //TODO: Check Memory Leak
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message codes: 1 means the request succeeded, 6 means the request was made but
            // failed, 7 means the phone cannot reach the device.
            case 1:
                Log.d(TAG, "ConstantValue.UIEvent.SHOW_UI");
                setLayoutContent(true, true);
                break;
            case 6:
                Log.d(TAG, "ConstantValue.UIEvent.API_ERROR isChangeWifi " + isChangeWifi);
                setLayoutContent(false, true);
                break;
            case 7:
                Log.d(TAG, "ConstantValue.UIEvent.NORMAL_ERROR");
                setLayoutContent(true, false);
            }
        }
    };
    
    private void findViews() {
        title = (TextView) findViewById(R.id.txt_title);
        
        okImg = (ImageView) findViewById(R.id.btn_title_right);
        okImg.setOnClickListener(this);
        okImg.setImageResource(R.drawable.btn_ok_selector);
        // Hidden while connecting; showLayout makes it visible once an error or final result is
        // shown.
        okImg.setVisibility(View.INVISIBLE);
        
        connectingWifiLayout = (LinearLayout) findViewById(R.id.add_camera_connecting_wifi_layout);
        connectingWifiLayout.setVisibility(View.VISIBLE);
        
        connectionFailedLayout = (LinearLayout) findViewById(R.id.add_camera_connection_failed);
        connectionFailedLayout.setVisibility(View.INVISIBLE);
        connectionFailedTitle = (TextView) findViewById(R.id.add_camera_connection_failed_title);
        connectionFailedMessage = (TextView) findViewById(R.id.add_camera_connection_failed_error_msg);
        connectionFailedTopIV = (ImageView) findViewById(R.id.add_camera_connection_failed_top_iv);
        connectionFailedBottomIV = (ImageView) findViewById(R.id.add_camera_connection_failed_bottom_iv);
        
        showSSID = (TextView) findViewById(R.id.add_camera_connecting_wifi_show_ssid_txt);
    }
    
    /**
     * Needs apiHandler, which getData creates only when the activity has an intent.
     */
    private void sendUserPairing() {
        if (isChangeWifi) {
            setLayoutContent(getResources().getString(R.string.changeWifi), "", View.VISIBLE, "", 0, View.VISIBLE, false);
        } else {
            setLayoutContent(getResources().getString(R.string.addCamera), "", View.VISIBLE, "", 0, View.VISIBLE, false);
        }
        
        // The actual request runs on apiThread; the result returns later through uiHandler.
        apiHandler.sendEmptyMessage(2);
    }
    
    private void getData() {
        Intent intent = getIntent();
        // A new thread is started on every creation, and its looper serves only the ApiHandler
        // created below.
        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        
        if (intent != null) {
            // The caller must supply a WifiState parcelable and the Wi-Fi extras; wifiState is
            // read directly a few lines below to show the SSID.
            wifiState = (WifiState)intent.getParcelableExtra("WifiState");
            password = intent.getExtras().getString("WifiPassword");     
            isChangeWifi = intent.getExtras().getBoolean("change_wifi_action");
            cameraIP = intent.getExtras().getString("change_wifi_camera_ip");
            cameraConnectSSID = intent.getExtras().getString("change_wifi_camera_connect_ssid");
            Log.d(TAG, "cameraConnectSSID : " + cameraConnectSSID);
            
            // Replaces the static handler with one bound to this instance and its new thread.
            apiHandler = new ApiHandler(this, apiThread.getLooper());

            showSSID.setText(getResources().getString(R.string.ssidTitle) + wifiState.getSSID());
        }
        if(isChangeWifi) {
        	title.setText(getResources().getString(R.string.changeWifi));
        }else {
        	title.setText(getResources().getString(R.string.addCamera));
        }
    }
    
    /**
     * Runs on apiThread, so the ICEManager network calls do not block the main thread; it reads
     * wifiState, password, cameraIP and isChangeWifi from the activity.
     */
    private class ApiHandler extends Handler {
        private Context mContext;
        
        public ApiHandler(Context context, Looper looper) {
            super(looper);
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            ElteraJson json = null;

            switch (msg.what) {
            case 2:
                // With no WifiState nothing is sent and no message reaches uiHandler, so the
                // connecting screen stays up.
                if (wifiState != null) {
                    Log.d(TAG, "User Email === " + Utility.getUserEmail(mContext));
                    Log.d(TAG, "SSID === " + wifiState.getSSID());
                    Log.d(TAG, "Security === "+wifiState.getSecurity());
                    Log.d(TAG, "Password === ***");
                    Log.d(TAG, "Encryption === "+wifiState.getEncryption());
                    Log.d(TAG,"Channel === "+wifiState.getChannel());
                    Log.d(TAG,"cameraIP === "+cameraIP);
                    
                    // Both calls send the same data. The SSID and password both pass through
                    // Utility.replaceWifiSSID, and Integer.valueOf throws NumberFormatException if
                    // the channel text is not a number.
                    if(isChangeWifi == true){
                    	json = iceManager.changeWifi(cameraIP, Utility.replaceWifiSSID(wifiState.getSSID()), wifiState.getSecurity(),
                                Utility.replaceWifiSSID(password), wifiState.getEncryption(), Integer.valueOf(wifiState.getChannel()));
                    	
                    	//For Google Analytics
                        easyTracker = EasyTracker.getInstance(getBaseContext());
                        // The analytics event is sent only for the change-Wifi path, whatever the
                        // outcome.
                        easyTracker.send(MapBuilder.createEvent(
                                TrackConstant.EventCategory.settings_action.toString(),                         // Event Category or Page
                                TrackConstant.EventAction.change_status.toString(),                             // Event Action
                                TrackConstant.EventLabel.settings_change_wifi.toString(),                       // Event Label
                                null)
                                .build()
                        );
                    }else{
                    	json = iceManager.deviceUserPairing(cameraIP, Utility.replaceWifiSSID(wifiState.getSSID()), wifiState.getSecurity(), 
                    			Utility.replaceWifiSSID(password), wifiState.getEncryption(), Integer.valueOf(wifiState.getChannel()));
                    }
                    
                    // Any non-null reply counts as success; no field of the reply is checked here.
                    if (json != null) {
                        uiHandler.sendEmptyMessage(1);
                        
                        if(isChangeWifi) {
                        	// Written on apiThread and read by onResume and setLayoutContent on
                        	// the main thread.
                        	isChangeWifiSuccessfully = true;
                        }
                    } else {
                        uiHandler.sendEmptyMessage(6);
                    }
                }
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Passes the start time in whole seconds, e.g. 1700000000123 ms becomes 1700000000, and the
     * camera SSID from the intent, then finishes so back does not return here.
     */
    private void startRegistration() {
        Intent intent = new Intent();
        long startTime = System.currentTimeMillis()/1000;
        intent.putExtra("startTime", startTime);
        intent.putExtra("change_wifi_camera_connect_ssid", cameraConnectSSID);

        intent.setClass(this, FinishRegistration.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * Picks the screen from the mode and outcome. In change-Wifi mode every outcome ends on the
     * error layout, with success, failure or no-network text, so the OK image appears. In
     * add-camera mode a successful request stays on the connecting layout and goes on to
     * registration, a failed one opens UnableToConnectICEActivity, and an unreachable device shows
     * an error with the connect-your-camera picture.
     */
    private void setLayoutContent(boolean isAPISuccess, boolean isNetworkAvalible) {
        Log.d(TAG, "isAPISuccess : " + isAPISuccess + " isNetworkAvalible : " + isNetworkAvalible + " isChangeWifi : " + isChangeWifi);
        if (isChangeWifi) {   //ChangeWifi is called
            if (isNetworkAvalible) {    //APP can send API to Device
                if (isAPISuccess) {     //ChangeWifi Successfully
                    setLayoutContent(getResources().getString(R.string.changeWifi), "", View.INVISIBLE, 
                            getResources().getString(R.string.changeWifiSuccessfully), 0, View.INVISIBLE, true); 
                } else {                //ChangeWifi Failed
                    setLayoutContent(getResources().getString(R.string.changeWifi), "", View.INVISIBLE, 
                            getResources().getString(R.string.changeWifiFailed), 0, View.INVISIBLE, true);
                }
            } else {    //APP can't send API to device
                if(isChangeWifiSuccessfully) {  //If the api has been sent successfully before, we say that change wifi was successful.
                    setLayoutContent(getResources().getString(R.string.changeWifi), "", View.INVISIBLE, 
                            getResources().getString(R.string.changeWifiSuccessfully), 0, View.INVISIBLE, true);
                }else {
                    setLayoutContent(getResources().getString(R.string.changeWifi), "", View.INVISIBLE, 
                            getResources().getString(R.string.noNetworkConnectivity), 0, View.INVISIBLE, true);
                }
            }
        } else {    //AddCamera is called
            if (isNetworkAvalible) {    //APP can send API to Device
                if (isAPISuccess) {     //deviceUserPairing Successfully
                    setLayoutContent(getResources().getString(R.string.addCamera), "", 
                            View.VISIBLE, "", 0, View.VISIBLE, false);
                    
                    // The phone first joins the Wi-Fi network just sent to the camera, then
                    // registration continues; joining is attempted whatever connectWifi returns.
                    connectingWifi();
                    startRegistration();
                } else {                //deviceUserPairing Failed
                    Intent intent = new Intent(this, UnableToConnectICEActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen, so back from the unable-to-connect screen
                    // does not re-enter it.
                    finish();
                }
            } else {    //APP can't send API to device
                setLayoutContent(getResources().getString(R.string.addCamera), 
                        getResources().getString(R.string.unableConnectYourCamera), View.VISIBLE, 
                        getResources().getString(R.string.makeSureAndConnectAgain), R.drawable.pic_connect_your_camera, View.VISIBLE, true);
            }
        }
    }
    
    /**
     * Always sets the title, failure title, message and image visibility; the image resource is
     * applied only when the image is to be shown.
     */
    private void setLayoutContent(String title, String connectionFailedTitle, int showFailedTitle, 
            String connectionFailedMessage, int connectionFailedImgID, int showConnectionFailedImg, boolean isError) {
        this.title.setText(title);
        this.connectionFailedTitle.setText(connectionFailedTitle);
        this.connectionFailedTitle.setVisibility(showFailedTitle);
        this.connectionFailedMessage.setText(connectionFailedMessage);
        connectionFailedBottomIV.setVisibility(showConnectionFailedImg);
        
        if (showConnectionFailedImg == View.VISIBLE) {
            connectionFailedBottomIV.setImageResource(connectionFailedImgID);
        }
        
        showLayout(isError);
    }
    
    /**
     * The connecting layout uses GONE and the failed layout INVISIBLE, so only the hidden failed
     * layout keeps its space.
     */
    private void showLayout(boolean isError) {
        if (isError) {
            okImg.setVisibility(View.VISIBLE);
            connectingWifiLayout.setVisibility(View.GONE);
            connectionFailedLayout.setVisibility(View.VISIBLE);
        } else {
            okImg.setVisibility(View.INVISIBLE);
            connectingWifiLayout.setVisibility(View.VISIBLE);
            connectionFailedLayout.setVisibility(View.INVISIBLE);
        }
    }
    
    private void connectingWifi() {
        Log.d(TAG, "ssid is " + wifiState.getSSID());
        Log.d(TAG, "password is ***");
        Log.d(TAG, "wifiState.getSecurity() is " + wifiState.getSecurity());
        
        // The result is only logged; the security string from WifiState is first mapped by
        // WifiUtility.getWifiSecurityType.
        boolean enable = WifiUtility.connectWifi(
                this, wifiState.getSSID(), password, WifiUtility.getWifiSecurityType(wifiState.getSecurity()), true, true
        );
        
        Log.d(TAG, "enable is " + enable);
    }
    
    /**
     * Detaches each background drawable's callback and drops the view reference; a field is nulled
     * only when it had a background.
     */
    private void resetViewsBackground() {
        if(okImg != null && okImg.getBackground() != null) {
            okImg.getBackground().setCallback(null);
            okImg = null;
        }
        
        if(connectionFailedTopIV != null && connectionFailedTopIV.getBackground() != null) {
            connectionFailedTopIV.getBackground().setCallback(null);
            connectionFailedTopIV = null;
        }
        
        if(connectionFailedBottomIV != null && connectionFailedBottomIV.getBackground() != null) {
            connectionFailedBottomIV.getBackground().setCallback(null);
            connectionFailedBottomIV = null;
        }
    }
}
