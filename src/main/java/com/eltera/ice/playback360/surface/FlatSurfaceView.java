/*
 * Shows decoded video as a flat textured rectangle in an OpenGL ES 2.0 view, with pinch zoom and
 * drag panning in single mode or a grid of repeated tiles in TV-wall mode. The renderer makes an
 * external OES texture, wraps it in a SurfaceTexture and a Surface that getOpenGLSurface hands to
 * the player, and the frame-available callback raises a flag that the next onDrawFrame consumes by
 * latching the new image. Touch events on the UI thread update the inner Calculator's centre and
 * scale, which onDrawFrame reads on the GL thread to place the picture. The Calculator's
 * window-to-GL conversions and fitting read the boundary and video size that onSurfaceChanged
 * sets. surfaceDestroyed releases the Surface, texture and rect and drops the gesture detector,
 * renderer and context references.
 */
package com.eltera.ice.playback360.surface;

import android.content.Context;
import android.graphics.Color;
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
import com.eltera.ice.playback360.process.GRect;
import com.eltera.ice.playback360.process.MathUtil;
import com.eltera.ice.playback360.process.MatrixState;
import com.eltera.ice.playback360.process.SaveImage;
import com.eltera.ice.playback360.texture.Rect;
import com.eltera.ice.playback360.view.BaseGLSurfaceView;
import com.eltera.ice.playback360.view.FpsReceiver;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * isViewDestroyed, written here and read in onDrawFrame, is inherited because it is not declared
 * in this class.
 */
public class FlatSurfaceView extends BaseGLSurfaceView {
    private final String TAG = "360Player-" + getClass().getSimpleName();

    // ========== View Mode =======
    private static final int MODE_SINGLE = 1;
    private static final int MODE_TVWALL = 2;
    /**
     * onTouchEvent drives the Calculator only in MODE_SINGLE, and onDrawFrame switches between one
     * draw and a grid of draws on this value.
     */
    private int mMode = MODE_SINGLE;
    private int mTvWallColumns = 1;
    private int mTvWallRows = 1;

    // ========== Listeners =======
    private OnTouchCallback mTouchCallback;
    private FpsReceiver mFpsReceiver;
    private OnSurfaceReadyListener mSurfaceReadyListener;
    private ScaleGestureDetector mScaleDetector;
    private ScaleListener mScaleListener;

    // ========== renderer =======
    private VideoRender mRenderer;

    // ========== user preference =======
    /**
     * 指定放大倍數的最大值
     */
    private float mScaleFactorMax = 16f;
    /**
     * 指定放大倍數的最小值
     */
    private float mScaleFactorMini = 1f;
    /**
     * When true, calcTranslate ignores drags while the scale sits exactly at the minimum.
     */
    private final boolean isScaleFactorMiniCannotMove = true;

    // ========== motion listener preference =======
    private float mPreviousX;
    private float mPreviousY;
    private Calculator mCalculator;

    /**
     * Static, so it is shared by every instance; it is cleared in surfaceDestroyed, set again in
     * surfaceCreated, and while it is null onSurfaceCreated and savePixels return early.
     */
    private static Context mContext;

    // ========== Player =======
    // View Position and Size
    private Rect mVRect;
    /**
     * Texture name from initTexture; mSurfaceTexture streams into it and mVRect.drawSelf samples
     * it.
     */
    private int mTextureId;
    private final float SCREEN_SCALE_FACTOR_MINI = 2.7f;

    // ========== Player Surface =======
    private SurfaceTexture mSurfaceTexture;
    /**
     * Null until the renderer's onSurfaceCreated and again after surfaceDestroyed, so callers of
     * getOpenGLSurface can get null.
     */
    private Surface mPlayerSurface;

    // ========== Background color =======
    private float mBgRed;
    /**
     * The background fields default to zero, so the view clears to transparent black until a
     * colour is set.
     */
    private float mBgGreen;
    private float mBgBlue;
    private float mBgAlpha;

