/*
 * Lets the user type a Wi-Fi network name by hand and pick its security type, then hands both to
 * the InputPassword screen. onCreate binds the views and sets the default security choice, and
 * onResume reads the change-Wi-Fi flag and camera address from the launching intent. The security
 * button opens a single-choice dialog whose click handler stores the chosen label. The next button
 * checks the name, maps the label to an encryption string, wraps everything in a WifiState and
 * starts InputPassword for a result. A result code of 0 from that screen closes this one as well.
 */
package com.eltera.ice.addcamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;
import com.eltera.ice.addcamera.util.WifiState;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

public class AddWifiNetwork extends BasicActivity implements View.OnClickListener, DialogInterface.OnClickListener{

	/**
	 * Index 0 serves both as the default selection in initial() and as the item preselected when
	 * the dialog is built.
	 */
	private static final int INITIAL = 0;
	private static final int MIN_NAME_LENGTH = 1;
	private static final int MAX_NAME_LENGTH = 32;
	/**
	 * These labels are matched case-insensitively against the selection in getEncryption; a WPA
	 * label and its WPA2 counterpart with the same cipher map to the same encryption string.
	 */
	private static final String SECURITY_WPAAES = "WPAPSK AES";
	private static final String SECURITY_WPATKIP = "WPAPSK TKIP";
	private static final String SECURITY_WPA2AES = "WPA2PSK AES";
	private static final String SECURITY_WPA2TKIP = "WPA2PSK TKIP";
	private static final String ENCRYPTION_OPEN = "OPEN";
	private static final String ENCRYPTION_SHAREDKET = "SHAREDKET";
	private static final String ENCRYPTION_AES = "AES";
	private static final String ENCRYPTION_TKIP = "TKIP";

	private static final String TAG = "AddWifiNetwork";
	
	private TextView showSecurity;
	private EditText inputName;
	private Button securitySelectionButton;
	private AlertDialog securitySelectionDialog;
	private String[] securityItems;
	private ImageView nextImg;
	private ImageView backImg;
	private String selection;

