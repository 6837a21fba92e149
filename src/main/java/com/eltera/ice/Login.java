/*
 * Runs the sign-in screen: two text fields gate a sign-in button, and a click hands the work to a
 * background handler thread. That handler first looks up the entered identifier, reads back the
 * account's username and email-verified flag, and then either posts a second message that performs
 * the real login or, for an unverified email, only checks the password and offers to resend
 * verification. A successful login stores the password, token and login name, starts the main list
 * screen and closes this one. The identifier and password are read from the fields at the moment
 * each message is handled, so both steps see whatever is typed then.
 */
package com.eltera.ice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.ice.p2p.util.P2PManager;
import com.eltera.ice.util.ApiMessage;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.PahoMQTTService;
import com.eltera.ice.util.Utility;

import org.json.JSONObject;

public class Login extends BasicActivity {       
	
	private final static String TAG = "Login";
	private Context mContext = this;
	private EditText mId;
	private EditText mPwd;
	private RelativeLayout mSigninBtn;
	private TextView mSignInTxt;
    private RelativeLayout mForgotPwdBtn;
    /**
     * Set from the identifier on every sign-in click, before the check message is posted; true
     * means the user typed something containing "@", which sends an unverified account down the
     * resend path instead of logging in.
     */
    private boolean isIdEmail = false;
    /**
     * Filled from the identifier check reply; if a reply lacks the value block or the flag, the
     * value from an earlier check in this screen is kept.
     */
    private boolean email_vd = false;
	/**
	 * Bound to the looper of apiThread, so every server call made from handleMessage runs off the
	 * main thread, one message at a time in posting order.
	 */
	private ApiHandler apiHandler;
	private HandlerThread apiThread;
	
	/**
	 * Mirrors whether the sign-in button is currently disabled, so the watcher calls setEnabled
	 * only when the state actually flips.
	 */
	private boolean isEmpty = true;
	
	private  ICEManager mICEManager = new ICEManager(this);
	
	/**
	 * Message codes read from msg.what in ApiHandler.handleMessage.
	 */
	private class Api {
		public static final int RRGISTER = 0;
		public static final int LOGIN = 1;
		public static final int CHECK_IDENTIFIER = 2;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		showView();
		
		// The thread must be started before getLooper is called, because a HandlerThread has no
		// looper until it runs.
		apiThread = new HandlerThread("apiThread");
		apiThread.start();
		apiHandler = new ApiHandler(apiThread.getLooper());
		
		// Called on every creation of this screen, before any sign-in is attempted.
		P2PManager.P2PLogout();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quitting the looper drops any messages still queued, so a check or login posted just
		// before leaving is not run.
		apiThread.quit();
	}
	
	private void showView() {
		// Title
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getResources().getString(R.string.signIn));
		
		ImageView titleLeftImg = (ImageView) findViewById(R.id.btn_title_left);
		titleLeftImg.setVisibility(View.VISIBLE);
		titleLeftImg.setOnClickListener(titleLeftImgListener);
		
		mId = (EditText)findViewById(R.id.id_text);
		mId.addTextChangedListener(mTextWatcher);
		
		mPwd = (EditText)findViewById(R.id.pwd_text);
		mPwd.addTextChangedListener(mTextWatcher);
		
		mSigninBtn = (RelativeLayout)findViewById(R.id.iconbtn_signin);
		mSigninBtn.setOnClickListener(mSignInBtnListener);
		
		mSignInTxt = (TextView)findViewById(R.id.txt_sign_in);
		
		// Starts disabled; mTextWatcher enables it once both fields hold text, and isEmpty starts
		// true to match this state.
		mSigninBtn.setEnabled(false);
		mSignInTxt.setEnabled(false);
		
		mForgotPwdBtn = (RelativeLayout)findViewById(R.id.iconbtn_forgot);
		mForgotPwdBtn.setOnClickListener(mForgotPwdBtnListener);			
		
		// Prefills the identifier from the saved login name, or failing that from the first system
		// account of this app's auth type; the password is always left empty, so the button stays
		// disabled until one is typed.
		String userName = Utility.getLoginName(this);
		if(userName != null) {										
			mId.setText(userName);
			mPwd.setText("");
		}
		else {
				// No saved login name: fall back to the first account of our type
				Log.d(TAG, "AccountManager");
				AccountManager am = AccountManager.get(this);
				Account[] accounts = am.getAccountsByType(getString(R.string.auth_type));
				if(accounts != null && accounts.length >= 1) {
					Log.d(TAG, "AccountManager name:" + accounts[0].name);
					mId.setText(accounts[0].name);
					mPwd.setText("");
				}

		}
	
