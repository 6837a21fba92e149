/*
 * Shows a non-cancellable modal dialog with an animated loading image and an optional caption,
 * built from one layout and style. show starts the image's animation before displaying the dialog,
 * and dismiss stops it before closing, so the animation runs only while the dialog is visible.
 */
package com.eltera.ice.did.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.R;

public class ProgressDialog extends Dialog{

	private ImageView loadingImage = null;
	private TextView loadingText = null;
	private AnimationDrawable mLoadingAnimation;

	public ProgressDialog(Context context) {
		super(context, R.style.ProgressDialog);
		setContentView(R.layout.progress_dialog_layout);
		setCancelable(false);
		loadingImage = (ImageView) findViewById(R.id.loading);
		loadingText = (TextView) findViewById(R.id.loading_text);
		// The loading image's background must be an AnimationDrawable from the layout. A missing
		// background gives null here, which show and dismiss check for.
		mLoadingAnimation = (AnimationDrawable) loadingImage.getBackground();
	}

	public ProgressDialog(Context context, String progressText) {
		super(context, R.style.ProgressDialog);
		setContentView(R.layout.progress_dialog_layout);
		setCancelable(false);
		loadingImage = (ImageView) findViewById(R.id.loading);
		loadingText = (TextView) findViewById(R.id.loading_text);
		loadingText.setText(progressText);
		// Only this constructor makes the caption visible; the other constructor leaves it as the
		// layout sets it.
		loadingText.setVisibility(View.VISIBLE);
		mLoadingAnimation = (AnimationDrawable) loadingImage.getBackground();
	}
	
	@Override
	public void show() {
		if (mLoadingAnimation != null) {
			mLoadingAnimation.start();
		}
		super.show();
	}
	
	@Override
	public void dismiss() {
		if (mLoadingAnimation != null) {
			mLoadingAnimation.stop();
		}
		super.dismiss();
	}
}
