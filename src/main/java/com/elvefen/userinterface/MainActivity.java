/*
 * Android screen that drives an RtspPlayer: onCreate builds the player's configuration, wires
 * buttons to play, stop, record and screenshot, restores the last stream URI and gives the video
 * surface a starting size. The player reports back through the RtspListener callbacks, which post
 * label and size changes through a Handler made on the main thread. The URI is kept in shared
 * preferences, saved on each play click and in onDestroy. Playback is stopped on every pause.
 */
package com.elvefen.userinterface;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.rtspplayer.Log.LogLevel;
import com.elvefen.rtspplayer.R;
import com.elvefen.rtspplayer.RtspPlayer;
import com.elvefen.rtspplayer.RtspPlayer.Config;
import com.elvefen.rtspplayer.RtspPlayer.RtspListener;

public class MainActivity extends Activity implements RtspListener {
	private Handler mHandler;
	private Button m_button_start_playing;
	private Button m_button_stop_playing;
	private Button m_button_start_recording;
	private Button m_button_stop_recording;
	private Button m_button_screenshot;
	private EditText m_edittext_set_uri;
	private TextView m_button_rtspplayer_state;
	private String LOG_TAG = "RtspPlayerActivity";
	private RtspPlayer mRtspPlayer;
	private Config mConfig;

	private SurfaceView mSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		// A no-argument Handler binds to the current thread's Looper; created here in onCreate, it
		// runs posted work on the main thread, which the listener callbacks rely on.
		mHandler = new Handler();

		mConfig = new Config();
		mConfig.audio = true;
		mConfig.auto_thumbnail = false;
		mConfig.jitter = 2000;
		mConfig.ssl = false;
		// The activity passes itself as the listener, so onForceStop and onStartPlaying receive
		// this player's events.
		mRtspPlayer = new RtspPlayer(this);
		mRtspPlayer.configure(mConfig);
		mRtspPlayer.setFolderName("RtspPlayer");
		mRtspPlayer.setLogLevel(LogLevel.DEBUG);

		// test uri : rtsp://184.72.239.149/vod/mp4:BigBuckBunny_115k.mov
		setUIComponents();
		// Must follow setUIComponents, which assigns m_edittext_set_uri; the stored URI then
		// replaces the default text set there.
		restoreUri();
		// A starting 720x480 aspect ratio until onStartPlaying supplies the real video size.
		setSurfaceViewSize(720, 480);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so leaving the screen ends playback; the label is only changed when
		// stop() returns true.
		boolean result = mRtspPlayer.stop();
		Log.d(LOG_TAG, "stop: " + result);
		if (result) // if stop() fail you need to change button state
					// manually
			m_button_rtspplayer_state.setText("stopped");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is destroyed before the memory figures are logged, so the "after" figures
		// reflect its release.
		mRtspPlayer.destroy();
		Runtime rt = Runtime.getRuntime();
		Log.d(LOG_TAG, "======GC BF====" + "\n" + "Memory Total:"
				+ rt.totalMemory() / 1024 / 1024 + " MB," + "\n"
				+ "Free Memory:" + rt.freeMemory() / 1024 / 1024 + " MB,"
				+ "\n" + "Use Memory:"
				+ (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024 + " MB");
		rt.gc();
		rt.runFinalization();
		Log.d(LOG_TAG, "======GC AFT====" + "\n" + "Memory Total:"
				+ rt.totalMemory() / 1024 / 1024 + " MB," + "\n"
				+ "Free Memory:" + rt.freeMemory() / 1024 / 1024 + " MB," + "\n"
				+ "Use Memory:"
				+ ((rt.totalMemory() - rt.freeMemory()) / 1024 / 1024 + " MB"));
		// Persists whatever is in the text field at teardown, so it is restored on the next
		// launch.
		saveUri();
	}

