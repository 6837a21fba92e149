/*
 * Defines the contract shared by the app's OpenGL ES 2.0 surface views: exposing a Surface to
 * render into, zoom scale with bounds and reset, view resets, and wiring listeners for frame rate,
 * touch and surface readiness.
 */
package com.eltera.ice.playback360.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;

import com.eltera.ice.playback360.event.OnSurfaceReadyListener;
import com.eltera.ice.playback360.event.OnTouchCallback;

public abstract class BaseGLSurfaceView extends GLSurfaceView {
    public boolean isViewDestroyed = false;

    public BaseGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set in the constructor, before any renderer is attached, so every subclass gets an
        // OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);
    }

    public abstract Surface getOpenGLSurface();

    public abstract float getScaleFactor();

    public abstract void setListener(final FpsReceiver fpsUpdater, final OnTouchCallback callback, final OnSurfaceReadyListener listener);

    public abstract void setScaleBoundary(final float zoomInScale, final float zoomOutScale);

    public abstract void resetScale();

    public abstract void resetView180();

    public abstract void resetView();
}
