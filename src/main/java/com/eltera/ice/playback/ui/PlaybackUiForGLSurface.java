/*
 * Builds the on-screen controls that sit over the video surface and switches between two control
 * sets, live and history (timeline), chosen by the shared flag DataProcess.isLiveVideoUi. The
 * constructor inflates the views and starts a History timeline with a background thread that
 * watches its loading flags. setLayout, run on resume and on orientation change, shows the active
 * set and wires its listeners. Player callbacks start Runnables posted on views: mWaitPosition,
 * then LoadingTimerRun once a second, which switch between the date/time text and the loading
 * view. resetData tears everything down and leaves most fields null.
 */
package com.eltera.ice.playback.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.ice.EventList;
import com.eltera.ice.R;
import com.eltera.ice.history.History;
import com.eltera.ice.playback.util.AnimationController;
import com.eltera.ice.playback.util.Util;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.dataprocess.CameraStatusDataProcess;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.playback360.player.PlayerCenter;
import com.eltera.ice.playback360.view.ShowDialog;
import com.eltera.ice.util.DrawableProcess;
import com.eltera.ice.util.Utility;

import java.lang.ref.WeakReference;

public class PlaybackUiForGLSurface extends PlaybackUi implements View.OnClickListener, View.OnTouchListener {
	private static final String TAG = "PlaybackUiForGLSurface";
	
    /**
     * Public one-second step. LoadingTimerRun reposts itself with it, and enableDateTime uses it
     * as the delay before dateTimeRun writes the text.
     */
    public static final long MSEC_TIME = 1000;
    /**
     * Short 50 ms step. mWaitPosition retries with it, timerRun polls with it, and the first
     * LoadingTimerRun is posted with it.
     */
    private static final long DELAY_TIME = 50;    
	// Delay for "Preparing" and "Buffering".
    private static final long NO_BUFFER_TIME = 1500;
    /**
     * Period of speakTimeRun, which refreshes the push-talk countdown text and checks the talk
     * time limit.
     */
    private static final long SPEAK_DELAY_TIME = 900;    
    /**
     * Push-talk limit: 3 * 60 * 1000 = 180000 ms. speakTimeRun stops the talk once elapsedRealtime
     * has run past speakStartTime by more than this.
     */
    private static final long MAX_SPEAK_TIME = 3 * 60 * 1000;
    /**
     * Recording limit of 10 * 1000 = 10000 ms. currentPointerTimeRun compares it against
     * recordingStartTime.
     */
    private static final long MAX_RECORDING_TIME = 10 * 1000;
    /**
     * Time after the last click or touch (clickTime) after which timerRun stops reposting itself.
     */
    private static final long SHOW_TIME = 5 * 1000;    //5sec
    
    private static final long RECORDING_DELAY_TIME = 1 * 1000;        
    /**
     * Tap tolerance in pixels for notifyTouchEvent. A down at (100, 100) and an up at (105, 98)
     * give differences of 5 and 2, both under 7, so the gesture counts as a tap.
     */
    private static final int CLICK = 7;
        
    private Context mContext;
    private LayoutInflater inflater;
    
	private PlayerCenter mPlayerCenter;
	
	private boolean isPortrait;
	/**
	 * True until the first setLayout in history mode. That first call hides the live bottom bar by
	 * posting uiRunnable instead of animating it at once.
	 */
	private boolean isFirstTime = true;
	/**
	 * Static cache of the loading view's visibility. It is shared by every instance and recomputed
	 * on each isLoadingDialogEnable() call.
	 */
	private static boolean isLoadingDialogEnable = false;
	
	private RelativeLayout.LayoutParams mParams;
	/**
	 * Static, so one loading view is shared by all instances. initLayout assigns it only when this
	 * instance's mControlView is still null, and resetData sets it to null.
	 */
	private static View mLoadingView;
	private View mControlView;
	private RelativeLayout mControlView_L_Bottom;
	private RelativeLayout mControlView_L_Top;
	private RelativeLayout mControlView_L_Top_Live_Icon;
	private RelativeLayout mControlView_L_Top_Youtube_Live;	
	private RelativeLayout mSpeakTimeView;
	private HorizontalScrollView mHorizontalScrollView;
	private LinearLayout mPlayerControlView;
	
	private TextView mDateText_L;
	private TextView mTimeText_L;
	private TextView mCityText_L;
	private TextView mSpeakTimeText;
	private ImageButton mCloseVideo_L;
	private ImageButton mYoutubeLive_L;
	private ImageButton mScreenShot_L;
	private ImageButton mLiveIcon;
	private ImageButton mVideoViewRefresh;
	private ImageButton mVideoViewRefresh180;
	private ImageButton mVideoViewMute;
	private ImageButton mPushTalk_L;
	private ImageButton mLeftArrowBtn;
	private ImageButton mRightArrowBtn;
	private ImageButton mSevenDaycvr_L;
	private ImageButton mTwoDimOrThreeDimBtn;
	private ImageButton mAddFriendBtn;
	private ImageButton mShareBtn;
	private ImageButton mYoutubeLiveBtn;
	private View mPaddingView1;
	private View mPaddingView2;
	private View mPaddingView3;
		
	//Layout
	private RelativeLayout mControlViewHistory;
	private RelativeLayout mTimeLineLayout;
	private RelativeLayout mTimeLineLayoutBottom;
	private RelativeLayout mTimeControl;
	private RelativeLayout mPlayerControlHistory;
	private RelativeLayout mPlayerControlLeftHistory;
	private RelativeLayout mPlayerControlRightHistory;

	private RelativeLayout mTimebarRelativeLayout;	
	private RelativeLayout mTimebarForScrollView;
	private RelativeLayout mTimelinePointer;		
	private HorizontalScrollView mTimebarHorizontalScrollView;	
	private ImageButton mWindowsUpDownSwitch;			
	private ImageButton mTimeAddBtn;
	private ImageButton mTimeMinusBtn;
	private ImageButton mLiveBtn_History;
	private ImageButton mScreenShot_History;
	private ImageButton mVideoViewRefresh_History;
	private ImageButton mVideoViewRefresh180_History;
	private ImageButton mVideoViewMute_History;
	private ImageButton mMakeClipBtnHistory;	
	private ImageButton mTwoDimOrThreeDimBtnHistory;			
	
	private TextView mDateText_History;
	private TextView mTimeText_History;
	private TextView mCityText_History;

	private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    private AudioManager audioManager;
	private RelativeLayout.LayoutParams mPlayerControlHistoryParams;

	/**
	 * While true, onClick ignores every click. controlUiForActionDown and controlUiForActionUp set
	 * it when the controls slide out and clear it when they slide back in.
	 */
	private boolean checkBtnIsHide = false;
	/**
	 * Set when History reports the widest or narrowest range. While set, the matching History
	 * refresh call is skipped until the other button's refresh clears both flags.
	 */
	private boolean isTimeAddBtnDisable = false;
	private boolean isTimeMinusBtnDisable = false;
	private UiHandler uiHandler;	
	/**
	 * Last seen playback position in whole seconds. LoadingTimerRun compares it with the new
	 * position to tell progress from a stall, and switching to live resets it to 0.
	 */
	private long prePosition = 0;
	/**
	 * elapsedRealtime when push talk began. It is the base for the speakTimeRun countdown.
	 */
	private long speakStartTime = 0;
	private long recordingStartTime = 0;
	
	/**
	 * Stall detection state. isPauseOneSec marks that one unchanged second was seen, and pauseTime
	 * holds when that happened, so the loading view appears only after NO_BUFFER_TIME.
	 */
	private boolean isPauseOneSec;
	private long pauseTime;
	/**
	 * elapsedRealtime of the latest click or touch. timerRun measures SHOW_TIME from it, and
	 * startTimerRun resets it to now.
	 */
	private long clickTime;
	
	private History mHistory;		
	private checkLoadingFinishThread mCheckLoadingFinishThread;

    private AnimationDrawable mRecordingAnimation;
    
	/**
	 * X coordinates recorded by onTouch on the timebar. Only upX is passed on to the time view.
	 */
	private float downX = 0;
	private float moveX = 0;
	private float upX = 0;	
	
	private boolean isTimeAddAndMinusBtnSet = true;	

	/**
	 * Pointer positions for notifyTouchEvent. start is fixed on ACTION_DOWN and last follows
	 * moves, and the up position is compared with start to detect a tap.
	 */
	private PointF last = new PointF();
	private PointF start = new PointF();
	private LoadingTimerRun mLoadingTimerRun = new LoadingTimerRun();
	
