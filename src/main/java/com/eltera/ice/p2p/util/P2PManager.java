/*
 * Wraps one shared Huzza P2P client for the camera screens. It logs the user in, fetches and
 * caches the account's camera list, starts P2P connections, and turns the client's callbacks into
 * per-camera status changes and toasts on the hosting activity. Control runs from P2PLogin through
 * the login callbacks to getDeviceListTask, whose reply refills deviceList and then posts GET_DEV
 * so the listener can reload cameras; the setP2PConnect overloads poll until login has succeeded
 * and then connect. The client and the login flag are static, so all instances share them, while
 * the device list and other flags belong to each instance. Status changes and toasts are posted as
 * Messages to two Handlers, and behaviour splits on whether the activity is a MainList, which
 * holds the displayed camera statuses.
 */
package com.eltera.ice.p2p.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.eltera.ice.EventList;
import com.eltera.ice.MainList;
import com.eltera.ice.R;
import com.eltera.ice.did.DIDActivity;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.util.DeviceComponent;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;
import com.elvefen.huzza.AddDevice;
import com.elvefen.huzza.DeviceList;
import com.elvefen.huzza.GetDeviceList;
import com.elvefen.huzza.Huzza;
import com.elvefen.huzza.HuzzaDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Receives the client, device-list and add-device callbacks itself, so each instance both starts
 * these tasks and handles their results.
 */
