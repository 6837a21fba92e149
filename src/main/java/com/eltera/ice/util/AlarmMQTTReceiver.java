/*
 * Broadcast receiver that keeps an MQTT service running by means of a repeating watchdog alarm. A
 * start action schedules a state check every ten seconds, but only when a client token exists.
 * Each check restarts the service if it reports itself disconnected, after cancelling the alarm. A
 * stop action cancels the alarm.
 */
package com.eltera.ice.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmMQTTReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmMQTTReceiver";
    private static final int TEN_SEC = 10;
    private static final int MIL_SEC = 1000;

    private static final int SEC_IN_HALF_MIN = 30;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action is ignored, and actions are compared case-insensitively.
        if (intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("notify_mqttservice_start")) {
                Log.d(TAG, "NOTIFY_MQTTSERVICE_START setAlarm()");
                
                if (Utility.getClientToken(context) != null) {
                    setAlarm(context);
                }
            } else if (intent.getAction().equalsIgnoreCase("check_mqttservice_state")) {
                Log.d(TAG, "CHECK_MQTTSERVICE_STATE");
                if (Utility.getClientToken(context) != null) {

                    if (PahoMQTTService.isMQTTServiceConnected()) {
                        Log.d(TAG, "MQTTService alive");
                    } else {
                        Log.d(TAG, "MQTTService died");
                        Log.d(TAG, "cancelAlarm()");
                        // Cancelling stops further checks; this receiver re-arms the alarm only
                        // when it gets the start action again.
                        cancelAlarm(context);
                        PahoMQTTService.serviceStart(context);
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("notify_mqttservice_stop")) {
                Log.d(TAG, "NOTIFY_MQTTSERVICE_STOP cancelAlarm()");
                cancelAlarm(context);
            }
        }
    }

    public void setAlarm(Context context) {
        Intent setIntent = new Intent(context, AlarmMQTTReceiver.class);
        setIntent.setAction("check_mqttservice_state");
        // Component, action and request code 0 match cancelAlarm's PendingIntent, so cancel finds
        // this alarm, and setting it again replaces the earlier one rather than adding a second.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, setIntent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Wall-clock alarm that wakes the device: the first check fires 10 * 1000 = 10000 ms from
        // now, then repeats every 10000 ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TEN_SEC * MIL_SEC, TEN_SEC * MIL_SEC, sender);
    }

    public void cancelAlarm(Context context) {
        Intent cancelIntent = new Intent(context, AlarmMQTTReceiver.class);
        cancelIntent.setAction("check_mqttservice_state");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, cancelIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

}
