/*
 * Handles two broadcasts: after device boot it starts the MQTT service once there is a network and
 * a stored token, and for the login-check action it opens either the login screen or the main
 * list. Boot handling goes through waitHandler: onReceive posts WAIT_NETWORK, the handler calls
 * startMQTT, and startMQTT posts the same message again after one second whenever no internet is
 * available, so it retries until the network appears.
 */
package com.eltera.ice.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eltera.ice.Login;
import com.eltera.ice.MainList;
import com.eltera.ice.R;

public class ICEReceiver extends BroadcastReceiver {
    private static final String TAG = "ICEReceiver";

    private Context mContext;
    private final int WAIT_NETWORK = 0;

    public ICEReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in a field because startMQTT runs later from the handler and has no other way to
        // reach the context.
        mContext = context;
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Log.d("Swing", "ACTION_BOOT_COMPLETED");
            waitHandler.sendEmptyMessage(WAIT_NETWORK);
        } else if (intent.getAction().equals(context.getString(R.string.checkLogin))) {
            ICEManager cmd =  new ICEManager(context);
            String s = cmd.getToken();
            Log.d(TAG, "To get token is "+s);
            Intent startintent = null;
            // Only a null token sends the user to Login; any non-null token opens MainList.
            if (s == null) {
                startintent = new Intent(context, Login.class);
            } else {
                startintent = new Intent(context, MainList.class);
            }
            // A receiver's Context is not an Activity, and starting an activity from it without
            // FLAG_ACTIVITY_NEW_TASK throws.
            startintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startintent);
        }
    }

    private void startMQTT() {
        if (Utility.isInternetAvailable(mContext)) {
            // A failure while loading stored values is only printed, so the token check below
            // still runs.
            try {
                Utility.loadClientToken(mContext);
                Utility.loadUserName(mContext);
                Utility.loadUserId(mContext);
                Utility.loadUserPwd(mContext);
                Utility.loadUserEmail(mContext);
                Utility.loadExpiration(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (Utility.getClientToken(mContext) != null) { //have token
                Log.d("Swing", "ACTION_BOOT_COMPLETED have token");
                PahoMQTTService.serviceStart(mContext);
            } else {
                Log.d("Swing", "ACTION_BOOT_COMPLETED don't have token");
            }
        }
        else {
            Log.d("Swing", "ACTION_BOOT_COMPLETED no network");
            waitHandler.sendEmptyMessageDelayed(WAIT_NETWORK, 1 * 1000); // delay time 1s
        }
    }

    private Handler waitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WAIT_NETWORK:
                    startMQTT();
                    break;
            }
        }
    };
}
