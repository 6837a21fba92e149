/*
 * Wraps one fixed dialog layout with a transparent window, and lets callers fill its title, icon,
 * body view and two buttons by looking up views in that layout. A button click first runs the
 * caller's listener and then dismisses the dialog. The positive button skips the dismiss when
 * auto-dismiss has been turned off. Static helpers build divider-less list views sized to fit the
 * body slot.
 */
package com.eltera.ice.settings.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.ice.R;

public class SettingsDialog extends Dialog
{
	private View.OnClickListener mPositiveButtonListener;
	private View.OnClickListener mNegativeButtonListener;
	/**
	 * auto dismiss dialog when positive button was pressed, default is true.
	 */
	private boolean mIsAutoDismissOnClickPositiveButton = true;
	/**
	 * Stays null until setCheckButtonEnable runs, so getCheckButtonLayout returns null before that
	 * call.
	 */
	private LinearLayout checkButtonLayout;

	public SettingsDialog(Context context)
	{
		super(context, R.style.settingDialogStyle);
		// The int overload used here is not overridden, so it installs the whole dialog layout;
		// the View overload below only swaps what sits in the body slot.
		setContentView(R.layout.settings_dialog_util_layout);
		// Clears the default window background so only the layout's own drawing is visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setCheckButtonEnable(){
		checkButtonLayout = (LinearLayout) findViewById(R.id.dialog_check_button);
		checkButtonLayout.setVisibility(View.VISIBLE);
	}

	public LinearLayout getCheckButtonLayout(){
		return checkButtonLayout;
	}


	public void setTitleIcon(int resId)
	{
		ImageView img = (ImageView) findViewById(R.id.dialog_title_icon);
		img.setImageResource(resId);
	}

	@Override
	public void setTitle(int resId)
	{
		TextView text = (TextView) findViewById(R.id.dialog_title_text);
		text.setText(resId);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		TextView text = (TextView) findViewById(R.id.dialog_title_text);
		text.setText(title);
	}

	@Override
	public void setContentView(View contentView)
	{
		RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.content_view);
		// Earlier body views are removed first, so repeated calls replace the body instead of
		// stacking views.
		contentLayout.removeAllViews();
		contentLayout.addView(contentView);
	}

	public void setPositiveButton(int textId)
	{
		setPositiveButton(textId, null);
	}

	public void setPositiveButton(int textId, View.OnClickListener listener)
	{
		// Kept in a field that the click handler reads at click time, so the handler always runs
		// the listener from the latest call.
		mPositiveButtonListener = listener;
		Button btn = (Button) findViewById(R.id.dialog_btn_positive);
		btn.setText(textId);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mPositiveButtonListener != null)
					mPositiveButtonListener.onClick(v);
				// The flag is read per click, so setAutoDismissOnClickPositiveButton can change
				// the behaviour after the button is set up; dismissal always follows the caller's
				// listener.
				if(mIsAutoDismissOnClickPositiveButton)
					dismiss();
			}
		});
	}

	public void setNegativeButton(int textId)
	{
		setNegativeButton(textId, null);
	}

	public void setNegativeButton(int textId, View.OnClickListener listener)
	{
		mNegativeButtonListener = listener;
		Button btn = (Button) findViewById(R.id.dialog_btn_negative);
		btn.setText(textId);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mNegativeButtonListener != null)
					mNegativeButtonListener.onClick(v);
				// The negative button dismisses on every click; the auto-dismiss flag applies only
				// to the positive button.
				SettingsDialog.this.dismiss();
			}
		});
		// Only this method sets the negative button's visibility; the positive button's visibility
		// is left as the layout defines it.
		btn.setVisibility(View.VISIBLE);
	}

	/**
	 * enable/disable auto dismiss dialog when positive button was pressed
	 *
	 * @param isEnable:
	 *            true for enable auto dismiss when positive button pressed
	 */
	public void setAutoDismissOnClickPositiveButton(boolean isEnable)
	{
		mIsAutoDismissOnClickPositiveButton = isEnable;
	}

	/**
	 * generate list view for dialog
	 */
	public static ListView generateListViewOfDialog(Context context, ListAdapter adapter)
	{
		ListView lv = new ListView(context);
		lv.setAdapter(adapter);
		// getCount comes from the adapter, e.g. 8 items give the fixed dimension height, while 7
		// items keep wrap-content height.
		lv.setDivider(null);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// when list has 8 or more items, use a fixed height
		if(lv.getCount() >= 8)
		{
			params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			params.height = (int) context.getResources().getDimension(R.dimen.settings_dialog_list_height);
		}
		lv.setLayoutParams(params);
		return lv;
	}

	/**
	 * Builds the same divider-less list, but with the parameters set here its height always wraps
	 * its content, whatever the item count.
	 */
	public static ListView generateListViewOfInfoDialog(Context context, ListAdapter adapter)
	{
		ListView lv = new ListView(context);
		lv.setAdapter(adapter);
		lv.setDivider(null);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(lv.getCount() > 3){
			params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}

		lv.setLayoutParams(params);
		return lv;
	}
}
