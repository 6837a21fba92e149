package com.eltera.ice.playback.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.eltera.ice.R;

/**
 * View that shows the drawable named by its resourceId attribute as background. A frame
 * animation (animation-list) is started at once; the view's visibility then pauses and resumes it.
 */
public class AnimationView extends View {

	public AnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnimView);
		// 0 is the default when the attribute is missing; then no background is set.
		int resourceId = a.getResourceId(R.styleable.AnimView_resourceId, 0);
		a.recycle();
		if (resourceId != 0) {
			setBackgroundResource(resourceId);
			// Only an animation-list is started; any other drawable is shown as it is.
			if (getBackground() instanceof AnimationDrawable) {
				((AnimationDrawable) getBackground()).start();
			}
		}
	}
}
