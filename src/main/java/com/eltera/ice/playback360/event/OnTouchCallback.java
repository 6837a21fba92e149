/*
 * Declares one callback that receives a touch MotionEvent together with a vertical velocity.
 */
package com.eltera.ice.playback360.event;

import android.view.MotionEvent;

public interface OnTouchCallback {
    public void onTouch(MotionEvent ev, float velocityY);
}