	private void setUIComponents() {
		mSurfaceView = (SurfaceView) findViewById(R.id.surface_view);

		m_button_rtspplayer_state = (TextView) findViewById(R.id.rtspplayer_state);

		m_button_start_playing = (Button) findViewById(R.id.button_start_playing);
		m_button_start_playing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saved before play() so the attempted URI is kept even if playing fails.
				saveUri();
				boolean result = mRtspPlayer.play(m_edittext_set_uri.getText()
						.toString(), mSurfaceView.getHolder().getSurface());
				Log.d(LOG_TAG, "play: " + result);
				if (result)
					// if play() fail you need to change button state manually
					m_button_rtspplayer_state.setText("connecting");
			}
		});

		m_button_stop_playing = (Button) findViewById(R.id.button_stop_playing);
		m_button_stop_playing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean result = mRtspPlayer.stop();
				Log.d(LOG_TAG, "stop: " + result);
				if (result)
					// if stop() fail you need to change button state manually
					m_button_rtspplayer_state.setText("stopped");
			}
		});

		m_button_start_recording = (Button) findViewById(R.id.button_start_recording);
		m_button_start_recording.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Recording and screenshot results are only logged; the state label is left
				// unchanged.
				boolean result = mRtspPlayer.startRecording();
				Log.d(LOG_TAG, "start recording: " + result);
			}
		});

		m_button_stop_recording = (Button) findViewById(R.id.button_stop_recording);
		m_button_stop_recording.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean result = mRtspPlayer.stopRecording();
				Log.d(LOG_TAG, "stop recording: " + result);
			}
		});

		m_button_screenshot = (Button) findViewById(R.id.button_screenshot);
		m_button_screenshot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean result = mRtspPlayer.screenshot();
				Log.d(LOG_TAG, "screenshot: " + result);
			}
		});

		m_edittext_set_uri = (EditText) findViewById(R.id.edittext_set_uri);
		m_edittext_set_uri.setText("rtsp://184.72.239.149/vod/mp4:BigBuckBunny_115k.mov");
	}

	/**
	 * Fits the largest rectangle with the video's aspect ratio into the display width minus a 20
	 * dp margin and the full display height. Example: 1080x1920 px at density 3 gives a width of
	 * 1020 and a ratio of 0.53; 720/480 = 1.5 is wider, so the size is 1020x680. At 1920x1080 and
	 * density 2, the window ratio is 1880/1080 = 1.74, above 1.5, so the height is kept and the
	 * size is 1620x1080.
	 */
	private void setSurfaceViewSize(int resolusion_width, int resolusion_height) {
		float resolusion_proportion = (float) resolusion_width
				/ (float) resolusion_height;
		Display display = getWindowManager().getDefaultDisplay();
		int window_width = display.getWidth()
				- (int) (20 * getResources().getDisplayMetrics().density); // left
																			// +
																			// right
																			// margin
																			// =
																			// 20
		int window_height = display.getHeight();
		float window_prportion = (float) window_width / (float) window_height;

		int surface_width;
		int surface_height;
		if (resolusion_proportion > window_prportion) {
			surface_width = window_width;
			surface_height = (int) ((float) window_width / resolusion_proportion);
		} else {
			surface_width = (int) ((float) window_height * resolusion_proportion);
			surface_height = window_height;
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				surface_width, surface_height);
		mSurfaceView.setLayoutParams(params);
	}

	private void restoreUri() {
		// Mode 0 is MODE_PRIVATE; the same file name and key are used by saveUri.
		SharedPreferences preference = getSharedPreferences("preference", 0);
		m_edittext_set_uri
				.setText(preference.getString("uri", "rtsp://184.72.239.149/vod/mp4:BigBuckBunny_115k.mov"));

	}

	private void saveUri() {
		SharedPreferences preference = getSharedPreferences("preference", 0);
		preference.edit()
				.putString("uri", m_edittext_set_uri.getText().toString())
				.commit();
	}

	@Override
	public void onForceStop(int error) {
		/**
		 * Playback stopped on its own, error:<br>
		 * 0: Connection failed<br>
		 * 1: Authentication failed<br>
		 * 2: Codec not support<br>
		 * 16: Disconnected<br>
		 * other: Cannot play video
		 */
		String reason;
		switch (error) {
		case RtspPlayer.ERROR_CONNECTION_FAILED:
			reason = "connection failed";
			break;
		case RtspPlayer.ERROR_AUTHENTICATION_FAILED:
			reason = "authentication failed";
			break;
		case RtspPlayer.ERROR_VIDEO_CODEC_NOT_SUPPORT:
			reason = "codec not support";
			break;
		case RtspPlayer.ERROR_DISCONNECTED:
			reason = "disconnected";
			break;
		default:
			reason = "cannot play video";
			break;
		}
		// Copied into a final local so the anonymous Runnable can capture it.
		final String r = reason;
		// The label is a view, so the change is posted to run on the Handler's main thread.
		mHandler.post(new Runnable() {
			public void run() {
				m_button_rtspplayer_state.setText("stopped(" + r + ")");
			}
		});
	}

	@Override
	public void onStartPlaying(final int width, final int height) {
		// video size is available
		mHandler.post(new Runnable() {
			public void run() {
				// Resizes the surface to the stream's actual dimensions, replacing the starting
				// 720x480 ratio.
				setSurfaceViewSize(width, height);
				m_button_rtspplayer_state.setText("playing");
			}
		});
	}
}
