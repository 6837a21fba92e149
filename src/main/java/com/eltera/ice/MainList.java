/*
 * Drives the camera list screen: on each resume it signs in through P2PManager, asks a background
 * HandlerThread for the account's cameras and shows them through MainListAdapter, with a side
 * drawer holding account links and sign-out. Work moves by message codes: refreshMainList queues
 * code 3 on apiHandler, whose thread fetches and parses the list into cameraList and answers
 * uiHandler with 0 (show list), -1 (empty), 6 (API error), 5 (no network) or 8 (camera Wi-Fi). The
 * isRefreshing flag blocks overlapping refreshes until uiHandler resolves one. The isPause flag
 * makes the api thread and the broadcast receivers drop work between onPause and onResume. A
 * refresh that reaches uiHandler arms a one-shot five-minute timer that starts the next one.
 */
package com.eltera.ice;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltera.ice.adapter.MainListAdapter;
import com.eltera.ice.addcamera.AddICEActivity;
import com.eltera.ice.list.util.CustomizeListView;
import com.eltera.ice.list.util.MainThumbnail;
import com.eltera.ice.p2p.util.P2PListener;
import com.eltera.ice.p2p.util.P2PManager;
import com.eltera.ice.playback.util.ToastHandler;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.recording.log.RecordingLogProcess;
import com.eltera.ice.settings.util.SettingsState;
import com.eltera.ice.util.ApiMessage;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.PahoMQTTService;
import com.eltera.ice.util.SimpleSideDrawer;
import com.eltera.ice.util.TrackConstant;
import com.eltera.ice.util.Utility;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainList extends BasicActivity implements View.OnClickListener, P2PListener, AdapterView.OnItemClickListener, View.OnLongClickListener {

	private static final String TAG = "MainList";

	/**
	 * Static reference set to the activity in onCreate; the static UiHandler builds the firmware
	 * dialog on it, and the settings threads pass it to DataProcess.
	 */
	private static Context mContext;

	private ICEManager iceManager = new ICEManager(this);


	/**
	 * Bound to apiThread's looper, so the network calls for codes 3 and 14 run off the main
	 * thread, one message at a time in queue order.
	 */
	private ApiHandler apiHandler;
	private HandlerThread apiThread;

	/**
	 * Receives result codes from the api thread, the refresh timer and handleDialog, and applies
	 * them to the views on the main thread.
	 */
	private UiHandler uiHandler;


	private static final int GET_CAMERA_THUMNAIL = 1122;
	private DownloadPicHandler mDownloadPicHandler;

	/**
	 * Error code that uiHandler shows as an empty camera list rather than as a failure with a
	 * retry button.
	 */
	private static final String EMPTY_STATUS = "204";

	private static final String STATE_INIT = "";


	private SimpleSideDrawer sideDrawer;
	private MainListAdapter cameraListAdapter;
	private List<MainThumbnail> cameraList = new ArrayList<MainThumbnail>();

	/**
	 * Row index used when thumbnails are fetched; it is set from outside through setPosition and
	 * read by DownloadPicHandler.
	 */
	private int position = 0;

	private ElteraJson elteraJson;


	private ImageView addImg;
	private ImageView accountImg;
	private RelativeLayout addCameraBtn;
	private TextView title;
	private Button retryButton;

	private PopupWindow popWin;

	private AlertDialog alertDialog;

	private ToastHandler mToastHandler;

	private TextView errorMsg;

	private String cameraType = "";

	/**
	 * Together with currentClickPosition, remembers the camera whose P2P connection is pending, so
	 * the closing handleDialog call can be matched to the opening one; "" and -1 mean no pending
	 * click.
	 */
	private String currentClickCameraId = "";
	String[] accountContent;
	/**
	 * Indexed in step with the R.array.account_content rows shown in the drawer: row n opens entry
	 * n, and onItemClick ignores rows past the end of this array.
	 */
	String[] accountListUrl = {"http://www.camvendor.example/ice360/", "http://www.camvendor.example/downloads/", "http://www.camvendor.example/contact-us/","http://www.camvendor.example/about-us/"};


	private CustomizeListView cameraListView;
	private LinearLayout noItemLayout;

	private P2PManager p2pManager;

	private RelativeLayout p2pWaitingLayout;

	private Button myCamerasButton;
	private Button friendsButton;
	/**
	 * Static, so the pending refresh timer and its task are shared by every MainList instance;
	 * setRefreshTimer and clearAdapter cancel whatever is held here.
	 */
	private static Timer timer;
	private static RefreshTask refreshTask;

	private int currentClickPosition = -1;

	private boolean isPause = false;
	/**
	 * True while the error or empty layout is shown; onScrollStateChanged then skips thumbnail
	 * scheduling. It is reset to false when a refresh starts.
	 */
	private boolean isEmptyCameraList = false;
	/**
	 * Set by refreshMainList and cleared by each uiHandler list outcome and by onResume and
	 * onPause; while true, another refreshMainList only closes the popup, and the add-camera
	 * buttons are ignored.
	 */
	private boolean isRefreshing = false;
	/**
	 * Set by a pull-down refresh; while true, DownloadPicHandler skips thumbnail loading until a
	 * uiHandler list outcome clears it.
	 */
	private boolean isPullDownRefreshed = false;
	/**
	 * Mirrors whether the P2P waiting layout is visible, for callers of hasWaitingP2P.
	 */
	private boolean isWaitingP2P = false;

	private LinearLayout switcher;


	/**
	 * Firmware check state, rebuilt on each non-shared list load. deviceCount is the number of
	 * cameras in the response, fwCheckCount counts settings threads that got a reply, and
	 * fwCheckList collects ids whose firmware fails Utility.checkFWVersion. The per-camera threads
	 * from checkVideoViewReverse update these.
	 */
	private List<String> fwCheckList;
	private int fwCheckCount = 0;
	private int deviceCount;

	private boolean isNoticeFw = true;



	//Tracker
	private EasyTracker easyTracker;


	/**
	 * Builds the drawer, views and handlers and starts the api thread. UiHandler and
	 * DownloadPicHandler reach the activity only through weak references; the P2PManager they use
	 * is created later, in onResume.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainlist);
		mContext = this;
		Log.d(TAG, "[Language]" + Locale.getDefault().getLanguage());
		initSideDrawer();

		cameraType = "";
		setCameraTypeforP2PManager();

		isRefreshing = false;
		findViews();

		mToastHandler = new ToastHandler(mContext.getApplicationContext());

		uiHandler = new UiHandler(this);
		mDownloadPicHandler = new DownloadPicHandler(this);

		// start a api thread
		apiThread = new HandlerThread("apiThread");
		// The thread has to be running before getLooper so that ApiHandler binds to a live looper;
		// onDestroy quits it.
		apiThread.start();
		apiHandler = new ApiHandler(apiThread.getLooper());
	}

	protected void onStart() {
		super.onStart();
		easyTracker = EasyTracker.getInstance(getBaseContext());
	}

	/**
	 * Only an intent with a non-empty camera_id extra replaces the activity intent; uiHandler's
	 * set-adapter step later reads that id, opens the camera and clears the intent.
	 */
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "[OnNewIntent]" + intent.toString());
		if (intent != null && intent.getExtras() != null) {
			String cameraId = intent.getExtras().getString("camera_id");
			if (!TextUtils.isEmpty(cameraId)) {
				Log.d(TAG, "[From Notification]" + cameraId);
				setIntent(intent);
			}
		}
	}

	protected void onResume() {
		super.onResume();
		// A new P2PManager is built on every resume with the current cameraType; refreshMainList
		// below uses it for P2PLogin.
		p2pManager = new P2PManager(this, iceManager, this, cameraType);
		initLegalAndPrivacyLink();

		Log.d(TAG, "onResume() this === " + this);
		LogProcess.e(TAG, "onResume() this === " + this);

		Runtime rt = Runtime.getRuntime();
		Log.d(TAG, "======GC BF====\n" +
				"Memory Total:" + (rt.totalMemory() / 1024 / 1024) + " MB,\n" +
				"Free Memory:" + (rt.freeMemory() / 1024 / 1024) + " MB,\n" +
				"Use Memory:" + ((rt.totalMemory() - rt.freeMemory()) / 1024 / 1024) + " MB");

		GCThread gcThread = new GCThread();
		gcThread.start();

		isRefreshing = false;
		isPause = false;

		if (Utility.getICEAppDebugMode(this)) {
			Utility.setICEAppDebugMode(this, true);
		} else {
			Utility.setICEAppDebugMode(this, false);
		}

		// Every resume returns to the personal tab, so cameraType is "personal" before the list is
		// requested.
		changeBtnBackground("personal");
		checkNagivationBar();
		// Registered here and unregistered in onPause, so the two calls must stay paired across
		// the lifecycle.
		registerReceiver();


		refreshMainList();

		// The MQTT service is started only when a client token is stored and the service is not
		// already connected.
		if (Utility.getClientToken(this) != null) {
			if (!PahoMQTTService.isMQTTServiceConnected()) {
				PahoMQTTService.serviceStart(this);
			}
		}

		RecordingLogProcess.startRecordingLog(this, cameraList);



		// If the camera last played (DataProcess.cameraId) still reports a status other than empty
		// or "disconn", DataProcess decides whether to retry its playback.
		String playingCameraStatus = p2pManager.getDeviceStatus(DataProcess.cameraId);
		LogProcess.d(TAG, "[PlayingCameraStatus]" + DataProcess.cameraId + ", " + playingCameraStatus);
		if (!TextUtils.isEmpty(playingCameraStatus) && !"disconn".equals(playingCameraStatus)) {
			LogProcess.e(TAG, "p2pManager.getDeviceStatus(DataProcess.cameraId) ");
			DataProcess.checkRunRetryPlayVideo(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the P2P waiting layout, then an open drawer; only when both are closed
		// is the task moved to the background and the key passed on.
		boolean isKeyUp = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (p2pWaitingLayout.isShown()) {
				showWaitingLayout(false);
			} else {
				if (sideDrawer.isClosed()) {
					moveTaskToBack(true);
					isKeyUp = super.onKeyDown(keyCode, event);
				} else {
					sideDrawer.closeLeftSide();
				}
			}
		} else {
			isKeyUp = super.onKeyDown(keyCode, event);
		}

		return isKeyUp;
	}


	private void initSideDrawer() {
		sideDrawer = new SimpleSideDrawer(this);
		sideDrawer.setLeftBehindContentView(R.layout.account_settings);

		// Sign-out stops MQTT, clears the stored client token and returns to Welcome with "show
		// login" set, finishing this activity.
		findViewById(R.id.iconbtn_signout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				easyTracker.send(MapBuilder.createEvent(
						TrackConstant.EventCategory.camera_list_action.toString(),
						TrackConstant.EventAction.button_press.toString(),
						TrackConstant.EventLabel.sign_out.toString(), null).build());
				PahoMQTTService.stopMQTT();
				Utility.clearClientToken(MainList.this);
				Intent intent = new Intent();
				intent.setClass(MainList.this, Welcome.class);
				intent.putExtra("show login", true);
				startActivity(intent);
				finish();
			}
		});

		TextView name = (TextView) findViewById(R.id.txt_username);
		name.setText(Utility.getUserName(this));

		TextView email = (TextView) findViewById(R.id.txt_email) ;
		email.setText(Utility.getUserEmail(this));

		//Verify email
		if (!Utility.getEmailVerified(this)) {
			TextView verifyEmail = (TextView) findViewById(R.id.txt_verify_email);
			SpannableString content = new SpannableString("(" + getResources().getString(R.string.verify_email_address) + ")");
			// The underline skips the first and last characters so the brackets stay plain: for
			// "(Verify)" of length 8, the span runs from 1 to 7 exclusive and covers "Verify".
			content.setSpan(new UnderlineSpan(), 1, content.length() - 1, 0);
			verifyEmail.setText(content);
			verifyEmail.setVisibility(View.VISIBLE);
			verifyEmail.setOnClickListener(this);
		}



		TextView ver = (TextView) findViewById(R.id.txt_version);
		ver.setText(getResources().getString(R.string.version) + Utility.getAppVersion(mContext)+ " (" + Utility.getAppVersionCode(mContext) + ") ");



		ListView lv = (ListView) findViewById(R.id.account_list);
		String[] accountContent = getResources().getStringArray(R.array.account_content);
		AccountAdapter accountAdapter = new AccountAdapter(this, accountContent, accountListUrl);
		lv.setAdapter(accountAdapter);

		// Rows open web links through onItemClick; the logo long-press below is handled in
		// onLongClick.
		lv.setOnItemClickListener(this);

		//For the logo long click
		ImageView logo = (ImageView)findViewById(R.id.eltera_logo);
		logo.setOnLongClickListener(this);
	}

	private void initLegalAndPrivacyLink(){
		TextView remindMsg = (TextView) findViewById(R.id.txt_legal_and_privacy);
		remindMsg.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence txt = getString(R.string.accountRemindMsg);
		// The "##" token and the ClickableSpan are handed to Utility.setSpanBetweenTokens; the
		// LinkMovementMethod set above is what lets a ClickableSpan in a TextView react to taps.
		txt = Utility.setSpanBetweenTokens(txt, "##",
				new ClickableSpan() {

					@Override
					public void onClick(View widget) {
						Log.d(TAG, "Legal and privacy");

						startWebBrowser("http://www.camvendor.example/privacy-policy/");

					}

					@Override
					public void updateDrawState(TextPaint draw) {
						draw.setColor(getResources().getColor(R.color.account_privacy));
						draw.setUnderlineText(true);
					}
				});
		remindMsg.setText(txt);
	}


	private void checkNagivationBar() {
		// Gives the list a fixed width from R.dimen.thumb_width and full height, placed below the
		// title bar and centred.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.thumb_width), //width
				ViewGroup.LayoutParams.MATCH_PARENT);//height
		lp.addRule(RelativeLayout.BELOW, R.id.title_bar);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		cameraListView.setLayoutParams(lp);
		cameraListView.setCacheColorHint(getResources().getColor(R.color.black));
		cameraListView.setDividerHeight((int) getResources().getDimension(R.dimen.thumb_list_divider_height));
	}

	/**
	 * While paused, this only tears down the adapter. Otherwise, if no refresh is running, it
	 * resets the click state, hides the waiting layout, clears the list, starts a P2P login and
	 * queues code 3 on the api thread after 100 ms. A call made during a running refresh only
	 * closes the add menu.
	 */
	private void refreshMainList() {
		Log.d(TAG, "refreshMainList() isRefreshing ---------------------> " + isRefreshing);

		noItemLayout.setVisibility(View.INVISIBLE);

		if (!isPause) {
			if (!isRefreshing) {
				Log.d(TAG, "uiHandler REFRESH !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				currentClickCameraId = "";
				currentClickPosition = -1;
				showWaitingLayout(false);
				// Set before the request is queued, so receivers, the timer and buttons cannot
				// start a second load until uiHandler resolves this one.
				isRefreshing = true;
				clearAdapter();
				p2pManager.P2PLogin();
				isEmptyCameraList = false;
				// clearAdapter above removed any earlier code 3 or 14 still queued, so this path
				// leaves one list load waiting.
				apiHandler.sendEmptyMessageDelayed(3, 100);
			} else {
				Log.d(TAG, "Refreshing...");
				dismissPopWindow();
			}
		} else {
			clearAdapter();
		}
	}

	/**
	 * Shows the message in the empty/error layout, hides the list and marks it empty so scroll
	 * events stop scheduling thumbnail loads.
	 */
	private void showErrorLayout(String errorMsg) {
		this.errorMsg.setText(errorMsg);
		noItemLayout.setVisibility(View.VISIBLE);
		cameraListView.setVisibility(View.INVISIBLE);
		isEmptyCameraList = true;
	}

	private void findViews() {
		title = (TextView) findViewById(R.id.txt_title);
		title.setText(getResources().getString(R.string.myCameras));

		addImg = (ImageView) findViewById(R.id.btn_title_right);
		addImg.setOnClickListener(this);
		addImg.setImageResource(R.drawable.btn_add_camera_selector);
		addImg.setVisibility(View.VISIBLE);

		accountImg = (ImageView)findViewById(R.id.btn_title_left);
		accountImg.setOnClickListener(this);
		accountImg.setImageResource(R.drawable.btn_account_selector);
		accountImg.setVisibility(View.VISIBLE);


		addCameraBtn = (RelativeLayout) findViewById(R.id.iconbtn_add_camera);
		addCameraBtn.setVisibility(View.INVISIBLE);

		addCameraBtn.setOnClickListener(this);

		noItemLayout = (LinearLayout) findViewById(R.id.main_list_no_item_layout);
		noItemLayout.setVisibility(View.INVISIBLE);

		cameraListView = (CustomizeListView) findViewById(R.id.list);

		retryButton = (Button) findViewById(R.id.retry_error_btn);
		retryButton.setOnClickListener(this);

		errorMsg = (TextView) findViewById(R.id.main_error_msg);

		// The load is asynchronous, so onRefreshComplete runs right away and the header is
		// released before results arrive; isPullDownRefreshed holds back thumbnail loads until a
		// uiHandler outcome.
		cameraListView.setOnRefreshListener(new CustomizeListView.OnRefreshListener() {
			public void onRefresh() {
				Log.d(TAG, "Refresh");
				isPullDownRefreshed = true;
				refreshMainList();
				cameraListView.onRefreshComplete();
			}
		});

		myCamerasButton = (Button) findViewById(R.id.main_list_myCameras);
		friendsButton = (Button) findViewById(R.id.main_list_friends);
		myCamerasButton.setOnClickListener(this);
		friendsButton.setOnClickListener(this);

		p2pWaitingLayout = (RelativeLayout) findViewById(R.id.main_list_waiting_layout);


		switcher = (LinearLayout) findViewById(R.id.main_list_switcher);

	}




	/**
	 * Converts the city index from the server into a GMT hour string through that city's timezone,
	 * both looked up by Utility.
	 */
	private String getCameraCity(String cityIndex) {
		return Utility.getCityHourGMT(Utility.getCityTimezone(cityIndex));
	}

	/**
	 * Cancels the previous timer and task, then schedules a new RefreshTask once, 300000 ms (5
	 * minutes) later. It repeats because uiHandler calls this again on codes 0, -1, 5, 6 and 8. A
	 * cancelled java.util.Timer cannot accept tasks and a TimerTask cannot be scheduled twice, so
	 * both are recreated.
	 */
	private void setRefreshTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		if (refreshTask != null) {
			refreshTask.cancel();
		}

		refreshTask = new RefreshTask();
		/*Every 5 minutes to trigger*/
		timer = new Timer();
		timer.schedule(refreshTask, 300000L);
	}

	/**
	 * Listens for camera status broadcasts by action name and for connectivity changes; onPause
	 * drops both receivers.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ice_camera_on");
		filter.addAction("ice_camera_off");
		filter.addAction("ice_camera_wait_on");
		filter.addAction("ice_camera_disconnect");
		filter.addAction("ice_camera_event");
		filter.addAction("ice_camera_unbind");
		filter.addAction("ota_refresh");
		registerReceiver(cameraStatusReceiver, filter);
		IntentFilter filterForConnectivityChangeReceiver = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(ConnectivityChangeReceiver, filterForConnectivityChangeReceiver);
	}

	/**
	 * Clears cameraType, unregisters the receivers and tears down the adapter and timer. Setting
	 * isPause makes api messages and broadcasts that arrive while in the background be ignored.
	 */
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
		cameraType = "";
		setCameraTypeforP2PManager();
		unregisterReceiver(cameraStatusReceiver);
		unregisterReceiver(ConnectivityChangeReceiver);

		dismissPopWindow();
		clearAdapter();

		Runtime rt = Runtime.getRuntime();
		Log.d(TAG, "======GC BF====\n" +
				"Memory Total:" + (rt.totalMemory() / 1024 / 1024) + " MB,\n" +
				"Free Memory:" + (rt.freeMemory() / 1024 / 1024) + " MB,\n" +
				"Use Memory:" + ((rt.totalMemory() - rt.freeMemory()) / 1024 / 1024) + " MB");

		GCThread gcThread = new GCThread();
		gcThread.start();


		isRefreshing = false;
		isPause = true;
	}

	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
	}

	/**
	 * Stops the api thread's looper and detaches drawable callbacks from the title icons, so the
	 * drawables no longer refer back to these views.
	 */
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		apiThread.quit();

		if(addImg!=null && addImg.getBackground()!=null){
			addImg.getBackground().setCallback(null);
			addImg = null;
		}

		if(accountImg!=null && accountImg.getBackground()!=null){
			accountImg.getBackground().setCallback(null);
			accountImg = null;
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.txt_verify_email:
				Intent intentForVerifyEmail = new Intent();
				intentForVerifyEmail.setClass(MainList.this, VerifyEmail.class);
				Log.d(TAG, "email:"+Utility.getUserEmail(this));
				intentForVerifyEmail.putExtra("email_adress", Utility.getUserEmail(this));
				startActivity(intentForVerifyEmail);
				break;
			case R.id.retry_error_btn:
				Log.d(TAG, "To go to refresh!");
				refreshMainList();
				break;

			case R.id.iconbtn_add_camera:
			case R.id.btn_title_right:
				// The add buttons do nothing while isRefreshing is true.
				if (!isRefreshing) {
					handleAddState();
				}
				break;

			case R.id.main_list_myCameras:
				Log.d(TAG, "To click my cameras");
				changeBtnBackground("personal");
				// "My cameras" asks P2PManager for its device list and reloads from the server.
				// "Friends" only asks for the device list; the shared list is built by
				// getCameraList or by the next refresh.
				p2pManager.getDeviceListTask(iceManager.getToken());
				refreshMainList();
				break;
			case R.id.main_list_friends:
				Log.d(TAG, "To click friends");
				changeBtnBackground("shared");
				p2pManager.getDeviceListTask(iceManager.getToken());
				break;

			case R.id.iconbtn_setup_wifi:
				Log.d(TAG, "Set up by Wi-Fi");
				startAddPage();
				break;

			case R.id.iconbtn_setup_bluetooth:
				Log.d(TAG, "Set up by Bluetooth");
				break;

			case R.id.add_camera_menu_btn_cancel:
				Log.d(TAG, "To click cancel in add camera menu");
				dismissPopWindow();
				break;

			case R.id.btn_title_left:
				Log.d(TAG, "To go to account page!");
				sideDrawer.toggleLeftDrawer();
				break;
		}
	}

	/**
	 * Highlights the chosen tab and sets the title, then stores type as cameraType and passes it
	 * to P2PManager. An unrecognised string leaves the title and colours as they are but is still
	 * stored.
	 */
	private void changeBtnBackground(String type) {
		if (type.equals("personal")) {
			title.setText(getResources().getString(R.string.myCameras));
			myCamerasButton.setBackgroundColor(getResources().getColor(R.color.black));
			friendsButton.setBackgroundColor(getResources().getColor(R.color.gray));

		} else if (type.equals("shared")) {
			title.setText(getResources().getString(R.string.friends));
			myCamerasButton.setBackgroundColor(getResources().getColor(R.color.gray));
			friendsButton.setBackgroundColor(getResources().getColor(R.color.black));
		}
		cameraType = type;
		setCameraTypeforP2PManager();
	}

	/**
	 * Stops the adapter's thumbnail thread, drops its data and thumbnails, empties cameraList and
	 * releases the adapter. It then cancels queued api codes 3 and 14, the thumbnail handler and
	 * the refresh timer. cameraList is emptied only when an adapter exists.
	 */
	private void clearAdapter() {
		Log.d(TAG, "clearAdapter() --- isPause : " + isPause + " isRefreshing : " + isRefreshing);
		dismissPopWindow();

		if (cameraListAdapter != null) {
			cameraListAdapter.setUserClickloading(true);
			cameraListAdapter.setPauseState(isPause);
			cameraListAdapter.interruptApiThread();

			cameraListAdapter.resetDatas();

			cameraListAdapter.removeThumb();

			if(cameraListView!=null){
				// getChildAt returns only views currently on screen, so indexes past the visible
				// rows give null and are skipped.
				for(int i = 0; i < cameraList.size(); i++) {
					if( cameraListView.getChildAt(i) != null && cameraListView.getChildAt(i).getBackground() != null ) {
						cameraListView.getChildAt(i).getBackground().setCallback(null);
					}
				}
			}

			if(cameraList!=null){
				cameraList.clear();
			}
			cameraListAdapter.notifyDataSetChanged();
			cameraListAdapter = null;
		}

		apiHandler.removeMessages(3);
		apiHandler.removeMessages(14);

		if(mDownloadPicHandler!=null){
			mDownloadPicHandler.removeMessages(GET_CAMERA_THUMNAIL);
			// uiHandler's set-adapter step builds a new handler; until then, scroll callbacks and
			// removeDownloadedMessage find it null and do nothing with it.
			mDownloadPicHandler = null;
		}

		if(elteraJson!=null){
			elteraJson = null;
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
	}


	/**
	 * Marks the adapter as loading. In shared mode it opens P2PManager's add-camera dialog;
	 * otherwise it starts the AddICEActivity flow.
	 */
	private void handleAddState() {
		Log.d(TAG, "To handle add state!");
		if (cameraListAdapter != null) {
			cameraListAdapter.setUserClickloading(true);
		}
		if (cameraType.equals("shared")) {
			p2pManager.showAddCamDialog();
		} else {
			startAddPage();
		}

	}

	/**
	 * Opens AddICEActivity at its first step and passes the SSID the phone is currently on.
	 */
	private void startAddPage() {
		Log.d(TAG, "To start add page!");
		Intent intent = new Intent();
		intent.putExtra("PAGE", "ADD_DEVICE_STEP_1");
		intent.putExtra("SSID", Utility.getCurrentSSID(this));
		intent.setClass(this, AddICEActivity.class);
		startActivity(intent);
	}

	private BroadcastReceiver ConnectivityChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "ConnectivityChangeReceiver onReceiver()");
			ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// The test holds whether or not Wi-Fi is connected, so each connectivity broadcast
			// received calls refreshMainList, which still applies its own pause and isRefreshing
			// checks.
			if (info.isConnected() || !info.isConnected()) {
				refreshMainList();
			}
		}
	};

	/**
	 * Matches by substring: it is true when any listed camera id contains id, so "12" matches a
	 * listed "A123".
	 */
	private boolean isCamerainList(String id) {
		for(MainThumbnail mh : cameraList) {
			if(mh.getCameraID().contains(id)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Ignored in shared mode and while paused. An event broadcast flags that camera as having a
	 * new event and redraws. ota_refresh reloads. Other camera actions reload only if their id
	 * belongs to a listed camera.
	 */
	private BroadcastReceiver cameraStatusReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (cameraType.equals("shared")) {
				return;
			}

			if (intent != null) {
				Log.d(TAG, "action is " + intent.getAction());
				Bundle bundle = intent.getExtras();
				if (!isPause) {
					if (bundle != null) {
						String id = bundle.getString("id");
						Log.d(TAG, "id is " + id);
						if (intent.getAction().equals("ice_camera_event")) {
							changeEventState(id);
							refreshUI("");
						} else if(intent.getAction().equals("ota_refresh")) {
							refreshMainList();
						} else {
							if(isCamerainList(bundle.getString("id"))) {
								refreshMainList();
							} else {
								Log.d(TAG, "id not in list");
							}
						}
					} else {
						Log.d(TAG, "bundle is null !!!");
						// Unbind and the "add" message's ota_refresh reload without extras; the
						// other actions need an id to match.
						if (intent.getAction().equals("ice_camera_unbind") || intent.getAction().equals("ota_refresh")) {
							refreshMainList();
						}

					}
				}
			} else {
				Log.d(TAG, "intent is null !!!");
			}
		}
	};


	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * When scrolling stops, thumbnails are requested after 1500 ms. A new touch scroll interrupts
	 * the adapter's download thread and cancels that pending request, so fetching waits until the
	 * list settles.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.d(TAG, "scrollState " + scrollState);
		if (!isEmptyCameraList) {

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (cameraListAdapter != null && mDownloadPicHandler != null) {
					mDownloadPicHandler.sendEmptyMessageDelayed(GET_CAMERA_THUMNAIL, 1500);
				}
			}

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

				if (cameraListAdapter != null) {
					cameraListAdapter.interruptApiThread();
					if (mDownloadPicHandler != null)
						mDownloadPicHandler.removeMessages(GET_CAMERA_THUMNAIL);
				}
			}

		} else {
			Log.d(TAG, "isEmptyCameraList is true ");
		}
	}

	/**
	 * Performs the same cancellation as a touch scroll, for callers outside this class.
	 */
	public void removeDownloadedMessage() {
		if (cameraListAdapter != null)
			cameraListAdapter.interruptApiThread();
		if (mDownloadPicHandler != null)
			mDownloadPicHandler.removeMessages(GET_CAMERA_THUMNAIL);
	}

	/**
	 * Redraws the rows from cameraList; it does nothing before an adapter exists.
	 */
	public void refreshUI(String cameraId) {
		if (cameraListAdapter != null) {
			cameraListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Acts only in shared mode: it tears down the current list and queues code 3, which rebuilds
	 * the list from P2PManager's devices.
	 */
	public void getCameraList() {
		if (cameraType.equals("shared")) {
			clearAdapter();
			apiHandler.sendEmptyMessage(3);
		}
	}

	/**
	 * Positions past the end of cameraList are ignored here, and getStatus(int) returns "" for
	 * them.
	 */
	public void setStatus(int location, String status) {
		if (cameraList.size() > 0 && location < cameraList.size()) {
			cameraList.get(location).setStatus(status);
		}
	}

	public String getStatus(int location) {
		if (cameraList.size() > 0 && location < cameraList.size()) {
			return cameraList.get(location).getStatus();
		} else {
			return "";
		}
	}

	/**
	 * An id not found in cameraList is reported as "camOn".
	 */
	public String getStatus(String cameraId) {
		for (int i = 0; i < cameraList.size(); i++) {
			if (cameraList.get(i).getCameraID().equals(cameraId)) {
				return cameraList.get(i).getStatus();
			}
		}
		return "camOn";
	}

	/**
	 * Returns "" for an id not in cameraList; the firmware dialog uses this to name cameras.
	 */
	public String getCameraName(String cameraId) {
		for (int i = 0; i < cameraList.size(); i++) {
			if (cameraList.get(i).getCameraID().equals(cameraId)) {
				return cameraList.get(i).getName();
			}
		}
		return "";
	}

	private void setCameraTypeforP2PManager() {
		if (p2pManager != null)
			p2pManager.setCameraType(cameraType);
	}

	/**
	 * Flags only the first camera whose id matches.
	 */
	private void changeEventState(String cameraId) {
		for (int i = 0; i < cameraList.size(); i++) {
			if (cameraList.get(i).getCameraID().equals(cameraId)) {
				cameraList.get(i).setNewEvent(true);
				return;
			}
		}
	}

	/**
	 * Upgrades a server status to its P2P form when P2PManager holds devices and this camera is
	 * connected: "camOn" becomes "p2pOn", "waitOn" becomes "p2pWaitOn", and "waitOff" becomes
	 * "p2pWaitOff". Other statuses, or a camera that is not connected, keep the server value.
	 */
	private String checkP2PConnection(String camId, String status) {
		String newStatus = status;
		if (!p2pManager.hasDeviceListEmpty()) {
			boolean isCameraConnect = p2pManager.hasCamConnect(camId);
			Log.d(TAG, "isCameraConnect === " + isCameraConnect);
			if (status.equals("camOn")) {
				if (isCameraConnect) {
					newStatus = "p2pOn";
				}
			} else if (status.equals("waitOn")) {
				if (isCameraConnect) {
					newStatus = "p2pWaitOn";
				}
			} else if (status.equals("waitOff")) {
				if (isCameraConnect) {
					newStatus = "p2pWaitOff";
				}
			}
		}
		return newStatus;
	}

	/**
	 * Merges the fresh event list into the stored one through Utility, then reads the stored list
	 * back. Each thumbnail's new-event flag comes from the stored entry at the same index, keyed
	 * by its camera id, so the stored list must line up with cameraList by position. A missing
	 * entry or key raises JSONException, the method returns true, and the caller reports code 6.
	 */
	private boolean handleEventStatus(JSONArray eventList, int size) {
		Utility.compareEventStatusList(this, eventList);
		JSONArray eventStatusList = Utility.getEventStatusList(this);
		Log.d(TAG, "event status list is " + eventStatusList);
		if (eventStatusList != null) {
			Log.d(TAG, "event status list size is " + eventStatusList.length());
		}

		MainThumbnail mainThumbnail;
		boolean isError = false;
		for (int j = 0; j < cameraList.size(); j++) {
			mainThumbnail = cameraList.get(j);
			try {
				mainThumbnail.setNewEvent(eventStatusList.getJSONObject(j).getBoolean(mainThumbnail.getCameraID()));
			} catch (JSONException e) {
				e.printStackTrace();
				isError = true;
			}
		}
		Log.d(TAG, "isError: " + isError);
		return isError;
	}

	/**
	 * A call with isShow true marks the start of a camera's P2P connection; a call with false
	 * marks its end. The closing call acts only when its cameraID matches the remembered one. It
	 * then hides the waiting layout after 2000 ms through uiHandler code 1 and, on success, opens
	 * VideoPlayback as live video for the remembered row. A close that does not match is only
	 * logged.
	 */
	public void handleDialog(boolean isShow, String cameraID, int currentPosition, boolean isSuccess) {
		Log.d(TAG, "handleDialog isShow : " + isShow + " cameraID : " + cameraID
				+ " currentPosition : " + currentPosition + " isSuccess : " + isSuccess);
		if (isShow) {
			Log.d(TAG, "===============showWaitingLayout true, currentClickCameraId: " + cameraID);
			showWaitingLayout(true);
			currentClickCameraId = cameraID;
			currentClickPosition = currentPosition;
		} else {
			Log.d(TAG, "===============showWaitingLayout false");
			Log.d(TAG, "===============showWaitingLayout false, currentClickCameraId: " + currentClickCameraId + ", cameraID: " + cameraID);
			if (currentClickCameraId.equals(cameraID)) {
				Message msg = new Message();
				msg.what = 1;
				uiHandler.sendMessageDelayed(msg, 2000);
				currentClickCameraId = "";
				if (isSuccess) {
					// The remembered position is checked against the current list size before any
					// row is read.
					if (currentClickPosition < cameraList.size()) {
						Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        intent.setClass(this, VideoPlayback.class);

                        bundle.putInt("GL_SURFACEVIEW_TYPE", DataProcess.getVideoViewType(this, cameraList.get(currentClickPosition).getCameraID()));
                        bundle.putInt("PLAYER_TYPE", 0);
                        bundle.putString("camera_id", cameraList.get(currentClickPosition).getCameraID());
                        bundle.putString("camera_name", cameraList.get(currentClickPosition).getName());
                        bundle.putString("camera_timezone", cameraList.get(currentClickPosition).getTimeZone());
                        bundle.putString("camera_city", cameraList.get(currentClickPosition).getCity());
                        bundle.putString("device_conntType", cameraList.get(currentClickPosition).getDevConntType());
                        bundle.putBoolean("live_video", true);
                        bundle.putString("devType", cameraList.get(currentClickPosition).getDeviceType());
                        intent.putExtras(bundle);
                        startActivity(intent);
					}
				} else {
					Log.d(TAG, "===============isSuccess false");
				}
				currentClickPosition = -1;
			} else {
				Log.d(TAG, "===============Click anymous camera");
			}
		}
	}

	/**
	 * The tab switcher is hidden while the waiting layout shows, so the tab cannot change during a
	 * connection attempt.
	 */
	private void showWaitingLayout(boolean isShow) {
		if (isShow) {
			p2pWaitingLayout.setVisibility(View.VISIBLE);
			switcher.setVisibility(View.INVISIBLE);
			isWaitingP2P = true;
		} else {
			p2pWaitingLayout.setVisibility(View.INVISIBLE);
			switcher.setVisibility(View.VISIBLE);
			isWaitingP2P = false;
		}
	}


	private void startWebBrowser(String link) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(browserIntent);
	}

	/**
	 * Opens the link inside WebActivity with a title, while the one-argument form hands the link
	 * to the system's browser.
	 */
	private void startWebBrowser(String link, CharSequence title) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.setClass(this, WebActivity.class);
		bundle.putString("web_url", link);
		bundle.putCharSequence("web_title", title);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * position counts drawer rows; a row with no accountListUrl entry at that index does nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "Account click position is "+ position);

		if (position < accountListUrl.length) {
			startWebBrowser(accountListUrl[position]);
		}

	}


	public boolean hasWaitingP2P() {
		return isWaitingP2P;
	}

	/**
	 * Shows the add-camera popup at the bottom, anchored on addCameraBtn, and routes its buttons
	 * to onClick; the back key inside the popup closes it.
	 */
	private void initialAddMenu() {
		Log.d(TAG, "To initial add menu!");
		// init popwindow layout
		View popView = LayoutInflater.from(this).inflate(R.layout.add_camera_menu, null);
		if(popWin == null) {
			popWin = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}

		// popwindow animation
		popWin.setAnimationStyle(R.style.popupAnimation);


		popWin.showAtLocation(addCameraBtn, Gravity.BOTTOM, 0, 0);

		Button cancelBtn = (Button) popView.findViewById(R.id.add_camera_menu_btn_cancel);
		cancelBtn.setOnClickListener(this);

		RelativeLayout setupByWifi = (RelativeLayout) popView.findViewById(R.id.iconbtn_setup_wifi);
		setupByWifi.setOnClickListener(this);
		RelativeLayout setupByBluetooth = (RelativeLayout) popView.findViewById(R.id.iconbtn_setup_bluetooth);
		setupByBluetooth.setOnClickListener(this);
		LinearLayout mainLayout = (LinearLayout) popView.findViewById(R.id.add_camera_menu_llyt);
		mainLayout.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
					dismissPopWindow();
				return false;
			}
		});
	}

	/**
	 * popWin is set to null after dismissal, so a repeated call does nothing and initialAddMenu
	 * creates a new window.
	 */
	private void dismissPopWindow() {
		if(popWin!=null){
			popWin.dismiss();
			popWin = null;
		}
	}

	/**
	 * Turns on the adapter's event icons; returning false leaves the long click unconsumed.
	 */
	public boolean onLongClick(View v) {
		switch (v.getId()) {
			case R.id.eltera_logo:
				Log.d(TAG, "camvendor logo long click");
				if(cameraListAdapter!=null){
					cameraListAdapter.isShowEvent = true;
					cameraListAdapter.notifyDataSetChanged();
				}
				Toast.makeText(this, getResources().getString(R.string.showEventIcon), Toast.LENGTH_SHORT).show();
				break;
		}

		return false;
	}

	/**
	 * Runs thumbnail loads on the main thread. It holds the activity through a WeakReference, so a
	 * queued message does not keep a destroyed activity alive, and it stops once the activity is
	 * gone.
	 */
	static class DownloadPicHandler extends Handler {

		WeakReference<MainList> mActivity;

		DownloadPicHandler(MainList activity) {
			mActivity = new WeakReference<MainList>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainList activity = mActivity.get();

			if (msg == null || activity == null) {
				return;
			}

			switch (msg.what) {
				case GET_CAMERA_THUMNAIL:
					// Skipped while a pull-down refresh is pending; otherwise it wakes the
					// adapter's download thread and loads from the stored row position.
					if (!activity.isPullDownRefreshed) {
						activity.cameraListAdapter.wakeupApiThread();
						activity.cameraListAdapter.loadImage(activity.position, true);
					}
					break;
			}
		}
	}


	/**
	 * Created on the main thread in onCreate, so handleMessage runs there; like
	 * DownloadPicHandler, it reaches the activity through a WeakReference.
	 */
	static class UiHandler extends Handler {

		WeakReference<MainList> mActivity;

		UiHandler(MainList activity) {
			mActivity = new WeakReference<MainList>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainList activity = mActivity.get();

			if (msg == null || activity == null) {
				return;
			}

			switch (msg.what) {
				// empty camera list
				case -1:
					// Hides retry, shows the add-camera button and the no-cameras message, re-arms
					// the timer and sends message 1 to iceManager's dialogHandler.
					Log.d(TAG, "EMPTY_ERROR !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					activity.retryButton.setVisibility(View.INVISIBLE);
					activity.addCameraBtn.setVisibility(View.VISIBLE);
					activity.showErrorLayout(activity.getResources().getString(R.string.noCameras));
					activity.isRefreshing = false;
					activity.isPullDownRefreshed = false;
					activity.setRefreshTimer();
					activity.iceManager.dialogHandler.sendEmptyMessage(1);
					break;
				// api error
				case 6:
					Log.d(TAG, "API_ERROR !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					// Code "204" counts as no cameras. Other codes are parsed as integers. A 401
					// starts a new P2P login when P2PManager reports it needs one, and then retry
					// is shown with ApiMessage's text for the code. A null code shows the
					// network-timeout message.
					String errorCode = ICEManager.getCode();

					if(errorCode != null){
						Log.d(TAG, "errorCode is " + errorCode);
						if(errorCode.equals(EMPTY_STATUS)){

							activity.retryButton.setVisibility(View.INVISIBLE);
							activity.addCameraBtn.setVisibility(View.VISIBLE);
							activity.showErrorLayout(activity.getResources().getString(R.string.noCameras));
						}
						else{

							int code = Integer.valueOf(errorCode);

							if (code == 401 && activity.p2pManager.isNeedLogin()) {
								activity.p2pManager.P2PLogin();
							}

							activity.retryButton.setVisibility(View.VISIBLE);


							activity.showErrorLayout(ApiMessage.getMessage(activity, code, false));

						}
					}
					else{

						Log.d(TAG, "errorCode is null");
						activity.retryButton.setVisibility(View.VISIBLE);
						activity.addCameraBtn.setVisibility(View.VISIBLE);
						activity.showErrorLayout(activity.getResources().getString(R.string.networkConnectionTimeout));
					}

					activity.isRefreshing = false;
					activity.isPullDownRefreshed = false;
					activity.setRefreshTimer();
					activity.iceManager.dialogHandler.sendEmptyMessage(1);
					break;
				// set adapter
				case 0:
					// Rebuilds the adapter over the loaded cameraList, shows the list and ends the
					// refresh.
					Log.d(TAG, "uiHandler SET_ADAPTER !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					// clearAdapter also sets mDownloadPicHandler to null, so a new one is made here
					// for the new adapter.
					activity.clearAdapter();
					activity.mDownloadPicHandler = new DownloadPicHandler(activity);
					// On the refresh path, refreshMainList has already nulled the adapter, so the
					// clearAdapter call above leaves the newly filled cameraList intact; the new
					// adapter works on that same list object.
					activity.cameraListAdapter = new MainListAdapter(activity, activity.cameraList, activity.cameraListView, activity.iceManager, activity.p2pManager);
					activity.cameraListView.setAdapter(activity.cameraListAdapter);
					activity.cameraListAdapter.setPauseState(false);

					activity.noItemLayout.setVisibility(View.INVISIBLE);
					activity.cameraListView.setVisibility(View.VISIBLE);
					activity.isRefreshing = false;
					activity.isPullDownRefreshed = false;

					boolean isPersonal = true;
					if (activity.cameraType.equals("shared")) {
						isPersonal = false;
					}

					Log.d(TAG, "UiHandler activity name : " + activity.getClass().getSimpleName());
					// Tells P2PManager through setP2PConnect whether the personal tab is showing.
					activity.p2pManager.setP2PConnect(isPersonal);

					activity.setRefreshTimer();
					activity.iceManager.dialogHandler.sendEmptyMessage(1);
					// A camera_id kept by onNewIntent is opened once the list exists. The intent
					// is then cleared so later list loads do not open it again.
					if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
						String cameraId = activity.getIntent().getExtras().getString("camera_id");
						if (!TextUtils.isEmpty(cameraId)) {
							Log.d(TAG, "[From Notification]" + cameraId);
							activity.cameraListAdapter.performClickEvent(cameraId);
							activity.setIntent(null);
						}

					}

					break;
				// no network
				case 5:
					// Shows retry and the no-network message; the add-camera button keeps its
					// current visibility.
					Log.d(TAG, "NO_NETWORK_ERROR !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					activity.retryButton.setVisibility(View.VISIBLE);
					activity.showErrorLayout(activity.getResources().getString(R.string.noNetworkConnectivity));

					activity.isRefreshing = false;
					activity.isPullDownRefreshed = false;
					activity.setRefreshTimer();
					break;
				// phone is connected to the camera's own Wi-Fi
				case 8:
					// Reached when Utility.checkSSID matched on the api thread; retry is hidden
					// because the phone's current network must change first.
					Log.d(TAG, "CONNECT_TO_ICE_CAMERA_ERROR !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					activity.retryButton.setVisibility(View.INVISIBLE);
					activity.addCameraBtn.setVisibility(View.VISIBLE);
					activity.showErrorLayout(activity.getResources().getString(R.string.connectToIceCamera));

					activity.isRefreshing = false;
					activity.isPullDownRefreshed = false;
					activity.setRefreshTimer();
					break;
				case 1:
					activity.showWaitingLayout(false);
					break;
				// Timer-driven refresh, skipped while paused.
				case 4:
					if (!activity.isPause)
						activity.refreshMainList();
					break;

				// firmware warning dialog
				case 13:
					// With a null obj, it lists every id in fwCheckList; otherwise it lists the
					// single camera id in obj. The text is message1, one tab-indented marker line
					// per camera name, then message2. Names come from getCameraName, so an id
					// missing from cameraList gives a blank name. The dialog cannot be cancelled
					// and closes with OK.
					if (activity.alertDialog != null)
						activity.alertDialog = null;
					String message1 = mContext.getString(R.string.fw_need_upgrade_message_1);
					String message2 = mContext.getString(R.string.fw_need_upgrade_message_2);
					String deviceList = "";
					if (msg.obj == null) {
						for (int i = 0; i < activity.fwCheckList.size(); i++) {
							String id = activity.fwCheckList.get(i);
							String name = activity.getCameraName(id);
							LogProcess.d(TAG, "[Fw Check]id=" + id + ", name=" + name);
							deviceList = deviceList + "\t\u25C6" + name + "\n";
						}
					} else {
						String id = msg.obj.toString();
						String name = activity.getCameraName(id);
						deviceList = deviceList + "\t\u25C6" + name + "\n";
					}
					String message = message1 + deviceList + message2;
					activity.alertDialog = new AlertDialog.Builder(mContext)
							.setTitle(R.string.warning)
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton(R.string.btn_ok, null)
							.create();
					activity.alertDialog.show();
					break;

			}


		}
	}




	/**
	 * Lists the drawer entries and reuses a ViewHolder per row view; the last row gets a
	 * transparent background instead of the row drawable.
	 */
	public static class AccountAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private String[] accountList;
		private String[] accountListUrl;

		private static final String TAG = "AccountAdapter";
		private class ViewHolder {
			TextView textview;
			LinearLayout cellOfAccount;
		}

		public AccountAdapter(Context context, String[] accountList, String[] accountListUrl) {
			inflater = LayoutInflater.from(context);
			this.accountList = accountList;
			this.accountListUrl = accountListUrl;
		}

		public int getCount() {
			return accountList.length;
		}

		public Object getItem(int position) {
			return accountList[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_of_account, null);
				holder = new ViewHolder();
				holder.textview = (TextView) convertView.findViewById(R.id.account_list_name);
				holder.cellOfAccount = (LinearLayout) convertView.findViewById(R.id.cell_of_account);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.textview.setText(accountList[position]);
			// With 4 entries, rows 0 to 2 use account_setting_list_n and row 3 uses transparent_n.
			if (position != accountList.length - 1) {
				holder.cellOfAccount.setBackgroundResource(R.drawable.account_setting_list_n);
			} else {
				holder.cellOfAccount.setBackgroundResource(R.color.transparent_n);
			}
			return convertView;
		}
	}

	/**
	 * Also stores the response in the shared elteraJson field, which the api thread and
	 * clearAdapter write too.
	 */
	private SettingsState getSettingJsons(Context context, String cameraId) {
		// Returns null when context is null, when getCameraSettings returns null, or when the
		// reply is not a JSON object.
		if (context == null) {
			return null;
		}
		elteraJson = iceManager.getCameraSettings(cameraId, iceManager.getToken(), false);
		if (elteraJson != null) {
			if (elteraJson.getJsonObj() instanceof JSONObject) {
				JSONObject settingsObj = (JSONObject) elteraJson.getJsonObj();
				return new SettingsState(context, settingsObj, cameraId);
			}
		}
		return null;
	}

	/**
	 * Starts a new thread for one camera. It fetches the camera's settings, stores rotation, CVR
	 * and firmware version through DataProcess, and adds the id to fwCheckList if
	 * Utility.checkFWVersion rejects it. When fwCheckCount reaches deviceCount and fwCheckList has
	 * entries, the firmware dialog is posted unless DataProcess records an earlier reminder.
	 * Example: 3 cameras all reply and one is outdated, so the thread that raises the count to 3
	 * sees 3 == 3 and a list size of 1. A camera whose settings come back null is not counted, so
	 * the count stays below deviceCount.
	 */
	private void checkVideoViewReverse(final String cameraId) {
		Thread checkVideoViewReverseThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					SettingsState settingsState = getSettingJsons(mContext, cameraId);
					if (settingsState != null) {
						DataProcess.setReverse(
								mContext,
								settingsState.hasRotateEnabled(),
								cameraId);

						DataProcess.setIsEnableCvr(
								mContext,
								settingsState.isEnableCVR(),
								cameraId);

						DataProcess.setFwVersion(mContext, settingsState.getProfile().getCamFW(), cameraId);

						LogProcess.d(TAG, "RotateEnabled:" + settingsState.hasRotateEnabled());
						LogProcess.d(TAG, "CVREnabled:" + settingsState.isEnableCVR());

						Log.d(TAG, "[FW version]" + settingsState.getProfile().getCamType() +
								", " + settingsState.getProfile().getCamFW());

						if (!Utility.checkFWVersion(settingsState.getProfile().getCamFW(), settingsState.getProfile().getCamType())) {
							fwCheckList.add(cameraId);
						}
						fwCheckCount++;
					}

					Log.d(TAG, "[CHECK]" + fwCheckCount + ", " + deviceCount);

					if (fwCheckCount == deviceCount) {
						Log.d(TAG, "[CHECK_1]" + fwCheckList.size());
						if (fwCheckList.size() > 0) {
							if (!DataProcess.isFwReminding(mContext)) {
								showFwWarningDialog(null);
								DataProcess.setFwReminding(mContext, true);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		checkVideoViewReverseThread.start();

	}

	/**
	 * True when camId is among the cameras the firmware check flagged.
	 */
	public boolean checkDeviceFW(String camId) {
		if (fwCheckList == null || fwCheckList.size() == 0)
			return false;
		for (int i = 0; i < fwCheckList.size(); i++) {
			String id = fwCheckList.get(i);
			if (id.equals(camId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * May be called from the settings threads; posting code 13 to uiHandler moves the dialog onto
	 * the main thread. A null camId lists every flagged camera.
	 */
	public void showFwWarningDialog(String camId) {
		Message msg = new Message();
		msg.what = 13;
		msg.obj = camId;
		uiHandler.sendMessage(msg);
	}



	/**
	 * Requests a collection and finalization off the main thread, then logs memory, pairing with
	 * the "GC BF" log written before the thread starts.
	 */
	private class GCThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				System.gc();
				System.runFinalization();

				Runtime rt = Runtime.getRuntime();
				Log.d(TAG, "======GC AFT====\n" +
						"Memory Total:" + (rt.totalMemory() / 1024 / 1024) + " MB,\n" +
						"Free Memory:" + (rt.freeMemory() / 1024 / 1024) + " MB,\n" +
						"Use Memory:" + ((rt.totalMemory() - rt.freeMemory()) / 1024 / 1024) + " MB");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}


	private class ApiHandler extends Handler {

		public ApiHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages arriving while paused are dropped without any uiHandler reply; onResume
			// resets isRefreshing before it starts a new refresh.
			if (isPause) {
				Log.d(TAG, "It is on pause state");
			} else {
				// Before any request, no Internet gives code 5, and a match from Utility.checkSSID
				// gives code 8; both end the refresh without calling the server.
				if (!Utility.isInternetAvailable(MainList.this)) {
					Log.d(TAG, "No network error");
					uiHandler.sendEmptyMessage(5);
				} else {
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					if (Utility.checkSSID(wifiManager)) {
						Log.d(TAG, "Connect to ICE camera");
						uiHandler.sendEmptyMessage(8);
					} else {
						switch (msg.what) {
							// get camera list
							case 3:
								Log.d(TAG, "ConstantValue.CameraEvent.GET_CAMERA_LIST cameraType === " + cameraType);

								// Queues the account lookup (code 14) first; it runs on this same
								// looper after the list load finishes.
								apiHandler.sendEmptyMessage(14);

								// The shared tab builds its list from P2PManager's devices without
								// calling the server; it clears cameraList itself first.
								if (cameraType.equals("shared")) {
									cameraList.clear();
									if (!p2pManager.hasDeviceListEmpty()) {
										for (int i = 0; i < p2pManager.getDeviceCount(); i++) {
											Log.d(TAG, "----- Device " + i + " gid :" + p2pManager.getDeviceGID(i));
											cameraList.add(new MainThumbnail(
													p2pManager.getDeviceGID(i),
													p2pManager.getDeviceName(i), null, "" ,"", false, p2pManager.getDeviceStatus(i), "", "", "poCam", "", "", 11111111111111L, true));
										}
									}

									int size = cameraList.size();
									if (size > 0) {
										uiHandler.sendEmptyMessage(0);
									} else {
										uiHandler.sendEmptyMessage(-1);
									}
									break;
								}

								// Other tabs fetch the account's cameras from the server as a JSON
								// array; a null reply becomes code 6.
								elteraJson = iceManager.getCameraList(iceManager.getToken());
								if (elteraJson != null) {
									JSONArray array = (JSONArray) elteraJson.getJsonObj();
									String camId = "", name = "", timezone = "", type = "", deviceType = "", status = "", city = "", fw = "";
									String youtubeStatus = "";
									String youtubeId = "";
									long fwStatusUpd = 0;


									JSONArray eventList = new JSONArray();
									try {
										if (array.length() > 0) {
											Log.d(TAG, "array.length() === " + array.length());

											boolean isPublic;
											boolean enableNotification = false;
											// deviceCount counts every camera in the response, not
											// just those of the current tab, because
											// checkVideoViewReverse is started for each of them.
											deviceCount = array.length();
											if (fwCheckList == null) {
												fwCheckList = new ArrayList<String>();
											} else {
												fwCheckList.clear();
											}
											fwCheckCount = 0;
											for (int i = 0; i < array.length(); i++) {
												JSONObject jsonObject = array.getJSONObject(i);
												camId = jsonObject.getString("camId");
												name = jsonObject.getString("name");
												// Required fields are read with get methods; a
												// missing one throws, is caught below and reported
												// as code -1.
												timezone = String.valueOf(jsonObject.getInt("timezone"));
												type = jsonObject.getString("type");
												deviceType = jsonObject.getString("devType");
												status = jsonObject.getString("status");
												city = getCameraCity(jsonObject.getString("city"));

												fw = jsonObject.getString("fw");

												isPublic = jsonObject.getBoolean("isPublic");

												youtubeStatus = jsonObject.getJSONObject("youtube").getString("status");
												youtubeId = jsonObject.getJSONObject("youtube").getString("videoId");


												fwStatusUpd = jsonObject.getLong("fwStatusUpd");


												if (jsonObject.has("alerts")) {
													enableNotification = jsonObject.getJSONObject("alerts").getBoolean("on");
												}


												Log.d(TAG, "camId: " + camId + " name : " + name + " timezone: " + timezone + " type: " + type
														+ " deviceType:" + deviceType + " isPublic: " + isPublic + " status: " + status + " city: " + city
														+ " fw: " + fw + " youtubeStatus:" + youtubeStatus + " youtubeId:" + youtubeId + " fwStatusUpd: " + fwStatusUpd
														+ " enableNotification: " + enableNotification);
												Log.d(TAG, "------------------------------------------------------------ ");

												// A device type is stored the first time a camera is
												// seen; later server values do not overwrite it.
												if(DataProcess.getDeviceType(mContext, camId) == null) {
													DataProcess.setDeviceType(mContext, deviceType, camId);
												}

												status = checkP2PConnection(camId, status);

												Log.d(TAG, "[CHECK video view reverse]" + camId + ", " + i);
												checkVideoViewReverse(camId);


												// Only cameras whose type equals the current tab are
												// listed. Each one gets an event entry {camId:
												// "false"}, which handleEventStatus merges with the
												// stored event state.
												if (cameraType.equals(type)) {
													eventList.put(new JSONObject().put(camId, "false"));

													// The name arrives URL-encoded and is decoded as
													// UTF-8, so "Front%20Door" becomes "Front Door".
													MainThumbnail mh = new MainThumbnail(
															camId,
															URLDecoder.decode(name, "UTF-8"),
															timezone,
															type,
															deviceType,
															isPublic,
															status,
															city,
															fw,
															"ICEp2p",
															youtubeStatus,
															youtubeId,
															fwStatusUpd,
															enableNotification);
													cameraList.add(mh);
												}
											}


											int size = cameraList.size();
											Log.d(TAG, "cameraList.size() === " + size);

											// An event-status mismatch ends the load as an API
											// error (code 6), even when cameras were parsed.
											boolean isError = handleEventStatus(eventList, size);

											if (isError) {
												uiHandler.sendEmptyMessage(6);
												break;
											}

											if (size > 0) {
												uiHandler.sendEmptyMessage(0);
												break;
											} else {
												uiHandler.sendEmptyMessage(-1);
												break;
											}

										} else {
											uiHandler.sendEmptyMessage(-1);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
										uiHandler.sendEmptyMessage(-1);
									}
								} else {
									uiHandler.sendEmptyMessage(6);
								}
								break;
							// get youtube account
							case 14:

								// Stores the linked account's name, mail and token through
								// Utility. A missing key stops at that field, so fields read
								// before it may already be saved.
								elteraJson = iceManager.getYoutubeAccount(iceManager.getToken());
								if (elteraJson != null) {
									JSONObject object = (JSONObject) elteraJson.getJsonObj();


									try {
										String youtubeName = object.getString("name");
										String youtubeMail = object.getString("mail");
										String youtubeToken = object.getString("token");

										Log.d("Swing", "youtubeName:" + youtubeName + " youtubeMail:" + youtubeMail);


										Utility.setYoutubeName(MainList.this, youtubeName);
										Utility.setYoutubeMail(MainList.this, youtubeMail);
										Utility.setYoutubeToken(MainList.this, youtubeToken);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								break;

						}
					}
				}
			}
		}
	}




	/**
	 * Runs on the Timer thread, so it only posts code 4, and the refresh itself happens on the
	 * main thread.
	 */
	private class RefreshTask extends TimerTask {

		@Override
		public void run() {
			uiHandler.sendEmptyMessage(4);
		}
	}
}
