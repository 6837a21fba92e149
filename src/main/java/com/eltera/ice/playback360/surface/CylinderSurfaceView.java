/*
 * Renders video frames onto a cylinder with OpenGL ES 2.0 and lets the user pan and pinch-zoom the
 * view. The inner SceneRenderer creates an external OES texture and wraps it in a SurfaceTexture
 * and a Surface, which getOpenGLSurface hands to a player to decode into. On each frame the
 * renderer takes the newest image if onFrameAvailable has flagged one, then draws the Cylinder
 * with a camera at the origin looking at (mTargetX, mTargetY, mTargetZ). Touch handling and the
 * two reset threads write those target fields and mScaleFactor, and the render thread reads them
 * every frame. surfaceDestroyed stops the threads, releases the surfaces and the cylinder, and
 * clears mContext, which onSurfaceCreated needs before it can rebuild them.
 */
package com.eltera.ice.playback360.surface;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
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
import com.eltera.ice.playback360.texture.Cylinder;
import com.eltera.ice.playback360.view.BaseGLSurfaceView;
import com.eltera.ice.playback360.view.FpsReceiver;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CylinderSurfaceView extends BaseGLSurfaceView {

    private final String TAG = "360Player-" + this.getClass().getSimpleName();
    private Cylinder mCylinder;
    private int mTextureId;
    private SceneRenderer mRenderer;
    /**
     * Kept alongside mRenderer so surfaceCreated can restore mRenderer after surfaceDestroyed has
     * set it to null.
     */
    private SceneRenderer mSceneRenderer;
    /**
     * Static, so one value is shared by every instance; onSurfaceCreated builds GL objects only
     * while this is non-null, and surfaceDestroyed clears it.
     */
    private static Context mContext;
    /**
     * Milliseconds each reset thread sleeps between 1-unit steps, so a target 30 units away takes
     * about 30 steps, roughly 150 ms.
     */
    private static final int animationThreadSleepTime = 5;

    private SurfaceTexture mSurfaceTexture;
    private Surface mPlayerSurface;
    /**
     * Look-at point for the camera at the origin; the rest position (0, 0, 100) is what resetView
     * animates back to.
     */
    private float mTargetX = 0.0f;
    private float mTargetY = 0.0f;
    private float mTargetZ = 100.0f;
    /**
     * Horizontal pan angle in degrees, built up from horizontal drag distance.
     */
    private float mAngle = 0.0f;
    /**
     * Last touch coordinates; the next ACTION_MOVE measures its delta from them.
     */
    private float mPreviousX = 0.0f;
    private float mPreviousY = 0.0f;
    private FpsReceiver mFpsReceiver;
    private OnTouchCallback mTouchCallback;
    private OnSurfaceReadyListener mSurfaceReadyListener;
    private boolean isViewDestroyed = false;
    /**
     * Zoom level; every edge of the projection frustum is divided by it, so 2.0 halves the visible
     * width and height.
     */
    private float mScaleFactor = 1.f;
    private ScaleGestureDetector mScaleDetector;
    private ScaleListener mScaleListener;
    /**
     * Wall-clock time in ms before which one-finger panning is ignored; each two-finger event
     * pushes it 300 ms ahead, so lifting one finger after a pinch does not pan the view.
     */
    private long moveActionBuffTime = 0;

    /**
     * Static so surfaceDestroyed can interrupt the most recent animation; each reset call
     * overwrites the reference.
     */
    private static Thread resetViewThread = null;
    private static Thread resetView180Thread = null;

    private float mScaleFactorMax = 16.0f;
    private float mScaleFactorMin = 1.0f;

    /**
     * Requests a GLES 2.0 context before setRenderer, as GLSurfaceView requires, and renders
     * continuously so camera changes from touches show up without render requests.
     */
    public CylinderSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        mContext = context;
        mRenderer = new SceneRenderer();
        mSceneRenderer = mRenderer;

        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        mScaleListener = new ScaleListener();
        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
    }

    @Override
    public void onResume() {

        // Passes the FPS receiver to the renderer on the GL thread, because setListener may run
        // after construction and the renderer keeps its own copy.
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


    @Override
    public void setListener(FpsReceiver receiver, OnTouchCallback touchCallback, OnSurfaceReadyListener surfaceReadyListener) {
        mFpsReceiver = receiver;
        mTouchCallback = touchCallback;
        mSurfaceReadyListener = surfaceReadyListener;
    }

    // 設定縮放上限和下限
    @Override
    public void setScaleBoundary(float scaleMin, float scaleMax) {
        mScaleFactorMin = scaleMin;
        mScaleFactorMax = scaleMax;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Restores the context and renderer that surfaceDestroyed cleared and rebuilds the scale
        // detector it dropped, so the view works again when a surface is recreated.
        mContext = getContext();
        mRenderer = mSceneRenderer;
        if (mScaleDetector == null) {
            mScaleListener = new ScaleListener();
            mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);
        }
        isViewDestroyed = false;
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogProcess.d(TAG, "surfaceDestroyed");

        // Set first so that any frame the render thread still draws skips all GL work.
        isViewDestroyed = true;
        super.surfaceDestroyed(holder);
        //清除畫面後再做後續釋放動作
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

        // Interrupts the reset animation and waits 200 ms before dropping the reference; the logs
        // record whether the thread is still alive.
        if (resetViewThread != null) {
            resetViewThread.interrupt();
            SystemClock.sleep(200);
            LogProcess.d(TAG, "resetViewThread.isAlive: " + resetViewThread.isAlive());
            LogProcess.d(TAG, "resetViewThread.interrupt: " + resetViewThread.isInterrupted());
            resetViewThread = null;
            LogProcess.d(TAG, "resetViewThread: " + resetViewThread);
        }

        if (resetView180Thread != null) {
            resetView180Thread.interrupt();
            SystemClock.sleep(200);
            LogProcess.d(TAG, "resetView180Thread.isAlive: " + resetView180Thread.isAlive());
            LogProcess.d(TAG, "resetView180Thread.interrupt: " + resetView180Thread.isInterrupted());
            resetView180Thread = null;
            LogProcess.d(TAG, "resetView180Thread: " + resetView180Thread);
        }

        // The player's Surface is released before the SurfaceTexture it wraps, and MatrixState
        // data is reset in between.
        if (mPlayerSurface != null) {
            mPlayerSurface.release();
            SystemClock.sleep(200);
            LogProcess.d(TAG, "mPlayerSurface isValid: " + mPlayerSurface.isValid());
            mPlayerSurface = null;
            LogProcess.d(TAG, "mPlayerSurface: " + mPlayerSurface);
        }

        MatrixState.resetData();

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            SystemClock.sleep(100);
            mSurfaceTexture = null;
            LogProcess.d(TAG, "mSurfaceTexture: " + mSurfaceTexture);
        }

        if(mCylinder!=null){
            mCylinder.release();
            SystemClock.sleep(100);
            mCylinder = null;
            LogProcess.d(TAG, "mSky: " + mCylinder);
        }

        // Dropping the detector makes onTouchEvent skip pinch handling until surfaceCreated
        // rebuilds it.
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

        if (mContext != null) {
            mContext = null;
        }

        release();
    }

    @Override
    public float getScaleFactor() {
        return mScaleFactor;
    }

    @Override
    public Surface getOpenGLSurface() {
        return mPlayerSurface;
    }

    /**
     * Takes effect on the next frame, because onDrawFrame reads mScaleFactor every time.
     */
    @Override
    public void resetScale() {
        mScaleFactor = 1.f;
    }

    // 將視角往下（或往上）移回水平
    @Override
    public void resetView180() {
        // Zooming back to 1 first matches onTouchEvent, which keeps mTargetY at 0 whenever the
        // view is not zoomed in.
        resetScale();

        resetView180Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Steps mTargetY 1 unit toward 0 every 5 ms, and a value within 1 of zero snaps to
                // 0; for example 2.5 becomes 1.5, then 0.5, then 0, which ends the loop.
                while (mTargetY != 0f) {
                    if (mTargetY > 1f && mTargetY != 0f) {
                        mTargetY = mTargetY - 1f;
                    } else if (mTargetY < -1f && mTargetY != 0f) {
                        mTargetY = mTargetY + 1f;
                    } else {
                        mTargetY = 0f;
                    }
                    SystemClock.sleep(animationThreadSleepTime);
                }
            }
        });

        resetView180Thread.start();
    }

    @Override
    public void resetView() {
        resetScale();

        // Moves X and Y 1 unit per step toward 0 and Z toward 100, computing all three next values
        // from the current ones before writing any of them.
        resetViewThread = new Thread(new Runnable() {
            float tempX, tempY, tempZ;

            @Override
            public void run() {
                while (mTargetX != 0f || mTargetZ != 100f || mTargetY != 0f) {

                    if (mTargetX > 1f && mTargetX != 0f) {
                        tempX = mTargetX - 1f;
                    } else if (mTargetX < -1f && mTargetX != 0f) {
                        tempX = mTargetX + 1f;
                    } else {
                        tempX = 0f;
                    }

                    // A Z between -100 and 100 snaps straight to 100; dragging keeps Z within
                    // about ±49.4, so after a drag that leaves Z at 40, the next step sets it to
                    // 100.
                    if (mTargetZ > 100f && mTargetZ != 100f) {
                        tempZ = mTargetZ - 1f;
                    } else if (mTargetZ < -100f && mTargetZ != 100f) {
                        tempZ = mTargetZ + 1f;
                    } else {
                        tempZ = 100f;
                    }

                    if (mTargetY > 1f && mTargetY != 0f) {
                        tempY = mTargetY - 1f;
                    } else if (mTargetY < -1f && mTargetY != 0f) {
                        tempY = mTargetY + 1f;
                    } else {
                        tempY = 0f;
                    }
                    mTargetX = tempX;
                    mTargetZ = tempZ;
                    mTargetY = tempY;

                    // Once the rest position is reached, the pan angle and last touch point are
                    // zeroed so the next drag starts from angle 0.
                    if (mTargetX == 0f && mTargetZ == 100f && mTargetY == 0f) {
                        mAngle = 0;
                        mPreviousX = 0;
                        mPreviousY = 0;
                    }
                    SystemClock.sleep(animationThreadSleepTime);
                }
            }
        });

        resetViewThread.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Two fingers go to the pinch detector and block panning for 300 ms; one finger pans only
        // when its pointer id is 0 and that block has expired.
        if (mScaleDetector != null && e.getPointerCount() == 2) {
            setCanRunMoveActionTime();
            mScaleDetector.onTouchEvent(e);

        } else if (e.getPointerId(0) == 0  //0號觸控點
                && e.getPointerCount() == 1 && getCanRunMoveActionStatus()) {
            float x = e.getX();
            float y = e.getY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    float dx = x - mPreviousX;
                    float dy = y - mPreviousY;

                    // Horizontal drag turns the view more slowly when zoomed in: a 100 px drag
                    // adds 75 degrees at zoom 1 but 25 degrees at zoom 3.
                    mAngle += (dx * 0.75f) / mScaleFactor;
                    // camera target moves on a circle around the viewer
                    mTargetX = (float) (49.39291000366211 * Math.sin(Math.toRadians(mAngle)));

                    // Vertical tilt works only when zoomed in; it is divided by the zoom and
                    // clamped to ±30, and at zoom 1 the target stays level.
                    if (mScaleFactor > 1) {
                        mTargetY += dy / mScaleFactor;
                        mTargetY = MathUtil.keepNumberInside(mTargetY, -30.0f, 30.0f);
                    } else {
                        mTargetY = 0;
                    }
                    mTargetZ = (float) (49.39291000366211 * Math.cos(Math.toRadians(mAngle)));
            }
            // Updated for every action, including DOWN, so the first MOVE of a new touch measures
            // from where the finger landed.
            mPreviousY = y;
            mPreviousX = x;
        }

        if (mTouchCallback != null) {
            mTouchCallback.onTouch(e, mScaleFactor);
        }
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    private boolean getCanRunMoveActionStatus() {
        return moveActionBuffTime < System.currentTimeMillis();
    }

    private void setCanRunMoveActionTime() {
        moveActionBuffTime = System.currentTimeMillis() + 300;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // don't let the object get too small or too large.
            mScaleFactor *= detector.getScaleFactor();

            // Multiplies the running zoom by the gesture's ratio since the last event, then clamps
            // it to the setScaleBoundary bounds (1 to 16 by default); for example 4 × 1.1 gives
            // 4.4.
            mScaleFactor = MathUtil.keepNumberInside(mScaleFactor, mScaleFactorMin, mScaleFactorMax);

            // At or below 1 the tilt is reset, matching the rule in onTouchEvent.
            if (mScaleFactor <= 1) {
                mTargetY = 0;
            }
            return true;
        }
    }


    /**
     * Drawing runs on the GL thread while onFrameAvailable may arrive on another, so
     * canUpdateSurface is guarded by this renderer's monitor in both places.
     */
    private class SceneRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

        private static final int PROJ_NEAR = 1;
        private static final int PROJ_FAR = 3000;
        private float mProjRatio;
        /**
         * Frustum bottom and top at zoom 1; mProjRatio sets the horizontal half-width.
         */
        private int mProjBottom = -1;
        private int mProjTop = 1;
        private FpsReceiver mFpsReceiver;
        private int mFrameCounter = 0;
        private long mLastDrawMs = 0;
        private long mDrawingStartMs;
        private boolean canUpdateSurface = false;

        public SceneRenderer() {
        }

        public void setFpsReceiver(FpsReceiver receiver) {
            mFpsReceiver = receiver;
        }

        /**
         * Reads the current framebuffer as RGBA into a new array sized from the last
         * onSurfaceChanged dimensions and passes it to SaveImage. It runs on the GL thread after
         * drawing, and an OutOfMemoryError from the large arrays is caught, so that capture is
         * dropped.
         */
        private void savePixels() {
            try {
                if (mContext != null) {
                    SaveImage.mBt = new int[SaveImage.mWidth * SaveImage.mHeight];
                    SaveImage.mBt2 = new int[SaveImage.mWidth * SaveImage.mHeight];

                    IntBuffer ib = IntBuffer.wrap(SaveImage.mBt);

                    // to get RGBA
                    ib.position(0);
                    GLES20.glReadPixels(0, 0, SaveImage.mWidth, SaveImage.mHeight, GLES20.GL_RGBA,
                            GLES20.GL_UNSIGNED_BYTE, ib);

                    GLES20.glDeleteBuffers(1, SaveImage.mBt, 0);
                    GLES20.glDeleteBuffers(1, SaveImage.mBt2, 0);

                    SaveImage.setPix(mContext);
                    ib.clear();
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            try {
                if (!isViewDestroyed) {

                    // Takes at most one new video frame per draw and copies its texture transform
                    // into MatrixState.
                    synchronized (this) {
                        if (mSurfaceTexture != null) {
                            if (canUpdateSurface) {
                                mSurfaceTexture.updateTexImage();
                                mSurfaceTexture.getTransformMatrix(MatrixState.getSTMatrix());
                                canUpdateSurface = false;
                            }
                        }
                    }

                    printFps();
                    // Dividing every frustum edge by the zoom narrows the field of view; at zoom 2
                    // with a ratio of 1.5 the horizontal range is ±0.75.
                    MatrixState.setProjectFrustum(-mProjRatio / mScaleFactor,
                            mProjRatio / mScaleFactor, mProjBottom / mScaleFactor,
                            mProjTop / mScaleFactor, PROJ_NEAR, PROJ_FAR);
                    MatrixState.setCamera(0, 0, 0, mTargetX, mTargetY, mTargetZ, 0.0f, 1.0f, 0.0f);
                    GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
                    MatrixState.pushMatrix();
                    if (mCylinder != null) {
                        mCylinder.drawSelf(mTextureId);
                    }
                    MatrixState.popMatrix();

                    // Checked after drawing so the capture holds the current frame, and cleared so
                    // each request produces one capture.
                    if (SaveImage.isScreenshot) {
                        savePixels();
                        SaveImage.isScreenshot = false;
                    }
                }
            } catch (Exception e) {
                // Exceptions are printed rather than thrown, so the render loop carries on past a
                // failed frame.
                e.printStackTrace();
            }

        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            // Stored for savePixels, which sizes its read to these values.
            SaveImage.mWidth = width;
            SaveImage.mHeight = height;

            GLES20.glViewport(0, 0, width, height);
            // Width over height is used as the frustum half-width; for example 1920x1080 gives
            // ±1.78 horizontally against ±1 vertically.
            mProjRatio = (float) width / height;

            MatrixState.setProjectFrustum(-mProjRatio, mProjRatio, mProjBottom, mProjTop,
                    PROJ_NEAR, PROJ_FAR);

            MatrixState.setCamera(0, 0, 0, mTargetX, mTargetY, mTargetZ, 0.0f, 1.0f, 0.0f);
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            release();
            LogProcess.d(TAG, "onSurfaceCreated -- Thread name: " + Thread.currentThread().getName());
            if (mContext != null) {
                // setKeepScreenOn is posted because it has to run on the UI thread, not this GL
                // thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setKeepScreenOn(true);
                    }
                });

                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);

                MatrixState.setInitStack(mContext, DataProcess.cameraId);

                // GL objects are built only while a context is held. After surfaceDestroyed clears
                // mContext, nothing is recreated until surfaceCreated sets it again.
                mCylinder = new Cylinder(mContext);

                // The player's Surface writes into a SurfaceTexture bound to this OES texture, and
                // any earlier SurfaceTexture and Surface are released before the new pair replaces
                // them.
                mTextureId = genTexture();

                if (mSurfaceTexture != null) {
                    mSurfaceTexture.release();
                }
                if (mPlayerSurface != null) {
                    mPlayerSurface.release();
                }
                mSurfaceTexture = new SurfaceTexture(mTextureId);
                mSurfaceTexture.setOnFrameAvailableListener(this);
                mPlayerSurface = new Surface(mSurfaceTexture);

                // Called only after the new Surface exists, so getOpenGLSurface returns it from
                // then on.
                if (mSurfaceReadyListener != null) {
                    mSurfaceReadyListener.onPlayerSurfaceReady();
                }

                // Clears any frame flag left from before this surface, so updateTexImage waits for
                // a frame from the new one.
                synchronized (this) {
                    canUpdateSurface = false;
                }
            }
        }

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
            canUpdateSurface = true;
        }

        /**
         * Counts frames and reports the count once at least 1000 ms has passed since the last
         * report. The first call reports 1, because mLastDrawMs starts at 0.
         */
        private void printFps() {
            if (mFpsReceiver == null) {
                return;
            }

            mDrawingStartMs = System.currentTimeMillis();
            mFrameCounter++;
            if (mDrawingStartMs - mLastDrawMs >= 1000) {
                mFpsReceiver.onFpsUpdate(mFrameCounter);
                mLastDrawMs = mDrawingStartMs;
                mFrameCounter = 0;
            }
        }

        /**
         * Creates one external OES texture, the texture type a SurfaceTexture needs, with nearest
         * filtering for minification and linear filtering for magnification.
         */
        private int genTexture() {
            int textures[] = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            return textures[0];
        }
    }

    private void release() {

    }
}
