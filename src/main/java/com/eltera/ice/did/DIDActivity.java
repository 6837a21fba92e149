/*
 * Runs a flow that picks one connected camera as the target, asks it for neighboring devices, and
 * sends a proxy-bind command for the neighbors the user selects, across a guide screen, a target
 * picker, a multi-select neighbor list and a copying screen. Commands go out through Command in a
 * fixed order: enable proxy bind on the target, then one or more neighbor queries, then proxy
 * bind. Their replies arrive in onParseCloudAgentCommandSuccess, become Define.CallbackState
 * messages and are handled on the main thread by mCallbackHandler, which moves to the next screen
 * or opens a failure activity. The connected-camera list is read on a background HandlerThread and
 * handed back through uiHandler. One three-minute Timer task, together with mCommandAction,
 * decides which failure is reported when no reply comes, while mDoSearch, mCanShowAlertDialog and
 * mCanShowGetNeighborFail gate repeated searches and dialogs.
 */
package com.eltera.ice.did;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowSampleAdapter;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;
import com.eltera.ice.did.cloud.Command;
import com.eltera.ice.did.cloud.Define;
import com.eltera.ice.did.cloud.Device;
import com.eltera.ice.did.cloud.Neighbor;
import com.eltera.ice.did.ui.component.ProgressDialog;
import com.eltera.ice.did.utils.DeviceUtility;
import com.eltera.ice.did.utils.UIUtils;
import com.eltera.ice.p2p.util.P2PManager;
import com.eltera.ice.settings.util.SettingsState;
import com.eltera.ice.util.Utility;
import com.elvefen.huzza.plugin.CloudAgent;
import com.elvefen.huzza.plugin.CloudAgentCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the buttons of each screen through onClick and receives command replies through the
 * CloudAgent.Callback methods at the end of the class.
 */
