/*
 * Shows why adding a camera failed and offers to open the system Wi-Fi settings. onCreate sets up
 * the title, OK text and views, then getBundle applies the message and the visibility of the
 * settings button and reset image from the optional intent extras. The settings button opens Wi-Fi
 * settings and closes this screen; OK just closes it.
 */
package com.eltera.ice.addcamera;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;

public class FailedInfo extends BasicActivity implements View.OnClickListener {

    private static final String TAG = "FailedInfo";
    private Button startSettings;
    private TextView errorMsgView;
    private ImageView resetImg, iconImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_camera_failed);

        findViews();
        getBundle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        
        // Detaches the icon background's callback on destroy so the drawable no longer refers to
        // the view.
        if(iconImg != null && iconImg.getBackground() != null) {
            iconImg.getBackground().setCallback(null);
            iconImg = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.add_camera_failed_settings_btn:
            Log.d(TAG, "To start settings!!!");
            startWifiSettings();
            break;

        case R.id.txt_title_right:
            finish();
            break;
        }
    }

    private void findViews() {
        TextView title = (TextView) findViewById(R.id.txt_title_info);
        title.setText(getResources().getString(R.string.findNewCamera));
        
        // OK is a text view in the title bar and, like the settings button, is handled by onClick.
        TextView ok = (TextView) findViewById(R.id.txt_title_right);
        ok.setOnClickListener(this);
        ok.setText(getResources().getString(R.string.ok));
        ok.setVisibility(View.VISIBLE);
        
        errorMsgView = (TextView) findViewById(R.id.add_camera_failed_error_msg);
        startSettings = (Button) findViewById(R.id.add_camera_failed_settings_btn);
        startSettings.setOnClickListener(this);
        resetImg = (ImageView) findViewById(R.id.add_camera_failed_reset_img);
        iconImg = (ImageView) findViewById(R.id.add_camera_failed_icon);
    }

    private void getBundle() {
        Bundle bundle = getIntent().getExtras();
        String errorMsg;

        if (bundle != null) {
            // Falls back to the reset reminder when the message extra is absent.
            errorMsg = bundle.getString("failed_message", 
                    getResources().getString(R.string.makeSureCameraReset));
            // Bundle.getInt returns 0 for a missing key, and 0 is View.VISIBLE, so a bundle
            // without these keys shows both the settings button and the reset image.
            startSettings.setVisibility(bundle.getInt("failed_settings_visible_type"));
            resetImg.setVisibility(bundle.getInt("failed_reset_visible_type"));
        } else {
            errorMsg = getResources().getString(R.string.makeSureCameraReset);
            startSettings.setVisibility(View.INVISIBLE);
            resetImg.setVisibility(View.VISIBLE);
        }
        
        // The Wi-Fi icon replaces the layout's default icon only when the message is exactly the
        // no-Wi-Fi-connectivity string.
        if (errorMsg.equals(getResources().getString(R.string.noWifiConnectivity))) {
            iconImg.setImageResource(R.drawable.ico_wifi_blue);
        }
        
        errorMsgView.setText(errorMsg);
    }

    private void startWifiSettings() {
        // Finishing here means returning from the system settings does not come back to this
        // screen.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        finish();
    }
}
