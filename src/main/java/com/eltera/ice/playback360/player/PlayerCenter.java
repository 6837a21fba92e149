/*
 * Abstract base for player back ends. It is a Handler bound to a given Looper, so a subclass can
 * queue its commands as Messages and run them on that looper's thread. It declares the control,
 * query, surface, UI and recording operations that every back end must supply.
 */
package com.eltera.ice.playback360.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.eltera.ice.playback.ui.PlaybackUi;
import com.eltera.ice.playback.util.ToastHandler;
import com.eltera.ice.playback360.surface.InfoView;

public abstract class PlayerCenter extends Handler {
    public PlayerCenter(Context context, Looper looper, ToastHandler mToastHandler) {
        // Only the looper is used here; the context and toast handler are left for subclasses to
        // keep.
        super(looper);
    }

    public abstract void setOnAllMediaListener();
    public abstract void setSurface();
    public abstract void setUI(PlaybackUi uiLayer, InfoView infoView);
    public abstract void release();
    public abstract void prepare();
    public abstract void stop();
    public abstract void play();
    public abstract String getRecordMoviePath();
    public abstract void setSource(Uri uri);
    public abstract boolean isPlaying();
    public abstract int getCurrentPosition();
    public abstract void screenshot();
    public abstract void startRecording();
    public abstract void stopRecording();
    public abstract void getVideoInfo();
}
