/*
 * Runs camera video playback on a GL surface view. onCreate reads intent extras into the shared
 * DataProcess fields, picks a layout from videoType, wires the surface view, starts a
 * HandlerThread and builds the PlayerCenter chosen by playerType. It then attaches a
 * PlaybackUiForGLSurface whose listener turns button clicks into player, volume, recording,
 * push-talk and dialog actions. Player, surface, UI and player thread sit in static fields, so the
 * public static helpers can reach them from other classes. Closing goes closePlayer, then
 * stopPlayerHandler, whose worker thread waits for a screenshot, ends push talk and, unless called
 * from onPause or onStop, opens MainList and finishes. onPause stops the player and releases
 * views, and onStop quits the player thread, tears down the UI and resets DataProcess.
 */
package com.eltera.ice.playback360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.eltera.ice.EventList;
import com.eltera.ice.MainList;
import com.eltera.ice.R;
import com.eltera.ice.playback.ui.HintSwipeView;
import com.eltera.ice.playback.ui.PlaybackUi;
import com.eltera.ice.playback.ui.PlaybackUiForGLSurface;
import com.eltera.ice.playback.util.ToastHandler;
import com.eltera.ice.playback.util.Util;
import com.eltera.ice.playback360.dataprocess.CameraStatusDataProcess;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.playback360.event.OnSurfaceReadyListener;
import com.eltera.ice.playback360.event.OnTouchCallback;
import com.eltera.ice.playback360.player.IjkplayerHandler;
import com.eltera.ice.playback360.player.PlayerCenter;
import com.eltera.ice.playback360.player.RogerPlayerHandler;
import com.eltera.ice.playback360.process.SaveImage;
import com.eltera.ice.playback360.surface.InfoView;
import com.eltera.ice.playback360.view.BaseActivity;
import com.eltera.ice.playback360.view.BaseGLSurfaceView;
import com.eltera.ice.playback360.view.FpsReceiver;
import com.eltera.ice.playback360.view.ShowDialog;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.TrackConstant;
import com.eltera.ice.util.Utility;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class VideoPlayback extends BaseActivity implements FpsReceiver, OnTouchCallback, OnSurfaceReadyListener {

    /**
     * Holds the activity itself, not the application context. stopPlayerHandler casts it to
     * Activity to finish it, and the static helpers use it for dialogs, toasts and preferences.
     */
    private static Context mContext;
    /**
     * Set in initLayout and set to null at the end of onStop. The static helpers check it for null
     * because they can run after teardown.
     */
    private static PlaybackUi mPlaybackLayout;

    private static final String TAG = "360Player-VideoPlayback";
    /**
     * Passed to InfoView.show on each touch while the video-info setting is on, so the info
     * overlay stays for 5000 ms after the latest touch.
     */
    private static final int MILLISECOND_INTERVAL_INFO_AND_CONTROLLER_DISPLAY = 5000;

    private static final int MSG_RE_CREATE_SURFACE = 0;

    /**
     * Built by initPlayerHandler, and only for the IJK or RTSP player type constants.
     * surfaceDestroyed sets it to null when changeView is false, so later static calls skip the
     * player.
     */
    private static PlayerCenter mPlayerHandler;
    /**
     * Found in findViews from R.id.surface. Its OpenGL surface goes to the player in
     * onPlayerSurfaceReady, and releaseView sets the field to null.
     */
    public static BaseGLSurfaceView mSurfaceView;

    private static InfoView mInfoView;
    /**
     * Its Looper runs the player handler's messages. It must be started before getLooper is
     * called. onStop quits it and sets it to null.
     */
    private static HandlerThread mPlayerThread;

    private static ToastHandler mToastHandler;

    /**
     * Starts false and is reset to false in onStop. While it is false, initLayout registers camera
     * status and surfaceDestroyed releases the player.
     */
    private boolean changeView = false;
    private static AudioManager sAudioManager = null;
    /**
     * Worker started by stopPlayerHandler. onStop interrupts it if it is still alive and drops the
     * reference.
     */
    private static Thread stopPlayerHandlerThread = null;

    private RelativeLayout rootView;

    /**
     * Overlay shown only on the first run of the ball view. Dismissing it writes IS_FIRST = false
     * into the private preferences file named by SP_HINT_SWIPE_NAME.
     */
    private static HintSwipeView mHintSwipeView;
    private static final String SP_HINT_SWIPE_NAME = "sp_hint_swipe_name";
    private static final String IS_FIRST = "is_first";
    private static SharedPreferences mSharedPreferences = null;

    private ICEManager iceManager;
    private EasyTracker easyTracker;
    private PhoneStateListener callStateListener;

    /**
     * Kept static so releaseView can remove the same callback instance that setSurfaceCallbacks
     * added.
     */
    private static SurfaceHolder.Callback surfaceHolderCallback = null;
    /**
     * Set by showPoorConnectionQualityDialog. It decides whether onPause releases the views at
     * once (false) or leaves them for onStop (true).
     */
    private static boolean isPoorConnectionQuality = false;

    @Override
    protected void onResume() {
        // Forwards the resume to the playback UI and to the GL surface view so both can restart
        // their own work.
        super.onResume();
        LogProcess.i(TAG, "onResume()");
        if (mPlaybackLayout != null) {
            Log.d(TAG, "PlaybackLayout is null");
            mPlaybackLayout.notifyActivityResume();
        }
        if (mSurfaceView != null) {
            mSurfaceView.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LogProcess.i(TAG, "onStart()");
        // The tracker is fetched here in onStart. The refresh buttons in initLayout send events
        // through it, so those clicks depend on onStart having run.
        easyTracker = EasyTracker.getInstance(getBaseContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Step order matters here. mContext must be set before the preferences and toast handler.
        // getBundleData must run before findViews (which uses videoType) and before
        // initPlayerHandler (which uses playerType). initPlayerHandler must run before initLayout,
        // which hands mPlayerHandler to the UI.
        super.onCreate(savedInstanceState);
        LogProcess.i(TAG, "onCreate()");
        LogProcess.d(TAG, "VideoPlayback ID:  " + Thread.currentThread().getId());

        mContext = this;

        mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(SP_HINT_SWIPE_NAME, MODE_PRIVATE);

        mToastHandler = new ToastHandler(mContext.getApplicationContext());

        iceManager = new ICEManager(mContext);

        // The phone listener is registered before getBundleData, which throws when the intent has
        // no extras.
        onCallStateChanged();

        // get value from Bundle
        getBundleData();

        // set requested orientation to LANDSCAPE
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        sAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Saves the current music volume so that a later unmute in setStreamVolume can restore
        // this level.
        ConstantsFor360.volumes = sAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // set components
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView, which findViews calls further
        // down.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A width or height of zero keeps the value DataProcess already held instead of
        // overwriting it with zero.
        if (dm.widthPixels > 0) {
            DataProcess.screenWidth = dm.widthPixels;
        }
        if (dm.heightPixels > 0) {
            DataProcess.screenHeight = dm.heightPixels;
        }

        printDisplayInfo();

        findViews();

        setSurfaceView();

        initPlayerHandler(DataProcess.playerType);

        initLayout();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientation is locked to landscape in onCreate. A configuration change still tells the
        // UI and resets the surface zoom scale.
        super.onConfigurationChanged(newConfig);
        LogProcess.i(TAG, "ConfigurationChanged()");
        if (mPlaybackLayout != null) {
            mPlaybackLayout.notifyScreenOrientationChanged();
        }
        if (mSurfaceView != null) {
            mSurfaceView.resetScale();
        }
    }

    @Override
    protected void onPause() {
        // The pause steps run in this order. closePlayer("onPause") marks closing and starts a
        // stop thread that will not open MainList. stopPlayer then stops the player at once on
        // this thread. The surface view is paused. The info and surface views are released now
        // unless the connection was poor; in that case onStop releases them.
        super.onPause();
        LogProcess.i(TAG, "onPause()");
        if (mPlaybackLayout != null) {
            mPlaybackLayout.notifyActivityPause();
        }
        closePlayer("onPause");
        stopPlayer();
        if(mSurfaceView != null){
            mSurfaceView.onPause();
        }
        if(!isPoorConnectionQuality){
            releaseView();
        }
    }

    @Override
    protected void onStop() {
        // Tears down in order: player thread, stop thread, playback UI, views if the connection
        // was poor, and finally the shared DataProcess state, so nothing carries over to the next
        // playback.
        super.onStop();
        LogProcess.i(TAG, "onStop()");
        changeView = false;
        if (mPlaybackLayout != null) {
            mPlaybackLayout.notifyActivityStop();
        }

        // The thread is interrupted, its Looper quit and then the HandlerThread quit, with a 100
        // ms pause between steps, before the reference is dropped.
        if (mPlayerThread != null && mPlayerThread.isAlive()) {
            mPlayerThread.interrupt();
            SystemClock.sleep(100);
            if (mPlayerThread.getLooper() != null) {
                LogProcess.d("360Player-VideoPlayback", "mPlayerThread.getLooper().quit()");
                mPlayerThread.getLooper().quit();
            }
            SystemClock.sleep(100);
            mPlayerThread.quit();
            LogProcess.d(TAG, "mPlayerThread isAlive:" + mPlayerThread.isAlive());
            LogProcess.d(TAG, "mPlayerThread isInterrupted:" + mPlayerThread.isInterrupted());
            LogProcess.d(TAG, "mPlayerThread getLooper:" + mPlayerThread.getLooper());
            mPlayerThread = null;
            LogProcess.d(TAG, "mPlayerThread:" + mPlayerThread);

        }

        if (stopPlayerHandlerThread != null && stopPlayerHandlerThread.isAlive()) {
            stopPlayerHandlerThread.interrupt();
            LogProcess.d(TAG, "stopPlayerHandlerThread isAlive:" + stopPlayerHandlerThread.isAlive());
            LogProcess.d(TAG, "stopPlayerHandlerThread isInterrupted:" + stopPlayerHandlerThread.isInterrupted());
            stopPlayerHandlerThread = null;
            LogProcess.d(TAG, "stopPlayerHandlerThread:" + stopPlayerHandlerThread);
        }

        SystemClock.sleep(100);
        // Clears drawable callbacks, the listener and child views, and detaches the layout before
        // nulling it. After this, isLoadingDialogEnable returns false and the static helpers skip
        // the UI.
        if (mPlaybackLayout != null) {
            mPlaybackLayout.resetData();
            if (mPlaybackLayout.getBackground() != null) {
                mPlaybackLayout.getBackground().setCallback(null);
            }

            mPlaybackLayout.setPlaybackUiListener(null);
            mPlaybackLayout.removeAllViews();
            mPlaybackLayout.destroyDrawingCache();
            mPlaybackLayout.attachTo(null);
            mPlaybackLayout = null;
            LogProcess.d(TAG, "mPlaybackLayout:" + mPlaybackLayout);
        }

        // When the connection was poor, onPause kept the views, so they are released here instead.
        if(isPoorConnectionQuality){
            releaseView();
        }

        DataProcess.resetData();

        LogProcess.i(TAG, "=================================");
    }

    @Override
    protected void onDestroy() {
        // Clears the closing flag so the next VideoPlayback can close its player. The phone
        // listener is removed with LISTEN_NONE so no call events reach this finished activity.
        super.onDestroy();
        LogProcess.e(TAG, "onDestroy()");
        DataProcess.isStopRuningPlayer = false;
        if (callStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            callStateListener = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogProcess.i(TAG, "=========================================onNewIntent()");
        setIntent(intent);
    }

    @Override
    public void onPlayerSurfaceReady() {
        if (DataProcess.isStopRuningPlayer) {
            return;
        }
        if (mPlayerHandler == null) {
            return;
        }
        if (mSurfaceView == null && mPlayerThread == null) {
            return;
        }
        LogProcess.d(TAG, "onPlayerSurfaceReady: " + DataProcess.videoType);

        DataProcess.mSurface = mSurfaceView.getOpenGLSurface();
        mPlayerHandler.setSurface();
    }

    @Override
    public void onFpsUpdate(int fps) {
        if (mPlayerHandler != null) {
            mPlayerHandler.getVideoInfo();
        }
        if (mInfoView != null) {
            mInfoView.setFps(fps);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (DataProcess.isStopRuningPlayer) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return super.dispatchKeyEvent(event);
            }
            return true;
        }
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (DataProcess.getBackgroundVolumeIsMute(mContext) && DataProcess.isPushTalk) {
                return true;
            } else {
                LogProcess.d(TAG, "KEYCODE_VOLUME_UP");
                if (sAudioManager != null) {
                    sAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                                     AudioManager.ADJUST_RAISE,
                                                     0);
                    ConstantsFor360.volumes = sAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    LogProcess.d(TAG, "audioManager.getStreamVolume(KEYCODE_VOLUME_UP):" + sAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    LogProcess.d(TAG, "ConstantsFor360.volumes:" + ConstantsFor360.volumes);
                }
                break;
            }

        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (DataProcess.getBackgroundVolumeIsMute(mContext) && DataProcess.isPushTalk) {
                return true;
            } else {
                LogProcess.d(TAG, "KEYCODE_VOLUME_DOWN");
                if (sAudioManager != null) {
                    sAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                                     AudioManager.ADJUST_LOWER,
                                                     0);
                    ConstantsFor360.volumes = sAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }

                LogProcess.d(TAG, "audioManager.getStreamVolume(KEYCODE_VOLUME_DOWN):" + sAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                LogProcess.d(TAG, "ConstantsFor360.volumes:" + ConstantsFor360.volumes);
                break;
            }

        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                LogProcess.d(TAG, "KEYCODE_BACK");
                closePlayer("KEYCODE_BACK");
                DataProcess.isRunRetry = false;
            }
            break;
        }
        if (mPlaybackLayout != null) {
            mPlaybackLayout.notifyKeyEvent(event);
        }
        return true;
    }

    @Override
    public void onTouch(MotionEvent event, float scaleFactor) {
        if (DataProcess.isStopRuningPlayer) {
            return;
        }
        if (mPlaybackLayout != null) {
            mPlaybackLayout.notifyTouchEvent(event);
        }
        if (DataProcess.getShowVideoInfoStatus(mContext)) {
            mInfoView.show(MILLISECOND_INTERVAL_INFO_AND_CONTROLLER_DISPLAY);
            mInfoView.setScale(scaleFactor);
        }
    }

    private void findViews() {
        // The content view must be set before findViewById can find the surface and info views.
        setContentViewByGlSurfaceViewType(DataProcess.videoType);
        mSurfaceView = (BaseGLSurfaceView) findViewById(R.id.surface);
        mInfoView = (InfoView) findViewById(R.id.info);
    }

    private void initPlayerHandler(int type) {

        // start() must run before getLooper(), which returns the thread's Looper only once the
        // thread is running. The player handler then processes its messages on this thread.
        mPlayerThread = new HandlerThread(TAG);
        mPlayerThread.start();
        if (type == ConstantsFor360.PLAYER_TYPE_IJKPLAYER) {
            mPlayerHandler = new IjkplayerHandler(mContext.getApplicationContext(),
                                                  mPlayerThread.getLooper(),
                                                  mToastHandler);
            LogProcess.d(TAG, "RUN IJK PLAYER");
        } else if (type == ConstantsFor360.PLAYER_TYPE_RTSPLAYER) {
            mPlayerHandler = new RogerPlayerHandler(mContext.getApplicationContext(),
                                                    mPlayerThread.getLooper(),
                                                    mToastHandler);
            LogProcess.d(TAG, "RUN RTSP PLAYER");
        }

    }

    private void initLayout() {

        rootView = (RelativeLayout) findViewById(R.id.root);
        // The UI gets the player so its controls can drive playback directly. attachTo adds it to
        // the root layout from the content view.
        mPlaybackLayout = new PlaybackUiForGLSurface(mContext, mPlayerHandler);
        mPlaybackLayout.attachTo(rootView);

        mPlaybackLayout.setPlaybackUiListener(new PlaybackUi.PlaybackUiListener() {

            @Override
            public void onBackClicked() {
                LogProcess.d(TAG, "onBackClicked");
                // Starts the close, which in the end opens MainList and finishes, then pauses the
                // UI thread for 300 ms before turning retries off.
                closePlayer("onBackClicked");
                SystemClock.sleep(300);
                DataProcess.isRunRetry = false;

            }

            @Override
            public void onTransToLiveClicked() {
                // Switches the shared state to a live stream over the "ICEp2p" connection type and
                // requests the camera status again.
                DataProcess.isLiveVideo = true;
                DataProcess.isLiveVideoUi = true;
                DataProcess.deviceConntType = "ICEp2p";
                CameraStatusDataProcess.getCameraStatus();
            }

            @Override
            public void onYoutubeLiveClicked() {
                LogProcess.d(TAG, "onYoutubeLiveClicked");
            }

            @Override
            public void onVideoViewRefreshClicked() {
                // Sends an analytics event and then resets the GL view's orientation.
                // onVideoViewRefresh180Clicked does the same with resetView180.
                easyTracker.send(MapBuilder.createEvent(TrackConstant.EventCategory.player3D_action.toString(),
                                                        TrackConstant.EventAction.button_press.toString(),
                                                        TrackConstant.EventLabel.player_video_relocation.toString(),
                                                        null).build());
                mSurfaceView.resetView();
            }

            @Override
            public void onVideoViewRefresh180Clicked() {
                easyTracker.send(MapBuilder.createEvent(TrackConstant.EventCategory.player3D_action.toString(),
                                                        TrackConstant.EventAction.button_press.toString(),
                                                        TrackConstant.EventLabel.player_viedo_calibration.toString(),
                                                        null).build());
                mSurfaceView.resetView180();
            }

            @Override
            public void onVideoViewMuteClicked() {
                // If not push talk or push talk but mute off, then process mute normally.
                if (!DataProcess.getBackgroundVolumeIsMute(mContext)
                                || !DataProcess.isPushTalk) {

                    if (ConstantsFor360.volumes == 0) {
                        Toast.makeText(mContext,
                                       mContext.getResources().getString(R.string.player_volume_is_mute_warn),
                                       Toast.LENGTH_SHORT).show();
                    }
                    setStreamVolume(false);
                }

            }

            @Override
            public void onVideoViewMuteHistoryClicked() {
                // If not push talk or push talk but mute off, then process mute normally.
                if (!DataProcess.getBackgroundVolumeIsMute(mContext)
                                || !DataProcess.isPushTalk) {

                    if (ConstantsFor360.volumes == 0) {
                        Toast.makeText(mContext,
                                       mContext.getResources().getString(R.string.player_volume_is_mute_warn),
                                       Toast.LENGTH_SHORT).show();
                    }
                    setStreamVolume(false);
                }

            }

            @Override
            public void onScreenShotClicked() {
                // Takes a screenshot through SaveImage with the last argument true.
                // stopPlayerHandler uses false for its own capture.
                SaveImage.getBitmap(mContext, mToastHandler, true);
            }

            @Override
            public void onRecordingClicked() {
                runRecording();
            }

            @Override
            public void onPushTalkClicked() {
                runPushTalk();
            }

            @Override
            public void onTimeAddClicked() {

            }

            @Override
            public void onSevenDayCvrClicked() {
                // Marks the UI as not live. The seven-day button's own handling in the UI does the
                // rest.
                DataProcess.isLiveVideoUi = false;
            }

            @Override
            public void onTwoDimOrThreeDimClicked() {
                changeView();
            }

            @Override
            public void onEnableCVRTrial() {
                // The camera's firmware version is checked for this device type. An old version
                // only shows a warning that places the camera name between two message parts.
                // Otherwise a confirm dialog appears.
                String version = DataProcess.getFwVersion(mContext, DataProcess.cameraId);
                if(!Utility.checkFWVersion(version, DataProcess.deviceType)) {
                    String message1 = mContext.getString(R.string.fw_need_upgrade_message_1);
                    String message2 = mContext.getString(R.string.fw_need_upgrade_message_2);
                    String deviceList = "";
                    deviceList += "\t\u25C6" + DataProcess.cameraName + "\n";
                    String message = message1+deviceList+message2;
                    new AlertDialog.Builder(mContext).setTitle(R.string.warning)
                        .setMessage(message).setCancelable(false).
                        setPositiveButton(R.string.btn_ok, null).show();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setMessage(
                        VideoPlayback.this.getString(R.string.cloud_video_free_trial_msg));
                    dialog.setCancelable(true);
                    dialog.setPositiveButton(
                        VideoPlayback.this.getString(R.string.cloud_video_free_trial_comfirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On confirm, CVR is started for the camera with the manager's
                                // token. The UI's seven-day CVR button handler is then called
                                // directly so the view switches as if the user had tapped it.
                                iceManager.launchCVR(DataProcess.cameraId, iceManager.getToken());
                                LogProcess.d(TAG,
                                    "[IsEnable CVR]id=" +
                                    DataProcess.cameraId +
                                    ", isEnable=" +
                                    DataProcess.isEnableCvr(mContext, DataProcess.cameraId));

                                View view = mPlaybackLayout.findViewById(
                                                  R.id.seven_daycvr_btn_l);
                                ((PlaybackUiForGLSurface)mPlaybackLayout).onClick(view);
                            }
                        });
                    dialog.show();
                }
            }
        });

        // Gives the player the UI and info view before camera status is requested, so the player
        // has its UI when the status results arrive.
        mPlayerHandler.setUI(mPlaybackLayout, mInfoView);
        Log.d(TAG, "ChangeView: " + changeView);
        // Runs only while changeView is false. It registers the player for camera status and sets
        // the forward layer parameters for "ICEp2p" or "poCam" connections (case ignored). It then
        // requests status and turns retries on.
        if (changeView == false) {
            CameraStatusDataProcess.register(mContext, mPlayerHandler);
            if (DataProcess.deviceConntType != null
                && (DataProcess.deviceConntType.equalsIgnoreCase("ICEp2p") || DataProcess.deviceConntType.equalsIgnoreCase("poCam"))) {
                CameraStatusDataProcess.setForwardLayerParas();
            }

            CameraStatusDataProcess.getCameraStatus();
            DataProcess.isRunRetry = true;
        }

        // Defaults to true, so a fresh install shows the swipe hint once for the ball view.
        // Tapping the hint stores false and hides it.
        boolean isFirst = mSharedPreferences.getBoolean(IS_FIRST, true);

        if (( DataProcess.videoType == ConstantsFor360.GL_SURFACEVIEW_TYPE_BALL ) && isFirst) {
            mHintSwipeView = new HintSwipeView(mContext);
            mHintSwipeView.attachTo(rootView);
            mHintSwipeView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    mSharedPreferences.edit().putBoolean(IS_FIRST, false).apply();
                    mHintSwipeView.setVisibility(View.GONE);
                }
            });
        }

    }

    private static void stopPlayerHandler(final String whoCall) {

        // A screenshot already in progress makes the stop request be dropped, not queued.
        // isStopRuningPlayer is cleared, so a later closePlayer call can try the stop again.
        if (SaveImage.isScreenshotRuning) {
            LogProcess.d(TAG, "isScreenshotRuning:" + SaveImage.isScreenshotRuning + " (stop fail)");
            DataProcess.isStopRuningPlayer = false;
        } else {
            // The stop runs on a new plain thread, not the player thread. The screenshot wait, the
            // push-talk shutdown and the sleeps block this worker instead of the UI thread.
            stopPlayerHandlerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Captures a frame with the last argument false. The loop then waits in
                        // 200 ms steps while the screenshot flag stays set. For non-live video, or
                        // a close from onCallStateChanged or onPause, it clears the flag and
                        // leaves on the first check.
                        SaveImage.getBitmap(mContext, mToastHandler, false);
                        LogProcess.d(TAG, "isScreenshotRuning:" + SaveImage.isScreenshotRuning + " , watting");
                        while (SaveImage.isScreenshotRuning) {
                            if (!DataProcess.isLiveVideo || whoCall.equals("onCallStateChanged") || whoCall.equals("onPause")) {
                                SaveImage.isScreenshotRuning = false;
                                break;
                            }
                            SystemClock.sleep(200);
                        }

                        LogProcess.d(TAG, "isScreenshotRuning:" + SaveImage.isScreenshotRuning + " , done");

                        // Ends an active push talk. If the background-mute setting had muted the
                        // stream for talking and the user has not muted it, setStreamVolume(true)
                        // restores the saved volume.
                        if (DataProcess.isPushTalk) {
                            DataProcess.isPushTalk = false;
                            Util.stopTalk();
                            if (DataProcess.getBackgroundVolumeIsMute(mContext)
                                            && !DataProcess.isMute) {
                                setStreamVolume(true);
                            }
                        }
                        // In the poor-connection case the UI shows its dialog before this thread
                        // opens MainList and finishes the activity.
                        if (whoCall.equals("showPoorConnectionQualityDialog")) {
                            mPlaybackLayout.showPoorConnectionQualityDialog();
                        }
                        SystemClock.sleep(100);
                        // A stop from onPause or onStop leaves the activity to its lifecycle;
                        // every other stop opens MainList and finishes this activity.
                        if (whoCall.equals("onPause") || whoCall.equals("onStop")) {

                        } else {
                            LogProcess.d(TAG, "call from onStop");
                            mContext.startActivity(new Intent(mContext, MainList.class));
                            ((Activity)mContext).finish();
                        }
                    } catch (Exception e) {
                        // Any exception here is only printed. The steps after the throw, such as
                        // opening MainList, do not run.
                        e.printStackTrace();
                    }
                }
            });
            stopPlayerHandlerThread.start();
        }

    }

    private void getBundleData() {

        // Missing extras reset the video path and type and then throw, which aborts onCreate.
        // Every other value is copied from the extras into the shared DataProcess fields.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            DataProcess.videoPath = "";
            DataProcess.videoType = -1;
            throw new RuntimeException("bundle is null!!");

        }

        DataProcess.playerType = bundle.getInt("PLAYER_TYPE");

        DataProcess.isLiveVideo = bundle.getBoolean("live_video");
        DataProcess.isLiveVideoUi = bundle.getBoolean("live_video");
        DataProcess.cameraId = bundle.getString("camera_id");
        DataProcess.cameraName = bundle.getString("camera_name");
        DataProcess.cameraTimezone = bundle.getString("camera_timezone");
        DataProcess.cameraTimeStamp = bundle.getString("camera_timeStamp");
        DataProcess.cameraCity = bundle.getString("camera_city");
        DataProcess.deviceConntType = bundle.getString("device_conntType");
        DataProcess.deviceType = DataProcess.getDeviceType(mContext, DataProcess.cameraId);

        DataProcess.sourceMode = (EventList.SourceMode) bundle.getSerializable("event_sourceMode");
        DataProcess.eventType = bundle.getString("event_type");
        DataProcess.eventRecordTime = bundle.getString("event_recordTime");

        LogProcess.d(TAG, "=== sourceMode ===" + DataProcess.sourceMode +
                     " === eventType ===" + DataProcess.eventType + " === eventRecordTime ===" + DataProcess.eventRecordTime +
                     " ==== device type ===== " + DataProcess.deviceType);

        // A missing GL_SURFACEVIEW_TYPE gives the normal view.
        DataProcess.videoType = bundle.getInt("GL_SURFACEVIEW_TYPE", ConstantsFor360.GL_SURFACEVIEW_TYPE_NORMAL);

        // A live camera timestamp is in seconds and is multiplied by 1000; a history timestamp is
        // used as milliseconds. For example, "12" becomes 12000 when live and 12 otherwise. Text
        // that is not a number makes parseLong throw.
        if (DataProcess.cameraTimeStamp != null && !DataProcess.cameraTimeStamp.equals("")) {
            if(DataProcess.isLiveVideo){
                DataProcess.msecTimeStamp = Long.parseLong(DataProcess.cameraTimeStamp) * 1000L;
            } else {
                DataProcess.msecTimeStamp = Long.parseLong(DataProcess.cameraTimeStamp);
            }

        }

        // if SD event list play history video, this condition is true
        if (!TextUtils.isEmpty(DataProcess.eventRecordTime))
        {
            // For SD history events, the record time and camera timezone give the start time,
            // which replaces the timestamp set above.
            if (DataProcess.sourceMode == EventList.SourceMode.SD)
            {
                long evTime = Utility.getDateTimeFromSD(DataProcess.eventRecordTime, DataProcess.cameraTimezone);

                DataProcess.msecTimeStamp = evTime;
            }
        }

        LogProcess.d(TAG, "=== sourceMode ===" + DataProcess.sourceMode +
                     " === eventType ===" + DataProcess.eventType + " === eventRecordTime ===" + DataProcess.eventRecordTime +
                     " ==== device type ===== " + DataProcess.deviceType + " === msecTimeStamp ===" + DataProcess.msecTimeStamp);
    }

    private void setContentViewByGlSurfaceViewType(int type) {
        // Any unknown type, such as -1, falls back to the ball layout, but DataProcess.videoType
        // keeps its own value.
        switch (type) {
        case ConstantsFor360.GL_SURFACEVIEW_TYPE_NORMAL:
            LogProcess.i(TAG, "USE NORMAL TYPE");
            setContentView(R.layout.activity_video_normal_playback);
            break;
        case ConstantsFor360.GL_SURFACEVIEW_TYPE_BALL:
            LogProcess.i(TAG, "USE BALL TYPE");
            setContentView(R.layout.activity_video_360_ball_playback);
            break;
        case ConstantsFor360.GL_SURFACEVIEW_TYPE_CYLINDER:
            LogProcess.i(TAG, "USE CYLINDER TYPE");
            setContentView(R.layout.activity_video_360_cylinder_playback);
            break;
        default:
            setContentView(R.layout.activity_video_360_ball_playback);
            break;
        }
    }

    private void setSurfaceView() {
        // Registers this activity for the view's fps, touch and surface-ready callbacks. Focus in
        // touch mode lets the view receive key events.
        mSurfaceView.setListener(this, this, this);

        // requestFocus needed to handle KeyEvents
        mSurfaceView.requestFocus();
        mSurfaceView.setFocusableInTouchMode(true);
        // register event generated when SurfaceHolder changes
        setSurfaceCallbacks();
    }

    private static void setMediaPlayer(Uri uri) {
        // Each new source also re-registers the media listeners on the player.
        mPlayerHandler.setSource(uri);
        setMediaPlayerCallbacks();
    }

    private void setSurfaceCallbacks() {
        // surfaceDestroyed releases the player only while changeView is false, and sets it to null
        // so later static calls skip it. isSurfaceCreated turns true on surfaceChanged, not
        // surfaceCreated, so it means the surface has a size.
        surfaceHolderCallback = new SurfaceHolder.Callback() {
            public void surfaceDestroyed(SurfaceHolder holder) {
                LogProcess.i(TAG, "surfaceDestroyed");
                if (changeView == false) {
                    if (mPlayerHandler != null) {
                        mPlayerHandler.release();
                        mPlayerHandler.removeCallbacksAndMessages(this);
                        mPlayerHandler = null;
                        LogProcess.d(TAG, "mPlayerHandler isNull:" + String.valueOf(mPlayerHandler));
                    }
                }

                DataProcess.isSurfaceCreated = false;
            }

            public void surfaceCreated(SurfaceHolder holder) {
                LogProcess.i(TAG, "surfaceCreated");

            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                LogProcess.i(TAG, "surfaceChanged");
                DataProcess.isSurfaceCreated = true;
            }
        };

        mSurfaceView.getHolder().addCallback(surfaceHolderCallback);

    }

    private static void setMediaPlayerCallbacks() {

        mPlayerHandler.setOnAllMediaListener();
    }

    /**
     * Prints out the screen information.
     */
    private void printDisplayInfo() {
        LogProcess.i(TAG, "" + getScreenInfo().toString());
    }

    private void getMemoryStatus() {
        // Logs heap totals in MB before and after forcing garbage collection, plus native heap
        // sizes. Integer division drops any part below 1 MB, so 1.9 MB logs as 1.
        Runtime rt = Runtime.getRuntime();
        LogProcess.d(TAG, "=== GC BF ===");
        LogProcess.d(TAG, "\n Memory Total:" + rt.totalMemory() / 1024 / 1024 + " MB,\n" +
                     " Free Memory:" + rt.freeMemory() / 1024 / 1024 + " MB,\n" +
                     " Use Memory:" + ( rt.totalMemory() - rt.freeMemory() ) / 1024 / 1024 + " MB.\n");

        System.gc();
        System.runFinalization();

        LogProcess.d(TAG, "=== Native Heap Size ===");
        LogProcess.d(TAG, "\n Memory Total:" + Debug.getNativeHeapSize() / 1024 / 1024 + " MB,\n" +
                     " Free Memory:" + Debug.getNativeHeapFreeSize() / 1024 / 1024 + " MB,\n" +
                     " Use Memory:" + ( Debug.getNativeHeapSize() - Debug.getNativeHeapFreeSize() ) / 1024 / 1024 + " MB.\n");

        LogProcess.d(TAG, "=== GC AFT ===");
        LogProcess.d(TAG, "\n Memory Total:" + rt.totalMemory() / 1024 / 1024 + " MB,\n" +
                     " Free Memory:" + rt.freeMemory() / 1024 / 1024 + " MB,\n" +
                     " Use Memory:" + ( rt.totalMemory() - rt.freeMemory() ) / 1024 / 1024 + " MB.\n");
    }

    private void onCallStateChanged() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Only a ringing call acts. It clears the closing flag so a new close runs even if one was
        // in progress, and marks the surface view destroyed. The close called "onCallStateChanged"
        // skips the screenshot wait and then opens MainList. Idle, off-hook and unknown states are
        // only logged.
        callStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                LogProcess.i(TAG, "onCallStateChanged state = " + state);

                switch (state) {

                case TelephonyManager.CALL_STATE_IDLE:
                    LogProcess.d(TAG, "onCallStateChanged: CALL_STATE_IDLE");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (DataProcess.isStopRuningPlayer) {
                        DataProcess.isStopRuningPlayer = false;
                    }
                    if (mSurfaceView != null) {
                        mSurfaceView.isViewDestroyed = true;
                    }
                    closePlayer("onCallStateChanged");
                    LogProcess.d(TAG, "onCallStateChanged: CALL_STATE_RINGING");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    LogProcess.d(TAG, "onCallStateChanged: CALL_STATE_OFFHOOK");
                    break;
                default:
                    LogProcess.d(TAG, "onCallStateChanged: UNKNOWN_STATE: " + state);
                    break;
                }
            }

        };

        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public static void stopPlayer() {
        // An active recording is stopped and its flag cleared before the player stops. Nothing
        // happens when there is no player.
        if (mPlayerHandler != null) {
            if (DataProcess.isRecording) {
                DataProcess.isRecording = false;
                mPlayerHandler.stopRecording();
            }
            mPlayerHandler.stop();
        }

    }

    private void runPushTalk() {

        // Toggles talking first, so the volume step below sees the new state.
        if (DataProcess.isPushTalk) {
            DataProcess.isPushTalk = false;
            Util.stopTalk();
        } else {
            DataProcess.isPushTalk = true;
            Util.startTalk(mContext);
        }

        // With the background-mute setting on, starting talk mutes an audible stream and ending
        // talk restores it. setStreamVolume(true) leaves isMute untouched, so the user's own mute
        // survives talking.
        if (DataProcess.getBackgroundVolumeIsMute(mContext)) {
            if (DataProcess.isPushTalk) {
                if (sAudioManager != null && sAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                    setStreamVolume(true);
                }
            } else {
                // Mute cannot be set by completing push talk if currently user set mute on.
                if (!DataProcess.isMute) {
                    setStreamVolume(true);
                }
            }
        }

    }

    private void changeView() {
        if (mContext != null) {
            // Shows the dialog stored under the key "IS_SHOW_CHANGE_VIEW_DIALOG".
            ShowDialog.showAlertDialog(mContext, "IS_SHOW_CHANGE_VIEW_DIALOG", false);
        }
    }

    public static void setStreamVolume(boolean byPushTalk) {
        // Toggles the music stream between silence and the saved level. For example, at volume 7
        // it saves 7 into volumes and sets 0; at volume 0 it restores 7. Only user calls
        // (byPushTalk false) change isMute. Without an AudioManager nothing happens.
        if (sAudioManager != null) {
            LogProcess.e(TAG, "setStreamVolume -- audioManager = " + sAudioManager);
            if (sAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                if (!byPushTalk) {
                    DataProcess.isMute = true;
                }
                ConstantsFor360.volumes = sAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                sAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            } else if (sAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                if (!byPushTalk) {
                    DataProcess.isMute = false;
                }
                sAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ConstantsFor360.volumes, 0);
            }

            LogProcess.d(TAG, "DataProcess.isMute:" + DataProcess.isMute);
            LogProcess.d(TAG, "audioManager.getStreamVolume(setStreamVolume):" + sAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            LogProcess.d(TAG, "ConstantsFor360.volumes:" + ConstantsFor360.volumes);
        }
    }

    public static void changeToLiveVideo() {
        // Plays the path stored in DataProcess.videoPath.
        changeToLiveVideo(DataProcess.videoPath);
    }

    public static void changeToLiveVideo(final String uri) {
        // Skipped when there is no player or the uri is null or empty. A playing stream is stopped
        // first. The new source is then set and prepared, followed by a 200 ms pause on the
        // calling thread, then play.
        if (mPlayerHandler != null && uri != null && !uri.equals("")) {
            if (mPlayerHandler.isPlaying()) {
                stopPlayer();
            }

            setMediaPlayer(Uri.parse(uri));
            mPlayerHandler.prepare();
            SystemClock.sleep(200);
            mPlayerHandler.play();
        }

    }

    public static void closePlayer(String whoCallClosePlayer) {
        LogProcess.e(TAG, "whoCallClosePlayer >>>> " + whoCallClosePlayer);
        // Does nothing before onCreate has set mContext.
        if (mContext != null) {
            LogProcess.e(TAG, "DataProcess.isStopRuningPlayer: " + DataProcess.isStopRuningPlayer + ", (mPlayerHandler == null && mSurfaceView == null && mPlayerThread == null):" + (mPlayerHandler == null && mSurfaceView == null && mPlayerThread == null));
            // isStopRuningPlayer makes closing run once. It stays true until onDestroy, a ringing
            // call or a dropped stop clears it, and while it is true key (except back), touch and
            // surface-ready events are ignored. The same holds when player, surface and player
            // thread are all already null.
            if (DataProcess.isStopRuningPlayer || ( mPlayerHandler == null && mSurfaceView == null && mPlayerThread == null )) {

            } else {
                DataProcess.isStopRuningPlayer = true;
                LogProcess.e(TAG, "whoCallClosePlayer after DataProcess.isStopRuningPlayer = true; >>>> " + whoCallClosePlayer);
                stopPlayerHandler(whoCallClosePlayer);
            }
        }

    }

    public static boolean isOpenGLSurfaceCreated() {
        // True only once the surface view exists and has created its OpenGL surface.
        return mSurfaceView != null && mSurfaceView.getOpenGLSurface() != null;
    }

    public static void showPoorConnectionQualityDialog() {
        // Push talk is stopped before closing. The flag makes onPause leave the views for onStop,
        // and the close name makes the stop thread show the dialog.
        if (DataProcess.isPushTalk) {
            DataProcess.isPushTalk = false;
            Util.stopTalk();
        }

        isPoorConnectionQuality = true;
        closePlayer("showPoorConnectionQualityDialog");
    }

    public static void runRecording() {
        // Toggles recording, and only when a player exists. On stop, the movie path is read before
        // stopRecording and the upload dialog is then shown. On start, the flag is set before
        // startRecording.
        if (DataProcess.isRecording) {
            // Record stop
            if (mPlayerHandler != null) {
                DataProcess.isRecording = false;
                DataProcess.uploadMovieFilePath = mPlayerHandler.getRecordMoviePath();
                mPlayerHandler.stopRecording();
                ShowDialog.showAlertDialog(mContext, "IS_SHOW_UPLOAD_DIALOG", false);
            }
        } else {
            // Record start
            if (mPlayerHandler != null) {
                DataProcess.isRecording = true;
                mPlayerHandler.startRecording();
            }
        }
    }

    public static boolean isLoadingDialogEnable() {
        // Returns false once onStop has cleared the layout.
        return mPlaybackLayout != null ? mPlaybackLayout.isLoadingDialogEnable() : false;
    }

    private void releaseView() {
        // Drawable callbacks are cleared so backgrounds hold no view. The surface callback and
        // view listeners are removed and the static view fields set to null. The root layout
        // stays, but its children are removed.
        if (mInfoView != null) {
            if (mInfoView.getBackground() != null) {
                mInfoView.getBackground().setCallback(null);
            }
            mInfoView.destroyDrawingCache();
            mInfoView = null;
            LogProcess.d(TAG, "mInfoView isNull:" + mInfoView);
        }

        if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(surfaceHolderCallback);
            mSurfaceView.setListener(null, null, null);
            if (mSurfaceView.getBackground() != null) {
                mSurfaceView.getBackground().setCallback(null);
            }
            mSurfaceView.destroyDrawingCache();
            mSurfaceView = null;
            LogProcess.d(TAG, "mSurfaceView isNull:" + mSurfaceView);
        }

        if (rootView != null) {
            if (rootView.getBackground() != null) {
                rootView.getBackground().setCallback(null);
            }
            rootView.removeAllViews();
            rootView.destroyDrawingCache();
        }
    }
}
