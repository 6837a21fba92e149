/*
 * Shows the YouTube stream settings for the current camera. One layout holds two screens, a
 * settings view and a privacy picker, and viewType records which one is showing. Every server call
 * runs on a background HandlerThread through ApiHandler. Results are posted to UiHandler, which
 * updates the views on the main thread. youtubeStatus, youtubeId and youtubePrivacy are written on
 * the API thread and read on the UI thread. Pressing back on the privacy screen saves the choice
 * first. Only after the server answers 200 does the screen switch back and the settings reload.
 */
package com.eltera.ice.youtube;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.MainList;
import com.eltera.ice.R;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import org.json.JSONObject;

public class YoutubeSettings extends BasicActivity implements
        View.OnClickListener, View.OnTouchListener {

    private static final String TAG = "YoutubeSettings";

    /**
     * The two values viewType takes. A click on the privacy row switches it to privacy, and
     * BACK_TO_SETTINGS_VIEW switches it back; the back image and the back key both branch on it.
     */
    private final String VIEWTYPE_SETTINGS = "settings";
    private final String VIEWTYPE_PRIVACY = "privacy";
    private String viewType;

    private ICEManager iceManager = new ICEManager(this);
    /**
     * Holds the most recent server response; it is only assigned inside ApiHandler, on the API
     * thread.
     */
    private ElteraJson elteraJson;

    /**
     * Codes used in the server's "privacy" field and sent back by updateYoutubePrivacy; the
     * private code is shown to the user as "unlisted". youtubePrivacy starts at 0, which is the
     * private code, until settings load.
     */
    private static final int PRIVACY_PRIVATE = 0;
    private static final int PRIVACY_PUBLIC = 1;

    /** ApiHandler */
    private ApiHandler apiHandler;
    /**
     * Values of msg.what handled by apiHandler; each one triggers a single server request.
     */
    private static final int REMOVE_TOKEN = 0;
    private static final int GET_YOUTUBE_SETTINGS = 1;
    private static final int UPDATE_YOUTUBE_PRIVACY = 2;

    /** UiHandler */
    private UiHandler uiHandler = new UiHandler();
    /**
     * Values of msg.what handled by uiHandler, sent by apiHandler after a successful request.
     */
    private static final int REMOVE_FINISH = 0;
    private static final int UPDATE_YOUTUBE_INFO = 1;
    private static final int BACK_TO_SETTINGS_VIEW = 2;

    private TextView titleView;
    private ImageView backImg;

    private LinearLayout privacyView;
    private RelativeLayout privacyLayout;
    private TextView privacyMessage;
    private TextView privacyValue;
    private ImageView privacyIcon;

    private LinearLayout liveView;
    private RelativeLayout liveLayout;
    private TextView liveMessage;
    private ImageView liveIcon;

    private Button signOutButton;

    private RelativeLayout unlistedLayout;
    private ImageView unlistedIcon;

    private RelativeLayout publicLayout;
    private ImageView publicIcon;

    private RelativeLayout settingsView;

    /**
     * Filled by GET_YOUTUBE_SETTINGS. youtubePrivacy is also changed locally by the privacy picker
     * and is the value UPDATE_YOUTUBE_PRIVACY sends.
     */
    private int youtubePrivacy;
    private String youtubeStatus;
    private String youtubeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_youtube_settings);
        findViews();

        viewType = VIEWTYPE_SETTINGS;

        // A dedicated looper thread keeps network calls off the UI thread and runs queued requests
        // one at a time in arrival order.
        HandlerThread ht = new HandlerThread("apiThread");
        ht.start();

        apiHandler = new ApiHandler(ht.getLooper());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Settings are fetched again every time the activity returns to the foreground, not only
        // on first creation.
        apiHandler.sendEmptyMessage(GET_YOUTUBE_SETTINGS);

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the API thread's looper; requests still queued are not run.
        apiHandler.getLooper().quit();
    }

    /**
     * Binds views and sets listeners. The privacy row and the live row get both click and touch
     * listeners: touch handles the pressed styling, click handles the action. The picker starts
     * with the unlisted checkmark shown.
     */
    private void findViews() {
        titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(getResources().getString(R.string.youtube_settins_title));
        backImg = (ImageView) findViewById(R.id.btn_title_left);
        backImg.setOnClickListener(this);
        backImg.setImageResource(R.drawable.btn_back_selector);
        backImg.setVisibility(View.VISIBLE);
        liveView = (LinearLayout) findViewById(R.id.live);
        settingsView = (RelativeLayout) findViewById(R.id.settings_view);
        privacyView = (LinearLayout) findViewById(R.id.privacy_view);
        privacyLayout = (RelativeLayout) findViewById(R.id.privacy_layout);
        privacyLayout.setOnClickListener(this);
        privacyLayout.setOnTouchListener(this);
        privacyMessage = (TextView) findViewById(R.id.privacy_message);
        privacyValue = (TextView) findViewById(R.id.privacy_value);
        privacyIcon = (ImageView) findViewById(R.id.privacy_icon);
        liveLayout = (RelativeLayout) findViewById(R.id.live_layout);
        liveLayout.setOnClickListener(this);
        liveLayout.setOnTouchListener(this);
        liveMessage = (TextView) findViewById(R.id.live_message);
        liveIcon = (ImageView) findViewById(R.id.live_icon);
        signOutButton = (Button) findViewById(R.id.sign_out_button);
        signOutButton.setOnClickListener(this);
        unlistedLayout = (RelativeLayout) findViewById(R.id.unlisted_layout);
        unlistedLayout.setOnClickListener(this);
        unlistedIcon = (ImageView) findViewById(R.id.unlisted_icon);
        unlistedIcon.setVisibility(View.VISIBLE);
        publicLayout = (RelativeLayout) findViewById(R.id.public_layout);
        publicLayout.setOnClickListener(this);
        publicIcon = (ImageView) findViewById(R.id.public_icon);
        publicIcon.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_left:
                // In the settings view, back returns to YoutubeMain. In the privacy view, back
                // only sends the save request; the screen switches back when UiHandler gets
                // BACK_TO_SETTINGS_VIEW. If the server does not return 200, the picker stays on
                // screen.
                if(viewType.equals(VIEWTYPE_SETTINGS)){
                    Intent it = new Intent();
                    it.setClass(this, YoutubeMain.class);
                    startActivity(it);
                    finish();
                }else if(viewType.equals(VIEWTYPE_PRIVACY)){
                    apiHandler.sendEmptyMessage(UPDATE_YOUTUBE_PRIVACY);
                }
                break;
            case R.id.privacy_layout:
                // The label stays empty until the reload that follows a successful save fills it
                // through UPDATE_YOUTUBE_INFO.
                privacyValue.setText("");
                viewType = VIEWTYPE_PRIVACY;
                settingsView.setVisibility(View.INVISIBLE);
                privacyView.setVisibility(View.VISIBLE);
                titleView.setText(getResources().getString(R.string.youtube_privacy_message));

                // Marks the current value in the picker. A privacy code other than 0 or 1 leaves
                // both icons as they were.
                if (youtubePrivacy == PRIVACY_PRIVATE) {
                    unlistedIcon.setVisibility(View.VISIBLE);
                    publicIcon.setVisibility(View.INVISIBLE);
                } else if (youtubePrivacy == PRIVACY_PUBLIC) {
                    unlistedIcon.setVisibility(View.INVISIBLE);
                    publicIcon.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.live_layout:
                // Builds the watch URL from the videoId loaded by GET_YOUTUBE_SETTINGS and hands
                // it to whatever app handles ACTION_VIEW for it.
                String liveUrl = "https://www.youtube.com/watch?v=" + youtubeId;
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(liveUrl));
                startActivity(it);
                break;
            case R.id.sign_out_button:
                apiHandler.sendEmptyMessage(REMOVE_TOKEN);
                break;
            // Picking an option only changes local state and icons; nothing is sent until back is
            // pressed.
            case R.id.unlisted_layout:
                unlistedIcon.setVisibility(View.VISIBLE);
                publicIcon.setVisibility(View.INVISIBLE);
                youtubePrivacy = PRIVACY_PRIVATE;
                break;
            case R.id.public_layout:
                unlistedIcon.setVisibility(View.INVISIBLE);
                publicIcon.setVisibility(View.VISIBLE);
                youtubePrivacy = PRIVACY_PUBLIC;
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (v.getId()) {
            case R.id.privacy_layout:
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    privacyMessage.setTextColor(getResources().getColor(R.color.sign_out_press));
                    privacyValue.setTextColor(getResources().getColor(R.color.sign_out_press));
                    privacyIcon.setImageResource(R.drawable.btn_more_p);
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    privacyMessage.setTextColor(getResources().getColor(R.color.white));
                    privacyValue.setTextColor(getResources().getColor(R.color.white));
                    privacyIcon.setImageResource(R.drawable.btn_more_n);
                }
                break;
            case R.id.live_layout:
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    liveMessage.setTextColor(getResources().getColor(R.color.sign_out_press));
                    liveIcon.setImageResource(R.drawable.btn_more_p);
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    liveMessage.setTextColor(getResources().getColor(R.color.white));
                    liveIcon.setImageResource(R.drawable.btn_more_n);
                }
                break;
        }

        // Returning false leaves the event unconsumed, so the click listener on the same row still
        // fires.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key mirrors the back image and is always consumed. All other keys go to the
        // default handling.
        boolean result = false;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            result = true;
            if(viewType.equals(VIEWTYPE_SETTINGS)){
                Intent it = new Intent();
                it.setClass(this, YoutubeMain.class);
                startActivity(it);
                finish();
            }else if(viewType.equals(VIEWTYPE_PRIVACY)){
                apiHandler.sendEmptyMessage(UPDATE_YOUTUBE_PRIVACY);
            }
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private class ApiHandler extends Handler {

        public ApiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REMOVE_TOKEN:

                    // The UI moves on to MainList only on status 200; any other status leaves the
                    // screen unchanged.
                    elteraJson = iceManager.removeYoutubeToken(iceManager
                            .getToken());

                    if (elteraJson.getStatusCode() == 200) {
                        uiHandler.sendEmptyMessage(REMOVE_FINISH);
                    }
                    break;

                case GET_YOUTUBE_SETTINGS:
                    elteraJson = iceManager.getYoutubeSettings(
                            Utility.getCurrentCameraId(YoutubeSettings.this),
                            iceManager.getToken());
                    if (elteraJson != null) {
                        JSONObject jsonObj = (JSONObject) elteraJson
                                .getJsonObj();
                        try {
                            youtubeStatus = jsonObj.getString("status");
                            youtubeId = jsonObj.getString("videoId");
                            // The keys are read in order inside one try block. If "videoId" is
                            // missing, for example, status is updated but videoId and privacy keep
                            // their old values, and the UI is still refreshed below.
                            youtubePrivacy = jsonObj.getInt("privacy");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        uiHandler.sendEmptyMessage(UPDATE_YOUTUBE_INFO);
                    }
                    break;
                case UPDATE_YOUTUBE_PRIVACY:
                    // Sends whatever the picker last set in youtubePrivacy for the current camera.
                    elteraJson = iceManager.updateYoutubePrivacy(youtubePrivacy,
                            Utility.getCurrentCameraId(YoutubeSettings.this),
                            iceManager.getToken());

                    if (elteraJson.getStatusCode() == 200) {
                        uiHandler.sendEmptyMessage(BACK_TO_SETTINGS_VIEW);
                    }
                    break;
            }

        }
    }

    private class UiHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // After the token is removed, the activity leaves for MainList and finishes.
                case REMOVE_FINISH:
                    Intent it = new Intent();
                    it.setClass(YoutubeSettings.this, MainList.class);
                    startActivity(it);
                    finish();
                    break;
                case UPDATE_YOUTUBE_INFO:
                    // An unrecognized privacy code leaves the label as it was, which may be the
                    // empty text set when the picker opened.
                    if (youtubePrivacy == PRIVACY_PRIVATE) {
                        privacyValue.setText(getResources().getString(
                                R.string.youtube_privacy_unlisted));
                    } else if (youtubePrivacy == PRIVACY_PUBLIC) {
                        privacyValue.setText(getResources().getString(
                                R.string.youtube_privacy_public));
                    }

                    // The live row is only ever made visible here, never hidden.
                    if("live".equals(youtubeStatus)){
                        liveView.setVisibility(View.VISIBLE);
                    }
                    break;
                case BACK_TO_SETTINGS_VIEW:
                    viewType = VIEWTYPE_SETTINGS;
                    settingsView.setVisibility(View.VISIBLE);
                    privacyView.setVisibility(View.INVISIBLE);
                    titleView.setText(getResources().getString(R.string.youtube_settins_title));
                    // Reloads settings so the label shows the value the server now holds.
                    apiHandler.sendEmptyMessage(GET_YOUTUBE_SETTINGS);
                    break;
            }
        }
    }

}
