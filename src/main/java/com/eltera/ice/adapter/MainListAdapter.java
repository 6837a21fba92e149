/*
 * Shows one row per camera in a list view and routes taps on each row's controls to other screens,
 * dialogs or background server calls. MainListController holds the camera data and thumbnails,
 * plus one "current" row holder that getView creates or switches to before filling it. getView
 * turns the row's status, firmware and YouTube strings into a label, a colour, a thumbnail and
 * button states, then setUIEvent attaches listeners bound to that position. Most taps do nothing
 * while the hosting MainList reports a waiting P2P connection. Accepted taps call
 * setUserClickloading(true) and then clickEvent, a dialog or an activity start.
 */
package com.eltera.ice.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.eltera.ice.ErrorInfo;
import com.eltera.ice.EventList;
import com.eltera.ice.ICEDisconnect;
import com.eltera.ice.MainList;
import com.eltera.ice.R;
import com.eltera.ice.RenameCamera;
import com.eltera.ice.Settings;
import com.eltera.ice.UpdateOverduePage;
import com.eltera.ice.UpdatingInfo;
import com.eltera.ice.list.util.BaseListController;
import com.eltera.ice.list.util.BaseThumbnail;
import com.eltera.ice.list.util.CameraStateColor;
import com.eltera.ice.list.util.MainListController;
import com.eltera.ice.list.util.MainThumbnail;
import com.eltera.ice.p2p.util.P2PManager;
import com.eltera.ice.playback.util.EngineerSetting;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.DrawableProcess;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;
import com.eltera.ice.youtube.YoutubeMain;
import com.eltera.ice.youtube.YoutubeMessage;

import java.util.List;

public class MainListAdapter extends BaseAdapter {
	private static final String TAG = "MainListAdapter";

	/**
	 * Bound to the thread that builds the adapter; setNotificationText posts the delayed redraw
	 * that clears a row's notification hint on it.
	 */
	private Handler hideTextHandler = new Handler();

	/**
	 * Owns the per-position data; its getListHolder returns whichever holder was last created or
	 * set, so holder access in getView and setUIEvent means the row being bound at that moment.
	 */
	private MainListController cameraController;
	private LayoutInflater inflater;
	private Context context;
	private ICEManager iceManager;
	private ListView mListView;
	private P2PManager p2pManager;
	
	/**
	 * Action codes for clickEvent: settings is routed before any status check, while camera view
	 * and YouTube share the status branches and split only inside them.
	 */
	private static final int ACTION_CAMERA_VIEW = 0;
	private static final int ACTION_SETTINGS = 1;
	private static final int ACTION_YOUTUBE = 2;
	private String mYoutubeStatus;
	private String mYoutubeId;

	/**
	 * Read on every bind, so a change shows only after the list redraws.
	 */
	public boolean isShowEvent = true;
	
	private CameraStateColor cameraStateColor;
	
	public MainListAdapter(Context context, List<MainThumbnail> cameras,
			ListView lv, ICEManager iceManager,P2PManager p2pManager) {
		// The controller gets this adapter and the list view along with the camera list, and its
		// thumbnail list is set up here before any row can be bound.
		cameraController = new MainListController(context, lv, this, cameras,
				iceManager);
		this.iceManager = iceManager;
		this.p2pManager = p2pManager;
		
		cameraController.setThumbnailList();
		inflater = LayoutInflater.from(context);
		this.context = context;
		mListView = lv;
		// Fetched once here; getView fetches it again if it is still null.
		cameraStateColor = CameraStateColor.getInstance();
	}

	@Override
	public int getCount() {
		return cameraController.getCount();

	}

	@Override
	public Object getItem(int position) {
		return cameraController.getItem(position);

	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an id follows the slot, not the camera, if the list
		// order changes.
		return position;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new view gets a fresh holder stored as its tag; a recycled view makes the controller
		// switch to that view's existing holder, so later getListHolder calls hit this row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cell_of_main_list, null);
			cameraController.createListHolder(convertView);
			convertView.setTag(cameraController.getListHolder());

		} else {
			cameraController.setListHolder(convertView);
		}
		// The offset id lets the notification listener find the row again later, e.g. position 3
		// becomes id 10003 and is looked up with findViewById(3 + 10000).
		convertView.setId(position + 10000);
		final String cameraStatus = cameraController.getStatus(position);
		String showState = "";

