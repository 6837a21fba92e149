/*
 * Plays an RTSP video stream on a SurfaceView in a fullscreen activity and shows live frame, data
 * and lost-packet counts. onCreate sets up the player, the shared Huzza instance and a 640x480
 * default surface size, and onResume reads the launch extras. For the "ICEp2p" and "poCam"
 * connection types it configures the Huzza forward layer, and playback starts in surfaceChanged
 * against a local RTSP port. For other types a worker thread asks for the stream URI and
 * mApiHandler starts playback with the result. Once the player reports its first frame size, the
 * surface is resized to that aspect and a one-second timer refreshes the stats until onPause; the
 * class also holds matrix-based pinch-zoom and drag logic for a TextureView.
 */
package com.eltera.ice.playback.nouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltera.ice.MainList;
import com.eltera.ice.R;
import com.eltera.ice.p2p.util.P2PManager;
import com.eltera.ice.playback.ui.PlaybackUi;
import com.eltera.ice.playback.util.Constants;
import com.eltera.ice.playback.util.Util;
import com.eltera.ice.util.ApiMessage;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;
import com.elvefen.huzza.Huzza;
import com.elvefen.rtspplayer.RtspPlayer;

/**
 * Implements both the player listener and the surface callback, so stream events and surface
 * lifecycle events both arrive in this activity.
 */
public class RtspPlayback extends Activity implements RtspPlayer.RtspListener, SurfaceHolder.Callback{
    
    private final static String TAG = "RtspPlayback";
    private Handler mHandler;
    private ICEManager mICEManager;
    
    private String streamingLink;
    private String cameraCity;
    private String cameraId;
    private String cameraName;
    private String cameraTimeStamp ;
    private String cameraTimezone;
    private boolean isLiveVideo;
    private String videoResolution;
    /**
     * Milliseconds derived from the camera_timeStamp extra, which is in seconds; it stays 0 when
     * the extra is absent or empty.
     */
    private long msecTimeStamp = 0;
    
    private int screenWidth;
    private int screenHeight;
    private Display mDisplay;
    
    private Context mContext;
    
    /**
     * Fitted video size in pixels computed by initPreview; pan and zoom clamping multiply it by
     * standardScale to get the current content size.
     */
    private float videoWidth;
    private float videoHeight;

    private TextureView mTextureView;
    private int actualVideoWidth;
    private int actualVideoHeight;
    /**
     * Letterbox margin on each side, half of the screen size minus the fitted video size; in
     * portrait the Y margin also includes surfaceTranslate.
     */
    private float redundantXSpace;
    private float redundantYSpace;
    /**
     * Multiplier applied on top of the fit ratio in initPreview; the default of 1 keeps a plain
     * fit.
     */
    private float vSmallerScale = 1.0f;
    /**
     * Vertical shift that centres the video between the portrait indicator bars; it is 0 in
     * landscape and also moves the zoom pivot in onScale.
     */
    private float surfaceTranslate;

    private PlaybackUi mPlaybackLayout;
    private ScaleGestureDetector mScaleDetector;
    
    //----------- View Mode Control Parameters ----------//
    private int viewMode = 0;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int CLICK = 3;
    //----------- PointF Parameters ----------//
    private PointF last = new PointF();
    /**
     * Touch points: last follows the finger during a drag, and start keeps the down position for
     * tap detection.
     */
    private PointF start = new PointF();
    //----------- Matrix Parameters ----------//
    private Matrix matrix;
    /**
     * Scratch array for Matrix.getValues, which needs nine entries, used to read the current
     * translation.
     */
    private float[] matrixValues;
    /**
     * Cumulative pinch zoom relative to the fitted size, kept between minScale and maxScale by
     * onScale.
     */
    private float standardScale = 1f;
    private float minScale = 1f;
    private float maxScale;

    /**
     * Connection type from the intent; "ICEp2p" or "poCam" (case-insensitive) selects the local
     * P2P route throughout the class.
     */
    private String deviceConntType;
    private String deviceType;
    
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    
    private TextView resolution;
    private TextView frameRate;
    private TextView bitRate;
    private TextView lostPacketRate;
    
    private String connectionType;
    private RtspPlayer mRtspPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Lets the layout extend under system bars and hides the status bar for fullscreen
        // playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mContext = RtspPlayback.this;        
        mICEManager = new ICEManager(mContext);
        mHandler = new Handler();
        // The player receives this activity, which implements RtspPlayer.RtspListener.
        mRtspPlayer = new RtspPlayer(this);
        