public class DIDActivity extends BasicActivity implements View.OnClickListener,
		CloudAgent.Callback {
	private static final String TAG = "DIDActivity";

	/**
	 * One window of 180000 ms (3 minutes). startDIDTimer is called only from searchNewDev, so this
	 * single window covers enable proxy bind, every neighbor query and the final proxy bind of one
	 * search.
	 */
	private static final long TIMEOUT = 180000;		/* 3 minutes */
	/**
	 * Runs on the apiThread looper made in onCreate, so reading the connected-camera list stays
	 * off the main thread.
	 */
	private static ApiHandler apiHandler;
	
	private Context mContext = null;
	
	//layout
	private ImageView mBtn_left = null;
	private ImageView mBtn_right = null;
	private ImageView mBtn_nextStep = null;		/*next step button*/
	private Button mBtn_ok = null;				/*ok button*/
	private TextView mText_title = null;
	
	/**
	 * coverflow
	 */
	private FancyCoverFlow mFancyCoverFlow;
	private FancyCoverFlowSampleAdapter mFancyCoverFlowSampleAdapter;
	private ImageView mBtn_previous;
	private ImageView mBtn_next;

	//center
    public static CloudAgent cloudAgent;
    
	/**
	 * Connected cameras offered as targets; coverflow position i in mListenerForSelectTarget maps
	 * to entry i here.
	 */
	private ArrayList<Device> mICEcamList = new ArrayList<Device>();
	/**
	 * Names shown by whichever coverflow adapter is current: target names first, then neighbor
	 * names, then only the selected neighbor names on the copying screen.
	 */
	private ArrayList<String> mDeviceNameList = new ArrayList<String>();
	/**
	 * mNeighborList and mNeighborIsSelect are parallel lists: flag i says whether neighbor i is
	 * chosen. parseNewDev fills both to the same length and the item click listener toggles the
	 * flags.
	 */
	private	ArrayList<Neighbor> mNeighborList = new ArrayList<Neighbor>();
	private	ArrayList<Boolean> mNeighborIsSelect = new ArrayList<Boolean>();
	/**
	 * Devices handed to Command.proxyBind; built in copyingScreen from the selected neighbors,
	 * each with the neighbor's user id as its gid.
	 */
	private	ArrayList<Device> mPocketList = new ArrayList<Device>();
	/**
	 * Set by mListenerForSelectTarget; every later command of the flow is addressed to this id.
	 */
	private String mDevIdOfTarget;	/*the device selected by client*/
	private String mDevNameOfTarget;
	private ProgressDialog mProgressDialog;
	private AnimationDrawable mCopyingAnimation;
	
	//timer
	private Timer mDIDTimer = null;
	private TimerTask mTimerTask = null;
	/**
	 * While true, each neighbor reply replaces the list and the coverflow; cleared when the user
	 * picks finish in the search dialog or a neighbor query fails.
	 */
	private boolean mDoSearch = true;					//for re-search
	/**
	 * Lets one search dialog appear per neighbor round: cleared when the dialog is requested and
	 * set again by either dialog button. The timeout task also reads it to tell whether a round is
	 * still awaited.
	 */
	private boolean mCanShowAlertDialog = true;		//for getNeighbor fail dialog
	private boolean mIsSuccessBefore = false;		//ensure the first getNeighbor is success
	/**
	 * Makes only the first neighbor failure of a search open the failure screen; reset by
	 * searchNewDev.
	 */
	private boolean mCanShowGetNeighborFail = true;
	/**
	 * Set by the timeout task; while set, mHandler and toCopyConfig report failure at once instead
	 * of sending a command. Cleared by startDIDTimer, removeDIDTimerTask and cancelDIDTimer.
	 */
	private boolean mIsTimeOut = false;
	/**
	 * Name of the ACTION last sent; the timeout task compares it to choose which failure state to
	 * post.
	 */
	private String mCommandAction;
	
	/**
	 * Ordinals serve as mHandler message codes, and names are stored in mCommandAction.
	 */
	private enum ACTION {
		ENABLE_PROXY_BIND, GET_NEIGHBOR, PROXY_BIND
	}
	
	/**
	 * Ordinals are the message codes read by mChangeUIHandler.
	 */
	private enum SHOWUI {
		SHOW_PROGRESS_DIALOG, 
		DISMISS_PROGRESS_DIALOG,
		SHOW_ALERT_DIALOG,
		DISMISS_ALERT_DIALOG
	}
	
	private enum CMD_VALUE {
		neighbor, result
	}
	
	/**
	 * Ordinals are used as request codes for startActivityForResult and mapped back to these
	 * values in onActivityResult.
	 */
	private enum REQUEST {
		DID_FAIL, SET_TARGET_FAIL
	}
	
	/*This is current screen*/
	private ViewState mView = ViewState.NONE; 
	/**
	 * Current screen; the next-step button and the back key choose their action from it.
	 */
	enum ViewState {
		NONE, USER_GUIDE, SELECT_TARGET, SELECT_NEW_DEVICES, COPYING
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
        cloudAgent = new CloudAgent(this);
        
        // A dedicated looper thread for ApiHandler, so the main thread is not held while the
        // camera list is read.
        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        apiHandler = new ApiHandler(apiThread.getLooper());

        // Must exist before searchNewDev, since startDIDTimer schedules nothing while the timer is
        // null.
        mDIDTimer = new Timer();
        
        /*start user guide*/
		userGuideScreen();
	}

	/**
	 * setup user guide's layout
	 */
	private void userGuideScreen(){
		// Only the cancel button and OK are wired on this screen; OK leads to selectTargetScreen.
		setContentView(R.layout.did_user_guide);
		mView = ViewState.USER_GUIDE;
		
		mBtn_left = (ImageView) findViewById(R.id.btn_title_left);
		mBtn_right = (ImageView) findViewById(R.id.btn_title_right);

		mBtn_ok = (Button) findViewById(R.id.btn_ok);
		
		mText_title = (TextView)findViewById(R.id.txt_title);

		mBtn_left.setImageResource(R.drawable.btn_cancel_selector);
		mBtn_left.setOnClickListener(this);
		mBtn_left.setVisibility(View.VISIBLE);
		mBtn_ok.setOnClickListener(this);

		mText_title.setText(R.string.addNewCamera);
	}

	/**
	 * setup select target's layout
	 */
	private void selectTargetScreen(){
		Log.i(TAG, "selectTargetScreen()");
		
		/*start progress dialog*/
		mChangeUIHandler.sendEmptyMessage(SHOWUI.SHOW_PROGRESS_DIALOG.ordinal());
		
		// The progress dialog shown just before stays up until uiHandler dismisses it after the
		// camera list sent to apiHandler below has been applied.
		setContentView(R.layout.did_select_target);
		mView = ViewState.SELECT_TARGET;
         
		// Every screen calls setContentView again, so each view field is looked up anew;
		// references from the earlier layout no longer point at visible views.
		mBtn_left = (ImageView) findViewById(R.id.btn_title_left);
		mBtn_right = (ImageView) findViewById(R.id.btn_title_right);
		mBtn_nextStep = (ImageView)findViewById(R.id.next_step_btn);
		mText_title = (TextView)findViewById(R.id.txt_title);
		mBtn_previous = (ImageView) findViewById(R.id.previous);
		mBtn_next = (ImageView) findViewById(R.id.next);
		
		mBtn_left.setImageResource(R.drawable.btn_cancel_selector);
		mBtn_left.setOnClickListener(this);
		mBtn_left.setVisibility(View.VISIBLE);
		mBtn_nextStep.setOnClickListener(this);
		
		mBtn_previous.setOnClickListener(this);
		mBtn_next.setOnClickListener(this);
		
		mText_title.setText(R.string.addNewCamera);
		
		/*load connected cameras*/
		apiHandler.sendEmptyMessage(Define.DeviceData.GET_CONNECTED_PEER_LIST.ordinal());
	}
	
	/**
	 * setup select new devices's layout
	 */
	private void selectNewDevicesScreen(){
		Log.i(TAG, "selectNewDevicesScreen()");
		// Shown while enable proxy bind and the neighbor query are in flight; its coverflow is
		// filled later by initAdapter when neighbors arrive.
		setContentView(R.layout.did_select_new_devices);
		mView = ViewState.SELECT_NEW_DEVICES;
        
		mBtn_left = (ImageView) findViewById(R.id.btn_title_left);
		mBtn_right = (ImageView) findViewById(R.id.btn_title_right);
		mBtn_nextStep = (ImageView)findViewById(R.id.next_step_btn);
		mText_title = (TextView)findViewById(R.id.txt_title);
		mBtn_previous = (ImageView) findViewById(R.id.previous);
		mBtn_next = (ImageView) findViewById(R.id.next);
		
		mBtn_left.setImageResource(R.drawable.btn_cancel_selector);
		mBtn_left.setOnClickListener(this);
		mBtn_left.setVisibility(View.VISIBLE);
		mBtn_nextStep.setOnClickListener(this);
		mBtn_previous.setOnClickListener(this);
		mBtn_next.setOnClickListener(this);
		
		mText_title.setText(R.string.addNewCamera);
	}
	
	/**
	 * setup copying's layout
	 */
	private void copyingScreen(){
		Log.i(TAG, "copyingScreen()");
		/*setup layout*/
		setContentView(R.layout.did_copying);
		mView = ViewState.COPYING;
		
		/*set animation*/
		ImageView copyWifiImage = (ImageView)findViewById(R.id.copying_wifi);
		TextView copyWifiText = (TextView)findViewById(R.id.select_message_txt);
		// Inserts the target's name, saved by mListenerForSelectTarget, into the copying message.
		copyWifiText.setText(String.format(getResources().getString(R.string.did_copying_des), mDevNameOfTarget));
		mCopyingAnimation = (AnimationDrawable) copyWifiImage.getBackground();
		// Started here and stopped in both proxy-bind outcomes handled by mCallbackHandler.
		if (mCopyingAnimation != null) {
			mCopyingAnimation.start();
		}
		
		mBtn_left = (ImageView) findViewById(R.id.btn_title_left);
		mBtn_right = (ImageView) findViewById(R.id.btn_title_right);
		mText_title = (TextView)findViewById(R.id.txt_title);
		mBtn_previous = (ImageView) findViewById(R.id.previous);
		mBtn_next = (ImageView) findViewById(R.id.next);
		
		mBtn_previous.setOnClickListener(this);
		mBtn_next.setOnClickListener(this);
		
		mText_title.setText(R.string.addNewCamera);
		
		/*ready pocket list*/
		mPocketList.clear();
		mDeviceNameList.clear();
		// Rebuilds the pocket and name lists from the selection flags, so only flagged neighbors
		// are sent. Example: flags false, true, true give a two-device pocket list holding the
		// user ids of neighbors 1 and 2.
		for (int i = 0; i < mNeighborList.size(); i++) {
			if (mNeighborIsSelect.get(i)) {
				mDeviceNameList.add(mNeighborList.get(i).getName());
				
				Device camera = new Device();	
				camera.setGid(mNeighborList.get(i).getUserId());
				mPocketList.add(camera);
			}
		}
		
		//FancyCoverFlow for step 3
		mFancyCoverFlow = (FancyCoverFlow) findViewById(R.id.fancyCoverFlow);
		// This coverflow only shows the chosen names; no item listener is attached to it.
		mFancyCoverFlowSampleAdapter = new FancyCoverFlowSampleAdapter(this, mDeviceNameList);
		mFancyCoverFlowSampleAdapter.setIR(true);
		mFancyCoverFlow.setAdapter(mFancyCoverFlowSampleAdapter);

		
		ViewTreeObserver observer = mFancyCoverFlow.getViewTreeObserver();
		// Runs after the first layout, when the children exist: resets each item's background to
		// the unfocused drawable, then removes itself so later layout passes do not repeat it.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		
			@Override
		    public void onGlobalLayout() {	
		    	 for(int i = 0 ; i < mFancyCoverFlow.getChildCount();i++){			    
	         		mFancyCoverFlow.getChildAt(i).findViewById(R.id.ice_image_bg).setBackgroundResource(R.drawable.btn_device_item_focus_n);
				}	        	      	
		      	mFancyCoverFlow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    }			     
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops any pending timeout so no failure is posted after the activity is gone; afterwards
		// startDIDTimer schedules nothing.
		cancelDIDTimer();
	}
	
	@Override
	public void onClick(View v) {
		// Cancel drops any queued neighbor re-query so it cannot send a command after finish.
		if (v == mBtn_left) {
			/*clean queue*/
			mHandler.removeMessages(ACTION.GET_NEIGHBOR.ordinal());
			
			/*go back*/
			finish();
		}else if(v == mBtn_ok) {	
			selectTargetScreen();
		}else if(v == mBtn_nextStep) {
			// Target chosen: the search starts and the screen switches at once; neighbor results
			// fill the new screen later through mCallbackHandler.
			if (mView == ViewState.SELECT_TARGET) {
				/*show progress dialog*/
				mChangeUIHandler.sendEmptyMessage(SHOWUI.SHOW_PROGRESS_DIALOG.ordinal());

				/*search new device*/
				searchNewDev();
				
				/*setup next screen*/
				selectNewDevicesScreen();
			} else if (mView == ViewState.SELECT_NEW_DEVICES) {
				/*check pocket list*/
				if (pocketListIsEmpty()) {
					// Proxy bind needs at least one selected neighbor, so the flow stays on this
					// screen.
					UIUtils.showToast(DIDActivity.this, getResources().getString(R.string.please_choose_at_least_one_device));
				} else {
					/*copying*/
					copyingScreen();
					// copyingScreen must run first, because it builds the mPocketList that
					// toCopyConfig sends.
					toCopyConfig();
				}
			}			
		}else if(v == mBtn_previous) {
			// Previous and next move one item and stay in range: with 3 items at position 2, next
			// does nothing; at position 0, previous does nothing.
			int now = mFancyCoverFlow.getSelectedItemPosition();
			if (now > 0) {
				mFancyCoverFlow.setSelection(now - 1);
			}
		}else if(v == mBtn_next) {
			int now = mFancyCoverFlow.getSelectedItemPosition();
			if (now < mFancyCoverFlow.getCount() - 1) {
				mFancyCoverFlow.setSelection(now + 1);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(TAG, "onKeyDown(), back");
			// Back is consumed on every screen but closes the activity only outside the copying
			// screen, so a running proxy bind cannot be left with the back key.
			if (mView != ViewState.COPYING) {
				Log.i(TAG, "onKeyDown(), do finish()");
				/*clean queue*/
				mHandler.removeMessages(ACTION.GET_NEIGHBOR.ordinal());
				
				/*go back*/
				finish();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// requestCode must be a REQUEST ordinal (0 or 1); any other value makes this index throw
		// before resultCode is checked.
		REQUEST request = REQUEST.values()[requestCode];
		
		// Only RESULT_OK retries; any other result leaves the current screen as it is.
		if (resultCode==RESULT_OK) {
			switch (request) {
			// Retry after any failure screen started with DID_FAIL: a fresh search on the same
			// target, which also restarts the timeout window.
			case DID_FAIL: /*come from DID_FAIL*/
				Log.i(TAG, "onActivityResult(), DID_FAIL");
				/*show progress dialog*/
				mChangeUIHandler.sendEmptyMessage(SHOWUI.SHOW_PROGRESS_DIALOG.ordinal());
				
				/*search new device*/
				searchNewDev();
				
				/*update next screen*/
				selectNewDevicesScreen();
				break;
			case SET_TARGET_FAIL:	//come from FindDeviceFail
				Log.i(TAG, "onActivityResult(), set target fail");
				// Reloads the connected cameras after the find-device failure screen.
				selectTargetScreen();
				break;
			}
		}
	}

	//-----------------get neighbor start------------------
	
	private void searchNewDev() {
		Log.i(TAG, "searchNewDev()");
		// Resets all per-search flags and lists, so a retry starts exactly like the first search.
		mDoSearch = true;
		mCanShowAlertDialog = true;
		mIsSuccessBefore = false;
		mCanShowGetNeighborFail = true;
		/*clean list*/
		mDeviceNameList.clear();
		mNeighborIsSelect.clear();
		mNeighborList.clear();

		/*enable proxy bind*/
		mCommandAction = ACTION.ENABLE_PROXY_BIND.toString();
		// The reply arrives in onParseCloudAgentCommandSuccess; on success mCallbackHandler goes
		// on to the neighbor query.
		Command.enableProxyBind(mDevIdOfTarget, P2PManager.huzza);
		
    	//Start timer for DIDActivity
    	startDIDTimer();
	}
	
	/**
	 * Replaces the neighbor, name and flag lists with the latest reply, every flag starting false,
	 * so selections from an earlier round are dropped.
	 */
	private void parseNewDev(ArrayList<Neighbor> aryNeighbor) {
		Log.i(TAG, "parseNewDev()");
		mDeviceNameList.clear();
		mNeighborIsSelect.clear();
		mNeighborList.clear();
		for (int i = 0; i < aryNeighbor.size(); i++) {
			Log.i(TAG, "parseNewDev(), device id = " + aryNeighbor.get(i).getDeviceId());
			Log.i(TAG, "parseNewDev(), device name = " + aryNeighbor.get(i).getName());
			Log.i(TAG, "parseNewDev(), device type = " + aryNeighbor.get(i).getType());
			
			mDeviceNameList.add(aryNeighbor.get(i).getName());
			mNeighborIsSelect.add(false);
			mNeighborList.add(aryNeighbor.get(i));
		}
	}
	
	/**
	 * FancyCoverFlow;
	 */
	private void initAdapter() {
		Log.i(TAG, "initAdapter()");
		// Builds a multi-select coverflow over the neighbor names; taps go to
		// mListenerForSelectNewDevices.
		mFancyCoverFlow = (FancyCoverFlow) findViewById(R.id.fancyCoverFlow);
		mFancyCoverFlowSampleAdapter = new FancyCoverFlowSampleAdapter(
				this, mDeviceNameList);
		
		mFancyCoverFlowSampleAdapter.setIR(true);
		
		/*is multi-select or not*/
		mFancyCoverFlowSampleAdapter.setIsMultiSelect(true);

		mFancyCoverFlow.setAdapter(mFancyCoverFlowSampleAdapter);
		mFancyCoverFlow
				.setOnItemClickListener(mListenerForSelectNewDevices);

		ViewTreeObserver observer = mFancyCoverFlow.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				for (int i = 0; i < mFancyCoverFlow.getChildCount(); i++) {
					
					// mark the first item as the default selection
					if (i == 0) {	
						// Runs once, only when at least one child exists, and marks item 0 in the
						// adapter before the backgrounds are reset.
						mFancyCoverFlowSampleAdapter.setItemClick(0);
						mFancyCoverFlowSampleAdapter.notifyDataSetChanged();
					}

					mFancyCoverFlow
							.getChildAt(i)
							.findViewById(R.id.ice_image_bg)
							.setBackgroundResource(
									R.drawable.btn_device_item_focus_n);
				}

				mFancyCoverFlow.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
			}
		});
	}
	//-----------------get neighbor finish------------------
	
	
	
	//-----------------copying start------------------
	private void toCopyConfig() {
		Log.i(TAG, "toCopyConfig()");
		for (int i = 0; i < mPocketList.size(); i++) {
			Log.i(TAG, "toCopyConfig(), copy config to " + mPocketList.get(i).getGid());
		}
		
		// Set before the timeout check, so a timeout during this step posts PROXY_BIND_FAILURE.
		mCommandAction = ACTION.PROXY_BIND.toString();
		// If the window started in searchNewDev has already run out, failure is reported without
		// sending the command; the timer is not restarted for this step.
		if (mIsTimeOut) {
			mCallbackHandler.sendEmptyMessage(Define.CallbackState.PROXY_BIND_FAILURE.ordinal());
		} else {
			Command.proxyBind(mDevIdOfTarget, mPocketList, Utility.getUserId(mContext), P2PManager.huzza);
		}
	}
	
	/**
	 * Counts true flags; an empty neighbor list also counts as empty, so the next step shows the
	 * toast.
	 */
	private boolean pocketListIsEmpty() {
		int count = 0;
		
		for (int i = 0; i < mNeighborList.size(); i++) {
			if (mNeighborIsSelect.get(i)) {
				count++;
			}
		}
		
		return count == 0 ? true : false;
	}
	//-----------------copying finish-------------------
	
	
	
	//-----------------UI handler start------------------
	//handle UI message
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Created with no looper while the activity is built on the main thread, so it handles
			// messages there; it takes the camera list built by ApiHandler and puts it on screen.
			Define.UIState state = Define.UIState.values()[msg.what];

			switch (state) {
				case SET_CONNECT_PEER_LIST_ADAPTER: 
					// Non-empty: a single-select coverflow where selecting an item sets the
					// target. Empty, when every stored camera was filtered out in ApiHandler:
					// opens FindDeviceFail.
					if(mICEcamList.size() > 0) {
						mFancyCoverFlow = (FancyCoverFlow) findViewById(R.id.fancyCoverFlow);
						mFancyCoverFlowSampleAdapter = new FancyCoverFlowSampleAdapter(
								DIDActivity.this, mDeviceNameList, mICEcamList);
						
						mFancyCoverFlowSampleAdapter.setIR(true);
						
						/*is multi-select or not*/
						mFancyCoverFlowSampleAdapter.setIsMultiSelect(false);

						mFancyCoverFlow.setAdapter(mFancyCoverFlowSampleAdapter);
						mFancyCoverFlow.setOnItemSelectedListener(mListenerForSelectTarget);
					} else {
						Intent it = new Intent(DIDActivity.this, FindDeviceFail.class);
						startActivityForResult(it, REQUEST.SET_TARGET_FAIL.ordinal());
					}				
					
					/*dismiss progress dialog*/
					mChangeUIHandler.sendEmptyMessage(SHOWUI.DISMISS_PROGRESS_DIALOG.ordinal());
					
					break;
			}
		}
	};	

	/*
	 * to change UI on UI thread
	 */
	private Handler mChangeUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SHOWUI action = SHOWUI.values()[msg.what];
			
			switch (action) {
			case SHOW_PROGRESS_DIALOG:	/*show progress dialog*/
				// Reuses a dialog that is still open; DISMISS clears the field so the next show
				// builds a new one, and the timeout task treats a null field as no round in
				// progress.
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(DIDActivity.this);
				}
				
				mProgressDialog.show();
				break;
			case DISMISS_PROGRESS_DIALOG:	/*dismiss progress dialog*/
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;
			case SHOW_ALERT_DIALOG:	/*show alert dialog*/
				// mDoSearch is read again when handled, so a failure or a finish choice between
				// posting and handling suppresses the dialog.
				if(mDoSearch) {
					UIUtils.showAlertDialog(
							DIDActivity.this, 
							R.string.search_more_devices, 
							R.string.search_continue, 
							R.string.search_finish, 
							mClickListenerForSearch,
							mNeighborList);
				}
				break;
			}
		}
	};
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only GET_NEIGHBOR is posted here, by the continue button of the search dialog.
			ACTION action = ACTION.values()[msg.what];
			
			switch (action) {
			case GET_NEIGHBOR:	
				Log.i(TAG, "do get neighbor");
				mCommandAction = ACTION.GET_NEIGHBOR.toString();
				// A timeout that fired while the user was reading the dialog left mIsTimeOut set,
				// so continuing reports failure at once.
				if (mIsTimeOut) {
					mCallbackHandler.sendEmptyMessage(Define.CallbackState.GET_NEIGHBOR_FAILURE.ordinal());
				} else {
					Command.getNeighbor(mDevIdOfTarget, P2PManager.huzza);
				}
				break;
			}
		}
	};
	
	/*
	 * Get message from CloudAgent and process it
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mCallbackHandler = new Handler() {
		@SuppressLint("NewApi")
		@Override
        public void handleMessage(Message msg) {	// handle cloud agent command callback
    		// Guards the index below, since a code outside CallbackState would throw.
    		if (msg.what < 0 || msg.what >= Define.CallbackState.values().length) {
    			Log.e(TAG, "invalid msg");
    			return;
    		}

    		Log.e(TAG, "mCallbackHandler handle msg: " + Define.CallbackState.values()[msg.what].toString());

    		Define.CallbackState state = Define.CallbackState.values()[msg.what];
    		Utility.setWhoCloudAgentCommand(TAG);
    		
    		switch (state) {
	    		case ENABLE_PROXY_BIND_SUCCESS: {
	    			Log.i(TAG, "enable proxy bind success");
	    			/*after enable proxy bind OK, then get neighbor*/
    				mCommandAction = ACTION.GET_NEIGHBOR.toString();
    				Command.getNeighbor(mDevIdOfTarget, P2PManager.huzza);
	    		} break;
	    		
	    		case ENABLE_PROXY_BIND_FAILURE: {
	    			Log.i(TAG, "enable proxy bind fail");
					// Closes the progress dialog and opens the failure screen; its OK result
					// restarts the search through onActivityResult.
					mChangeUIHandler.sendEmptyMessage(SHOWUI.DISMISS_PROGRESS_DIALOG.ordinal());
					Intent it = new Intent(DIDActivity.this, FConnectFailedActivity.class);
					it.putExtra("forDID", true);
					startActivityForResult(it, REQUEST.DID_FAIL.ordinal());
				} break;
	    		
	    		case GET_NEIGHBOR_SUCCESS: {
	    			Log.i(TAG, "get neighbor success");
	    			// msg.obj is the list built in onParseCloudAgentCommandSuccess, which may be
	    			// empty.
	    			if (msg.obj != null) {
	    				mIsSuccessBefore = true;
	    				
	    				ArrayList<Neighbor> aryNeighbor = (ArrayList<Neighbor>)msg.obj;
	    				Log.i(TAG, "get neighbor success, amount of neighbor = " + aryNeighbor.size());
	    			
	    				/*dismiss progress dialog*/
	    				mChangeUIHandler.sendEmptyMessage(SHOWUI.DISMISS_PROGRESS_DIALOG.ordinal());
	    				
	    				// After finish was chosen or a failure happened, later replies only close
	    				// the progress dialog.
	    				if(mDoSearch) {
		    				/*parse new device*/
		    				parseNewDev(aryNeighbor);
		    				
		    				/*initial FancyCoverFlow*/
		    				initAdapter();
		    				
		    				// Only the first reply of a round shows the dialog; its buttons set
		    				// the flag again.
		    				if (mCanShowAlertDialog) {
		    					mCanShowAlertDialog = false;
		    					/*show alert dialog*/		    					
		    					mChangeUIHandler.sendEmptyMessage(SHOWUI.SHOW_ALERT_DIALOG.ordinal());						
							}		    					
		    				
	    				}
	    			}
	    			
	    			Log.d(TAG, "                                  ");
	    			
		    	} break;
		    	
		    	case GET_NEIGHBOR_FAILURE: {	
		    		Log.i(TAG, "get neighbor fail");
		    		// Posted by a reply or by the timeout; only the first per search opens the
		    		// failure screen, and clearing mDoSearch stops later neighbor replies from
		    		// redrawing the list.
		    		if(mCanShowGetNeighborFail) {
		    			mCanShowGetNeighborFail = false;
		    			mDoSearch = false;
		    			mChangeUIHandler.sendEmptyMessage(SHOWUI.DISMISS_PROGRESS_DIALOG.ordinal());
		    			Intent it = new Intent(DIDActivity.this, FConnectFailedActivity.class);
						it.putExtra("forDID", true);
						startActivityForResult(it, REQUEST.DID_FAIL.ordinal());
		    		}
		    	} break;
		    	
		    	case PROXY_BIND_SUCCESS: {
				    Log.i(TAG, "proxy bind success");
				    
				    // Stops the animation, shows the completion screen and closes this activity.
				    if (mCopyingAnimation != null) {
				    	mCopyingAnimation.stop();
				    }

				    /*to DIDCompletely*/
				    Intent it = new Intent(DIDActivity.this, DIDCompletely.class);
				    startActivity(it);
				    finish();
				} break;
		    	
		    	case PROXY_BIND_FAILURE: {
					Log.i(TAG, "proxy bind fail");
					
					if (mCopyingAnimation != null) {
				    	mCopyingAnimation.stop();
				    }
					
					/*to DIDFail*/
			    	Intent it = new Intent(DIDActivity.this, DIDFail.class);
			    	// The failure screen's OK result comes back as DID_FAIL, which starts a new
			    	// search.
			    	startActivityForResult(it, REQUEST.DID_FAIL.ordinal());
		    	} break;
	    	}
	    }
	};

	//-----------------UI handler finish------------------
	
	//-----------------on click listener start------------------
	/*
	 * when user selects the device to copy configuration from
	 * AdapterView : mFancyCoverFlow
	 */
	AdapterView.OnItemSelectedListener mListenerForSelectTarget = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			Log.i(TAG, "mListenerForSelectTarget(), position = " + position + ", id = " + id);

			/*save device id of target*/
			mDevIdOfTarget = mICEcamList.get(position).getGid();
			mDevNameOfTarget =  mICEcamList.get(position).getName();
			
			Log.i(TAG, "mListenerForSelectTarget(), target device id = " + mDevIdOfTarget);
			
			// Resets the background of every visible item, then highlights only the selected one.
			for (int i = 0; i < parent.getChildCount(); i++) {
				parent.getChildAt(i).findViewById(R.id.ice_image_bg)
						.setBackgroundResource(R.drawable.btn_device_item_focus_n);
			}
			
			view.findViewById(R.id.ice_image_bg).setBackgroundResource(R.drawable.btn_device_item_focus_p);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/*
	 * when user selects new devices
	 * AdapterView : mFancyCoverFlow
	 */
	AdapterView.OnItemClickListener mListenerForSelectNewDevices = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(TAG, "mListenerForSelectNewDevices(), position = " + position + ", id = " + id);
	
				mFancyCoverFlowSampleAdapter.setItemClick(position);
				mFancyCoverFlowSampleAdapter.notifyDataSetChanged();
			
			// Toggles this position's flag: tapping the same item twice leaves it unselected.
			if (mNeighborIsSelect.get(position)) {
				Log.i(TAG, "mListenerForSelectNewDevices(), true");
				mNeighborIsSelect.set(position, false);
				
			} else {
				Log.i(TAG, "mListenerForSelectNewDevices(), false");
				mNeighborIsSelect.set(position, true);
			}
		}
	};
	
	/*
	 * just for copy process on copying view
	 */
	AdapterView.OnItemClickListener mListenerForCopying = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(TAG, "mListenerForCopying(), position = " + position + ", id = " + id);
		}
	};
	
	
	private DialogInterface.OnClickListener mClickListenerForSearch = new DialogInterface.OnClickListener() {
	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Continue shows progress and queues another neighbor query through mHandler; the next
			// reply replaces the list and shows this dialog again.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Log.i(TAG, "mClickListenerForSearch(), button positive");
					mChangeUIHandler.sendEmptyMessage(SHOWUI.SHOW_PROGRESS_DIALOG.ordinal());
					mHandler.sendEmptyMessage(ACTION.GET_NEIGHBOR.ordinal());
				mDoSearch = true;
				mCanShowAlertDialog = true;	
				
			} else if(which == DialogInterface.BUTTON_NEGATIVE) {
				Log.i(TAG, "mClickListenerForSearch(), button negative");
				// Finish stops further searches; with no neighbors found it opens the failure
				// screen, otherwise the user picks from the current list.
				mDoSearch = false;
				mCanShowAlertDialog = true;	
				
				if (mNeighborList.size() == 0) {
					Intent it = new Intent(DIDActivity.this, FConnectFailedActivity.class);
					it.putExtra("forDID", true);
					startActivityForResult(it, REQUEST.DID_FAIL.ordinal());	
				}
			}
		}
	};
	
	//-----------------on click listener finish------------------
	
	
	/*
	 *Handle command response
	 */
	private class ApiHandler extends Handler {
		public ApiHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on apiThread, not on the main thread.
			Define.DeviceData state = Define.DeviceData.values()[msg.what];
			switch (state) {
			case GET_CONNECTED_PEER_LIST: {
				List<Map<String, String>> CameraList = DeviceUtility.getCameraIdName(mContext);
				Log.d(TAG, "selectTargetScreen(), size = " + (CameraList != null ? CameraList.size() : 0));
				if(CameraList != null && CameraList.size() > 0) {
					mICEcamList.clear();
					mDeviceNameList.clear();	
					for(int i = 0 ; i< CameraList.size() ; i++){
						// Each map holds the camera id under key_cam_id and its name under
						// key_cam_name.
						String devId = CameraList.get(i).get("key_cam_id");
						String devName = CameraList.get(i).get("key_cam_name");
						String mConnectionType = P2PManager.huzza.getConnectionType(devId);
						SettingsState mSettingsState = DeviceUtility.getSettingsState(mContext, devId);
						Device camera = new Device();						
						// Keeps only cameras with stored settings and a connection type other than
						// NONE; type becomes "0" for LOCAL and "1" otherwise. Example: three
						// cameras, one of them NONE, give two targets.
						if (mSettingsState != null && !mConnectionType.equalsIgnoreCase("NONE")) {
							camera.setGid(devId); 							
							camera.setMac(mSettingsState.getMac());
							camera.setIp(mSettingsState.getIPAddr());						
							camera.setPaired(true);
							camera.setType(mConnectionType.equals("LOCAL") ? "0" : "1");		
							camera.setName(devName);
							Log.d(TAG, "gid : "+devId + " mac : " + mSettingsState.getMac() + " ip : "+mSettingsState.getIPAddr() + " name : " + devName);
							Log.d(TAG, "------------------------------------------------");
						
							mICEcamList.add(camera);
							mDeviceNameList.add(camera.getName());
						}
					}
					// Views must be changed on the main thread, so the result is handed to
					// uiHandler.
					uiHandler
							.sendEmptyMessage(Define.UIState.SET_CONNECT_PEER_LIST_ADAPTER
									.ordinal());
				} else { //to search device fail
					// Reached when no cameras are stored at all.
					Intent it = new Intent(DIDActivity.this, FindDeviceFail.class);
					startActivityForResult(it, REQUEST.SET_TARGET_FAIL.ordinal());
				}	
			} break;
			}
		}	
	}

	/*
	 * Callback from CloudAgent
	 * @see com.elvefen.huzza.plugin.CloudAgent.Callback#onParseCloudAgentCommandSuccess(java.lang.String, int, com.elvefen.huzza.plugin.CloudAgentCommand)
	 */
	@Override					
	public void onParseCloudAgentCommandSuccess(String peerId, int cid, CloudAgentCommand command) {
		Log.d(TAG, "onParseCloudAgentCommandSuccess");
		Log.d(TAG, "value  :"+command.val+" ; code : "+command.code+" ; cid : "+cid+" ; cmd : "+command.cmd);
		// Replies are matched by command name, and each branch posts a CallbackState to
		// mCallbackHandler so handling happens on the main thread.
		if (command.cmd != null && command.cmd.equals(Define.CallbackState.ENABLE_PROXY_BIND.toString())) {
			try {
				JSONObject jsonObject = new JSONObject(command.val);
				// Success needs result success and code 200; unauthorized with 401 cancels the
				// timeout and fails at once. Any other reply posts nothing, leaving the timeout to
				// report failure.
				if (jsonObject.getString("result").equalsIgnoreCase("success") && command.code == 200) {
					mCallbackHandler.sendEmptyMessage(Define.CallbackState.ENABLE_PROXY_BIND_SUCCESS.ordinal());
				} else if(jsonObject.getString("result").equalsIgnoreCase("unauthorized") && command.code == 401) {
					removeDIDTimerTask();
					mCallbackHandler.sendEmptyMessage(Define.CallbackState.ENABLE_PROXY_BIND_FAILURE.ordinal());
				}
			} catch(JSONException e) {
				e.printStackTrace();
				// A reply that cannot be parsed fails at once and cancels the timeout.
				removeDIDTimerTask();
				mCallbackHandler.sendEmptyMessage(Define.CallbackState.ENABLE_PROXY_BIND_FAILURE.ordinal());
			}
		} else if (command.cmd != null && command.cmd.equals(Define.CallbackState.GET_NEIGHBOR.toString())) {
			ArrayList<Neighbor> deviceArray = new ArrayList<Neighbor>();
			try {
				JSONObject jsonObject = new JSONObject(command.val);
				// Each entry needs id, uid, name, type, state and an int signal; a missing key
				// throws and ends the loop.
				JSONArray jsonArray = jsonObject.getJSONArray(CMD_VALUE.neighbor.toString());
				
				Log.d(TAG, "   jsonArray  :"+jsonArray.length());
				for(int i = 0 ; i < jsonArray.length() ; i++){
					Neighbor ngb = new Neighbor();
					
					ngb.setDeviceId(jsonArray.getJSONObject(i).getString("id"));
					ngb.setUserId(jsonArray.getJSONObject(i).getString("uid"));
					ngb.setName(jsonArray.getJSONObject(i).getString("name"));
					ngb.setType(jsonArray.getJSONObject(i).getString("type"));
					ngb.setBind(jsonArray.getJSONObject(i).getString("state"));
					ngb.setSignal(jsonArray.getJSONObject(i).getInt("signal"));

					Log.d(TAG, "id: " + jsonArray.getJSONObject(i).getString("id") + 
							"; uid: " + jsonArray.getJSONObject(i).getString("uid") +
							"; name: " + jsonArray.getJSONObject(i).getString("name") +
							"; type: " + jsonArray.getJSONObject(i).getString("type") +
							"; state: " + jsonArray.getJSONObject(i).getString("state") +
							"; signal: " + jsonArray.getJSONObject(i).getInt("signal"));

					deviceArray.add(ngb);
				}
			} catch(JSONException e) {
				e.printStackTrace();
				// A parse error fails at once only for code 401.
				if (command.code == 401) {
					removeDIDTimerTask();
					mCallbackHandler.sendEmptyMessage(Define.CallbackState.GET_NEIGHBOR_FAILURE.ordinal());
				}
			}

			Message msg = new Message();
			msg.obj = deviceArray;
			msg.what = Define.CallbackState.GET_NEIGHBOR_SUCCESS.ordinal();
			// Sent for any 200 reply even when parsing stopped early, so the neighbors read before
			// the error are still delivered.
			if (command.code == 200) {
				mCallbackHandler.sendMessage(msg);
			}			
		} else if (command.cmd != null && command.cmd.equals(Define.CallbackState.PROXY_BIND.toString())) {
			try {
				// Cancels the timeout first, so from here only the branches below post an outcome.
				removeDIDTimerTask();
				JSONObject jsonObject = new JSONObject(command.val);
				if(jsonObject.getString("result").equalsIgnoreCase("success") && command.code == 200){
					mCallbackHandler.sendEmptyMessage(Define.CallbackState.PROXY_BIND_SUCCESS.ordinal());
				}else if(jsonObject.getString("result").equalsIgnoreCase("unauthorized") && command.code == 401){
					mCallbackHandler.sendEmptyMessage(Define.CallbackState.PROXY_BIND_FAILURE.ordinal());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mCallbackHandler.sendEmptyMessage(Define.CallbackState.PROXY_BIND_FAILURE.ordinal());
			}
		}	
	}
	
	/*
	 * Callback from CloudAgent
	 * @see com.elvefen.huzza.plugin.CloudAgent.Callback#onParseCloudAgentCommandFailure(java.lang.String, int, byte[])
	 */
	@Override
	public void onParseCloudAgentCommandFailure(String peerId,int cid,byte[] data) {
		// Only logs; no state changes and no failure is posted.
		Log.d(TAG, "onParseCloudAgentCommandFailure cid: " + cid + " ; data: " +  data);
	}

	/**
	 * Removes any earlier task before scheduling, so at most one timeout is pending; the task runs
	 * once on the Timer thread and reaches the UI only through mCallbackHandler.
	 */
	private void startDIDTimer(){
		//Reset or start timer again.
		if(mDIDTimer!= null){
			mIsTimeOut = false;
			removeDIDTimerTask();
			mDIDTimer.schedule(mTimerTask = new TimerTask(){
				@Override
				public void run(){	//Report failure of the pending command.
						Log.d(TAG, "Execute command is " + mCommandAction);
						mIsTimeOut = true;
						// The failure posted depends on which command mCommandAction names.
						if (mCommandAction.equalsIgnoreCase(ACTION.ENABLE_PROXY_BIND.toString())) {
							mCallbackHandler.sendEmptyMessage(Define.CallbackState.ENABLE_PROXY_BIND_FAILURE.ordinal());
						} else if (mCommandAction.equalsIgnoreCase(ACTION.GET_NEIGHBOR.toString())) {
							// A neighbor timeout counts only while a round is awaited, with the
							// dialog flag set and progress showing; otherwise it only sets
							// mIsTimeOut, so the next continue fails at once.
							if(mCanShowAlertDialog && mProgressDialog != null){
								if(mProgressDialog.isShowing()){
									mCallbackHandler.sendEmptyMessage(Define.CallbackState.GET_NEIGHBOR_FAILURE.ordinal());
								}
							}
						} else if (mCommandAction.equalsIgnoreCase(ACTION.PROXY_BIND.toString())) {
							mCallbackHandler.sendEmptyMessage(Define.CallbackState.PROXY_BIND_FAILURE.ordinal());
						}
				}
			}, TIMEOUT);	//Default 3 minutes.
		}
	}
	
	/**
	 * Clearing mIsTimeOut here lets later commands go out after a reply has cancelled the timeout.
	 */
	private void removeDIDTimerTask(){
		Log.i(TAG, "removeDIDTimerTask()");
		if(mTimerTask != null){
			Log.d(TAG, "removeDIDTimerTask, mTimerTask != null");
			mIsTimeOut = false;
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	/**
	 * Cancels the Timer itself, not only the task; the null field then keeps startDIDTimer from
	 * scheduling on a cancelled Timer.
	 */
	private void cancelDIDTimer(){	//Cancel timer task and recycle timer.
		Log.i(TAG, "cancelDIDTimer()");
		if(mDIDTimer != null){
			Log.d(TAG, "cancelDIDTimer, mDIDTimer != null");
			mIsTimeOut = false;
			mDIDTimer.cancel();
			mDIDTimer.purge();
			mDIDTimer = null;
		}
	}
}
