/*
 * Lets a user ask for a password reset by email address, with the network work kept off the main
 * thread. The submit button is enabled only while the field holds text. A click checks the address
 * format, hides the keyboard and posts CHECK_IDENTIFIER to apiHandler, which runs on mApiThread.
 * There a successful identifier check posts RESET_PWD back to the same handler, so a reset is only
 * requested after the check passes. Outcomes return to uiHandler on the main thread: code 0 swaps
 * in the recovery layout and code 1 shows the email-not-found message. The thread is started in
 * onCreate and quit in onDestroy.
 */
package com.eltera.ice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.ice.util.ApiMessage;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ConstantValue;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ForgotPassword extends BasicActivity {
    /**
     * Set when the instance is constructed, and read by ApiHandler for its connectivity checks.
     */
    private Context mContext = this;
    private EditText mGivenEmailEdit;
    private Button mSubmitBtn;
    /**
     * Last known emptiness of the email field, so the watcher calls setEnabled only when the state
     * flips.
     */
    private boolean isEmpty = true;
    private boolean email_vd = false;
    private ICEManager mICEManager;
    private UiHandler uiHandler;
    private HandlerThread mApiThread;

    /**
     * One per instance, on the thread that instance starts; the thread is quit when that activity
     * is destroyed.
     */
    private ApiHandler apiHandler;
    private static final String FORGOT_PWD = "ForgotPwd";

    /**
     * Message codes for apiHandler; uiHandler also receives RESET_PWD's value 0 as its signal to
     * show the recovery view.
     */
    private class Api {
        public static final int RESET_PWD = 0;
        public static final int CHECK_IDENTIFIER = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forgotpassword);
        initForgotPwdView();

        mICEManager = new ICEManager(this);
        uiHandler = new UiHandler(this);
        // The API calls block, so they run on this dedicated looper thread rather than on the main
        // thread.
        mApiThread = new HandlerThread("apiThread");
        mApiThread.start();
        // Created after start(), because getLooper() needs the thread to be running.
        apiHandler = new ApiHandler(mApiThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        // Quitting the looper drops any API messages still queued for this activity.
        mApiThread.quit();
        super.onDestroy();
    }

    private void initForgotPwdView() {
        TextView title = (TextView) findViewById(R.id.txt_title);
        title.setText(getResources().getString(R.string.login_forgotPw));

        ImageView titleLeftImg = (ImageView) findViewById(R.id.btn_title_left);
        titleLeftImg.setVisibility(View.VISIBLE);
        titleLeftImg.setImageResource(R.drawable.btn_back_selector);
        titleLeftImg.setOnClickListener(mTitleLeftImgListener);

        mGivenEmailEdit = (EditText) findViewById(R.id.edit_mail);
        mGivenEmailEdit.addTextChangedListener(mTextWatcher);
        mSubmitBtn = (Button) findViewById(R.id.forgot_btn_submit);
        mSubmitBtn.setOnClickListener(mSubmitBtnListener);
        mSubmitBtn.setEnabled(false);
    }

    private void initPwdRecoverView() {
        RelativeLayout ForgotPwdLayout = (RelativeLayout) findViewById(R.id.forgot_pwd_layout);
        RelativeLayout RecoveryLayout = (RelativeLayout) findViewById(R.id.layout_pwd_recovery);

        TextView title = (TextView) findViewById(R.id.txt_title);
        title.setText(getResources().getString(R.string.pwRecovery));

        Button ok = (Button) findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView MailTxt = (TextView) findViewById(R.id.txt_given_email);
        // Shows the address as it reads in the edit field at the moment the recovery view opens.
        MailTxt.setText(mGivenEmailEdit.getText().toString());

        ForgotPwdLayout.setVisibility(View.INVISIBLE);
        RecoveryLayout.setVisibility(View.VISIBLE);
    }

    private ConstantValue.ResultCode runSubmitProcess() {
        return ConstantValue.ResultCode.SUCCESS;
    }

    private View.OnClickListener mTitleLeftImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private View.OnClickListener mSubmitBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An invalid address only raises a warning dialog, and nothing is sent to the API
            // thread.
            if (!Utility.isEmailValid(mGivenEmailEdit.getText().toString())) {
                Utility.showAlertDialog(ForgotPassword.this,
                        getResources().getString(R.string.warning),
                        getResources().getString(R.string.notValidEmail));
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mGivenEmailEdit.getWindowToken(), 0);

                apiHandler.sendEmptyMessage(Api.CHECK_IDENTIFIER);
            }

        }
    };

    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable v) {
            // Example: typing "a" into an empty field enables the button and clears isEmpty, later
            // keystrokes change nothing, and deleting back to length 0 disables it again.
            if (mGivenEmailEdit.length() != 0) {
                if (isEmpty) {
                    mSubmitBtn.setEnabled(true);
                    isEmpty = false;
                }
            } else {
                if (isEmpty == false) {
                    mSubmitBtn.setEnabled(false);
                    isEmpty = true;
                }
            }
        }
    };

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive. A message that arrives after the activity is gone is ignored.
     */
    static class UiHandler extends Handler {
        WeakReference<ForgotPassword> mActivity;

        UiHandler(ForgotPassword activity) {
            mActivity = new WeakReference<ForgotPassword>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ForgotPassword activity = mActivity.get();

            if (msg != null && activity != null) {
                switch (msg.what) {
                    // Sent as Api.RESET_PWD after a non-null reset result.
                    case 0: {
                        activity.initPwdRecoverView();
                        break;
                    }
                    case 1: {
                        TextView message = (TextView) activity.findViewById(R.id.forgot_pwd_msg);
                        message.setText(activity.getResources()
                                .getString(R.string.emailNotExist));
                        message.setTextColor(activity.getResources().getColor(R.color.white));
                        ((ImageView) activity.findViewById(R.id.img_alert)).setVisibility(View.VISIBLE);
                        break;
                    }
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Non-static, so it reads the activity's fields directly, and handleMessage runs on
     * mApiThread's looper.
     */
    private class ApiHandler extends Handler {
        public ApiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Connectivity is checked before every API message, and when there is none the message
            // is not handled at all.
            if (!Utility.isInternetAvailable(mContext)) {
                Utility.showAlertDialog(
                        ForgotPassword.this,
                        getResources().getString(R.string.warning),
                        getResources()
                                .getString(R.string.noNetworkConnectivity));
            } else {
                switch (msg.what) {
                    case Api.RESET_PWD:
                        // The address is lower-cased with the English locale, so the result does
                        // not depend on the device's language.
                        ElteraJson elteraJson = mICEManager.retestPWD(mGivenEmailEdit.getText().toString()
                                .toLowerCase(Locale.ENGLISH));
                        if (elteraJson != null) {
                            uiHandler.sendEmptyMessage(Api.RESET_PWD);
                        } else {
                            // A null result is told apart by the static ICEManager.getCode(); when
                            // that is also null, no message goes to the UI.
                            if (ICEManager.getCode() != null) {
                                // For "-996" connectivity is checked again: if it is now off, the
                                // no-network alert is shown, otherwise the user sees the
                                // email-not-found message.
                                if (ICEManager.getCode().equals("-996")) {
                                    if (!Utility.isInternetAvailable(mContext)) {
                                        Utility.showAlertDialog(
                                                ForgotPassword.this,
                                                getResources()
                                                        .getString(R.string.warning),
                                                getResources()
                                                        .getString(R.string.noNetworkConnectivity));
                                    } else {
                                        uiHandler.sendEmptyMessage(1);
                                    }
                                } else {
                                    uiHandler.sendEmptyMessage(1);
                                }
                            }
                        }
                        break;
                    case Api.CHECK_IDENTIFIER:
                        ElteraJson elteraJson_forCheckIdentifier = mICEManager
                                .checkIdentifier(mGivenEmailEdit.getText().toString().toLowerCase(Locale.ENGLISH));
                        if (elteraJson_forCheckIdentifier != null) {
                            // Chains the second step onto this same background queue instead of
                            // calling it inline.
                            apiHandler.sendEmptyMessage(Api.RESET_PWD);
                        } else {
                            if (ICEManager.getCode() != null) {
                                // Code "1415" becomes the inline email-not-found message, and any
                                // other code is passed to ApiMessage.showDialog.
                                if (ICEManager.getCode().equals("1415")) {
                                    uiHandler.sendEmptyMessage(1);
                                } else {
                                    ApiMessage.showDialog(ForgotPassword.this, ICEManager.getCode(), true);
                                }

                            }
                        }
                        break;
                    default:
                        break;
                }

            }
        }
    }

}
