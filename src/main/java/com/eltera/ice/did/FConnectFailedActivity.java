/*
 * Connection-failure screen whose buttons depend on the "forDID" intent extra read in onCreate.
 * When the extra is true, OK clears back to MainList and finishes, and try again finishes with
 * RESULT_OK. When it is false, both buttons just start MainList and leave this screen open beneath
 * it.
 */
package com.eltera.ice.did;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.MainList;
import com.eltera.ice.R;

public class FConnectFailedActivity extends BasicActivity {
    private static final String TAG = "FConnectFailedActivity";
    private boolean mForDID;
    private Button mOkBtn;
    private Button mTryAgainBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_failed);
        // A missing extra reads as false, which selects the plain MainList behaviour for both
        // buttons.
        mForDID = getIntent().getBooleanExtra("forDID", false);

        findViews();
    }

    /**
     * Must run after setContentView, because findViewById looks up the ids in that layout.
     */
    private void findViews() {
        mOkBtn = (Button) findViewById(R.id.ok_btn);
        mTryAgainBtn = (Button) findViewById(R.id.try_again_btn);
        mOkBtn.setOnClickListener(mOkClickListener);
        mTryAgainBtn.setOnClickListener(mTryAgainClickListener);

    }

    /**
     * The listener fields are initialised when the instance is created, so they are already set
     * when onCreate attaches them.
     */
    private View.OnClickListener mOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "ok btn onClick");
            if (mForDID) {
                startActivity(new Intent(FConnectFailedActivity.this, MainList.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                finish();
            } else {
                // Without CLEAR_TOP and without finish, this screen stays in the back stack, so
                // back from MainList returns here.
                startActivity(new Intent(FConnectFailedActivity.this, MainList.class));
            }
        }
    };

    /**
     * On the false branch try again does the same thing as OK and starts MainList.
     */
    private View.OnClickListener mTryAgainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "try again btn onClick");
            if (mForDID) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            } else {
                startActivity(new Intent(FConnectFailedActivity.this, MainList.class));
            }
        }
    };

}
