/*
 * A dialog that shows a message with allow and deny buttons, using the wifi_setting_dialog layout
 * and the ProgressDialog style. The constructor looks up the buttons, and callers attach their
 * handlers through the two setters.
 */
package com.eltera.ice.addcamera;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eltera.ice.R;

public class AlertInfoDialog extends Dialog {
    public final String TAG = getClass().getSimpleName();

    private TextView tvMsg;
    private Button btnAllow, btnDeny;
    private Context mContext;

    public AlertInfoDialog(Context context) {
        super(context, R.style.ProgressDialog);
        setContentView(R.layout.wifi_setting_dialog);
        btnAllow = (Button) findViewById(R.id.btnOK);
        btnDeny = (Button) findViewById(R.id.btnDeny);
        tvMsg = (TextView) findViewById(R.id.tvMsg);
    }

    /**
     * The buttons already exist once the constructor has run, so the setter attaches the listener
     * at once; the null check skips attaching if the layout lacks that id.
     */
    View.OnClickListener onBtnAllowClickListener;
    public void setOnBtnAllowClickListener(
            View.OnClickListener onAcceptButtonClickListener) {
        onBtnAllowClickListener = onAcceptButtonClickListener;
        if (btnAllow != null) {
            btnAllow.setOnClickListener(onAcceptButtonClickListener);
        }
    }

    View.OnClickListener onBtnDenyClickListener;
    public void setOnBtnDenyClickListener(
            View.OnClickListener onBtnDenyClickListener) {
        this.onBtnDenyClickListener = onBtnDenyClickListener;
        if (btnDeny != null) {
            btnDeny.setOnClickListener(onBtnDenyClickListener);
        }
    }
}
