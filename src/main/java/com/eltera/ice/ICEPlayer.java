/*
 * Sets up the player screen by inflating its layout and keeping references to the camera name,
 * back and live buttons, date text, video surface and error panel. It starts with the error panel
 * hidden. It implements the three SurfaceHolder callbacks with empty bodies, so surface creation,
 * size changes and destruction trigger no action in this class.
 */
package com.eltera.ice;

import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ICEPlayer extends BasicActivity implements SurfaceHolder.Callback {

    TextView mCamearName;
    Button mBack;
    LinearLayout mCameraViewScreen;
    TextView mVideoDate;

    SurfaceView mViewScreen;
    Button mLiveButton;
    LinearLayout mCameraViewErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iceplayer);
        findViews();
    }

    private void findViews() {
        mCamearName = (TextView) findViewById(R.id.camera_name);
        mBack = (Button) findViewById(R.id.player_back);
        mCameraViewScreen = (LinearLayout) findViewById(R.id.camera_view_screen);
        mVideoDate = (TextView) findViewById(R.id.video_date);
        mViewScreen = (SurfaceView) findViewById(R.id.camera_view);
        mLiveButton = (Button) findViewById(R.id.live);
        mCameraViewErrorMessage = (LinearLayout) findViewById(R.id.camera_view_error_message);
        // INVISIBLE keeps the panel's space reserved in the layout while it is hidden.
        mCameraViewErrorMessage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
