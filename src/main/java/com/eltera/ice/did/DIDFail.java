/*
 * Failure screen with two exits. OK jumps back to MainList and clears the screens stacked above
 * it. Try again and the back key both finish with RESULT_OK so the launching activity can start
 * the attempt over.
 */
package com.eltera.ice.did;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.MainList;
import com.eltera.ice.R;

public class DIDFail extends BasicActivity {
    private static String TAG = "DIDFail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.did_fail);

        Button btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.i(TAG, "onClick(), ok");
                Intent intent = new Intent(DIDFail.this, MainList.class);
                // With CLEAR_TOP, if MainList is already in the task, the activities above it are
                // finished instead of a second copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        Button btn_tryAgain = (Button) findViewById(R.id.btn_try_again);
        btn_tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.i(TAG, "onClick(), try again");
                Intent intent = new Intent();
                // The empty intent carries no data; only the result code matters, and the caller
                // receives it only if it launched this screen for a result.
                setResult(RESULT_OK, intent);
                finish();
            }
        });


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(TAG, "onKeyDown(), back");

            // Back acts exactly like try again rather than simply leaving the screen.
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
            ret = true;
        } else
            ret = super.onKeyDown(keyCode, event);

        return ret;

    }

}
