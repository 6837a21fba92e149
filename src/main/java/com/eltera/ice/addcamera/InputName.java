/*
 * Lets the user name the newly registered camera, either by typing a name or by picking one from a
 * dialog of preset names. Saving checks the name's length and characters through Utility. It then
 * records statistics and passes the name to ApiHandler, which runs on a background HandlerThread
 * as message 6. ApiHandler works out the time-zone offset and a city index and sends the new name
 * with the registered camera id. Its result goes to UiHandler as code 2 (response received) or
 * code 7 (null response). UiHandler opens NamingSucceeded with the outcome, the name and the SSID,
 * then finishes this activity.
 */
package com.eltera.ice.addcamera;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import java.lang.ref.WeakReference;
import java.util.TimeZone;

public class InputName extends BasicActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = "InputName";
	/**
	 * One minute in milliseconds, used to turn the time zone's raw offset into minutes.
	 */
	private final static int ONE_MIN = 60 * 1000;

	private ImageView saveImg;
	private EditText inputName;

	/**
	 * Set when the instance is built and used by the list adapter's inflater and by the
	 * connectivity check on the api thread.
	 */
	private Context context = this;
	private Dialog selectionDialog;
	private String[] cameraNameArray;
	private ListView dialogLV;
	private ICEManager iceManager = new ICEManager(this);
	private long startTime, endTime;
	private String cameraConnectSSID;

	// Sync Thread
	private static ApiHandler apiHandler;
	/**
	 * Holds the activity through a WeakReference, so a queued message does not keep a destroyed
	 * activity in memory.
	 */
	private UiHandler uiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_camera_input_name);
		findViews();

		// Sync Thread
		uiHandler = new UiHandler(this);
		// Only apiHandler keeps a reference to this thread, and onDestroy stops it by quitting
		// that handler's Looper.
		HandlerThread apiThread = new HandlerThread("apiThread");
		apiThread.start();
		apiHandler = new ApiHandler(apiThread.getLooper());
	}

	private void getBundle() {
		this.startTime = getIntent().getLongExtra("startTime", 0);
		this.endTime = getIntent().getLongExtra("endTime", 0);
		this.cameraConnectSSID = getIntent().getStringExtra(
				"change_wifi_camera_connect_ssid");
		Log.d(TAG, "camera connect ssid : " + this.cameraConnectSSID);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// The extras are read on every resume, so the start and end times and the SSID are in
		// place before a save can happen.
		getBundle();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		if (saveImg != null && saveImg.getBackground() != null) {
			saveImg.getBackground().setCallback(null);
			saveImg = null;
		}
		clearDialogList();
		if (apiHandler != null) {
			// Quitting the Looper ends the api thread's message loop and drops any pending save
			// request.
			apiHandler.getLooper().quit();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void findViews() {
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getResources().getString(R.string.addCamera));

		saveImg = (ImageView) findViewById(R.id.btn_title_right);
		saveImg.setOnClickListener(this);
		saveImg.setImageResource(R.drawable.btn_save_selector);
		saveImg.setVisibility(View.VISIBLE);
		
		Button moreBtn = (Button) findViewById(R.id.input_name_more_btn);
		moreBtn.setOnClickListener(this);
		
		inputName = (EditText) findViewById(R.id.input_name_edit);
		inputName.setOnClickListener(this);
	}

	private void setNameList() {
		cameraNameArray = getResources().getStringArray(R.array.camera_name);
		// The dialog and its list are built only once; later taps on the more button just show the
		// existing dialog again.
		if (selectionDialog != null) {
			if (!selectionDialog.isShowing()) {
				selectionDialog.show();
			}
		} else {
			selectionDialog = new Dialog(this, R.style.settingDialogStyle);
			selectionDialog.setContentView(R.layout.settings_dialog_layout);
			selectionDialog.setCancelable(true);

			Button btn = (Button) selectionDialog
					.findViewById(R.id.settings_dialog_btn);
			btn.setOnClickListener(this);

			ImageView img = (ImageView) selectionDialog
					.findViewById(R.id.settings_dialog_img);
			TextView text = (TextView) selectionDialog
					.findViewById(R.id.settings_dialog_text);
			img.setImageResource(R.drawable.ico_submenu_night_vision);
			text.setText(getResources().getString(R.string.selectName));

			clearDialogList();
			dialogLV = (ListView) selectionDialog
					.findViewById(R.id.settings_dialog_list);
			NameListAdapter adapter = new NameListAdapter(cameraNameArray);
			dialogLV.setAdapter(adapter);
			dialogLV.setOnItemClickListener(this);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dialogLV.getLayoutParams();
			// Fewer than 8 names wrap to their content height. With 8 or more, the list is fixed
			// at settings_dialog_list_height and scrolls, so a 12-name array shows that fixed
			// height.
			if (dialogLV.getCount() < 8) {
				params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			} else {
				params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				params.height = (int) getResources().getDimension(
						R.dimen.settings_dialog_list_height);
			}
			dialogLV.setLayoutParams(params);

			selectionDialog.show();
		}
	}

	/**
	 * getChildAt returns only attached rows (null past the visible ones), so the loop stops at
	 * getChildCount.
	 */
	private void clearDialogList() {
		if (dialogLV != null) {
			for (int i = 0; i < dialogLV.getChildCount(); i++) {
				if (dialogLV.getChildAt(i).findViewById(
						R.id.settings_dialog_item_text) != null
						&& dialogLV.getChildAt(i)
								.findViewById(R.id.settings_dialog_item_text)
								.getBackground() != null) {
					dialogLV.getChildAt(i)
							.findViewById(R.id.settings_dialog_item_text)
							.getBackground().setCallback(null);
				}
			}
			// After this call dialogLV is null, and the list is not rebuilt while selectionDialog
			// still exists.
			dialogLV = null;
		}
	}

	private void closeSoftwareKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void saveData(String name) {
		// The name is stored before message 6 is queued, so the api thread reads the correct name
		// when it handles the message.
		apiHandler.setName(name);
		apiHandler.sendEmptyMessage(6);
		// Statistics are sent on the calling thread, using the start and end times read from the
		// intent in getBundle.
		iceManager.updateStatistics(startTime, endTime, name,
				iceManager.getToken());
	}

	private void handleSaveState() {
		String name = inputName.getText().toString();
		Log.d(TAG, "select name is " + name);
		// The length is checked before the characters; for example, the one-letter name "A" fails
		// here and gets the length warning, not the invalid-name warning.
		if (Utility.isNameLengthValid(name, 2, 20)) {
			if (Utility.isCameraNameValid(name)) {
				Log.d(TAG, "match");
				saveData(name);
			} else {
				Utility.showAlertDialog(
						this,
						getResources().getString(R.string.warning),
						getResources().getString(R.string.notValidCameraName));
			}
		} else {
			Log.d(TAG, "Error");
			Utility.showAlertDialog(
					this,
					getResources().getString(R.string.warning),
					getResources().getString(R.string.notValidCameraNameLength));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.input_name_edit:
			Log.d(TAG, "edit name");
			// Tapping the text field only logs; editing itself is left to the EditText.
			break;
		case R.id.input_name_more_btn:
			Log.d(TAG, "more btn");
			setNameList();
			break;
		case R.id.settings_dialog_btn:
			if (selectionDialog != null && selectionDialog.isShowing()) {
				selectionDialog.dismiss();
			}
			break;
		case R.id.btn_title_right:
			Log.d(TAG, "save name");
			handleSaveState();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "position is " + position + " select content is "
				+ cameraNameArray[position]);
		if (selectionDialog != null && selectionDialog.isShowing()) {
			selectionDialog.dismiss();
		}
		if (inputName != null) {
			// This only fills in the text field; the user still has to tap save to store the name.
			inputName.setText(cameraNameArray[position]);
		}
	}

	private class NameListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private String[] nameList;

		public NameListAdapter(String[] nameList) {
			inflater = LayoutInflater.from(context);
			this.nameList = nameList;
		}

		@Override
		public int getCount() {
			return nameList.length;
		}

		@Override
		public Object getItem(int position) {
			return nameList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.cell_of_settings_dialog, null);
				holder = new ViewHolder();
				holder.textview = (TextView) convertView
						.findViewById(R.id.settings_dialog_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.textview.setText(nameList[position]);
			// The background is set on every call because recycled rows may still carry the first
			// row's background; only row 0 uses submenu_content_01.
			if (position == 0) {
				holder.textview
						.setBackgroundResource(R.drawable.submenu_content_01);
			} else {
				holder.textview
						.setBackgroundResource(R.drawable.submenu_content_02);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView textview;
		}
	}

	static class UiHandler extends Handler {

		WeakReference<InputName> mActivity;

		UiHandler(InputName activity) {
			mActivity = new WeakReference<InputName>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			InputName activity = mActivity.get();
			if (msg != null && activity != null) {
				Intent intent = new Intent();
				// msg.obj carries the name that ApiHandler sent, which NamingSucceeded receives as
				// naming_string.
				intent.putExtra("naming_string", (String) msg.obj);
				intent.putExtra("change_wifi_camera_connect_ssid",
						activity.cameraConnectSSID);
				intent.setClass(activity, NamingSucceeded.class);
				// Code 2 sets naming_success to true and code 7 sets it to false. Any other code
				// still opens NamingSucceeded, but without that extra.
				switch (msg.what) {
				case 2:
					intent.putExtra("naming_success", true);
					break;
				case 7:
					intent.putExtra("naming_success", false);
					break;
				}
				activity.startActivity(intent);
				// Finishing makes the result screen replace this one in the back stack.
				activity.finish();
			}
		}
	}

	private class ApiHandler extends Handler {

		private String name;

		public ApiHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (!Utility.isInternetAvailable(context)) {
				Utility.showAlertDialog(InputName.this, getResources()
						.getString(R.string.warning), getResources()
						.getString(R.string.noNetworkConnectivity));
			} else {
				// The save is handled only when the internet is reachable; otherwise the request
				// is dropped and the user must tap save again.
				switch (msg.what) {
				case 6:
					Log.d(TAG, "name is " + name);
					Message uiMsg = new Message();

					TimeZone time = TimeZone.getDefault();
					// The raw offset leaves out daylight saving. UTC+9 gives 32,400,000 ms /
					// 60,000 = 540 minutes, and the city lookup then receives 540 / 60 = 9.
					// Integer division truncates, so UTC+5:30 gives 330 minutes and 5 hours.
					int timeZone = time.getRawOffset() / ONE_MIN;
					// The city is the part of the ID after its first slash: "Asia/Tokyo" gives
					// "Tokyo", and "America/Argentina/Buenos_Aires" gives
					// "Argentina/Buenos_Aires". An ID with no slash makes indexOf return -1, so
					// the whole ID is used.
					String city = time.getID().substring(
							time.getID().indexOf("/") + 1);
					String cityIndex = Utility.getCityIndex(city,
							timeZone / 60);
					ElteraJson json = iceManager.updateCameraName(name,
							String.valueOf(timeZone), cityIndex,
							ICEManager.getRegisterCameraId(),
							iceManager.getToken());
					// Only a null response counts as failure; any non-null ElteraJson is reported
					// as success without its contents being checked.
					if (json != null) {
						uiMsg.what = 2;
					} else {
						uiMsg.what = 7;
					}
					uiMsg.obj = name;
					uiHandler.sendMessage(uiMsg);
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Called on the main thread before message 6 is queued, and read later on the api thread
		 * when that message is handled.
		 */
		public void setName(String name) {
			this.name = name;
		}
	}
}
