/*
 * Checks the alert path: PahoMQTTService connected to a Broker whose port the CloudServer hands to
 * the app, the camera list and notifications that its messages update, the alarm that restarts it,
 * the boot receiver, and Utility's decoding of message contents. Before each test bob and two
 * cameras, Porch and Garage, are added to the server. After each test the service, the saved
 * token, the server and the broker are all stopped, so no connection outlives a test. Changes are
 * made on the server side (state, events, upgrades, bindings), and the tests wait for them to show
 * up in the already open list.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.mainListOf;
import static com.eltera.ice.AppDriver.next;
import static com.eltera.ice.AppDriver.row;
import static com.eltera.ice.AppDriver.text;
import static com.eltera.ice.AppDriver.waitFor;
import static com.eltera.ice.AppDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.eltera.ice.util.GlobalValue;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.PahoMQTTService;
import com.eltera.ice.util.TLVData;
import com.eltera.ice.util.Utility;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudServer;

/** Alerts: PahoMQTTService against the real broker and the cloud stand-in, the keep-alive alarm and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class AlertsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final Broker broker = new Broker();
    private CloudServer cloud;

    @Before
    public void startCloudAndBroker() throws Exception {
        ShadowDialog.reset();
        // broker.start returns its port, and setMqttPort has the cloud give that port to the app,
        // so the service connects to this broker.
        cloud = AppDriver.cloudWithBob();
        cloud.setMqttPort(broker.start());
        cloud.addCamera("bob", "cam1", "Porch", "ice-360");
        cloud.addCamera("bob", "cam2", "Garage", "ice-mini");
    }

    @After
    public void stop() {
        PahoMQTTService.stopMQTT();
        Utility.clearClientToken(context);
        cloud.stop();
        broker.stop();
    }

    @Test
    public void statusAndEventMessagesReachTheListAndTheNotifications() throws Exception {
        cloud.setCloudRecording("cam1", true);
        Activity list = openMainList();
        // This change is made after the list has loaded, so the Garage row (index 1) can turn off
        // only through a status message.
        cloud.setCameraState("cam2", "camOff", "1.0.24");
        waitFor("Garage off", () -> row(list, 1) != null
                && text(row(list, 1), R.id.camera_status).equals(context.getString(R.string.off)));

        // A motion event for cam1 becomes a notification on an existing channel, titled with the
        // camera's name and opening EventList for cam1 when tapped.
        cloud.cameraEvent("cam1", "events", "motion");
        waitFor("the notification", () -> !notifications().isEmpty());
        Notification motion = notifications().get(0);
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(motion.getChannelId()));
        assertEquals("Porch", motion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(context.getString(R.string.motionEventNotify), motion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(motion.contentIntent).getSavedIntent();
        assertEquals(EventList.class.getName(), opens.getComponent().getClassName());
        assertEquals("cam1", opens.getStringExtra("camera_id"));
    }

    @Test
    public void upgradeProgressAndCamerasAddedOrRemovedComeAsMessages() throws Exception {
        // On firmware 1.0.20 the row offers an update; the dialog's negative button is the one
        // that starts it, after which the server reports fw as "upgrading".
        cloud.setCameraState("cam1", "camOn", "1.0.20");
        Activity list = openMainList();
        row(list, 0).findViewById(R.id.update_image).performClick();
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the upgrade", () -> cloud.getCamera("cam1").get("fw").getAsString().equals("upgrading"));
        // After a pull-down refresh the upgrading row hides its update icon, and its preview opens
        // UpdatingInfo, which finishes when the server reports the upgrade's end.
        AppDriver.pullDown(list.findViewById(R.id.list));
        waitFor("the upgrading row", () -> row(list, 0) != null && !row(list, 0).findViewById(R.id.update_image).isShown());
        row(list, 0).findViewById(R.id.preview_image).performClick();
        Activity updating = next(list);
        assertEquals(UpdatingInfo.class, updating.getClass());
        cloud.endUpgrade("cam1", true);
        waitFor("the upgrade's end", updating::isFinishing);

        // Removing cam2 with the saved token drops the Garage row through a message and posts the
        // cameraUnbindNoitfy notification.
        new ICEManager(context).removeDevice("cam2", Utility.getClientToken(context));
        waitFor("Garage gone", () -> row(list, 0) != null && row(list, 1) == null);
        assertEquals(context.getString(R.string.cameraUnbindNoitfy),
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // cam3 is registered with no name, so its row shows the id; the message also sets
        // ICEManager's registered id and its binding status.
        cloud.registerCamera(Utility.getClientToken(context), "cam3", "ice-mini", "HomeNetwork");
        waitFor("cam3 listed", () -> row(list, 1) != null && text(row(list, 1), R.id.camera_name).equals("cam3"));
        assertEquals("cam3", ICEManager.mRegisterCameraId);
        assertEquals(2, ICEManager.mCameraBindingStatus);
    }

    @Test
    public void alarmRestartsTheServiceWhileItIsNotConnected() throws Exception {
        // Binding a socket to port 0 and closing it yields a port where nothing listens, so the
        // service cannot connect and keeps its check alarm scheduled.
        try (ServerSocket nothing = new ServerSocket(0)) {
            cloud.setMqttPort(nothing.getLocalPort());
        }
        AppDriver.signIn("bob", "secret123");
        PahoMQTTService.serviceStart(context);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        waitFor("the check alarm", () -> alarms.peekNextScheduledAlarm() != null);

        // Firing the alarm's PendingIntent and idling the main looper starts PahoMQTTService again
        // and consumes the alarm, so none is pending until the service runs.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PahoMQTTService.class.getName(), shadowOf(context).peekNextStartedService().getComponent().getClassName());
        assertNull(alarms.peekNextScheduledAlarm());

        // The restarted service, still not connected, schedules the alarm again; the
        // notify_mqttservice_stop broadcast cancels it.
        AppDriver.runStartedServices();
        waitFor("the check alarm again", () -> alarms.peekNextScheduledAlarm() != null);
        context.sendBroadcast(new Intent("notify_mqttservice_stop"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootStartsTheServiceOnlyWithASavedLogin() throws Exception {
        // With no saved login, boot starts no service.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(context).getNextStartedService());

        AppDriver.signIn("bob", "secret123");
        ((GlobalValue) context).setToken(null);
        // GlobalValue's token is cleared, so the receiver can find the login only in the
        // preferences; it starts the service, and the saved token is still readable.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(PahoMQTTService.class.getName(), started.getComponent().getClassName());
        assertNotNull(Utility.getClientToken(context));
    }

    @Test
    public void messageContentIsReadAsTlvOrAsBase64() {
        // generateOtaMessageWithTLV output is Base64 text; parsing it back must give the type,
        // command fields and the JSON value.
        String tlv = Utility.generateOtaMessageWithTLV("{\"ota\":\"upgrade\"}");
        assertEquals("0001", Utility.getTypeOfTLVMessage(tlv));
        // Input that is not a TLV message yields an empty type and an empty value rather than an
        // exception.
        assertEquals("", Utility.getTypeOfTLVMessage("AA=="));
        TLVData data = Utility.parseMqttMessageToTLVData(tlv);
        assertEquals("0033", data.getCmdType());
        assertEquals("000e", data.getCmdClass());
        assertEquals("set", data.getCmd());
        assertEquals("{\"ota\":\"upgrade\"}", data.getVal());
        assertEquals("{\"ota\":\"upgrade\"}", Utility.parseMqttMessageWithTLV(tlv));
        assertEquals("", Utility.parseMqttMessageWithTLV("AAAA"));

        // The message cut to 20 bytes, and the message with byte 8 set to zero, are each refused
        // with null.
        byte[] bytes = android.util.Base64.decode(tlv, android.util.Base64.DEFAULT);
        assertNull(Utility.parseMqttMessageToTLVData(android.util.Base64.encodeToString(java.util.Arrays.copyOf(bytes, 20),
                android.util.Base64.NO_WRAP)));
        bytes[8] = 0;
        assertNull(Utility.parseMqttMessageToTLVData(android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)));
        assertNull(Utility.parseMqttMessageToTLVData("AAAA"));

        // The encode and decode pair gives back the JSON with its URL encoding undone.
        assertEquals("{\"id\":\"cam1\",\"name\":\"Front door\"}",
                Utility.stringBase64Decode(Utility.stringBase64Encode("%7B%22id%22%3A%22cam1%22%2C%22name%22%3A%22Front+door%22%7D")));
        assertEquals("", Utility.stringBase64Decode("AAAA"));
    }

    /**
     * Signs bob in, launches the app, takes the MainList it opens, and waits for both rows and for
     * the service connection, so that later server changes can only arrive as messages.
     */
    private Activity openMainList() throws Exception {
        AppDriver.signIn("bob", "secret123");
        Activity list = mainListOf(AppDriver.launch());
        waitFor("the cameras", () -> row(list, 1) != null);
        waitFor("the service connected", PahoMQTTService::isMQTTServiceConnected);
        return list;
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }
}