    /**
     * setEGLContextClientVersion must come before setRenderer on a GLSurfaceView, and the
     * Calculator is built before the renderer whose callbacks read it.
     */
    public FlatSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setEGLContextClientVersion(2);

        mCalculator = new Calculator();

        mRenderer = new VideoRender(context);

        setRenderer(mRenderer);

        mScaleListener = new ScaleListener();
        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
    }

    /**
     * Rows and columns always get the same count, and the scale becomes 1/n so n tiles of the
     * fitted video span the view; for example n = 3 gives scale 0.333. Touch no longer pans or
     * zooms in this mode.
     */
    public void enableTvWallMode(int rowColumns) {
        mMode = MODE_TVWALL;
        mTvWallRows = mTvWallColumns = rowColumns;
        mCalculator.scale = 1f / rowColumns;
    }

    @Override
    public void setListener(final FpsReceiver fpsReceiver, final OnTouchCallback callback, final OnSurfaceReadyListener surfaceReadylistener) {
        // The FPS receiver reaches the renderer only in onResume, through a queued GL-thread task.
        mFpsReceiver = fpsReceiver;
        mTouchCallback = callback;
        mSurfaceReadyListener = surfaceReadylistener;
    }

    /**
     * 設置背景顏色
     *
     * @param red   紅色值
     * @param green 綠色值
     * @param blue  藍色值
     * @param alph  透明度
     */
    public void setBackgroundColor(float red, float green, float blue, float alph) {
        mBgRed = red;
        mBgGreen = green;
        mBgBlue = blue;
        mBgAlpha = alph;
    }

    @Override
    public Surface getOpenGLSurface() {
        return mPlayerSurface;
    }

    @Override
    public void resetScale() {
    }

    @Override
    public void resetView() {
    }

    @Override
    public void resetView180() {
    }

    public void setTouchInVideoCheck(boolean enable) {
        // When disabled, sendMotionDown stops updating the acceptance flag and calcScale and
        // calcTranslate skip that test.
        mCalculator.setTouchInVideoCheck(enable);
    }

    @Override
    public float getScaleFactor() {
        return mCalculator.scale;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Each 0 to 255 channel is scaled to 0 to 1; for example 0x80FF0000 gives red 1.0, green
        // 0, blue 0 and alpha 128/255, about 0.502.
        setBackgroundColor(
                Color.red(color) / 255f,
                Color.green(color) / 255f,
                Color.blue(color) / 255f,
                Color.alpha(color) / 255f);
    }

    @Override
    public void onResume() {
        // The receiver is set on the GL thread, where printFps reads it, and the null check covers
        // the renderer that surfaceDestroyed drops.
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
    public void onPause() {
        super.onPause();
    }

    /**
     * Always returns true and always reports the event to the touch callback; only single mode
     * with a live detector changes the view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mScaleDetector == null) {
            LogProcess.d(TAG, "Not ready yet!!");
        } else if (mMode == MODE_SINGLE) {
            final int actionMasked = e.getActionMasked();
            final int actionIndexMulti = e.getActionIndex();
            switch (actionMasked) {
                // A new gesture is accepted only if the first finger lands on the video picture.
                case MotionEvent.ACTION_DOWN:
                    mCalculator.sendMotionDown(e.getX(actionIndexMulti), e.getY(actionIndexMulti));
                    break;
                // Lifting any pointer ends acceptance, so a finger still down after a pinch cannot
                // drag until a fresh ACTION_DOWN when the in-video check is on.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    mCalculator.sendMotionUp();
                    break;
                default:

            }
            // Events with two or more pointers go only to the pinch detector; only single-pointer
            // events reach the drag path below.
            if (e.getPointerCount() > 1) {
                // 分辨是否为多点触控
                try {
                    if (mScaleDetector != null) mScaleDetector.onTouchEvent(e);
                } catch (IllegalArgumentException ex) {
                    LogProcess.d(TAG, "pointer index out of range, count :" + e.getPointerCount()
                            + ", index :" + e.getActionIndex());
                }
            } else if (actionIndexMulti == 0) {
                // 单点触控
                final float x = e.getX();
                final float y = e.getY();

                // The delta is taken from the last single-pointer event, down included; for
                // example down at (100, 200) then a move to (110, 190) calls calcTranslate(10,
                // -10).
                if (actionMasked == MotionEvent.ACTION_MOVE) {
                    mCalculator.calcTranslate(x - mPreviousX, y - mPreviousY);
                }

                mPreviousY = y;
                mPreviousX = x;
            }
        }

        if (mTouchCallback != null) {
            mTouchCallback.onTouch(e, mCalculator.scale);
        }

        return true;
    }

    /**
     * Only stores the bounds; the current scale is clamped to them on the next pinch step.
     */
    @Override
    public void setScaleBoundary(final float min, final float max) {
        mCalculator.setScaleBoundary(min, max);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The context and detector are restored before super.surfaceCreated starts GL setup,
        // because the renderer's onSurfaceCreated returns early while mContext is null.
        mContext = getContext();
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
        // Raised first so onDrawFrame stops drawing before the objects below are released.
        isViewDestroyed = true;
        super.surfaceDestroyed(holder);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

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

        if (mScaleDetector != null) {
            // While this is null, onTouchEvent only logs until surfaceCreated builds a new
            // detector.
            mScaleDetector = null;
        }

        if (mScaleListener != null) {
            mScaleListener = null;
        }

        if (mRenderer != null) {
            mRenderer = null;
            LogProcess.d(TAG, "mRenderer: " + mRenderer);
        }

        if (mVRect != null) {
            mVRect.release();
            SystemClock.sleep(100);
            mVRect = null;
            LogProcess.d(TAG, "mSky: " + mVRect);
        }

        if (mContext != null) {
            mContext = null;
        }

        release();

    }

    public void resetVideoToOriginal() {
        // Restores centre 0,0 and scale 1 whatever minimum setScaleBoundary set; the next frame
        // draws from these values.
        mCalculator.resetCurXYandScale();
    }

    /**
     * Forwards each step's scale ratio since the last event, with the focus point in window
     * pixels.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mCalculator.calcScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    /**
     * Set by each scale step; it is true when the step shrank the scale, and only then is the
     * video refitted.
     */
    private boolean isZoomOut;

    /**
     * Keeps pan and zoom state with the origin at the surface centre and y pointing up; curX and
     * curY are in scaled pixels, which is why the fitting code and onDrawFrame divide them by
     * scale.
     */
    private class Calculator {
        // scale effect focus at the touch area
        private float mScaleAtX, mScaleAtY;

        /**
         * Set by onSurfaceChanged; the window-to-GL conversions read its width and height.
         */
        private GRect mSurfaceBoundary;

        // current surface boundary center point
        private float curX, curY;
        // current scale factor
        private float scale = mScaleFactorMini;
        private float mPreviousScale = scale;
        /**
         * End time of the last pinch, which calcTranslate uses to ignore drags for 200 ms after
         * it.
         */
        private long mLastScalingEndTime = 0L;

        // video width and height
        private float mVideoWidth;
        /**
         * The fitted video size from onSurfaceChanged, in pixels at scale 1.
         */
        private float mVideoHeight;

        /**
         * These rectangles are reused on every call rather than allocated per touch event.
         */
        private final GRect mTmpRectForCalcInsideVideo = new GRect();
        private final GRect mTmpRect1ForCalcFitInBoundary = new GRect();
        private final GRect mTmpRect2ForCalcFitInBoundary = new GRect();

        private boolean mIsTouchInVideoCheckEnabled = true;
        private boolean mIsAcceptableMotionEvent = false;

        private boolean mIsScaling = false;

        /**
         * Resets to exactly 1, not to mScaleFactorMini.
         */
        public void resetCurXYandScale() {
            LogProcess.d(TAG, "Calculator resetCurXYandScale()");
            curX = curY = 0f;
            // Setting mPreviousScale too keeps the next scale step's comparison starting from the
            // reset value.
            mPreviousScale = scale = 1.0F;
        }

        public void setTouchInVideoCheck(boolean enable) {
            mIsTouchInVideoCheckEnabled = enable;
        }

        public void setSurfaceBoundary(GRect boundary) {
            mSurfaceBoundary = boundary;
        }

        public void setVideoSize(float width, float height) {
            mVideoWidth = width;
            mVideoHeight = height;
        }

        public float getVideoWidth() {
            return mVideoWidth;
        }

        public float getVideoHeight() {
            return mVideoHeight;
        }

        public void setScaleBoundary(final float min, final float max) {
            // Writes the outer view's fields, which calcScale and calcTranslate both read.
            mScaleFactorMini = min;
            mScaleFactorMax = max;
        }

        public void sendMotionDown(float x, float y) {
            if (mIsTouchInVideoCheckEnabled) {
                mIsAcceptableMotionEvent = isInsideVideoRect(x, y);
            }
        }

        public void sendMotionUp() {
            mIsAcceptableMotionEvent = false;
            // The end time is recorded only when a pinch was running, so a plain tap does not
            // block the next drag.
            if (mIsScaling) {
                mIsScaling = false;
                mLastScalingEndTime = System.currentTimeMillis();
            }

        }

        /**
         * Builds the scaled video rectangle around curX, curY; for example with a 1080x1920
         * surface, a 1080x608 video, scale 1 and centre 0, a touch at (540, 100) maps to GL y 860,
         * above the half height 304, so it is rejected.
         */
        private boolean isInsideVideoRect(float x, float y) {
            final float[] point = convertWindowPositionToGlPosition(x, y);
            mTmpRectForCalcInsideVideo.set(
                    curX - (mVideoWidth / 2f * scale)
                    , curX + (mVideoWidth / 2f * scale)
                    , curY - (mVideoHeight / 2f * scale)
                    , curY + (mVideoHeight / 2f * scale)
            );
            final boolean isInside = mTmpRectForCalcInsideVideo.containsPoint(point);
            return isInside;

        }

        private float[] convertWindowPositionToGlPosition(float x, float y) {
            return new float[]{convertWindowXtoGlX(x), convertWindowYtoGlY(y)};
        }

        /**
         * Moves the origin from the top-left corner to the centre; for width 1080, window x 0
         * becomes -540.
         */
        private float convertWindowXtoGlX(float x) {
            return (x - mSurfaceBoundary.width() / 2f);
        }
        private float convertWindowYtoGlY(float y) {
            // Also flips the axis so y grows upward; for height 1920, window y 0 becomes 960.
            return -(y - mSurfaceBoundary.height() / 2f);
        }

        public void calcScale(float scaleFactor, float centerX, float centerY) {

            if (mIsTouchInVideoCheckEnabled) {
                // With the check on, a pinch that began outside the video does nothing.
                if (!mIsAcceptableMotionEvent) return;
            }

            if (!mIsScaling) {
                mIsScaling = true;
                mScaleAtX = convertWindowXtoGlX(centerX);
                mScaleAtY = convertWindowYtoGlY(centerY);
            }

            mPreviousScale = scale;

            scale *= scaleFactor;
            // After clamping, a step that pushes past a bound leaves scale equal to
            // mPreviousScale, and the return below skips the centre shift.
            scale = MathUtil.keepNumberInside(scale, mScaleFactorMini, mScaleFactorMax);

            if (mPreviousScale > scale) {
                isZoomOut = true;
            } else {
                isZoomOut = false;
            }

            if (scale == mPreviousScale) return;

            // shift the center along the line towards the scale focus point
            final float centerXMinusCurX = mScaleAtX - curX;
            final float centerYMinusCurY = mScaleAtY - curY;

            // When the focus lies exactly on curX or curY, that slope is infinite and the centre
            // does not move along that axis.
            final float slopeYS = (0f - scale) / (centerYMinusCurY);
            final float slopeXS = (0f - scale) / (centerXMinusCurX);

            // The shift moves the centre toward the pinch focus so that point stays under the
            // fingers; algebraically curX grows by (focus - curX) * (mPreviousScale - scale) /
            // scale, and curY likewise. Example: curX 0, focus 100, scale 1 to 2 gives curX -50.
            curX += (scale - mPreviousScale) / slopeXS;

            curY += (scale - mPreviousScale) / slopeYS;

            // Refitting happens only on zoom-out and only when the minimum is exactly 1, so other
            // minimums let the picture drift inside the surface.
            if (isZoomOut && mScaleFactorMini == 1f) {
                fitInBoundary(curX, curY);
            }
        }

        public void calcTranslate(float transX, float transY) {
            if (mIsTouchInVideoCheckEnabled) {
                if (!mIsAcceptableMotionEvent) return;
            }
            if (mIsScaling) return;

            if (System.currentTimeMillis() - mLastScalingEndTime < 200) {
                return;
            }

            // The comparison is exact, so it holds after clamping to the minimum or after a reset
            // when the minimum is 1.
            if (mCalculator.scale == mScaleFactorMini && isScaleFactorMiniCannotMove) {
                return;
            }

            float newCurX = curX + transX;
            // Subtracted because window y grows downward; a finger moving up by 10 raises curY by
            // 10.
            float newCurY = curY - transY;

            fitInBoundary(newCurX, newCurY);
        }

        /**
         * Divides the candidate centre and the surface by scale so both are compared in unscaled
         * video units; for example a 1080-wide surface at scale 2 shows 540 units, so a 1080-wide
         * video counts as wider.
         */
        private void fitInBoundary(float newCurX, float newCurY) {
            final float halfVideoWidth = mVideoWidth / 2f;
            final float halfVideoHeight = mVideoHeight / 2f;

            mTmpRect1ForCalcFitInBoundary.set(
                    newCurX/scale - halfVideoWidth
                    , newCurX/scale + halfVideoWidth
                    , newCurY/scale - halfVideoHeight
                    , newCurY/scale + halfVideoHeight
            );

            mTmpRect2ForCalcFitInBoundary.set(
                    mSurfaceBoundary.left / scale
                    , mSurfaceBoundary.right / scale
                    , mSurfaceBoundary.bottom / scale
                    , mSurfaceBoundary.top / scale
            );

            final boolean isWider = mVideoWidth > mTmpRect2ForCalcFitInBoundary.width();
            final boolean isTaller = mVideoHeight > mTmpRect2ForCalcFitInBoundary.height();

            // Every branch assigns curX and curY directly. An axis that overflows keeps the
            // surface covered; an axis that does not keeps the video inside the surface.
            if (isWider && isTaller) {
                calcCurXBaseOnInner(mTmpRect2ForCalcFitInBoundary, mTmpRect1ForCalcFitInBoundary, halfVideoWidth, newCurX);
                calcCurYBaseOnInner(mTmpRect2ForCalcFitInBoundary, mTmpRect1ForCalcFitInBoundary, halfVideoHeight, newCurY);
            } else {
                if (isWider) {
                    calcCurXBaseOnInner(mTmpRect2ForCalcFitInBoundary, mTmpRect1ForCalcFitInBoundary, halfVideoWidth, newCurX);
                    calcCurYBaseOnOuter(mTmpRect1ForCalcFitInBoundary,mTmpRect2ForCalcFitInBoundary, halfVideoHeight, newCurY);
                } else if (isTaller) {
                    calcCurXBaseOnOuter(mTmpRect1ForCalcFitInBoundary,mTmpRect2ForCalcFitInBoundary, halfVideoWidth, newCurX);
                    calcCurYBaseOnInner(mTmpRect2ForCalcFitInBoundary, mTmpRect1ForCalcFitInBoundary, halfVideoHeight, newCurY);
                } else {
                    calcCurXBaseOnOuter(mTmpRect1ForCalcFitInBoundary,mTmpRect2ForCalcFitInBoundary, halfVideoWidth, newCurX);
                    calcCurYBaseOnOuter(mTmpRect1ForCalcFitInBoundary,mTmpRect2ForCalcFitInBoundary, halfVideoHeight, newCurY);
                }
            }
        }

        /**
         * inner is the video and outer the surface; an edge past the surface is snapped back onto
         * it. For example surface half 540, scale 1, video half 400 and newCurX -200 puts the left
         * edge at -600, so curX becomes -140.
         */
        private void calcCurXBaseOnOuter(GRect inner, GRect outer, float halfVideoWidth, float newCurX) {
            if (inner.left < outer.left) {
                curX = (outer.left + halfVideoWidth) * scale;
            } else if (inner.right > outer.right) {
                curX = (outer.right - halfVideoWidth) * scale;
            } else {
                curX = newCurX;
            }
        }

        /**
         * Here the first argument is the surface and the second the video; a gap between the edges
         * moves the video edge onto the surface edge. For example scale 2, surface left -270,
         * video half 540 and newCurX 700 gives curX (-270 + 540) * 2 = 540.
         */
        private void calcCurXBaseOnInner(GRect inner, GRect outer, float halfVideoWidth, float newCurX) {
            if (inner.left < outer.left) {
                curX = (inner.left + halfVideoWidth) * scale;
            } else if (inner.right > outer.right) {
                curX = (inner.right - halfVideoWidth) * scale;
            } else {
                curX = newCurX;
            }
        }

        /**
         * Same rule as calcCurXBaseOnOuter, applied to bottom and top.
         */
        private void calcCurYBaseOnOuter(GRect inner, GRect outer, float halfVideoHeight, float newCurY) {
            if (inner.bottom < outer.bottom) {
                curY = (outer.bottom + halfVideoHeight) * scale;
            } else if (inner.top > outer.top) {
                curY = (outer.top - halfVideoHeight) * scale;
            } else {
                curY = newCurY;
            }
        }

        /**
         * Same rule as calcCurXBaseOnInner, applied to bottom and top, with the surface passed
         * first.
         */
        private void calcCurYBaseOnInner(GRect inner, GRect outer, float halfVideoHeight, float newCurY) {
            if (inner.bottom < outer.bottom) {
                curY = (inner.bottom + halfVideoHeight) * scale;
            } else if (inner.top > outer.top) {
                curY = (inner.top - halfVideoHeight) * scale;
            } else {
                curY = newCurY;
            }
        }
    }

    /**
     * All Renderer callbacks run on the GL thread, while onFrameAvailable can arrive on another
     * thread, so updateSurface is guarded by this object's lock.
     */
    private class VideoRender implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

        private static final int PROJ_FAR = 1;
        private static final int PROJ_NEAR = -1;
        private boolean updateSurface = false;
        private FpsReceiver mFpsReceiver;
        private long mDrawingStartMs;
        private int mFrameCounter = 0;
        /**
         * With this at 0, the first counted frame reports an FPS of 1 at once and starts the
         * one-second windows.
         */
        private long mLastDrawMs = 0;

        public VideoRender(Context context) {
        }

        public void setFpsReceiver(FpsReceiver fpsReceiver) {
            mFpsReceiver = fpsReceiver;
        }

        /**
         * Reads the frame just drawn, at the size from the last onSurfaceChanged, into
         * SaveImage.mBt as RGBA bytes; a 1080x1920 surface needs 2,073,600 ints, about 8 MB per
         * array, so OutOfMemoryError is caught.
         */
        private void savePixels() {
            try {
                if (mContext == null) {
                    return;
                }
                SaveImage.mBt = new int[SaveImage.mWidth * SaveImage.mHeight];
                SaveImage.mBt2 = new int[SaveImage.mWidth * SaveImage.mHeight];
                IntBuffer ib = IntBuffer.wrap(SaveImage.mBt);
                ib.position(0);

                GLES20.glReadPixels(0, 0, SaveImage.mWidth, SaveImage.mHeight,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
                GLES20.glDeleteBuffers(1, SaveImage.mBt, 0);
                GLES20.glDeleteBuffers(1, SaveImage.mBt2, 0);

                SaveImage.setPix(mContext);

                ib.clear();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            try {
                if (!isViewDestroyed) {
                    synchronized (this) {
                        // Latching under the lock means a frame that arrives during the update is
                        // not lost when the flag is cleared.
                        if (mSurfaceTexture != null && updateSurface) {
                            mSurfaceTexture.updateTexImage();
                            mSurfaceTexture.getTransformMatrix(MatrixState.getSTMatrix());
                            updateSurface = false;
                        }
                    }
                    printFps();

                    // Draw background color
                    GLES20.glClearColor(mBgRed, mBgGreen, mBgBlue, mBgAlpha);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    switch (mMode) {
                        case MODE_SINGLE:
                            MatrixState.pushMatrix();
                            // The scale is applied first, so the centre is divided by it to land
                            // at curX, curY in surface pixels.
                            MatrixState.scaleXY(mCalculator.scale);
                            MatrixState.translate(mCalculator.curX / mCalculator.scale, mCalculator.curY / mCalculator.scale, 0F);
                            if (mVRect != null)
                                mVRect.drawSelf(mTextureId);
                            MatrixState.popMatrix();
                            break;
                        case MODE_TVWALL:
                            // Loops run from -(n-1)/2 to (n-1)/2 in steps of one, so every n gives
                            // n tiles per axis centred on the origin. Example: n = 2 gives -0.5, 0.5.
                            for (float row = -(mTvWallColumns - 1) / 2f; row <= (mTvWallColumns - 1) / 2f; row++) {
                                // Rows and columns are always equal from enableTvWallMode, so
                                // swapping the two counts between the loops changes nothing.
                                for (float col = -(mTvWallRows - 1) / 2f; col <= (mTvWallRows - 1) / 2f; col++) {
                                    MatrixState.pushMatrix();
                                    MatrixState.scaleXY(mCalculator.scale);
                                    // Each tile is offset by whole video sizes in unscaled units,
                                    // so neighbours touch edge to edge after scaling.
                                    MatrixState.translate(mCalculator.curX / mCalculator.scale + col * mCalculator.getVideoWidth(),
                                            mCalculator.curY / mCalculator.scale + row * mCalculator.getVideoHeight(), 0F);
                                    if (mVRect != null)
                                        mVRect.drawSelf(mTextureId);
                                    MatrixState.popMatrix();
                                }
                            }
                            break;
                    }

                    // The flag is checked after drawing in the same frame, so the capture holds
                    // the current picture, and it is cleared so only one capture is taken.
                    if (SaveImage.isScreenshot) {
                        savePixels();
                        SaveImage.isScreenshot = false;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            LogProcess.d(TAG, "onSurfaceChanged: " + width + "x" + height);
            SaveImage.mWidth = width;
            SaveImage.mHeight = height;
            GLES20.glViewport(0, 0, width, height);
            // Integer division truncates toward zero, so a width of 1081 gives -540 to 540.
            final GRect surfaceBoundary = new GRect(-width / 2, width / 2, -height / 2, height / 2);
            mCalculator.setSurfaceBoundary(surfaceBoundary);

            // calculate the video sizes which can fit in the whole screen
            final float videoWidth = DataProcess.screenWidth;
            final float videoHeight = DataProcess.screenHeight;
            final float videoRatio = videoWidth / videoHeight;

            float newVideoWidth;
            float newVideoHeight;
            // Fits the screen aspect ratio inside the view without enlarging; for example
            // 1920x1080 on a 1080-wide view gives 1080 by 607.5.
            if (videoRatio >= 1f) {
                newVideoWidth = Math.min(videoWidth, width);
                newVideoHeight = newVideoWidth / videoRatio;
            } else {
                // Portrait ratios are bounded by height, and the width follows from the ratio.
                newVideoHeight = Math.min(videoHeight, height);
                newVideoWidth = newVideoHeight * videoRatio;
            }

            GRect videoRect = new GRect(
                    -newVideoWidth / 2f
                    , newVideoWidth / 2f
                    , -newVideoHeight / 2f
                    , newVideoHeight / 2f
            );
            mCalculator.setVideoSize(newVideoWidth,newVideoHeight);
            // GLSurfaceView calls onSurfaceCreated before this, and that is where mVRect is built.
            mVRect.setVertexData(videoRect);
            MatrixState.setProjectOrtho(surfaceBoundary, PROJ_NEAR, PROJ_FAR);
            MatrixState.setCamera(0, 0, 0, 0, 0, PROJ_NEAR, 0.0f, 1.0f, 0.0f);

            LogProcess.d(TAG, "onSurfaceChanged: curXY("+ mCalculator.curX +", "+ mCalculator.curY +") scale: "+mCalculator.scale);

            if (mMode == MODE_SINGLE) {
                // A resize can leave the old centre outside the new surface, so single mode refits
                // it at once.
                mCalculator.fitInBoundary(mCalculator.curX, mCalculator.curY);
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        	
        	// A new EGL context invalidates old texture names, so the texture, SurfaceTexture and
        	// Surface below are rebuilt on every surface creation.
        	release();

            LogProcess.d(TAG, "onSurfaceCreated -- Thread name: " + Thread.currentThread().getName());
            
            if (mContext == null) {
                return;
            }

            // setKeepScreenOn is a view call, so it is posted to the UI thread instead of running
            // on the GL thread.
            post(new Runnable() {
                @Override
                public void run() {
                    setKeepScreenOn(true);
                }
            });
            
            MatrixState.setInitStack(mContext, DataProcess.cameraId);
           

            mVRect = new Rect();

            mTextureId = initTexture();
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
            }
            if (mPlayerSurface != null) {
                mPlayerSurface.release();
            }
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            mSurfaceTexture.setOnFrameAvailableListener(this);
            mPlayerSurface = new Surface(mSurfaceTexture);

            // The listener runs on the GL thread, once the new Surface is ready for the player.
            if (mSurfaceReadyListener != null) {
                mSurfaceReadyListener.onPlayerSurfaceReady();
            }

            synchronized (this) {
                // Clears any frame flag raised before this point, so the next draw waits for a
                // frame on the new texture.
                updateSurface = false;
            }
        }

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surface) {
            updateSurface = true;
        }

        /**
         * SurfaceTexture output must be sampled from the external OES target; minification uses
         * nearest and magnification linear filtering.
         */
        private int initTexture() {
            int[] mTexture = new int[1];
            GLES20.glGenTextures(1, mTexture, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture[0]);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            return mTexture[0];
        }

        /**
         * Counts frames and reports the count once at least 1000 ms have passed since the last
         * report, then restarts the count; nothing is counted without a receiver.
         */
        private void printFps() {
            if (mFpsReceiver != null) {
                mDrawingStartMs = System.currentTimeMillis();
                mFrameCounter++;
                if (mDrawingStartMs - mLastDrawMs >= 1000) {
                    mFpsReceiver.onFpsUpdate(mFrameCounter);
                    mLastDrawMs = mDrawingStartMs;
                    mFrameCounter = 0;
                }
            }
        }

        /**
         * True once the first FPS report has been made, which requires a receiver.
         */
        public boolean isStarted() {
            return mLastDrawMs > 0;
        }
    }

    private void release() {
    }
}
