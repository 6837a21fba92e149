/*
 * Builds a full-size overlay from the playback_hintview layout and makes its background partly
 * transparent. A caller can then add the overlay to a RelativeLayout parent, where it fills the
 * parent and is centred.
 */
package com.eltera.ice.playback.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.eltera.ice.R;

public class HintSwipeView extends RelativeLayout {
	/**
	 * Alpha for the hint background on the 0–255 drawable scale, so 200 leaves it about 78%
	 * opaque.
	 */
	private final static int Opacity = 200;	
	private RelativeLayout.LayoutParams params;
	
	public HintSwipeView(Context context) {
		super(context);
		initLayout(context);
	}
	
	public void attachTo(RelativeLayout parent) {
		// A null parent is ignored, so the view stays detached.
		if (null != parent) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			parent.addView(this, params);
		}
	}
	
	private void initLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		View mHintView = inflater.inflate(R.layout.playback_hintview, null);	
		// The inflated root must have a background, or getBackground() returns null and this line
		// throws.
		mHintView.getBackground().setAlpha(Opacity);		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);		
		addView(mHintView, params);
	}
}
