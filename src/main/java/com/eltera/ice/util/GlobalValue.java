/*
 * Application subclass that switches on Crashlytics crash reporting through Fabric at start-up and
 * holds the signed-in user's session data: name, id, password, email, token, expiry, UUID, YouTube
 * account, current camera, camera SSID and two flags. Every field is static, so all instances and
 * callers share one copy, kept only in memory and empty again after the process restarts. Strings
 * stay null and booleans false until a setter runs.
 */
package com.eltera.ice.util;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class GlobalValue extends Application {

    private static String mUserName;
    private static String mUserId;
    private static String mUserPwd;
    private static String mEmail;
    private static String mToken;
    private static String mExpiration;
    private static String mUUID;
    private static String mYoutubeName;
    private static String mYoutubeMail;
    private static String mYoutubeToken;
    private static String mCurrentCameraId;
    private static String mEventStatusList;
    private static boolean mEmailVerified;
    private static String mCameraSSID;
    /**
     * The only public field, so it can be read or set directly as GlobalValue.mDebugMode as well
     * as through setDebugModeAvailable.
     */
    public static boolean mDebugMode = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver of the app is
        // created, so crash reporting is active from the start.
        Fabric fabric = new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(true)  // Enables Crashlytics debugger
                .build();
        Fabric.with(fabric);
    }

    public String getName() {
        return mUserName;
    }

    /**
     * Setters are instance methods but write static fields, so a value set through one instance is
     * returned by every other.
     */
    public void setName(String Name) {
        mUserName = Name;
    }

    public String getId() {
        return mUserId;
    }

    public void setId(String userID) {
        mUserId = userID;
    }

    public String getPwd() {
        return mUserPwd;
    }

    public void setPwd(String userPwd) {
        mUserPwd = userPwd;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getExpiration() {
        return mExpiration;
    }

    public void setExpiration(String expiration) {
        mExpiration = expiration;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    public String getYoutubeName() {
        return mYoutubeName;
    }

    public void setYoutubeName(String youtubeName) {
        mYoutubeName = youtubeName;
    }

    public String getYoutubeMail() {
        return mYoutubeMail;
    }

    public void setYoutubeMail(String youtubeMail) {
        mYoutubeMail = youtubeMail;
    }

    public String getYoutubeToken() {
        return mYoutubeToken;
    }

    public void setYoutubeToken(String youtubeToken) {
        mYoutubeToken = youtubeToken;
    }

    public String getCurrentCameraId() {
        return mCurrentCameraId;
    }

    public void setCurrentCameraId(String cameraId) {
        mCurrentCameraId = cameraId;
    }

    public String getEventStatusList() {
        return mEventStatusList;
    }

    public void setEventStatusList(String status) {
        mEventStatusList = status;
    }

    public void setEmailVerified(boolean status) {
        mEmailVerified = status;
    }

    public boolean getEmailVerified() {
        return mEmailVerified;
    }

    public void setDebugModeAvailable(boolean status) {
        mDebugMode = status;
    }

    public boolean getDebugModeAvailable() {
        return mDebugMode;
    }

    public void setCameraSSID(String ssid) {
        mCameraSSID = ssid;
    }

    public String getCameraSSID() {
        return mCameraSSID;
    }

}