        // The Huzza instance lives in a static field of P2PManager and is created only when none
        // exists, so an existing instance is reused.
        if (P2PManager.huzza == null) {
            P2PManager.huzza = new Huzza();             
        }
        // The content view must be set before findView and initLayout, because both look up views
        // in this layout.
        setContentView(R.layout.activity_rtsp_player);
        findView();
        initLayout();
        Log.d(TAG, "onCreate()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Extras are read again on every resume, and then either P2P forwarding is set up, with
        // playback starting in surfaceChanged, or the URI lookup is started.
        getBundleData();
        
        if (deviceConntType != null 
                && (deviceConntType.equalsIgnoreCase("ICEp2p") || deviceConntType.equalsIgnoreCase("poCam"))) {
            setForwardLayerParas();
        } else {
            getCameraData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // Stops the repeating stats timer and the player together, so no tick reads stats after
        // the stream has stopped.
        mHandler.removeCallbacks(mVideoInfoTimer);
        if (mRtspPlayer != null) {
            mRtspPlayer.stop();
            Log.d(TAG, "RtspPlayer.stop()");
        }else Log.d(TAG, "enter onPause state, mRtspPlayer=null ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Clearing the reference makes the null checks in playVideo and onPause skip the destroyed
        // player.
        if (mRtspPlayer != null) {
            mRtspPlayer.destroy();
            mRtspPlayer = null;
        }else Log.d(TAG, "enter onStop state, mRtspPlayer=null ");
    }

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "ConfigurationChanged()");
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu has no entries.
        return true;
    }

    /**
     *find the Views in layout<br>
     *<br>
     */
    private void findView()
    {
    	mSurfaceView = (SurfaceView) this.findViewById(R.id.surface_view);
    	
    	resolution = (TextView)this.findViewById(R.id.resolution_txt);
    	frameRate = (TextView)this.findViewById(R.id.frame_rate_txt);
    	bitRate = (TextView)this.findViewById(R.id.bit_rate_txt);
    	lostPacketRate = (TextView)this.findViewById(R.id.lost_packet_txt);
    }
    
	private void initLayout(){
    	mSurfaceHolder = mSurfaceView.getHolder();
    	// Registering the callback here ensures surfaceCreated and surfaceChanged reach this
    	// activity when the surface is first made.
    	mSurfaceHolder.addCallback(this);
    	
        // Provisional 4:3 size until onStartPlaying reports the real stream size.
        setSurfaceViewSize(640, 480);
    }
    
    private void getBundleData()
    {
        // The empty Bundle is replaced at once by getExtras, which may be null; in that case every
        // field keeps its previous value.
        Bundle mbundle = new Bundle();
        mbundle = getIntent().getExtras();
        if (mbundle != null) {
            isLiveVideo = mbundle.getBoolean("live_video");
            cameraId = mbundle.getString("camera_id");
            cameraName = mbundle.getString("camera_name");
            cameraTimezone = mbundle.getString("camera_timezone");
            cameraTimeStamp = mbundle.getString("camera_timeStamp");
            cameraCity = mbundle.getString("camera_city");
            deviceConntType = mbundle.getString("device_conntType");
            deviceType = mbundle.getString("devType");
            if (cameraTimeStamp != null && !cameraTimeStamp.equals("")) {
            	// The extra is in seconds, so "1234" becomes 1,234,000 ms; non-numeric text makes
            	// Long.parseLong throw NumberFormatException.
            	msecTimeStamp = Long.parseLong(cameraTimeStamp) * 1000L;            	
            }
            
            Log.d(TAG, "getBundle() cameraId: " + cameraId + " ; cameraName: " + cameraName 
            				+ " ; cameraTimezone: "+ cameraTimezone + " ; cameraTimeStamp: " 
            				+ cameraTimeStamp + " ; msecTimeStamp: " + msecTimeStamp 
            				+ " ; streamingLink: " + streamingLink + " ; cameraCity: " + cameraCity 
            				+ " ; isLiveVideo: " + isLiveVideo
            				+ " ; deviceConntType: "+deviceConntType);
        }
    }
    
