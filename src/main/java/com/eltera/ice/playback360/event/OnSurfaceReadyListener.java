/*
 * Declares one no-argument callback, onPlayerSurfaceReady, for implementers to receive.
 */
package com.eltera.ice.playback360.event;

public interface OnSurfaceReadyListener {
    public void onPlayerSurfaceReady();
}
