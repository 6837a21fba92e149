/*
 * Displays video in a TextureView that handles its own touches for pinch zoom between 1x and 8x,
 * one-finger panning and single taps. onTouch tracks the gesture in mode and records start
 * positions, and doZoom and doPan then compute mScale, mXOffset and mYOffset. transform turns
 * those values into the content matrix. Each offset is clamped to between 0 and (scale - 1) times
 * the view size, so the scaled content always covers the view, and resetScale restores the
 * unscaled view.
 */
package com.elvefen.rtspplayer.addons;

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
    
 	private static final String TAG = "ScalableVideoView";
 	private static final float ZOOM_MAX_SCALE = 8.0f;
	/**
	 * Both thresholds are in pixels.
	 */
	private static final int DIST_PAN = 5; // Less than dist means a click
	private static final int DIST_ZOOM = 10; // Less than dist means noting to do
	private static final int NONE = 3;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int CLICK = 0;

	private int mode = NONE;
	private Point mPanStartPoint = new Point();
	private Point mZoomMidPoint = new Point();
	/**
	 * Fraction of the scaled content's width and height under the pinch midpoint; it is held fixed
	 * during a pinch so that point stays under the fingers.
	 */
	private PointF mZoomMidPointRate = new PointF();
	private int mZoomStartDist = 1;
	private float mZoomStartScale = 1.0f;
	private float mScale = 1.0f;
	private int mPanStartXOffset = 0;
	private int mPanStartYOffset = 0;
	private int mXOffset = 0;
	private int mYOffset = 0;

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
		this.setOnTouchListener(this);
    }
    
    public void setOnSingleClickListener(OnSingleClickListener listener) {
        mListner = listener;
    }
    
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
		// The matrix maps a content point x to mScale * x - mXOffset, and likewise for y.
		Matrix matrix = new Matrix();
		matrix.setValues(new float[] {
										mScale, 0, -mXOffset,
										0, mScale,	-mYOffset,
										0, 0, 1
									 });
		setTransform(matrix);
		invalidate();
	}
	
    public interface OnSingleClickListener {
        void onSingleClick();
    }
    
    private OnSingleClickListener mListner;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// Distance between the first two pointers; a pinch that starts with them less than 10
			// px apart is ignored.
			mZoomStartDist = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
			if (mZoomStartDist < DIST_ZOOM) {
				mode = NONE;
				break;
			}
			mode = ZOOM;
			initZoomInfo(v, event);
			break;

		case MotionEvent.ACTION_DOWN:
			initPanInfo(v, event);
			// A touch starts as a possible tap and becomes a drag once it has moved at least 5 px.
			mode = CLICK;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == CLICK) {
				// Panning uses raw screen coordinates, while zooming uses coordinates local to the
				// view.
				if (distance(mPanStartPoint.x, mPanStartPoint.y, event.getRawX(), event.getRawY()) < DIST_PAN) {
					break;
				} else {
					mode = DRAG;
				}
			}
			if (mode == DRAG) {
				doPan((int)event.getRawX() - mPanStartPoint.x, (int)event.getRawY() - mPanStartPoint.y);
				break;
			} else if (mode == ZOOM) {
				int dist = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
				if (dist >= DIST_ZOOM) {
					// The new scale is the start scale times how far the fingers have spread; with
					// a start distance of 100 px, a current distance of 250 px and a start scale
					// of 2, the result is 5.
					doZoom((float)dist/mZoomStartDist);
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// A tap fires only if the touch never became a drag or a pinch.
			if (mode == CLICK){			
				Log.i(TAG, "mode = onTouchDetect");
                if (mListner != null)
                    mListner.onSingleClick();
			}
			mode = NONE;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one finger of a pinch ends the gesture, and the remaining finger does not
			// pan until a new touch begins.
			mode = NONE;
			break;
		}
		return true;
	}

	private int distance(float x0, float y0, float x1, float y1) {
		float x = x0 - x1;
		float y = y0 - y1;
		return (int) Math.sqrt(x * x + y * y);
	}

	private void initZoomInfo(View v, MotionEvent event) {
		mZoomMidPoint.set((int)((event.getX(0) + event.getX(1)) / 2),
				   		  (int)((event.getY(0) + event.getY(1)) / 2));
		// With a view width of 1000, a scale of 2, an offset of 300 and a midpoint x of 200, the
		// rate is 500 / 2000 = 0.25.
		mZoomMidPointRate.set((mZoomMidPoint.x + mXOffset) / (getWidth() * mScale),
						      (mZoomMidPoint.y + mYOffset) / (getHeight() * mScale));
		mZoomStartScale = mScale;
	}

	private void initPanInfo(View v, MotionEvent event) {
		mPanStartPoint.set((int)event.getRawX(), (int)event.getRawY());
		mPanStartXOffset = mXOffset;
		mPanStartYOffset = mYOffset;
	}

	private void doZoom(float scale) {
		mScale = mZoomStartScale * scale;
		if (mScale < 1) {
			mScale = 1.0f;
		} else if (mScale > ZOOM_MAX_SCALE) {
			mScale = ZOOM_MAX_SCALE;
		}

		// Continuing the example, at scale 4 the offset is 0.25 * 4 * 1000 - 200 = 800, which is
		// within the maximum of 3000.
		mXOffset = (int)((mZoomMidPointRate.x * mScale * getWidth()) - mZoomMidPoint.x);
		mYOffset = (int)((mZoomMidPointRate.y * mScale * getHeight()) - mZoomMidPoint.y);
		if (mXOffset < 0) {
			mXOffset = 0;
		} else {
			if (mXOffset > (mScale - 1) * getWidth()) {
				mXOffset = (int)((mScale - 1) * getWidth());
			}
		}
		if (mYOffset < 0) {
			mYOffset = 0;
		} else {
			if (mYOffset > (mScale - 1) * getHeight()) {
				mYOffset = (int)((mScale - 1) * getHeight());
			}
		}
		transform();
	}

	private void doPan(int xOffset, int yOffset) {
		// The offset moves opposite to the finger, so dragging right by 50 px reduces the offset
		// by 50; at scale 1 the maximum offset is 0, so panning has no effect.
		mXOffset = mPanStartXOffset - xOffset;
		mYOffset = mPanStartYOffset - yOffset;
		if (mXOffset < 0) {
			mXOffset = 0;
		} else {
			if (mXOffset > (mScale - 1) * getWidth()) {
				mXOffset = (int)((mScale - 1) * getWidth());
			}
		}
		if (mYOffset < 0) {
			mYOffset = 0;
		} else {
			if (mYOffset > (mScale - 1) * getHeight()) {
				mYOffset = (int)((mScale - 1) * getHeight());
			}
		}
		transform();
	}
}
