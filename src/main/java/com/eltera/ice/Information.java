/*
 * Shows a confirmation message picked by the integer extra "msg_ordinal", which is compared with
 * the ordinals of ConstantValue.InfoMessage. Registration success and camera-rename success each
 * set their text, and any other value closes the screen at once. The OK button and the back key
 * both close it.
 */
package com.eltera.ice;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.eltera.ice.util.ConstantValue;

public class Information extends BasicActivity {
    private static final String TAG = "Information";

    private TextView mMsg;
    private Button mBtn;
    private int mMsgOrdinal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.information);

        mMsg = (TextView) findViewById(R.id.msg);
        mBtn = (Button) findViewById(R.id.btn);
        mBtn.setOnClickListener(mOkBtnListener);

        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt gives 0 when the key is missing, which matches the InfoMessage constant at
        // ordinal 0.
        mMsgOrdinal = bundle.getInt("msg_ordinal");
        if (mMsgOrdinal == ConstantValue.InfoMessage.REGISTRATION_SUCCESS.ordinal()) {
            mMsg.setText(getResources().getString(R.string.registeredSuccessfully));
            mMsg.setVisibility(View.VISIBLE);
        } else if (mMsgOrdinal == ConstantValue.InfoMessage.RENAME_CAMERA_SUCCESS.ordinal()) {
            mMsg.setText(getResources().getString(R.string.savedSuccessfully));
            mMsg.setVisibility(View.VISIBLE);
        } else {
            // Called before the screen is shown, so an unknown ordinal ends the activity without
            // displaying anything.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key event is still passed on to super afterwards, and its return value decides
            // whether the key counts as handled.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener mOkBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
}
