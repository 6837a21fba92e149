/*
 * Holds the extra profile settings nested in DeviceProfileBean and parcels them in a fixed order.
 * These are an icon, a group colour, group schedule on/off ids and three timer values.
 * Device.setProfile copies the icon, colour and two schedule ids into Device. The timers are
 * reached only through their accessors here.
 */
package com.eltera.ice.did.databean;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceProfileMoreBean implements Parcelable {
    private String icon;
    private String group_color;
    /**
     * The primitive fields stay 0 until set or read from a Parcel.
     */
    private int group_schedule_on;
    private int group_schedule_off;
    private long deviceTimer;
    private long groupTimer;
    private long originTimer;



    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getGroup_color() {
        return group_color;
    }

    public void setGroup_color(String group_color) {
        this.group_color = group_color;
    }

    public int getGroup_schedule_on() {
        return group_schedule_on;
    }

    public void setGroup_schedule_on(int group_schedule_on) {
        this.group_schedule_on = group_schedule_on;
    }

    public int getGroup_schedule_off() {
        return group_schedule_off;
    }

    public void setGroup_schedule_off(int group_schedule_off) {
        this.group_schedule_off = group_schedule_off;
    }


    public long getDeviceTimer() {
        return deviceTimer;
    }

    public void setDeviceTimer(long deviceTimer) {
        this.deviceTimer = deviceTimer;
    }

    public long getGroupTimer() {

        return groupTimer;
    }

    public void setGroupTimer(long groupTimer) {
        this.groupTimer = groupTimer;
    }

    /**
     * Returns the same CREATOR instance declared below.
     */
    public static Parcelable.Creator<DeviceProfileMoreBean> getCreator() {
        return CREATOR;
    }

    public DeviceProfileMoreBean() {

    }

    /**
     * Reads two strings, two ints and three longs in the order writeToParcel writes them. Changing
     * one side alone misaligns every later value.
     */
    public DeviceProfileMoreBean(Parcel in) {
        icon = in.readString();
        group_color = in.readString();
        group_schedule_on = in.readInt();
        group_schedule_off = in.readInt();
        deviceTimer = in.readLong();
        groupTimer = in.readLong();
        originTimer = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(group_color);
        dest.writeInt(group_schedule_on);
        dest.writeInt(group_schedule_off);
        dest.writeLong(deviceTimer);
        dest.writeLong(groupTimer);
        dest.writeLong(originTimer);
    }

    public static final Parcelable.Creator<DeviceProfileMoreBean> CREATOR
            = new Parcelable.Creator<DeviceProfileMoreBean>() {
        public DeviceProfileMoreBean createFromParcel(Parcel in) {
            return new DeviceProfileMoreBean(in);
        }

        public DeviceProfileMoreBean[] newArray(int size) {
            return new DeviceProfileMoreBean[size];
        }
    };

    @Override
    public String toString() {
        return String.format("icon:%s, group_color:%s, group_schedule_on:%d,"
                + " group_schedule_off:%d, deviceTimer:%d, groupTimer:%d",
                icon, group_color, group_schedule_on, group_schedule_off,
                deviceTimer, groupTimer);

    }
    public long getOriginTimer() {
        return originTimer;
    }
    public void setOriginTimer(long originTimer) {
        this.originTimer = originTimer;
    }
}
