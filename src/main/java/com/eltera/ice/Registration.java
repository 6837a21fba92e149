/*
 * Runs the account creation screen: four text fields, per-field checks when a field loses focus,
 * and a watcher that tracks whether the two passwords match and enables the register button only
 * when every field is filled and they match. A click repeats the checks in a fixed order and stops
 * at the first failure; only when all of them pass does it post a message to a background handler
 * thread that calls the server. On success an info screen is shown and this screen closes; on
 * failure a dialog shows the server's error code. The reminder text carries two clickable spans
 * that open the terms and privacy pages in a browser.
 */
package com.eltera.ice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.util.ApiMessage;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ConstantValue;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

public class Registration extends BasicActivity {

    private final static String TAG = "Registration";
    private Context context = this;
    private Button registerBtn;
    private EditText nameEdit;
    private EditText emailEdit;
    private EditText pwdEdit;
    private EditText pwdConfirmEdit;
    private ImageView confirmPwdImg;
    
    /**
     * Mirrors whether the register button is currently disabled, so the watcher calls setEnabled
     * only when the state changes; it starts true to match the button being disabled at setup.
     */
    private boolean isEmpty = true;
    boolean isEmailConfirmed = false;
    /**
     * Kept current by the text watcher on every edit to any of the four fields, and read both by
     * the register click and by the confirm field's focus check.
     */
    boolean isPwdConfirmed = false;
    
	/**
	 * Bound to the looper of apiThread, so the registration call runs off the main thread.
	 */
	private ApiHandler apiHandler;
	private HandlerThread apiThread;

	private  ICEManager iceManager = new ICEManager(this);
	
    /**
     * Message code read from msg.what in ApiHandler.handleMessage.
     */
    private class Api {
        public static final int REGISTER_ACCOUNT = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 		
        setContentView(R.layout.activity_registration);
        initRegisterView();

        // The thread is started before getLooper, which has no looper to return until the thread
        // runs.
        apiThread = new HandlerThread("apiThread");
        apiThread.start();
        apiHandler = new ApiHandler(apiThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper discards a registration message that is still queued when the screen
        // is destroyed.
        apiThread.quit();
    }

    private void initRegisterView() {
        // title
        TextView title = (TextView) findViewById(R.id.txt_title);
        title.setText(getResources().getString(R.string.createAccount));
        ImageView titleLeftImg = (ImageView) findViewById(R.id.btn_title_left);
        titleLeftImg.setVisibility(View.VISIBLE);
        titleLeftImg.setOnClickListener(titleLeftImgListener);
        // Register
        registerBtn = (Button) findViewById(R.id.btn_register);
        registerBtn.setOnClickListener(registerBtnListener);
        // Stays disabled until textWatcher sees all four fields filled and the passwords matching.
        registerBtn.setEnabled(false);
        // name
        nameEdit = (EditText) findViewById(R.id.edit_name);
        nameEdit.addTextChangedListener(textWatcher);
        // Each field gets the shared watcher for content changes plus its own focus listener,
        // which warns when the user leaves the field with an invalid value.
        nameEdit.setOnFocusChangeListener(nameEditListener);
        //email
        emailEdit = (EditText) findViewById(R.id.edit_mail);
        emailEdit.addTextChangedListener(textWatcher);
        emailEdit.setOnFocusChangeListener(emailEditListener);
        // pwd
        pwdEdit = (EditText) findViewById(R.id.edit_pwd);
        pwdEdit.addTextChangedListener(textWatcher);
        pwdEdit.setOnFocusChangeListener(pwdEditListener);
        // confirm pwd
        pwdConfirmEdit = (EditText) findViewById(R.id.edit_confirm_pwd);
        pwdConfirmEdit.addTextChangedListener(textWatcher);
        pwdConfirmEdit.setOnFocusChangeListener(pwdConfirmEditListener);
        //confirm pwd icon
        confirmPwdImg = (ImageView) findViewById(R.id.img_confirm_pwd);
        
        // The reminder string carries two token pairs: the "##" pair gets a span opening the terms
        // page and the "$$" pair a span opening the privacy page, both drawn underlined in the
        // link color.
        TextView remind = (TextView) findViewById(R.id.register_remind_msg);
        remind.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence txt = getString(R.string.registerRemindMsg);
        txt = Utility.setSpanBetweenTokens(txt, "##",
                new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.register_remind_msg_link));
                        ds.setUnderlineText(true);
                    }

