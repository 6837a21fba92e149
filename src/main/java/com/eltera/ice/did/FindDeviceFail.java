/*
 * Find-device failure screen that handles both buttons in one onClick, keyed by view id. OK clears
 * back to MainList and finishes; try again finishes with RESULT_OK so the caller can retry.
 */
package com.eltera.ice.did;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.MainList;
import com.eltera.ice.R;

public class FindDeviceFail extends BasicActivity implements View.OnClickListener {
    private static String TAG = "FindDeviceFail";
    private Button mBtnOK;
    private Button mBtnTryAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_devices_fail);
        mBtnOK = (Button) findViewById(R.id.btn_ok);
        mBtnTryAgain = (Button) findViewById(R.id.btn_try_again);

        mBtnOK.setOnClickListener(this);
        mBtnTryAgain.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatching on the id works because this activity is registered as the listener for both
        // buttons.
        int key = v.getId();

        switch (key) {
            case R.id.btn_ok:
                startActivity(new Intent(this, MainList.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            // RESULT_OK with an empty intent tells the launching activity to try again.
            case R.id.btn_try_again:
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                break;
            // Views other than the two buttons are ignored.
            default:
                break;

        }

    }


}
