/*
 * Defines the base for playback overlays: a RelativeLayout that a host attaches to its own layout
 * and then feeds lifecycle, media player, touch and key notifications through the abstract
 * methods. User actions go the other way: subclasses call the protected final helpers at the
 * bottom. Each helper forwards to the one registered PlaybackUiListener if there is one, so
 * subclasses never hold the listener themselves. The listener can be set or replaced at any time,
 * and until it is set every helper does nothing.
 */
package com.eltera.ice.playback.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class PlaybackUi extends RelativeLayout {
	/**
	 * Remembered from attachTo even when the argument is null; in that case nothing is added to
	 * any layout.
	 */
	private RelativeLayout mParent;	
	private RelativeLayout.LayoutParams params;	
	/**
	 * The single receiver of click callbacks; while it is null, every helper below returns without
	 * effect.
	 */
	private PlaybackUiListener mPlaybackUiListener;
	
	/**
	 * Callbacks a host implements to act on the controls a subclass exposes. Each method has a
	 * matching protected helper in this class; onEnableCVRTrial is reached through
	 * onEnableCVRTrialClicked.
	 */
	public interface PlaybackUiListener {
        public void onBackClicked();
        public void onYoutubeLiveClicked();
        public void onTransToLiveClicked();
        public void onSevenDayCvrClicked();
        public void onScreenShotClicked();
        public void onVideoViewRefreshClicked();
        public void onVideoViewRefresh180Clicked();
        public void onVideoViewMuteClicked();
        public void onVideoViewMuteHistoryClicked();
        public void onPushTalkClicked();
        public void onRecordingClicked();
        public void onTimeAddClicked();
        public void onTwoDimOrThreeDimClicked();
        public void onEnableCVRTrial();
    }
	
	public PlaybackUi(Context context) {		
		super(context);
	}

	/**
	 * Adds this view so that it fills the parent and is centred. Call it once only, because
	 * Android rejects adding a view that already has a parent.
	 */
	public void attachTo(RelativeLayout parent) {
		mParent = parent;		
		if (null != mParent) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mParent.addView(this, params);			
		}
	}
	
	/**
	 * Being final, this keeps the plain RelativeLayout touch handling for every subclass;
	 * subclasses cannot override it.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * Each subclass supplies the loading view and the two indicator layouts, so the host can reach
	 * them without knowing the concrete class.
	 */
	public abstract View getLoadingView();
	
	public abstract boolean isLoadingDialogEnable();	
	
	public abstract RelativeLayout getTopIndicateLayout();
	
	public abstract RelativeLayout getBottomIndicateLayout();

	/**
	 * The lifecycle and media player hooks have no default behaviour; each subclass decides what
	 * every one of them does and may leave some empty.
	 */
	public abstract void notifyActivityResume();
	
	public abstract void notifyActivityStop();
	
	public abstract void notifyActivityPause();
	
	public abstract void notifyScreenOrientationChanged();
	
	public abstract void notifyMediaPlayerPrepared();
	
	public abstract void notifyMediaPlayerCompletion();
	
	public abstract void notifyMediaPlayerError();
	
	public abstract void notifyMediaPlayerBufferingUpdate();
	
	public abstract void notifyTouchEvent(MotionEvent event);
	
	public abstract void notifyKeyEvent(KeyEvent event);
	
	public abstract void resetData();
	
	/**
	 * Called by the host on finger down and finger up so that the subclass can show or hide its
	 * controls.
	 */
	public abstract void controlUiForActionDown();
	
	public abstract void controlUiForActionUp();
	
	public abstract void enableLoadingIcon();
	
	public abstract void disableLoadingIcon();

	public abstract void showPoorConnectionQualityDialog();

	public abstract boolean isScreenPortraitState();

	/**
	 * Replaces any earlier listener; passing null turns every helper below back into a no-op.
	 */
	public void setPlaybackUiListener(PlaybackUiListener playbackUiListener) {
		mPlaybackUiListener = playbackUiListener;
    }

    /**
     * Each helper checks the listener on every call, so a click that arrives before
     * setPlaybackUiListener is dropped rather than throwing.
     */
    protected final void onBackClicked() {
    	if (mPlaybackUiListener != null) {
    		mPlaybackUiListener.onBackClicked();
    	}
    }
    
	protected final void onYoutubeLiveClicked() {
		if (mPlaybackUiListener != null) {
    		mPlaybackUiListener.onYoutubeLiveClicked();
    	}
	}
	
    protected final void onTransToLiveClicked() {
    	if (mPlaybackUiListener != null) {
    		mPlaybackUiListener.onTransToLiveClicked();
    	}
    }
    
    protected final void onSevenDayCvrClicked() {
    	if (mPlaybackUiListener != null) {
    		mPlaybackUiListener.onSevenDayCvrClicked();
    	}
    }
    
	protected final void onScreenShotClicked() {
		if (mPlaybackUiListener != null) {
    		mPlaybackUiListener.onScreenShotClicked();
    	}
	}
	
	protected final void onVideoViewRefreshClicked() {
		if (mPlaybackUiListener != null) {
    		mPlaybackUiListener.onVideoViewRefreshClicked();
    	}
	}

    protected final void onVideoViewRefresh180Clicked() {
        if (mPlaybackUiListener != null) {
            mPlaybackUiListener.onVideoViewRefresh180Clicked();
        }
    }

	protected final void onVideoViewMuteClicked() {
		if (mPlaybackUiListener != null) {
    		mPlaybackUiListener.onVideoViewMuteClicked();
    	}
	}
	
	protected final void onVideoViewMuteHistoryClicked() {
		if (mPlaybackUiListener != null) {
    		mPlaybackUiListener.onVideoViewMuteHistoryClicked();
    	}
	}
	
	protected final void onPushTalkClicked() {
		if (mPlaybackUiListener != null) {
    		mPlaybackUiListener.onPushTalkClicked();
    	}
	}
	
	protected final void onRecordingClicked() {
		if (mPlaybackUiListener != null) {
    		mPlaybackUiListener.onRecordingClicked();
    	}
	}
	
	protected final void onTimeAddClicked(){
		if (mPlaybackUiListener != null) {
    		mPlaybackUiListener.onTimeAddClicked();
    	}
	}

    protected final void onTwoDimOrThreeDimClicked(){
        if (mPlaybackUiListener != null) {
            mPlaybackUiListener.onTwoDimOrThreeDimClicked();
        }
    }
    
    /**
     * The helper's name differs from the listener method it calls, onEnableCVRTrial.
     */
    protected final void onEnableCVRTrialClicked(){
        if (mPlaybackUiListener != null) {
            mPlaybackUiListener.onEnableCVRTrial();
        }
    }
}
