/*
 * Shows the web page named by the "web_url" extra in a WebView under the title from the
 * "web_title" extra, with zoom and JavaScript enabled. onCreate reads the extras first because
 * setTitle and startBrowser use them, and it finds the views before configuring them. The back
 * icon closes the screen.
 */
package com.eltera.ice;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class WebActivity extends BasicActivity implements View.OnClickListener {

	private static final String TAG = "WebActivity";
	private TextView title;
	private ImageView backBtn;
	private WebView browser;
	private String url_str;
	private CharSequence title_char;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		getBundle();
		findViews();
		setTitle();
		startBrowser();
	}

	private void getBundle() {
		// Assumes the launching intent carries extras.
		url_str = getIntent().getExtras().getString("web_url");
		title_char = getIntent().getExtras().getCharSequence("web_title");
	}

	private void findViews() {
		title = (TextView) findViewById(R.id.web_txt_title);
		backBtn = (ImageView) findViewById(R.id.web_btn_title_left);
		browser = (WebView) findViewById(R.id.web_view_layout);
	}

	private void setTitle() {
		title.setText(title_char);
		backBtn.setOnClickListener(this);
		backBtn.setImageResource(R.drawable.btn_back_selector);
	}

	private void startBrowser() {
		final WebSettings websettings = browser.getSettings();
		websettings.setSupportZoom(true);
		websettings.setBuiltInZoomControls(true);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		websettings.setDisplayZoomControls(false);
		websettings.setJavaScriptEnabled(true);
		browser.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "Processing webview url click...");
				// Loading the URL here and returning true keeps every followed link inside this
				// WebView instead of passing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "Finished loading URL: " + url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Load errors are only logged; the view keeps whatever it was showing.
				Log.e(TAG, "Error: " + description);
			}
		});
		browser.loadUrl(url_str);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.web_btn_title_left:
			finish();
			break;

		}

	}

}
