/*
 * Extends TextureView to handle its own touches, pinch-zooming the video between 1x and 8x and
 * panning it while zoomed. A tap without movement is reported to OnSingleClickListener. The mode
 * field tracks the current gesture. Every change rebuilds one transform matrix from mScale and the
 * two offsets. The offsets are clamped so that the scaled content always covers the view.
 */
package com.elvefen.gmplayer.addons;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.elvefen.huzza.utility.Log;

public class ScalableVideoView extends TextureView implements View.OnTouchListener {

    // Current zoom scale
    private float mScale = 1.0f;
    private static final int DIST_ZOOM = 10;
    private static final int DIST_PAN = 5;
    /**
     * Mode definitions
     */
    private static final int NONE = 3; // Initial mode
    private static final int CLICK = 0; // Click detected
    private static final int DRAG = 1; // Drag mode
    private static final int ZOOM = 2; // Pinch zoom mode

    /**
     * Zoom max scale default
     */
    private static final float ZOOM_MAX_SCALE = 8.0f;

    /**
     * The gesture state: DOWN sets CLICK, moving at least DIST_PAN promotes it to DRAG, a second
     * finger at least DIST_ZOOM away sets ZOOM, and lifting a finger resets it to NONE.
     */
    private int mode = NONE;
    /**
     * Start point for pan
     */
    private Point mPanStartPoint = new Point();

    /**
     * Mid point for zoom
     */
    private Point mZoomMidPoint = new Point();

    /**
     * The pinch midpoint as a fraction of the scaled content's width and height. doZoom keeps this
     * fraction under the fingers as the scale changes.
     */
    private PointF mZoomMidPointRate = new PointF();
    /**
     * Start distance for zoom
     */
    private int mZoomStartDist = 1;
    /**
     * Start scale for zoom
     */
    private float mZoomStartScale = 1.0f;

    /**
     * The offsets are how far the scaled content is shifted left and up, in view pixels, kept
     * between 0 and (mScale - 1) times the view size. The pan-start copies are taken on
     * ACTION_DOWN.
     */
    private int mPanStartXOffset = 0;
    private int mPanStartYOffset = 0;
    private int mXOffset = 0;
    private int mYOffset = 0;
    private static final String TAG = "ScalableVideoView";

    private OnSingleClickListener mListner;

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public interface OnSingleClickListener {
        void onSingleClick();
    }

    public void setOnSingleClickListener(OnSingleClickListener listner) {
        mListner = listner;
    }

    /**
     * Returns to 1x with no offset and applies it at once.
     */
    public void resetScale() {
        mZoomStartScale = 1.0f;
        mScale = 1.0f;
        mPanStartXOffset = 0;
        mPanStartYOffset = 0;
        mXOffset = 0;
        mYOffset = 0;
        transform();
    }

    private void transform() {
        Matrix matrix = new Matrix();
        // A row-major 3x3 affine matrix: scale by mScale, then translate left and up by the
        // offsets.
        float[] mTransformArray = new float[] { mScale, 0.f, -mXOffset, 0.f, mScale, -mYOffset, 0.f, 0.f, 1.f };
        matrix.setValues(mTransformArray);
        setTransform(matrix);
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Perform tasks based on mode
        switch (event.getActionMasked()) {
            // Records the raw start point and the current offsets, and treats the touch as a click
            // until it moves.
            case MotionEvent.ACTION_DOWN:
                initPanInfo(v, event);
                mode = CLICK;
                break;
            case MotionEvent.ACTION_UP:
                if (mode == CLICK) {
                    Log.i(TAG, "mode = onTouchDetect");
                    if (mListner != null) {
                        mListner.onSingleClick();
                    }
                }
                mode = NONE;
                break;
            // Ends a zoom. The remaining finger does not pan until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Two fingers closer than DIST_ZOOM pixels are ignored and cancel any click or
                // drag.
                mZoomStartDist = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                if (mZoomStartDist < DIST_ZOOM) {
                    mode = NONE;
                    break;
                }
                mode = ZOOM;
                initZoomInfo(v, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == CLICK) {
                    // Have we dragged far enough?
                    if (distance(mPanStartPoint.x, mPanStartPoint.y, event.getRawX(), event.getRawY()) < DIST_PAN)
                        break;
                    mode = DRAG;
                }
                if (mode == DRAG) {
                    doPan((int) event.getRawX() - mPanStartPoint.x, (int) event.getRawY() - mPanStartPoint.y);
                } else if (mode == ZOOM) {
                    int curDist = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    if (curDist < DIST_ZOOM)
                        break;
                    // The scale is relative to the gesture start. For example, a start distance of
                    // 200 and a current distance of 300 give 1.5 times mZoomStartScale.
                    float scale = (float) curDist / mZoomStartDist;
                    doZoom(scale);
                }
                break;
        }
        // Every event is consumed, so the view keeps getting the whole gesture.
        return true;
    }

