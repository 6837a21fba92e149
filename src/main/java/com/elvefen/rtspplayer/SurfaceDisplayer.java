/*
 * Shows RGB_565 frames on a Surface from a dedicated HandlerThread. display and updateResolution
 * only post messages. The handler thread then either copies pixels into a single reusable bitmap
 * and draws it scaled to the whole canvas, or replaces that bitmap at a new size. Both kinds of
 * message run on that one thread in posting order, so the bitmap is never resized during a draw.
 * stop ends the thread.
 */
package com.elvefen.rtspplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import java.nio.ByteBuffer;

class SurfaceDisplayer {

    private static final String LOG_TAG = "RtspPlayer-SurfaceDisplayer";

    private static final int MESSAGE_DISPLAY = 0x00;
    private static final int MESSAGE_UPDATE_RESOLUTION = 0x01;

    private Surface mSurface;
    private Bitmap mBitmap;

    private HandlerThread mThread;
    private Handler mHandler;

    public SurfaceDisplayer(int width, int height, Surface surface) {

        mSurface = surface;

        mBitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.RGB_565);

        mThread = new HandlerThread("SurfaceDisplayer");
        mThread.start();

        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_DISPLAY:
                        ByteBuffer pixel = (ByteBuffer)msg.obj;
                        _display(pixel);
                        break;
                    case MESSAGE_UPDATE_RESOLUTION:
                        _updateResolution(msg.arg1, msg.arg2);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * At most one frame waits in the queue: if one is still pending, the new buffer is dropped and
     * false is returned. The buffer is queued by reference, so its contents must stay valid until
     * drawn.
     */
    public boolean display(ByteBuffer imagePixel) {
        boolean sent = false;
        if (!mHandler.hasMessages(MESSAGE_DISPLAY)) {
            Message message = Message.obtain();
            message.what = MESSAGE_DISPLAY;
            message.obj = imagePixel;
            mHandler.sendMessage(message);
            sent = true;
        }
        return sent;
    }

    /**
     * Runs after any frame already queued, so that frame is still copied into the old-size bitmap.
     */
    public void updateResolution(int width, int height) {
        Message message = Message.obtain();
        message.what = MESSAGE_UPDATE_RESOLUTION;
        message.arg1 = width;
        message.arg2 = height;
        mHandler.sendMessage(message);
    }

    /**
     * quit discards messages still queued, and frames posted afterwards are not drawn.
     */
    public void stop() {
        mThread.quit();
    }

    @SuppressWarnings("deprecation")
    private void _display(ByteBuffer imagePixel) {
        try {
            // The buffer must hold enough bytes for the current bitmap size. Otherwise the copy
            // throws and the frame is skipped.
            mBitmap.copyPixelsFromBuffer(imagePixel);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Incorrect bitmap size!");
            return;
        }

        Canvas canvas = null;
        try {
            canvas = mSurface.lockCanvas(null);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (Surface.OutOfResourcesException e1) {
            e1.printStackTrace();
        }

        if (canvas != null) {
            // Canvas width, height may be different than bitmap width, height
            RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            // A null source rectangle draws the whole bitmap, stretched to fill the canvas without
            // keeping its aspect ratio.
            canvas.drawBitmap(mBitmap, null, rect, null);

            try {
                mSurface.unlockCanvasAndPost(canvas);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        System.gc();
    }

    private void _updateResolution(int width, int height) {
        // The old bitmap is recycled on the handler thread, where every draw also runs, so no draw
        // can be using it.
        mBitmap.recycle();
        mBitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.RGB_565);
    }
}
