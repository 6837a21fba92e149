/*
 * Turns messages posted to a handler into toasts for player events. A "getStatus" string in the
 * message's data bundle is shown as a long toast and takes priority; otherwise msg.what picks a
 * fixed message from the MPlayerMsg codes.
 */
package com.eltera.ice.playback.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.eltera.ice.R;

/**
 * Built with Handler's no-argument constructor, so it uses the looper of the thread that creates
 * it, and its toasts run on that thread.
 */
public class ToastHandler extends Handler {
	
	/**
	 * Codes expected in msg.what. MEDIA_START has no case in handleMessage, so it shows nothing.
	 */
	public class MPlayerMsg {
		public static final int MEDIA_ERROR = 0;
		public static final int MEDIA_COMPLETION = 1;
		public static final int MEDIA_IOEXCEPTION = 2;
		public static final int MEDIA_START = 3;
		public static final int MEDIA_POOR_CONNECTION_QUALITY = 4;
		public static final int MEDIA_DISCONNECTED = 5;
		public static final int CAMERA_STATE_OFF = 6;
		
	}
	
	Context mContext;
	
	public ToastHandler(Context context) {
		mContext =  context;
	}
		
	@Override
	public void handleMessage(Message msg) {
		if(msg.getData() != null && msg.getData().getString("getStatus") != null) {
			Toast.makeText(mContext, msg.getData().getString("getStatus"), Toast.LENGTH_LONG).show();
		}else {
			switch (msg.what) {
			case MPlayerMsg.MEDIA_ERROR:
				Toast.makeText(mContext, mContext.getString(R.string.player_play_error), Toast.LENGTH_SHORT).show();
				break;
			case MPlayerMsg.MEDIA_COMPLETION:
				Toast.makeText(mContext, "play completion.", Toast.LENGTH_SHORT).show();
				break;
			case MPlayerMsg.MEDIA_IOEXCEPTION:
				Toast.makeText(mContext, "MediaPlayer error, occur IOException!", Toast.LENGTH_SHORT).show();
				break;
			case MPlayerMsg.MEDIA_POOR_CONNECTION_QUALITY:
				// Poor connection quality is the only code shown as a long toast; the others are
				// short.
				Toast.makeText(mContext, mContext.getString(R.string.player_non_hd_poor_connection_quality), Toast.LENGTH_LONG).show();
				break;
			case MPlayerMsg.MEDIA_DISCONNECTED:
				Toast.makeText(mContext, mContext.getString(R.string.player_disconnect), Toast.LENGTH_SHORT).show();
				break;
			case MPlayerMsg.CAMERA_STATE_OFF:
				Toast.makeText(mContext, mContext.getString(R.string.camera_status_off), Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
	}
}
