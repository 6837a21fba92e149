/*
 * Shows one modal alert dialog at a time and routes its button and key presses to playback
 * actions. showAlertDialog builds the dialog from a mode string. An empty mode gives a
 * single-button connection-timeout retry prompt, while the upload, retry and change-view modes
 * give yes/cancel prompts whose handlers call startIntent or changeView, or reset DataProcess
 * flags. The dialog, its inflated view and its image views live in static fields shared by every
 * caller, and dismissAlertDialog releases them. When used as an activity, it forces a fullscreen
 * black landscape window and shows the timeout prompt each time it starts.
 */
package com.eltera.ice.playback360.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.EventList;
import com.eltera.ice.R;
import com.eltera.ice.playback360.ConstantsFor360;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.FileProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.util.ICEManager;

public class ShowDialog extends BasicActivity {
	private static final String TAG = "360Player-ShowDialog";
	
	/**
	 * Mode strings compared with equals in showAlertDialog and startIntent; the empty string
	 * stands for the plain timeout prompt.
	 */
	public static final String IS_SHOW_UPLOAD_DIALOG = "IS_SHOW_UPLOAD_DIALOG";		
	public static final String IS_SHOW_RETRUE_DIALOG = "IS_SHOW_RETRUE_DIALOG";
	public static final String IS_SHOW_CHANGE_VIEW_DIALOG = "IS_SHOW_CHANGE_VIEW_DIALOG";
	public static final String IS_SHOW_FW_WARNING_DIALOG = "IS_SHOW_FW_WARNING_DIALOG";
	/**
	 * Passed as isSingleButtonDialog to select the yes-only dialog.
	 */
	public static final boolean IS_SINGLE_BUTTON_DIALOG = true;

	/**
	 * Static state shared by all callers and contexts, so only one dialog exists at a time;
	 * dismissAlertDialog clears these references.
	 */
	private static TextView textView;
	private static ImageView showDialogImageView, showDialogImageView1, showDialogImageView2;
	private static LayoutInflater factory;
	private static AlertDialog mAlertDialog = null;
	private static View entryView;
		
