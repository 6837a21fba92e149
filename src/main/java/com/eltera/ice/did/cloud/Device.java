/*
 * Holds one device's state for the app and passes it between Android components as a Parcelable.
 * Profile and status beans arrive through setProfile and setStatus. These copy selected values
 * (name, group, icon, group colour, schedule ids, power) into the flat fields the getters return.
 * Later edits to a bean are therefore not seen until its setter is called again. writeToParcel and
 * the Parcel constructor must keep the same field order, and CREATOR links the two when the
 * framework rebuilds a Device.
 */
package com.eltera.ice.did.cloud;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.eltera.ice.did.databean.DeviceProfileBean;
import com.eltera.ice.did.databean.DeviceProfileMoreBean;
import com.eltera.ice.did.databean.DeviceStatusBean;

public class Device implements Parcelable {

    /**
     * Starts as the value DeviceType.EVT holds when the class loads; a parcel round trip
     * overwrites it with whatever was written.
     */
    private String mType = DeviceType.EVT;

    private String mGid;

    private String mIp;

    private String mRCMainId;

    private String mRCType;

    private String mRCIsLearning;

    private String mMac;

    private String mTime;

    private String mGroup;

    private String mScene;

    private String mSchedule;

    private String mName;

    /**
     * mIcon and mGroupColor keep these defaults until setProfile sees a non-null more bean, which
     * then replaces them, with null if the bean holds null.
     */
    private String mIcon = "power_source"; // default
    private String mGroupColor = "white"; // default
    /**
     * Filled from the profile's more bean by setProfile. Neither id is written to the parcel, so a
     * Device rebuilt from a Parcel has both at 0.
     */
    private int mGroupScheduleOnId;
    private int mGroupScheduleOffId;

    private boolean mPaired;

    private boolean mSwitchOn;

    private boolean mLocal;

    private String mUserKey;

    private String mPin;

    private DeviceProfileBean mDeviceProfileBean;

    private DeviceStatusBean mDeviceStatusBean;

    /**
     * Set only through their setters and, like the group schedule ids, not parcelled, so both come
     * back null after a round trip.
     */
    private String mTimeZone;
    private String mTimeZoneIdentifier;

