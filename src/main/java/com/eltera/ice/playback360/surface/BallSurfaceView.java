package com.eltera.ice.playback360.surface;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.playback360.event.OnSurfaceReadyListener;
import com.eltera.ice.playback360.event.OnTouchCallback;
import com.eltera.ice.playback360.process.MathUtil;
import com.eltera.ice.playback360.process.MatrixState;
import com.eltera.ice.playback360.process.SaveImage;
import com.eltera.ice.playback360.process.Utils;
import com.eltera.ice.playback360.texture.Ball;
import com.eltera.ice.playback360.view.BaseGLSurfaceView;
import com.eltera.ice.playback360.view.FpsReceiver;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class is 360 Degree Player Surface View, It is an extension of GLSurfaceView that uses the
 * dedicated surface for rendering.
 * The BallSurfaceView MUST construct with the Context and AttributeSet by BallSurfaceView(Context context, AttributeSet attrs).
 */
public class BallSurfaceView extends BaseGLSurfaceView {

    /**
     * Log tag.
     */
    private final String TAG = "360Player-" + getClass().getSimpleName();

    /**
     * Whether the animation is running.
     */
    private final boolean isAnimationRun = false;

    /**
     * Sleep time ={@value #animationThreadSleepTime}.
     */
    private final int animationThreadSleepTime = 0;

    /**
     * The renderer only called when the GLSurfaceView has a surface.
     */
    private SceneRenderer mRenderer;

    /**
     * Fps call back listener.
     */
    private FpsReceiver mFpsReceiver;

    /**
     * Touch action call back listener.
     */
    private OnTouchCallback mTouchCallback;

    /**
     * The Player Surface Ready call back listener.
     */
    private OnSurfaceReadyListener mSurfaceReadyListener;

    /**
     * The context.
     */
    private static Context mContext;
    /**
     * The Ball instance.
     */
    private Ball mSky;
    /**
     * The sky OpenGL ES texture.
     */
    private int mTextureId;
    /**
     * SurfaceTexture set video play view.
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * MediaPlayer set video need surface.
     */
    private Surface mPlayerSurface;

    /**
     * Whether the screen is being touched.
     */
    private boolean isTouch = false;