	private static ICEManager mICEManager;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Called before any content is set, because window features must be requested before the
		// window decor is created.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.black);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);    
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	protected void onStart() {
        super.onStart();
        // Shows the timeout prompt on every start, including returns to this activity, with this
        // activity as owner so that yes finishes it.
        showAlertDialog(ShowDialog.this);
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:				
				LogProcess.d(TAG, "dispatchKeyEvent:KEYCODE_BACK");
				// Back takes the same path as the yes button: it dismisses the dialog and finishes
				// this activity.
				startIntent(ShowDialog.this, "");
				break;
				
			default:
				break;
		}
		// Returns true for every key, so keys other than back are consumed with no effect.
		return true;
	}
	
	public static void showAlertDialog(final Context mContext) {
		showAlertDialog(mContext, "", IS_SINGLE_BUTTON_DIALOG);
	}
	
	public static void showAlertDialog(final Context mContext, final String mode, boolean isSingleButtonDialog) {
		
		// Removes any dialog still on screen before building the new one; a null context makes the
		// call a no-op.
		dismissAlertDialog();
		
		if(mContext == null || isShowAlertDialog()) {
			return;
		}
		
		factory = LayoutInflater.from(mContext);
		// Inflated with no parent; the image views found in it are kept so that dismissAlertDialog
		// can detach their background drawables.
		entryView = factory.inflate(R.layout.show_dialog, null);		
		
		textView = (TextView) entryView.findViewById(R.id.showDialogText);
		
		showDialogImageView = (ImageView) entryView.findViewById(R.id.showDialogImageView);				
		showDialogImageView1 = (ImageView) entryView.findViewById(R.id.imageView1);				
		showDialogImageView2 = (ImageView) entryView.findViewById(R.id.imageView2);				
		
		// In single-button dialogs, yes ignores mode and always calls startIntent with the empty
		// mode, which dismisses the dialog and finishes the context as an Activity.
		if(isSingleButtonDialog) {		
			mAlertDialog = new AlertDialog.Builder(mContext)			
					.setTitle(mContext.getResources().getString(R.string.retry))
					.setIcon(null)
					.setPositiveButton(mContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							LogProcess.d(TAG, "ClickPositiveButton==========");
							startIntent(mContext, "");
						}
					})
					.create();
		}
		else {		
			mAlertDialog = new AlertDialog.Builder(mContext)
					.setIcon(null)
					.setPositiveButton(mContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							LogProcess.d(TAG, "ClickPositiveButton==========");
							// Yes in upload mode stops the player when an upload path is set; in
							// retry mode it replays the video; in change-view mode it toggles
							// between the 2D and 3D view.
							if(mode.equals(IS_SHOW_UPLOAD_DIALOG)) {
								startIntent(mContext, IS_SHOW_UPLOAD_DIALOG);
							}
							else if(mode.equals(IS_SHOW_RETRUE_DIALOG)) {
								startIntent(mContext, IS_SHOW_RETRUE_DIALOG);
							}
							else if(mode.equals(IS_SHOW_CHANGE_VIEW_DIALOG)) {
								changeView(mContext);
							}
						}
					})
					.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							LogProcess.d(TAG, "ClickNegativeButton==========");
							if(mode.equals(IS_SHOW_UPLOAD_DIALOG)) {
								// Cancel in upload mode deletes the pending movie and its image,
								// whose path is the movie path with .avi replaced by .jpg, e.g.
								// clip.avi and clip.jpg.
								FileProcess.delFile(DataProcess.uploadMovieFilePath);
								FileProcess.delFile(DataProcess.uploadMovieFilePath.replace(".avi", ".jpg"));
							}
							else if(mode.equals(IS_SHOW_RETRUE_DIALOG)) {
								
								// Clears the retry flag and, when shown over the event list, asks
								// that list's handler to refresh it.
								DataProcess.isRunRetry = false;
								if(mContext instanceof EventList) {
									EventList.refreshEventListHandler.sendEmptyMessage(0);
								}
							}
							else if(mode.equals(IS_SHOW_CHANGE_VIEW_DIALOG)) {
								// Clears the switch flag that changeView sets to true when yes is
								// pressed.
								DataProcess.isRunSwitch2D3DView = false;
							}
							dismissAlertDialog();
						}			
					})
					.create();	
		}
		
		// Only the buttons and the key listener below can close the dialog; outside touches and
		// the default cancel path do not.
		mAlertDialog.setCancelable(false);
		mAlertDialog.setCanceledOnTouchOutside(false);
		
		// Title and message are chosen by mode after creation; any other mode keeps whatever title
		// the builder set and gets no message.
		if(mode.equals("")) {
			
			mAlertDialog.setTitle(mContext.getResources().getString(R.string.retry));
			mAlertDialog.setMessage(mContext.getResources().getString(R.string.player_connection_timeout_try_again));
		}
		else if(mode.equals(IS_SHOW_UPLOAD_DIALOG)) {
			
			mAlertDialog.setTitle(mContext.getResources().getString(R.string.player_upload_title));
			mAlertDialog.setMessage(mContext.getResources().getString(R.string.player_upload_to_youtube));
		}
		else if(mode.equals(IS_SHOW_RETRUE_DIALOG)) {
			
			mAlertDialog.setTitle(mContext.getResources().getString(R.string.player_retry_title));
			mAlertDialog.setMessage(mContext.getResources().getString(R.string.player_retry_text));
		}
		else if(mode.equals(IS_SHOW_CHANGE_VIEW_DIALOG)) {
			
			mAlertDialog.setTitle(mContext.getResources().getString(R.string.player_change_view_title));
			// The message is formatted with the view-type label from
			// getWhenSwitchOfVideoTypeString.
			mAlertDialog.setMessage(mContext.getResources().getString(R.string.player_change_view_text, ShowDialog.getWhenSwitchOfVideoTypeString(mContext)));
		}
			
		// Home and back dismiss the dialog without running either button, and back in retry mode
		// also clears the retry flag; returning true consumes these keys, while false lets other
		// keys reach the dialog.
		mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_HOME:
						LogProcess.d(TAG, "mAlertDialogKeyEvent:KEYCODE_HOME==========");
								
						dismissAlertDialog();
							
						return true;
							
					case KeyEvent.KEYCODE_BACK:
						LogProcess.d(TAG, "mAlertDialogKeyEvent:KEYCODE_BACK==========");
						
						if(mode.equals(IS_SHOW_RETRUE_DIALOG)) {
							
							DataProcess.isRunRetry = false;
						}
						dismissAlertDialog();							
							
						return true;
						
					default:
						return false;
				}
			}
		});
		
		mAlertDialog.show();		
		// Focus goes to yes so that a key press confirms by default.
		mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
	}
	
	/**
	 * Runs the yes-button action for the mode and then dismisses; the empty mode also finishes the
	 * context, so that context must be an Activity.
	 */
	private static void startIntent(Context context, final String mode) {
		
		if(!mode.equals("")) {
			
			if(mode.equals(IS_SHOW_UPLOAD_DIALOG)) {
				// Stops playback only when an upload file path has been set.
				if(!DataProcess.uploadMovieFilePath.equals("")) {
					VideoPlayback.stopPlayer();
				}
			}
			else if(mode.equals(IS_SHOW_RETRUE_DIALOG)) {				
				DataProcess.retryPlayVideo(context);				
			}
			else if(mode.equals(IS_SHOW_CHANGE_VIEW_DIALOG)) {
				DataProcess.retryPlayVideo(context);			
			}
		}
		
		dismissAlertDialog();		
		if(mode.equals("")) {
			((Activity) context).finish();
		}
	}
	
	/**
	 * Does nothing unless a dialog is showing. Otherwise it dismisses the dialog, detaches the
	 * image views' background drawables and drops all static references so the inflated views can
	 * be freed. Any exception is caught and printed, leaving the fields as they were at that
	 * point.
	 */
	private static void dismissAlertDialog() {
		try {
			if(isShowAlertDialog())	{
				if(mAlertDialog != null && mAlertDialog.isShowing()) {
					mAlertDialog.dismiss();
				}
				entryView.destroyDrawingCache();
				if(showDialogImageView != null) {
					if(showDialogImageView.getBackground() != null)
						showDialogImageView.getBackground().setCallback(null);
					showDialogImageView = null;
				}
				if(showDialogImageView1 != null) {
					if(showDialogImageView1.getBackground() != null)
						showDialogImageView1.getBackground().setCallback(null);
					showDialogImageView1 = null;
				}
				if(showDialogImageView2 != null) {
					if(showDialogImageView2.getBackground() != null)
						showDialogImageView2.getBackground().setCallback(null);
					showDialogImageView2 = null;
				}
				mAlertDialog.setOnKeyListener(null);
				mAlertDialog.setView(null);
				
				factory = null;
				entryView = null;
				mAlertDialog = null;					
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the switch flag first, then stores the opposite of is3DViewType's result for the
	 * current camera through setVideoType, and closes the player with the reason "changeView".
	 */
	private static void changeView(final Context context) {
		
		DataProcess.isRunSwitch2D3DView = true;
		if(DataProcess.is3DViewType(context, DataProcess.cameraId)) {
			DataProcess.setVideoType(context, false, DataProcess.cameraId);
		}
		else {
			DataProcess.setVideoType(context, true, DataProcess.cameraId);
		}
		VideoPlayback.closePlayer("changeView");
	}
	
	/**
	 * Maps the current view type to the label used in the change-view message. A normal view
	 * yields the 3D label and a ball view the 2D label; any other type, or a null context, yields
	 * an empty string.
	 */
	private static String getWhenSwitchOfVideoTypeString(Context context) {
		
		if(context == null) {
			return "";
		}
				
		switch (DataProcess.getVideoViewType(context, DataProcess.cameraId)) {
			case ConstantsFor360.GL_SURFACEVIEW_TYPE_NORMAL:
				return context.getString(R.string.player_change_view_3d);

			case ConstantsFor360.GL_SURFACEVIEW_TYPE_BALL:			
				return context.getString(R.string.player_change_view_2d);

			default:
				return "";
		}
	}
	
	/**
	 * True only while the held dialog exists and is on screen.
	 */
	private static boolean isShowAlertDialog() {
		return mAlertDialog != null && mAlertDialog.isShowing();
	}
}