    public Device(){

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a read here
     * without the matching write shifts every later value. Each boolean travels as one byte, and
     * any non-zero byte becomes true.
     */
    Device(Parcel in)
    {
        mType = in.readString();
        mGid = in.readString();
        mTime = in.readString();
        mMac = in.readString();
        mGroup = in.readString();
        mScene = in.readString();
        mSchedule = in.readString();
        mName = in.readString();
        mIcon = in.readString();
        mPaired = in.readByte() == 0 ? false : true;
        mSwitchOn = in.readByte() == 0 ? false : true;
        mLocal = in.readByte() == 0 ? false : true;
        mUserKey = in.readString();
        mPin = in.readString();
        mGroupColor = in.readString();
        // Nested beans are read with their own class loader; a null written by writeParcelable
        // comes back as null.
        mDeviceProfileBean = in.readParcelable(DeviceProfileBean.class.getClassLoader());
        mDeviceStatusBean = in.readParcelable(DeviceStatusBean.class.getClassLoader());
        mRCMainId = in.readString();
        mRCType = in.readString();
        mRCIsLearning = in.readString();
        mIp = in.readString();

    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getGid() {
        return mGid;
    }

    public void setGid(String gid) {
        this.mGid = gid;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        this.mIp = ip;
    }

    public String getRCMainId() {
        return mRCMainId;
    }

    public void setRCMainId(String mRCMainId) {
        this.mRCMainId = mRCMainId;
    }

    public String getRCType() {
        return mRCType;
    }

    public void setRCType(String mRCType) {
        this.mRCType = mRCType;
    }

    public String getRCIsLearning() {
        return mRCIsLearning;
    }

    public void setRCIsLearning(String mRCIsLearning) {
        this.mRCIsLearning = mRCIsLearning;
    }

    public String getMac() {
        return mMac;
    }

    public void setMac(String mac) {
        this.mMac = mac;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        this.mTime = time;
    }

    public boolean isPaired() {
        return mPaired;
    }

    public void setPaired(boolean paired) {
        this.mPaired = paired;
    }

    public String getGroup() {
        return mGroup;
    }

    public void setGroup(String group) {
        this.mGroup = group;
    }

    public String getScene() {
        return mScene;
    }

    public void setScene(String scene) {
        this.mScene = scene;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    public boolean isSwitchOn() {
        return mSwitchOn;
    }

    public void setSwitchOn(boolean switchOn) {
        this.mSwitchOn = switchOn;
    }

    public void setLocal(boolean local) {
        this.mLocal = local;
    }

    public boolean getLocal() {
        return mLocal;
    }

    public String getUserKey() {
        return mUserKey;
    }

    public void setUserKey (String userKey) {
        this.mUserKey = userKey;
    }

    public String getPin() {
        return mPin;
    }

    public void setPin(String pin) {
        this.mPin = pin;
    }

    public DeviceProfileBean getProfile() {
        return mDeviceProfileBean;
    }

    /**
     * Requires a non-null profile, since its name is read at once. Name and group are always
     * overwritten. Icon, colour and the two schedule ids change only when getMore() is non-null;
     * otherwise they keep their earlier values.
     */
    public void setProfile(DeviceProfileBean deviceProfileBean) {
        this.mDeviceProfileBean = deviceProfileBean;
        mName = deviceProfileBean.getName();
        mGroup = deviceProfileBean.getGroup();
        DeviceProfileMoreBean bean = deviceProfileBean.getMore();
        if (bean != null) {
            mIcon = bean.getIcon();
            mGroupColor = bean.getGroup_color();
            mGroupScheduleOnId = bean.getGroup_schedule_on();
            mGroupScheduleOffId = bean.getGroup_schedule_off();
        }
    }

    public DeviceStatusBean getStatus() {
        return mDeviceStatusBean;
    }

    /**
     * Requires a status whose getPower() is non-null. The switch flag follows it without regard to
     * case: "on" or "ON" gives true, while "off" or any other text gives false.
     */
    public void setStatus(DeviceStatusBean deviceStatusbean) {
        this.mDeviceStatusBean = deviceStatusbean;
        mSwitchOn = mDeviceStatusBean.getPower().equalsIgnoreCase("on");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mGid);
        dest.writeString(mTime);
        dest.writeString(mMac);
        dest.writeString(mGroup);
        dest.writeString(mScene);
        dest.writeString(mSchedule);
        dest.writeString(mName);
        dest.writeString(mIcon);
        dest.writeByte((byte) (mPaired ? 1 : 0));
        dest.writeByte((byte) (mSwitchOn ? 1 : 0));
        dest.writeByte((byte) (mLocal ? 1 : 0));
        dest.writeString(mUserKey);
        dest.writeString(mPin);
        dest.writeString(mGroupColor);
        dest.writeParcelable(mDeviceProfileBean, flags);
        dest.writeParcelable(mDeviceStatusBean, flags);
        dest.writeString(mRCMainId);
        dest.writeString(mRCType);
        dest.writeString(mRCIsLearning);
        dest.writeString(mIp);
    }

    /**
     * Used by the Android framework to rebuild Device objects, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Device> CREATOR
            = new Parcelable.Creator<Device>() {
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * Logs identity and state fields at error level under the tag Device. It then logs the profile
     * and status beans' toString output, each only when that bean is set.
     */
    public void showInfo() {
        // user key and pin are credentials and are kept out of the log
        Log.e("Device", String.format("mmm showInfo: mGid=%s, mMac=%s, mName=%s," +
                        " mPaired=%b, mSwitchOn=%b, mLocal=%b, mIcon=%s",
                mGid, mMac, mName, mPaired, mSwitchOn, mLocal, mIcon));
        if (mDeviceProfileBean != null) {
            Log.e("Device", "mDeviceProfileBean=" + mDeviceProfileBean.toString());
        }
        if (mDeviceStatusBean != null) {
            Log.e("Device", "mDeviceStatusBean=" + mDeviceStatusBean.toString());
        }
    }

    /**
     * Known values for mType; a new Device starts as EVT.
     */
    public static class DeviceType {
        public static String EVT = "evt";
        public static String RC = "rc";
    }

    public String getGroupColor() {
        return mGroupColor;
    }

    public void setGroupColor(String color) {
        mGroupColor = color;
    }

    /**
     * Despite the switch naming, these four accessors read and write the same group schedule
     * on/off ids that setProfile fills from the more bean.
     */
    public int getGroupSwitchOnId() {
        return mGroupScheduleOnId;
    }

    public void setGroupSwitchOnId(int id) {
        mGroupScheduleOnId = id;
    }

    public int getGroupSwitchOffId() {
        return mGroupScheduleOffId;
    }

    public void setGroupSwitchOffId(int id) {
        mGroupScheduleOffId = id;
    }

    public String getSchedule() {
        return mSchedule;
    }

    public void setSchedule(String schedule) {
        this.mSchedule = schedule;
    }

    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZoneIdentifier(String timeZoneIdentifier) {
        mTimeZoneIdentifier = timeZoneIdentifier;
    }

    public String getTimeZoneIdentifier() {
        return mTimeZoneIdentifier;
    }
}
