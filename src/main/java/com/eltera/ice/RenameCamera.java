/*
 * Lets the user edit a camera's name and saves it to the server on a background looper. onCreate
 * fills the field from the "camera_name" extra, starts the "apiThread" looper and binds apiHandler
 * to it, and onResume reads the "camera_id" extra. The text watcher enables or disables the save
 * controls and updates the character counter. A save click posts UPDATE_CAMERA_NAME to apiHandler,
 * which calls ICEManager.updateCameraName and posts the outcome to uiHandler. Code 0 means success
 * (info screen, then finish) and code 1 means failure (error text and alert icon, screen stays
 * open).
 */
package com.eltera.ice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ConstantValue;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

public class RenameCamera extends BasicActivity {
	private static final String TAG = "RenameCamera";
	/**
	 * Names shorter than this keep the save controls disabled: one character disables them and two
	 * enables them.
	 */
	private static final int MIN_NAME_LENGTH = 2;
	private String mCameraID;
	private Context mContext = this;
	private EditText mCameraNameEdit;
	private TextView mTitle;
	private ICEManager mICEManager = new ICEManager(this);
	/**
	 * Mirrors the enabled state the watcher last set on the save controls, so the watcher only
	 * touches them when the length crosses MIN_NAME_LENGTH in the other direction.
	 */
	private boolean isEmpty;
	private RelativeLayout mSaveIconBtn;
	private TextView mSaveTxt;
	/**
	 * One per instance, on the "apiThread" looper that instance starts and quits at destroy.
	 */
	private ApiHandler apiHandler;
	private HandlerThread mApiThread;
	/**
	 * Built with no looper argument, so it runs on the thread that creates the activity;
	 * ApiHandler posts its results here so the views are changed on that thread.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// The request code 0 doubles as the success result from ApiHandler: it shows the
			// success screen and closes this activity.
			case Api.UPDATE_CAMERA_NAME:
				Utility.showInfoScreen(mContext, ConstantValue.InfoMessage.RENAME_CAMERA_SUCCESS);
				finish();
				break;

			// rename failed
			case 1:
				// Failure result (ApiHandler got a null response): it shows the failure text and
				// the alert icon and keeps the activity open so the user can try again.
				TextView exitMessage = (TextView) findViewById(R.id.rename_camera_msg);
				exitMessage.setText(getResources().getString(R.string.failedToSave));
				exitMessage.setTextColor(getResources().getColor(R.color.white));
				((ImageView) findViewById(R.id.img_alert)).setVisibility(View.VISIBLE);

			}
		}
	};
	TextWatcher mTextWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void afterTextChanged(Editable s) {

			if (mCameraNameEdit.length() >= MIN_NAME_LENGTH) {
				if (isEmpty) {
					isEmpty = false;
					mSaveIconBtn.setEnabled(true);
					mSaveTxt.setEnabled(true);
				}
			} else {
				if (isEmpty == false) {
					isEmpty = true;
					mSaveIconBtn.setEnabled(false);
					mSaveTxt.setEnabled(false);
				}
			}
			// The counter shows the current length against the 20-character cap set by the
			// LengthFilter, e.g. a 5-character name gives "(5/20)".
			String txt = getResources().getString(R.string.editName) + "("
					+ mCameraNameEdit.length() + "/20)";
			mTitle.setText(txt);
		}

	};

	private View.OnClickListener mTitleLeftImgListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private View.OnClickListener mSaveBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The name is validated before anything is sent; an invalid name shows a warning and
			// refocuses the field, and no request is queued.
			if (Utility.isCameraNameValid(mCameraNameEdit.getText().toString()) == false) {
				Utility.showAlertDialog(RenameCamera.this, getResources().getString(R.string.warning), getResources().getString(R.string.notValidCameraName));
				mCameraNameEdit.requestFocus();
			} else if (mCameraNameEdit.length() != 0) {
				// The request runs on the api looper rather than this click thread; the result
				// comes back through uiHandler.
				apiHandler.sendEmptyMessage(Api.UPDATE_CAMERA_NAME);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_renamecamera);
		initRenameCameraView();
		// The thread must be started before getLooper, which returns null for a thread that is not
		// alive.
		mApiThread = new HandlerThread("apiThread");
		mApiThread.start();
		apiHandler = new ApiHandler(mApiThread.getLooper());
	}

	@Override
	public void onResume() {
		super.onResume();
		// mCameraID is re-read from the launching intent on every resume, so it is set before any
		// save click can reach ApiHandler.
		getBundle();
		
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quitting the looper drops any request still queued.
		mApiThread.quit();

	}

	private void getBundle() {
		Bundle bundle = getIntent().getExtras();
		// Assumes the launching intent carries extras.
		mCameraID = bundle.getString("camera_id");
		Log.d(TAG, "mCameraID === " + mCameraID);
	}

	private void initRenameCameraView() {
		mTitle = (TextView) findViewById(R.id.txt_title);
		ImageView btnTitleLeft = (ImageView) findViewById(R.id.btn_title_left);
		btnTitleLeft.setVisibility(View.VISIBLE);
		btnTitleLeft.setImageResource(R.drawable.btn_back_selector);
		btnTitleLeft.setOnClickListener(mTitleLeftImgListener);
		String cameraName=getIntent().getExtras().getString("camera_name");
		mCameraNameEdit = (EditText) findViewById(R.id.edit_name);
		mCameraNameEdit.setText(cameraName);
		mCameraNameEdit.addTextChangedListener(mTextWatcher);

		mCameraNameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				20) });
		mSaveIconBtn = (RelativeLayout) findViewById(R.id.iconbtn_save);
		mSaveIconBtn.setOnClickListener(mSaveBtnListener);
		mSaveTxt = (TextView) findViewById(R.id.txt_save);
		if (mCameraNameEdit.length() < MIN_NAME_LENGTH) {
			mSaveIconBtn.setEnabled(false);
			mSaveTxt.setEnabled(false);
		}
		String txt = getResources().getString(R.string.editName) + "("
				+ mCameraNameEdit.length() + "/20)";
		mTitle.setText(txt);

	}

	// Handler that handle with APIs.
	private class ApiHandler extends Handler {

		/**
		 * Runs on the looper it is given, here the "apiThread" one, so handleMessage does its
		 * network work off the main thread.
		 */
		public ApiHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message inputMessage) {

			// Without a connection, only a warning is shown and the message is dropped, so no
			// result reaches uiHandler.
			if (Utility.isInternetAvailable(mContext) == false) {
				Utility.showAlertDialog(
						RenameCamera.this,
						getResources().getString(R.string.warning),
						getResources().getString(
								R.string.noNetworkConnectivity));
			} else {
				switch (inputMessage.what) {

				case Api.UPDATE_CAMERA_NAME:

					ElteraJson rootJson = mICEManager.updateCameraName(
							mCameraNameEdit.getText().toString(), null, null, mCameraID,
							mICEManager.getToken());

					// A null response is treated as failure and reported with code 1.
					if (rootJson != null) {
						uiHandler.sendEmptyMessage(Api.UPDATE_CAMERA_NAME);
					} else {
						uiHandler.sendEmptyMessage(1);
					}
					break;

				}
			}

		}
	}

	/**
	 * Holds the request codes shared by both handlers; the failure result uses the literal 1.
	 */
	private class Api {
		public static final int UPDATE_CAMERA_NAME = 0;
	}
}