	private static AlphaAnimation timeTagFadeIn = new AlphaAnimation(0.0f, 1.0f);	
	/**
	 * Shared static fade-in that dateTimeRun starts on the history date and time text after an
	 * event or clip click.
	 */
	private static AlphaAnimation playerTimeFadeIn = new AlphaAnimation(0.0f, 1.0f);
	private static AlphaAnimation timebarFadeIn = new AlphaAnimation(0.0f, 1.0f);	
	
	
	// Switches the timeline window and resets the time buttons from the loading thread.
	private static class UiHandler extends Handler {
		/**
		 * Held weakly, so a queued message does not keep the UI object reachable after it is
		 * dropped.
		 */
		WeakReference<PlaybackUiForGLSurface> mActivity;
		UiHandler(PlaybackUiForGLSurface activity) {
			mActivity = new WeakReference<PlaybackUiForGLSurface>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			PlaybackUiForGLSurface activity = mActivity.get();
			super.handleMessage(msg);
			// What 0 collapses the timeline exactly like a click on the window switch in its up
			// state, and only when no animation is running. What 1, sent by the loading thread,
			// restores the minus button's normal background.
			switch (msg.what) {
			case 0:
	            if (activity.mWindowsUpDownSwitch != null) {
					if(!AnimationController.isAnimEnable 
							&& activity.mWindowsUpDownSwitch.getTag().equals("btn_window_up_selector")){
						activity.mWindowsUpDownSwitch.setTag("btn_window_down_selector");
						activity.mWindowsUpDownSwitch.getBackground().setCallback(null);
						activity.mWindowsUpDownSwitch.setBackgroundResource(R.drawable.btn_window_down_selector);
						activity.onWindowUpClick();
					}
				}
				break;
			case 1:
	            if (activity.mTimeAddBtn != null && activity.mTimeMinusBtn != null) {
	                activity.mTimeMinusBtn.setBackgroundResource(R.drawable.btn_time_minus_selector);
	            }
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Busy-polls the History flags on its own thread. Once the first view is drawn and the alert
	 * list has loaded, it hands the button update to uiHandler and stops itself.
	 */
	private class checkLoadingFinishThread extends Thread {
	    /**
	     * volatile, so the change made by stopThread from another thread is seen by the run loop.
	     */
	    public volatile boolean isRunning = true;
	    
	    public void run() {
	    	LogProcess.d(TAG, "checkLoadingFinishThread run");
	        while (isRunning) {
	        	if (mHistory.drawingFirstViewFinished && isTimeAddAndMinusBtnSet) {
	        		}

	        	if (mHistory.drawingFirstViewFinished 
	        			&& mHistory.loadAlertListThreadFinish) {	        		
	        		// The thread must not touch views itself. The message is handled by uiHandler
	        		// on the looper of the thread that built this object.
	        		uiHandler.sendEmptyMessage(1);
	        		stopThread();
	        	}
	        }
	    }
	    /**
	     * Called both by the thread itself and from resetData. It clears the loop flag and also
	     * interrupts the thread.
	     */
	    public void stopThread() {
	        isRunning = false;
	        this.interrupt();
	        LogProcess.d(TAG, "checkLoadingFinishThread stop");
	    }
	};

	
	/**
	 * Order matters here. uiHandler must exist before the loading thread starts, and initLayout
	 * must run first because History is given the timebar views that initLayout finds.
	 */
	public PlaybackUiForGLSurface(Context context, PlayerCenter playercenter) {
		super(context);
		
        mPlayerCenter = playercenter;
        mContext = context;	
        uiHandler = new UiHandler(this);
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);	

		initLayout(context);
		if (DataProcess.isLiveVideoUi) {
			DataProcess.isLiveToHistory = true;
		}
		// mHistory is never assigned before this point, so each instance creates exactly one
		// History and one loading thread here.
		if (mHistory == null) {
			mHistory = new History(mContext, mTimebarForScrollView, 
					mTimelinePointer, mTimebarHorizontalScrollView, mPlayerCenter);    	
		    mCheckLoadingFinishThread = new checkLoadingFinishThread();
		    mCheckLoadingFinishThread.start();
		}
	}	

	/**
	 * Inflates the control view and the loading view, on the first call only, and stacks them full
	 * screen in this layout. The loading view is added last, so it draws above the controls.
	 * Errors, including OutOfMemoryError, are logged and leave the remaining fields unset.
	 */
	private void initLayout(Context context) {		
		try {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
	    	// Inflated once: a mode change sets up the same views again, which History also holds.
	    	if (mControlView == null) {
		    	mControlView = inflater.inflate(R.layout.playback_controlview, null);
		    	mLoadingView = inflater.inflate(R.layout.playback_loadingview, null);
	    	
		    	mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		    	mParams.addRule(RelativeLayout.CENTER_IN_PARENT);  	
	    	
		    	this.addView(mControlView, mParams);
				this.addView(mLoadingView, mParams);	
	    	}
			
				// The loading view's alpha is reset to fully opaque on every call, including the
				// calls made again after a mode change.
				mLoadingView.setAlpha(1.0f);
			
			// Both View
        	mControlView_L_Bottom = (RelativeLayout) this.findViewById(R.id.player_control_landscape);
        	mControlView_L_Top = (RelativeLayout) this.findViewById(R.id.top_view_close);       	
        	mControlView_L_Top_Youtube_Live = (RelativeLayout) this.findViewById(R.id.top_view_youtube_live);
        	mControlView_L_Top_Live_Icon = (RelativeLayout) this.findViewById(R.id.top_view_live);
        	mSpeakTimeView = (RelativeLayout) this.findViewById(R.id.push_talk_layout);
			mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.player_control_right_scrollview);
			mHorizontalScrollView.setHorizontalScrollBarEnabled(false);
			mPlayerControlView = (LinearLayout) this.findViewById(R.id.player_control_right);
            mDateText_L = (TextView) this.findViewById(R.id.datetext_l);
            mTimeText_L = (TextView) this.findViewById(R.id.timetext_l);
            mCityText_L = (TextView) this.findViewById(R.id.citytext_l);
            mSpeakTimeText = (TextView) this.findViewById(R.id.tx_speak_time);
        	mCloseVideo_L = (ImageButton) this.findViewById(R.id.btn_back_view);
        	mLiveIcon = (ImageButton) this.findViewById(R.id.live_icon);
        	mScreenShot_L = (ImageButton) this.findViewById(R.id.screenshot_btn_l);
        	mVideoViewRefresh = (ImageButton) this.findViewById(R.id.video_refresh_btn);
        	mVideoViewRefresh180 = (ImageButton) this.findViewById(R.id.video_refresh_180_btn);
        	mVideoViewMute = (ImageButton) this.findViewById(R.id.video_mute_btn);
        	mPushTalk_L = (ImageButton) this.findViewById(R.id.push_talk_btn_l); 
        	mYoutubeLive_L = (ImageButton) this.findViewById(R.id.btn_youtube_live_view);
        	mLeftArrowBtn = (ImageButton) this.findViewById(R.id.arrow_left_btn);	
        	mRightArrowBtn = (ImageButton) this.findViewById(R.id.arrow_right_btn);	
        	mSevenDaycvr_L = (ImageButton) this.findViewById(R.id.seven_daycvr_btn_l);
        	mTwoDimOrThreeDimBtn = (ImageButton) this.findViewById(R.id.two_dim_or_three_dim_btn);	
        	mAddFriendBtn = (ImageButton) this.findViewById(R.id.add_friends_btn);
        	mShareBtn = (ImageButton) this.findViewById(R.id.share_btn);      	
        	mYoutubeLiveBtn = (ImageButton) this.findViewById(R.id.youtube_live_btn);
        	mPaddingView1 = this.findViewById(R.id.paddingView1);
        	mPaddingView2 = this.findViewById(R.id.paddingView2);
        	mPaddingView3 = this.findViewById(R.id.paddingView3);
        	
        	// videoType 0 counts as the normal view. It gets the 2D icon and the disabled-looking
        	// right arrow, because onClick ignores the arrow buttons for that type.
        	if (isNormalVideoViewType()) {
        		mTwoDimOrThreeDimBtn.setImageResource(R.drawable.btn_hv_2d_selector);
        		mRightArrowBtn.setBackgroundResource(R.drawable.btn_tool_right_d);
        	} else {
        		mTwoDimOrThreeDimBtn.setImageResource(R.drawable.btn_hv_3d_selector);
        		mRightArrowBtn.setBackgroundResource(R.drawable.btn_tool_right_selector);
        	}
			
			LogProcess.d(TAG, "[Camera Id from DataProcess]" + DataProcess.cameraId);    	        	
        	if (!DataProcess.isEnableCvr(mContext, DataProcess.cameraId)) {
        		//open sevendaycvr icon
        		mSevenDaycvr_L.setImageResource(R.drawable.ico_cvr_free_trial);
	        	
	        } else {
	        	//hide sevendaycvr icon
	        	mSevenDaycvr_L.setImageDrawable(null);
	        }
        	
			mControlViewHistory = (RelativeLayout) this.findViewById(R.id.player_control_landscape_history); 
			mTimeLineLayout = (RelativeLayout) this.findViewById(R.id.timeline_view);
			mTimeLineLayoutBottom = (RelativeLayout) this.findViewById(R.id.timeline_view_bottom);
			mTimeControl = (RelativeLayout) this.findViewById(R.id.player_time_control_history);
			mPlayerControlHistory = (RelativeLayout) this.findViewById(R.id.player_control_history);
			mPlayerControlLeftHistory = (RelativeLayout) this.findViewById(R.id.player_control_left_history);
			mPlayerControlRightHistory = (RelativeLayout) this.findViewById(R.id.player_control_right_history);
			
			mTimebarRelativeLayout = (RelativeLayout)this.findViewById(R.id.timebarRelativeLayout);			
			mTimebarForScrollView = (RelativeLayout) this.findViewById(R.id.timebarForScrollView);	
			mTimelinePointer = (RelativeLayout) this.findViewById(R.id.timeline_pointer_view);
			mTimebarHorizontalScrollView = (HorizontalScrollView) this.findViewById(R.id.timeBarHorizontalScrollView);
        	mWindowsUpDownSwitch = (ImageButton) this.findViewById(R.id.windows_up_down_switch);
        	// The tag string is the state record for the timeline window switch. onClick and
        	// UiHandler compare it with the up and down selector names to decide which way to
        	// move.
        	mWindowsUpDownSwitch.setTag("btn_window_down_selector");
        	mTimeAddBtn = (ImageButton) this.findViewById(R.id.time_add_btn);   
        	// The add button starts disabled. onTimebarRefreshAdd and onTimebarRefreshMinus enable
        	// it again depending on History's range limits.
        	mTimeAddBtn.setEnabled(false);
        	mTimeMinusBtn = (ImageButton) this.findViewById(R.id.time_minus_btn);
	    	mLiveBtn_History = (ImageButton) this.findViewById(R.id.live_btn_l_history);
	    	mScreenShot_History = (ImageButton) this.findViewById(R.id.screenshot_btn_l_history);
	    	mVideoViewRefresh_History = (ImageButton) this.findViewById(R.id.video_refresh_btn_history);
	    	mVideoViewRefresh180_History= (ImageButton) this.findViewById(R.id.video_refresh_180_btn_history);
	    	mVideoViewMute_History = (ImageButton) this.findViewById(R.id.video_mute_btn_history);
	    	mMakeClipBtnHistory = (ImageButton) this.findViewById(R.id.make_clip_btn_history);
        	mTwoDimOrThreeDimBtnHistory = (ImageButton) this.findViewById(R.id.two_dim_or_three_dim_btn_history);
        	if (isNormalVideoViewType()) {
        		mTwoDimOrThreeDimBtnHistory.setBackgroundResource(R.drawable.btn_hv_2d_selector);
        	} else {
        		mTwoDimOrThreeDimBtnHistory.setBackgroundResource(R.drawable.btn_hv_3d_selector);
        	}
			
			//Use for Control Bottom
			mDateText_History = (TextView) this.findViewById(R.id.datetext_l_history);
			mTimeText_History = (TextView) this.findViewById(R.id.timetext_l_history);
			
			//Use for set mPlayerControlHistory rule
			mPlayerControlHistoryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			
            // The bottom bar height depends on the mode: the live bar without a timeline, or the
            // history bar with one.
            if (DataProcess.isLiveVideoUi) {
            	mControlView_L_Bottom.getLayoutParams().height = (int)getResources().getDimension(R.dimen.player_control_left_landscape_height_without_timeline);
            } else {
            	mControlViewHistory.getLayoutParams().height = (int)getResources().getDimension(R.dimen.player_control_left_landscape_height_with_timeline_history);
            }

            mWindowsUpDownSwitch.setTag("btn_window_down_selector");
            // The old background drawable's callback is detached before a new resource is set, so
            // the replaced drawable no longer points back at the button.
            mWindowsUpDownSwitch.getBackground().setCallback(null);
            mWindowsUpDownSwitch.setBackgroundResource(R.drawable.btn_window_down_selector);
            
            
            // In SD source mode, the CVR, 2D/3D, live icon and push-talk controls are hidden.
            // setLayout keeps push talk and CVR hidden for this mode too.
            if (EventList.SourceMode.SD.equals(DataProcess.sourceMode)) {
            	mSevenDaycvr_L.setVisibility(View.GONE);	 
            	mTwoDimOrThreeDimBtn.setVisibility(View.GONE);
            	mLiveIcon.setVisibility(View.GONE);
            	mPushTalk_L.setVisibility(View.GONE);
            }
            
            if (DataProcess.deviceType.equals("ice-mini")) {
            	mTwoDimOrThreeDimBtn.setVisibility(View.GONE);
            	mTwoDimOrThreeDimBtnHistory.setVisibility(View.GONE);
            } else {
            	mTwoDimOrThreeDimBtn.setVisibility(View.VISIBLE);
            	mTwoDimOrThreeDimBtnHistory.setVisibility(View.VISIBLE);
            }
  
			LogProcess.d(TAG, "initLayout done");
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the active mode's buttons get this object as click listener, plus the close button for
	 * both modes. setLayout calls this again on every pass.
	 */
	private void setOnClickListener() {
		mCloseVideo_L.setOnClickListener(this);
		
		if (DataProcess.isLiveVideoUi) {
			mControlView_L_Bottom.setOnClickListener(this);
			mYoutubeLive_L.setOnClickListener(this);
			mScreenShot_L.setOnClickListener(this);
			mVideoViewRefresh.setOnClickListener(this);
			mVideoViewRefresh180.setOnClickListener(this);
			mVideoViewMute.setOnClickListener(this);
			mPushTalk_L.setOnClickListener(this);
			mLeftArrowBtn.setOnClickListener(this);
			mRightArrowBtn.setOnClickListener(this);
			mSevenDaycvr_L.setOnClickListener(this);
			mTwoDimOrThreeDimBtn.setOnClickListener(this);
		} else {
			mWindowsUpDownSwitch.setOnClickListener(this);
			mTimeAddBtn.setOnClickListener(this);
			mTimeMinusBtn.setOnClickListener(this);
			mLiveBtn_History.setOnClickListener(this);
			mScreenShot_History.setOnClickListener(this);
			mVideoViewRefresh_History.setOnClickListener(this);
			mVideoViewRefresh180_History.setOnClickListener(this);
			mVideoViewMute_History.setOnClickListener(this);
			mMakeClipBtnHistory.setOnClickListener(this);
			mTwoDimOrThreeDimBtnHistory.setOnClickListener(this);
		}
	}
	

	private void setOnTouchListener() {
		// In live mode, onTouch consumes every down, move and up on the button strip, so it cannot
		// be dragged and only the arrow buttons scroll it.
		if (DataProcess.isLiveVideoUi) {
			mHorizontalScrollView.setOnTouchListener(this);
		} else {
			mTimeLineLayout.setOnTouchListener(this);
			mTimebarForScrollView.setOnTouchListener(this);
		}
	}
	
	/**
	 * Registers the listener only once, guarded by the null check. Reaching the right end of the
	 * timebar (scrollX equal to getTimebarBottom) loads the next range, and scrolling back to 0
	 * loads the previous one, in five-minute or one-hour mode.
	 */
	private void setOnScrollChangedListener() {
		if (mHistory != null && mOnScrollChangedListener == null) {
			mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
				public void onScrollChanged() {
					int scrollX = mTimebarHorizontalScrollView.getScrollX();
					
					//For five mins 
					if (mHistory.loadAlertListThreadFinish && mHistory.getCurrentPeriodType() == "5MINS") {
						// Edge loading runs only when no add or minus zoom is in progress, so the
						// scrolling a zoom causes does not also page the range.
						if(!mHistory.getAddOrMinusTime() && scrollX == mHistory.getTimebarBottom()){
							if(!mHistory.getIsBottomOfWeek()
									&& mHistory.getIsTimebarLoadingFinished()){
								
		                		// Cleared before the load starts, so further scroll callbacks at
		                		// the same edge do nothing until getIsTimebarLoadingFinished
		                		// reports true again.
		                		mHistory.isTimebarLoadingFinished = false;
								
								LogProcess.d(TAG, "nextTimeRangeForFiveMins()");
								mHistory.nextTimeRangeForFiveMins();
								// Moving forward means the range is no longer at the head of the
								// week, so that flag is cleared. The backward branch clears the
								// bottom flag in the same way.
								if (mHistory.getIsHeadOfWeek()) {
		            				mHistory.setIsHeadOfWeek(false);
		            			}
								if (mHistory.isFirstTimeView) {
									mHistory.isFirstTimeView = false;
								}
							}
						} else if (!mHistory.getAddOrMinusTime() && scrollX == 0){							
							if (!mHistory.getIsHeadOfWeek()
									&& mHistory.getIsTimebarLoadingFinished()) {
								
		                		mHistory.isTimebarLoadingFinished = false;
								
								LogProcess.d(TAG, "lastTimeRangeForFiveMins()");								
								mHistory.lastTimeRangeForFiveMins();
								if (mHistory.getIsBottomOfWeek()) {
			            			mHistory.setIsBottomOfWeek(false);
			            		}
			            		if (mHistory.isFirstTimeView) {
			            			mHistory.isFirstTimeView = false;
			            		}
							}							
						}
					//For one hour 
					} else if (mHistory.loadAlertListThreadFinish
							&& mHistory.getCurrentPeriodType() == "HOUR"){
						if(!mHistory.getAddOrMinusTime() && scrollX == mHistory.getTimebarBottom()){
							if(!mHistory.getIsBottomOfWeekForOneHour()
									&& mHistory.getIsTimebarLoadingFinished()){
								
			                	mHistory.isTimebarLoadingFinished = false;
								
								LogProcess.d(TAG, "nextTimeRangeForOneHour()");
								mHistory.nextTimeRangeForOneHour();
								if (mHistory.getIsHeadOfWeekForOneHour()) {
		            				mHistory.setIsHeadOfWeekForOneHour(false);
		            			}								
							}
						} else if (!mHistory.getAddOrMinusTime()
								&& scrollX == 0){							
							if (!mHistory.getIsHeadOfWeekForOneHour()
									&& mHistory.getIsTimebarLoadingFinished()) {
								
			                	mHistory.isTimebarLoadingFinished = false;
								
								LogProcess.d(TAG, "lastTimeRangeForOneHour()");
								mHistory.lastTimeRangeForOneHour();
								if (mHistory.getIsBottomOfWeekForOneHour()) {
			            			mHistory.setIsBottomOfWeekForOneHour(false);
			            		}																		
							}							
						}						
					}
				}
			};
			mTimebarHorizontalScrollView.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);			
			
		}
	}

