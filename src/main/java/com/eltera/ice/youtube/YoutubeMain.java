/*
 * Shows a camera's YouTube live streaming state and lets the user turn streaming on or off.
 * Blocking network calls run on ApiHandler's background looper, and their results go to UiHandler
 * on the main thread, which redraws the screen. The two handlers share fields such as
 * youtubeStatus, youtubeId and progressStatus. Status comes from a settings request on each resume
 * and from broadcasts whose action names are the status strings. While streaming starts, a worker
 * thread ticks the progress bar, and a 90-second timeout asks the server to turn streaming off if
 * the status never reaches live.
 */
package com.eltera.ice.youtube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.MainList;
import com.eltera.ice.R;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import org.json.JSONObject;

public class YoutubeMain extends BasicActivity implements View.OnClickListener {

    private static final String TAG = "YoutubeMain";
    /**
     * ApiHandler takes codes 0 to 2. CHANGE_VIDEO_THUMBNAIL and TIMEOUT_CHECK go to UiHandler,
     * which also reads the values 0 to 2 declared below with other meanings, so each code must be
     * sent to the handler it was declared for.
     */
    private static final int GET_YOUTUBE_SETTINGS = 0;
    private static final int UPDATE_YOUTUBE_STATUS = 1;
    private static final int GET_YOUTUBE_VIDEO_INFO = 2;
    private static final int CHANGE_VIDEO_THUMBNAIL = 3;
    private static final int TIMEOUT_CHECK = 4;
    /**
     * These match the integer "privacy" field of the settings JSON. Private is shown with the
     * unlisted label.
     */
    private static final int PRIVACY_PRIVATE = 0;
    private static final int PRIVACY_PUBLIC = 1;
    /**
     * These are UiHandler codes and reuse the numeric values of the ApiHandler codes above.
     */
    private static final int UPDATE_YOUTUBE_INFO = 0;
    private static final int SHOW_PROGRESS_BAR = 1;
    private static final int UPDATE_LOADING_BAR = 2;
    private ICEManager iceManager = new ICEManager(this);
    private ElteraJson elteraJson;
    /**
     * This is the state requested from the server by UPDATE_YOUTUBE_STATUS, while isYoutubeEnabled
     * holds the state the server last reported.
     */
    private boolean isSetYoutubeEnabled;
    private TextView title;
    private TextView privacy;
    private TextView message;
    /**
     * Expected values are disabled, enabling, teststarting, testing, livestarting, live or error.
     * The api thread, the main thread and the polling thread all read or write it.
     */
    private String youtubeStatus;
    private String youtubeId;
    private String thumbnailPath;
    private ImageView backImg;
    private ImageView settings;
    private ImageView youtubeButton;
    private ImageView thumbnail;
    private ImageView arrow;
    private ProgressBar progressBar;
    private ApiHandler apiHandler;
    private UiHandler uiHandler = new UiHandler();
    private boolean isYoutubeEnabled;
    private int youtubePrivacy;
    /**
     * Progress runs from 0 to 100, and each starting phase owns a 25-step band: enabling 0 to 25,
     * teststarting 25 to 50, testing 50 to 75, livestarting 75 to 99.
     */
    private int progressStatus = 0;
    private Thread loadingThread;
    /**
     * True between onResume and onPause. The polling thread checks it so that it stops once the
     * screen is paused.
     */
    private boolean isOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_main);
        findViews();

        // Network calls run on this looper so the main thread is never blocked. The thread is
        // started here and quit in onDestroy.
        HandlerThread ht = new HandlerThread("apiThread");
        ht.start();
        apiHandler = new ApiHandler(ht.getLooper());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Quits after the requests already queued, so a stop tapped just before leaving is sent.
        apiHandler.getLooper().quitSafely();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The receiver is registered on each resume and unregistered in onPause, so status
        // broadcasts are handled only while the screen is in the foreground.
        registerReceiver();
        isOnResume = true;
        // Settings are read again on every resume, so the screen reflects any change made while it
        // was away.
        apiHandler.sendEmptyMessage(GET_YOUTUBE_SETTINGS);
    }

    public void onPause()
    {
        super.onPause();
        unregisterReceiver(youtubeStatusReceiver);
        // Drops a pending timeout so it cannot turn streaming off while paused. Setting isOnResume
        // to false also ends the polling loop.
        uiHandler.removeMessages(TIMEOUT_CHECK);
        isOnResume = false;
    }

    private void findViews()
    {
        title = (TextView)findViewById(R.id.txt_title);
        title.setText(getResources().getString(R.string.youtube_title));
        backImg = (ImageView) findViewById(R.id.btn_title_left);
        backImg.setOnClickListener(this);
        backImg.setImageResource(R.drawable.btn_back_selector);
        backImg.setVisibility(View.VISIBLE);
        thumbnail = (ImageView)findViewById(R.id.thumbnail);
        thumbnail.setOnClickListener(this);
        privacy = (TextView)findViewById(R.id.privacy);
        settings = (ImageView)findViewById(R.id.settings);
        settings.setOnClickListener(this);
        youtubeButton = (ImageView)findViewById(R.id.button);
        youtubeButton.setOnClickListener(this);
        arrow = (ImageView)findViewById(R.id.arrow);
        message = (TextView)findViewById(R.id.message);
        message.setText(getResources().getString(R.string.youtube_enable_live));
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
    }

    /**
     * Runs on the apiThread looper and handles requests one at a time, in queue order. It stores
     * results in the activity's fields and then posts to uiHandler to redraw.
     */
    private class ApiHandler extends Handler
    {
        public ApiHandler(Looper looper)
        {
            super(looper);
        }

        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case GET_YOUTUBE_SETTINGS:
                    elteraJson = iceManager.getYoutubeSettings(Utility.getCurrentCameraId(YoutubeMain.this), iceManager.getToken());
                    // A null result posts nothing, so the screen keeps its previous state.
                    if(elteraJson != null)
                    {
                        JSONObject jsonObject = (JSONObject)elteraJson.getJsonObj();
                        // If a key is missing, fields read before it keep their new values and
                        // later ones keep their old values, and the redraw is still posted.
                        try {
                            youtubeStatus = jsonObject.getString("status");
                            youtubeId = jsonObject.getString("videoId");
                            isYoutubeEnabled = jsonObject.getBoolean("youtube");
                            youtubePrivacy = jsonObject.getInt("privacy");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        uiHandler.sendEmptyMessage(UPDATE_YOUTUBE_INFO);
                    }
                    break;
                case UPDATE_YOUTUBE_STATUS:
                    elteraJson = iceManager.updateYoutubeStatus(isSetYoutubeEnabled, Utility.getCurrentCameraId(YoutubeMain.this), iceManager.getToken());
                    // Only a 200 reply moves on. After an enable request the screen goes straight
                    // to the progress bar; after a disable request the settings are read again so
                    // the screen redraws as disabled. Any other code leaves the screen unchanged.
                    if(elteraJson.getStatusCode() == 200)
                    {
                        if(isSetYoutubeEnabled)
                            uiHandler.sendEmptyMessage(SHOW_PROGRESS_BAR);
                        else
                            apiHandler.sendEmptyMessage(GET_YOUTUBE_SETTINGS);
                    }
                    break;
                case GET_YOUTUBE_VIDEO_INFO:
                    thumbnailPath = iceManager.getYoutubeVideoThumbnailPath(youtubeId);
                    // A null path skips the download, and the current image stays.
                    if(thumbnailPath != null)
                    {
                        // The download runs here, off the main thread, and the bitmap, which may
                        // be null, travels as the message object.
                        Bitmap thumbBmp = Utility.getBitmapPosition0FromURL(thumbnailPath, YoutubeMain.this, false, true);
                        uiHandler.obtainMessage(CHANGE_VIDEO_THUMBNAIL, thumbBmp).sendToTarget();
                    }
                    break;
            }
        }
    }

    /**
     * Created when the activity is constructed with the no-argument constructor, so it is bound to
     * the main thread's looper and may touch views.
     */
    private class UiHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case UPDATE_YOUTUBE_INFO:
                    // An error status shows a toast and requests streaming off. That request's
                    // success path then reads the settings again.
                    if(youtubeStatus.equals("error"))
                    {
                        Utility.showToast(YoutubeMain.this, "Enable Youtube Live Error !!!");
                        isSetYoutubeEnabled = false;
                        apiHandler.sendEmptyMessage(UPDATE_YOUTUBE_STATUS);
                    }
                    else {
                        // Live shows the stop button and loads the current video's thumbnail.
                        if(youtubeStatus.equals("live"))
                        {
                            youtubeButton.setImageResource(R.drawable.btn_youtube_stop_selector);
                            youtubeButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            arrow.setVisibility(View.INVISIBLE);
                            message.setText(getResources().getString(R.string.youtube_disable_live));
                            message.setTextColor(getResources().getColor(R.color.youtube_msg_color));
                            apiHandler.sendEmptyMessage(GET_YOUTUBE_VIDEO_INFO);
                        }
                        else if(youtubeStatus.equals("disabled"))
                        {
                            youtubeButton.setImageResource(R.drawable.btn_youtube_start_selector);
                            youtubeButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            arrow.setVisibility(View.VISIBLE);
                            message.setText(getResources().getString(R.string.youtube_enable_live));
                            message.setTextColor(getResources().getColor(R.color.msg_color));
                            thumbnail.setImageResource(R.drawable.dummy_live_on_youtube);
                        }
                        else
                        {
                            youtubeButton.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            arrow.setVisibility(View.INVISIBLE);
                            message.setText(getResources().getString(R.string.youtube_enabling_live));
                            message.setTextColor(getResources().getColor(R.color.msg_color));
                            thumbnail.setImageResource(R.drawable.dummy_live_on_youtube);
                            // The bar restarts at the bottom of the current phase's band. An
                            // unknown status keeps the current progressStatus.
                            if(youtubeStatus.equals("enabling"))
                                progressStatus = 0;
                            else if(youtubeStatus.equals("teststarting"))
                                progressStatus = 25;
                            else if(youtubeStatus.equals("testing"))
                                progressStatus = 50;
                            else if(youtubeStatus.equals("livestarting"))
                                progressStatus = 75;
                            // Also arms the 90-second timeout.
                            startLoadingBar();
                        }
                    }
                    // A privacy value other than 0 or 1 leaves the label unchanged.
                    if(youtubePrivacy == PRIVACY_PRIVATE)
                        privacy.setText("(" + getResources().getString(R.string.youtube_privacy_unlisted) + ")");
                    else if(youtubePrivacy == PRIVACY_PUBLIC)
                        privacy.setText("(" + getResources().getString(R.string.youtube_privacy_public) + ")");
                    break;
                // Posted after the server accepts an enable request. It sets the status to
                // enabling locally, before any broadcast arrives, so the polling thread starts
                // ticking at once.
                case SHOW_PROGRESS_BAR:
                    youtubeButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    arrow.setVisibility(View.INVISIBLE);
                    message.setText(getResources().getString(R.string.youtube_enabling_live));
                    message.setTextColor(getResources().getColor(R.color.msg_color));
                    youtubeStatus = "enabling";
                    progressStatus = 0;
                    startLoadingBar();
                    break;
                // Each tick adds one step, capped at its phase's upper bound. For example, in
                // testing at 50, the bar needs 25 ticks, about 15 seconds at 600 ms, to reach 75,
                // then holds until a broadcast moves the phase on. Ticks never pass 99; only a
                // live broadcast sets 100.
                case UPDATE_LOADING_BAR:
                    if(youtubeStatus.equals("enabling"))
                    {
                        if(progressStatus < 25)
                        {
                            progressStatus++;
                            progressBar.setProgress(progressStatus);
                        }
                    }
                    else if(youtubeStatus.equals("teststarting"))
                    {
                        if(progressStatus < 50)
                        {
                            progressStatus++;
                            progressBar.setProgress(progressStatus);
                        }
                    }
                    else if(youtubeStatus.equals("testing"))
                    {
                        if(progressStatus < 75)
                        {
                            progressStatus++;
                            progressBar.setProgress(progressStatus);
                        }
                    }
                    else if(youtubeStatus.equals("livestarting"))
                    {
                        if(progressStatus < 99)
                        {
                            progressStatus++;
                            progressBar.setProgress(progressStatus);
                        }
                    }
                    break;
                case CHANGE_VIDEO_THUMBNAIL:
                    // Shows the bitmap loaded from thumbnailPath on the api thread. A null result
                    // falls back to the placeholder image.
                    Bitmap bmp = (Bitmap) msg.obj;
                    if(bmp == null)
                    {
                        thumbnail.setImageResource(R.drawable.dummy_live_on_youtube);
                    }
                    else
                    {
                        thumbnail.setImageBitmap(bmp);
                    }
                    break;

                // Fires 90 seconds after startLoadingBar. If the stream is not live by then,
                // streaming is switched off.
                case TIMEOUT_CHECK:
                    if(!youtubeStatus.equals("live"))
                    {
                        Utility.showToast(YoutubeMain.this, "Enable Youtube Live Time Out !!!");
                        isSetYoutubeEnabled = false;
                        apiHandler.sendEmptyMessage(UPDATE_YOUTUBE_STATUS);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent();
        switch (v.getId())
        {
            case R.id.thumbnail:
                // Opens the vnd.youtube URI only while live and with a non-empty video id;
                // otherwise the tap does nothing.
                if("live".equals(youtubeStatus) && youtubeId != null && !youtubeId.equals(""))
                {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse("vnd.youtube:"+ youtubeId));
                    startActivity(intent);
                }
                break;
            case R.id.settings:
                // The settings and back paths finish this activity after starting the next one, so
                // it does not stay on the back stack.
                intent.setClass(this, YoutubeSettings.class);
                startActivity(intent);
                finish();
                break;
            case R.id.button:
                // The toggle is based on the server's last reported state, not on which button
                // image is shown.
                if(isYoutubeEnabled)
                    isSetYoutubeEnabled = false;
                else
                    isSetYoutubeEnabled = true;
                apiHandler.sendEmptyMessage(UPDATE_YOUTUBE_STATUS);
                break;
            case R.id.btn_title_left:
                intent.setClass(this, MainList.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    private void registerReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        // Action names equal the status strings, so the receiver can map each action straight onto
        // youtubeStatus.
        intentFilter.addAction("disabled");
        intentFilter.addAction("enabling");
        intentFilter.addAction("teststarting");
        intentFilter.addAction("testing");
        intentFilter.addAction("livestarting");
        intentFilter.addAction("live");
        intentFilter.addAction("error");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(youtubeStatusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(youtubeStatusReceiver, intentFilter);
    }

    /**
     * Runs on the main thread. It sets youtubeStatus and moves progressStatus to the start of the
     * new phase's band, which the polling thread then advances. Live sets 100, which ends the
     * polling loop. Disabled changes only the status.
     */
    private BroadcastReceiver youtubeStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if(intent != null)
            {
                Log.d(TAG, "action:" + intent.getAction());
                if(intent.getAction().equals("disabled"))
                    youtubeStatus = "disabled";
                else if(intent.getAction().equals("enabling"))
                {
                    youtubeStatus = "enabling";
                    progressStatus = 0;
                }
                else if(intent.getAction().equals("teststarting"))
                {
                    youtubeStatus = "teststarting";
                    progressStatus = 25;
                }
                else if(intent.getAction().equals("testing"))
                {
                    youtubeStatus = "testing";
                    progressStatus = 50;
                }
                else if(intent.getAction().equals("livestarting"))
                {
                    youtubeStatus = "livestarting";
                    progressStatus = 75;
                }
                else if(intent.getAction().equals("live"))
                {
                    youtubeStatus = "live";
                    progressStatus = 100;
                }
                else if(intent.getAction().equals("error"))
                {
                    // Same handling as an error status read from the settings: a toast, then a
                    // request to turn streaming off.
                    youtubeStatus = "error";
                    Utility.showToast(YoutubeMain.this, "Enable Youtube Live Error !!!");
                    isSetYoutubeEnabled = false;
                    apiHandler.sendEmptyMessage(UPDATE_YOUTUBE_STATUS);
                }
            }
        }
    };

    private void startLoadingBar()
    {
        // The timeout is measured in milliseconds, so 90000 is 90 seconds.
        uiHandler.sendEmptyMessageDelayed(TIMEOUT_CHECK, 90000);
        // Polls the status and advances the progress bar until live, error or the activity is paused
        loadingThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Each pass posts one tick and sleeps 600 ms. The loop ends when the screen is
                // paused, progress reaches 100, or the status becomes live or error. Any other
                // status, such as disabled, just sleeps.
                while (isOnResume && progressStatus < 100)
                {
                    try
                    {
                        Log.d(TAG, "youtubeStatus:" + youtubeStatus);
                        if(youtubeStatus.equals("enabling") ||
                                youtubeStatus.equals("teststarting") ||
                                youtubeStatus.equals("testing") ||
                                youtubeStatus.equals("livestarting"))
                        {
                            uiHandler.sendEmptyMessage(UPDATE_LOADING_BAR);
                        }
                        else if(youtubeStatus.equals("live") || youtubeStatus.equals("error"))
                        {
                            break;
                        }
                        Thread.sleep(600);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Reads the settings again only while resumed, so the final state, such as live
                // with its thumbnail, gets drawn.
                if(isOnResume)
                    apiHandler.sendEmptyMessage(GET_YOUTUBE_SETTINGS);
            }
        });
        loadingThread.start();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back opens MainList and finishes, instead of the default back behaviour.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            Intent intent = new Intent();
            intent.setClass(this, MainList.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
