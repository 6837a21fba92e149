package com.eltera.ice.addcamera;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.R;
import com.eltera.ice.addcamera.util.WifiUtility;
import com.eltera.ice.util.Utility;

/**
 * Setup-step screen that shows instruction text for the page chosen in newInstance and, on the
 * first step, loops a blinking LED animation.
 */
public class AddICEFragment extends Fragment{
	private final String TAG = getClass().getSimpleName();
	/**
	 * Static, so it is shared by every instance and holds the page of the last newInstance call.
	 */
	private static String mPage;
	private TextView tvContent1,tvContent2;
	private ImageView ivLight1, ivLight2, ivMinniLight;
	
	private WifiManager mWifiManager;
	private Handler mControlHandler = new Handler();
	private int mAnimationCounter = 0;
	
	/**
	 * Sets the shared page and creates the fragment; the page is also stored in the fragment's
	 * arguments.
	 */
	public static AddICEFragment newInstance(String Page) {
		mPage = Page;
		AddICEFragment fragment = new AddICEFragment();
		Bundle args = new Bundle();
		args.putString("PAGE", Page);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_add_ice_step_1, container, false);
        initView(view);
        showView();
        return view;
	}

	@Override
	public void onDestroyView() {
		mControlHandler.removeCallbacks(startLight);
		mControlHandler.removeCallbacks(waitLight);
		mAnimationCounter = 0;
		mIsShow = false;
		super.onDestroyView();
	}
	
	private void initView(View view) {
        tvContent1 = (TextView) view.findViewById(R.id.tvContent1);
        tvContent2 = (TextView) view.findViewById(R.id.tvContent2);
        ivLight1 = (ImageView) view.findViewById(R.id.ivLight1);
        ivLight2 = (ImageView) view.findViewById(R.id.ivLight2);
        ivMinniLight = (ImageView) view.findViewById(R.id.ivMinniLight);
    }
	
	private void showView() {
		String page = getArguments().getString("PAGE");
		Log.d(TAG, page);
		// A switch on a String throws NullPointerException when the page is null, so the fragment
		// must be created through newInstance.
		switch (page) {
		case "ADD_DEVICE_STEP_1":
			
			tvContent1.setText(R.string.theCameraIsChargedMsg);
			tvContent2.setText(R.string.waitForSeeRedLightMsg);
			
			ivLight1.setVisibility(View.INVISIBLE);
			ivLight1.setImageResource(R.drawable.led_360_2_green);
			ivLight2.setVisibility(View.INVISIBLE);
			ivMinniLight.setVisibility(View.INVISIBLE);
			
			// The first animation frame starts 700 ms after the view is built, with every light
			// hidden until then.
			mControlHandler.postDelayed(startLight,700);
			break;
		case "ADD_DEVICE_STEP_2":
			
			break;
		case "TURN_ON_WIFI":
			tvContent1.setText(R.string.theCameraIsChargedMsg);
			tvContent2.setText(R.string.waitForSeeRedLightMsg);
			
			break;
		}
	}
	
	/**
	 * Shows both the bottom and top lights together, holds them for 2 s, then hands over to the
	 * blinking loop.
	 */
	Runnable startLight = new Runnable() {
		
		@Override
		public void run() {
			isBottomLight(true);
			isShowTopLight(true);
			mControlHandler.postDelayed(waitLight, 2000);
		}
	};
	private boolean mIsShow = false;
	Runnable waitLight = new Runnable() {
		
		@Override
		public void run() {
			// Each pass toggles the bottom lights once, so 14 passes make 7 on/off flashes (14 ×
			// 700 ms = 9.8 s). The lights then reset to green and hidden, and the whole cycle
			// restarts, looping until onDestroyView removes the callbacks.
			if(mAnimationCounter==14){//flash Animation 7times 
				ivLight1.setVisibility(View.INVISIBLE);
				ivLight1.setImageResource(R.drawable.led_360_2_green);
				ivLight2.setVisibility(View.INVISIBLE);
				ivMinniLight.setVisibility(View.INVISIBLE);
				ivMinniLight.setImageResource(R.drawable.led_mini_green);
				mIsShow = false;
				mAnimationCounter=0;
				mControlHandler.postDelayed(startLight, 700);
			}else{
				ivLight1.setImageResource(R.drawable.led_360_2_red);
				ivMinniLight.setImageResource(R.drawable.led_mini_red);
				isShowTopLight(false);
				isBottomLight(mIsShow);
				// Flips the state so the next pass shows the opposite of this one.
				mIsShow = !mIsShow?true:false;
				mControlHandler.postDelayed(waitLight, 700);
				mAnimationCounter++;
			}
		}
	};
	
	private void isShowTopLight(boolean isShow) {
		ivLight2.setVisibility(isShow?View.VISIBLE:View.INVISIBLE);
	}
	
	private void isBottomLight(boolean isShow) {
		ivLight1.setVisibility(isShow?View.VISIBLE:View.INVISIBLE);
		ivMinniLight.setVisibility(isShow?View.VISIBLE:View.INVISIBLE);
	}

	/**
	 * Opens step 3 with the current SSID only when checkSSID accepts the connected network;
	 * otherwise it does nothing.
	 */
	private void isConnectedICE(){//Check for ICE Wifi
		Log.d(TAG, " isConnectedICE()");
		mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		if (Utility.checkSSID(mWifiManager)) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), AddICEActivity.class);
			intent.putExtra("PAGE", "ADD_DEVICE_STEP_3");
			intent.putExtra("SSID", WifiUtility.getCurrentSSID(mWifiManager));
			startActivity(intent);
		} 
	}
	
}