public class P2PManager implements Huzza.Callback,
        GetDeviceList.GetDeviceListListener, AddDevice.AddDeviceListener {
    private static final String TAG = "P2PManager";
    /**
     * API_KEY goes in plain to the login setup and to each request task, while those tasks get
     * SECRET_KEY only as a SHA-1 of it joined to the day stamp.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String SECRET_KEY = "YOUR_API_SECRET";
    private AlertDialog addCamDialog;
    /**
     * Static and created lazily by whichever constructor runs first, so every instance shares one
     * client and one login session; each constructor registers its new instance as the client's
     * callback.
     */
    public static Huzza huzza;
    /**
     * Cached cameras, rebuilt on each device-list reply; positions in this list are what
     * changeStatusMessage sends to MainList.setStatus as the camera id.
     */
    private ArrayList<DeviceComponent> deviceList = new ArrayList<DeviceComponent>();
    private ICEManager iceManager;
    /**
     * Static like huzza; set by isNeedLogin and the login callbacks, and read by the connect
     * loops, which keep retrying while it is false.
     */
    private static boolean isLoginSuccess = false;
    private P2PListener p2pListener;
    // Implement Activity instead context, activity is shared in class
    private Activity activity;
    /**
     * Compared with "shared" in the disconnect and connect-failure callbacks to choose which
     * status is displayed.
     */
    private String cameraType = "";
	/**
	 * Set when a login request goes out and cleared by either login callback, so P2PLogin does not
	 * start a second login while one is pending.
	 */
	private boolean isExecutingLogin;
    /**
     * Set only by the full constructor; when true, success toasts are shown and failure toasts use
     * the debug strings.
     */
    private boolean isDebugMode = false;
    /**
     * Sets up only the shared client, its log level and the callback; activity, iceManager and
     * p2pListener stay null here, so the login, dialog and callback paths that use them need the
     * other constructor.
     */
    public P2PManager(Context c) {
        if (huzza == null) {
            huzza = new Huzza(Huzza.HUZZA_INIT_TYPE_USER, Huzza.HUZZA_FUNC_ONLY_P2P);
        }
        setP2PManagerLogLevel(c);
        huzza.setCallback(this);

    }

    /**
     * Stores the activity, ICE manager, listener and camera type before registering this instance
     * as the client's callback; isDebugMode is read from the activity last.
     */
    public P2PManager(Activity a, ICEManager manager, P2PListener listener, String type) {
        iceManager = manager;
        p2pListener = listener;
        activity = a;
        cameraType = type;
        if (huzza == null) {
            huzza = new Huzza(Huzza.HUZZA_INIT_TYPE_USER, Huzza.HUZZA_FUNC_ONLY_P2P);
        }
        setP2PManagerLogLevel(activity);
        huzza.setCallback(this);
        isDebugMode = Utility.isDebugModeAvailable(a);
    }

    /**
     * Chooses DEBUG when the saved P2P log setting is on and INFO otherwise; P2PLogin reruns it,
     * so a changed setting takes effect without rebuilding the client.
     */
    private void setP2PManagerLogLevel(Context context) {
        if (DataProcess.getP2pManagerLogStatus(context)) {
            huzza.setLogLevel(Huzza.LogLevel.DEBUG);
            Log.d(TAG, "P2P LOG Level = DEBUG");
        } else {
            huzza.setLogLevel(Huzza.LogLevel.INFO);
            Log.d(TAG, "P2P LOG Level = INFO");
        }
    }

    /**
     * Starts a login only when the client's cached token differs from the stored client token;
     * otherwise the session is reused. isNeedLogin also resets the static login flag as a side
     * effect, which the connect loops read.
     */
    public void P2PLogin() {
        if (isNeedLogin()) {
        	if(!isExecutingLogin) {
        		isExecutingLogin = true;
	            Log.d(TAG, "start P2PLogin");
	            setP2PManagerLogLevel(activity);
	            // The key pair and server URL are set before login2 so the login uses them; the
	            // login name is lowercased with an English locale so the result does not depend on
	            // the device's language settings.
	            huzza.setApiKeySecret(API_KEY, SECRET_KEY);
	            huzza.setSMServerURL(ICEManager.DEV_SERVER);
	            huzza.login2(Utility.getLoginName(activity).toLowerCase(Locale.ENGLISH), iceManager.getToken(),
	                    Utility.getUserId(activity));
        	}
        	else {
        		Log.d(TAG, "Huzza is executing login process!");
        	}
        } else {
            setP2PManagerLogLevel(activity);
            Log.d(TAG, "Huzza account already login, get device list.");
            // The device list is fetched here directly because onLoginSuccess, which normally
            // fetches it, will not fire on this path.
            getDeviceListTask(iceManager.getToken());
        }
    }

    /**
     * Static so the shared session can be ended from anywhere; the flag is cleared first so later
     * connect attempts wait for a new login.
     */
    public static void P2PLogout() {
        if (isLoginSuccess == true) {
            Log.d(TAG, "P2PLogout()");
            isLoginSuccess = false;
            huzza.logout();
        }
    }

    /**
     * Builds and shows the add-camera form; addDevice reads its fields back through addCamDialog,
     * so it only works after this dialog has been shown.
     */
    public void showAddCamDialog() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.add_cam_dialog,
                (ViewGroup) activity.findViewById(R.id.addcam_dialog));
        addCamDialog = new AlertDialog.Builder(activity)
                .setTitle("Add Camera")
                .setView(layout)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the Ok click, while the dialog's views still hold the typed
                        // values.
                        addDevice(iceManager.getToken());
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Registers a camera with the account from the dialog's id, PIN code and name; the reply
     * arrives in onAddDeviceTaskFinish, which refetches the device list.
     */
    private void addDevice(String token) {
        // The stamp is the current day as eight digits, year then month then day, formatted with
        // the US locale so the digits are ASCII; it is both hashed with the secret and sent on its
        // own.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar c = Calendar.getInstance();
        String time = sdf.format(c.getTime());
        String gid = ((EditText) addCamDialog.findViewById(R.id.device_id))
                .getText().toString();
        String passwd = ((EditText) addCamDialog.findViewById(R.id.pin_code))
                .getText().toString();
        String name = ((EditText) addCamDialog
                .findViewById(R.id.device_name_dialog)).getText().toString();
        JSONObject obj = new JSONObject();

        AddDevice mAddDevice = null;
        try {
            obj.put("type", "ipcam");
            obj.put("name", name);
            // The id and PIN are lowercased with an English locale before sending, and the name
            // travels inside the extra JSON data next to the type ipcam.
            mAddDevice = new AddDevice(this, token,
                    gid.toLowerCase(Locale.ENGLISH),
                    passwd.toLowerCase(Locale.ENGLISH), API_KEY,
                    HuzzaDefine.sha1(SECRET_KEY + time), time,
                    obj.toString(), "true");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mAddDevice.startAddDeviceTask();
            Log.d(TAG, "getStatusCode  :" + mAddDevice.getStatusCode());
        }
    }

    /**
     * Requests the account's cameras with the same day-stamp signature as addDevice; results
     * return through onGetDeviceListTaskDataReceived, followed by onGetDeviceListTaskFinish.
     */
    public void getDeviceListTask(String token) {
        Log.d(TAG, "getDeviceListTask");
        GetDeviceList mGetDeviceListTask = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Calendar c = Calendar.getInstance();
            String time = sdf.format(c.getTime());
            mGetDeviceListTask = new GetDeviceList(this, token,
                    API_KEY,
                    HuzzaDefine.sha1(SECRET_KEY + time), time);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mGetDeviceListTask.startGetDeviceListTask();
        }
    }

    /**
     * Linear search for the first entry whose GID equals gid, returning its position; for cached
     * GIDs a, b, c and gid b it returns 1.
     */
    private int getListIndex(String gid) {
        int index = 0;
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getGID().equals(gid)) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Posts a self-rescheduling task that waits until login has succeeded and the device list is
     * non-empty, checking again every 1000 ms, then walks each cached camera once. With isPersonal
     * it connects only cameras MainList reports as camOn, waitOn or waitOff; otherwise it connects
     * each camera still marked camOff locally.
     */
    public void setP2PConnect(final boolean isPersonal) {
        Log.d(TAG, "setP2PConnect");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isLoginSuccess == true) {
                    if (deviceList.size() == 0) {
                        Log.d(TAG, "deviceList.size() == 0");
                        // Removing this runnable before re-posting keeps at most one pending copy
                        // of it in the queue.
                        handler.removeCallbacks(this);
                        handler.postDelayed(this, 1000);
                    } else {
                        for (int i = 0; i < deviceList.size(); i++) {
                            Log.d(TAG,
                                    deviceList.get(i).getName() + " status is "
                                            + deviceList.get(i).getStatus());
                            String cameraStatus = "";
                            // Only MainList tracks server camera states; on other screens
                            // cameraStatus stays empty, so the personal branch below connects
                            // nothing.
                            if (activity instanceof MainList) {
                                cameraStatus = ((MainList) activity).getStatus(deviceList.get(i).gid);
                            }
                            Log.d(TAG, "get camera status is " + cameraStatus);
                            LogProcess.e(TAG, "get camera status is " + cameraStatus);
                            if (isPersonal) {
                            	// only support P2P Live streaming when camera online.
                                if (cameraStatus.equals("camOn")
                                        || cameraStatus.equals("waitOn")
                                        || cameraStatus.equals("waitOff")) {
                                    String gid = deviceList.get(i).gid;
                                    // The local "camOff" status means no P2P link yet, so show
                                    // "p2pConnecting" and connect; shown first, it can't overwrite
                                    // the result of a quick callback. Any other local status is
                                    // treated as already linked and shown as "p2pOn".
                                    if (deviceList.get(i).getStatus().equals("camOff")) {
                                        changeStatusMessage(
                                                getListIndex(gid),
                                                "p2pConnecting");
                                        huzza.connectIPCam(deviceList.get(i).getGID());
                                        Log.d(TAG, "connect "
                                                + deviceList.get(i).getGID());
                                    } else {
                                        String serverStatus = "p2pOn";
                                        // Both the cached entry and the displayed status are set,
                                        // so getDeviceStatus agrees with the screen.
                                        deviceList.get(getListIndex(gid))
                                                .setStatus(serverStatus);
                                        changeStatusMessage(
                                                getListIndex(gid),
                                                serverStatus);
                                    }
                                }
                            } else {
                                // Non-personal cameras skip the server-state check, but only
                                // entries still marked camOff are connected, so linked cameras are
                                // not reconnected.
                                if (deviceList.get(i).getStatus().equals("camOff")) {
                                    huzza.connectIPCam(deviceList.get(i)
                                            .getGID());
                                    Log.d(TAG, "connect "
                                            + deviceList.get(i).getGID());
                                }
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "Login not success");
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    /**
     * Same polling as the one-argument form but for one camera: it waits for login and a non-empty
     * list, then connects cameraId, first showing p2pConnecting when personal and MainList reports
     * camOn, waitOn or waitOff.
     */
    public void setP2PConnect(final boolean isPersonal, final String cameraId) {
        Log.d(TAG, "setP2PConnect ~~~~~~~~~~~~~~~~~~~~");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isLoginSuccess == true) {
                    if (deviceList.size() == 0) {
                        handler.removeCallbacks(this);
                        handler.postDelayed(this, 1000);
                    } else {
                        String cameraStatus = "";
                        if (activity instanceof MainList) {
                            cameraStatus = ((MainList) activity).getStatus(cameraId);
                        }
                        Log.d(TAG, "get camera status is " + cameraStatus);
                        // only support P2P Live streaming when camera online.
                        if (isPersonal) {
                            if (cameraStatus.equals("camOn")
                                    || cameraStatus.equals("waitOn")
                                    || cameraStatus.equals("waitOff")) {
                                changeStatusMessage(
                                        getListIndex(cameraId),
                                        "p2pConnecting");
                                huzza.connectIPCam(cameraId);
                            }
                        } else {
                            // Unlike the whole-list version, this connects without checking the
                            // cached status.
                            huzza.connectIPCam(cameraId);
                        }
                    }
                } else {
                    Log.d(TAG, "Login not success");
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    /**
     * Connects one camera when the posted task runs, without waiting for the device list; if not
     * logged in it only logs and does not retry.
     */
    public void setP2PConnect(final String cameraId) {
        Log.d(TAG, "setP2PConnect cameraId : " + cameraId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isLoginSuccess == true) {
                        huzza.connectIPCam(cameraId);
                } else {
                    Log.d(TAG, "Login not success");
                }
            }
        });
    }
    
    /**
     * Maps the client's connection type to a starting status: NONE or LOCAL give camOff, any other
     * type gives p2pOn. Seeds each DeviceComponent when the list is rebuilt.
     */
    private String getCamConnectStatus(String gid) {
        String serverStatus = "camOff";
        String connectionType = huzza.getConnectionType(gid);
        Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~~~ connectionType ======================= " + connectionType);
        if (connectionType.equals("NONE") || connectionType.equals("LOCAL")) {
            serverStatus = "camOff";
        } else {
            serverStatus = "p2pOn";
        }
        return serverStatus;
    }
    
    /**
     * Boolean form of the same mapping: true for any connection type other than NONE or LOCAL.
     */
    public boolean hasCamConnect(String gid) {
        boolean bConnected = false;
        String connectionType = huzza.getConnectionType(gid);
        if (connectionType.equals("NONE") || connectionType.equals("LOCAL")) {
            bConnected = false;
        } else {
            bConnected = true;
        }
        return bConnected;
    }

    public void setCameraType(String type) {
        cameraType = type;
    }

    public String getCameraType() {
        return cameraType;
    }

    /**
     * True both when the list reference is null and when it has no entries.
     */
    public boolean hasDeviceListEmpty() {
        if (deviceList == null || deviceList.size() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Guards only against a null list, so location must be a valid index; ArrayList.get throws for
     * one outside the list.
     */
    public String getDeviceGID(int location) {
        String gid = "";
        if (deviceList != null) {
            gid = deviceList.get(location).getGID();
        }
        return gid;
    }

    public String getDeviceName(int location) {
        String name = "";
        if (deviceList != null) {
            name = deviceList.get(location).getName();
        }
        return name;
    }

    /**
     * Returns an empty string for an empty list; a non-empty list still needs location in range.
     */
    public String getDeviceStatus(int location) {
        String status = "";
        if (deviceList != null && deviceList.size() > 0) {
            status = deviceList.get(location).getStatus();
        }
        return status;
    }
    
    /**
     * Looks up by GID rather than position and falls back to camOff when the list is empty or
     * nothing matches, so an unknown camera reads as not connected.
     */
    public String getDeviceStatus(String cameraId) {
    	if (deviceList.size() != 0) {
    		for(int i = 0;i < deviceList.size();i++) {
    			if(deviceList.get(i).gid.equals(cameraId)) {
    				return deviceList.get(i).getStatus();	
    			}
    		}
    	}
    	return "camOff";
    }

    public int getDeviceCount() {
        int size = 0;
        if (deviceList != null) {
            size = deviceList.size();
        }
        return size;
    }

    /**
     * Returns the shared client, which is null until the first P2PManager has been constructed.
     */
    public static Huzza getHuzza() {
        return huzza;
    }
    /**
     * Codes for Message.what on handler; the enclosing class can read these private constants
     * because nested members share access.
     */
    public class ConntMsg {
        private static final int LOGIN_SUCC = 0;
        private static final int LOGIN_FAIL = 1;
        private static final int CONNT_SUCC = 2;
        private static final int CONNT_FAIL = 3;
        private static final int GET_DEV = 4;
    }
    /**
     * Built with the no-argument constructor, so it runs on the thread whose Looper was current
     * when this P2PManager was created. msg.obj supplies the toast prefix and, for connect
     * results, the refreshUI argument.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String name = "";
            if (msg.obj != null) {
                name = msg.obj.toString();
            }
            // Successful login and connect are toasted only in debug mode; failures are always
            // toasted, using the debug string when debug mode is on.
            switch (msg.what) {
                case ConntMsg.LOGIN_SUCC:
                    if(isDebugMode) {
                            Toast.makeText(
                                    activity,
                                    name
                                            + activity.getResources()
                                                    .getString(
                                                            R.string.p2pLoginSuccess),
                                    Toast.LENGTH_SHORT).show();
                    }
                     break;
                case ConntMsg.LOGIN_FAIL:
                        if(isDebugMode) {
                        Toast.makeText(
                                activity,
                                name
                                        + activity.getResources()
                                                .getString(
                                                        R.string.p2pLoginFailureDebug),
                                Toast.LENGTH_SHORT).show();
                        }
                        else {
                        Toast.makeText(
                                activity,
                                name
                                        + activity.getResources()
                                                .getString(
                                                        R.string.p2pLoginFailure),
                                Toast.LENGTH_SHORT).show();	
                        }
                     break;
                case ConntMsg.CONNT_SUCC:
                    p2pListener.refreshUI(name);
                    if(isDebugMode) {
	                    Toast.makeText(
	                            activity,
	                            name
	                                    + activity.getResources()
	                                            .getString(
	                                                    R.string.p2pConnectSuccessDebug),
	                            Toast.LENGTH_SHORT).show();                
                    }
                    break;
                case ConntMsg.CONNT_FAIL:
                    p2pListener.refreshUI(name);
                    if(isDebugMode) {
                    Toast.makeText(
                            activity,
                            name
                                    + activity.getResources().getString(
                                            R.string.p2pConnectFailureDebug),
                            Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                    	Toast.makeText(
                                activity,
                                name
                                        + activity.getResources().getString(
                                                R.string.p2pConnectFailure),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Raised after the device-list task finishes, so the listener can pull the newly
                // cached cameras.
                case ConntMsg.GET_DEV:
                    p2pListener.getCameraList();
                    break;
            }
        };
    };
    
    /**
     * Applies one status change per message: arg1 is the position in deviceList and obj the status
     * text. On a MainList the status is stored and the list redrawn; any other activity is handled
     * as an EventList and only redrawn.
     */
    private Handler changeStatusHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                int id = msg.arg1;
                String status = msg.obj.toString();
                if (activity instanceof MainList) {
                    ((MainList) activity).setStatus(id, status);
                    ((MainList) activity).refreshUI("");
                } else {
                    ((EventList) activity).refreshUI("");
                }
            }
        };
    };

    /**
     * Routes status changes from callbacks to the activity through changeStatusHandler's thread.
     */
    private void changeStatusMessage(int id, String status) {
    	LogProcess.d(TAG, "[changeStatusMessage]"+status);
        Message message = new Message();
        message.arg1 = id;
        message.obj = status;
        changeStatusHandler.sendMessage(message);
    }

    /**
     * Compares the client's cached token with the stored client token, ignoring case; a match
     * means the session is still valid, so no login is needed and the login flag is set true.
     */
    public boolean isNeedLogin() {
        boolean isNeedLogin = true;
        String cachedToken = huzza.getToken();
        String currentOnlineToken = Utility.getClientToken(activity);
        boolean isTokenMatched = false;
        if ((null != cachedToken) && (null != currentOnlineToken)) {
            if (cachedToken.equalsIgnoreCase(currentOnlineToken)) {
                isNeedLogin = false;
                isTokenMatched = true;
                isLoginSuccess = true;
                Log.d(TAG, "isNeedLogin() return false");
            }
        }
        // This flag is true only when the tokens matched. It guards the reset of the login flag
        // for every other case, including either token being null.
        if(!isTokenMatched) {
        	isLoginSuccess = false;
        }
        return isNeedLogin;
    }

    /*********************************** Huzza Interface **************************************/
    @Override
    public void onSSDPNeighborChanged() {
        // Like the MQTT, message and disconnect notices below, this callback is only logged and
        // changes no state.
        Log.d(TAG, "onSSDPNeighborChanged");
    }

    @Override
    public void onAddDeviceTaskFinish(boolean success) {
        Log.d(TAG, "onAddDeviceTaskFinish  :" + success);
        getDeviceListTask(iceManager.getToken());
    }

    @Override
    public void onGetDeviceListTaskDataReceived(DeviceList[] devices) {
        // A null array leaves the old list untouched; otherwise the list is cleared first so
        // cameras removed on the server drop out.
        if (devices != null) {
            Log.d(TAG, "onGetDeviceListTaskDataReceived");
            try {
            	LogProcess.e(TAG, "deviceList size : " + devices.length);
                deviceList.clear();
                for (int i = 0; i < devices.length; i++) {
                    try {
                        // Turns the name's characters back into ISO-8859-1 bytes and decodes them
                        // as UTF-8, so a name whose UTF-8 bytes were read one byte per character
                        // becomes the intended text; if this throws, including for a null name,
                        // the name becomes empty.
                        devices[i].name = new String(devices[i].name.getBytes("ISO-8859-1"), "UTF-8");
                    } catch (Exception e) {
                        devices[i].name = "";
                    }
                    // The starting status comes from the client's current connection type, so a
                    // camera already linked over P2P starts as p2pOn.
                    deviceList.add(new DeviceComponent(devices[i].gid, devices[i].mac, devices[i].name,
                            devices[i].rtsp_uri, devices[i].time, devices[i].type,
                            getCamConnectStatus(devices[i].gid)));
                    Log.d(TAG,
                            "gid: " + devices[i].gid + " mac: " + devices[i].mac
                                    + " name: " + devices[i].name + " rtsp: "
                                    + devices[i].rtsp_uri + " time: "
                                    + devices[i].time + " type: " + devices[i].type
                                    + " status: " + getCamConnectStatus(devices[i].gid));
                    LogProcess.e(TAG,
                    "gid: " + devices[i].gid + " mac: " + devices[i].mac
                                    + " name: " + devices[i].name + " rtsp: "
                                    + devices[i].rtsp_uri + " time: "
                                    + devices[i].time + " type: " + devices[i].type
                                    + " status: " + getCamConnectStatus(devices[i].gid));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onGetDeviceListTaskFinish(boolean success) {
        Log.d(TAG, "onGetDeviceListTaskFinish  : " + success);
        // Posted regardless of success, so the listener is asked to reload even when the fetch
        // failed.
        handler.sendEmptyMessage(ConntMsg.GET_DEV);
    }

    @Override
    public void onConnectFailure(String gid, String reason) {
        String serverStatus;
        Log.d(TAG, "onConnectFailure : " + gid + ";  arg1: " + reason);
        Log.d(TAG, "getConnectionType  : " + huzza.getConnectionType(gid));
        // On a MainList with cached cameras the stored status becomes camOff either way, but a
        // shared camera displays camOff while any other type displays camOn, online without a P2P
        // link. MainList.handleDialog is then called with a false result; other screens get only
        // the failure message.
        if (activity instanceof MainList) {
            if (deviceList.size() != 0) {
                serverStatus = "camOff";
                if (cameraType.equals("shared")) {
                    deviceList.get(getListIndex(gid)).setStatus(serverStatus);
                    changeStatusMessage(getListIndex(gid), serverStatus);
                } else {
                    deviceList.get(getListIndex(gid)).setStatus(serverStatus);
                    changeStatusMessage(getListIndex(gid), "camOn");
                }
                sendConnectMessage(deviceList.get(getListIndex(gid)).name,
                        ConntMsg.CONNT_FAIL);
            }
            ((MainList) activity).handleDialog(false, gid, 0, false);
        } else {
            sendConnectMessage(gid, ConntMsg.CONNT_FAIL);
        }
    }

    @Override
    public void onConnectSuccess(String gid) {
        Log.d(TAG, "onConnectSuccess :" + gid);
        Log.d(TAG, "Class name :" + activity.getClass().getSimpleName());
        if (activity instanceof MainList) {
            if (deviceList.size() != 0) {
                // Takes the status MainList shows and converts it to its P2P form, so waitOn
                // becomes p2pWaitOn and camOn becomes p2pOn; the result is stored, displayed and
                // followed by a success message.
                String serverStatus = ((MainList) activity).getStatus(getListIndex(gid));
                serverStatus = convertP2PStatus(serverStatus);
                Log.d(TAG, "getConnectionType  : " + huzza.getConnectionType(gid));
                Log.d(TAG, "onConnectSuccess serverStatus  : " + serverStatus);
                deviceList.get(getListIndex(gid)).setStatus(serverStatus);
                changeStatusMessage(getListIndex(gid), serverStatus);
                sendConnectMessage(gid, ConntMsg.CONNT_SUCC);
            }
            ((MainList) activity).handleDialog(false, gid, 0, true);
        } else {
            sendConnectMessage(gid, ConntMsg.CONNT_SUCC);
        }
    }

    @Override
    public void onDataReceived(String peerId, int componentId, byte[] data, int size) {
        Log.d(TAG, "onDataReceived peerId : " + peerId + " componentId : " + componentId + " data : " + data + " size : " + size);
        // When the agent command names EventList, ignoring case, every payload goes to EventList's
        // cloud agent with no prefix check; otherwise only payloads starting with the fixed
        // four-byte prefix reach DIDActivity's agent and the rest are dropped.
        if ("EventList".equalsIgnoreCase(Utility.getWhoCloudAgentCommand())) {
            EventList.cloudAgent.huzzaDataHandler(peerId, componentId, data);
        } else {
            // The length check comes first so the byte reads cannot run past a short array.
            if (data.length >= 4 && data[0] == (byte) 0xFF && data[1] == (byte) 0xFF && data[2] == (byte) 0x00 && data[3] == (byte) 0x00) {
                DIDActivity.cloudAgent.huzzaDataHandler(peerId, componentId, data);
            } else {
                Log.d(TAG, "TLV parse error, skip to handle received data this time.");
            }
        }
    }

    @Override
    public void onDisconnectFailure(String gid, String reason) {
        Log.d(TAG, "onDisconnectFailure " + gid);

    }

    @Override
    public void onDisconnectSuccess(String gid) {
        Log.d(TAG, "onDisconnectSuccess " + gid);
    }

    @Override
    public void onDisconnected(String gid) {
        Log.d(TAG, "onDisconnected " + gid);
        String serverStatus;
        // Handled like onConnectFailure: stored status camOff, displayed camOff for shared cameras
        // and camOn otherwise, then a failure message.
        if (activity instanceof MainList) {
            if (deviceList.size() != 0) {
                serverStatus = "camOff";
                if (cameraType.equals("shared")) {
                    deviceList.get(getListIndex(gid)).setStatus(serverStatus);
                    changeStatusMessage(getListIndex(gid), serverStatus);
                } else {
                    deviceList.get(getListIndex(gid)).setStatus(serverStatus);
                    changeStatusMessage(getListIndex(gid), "camOn");
                }
                sendConnectMessage(deviceList.get(getListIndex(gid)).name,
                        ConntMsg.CONNT_FAIL);
            }
            ((MainList) activity).handleDialog(false, gid, 0, false);
        } else {
            sendConnectMessage(gid, ConntMsg.CONNT_FAIL);
        }
    }

    @Override
    public void onLoginFailure(String account, String token) {
        Log.d(TAG, "onLoginFailure");
        isLoginSuccess = false;
        // Clearing this lets the next P2PLogin call try again.
        isExecutingLogin = false;
        sendLoginMessage(account, ConntMsg.LOGIN_FAIL);
    }

    @Override
    public void onLoginSuccess(String account, String token) {
        Log.d(TAG, "onLoginSuccess account: " + account);
        // Marks the shared session logged in and allows later logins; the list is fetched only on
        // MainList, and nothing is fetched or toasted when no client token is stored.
        isLoginSuccess = true;
        isExecutingLogin = false;
        if (Utility.getClientToken(activity) != null) 
        {
        	if (activity instanceof MainList) 
        	{
                getDeviceListTask(token);
            }

            sendLoginMessage(account, ConntMsg.LOGIN_SUCC);
        }
    }

    @Override
    public void onMQTTConnected(boolean connected) {
        Log.d(TAG, "onMQTTConnected");
    }

    @Override
    public void onMessageReceived(String peerId, byte[] message, int length) {
        Log.d(TAG, "onMessageReceived");
    }

    @Override
    public void onRemoteDisconnected(String peerId) {
        Log.d(TAG, "onRemoteDisconnected");
    }

    private void sendConnectMessage(String gid, int msgType) {
        // On a MainList the text is the camera name from the activity followed directly by gid;
        // elsewhere it is gid alone. The handler uses it as the toast prefix and the refreshUI
        // argument.
        String name = "";
        Message message = new Message();
        if (activity instanceof MainList) {
            name = ((MainList) activity).getCameraName(gid);
            message.obj = name + gid;
        } else {
            message.obj = gid;
        }
        message.what = msgType;
        Log.d(TAG, "The name is " + name);
        handler.sendMessage(message);
    }

    private void sendLoginMessage(String account, int msgType) {
        Message message = new Message();
        // The account becomes the toast prefix for the login result.
        message.obj = account;
        message.what = msgType;
        handler.sendMessage(message);
    }

    /**
     * Maps a status to its form after a P2P link is up: camOn, camOff, p2pOn and p2pConnecting
     * become p2pOn; waitOn and p2pWaitOn become p2pWaitOn; waitOff and p2pWaitOff become
     * p2pWaitOff; anything else is returned unchanged.
     */
    private String convertP2PStatus(String status) {
        String convertedStatus = "";
        if (status.equals("camOn") || status.equals("camOff") || status.equals("p2pOn") || status.equals("p2pConnecting")) {
            convertedStatus = "p2pOn";
        } else if (status.equals("waitOn") || status.equals("p2pWaitOn")) {
            convertedStatus = "p2pWaitOn";
        } else if (status.equals("waitOff") || status.equals("p2pWaitOff")) {
            convertedStatus = "p2pWaitOff";
        } else {
            convertedStatus = status;
        }
        return convertedStatus;
    }

    /**
     * Static relay for outbound data to a peer; does nothing before any P2PManager has created the
     * client.
     */
    public static void sendMessageToP2PLib(String peerId, byte[] msg) {
        Log.d(TAG, "sendMessageToP2PLib:" + peerId);
        if (huzza != null) {
            huzza.SendMessageToP2P(peerId, msg);
        }
    }

    @Override
    public void onSendMessageOut(String cid, byte[] message, int len) {
        Log.d(TAG, "onSendMessageOut() cid=" + cid);
        // Outbound client messages travel over the ICE manager with the client's current token,
        // but only while a client token is stored.
        if (Utility.getClientToken(activity) != null) {
            iceManager.sendMessageForP2P(cid, huzza.getToken(), message);
        }
    }

    /**
     * Get Class name
     *
     * @return activity class name
     */
    public String getClassPage() {
        // For the main camera screen this is MainList, the name the other branches test with
        // instanceof.
        return activity.getClass().getSimpleName();
    }

	@Override
	public void onSMMessageReceived(String peerId, byte[] message, int length) {
		 Log.d(TAG, "onSMMessageReceived");	
	}

	@Override
	public void onCVRReady(String peerId) {
		Log.d(TAG, "onCVRReady");
	}

	@Override
	public void onCVRClose(String peerId) {
		Log.d(TAG, "onCVRClose");
	}
}
