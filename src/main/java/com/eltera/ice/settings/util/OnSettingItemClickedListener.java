/*
 * Callback contract reporting a clicked setting row, its position and toggle state.
 */
package com.eltera.ice.settings.util;

import android.view.View;

public interface OnSettingItemClickedListener
{
	public void OnSettingItemClicked(View view, int position, boolean isToggleOn);
}
