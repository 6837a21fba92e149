/*
 * Shows the address to verify and lets the user ask the server to resend the validation email
 * through ICEManager.requestEmailValidation on a background looper. A non-null response posts
 * message 12 to uiHandler, which switches to the sent state: it hides the resend and back controls
 * and shows OK, which returns RESULT_OK. When launched with "resend_confirm_mail" true, onCreate
 * switches to that state at once and sends the request without waiting for a click.
 */
package com.eltera.ice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.util.ApiMessage;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

public class VerifyEmail extends BasicActivity implements View.OnClickListener {

	private ImageView sentEmailImage;
	private Context context;
	private ICEManager mICEManager = new ICEManager(this);
	private String emailAdress;
	private Button resendButton;
	private static final String TAG = "VerifyEmail";
	private TextView resendMessageTextView,verifyInstructionTextView;
	private Button okButton;
	private ImageView titleLeftImg;
	/**
	 * Read from the "resend_confirm_mail" extra; getBoolean gives false when the key is absent, so
	 * the auto-resend is skipped.
	 */
	private boolean mConfirmResend;
	/**
	 * Set to true only by the requestEmailValidation callback, and read when message 12 is handled
	 * to choose between the sent and the sending text.
	 */
	private boolean isRequestEmailCompleted = false;

	private ApiHandler apiHandler;
	private HandlerThread apiThread;
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// switch to the "email sent" screen
			case 12:
				// On the auto-resend path, 12 is posted before the request is queued and the flag
				// is still false, so that pass can show the sending text; the later 12 posted
				// after a non-null response picks again.
				resendMessageTextView.setText(isRequestEmailCompleted ? R.string.email_sent:R.string.sending_email);
				verifyInstructionTextView.setText(R.string.verify_instruction);
				resendButton.setVisibility(View.GONE);
				titleLeftImg.setVisibility(View.INVISIBLE);
				okButton.setVisibility(View.VISIBLE);
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_verify_email_adress);
		context = this;
		showView();
		// getBundle must follow showView because it writes the address into
		// verifyInstructionTextView.
		getBundle();
		apiThread = new HandlerThread("apiThread");
		apiThread.start();
		// apiHandler must exist before showSuccessScreen, which may post RESEND_EMAIL to it.
		apiHandler = new ApiHandler(apiThread.getLooper());
		showSuccessScreen();
	}
	private void showSuccessScreen(){
		if(mConfirmResend){
			// Posted rather than run directly, so the switch happens after onCreate returns.
			uiHandler.sendEmptyMessage(12);
			apiHandler.sendEmptyMessage(Api.RESEND_EMAIL);
		}
	}
	private void showView() {
		TextView titleText = (TextView) findViewById(R.id.txt_title);
		titleText.setText(getResources().getString(R.string.verify_email_address));
		titleLeftImg = (ImageView) findViewById(R.id.btn_title_left);
		titleLeftImg.setVisibility(View.VISIBLE);
		titleLeftImg.setOnClickListener(this);

		sentEmailImage = (ImageView) findViewById(R.id.image_resend_email);
		resendMessageTextView = (TextView) findViewById(R.id.tv_resend_message);
		verifyInstructionTextView = (TextView) findViewById(R.id.tv_verify_instruction);
		resendButton = (Button) findViewById(R.id.btn_resend);
		resendButton.setOnClickListener(this);
		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_resend:
			apiHandler.sendEmptyMessage(Api.RESEND_EMAIL);
			break;
		case R.id.btn_ok:
			// Only OK sets RESULT_OK; the back icon finishes with the default canceled result.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btn_title_left:
			finish();
			break;
		default:
			break;
		}
	}

	private void getBundle() {
		Bundle bundle = getIntent().getExtras();
		emailAdress = bundle.getString("email_adress");
		mConfirmResend = bundle.getBoolean("resend_confirm_mail");
		// The instruction line first shows the address, and message 12 replaces it with the verify
		// instruction.
		verifyInstructionTextView.setText(emailAdress);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		// Listeners and background callbacks are cleared before the api looper is quit.
		release();
		apiThread.quit();
	}

	private void release() {
		if (sentEmailImage != null) {
			sentEmailImage.setOnClickListener(null);
			if (sentEmailImage.getBackground() != null) {
				sentEmailImage.getBackground().setCallback(null);
				sentEmailImage.setBackgroundResource(0);
			}
			sentEmailImage.destroyDrawingCache();
			sentEmailImage = null;
		}
		if (titleLeftImg != null) {
			titleLeftImg.setOnClickListener(null);
			if (titleLeftImg.getBackground() != null) {
				titleLeftImg.getBackground().setCallback(null);
				titleLeftImg.setBackgroundResource(0);
			}
			titleLeftImg.destroyDrawingCache();
			titleLeftImg = null;
		}
	}

	private class ApiHandler extends Handler {

		public ApiHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message inputMessage) {
			
			// Without a connection, only a warning is shown and no request is made.
			if (Utility.isInternetAvailable(context) == false) {
				Utility.showAlertDialog(
						VerifyEmail.this,
						getResources().getString(R.string.warning),
						getResources().getString(
								R.string.noNetworkConnectivity));
			} else {
				switch (inputMessage.what) {

				case Api.RESEND_EMAIL:

					ElteraJson rootJson = mICEManager.requestEmailValidation(emailAdress, new ICEManager.RequestEmailValidationCallback() {

						@Override
						public void onComplete() {
							isRequestEmailCompleted = true;
						}
					});
					
					// A non-null response switches the screen; otherwise a dialog is shown only
					// when ICEManager has an error code, and with no code nothing is shown.
					if (rootJson != null) {
						uiHandler.sendEmptyMessage(12);
						
					} else if(ICEManager.getCode() != null) {
						
						ApiMessage.showDialog(VerifyEmail.this, ICEManager.getCode(), true);
					}
					break;
				}
			}

		}
	}

	/**
	 * The only api-thread request code; uiHandler uses its own code 12.
	 */
	private class Api {
		public static final int RESEND_EMAIL = 0;
	}

}
