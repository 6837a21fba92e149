/*
 * Feeds event rows to a ListView. EventListController holds the event data, the current row view
 * holder and the thumbnail-loading thread. getView binds a row's date, time, city, icons and
 * thumbnail through that holder. Tapping a thumbnail starts a playback or engineering screen, with
 * the event's camera details in a Bundle. The public pause, wake-up, interrupt and loading methods
 * pass straight to the controller, so the owning screen can steer thumbnail loading while the list
 * scrolls.
 */
package com.eltera.ice.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.ice.EventList;
import com.eltera.ice.R;
import com.eltera.ice.list.util.EventListController;
import com.eltera.ice.list.util.EventThumbnail;
import com.eltera.ice.playback.util.EngineerSetting;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.util.DrawableProcess;
import com.eltera.ice.util.ICEManager;

import java.util.List;

public class EventListAdapter extends BaseAdapter {

	private final static String TAG = "EventListAdapter";
	private Context mContext;
	private LayoutInflater mInflater;
	private EventListController eventController;
	/**
	 * Set to true by either thumbnail click; only setClicked clears it, and hasClicked reports it.
	 */
	private boolean isClicked = false;
	/**
	 * Gates three things: thumbnail loading, the playback tap, and whether a row shows its real
	 * thumbnail or the no-CVR placeholder.
	 */
	private boolean enableCVRPlan = true;
	private EventList.SourceMode sourceMode;
	private String deviceType;

	public EventListAdapter(Context context, List<EventThumbnail> events, ListView lv, ICEManager gm, String deviceType, EventList.SourceMode sourceMode) {
		Log.d(TAG, "sourceMode : " + sourceMode + " deviceType : " + deviceType);
		eventController = new EventListController(context, lv, this, events, gm);
		eventController.enableCVRPlan(enableCVRPlan);

		// Thumbnails are prepared for every device type except ice-mini, which gets them only in
		// CLOUD mode. For example, an ice-mini in SD mode starts with no thumbnail list until
		// setThumbnailList is called.
		if (!"ice-mini".equals(deviceType)) {
			eventController.setThumbnailList();
		} else {
			if (EventList.SourceMode.CLOUD.equals(sourceMode)) {
                eventController.setThumbnailList();
            }
        }
		mInflater = LayoutInflater.from(context);
		mContext = context;
		this.sourceMode = sourceMode;
		this.deviceType = deviceType;
	}

	@Override
	public int getCount() {
		return eventController.getCount();
	}

	@Override
	public Object getItem(int position) {
		return eventController.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Holder pattern: a new row is inflated, and its holder is created and stored as the tag.
		// A recycled row makes the controller switch to that row's holder instead. Every helper
		// below reads eventController.getListHolder(), so this step must come first.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.cell_of_event_list, null);
			eventController.createListHolder(convertView);

			convertView.setTag(eventController.getListHolder());

		} else {
			eventController.setListHolder(convertView);
		}

		// The row id is the position offset by 10000; row 3, for example, gets id 10003.
		convertView.setId(position + 10000);
		eventController.getListHolder().date.setText(eventController.getDate(position));
		eventController.getListHolder().time.setText(eventController.getTime(position));
		eventController.getListHolder().city.setText(eventController.getCity(position));
		setUIEvent(position);
		setEventState(position);

