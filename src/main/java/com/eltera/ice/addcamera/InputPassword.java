/*
 * Collects the password for the Wi-Fi network picked on the previous screen and forwards it to
 * ConnectingWifi. It also forwards that network's WifiState and the change-Wi-Fi extras. onCreate
 * binds the views first, then getData reads the launching intent. If the network's security is
 * "NONE", getData forwards an empty password at once with no input. The extras
 * "change_wifi_action", "change_wifi_camera_ip" and "change_wifi_camera_connect_ssid" pass from
 * the incoming intent to the outgoing one unchanged; the first also picks the title. Backing out
 * sets result 1, while forwarding sets result 0 and finishes this screen.
 */
package com.eltera.ice.addcamera;

import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;
import com.eltera.ice.addcamera.util.WifiState;
import com.eltera.ice.util.ICEManager;

public class InputPassword extends BasicActivity implements View.OnClickListener
{
	private static final String TAG = "InputPassword";
	
    private TextView title;
    private ImageView backImg;
    private ImageView nextImg;
    private EditText passwordField;
    private ImageView showHideController;
    /**
     * True while the field masks its text; showHidePassword flips it on every tap, and the switch
     * image follows it.
     */
    private boolean isPasswordHide = true;
    private TextView showSSID;
    private String sourceState;
    private WifiState wifistate;
    private boolean isChangeWifi = false;
    /**
     * Starts as ICEManager.LOCAL_SERVER, but getData overwrites it with the
     * "change_wifi_camera_ip" extra whenever the intent carries extras.
     */
    private String cameraIP = ICEManager.LOCAL_SERVER;
    private String cameraConnectSSID;
      
    /** Called when the activity is first created. */
    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.add_camera_input_passwd );
        
        // Order matters: getData writes into title and showSSID, so the views must be bound first.
        findViews();
        getData();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume()");
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause()");
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Clearing each background drawable's callback drops the drawable's reference back to its
        // view before the field is nulled.
        if ( nextImg != null && nextImg.getBackground() != null )
        {
            nextImg.getBackground().setCallback(null);
            nextImg = null;
        }
        if ( backImg != null && backImg.getBackground() != null )
        {
            backImg.getBackground().setCallback(null);
            backImg = null;
        }
        if ( showHideController != null && showHideController.getBackground() != null )
        {
            showHideController.getBackground().setCallback(null);
            showHideController = null;
        }
    }
    @Override
    public void onClick ( View view )
    {
        switch ( view.getId() )
        {
            case R.id.input_password_showhide:
                showHidePassword();
                break;
            case R.id.btn_title_left:
            	Log.d(TAG, "To go back to previous page");
            	// Result 1 marks a back-out, as against the 0 set when the password is forwarded.
            	setResult( 1 );
            	finish();
            	break;
            case R.id.btn_title_right:
            	// The typed text goes on as is, even when empty; nothing here checks it.
            	String password = passwordField.getText().toString();
            	connectingWifiPage(password);           	
            	break;
        }
    }
    
    /**
     * The Back key gets the same result code 1 and finish as the title's left button, then still
     * passes to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		setResult( 1 );
    		finish();
        }
    	return super.onKeyDown(keyCode, event);
    }
    
    private void findViews()
    {
    	title = (TextView) findViewById(R.id.txt_title);
        ImageView nextImg = (ImageView) findViewById(R.id.btn_title_right);
        nextImg.setOnClickListener(this);
        nextImg.setImageResource(R.drawable.btn_next_selector);
        nextImg.setVisibility(View.VISIBLE);
        ImageView backImg = (ImageView) findViewById(R.id.btn_title_left);
        backImg.setOnClickListener(this);
        backImg.setImageResource(R.drawable.btn_back_selector);
        backImg.setVisibility(View.VISIBLE);
        passwordField = (EditText) findViewById(R.id.input_password);
        showHideController = (ImageView) findViewById(R.id.input_password_showhide);
        showHideController.setOnClickListener (this);
        showSSID = (TextView) findViewById(R.id.input_password_show_ssid_txt);
        
    }
    
    private void getData(){
    	Intent intent = getIntent();
    	// "WifiSource" is only logged here and is not forwarded.
    	sourceState = intent.getExtras().getString("WifiSource");
    	wifistate = intent.getParcelableExtra("WifiState");
    	String security = wifistate.getSecurity();
    	Log.d(TAG,"sourceState : "+sourceState+" SSID :"+wifistate.getSSID()+" Security : "+security);
        
    	if(wifistate != null){
        	showSSID.setText( getResources().getString ( R.string.ssidTitle ) + wifistate.getSSID());
    	}
 
    	Bundle bundle = intent.getExtras();
    	if(bundle != null ){
    		// Bundle.getBoolean yields false for a missing key, so the add-camera title is the
    		// default.
    		isChangeWifi = bundle.getBoolean("change_wifi_action");
    		cameraIP = bundle.getString("change_wifi_camera_ip");
    		cameraConnectSSID = bundle.getString("change_wifi_camera_connect_ssid");
    	}

    	if(isChangeWifi){
    		title.setText(getResources().getString(R.string.changeWifi));
    	}else{
    		title.setText(getResources().getString(R.string.addCamera));
    	}
    	
    	Log.d(TAG, "isChangeWifi : "+isChangeWifi+" cameraIP :"+cameraIP + " cameraConnectSSID : "+cameraConnectSSID);
    	// An open network needs no password, so the empty string is forwarded straight away and
    	// this screen finishes during onCreate.
    	if(security.equalsIgnoreCase("NONE")){
    		connectingWifiPage("");
    	}    	
    }
    private void connectingWifiPage(String password)
    {
    	Log.d(TAG, "connecting Wifi Page ");
		Intent connectingIntent = new Intent();
    	Bundle bundle = new Bundle();
    	// The bundle and the later putExtra calls all land in the same extras map of one intent.
    	bundle.putBoolean("change_wifi_action", isChangeWifi);
    	bundle.putString("change_wifi_camera_ip", cameraIP);
    	connectingIntent.putExtras(bundle);
    	connectingIntent.putExtra("WifiState", wifistate);
    	connectingIntent.putExtra("WifiPassword", password);
    	connectingIntent.putExtra("change_wifi_camera_connect_ssid", cameraConnectSSID);
    	connectingIntent.setClass( InputPassword.this , ConnectingWifi.class );
    	startActivity( connectingIntent );
    	setResult( 0 );
		finish();
    }  
    private void showHidePassword()
    {
        Log.d( "InputPassword","To control show or hide" +isPasswordHide );
        // When masked, a plain-text transformation reveals the text and the "off" switch image is
        // shown; otherwise masking is restored with the "on" image.
        if ( isPasswordHide )
        {
        	passwordField.setTransformationMethod(HideReturnsTransformationMethod .getInstance());
			showHideController.setImageResource( R.drawable.btn_switch_off);
        }else{
        	passwordField.setTransformationMethod(PasswordTransformationMethod .getInstance());
			showHideController.setImageResource( R.drawable.btn_switch_on);
        }
        isPasswordHide = !isPasswordHide;
        passwordField.postInvalidate();
        // Swapping the transformation method re-sets the text, so the cursor is put back at its
        // end; with "abc" it lands at index 3.
        CharSequence text = passwordField.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }
    ;
}
