/*
 * Shows a firmware-update-in-progress screen with two frame animations and waits for "ota_latest"
 * or "ota_failure" broadcasts for this camera. "ota_latest" just closes the screen. "ota_failure"
 * opens UpdateOverduePage with the camera name and device type and then closes this screen. The
 * receiver is registered only between onResume and onPause, so broadcasts that arrive while the
 * screen is paused are not seen.
 */
package com.eltera.ice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.playback360.dataprocess.LogProcess;

public class UpdatingInfo extends BasicActivity implements View.OnClickListener {

	private static final String TAG = "UpdatingInfo";
	private TextView title;
    private String mCameraID;
    private String deviceType;
    
    private BroadcastReceiver mFirmwareStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogProcess.d(TAG, "[OTA]" + intent.getAction());
			
			// The IntentFilter built in onResume only admits these two actions, so getAction is
			// not null here.
			if (intent.getAction().equals("ota_latest")) {
				String devId = intent.getStringExtra("dev_id");				
				Log.d(TAG, "onReceive: OTA_LATEST, devId = " + devId);
				if(devId==null)
					return;
				// Broadcasts for other devices are ignored; the ids are compared without regard to
				// case, and a broadcast without "dev_id" returns early.
				if(devId.equalsIgnoreCase(mCameraID))
				{
				  finish();
				}

			} else if (intent.getAction().equals("ota_failure")) {
				String devId = intent.getStringExtra("dev_id");				
				Log.d(TAG, "onReceive: OTA_FAILURE, devId = " + devId);
				if(devId==null)
					return;
				if(devId.equalsIgnoreCase(mCameraID))
				{
					Intent activityIntent = new Intent();
					Bundle bundle = new Bundle();
					activityIntent.setClass(UpdatingInfo.this, UpdateOverduePage.class);
					// The camera name is taken again from the launching intent, and the "devType"
					// key matches what UpdateOverduePage reads.
					bundle.putString("camera_name", getIntent().getExtras().getString("camera_name"));
					bundle.putString("devType", deviceType);
					activityIntent.putExtras(bundle);
					context.startActivity(activityIntent);
					UpdatingInfo.this.finish();
				}
				
			}
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updating_info);
		findViews();
		getBundle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("ota_latest");
		filter.addAction("ota_failure");
		// Registered on resume and unregistered in onPause, so each register is paired with one
		// unregister.
		registerReceiver(mFirmwareStatusReceiver, filter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mFirmwareStatusReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_title_left:
			
			finish();
			break;
		}
	}

	private void findViews() {
		title = (TextView) findViewById(R.id.txt_title);
		ImageView btnTitleLeft = (ImageView) findViewById(R.id.btn_title_left);
		btnTitleLeft.setOnClickListener(this);
		btnTitleLeft.setImageResource(R.drawable.btn_back_selector);
		btnTitleLeft.setVisibility(View.VISIBLE);
	}

	private void getBundle() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			title.setText(bundle.getString("camera_name"));
			// This screen reads the camera id from the "id" extra; if it is absent, mCameraID
			// stays null and no broadcast can match.
			mCameraID = bundle.getString("id");
			deviceType = bundle.getString("devType");
			ImageView imageView = (ImageView) findViewById(R.id.updating_info_indicator);
		// Uses the same device-type rule as UpdateOverduePage: "ice-mini" picks the mini LED
		// picture, and any other value picks the 360 one.
		if ("ice-mini".equals(deviceType)) {
			imageView.setImageResource(R.drawable.pict_fm_led_mini);
		} else {
			imageView.setImageResource(R.drawable.pict_fm_led_360);
		}
			
		// The casts assume both drawables are frame animations; setVisible(true, true) restarts
		// from the first frame before start runs it.
		AnimationDrawable frameAnimation = ((AnimationDrawable) imageView
				.getDrawable());
		frameAnimation.setCallback(imageView);
		frameAnimation.setVisible(true, true);
		frameAnimation.start();

			imageView = (ImageView) findViewById(R.id.upload_progress_indicator);
			imageView.setImageResource(R.drawable.pict_upload_animate);

			AnimationDrawable progressFrameAnimation = ((AnimationDrawable) imageView
					.getDrawable());
			progressFrameAnimation.setCallback(imageView);
			progressFrameAnimation.setVisible(true, true);
			progressFrameAnimation.start();

		} else {
			// Without extras, no animation starts and the title is cleared.
			title.setText("");
		}
		Log.d(TAG, "deviceType === "+ deviceType);
	}

}
