/*
 * Callback that receives a frames-per-second value as an integer.
 */
package com.eltera.ice.playback360.view;

public interface FpsReceiver {
    void onFpsUpdate(final int fps);
}
