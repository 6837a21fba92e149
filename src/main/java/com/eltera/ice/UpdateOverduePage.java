/*
 * Shows a static notice titled with the camera name from the "camera_name" extra. Based on the
 * "devType" extra, it hides one of two pairs of device pictures. UpdatingInfo opens it when a
 * firmware-failure broadcast matches its camera. Tapping the back icon closes it.
 */
package com.eltera.ice;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class UpdateOverduePage extends Activity implements View.OnClickListener{

	private static final String TAG = "UpdateOverduePage";
	private TextView titleTextView ;
	private String deviceType;
	private ImageView ivMiniLight,ivMini, ivICE, ivICELed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_overdue);
		
		findViews();
		
		getBundle();
		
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
	}

	/**
	 * Only the back icon has this listener, so any click finishes the screen.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}
	
	private void findViews(){
		
		titleTextView = (TextView)findViewById(R.id.txt_title);
		
		ImageView cancelIcon = (ImageView) findViewById(R.id.btn_title_left);
		cancelIcon.setOnClickListener(this);
		cancelIcon.setImageResource(R.drawable.btn_back_selector);
		cancelIcon.setVisibility(View.VISIBLE);
		ivMiniLight = (ImageView) findViewById(R.id.ivMiniLight);
		ivMini = (ImageView) findViewById(R.id.ivMini);
		
		ivICE = (ImageView) findViewById(R.id.ivICE);
		ivICELed = (ImageView) findViewById(R.id.ivICELed);
				
	}
	
	private void getBundle(){
		
		 Bundle bundle =getIntent().getExtras(); 
		
		 // Without extras, the title stays empty and all four pictures stay visible.
		 if (bundle != null) {
	        	
	        	titleTextView.setText(bundle.getString("camera_name"));
	        	
	        	deviceType = bundle.getString("devType");
	        	
	        	Log.d(TAG, "device type : "+deviceType); 
	        	
	        	// "ice-mini" hides the ivICE pair; any other value, including a missing one (null
	        	// is safe here because equals is called on the literal), hides the mini pair.
	        	if("ice-mini".equals(deviceType)){
	        		
	        		ivICE.setVisibility(View.INVISIBLE);
	        		ivICELed.setVisibility(View.INVISIBLE);
	        	}else{
	        		
	        		ivMiniLight.setVisibility(View.INVISIBLE);
	        		ivMini.setVisibility(View.INVISIBLE);
	        	}
		 }
	}
}
