/*
 * Drives an IjkMediaPlayer behind the PlayerCenter interface by turning each command into a
 * Message on this handler's looper. handleMessage then applies the commands to the player in the
 * order they were posted, so setSource, prepare, play, seekTo, pause, stop and release return at
 * once. Player callbacks are forwarded to the shared PlaybackUi and InfoView and to the
 * DataProcess size fields. For those callbacks to arrive, setOnAllMediaListener must be called and
 * setUI must have supplied a layout. Queries such as getDuration, getCurrentPosition and isPlaying
 * read the player directly on the calling thread.
 */
package com.eltera.ice.playback360.player;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import com.eltera.ice.playback.ui.PlaybackUi;
import com.eltera.ice.playback.util.ToastHandler;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.playback360.surface.InfoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkplayerHandler extends PlayerCenter implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnVideoSizeChangedListener {
    private static final String TAG = "360Player-IjkplayerHandler";
    /**
     * Command codes posted by the matching public methods: SET_SOURCE carries the Uri in obj and
     * SEEK carries milliseconds in arg1.
     */
    private static final int MSG_PLAYER_SET_SOURCE = 0;
    private static final int MSG_PLAYER_PREPARE = 1;
    private static final int MSG_PLAYER_PLAY = 2;
    private static final int MSG_PLAYER_SEEK = 3;
    private static final int MSG_PLAYER_PAUSE = 4;
    private static final int MSG_PLAYER_STOP = 5;
    private static final int MSG_PLAYER_RELEASE = 6;

    /**
     * Each handler has its own player, so a release still queued on an earlier handler releases
     * only that handler's player. The UI is static and shared by every instance.
     */
    private IMediaPlayer mPlayer;
    private static PlaybackUi mPlaybackLayout;
    private static InfoView mInfoView;
    /**
     * Receives MEDIA_ERROR from onError; it is the same instance that was passed to the
     * constructor.
     */
    private ToastHandler mToastHandler;

    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int i) {
        // The layout is dereferenced without a null check here and in the other callbacks, so
        // setUI must have been called before the player starts reporting.
        mPlaybackLayout.notifyMediaPlayerBufferingUpdate();
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        mPlaybackLayout.notifyMediaPlayerCompletion();
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        LogProcess.d(TAG, "Error(" + what + ", " + extra + ")");
        mPlaybackLayout.notifyMediaPlayerError();
        // MEDIA_ERROR is the same message RogerPlayerHandler sends for connection and codec
        // failures.
        mToastHandler.sendEmptyMessage(ToastHandler.MPlayerMsg.MEDIA_ERROR);
        VideoPlayback.closePlayer("IjkplayerHandler:onError");
        // Returning false reports the error as unhandled, which under the MediaPlayer callback
        // contract makes the player also call onCompletion.
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        LogProcess.d(TAG, "onPrepared()");
        mPlaybackLayout.notifyMediaPlayerPrepared();
        // Unlike the layout, the info view is optional, so the size update is skipped when setUI
        // passed null.
        if (mInfoView != null) {
            // Uses this handler's player rather than the callback argument; they are the same.
            mInfoView.setSize(getPlayer().getVideoWidth(), getPlayer().getVideoHeight());
        }
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
        LogProcess.d(TAG, "onVideoSizeChanged() - Actual Viedo width x height: " + width + " x " + height);
        // The sample-aspect values are ignored; only the pixel size is published for other code to
        // read from DataProcess.
        DataProcess.video_Width = width;
        DataProcess.video_Height = height;
    }

    @Override
    public void handleMessage(Message msg) {
        LogProcess.d(TAG, getMessageName(msg));

        // Runs on the looper thread, one command at a time, in the order the public methods posted
        // them.
        if (mPlayer != null) {
            switch (msg.what) {
                case MSG_PLAYER_SET_SOURCE:
                    try {
                        // The Uri from setSource is passed as its string form. Exceptions are
                        // printed and not rethrown, so setSource's caller never learns that this
                        // step failed.
                        mPlayer.setDataSource(msg.obj.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_PLAYER_PREPARE:
                    try {
                        // Returns immediately; readiness is reported later through onPrepared.
                        mPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_PLAYER_PLAY:
                    mPlayer.start();
                    break;
                case MSG_PLAYER_SEEK:
                    mPlayer.seekTo(msg.arg1);
                    break;
                case MSG_PLAYER_PAUSE:
                    mPlayer.pause();
                    break;
                case MSG_PLAYER_STOP:
                    mPlayer.stop();
                    break;
                case MSG_PLAYER_RELEASE:
                    // Reset comes before release, and after release this player instance cannot be
                    // used again.
                    mPlayer.reset();
                    mPlayer.release();
                    break;
            }
        }
    }

    @Override
    public String getMessageName(Message message) {
        LogProcess.d(TAG, "getMessageName()");
        String result;
        switch (message.what) {
            case MSG_PLAYER_PREPARE: {
                result = ">>>>>>>>>> PREPARE";
                break;
            }
            case MSG_PLAYER_PLAY: {
                result = ">>>>>>>>>> PLAY";
                break;
            }
            case MSG_PLAYER_SEEK: {
                result = ">>>>>>>>>> SEEK TO " + message.arg1;
                break;
            }
            case MSG_PLAYER_PAUSE: {
                result = ">>>>>>>>>> PAUSE";
                break;
            }
            case MSG_PLAYER_STOP: {
                result = ">>>>>>>>>> STOP";
                break;
            }
            case MSG_PLAYER_RELEASE: {
                result = ">>>>>>>>>> RELEASE";
                break;
            }
            default: {
                result = super.getMessageName(message);
            }
        }
        return result;
    }

    /**
     * These private setters register this handler for one player event each; they are reached only
     * through setOnAllMediaListener.
     */
    private void setOnPreparedListener() {
        mPlayer.setOnPreparedListener(this);
    }

    private void setOnErrorListener() {
        mPlayer.setOnErrorListener(this);
    }

    private void setOnCompletionListener() {
        mPlayer.setOnCompletionListener(this);
    }

    private void setOnBufferingUpdateListener() {
        mPlayer.setOnBufferingUpdateListener(this);
    }

    private void setOnVideoSizeChangedListener() {
        mPlayer.setOnVideoSizeChangedListener(this);
    }

    public IjkplayerHandler(Context context, Looper looper, ToastHandler toastHandler) {
        super(context, looper, toastHandler);
        LogProcess.d(TAG, "new IjkMediaPlayer");
        // Each handler creates its own player at construction, so the player exists before any
        // message can be handled.
        mPlayer = new IjkMediaPlayer();
        mPlayer.setScreenOnWhilePlaying(true);
        mToastHandler = toastHandler;
    }

    @Override
    public void setOnAllMediaListener() {
        setOnPreparedListener();
        setOnErrorListener();
        setOnCompletionListener();
        setOnBufferingUpdateListener();
        setOnVideoSizeChangedListener();
    }

    @Override
    public void setSurface() {
        // Uses whatever surface DataProcess.mSurface holds at call time; this runs directly on the
        // caller's thread rather than through the queue.
        mPlayer.setSurface(DataProcess.mSurface);
    }

    @Override
    public void setUI(PlaybackUi uiLayer, InfoView infoView) {
        // These fields are static, so calling setUI on any instance replaces the UI targets for
        // every instance.
        mPlaybackLayout = uiLayer;
        mInfoView = infoView;
    }

    public IMediaPlayer getPlayer() {
        return mPlayer;
    }

    @Override
    public void setSource(Uri uri) {
        sendMessage(obtainMessage(MSG_PLAYER_SET_SOURCE, uri));
    }

    @Override
    public void prepare() {
        sendEmptyMessage(MSG_PLAYER_PREPARE);
    }

    @Override
    public void play() {
        sendEmptyMessage(MSG_PLAYER_PLAY);
    }

    public void seekTo(int msec) {
        // Milliseconds go in arg1; arg2 is unused and set to 0.
        sendMessage(obtainMessage(MSG_PLAYER_SEEK, msec, 0));
    }

    public void pause() {
        sendEmptyMessage(MSG_PLAYER_PAUSE);
    }

    @Override
    public void stop() {
        sendEmptyMessage(MSG_PLAYER_STOP);
    }

    @Override
    public void release() {
        sendEmptyMessage(MSG_PLAYER_RELEASE);
    }

    public int getDuration() {
        // The player reports a long, which the cast truncates to int; values above
        // Integer.MAX_VALUE milliseconds, about 24.8 days, would wrap.
        return (int) mPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return (int) mPlayer.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    /**
     * This back end has no video-info, screenshot or recording support: these overrides do
     * nothing, and getRecordMoviePath returns null.
     */
    @Override
    public void getVideoInfo() {
    }

    @Override
    public void screenshot() {
    }

    @Override
    public void startRecording() {
    }

    @Override
    public void stopRecording() {
    }

    @Override
    public String getRecordMoviePath() {
        return null;
    }
}
