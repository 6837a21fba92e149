package com.eltera.ice;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays a GLSurfaceView's GL thread and window, which Robolectric has not: the window creates the
 * surface, then the renderer gets onSurfaceCreated, onSurfaceChanged and an onDrawFrame about 25
 * times a second, on a thread of its own; at the end the window destroys the surface. GLES calls
 * themselves do nothing here.
 */
final class GlThread extends Thread {
    private final GLSurfaceView view;
    private final GLSurfaceView.Renderer renderer;
    private final int width;
    private final int height;
    /**
     * Set to false by destroy() on the caller's thread; volatile so the drawing loop sees the
     * change without a lock.
     */
    private volatile boolean drawing = true;

    private GlThread(GLSurfaceView view, int width, int height) {
        super("GLThread stand-in");
        this.view = view;
        // The renderer the view was given, read from the view's private field.
        this.renderer = ReflectionHelpers.getField(view, "mRenderer");
        this.width = width;
        this.height = height;
    }

    /**
     * The window creates the surface (telling the holder's callbacks, the view's own GL thread
     * aside), then the renderer draws until {@link #destroy()}; returns once the surface exists.
     */
    static GlThread start(GLSurfaceView view, int width, int height) {
        for (SurfaceHolder.Callback callback : callbacks(view)) {
            // The view's own callback is skipped: it would hand the surface to the view's real GL
            // thread instead of this one.
            if (callback != view) {
                callback.surfaceCreated(view.getHolder());
                callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, width, height);
            }
        }
        GlThread thread = new GlThread(view, width, height);
        // The lock is taken before start(), so run() cannot reach notifyAll() until wait() has
        // released it, and the wake-up is never missed.
        synchronized (thread) {
            thread.start();
            try {
                thread.wait();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return thread;
    }

    @Override
    public void run() {
        // There is no GL10 or EGLConfig here, so a renderer that reads these arguments gets null.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        synchronized (this) {
            notifyAll();
        }
        while (drawing) {
            renderer.onDrawFrame(null);
            try {
                // 40 ms per frame is the "about 25 times a second": 1000 / 40 = 25.
                sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Stops drawing, then the window destroys the surface, telling the holder's callbacks. */
    void destroy() throws InterruptedException {
        drawing = false;
        // Waits out the last frame, so no onDrawFrame runs after the callbacks learn the surface
        // is gone.
        join();
        for (SurfaceHolder.Callback callback : callbacks(view)) {
            callback.surfaceDestroyed(view.getHolder());
        }
    }

    private static List<SurfaceHolder.Callback> callbacks(GLSurfaceView view) {
        // A copy, so a callback that removes itself while being told does not disturb the loop
        // over the holder's list.
        return new ArrayList<>(((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().getCallbacks());
    }
}