	/**
	 * Removes each Runnable from the same view it is posted on. The loading runnables live on
	 * mLoadingView, the date/time and timer runnables on both bottom bars, and the countdown on
	 * mSpeakTimeView. Removal is skipped for any view that is null.
	 */
	private void removePlaybackUiCallbacks() {
    	
		if (mLoadingView != null) {
    		mLoadingView.removeCallbacks(mLoadingTimerRun);
    		mLoadingView.removeCallbacks(mWaitPosition);
    	}
		
		if (mControlView_L_Bottom != null) {
			mControlView_L_Bottom.removeCallbacks(dateTimeRun);
			mControlView_L_Bottom.removeCallbacks(timerRun);
			mControlView_L_Bottom.removeCallbacks(uiRunnable);
		}
		
		if (mControlViewHistory != null) {
        	mControlViewHistory.removeCallbacks(dateTimeRun);
        	mControlViewHistory.removeCallbacks(timerRun);			
		}
    	
    	if (mSpeakTimeView != null) {
    		mSpeakTimeView.removeCallbacks(speakTimeRun);
    	}
    	
    	// Reset push talk status to false.
    	DataProcess.isPushTalk = false;
	}

	/**
	 * Polls every 50 ms until the player reports a position above 0, then starts LoadingTimerRun.
	 * If the position never becomes positive, it keeps reposting until its callbacks are removed.
	 */
	private Runnable mWaitPosition = new Runnable(){
		public void run() {
			int currentPosition = mPlayerCenter.getCurrentPosition();
			LogProcess.d(TAG, "currentPosition = " + currentPosition);
	    	if (currentPosition > 0) {
	    		mLoadingView.postDelayed(mLoadingTimerRun, DELAY_TIME);
	    	} else {
	    		LogProcess.d(TAG, "Player is not ready");
	    		mLoadingView.postDelayed(mWaitPosition, DELAY_TIME);
	    	}
		}
	};
	
	// Shows the loading view when the playback position stalls.
	private class LoadingTimerRun implements Runnable {
		
		public void run() {
			if (mPlayerCenter == null) {
		    	LogProcess.d(TAG, "mPlayerCenter == null");
			} else {
				int currentPosition = mPlayerCenter.getCurrentPosition();

		    	// A position of 0 or less shows the loading view and ends the polling, because the
		    	// else branch posts nothing further.
		    	if (currentPosition > 0) {
		    		// Compared in whole seconds. A position of 5200 ms gives 5, and with
		    		// prePosition at 4 that is progress, so the stall state is cleared and the
		    		// time text replaces the loading view.
		    		if ((currentPosition / 1000) > prePosition) {
		    			isPauseOneSec = false;
		    			enableDateTime();
		    			disableLoadingIcon();
		    		} else if ((currentPosition / 1000) == prePosition) {
		    			// Trace with ticks 1000 ms apart: the first unchanged tick at t=1000 sets
		    			// pauseTime. At t=2000 the gap is 1000 ms, not over 1500, so nothing
		    			// changes. At t=3000 the gap is 2000 ms and the loading view appears. A
		    			// position that goes backwards matches neither branch.
		    			if (isPauseOneSec) {
			    			if (pauseTime > 0
			    					&& Math.abs(SystemClock.elapsedRealtime() - pauseTime) > NO_BUFFER_TIME) {
			    				disableDateTime();
			    				enableLoadingIcon();			    				
			    			}
		    			} else {
		    				isPauseOneSec = true;
		    				pauseTime = SystemClock.elapsedRealtime();
		    			}
		    		}
					prePosition = currentPosition / 1000;
		    		
		    		// Reposts itself every second while the position stays positive. The loop ends
		    		// only on a non-positive position or when removePlaybackUiCallbacks removes
		    		// it.
		    		mLoadingView.postDelayed(mLoadingTimerRun, MSEC_TIME);
		    	} else {
		    		LogProcess.d(TAG, "Position is 0");
		    		
		    		enableLoadingIcon(); 
		    	}
			}
		}			
	}
	