    	TextView remind = (TextView) findViewById(R.id.create_account_remind_msg);
    	// Link to registration
    	remind.setMovementMethod(LinkMovementMethod.getInstance());
    	// The text between the two "%%" markers in the reminder string becomes a link to the
    	// registration screen.
    	CharSequence txt = getString(R.string.createAccountRemindMsg);
    	txt = setSpanBetweenTokens(txt, "%%",
    			new ClickableSpan() {
    				@Override
    				public void updateDrawState(TextPaint ds) {
    					ds.setColor(getResources().getColor(R.color.register_remind_msg_link));
    					ds.setUnderlineText(true);
    				}

    				@Override
    				public void onClick(View widget) {
    					// This screen is finished before registration is started, so going back
    					// from registration does not return here.
    					finish();
    					Intent intent = new Intent();
    					intent.setClass(Login.this, Registration.class);
    					startActivity(intent);
    				}
    			});
		
		
		remind.setText(txt);
	}
	
	private CharSequence setSpanBetweenTokens(CharSequence text,
			String token, CharacterStyle... cs) {
		int tokenLen = token.length();
		// Finds the text between the first two copies of the token, for example "Tap %%here%% now"
		// with "%%": the first match is at 4, so start is 6, and the next match from 6 is at 10,
		// giving the span 6..10 over "here".
		int start = text.toString().indexOf(token) + tokenLen;
		int end = text.toString().indexOf(token, start);

		if (start > -1 && end > -1) {
			// The text in between the tokens can have styling.
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);

			// The same span range gets each style passed in, with no flags.
			for (CharacterStyle c : cs)
				ssb.setSpan(c, start, end, 0);

			// Delete the tokens before and after the span.
			ssb.delete(end, end + tokenLen);
			// The closing token is deleted first so start still points just past the opening
			// token; the spans move with each deletion, so the example ends as "Tap here now" with
			// "here" styled at 4..8.
			ssb.delete(start - tokenLen, start);

			text = ssb;
		}
		// Returns the builder when both tokens were found, otherwise the input unchanged.
		return text;
    }
	
	private void apiTestSample() {
		Log.d("Marlow", "apiTestSample()");
	}
	
	TextWatcher mTextWatcher = new TextWatcher() {									
			@Override
			public void afterTextChanged(Editable arg0) {
				// Shared by both fields: the button and its label are enabled only while both the
				// identifier and the password are non-empty.
				if(mId.length() != 0 && mPwd.length() != 0) {
					if(isEmpty) {
						isEmpty = false;
						mSigninBtn.setEnabled(true);
						mSignInTxt.setEnabled(true);
					}
				}
				else {
					if(!isEmpty) {
						isEmpty = true;
						mSigninBtn.setEnabled(false);
						mSignInTxt.setEnabled(false);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
								
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
								
			}
		};
	
	private View.OnClickListener titleLeftImgListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			finish();
		}
	};
	
	private View.OnClickListener mSignInBtnListener = new View.OnClickListener() {				
		@Override
		public void onClick(View v) {	
			// Sign-in always starts with the identifier check; the LOGIN message is posted later
			// by the handler itself.
			isIdEmail = mId.getText().toString().contains("@");		
			apiHandler.sendEmptyMessage(Api.CHECK_IDENTIFIER);				
		}
	};	
	
	private View.OnClickListener mForgotPwdBtnListener = new View.OnClickListener() {				
		@Override
		public void onClick(View v) {				
			Intent intent = new Intent();
			intent.setClass(Login.this, ForgotPassword.class);
			startActivity(intent);		 
		}
	};
	
	private class ApiHandler extends Handler {           
        public ApiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {  
        	// Without connectivity only a warning is shown and the message is dropped, whatever
        	// its code.
        	if (!Utility.isInternetAvailable(Login.this)) {

				Utility.showAlertDialog(
						Login.this,
						getResources().getString(R.string.warning),
						getResources().getString(
								R.string.noNetworkConnectivity));
			
			} 
        	else {	        	
                switch (msg.what) {                        
                    case Api.LOGIN:
                    	
                		// The true argument is used for the real login here, while the
                		// unverified-email path passes false for a password-only check.
                		ElteraJson elteraJson = mICEManager.digestLogin(mId.getText().toString(), mPwd.getText().toString(), true);
                		Log.d("Marlow", "elteraJson:"+elteraJson);
                	
                		if(elteraJson != null) {
        	            	// The stored client token is read before the new token is saved below,
        	            	// so the MQTT service is started here only when a token from an
        	            	// earlier session already exists.
        	            	if(Utility.getClientToken(mContext) != null) {        	            		
        	            		PahoMQTTService.serviceStart(mContext);
        	            	}
        	            	
        	                Intent intent = new Intent();
        	                intent.setClass(Login.this, MainList.class);						
        	                startActivity(intent);
        	                // The password, new token and login name are saved after MainList is
        	                // started; a failure while saving is only logged and does not stop
        	                // this screen from finishing.
        	                try {
        	                	Utility.setUserPwd(Login.this, mPwd.getText().toString());           	
        	                	Utility.setClientToken(mContext, mICEManager.getToken());
        	                	
        	                	Utility.setLoginName(Login.this, mId.getText().toString());
        	                	Log.d(TAG, "-----> token saved");
        	                }
        	                catch(Exception e) {
        	                	e.printStackTrace();
        	                }
        	                finish();
                		}
                		else {                			
                			// On failure a dialog is shown only when ICEManager has an error code;
                			// otherwise nothing visible happens.
                			if(ICEManager.getCode() != null) {
                				ApiMessage.showDialog(Login.this, ICEManager.getCode(), true);  
                			}                			
                		}
                		
                    	break;
                    	
                    case Api.CHECK_IDENTIFIER:
                    	
                		// Looks up the identifier alone; a null result means the lookup failed,
                		// and that case is handled at the bottom of this branch.
                		ElteraJson elteraJson_forCheckIdentifier = mICEManager.checkIdentifier(mId.getText().toString());                		
                		if(elteraJson_forCheckIdentifier != null) {
                			String userName = null;
                			// Expects a reply shaped like {"value": {"username": ..., "email_vd":
                			// ...}}; if either key is missing the exception is logged and userName
                			// stays null.
                			if(elteraJson_forCheckIdentifier.getJsonObj() instanceof JSONObject) {
                        		JSONObject obj = (JSONObject)elteraJson_forCheckIdentifier.getJsonObj();
                        		if(obj.has("value")) {
                        			try {
                        				userName =obj.getJSONObject("value").getString("username");
                        				email_vd = obj.getJSONObject("value").getBoolean("email_vd");
                        				Log.d(TAG, "email_vd:"+email_vd);
                        				Utility.setEmailVerified(mContext, email_vd);
                        			}
                        			catch(Exception e) {
                        				e.printStackTrace();
                        			}
                        		}
                        	}
                			
                			// Any identifier without "@" goes straight to login, and so does an
                			// email whose account is verified; an unverified email never logs in
                			// from here.
                			if(isIdEmail) {
                				
                				if(email_vd) {
                					// Posts to this same handler, so the login runs as the next
                					// message on this thread once the current one returns.
                					apiHandler.sendEmptyMessage(Api.LOGIN);
                				}
                				else {
                					// Unverified email: check the password before offering to resend verification
                					if(userName != null) {
                						// The password is checked against the username returned by
                						// the lookup, not against the typed email; if no username
                						// came back, nothing at all happens.
                						ElteraJson elteraJson_forPwCheck = mICEManager.digestLogin(userName, mPwd.getText().toString(), false);
                						if(elteraJson_forPwCheck != null) {
                							Log.d(TAG, "email:"+mId.getText().toString());
                							// The resend dialog appears only after the password
                							// was accepted, and it receives the typed email
                							// address.
                							Utility.showResendDialog(Login.this, mId.getText().toString());
                						}
                						else {
        	                    			if(ICEManager.getCode() != null) {
        	                    				ApiMessage.showDialog(Login.this, ICEManager.getCode(), true);
        	                    			}                			
        	                    		}
                					}
                				}

                			}
                			else {
                				// Identifiers without "@" skip the verification check and log in
                				// directly.
                				apiHandler.sendEmptyMessage(Api.LOGIN);	
                			}
                		}
                		else {             			
                			if(ICEManager.getCode() != null) {
                				ApiMessage.showDialog(Login.this, ICEManager.getCode(), true);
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
