/*
 * Backs a grid of camera settings cells. Each row position is mapped through one of two per-device
 * tables in ConstantValue, picked by whether the device type is "ice-mini", to a setting index.
 * That index decides whether the cell is a CheckBox or a plain Button, which icon and check state
 * are read from SettingsState, and which SettingsState setter receives the cell layout.
 * SettingsState is shared: getView reads its flags and hands it each bound layout, and checkbox
 * toggles are compared against it before the registered OnSettingItemClickedListener hears of
 * them.
 */
package com.eltera.ice.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.eltera.ice.R;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.settings.util.OnSettingItemClickedListener;
import com.eltera.ice.settings.util.SettingsState;
import com.eltera.ice.util.ConstantValue;
import com.eltera.ice.util.DrawableProcess;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter {

	private final static String TAG = "SettingsAdapter";
	/**
	 * Compared with the device type given to the constructor; any other value selects the 360
	 * setting table and lets the 3D view item be a checkbox.
	 */
	private static final String DEVICE_TYPE_ICE_MINI = "ice-mini";

	// Setting item indexes as stored in the device setting arrays
	private static final int MOTION_ALERT = 0;
	private static final int HANDLING_SOUND_ALERT = 1;
	private static final int CHANGE_WIFI = 2;
	private static final int VIDEO_QUALITY = 3;
	private static final int THREE_D_VIEW = 4;
	private static final int RENAME_CAMERA = 5;
	private static final int SPEAKER = 6;
	private static final int REBOOT = 7;
	private static final int STATUS_LIGHT = 8;
	private static final int IMG_ROTATE = 9;
	private static final int TIMEZONE_SETTING = 10;
	private static final int INFO = 11;
	private static final int LOOP_RECORDING = 12;
	private static final int NIGHT_VISION = 13;

	/**
	 * Row labels, held by reference to the caller's list; its size is the row count, so it must
	 * not be longer than the selected device setting table, which getView and getItemViewType
	 * index by position.
	 */
	private List<String> names = new ArrayList<String>();
	private Context context;
	private LayoutInflater inflater;
	private SettingsState settingsState;
	private String cameraId = "";
	private String deviceType;
	/**
	 * Must be non-null when the video quality row is bound; only the exact value "disabled" leaves
	 * that item usable.
	 */
	private String youtubeStatus;

	/**
	 * Kept in the view tag. position and idx are rewritten on every bind, so listeners created
	 * once at inflation act on the row the cell currently shows; textColors keeps the layout's
	 * original colors for restoring after a gray override.
	 */
	private class ViewHolder {
		Button button;
		RelativeLayout itemLayout;
		ColorStateList textColors;
		int position;
		int idx;
	}

	public SettingsAdapter(Context context, List<String> nameList,
			SettingsState settingsState, String id, String type,
			String youtube_status) {
		this.context = context;
		cameraId = id;
		deviceType = type;
		youtubeStatus = youtube_status;
		inflater = LayoutInflater.from(context);
		names = nameList;
		this.settingsState = settingsState;
		LogProcess.d(TAG, "[Setting Items Count]" + names.size());
	}

	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart by position only.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Type 1 is a checkbox cell and type 0 a button cell, matching getItemViewType.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: on an ice-mini device row 3 reads ICE_MINI_SETTING_ARRAY[3]; if that entry is
		// MOTION_ALERT (0), isCheckBox is true and the row is type 1.
		int i = deviceType.equals(DEVICE_TYPE_ICE_MINI) ? ConstantValue.ICE_MINI_SETTING_ARRAY[position]
				: ConstantValue.ICE_360_SETTING_ARRAY[position];
		return isCheckBox(i) ? 1 : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Default icon for a setting index that matches no case in the switch below.
		int id = DrawableProcess.SETTING_ADAPTER_CACHE[DrawableProcess.SETTING_ADAPTER_BTN_EMPTY];
		int i;
		if (deviceType.equals(DEVICE_TYPE_ICE_MINI))
			i = ConstantValue.ICE_MINI_SETTING_ARRAY[position];
		else
			i = ConstantValue.ICE_360_SETTING_ARRAY[position];

		final int idx = i;
		boolean isCheckBox = isCheckBox(idx);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cell_of_settings_grid,
					parent, false);
			holder = new ViewHolder();
			holder.itemLayout = (RelativeLayout) convertView
					.findViewById(R.id.settings_cell_layout);
			// The cell type (checkbox or plain button) is fixed when the view is first inflated. A
			// recycled convertView keeps the type and listeners of the row it was built for;
			// getItemViewType makes recycled views match the cell type of the row.
			if (isCheckBox(idx)) {
				holder.button = (CheckBox) convertView
						.findViewById(R.id.settings_item_checkbox);
				// The listener reads the holder's current idx and position when the event fires,
				// not the values of the row it was first built for.
				final ViewHolder cellHolder = holder;
				((CheckBox) holder.button)
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (mOnSettingItemClickedListener != null) {
									// setChecked during a bind also fires this listener; comparing
									// with the stored flag drops those echoes, so only a change
									// away from SettingsState reaches the callback.
									if (isStateChanged(cellHolder.idx, isChecked)) {
										mOnSettingItemClickedListener
												.OnSettingItemClicked(
														cellHolder.itemLayout,
														cellHolder.position, isChecked);
									}
								}
							}
						});
			} else {
				holder.button = (Button) convertView
						.findViewById(R.id.settings_item_botton);
				// Button clicks always report checked as true and pass the clicked view, whereas
				// checkbox toggles pass the cell layout.
				final ViewHolder clickHolder = holder;
				holder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnSettingItemClickedListener != null) {
							mOnSettingItemClickedListener
									.OnSettingItemClicked(v, clickHolder.position, true);
						}
					}
				});
			}

			holder.button.setVisibility(View.VISIBLE);
			// Captured from the freshly inflated button before any gray override, so each bind can
			// restore it.
			holder.textColors = holder.button.getTextColors();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Only the row position, enabled state, text, icon, check state and layout registration
		// are refreshed on each bind. Listeners are not replaced.
		holder.position = position;
		holder.idx = idx;
		holder.button.setEnabled(true);
		holder.button.setTextColor(holder.textColors);
		holder.button.setText(names.get(position).toString());
		LogProcess.d(TAG, "[Setting Items]" + position + ", "
				+ holder.button.getText().toString());

		// Stays false for items with no stored state, so a checkbox without a matching flag is
		// shown unchecked.
		boolean isButtonChecked = false;
		switch (idx) {
		case MOTION_ALERT:
			id = settingsState.getCameraImgId();
			isButtonChecked = settingsState.hasCameraEnabled();
			// Each bind hands the current cell layout to SettingsState, so it holds whichever view
			// last showed this item.
			settingsState.setCameraLayout(holder.itemLayout);
			break;

		case HANDLING_SOUND_ALERT:
			id = settingsState.getAlertImgId();
			isButtonChecked = settingsState.hasAlertEnabled();
			settingsState.setAlertLayout(holder.itemLayout);
			break;

		case CHANGE_WIFI:
			id = settingsState.getChangeWiFiImgId();
			holder.button.setEnabled(true);
			settingsState.setChangeWifiLayout(holder.itemLayout);
			break;

		case VIDEO_QUALITY:
			id = settingsState.getHDVideoImgId();
			isButtonChecked = settingsState.hasHDVideoEnabled();
			settingsState.setHDVideoLayout(holder.itemLayout);
			// Any status other than exactly "disabled" forces this item unchecked, disabled and
			// gray. Every bind first re-enables the button and restores its text color, so a
			// recycled view does not keep that look.
			if (!youtubeStatus.equals("disabled")) {
				isButtonChecked = false;
				holder.button.setEnabled(false);
				holder.button.setTextColor(context.getResources().getColor(
						R.color.gray));
			}
			break;

		case THREE_D_VIEW:
			id = settingsState.get3DViewImgId();
			isButtonChecked = settingsState.has3DViewEnabled();
			settingsState.set3DViewLayout(holder.itemLayout);
			((CheckBox) holder.button).setChecked(isButtonChecked);
			break;

		case RENAME_CAMERA:
			id = settingsState.getChangeCameraNameImgId();
			settingsState.setRenameCameraLayout(holder.itemLayout);
			break;

		case SPEAKER:
			id = settingsState.getSpeakerImgId();
			isButtonChecked = settingsState.hasSpeakerEnabled();
			settingsState.setSpeakerLayout(holder.itemLayout);
			break;

		case REBOOT:
			id = settingsState.getRebootImgId();
			settingsState.setRebootLayout(holder.itemLayout);
			break;

		case STATUS_LIGHT:
			id = settingsState.getStatusLightImgId(deviceType);
			isButtonChecked = settingsState.hasStatusLightEnabled();
			settingsState.setStatusLightLayout(holder.itemLayout);
			break;

		case IMG_ROTATE:
			id = settingsState.getVideoRotateImgId();
			isButtonChecked = settingsState.hasRotateEnabled();
			settingsState.setVideoRotateLayout(holder.itemLayout);
			// Runs on every bind of this row, writing the stored rotate flag for this camera
			// through DataProcess, not only when the user toggles it.
			DataProcess.setReverse(context, settingsState.hasRotateEnabled(),
					cameraId);
			((CheckBox) holder.button).setChecked(isButtonChecked);
			break;

		case TIMEZONE_SETTING:
			id = settingsState.getTimeZoneImgId();
			settingsState.setTimezoneLayout(holder.itemLayout);
			break;

		case INFO:
			id = settingsState.getInfoImgId();
			settingsState.setInfoLayout(holder.itemLayout);
			break;

		case LOOP_RECORDING:
			// This item gets an icon, but no layout is registered with SettingsState.
			id = settingsState.getLoopRecordingImgId();
			break;

		case NIGHT_VISION:
			id = settingsState.getNightVisionImgId();
			settingsState.setNightVisionLayout(holder.itemLayout);
			break;

		}
		// The instanceof check keeps a plain Button from being cast to CheckBox.
		if (isCheckBox && holder.button instanceof CheckBox)
			((CheckBox) holder.button).setChecked(isButtonChecked);

		// The icon goes in the top drawable slot, above the text.
		holder.button.setCompoundDrawablesWithIntrinsicBounds(0, id, 0, 0);

		return convertView;
	}

	/**
	 * This method is use to check there position of setting item is checkbox or
	 * button.
	 * 
	 * @param position
	 *            position
	 * @return return true is checkbox, or return false
	 */
	private boolean isCheckBox(int position) {
		boolean bool = false;
		/**
		 * MOTION_ALERT IMG_ROTATE VIDEO_QUALITY STATUS_LIGHT, and
		 * THREE_D_VIEW except on ICE mini
		 */
		switch (position) {
		case MOTION_ALERT:
		case IMG_ROTATE:
		case VIDEO_QUALITY:
		case STATUS_LIGHT:
			bool = true;
			break;
		case THREE_D_VIEW:
			// Constant-first equals, so a null device type counts as not ice-mini here.
			if (!DEVICE_TYPE_ICE_MINI.equals(deviceType))
				bool = true;
			break;
		}
		return bool;
	}

	/**
	 * True only when isChecked differs from the flag SettingsState holds for that setting index;
	 * non-checkbox indexes, and 3D view on ice-mini, give false. Example: motion alert stored as
	 * enabled with isChecked true gives false, so no callback is made.
	 */
	protected boolean isStateChanged(int position, boolean isChecked) {
		boolean bool = false;
		switch (position) {
		case MOTION_ALERT:
			bool = settingsState.hasCameraEnabled() != isChecked;
			break;
		case IMG_ROTATE:
			bool = settingsState.hasRotateEnabled() != isChecked;
			break;
		case VIDEO_QUALITY:
			bool = settingsState.hasHDVideoEnabled() != isChecked;
			break;
		case STATUS_LIGHT:
			bool = settingsState.hasStatusLightEnabled() != isChecked;
			break;
		case THREE_D_VIEW:
			if (DEVICE_TYPE_ICE_MINI.equals(deviceType))
				bool = false;
			else
				bool = settingsState.has3DViewEnabled() != isChecked;
			break;
		}
		return bool;
	}

	/**
	 * Null until set; while it is null, clicks and toggles are ignored.
	 */
	private OnSettingItemClickedListener mOnSettingItemClickedListener;

	public void setOnSettingItemClickedListener(
			OnSettingItemClickedListener listener) {
		this.mOnSettingItemClickedListener = listener;
	}

}
