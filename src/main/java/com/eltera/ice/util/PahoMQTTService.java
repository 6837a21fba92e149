/*
 * Runs an Android background service that fetches MQTT broker credentials and a topic from the
 * server through ICEManager, connects a Paho client, and turns incoming messages into
 * notifications and in-app broadcasts. serviceStart sends ACTION_START, and onStartCommand then
 * calls getMqttInfo on a worker thread. That thread calls init to build the client and connect to
 * subscribe on a second thread; connect then pulls queued messages with checkMQTTMessage. Live
 * messages of type 5 trigger the same pull, while type 6 carries content dispatched by its TLV
 * type or as decoded JSON. The client and contexts are static, so stopMQTT and
 * isMQTTServiceConnected act on the one client the service last created.
 */
package com.eltera.ice.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.eltera.ice.EventList;
import com.eltera.ice.MainList;
import com.eltera.ice.R;
import com.eltera.ice.p2p.util.P2PManager;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.process.SaveImage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class PahoMQTTService extends Service {
	private static final String TAG = "PahoMQTTService";
	/**
	 * Incremented on every notification so each one gets its own id and none replaces an earlier
	 * one; it restarts at 0 with each service instance.
	 */
	private int NOTIFY_ID = 0;
	/**
	 * Set in onCreate; the static methods and the MQTT callback read it, so they rely on the
	 * service having been created first.
	 */
	private static Context mContext;
	/**
	 * Set only when serviceStart receives an Activity; getMqttInfo prefers it over the service
	 * context when building ICEManager.
	 */
	private static Context mActivityContext;
	private ICEManager mICEManager;
	private String mAccountID;
	private String mAccountPWD;
	/**
	 * Shared across service instances; init closes the previous client before replacing it.
	 */
	private static MqttClient mMQTTClient;
	private MqttConnectOptions mMQTTOptions;
	private static final int MQTT_CONNECTION_LOST = 0;
	private static final int MQTT_CONNECT_FAILE = 1;
	/**
	 * Set by serviceStart; when false, connection failures and losses are only logged and never
	 * shown as toasts.
	 */
	private static boolean isDebugMode = false;
	/**
	 * Only ACTION_STOP is compared in onStartCommand, so any other intent, including a null intent
	 * on restart, takes the start path.
	 */
	public static final String ACTION_START = "start listening notification";
	public static final String ACTION_STOP = "stop listening";
	private String mHost;
	private String myTopic;
	private String mClientId;
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, which is the main
	 * thread for a service, so toasts requested from MQTT threads are shown there.
	 */
	private Handler toastHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Codes other than the two constants are ignored.
			switch (msg.what) {
			case MQTT_CONNECT_FAILE:
				Toast.makeText(mContext, "MQTT connect faile", Toast.LENGTH_SHORT).show();
				break;
			case MQTT_CONNECTION_LOST:
				Toast.makeText(mContext, "MQTT connection lost", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate()");
		super.onCreate();
		// Must be assigned before anything else, because sendNotification, stopMQTT and the
		// message callback all read mContext.
		mContext = this;
		// From Android 8 on, a notification shows only on a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
		}
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		Log.d(TAG, "onBind()");
		// Returns null, so the service cannot be bound and works only through startService.
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		// Disconnects and then starts the service again; if disconnect throws, the restart is
		// skipped because both steps share this try.
		try {
			if (mMQTTClient != null) {
				mMQTTClient.disconnect();
			}
			// Called with the service context, not an Activity, so mActivityContext keeps whatever
			// it held before.
			serviceStart(mContext);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
		// A stop request only disconnects and broadcasts; the service itself keeps running.
		if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			stopMQTT();
			return super.onStartCommand(intent, flags, startId);
		}
		// Without a stored client token no broker info is fetched and the service stays idle.
		if (Utility.getClientToken(mContext) != null) {
			getMqttInfo();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void startReconnect() {
		Log.d(TAG, "startReconnect()");
	}

	/**
	 * Needs mHost, mClientId, mAccountID and mAccountPWD from getMqttInfo; any failure is printed
	 * and leaves mMQTTClient unset or stale.
	 */
	private void init() {
		Log.d(TAG, "init()");
		try {
			if (mMQTTClient != null) {
				try {
					// Force-closes the old client so it does not stay alive beside the new one
					// that uses the same client id.
					mMQTTClient.close(true);
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
			// In-flight QoS state is kept only in memory and is lost with the process.
			mMQTTClient = new MqttClient(mHost, mClientId,
					new MemoryPersistence());
			mMQTTOptions = new MqttConnectOptions();
			// With a clean session the broker keeps no subscription across connections, which is
			// why connect subscribes again each time.
			mMQTTOptions.setCleanSession(true);
			mMQTTOptions.setUserName(mAccountID);
			mMQTTOptions.setPassword(mAccountPWD.toCharArray());
			// Gives up connecting after 10 seconds and pings the broker every 20 seconds of idle
			// time.
			mMQTTOptions.setConnectionTimeout(10);
			mMQTTOptions.setKeepAliveInterval(20);
			mMQTTClient.setCallback(new MqttCallback() {

				@Override
				public void connectionLost(Throwable cause) {
					// Nothing reconnects here; the client stays down until the service is started
					// again.
					Log.d(TAG, "connectionLost()");
					if (isDebugMode)
						toastHandler.sendEmptyMessage(MQTT_CONNECTION_LOST);
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
					Log.d(TAG,
							"deliveryComplete() token:" + token.isComplete());
				}

				@Override
				public void messageArrived(String topicName, MqttMessage message) throws Exception {
					Log.d(TAG, "messageArrived() topicName:" + topicName + " message:" + message);
					// The payload must be JSON with an integer "type"; otherwise the exception
					// leaves messageArrived, and Paho treats that as a lost connection.
					JSONObject messageObj = new JSONObject(message.toString());
					// Type 5 only signals that messages are waiting; checkMQTTMessage then fetches
					// them over the network on this callback thread.
					if (messageObj.getInt("type") == 5) {
						Log.d(TAG, "Receive type 5 MQTT msg");
						checkMQTTMessage();
					} else if (messageObj.getInt("type") == 6) {
						Log.d(TAG, "Receive type 6 MQTT msg");
						if (messageObj.has("content")) {
							// TLV types other than "0003" and "0001", and any case below that does
							// not return, fall through to the decoded-JSON handling further down.
							String typeOfTLV = Utility.getTypeOfTLVMessage(messageObj.getString("content"));
							Log.d(TAG, "======TLV type:" + typeOfTLV);
							String src = null;
							if (messageObj.has("src")) {
								src = messageObj.getString("src");
							}
							if (typeOfTLV.equalsIgnoreCase("0003")) {
								if (src != null && !src.equalsIgnoreCase("system-CVR")) {
									// The raw content string, not a decoded form, is handed to the
									// P2P library keyed by the sender; messages from "system-CVR"
									// or with no src fall through.
									byte[] byteMessage = messageObj.getString("content").getBytes();
									Log.d(TAG, "P2PManager.sendMessageToP2PLib(src, byteMessage)");
									P2PManager.sendMessageToP2PLib(src, byteMessage);
									return;
								}
							} else if (typeOfTLV.equalsIgnoreCase("0001")) {

								TLVData tlvData = Utility.parseMqttMessageToTLVData(messageObj.getString("content"));
								if (tlvData != null) {
									// cmd: 0034 ; cmdclass: 000a
									if (tlvData.getCmdType().equalsIgnoreCase("0034") && tlvData.getCmdClass().equalsIgnoreCase("000a")) {

										// Only cmd 0034 of class 000a arrives here; its value must
										// be JSON with a "type" field to be handled, else
										// processing falls through.
										String content = tlvData.getVal();
										if (content != null) {
											JSONObject contentObj = new JSONObject(content);
											if (contentObj.has("type")) {
												if (contentObj.has("time"))
													getTimeFormat(Long.parseLong(contentObj.getString("time")) * 1000);
												Log.d(TAG, "[Comes Event 1]" + src);
												// "ev-md" notifies motion and "ev-vd" notifies
												// sound, with src as the title; other types still
												// mark the event status and broadcast.
												if (contentObj.getString("type").equalsIgnoreCase("ev-md")) {
													String notification = mContext.getResources().getString(R.string.motionEventNotify);
													sendNotification(notification, src);
												} else if (contentObj.getString("type").equalsIgnoreCase("ev-vd")) {
													String notification = mContext.getResources().getString(R.string.soundEventNotify);
													sendNotification(notification, src);
												}
												// Requires an "id" field, otherwise getString throws
												// and no broadcast is sent.
												Utility.setEventListCameraStatus(mContext, contentObj.getString("id"), true);
												Intent intent = new Intent();
												intent.setAction("ice_camera_event");
												// The broadcast carries the sender src as the id and
												// an empty name, unlike the decoded path below,
												// which uses the content's id and name.
												intent.putExtra("id", src);
												intent.putExtra("name", "");
												mContext.sendBroadcast(intent);
												return;
											}
										}
									}
								}
							}

							// Fallback path: the content is decoded with
							// Utility.stringBase64Decode and parsed as JSON, and only content with
							// an "id" is acted on.
							String content = Utility.stringBase64Decode(messageObj.getString("content"));
							Log.d(TAG, "content:" + content);
							JSONObject contentObj = new JSONObject(content);
							String cameraName = "";
							if (contentObj.has("id")) {
								String cameraId = contentObj.getString("id");
								if (contentObj.has("name")) {
									cameraName = contentObj.getString("name");
								}
								if (contentObj.has("time")) {
									getTimeFormat(Long.parseLong(contentObj.getString("time")) * 1000);
								}
								if (contentObj.has("type")) {
									// One intent serves every type; when no branch sets an action,
									// it is still broadcast with only its extras.
									Intent intent = new Intent();
									if (contentObj.getString("type").equals("status")) {
										if (contentObj.has("value")) {
											// Maps status values to actions, for example "camOn"
											// gives ice_camera_on; an unknown value leaves no
											// action but still adds id and name.
											if (contentObj.getString("value").equals("disconn")) {
												intent.setAction("ice_camera_disconnect");
											} else if (contentObj.getString("value").equals("camOn")) {
												intent.setAction("ice_camera_on");
											} else if (contentObj.getString("value").equals("camOff")) {
												intent.setAction("ice_camera_off");
											} else if (contentObj.getString("value").equals("waitOn")) {
												intent.setAction("ice_camera_wait_on");
											}
											intent.putExtra("id", contentObj.getString("id"));
											intent.putExtra("name", cameraName);
										}
									} else if (contentObj.getString("type").equals("events")) {
										if (contentObj.has("value")) {
											Log.e("notification", "notification " + contentObj.toString());
											// Motion and sound use event notifications that carry
											// the camera id; "disconn" posts a plain offline
											// notification and returns before the status update
											// and broadcast.
											if (contentObj.getString("value").equals("motion")) {
												String notification = mContext.getResources().getString(R.string.motionEventNotify);
												sendEventNotification(notification, cameraName, cameraId);
											} else if (contentObj.getString("value").equals("sound")) {
												String notification = mContext.getResources().getString(R.string.soundEventNotify);
												sendEventNotification(notification, cameraName, cameraId);
											} else if (contentObj.getString("value").equals("disconn")) {
												String notification = mContext.getResources().getString(R.string.cameraOfflineNoitfy);
												sendNotification(notification, cameraName);
												return;
											} 
										}
										// Reached for any events value except "disconn", including
										// unknown ones and a missing value.
										Utility.setEventListCameraStatus(mContext, contentObj.getString("id"), true);
										intent.setAction("ice_camera_event");
										intent.putExtra("id", contentObj.getString("id"));
										intent.putExtra("name", cameraName);
										
									} else if (contentObj.getString("type").equals("youtube")) {
										if (contentObj.has("value")) {
											// The value itself becomes the action, and setPackage
											// keeps the broadcast inside this app.
											intent.setAction(contentObj.getString("value"));
											intent.setPackage(mContext.getPackageName());
										}
									} else if (contentObj.getString("type").equals("sdcard")) {
										// Sdcard messages only notify; the intent gets no action
										// before the broadcast below.
										Log.e("notification", "sdcard notification " + contentObj.toString());
										if (contentObj.has("value")) {
											if (contentObj.getString("value").equals("status")) {
												String notification = mContext.getResources().getString(R.string.sdcardRemovedEventNotify);
												sendEventNotification(notification, cameraName, cameraId);
											} else if (contentObj.getString("value").equals("threshold")) {
												String notification = mContext.getResources().getString(R.string.sdcardThresholdRemainedEventNotify);
												sendEventNotification(notification, cameraName, cameraId);
											}
										}
									}
									// Sent even when the intent has no action.
									mContext.sendBroadcast(intent);
								}
							}
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void connect() {
		Log.d(TAG, "connect()");
		// Connecting blocks, so it runs on its own thread; Looper.prepare gives that thread a
		// looper.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Looper.prepare();
					mMQTTClient.connect(mMQTTOptions);
					// Subscribes at QoS 1 on every connect because of the clean session, then
					// pulls messages queued on the server while offline.
					mMQTTClient.subscribe(myTopic, 1);
					checkMQTTMessage();
				} catch (Exception e) {
					e.printStackTrace();
					// A failed connect is only printed or toasted; no retry is scheduled.
					if (isDebugMode)
						toastHandler.sendEmptyMessage(MQTT_CONNECT_FAILE);
				}
			}
		});
		thread.start();
	}

	private void getMqttInfo() {
		Log.d(TAG, "getMqttInfo()");
		// Network requests run off the main thread; init and connect follow on this same thread,
		// in that order.
		Thread thread = new Thread() {
			public void run() {
				try {
					Looper.prepare();
					if (mActivityContext == null) {
						mICEManager = new ICEManager(mContext);
					} else {
						mICEManager = new ICEManager(mActivityContext);
					}
					// The "MSG" reply must hold info.account.id and pwd and
					// info.profile.mqtt_server, mqtt_server_port, topic and client_id; a missing
					// key throws and skips init, connect and the start broadcast.
					ElteraJson mqttJson = mICEManager.getServiceInfo(mICEManager.getToken(), "MSG");
					if (mqttJson != null) {
						JSONObject obj = (JSONObject) mqttJson.getJsonObj();
						mAccountID = obj.getJSONObject("info").getJSONObject("account").getString("id");
						mAccountPWD = obj.getJSONObject("info").getJSONObject("account").getString("pwd");
						String ipAddress = obj.getJSONObject("info").getJSONObject("profile").getString("mqtt_server");
						String port = obj.getJSONObject("info").getJSONObject("profile").getString("mqtt_server_port");
						mHost = "tcp://" + ipAddress + ":" + port;
						Log.d(TAG, "mAccountID:" + mAccountID + " mHost:" + mHost);
						myTopic = obj.getJSONObject("info").getJSONObject("profile").getString("topic");
						mClientId = obj.getJSONObject("info").getJSONObject("profile").getString("client_id");
						Log.d(TAG, "topic:" + myTopic + " ; client_id:" + mClientId);
					}

					// The "CVR" reply supplies cloud credentials that are stored in static
					// DataProcess fields for other code to read.
					ElteraJson cvrMqttJson = mICEManager.getServiceInfo(mICEManager.getToken(), "CVR");
					if (cvrMqttJson != null) {
						JSONObject cObj = (JSONObject) cvrMqttJson.getJsonObj();
						DataProcess.cloudUserId = cObj.getJSONObject("info").getJSONObject("account").getString("id");
						DataProcess.cloudUserPwd = cObj.getJSONObject("info").getJSONObject("account").getString("pwd");
					}

					// If the MSG reply was null, init uses whatever fields are left from an
					// earlier run, or nulls on the first run.
					init();
					connect();
					// Broadcast as soon as the connect thread starts, before the connection has
					// actually succeeded.
					Intent intent = new Intent();
					intent.setAction("notify_mqttservice_start");
					sendBroadcast(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Formats a millisecond timestamp as HH:mm:ss in the default time zone; 0 gives "00:00:00",
	 * and 3661000 in UTC gives "01:01:01".
	 */
	public static String getTimeFormat(long timeStamp) {
		DateFormat df;
		String timeFormat = "00:00:00";
		df = new SimpleDateFormat("HH:mm:ss");
		if (timeStamp != 0)
			timeFormat = df.format(timeStamp);
		return timeFormat;
	}

	/**
	 * Posts only while a client token exists; a tap opens MainList with the checkLogin string as
	 * action, and since request code and flags are 0 every such notification reuses one
	 * PendingIntent.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void sendNotification(String resourceName, String cameraName) {
		Log.d(TAG, "sendNotification");
		if (Utility.getClientToken(mContext) != null) {
			NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent(mContext.getResources().getString(R.string.checkLogin));
			intent.setClass(mContext, MainList.class);
			PendingIntent appIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_text_view);
			// Lollipop and later build through NotificationCompat on the channel made in onCreate;
			// older releases fill Notification fields directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Log.d(TAG, "NotificationCompat ");
				NotificationCompat.Builder mBuilder =
				        new NotificationCompat.Builder(this, TAG)
				        .setSmallIcon(R.drawable.notification_1)
				        .setAutoCancel(true)
				        .setContentTitle(cameraName)
				        .setContentIntent(appIntent)
				        .setContentText(resourceName)
				        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.txt_info_normal))
				        .setStyle(new NotificationCompat.BigTextStyle()
				                .bigText(resourceName));
				mNM.notify(NOTIFY_ID++, mBuilder.build());
				
			} else {
				Notification n = new Notification();
				n.icon = R.drawable.ic_launcher;
				n.tickerText = resourceName;
				n.defaults |= Notification.DEFAULT_ALL;
				n.flags |= Notification.FLAG_AUTO_CANCEL;
				n.contentIntent = appIntent;
				n.extras.putCharSequence(Notification.EXTRA_TITLE, cameraName);
				n.extras.putCharSequence(Notification.EXTRA_TEXT, resourceName);
				mNM.notify(NOTIFY_ID++, n);
			}
		}
	}
	
	/**
	 * A tap opens EventList when DataProcess.isEnableCvr is true for the camera, else MainList,
	 * passing camera_id in the extras.
	 */
	public void sendEventNotification(String resourceName, String cameraName, String cameraId) {
		Log.d(TAG, "sendNotification, " + cameraId + ", " + cameraName);
		if (Utility.getClientToken(mContext) != null) {
			NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("camera_id", cameraId);
			intent.putExtras(bundle);
			if (DataProcess.isEnableCvr(mContext, cameraId)) {
				intent.setClass(mContext, EventList.class);
			} else {
				intent.setClass(mContext, MainList.class);
			}
			// SINGLE_TOP reuses the activity if it is already on top instead of stacking a new
			// one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The request code comes from cameraId.hashCode, so each camera gets its own
			// PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras for a repeat from the same
			// camera.
			PendingIntent appIntent = PendingIntent.getActivity(mContext, cameraId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Log.d(TAG, "NotificationCompat ");
				NotificationCompat.Builder mBuilder =
				        new NotificationCompat.Builder(this, TAG)
				        .setSmallIcon(R.drawable.notification_1)
				        .setAutoCancel(true)
				        .setContentTitle(cameraName)
				        .setContentIntent(appIntent)
				        .setContentText(resourceName)
				        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.txt_info_normal))
				        .setStyle(new NotificationCompat.BigTextStyle()
				                .bigText(resourceName));
				mNM.notify(NOTIFY_ID++, mBuilder.build());
				
			} else {
				Notification n = new Notification();
				n.icon = R.drawable.ic_launcher;
				n.tickerText = resourceName;
				n.defaults |= Notification.DEFAULT_ALL;
				n.flags |= Notification.FLAG_AUTO_CANCEL;
				// On older releases the tap target and texts are set only when CVR is enabled for
				// the camera.
				if (DataProcess.isEnableCvr(mContext, cameraId)) {
					n.contentIntent = appIntent;
					n.extras.putCharSequence(Notification.EXTRA_TITLE, cameraName);
					n.extras.putCharSequence(Notification.EXTRA_TEXT, resourceName);
				}
				mNM.notify(NOTIFY_ID++, n);
			}
		}
	}


	/**
	 * Records the Activity context and debug flag before starting; these are static fields read by
	 * a later getMqttInfo and by the callbacks.
	 */
	public static void serviceStart(Context context) {
		Log.d(TAG, "serviceStart()");
		if (context instanceof Activity) {
			mActivityContext = context;
		}
		isDebugMode = Utility.isDebugModeAvailable(context);
		Intent intent = new Intent(context, PahoMQTTService.class);
		intent.setAction(ACTION_START);
		// If the service already runs, this triggers another onStartCommand, which fetches the
		// info again and rebuilds the client.
		context.startService(intent);
	}

	/**
	 * Stopping goes through onStartCommand with ACTION_STOP; the service itself is not stopped.
	 */
	public static void serviceStop(Context context) {
		Intent intent = new Intent(context, PahoMQTTService.class);
		intent.setAction(ACTION_STOP);
		context.startService(intent);
	}

	/**
	 * Broadcasts the stop first, then disconnects only a connected client; the client object is
	 * kept for isMQTTServiceConnected and for init to close later.
	 */
	public static void stopMQTT() {
		Log.d(TAG, "stopMQTT()");
		try {
			Intent intent = new Intent();
			intent.setAction("notify_mqttservice_stop");
			mContext.sendBroadcast(intent);
			if (mMQTTClient != null && mMQTTClient.isConnected()) {
				mMQTTClient.disconnect();
			}
		} catch (MqttException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * False until a client has been created.
	 */
	public static boolean isMQTTServiceConnected() {
		if (mMQTTClient != null) {
			return mMQTTClient.isConnected();
		} else {
			return false;
		}
	}

	/**
	 * Uses mICEManager from getMqttInfo; it is called from the connect thread and from the MQTT
	 * callback thread.
	 */
	private void checkMQTTMessage() {
		Log.d(TAG, "checkMQTTMessage");
		try {
			ElteraJson elteraJson;
			// A null serial requests all pending messages; after the loop the last message's
			// serial is sent back to acknowledge them.
			elteraJson = mICEManager.getMessage(null, mICEManager.getToken());
			if (elteraJson != null) {
				// Expects ret_msg.messages in the reply; with no list, or an empty one at 509,
				// nothing is handled or acknowledged.
				if (((JSONObject) elteraJson.getJsonObj()).getJSONObject("ret_msg")
						.has("messages")) {
					JSONArray array = ((JSONObject) elteraJson.getJsonObj())
							.getJSONObject("ret_msg")
							.getJSONArray("messages");
					if (array.length() != 0) {
						String resourceName;
						JSONObject obj;
						for (int i = 0; i < array.length(); i++) {
							String decodedMessage;
							JSONObject decodedMessageObj;
							try {
								// Each content is first parsed as TLV JSON; if that fails the
								// Base64 fallback is tried, and if both fail the message is
								// skipped without stopping the loop.
								decodedMessage = Utility.parseMqttMessageWithTLV(array.getJSONObject(i).getString("content"));
								decodedMessageObj = new JSONObject(decodedMessage);
								obj = decodedMessageObj;
							} catch (Exception e) {
								// not TLV content, fall back to plain base64
								Log.d(TAG, "stringBase64Decode()");
								try {
									decodedMessage = Utility.stringBase64Decode(array.getJSONObject(i).getString("content"));
									JSONObject decodedMessageObj1 = new JSONObject(decodedMessage);
									obj = decodedMessageObj1;
								} catch (Exception e1) {
									e1.printStackTrace();
									continue;
								}
							}
							Log.d(TAG, "content:"+decodedMessage);
							
							
							Intent intent = new Intent();
							// OTA status messages must carry dev_id; ota_ready and ota_rescue both
							// map to ota_refresh, and an unknown info leaves no action.
							if (obj.has("info")) {
								Log.d(TAG, "[OTA messages]"+obj.getString("info"));
								intent.putExtra("dev_id", obj.getString("dev_id"));
								if (obj.getString("info").equals("ota_ready")) {
									intent.setAction("ota_refresh");
								} else if (obj.getString("info").equals("ota_upgrading")) {
									intent.setAction("ota_upgrading");
								} else if (obj.getString("info").equals("ota_success")) {
									intent.setAction("ota_success");
								} else if (obj.getString("info").equals("ota_failure")) {
									intent.setAction("ota_failure");
								} else if (obj.getString("info").equals("ota_rescue")) {
									intent.setAction("ota_refresh");
								} else if (obj.getString("info").equals("ota_latest")) {
									intent.setAction("ota_latest");
								}
							} else if (obj.has("cmd")) {
								Log.d(TAG, "Camera messages");
								// Unbinding notifies with the camera name and clears the camera's
								// settings, thumbnail and event status keyed by "val", stopping
								// retries if it is the current camera.
								if (obj.getString("cmd").equals("del")) {
									Log.d(TAG, "del camera messages");
									resourceName = mContext.getResources().getString(R.string.cameraUnbindNoitfy);
									sendNotification(resourceName, obj.getString("name"));
									intent.setAction("ice_camera_unbind");
									DataProcess.setReverse(getApplicationContext(), false, obj.getString("val"));
									DataProcess.setVideoType(getApplicationContext(), false, obj.getString("val"));
									if (obj.getString("val").equals(DataProcess.cameraId))
										DataProcess.isRunRetry = false;
									SaveImage.delThumbnail(getApplicationContext(), obj.getString("val"));
									Utility.setEventListCameraStatus(getApplicationContext(), obj.getString("val"), false);
									DataProcess.clearVideoType(getApplicationContext(), obj.getString("val"));

								} else if (obj.getString("cmd").equals("add")) {
									Log.d(TAG, "add camera messages");
									ICEManager.mRegisterCameraId = obj.getString("val");
									ICEManager.mCameraBindingStatus = 2;
									intent.setAction("ota_refresh");
									DataProcess.setReverse(getApplicationContext(), false, obj.getString("val"));
									SaveImage.delThumbnail(getApplicationContext(), obj.getString("val"));
									Utility.setEventListCameraStatus(getApplicationContext(), obj.getString("val"), false);
									DataProcess.clearVideoType(getApplicationContext(), obj.getString("val"));
								}
							}
							// Sent for every decoded message, even one that set no action.
							mContext.sendBroadcast(intent);
						}
						// acknowledge up to the last received message
						mICEManager.getMessage(array
								.getJSONObject(
										array.length() - 1)
								.getString("serial"),
								mICEManager.getToken());
					}
				}
			}
		} catch (Exception e) {
			// A missing key after decoding lands here, which stops the loop and skips the
			// acknowledgment of the remaining messages.
			e.printStackTrace();
		}
	}
}
