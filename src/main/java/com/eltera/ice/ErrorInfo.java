/*
 * Shows why one camera can't be viewed: the camera name from the launching intent's extras becomes
 * the title and the message is shown below it. The back arrow and the Back key both close the
 * screen.
 */
package com.eltera.ice;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.util.ConstantValue;

/**
 * Tells why a camera can't be viewed: its name as the title and the error message below it.
 */
public class ErrorInfo extends BasicActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because the platform rejects window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_error_info);

        Bundle bundle = getIntent().getExtras();
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(bundle.getString(ConstantValue.ErrorInfoTag.CAMERA_NAME));
        TextView message = (TextView) findViewById(R.id.error_info_unable_connect);
        message.setText(bundle.getString(ConstantValue.ErrorInfoTag.MESSAGE));

        ImageView ivLeft = (ImageView) findViewById(R.id.ivLeft);
        ivLeft.setImageDrawable(getResources().getDrawable(R.drawable.btn_back_selector));
        ivLeft.setOnClickListener(this);
        // INVISIBLE rather than GONE, so the empty right slot still takes up its space in the bar.
        findViewById(R.id.ivRight).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivLeft) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // Returning true marks the key as handled, so the base class does not act on it again.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