		return convertView;
	}

	/**
	 * Controll 'thumbnail' Flow
	 * */
	public void loadImage(int startLoad, boolean isScrollloading) {
		// Loads pictures starting at startLoad and records that index as the controller's change
		// position. Does nothing while the CVR plan is off.
		if (enableCVRPlan) {
			eventController.loadPicturefromPosition(startLoad, isScrollloading);
			eventController.setChangePosition(startLoad);
		}
	}

	/**
	 * Interrupt 'Wait' thread
	 * */
	public void interruptApiThread() {
		eventController.interruptApiThread();
	}

	/**
	 * WakeUp 'Wait' thread
	 * */
	public void wakeupApiThread() {
		eventController.wakeupApiThread();
	}

	/**
	 * Controll thread to enter 'Wait'
	 * */
	public void setPauseState(boolean pauseState) {
		eventController.setPauseState(pauseState);
	}

	/**
	 * Controll thread
	 * */
	public void setUserClickloading(boolean userClickloading) {
		eventController.setUserClickloading(userClickloading);
	}

	/**
	 * Controll EventIcon Color
	 * */
	@SuppressWarnings("deprecation")
	private void setEventState(final int position) {

		// The event type code, mapped below to which of the motion and sound icons is lit.
		final String state = eventController.getType(position);
		TextView motion = eventController.getListHolder().motion;
		TextView sound = eventController.getListHolder().sound;

		// Detaches the old background drawables from their views before the icons on this possibly
		// recycled row are redrawn.
		if (motion != null && motion.getBackground() != null) {
			motion.getBackground().setCallback(null);
		}

		if (sound != null && sound.getBackground() != null) {
			sound.getBackground().setCallback(null);
		}

		// Type 19 or MD lights motion only, and 35 or AD lights sound only. Any other type leaves
		// both off. Icons come from the cached drawable table.
		if (state.equals("19") || state.equals("MD")) {
			motion.setCompoundDrawablesWithIntrinsicBounds(0, DrawableProcess.EVENT_LIST_CACHE[DrawableProcess.EVENT_LIST_ICON_MOTION_ON], 0, 0);
			motion.setTextColor(mContext.getResources().getColor(R.color.event_list_state_on));
			sound.setCompoundDrawablesWithIntrinsicBounds(0, DrawableProcess.EVENT_LIST_CACHE[DrawableProcess.EVENT_LIST_ICON_SOUND_OFF], 0, 0);
			sound.setTextColor(mContext.getResources().getColor(R.color.event_list_state_off));
		} else if (state.equals("35") || state.equals("AD")) {
			motion.setCompoundDrawablesWithIntrinsicBounds(0, DrawableProcess.EVENT_LIST_CACHE[DrawableProcess.EVENT_LIST_ICON_MOTION_OFF], 0, 0);
			motion.setTextColor(mContext.getResources().getColor(R.color.event_list_state_off));
			sound.setCompoundDrawablesWithIntrinsicBounds(0, DrawableProcess.EVENT_LIST_CACHE[DrawableProcess.EVENT_LIST_ICON_SOUND_ON], 0, 0);
			sound.setTextColor(mContext.getResources().getColor(R.color.event_list_state_on));
		} else {
			motion.setCompoundDrawablesWithIntrinsicBounds(0, DrawableProcess.EVENT_LIST_CACHE[DrawableProcess.EVENT_LIST_ICON_MOTION_OFF], 0, 0);
			motion.setTextColor(mContext.getResources().getColor(R.color.event_list_state_off));
			sound.setCompoundDrawablesWithIntrinsicBounds(0, DrawableProcess.EVENT_LIST_CACHE[DrawableProcess.EVENT_LIST_ICON_SOUND_OFF], 0, 0);
			sound.setTextColor(mContext.getResources().getColor(R.color.event_list_state_off));
		}

		checkCvrEnableState(state, position);
	}

	private void setUIEvent(final int pos) {
		// Listeners are set again on every bind, so a recycled row opens the event at its current
		// position rather than the one it first showed.
		eventController.getListHolder().thumbnail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A single tap opens playback only while the CVR plan is on; the long press below
				// always opens EngineerSetting.
				if (enableCVRPlan) {
					setClicked(true);
					setBundleData(VideoPlayback.class, pos);
				}
			}
		});

		eventController.getListHolder().thumbnail.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				setClicked(true);
				setBundleData(EngineerSetting.class, pos);
				return true;
			}
		});		
	}

	private void setBundleData(Class<?> className, int pos) {
		Log.d(TAG, "setBundleData : className = " + className.getName().toString());
		Log.d(TAG, "setBundleData : pos = " + pos);
		Log.d(TAG, "setBundleData : CameraID = " + eventController.getCameraID(pos));
		Log.d(TAG, "sourceMode = " + sourceMode);

		Intent mIntent = new Intent();
		Bundle mbundle = new Bundle();
		mIntent.setClass(mContext, className);
		// Both targets get the camera id, name, timezone and city, plus a view type derived from
		// the camera id.
		mbundle.putInt("GL_SURFACEVIEW_TYPE", DataProcess.getVideoViewType(mContext, eventController.getCameraID(pos)));
		mbundle.putInt("PLAYER_TYPE", 0);
		mbundle.putString("camera_id", eventController.getCameraID(pos));
		mbundle.putString("camera_name", eventController.getName(pos));
		mbundle.putString("camera_timezone", eventController.getTimezone(pos));
		mbundle.putString("camera_city", eventController.getCity(pos));

		// SD events carry their type, source mode, record time and connection type. Other modes
		// send the UTC time as camera_timeStamp instead. live_video is false either way.
		if (sourceMode.equals(EventList.SourceMode.SD)) {
			mbundle.putString("event_type", eventController.getType(pos));
			mbundle.putSerializable("event_sourceMode", sourceMode);
			mbundle.putString("event_recordTime", eventController.getUtcTime(pos));
			mbundle.putString("device_conntType", "ICEp2p");
			mbundle.putBoolean("live_video", false);
		} else {
			mbundle.putString("camera_timeStamp", eventController.getUtcTime(pos));
			mbundle.putBoolean("live_video", false);
		}

		// Only the playback screen receives the device type.
		if(className == VideoPlayback.class){
			mbundle.putString("devType", deviceType);
		}
		mIntent.putExtras(mbundle);
		mContext.startActivity(mIntent);
	}

	public void setClicked(boolean isClicked) {
		this.isClicked = isClicked;
	}

	public boolean hasClicked() {
		return this.isClicked;
	}

	public void setThumbnailList() {
		eventController.setThumbnailList();
	}

	public void removeThumb() {
		eventController.recycleImg();
	}

	/**
	 * With the CVR plan on, the row shows its event thumbnail and hides the no-CVR marker.
	 * Otherwise it shows the shared no-CVR image and the marker. state is not read here.
	 */
	private void checkCvrEnableState(final String state, int position) {
		if (enableCVRPlan) {
			eventController.getListHolder().thumbnail.setImageBitmap(eventController.getThumbnail(position));
			eventController.getListHolder().noCVR.setVisibility(View.INVISIBLE);
		} else {
			eventController.getListHolder().thumbnail.setImageBitmap(eventController.getNoCVRThumbnail());
			eventController.getListHolder().noCVR.setVisibility(View.VISIBLE);
		}
	}
}
