/*
 * Shows a YouTube message screen in one of three forms chosen by the "youtube_view" extra: a login
 * prompt, a finished notice, or an error. getBundle sets the text and an optional button from
 * string resources when the activity is created. The same view type then decides where the button,
 * the title back image and the back key lead: authorization, settings, YoutubeMain, or simply
 * closing. Without extras the activity finishes at once.
 */
package com.eltera.ice.youtube;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;

public class YoutubeMessage extends BasicActivity implements View.OnClickListener {

    private static final String TAG = "YoutubeMessage";
    private TextView titleView;
    private ImageView backImg;
    private TextView youtubeMessage;
    private Button youtubeButton;
    /**
     * Read from the "youtube_view" extra. Handled values are youtube_login, youtube_finish and
     * youtube_error; any other value leaves the layout's default text.
     */
    private String viewType;
    /**
     * Consulted only for the login view.
     */
    private String cameraStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_youtube_message);
        findViews();
        // Must follow findViews, because setBottomLayout writes to the views found there.
        getBundle();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
    }

    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    private void findViews() {
        titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(getResources().getString(R.string.youtube_title));
        backImg = (ImageView) findViewById(R.id.btn_title_left);
        backImg.setOnClickListener(this);
        backImg.setImageResource(R.drawable.btn_back_selector);
        backImg.setVisibility(View.VISIBLE);
        youtubeMessage = (TextView) findViewById(R.id.youtube_message);
        youtubeButton = (Button) findViewById(R.id.youtube_button);
        youtubeButton.setOnClickListener(this);
    }

    private void getBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            viewType = bundle.getString("youtube_view");
            cameraStatus = bundle.getString("status");
            if (viewType.equals("youtube_login")) {
                // A "disconn" camera status shows the error text with no button instead of the
                // login prompt. The constant is compared first, so a missing status falls through
                // to the login prompt.
                if ("disconn".equals(cameraStatus)) {
                    setBottomLayout(
                            getResources().getString(R.string.youtube_error_message),
                            "",
                            View.INVISIBLE);
                } else {
                    setBottomLayout(
                            getResources().getString(R.string.youtube_login_message),
                            getResources().getString(R.string.youtube_login_button),
                            View.VISIBLE);
                }
            } else if (viewType.equals("youtube_finish")) {
                setBottomLayout(
                        getResources().getString(R.string.youtube_finish_message),
                        getResources().getString(R.string.youtube_finish_button),
                        View.VISIBLE);
            } else if (viewType.equals("youtube_error")) {
                setBottomLayout(
                        getResources().getString(R.string.youtube_error_message),
                        "",
                        View.INVISIBLE);
            }
        } else {
            // No extras means nothing can be shown, so the screen closes.
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.youtube_button:
                // Login leads to YoutubeAuthorization and finish leads to YoutubeSettings. The
                // error view hides its button, so it has no branch here.
                if (viewType.equals("youtube_login")) {
                    Intent intent = new Intent();
                    intent.setClass(this, YoutubeAuthorization.class);
                    startActivity(intent);
                    finish();
                } else if (viewType.equals("youtube_finish")) {
                    Intent intent = new Intent();
                    intent.setClass(this, YoutubeSettings.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.btn_title_left:
                // The login and error views just close and return to the caller. The finish view
                // opens YoutubeMain so the new state is loaded.
                if (viewType.equals("youtube_login") || viewType.equals("youtube_error")) {
                    finish();
                } else if (viewType.equals("youtube_finish")) {
                    Intent intent = new Intent();
                    intent.setClass(this, YoutubeMain.class);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Follows the same routing as the title back image.
            if (viewType.equals("youtube_login") || viewType.equals("youtube_error")) {
                finish();
            } else if (viewType.equals("youtube_finish")) {
                Intent intent = new Intent();
                intent.setClass(this, YoutubeMain.class);
                startActivity(intent);
                finish();
            }

            // Back is always consumed.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * INVISIBLE hides the button while keeping its space in the layout; an empty label goes with
     * it in the error cases.
     */
    private void setBottomLayout(String message, String button, int visibility) {
        youtubeMessage.setText(message);
        youtubeButton.setText(button);
        youtubeButton.setVisibility(visibility);
    }
}