		final String fwState = cameraController.getFwState(position);
		final String youtubeStatus = cameraController.getYoutubeStatus(position);
		final String youtubeId = cameraController.getYoutubeId(position);
		Bitmap thumbnail = cameraController.getThumbnail(position);
		boolean hasNewEvent = cameraController.getEventState(position);
		final boolean enableNotification = cameraController.getEnableNotification(position);

		// These fields are overwritten on every getView call, so they hold the values of the row
		// bound last, not of the row later clicked. clickEvent reloads them for the clicked row
		// before its live and enabling checks.
		mYoutubeStatus = youtubeStatus;
		mYoutubeId = youtubeId;
		LogProcess.d("MainListAdapter", "CameraName=" + cameraController.getName(position) + ", status=" + cameraController.getStatus(position));
		if (cameraStatus != null) {
			// All seven of these states, including the wait and connecting ones, show the "on"
			// label and the play button. A missing thumbnail falls back to the transparent dummy,
			// not the per-position dummy.
			if (cameraStatus.equals("camOn") || cameraStatus.equals("p2pOn")
					|| cameraStatus.equals("waitOn")
					|| cameraStatus.equals("p2pWaitOn")
					|| cameraStatus.equals("waitOff")
					|| cameraStatus.equals("p2pWaitOff")
					|| cameraStatus.equals("p2pConnecting")) {
				showState = context.getResources().getString(R.string.on);
				if (thumbnail != null) {
					cameraController.getListHolder().thumbnail
							.setImageBitmap(thumbnail);
				} else {
					cameraController.getListHolder().thumbnail
							.setImageBitmap(cameraController
									.getTransparentDummy());
				}
				cameraController.getListHolder().play.setVisibility(View.VISIBLE);
				
				// The YouTube icon shows "on" only for the exact status "live"; every other value,
				// such as "enabling", gets the off icon.
				if(youtubeStatus.equals("live")){
					cameraController.getListHolder().youtube.setImageResource(R.drawable.btn_youtube_on_selector);
				}else {
					cameraController.getListHolder().youtube.setImageResource(R.drawable.btn_youtube_off_selector);
				}

			} else if (cameraStatus.equals("camOff")) {
				showState = context.getResources().getString(R.string.off);
				cameraController.getListHolder().thumbnail
						.setImageBitmap(cameraController.setDummyImage(position));
				cameraController.getListHolder().play.setVisibility(View.INVISIBLE);
				cameraController.getListHolder().youtube.setImageResource(R.drawable.btn_youtube_disable);

			} else if (cameraStatus.equals("disconn")) {
				showState = context.getResources().getString(R.string.disconnect);
				cameraController.getListHolder().thumbnail
						.setImageBitmap(cameraController.setDummyImage(position));
				cameraController.getListHolder().play.setVisibility(View.INVISIBLE);
				cameraController.getListHolder().youtube.setImageResource(R.drawable.btn_youtube_disable);

			} else {
				// Any other non-null status counts as unknown but still keeps a loaded thumbnail
				// if there is one.
				showState = context.getResources().getString(R.string.unknow);
				if (thumbnail != null) {
					cameraController.getListHolder().thumbnail
							.setImageBitmap(thumbnail);
				} else {
					cameraController.getListHolder().thumbnail
							.setImageBitmap(cameraController.setDummyImage(position));
				}
				cameraController.getListHolder().play.setVisibility(View.INVISIBLE);
				cameraController.getListHolder().youtube.setImageResource(R.drawable.btn_youtube_disable);

			}
		} else {
			// With a null status the YouTube icon is not touched, so it keeps what the reused view
			// last had.
			showState = context.getResources().getString(R.string.unknow);
			Log.d(TAG, "camera status is null, show dummy img");
			cameraController.getListHolder().thumbnail
					.setImageBitmap(cameraController.setDummyImage(position));
			cameraController.getListHolder().play.setVisibility(View.INVISIBLE);
		}
		
