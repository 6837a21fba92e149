/*
 * Implements the playback overlay for a texture-surface player. It stacks an inflated control
 * layer and a loading layer, and chooses portrait or landscape controls from the display rotation.
 * It runs three self-reposting Runnables on its child views. A loading poller reads the player
 * position every second and toggles the loading icon and the date/time ticker. The ticker
 * refreshes the city, date and time texts every second. A landscape timer slides the left control
 * panel out after five seconds. The host drives the overlay through the PlaybackUi notifications,
 * and both stop and error cancel all posted callbacks.
 */
package com.eltera.ice.playback.ui;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.ice.R;
import com.eltera.ice.playback.nouse.IJKVideoPlayback;
import com.eltera.ice.playback.util.AnimationController;
import com.eltera.ice.playback.util.AnimationView;
import com.eltera.ice.playback360.dataprocess.CameraStatusDataProcess;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.playback360.player.PlayerCenter;

public class PlaybackUiForTextureSurface extends PlaybackUi {
	private static final String TAG = "PlaybackUiForNormal";
	
	/**
	 * Delay in milliseconds before the first date/time refresh after enableDateTime posts the
	 * ticker.
	 */
	private static final int ReceiveMsgIsArrivedTime = 1000;
	
	private PlayerCenter mPlayerCenter;
	private AnimationView mLiveIcon_P, mLiveIcon_L;	
	private TextView mDateText_P, mTimeText_P, mCityText_P, mDateText_L, mTimeText_L, mCityText_L;
	private TextView mCameraTitle;
	private IJKVideoPlayback mIJKVideoPlayback = new IJKVideoPlayback();
	
	private Context mContext;
	private boolean isPortrait;
	/**
	 * Last observed playback position in whole seconds. The loading poller compares against it to
	 * tell progress from a stall, and the go-to-live click resets it to 0.
	 */
	private long prePosition = 0;
	/**
	 * pauseTime is the elapsedRealtime at which the position was first seen not advancing, and
	 * isPauseOneSec marks that such a stall is being timed.
	 */
	private long pauseTime;
	private boolean isPauseOneSec;	
	/**
	 * Start of the landscape auto-hide countdown; each call to startDisappearViewTimer resets it.
	 */
	private long clickTime; 
	
	private LoadingTimerRun mLoadingTimerRun = new LoadingTimerRun();
	
	private RelativeLayout mControlView_P, mControlView_L_Left;	
	private RelativeLayout mTopIndicate, mBottomIndicate;
	private View mControlView, mLoadingView;
	private ImageButton mLiveBtn_P, mLiveBtn_L;
	
	public PlaybackUiForTextureSurface(Context context, PlayerCenter mediaPlayer) {
		super(context);
		mContext = context;
		mPlayerCenter = mediaPlayer;
		// The Context passed in must itself be an IJKVideoPlayback, or this cast throws
		// ClassCastException; the instance created in the field initialiser is discarded here.
		mIJKVideoPlayback = (IJKVideoPlayback)mContext;
		initViewLayer(context);
	}

	public void setPlayerCenter(PlayerCenter playerCenter) {
		mPlayerCenter = playerCenter;
	}