    private void getCameraData(){
    	Thread getUriThread = new Thread(){
    		@Override
    		public void run() {
    			// Network work runs off the UI thread: Util.getUri reports back through
    			// mApiHandler, and the camera status is queried only for live video.
    			Util.getUri(mApiHandler, mICEManager, cameraId, cameraTimeStamp, isLiveVideo);
    			if (isLiveVideo) {
					Util.getCameraStatus(mContext, mICEManager, cameraId, cameraName, deviceType);
				}
    		}   		
    	};
    	getUriThread.start();	
    }
    
    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread and may show dialogs.
     */
    public Handler mApiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case Constants.JsonApiMessage.URI:
                if (deviceConntType != null && (deviceConntType.equalsIgnoreCase("ICEp2p")
                		|| deviceConntType.equalsIgnoreCase("poCam"))) {
                    int portNum = P2PManager.getHuzza().getFakeRTSPServerPort();
                    streamingLink = String.format("rtsp://%s:%s/channel1", "127.0.0.1", portNum);
                }else{
                	streamingLink = (String)msg.obj;
                }
                
                Log.d(TAG, "streamingLink  : "+streamingLink);
                // A null link means the lookup failed; an error dialog appears only when
                // ICEManager holds a code, and otherwise nothing is shown.
                if (streamingLink==null) {
                	if (ICEManager.getCode()!=null) {
                		Log.d(TAG, "getcode : "+ICEManager.getCode());
                		ApiMessage.showDialog(mContext, ICEManager.getCode(), false);
                	}
                    
                }else{
                    playVideoThread();
                }                            
                break;                 
            }
        }
    };
    /**
     * The new value takes effect the next time initPreview runs.
     */
    public void setSmallerScale(float scaleValue)
    {
        vSmallerScale = scaleValue;
    }
    public boolean getVideoStateIsLive()
    {
        return isLiveVideo;
    }
    public CharSequence getCameraName()
    {
        return cameraName;
    }
    public CharSequence getCameraCity()
    {
        return cameraCity;
    }
    /**
     * Formats msecTimeStamp in the camera's timezone, with the live flag passed through to the
     * formatter.
     */
    public CharSequence getCameraDate()
    {
        long time = 0;
        if (msecTimeStamp <= 0 || mRtspPlayer == null) time = msecTimeStamp;
        else time = msecTimeStamp;
        return Utility.getDateFormat(time, cameraTimezone, isLiveVideo);
    }
    public CharSequence getCameraTime()
    {
        long time = 0;
        if (msecTimeStamp <= 0 || mRtspPlayer == null) time = msecTimeStamp;
        else time = msecTimeStamp;
        return Utility.getTimeFormat(time, cameraTimezone, isLiveVideo);
    }
    
    private void playVideo(){
        // Starts the player on the current surface; this runs on a worker thread from
        // playVideoThread and on the UI thread from surfaceChanged.
        if (mRtspPlayer != null) {
            Log.d(TAG, "mRtspPlayer.play()");
            mRtspPlayer.play(streamingLink, mSurfaceHolder.getSurface());
        }
        else Log.d(TAG, "enter playVideo() function, mRtspPlayer=null ");
    }
    
    private void getScreenSize()
    {
        mDisplay = this.getWindowManager().getDefaultDisplay(); 
        screenWidth = mDisplay.getWidth();
        screenHeight = mDisplay.getHeight();
        Log.d(TAG, "Actual Screen Width = " + screenWidth + "; Height = " + screenHeight);
    }
    
    private float getMaxScale(float min)
    {
        // Also stores the result in maxScale; a fit ratio of 0.5 gives (1/0.5)·16 = 32.
        return maxScale = (1f/min) * 16f;
    }
    
	/**
	 * Fits the video inside the screen and centres it. For example, a 1280x720 video on a
	 * 1080x1920 portrait screen gives wRatio 0.84375 and hRatio 2.667, so ratio 0.84375, a fitted
	 * size of 1080x607.5 and redundantYSpace 656.25.
	 */
	private void initPreview(){ 
		if ((actualVideoWidth != 0) && (actualVideoHeight != 0)) {
			// Ratios of screen size to video size
			float wRatio = (float) screenWidth / (float) actualVideoWidth;
			float hRatio = (float) screenHeight / (float) actualVideoHeight;

			// Set the fitCenter scale value
			float ratio = Math.min(wRatio, hRatio);
			Log.d(TAG, "ratio: " + ratio);

			// Set the max scale value
			getMaxScale(ratio);

			// Calculate the real scale value need
			float smallerScreenRatio = ratio * vSmallerScale;

			// Get the fitCenter video size.
			videoWidth = actualVideoWidth * smallerScreenRatio;
			videoHeight = actualVideoHeight * smallerScreenRatio;

			// Calculate redundant Screen Size.
			redundantXSpace = (screenWidth - videoWidth) / 2.0f;
			redundantYSpace = (screenHeight - videoHeight) / 2.0f;
			
			if (mPlaybackLayout.isScreenPortraitState()) {
				int topIndicateH = Util.getLayoutHeight(mPlaybackLayout.getTopIndicateLayout());
				int bottomIndicateH = Util.getLayoutHeight(mPlaybackLayout.getBottomIndicateLayout());
				// The bar heights are ints, so this halving uses integer division before the value
				// is stored as a float.
				float surfaceCenter = (screenHeight - topIndicateH - bottomIndicateH) / 2;
				// Moves the video's centre from the screen centre to the centre of the area
				// between the bars; adding it to redundantYSpace makes clamping use the shifted
				// top edge.
				surfaceTranslate = topIndicateH + surfaceCenter - (videoHeight / 2.0f) - redundantYSpace;
				redundantYSpace += surfaceTranslate;
			} else {
				surfaceTranslate = 0f;
			}

			Log.d(TAG, "redundantXSpace: " + redundantXSpace);
			Log.d(TAG, "redundantYSpace: " + redundantYSpace);
			// Finally, set transform matrix to TextureView
			if (actualVideoWidth < screenWidth && actualVideoHeight < screenHeight) {
				// Set Matrix for fitCenter
				matrix.setValues(new float[] {
						(1.0f / wRatio) * smallerScreenRatio, 0, redundantXSpace, 0,
						(1.0f / hRatio) * smallerScreenRatio, redundantYSpace, 0, 0, 1 });
			} else {
				// Set Matrix for fitCenter
				matrix.setValues(new float[] { 1.0f / wRatio, 0, 0, 0,
						1.0f / hRatio, 0, 0, 0, 1 });

				// Add scale
				matrix.postScale(smallerScreenRatio, smallerScreenRatio);

				// Add positon Offset
				matrix.postTranslate(redundantXSpace, redundantYSpace);
			}
			Log.d(TAG, "matrix :" + matrix);
			mTextureView.setTransform(matrix);
			// Clamps the new translation to the screen at the current standardScale.
			fixTrans();
			Log.d(TAG, "After resize, get videoWidth x videoHeight: " 
					+ videoWidth + " x " + videoHeight);
		}
	}
    
    /**
     * Handles pinch zoom by scaling the shared matrix while keeping standardScale within its
     * limits.
     */
    private class GBScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        
    	@Override
    	public boolean onScaleBegin(ScaleGestureDetector detector) {
    		viewMode = ZOOM;
    		return true;
    	}
    	
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	// Zoom is ignored while the loading view is visible, though the gesture still counts
        	// as handled.
        	if (mPlaybackLayout.getLoadingView().getVisibility() != View.VISIBLE) {
        		float mScaleFactor = detector.getScaleFactor();
                float origScale = standardScale;
                standardScale *= mScaleFactor;

                // Clamping recomputes the factor so the matrix gets exactly the remaining step: at
                // 30 with a limit of 32, a factor of 1.2 gives 36, clamped to 32, so the factor
                // becomes 32/30.
                if (standardScale > maxScale) {
                    standardScale = maxScale;
                    mScaleFactor = maxScale / origScale;
                } else if (standardScale < minScale) {
                    standardScale = minScale;
                    mScaleFactor = minScale / origScale;
                    
                    // In portrait, zooming back to the minimum snaps the translation to the fitted
                    // margins, but only when both X and Y differ from them.
                    if (mPlaybackLayout.isScreenPortraitState()) {
                    	matrix.getValues(matrixValues);
                        float transX = matrixValues[Matrix.MTRANS_X];
                        float transY = matrixValues[Matrix.MTRANS_Y];

                        if (transX != redundantXSpace && transY != redundantYSpace) 
                        	matrix.postTranslate(redundantXSpace - transX, redundantYSpace - transY);
					}
                }

                // While the zoomed video does not fill the screen in some dimension, it scales
                // around the centre of the video area to stay centred; otherwise it scales around
                // the fingers.
                if (videoWidth * standardScale <= screenWidth || videoHeight * standardScale <= screenHeight)
                    matrix.postScale(mScaleFactor, mScaleFactor, screenWidth / 2, screenHeight / 2 + surfaceTranslate);
                else 
                    matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                   
                fixTrans();
        	}         
            return true;
        }
    }

    private void startMainList() {
        Intent mIntent = new Intent();
        mIntent.setClass(mContext, MainList.class);
        mContext.startActivity(mIntent);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyHandled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // In live mode Back opens MainList instead of the default action, and this activity is
            // not finished here.
            if (isLiveVideo) {
                startMainList();
                isKeyHandled = true;
            } else {
                isKeyHandled = super.onKeyDown(keyCode, event);
            }
            break;
        default:
            isKeyHandled = super.onKeyDown(keyCode, event);
            break;
        }
        return isKeyHandled;
    }
     
    
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The scale detector sees each event first, so onScaleBegin can switch viewMode to
			// ZOOM before the switch below runs.
			mScaleDetector.onTouchEvent(event);

			PointF curr = new PointF(event.getX(), event.getY());

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:			
				last.set(curr);				
				start.set(last);
				viewMode = DRAG;
				mPlaybackLayout.controlUiForActionDown();
				
				break;

			case MotionEvent.ACTION_MOVE:
				// Moves pan only in DRAG mode, so finger motion during a pinch does not also
				// translate the video.
				if (viewMode == DRAG) 
				{
					if (mPlaybackLayout.getLoadingView().getVisibility() != View.VISIBLE) {
										
                        float deltaX = curr.x - last.x;
                        float deltaY = curr.y - last.y;
                        			
						// getFixDragTrans drops movement on any axis where the zoomed content fits
						// the screen.
						float fixTransX = getFixDragTrans(deltaX, screenWidth, videoWidth * standardScale);
						float fixTransY = getFixDragTrans(deltaY, screenHeight, videoHeight * standardScale);
						matrix.postTranslate(fixTransX, fixTransY);
						
						fixTrans();
						last.set(curr.x, curr.y);						
					}else return true;
				}
	
				break;
	
			case MotionEvent.ACTION_UP:
				viewMode = NONE;
				int xDiff = (int) Math.abs(curr.x - start.x);
				int yDiff = (int) Math.abs(curr.y - start.y);
				// A release within 7 px of the down point on both axes counts as a tap and toggles
				// the UI controls.
				if (xDiff < 7 && yDiff < 7) {
					Log.d(TAG, "performClick");
					viewMode = CLICK;
					mPlaybackLayout.controlUiForActionUp();
				}

				break;

			// Lifting one finger of a pinch ends the mode, so the remaining finger does not drag
			// until a new down event.
			case MotionEvent.ACTION_POINTER_UP:
				viewMode = NONE;
				break;
			}
			
			// The matrix is applied after every handled event, including moves that changed
			// nothing.
			mTextureView.setTransform(matrix);
	
			return true; // indicate event was handled
		}
	};

    /**
     * Pulls the matrix translation back into the allowed range for the current zoom on both axes.
     */
    public void fixTrans() {
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        
        float fixTransX = getFixTrans(transX, screenWidth, videoWidth * standardScale, "x");
        float fixTransY = getFixTrans(transY, screenHeight, videoHeight * standardScale, "y");

        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);  
    }

    /**
     * Returns the shift needed to bring trans into range. If the content is larger (view 1080,
     * content 1620), the range is -540..0 and trans 100 gives -100; if it fits (content 800), the
     * range is 0..280 and trans 300 gives -20.
     */
    public float getFixTrans(float trans, float viewSize, float contentSize, String xy) {
    	
        float minTrans, maxTrans;
 
        if (contentSize <= viewSize) {
        	minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
        	minTrans = viewSize - contentSize;
        	maxTrans = 0;
        	            	
        }

        if (trans < minTrans) return -trans + minTrans;
        if (trans > maxTrans)return -trans + maxTrans;
        return 0;
    }

    public float getFixDragTrans(float delta, float viewSize, float contentSize) {
        // Content no larger than the view is locked on that axis; otherwise the finger's delta
        // passes through unchanged.
        if (contentSize <= viewSize) return 0;        
        return delta;
    }

    /**
     * Starts playback off the UI thread; if the link is still null, the thread starts another
     * thread that checks again.
     */
    private void playVideoThread(){
        Thread mediaThread = new Thread(){
            public void run() {
                if (streamingLink != null) {
                    playVideo();
                }else{
                    playVideoThread();
                }
            }
        };
        mediaThread.start();
    }
    
    /**
     * Fits the stream's aspect into the display width minus 20 px and the full height. For
     * example, 640x480 on a 1300x720 display compares 1.333 with 1280/720 = 1.778, so the height
     * is kept and the width becomes 720·1.333 = 960.
     */
    private void setSurfaceViewSize(int resolusion_width,int resolusion_height){   	
    	float resolusion_proportion = (float)resolusion_width/(float)resolusion_height;
    	Display display = this.getWindowManager().getDefaultDisplay();
    	int window_width = display.getWidth() - 20;
    	int window_height = display.getHeight();
    	float window_prportion = (float)window_width / (float)window_height;
    	
    	int surface_width;
    	int surface_height;
    	if(resolusion_proportion > window_prportion){
    		surface_width = window_width;
    	    surface_height = (int)((float)window_width/resolusion_proportion);
    	}else{
    		surface_width = (int) (window_height*resolusion_proportion);
    		surface_height = window_height;
    	}
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(surface_width, surface_height);
    	mSurfaceView.setLayoutParams(layoutParams);
    }
    
    private void setForwardLayerParas() {
        // Without a Huzza instance no forward layer is configured and onResume starts nothing
        // further.
        if (P2PManager.huzza == null) {
            return;
        }

        connectionType = P2PManager.huzza.getConnectionType(cameraId);
        Log.d(TAG, "clickEvent=" + cameraId + ", connectionType=" + connectionType);
        Toast.makeText(mContext, connectionType, Toast.LENGTH_SHORT).show();

        // "NONE" closes the activity, "LOCAL" sets forward layer mode 0, and any other type sets
        // mode 1.
        if (connectionType.equals("NONE")) {
            Log.d(TAG, "connect to ipcam");
            this.finish();            
        } else if (connectionType.equals("LOCAL")) {
            P2PManager.huzza.setForwardLayerParas(cameraId, 0);
        } else {
            P2PManager.huzza.setForwardLayerParas(cameraId, 1);
        }
    }

	@Override
	public void onForceStop(int i) {
	}

	@Override
	public void onStartPlaying(final int width, final int height) {
		Log.d(TAG, "onStartPlaying : " + width +"x"+ height);
		
		// mHandler was created on the main thread in onCreate, so the resize runs on the UI thread
		// whichever thread the player calls from.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				setSurfaceViewSize(width,height);
			}
		});
		
		videoResolution = width + "x" + height;
		// The first stats tick comes after one second; each tick reposts itself, and only onPause
		// removes it.
		mHandler.postDelayed(mVideoInfoTimer, 1000);
	}
	
	Runnable mVideoInfoTimer = new Runnable() {
        
        public void run() {
            
            // Shows the player's recent counts as raw numbers, next to the resolution string saved
            // in onStartPlaying.
            RtspPlayer.RecentVideoInfo videoInfo = mRtspPlayer.getRecentVideoInfo();
            int frameCount = videoInfo.frameCount;
            long bitCount = videoInfo.dataCount;
            int lostPacketCount = videoInfo.lostPacketCount;
            frameRate.setText(String.valueOf(frameCount));
            bitRate.setText(String.valueOf(bitCount));
            lostPacketRate.setText(String.valueOf(lostPacketCount));
            resolution.setText(videoResolution);
            mHandler.postDelayed(mVideoInfoTimer, 1000);
        }
	    
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		Log.d(TAG, "surfaceChanged");
		
        // For P2P types playback starts here on the UI thread; this runs whenever the surface size
        // changes, including after setSurfaceViewSize, so play can be called again.
        if (deviceConntType != null && (deviceConntType.equalsIgnoreCase("ICEp2p")
        		|| deviceConntType.equalsIgnoreCase("poCam"))) {
            int portNum = P2PManager.getHuzza().getFakeRTSPServerPort();
            streamingLink = String.format("rtsp://%s:%s/channel1", "127.0.0.1", portNum);        
            playVideo();
        }
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		// Keeps the holder for the surface that playVideo passes to the player.
		mSurfaceHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		
	}
}
