/*
 * Full-screen activity that plays a camera stream onto a TextureView and lets the user pan and
 * pinch-zoom the picture. The player handler runs on its own HandlerThread. onCreate copies intent
 * extras into static DataProcess fields, then builds the player handler for
 * DataProcess.playerType, attaches the playback UI and registers the handler with
 * CameraStatusDataProcess. Once the surface texture exists, waitVideoTimer polls every 200 ms
 * until DataProcess reports a source video size, and initPreview then builds the display matrix.
 * The touch and scale listeners change that same matrix, and fixTrans clamps it after each change.
 * The handler, thread, surface, context and toast handler are static, so the static
 * changeToLiveVideo can restart playback on the most recently created activity.
 */
package com.eltera.ice.playback.nouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.eltera.ice.MainList;
import com.eltera.ice.R;
import com.eltera.ice.playback.ui.PlaybackUi;
import com.eltera.ice.playback.ui.PlaybackUiForTextureSurface;
import com.eltera.ice.playback.util.ToastHandler;
import com.eltera.ice.playback.util.Util;
import com.eltera.ice.playback360.ConstantsFor360;
import com.eltera.ice.playback360.dataprocess.CameraStatusDataProcess;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.player.IjkplayerHandler;
import com.eltera.ice.playback360.player.PlayerCenter;
import com.eltera.ice.playback360.player.RogerPlayerHandler;

public class IJKVideoPlayback extends Activity implements TextureView.SurfaceTextureListener {
    private static final String TAG = "IJKVideoPlayback";
    private static final String key_ID_LOAD = "loadThread";

    // touch view modes
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Only DRAG is tested, in the move handler; ZOOM and CLICK just move viewMode away from DRAG.
     */
    private static final int CLICK = 3;

    /**
     * Static so the static playVideo can reach the activity; onCreate sets it to the most recent
     * instance.
     */
    private static Context mContext;
    private Display mDisplay;
    /**
     * Set to null when the surface texture is destroyed or by stopPlayerHandler, so callers test
     * it for null before use.
     */
    private static PlayerCenter mPlayerHandler;
    /**
     * Looper thread the handler is built on; initPlayerHandler replaces it with a fresh thread on
     * each call.
     */
    private static HandlerThread mPlayerThread;
    private PlaybackUi mPlaybackLayout;
    private Handler mUiHandler = new Handler();
    private ScaleGestureDetector mScaleDetector;