    private int distance(float x0, float y0, float x1, float y1) {
        float x = x0 - x1;
        float y = y0 - y1;
        return (int) Math.sqrt(x * x + y * y);
    }

    private void initZoomInfo(View view, MotionEvent event) {
        mZoomMidPoint.set((int) ((event.getX(0) + event.getX(1)) / 2), (int) ((event.getY(0) + event.getY(1)) / 2));
        // For example, with width 1000, scale 1, offset 0 and midpoint x 500, the rate is 0.5. At
        // scale 2, doZoom then sets the offset to 0.5 × 2 × 1000 − 500 = 500, which keeps the
        // midpoint fixed.
        mZoomMidPointRate.set((mZoomMidPoint.x + mXOffset) / (getWidth() * mScale), (mZoomMidPoint.y + mYOffset) / (getHeight() * mScale));
        mZoomStartScale = mScale;
    }

    private void initPanInfo(View view, MotionEvent event) {
        mPanStartPoint.set((int) event.getRawX(), (int) event.getRawY());
        mPanStartXOffset = mXOffset;
        mPanStartYOffset = mYOffset;
    }

    private void doZoom(float scale) {
        mScale = mZoomStartScale * scale;

        // The scale is clamped to 1..ZOOM_MAX_SCALE.
        if (mScale < 1) {
            mScale = 1;
        } else if (mScale > ZOOM_MAX_SCALE) {
            mScale = ZOOM_MAX_SCALE;
        }

        mXOffset = (int) ((mZoomMidPointRate.x * mScale * getWidth()) - mZoomMidPoint.x);
        mYOffset = (int) ((mZoomMidPointRate.y * mScale * getHeight()) - mZoomMidPoint.y);

        // The clamp keeps the view inside the scaled content. At scale 1 both limits are 0, so no
        // offset is possible.
        if (mXOffset < 0) {
            mXOffset = 0;
        } else if (mXOffset > ((mScale - 1) * getWidth())) {
            mXOffset = (int) ((mScale - 1) * getWidth());
        }
        if (mYOffset < 0) {
            mYOffset = 0;
        } else if (mYOffset > ((mScale - 1) * getHeight())) {
            mYOffset = (int) ((mScale - 1) * getHeight());
        }

        transform();
    }

    private void doPan(int xOffset, int yOffset) {

        // The offset is measured from the gesture start. For example, a start offset of 300 and a
        // finger moved 100 px right give 200, which moves the content right under the finger.
        mXOffset = mPanStartXOffset - xOffset;
        mYOffset = mPanStartYOffset - yOffset;

        if (mXOffset < 0) {
            mXOffset = 0;
        } else if (mXOffset > ((mScale - 1) * getWidth())) {
            mXOffset = (int) ((mScale - 1) * getWidth());
        }
        if (mYOffset < 0) {
            mYOffset = 0;
        } else if (mYOffset > ((mScale - 1) * getHeight())) {
            mYOffset = (int) ((mScale - 1) * getHeight());
        }

        transform();
    }
}