	private void initViewLayer(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		mControlView = inflater.inflate(R.layout.playback_controlview, null);
		mLoadingView = inflater.inflate(R.layout.playback_loadingview, null);
		
		// Both layers share one params object. The loading layer is added second, so it draws
		// above the controls.
		LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);		
		addView(mControlView, params);
		addView(mLoadingView, params);
		findView();
	}
	
	/**
	 * Caches child views looked up under this view; it runs again on every orientation change so
	 * the cached references match the current hierarchy.
	 */
	private void findView() {
		mControlView_P = (RelativeLayout) findViewById(R.id.player_control_portrait);
		mControlView_L_Left = (RelativeLayout) findViewById(R.id.player_control_left);
		mTopIndicate = (RelativeLayout) findViewById(R.id.top_indicate);
		mBottomIndicate = (RelativeLayout) findViewById(R.id.bottom_indicate);
		mLiveIcon_P = (AnimationView) findViewById(R.id.live_icon_p);
		mLiveIcon_L = (AnimationView) findViewById(R.id.live_icon_l);
		mLiveBtn_P = (ImageButton) findViewById(R.id.live_btn_p);
		mLiveBtn_L = (ImageButton) findViewById(R.id.live_btn_l);
		mCityText_P = (TextView) findViewById(R.id.citytext_p);
		mDateText_P = (TextView) findViewById(R.id.datetext_p);
		mTimeText_P = (TextView) findViewById(R.id.timetext_p);
		mCityText_L = (TextView) findViewById(R.id.citytext_l);
		mDateText_L = (TextView) findViewById(R.id.datetext_l);
		mTimeText_L = (TextView) findViewById(R.id.timetext_l);
	}
	
	@Override
	public void notifyScreenOrientationChanged() {
		findView();
		setLayout();
	}

	/**
	 * enableDateTime runs before setLayout sets isPortrait, so on the first resume the ticker is
	 * posted on the landscape panel. It still updates the right texts, because dateTimeRun reads
	 * isPortrait each time it runs.
	 */
	@Override
	public void notifyActivityResume() {
		enableLoadingIcon();
		enableDateTime();	
		setTitleToControlView();
		setLayout();
	}
	
	@Override
	public void notifyActivityPause() {
		
	}
	
	@Override
	public void notifyActivityStop() {
		removePlaybackUiCallbacks();
	}
	
	@Override
	public void notifyMediaPlayerPrepared() {
		// Starts the loading poller 50 ms after prepare; from then on it reposts itself every
		// second until removePlaybackUiCallbacks cancels it.
		mLoadingView.postDelayed(mLoadingTimerRun, 50);
	}
	
	@Override
	public void notifyMediaPlayerError() {		
		removePlaybackUiCallbacks();
	}

	@Override
	public void notifyMediaPlayerCompletion() {
		// Completion stops the ticker and shows the loading icon, but the loading poller keeps
		// running.
		disableDateTime();
		enableLoadingIcon();
	}

	@Override
	public void notifyMediaPlayerBufferingUpdate() {

	}
	
	/**
	 * Looks up the title bar on every resume and wires its back and screenshot buttons to the
	 * PlaybackUi helpers; the txt_title view must exist under this view, or setText throws.
	 */
	private void setTitleToControlView() {		
		mCameraTitle = (TextView) findViewById(R.id.txt_title);
		mCameraTitle.setText(CameraStatusDataProcess.getCameraName());
		ImageView backImg = (ImageView)findViewById(R.id.btn_title_left); 
		backImg.setOnClickListener(mBackListener);
		backImg.setImageResource(R.drawable.btn_back_selector);
		backImg.setVisibility(VISIBLE);
		
		ImageView screenShot = (ImageView)findViewById(R.id.btn_title_right); 
		screenShot.setOnClickListener(mScreenShotListener);
		screenShot.setImageResource(R.drawable.btn_screenshot_selector_p);
		screenShot.setVisibility(VISIBLE);
	}
	
	/**
	 * Rotations 0 and 180 count as portrait and 90 and 270 as landscape. Portrait shows the
	 * portrait panel and both indicators and sets the video scale to 0.95. Landscape shows only
	 * the left panel at scale 1.0 and starts its auto-hide countdown.
	 */
	private void setLayout() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int mScreenRotation = wm.getDefaultDisplay().getRotation();
		switch (mScreenRotation) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			isPortrait = true;			
			mControlView_P.setVisibility(VISIBLE);										
			mTopIndicate.setVisibility(VISIBLE);
			mBottomIndicate.setVisibility(VISIBLE);
			mControlView_L_Left.setVisibility(GONE);
			mIJKVideoPlayback.setSmallerScale(0.95f); 					
			// DataProcess.isLiveVideoUi chooses between the live icon and a button that switches
			// to live; only the button gets a click listener.
			if (DataProcess.isLiveVideoUi) {
				mLiveIcon_P.setVisibility(VISIBLE);
				mLiveBtn_P.setVisibility(GONE);
			} else {
				mLiveIcon_P.setVisibility(GONE);
				mLiveBtn_P.setVisibility(VISIBLE);
				mLiveBtn_P.setOnClickListener(mTransToLiveListener);
			}									
			break;

		case Surface.ROTATION_90:	
		case Surface.ROTATION_270:
			isPortrait = false;
			mControlView_P.setVisibility(GONE);										
			mTopIndicate.setVisibility(GONE);
			mBottomIndicate.setVisibility(GONE);
			mControlView_L_Left.setVisibility(VISIBLE);
			mIJKVideoPlayback.setSmallerScale(1.0f);
			if (DataProcess.isLiveVideoUi) {
				mLiveIcon_L.setVisibility(VISIBLE);
				mLiveBtn_L.setVisibility(GONE);				
			} else {
				mLiveIcon_L.setVisibility(GONE);
				mLiveBtn_L.setVisibility(VISIBLE);
				mLiveBtn_L.setOnClickListener(mTransToLiveListener);
			}		
			startDisappearViewTimer();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears the ticker from the other orientation's panel before posting it on the current one.
	 */
	private void enableDateTime() {
		if(isPortrait) {
			mControlView_L_Left.removeCallbacks(dateTimeRun);
			mControlView_P.postDelayed(dateTimeRun, ReceiveMsgIsArrivedTime);
		} else {
			mControlView_P.removeCallbacks(dateTimeRun);
			mControlView_L_Left.postDelayed(dateTimeRun, ReceiveMsgIsArrivedTime);
		}
	}
	
	private void disableDateTime() {
		if(isPortrait) {			
			mControlView_P.removeCallbacks(dateTimeRun);			
		} else {
			mControlView_L_Left.removeCallbacks(dateTimeRun);
		}
	}
	
	@Override
	public void enableLoadingIcon() {
		// Toggles only between VISIBLE and INVISIBLE, so a loading view that is GONE stays hidden.
		if (mLoadingView.getVisibility() == View.INVISIBLE) {
			mLoadingView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void disableLoadingIcon() {		
		if (mLoadingView.getVisibility() == View.VISIBLE) {
			mLoadingView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Cancels every Runnable this class posts: the loading poller, the ticker on both panels and
	 * the landscape auto-hide timer.
	 */
	private void removePlaybackUiCallbacks() {
		mLoadingView.removeCallbacks(mLoadingTimerRun);
		mControlView_L_Left.removeCallbacks(dateTimeRun);
		mControlView_P.removeCallbacks(dateTimeRun);
		mControlView_L_Left.removeCallbacks(timerRun);
	}
	
	private OnClickListener mBackListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
        	onBackClicked();            
        }        
    };
    
    private OnClickListener mScreenShotListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
        	onScreenShotClicked();
        }        
    };
    
	/**
	 * Resets playback tracking before going live. It cancels the poller and zeroes prePosition so
	 * any later position counts as progress. It then stops the ticker, shows loading, notifies the
	 * listener and redraws the layout. The poller is not reposted here; it starts again only when
	 * notifyMediaPlayerPrepared is called.
	 */
	private OnClickListener mTransToLiveListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			mLoadingView.removeCallbacks(mLoadingTimerRun);
			prePosition = 0;
			disableDateTime();
			enableLoadingIcon();
			onTransToLiveClicked();
			setLayout();
		}		
    };
    
    /**
     * Records the start time, then timerRun checks it every 50 ms until 5 s have passed.
     */
    private void startDisappearViewTimer() {
    	clickTime = SystemClock.elapsedRealtime();
    	mControlView_L_Left.postDelayed(timerRun, 50);
    }
    
    // Polls the playback position every second and shows the loading icon once it has stalled for over 1.5 seconds
    private class LoadingTimerRun implements Runnable {	    
		@Override
		public void run() {
			if (mPlayerCenter == null){
				LogProcess.d(TAG, "mPlayerCenter == null");
			}
			int pos = 0;
			if (mPlayerCenter != null) {
				pos = mPlayerCenter.getCurrentPosition();
			}
			// A position of 0, whether because the player has not started or is null, skips all
			// checks but still reposts, so polling continues.
			if (pos > 0) {
				// Positions are compared in whole seconds: both 3000 ms and 3999 ms give 3, so
				// moving between them is not progress, but reaching 4000 ms is.
				if (pos/1000L > prePosition) {					
					LogProcess.d(TAG, "isPlaying() ---" + pos/1000L);
					isPauseOneSec = false;
					enableDateTime();
					disableLoadingIcon();
				} else if (pos/1000L == prePosition) {
					if (isPauseOneSec) {
						if (pauseTime > 0 && Math.abs(SystemClock.elapsedRealtime() - pauseTime) > 1500) {
							LogProcess.d(TAG, "is not Playing() --- " + pos/1000L);
							disableDateTime();
							enableLoadingIcon();				
						}
					} else {
						LogProcess.d(TAG, "pause Playing() --- " + pos/1000L);
						isPauseOneSec = true;
						pauseTime = SystemClock.elapsedRealtime();
					}
				}		
				// Stored even when the position went down, so the smaller value becomes the new
				// baseline; isPauseOneSec is not cleared in that case.
				prePosition = pos/1000L;						
			} 
			mLoadingView.postDelayed(mLoadingTimerRun, 1000);
		}
    }
	
	/**
	 * Reposts every 50 ms until clickTime is more than 5000 ms old. At that point it slides the
	 * left panel out if the panel is visible, and it stops reposting in either case.
	 */
	private Runnable timerRun = new Runnable() {
		@Override
		public void run() {
			if (clickTime > 0 && Math.abs(SystemClock.elapsedRealtime() - clickTime) > 5000) {
				if (mControlView_L_Left.getVisibility() == View.VISIBLE) {
					AnimationController.startAnimation(mControlView_L_Left, AnimationController.AnimAction.OUT_TO_LEFT);
				} else {
					mControlView_L_Left.removeCallbacks(timerRun);
				}
			} else {
				mControlView_L_Left.postDelayed(timerRun, 50);
			}
		}

	};
	
	/**
	 * Reads isPortrait on every tick, so after a rotation it updates the matching texts and
	 * reposts on that orientation's panel. The landscape time uses the getCameraTime overload that
	 * takes DataProcess.sourceMode.
	 */
	private Runnable dateTimeRun = new Runnable() {		
		@Override
		public void run() {
			if(isPortrait){
				mCityText_P.setText(CameraStatusDataProcess.getCameraCity());
				mDateText_P.setText(CameraStatusDataProcess.getCameraDate());
				mTimeText_P.setText(CameraStatusDataProcess.getCameraTime());
				mControlView_P.postDelayed(dateTimeRun, 1000);
			} else {
				mCityText_L.setText(CameraStatusDataProcess.getCameraCity());
				mDateText_L.setText(CameraStatusDataProcess.getCameraDate());
				mTimeText_L.setText(CameraStatusDataProcess.getCameraTime(DataProcess.sourceMode));
				mControlView_L_Left.postDelayed(dateTimeRun, 1000);
			}	
		}			
	};	
	
	/**
	 * Finger down only hides controls: in portrait both indicators hide when both are visible, and
	 * in landscape the left panel slides out. Nothing happens while
	 * AnimationController.isAnimEnable is true.
	 */
	@Override
	public void controlUiForActionDown() {
		if (!AnimationController.isAnimEnable) {
			if (isPortrait) {
				if (mTopIndicate.getVisibility() == View.VISIBLE && 
						mBottomIndicate.getVisibility() == View.VISIBLE) {
					AnimationController.startAnimation(mTopIndicate, AnimationController.AnimAction.Out_TO_TOP);
					AnimationController.startAnimation(mBottomIndicate, AnimationController.AnimAction.OUT_TO_BOTTOM);
				}				
			} else {
				if (mControlView_L_Left.getVisibility() == View.VISIBLE) {
					AnimationController.startAnimation(mControlView_L_Left, AnimationController.AnimAction.OUT_TO_LEFT);					
				} 
			}
		}	
	}

	/**
	 * Finger up toggles the controls: visible controls are hidden and hidden ones are brought
	 * back. In portrait, if only one indicator is visible, both are animated in. Bringing the
	 * landscape panel back restarts the 5 s auto-hide.
	 */
	@Override
	public void controlUiForActionUp() {
		if (!AnimationController.isAnimEnable) {
			if (isPortrait) {
				if (mTopIndicate.getVisibility() == View.VISIBLE && 
						mBottomIndicate.getVisibility() == View.VISIBLE) {
					AnimationController.startAnimation(mTopIndicate, AnimationController.AnimAction.Out_TO_TOP);
					AnimationController.startAnimation(mBottomIndicate, AnimationController.AnimAction.OUT_TO_BOTTOM);
				} else {
					AnimationController.startAnimation(mTopIndicate, AnimationController.AnimAction.IN_FROM_TOP);
					AnimationController.startAnimation(mBottomIndicate, AnimationController.AnimAction.IN_FROM_BOTTOM);					
				}				
			} else {
				if (mControlView_L_Left.getVisibility() == View.VISIBLE) {
					AnimationController.startAnimation(mControlView_L_Left, AnimationController.AnimAction.OUT_TO_LEFT);
				} else {
					AnimationController.startAnimation(mControlView_L_Left, AnimationController.AnimAction.IN_FROM_LEFT);
					startDisappearViewTimer();
				}
			}
		}	
	}

	@Override
	public boolean isScreenPortraitState() {
		return isPortrait;
	}

	@Override
	public View getLoadingView() {
		return mLoadingView;
	}

	/**
	 * The touch, key, dialog and reset hooks do nothing in this implementation.
	 */
	@Override
	public void notifyTouchEvent(MotionEvent event) {

	}

	@Override
	public RelativeLayout getTopIndicateLayout() {
		return mTopIndicate;
	}

	@Override
	public RelativeLayout getBottomIndicateLayout() {
		return mBottomIndicate;
	}

	@Override
	public void notifyKeyEvent(KeyEvent event) {

	}

	@Override
	public void showPoorConnectionQualityDialog() {

	}

	@Override
	public void resetData() {

	}

	/**
	 * Returns false unconditionally.
	 */
	@Override
	public boolean isLoadingDialogEnable() {
		return false;
	}

}