	@Override
	public void onClick(View view) {
		
		// A click that gets through refreshes clickTime, so timerRun's SHOW_TIME window starts
		// again from this click.
		if (checkBtnIsHide) {
			return;
		} else {
			clickTime = SystemClock.elapsedRealtime();
		}
    	
    	switch (view.getId()) {
        	case R.id.btn_back_view:
                onBackClicked();
        		break;
        	case R.id.btn_youtube_live_view:
        		// Several actions are refused while the loading view is visible, because
        		// isLoadingDialogEnable reads that view's visibility.
        		if (!isLoadingDialogEnable()) {
        			onYoutubeLiveClicked();
        			setYoutubeIcon();
        		}
        		break;    
        	case R.id.arrow_left_btn: 
        		if (!isNormalVideoViewType()) {
	        		mHorizontalScrollView.scrollTo(0, 0);
	        		mLeftArrowBtn.setBackgroundResource(R.drawable.btn_tool_left_d);
	        		mRightArrowBtn.setBackgroundResource(R.drawable.btn_tool_right_selector);	        		
        		}
        		break;
        	case R.id.screenshot_btn_l:
        	case R.id.screenshot_btn_l_history:
        		onScreenShotClicked();
            	break;
        	case R.id.video_refresh_btn:
        	case R.id.video_refresh_btn_history:
        		onVideoViewRefreshClicked();
        		break;
        	case R.id.video_refresh_180_btn:
        	case R.id.video_refresh_180_btn_history:
        		onVideoViewRefresh180Clicked();
        		break;
        	case R.id.two_dim_or_three_dim_btn:
        	case R.id.two_dim_or_three_dim_btn_history:
        		onTwoDimOrThreeDimClicked();
        		break;
        	case R.id.push_talk_btn_l:
        		if (!isLoadingDialogEnable()) {
        			onPushTalkClicked();
        			
            		if (DataProcess.getBackgroundVolumeIsMute(mContext)) {
        				setVolumesIcon();
            		}  
        			setPushTalkIcon();
        		}
        		break;
        	case R.id.video_mute_btn:
        		if (!isLoadingDialogEnable()) {
        			onVideoViewMuteClicked();
        			setVolumesIcon();
                } 
        		break;
        	case R.id.arrow_right_btn:
        		if (!isNormalVideoViewType()) {
	        		// Converts 300 dip to pixels for the current display and scrolls the button
	        		// strip that far right, then swaps the arrow images to match.
	        		mHorizontalScrollView.scrollTo((int)TypedValue.applyDimension(
	        				TypedValue.COMPLEX_UNIT_DIP, 300, mContext.getResources().getDisplayMetrics()), 0);
	        		mLeftArrowBtn.setBackgroundResource(R.drawable.btn_tool_left_selector);
	        		mRightArrowBtn.setBackgroundResource(R.drawable.btn_tool_right_d);	        
        		}
        		break;
        	case R.id.seven_daycvr_btn_l:
        		if (!isLoadingDialogEnable()) {
        			// If push talk is running, performClick sends a click to the push-talk button
        			// first. That runs the push-talk branch of this same method before the CVR
        			// action.
        			if (DataProcess.isPushTalk) {
        				mPushTalk_L.performClick();
        			}
	            	// When CVR is not enabled for the camera, only the trial flow runs and the
	            	// break skips the mode change and the rebuild.
	            	if (!DataProcess.isEnableCvr(mContext, DataProcess.cameraId)){
	            		onEnableCVRTrialClicked();
	            		break;
	            	}
        			onSevenDayCvrClicked();
        			// The layout is set up again and setLayout runs, because the mode change
        			// decides which control set is shown and wired.
        			initLayout(mContext);
        			disableDateTime();
        			setLayout();
        		}
        		break;
        	case R.id.live_btn_l_history:
        		if (!isLoadingDialogEnable()) {
		    		onTransToLiveClicked(); 
		    		
		    		// Reset so that the first position read from the new stream is larger and
		    		// counts as progress in LoadingTimerRun.
		    		prePosition = 0;
		    		
			        initLayout(mContext);
	    			disableDateTime();
	    			setLayout();
        		}	    				    		
	    		break;
        	case R.id.time_minus_btn:
        		// The time buttons do nothing until History's alert list thread has finished. The
        		// minus button also ends the first-time view.
        		if (mHistory != null && mHistory.loadAlertListThreadFinish) {
        			
        			if (mHistory.isFirstTimeView) {
        				mHistory.isFirstTimeView = false;
        			}

        			onTimeAddClicked();
        			onTimebarRefreshMinus();
        		}
	    		break;
        	case R.id.time_add_btn:
        		if (mHistory != null && mHistory.loadAlertListThreadFinish) {
		    		onTimeAddClicked();
		    		onTimebarRefreshAdd();
        		}
	    		break;	
        	case R.id.video_mute_btn_history:
        		if (!isLoadingDialogEnable()) {
        			onVideoViewMuteHistoryClicked();
        			setVolumesIconHistory();
        		}
        		break;
        	case R.id.windows_up_down_switch:
        		// Nothing happens while AnimationController reports an animation. Otherwise the
        		// tag decides the direction, and the tag and background are switched before the
        		// move starts.
        		if(!AnimationController.isAnimEnable 
        				&& mWindowsUpDownSwitch.getTag().equals("btn_window_up_selector")){
        			mWindowsUpDownSwitch.setTag("btn_window_down_selector");
        			mWindowsUpDownSwitch.getBackground().setCallback(null);
        			mWindowsUpDownSwitch.setBackgroundResource(R.drawable.btn_window_down_selector);
        			onWindowUpClick();
        		}
        		else if(!AnimationController.isAnimEnable 
        				&& mWindowsUpDownSwitch.getTag().equals("btn_window_down_selector")){
        			mWindowsUpDownSwitch.setTag("btn_window_up_selector");
        			mWindowsUpDownSwitch.getBackground().setCallback(null);
        			mWindowsUpDownSwitch.setBackgroundResource(R.drawable.btn_window_up_selector);
        			onWindowDownClick(200);
        		}
        		break;	        		        		
    	}
	}
    
	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Every touch on a watched view counts as activity for timerRun, even touches that are
		// consumed here.
		clickTime = SystemClock.elapsedRealtime();
		
		switch(v.getId()){
		// Returning true for down, move and up consumes the events, so the live strip never
		// scrolls by touch.
		case R.id.player_control_right_scrollview:
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
        	case MotionEvent.ACTION_MOVE:
	        case MotionEvent.ACTION_UP:
	            return true;
			}
			break;
		case R.id.timebarForScrollView:
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				LogProcess.d(TAG, "timebarForScrollView downX: " + downX);
	            return true;
        	case MotionEvent.ACTION_MOVE:
        		moveX = event.getX();
        		LogProcess.d(TAG, "timebarForScrollView moveX: " + moveX);
        		return true;
	        case MotionEvent.ACTION_UP:
	        	// The lift position picks the item under the finger. In the first-time view a
	        	// separate handler of the time view is used.
	        	upX = event.getX();	  
	        	LogProcess.d(TAG, "timebarForScrollView upX: " + upX);
	        	if (mHistory != null) {
		        		if (mHistory.isFirstTimeView) {
		        			mHistory.mTimeView.clickVideoOrEventForFirstView(upX);
		        			return true;
		        		} else {
		        			mHistory.mTimeView.clickVideoOrEvent(upX);
		        		}	        			
	        	}
	            