    public BallSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        mContext = context;
        mRenderer = new SceneRenderer();

        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        mScaleListener = new ScaleListener();
        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);

        setCustomizeDefaultCameraCoordinate();

    }

    /**
     * Passes the fps receiver to the renderer.
     */
    @Override
    public void onResume() {
        // Queued before super.onResume so the receiver reaches the renderer on the GL thread and
        // printFps does not race this write.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mRenderer != null) {
                    mRenderer.setFpsReceiver(mFpsReceiver);
                }
            }
        });
        super.onResume();
    }

    /**
     * Must Set the Listener before play video
     *
     * @param fpsReceiver          the FpsReceiver
     * @param onTouchCallback      the OnTouchCallback
     * @param onSurfaceReadyListener the OnPlayerSurfaceReadyListener
     */
    @Override
    public void setListener(FpsReceiver fpsReceiver, OnTouchCallback onTouchCallback,
                            OnSurfaceReadyListener onSurfaceReadyListener) {
        this.mFpsReceiver = fpsReceiver;
        this.mTouchCallback = onTouchCallback;
        this.mSurfaceReadyListener = onSurfaceReadyListener;
    }


    /**
     * Set content the zoom scale boundary.
     *
     * @param min the min zoom scale.default=1.0
     * @param max the max zoom scale.default=16.0f
     */
    @Override
    public void setScaleBoundary(float min, float max) {
        mScaleFactorMin = min;
        mScaleFactorMax = max;
    }

    /**
     * Restores the state cleared in surfaceDestroyed before the renderer sets up the new surface.
     *
     * @param holder the holder
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mContext == null) {
            mContext = getContext();
        }
        if (mScaleDetector == null) {
            mScaleListener = new ScaleListener();
            mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);
        }
        isViewDestroyed = false;
        super.surfaceCreated(holder);
    }

    /**
     * Call this method when the sourceView will be destroyed.
     * <p>Use it to release The Ball's memory.</p>
     *
     * @param holder the holder
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogProcess.d(TAG, "surfaceDestroyed");
        // Set first so the draw loop and auto revolve loop stop using objects released below.
        isViewDestroyed = true;
        super.surfaceDestroyed(holder);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        Utils.checkGlError("GLES20Ext", "glClear");

        if (resetViewThread != null) {
            resetViewThread.interrupt();
            // Waits briefly after each interrupt; the threads here do not check interruption, so
            // the wait is the only pause before the fields are cleared.
            SystemClock.sleep(100);
            LogProcess.d(TAG, "resetViewThread.isAlive: " + resetViewThread.isAlive());
            LogProcess.d(TAG, "resetViewThread.interrupt: " + resetViewThread.isInterrupted());
            resetViewThread = null;
            LogProcess.d(TAG, "resetViewThread" + resetViewThread);
        }

        if (mAutoRevolving != null) {
            mAutoRevolving.interrupt();
            SystemClock.sleep(100);
            LogProcess.d(TAG, "mAutoRevolving.isAlive: " + mAutoRevolving.isAlive());
            LogProcess.d(TAG, "mAutoRevolving.interrupt: " + mAutoRevolving.isInterrupted());
            mAutoRevolving = null;
            LogProcess.d(TAG, "mAutoRevolving: " + mAutoRevolving);
        }

        if (resetView180Thread != null) {
            resetView180Thread.interrupt();
            SystemClock.sleep(100);
            LogProcess.d(TAG, "resetView180Thread.isAlive: " + resetView180Thread.isAlive());
            LogProcess.d(TAG, "resetView180Thread.interrupt: " + resetView180Thread.isInterrupted());
            resetView180Thread = null;
            LogProcess.d(TAG, "resetView180Thread: " + resetView180Thread);
        }

        if (mSurfaceTexture != null) {
            // Releasing the SurfaceTexture before the Surface built on it; both are rebuilt in
            // onSurfaceCreated.
            mSurfaceTexture.release();
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture = null;
            LogProcess.d(TAG, "mSurfaceTexture: " + mSurfaceTexture);
        }

        if (mPlayerSurface != null) {
            mPlayerSurface.release();
            LogProcess.d(TAG, "mPlayerSurface isValid: " + mPlayerSurface.isValid());
            mPlayerSurface = null;
            LogProcess.d(TAG, "mPlayerSurface: " + mPlayerSurface);
        }

        if (mScaleDetector != null) {
            mScaleDetector = null;
        }

        if (mScaleListener != null) {
            mScaleListener = null;
        }

        if (mRenderer != null) {
            mRenderer = null;
            LogProcess.d(TAG, "mRenderer: " + mRenderer);
        }

        // MatrixState keeps static state shared across views, so it is cleared before the next
        // surface sets its stack again.
        MatrixState.resetData();
        if (mSky != null) {
            mSky.release();
            SystemClock.sleep(100);
            mSky = null;
            LogProcess.d(TAG, "mSky: " + mSky);
        }

        // mContext is static; clearing it makes onSurfaceCreated and savePixels skip their work
        // until surfaceCreated sets it again.
        if (mContext != null) {
            mContext = null;
        }

        release();
    }

    /**
     * Getter method to obtain the Current Zoom Scale.
     *
     * @return the ZoomScale
     */
    @Override
    public float getScaleFactor() {
        return mScaleFactor;
    }

    /**
     * Getter method to obtain  SurfaceTexture for Player setting Surface.
     * <p>{@link android.media.MediaPlayer#setSurface(Surface)}</p>
     *
     * @return the Surface
     */
    @Override
    public Surface getOpenGLSurface() {
        return mPlayerSurface;
    }


    /**
     * Restore image to the standard size.
     */
    @Override
    public void resetScale() {
        mScaleFactor = 1.0f;
    }

    /**
     * Restore image to standard size and angle.
     */
    @Override
    public void resetView180() {
        resetScale();
        resetView180Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                resetScale();
                mTargetY = 0;
            }
        });
        resetView180Thread.start();
    }

    /**
     * Restore image to original size and angle.
     */
    @Override
    public void resetView() {
        resetScale();
        resetViewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                setCustomizeDefaultCameraCoordinate();
            }
        });
        resetViewThread.start();
    }

    /**
     * {@link android.graphics.SurfaceTexture.OnFrameAvailableListener} and {@link android.opengl.GLSurfaceView.Renderer}
     *
     * @see android.graphics.SurfaceTexture.OnFrameAvailableListener
     * @see android.opengl.GLSurfaceView.Renderer
     */
    private class SceneRenderer implements GLSurfaceView.Renderer,
            SurfaceTexture.OnFrameAvailableListener {

        /**
         * Far clipping plane distance.
         */
        private static final int PROJ_FAR = 3000;
        /**
         * Near clipping plane distance.
         */
        private static final int PROJ_NEAR = 1;
        /**
         * Obtain Camera Set PROJ Bottom.
         */
        private int mProjBottom = -1;
        /**
         * Obtain Camera Set PROJ Top.
         */
        private int mProjTop = 1;

        /**
         * The screen Width/Height ratio.
         */
        private float mProjRatio;
        /**
         * FPS frame counter.
         */
        private int mFrameCounter = 0;

        /**
         * Now the time of the FPS.
         */
        private long mDrawingStartMs;

        /**
         * Last draw fps time.
         */
        private long mLastDrawMs = 0;

        /**
         * Whether can update surface.
         */
        private boolean canUpdateSurface = false;

        /**
         * Fps call back listener used by the renderer.
         */
        private FpsReceiver mFpsReceiver;

        /**
         * Public constructor.
         */
        public SceneRenderer() {
        }

        /**
         * Sets fps receiver.
         *
         * @param fpsReceiver the fps receiver
         */
        public void setFpsReceiver(FpsReceiver fpsReceiver) {
            mFpsReceiver = fpsReceiver;
        }


        /**
         * Start save the image.
         */
        private void savePixels() {
            try {
                if (mContext != null && !isViewDestroyed) {

                    // Buffers are sized from the last viewport set in onSurfaceChanged; a
                    // screenshot taken before that allocates by the initial SaveImage sizes.
                    SaveImage.mBt = new int[SaveImage.mWidth * SaveImage.mHeight];
                    SaveImage.mBt2 = new int[SaveImage.mWidth * SaveImage.mHeight];
                    IntBuffer ib = IntBuffer.wrap(SaveImage.mBt);
                    ib.position(0);
                    // Reads from the bottom-left origin, so row order is upside down compared with
                    // Android bitmaps.
                    GLES20.glReadPixels(0, 0, SaveImage.mWidth, SaveImage.mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
                    GLES20.glDeleteBuffers(1, SaveImage.mBt, 0);
                    GLES20.glDeleteBuffers(1, SaveImage.mBt2, 0);
                    Utils.checkGlError("GLES20Ext", "glReadPixels");
                    SaveImage.setPix(mContext);
                    ib.clear();
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }

        /**
         * Render a frame.
         * Use this render scalable picture.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            try {
                if (!isViewDestroyed) {
                    Utils.checkGlError("GLES20Ext", "@@@@@@@@@@@");
                    // Shares the renderer lock with the synchronized onFrameAvailable so the flag
                    // is not cleared while a new frame is being reported.
                    synchronized (this) {
                        // updateTexImage must run on the GL thread that owns the texture; the flag
                        // set by onFrameAvailable lets it run once per new video frame instead of
                        // every draw.
                        if (mSurfaceTexture != null && canUpdateSurface) {
                            mSurfaceTexture.updateTexImage();
                            // The transform matrix must be read after updateTexImage since it
                            // belongs to the frame just latched.
                            mSurfaceTexture.getTransformMatrix(MatrixState.getSTMatrix());
                            canUpdateSurface = false;
                        }
                    }

                    printFps();

                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    Utils.checkGlError("GLES20Ext", "glClear");


                    // Dividing every frustum edge by mScaleFactor narrows the field of view; at
                    // scale 2 with a 16:9 ratio the edges become about -0.89..0.89 by -0.5..0.5,
                    // which is a 2x zoom.
                    MatrixState.setProjectFrustum(-mProjRatio / mScaleFactor, mProjRatio / mScaleFactor,
                            mProjBottom / mScaleFactor, mProjTop / mScaleFactor,
                            PROJ_NEAR, PROJ_FAR);

                    MatrixState.setCamera(0, 0, 0,
                            mTargetX, mTargetY, mTargetZ,
                            0f, 1.0f, 0.0f);

                    MatrixState.pushMatrix();
                    if (mSky != null) {
                        mSky.drawSelf(mTextureId);
                    }
                    MatrixState.popMatrix();

                    if (SaveImage.isScreenshot) {
                        SaveImage.isScreenshot = false;
                        // glReadPixels has to run on the GL thread, so the screenshot request
                        // is only a flag polled here after the frame is drawn.
                        savePixels();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called when the surface changed size.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.d(TAG, "onSurfaceChanged");
            SaveImage.mWidth = width;
            SaveImage.mHeight = height;
            GLES20.glViewport(0, 0, width, height);
            Utils.checkGlError("GLES20Ext", "glViewport");
            // Only the width is scaled by the ratio, so vertical extent stays -1..1 at the near
            // plane of 1, a 90 degree vertical view at scale 1.
            mProjRatio = (float) width / height;
            MatrixState.setProjectFrustum(-mProjRatio, mProjRatio,
                    mProjBottom, mProjTop,
                    PROJ_NEAR, PROJ_FAR);

            MatrixState.setCamera(0, 0, 0,
                    mTargetX, mTargetY, mTargetZ,
                    0f, 1.0f, 0.0f);
        }

        /**
         * Called when the surface created.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs on the GL thread each time a new EGL context is made; every GL object is
            // created again below because objects from the old context are gone.
            release();
            LogProcess.d(TAG, "onSurfaceCreated -- Thread name: " + Thread.currentThread().getName());
            if (mContext != null) {

                // setKeepScreenOn touches the view, so it is posted to the UI thread rather than
                // called from the GL thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setKeepScreenOn(true);
                    }
                });

                GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
                Utils.checkGlError("GLES20Ext", "glClearColor");
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                Utils.checkGlError("GLES20Ext", "glEnable");
                //put the texture rectangle Initialize
                MatrixState.setInitStack(mContext, DataProcess.cameraId);
                mSky = new Ball(mContext);
                mTextureId = genTexture();
                if (mSurfaceTexture != null) {
                    mSurfaceTexture.release();
                }
                if (mPlayerSurface != null) {
                    mPlayerSurface.release();
                }
                // The SurfaceTexture is bound to the external OES texture just generated and must
                // be created on this GL thread.
                mSurfaceTexture = new SurfaceTexture(mTextureId);
                mSurfaceTexture.setOnFrameAvailableListener(this);
                mPlayerSurface = new Surface(mSurfaceTexture);

                // The listener is called only after mPlayerSurface exists, so getOpenGLSurface
                // returns non-null from inside the callback.
                if (mSurfaceReadyListener != null) {
                    mSurfaceReadyListener.onPlayerSurfaceReady();
                }

                synchronized (this) {
                    // Drops any frame flag left from before so the first update waits for a frame
                    // of the new SurfaceTexture.
                    canUpdateSurface = false;
                }

                if (DataProcess.getAutoRevolvingStatus(mContext)
                        && (mAutoRevolving == null || !mAutoRevolving.isAlive())) {
                    runAutoMoveView();
                }

            }
        }

        /**
         * This interface is implemented by the object that wants to be notified about the
         * availability of new frames from a video stream.
         */
        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surface) {
            canUpdateSurface = true;
        }

        /**
         * Print fps.
         */
        private void printFps() {
            if (mFpsReceiver != null) {
                mDrawingStartMs = System.currentTimeMillis();
                mFrameCounter++;
                // Reports the number of frames drawn in the last one-second window or more, then
                // starts a new window; with no receiver nothing is counted.
                if (mDrawingStartMs - mLastDrawMs >= 1000) {
                    mFpsReceiver.onFpsUpdate(mFrameCounter);
                    mLastDrawMs = mDrawingStartMs;
                    mFrameCounter = 0;
                }
            }
        }

        /**
         * Generate a texture to be used for the video's external texture.
         */
        private int genTexture() {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            Utils.checkGlError("GLES20Ext", "glGenTextures");

            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            Utils.checkGlError("GLES20Ext", "glBindTexture");

            // External OES textures accept only NEAREST or LINEAR filters and no mipmaps.
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            Utils.checkGlError("GLES20Ext", "glTexParameterf");
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            Utils.checkGlError("GLES20Ext", "glTexParameterf");
            return textures[0];
        }
    }

    /**
     * This class extend the gesture event, it provides the zoom function.
     *
     * @see android.view.ScaleGestureDetector
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Zooms the content after obtain the touch zoom in or zoom out.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale factors multiply, so two pinches of 2x give 4x; the result is kept within
            // mScaleFactorMin..mScaleFactorMax.
            mScaleFactor = mScaleFactor * detector.getScaleFactor();
            // Don't let the object get too small or too large.
            mScaleFactor = MathUtil.keepNumberInside(mScaleFactor, mScaleFactorMin, mScaleFactorMax);
            return true;
        }
    }

    private void release() {
    }

    // touch the X ,Y coordinate
    private float mTouchX = 0, mTouchY = 0;
    // auto revolving thread.
    private static Thread mAutoRevolving;
    // reset view thread.
    private Thread resetViewThread;
    // reset View 180 angle.
    private Thread resetView180Thread;

    /**
     * Auto move the view while it is not touched.
     */
    private void runAutoMoveView() {

        mTouchX = 0;
        mTouchY = DataProcess.screenHeight / 2;

        mAutoRevolving = new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            while (!isViewDestroyed) {
                                                SystemClock.sleep(40);
                                                if (!isTouch) {
                                                    // Starts a new thread every 40 ms pass that resets
                                                    // the scale and sets mTargetY to 0, so while not
                                                    // touched the auto revolve always runs level at
                                                    // scale 1.
                                                    resetView180();
                                                    // mTouchX wraps from past screenWidth back to 1,
                                                    // making dx one large negative jump on that pass, so
                                                    // the view turns back by 0.75 degrees per pixel of
                                                    // screen width.
                                                    if (mTouchX > DataProcess.screenWidth) {
                                                        mTouchX = 0;
                                                    }
                                                    mTouchX++;
                                                    // dy is always zero after the first pass because
                                                    // mTouchY never changes here; only the first pass
                                                    // pulls mTargetY toward the vertical centre, and the
                                                    // queued resetView180 keeps zeroing it anyway.
                                                    float dx = mTouchX - mPreviousX;
                                                    float dy = mTouchY - mPreviousY;
                                                    mAngle += ((0.75f * dx / mScaleFactor));
                                                    // The yaw is kept on a circle of radius 100 around
                                                    // the eye at the origin: mAngle 0 looks at (0, y,
                                                    // 100), mAngle 90 at (100, y, 0). A 4 px drag at
                                                    // scale 1 turns 3 degrees; at scale 4 the same drag
                                                    // turns 0.75 degrees, so zoomed views pan more
                                                    // slowly.
                                                    mTargetX = (float) (100 * Math.sin(Math.toRadians(mAngle)));
                                                    mTargetY += dy / mScaleFactor;
                                                    // Pitch is not an angle but the Y of the look
                                                    // target, clamped to -180..180 against a horizontal
                                                    // radius of 100, so the view tilts up to about 61
                                                    // degrees.
                                                    mTargetY = MathUtil.keepNumberInside(mTargetY, -180, 180);
                                                    mTargetZ = (float) (100 * Math.cos(Math.toRadians(mAngle)));
                                                    mPreviousY = mTouchY;
                                                    mPreviousX = mTouchX;
                                                }
                                            }
                                        }
                                    }
        );
        mAutoRevolving.start();

    }


    private ScaleGestureDetector mScaleDetector;
    private float mScaleFactor = 1.f;
    private ScaleListener mScaleListener;
    private float mScaleFactorMax = 16.f;
    private float mScaleFactorMin = 1.f;

    private float mTargetX = 0f;
    private float mTargetY = 0f;
    private float mTargetZ = 100f;
    private float mAngle = 0;

    /**
     * All of screen touch event status.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touching stops the auto revolve loop from moving the view; it resumes after ACTION_UP.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            isTouch = true;
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            isTouch = false;
        }

        // Any two-finger event blocks one-finger panning for 300 ms, so lifting one finger after a
        // pinch does not jump the view.
        if (mScaleDetector != null && e.getPointerCount() == 2) {
            setCanRunMoveActionTime();
            mScaleDetector.onTouchEvent(e);
        } else if (e.getPointerId(0) == 0 && e.getPointerCount() == 1 && getCanRunMoveActionStatus()) {
            mTouchX = e.getX();
            mTouchY = e.getY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Deltas come from the last recorded point, which is also updated on DOWN, so
                    // a new drag starts from where the finger lands.
                    float dx = mTouchX - mPreviousX;
                    float dy = mTouchY - mPreviousY;
                    mAngle += ((0.75f * dx / mScaleFactor));
                    mTargetX = (float) (100 * Math.sin(Math.toRadians(mAngle)));
                    mTargetY += dy / mScaleFactor;
                    mTargetY = MathUtil.keepNumberInside(mTargetY, -180, 180);

                    mTargetZ = (float) (100 * Math.cos(Math.toRadians(mAngle)));
            }
            /*
             * Record this coordinate for the next time Touch Action
			 */
            mPreviousY = mTouchY;
            mPreviousX = mTouchX;
        }
        if (mTouchCallback != null) {
            mTouchCallback.onTouch(e, mScaleFactor);
        }
        return true;
    }

    private long moveActionBuffTime = 0;

    private boolean getCanRunMoveActionStatus() {

        // True once 300 ms have passed since the last two-finger event.
        return moveActionBuffTime < System.currentTimeMillis();
    }

    private void setCanRunMoveActionTime() {
        moveActionBuffTime = System.currentTimeMillis() + 300;
    }

    private float mPreviousX = 0, mPreviousY = 0;

    private void setCustomizeDefaultCameraCoordinate() {
        resetScale();
        /*
		 * X = -99.77883
		 * Y =  0.0
		 * Z =  6.6472187
		 */
        mTargetX = -99.77883f;
        mTargetZ = 6.6472187f;
        mTargetY = 0.0f;
        // These values belong together: sin(-86.188614) times 100 is about -99.7788 and cos of it
        // about 6.6472, so the target lies on the radius-100 circle. Changing one alone makes the
        // next drag jump.
        mAngle = -86.188614f;
        // Seeds the previous touch point so the first auto revolve delta is measured from this
        // point.
        mPreviousX = 713.3597f;
        mPreviousY = 384.52313f;

    }
}
