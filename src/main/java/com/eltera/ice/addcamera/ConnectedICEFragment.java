/*
 * Shows which camera network the phone has joined during camera setup. newInstance stores a page
 * name and an SSID both in static fields and in the fragment's arguments, and onCreateView reads
 * them back from the arguments before building the view. initView fills the texts from the SSID
 * that WifiManager reports now, not from the passed SSID. showView then uses the page name and the
 * passed SSID to pick which image pair stays visible, and whether the button opens
 * AutoSearchCameraV2 or is hidden.
 */
package com.eltera.ice.addcamera;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.R;
import com.eltera.ice.addcamera.util.WifiUtility;

public class ConnectedICEFragment extends Fragment{

	private final String TAG = this.getClass().getSimpleName();
	private TextView tvContent1, tvICEName;
	private ImageView ivMiniLight, ivMini, ivICE, ivLight;
	private Button btnChooseAnotherCamera;
	/**
	 * Static, so every instance shares these two values and the last newInstance or onCreateView
	 * to write them wins.
	 */
	private static String mPage, mCurrentSSID;

	/**
	 * Arguments are also kept in the fragment's arguments, so they are restored with the
	 * fragment's saved state and read back into the fields when the view is created.
	 */
	public static ConnectedICEFragment newInstance(String Page, String currentSSID ) {
		mPage = Page;
		mCurrentSSID = currentSSID;
		ConnectedICEFragment fragment = new ConnectedICEFragment();
		Bundle args = new Bundle();
		args.putString("PAGE", Page);
		args.putString("CURRENT_SSID", currentSSID);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		Bundle args = getArguments();
		// With no arguments the values left by the most recent newInstance call are used instead.
		if (args != null) {
			mPage = args.getString("PAGE");
			mCurrentSSID = args.getString("CURRENT_SSID");
		}
		View view = inflater.inflate(R.layout.fragment_connected_ice, container, false);

		initView(view);

		showView();

		return view;
	}

	private void initView(View view){
		btnChooseAnotherCamera = (Button) view
				.findViewById(R.id.btnChooseAnotherCamera);
		tvICEName = (TextView) view.findViewById(R.id.tvICEName);
		tvContent1 = (TextView) view.findViewById(R.id.tvContent1);
		WifiManager wifiManager = (WifiManager) getActivity().getSystemService(getActivity().WIFI_SERVICE);
		// The shown name comes from the live connection, so it can differ from mCurrentSSID if the
		// phone changed networks after newInstance.
		tvContent1
		.setText(String.format(
				getResources().getString(
						R.string.connectedToCameraMsg), WifiUtility
				.getCurrentSSID(wifiManager)));
		tvICEName.setText(WifiUtility.getCurrentSSID(wifiManager));


		ivMiniLight = (ImageView) view.findViewById(R.id.ivMiniLight);
		ivMini = (ImageView) view.findViewById(R.id.ivMini);
		ivICE = (ImageView) view.findViewById(R.id.ivICE);
		ivLight = (ImageView) view.findViewById(R.id.ivLight);
	}

	private void showView(){
		Log.d(TAG, mPage);
		// The String switch compares with equals; any page other than the two cases falls to
		// default and leaves all four images and the button as the layout defines them.
		switch (mPage) {
		case "ADD_DEVICE_STEP_3":
			Log.d(TAG, "mCurrentSSID"+mCurrentSSID);
			// For example, an SSID of "MINI_01" hides the ICE image and its light and keeps the
			// mini pair, while "ICE_01" hides the mini pair instead.
			if(mCurrentSSID.contains("MINI_")){
				ivICE.setVisibility(View.INVISIBLE);
				ivLight.setVisibility(View.INVISIBLE);
			} else {
				ivMiniLight.setVisibility(View.INVISIBLE);
				ivMini.setVisibility(View.INVISIBLE);
			}

			btnChooseAnotherCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The host activity is not finished, so going back from the search screen
					// returns here.
					intent.setClass(getActivity(),
							AutoSearchCameraV2.class);
					intent.putExtra(
							"PAGE",
							"ADD_DEVICE_STEP_3");
					startActivity(intent);
				}
			});
			break;
		case "CONNECT_TO_ICE":
			Log.d(TAG, "mCurrentSSID"+mCurrentSSID);
			if(mCurrentSSID.contains("MINI_")){
				ivICE.setVisibility(View.INVISIBLE);
				ivLight.setVisibility(View.INVISIBLE);
			} else {
				ivMiniLight.setVisibility(View.INVISIBLE);
				ivMini.setVisibility(View.INVISIBLE);
			}
			// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift on
			// this page.
			btnChooseAnotherCamera.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}
}