                    @Override
                    public void onClick(View widget) {
                        Log.d(TAG, "terms of service click");
                        startWebBrowser("http://www.vendor-site.example/terms-of-service/");
                    }
                });
        txt = Utility.setSpanBetweenTokens(txt, "$$",
                new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.register_remind_msg_link));
                        ds.setUnderlineText(true);
                    }

                    @Override
                    public void onClick(View widget) {
                        Log.d(TAG, "privacy policy click");
                        startWebBrowser("http://www.vendor-site.example/privacy-policy/");
                    } 
                });


        remind.setText(txt);
    }
    
    private void startWebBrowser(String link) {
    	// An ACTION_VIEW intent for the URL, so the page opens in whatever app handles web links
    	// on the device.
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    	startActivity(browserIntent);
    }
    
    private void startWebBrowser(String link, CharSequence title) {
    	Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.setClass(context, WebActivity.class);
		bundle.putString("web_url", link);
		bundle.putCharSequence("web_title", title);
		intent.putExtras(bundle);
		startActivity(intent);
    }
    
    private int runRegisterProcess() {
		return ConstantValue.ResultCode.SUCCESS.ordinal();
    }
    
    /**
     * Returns true only for two equal, non-empty strings; for example "" and "" give false, so two
     * empty password fields never count as matching.
     */
    private boolean isATheSameWithB(String a, String b) {
    	if(a.length() > 0 && a.length() == b.length() && a.equals(b)) {
			return true;
    	}
		return false;
    }

    private View.OnFocusChangeListener nameEditListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View arg0, boolean arg1) {
            // The second argument is the new focus state, so the checks run only when the field
            // loses focus: first the name format, and only if that passes, a length of 3 to 20
            // characters.
            if (!arg1) {
                if (!Utility.isUserNameValid(nameEdit.getText().toString())) {
                    Utility.showAlertDialog(Registration.this, getResources()
                            .getString(R.string.warning), getResources()
                            .getString(R.string.notValidUsername));            
                } else if (nameEdit.length() < 3 || nameEdit.length() > 20) {
                    Utility.showAlertDialog(Registration.this, getResources()
                            .getString(R.string.warning), getResources()
                            .getString(R.string.notValidUsernameLength));
                }
            }
        }
    };

    private View.OnFocusChangeListener emailEditListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View arg0, boolean arg1) {
            if (!arg1) {
                // Runs when the field loses focus; only the format is checked here.
                if (!Utility.isEmailValid(emailEdit.getText().toString())) {
                    Utility.showAlertDialog(Registration.this, getResources()
                            .getString(R.string.warning), getResources()
                            .getString(R.string.notValidEmail));            
                } 
            }
        }
    };
    
    private View.OnFocusChangeListener pwdEditListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View arg0, boolean arg1) {
            if (!arg1) {
                // On losing focus only the 8 to 15 length range is checked; the password format is
                // checked later, by the register click.
                if (pwdEdit.length() < 8 || pwdEdit.length() > 15) {
                    Utility.showAlertDialog(Registration.this, getResources()
                            .getString(R.string.warning), getResources()
                            .getString(R.string.notValidPwLength));            
                }
            }

        }
    };

    private View.OnFocusChangeListener pwdConfirmEditListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View arg0, boolean arg1) {
            if (!arg1) {
                // Relies on isPwdConfirmed as the watcher last set it rather than comparing the
                // fields again here.
                if(!isPwdConfirmed) {
                    Utility.showAlertDialog(Registration.this, getResources().getString(R.string.warning), getResources().getString(R.string.confirmPwNotMatch));
                }
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
            // Confirm pwd
        	if(pwdEdit.isFocused() || pwdConfirmEdit.isFocused()) {
        		// A match shows the check icon and hides the soft keyboard at once, for example as
        		// soon as the last matching character of the confirmation is typed.
        		if(isATheSameWithB(pwdEdit.getText().toString(), pwdConfirmEdit.getText().toString())) {
        			confirmPwdImg.setVisibility(View.VISIBLE);
        			isPwdConfirmed = true;
        			// Hide Keyboard
        			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(pwdConfirmEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 	
        		}
        		else {
        			confirmPwdImg.setVisibility(View.INVISIBLE);
        			isPwdConfirmed = false;
        		}
        	}
            // The button is enabled only when all four fields have text and the passwords match;
            // for example, filled fields with "abc12345" and "abc1234" keep it disabled.
            if(nameEdit.length() != 0 && emailEdit.length() != 0 && pwdEdit.length() != 0 && pwdConfirmEdit.length() != 0 && isPwdConfirmed) {
                if(isEmpty) {
                    registerBtn.setEnabled(true);
                    isEmpty = false;
                }                
            }
            else {
                if(!isEmpty) {
                    registerBtn.setEnabled(false);
                    isEmpty = true;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        	// confirm pwd icon
        	if(isATheSameWithB(pwdEdit.getText().toString(), pwdConfirmEdit.getText().toString())) {
    			confirmPwdImg.setVisibility(View.VISIBLE);
    			isPwdConfirmed = true;  
    			// The keyboard is hidden only when a password field has focus, so edits in the
    			// name or email field after a match leave it open.
    			if(pwdEdit.isFocused() || pwdConfirmEdit.isFocused()) {
	    			// Hide Keyboard
	    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    			imm.hideSoftInputFromWindow(pwdConfirmEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    			}
        	}
        	else {
    			confirmPwdImg.setVisibility(View.INVISIBLE);
    			isPwdConfirmed = false;
        	}
        }
    };

    private View.OnClickListener titleLeftImgListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener registerBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Checks run in this fixed order: name format, name length 3 to 20, email format,
            // password format, password length 8 to 15, and passwords matching; the first failure
            // shows a warning and, except for the match check, moves focus to that field.
            if (!Utility.isUserNameValid(nameEdit.getText().toString())) {
                Utility.showAlertDialog(Registration.this, getResources()
                        .getString(R.string.warning), getResources()
                        .getString(R.string.notValidUsername));
                nameEdit.requestFocus();
            } else {
                if (nameEdit.length() < 3 || nameEdit.length() > 20) {
                    Utility.showAlertDialog(Registration.this, getResources()
                            .getString(R.string.warning), getResources()
                            .getString(R.string.notValidUsernameLength));
                    nameEdit.requestFocus();
                } else {
                    if (!Utility.isEmailValid(emailEdit.getText().toString())) {
                        Utility.showAlertDialog(Registration.this, getResources()
                                .getString(R.string.warning), getResources()
                                .getString(R.string.notValidEmail));
                        emailEdit.requestFocus();
                    } else {
                        if (!Utility.isPasswordValid(pwdEdit
                                        .getText().toString())) {
                        	Utility.showAlertDialog(context, getResources().getString(R.string.warning), getResources().getString(R.string.notValidPw));
                            pwdEdit.requestFocus();
                        } else {
                            if (pwdEdit.length() < 8 || pwdEdit.length() > 15) {
                                Utility.showAlertDialog(Registration.this, getResources().getString(R.string.warning), getResources().getString(R.string.notValidPwLength));
                                pwdEdit.requestFocus();
                            } else {                 
                                if (!isPwdConfirmed) {
                                    Utility.showAlertDialog(Registration.this, getResources().getString(R.string.warning), getResources().getString(R.string.confirmPwNotMatch));
                                } else {
                                		// Reached only when every check passed; the server call
                                		// itself happens on apiThread.
                                		apiHandler.sendEmptyMessage(Api.REGISTER_ACCOUNT);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    private class ApiHandler extends Handler {           
        public ApiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {  
        	// Without connectivity only a warning is shown, and the registration message is
        	// dropped rather than retried.
        	if (!Utility.isInternetAvailable(context)) {

				Utility.showAlertDialog(
						Registration.this,
						getResources().getString(R.string.warning),
						getResources().getString(
								R.string.noNetworkConnectivity));
			} else {
				
                switch (msg.what) {                        
                    case Api.REGISTER_ACCOUNT:

                    	// The arguments go in the order password, email, then name, all read from
                    	// the fields when the message is handled.
                    	ElteraJson elteraJson = iceManager.registerAccount(pwdEdit.getText().toString(), emailEdit.getText().toString(), nameEdit.getText().toString());                    	
                    	Log.d("Marlow", "elteraJson:"+elteraJson);
                		// A non-null result counts as success: the info screen is shown and this
                		// screen closes.
                		if(elteraJson != null) {
        	            	Utility.showInfoScreen(context, ConstantValue.InfoMessage.REGISTRATION_SUCCESS);
        	                finish();
                		}
                		else {
                			// On failure a dialog is shown only when ICEManager holds an error
                			// code; the false flag differs from the true passed on the sign-in
                			// screen.
                			if(ICEManager.getCode() != null) {
        						ApiMessage.showDialog(context, ICEManager.getCode(), false);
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