		cameraController.getListHolder().name.setText(cameraController.getName(position));
		cameraController.getListHolder().status.setText(showState);
		LogProcess.d("MainListAdapter", "CameraName=" + cameraController.getName(position) + ", status=" + cameraController.getStatus(position) +", showStatus="+ showState);
		if(cameraStateColor == null) {
			cameraStateColor = CameraStateColor.getInstance();
		}

		Log.d(TAG,"cameraStatus === "+cameraStatus);
		//	setting the text color of camera status "on", "off"
		if(showState.equals(context.getResources().getString(R.string.unknow))){
			cameraController.getListHolder().status.setTextColor(context.getResources().getColor(cameraStateColor.getCameraStateColor("unknow")));
		}
		else {
			cameraController.getListHolder().status.setTextColor(context.getResources().getColor(cameraStateColor.getCameraStateColor(cameraStatus)));				
		}
		
		// The icon resources come from the shared DrawableProcess cache, indexed by the new-event
		// or plain selector slot.
		if (hasNewEvent) {
			cameraController.getListHolder().event.setImageResource(DrawableProcess.MAIN_LIST_CACHE[DrawableProcess.MAIN_LIST_NEW_EVENT_SELECTOR]);
		} else {
			cameraController.getListHolder().event.setImageResource(DrawableProcess.MAIN_LIST_CACHE[DrawableProcess.MAIN_LIST_EVENT_SELECTOR]);
		}

		if(isShowEvent){
			cameraController.getListHolder().event.setVisibility(View.VISIBLE);
		}else{
			cameraController.getListHolder().event.setVisibility(View.INVISIBLE);
		}
		
		// Only "ready" shows the firmware button. "upgrading" also replaces the thumbnail with the
		// dummy and hides play, overriding whatever the status branch set above.
		if (fwState.equals("latest")) {
			cameraController.getListHolder().fw.setVisibility(View.INVISIBLE);
		} else if (fwState.equals("ready")) {
			cameraController.getListHolder().fw.setVisibility(View.VISIBLE);
		} else if (fwState.equals("upgrading")) {
			cameraController.getListHolder().fw.setVisibility(View.INVISIBLE);
			cameraController.getListHolder().thumbnail
					.setImageBitmap(cameraController.setDummyImage(position));
			cameraController.getListHolder().play.setVisibility(View.INVISIBLE);
		} else {
			cameraController.getListHolder().fw.setVisibility(View.INVISIBLE);
		}
		
		// The hint text is cleared on every bind; this is how the text set by setNotificationText
		// disappears once its delayed redraw rebinds the row.
		setNotificationButtonImg(cameraController.getListHolder(), position, enableNotification);
		cameraController.getListHolder().notifyText.setText("");

