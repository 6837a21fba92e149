/*
 * Drives the Settings screen for one ice-mini camera against a local CloudServer. Each toggle and
 * dialog change is checked in the server's stored settings, and reopening the screen must show the
 * saved values. @Before clears recorded dialogs, builds a server with the camera and signs in, so
 * open() can start Settings with the extras MainList passes. The small readers at the end fetch
 * the server's JSON afresh on each call, so waitFor can poll them while saves run asynchronously.
 * One test feeds edited server answers straight to SettingsState to see which missing fields it
 * flags.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.cell;
import static com.eltera.ice.AppDriver.waitFor;
import static com.eltera.ice.AppDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.eltera.ice.settings.util.SettingsState;
import com.eltera.ice.util.Utility;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudServer;

/** Camera settings: the grid and its dialogs against the cloud stand-in, each change read back by the next load. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SettingsTest {
    /**
     * Application context, used for string lookups, the token and SettingsState.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;

    @Before
    public void signIn() throws Exception {
        // waitForDialog searches the recorded dialogs, so they are cleared before each test.
        ShadowDialog.reset();
        cloud = AppDriver.cloudWithBob();
        cloud.addCamera("bob", "mini1", "Nursery", "ice-mini");
        AppDriver.signIn("bob", "secret123");
    }

    @After
    public void stopCloud() {
        Utility.clearClientToken(context);
        cloud.stop();
    }

    @Test
    public void eachToggleAndDialogIsSavedAndReadBackByTheNextLoad() throws Exception {
        Activity settings = open();
        // Each tap saves asynchronously, so every change is checked by polling the server.
        cell(settings, "Status light").performClick();
        waitFor("status light off", () -> !setting("statusLight"));
        cell(settings, "Camera").performClick();
        // The Camera toggle changes the camera's status to camOff rather than a field in its
        // settings.
        waitFor("camera off", () -> cloud.getCamera("mini1").get("status").getAsString().equals("camOff"));

        cell(settings, "Alerts").performClick();
        Dialog alerts = waitForDialog(Dialog.class);
        alerts.findViewById(R.id.sound_switch).performClick();
        // One press of increase is expected to leave a motion sensitivity of 5 after the dialog is
        // confirmed.
        alerts.findViewById(R.id.motion_seek_increase).performClick();
        alerts.findViewById(R.id.dialog_btn_positive).performClick();
        waitFor("the alerts", () -> alert("sound") && cloud.getCameraSettings("mini1").getAsJsonObject("settings")
                .get("motionSensitivity").getAsInt() == 5);

        cell(settings, "Speaker volume").performClick();
        Dialog volume = waitForDialog(Dialog.class);
        volume.findViewById(R.id.dialog_volume_seek_increase).performClick();
        volume.findViewById(R.id.dialog_btn_positive).performClick();
        waitFor("the volume", () -> number("speakerVolume") == 4);

        cell(settings, "Time zone").performClick();
        // The time zone is stored as the picked list position, as the string "12", alongside the
        // zone Utility gives for that city.
        pick(waitForDialog(Dialog.class), 12);
        waitFor("the time zone", () -> profile().get("city").getAsString().equals("12"));
        assertEquals(Utility.getCityTimezone("12"), profile().get("timezone").getAsString());

        cell(settings, context.getString(R.string.nightVision)).performClick();
        pick(waitForDialog(Dialog.class), 1);
        waitFor("night vision on", () -> number("nightVision") == 1);

        cell(settings, context.getString(R.string.label_loop_recording_setting)).performClick();
        Dialog loop = waitForDialog(Dialog.class);
        ((CheckBox) loop.findViewById(R.id.toggle_loop_recording)).performClick();
        loop.findViewById(R.id.dialog_btn_positive).performClick();
        waitFor("loop recording on", () -> setting("loopRecording"));
        // Finishing the screen and opening a new one makes the next checks read what the server
        // returned, not the old views.
        settings.finish();

        Activity reloaded = open();
        assertFalse(((CompoundButton) cell(reloaded, "Status light")).isChecked());
        assertFalse(((CompoundButton) cell(reloaded, "Camera")).isChecked());
        cell(reloaded, context.getString(R.string.label_loop_recording_setting)).performClick();
        // The loop-recording dialog reopens with its box already ticked.
        assertTrue(((CheckBox) waitForDialog(Dialog.class).findViewById(R.id.toggle_loop_recording)).isChecked());
        assertTrue(setting("loopRecording"));
    }

    @Test
    public void infoShowsTheSdCardOfAnIceMini() throws Exception {
        // The camera reports no SD card, which the Info dialog must show as not available.
        cloud.setSdCard("mini1", false);
        Activity settings = open();
        cell(settings, "Info").performClick();
        Dialog info = waitForDialog(Dialog.class);
        // Info fills in asynchronously, so the test waits for a text starting with the SD card
        // title.
        waitFor("the SD card row", () -> AppDriver.texts(info.getWindow().getDecorView()).stream()
                .anyMatch(text -> text.startsWith(context.getString(R.string.sdcardTitle))));
        // The title and its state share one text view, joined by a newline.
        assertTrue(AppDriver.texts(info.getWindow().getDecorView()).contains(context.getString(R.string.sdcardTitle) + "\n"
                + context.getString(R.string.sdcardNotAvailable)));
    }

    @Test
    public void rebootIsSentAndDeactivateRemovesTheCamera() throws Exception {
        Activity settings = open();
        cell(settings, "Reboot").performClick();
        waitForDialog(android.app.AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the reboot", () -> cloud.getReboots("mini1") == 1);

        // Clears the reboot confirmation so the wait below finds the deactivate dialog.
        ShadowDialog.reset();
        settings.findViewById(R.id.settings_deactivate_layout).performClick();
        waitForDialog(android.app.AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A confirmed deactivation closes the screen and deletes the camera from the server.
        waitFor("the screen closed", settings::isFinishing);
        assertNull(cloud.getCamera("mini1"));
    }

    @Test
    public void settingsStateReadsTheCloudAnswerAndFlagsWhatIsMissing() throws Exception {
        // A copy of the server's stored answer, converted to org.json for editing.
        JSONObject answer = new JSONObject(cloud.getCameraSettings("mini1").toString());
        // "%20" in the name is decoded, so the name reads "Front Door".
        answer.getJSONObject("profile").put("name", "Front%20Door");
        // A missing loopRecording reads as false without a parse error; cr set to true turns CVR
        // on.
        answer.getJSONObject("settings").put("cr", true).remove("loopRecording");
        SettingsState state = new SettingsState(context, answer, "mini1");
        assertFalse(state.hasParseError());
        assertEquals("Front Door", state.getName());
        assertFalse(state.isLoopRecording());
        assertTrue(state.isEnableCVR());

        // Without mac the profile is dropped and a parse error is flagged, yet the alerts are
        // still read.
        answer.getJSONObject("profile").remove("mac");
        state = new SettingsState(context, answer, "mini1");
        assertTrue(state.hasParseError());
        assertNull(state.getProfile());
        assertTrue(state.hasAlertEnabled());

        // Without zoom the speaker volume still reads 3, but CVR reads false even though cr is
        // still true.
        answer.getJSONObject("settings").remove("zoom");
        state = new SettingsState(context, answer, "mini1");
        assertTrue(state.hasParseError());
        assertEquals(3, state.getSpeakerVolume());
        assertFalse(state.isEnableCVR());

        // Without the alerts block, hasCameraEnabled reads false.
        answer.remove("alerts");
        state = new SettingsState(context, answer, "mini1");
        assertTrue(state.hasParseError());
        assertFalse(state.hasCameraEnabled());
    }

    /** Opens Settings as MainList's settings button does, and waits for the grid. */
    private static Activity open() throws Exception {
        // The same extras MainList's settings button passes for this camera.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class)
                .putExtra("camera_id", "mini1").putExtra("device_type", "ice-mini").putExtra("youtube_status", "disabled");
        Activity settings = AppDriver.start(Settings.class, intent);
        // The grid fills only after the settings load, so the test waits for its first cell.
        waitFor("the settings", () -> ((ViewGroup) settings.findViewById(R.id.settings_grid)).getChildCount() > 0);
        return settings;
    }

    private static void pick(Dialog dialog, int position) {
        // The choice list is the first child of content_view; the position is passed as both
        // position and id.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(R.id.content_view)).getChildAt(0);
        list.performItemClick(null, position, position);
    }

    private boolean setting(String name) {
        // Each reader fetches the stored settings again, so polling picks up saves as they land; a
        // missing field would throw.
        return cloud.getCameraSettings("mini1").getAsJsonObject("settings").get(name).getAsBoolean();
    }

    private int number(String name) {
        return cloud.getCameraSettings("mini1").getAsJsonObject("settings").get(name).getAsInt();
    }

    private boolean alert(String name) {
        return cloud.getCameraSettings("mini1").getAsJsonObject("alerts").get(name).getAsBoolean();
    }

    private JsonObject profile() {
        return cloud.getCameraSettings("mini1").getAsJsonObject("profile");
    }
}
