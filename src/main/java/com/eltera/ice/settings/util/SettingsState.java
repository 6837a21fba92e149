/*
 * Holds one camera's settings for a settings screen and turns that state into the drawable ids and
 * row layouts the screen shows. A state is built in one of three ways: from a JSON object with
 * "settings", "profile" and "alerts" sections; from explicit values plus existing Alerts and
 * Profile objects, which are copied; or from a reduced set of values, with defaults for the rest.
 * Most values are plain fields read and written through getters and setters, and many flags also
 * have a no-argument overload that toggles them. Alert and identity values live in the inner
 * Alerts and Profile objects, and the methods here delegate to them. Two static methods convert
 * night-vision codes to list positions and back.
 */
package com.eltera.ice.settings.util;

import android.content.Context;
import android.widget.RelativeLayout;

import com.eltera.ice.R;
import com.eltera.ice.playback360.dataprocess.DataProcess;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsState {
    /**
     * References to the screen's setting rows. The class only stores and returns them through the
     * layout setters and getters near the end; it never creates or reads them itself.
     */
    private RelativeLayout cameraLayout;
    private RelativeLayout alertLayout;
    private RelativeLayout statusLightLayout;
    private RelativeLayout nightVisionLayout;
    private RelativeLayout renameCameraLayout;
    private RelativeLayout videoRotateLayout;
    private RelativeLayout Video3DViewLayout;
    private RelativeLayout microphoneLayout;
    private RelativeLayout timezoneLayout;
    private RelativeLayout volumeLayout;
    private RelativeLayout hdVideoLayout;
    private RelativeLayout changeWifiLayout;
    private RelativeLayout infoLayout;
    private RelativeLayout rebootLayout;

    /**
     * Flags start false and numbers start at 0 until a constructor assigns them. The reduced
     * constructor never touches the schedule, motion, sound or zoom fields, so they keep these
     * defaults there.
     */
    private boolean isCameraEnabled = false;
    private boolean isStatusLightEnabled = false;
    private boolean isHDVideoEnabled = false;
    private boolean isMicrophoneEnabled = false;
    private boolean isScheduleEnabled = false;
    private boolean isAlertMotionDetected = false;
    private boolean isAlertSoundDetected = false;
    private boolean isRotateEnabled = false;
    private boolean is3DViewEnabled = false;
    private boolean isSpeakerEnabled = false;
    private boolean isLoopRecording = false;
    private int micSensitivity = 0;
    private int speakerVolume = 0;
    private int alertMotionSensitivity = 0;
    private int alertSoundSensitivity = 0;
    /**
     * No initializer, so this is 0 unless a constructor or setNightVision sets it. It holds the
     * stored code, not the list position; the static methods at the end convert between the two.
     */
    private int nghtVision;
    private int zoomValue = 0;

    /**
     * Set only by the explicit-values constructor (as a copy) and by setScheduleList. The JSON and
     * reduced constructors leave it null.
     */
    private List<Schedule> scheduleList;
    private Alerts alerts;
    private Profile profile;
    private boolean isReboot = false;
    /**
     * Assigned only by the JSON constructor. getNightVisionImgId reads it to look up the
     * night-vision icon.
     */
    private SettingsIconMap settingsIconMap;
    /**
     * Set to true when the JSON constructor hits a missing key or a value of the wrong type, or
     * when a caller sets it through setParseError.
     */
    private boolean isParseError = false;
    /**
     * Read only from the JSON "cr" key and returned by isEnableCVR. It stays false for the other
     * constructors.
     */
    private boolean cr = false;

    /**
     * Set only by the JSON constructor, and there is no setter, so states built any other way
     * report 0.
     */
    private int brightness;

    /**
     * Each getBoolean, getInt and getString call throws JSONException when its key is missing or
     * cannot be converted, so reading stops at the first bad key. Fields read before that point
     * keep their values and later ones keep their defaults. Alerts and profile may stay null, and
     * isParseError becomes true. Only "loopRecording" and the profile "type" are optional.
     */
    public SettingsState(Context context, JSONObject json, String camId) {
        try {
            // All three sections are fetched before any value is read, so if any section is
            // missing, no field is filled from the JSON at all.
            JSONObject jsonSetting = json.getJSONObject("settings");
            JSONObject jsonProfile = json.getJSONObject("profile");
            JSONObject jsonAlerts = json.getJSONObject("alerts");

            this.isCameraEnabled = jsonSetting.getBoolean("camera");
            this.isStatusLightEnabled = jsonSetting.getBoolean("statusLight");
            this.isHDVideoEnabled = jsonSetting.getBoolean("hdVideo");
            this.nghtVision = jsonSetting.getInt("nightVision");
            this.isMicrophoneEnabled = jsonSetting.getBoolean("audio");
            this.micSensitivity = jsonSetting.getInt("micSensitivity");
            this.isScheduleEnabled = jsonSetting.getBoolean("schedule");
            this.isAlertMotionDetected = jsonSetting.getBoolean("motionDetect");
            this.alertMotionSensitivity = jsonSetting.getInt("motionSensitivity");
            this.isAlertSoundDetected = jsonSetting.getBoolean("soundDetect");
            this.alertSoundSensitivity = jsonSetting.getInt("soundSensitivity");
            this.isRotateEnabled = jsonSetting.getBoolean("rotate");
            // The 3D flag is not taken from the JSON; it is asked from DataProcess using the
            // context and camera id.
            this.is3DViewEnabled = DataProcess.is3DViewType(context, camId);
            this.isSpeakerEnabled = jsonSetting.getBoolean("speaker");
            this.isReboot = false;
            this.speakerVolume = jsonSetting.getInt("speakerVolume");
            // optBoolean returns false when "loopRecording" is missing or not a boolean, so older
            // payloads without the key do not cause a parse error.
            this.isLoopRecording = jsonSetting.optBoolean("loopRecording", false);
            this.zoomValue = jsonSetting.getInt("zoom");
            this.brightness = jsonSetting.getInt("brightness");
            this.cr = jsonSetting.getBoolean("cr");

            // The null JSON arrays leave the send-content and schedule lists empty, ready for the
            // setters to fill.
            this.alerts = new Alerts(jsonAlerts.getBoolean("on"),
                    jsonAlerts.getBoolean("motion"),
                    jsonAlerts.getBoolean("sound"),
                    jsonAlerts.getBoolean("offline"),
                    jsonAlerts.getBoolean("email"),
                    null,
                    jsonAlerts.getBoolean("schedule"),
                    null);
            // The nested try means a failure while building the profile keeps the settings and
            // alerts already read. It catches Exception so that decoding errors are covered as
            // well as JSONException; profile stays null in that case.
            try {
                // Only the name is URL-decoded, so percent escapes and '+' turn back into
                // characters; for example "Front%20Door+1" becomes "Front Door 1". The other
                // strings are stored as sent. A missing "type" becomes "ice-mini", the value
                // getStatusLightImgId compares against.
                this.profile = new Profile(
                        URLDecoder.decode(jsonProfile.getString("name"), "UTF-8"),
                        jsonProfile.getString("description"),
                        jsonProfile.getString("city"),
                        jsonProfile.getString("timezone"),
                        jsonProfile.getString("sn"),
                        jsonProfile.getString("ssid"),
                        jsonProfile.getString("fwVer"),
                        jsonProfile.getString("ipAddr"),
                        jsonProfile.getString("mac"),
                        jsonProfile.optString("type", "ice-mini"));
            } catch (Exception e) {
                e.printStackTrace();
                isParseError = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            isParseError = true;
        }
        // This line sits outside both try blocks, so the icon map is set even after a parse error.
        settingsIconMap = SettingsIconMap.getInstance();
    }

    /**
     * Both alerts and profile must be non-null, since their getters are called directly below.
     * Brightness, cr, the icon map and the parse-error flag keep their defaults here.
     */
    public SettingsState(
            boolean camEnable,
            boolean statusLightEnable,
            boolean hdEnable,
            int nightVision,
            boolean audioEnable,
            int micSensitivity,
            boolean speakerEnable,
            int speakerVolume,
            boolean scheduleEnable,
            List<Schedule> scheduleList,
            boolean motionDetected,
            int motionSensitivity,
            boolean soundDetected,
            int soundSensitivity,
            int zoom,
            boolean rotateEnable,
            boolean video3DEnable,
            boolean isReboot,
            boolean isLoopRecording,
            Alerts alerts,
            Profile profile) {
        this.isCameraEnabled = camEnable;
        this.isStatusLightEnabled = statusLightEnable;
        this.isHDVideoEnabled = hdEnable;
        this.nghtVision = nightVision;
        this.isMicrophoneEnabled = audioEnable;
        this.micSensitivity = micSensitivity;
        this.isSpeakerEnabled = speakerEnable;
        this.speakerVolume = speakerVolume;
        this.isScheduleEnabled = scheduleEnable;
        // The copy means later changes to the caller's list are not seen here. It is shallow, so
        // the Schedule objects themselves are shared. A null argument leaves the field null.
        if (scheduleList != null) {
            this.scheduleList = new ArrayList<Schedule>();
            this.scheduleList.addAll(scheduleList);
        }
        this.isAlertMotionDetected = motionDetected;
        this.alertMotionSensitivity = motionSensitivity;
        this.isAlertSoundDetected = soundDetected;
        this.alertSoundSensitivity = soundSensitivity;
        this.zoomValue = zoom;
        this.isRotateEnabled = rotateEnable;
        this.is3DViewEnabled = video3DEnable;
        this.isReboot = isReboot;
        this.isLoopRecording = isLoopRecording;

        // Building Alerts with null arrays gives it empty lists, and the two setters then append
        // the source lists. The new state therefore owns its own lists, but they hold the same
        // SendContent and Schedule objects as the source.
        this.alerts = new Alerts(alerts.hasEnabled(),
                alerts.hasMotionEnabled(),
                alerts.hasSoundEnabled(),
                alerts.hasOfflineEnabled(),
                alerts.hasEmailEnabled(),
                null,
                alerts.hasScheduleEnabled(),
                null);
        this.alerts.setSendContentList(alerts.getSendContentList());
        this.alerts.setScheduleList(alerts.getScheduleList());

        // Profile.getSerialNumber and getMac turn null into "", so a copied profile holds "" where
        // the source held null. The other strings are copied as they are, nulls included.
        this.profile = new Profile(
                profile.getName(),
                profile.getDescription(),
                profile.getCity(),
                profile.getTimeZone(),
                profile.getSerialNumber(),
                profile.getSSID(),
                profile.getCamFW(),
                profile.getIPAddr(),
                profile.getMac(),
                profile.getCamType());
    }

    /**
     * Builds a state from a reduced set of values. Brightness, zoom, cr, the schedule fields, the
     * motion and sound fields and the icon map keep their defaults.
     */
    public SettingsState(
            boolean camEnable,
            boolean alertEnable,
            boolean statusLightEnable,
            int nightVision,
            boolean rotate,
            boolean rotate3D,
            boolean audioEnable,
            int micSensitivity,
            boolean isReboot,
            String city,
            String sn,
            String mac,
            boolean speakerEnable,
            int speakerVolume,
            boolean hdEnable,
            boolean isLoopRecording) {
        this.isCameraEnabled = camEnable;
        // Alert defaults are: master on, offline on, and motion, sound, email and schedule off.
        // The master flag is then replaced by alertEnable. Because offline stays true,
        // getAlertImgId returns btn_alert for any state built here, even when alertEnable is
        // false.
        this.alerts = new Alerts(true, false, false, true, false, null, false, null);
        this.alerts.setEnabled(alertEnable);
        this.isStatusLightEnabled = statusLightEnable;
        this.nghtVision = nightVision;
        this.isRotateEnabled = rotate;
        this.is3DViewEnabled = rotate3D;
        this.isMicrophoneEnabled = audioEnable;
        this.isHDVideoEnabled = hdEnable;
        this.isSpeakerEnabled = speakerEnable;
        this.micSensitivity = micSensitivity;
        this.speakerVolume = speakerVolume;
        this.isLoopRecording = isLoopRecording;
        this.isReboot = isReboot;
        // Starts from an all-empty profile and overwrites only city, serial number and MAC. Name,
        // description, time zone, SSID, firmware, IP and type stay "". If sn or mac is null, their
        // getters still return "".
        this.profile = new Profile("", "", "", "", "", "", "", "", "", "");
        this.profile.setCity(city);
        this.profile.setSerialNumber(sn);
        this.profile.setMac(mac);
    }

    // Camera
    public void setCameraEnabled() {
        this.isCameraEnabled = !this.isCameraEnabled;
    }

    public void setCameraEnabled(boolean enable) {
        this.isCameraEnabled = enable;
    }

    public boolean hasCameraEnabled() {
        return this.isCameraEnabled;
    }

    // status light
    public void setStatusLightEnabled() {
        this.isStatusLightEnabled = !this.isStatusLightEnabled;
    }

    public void setStatusLightEnabled(boolean enable) {
        this.isStatusLightEnabled = enable;
    }

    public boolean hasStatusLightEnabled() {
        return this.isStatusLightEnabled;
    }

    // hd video
    public void setHDVideoEnabled() {
        this.isHDVideoEnabled = !this.isHDVideoEnabled;
    }

    public void setHDVideoEnabled(boolean enable) {
        this.isHDVideoEnabled = enable;
    }

    public boolean hasHDVideoEnabled() {
        return this.isHDVideoEnabled;
    }

    // night vision
    public void setNightVision(int nightVision) {
        this.nghtVision = nightVision;
    }

    public int getNightVision() {
        return this.nghtVision;
    }

    public void setLoopRecording(boolean state) {
        this.isLoopRecording = state;
    }

    public boolean isLoopRecording() {
        return this.isLoopRecording;
    }

    // microphone
    public void setMicrophoneEnabled() {
        this.isMicrophoneEnabled = !this.isMicrophoneEnabled;
    }

    public void setMicrophoneEnabled(boolean enable) {
        this.isMicrophoneEnabled = enable;
    }

    public boolean hasMicrophoneEnabled() {
        return this.isMicrophoneEnabled;
    }

    // speaker
    public void setSpeakerEnabled() {
        this.isSpeakerEnabled = !this.isSpeakerEnabled;
    }

    public void setSpeakerEnabled(boolean enable) {
        this.isSpeakerEnabled = enable;
    }

    public boolean hasSpeakerEnabled() {
        return this.isSpeakerEnabled;
    }

    // schedule
    public void setScheduleEnabled(boolean enable) {
        this.isScheduleEnabled = enable;
    }

    public boolean hasScheduleEnabled() {
        return this.isScheduleEnabled;
    }

    // alerts - motion
    public void setAlertMotionDetected(boolean detected) {
        this.isAlertMotionDetected = detected;
    }

    public boolean hasAlertMotionDetected() {
        return this.isAlertMotionDetected;
    }

    // alerts - sound
    public void setAlertSoundDetected(boolean detected) {
        this.isAlertSoundDetected = detected;
    }

    public boolean hasAlertSoundDetected() {
        return this.isAlertSoundDetected;
    }

    // video rotate
    public void setRotateEnabled() {
        this.isRotateEnabled = !this.isRotateEnabled;
    }

    public void setRotateEnabled(boolean enable) {
        this.isRotateEnabled = enable;
    }

    public boolean hasRotateEnabled() {
        return this.isRotateEnabled;
    }

    // 3D View
    public void set3DViewEnabled() {
        this.is3DViewEnabled = !this.is3DViewEnabled;
    }

    public void set3DViewEnabled(boolean enable) {
        this.is3DViewEnabled = enable;
    }

    public boolean has3DViewEnabled() {
        return this.is3DViewEnabled;
    }

    // Microphone sensitivity
    public void setMicSensitivity(int value) {
        this.micSensitivity = value;
    }

    public int getMicSensitivity() {
        return this.micSensitivity;
    }

    // Speaker Volume
    public void setSpeakerVolumeValue(int value) {
        this.speakerVolume = value;
    }

    public int getSpeakerVolume() {
        return this.speakerVolume;
    }

    // Alert Motion sensitivity
    public void setAlertMotionSensitivity(int value) {
        this.alertMotionSensitivity = value;
    }

    public int getAlertMotionSensitivity() {
        return this.alertMotionSensitivity;
    }

    // Alert Sound sensitivity
    public void setAlertSoundSensitivity(int value) {
        this.alertSoundSensitivity = value;
    }

    public int getAlertSoundSensitivity() {
        return this.alertSoundSensitivity;
    }

    // Zoom value
    public void setZoomValue(int value) {
        this.zoomValue = value;
    }

    public int getZoomValue() {
        return this.zoomValue;
    }

    /**
     * Returns the live object, so changes made through it show up in this state. It may be null
     * after a failed JSON parse.
     */
    public Alerts getAlerts() {
        return alerts;
    }

    public Profile getProfile() {
        return profile;
    }

    public boolean isEnableCVR() {
        return cr;
    }

    /**
     * Stores the caller's list itself, so later changes to that list are seen here, unlike the
     * copy made by the constructor.
     */
    public void setScheduleList(List<Schedule> scheduleList) {
        this.scheduleList = scheduleList;
    }

    public List<Schedule> getScheduleList() {
        return this.scheduleList;
    }

    /**
     * This and the other profile-delegating methods below need a non-null profile, which a failed
     * JSON parse can leave unset.
     */
    public void setName(String name) {
        this.profile.setName(name);
    }

    public String getName() {
        return this.profile.getName();
    }

    public void setDescription(String description) {
        this.profile.setDescription(description);
    }

    public String getDescription() {
        return this.profile.getDescription();
    }

    public void setTimeZone(String timeZone) {
        this.profile.setTimeZone(timeZone);
    }

    public String getTimeZone() {
        return this.profile.getTimeZone();
    }

    public void setCity(String city) {
        this.profile.setCity(city);
    }

    public String getCity() {
        return this.profile.getCity();
    }

    /**
     * Never returns null, because Profile.getSerialNumber maps null to "". getMac below works the
     * same way.
     */
    public String getSerialNumber() {
        return this.profile.getSerialNumber();
    }

    public String getMac() {
        return this.profile.getMac();
    }

    public String getSSID() {
        return this.profile.getSSID();
    }

    public String getCamFW() {
        return this.profile.getCamFW();
    }

    public String getIPAddr() {
        return this.profile.getIPAddr();
    }

    public void setAlertEnabled() {
        // Reads the master alert flag and writes back its inverse.
        boolean enable = this.alerts.hasEnabled();
        this.alerts.setEnabled(!enable);
    }

    public void setAlertEnabled(boolean enable) {
        this.alerts.setEnabled(enable);
    }

    public boolean hasAlertEnabled() {
        return this.alerts.hasEnabled();
    }

    public void setAlertMotionEnabled(boolean enable) {
        this.alerts.setMotionEnabled(enable);
    }

    public boolean hasAlertMotionEnabled() {
        return this.alerts.hasMotionEnabled();
    }

    public void setAlertSoundEnabled(boolean enable) {
        this.alerts.setSoundEnabled(enable);
    }

    public boolean hasAlertSoundEnabled() {
        return this.alerts.hasSoundEnabled();
    }

    public void setAlertOfflineEnabled(boolean enable) {
        this.alerts.setOfflineEnabled(enable);
    }

    public boolean hasAlertOfflineEnabled() {
        return this.alerts.hasOfflineEnabled();
    }

    public void setAlertEmailEnabled(boolean enable) {
        this.alerts.setEmailEnabled(enable);
    }

    public boolean hasAlertEmailEnabled() {
        return this.alerts.hasEmailEnabled();
    }

    public void setSendContentList(List<SendContent> sendContentList) {
        // Appends to the existing list rather than replacing it, so passing the same list twice
        // duplicates its entries. A null list is ignored.
        this.alerts.setSendContentList(sendContentList);
    }

    public List<SendContent> getSendContentList() {
        return this.alerts.getSendContentList();
    }

    public void setAlertsScheduleEnabled(boolean enable) {
        this.alerts.setScheduleEnabled(enable);
    }

    public boolean hasAlertsScheduleEnabled() {
        return this.alerts.hasScheduleEnabled();
    }

    public void setAlertsScheduleList(List<Schedule> scheduleList) {
        // Like setSendContentList, this appends rather than replaces, and ignores null.
        this.alerts.setScheduleList(scheduleList);
    }

    public List<Schedule> getAlertsScheduleList() {
        return this.alerts.getScheduleList();
    }

    public int getCameraImgId() {
        return R.drawable.btn_camera;
    }

    public int getAlertImgId() {
        // The active icon is shown when the motion, sound or offline alert is on; the master flag
        // and email are not checked. For example, master off and offline on still gives btn_alert.
        int imgId = R.drawable.btn_alert_n;
        if (hasAlertMotionEnabled() || hasAlertSoundEnabled() || hasAlertOfflineEnabled()) {
            imgId = R.drawable.btn_alert;
        }
        return imgId;
    }

    public int getStatusLightImgId(String camType) {
        // Only an exact "ice-mini" gets the mini icon; any other value gets the generic one.
        // equals is called on the literal, so a null camType falls to the generic icon without an
        // exception.
        if (("ice-mini").equals(camType)) {
            return R.drawable.btn_status_light_mini;
        } else {
            return R.drawable.btn_status_light;
        }
    }

    public int getVideoRotateImgId() {
        return R.drawable.btn_rotate_image180;
    }

    public int get3DViewImgId() {
        return R.drawable.btn_3d_viewer;

    }

    public int getMicrophoneImgId() {
        // Both conditions must hold for the active icon. For example, enabled with sensitivity 0
        // gives btn_microphone_n.
        return hasMicrophoneEnabled() && getMicSensitivity() > 0 ? R.drawable.btn_microphone : R.drawable.btn_microphone_n;
    }

    public int getRebootImgId() {
        return R.drawable.btn_reboot_p;
    }

    public boolean isReboot() {
        return isReboot;
    }

    public void setReboot(boolean reboot) {
        this.isReboot = reboot;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getNightVisionImgId() {
        // The stored code, not the list position, is passed to the icon map.
        return settingsIconMap.getIcon(nghtVision);
    }

    public int getChangeCameraNameImgId() {
        return R.drawable.btn_rename;
    }

    public int getTimeZoneImgId() {
        return R.drawable.btn_time_zone;
    }

    public int getSpeakerImgId() {
        // This follows the same rule as the microphone: enabled with volume 0 gives btn_volume_n.
        return hasSpeakerEnabled() && getSpeakerVolume() > 0 ? R.drawable.btn_volume : R.drawable.btn_volume_n;
    }

    public int getHDVideoImgId() {
        return R.drawable.btn_hd_video;
    }

    public int getChangeWiFiImgId() {
        return R.drawable.btn_change_wifi_p;
    }

    public int getInfoImgId() {
        return R.drawable.btn_camera_info;
    }

    public int getLoopRecordingImgId() {
        // This is the only icon chosen from a plain field without extra conditions: loop recording
        // on gives the _p icon, off gives the _n icon.
        return isLoopRecording ? R.drawable.btn_loop_recording_p : R.drawable.btn_loop_recording_n;
    }

    public void setCameraLayout(RelativeLayout layout) {
        cameraLayout = layout;
    }

    public RelativeLayout getCameraLayout() {
        return cameraLayout;
    }

    public void setAlertLayout(RelativeLayout layout) {
        alertLayout = layout;
    }

    public RelativeLayout getAlertLayout() {
        return alertLayout;
    }

    public void setStatusLightLayout(RelativeLayout layout) {
        statusLightLayout = layout;
    }

    public RelativeLayout getStatusLightLayout() {
        return statusLightLayout;
    }

    public void setNightVisionLayout(RelativeLayout layout) {
        nightVisionLayout = layout;
    }

    public RelativeLayout getNightVisionLayout() {
        return nightVisionLayout;
    }

    public void setRenameCameraLayout(RelativeLayout layout) {
        renameCameraLayout = layout;
    }

    public RelativeLayout getrenameCameraLayout() {
        return renameCameraLayout;
    }

    public void setVideoRotateLayout(RelativeLayout layout) {
        videoRotateLayout = layout;
    }

    public void set3DViewLayout(RelativeLayout layout) {
        Video3DViewLayout = layout;
    }

    public RelativeLayout getVideoRotateLayout() {
        return videoRotateLayout;
    }

    public RelativeLayout getVideo3DViewayout() {
        return Video3DViewLayout;
    }

    public void setMicrophoneLayout(RelativeLayout layout) {
        microphoneLayout = layout;
    }

    public RelativeLayout getMicrophoneLayout() {
        return microphoneLayout;
    }

    public void setTimezoneLayout(RelativeLayout layout) {
        timezoneLayout = layout;
    }

    public RelativeLayout getTimezoneLayout() {
        return timezoneLayout;
    }

    public void setSpeakerLayout(RelativeLayout layout) {
        volumeLayout = layout;
    }

    public RelativeLayout getVolumeLayout() {
        return volumeLayout;
    }

    public void setHDVideoLayout(RelativeLayout layout) {
        hdVideoLayout = layout;
    }

    public RelativeLayout getHDVideoLayout() {
        return hdVideoLayout;
    }

    public void setChangeWifiLayout(RelativeLayout layout) {
        changeWifiLayout = layout;
    }

    public RelativeLayout getChangeWifiLayout() {
        return changeWifiLayout;
    }

    public void setInfoLayout(RelativeLayout layout) {
        infoLayout = layout;
    }

    public RelativeLayout getInfoLayout() {
        return infoLayout;
    }

    public void setRebootLayout(RelativeLayout layout) {
        rebootLayout = layout;
    }

    public RelativeLayout getRebootLayout() {
        return rebootLayout;
    }

    public boolean hasParseError() {
        // Callers check this after the JSON constructor; it is true when any key failed to parse.
        return isParseError;
    }

    public void setParseError(boolean hasError) {
        isParseError = hasError;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump listing every field declared on the runtime class with its
        // current value. Inner objects print through their own toString.
        StringBuilder result = new StringBuilder();
        String newLine = System.getProperty("line.separator");

        result.append(this.getClass().getName());
        result.append(" Object {");
        result.append(newLine);

        //determine fields declared in this class only (no fields of superclass)
        Field[] fields = this.getClass().getDeclaredFields();

        //print field names paired with their values
        for (Field field : fields) {
            result.append("  ");
            try {
                result.append(field.getName());
                result.append(": ");
                //requires access to private field:
                result.append(field.get(this));
            } catch (IllegalAccessException ex) {
                // If a field cannot be read, the exception goes to standard output and the line
                // keeps only the field name, still followed by a line break. Reading private
                // fields works here because the code runs inside the class that declares them.
                System.out.println(ex);
            }
            result.append(newLine);
        }
        result.append("}");

        return result.toString();
    }

    /**
     * Maps a list position to the stored code: 2 gives 0, 1 gives 1, and any other position,
     * including 0, gives 2. It is the inverse of getNightVisionPos for 0 to 2; for example, code 0
     * becomes position 2, which maps back to code 0.
     */
    public static int getNightVisionValue(int pos) {
        int value = 2;

        switch (pos) {
            case 2:
                value = 0;
                break;

            case 1:
                value = 1;
                break;
        }

        return value;
    }

    /**
     * Maps a stored code to a list position: 0 gives 2, 1 gives 1, and anything else gives 0. An
     * unexpected code such as 5 becomes position 0, so after a round trip it comes back as 2.
     */
    public static int getNightVisionPos(int value) {
        int pos = 0;

        switch (value) {
            case 0:
                pos = 2;
                break;

            case 1:
                pos = 1;
                break;
        }

        return pos;
    }

    /**
     * Holds the camera's identity strings as given. It is a non-static inner class, so instances
     * are created through an enclosing SettingsState.
     */
    public class Profile {
        private String name;
        private String description;
        private String city;
        private String timeZone;
        private String serialNumber;
        private String ssId;
        private String camFW;
        private String ipAddr;
        private String mac;
        private String camType;

        public Profile(String name,
                       String description,
                       String city,
                       String timeZone,
                       String serialNumber,
                       String ssId,
                       String camFW,
                       String ipAddr,
                       String mac,
                       String camType) {
            this.name = name;
            this.description = description;
            this.city = city;
            this.timeZone = timeZone;
            this.serialNumber = serialNumber;
            this.ssId = ssId;
            this.camFW = camFW;
            this.ipAddr = ipAddr;
            this.mac = mac;
            this.camType = camType;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescription() {
            return this.description;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCity() {
            return this.city;
        }

        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
        }

        public String getTimeZone() {
            return this.timeZone;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getSerialNumber() {
            // This getter and getMac are the only ones in Profile that replace null with ""; the
            // others may return null.
            return (this.serialNumber != null) ? this.serialNumber : "";
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getMac() {
            return (this.mac != null) ? this.mac : "";
        }

        public String getSSID() {
            return this.ssId;
        }

        public String getCamFW() {
            return this.camFW;
        }

        public String getIPAddr() {
            return this.ipAddr;
        }

        public String getCamType() {
            return this.camType;
        }
    }

    /**
     * Alert flags plus the lists of send targets and alert schedules.
     */
    private class Alerts {
        private boolean isEnable;
        private boolean isMotionEnable;
        private boolean isSoundEnable;
        private boolean isOffline;
        private boolean isEmail;
        private List<SendContent> sendContentList;
        private boolean isScheduleEnable;
        private List<Schedule> scheduleList;

        /**
         * This constructor always allocates both lists, so they are empty rather than null when
         * the arrays are null.
         */
        public Alerts(boolean enable,
                      boolean motionEnabled,
                      boolean soundEnable,
                      boolean offline,
                      boolean email,
                      JSONArray sendContent,
                      boolean scheduleEnable,
                      JSONArray schedule) {
            this.isEnable = enable;
            this.isMotionEnable = motionEnabled;
            this.isSoundEnable = soundEnable;
            this.isOffline = offline;
            this.isEmail = email;
            this.isScheduleEnable = scheduleEnable;
            sendContentList = new ArrayList<SendContent>();
            scheduleList = new ArrayList<Schedule>();

            if (sendContent != null) {
                // Each element needs "type" and "value"; an element missing either is skipped and
                // the loop continues with the rest.
                for (int i = 0; i < sendContent.length(); i++) {
                    try {
                        sendContentList.add(new SendContent(sendContent.getJSONObject(i).getString("type"),
                                sendContent.getJSONObject(i).getString("value")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Schedule entries are parsed only when scheduleEnable is true; otherwise the list
            // stays empty even if the array has entries. Malformed entries are skipped one by one.
            if (scheduleEnable && schedule != null) {
                for (int i = 0; i < schedule.length(); i++) {
                    try {
                        scheduleList.add(new Schedule(schedule.getJSONObject(i).getString("day"),
                                schedule.getJSONObject(i).getInt("start"),
                                schedule.getJSONObject(i).getInt("stop")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * This overload does not allocate the two lists, so both stay null.
         */
        public Alerts(boolean enable,
                      boolean motionEnabled,
                      boolean soundEnable,
                      boolean offline,
                      boolean email,
                      boolean scheduleEnable) {
            this.isEnable = enable;
            this.isMotionEnable = motionEnabled;
            this.isSoundEnable = soundEnable;
            this.isOffline = offline;
            this.isEmail = email;
            this.isScheduleEnable = scheduleEnable;
        }

        public void setEnabled(boolean enable) {
            this.isEnable = enable;
        }

        public boolean hasEnabled() {
            return this.isEnable;
        }

        public void setMotionEnabled(boolean enable) {
            this.isMotionEnable = enable;
        }

        public boolean hasMotionEnabled() {
            return this.isMotionEnable;
        }

        public void setSoundEnabled(boolean enable) {
            this.isSoundEnable = enable;
        }

        public boolean hasSoundEnabled() {
            return this.isSoundEnable;
        }

        public void setOfflineEnabled(boolean enable) {
            this.isOffline = enable;
        }

        public boolean hasOfflineEnabled() {
            return this.isOffline;
        }

        public void setEmailEnabled(boolean enable) {
            this.isEmail = enable;
        }

        public boolean hasEmailEnabled() {
            return this.isEmail;
        }

        public void setSendContentList(List<SendContent> sendContentList) {
            // Appends to the existing list and ignores null. It uses the list allocated by the
            // array-based constructor.
            if (sendContentList != null) {
                this.sendContentList.addAll(sendContentList);
            }
        }

        public List<SendContent> getSendContentList() {
            return this.sendContentList;
        }

        public void setScheduleEnabled(boolean enable) {
            this.isScheduleEnable = enable;
        }

        public boolean hasScheduleEnabled() {
            return this.isScheduleEnable;
        }

        public void setScheduleList(List<Schedule> scheduleList) {
            // Works the same way as setSendContentList: it appends and ignores null.
            if (scheduleList != null) {
                this.scheduleList.addAll(scheduleList);
            }
        }

        public List<Schedule> getScheduleList() {
            return this.scheduleList;
        }
    }

    /**
     * A type and value string pair read from one send-content array element.
     */
    private class SendContent {
        private String mType;
        private String mValue;

        public SendContent(String type, String value) {
            this.mType = type;
            this.mValue = value;
        }

        public void setType(String type) {
            mType = type;
        }

        public String getType() {
            return mType;
        }

        public void setValue(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return this.mValue;
        }
    }

    private class Schedule {
        /**
         * The defaults are always replaced by the constructor. Start and stop are stored as given,
         * without checking that start comes before stop.
         */
        private String mDay = "0";
        private int mStartTime = 0;
        private int mStopTime = 0;

        public Schedule(String day, int startTime, int stopTime) {
            mDay = day;
            mStartTime = startTime;
            mStopTime = stopTime;
        }

        public void setDay(String day) {
            mDay = day;
        }

        public String getDay() {
            return mDay;
        }

        public void setStartTime(int startTime) {
            mStartTime = startTime;
        }

        public int getStartTime() {
            return mStartTime;
        }

        public void setStopTime(int stopTime) {
            mStopTime = stopTime;
        }

        /**
         * Returns the stop time set by the constructor or setStopTime.
         */
        public int getSopTime() {
            return mStopTime;
        }
    }
}