		/**
		 * UI setting and listener
		 */
		setUIEvent(position);
		return convertView;
	}

	/**
	 * Listeners are replaced on every bind, so a reused view always acts on the position it was
	 * last bound to. They are set on the current holder, which getView has just switched to this
	 * row.
	 */
	private void setUIEvent(final int pos) {
		cameraController.getListHolder().thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping the thumbnail is the same as tapping play: both lead to clickEvent with
				// the camera-view action.
				if(!((MainList)context).hasWaitingP2P()){
					setUserClickloading(true);
					clickEvent(pos,ACTION_CAMERA_VIEW);
				}
			}
		});
		
		// Opens EngineerSetting with the live-view extras only when debug mode is available.
		// Returning true consumes the long press, so the click listener does not also fire.
		cameraController.getListHolder().thumbnail.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				if(Utility.isDebugModeAvailable(context)){
					@SuppressWarnings("unused")
					String currentStatus = cameraController .getStatus(pos);
					setBundleData(EngineerSetting.class,pos);
				}
				return true;
			}
		});
		
		// The camera id is stored as current before routing. If that throws, the exception is
		// printed and the YouTube action still goes ahead.
		cameraController.getListHolder().youtube.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!((MainList)context).hasWaitingP2P()){
					try {
						Utility.setCurrentCameraId(context,cameraController.getCameraID(pos));
					} catch (Exception e) {
				   		e.printStackTrace();
					}
					setUserClickloading(true);
					clickEvent(pos,ACTION_YOUTUBE);
				} 
			}
		});
		
		// Checks run in order: firmware version first, which shows a warning via MainList on
		// failure; then cloud recording, which offers a trial when it is off; only then the event
		// list opens. performClickEvent repeats this sequence.
		cameraController.getListHolder().event.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!((MainList)context).hasWaitingP2P()){
					boolean fwCheck = Utility.checkFWVersion(DataProcess.getFwVersion(context, cameraController.getCameraID(pos)),cameraController.getDeviceType(pos));
					if (!fwCheck) {
						((MainList)context).showFwWarningDialog(cameraController.getCameraID(pos));
					} else {
						boolean isEnableCvr = DataProcess.isEnableCvr(context, cameraController.getCameraID(pos));
						if (!isEnableCvr) {
							showCVRTrialDialog(pos);
						} else {
							goEventList(pos);
						}
					}
				}
			}
		});
		
		// The loading flag is not set here; the activity starters reached through clickEvent set
		// it.
		cameraController.getListHolder().setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				if(!((MainList)context).hasWaitingP2P()){
					clickEvent(pos,ACTION_SETTINGS);
				}
			
			}
		});
		

		// Opens the rename screen with the camera's name and id.
		cameraController.getListHolder().name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!((MainList) context).hasWaitingP2P()) {
					Log.d(TAG, "To go to edit page! " + pos);
					Log.d(TAG,
							"To go to edit page name is "
									+ cameraController.getName(pos));
					setUserClickloading(true);
					Intent intent = new Intent();
					intent.setClass(context, RenameCamera.class);
					Bundle bundle = new Bundle();
					bundle.putString("camera_name", cameraController.getName(pos));
					bundle.putString("camera_id",cameraController.getCameraID(pos));
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			}
		});
		
		// The loading flag is set before the confirm dialog shows, so it stays set even if the
		// user answers no.
		cameraController.getListHolder().fw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!((MainList)context).hasWaitingP2P()){
					Log.d(TAG, "To upgrade " + pos);
					setUserClickloading(true);
					showConfirmDialog(pos);
				}
			}
		});
		

		
		cameraController.getListHolder().play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null context the outer test passes but the inner test stops the action.
				// With a context, the P2P wait check applies as usual.
				if (context == null || !((MainList)context).hasWaitingP2P()){
					if(context != null){
						Log.d(TAG, "To play " + pos);
						setUserClickloading(true);
						clickEvent(pos,ACTION_CAMERA_VIEW);
					}
				}
			}
		});

		cameraController.getListHolder().notification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!((MainList) context).hasWaitingP2P()) {
					// The holder is found through the row's view id, because the controller's
					// current holder may belong to another row by the time of the tap. The toggle
					// is written, read back, and shown at once, before the server call.
					BaseListController.ListHolder holder = (BaseListController.ListHolder) mListView.findViewById(pos + 10000).getTag();
					boolean before = cameraController.getEnableNotification(pos);
					cameraController.setEnableNotification(pos, !before);
					boolean after = cameraController.getEnableNotification(pos);
					setNotificationButtonImg(holder, pos ,after);
					setNotificationText(holder, pos, after);
					
					// update camera alert.
					new Thread() {
						public void run() {
							// Reads the flag again on the worker thread, so the value sent is the
							// one held when the thread runs. The server result is only logged, and
							// the local toggle stays as set either way.
							boolean after = cameraController.getEnableNotification(pos);
							ElteraJson result = iceManager.updateCameraAlert(after,
									cameraController.getCameraID(pos),
									iceManager.getToken());
							if (result != null) {
								Log.d(TAG, "update camera alert success");
							} else {
								Log.d(TAG, "update camera alert fail");
							}
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Passes name, id, time zone, city and device type, the same row fields the live-view extras
	 * carry.
	 */
	private void goEventList(int pos){
		Log.d(TAG, "To go to event page! " + pos);
		setUserClickloading(true);
		
		Intent intent = new Intent();
		intent.setClass(context, EventList.class);
		Bundle bundle = new Bundle();

		bundle.putString("camera_name", cameraController.getName(pos));
		bundle.putString("camera_id", cameraController.getCameraID(pos));
		bundle.putString("camera_timezone", cameraController.getTimeZone(pos));
		bundle.putString("camera_city", cameraController.getCity(pos));
		bundle.putString("device_type", cameraController.getDeviceType(pos));
		
		intent.putExtras(bundle);
		context.startActivity(intent);

	}
	
	/**
	 * Cancelable with only a confirm button, so dismissing it leaves the user on the list.
	 * Confirming calls launchCVR from the dialog callback and then opens the event list.
	 */
	private void showCVRTrialDialog(final int pos) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.cloud_video_free_trial_msg);
		dialog.setCancelable(true);
		dialog.setPositiveButton(R.string.cloud_video_free_trial_comfirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						iceManager.launchCVR(cameraController.getCameraID(pos),
								iceManager.getToken());
						goEventList(pos);
					}
				});
		dialog.show();
	}

	/**
	 * The "yes" label sits on the negative button and "no" on the positive one. Only the "yes"
	 * button sends the OTA request. The dialog cannot be cancelled, so the user must pick one.
	 */
	private void showConfirmDialog(final int pos) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(context.getResources().getString(R.string.otaHint));
		dialog.setCancelable(false);
		dialog.setNegativeButton(
				context.getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						// The request runs on its own thread with the camera id, the stored user
						// id and the token; its result is only logged.
						new Thread() {
							public void run() {
								ElteraJson result = iceManager.sendMessageForOTA(
										cameraController.getCameraID(pos),
										Utility.getUserId(context),
										iceManager.getToken());
								if (result != null) {
									Log.d(TAG, "Confirm camera fw update success");
								} else {
									Log.d(TAG, "Confirm camera fw update fail");
								}
							};
						}.start();
					}
				});

		dialog.setPositiveButton(
				context.getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		dialog.show();
	}

	/**
	 * Controller
	 */

	private Handler updateAlertImgHandler = new Handler() {
		// Any message to this handler redraws every row.
		@Override
		public void handleMessage(Message msg) {
			MainListAdapter.this.notifyDataSetChanged();
		}
	};

	/**
	 * Delegates to the controller, passing the start position and whether the load comes from
	 * scrolling.
	 */
	public void loadImage(int startLoad, boolean isScrollloading) {
		cameraController.loadPicturefromPosition(startLoad, isScrollloading);

	}

	public void setPauseState(boolean pauseState) {
		// Guarded against a null controller, unlike the other delegating methods here.
		if(cameraController != null) {
			cameraController.setPauseState(pauseState);
		}
	}

	public void interruptApiThread() {
		cameraController.interruptApiThread();
	}

	public void wakeupApiThread() {
		cameraController.wakeupApiThread();
	}

	public void removeThumb() {
		// Delegates image recycling to the controller; rows bound afterwards get whatever the
		// controller then returns.
		cameraController.recycleImg();
	}

	public void setUserClickloading(boolean userClickloading) {

		// Null-guarded, because the click handlers and activity starters all call this.
		if(cameraController != null) {
			cameraController.setUserClickloading(userClickloading);
		}
	}
	
	/**
	 * action
	 */

	private void clickEvent(final int pos,final int action) {
		// All row data is read fresh at tap time. The YouTube fields are reloaded because getView
		// overwrites them for whichever row it binds last.
		String state = cameraController.getStatus(pos);
		String fwState = cameraController.getFwState(pos);
		String camID = cameraController.getCameraID(pos);
		String deviceType = cameraController.getDeviceType(pos);
		String youtubeToken = Utility.getYoutubeToken(context);
		long fwStatusUpd = cameraController.getFwStatusUpd(pos);
		mYoutubeStatus = cameraController.getYoutubeStatus(pos);
		mYoutubeId = cameraController.getYoutubeId(pos);
		
		Log.d(TAG,"state: " + state + " fwState: " + fwState + " action: " + action);
		Log.d(TAG,"camID: " + camID + " deviceType: " + deviceType + " fwStatusUpd: " + fwStatusUpd + " youtubeToken: " + youtubeToken);
		Log.d(TAG, "pos: " + pos);
		// A firmware upgrade in progress wins over every action, settings included. Utility
		// decides from the firmware status timestamp whether the upgrade is overdue or still
		// running.
		if (fwState.equals("upgrading")) {
			// Check ota upgrade time out base on fw status update timestamp
			if (Utility.isUpgradingTimeout(fwStatusUpd)) {
				startUpdateOverdueActivity(pos);
			} else {
				startUpdatingInfoActivity(pos);
			}
		} else if (action == ACTION_SETTINGS) {
			startSettingsActivity(pos);
		} else {
			try {
				// Direct-connection states. For camera view the P2P manager is asked for the
				// device's live status first, since the stored status may be stale. If that
				// reports "camOff", MainList shows its connecting dialog and a P2P connection is
				// started.
				if (state != null && (state.equals("camOn") || state.equals("waitOn") || state.equals("waitOff"))) {
					Log.d(TAG,"Go here ========================== 0");
					setUserClickloading(true);
					if (action == ACTION_YOUTUBE) {
						checkYoutubeToken(youtubeToken, state);
					} else {
						String status = p2pManager.getDeviceStatus(cameraController.getCameraID(pos));
						Log.d(TAG,"P2P status is " + status);
						if(status.equals("camOff")){
							((MainList)context).handleDialog(true, cameraController.getCameraID(pos), pos, false);
							p2pManager.setP2PConnect(true, camID);
						}
						else{
							Log.d(TAG,"CAMERA_STATE_ON");
							// A live YouTube stream opens the YouTube app URI for the stream id,
							// and a null or empty id does nothing. The four setup states show a
							// toast, and any other status opens live playback.
							if (mYoutubeStatus.equals("live")) {		
								if (mYoutubeId != null && !mYoutubeId.equals("")) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + mYoutubeId));
									context.startActivity(intent);
								}
							} else if(!mYoutubeStatus.equals("enabling") && !mYoutubeStatus.equals("teststarting") && !mYoutubeStatus.equals("testing") && !mYoutubeStatus.equals("livestarting")) {
								Log.d(TAG, "Enter VideoPlayback");
								// default enter live streaming
								setBundleData(VideoPlayback.class,pos);
							} else {
								Utility.showToast(context, context.getResources().getString(R.string.youtube_enabling_message));
							}
						}
					}
				} else if (state != null && state.equals("camOff")) {
					// An off camera gets ErrorInfo for either action. A disconnected one gets the
					// YouTube login message for the YouTube action and ICEDisconnect otherwise.
					startErrorInfoActivity(pos, context.getResources().getString(R.string.camOffNow), false, deviceType);

				} else if (state != null && state.equals("disconn")) {
					if (action == ACTION_YOUTUBE) {
						startYoutubeMessageActivity(state);
					} else {
						startErrorInfoActivity(pos,context.getResources().getString(R.string.cameraIsDisconnected), true, deviceType);
					}
				} else if (state != null && (state.equals("p2pOn") || state.equals("p2pWaitOn") || state.equals("p2pWaitOff"))) {
					Log.d(TAG,"Go here ========================== 1");
					setUserClickloading(true);
					if (action == ACTION_YOUTUBE) {
						checkYoutubeToken(youtubeToken, state);
					} else {
						if (mYoutubeStatus.equals("live")) {		
							if (mYoutubeId != null && !mYoutubeId.equals("")) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + mYoutubeId));
								context.startActivity(intent);
							}
						} else if(!mYoutubeStatus.equals("enabling") && !mYoutubeStatus.equals("teststarting") && !mYoutubeStatus.equals("testing") && !mYoutubeStatus.equals("livestarting")) {
							// default enter live streaming
							setBundleData(VideoPlayback.class,pos);
						} else {
							Utility.showToast(context, context.getResources().getString(R.string.youtube_enabling_message));
						}
					}
				} else if (state != null && state.equals("p2pConnecting")) {
					// While a P2P connection is in progress, camera view only reopens MainList's
					// connecting dialog.
					setUserClickloading(true);
					
					if(action == ACTION_YOUTUBE){
						checkYoutubeToken(youtubeToken, state);
					} else {
						((MainList)context).handleDialog(true, cameraController.getCameraID(pos), pos,false);
					}					
				} else {
					// Any other state, null included, ends here with a toast.
					Utility.showToast(context,	context.getResources().getString(R.string.cameraIsUnknow));
				}
					
			} catch (Exception e) {
				// Any exception in the routing is printed and dropped, so a failed tap just leaves
				// the list as it was.
				e.printStackTrace();
			}
		}
	}
	  
	/**
	 * Passes the YouTube status to settings along with the id and device type, read fresh from the
	 * controller.
	 */
	private void startSettingsActivity(int pos) {
		Log.d(TAG, "To go to setting page! " + pos);
		String id = cameraController.getCameraID(pos);
		String deviceType = cameraController.getDeviceType(pos);
		String youtubeStatus = cameraController.getYoutubeStatus(pos);
		Log.d(TAG, "id is " + id + " deviceType is " + deviceType + " youtubeStatus is " + youtubeStatus);
		setUserClickloading(true);
		
		Intent intent = new Intent();
		intent.setClass(context, Settings.class);
		Bundle bundle = new Bundle();
		bundle.putString("camera_id", id);
		bundle.putString("device_type", deviceType);
		bundle.putString("youtube_status", youtubeStatus);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Both screens get the same extras; the disconnected flag selects ICEDisconnect or ErrorInfo
	 * and is also passed along in the bundle.
	 */
	private void startErrorInfoActivity(int pos, String message,
			boolean disconnected, String devType) {

		Log.d(TAG, "Device Type : " + devType);

		setUserClickloading(true);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("camera_name", cameraController.getName(pos));
		bundle.putString("error_message", message);
		bundle.putString("devType", devType);
		bundle.putBoolean("disconnected", disconnected);
		if (disconnected) {
			intent.setClass(context, ICEDisconnect.class);
		} else {
			intent.setClass(context, ErrorInfo.class);
		}
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * The status passed in is forwarded under the "status" key, with the view fixed to the YouTube
	 * login page.
	 */
	private void startYoutubeMessageActivity(String cameraStats) {
		Intent intent = new Intent();
		intent.putExtra("youtube_view", "youtube_login");
		intent.putExtra("status", cameraStats);
		intent.setClass(context, YoutubeMessage.class);
		context.startActivity(intent);
	}
	
	/**
	 * Builds the live-view extras for any target class. REORDER_TO_FRONT brings an existing
	 * instance of the target forward instead of stacking another. PLAYER_TYPE is always 0, and
	 * live_video is always true.
	 */
	private void setBundleData(Class<?> className,int pos){
		Log.d(TAG,"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx++++++++++++++++++==========================");
		Log.d(TAG,"setBundleData : className = " + className.getName().toString());
		Log.d(TAG,"setBundleData : pos = "+ pos);
		Log.d(TAG,"setBundleData : CameraID = "+ cameraController.getCameraID(pos));
		Log.d(TAG,"setBundleData : GL_SURFACEVIEW_TYPE = "+ DataProcess.getVideoViewType(context, cameraController.getCameraID(pos) ));
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.setClass(context, className);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
		bundle.putInt("GL_SURFACEVIEW_TYPE", DataProcess.getVideoViewType(context, cameraController.getCameraID(pos) ));
		bundle.putInt("PLAYER_TYPE", 0);
		bundle.putString("camera_id", cameraController.getCameraID(pos));
		bundle.putString("camera_name", cameraController.getName(pos));
		bundle.putString("camera_timezone", cameraController.getTimeZone(pos));
		bundle.putString("camera_city", cameraController.getCity(pos));
		bundle.putString("device_conntType", cameraController.getDevConntType(pos));
		bundle.putBoolean("live_video", true);
		bundle.putString("device_type", cameraController.getDeviceType(pos));
		// Only VideoPlayback also gets the device type under the extra key "devType".
		if (className == VideoPlayback.class) {
			bundle.putString("devType", cameraController.getDeviceType(pos));
		}
		intent.putExtras(bundle);
		context.startActivity(intent);
		Log.d(TAG, "startActivity className:"+className);
		// After starting VideoPlayback the hosting activity is finished. The test compares exact
		// runtime classes, so a subclass of MainList would not match.
		if(className == VideoPlayback.class){
			if(context.getClass() == MainList.class){
				((MainList)context).finish();
			} else if(context.getClass() == EventList.class){
				((MainList)context).finish();
			}
		}
	}
	
	/**
	 * The upgrading screen gets the camera id under "id", with name and device type.
	 */
	private void startUpdatingInfoActivity(int pos) {
		setUserClickloading(true);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.setClass(context, UpdatingInfo.class);
		bundle.putString("camera_name", cameraController.getName(pos));
		bundle.putString("id", cameraController.getCameraID(pos));
		bundle.putString("devType", cameraController.getDeviceType(pos));
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * The overdue screen gets only name and device type, no camera id.
	 */
	private void startUpdateOverdueActivity(int pos){
		setUserClickloading(true);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.setClass(context, UpdateOverduePage.class);
		bundle.putString("camera_name", cameraController.getName(pos));
		bundle.putString("devType", cameraController.getDeviceType(pos));
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * A non-empty stored token opens the YouTube main screen. An empty one opens the login message
	 * with the camera status.
	 */
	private void checkYoutubeToken(String youtubeToken, String cameraStatus) {
		if (!youtubeToken.equals("")) {
			Intent intent = new Intent();
			intent.setClass(context, YoutubeMain.class);
			context.startActivity(intent);
		} else {
			startYoutubeMessageActivity(cameraStatus);
		}
	}
	
		
	/**
	 * Detaches the background drawables of the current holder only, the last row bound, from their
	 * views by clearing their callbacks.
	 */
	public void resetDatas() {
		if(cameraController != null && cameraController.getListHolder() != null) {
			if(cameraController.getListHolder().event.getBackground() != null){
				cameraController.getListHolder().event.getBackground().setCallback(null);
			}
			if(cameraController.getListHolder().setting.getBackground() != null){
				cameraController.getListHolder().setting.getBackground().setCallback(null);
			}
			if(cameraController.getListHolder().youtube.getBackground() != null){
				cameraController.getListHolder().youtube.getBackground().setCallback(null);
			}
			if(cameraController.getListHolder().fw.getBackground() != null){
				cameraController.getListHolder().fw.getBackground().setCallback(null);
			}
			if(cameraController.getListHolder().thumbnail.getBackground() != null){
				cameraController.getListHolder().thumbnail.getBackground().setCallback(null);
			}
			if(cameraController.getListHolder().play.getBackground() != null){
				cameraController.getListHolder().play.getBackground().setCallback(null);
			}
		}
	}
	/**
	 * A linear scan where the last matching id wins; -1 means no camera matched, and nothing
	 * happens. A match goes through the same firmware and cloud-recording checks as the event
	 * button.
	 */
	public void performClickEvent(String camraId) {
		int pos = -1;
		if (cameraController.thumbnailList != null) {
			for (int i = 0; i < cameraController.thumbnailList.size(); i++) {
				BaseThumbnail bt = cameraController.thumbnailList.get(i);
				if (bt.getCameraID().equals(camraId)) {
					pos = i;
				}
			}
			if(pos != -1 && !((MainList)context).hasWaitingP2P()){

				boolean fwCheck = Utility.checkFWVersion(DataProcess.getFwVersion(context,cameraController.getCameraID(pos)),cameraController.getDeviceType(pos));
				if (!fwCheck) {
					((MainList)context).showFwWarningDialog(cameraController.getCameraID(pos));
				}else {
					boolean isEnableCvr = DataProcess.isEnableCvr(context, cameraController.getCameraID(pos));
					if(!isEnableCvr){
						showCVRTrialDialog(pos);
					}else {
						goEventList(pos);
					}
				}						
			}				
		}
	}
	
	/**
	 * Sets the background selector to match the flag; pos is unused in the body.
	 */
	private void setNotificationButtonImg(BaseListController.ListHolder holder, int pos, boolean enableNotification){
		if(enableNotification){
			holder.notification.setBackgroundResource(R.drawable.btn_notification_on_selector);
		}else{
			holder.notification.setBackgroundResource(R.drawable.btn_notification_off_selector);
		}
	}
	
	/**
	 * Shows the hint immediately, then redraws the list after 2000 ms. The rebind clears
	 * notifyText, so a tap at time 0 shows the hint until about 2 s.
	 */
	private void setNotificationText(final BaseListController.ListHolder holder, final int pos, boolean enableNotification){
		if(enableNotification){
			holder.notifyText.setText(R.string.main_list_notify);
		}else{
			holder.notifyText.setText(R.string.main_list_do_not_disturb);
		}
		hideTextHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		}, 2000);
	}

	
}