	            return true;
			}
        	break;
		}
		return false;
	}	
	
	
	/**
	 * Refreshes the timebar unless the add side is already at its limit. It then enables or
	 * disables the buttons from History's getIsAddMost: at the limit add is disabled and minus
	 * enabled, otherwise both are enabled and both limit flags are cleared.
	 */
	private void onTimebarRefreshAdd() {
		if (!isTimeAddBtnDisable) {
			History.refreshAdd();					        			
	    	timebarFadeIn.setDuration(1200);
	    	timebarFadeIn.setFillAfter(true);						        			
		}		        		
		
		if (mHistory != null && mHistory.getIsAddMost()) {
			mTimeAddBtn.setBackgroundResource(R.drawable.btn_time_add_d);
			
			isTimeAddBtnDisable = true;
			mTimeAddBtn.setEnabled(false);
			
			mTimeMinusBtn.setEnabled(true);
		} else {
			mTimeAddBtn.setBackgroundResource(R.drawable.btn_time_add_selector);
			mTimeMinusBtn.setBackgroundResource(R.drawable.btn_time_minus_selector);							
			
			isTimeAddBtnDisable = false;
			isTimeMinusBtnDisable = false;	
			
			mTimeAddBtn.setEnabled(true);
			mTimeMinusBtn.setEnabled(true);							
		}
	}
	
	
	/**
	 * Mirror of onTimebarRefreshAdd for the minus side, driven by getIsMinusLeast. At the limit
	 * minus is disabled and add enabled, otherwise both are enabled and both flags are cleared.
	 */
	private void onTimebarRefreshMinus() {
		if (!isTimeMinusBtnDisable) {
			History.refreshMinus();	    								        			
	        timebarFadeIn.setDuration(1200);
	        timebarFadeIn.setFillAfter(true);						        			
		}					        		

		if (mHistory != null && mHistory.getIsMinusLeast()) {
			mTimeMinusBtn.setBackgroundResource(R.drawable.btn_time_minus_d);
			
			isTimeMinusBtnDisable = true;
			mTimeMinusBtn.setEnabled(false);
			
			mTimeAddBtn.setEnabled(true);
		} else {
			mTimeAddBtn.setBackgroundResource(R.drawable.btn_time_add_selector);
			mTimeMinusBtn.setBackgroundResource(R.drawable.btn_time_minus_selector);							
			
			isTimeAddBtnDisable = false;
			isTimeMinusBtnDisable = false;					
			mTimeMinusBtn.setEnabled(true);
			mTimeAddBtn.setEnabled(true);							
		}
	}
	
	
	/**
	 * Anchors the history controls above the timeline and hides the bottom strip. Setting
	 * isTimeLineUp to true also stops timerRun's history branch, which runs only while the
	 * timeline is down.
	 */
	private void onWindowUpClick() {    		    		

			mTimeLineLayoutBottom.setVisibility(View.INVISIBLE);										

		mPlayerControlHistoryParams.addRule(RelativeLayout.ABOVE, R.id.timeline_view);
		mPlayerControlHistory.setLayoutParams(mPlayerControlHistoryParams);

		DataProcess.isTimeLineUp = true;    								
		
		// The full history bar height is set before the move-up animation starts, so the timeline
		// has room inside it.
		mControlViewHistory.getLayoutParams().height = (int)getResources().getDimension(R.dimen.player_control_left_landscape_height_with_timeline_history);										
		AnimationController.startAnimationForTimeline(AnimationController.AnimAction.MOVE_UP, mControlViewHistory, 
        		mTimeLineLayout, mTimeControl, mPlayerControlHistory, mTimeLineLayoutBottom, mPlayerControlHistoryParams,
        		0, false, 200);  		
        
		mTimeLineLayout.setVisibility(View.VISIBLE);
		mTimeControl.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reverse of onWindowUpClick. The ABOVE rule is switched to the bottom strip, and the params
	 * and the smaller height bh are handed to the animation rather than applied here.
	 */
	private void onWindowDownClick(int duration) {										

			mTimeLineLayoutBottom.setVisibility(View.VISIBLE);
		mPlayerControlHistoryParams.addRule(RelativeLayout.ABOVE, R.id.timeline_view_bottom);
		DataProcess.isTimeLineUp = false;
		int bh = (int)getResources().getDimension(R.dimen.player_control_left_landscape_height_without_timeline_history);

		AnimationController.startAnimationForTimeline(AnimationController.AnimAction.MOVE_DOWN, mControlViewHistory, 
        		mTimeLineLayout, mTimeControl, mPlayerControlHistory, mTimeLineLayoutBottom, mPlayerControlHistoryParams, 
        		bh, false, duration);								        			
	}
    
	/**
	 * Shows the active control set, hides the other one with a slide-out animation when it is
	 * visible, sets the shared icons, restarts the timer and wires the listeners. The other mode's
	 * set stays in the layout but becomes invisible.
	 */
	private void setLayout() {
		
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE); 
		int mScreenRotation = wm.getDefaultDisplay().getRotation();
		
		// The rotation read from the display is overwritten with Surface.ROTATION_270, so the
		// landscape branch below always runs and the portrait branch is never reached from here.
		mScreenRotation = Surface.ROTATION_270;    			
		
        switch (mScreenRotation) {
        	case Surface.ROTATION_0:
        	case Surface.ROTATION_180:
        		// If the screen is in the portrait, hide the controller view.
        		isPortrait = true;
        		mControlView_L_Bottom.setVisibility(View.GONE); 
        		mControlView_L_Top.setVisibility(View.GONE);
        		mControlView_L_Top_Live_Icon.setVisibility(View.GONE);
        		//Only for Controller
        		mControlViewHistory.setVisibility(View.GONE);
        		
        		mCloseVideo_L.setVisibility(View.GONE);
				mYoutubeLive_L.setVisibility(View.GONE);
				mScreenShot_L.setVisibility(View.GONE);
			    mVideoViewRefresh.setVisibility(View.GONE);	
			    mVideoViewRefresh180.setVisibility(View.GONE);
			    mVideoViewMute.setVisibility(View.GONE);
			    mPushTalk_L.setVisibility(View.GONE);    			    
        		break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
        		// If the screen is in the landscape, 
        		// hide or show the controller view.
        		isPortrait = false;
        		mControlView_L_Bottom.setVisibility(View.VISIBLE); 
        		mControlView_L_Top.setVisibility(View.VISIBLE);

        		// Live branch. The history bar slides out only if it was visible, then the live
        		// bar slides in, and push talk and CVR show except in SD source mode.
        		if (DataProcess.isLiveVideoUi) {

        			//Hide Controller for History
        			if (mControlViewHistory.getVisibility() == View.VISIBLE) {
            			AnimationController.startAnimation(mControlViewHistory, AnimationController.AnimAction.OUT_TO_BOTTOM);
            		}
        			
        			mControlViewHistory.setVisibility(View.INVISIBLE);
        			mLiveBtn_History.setVisibility(View.GONE);
        			setVolumesIcon();
        			
                	AnimationController.startAnimation(mControlView_L_Bottom, AnimationController.AnimAction.IN_FROM_BOTTOM);
        			mControlView_L_Bottom.setVisibility(View.VISIBLE);
        			mControlView_L_Top_Live_Icon.setVisibility(View.VISIBLE);
        			if(!EventList.SourceMode.SD.equals(DataProcess.sourceMode)){
        				mPushTalk_L.setVisibility(View.VISIBLE);
                		mSevenDaycvr_L.setVisibility(View.VISIBLE);	
        			}       	        		
        			
        			mVideoViewMute.setVisibility(View.VISIBLE);
        			
        		} else {
        			
        			//Hide Controller
        			if (mControlView_L_Bottom.getVisibility() == View.VISIBLE) {
            			// On the first pass the hide is queued with post to run later on the UI
            			// thread. Later passes animate the bar out directly.
            			if (isFirstTime) {
            				mControlView_L_Bottom.post(uiRunnable);
            				isFirstTime = false;
            			} else {
                			AnimationController.startAnimation(mControlView_L_Bottom, AnimationController.AnimAction.OUT_TO_BOTTOM);
            			}
            		}
        			mControlView_L_Bottom.setVisibility(View.INVISIBLE);
        			mControlView_L_Top_Live_Icon.setVisibility(View.GONE);

		    		//Set Volumes Icon
        			mPushTalk_L.setVisibility(View.GONE);
					mSevenDaycvr_L.setVisibility(View.GONE);
					setVolumesIconHistory();
					
					// The history bar is anchored above the timeline and animated in only when it
					// is not already visible and no animation is running, so repeated calls do not
					// replay the slide.
					if (!AnimationController.isAnimEnable && mControlViewHistory.getVisibility() != View.VISIBLE) {
						mPlayerControlHistoryParams.addRule(RelativeLayout.ABOVE, R.id.timeline_view);
						mPlayerControlHistory.setLayoutParams(mPlayerControlHistoryParams);
						DataProcess.isTimeLineUp = true;						
	        			AnimationController.startAnimation(mControlViewHistory, AnimationController.AnimAction.IN_FROM_BOTTOM);									
					}
        			mControlViewHistory.setVisibility(View.VISIBLE);
        			mTimeLineLayout.setVisibility(View.VISIBLE);
        			mTimeControl.setVisibility(View.VISIBLE);
					mLiveBtn_History.setVisibility(View.VISIBLE);
				}       		
        		//Use for Both
        		mCloseVideo_L.setVisibility(View.VISIBLE);
        		mScreenShot_L.setVisibility(View.VISIBLE);	        		
        		        		
        		// The refresh and refresh-180 buttons of both sets are shown only when the video
        		// type is not the normal one.
        		if (isNormalVideoViewType()) {
                    mVideoViewRefresh.setVisibility(View.GONE);
        			mVideoViewRefresh180.setVisibility(View.GONE);
        			mVideoViewRefresh_History.setVisibility(View.GONE);
        			mVideoViewRefresh180_History.setVisibility(View.GONE);
        		} else {
        			mVideoViewRefresh.setVisibility(View.VISIBLE);
        			mVideoViewRefresh180.setVisibility(View.VISIBLE);	
        			mVideoViewRefresh_History.setVisibility(View.VISIBLE);
        			mVideoViewRefresh180_History.setVisibility(View.VISIBLE);        			
        		}		        			        				        		
        		setYoutubeIcon();		        		
				
    			// Restarts the auto-hide polling from now each time the layout is applied.
    			startTimerRun();
    			        		
				//Use for both, but the display/hide always diff
	        	setOnClickListener();
	        	setOnTouchListener();
	        	
                setOnScrollChangedListener();
        		
        		break;
        }        
	}
	
	/**
	 * The video type is read from the shared DataProcess.videoType. The value 0 stands for the
	 * normal view, and every other value takes the other branches.
	 */
	private boolean isNormalVideoViewType() {
		return DataProcess.videoType == 0;
	} 
	
	/**
	 * dateTimeRun does not post itself again, so each call shows the date and time once, MSEC_TIME
	 * later, on the view of the active mode. LoadingTimerRun calls this every second while the
	 * position advances. The copy on the other mode's view is removed first.
	 */
	private void enableDateTime() {
		if (DataProcess.isLiveVideoUi) {
			mControlViewHistory.removeCallbacks(dateTimeRun);
			mControlView_L_Bottom.postDelayed(dateTimeRun, MSEC_TIME);
		} else {
			mControlView_L_Bottom.removeCallbacks(dateTimeRun);
			mControlViewHistory.postDelayed(dateTimeRun, MSEC_TIME);
		}
	}
	
	/**
	 * Removes pending date/time updates from both bars, because enableDateTime may have posted on
	 * either of them.
	 */
	private void disableDateTime() {
		mControlView_L_Bottom.removeCallbacks(dateTimeRun);
		mControlViewHistory.removeCallbacks(dateTimeRun);
	}
	
	/**
	 * Writes the city, date and time once for the active mode and does not repost itself. After an
	 * event or clip click in history mode, it also fades the date and time in and clears History's
	 * click flag, so the fade plays once.
	 */
	private Runnable dateTimeRun = new Runnable() {
		public void run() {
			if (!isPortrait) {
				if (DataProcess.isLiveVideoUi) {
		            if (mCityText_L != null) {
		            	mCityText_L.setText(CameraStatusDataProcess.getCameraCity());
		            }
		            
		            if (mDateText_L != null) {
		            	mDateText_L.setText(CameraStatusDataProcess.getCameraDate());
		            }
		            
		            if (mTimeText_L != null) {
		            	mTimeText_L.setText(CameraStatusDataProcess.getCameraTime(DataProcess.sourceMode));
		            }		
				} else if (!DataProcess.isLiveVideoUi) {
					if (mCityText_History != null) {
						mCityText_History.setText(CameraStatusDataProcess.getCameraCity());
		            }
					
		            if (mDateText_History != null) {
		            	mDateText_History.setText(CameraStatusDataProcess.getCameraDate());	            	
		            }
		            
		            if (mTimeText_History != null) {
		            	mTimeText_History.setText(CameraStatusDataProcess.getCameraTime());
		            }
		            
		            if (mHistory != null && mHistory.getIsClickEventOrClip()) {
		            	playerTimeFadeIn.setDuration(1200);
		            	playerTimeFadeIn.setFillAfter(true);	            	

		            	mDateText_History.startAnimation(playerTimeFadeIn);
		            	mTimeText_History.startAnimation(playerTimeFadeIn);
		            	mHistory.setIsClickEventOrClip(false);
		            }
				}
            }	
		}
	};

	// Hides the live player_control view when the history UI is shown.
	private Runnable uiRunnable = new Runnable() {
		public void run() {
			// The mode is checked again when the queued run happens, so a switch back to live
			// before then leaves the live bar in place.
			if (!DataProcess.isLiveVideoUi) {
				AnimationController.startAnimation(mControlView_L_Bottom, AnimationController.AnimAction.OUT_TO_BOTTOM);
			}
		}
	};
	
	// In Landscape: keeps polling until 5s have passed since the last click.
	private Runnable timerRun = new Runnable() {
		public void run() {
			if (mControlView_L_Bottom != null 
					&& DataProcess.isLiveVideoUi){
				
				// In live mode, any copy of this Runnable queued on the history bar is dropped, so
				// only one polling chain runs.
				mControlViewHistory.removeCallbacks(timerRun);
				
				// Example: clickTime 10000 and now 15050 gives 5050 ms, which is over SHOW_TIME,
				// so no new post is made and polling ends. Any earlier time reposts after 50 ms.
				if (clickTime > 0 
						&& Math.abs(SystemClock.elapsedRealtime() 
								- clickTime) > SHOW_TIME) {
					if (mControlView_L_Bottom.getVisibility() != View.VISIBLE) {
						mControlView_L_Bottom.removeCallbacks(timerRun);
					}
				} else {
					mControlView_L_Bottom.postDelayed(timerRun,
							DELAY_TIME);
				}
			} else if (!DataProcess.isTimeLineUp && mControlViewHistory != null && !DataProcess.isLiveVideoUi){
				if (clickTime > 0 
						&& Math.abs(SystemClock.elapsedRealtime() 
                                - clickTime) > SHOW_TIME) {
					if (mControlViewHistory.getVisibility() != View.VISIBLE) {
						mControlViewHistory.removeCallbacks(timerRun);					
					}
				} else {
					mControlViewHistory.postDelayed(timerRun,
							DELAY_TIME);	            
				}				
			}			
		}
	};
	
	/**
	 * Every 900 ms it shows the remaining talk time, MAX_SPEAK_TIME minus the time elapsed since
	 * speakStartTime. Sixty seconds in, 120000 ms is passed to Utility.getSpeakTime. Past the
	 * limit it stops the talk, resets the icon, hides the countdown and can restore the stream
	 * volume.
	 */
	private Runnable speakTimeRun = new Runnable() {
	    public void run() {
			if (!isPortrait) {
				if (speakStartTime > 0
		                && Math.abs(SystemClock.elapsedRealtime() - speakStartTime) > MAX_SPEAK_TIME) {

					DataProcess.isPushTalk = false;
	                Util.stopTalk();
	                mPushTalk_L.setImageResource(DrawableProcess.GL_SURFCE_CACHE[DrawableProcess.GL_SURFCE_BTN_PUSH_TALK_ON]);
					mSpeakTimeText.setText("");
	                mSpeakTimeView.removeCallbacks(speakTimeRun);
	                mSpeakTimeView.setVisibility(View.GONE);
	                
	                // Volume is restored only when background mute is set and the user has not
	                // muted playback.
	                if (DataProcess.getBackgroundVolumeIsMute(mContext)
	                		&& !DataProcess.isMute) {
	        			VideoPlayback.setStreamVolume(true);
	        		}	                
	            } else {
		            mSpeakTimeText.setText(Utility.getSpeakTime(MAX_SPEAK_TIME - Math
		                    .abs((speakStartTime - SystemClock.elapsedRealtime()))));
	                if (mSpeakTimeView != null) {
                        mSpeakTimeView.postDelayed(speakTimeRun, SPEAK_DELAY_TIME);
	                }
	            }
	            setVolumesIcon();
			}
        }
    };
    
    /**
     * Once more than MAX_RECORDING_TIME has passed since recordingStartTime, it calls
     * VideoPlayback.runRecording and stops the recording animation if one exists. Nothing happens
     * in portrait or before a start time is set.
     */
    private Runnable currentPointerTimeRun = new Runnable(){
		@Override
		public void run() {
			
			if (!isPortrait) {
				if (recordingStartTime > 0 
		                && Math.abs(SystemClock.elapsedRealtime() 
		                        - recordingStartTime) > MAX_RECORDING_TIME) {
					
					VideoPlayback.runRecording();
					if (mRecordingAnimation != null) {
						mRecordingAnimation.stop();	
					}
					
		        }       		
			}
		}    	
    };
    
	/**
	 * SHOW/HIDE PLAYER CONTROLLER ICON SECTION.
	 */
    @Override
    public boolean isLoadingDialogEnable() {
    	// Reads the loading view's visibility on every call and stores it in the static field. A
    	// null view counts as not loading.
    	if (mLoadingView != null) {
    		if (mLoadingView.getVisibility() == View.VISIBLE) {
    			isLoadingDialogEnable = true;
    		} else {
    			isLoadingDialogEnable = false;
    		}
    	} else {
    		isLoadingDialogEnable = false;
    	}
    	
    	return isLoadingDialogEnable;
	}
    
	@Override
	public void enableLoadingIcon() {
		LogProcess.d(TAG, "enableLoadingIcon");
		// Each change is guarded by the current visibility, so repeated enable or disable calls
		// change nothing.
		if (!isLoadingDialogEnable()) {			
			mLoadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void disableLoadingIcon() {
		LogProcess.d(TAG, "disableLoadingIcon");
		if (isLoadingDialogEnable()) {
			mLoadingView.setVisibility(View.GONE);
		}
	}	    
	
	/**
	 * Setting clickTime to now gives a fresh SHOW_TIME window. The chain is posted on the bar of
	 * the active mode, which is the view timerRun reposts on.
	 */
	private void startTimerRun() {
		clickTime = SystemClock.elapsedRealtime();
		if (DataProcess.isLiveVideoUi) {			
			mControlView_L_Bottom.postDelayed(timerRun, DELAY_TIME);
		} else {
			mControlViewHistory.postDelayed(timerRun, DELAY_TIME);						
			}
	}
	
	/**
	 * Reads DataProcess.isPushTalk after the click handler has run. When push talk is on it
	 * records the start time, starts the 900 ms countdown and shows the timer. When off it clears
	 * the text, removes the countdown and hides the view.
	 */
	private void setPushTalkIcon() {
		if (!isPortrait) {
			if (DataProcess.isPushTalk) {
				mPushTalk_L.setImageResource(DrawableProcess.GL_SURFCE_CACHE[DrawableProcess.GL_SURFCE_BTN_PUSH_TALK_OFF]);
				speakStartTime = SystemClock.elapsedRealtime();
				mSpeakTimeView.postDelayed(speakTimeRun, SPEAK_DELAY_TIME);
				mSpeakTimeView.setVisibility(View.VISIBLE);					
			} else {
				mPushTalk_L.setImageResource(DrawableProcess.GL_SURFCE_CACHE[DrawableProcess.GL_SURFCE_BTN_PUSH_TALK_ON]);
				mSpeakTimeText.setText("");
				mSpeakTimeView.removeCallbacks(speakTimeRun);
				mSpeakTimeView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Starts the recording animation when one exists and stores the start time that
	 * currentPointerTimeRun measures against.
	 */
	private void setRecordingIcon() {
		if (!isPortrait) {
			if (DataProcess.isRecording){
	                if (mRecordingAnimation != null) {
	                    mRecordingAnimation.start();
	                }
	                recordingStartTime = SystemClock.elapsedRealtime();
			}   		
		}
	}
	
	private void setVolumesIcon() {
        // A music-stream volume above 0 selects the VOLUME_OFF image and 0 selects VOLUME_ON. With
        // no AudioManager, as after resetData, the icon is left as it is.
        if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
   		 	mVideoViewMute.setImageResource(DrawableProcess.GL_SURFCE_CACHE[DrawableProcess.GL_SURFCE_BTN_VOLUME_OFF]);
        } else if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
       	 	mVideoViewMute.setImageResource(DrawableProcess.GL_SURFCE_CACHE[DrawableProcess.GL_SURFCE_BTN_VOLUME_ON]);            		
        }			
	}
		
	/**
	 * Same rule as setVolumesIcon, applied to the history mute button's background.
	 */
	private void setVolumesIconHistory() {
        if (audioManager != null 
        		&& audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
        	mVideoViewMute_History.setBackgroundResource(R.drawable.btn_hv_volume_off_selector);			        
        } else if (audioManager != null 
        		&& audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
        	mVideoViewMute_History.setBackgroundResource(R.drawable.btn_hv_volume_on_selector);	        			        		
        }		
	}
	
	private void setYoutubeIcon() {
		if (DataProcess.isYoutubeLive) {
			mYoutubeLive_L.setBackgroundResource(DrawableProcess.GL_SURFCE_CACHE[DrawableProcess.GL_SURFCE_BTN_YOUTUBE_LIVE_ON]);
		} else {
			mYoutubeLive_L.setBackgroundResource(DrawableProcess.GL_SURFCE_CACHE[DrawableProcess.GL_SURFCE_BTN_YOUTUBE_LIVE_OFF]);
		}
	}
	
	/**
	 * Both orientation changes and resume simply reapply setLayout, which always takes its
	 * landscape branch.
	 */
	@Override
	public void notifyScreenOrientationChanged() {
    	setLayout();
	}
	
	@Override
	public void notifyActivityResume() {
		setLayout();
	}

	@Override
	public void notifyActivityPause() {}
	
	/**
	 * Stopping the activity cancels every posted timer, and a player error does the same.
	 */
	@Override
	public void notifyActivityStop() {
		removePlaybackUiCallbacks();
	}

	/**
	 * Shows the date and time and starts mWaitPosition, which hands off to LoadingTimerRun once
	 * the position becomes positive.
	 */
	@Override
	public void notifyMediaPlayerPrepared(){
		Log.d("Robin", "[notifyMediaPlayerPrepared]");
		
		enableDateTime();
		mLoadingView.postDelayed(mWaitPosition, DELAY_TIME);
	}
	
	@Override
	public void notifyMediaPlayerError(){
		removePlaybackUiCallbacks();
    }

	@Override
	public void notifyMediaPlayerCompletion(){
		Log.d("Robin", "[notifyMediaPlayerCompletion]");

		// At the end of live playback, the date/time updates are cancelled, the loading view is
		// shown and VideoPlayback is asked to switch to live video. In history mode only the
		// date/time updates stop.
		if (DataProcess.isLiveVideoUi) {
		    disableDateTime();
		    enableLoadingIcon();	    	    		
            VideoPlayback.changeToLiveVideo();	
		} else {
		    disableDateTime();
		}
    }	
	@Override
	public void notifyMediaPlayerBufferingUpdate(){}
	@Override
	public void notifyTouchEvent(MotionEvent event) {
		// While DataProcess.isPoorConnectionQuality is set, touches on the video are ignored
		// entirely.
		if (!DataProcess.isPoorConnectionQuality) {
 
		PointF curr = new PointF(event.getX(), event.getY());
		switch (event.getActionMasked()) {
        	case MotionEvent.ACTION_DOWN:
        		// Down and move both call the hide path, so dragging across the video hides the
        		// controls. Only a short tap, checked on up, can show them again.
        		last.set(curr);
        		start.set(last);
        		controlUiForActionDown();
        		break;
        	
        	case MotionEvent.ACTION_MOVE:   
        		last.set(curr.x, curr.y);
        		controlUiForActionDown();
        		break;
        	
        	case MotionEvent.ACTION_UP:   
        		int xDiff = (int) Math.abs(curr.x - start.x);
        		int yDiff = (int) Math.abs(curr.y - start.y);
        		if (xDiff < CLICK && yDiff < CLICK) {
        			controlUiForActionUp();
        		}
        		break;
       	}
		}
	}
	
	@Override
	public void notifyKeyEvent(KeyEvent event) {
		// The two volume keys refresh the mute icons of both control sets, so both match the new
		// stream volume.
		switch (event.getKeyCode()) {
        	case KeyEvent.KEYCODE_VOLUME_DOWN:
        	case KeyEvent.KEYCODE_VOLUME_UP:
				setVolumesIcon();
				setVolumesIconHistory();
				break;
		}
	}	
	
	@Override
	public void controlUiForActionDown() {
    	// Hides the active bar only when it is visible, the screen is landscape and no animation
    	// runs. It never shows the bar, and it sets checkBtnIsHide so clicks are ignored while
    	// hidden.
    	if (!AnimationController.isAnimEnable && !isPortrait) {
    		if (!DataProcess.isLiveVideoUi) {
    			if (mControlViewHistory.getVisibility() == View.VISIBLE) {
    				// Disable the Media Controller.
    				checkBtnIsHide = true;
                    AnimationController.startAnimation(mControlViewHistory, AnimationController.AnimAction.OUT_TO_BOTTOM);
                    mCloseVideo_L.setVisibility(View.GONE);
	        	    mLiveBtn_History.setVisibility(View.GONE);
    			} 
    		} else {
	    		if (mControlView_L_Bottom.getVisibility() == View.VISIBLE) {
	    			checkBtnIsHide = true;
	                AnimationController.startAnimation(mControlView_L_Bottom, AnimationController.AnimAction.OUT_TO_BOTTOM);
	                mCloseVideo_L.setVisibility(View.GONE);
		        	mYoutubeLive_L.setVisibility(View.GONE);	
		        	mControlView_L_Top_Live_Icon.setVisibility(View.GONE);		        		    	        	
	    		} 
    		}
    	}		
	}
	
	@Override
	public void controlUiForActionUp() {
		// Toggles the active bar. A visible bar slides out and clicks are blocked. A hidden bar
		// slides in, clicks are allowed again, and startTimerRun begins a new SHOW_TIME window.
		if (!AnimationController.isAnimEnable && !isPortrait) {
			if (!DataProcess.isLiveVideoUi) {
				if (mControlViewHistory.getVisibility() == View.VISIBLE) {
					// Disable the Media Controller.
					checkBtnIsHide = true;
                    AnimationController.startAnimation(mControlViewHistory, AnimationController.AnimAction.OUT_TO_BOTTOM);
                    mCloseVideo_L.setVisibility(View.GONE);
                    mLiveBtn_History.setVisibility(View.GONE);
				} else {					
					checkBtnIsHide = false;								
                    AnimationController.startAnimation(mControlViewHistory, AnimationController.AnimAction.IN_FROM_BOTTOM);
        			startTimerRun();
        			
                    mCloseVideo_L.setVisibility(View.VISIBLE);
                    mLiveBtn_History.setVisibility(View.VISIBLE);
                }
			} else {
	    		if (mControlView_L_Bottom.getVisibility() == View.VISIBLE) {
	    			checkBtnIsHide=true;
	                AnimationController.startAnimation(mControlView_L_Bottom, AnimationController.AnimAction.OUT_TO_BOTTOM);
	                mCloseVideo_L.setVisibility(View.GONE);	
		        	mControlView_L_Top_Live_Icon.setVisibility(View.GONE);
	    		} else {
	    			checkBtnIsHide=false;
	                AnimationController.startAnimation(mControlView_L_Bottom, AnimationController.AnimAction.IN_FROM_BOTTOM);
           			startTimerRun();	    				
           			
	                mCloseVideo_L.setVisibility(View.VISIBLE);
		        	mControlView_L_Top_Live_Icon.setVisibility(View.VISIBLE);
	    		}	    		
			}
		}
	}
	
	/**
	 * These overrides return fixed values, false or null, whatever the state of the views.
	 */
	@Override
	public boolean isScreenPortraitState() {
		return false;
	}

	@Override
	public View getLoadingView() {
		return null;
	}

	@Override
	public RelativeLayout getTopIndicateLayout() {
		return null;
	}

	@Override
	public RelativeLayout getBottomIndicateLayout() {
		return null;
	}
	
	@Override
	public void showPoorConnectionQualityDialog() {
		// Shows the poor-connection message by starting the ShowDialog activity from mContext.
		Intent intent = new Intent();
		intent.setClass(mContext, ShowDialog.class);
		mContext.startActivity(intent);		
	}
	
	/**
	 * Drops the player and audio references, releases History and stops the loading thread. Then,
	 * for each view, it removes listeners, detaches and clears background drawables, destroys
	 * drawing caches and nulls the field. Most fields are null afterwards, so the other UI methods
	 * of this class cannot be used after this.
	 */
	@Override
	public void resetData() {
		if (mPlayerCenter != null) {    		
			mPlayerCenter = null;
        }
		if (audioManager != null) {
			audioManager = null;
		}
		if (mHistory != null){
			mHistory.release();
		}
		if (mCheckLoadingFinishThread != null) {
			mCheckLoadingFinishThread.stopThread();
		}
			
		if (mLiveBtn_History != null) {
			mLiveBtn_History.setOnClickListener(null);
    		if (mLiveBtn_History.getBackground() != null) {
    			mLiveBtn_History.getBackground().setCallback(null);
    			mLiveBtn_History.setBackgroundResource(0);
    		}
    		mLiveBtn_History.destroyDrawingCache();    			    	    	
			mLiveBtn_History = null;
		}
		if (mScreenShot_History != null) {
			mScreenShot_History.setOnClickListener(null);
    		if (mScreenShot_History.getBackground() != null) {
    			mScreenShot_History.getBackground().setCallback(null);
    			mScreenShot_History.setBackgroundResource(0);
    		}
    		mScreenShot_History.destroyDrawingCache();    			
			mScreenShot_History = null;
		}
		if (mVideoViewRefresh_History != null) {
			mVideoViewRefresh_History.setOnClickListener(null);
    		if (mVideoViewRefresh_History.getBackground() != null) {
    			mVideoViewRefresh_History.getBackground().setCallback(null);
    			mVideoViewRefresh_History.setBackgroundResource(0);
    		}
    		mVideoViewRefresh_History.destroyDrawingCache();    			
			mVideoViewRefresh_History = null;
		}
		if (mVideoViewRefresh180_History != null) {
			mVideoViewRefresh180_History.setOnClickListener(null);
    		if (mVideoViewRefresh180_History.getBackground() != null) {
    			mVideoViewRefresh180_History.getBackground().setCallback(null);
    			mVideoViewRefresh180_History.setBackgroundResource(0);
    		}
    		mVideoViewRefresh180_History.destroyDrawingCache();    			
			mVideoViewRefresh180_History = null;
		}
		if (mTwoDimOrThreeDimBtnHistory != null) {
			mTwoDimOrThreeDimBtnHistory.setOnClickListener(null);
    		if (mTwoDimOrThreeDimBtnHistory.getBackground() != null) {
    			mTwoDimOrThreeDimBtnHistory.getBackground().setCallback(null);
    			mTwoDimOrThreeDimBtnHistory.setBackgroundResource(0);
    		}
    		mTwoDimOrThreeDimBtnHistory.destroyDrawingCache();    			
			mTwoDimOrThreeDimBtnHistory = null;
		}
		if (mVideoViewMute_History != null) {
			mVideoViewMute_History.setOnClickListener(null);
    		if (mVideoViewMute_History.getBackground() != null) {
    			mVideoViewMute_History.getBackground().setCallback(null);
    			mVideoViewMute_History.setBackgroundResource(0);
    		}
    		mVideoViewMute_History.destroyDrawingCache();    			
			mVideoViewMute_History = null;
		}
		if (mMakeClipBtnHistory != null) {
			mMakeClipBtnHistory.setOnClickListener(null);
    		if (mMakeClipBtnHistory.getBackground() != null) {
    			mMakeClipBtnHistory.getBackground().setCallback(null);
    			mMakeClipBtnHistory.setBackgroundResource(0);
    		}
    		mMakeClipBtnHistory.destroyDrawingCache();    			
			mMakeClipBtnHistory = null;
		}		
		if (mWindowsUpDownSwitch != null) {
			mWindowsUpDownSwitch.setOnClickListener(null);
    		if (mWindowsUpDownSwitch.getBackground() != null) {
    			mWindowsUpDownSwitch.getBackground().setCallback(null);
    			mWindowsUpDownSwitch.setBackgroundResource(0);
    		}
    		mWindowsUpDownSwitch.destroyDrawingCache();    			
			mWindowsUpDownSwitch = null;
		}
		if (mPlayerControlRightHistory != null) {
			mPlayerControlRightHistory.clearAnimation();
    		mPlayerControlRightHistory.removeAllViews();

    		if (mPlayerControlRightHistory.getBackground() != null) {
    			mPlayerControlRightHistory.getBackground().setCallback(null);
    			mPlayerControlRightHistory.setBackgroundResource(0);    			  		    			
    		}
    		mPlayerControlRightHistory.destroyDrawingCache();    			
			mPlayerControlRightHistory = null;
		}
		if (mPlayerControlLeftHistory != null) {
			mPlayerControlLeftHistory.clearAnimation();
    		mPlayerControlLeftHistory.removeAllViews();
    		if (mPlayerControlLeftHistory.getBackground() != null) {
    			mPlayerControlLeftHistory.getBackground().setCallback(null);
    			mPlayerControlLeftHistory.setBackgroundResource(0);    			
    		}
    		mPlayerControlLeftHistory.destroyDrawingCache();    			
			mPlayerControlLeftHistory = null;
		}
		if (mPlayerControlHistory != null) {
			mPlayerControlHistory.clearAnimation();
    		mPlayerControlHistory.removeAllViews();
    		if (mPlayerControlHistory.getBackground() != null) {
    			mPlayerControlHistory.getBackground().setCallback(null);
    			mPlayerControlHistory.setBackgroundResource(0);    			
    		}
    		mPlayerControlHistory.destroyDrawingCache();    			
			mPlayerControlHistory = null;
		}
		if (mTimelinePointer != null) {
			mTimelinePointer.clearAnimation();
    		mTimelinePointer.removeAllViews();
    		if (mTimelinePointer.getBackground() != null) {
    			mTimelinePointer.getBackground().setCallback(null);
    			mTimelinePointer.setBackgroundResource(0);   			
    		}
    		mTimelinePointer.destroyDrawingCache();    			
			mTimelinePointer = null;
		}
		if (mTimebarForScrollView != null) {
			mTimebarForScrollView.clearAnimation();
    		mTimebarForScrollView.removeAllViews();
    		if (mTimebarForScrollView.getBackground() != null) {
    			mTimebarForScrollView.getBackground().setCallback(null);
    			mTimebarForScrollView.setBackgroundResource(0);    			
    		}
    		mTimebarForScrollView.destroyDrawingCache();    			
			mTimebarForScrollView = null;
		}
		if (mTimebarRelativeLayout != null) {
			mTimebarRelativeLayout.clearAnimation();
    		mTimebarRelativeLayout.removeAllViews();
    		if (mTimebarRelativeLayout.getBackground() != null) {
    			mTimebarRelativeLayout.getBackground().setCallback(null);
    			mTimebarRelativeLayout.setBackgroundResource(0);    			
    		}
    		mTimebarRelativeLayout.destroyDrawingCache();    			
			mTimebarRelativeLayout = null;
		}
		if (mTimebarHorizontalScrollView != null) {
			mTimebarHorizontalScrollView.clearAnimation();
    		mTimebarHorizontalScrollView.removeAllViews();
    		if (mTimebarHorizontalScrollView.getBackground() != null) {
    			mTimebarHorizontalScrollView.getBackground().setCallback(null);
    			mTimebarHorizontalScrollView.setBackgroundResource(0);    			
    		}
    		// The scroll listener is taken off the view tree observer before the field is nulled.
    		// Otherwise the observer would keep the listener and keep calling it.
    		mTimebarHorizontalScrollView.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
    		mTimebarHorizontalScrollView.destroyDrawingCache();    			
			mTimebarHorizontalScrollView = null;
		}
		if (mOnScrollChangedListener != null) {
			mOnScrollChangedListener = null;
		}
		if (mTimeLineLayout != null) {
			mTimeLineLayout.clearAnimation();
    		mTimeLineLayout.removeAllViews();
    		mTimeLineLayout.setOnTouchListener(null);
    		if (mTimeLineLayout.getBackground() != null) {
    			mTimeLineLayout.getBackground().setCallback(null);
    			mTimeLineLayout.setBackgroundResource(0);   			   			
    		}
    		mTimeLineLayout.destroyDrawingCache();    			
			mTimeLineLayout = null;
		}
		if (mTimeAddBtn != null) {
			mTimeAddBtn.setOnClickListener(null);
    		if (mTimeAddBtn.getBackground() != null) {
    			mTimeAddBtn.getBackground().setCallback(null);
    			mTimeAddBtn.setBackgroundResource(0);    			
    		}
    		mTimeAddBtn.destroyDrawingCache();    			
			mTimeAddBtn = null;
		}
		if (mTimeMinusBtn != null) {
			mTimeMinusBtn.setOnClickListener(null);
    		if (mTimeMinusBtn.getBackground() != null) {
    			mTimeMinusBtn.getBackground().setCallback(null);
    			mTimeMinusBtn.setBackgroundResource(0);    			
    		}
    		mTimeMinusBtn.destroyDrawingCache();    			
			mTimeMinusBtn = null;
		}
		if (mTimeControl != null) {
			mTimeControl.clearAnimation();
    		mTimeControl.removeAllViews();
    		if (mTimeControl.getBackground() != null) {
    			mTimeControl.getBackground().setCallback(null);
    			mTimeControl.setBackgroundResource(0);    			
    		}
    		mTimeControl.destroyDrawingCache();    			
			mTimeControl = null;
		}
		if (mTimeLineLayoutBottom != null) {
			mTimeLineLayoutBottom.clearAnimation();
    		mTimeLineLayoutBottom.removeAllViews();
    		mTimeLineLayoutBottom.setOnTouchListener(null);
    		if (mTimeLineLayoutBottom.getBackground() != null) {
    			mTimeLineLayoutBottom.getBackground().setCallback(null);
    			mTimeLineLayoutBottom.setBackgroundResource(0);   			   			
    		}
    		mTimeLineLayoutBottom.destroyDrawingCache();    			
			mTimeLineLayoutBottom = null;
		}
		if (mControlViewHistory != null) {
			mControlViewHistory.clearAnimation();
    		mControlViewHistory.removeAllViews();
    		if (mControlViewHistory.getBackground() != null) {
    			mControlViewHistory.getBackground().setCallback(null);
    			mControlViewHistory.setBackgroundResource(0);   			   			
    		}
    		mControlViewHistory.destroyDrawingCache();    			
			mControlViewHistory = null;
		}
		if (mCloseVideo_L != null) {
			mCloseVideo_L.setOnClickListener(null);
    		if (mCloseVideo_L.getBackground() != null) {
    			mCloseVideo_L.getBackground().setCallback(null);
    			mCloseVideo_L.setBackgroundResource(0);    			
    		}
    		mCloseVideo_L.destroyDrawingCache();    			
			mCloseVideo_L = null;
		}
		if (mLeftArrowBtn != null) {
			mLeftArrowBtn.setOnClickListener(null);
    		if (mLeftArrowBtn.getBackground() != null) {
    			mLeftArrowBtn.getBackground().setCallback(null);
    			mLeftArrowBtn.setBackgroundResource(0);    			
    		}
    		mLeftArrowBtn.destroyDrawingCache();    			
			mLeftArrowBtn = null;
		}
		if (mRightArrowBtn != null) {
			mRightArrowBtn.setOnClickListener(null);
    		if (mRightArrowBtn.getBackground() != null) {
    			mRightArrowBtn.getBackground().setCallback(null);
    			mRightArrowBtn.setBackgroundResource(0);    			
    		}
    		mRightArrowBtn.destroyDrawingCache();    			
			mRightArrowBtn = null;
		}
		if (mYoutubeLive_L != null) {
			mYoutubeLive_L.setOnClickListener(null);
    		if (mYoutubeLive_L.getBackground() != null) {
    			mYoutubeLive_L.getBackground().setCallback(null);
    			mYoutubeLive_L.setBackgroundResource(0);    			
    		}
    		mYoutubeLive_L.destroyDrawingCache();    			
			mYoutubeLive_L = null;
		}
		if (mScreenShot_L != null) {
			mScreenShot_L.setOnClickListener(null);
    		if (mScreenShot_L.getBackground() != null) {
    			mScreenShot_L.getBackground().setCallback(null);
    			mScreenShot_L.setBackgroundResource(0);   			   			
    		}
    		mScreenShot_L.destroyDrawingCache();    			
			mScreenShot_L = null;
		}
		if (mLiveIcon != null) {
			mLiveIcon.setOnClickListener(null);
    		if (mLiveIcon.getBackground() != null) {
    			mLiveIcon.getBackground().setCallback(null);
    			mLiveIcon.setBackgroundResource(0);    			
    		}
    		mLiveIcon.destroyDrawingCache();      			
			mLiveIcon = null;
		} 
		if (mPushTalk_L != null) {
			mPushTalk_L.destroyDrawingCache();
			mPushTalk_L.setOnClickListener(null);
    		if (mPushTalk_L.getBackground() != null) {
    			mPushTalk_L.getBackground().setCallback(null);
    			mPushTalk_L.setBackgroundResource(0);    			
    		}
    		mPushTalk_L.destroyDrawingCache();      			
			mPushTalk_L = null;
		}
		if (mVideoViewMute != null) {
			mVideoViewMute.setOnClickListener(null);
    		if (mVideoViewMute.getBackground() != null) {
    			mVideoViewMute.getBackground().setCallback(null);
    			mVideoViewMute.setBackgroundResource(0);   			    			
    		}
    		mVideoViewMute.destroyDrawingCache();      			
			mVideoViewMute = null;
		}
		if (mTwoDimOrThreeDimBtn != null) {
			mTwoDimOrThreeDimBtn.setOnClickListener(null);
    		if (mTwoDimOrThreeDimBtn.getBackground() != null) {
    			mTwoDimOrThreeDimBtn.getBackground().setCallback(null);
    			mTwoDimOrThreeDimBtn.setBackgroundResource(0);    			
    		}
    		mTwoDimOrThreeDimBtn.destroyDrawingCache();    			
			mTwoDimOrThreeDimBtn = null;
		}
		if (mVideoViewRefresh != null) {
			mVideoViewRefresh.setOnClickListener(null);
    		if (mVideoViewRefresh.getBackground() != null) {
    			mVideoViewRefresh.getBackground().setCallback(null);
    			mVideoViewRefresh.setBackgroundResource(0);    			
    		}
    		mVideoViewRefresh.destroyDrawingCache();    			
			mVideoViewRefresh = null;
		}
		if (mVideoViewRefresh180 != null) {
			mVideoViewRefresh180.setOnClickListener(null);
    		if (mVideoViewRefresh180.getBackground() != null) {
    			mVideoViewRefresh180.getBackground().setCallback(null);
    			mVideoViewRefresh180.setBackgroundResource(0);    			
    		}
    		mVideoViewRefresh180.destroyDrawingCache();    			
			mVideoViewRefresh180 = null;
		}
		if (mAddFriendBtn != null) { 
			mAddFriendBtn.setOnClickListener(null);
    		if (mAddFriendBtn.getBackground() != null) {
    			mAddFriendBtn.getBackground().setCallback(null);
    			mAddFriendBtn.setBackgroundResource(0);    			
    		}
    		mAddFriendBtn.destroyDrawingCache();    			
			mAddFriendBtn = null;
		}
		if (mShareBtn != null) {
			mShareBtn.setOnClickListener(null);
    		if (mShareBtn.getBackground() != null) {
    			mShareBtn.getBackground().setCallback(null);
    			mShareBtn.setBackgroundResource(0);  			    			
    		}
    		mShareBtn.destroyDrawingCache();    			
			mShareBtn = null;
		}
		if (mYoutubeLiveBtn != null) {
			mYoutubeLiveBtn.setOnClickListener(null);
    		if (mYoutubeLiveBtn.getBackground() != null) {
    			mYoutubeLiveBtn.getBackground().setCallback(null);
    			mYoutubeLiveBtn.setBackgroundResource(0);   			   			
    		}
    		mYoutubeLiveBtn.destroyDrawingCache();    			
			mYoutubeLiveBtn = null;
		}
		if (mPaddingView1 != null) {
			mPaddingView1.clearAnimation();
    		if (mPaddingView1.getBackground() != null) {
    			mPaddingView1.getBackground().setCallback(null);
    			mPaddingView1.setBackgroundResource(0);     			
    		}
    		mPaddingView1.destroyDrawingCache();    			
			mPaddingView1 = null;
		}
		if (mPaddingView2 != null) {
			mPaddingView2.clearAnimation();
    		if (mPaddingView2.getBackground() != null) {
    			mPaddingView2.getBackground().setCallback(null);
    			mPaddingView2.setBackgroundResource(0);    			
    		}
    		mPaddingView2.destroyDrawingCache();    			
			mPaddingView2 = null;
		}
		if (mPaddingView3 != null) {
			mPaddingView3.clearAnimation();
    		if (mPaddingView3.getBackground() != null) {
    			mPaddingView3.getBackground().setCallback(null);
    			mPaddingView3.setBackgroundResource(0);   			   			
    		}
    		mPaddingView3.destroyDrawingCache();    			
			mPaddingView3 = null;
		}
		if (mSevenDaycvr_L != null) {
			mSevenDaycvr_L.setOnClickListener(null);
    		if (mSevenDaycvr_L.getBackground() != null) {
    			mSevenDaycvr_L.getBackground().setCallback(null);
    			mSevenDaycvr_L.setBackgroundResource(0);     			
    		}
    		mSevenDaycvr_L.destroyDrawingCache();    			
			mSevenDaycvr_L = null;
		}
		// Runs after many fields are nulled but before mControlView_L_Bottom, mSpeakTimeView and
		// mLoadingView are, so callbacks posted on those three views are still removed.
		removePlaybackUiCallbacks();
		if (mPlayerControlView != null) {
			mPlayerControlView.clearAnimation();
    		mPlayerControlView.removeAllViews();
    		if (mPlayerControlView.getBackground() != null) {
    			mPlayerControlView.getBackground().setCallback(null);
    		}
    		mPlayerControlView.destroyDrawingCache();
    		mPlayerControlView = null;
		}
		if (mHorizontalScrollView != null) {
			mHorizontalScrollView.clearAnimation();
    		mHorizontalScrollView.removeAllViews();
    		if (mHorizontalScrollView.getBackground() != null) {
    			mHorizontalScrollView.getBackground()
    				.setCallback(null);
    		}
    		mHorizontalScrollView.destroyDrawingCache();    			
    		mHorizontalScrollView = null;
		}
		if (mControlView_L_Bottom != null) {
			mControlView_L_Bottom.clearAnimation();
    		mControlView_L_Bottom.removeAllViews();
    		if (mControlView_L_Bottom.getBackground() != null) {
    			mControlView_L_Bottom.getBackground().setCallback(null);
    		}
    		mControlView_L_Bottom.destroyDrawingCache();
    		mControlView_L_Bottom = null;
		}
		if (mControlView_L_Top != null) {
			mControlView_L_Top.clearAnimation();
    		mControlView_L_Top.removeAllViews();
    		if (mControlView_L_Top.getBackground() != null) {
    			mControlView_L_Top.getBackground().setCallback(null);
    		}
    		mControlView_L_Top.destroyDrawingCache();
    		mControlView_L_Top = null;
		}
		if (mControlView_L_Top_Live_Icon != null) {
			mControlView_L_Top_Live_Icon.clearAnimation();
    		mControlView_L_Top_Live_Icon.removeAllViews();
    		if (mControlView_L_Top_Live_Icon.getBackground() != null) {
    			mControlView_L_Top_Live_Icon.getBackground().setCallback(null);
    		}
    		mControlView_L_Top_Live_Icon.destroyDrawingCache();
    		mControlView_L_Top_Live_Icon = null;
		}
		if (mControlView_L_Top_Youtube_Live != null) {
			mControlView_L_Top_Youtube_Live.clearAnimation();
    		mControlView_L_Top_Youtube_Live.removeAllViews();
    		if (mControlView_L_Top_Youtube_Live.getBackground() != null) {
    			mControlView_L_Top_Youtube_Live.getBackground()
    				.setCallback(null);
    		}
    		mControlView_L_Top_Youtube_Live.destroyDrawingCache();
    		mControlView_L_Top_Youtube_Live = null;
		}
		if (mSpeakTimeView != null) {
			mSpeakTimeView.clearAnimation();
    		mSpeakTimeView.removeAllViews();
    		if (mSpeakTimeView.getBackground() != null) {
    			mSpeakTimeView.getBackground().setCallback(null);
    			mSpeakTimeView.setBackgroundResource(0);
    		}
    		mSpeakTimeView.destroyDrawingCache();
    		mSpeakTimeView = null;
		}
		if (mRecordingAnimation != null) {
			mRecordingAnimation = null;
		}
		// Runnable
		if (dateTimeRun != null) {
			dateTimeRun = null;
		}
		if (speakTimeRun != null) {
			speakTimeRun = null;
		}
		if (timerRun != null) {
			timerRun = null;
		}
		if (uiRunnable != null) {
			uiRunnable = null;
		}
		if (currentPointerTimeRun != null) {
			currentPointerTimeRun = null;
		}
		// Object use for Inflate Layout
		if (inflater != null) {
			inflater = null;
		}
		if (mControlView != null) {
			mControlView.clearAnimation();
    		if (mControlView.getBackground() != null) {
    			mControlView.getBackground().setCallback(null);
    			mControlView.setBackgroundResource(0);    			
    		}
    		mControlView.destroyDrawingCache();
    		mControlView = null;
		}
		if (mLoadingView != null) {			
			mLoadingView.clearAnimation();
    		if (mLoadingView.getBackground() != null) {
    			mLoadingView.getBackground().setCallback(null);
    		}
    		mLoadingView.destroyDrawingCache();
    		mLoadingView = null;
		}
		if (mLoadingTimerRun != null) {
			mLoadingTimerRun = null;
		}
		if (currentPointerTimeRun != null) {
			currentPointerTimeRun = null;
		}
		if (mParams != null) {
			mParams = null;
		}
		
		if (last != null) {
			last = null;
		}
		
		if (start != null) {
			start = null;
		}
		
		if (this != null) {
			// Removes every child view from this layout, which detaches the inflated control and
			// loading views.
			this.removeAllViews();
			this.destroyDrawingCache();
			if (this.getBackground() != null) {
				this.getBackground().setCallback(null);
				this.setBackgroundResource(0);   			
			}
		}
		
	    // The static flag is shared between instances, so it is cleared here along with the static
	    // loading view.
	    isLoadingDialogEnable = false;
	}
	
}
