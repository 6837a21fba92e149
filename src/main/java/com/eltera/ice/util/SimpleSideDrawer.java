package com.eltera.ice.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Left side drawer for an activity. setLeftBehindContentView moves the activity's content into a
 * sliding layer and puts the drawer layout behind it, inside the window's content frame, so the
 * activity finds the drawer's views with findViewById. Opening slides the content right by the
 * drawer's width.
 */
public class SimpleSideDrawer {
	private static final long ANIMATION_DURATION = 250;

	private Activity mActivity;
	private FrameLayout mAboveView;
	private View mBehindView;
	private boolean isClosed = true;

	public SimpleSideDrawer(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Call after setContentView. The drawer takes the width its layout asks for.
	 */
	public View setLeftBehindContentView(int layoutId) {
		ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);

		mAboveView = new FrameLayout(mActivity);
		// Always take index 0, since each removal shifts the rest down and the children keep their
		// order. A view has only one parent, so it is removed before it is added to mAboveView.
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			mAboveView.addView(child);
		}

		// Inflating against content without attaching gives the root FrameLayout params built from
		// the layout's own width and height.
		mBehindView = LayoutInflater.from(mActivity).inflate(layoutId, content, false);
		// INVISIBLE rather than GONE keeps the drawer laid out, so getWidth gives its real width
		// when opening.
		mBehindView.setVisibility(View.INVISIBLE);
		// Children draw in order, so the drawer added first stays beneath the content layer added
		// after it.
		content.addView(mBehindView);
		content.addView(mAboveView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return mBehindView;
	}

	public void toggleLeftDrawer() {
		if (isClosed) {
			openLeftSide();
		} else {
			closeLeftSide();
		}
	}

	private void openLeftSide() {
		isClosed = false;
		mBehindView.setVisibility(View.VISIBLE);
		mAboveView.animate().translationX(mBehindView.getWidth()).setDuration(ANIMATION_DURATION);
	}

	public void closeLeftSide() {
		isClosed = true;
		// The drawer is hidden once the content covers it again; a new open cancels this.
		mAboveView.animate().translationX(0).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				mBehindView.setVisibility(View.INVISIBLE);
			}
		});
	}

	public boolean isClosed() {
		return isClosed;
	}
}