    private boolean isSurfaceTextureAvailable;
    private boolean isLiveVideo;
    private String streamingLink;
    //================ For TextureView =====================
    private TextureView mTextureView;
    /**
     * Wraps the TextureView's SurfaceTexture; null until onSurfaceTextureAvailable, then handed to
     * playVideo when switching to live.
     */
    private static Surface mSurface;
    //================ Toast ================================
    private static ToastHandler mToastHandler;
    //============== Scale View Size ===================
    private float standardScale = 1;
    /**
     * Pixel size of the fitted video at zoom 1, set by initPreview and multiplied by standardScale
     * when clamping.
     */
    private float videoWidth, videoHeight;
    private float maxScale;
    private float minScale = 1f;
    private float[] matrixValues;
    /**
     * Extra shrink applied to the fit ratio after maxScale is computed; set through
     * setSmallerScale.
     */
    private float vSmallerScale = 1f;
    /**
     * Margins that centre the fitted video; in portrait redundantYSpace also includes
     * surfaceTranslate.
     */
    private float redundantXSpace, redundantYSpace;
    /**
     * Vertical shift that centres the video between the top and bottom indicator layouts in
     * portrait; 0 in landscape.
     */
    private float surfaceTranslate;
    private int screenWidth, screenHeight;
    private Matrix matrix;
    private int viewMode = NONE;
    /**
     * last is the previous move point used for drag deltas; start is the down point used for tap
     * detection.
     */
    private PointF last = new PointF();
    private PointF start = new PointF();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //hide status bar .
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set first, because the toast handler and initPlayerHandler both read mContext.
        mContext = this;
        // Must run before initPlayerHandler because it fills DataProcess.playerType; it throws
        // when the intent carries no extras.
        getBundleData();
        // Created before the player handler, which receives this toast handler.
        mToastHandler = new ToastHandler(mContext);
        setContentView(R.layout.activity_video_playback);
        initPlayerHandler(DataProcess.playerType);
        // initLayout needs mPlayerHandler and sets mTextureView, which findViews then wires up, so
        // this order is fixed.
        initLayout();
        findViews();
        Log.d(TAG, "onCreate()");
    }

    /**
     * Hooks gesture and surface callbacks to this activity, creates the transform matrix and reads
     * the display size used by the layout math.
     */
    private void findViews() {
        mScaleDetector = new ScaleGestureDetector(this, new GBScaleListener());
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setOnTouchListener(touchListener);
        matrix=new Matrix();
        matrixValues = new float[9];
        getScreenSize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        mPlaybackLayout.notifyActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        //  ===================MediaPlayer=====================
        if (mPlayerHandler != null && mPlayerHandler.isPlaying()) {
            mPlayerHandler.stop();
        }
        mPlaybackLayout.notifyActivityPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        mPlaybackLayout.notifyActivityStop();
        // Cancels a pending size poll so initPreview does not run while the activity is stopped.
        mUiHandler.removeCallbacks(waitVideoTimer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayerHandler();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "ConfigurationChanged()");
        // Zoom resets and the screen size is reread; the matrix itself is only rebuilt by a later
        // initPreview call.
        standardScale = 1f;
        mPlaybackLayout.notifyScreenOrientationChanged();
        getScreenSize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    /**
     * Starts a new HandlerThread named with the current time and builds the handler on its looper.
     * A type matching neither constant leaves mPlayerHandler as it was.
     */
    private static void initPlayerHandler(int type) {
        mPlayerThread = new HandlerThread("PH-" + System.currentTimeMillis());
        mPlayerThread.start();

        if (type == ConstantsFor360.PLAYER_TYPE_IJKPLAYER) {
            mPlayerHandler = new IjkplayerHandler(mContext.getApplicationContext(), mPlayerThread.getLooper(), mToastHandler);

            Log.d(TAG, "========================RUN IJK PLAYER==========================");
        } else if (type == ConstantsFor360.PLAYER_TYPE_RTSPLAYER) {
            mPlayerHandler = new RogerPlayerHandler(mContext.getApplicationContext(), mPlayerThread.getLooper(), mToastHandler);

            Log.d(TAG, "========================RUN RTSP PLAYER==========================");
        }
    }

    private void initLayout() {
        mTextureView = (TextureView) ((Activity) mContext).findViewById(R.id.textureview);
        RelativeLayout root = (RelativeLayout) findViewById(R.id.player_main);
        // The UI gets the current handler here; playVideo later swaps in a new one through
        // setPlayerCenter.
        mPlaybackLayout = new PlaybackUiForTextureSurface(this, mPlayerHandler);
        mPlaybackLayout.attachTo(root);
        mPlaybackLayout.setPlaybackUiListener(new PlaybackUi.PlaybackUiListener() {

            @Override
            public void onBackClicked() {
                // From live view, back opens MainList before finishing.
                if (isLiveVideo) {
                    startMainList();
                }
                finish();
            }

            @Override
            public void onTransToLiveClicked() {
                Log.d(TAG, "transfer to live !!");
                // Switches to live by rebuilding the player on the current surface with
                // DataProcess.videoPath.
                isLiveVideo = true;
                playVideo(mSurface, DataProcess.videoPath);
            }

            @Override
            public void onScreenShotClicked() {

            }

            @Override
            public void onPushTalkClicked() {

            }


            @Override
            public void onVideoViewRefreshClicked() {

            }

            @Override
            public void onVideoViewRefresh180Clicked() {

            }

            @Override
            public void onVideoViewMuteClicked() {

            }

            @Override
            public void onRecordingClicked() {

            }

            @Override
            public void onYoutubeLiveClicked() {

            }

            @Override
            public void onTimeAddClicked() {

            }

            @Override
            public void onSevenDayCvrClicked() {

            }

            @Override
            public void onTwoDimOrThreeDimClicked() {

            }

            @Override
            public void onVideoViewMuteHistoryClicked() {

            }

            @Override
            public void onEnableCVRTrial() {

            }
        });
        mPlayerHandler.setUI(mPlaybackLayout, null);


        // Registered before the camera status is requested below, so the handler can receive the
        // reply.
        CameraStatusDataProcess.register(mContext, mPlayerHandler);

        // Forward-layer parameters are set only for the two named connection types, compared
        // case-insensitively; a null type skips this.
        if (DataProcess.deviceConntType != null &&
                (DataProcess.deviceConntType
                        .equalsIgnoreCase("ICEp2p") ||
                        DataProcess.deviceConntType
                                .equalsIgnoreCase("poCam"))) {
            CameraStatusDataProcess.setForwardLayerParas();
        }

        CameraStatusDataProcess.getCameraStatus();
    }

    /**
     * Copies the launch extras into static DataProcess fields that the player and UI read.
     */
    private void getBundleData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            DataProcess.playerType = bundle.getInt("PLAYER_TYPE");
            DataProcess.isLiveVideo = bundle.getBoolean("live_video");
            DataProcess.isLiveVideoUi = DataProcess.isLiveVideo;
            DataProcess.cameraId = bundle.getString("camera_id");
            DataProcess.cameraName = bundle.getString("camera_name");
            DataProcess.cameraTimezone = bundle.getString("camera_timezone");
            DataProcess.cameraTimeStamp = bundle.getString("camera_timeStamp");
            DataProcess.cameraCity = bundle.getString("camera_city");
            DataProcess.deviceConntType = bundle
                    .getString("device_conntType");
            // The timestamp extra is in seconds and becomes milliseconds, e.g. "12" gives 12000;
            // non-numeric text makes parseLong throw NumberFormatException.
            if (DataProcess.cameraTimeStamp != null
                    && !DataProcess.cameraTimeStamp.equals("")) {
                DataProcess.msecTimeStamp = Long
                        .parseLong(DataProcess.cameraTimeStamp) * 1000;
            }
        } else {
            // Without extras the path and type are cleared and onCreate aborts with the thrown
            // exception.
            DataProcess.videoPath = "";
            DataProcess.videoType = -1;
            throw new RuntimeException("bundle is null!!");
        }
    }

    /**
     * Releases the current handler and its thread, builds a new handler of DataProcess.playerType,
     * rebinds UI and camera status, then plays path on surface. It does nothing while
     * mPlayerHandler is null, e.g. after onSurfaceTextureDestroyed.
     */
    private static void playVideo(Surface surface, String path) {
        if (mPlayerHandler != null) {
            if (mPlayerHandler.isPlaying()) {
                Log.d(TAG, "Stop mediaPlayer, and then reStart to play.");
                mPlayerHandler.stop();
            }
            // Released even when not playing, before its thread is asked to quit.
            mPlayerHandler.release();
            mPlayerThread.quitSafely();
            try {
                // The next IJK handler replaces the shared player, so the old thread must finish
                // its stop and release first.
                mPlayerThread.join();
                initPlayerHandler(DataProcess.playerType);
                // The new handler takes over the UI and the camera-status link of the old one.
                IJKVideoPlayback playback = (IJKVideoPlayback) mContext;
                mPlayerHandler.setUI(playback.mPlaybackLayout, null);
                ((PlaybackUiForTextureSurface) playback.mPlaybackLayout).setPlayerCenter(mPlayerHandler);
                CameraStatusDataProcess.register(mContext, mPlayerHandler);
                // setSurface takes no argument; the surface is placed in DataProcess.mSurface just
                // before it.
                DataProcess.mSurface = surface;
                mPlayerHandler.setSurface();
                mPlayerHandler.setSource(Uri.parse(path));
                mPlayerHandler.setOnAllMediaListener();
                mPlayerHandler.prepare();
                mPlayerHandler.play();
                Log.d(TAG, "End playerVideo()");
            } catch (Exception e) {
                Log.d(TAG, "MediaPlayer occur exception. ");
                e.printStackTrace();
                mToastHandler.sendEmptyMessage(ToastHandler.MPlayerMsg.MEDIA_ERROR);
            }
        }
    }

    //=========== Scale View Size =================
    private void getScreenSize() {
        // Display size in pixels is the view size for every fit and clamp calculation.
        mDisplay = getWindowManager().getDefaultDisplay();
        screenWidth = mDisplay.getWidth();
        screenHeight = mDisplay.getHeight();
        Log.d(TAG, "Actual Screen Width = " + screenWidth + "; Height = " + screenHeight);
    }

    /**
     * With vSmallerScale 1, this caps zoom at 16 times the source size: ratio 0.5 gives maxScale
     * 32, and 32 × 0.5 = 16.
     */
    private float getMaxScale(float ratio) {
        maxScale = (1 / ratio) * 16;
        return maxScale;
    }

    /**
     * Fits the source video (DataProcess.screenWidth × screenHeight) into the screen keeping its
     * aspect, centres it, and sets the TextureView transform.
     */
    private void initPreview() {

        // Leaves the matrix alone until the source size is known; waitVideoTimer retries.
        if (DataProcess.screenWidth == 0 || DataProcess.screenHeight == 0)
            return;

        float wRatio = (float) screenWidth / (float) DataProcess.screenWidth;
        float hRatio = (float) screenHeight / (float) DataProcess.screenHeight;

		/*
         * Fit content and keep ratio.
		 */
        float ratio = Math.min(wRatio, hRatio);
        Log.d(TAG, "ratio: " + ratio);
        getMaxScale(ratio);

        ratio = ratio * vSmallerScale;

        // Example: screen 1080×1920, source 1280×720 gives wRatio 0.84375 and hRatio 2.667, so
        // ratio 0.84375, video 1080×607.5 and redundantYSpace (1920 − 607.5)/2 = 656.25.
        videoWidth = DataProcess.screenWidth * ratio;
        videoHeight = DataProcess.screenHeight * ratio;

        redundantXSpace = (screenWidth - videoWidth) / 2;
        redundantYSpace = (screenHeight - videoHeight) / 2;

        // In portrait the video is centred in the space between the indicator layouts rather than
        // the whole screen.
        if (mPlaybackLayout.isScreenPortraitState()) {
            int topIndicateH = Util.getLayoutHeight(mPlaybackLayout.getTopIndicateLayout());
            int bottomIndicateH = Util.getLayoutHeight(mPlaybackLayout.getBottomIndicateLayout());
            // Integer division: an odd remaining height loses half a pixel.
            float surfaceCenter = (screenHeight - topIndicateH - bottomIndicateH) / 2;
            // Continuing the example with top 200 and bottom 400: surfaceCenter 660,
            // surfaceTranslate 200 + 660 − 303.75 − 656.25 = −100, so redundantYSpace becomes
            // 556.25.
            surfaceTranslate = topIndicateH + surfaceCenter - (videoHeight / 2) - redundantYSpace;
            redundantYSpace += surfaceTranslate;
        } else {
            surfaceTranslate = 0;
        }

        Log.d(TAG, "redundantXSpace: " + redundantXSpace);
        Log.d(TAG, "redundantYSpace: " + redundantYSpace);

        // TextureView stretches the frame to fill the view, so each axis undoes its own stretch
        // (1/wRatio, 1/hRatio), then applies the shared ratio and centring offset: 1080 ×
        // (1/0.84375) × 0.84375 = 1080 wide, 1920 × (1/2.667) × 0.84375 = 607.5 tall.
        if (DataProcess.screenWidth < screenWidth && DataProcess.screenHeight < screenHeight) {
            //setting matrix of smaller surface view.
            matrix.setValues(new float[]{(1 / wRatio) * ratio, 0, redundantXSpace,
                    0, (1 / hRatio) * ratio, redundantYSpace,
                    0, 0, 1});
        } else {
            matrix.setValues(new float[]{1 / wRatio, 0, 0,
                    0, 1 / hRatio, 0,
                    0, 0, 1});
            matrix.postScale(ratio, ratio);
            matrix.postTranslate(redundantXSpace, redundantYSpace);
        }

        Log.d(TAG, "matrix :" + matrix);
        mTextureView.setTransform(matrix);
        // Clamps the fresh transform in case the current zoom leaves edges out of range.
        fixTrans();
        Log.d(TAG, "After resize, get videoWidth x videoHeight: " + videoWidth + " x " + videoHeight);
    }

    // polls until the video size is known, then lays out the preview
    Runnable waitVideoTimer = new Runnable() {
        public void run() {
            if (DataProcess.screenWidth == 0 || DataProcess.screenHeight == 0) {
                // Reschedules itself until the size is nonzero or onStop removes it.
                mUiHandler.postDelayed(waitVideoTimer, 200);
            } else {
                mUiHandler.removeCallbacks(waitVideoTimer);
                initPreview();
            }
        }
    };

    private void startMainList() {
        Intent mIntent = new Intent();
        mIntent.setClass(mContext, MainList.class);
        mContext.startActivity(mIntent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumedFlag = false;
        // In live view, back opens MainList and is consumed, so the activity is not finished here;
        // otherwise default back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//返回鍵
            if (isLiveVideo) {
                startMainList();
                consumedFlag = true;
            } else {
                consumedFlag = super.onKeyDown(keyCode, event);
            }
        } else {
            consumedFlag = super.onKeyDown(keyCode, event);
        }
        return consumedFlag;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        Log.d(TAG, "onSurfaceTextureAvailable():" + width + ", " + height);
        isSurfaceTextureAvailable = true;
        // This Surface is the one the live button and changeToLiveVideo pass to playVideo.
        mSurface = new Surface(surface);
        DataProcess.isSurfaceCreated = true;
        // Removing first keeps at most one poll pending.
        mUiHandler.removeCallbacks(waitVideoTimer);
        mUiHandler.postDelayed(waitVideoTimer, 200);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed()");
        isSurfaceTextureAvailable = false;
        DataProcess.isSurfaceCreated = false;
        // After this, playVideo and onPause skip the player until a new handler exists.
        if (null != mPlayerHandler) {
            mPlayerHandler.release();
            mPlayerHandler = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
        Log.d(TAG, "onSurfaceTextureSizeChanged() :" + width + ", " + height);
        // Refits; initPreview returns early while the source size is still unknown.
        initPreview();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    //======================== Touch View ========================= 
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            // Every event reaches the scale detector first, so pinch state stays current during
            // drags.
            mScaleDetector.onTouchEvent(event);
            PointF curr = new PointF(event.getX(), event.getY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    last.set(curr);
                    start.set(last);
                    viewMode = DRAG;
                    mPlaybackLayout.controlUiForActionDown();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (viewMode == DRAG) {
                        // Dragging is ignored while the loading view is visible.
                        if (mPlaybackLayout.getLoadingView().getVisibility() == View.VISIBLE)
                            return true;
                        float deltaX = curr.x - last.x;
                        float deltaY = curr.y - last.y;
                        // getFixDragTrans drops motion on an axis where the zoomed video fits;
                        // e.g. 607.5 px tall at zoom 1 on a 1920 px screen cannot move vertically.
                        float fixTransX = getFixDragTrans(deltaX, screenWidth, videoWidth * standardScale);
                        float fixTransY = getFixDragTrans(deltaY, screenHeight, videoHeight * standardScale);
                        matrix.postTranslate(fixTransX, fixTransY);
                        fixTrans();
                        last.set(curr.x, curr.y);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    viewMode = NONE;
                    int xDiff = (int) Math.abs(curr.x - start.x);
                    int yDiff = (int) Math.abs(curr.y - start.y);
                    // Movement under 7 px on both axes from the down point counts as a tap and
                    // calls controlUiForActionUp.
                    if (xDiff < 7 && yDiff < 7) {
                        Log.d(TAG, "performClick");
                        viewMode = CLICK;
                        mPlaybackLayout.controlUiForActionUp();
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    viewMode = NONE;
                    break;
            }

            // Reapplied after every event, including scale changes made through the detector
            // above.
            mTextureView.setTransform(matrix);
            return true; // indicate event was handled
        }

    };

    private class GBScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Entering ZOOM stops the move handler from treating finger motion as a drag.
            viewMode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mPlaybackLayout.getLoadingView().getVisibility() == View.VISIBLE)
                return true;
            float mScaleFactor = detector.getScaleFactor();
            float origScale = standardScale;
            standardScale *= mScaleFactor;
            // Clamping rewrites the factor to reach the limit exactly: at scale 30 with maxScale
            // 32, a factor of 1.2 becomes 32/30 ≈ 1.067; at scale 1 a factor of 0.8 becomes 1.
            if (standardScale > maxScale) {
                standardScale = maxScale;
                mScaleFactor = maxScale / origScale;
            } else if (standardScale < minScale) {
                standardScale = minScale;
                mScaleFactor = minScale / origScale;

                // At minimum zoom in portrait the translation snaps back to the fitted offsets,
                // but only when both offsets differ from them.
                if (mPlaybackLayout.isScreenPortraitState()) {
                    matrix.getValues(matrixValues);
                    float transX = matrixValues[Matrix.MTRANS_X];
                    float transY = matrixValues[Matrix.MTRANS_Y];

                    if (transX != redundantXSpace && transY != redundantYSpace) {
                        matrix.postTranslate(redundantXSpace - transX,
                                redundantYSpace - transY);
                    }
                }
            }

            // While the zoomed video still fits on either axis, scaling pivots on the screen
            // centre shifted by surfaceTranslate; once larger on both axes it follows the pinch
            // focus.
            if (videoWidth * standardScale <= screenWidth
                    || videoHeight * standardScale <= screenHeight) {
                matrix.postScale(mScaleFactor, mScaleFactor, screenWidth / 2,
                        screenHeight / 2 + surfaceTranslate);

            } else {
                matrix.postScale(mScaleFactor, mScaleFactor,
                        detector.getFocusX(),
                        detector.getFocusY());
            }
            fixTrans();
            return true;
        }


    }

    /**
     * Reads the current translation and shifts the matrix so the zoomed video stays within the
     * limits getFixTrans allows on each axis.
     */
    public void fixTrans() {
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, screenWidth, videoWidth * standardScale, "x");
        float fixTransY = getFixTrans(transY, screenHeight, videoHeight * standardScale, "y");

        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * Returns the shift that brings trans into range: content smaller than the view may sit
     * anywhere in [0, view − content], larger content must cover it, [view − content, 0]. Example:
     * view 1080, content 2160, trans 50 gives range [−1080, 0] and returns −50.
     */
    public float getFixTrans(float trans, float viewSize, float contentSize, String type) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    /**
     * Lets drag motion through only on an axis where the zoomed content is larger than the view.
     */
    public float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    /**
     * Called from onDestroy; does nothing if the surface callback already released and nulled the
     * handler.
     */
    private void stopPlayerHandler() {
        if (mPlayerHandler != null) {
            mPlayerHandler.release();
            // The thread is quit after the handler. Release must come first because the handler runs on
            // this thread's looper; quitSafely lets the stop and release already queued run first.
            mPlayerThread.quitSafely();
            mPlayerHandler = null;
        }
    }

    /**
     * Takes effect at the next initPreview, where it multiplies the fit ratio after maxScale is
     * computed.
     */
    public void setSmallerScale(float scaleValue) {
        vSmallerScale = scaleValue;
    }

    /**
     * Static entry that restarts playback of uri on the last surface; playVideo casts mContext to
     * this activity.
     */
    public static void changeToLiveVideo(String uri) {
        playVideo(mSurface, uri);
    }
}
