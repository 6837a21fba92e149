package com.eltera.ice.settings.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of setting items that is measured to the full height of all its rows, so it does not
 * scroll by itself and every item has a child view (Settings walks getChildAt over all items).
 */
public class SettingsGridView extends GridView {

	public SettingsGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest AT_MOST height lets the grid take the height of all its rows.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// Integer.MAX_VALUE >> 2 still fits the 30 size bits of a MeasureSpec; anything larger
		// would spill into the two mode bits.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
