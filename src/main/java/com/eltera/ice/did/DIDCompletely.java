/*
 * Confirmation screen that closes only through its OK button, because the back key is consumed and
 * does nothing.
 */
package com.eltera.ice.did;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;

public class DIDCompletely extends BasicActivity {
    private static String TAG = "DidCompletely";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.did_completely);

        Button btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.i(TAG, "onClick()");
                // Finishing returns to whatever activity is below this one in the task.
                finish();
            }
        });
    }


    /**
     * Back returns true without finishing, so it is swallowed; every other key goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(TAG, "onKeyDown(), back");
            ret = true;
        } else
            ret = super.onKeyDown(keyCode, event);

        return ret;
    }

}
