/*
 * Runs the screen that looks for a camera's Wi-Fi network and hands the chosen network on to
 * AvailableWifi. onResume registers WifiReceiver, which arms wifiState on a connectivity broadcast
 * and then passes the next scan results to filterWifiList. That method keeps SSIDs starting with
 * "ICE_" or "MINI_" and then opens CannotFindICE, connects straight away, or lists the networks
 * for a tap. Connecting runs on ConnectThread, which reports back through uiHandler with code 99
 * for success or 7 for failure. scanResults is shared by the filter, the adapter, the click
 * listener and the cleanup methods, and clearAdapter sets it to null in onPause.
 */
package com.eltera.ice.addcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;
import com.eltera.ice.addcamera.util.WifiUtility;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AutoSearchCamera extends BasicActivity implements View.OnClickListener {
	private static final String TAG = "AutoSearchCamera";
	/**
	 * uiHandler message code that shows the result list; filterWifiList sends it when two or more
	 * camera networks are found.
	 */
	private static final int FIRST = 0;

	private WifiManager wifiManager;
	private WifiReceiver wifiReceiver;
	/**
	 * Written by the main thread and by ConnectThread. onResume resets it to Initial.
	 */
	private int wifiState = AutoSearchState.Initial;
	private ICEManager iceManager = new ICEManager(this);

	private ICECameraAdapter adapter;
	private LinearLayout mainLayout, findingLayout, resultLayout;
	private ImageView cancelImg, findingImg, nextImg;
	private ListView resultView;

	/**
	 * The adapter is built on this same list object, so list-view positions index straight into
	 * it.
	 */
	private List<ScanResult> scanResults;
	private int selectedPosition = -1;
	/**
	 * ConnectThread sets this to the network joined before switching, and it goes to AvailableWifi
	 * as "last_ssid".
	 */
	private String lastSSID = "";
	/**
	 * Stays empty until connectWifi sets it; startAvailableWifiActivity then falls back to the
	 * current SSID.
	 */
	private String connectCameraSSID = "";

	/**
	 * Path of states: Initial, then WIFI_CHECKING on a connectivity broadcast, then WIFI_SCANING
	 * on scan results, then WIFI_RESULT or WIFI_FAILED. ConnectThread sets WIFI_CONNECTING after a
	 * successful connect.
	 */
	private class AutoSearchState {
		public static final int Initial = -1;
		public static final int WIFI_CHECKING = 0;
		public static final int WIFI_SCANING = 1;
		public static final int WIFI_CONNECTING = 2;
		public static final int WIFI_FAILED = 3;
		public static final int WIFI_RESULT = 4;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_camera_auto_search);

		findViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		// Makes the receiver wait for a connectivity broadcast again before it accepts scan
		// results.
		wifiState = AutoSearchState.Initial;

		selectedPosition = -1;

		if (scanResults != null)
			scanResults.clear();

		// Also fetches wifiManager, so it must run before isWifiAvailable below. A new receiver is
		// registered on each resume and removed in onPause.
		initWifiReceiver();

		if (!Utility.isWifiAvailable(wifiManager)) {
			Log.d(TAG, "The wifi cannot work!!!");
			startFailedInfo(getResources().getString(R.string.noWifiConnectivity), View.GONE, View.VISIBLE);
		} else {

			// When checkSSID is false, a scan starts and the receiver handles its results. When it
			// is true, scanning is skipped and AvailableWifi opens with the current network.
			if (!Utility.checkSSID(wifiManager)) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = this;
				iceManager.dialogHandler.sendMessage(msg);
				wifiManager.startScan();
			} else
				startAvailableWifiActivity();

			showFindingLayout();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");

		unregisterReceiver(wifiReceiver);

		// Sets scanResults to null, so the next resume begins with no list until a scan arrives.
		clearAdapter();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");

		resetViewsBackground();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_title_left:
				finish();
				break;

			default:
				break;
		}
	}

	private void findViews() {
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getResources().getString(R.string.findNewCamera));

		cancelImg = (ImageView) findViewById(R.id.btn_title_left);
		cancelImg.setOnClickListener(this);
		cancelImg.setImageResource(R.drawable.btn_cancel_selector);
		// Stays hidden until showResultLayout shows it.
		cancelImg.setVisibility(View.INVISIBLE);

		this.findViewById(R.id.btn_title_right).setVisibility(View.INVISIBLE);

		mainLayout = (LinearLayout) findViewById(R.id.add_camera_auto_search_main_layout);
		findingLayout = (LinearLayout) findViewById(R.id.add_camera_auto_search_finding_camera_layout);
		findingImg = (ImageView) findViewById(R.id.add_camera_auto_search_finding_img);
		resultLayout = (LinearLayout) findViewById(R.id.add_camera_auto_search_result_layout);
		resultView = (ListView) findViewById(R.id.add_camera_auto_search_result_list);
		resultView.setOnItemClickListener(resultClickListener);
	}

	private void initWifiReceiver() {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiReceiver = new WifiReceiver();
		IntentFilter filters = new IntentFilter();
		filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filters.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		registerReceiver(wifiReceiver, filters);
	}

	private void startAvailableWifiActivity() {
		// Empty only on the checkSSID path, where no camera was picked through connectWifi. The
		// current SSID is then used with its quotes removed, so "\"ICE_A1\"" becomes ICE_A1.
		if (connectCameraSSID.equals("")) {
			if (TextUtils.isEmpty(Utility.getCurrentSSID(AutoSearchCamera.this))) {
				Toast.makeText(AutoSearchCamera.this, R.string.noNetworkConnectivity, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			connectCameraSSID = Utility.getCurrentSSID(AutoSearchCamera.this).replace("\"", "");
		}

		Log.d(TAG, "connect SSID = " + connectCameraSSID);

		iceManager.dialogHandler.sendEmptyMessage(1);

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Keeps the "last_ssid" extra from being null.
		if (lastSSID == null)
			lastSSID = "";
		String ip;
		// This path always sends ICEManager.LOCAL_SERVER as the camera address.
		ip = ICEManager.LOCAL_SERVER;

		bundle.putString("last_ssid", lastSSID);
		bundle.putString("change_wifi_camera_ip", ip);
		bundle.putString("change_wifi_camera_connect_ssid", connectCameraSSID);
		intent.putExtras(bundle);
		intent.setClass(AutoSearchCamera.this, AvailableWifi.class);
		startActivity(intent);
		finish();

	}

	/**
	 * Every failure path ends here: it sets WIFI_FAILED, sends code 1 to the dialog handler, opens
	 * CannotFindICE and finishes.
	 */
	private void startFailedInfo(String showInfo, int button, int goSetting) {
		iceManager.dialogHandler.sendEmptyMessage(1);
		wifiState = AutoSearchState.WIFI_FAILED;
		startActivity(new Intent(AutoSearchCamera.this, CannotFindICE.class));
		finish();
	}

	/**
	 * Sends code 0 to the dialog handler, then connects on a worker thread. position becomes
	 * ConnectThread's type and is passed on to WifiUtility.connectWifi.
	 */
	private void connectWifi(String ssid, String password, int position) {
		Log.d(TAG, "To connect camera ssid : " + ssid);

		connectCameraSSID = ssid;

		iceManager.dialogHandler.sendEmptyMessage(0);

		ConnectThread connectThread = new ConnectThread(ssid, password, position);
		connectThread.start();
	}

	private void filterWifiList() {
		clearAdapter();

		// Filters the returned list in place through the iterator's remove.
		scanResults = wifiManager.getScanResults();
		Iterator<ScanResult> it = scanResults.iterator();
		while (it.hasNext()) {
			String ssid = it.next().SSID;

			// Example: "ICE_A1" and "MINI_B2" are kept, "HomeNet" is removed.
			if (!ssid.startsWith("ICE_") && !ssid.startsWith("MINI_")) {
				it.remove();
			} else {
				Log.d(TAG, "[ssid] " + ssid);
			}
		}

		int listSize = scanResults.size();
		Log.d(TAG, "listSize is " + listSize);
		// Zero matches opens the failure screen. One match connects at once with no list. Two or
		// more show the list through uiHandler.
		if (listSize <= 0) {
			startFailedInfo(getResources().getString(R.string.makeSureCameraReset), View.VISIBLE,
					View.INVISIBLE);
		} else if (listSize == 1) {
			wifiState = AutoSearchState.WIFI_RESULT;
			connectWifi(scanResults.get(0).SSID, "", 0);
		} else {
			wifiState = AutoSearchState.WIFI_RESULT;
			uiHandler.sendEmptyMessage(0);
		}

	}

	private void showFindingLayout() {
		findingLayout.setVisibility(View.VISIBLE);
		resultLayout.setVisibility(View.INVISIBLE);
	}

	private void showResultLayout() {
		findingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		cancelImg.setVisibility(View.VISIBLE);
	}

	private class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.d(TAG, "get action is " + action + " wifiState is " + wifiState);

			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Only arms the state. Later connectivity broadcasts have no effect once the state
				// has left Initial.
				if (wifiState == AutoSearchState.Initial) {
					wifiState = AutoSearchState.WIFI_CHECKING;
				}
			} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				// The state moves to WIFI_SCANING before filtering, so later scan broadcasts are
				// ignored and filterWifiList runs at most once per resume.
				if (wifiState == AutoSearchState.WIFI_CHECKING) {
					wifiState = AutoSearchState.WIFI_SCANING;
					iceManager.dialogHandler.sendEmptyMessage(1);
					filterWifiList();
				}
			}
		}
	}

	private class ConnectThread extends Thread {
		private String ssid, password;
		private int type;

		public ConnectThread(String ssid, String password, int type) {
			this.ssid = ssid;
			this.password = password;
			this.type = type;
		}

		@Override
		public void run() {
			// Saves the network in use before switching so it can be passed on as last_ssid. The
			// result is posted to uiHandler, so the toast and the next activity run on the main
			// thread.
			lastSSID = WifiUtility.getCurrentSSID(wifiManager);
			boolean enable = WifiUtility.connectWifi(AutoSearchCamera.this, ssid, password, type, true, false);
			Log.d(TAG, "ssid is " + ssid);
			Log.d(TAG, "enable is " + enable);
			if (enable) {
				wifiState = AutoSearchState.WIFI_CONNECTING;
				Message msg = new Message();
				// Code 99 carries the SSID in obj for the toast; code 7 signals failure.
				msg.what = 99;
				msg.obj = ssid;
				uiHandler.sendMessage(msg);
			} else
				uiHandler.sendEmptyMessage(7);
		}
	}

	private class ICECameraAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<ScanResult> iceCameras;

		public ICECameraAdapter(Context context, List<ScanResult> iceCameras) {
			inflater = LayoutInflater.from(context);
			this.iceCameras = iceCameras;
		}

		@Override
		public int getCount() {
			// Shares its list with scanResults. clearAdapter empties that list and then notifies
			// the adapter, so the count drops to 0.
			return iceCameras.size();
		}

		@Override
		public Object getItem(int position) {
			return iceCameras.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// Reuses recycled rows through the ViewHolder kept in the view tag; only the SSID text
			// changes for each position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ice_camera_cell, null);
				viewHolder = new ViewHolder();
				viewHolder.cellLayout = (RelativeLayout) convertView.findViewById(R.id.ice_camera_cell_llyout);
				viewHolder.selectedImg = (ImageView) convertView.findViewById(R.id.ice_camera_cell_selected_iv);
				viewHolder.showSSID = (TextView) convertView.findViewById(R.id.ice_camera_cell_ssid_tv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.showSSID.setText(iceCameras.get(position).SSID);

			return convertView;
		}

		private class ViewHolder {
			RelativeLayout cellLayout;
			ImageView selectedImg;
			TextView showSSID;
		}
	}

	private AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes scanResults directly because the adapter shows that list in the
			// same order.
			Log.d(TAG, "click item is " + scanResults.get(position).SSID);
			connectWifi(scanResults.get(position).SSID, "", 0);
		}
	};

	private Handler uiHandler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FIRST:
					showResultLayout();
					adapter = new ICECameraAdapter(AutoSearchCamera.this, scanResults);
					resultView.setAdapter(adapter);
					break;

			case 7:
				startFailedInfo(getResources().getString(R.string.makeSureCameraReset), View.VISIBLE,
						View.INVISIBLE);
				break;
			case 99:
				// Japanese locale puts the SSID before the string; every other locale puts it
				// after. Example: for ICE_A1 the toast shows the connectingTo text followed by
				// ICE_A1.
				if ("ja_JP".equals(Locale.getDefault().toString())) {
					Toast.makeText(AutoSearchCamera.this, (String) msg.obj + getResources().getString(R.string.connectingTo), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(AutoSearchCamera.this, getResources().getString(R.string.connectingTo) + (String) msg.obj, Toast.LENGTH_LONG).show();
				}
				// Sends code 1 to the dialog handler, opens AvailableWifi with this SSID and
				// finishes.
				startAvailableWifiActivity();
				break;
			}

		}
	};

	/**
	 * Removes the callbacks of selected-image backgrounds. getChildAt covers only the children
	 * currently laid out, so any index without a child returns null and is skipped.
	 */
	private void removeListView() {
		if (resultView != null) {
			for (int i = 0; i < scanResults.size(); i++) {
				if (resultView.getChildAt(i) != null) {
					if (resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_selected_iv) != null) {
						if (resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_selected_iv).getBackground() != null) {
							resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_selected_iv).getBackground()
									.setCallback(null);
						}
					}
				}
			}
		}
	}

	/**
	 * removeListView reads scanResults.size(), so it must run before the list is cleared and set
	 * to null.
	 */
	private void clearAdapter() {
		if (scanResults != null) {
			removeListView();
			scanResults.clear();
			scanResults = null;
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
			adapter = null;
		}

	}

	/**
	 * Each view field is set to null only if it had a background whose callback was removed. Row
	 * cleanup follows in clearList.
	 */
	private void resetViewsBackground() {
		if (cancelImg != null)
			if (cancelImg.getBackground() != null) {
				cancelImg.getBackground().setCallback(null);
				cancelImg = null;
			}
		if (mainLayout != null)
			if (mainLayout.getBackground() != null) {
				mainLayout.getBackground().setCallback(null);
				mainLayout = null;
			}

		if (findingImg != null)
			if (findingImg.getBackground() != null) {
				findingImg.getBackground().setCallback(null);
				findingImg = null;
			}
		clearList();
	}

	/**
	 * Like removeListView, but it also removes row-layout background callbacks and limits the
	 * index by getCount. It does nothing once clearAdapter has set scanResults to null.
	 */
	private void clearList() {
		if (resultView != null && scanResults != null) {

			for (int i = 0; i < scanResults.size(); i++) {

				if (i < resultView.getCount() && resultView.getChildAt(i) != null) {
					if (resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_llyout) != null) {
						if (resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_llyout).getBackground() != null) {
							resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_llyout).getBackground()
									.setCallback(null);
						}
					}
				}

				if (i < resultView.getCount() && resultView.getChildAt(i) != null) {
					if (resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_selected_iv) != null) {
						if (resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_selected_iv).getBackground() != null) {
							resultView.getChildAt(i).findViewById(R.id.ice_camera_cell_selected_iv).getBackground()
									.setCallback(null);
						}
					}
				}
			}

		}
	}
}
