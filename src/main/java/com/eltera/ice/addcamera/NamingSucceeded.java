/*
 * Reports whether naming a freshly set-up camera worked, then leads back to MainList. findViews
 * reads the extras "naming_string", "naming_success" and "change_wifi_camera_connect_ssid". On
 * success it appends the setup-succeeded text; on failure it shows a warning icon and appends the
 * rename-failure text. The artwork depends on whether the SSID starts with "MINI_". Back is
 * swallowed, so the OK button is the way out.
 */
package com.eltera.ice.addcamera;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.MainList;
import com.eltera.ice.R;

public class NamingSucceeded extends BasicActivity
{
	private static final String TAG= "NamingSucceeded";
	private Button okBtn;
	/**
	 * Opens MainList and finishes this screen, so it does not remain on the back stack.
	 */
	private View.OnClickListener mOkBtnListener = new View.OnClickListener()
	{
		@Override
		public void onClick ( View v )
		{
			Intent intent = new Intent();
			intent.setClass( NamingSucceeded.this , MainList.class );
			startActivity( intent );
			finish();
		}
	};
	private ImageView img;
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView ( R.layout.information );
        findViews();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();    
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Detaches the image's background drawable callback before dropping the field.
        if ( img != null && img.getBackground() != null )
        {
        	img.getBackground().setCallback(null);
        	img = null;
        }        
    }
    private void findViews(){
    	TextView msg = (TextView) findViewById (R.id.msg);
    	img = (ImageView) findViewById (R.id.img);
    	okBtn = (Button) findViewById (R.id.btn);
    	okBtn.setOnClickListener(mOkBtnListener);
    	// Without extras, the message and image keep whatever the information layout sets.
    	if (getIntent ().getExtras () != null)
        {
        	String showString = getIntent ().getExtras ().getString ( "naming_string" );
        	String cameraConnectSSID =  getIntent().getExtras().getString("change_wifi_camera_connect_ssid");
        	Log.d(TAG, "camera connect ssid : "+ cameraConnectSSID);
        	if ( getIntent ().getExtras ().getBoolean ( "naming_success" ))
        	{
        		showString = showString + getResources ().getString ( R.string.setupSuccessfully );
        		msg.setText( showString );
        		// A "MINI_" prefix on the SSID selects the mini camera's artwork; any other SSID
        		// gets the standard picture.
        		if(cameraConnectSSID.startsWith("MINI_")){
        			img.setImageResource( R.drawable.info_set_up_succeed_mini );
        		}else
        			img.setImageResource( R.drawable.info_set_up_succeed );     			
        	}
        	else
        	{
        		( (ImageView)findViewById( R.id.msg_layout_warning_img ) ).setVisibility(View.VISIBLE);
        		showString = showString + getResources ().getString ( R.string.failRenameCamera );
        		msg.setText( showString );
        		if(cameraConnectSSID.startsWith("MINI_")){
        			img.setImageResource( R.drawable.info_wating_connect_mini );
        		}else
        			img.setImageResource( R.drawable.info_wating_connect );
        	}
        }
    }
    public boolean onKeyDown ( int keyCode , KeyEvent event )
    {
    	if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			 // Returning true consumes Back, so the superclass never finishes the activity.
			 return true;
		}
    	return super.onKeyDown(keyCode, event);
    }
}