	/**
	 * Kept as the camera address when the launching intent carries no extras.
	 */
	private String cameraIP = ICEManager.LOCAL_SERVER;
	private boolean isChangeWifi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_camera_add_wifi);

		findViews();
		initial();	
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		getData();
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
		// Clearing the background drawable callbacks stops the drawables from keeping references
		// to these views once the activity is gone.
		if (nextImg != null && nextImg.getBackground() != null) {
			nextImg.getBackground().setCallback(null);
			nextImg = null;
		}
		if (backImg != null && backImg.getBackground() != null) {
			backImg.getBackground().setCallback(null);
			backImg = null;
		}	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_wifi_security_button:
			showSelectionDialog();
			break;
		case R.id.btn_title_right:// next
			handleNextPage();
			break;
		case R.id.btn_title_left:// back
			Log.d(TAG, "To go back avalible wi-fi page!");
			finish();
			break;
		}
	}

	/**
	 * The dialog was built from securityItems, so which indexes that same array; dismissing here
	 * closes the dialog as soon as an item is tapped.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Log.d(TAG, "onItemSelected which === " + which + "item is " + securityItems[which]);	
		selection = securityItems[which];
		showSecurity.setText(securityItems[which]);
		securitySelectionDialog.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the result code is checked, not the request code; 0 closes this screen and passes 0
		// back to its own caller, so a chain of screens can close together.
		switch(resultCode) {
		case 0:
			finish();
			setResult(0);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports result 1, which the caller's onActivityResult above treats differently from
		// the closing code 0.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(1);
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void findViews() {
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getResources().getString(R.string.addCamera));

		nextImg = (ImageView) findViewById(R.id.btn_title_right);
		nextImg.setOnClickListener(this);
		nextImg.setImageResource(R.drawable.btn_next_selector);
		nextImg.setVisibility(View.VISIBLE);

		backImg = (ImageView) findViewById(R.id.btn_title_left);
		backImg.setOnClickListener(this);
		backImg.setImageResource(R.drawable.btn_back_selector);
		backImg.setVisibility(View.VISIBLE);

		inputName = (EditText) findViewById(R.id.add_wifi_input_name);

		showSecurity = (TextView) findViewById(R.id.add_wifi_show_security);

		securitySelectionButton = (Button) findViewById(R.id.add_wifi_security_button);
		securitySelectionButton.setOnClickListener(this);

		securityItems = getResources().getStringArray(R.array.wifi_security);
	}

	private void initial() {
		// Runs after findViews, which loads securityItems; without that order this line would fail
		// on a null array.
		selection = securityItems[INITIAL];
	}

	private void getData() {
		Bundle bundle = getIntent().getExtras();
		// Called on every onResume, so the values are read again each time the screen returns to
		// the front.
		if (bundle != null) {
			isChangeWifi = bundle.getBoolean("change_wifi_action");
			cameraIP = bundle.getString("change_wifi_camera_ip");
		}
		Log.d(TAG, "isChangeWifi : " + isChangeWifi + " cameraIP " + cameraIP);
	}

	private void handleNextPage() {

		String name = inputName.getText().toString();
		String encryption = getEncryption();

		Log.d(TAG, "selection === " + selection);
		Log.d(TAG, "encryption === " + encryption);

		// Both checks must pass, with lengths bounded by MIN_NAME_LENGTH 1 and MAX_NAME_LENGTH 32;
		// otherwise a warning dialog is shown and the screen stays put.
		if (Utility.isWifiNameValid(name) && Utility.isNameLengthValid(name, MIN_NAME_LENGTH, MAX_NAME_LENGTH)) {
			Log.d(TAG, "To go to input password page!");
			inputPasswordPage(name, encryption);
		} else {
			Log.d(TAG, "The input content was invalid or the length was incorrect");
			Utility.showAlertDialog(this, getResources().getString(R.string.warning), 
					getResources().getString(R.string.wifiNameIsNotValid));
		}
	}

	private void inputPasswordPage(String name, String encryption) {
		// Only the name, the selection and the derived encryption come from the user; the other
		// constructor arguments are fixed values.
		WifiState wifi = new WifiState("0", "81", name, "10:6f:3f:0e:2a:6a",
				selection,encryption,-100);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putBoolean("change_wifi_action", isChangeWifi);
		bundle.putString("change_wifi_camera_ip", cameraIP);
		// The SSID is passed straight through from this activity's own intent rather than being
		// stored in a field.
		bundle.putString("change_wifi_camera_connect_ssid", getIntent().getStringExtra("change_wifi_camera_connect_ssid"));

		intent.putExtra("WifiSource", "AddWifi");
		intent.putExtra("WifiState", wifi);
		intent.putExtras(bundle);
		intent.setClass(AddWifiNetwork.this, InputPassword.class);
		startActivityForResult(intent, 999);
	}

	/**
	 * Example: "WPA2PSK TKIP" gives "TKIP", "WEP" gives "SHAREDKET", and any label that matches
	 * none of the branches falls back to "AES".
	 */
	private String getEncryption() {
		String encryption;
		
		// Compared against localized text, then replaced with the literal "NONE". A later call
		// matches the literal "NONE" too, so it stays open.
		if (selection.equalsIgnoreCase(getResources().getString(R.string.none)) || selection.equals("NONE")) {
			selection = "NONE";
			encryption = ENCRYPTION_OPEN;
		}else if (selection.equalsIgnoreCase("WEP")) {
			encryption = ENCRYPTION_SHAREDKET;
		}else if (selection.equalsIgnoreCase(SECURITY_WPAAES)) {
			encryption = ENCRYPTION_AES;
		}else if (selection.equalsIgnoreCase(SECURITY_WPATKIP)) {
			encryption = ENCRYPTION_TKIP;
		}else if (selection.equalsIgnoreCase(SECURITY_WPA2AES)) {
			encryption = ENCRYPTION_AES;
		}else if (selection.equalsIgnoreCase(SECURITY_WPA2TKIP)) {
			encryption = ENCRYPTION_TKIP;
		}else {
			encryption = ENCRYPTION_AES;
		}
		
		return encryption;
	}

	private void showSelectionDialog() {
		// The dialog is built on the first click and then reused, so INITIAL preselects an item
		// only when it is created.
		if (securitySelectionDialog == null) {
			securitySelectionDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.addWifiSecurityPrompt)
			.setSingleChoiceItems(securityItems, INITIAL, this)
			.setNegativeButton(R.string.cancel, null).show();
		} else {
			securitySelectionDialog.show();
		}
	}

}
