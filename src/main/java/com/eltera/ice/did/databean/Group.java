/*
 * Describes a group of devices and parcels it for passing between Android components. It holds a
 * name, colour, power flag, schedule on/off ids with their enable flags, and the list of member
 * device ids. The enable flags are strings compared by text, and the ENABLE_SCHEDULE_TRUE and
 * ENABLE_SCHEDULE_FALSE constants spell their two values. color starts as Color.GREEN and takes
 * free text through setColor. The Parcel constructor and writeToParcel share one field order.
 */
package com.eltera.ice.did.databean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Group implements Parcelable {
    private String name;

    private String color = Color.GREEN;

    private String scheduleOnId;

    private String scheduleOffId;

    /**
     * Both enable flags start as "false", the same text as ENABLE_SCHEDULE_FALSE.
     */
    private String enableScheduleOn = "false";

    private String enableScheduleOff = "false";

    private boolean isPowerOn;

    /**
     * Starts as an empty list so the Parcel constructor has a list to read into.
     */
    private ArrayList<String> deviceIdList = new ArrayList<>();

    public Group () {
    }

    /**
     * Reads in the order writeToParcel writes: name, power byte, colour, the two ids, the two
     * enable flags, then the id list. A non-zero byte reads as true.
     */
    public Group (Parcel in) {
        name = in.readString();
        isPowerOn = in.readByte() == 0 ? false : true;
        color = in.readString();
        scheduleOnId = in.readString();
        scheduleOffId = in.readString();
        enableScheduleOn = in.readString();
        enableScheduleOff = in.readString();
        in.readStringList(deviceIdList);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setIsPowerOn(boolean isOn) {
        this.isPowerOn = isOn;
    }

    public boolean getIsPowerOn() {
        return this.isPowerOn;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void setScheduleOnId(String id) {
        this.scheduleOnId = id;
    }

    public String getScheduleOnId() {
        return scheduleOnId;
    }

    public void setScheduleOffId(String id) {
        scheduleOffId = id;
    }

    public String getScheduleOffId() {
        return scheduleOffId;
    }

    /**
     * Keeps the caller's list object itself, and getDeviceIdList returns that held list. Changes
     * made through either reference therefore show up in this Group.
     */
    public void setDeviceIdList(ArrayList<String> list) {
        deviceIdList = list;
    }

    public void setEnableScheduleOn(String isEnabled) {
        enableScheduleOn = isEnabled;
    }

    public String getEnableScheduleOn() {
        return enableScheduleOn;
    }

    public void setEnableScheduleOff(String isEnabled) {
        enableScheduleOff = isEnabled;
    }

    public String getEnableScheduleOff() {
        return enableScheduleOff;
    }

    public ArrayList<String> getDeviceIdList() {
        return deviceIdList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // The boolean is sent as one byte, 1 for on and 0 for off.
        dest.writeByte((byte) (isPowerOn ? 1 : 0));
        dest.writeString(color);
        dest.writeString(scheduleOnId);
        dest.writeString(scheduleOffId);
        dest.writeString(enableScheduleOn);
        dest.writeString(enableScheduleOff);
        dest.writeStringList(deviceIdList);
    }

    public static final Parcelable.Creator<Group> CREATOR
            = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    public static class Color {
        public static final String WHITE = "white";
        public static final String GREEN = "green";
        public static final String BLUE = "blue";
        public static final String PINK = "pink";
        public static final String ORANGE = "orange";
        public static final String TURQUOISE = "turquoise";
    }

    public static final String ENABLE_SCHEDULE_TRUE = "true";
    public static final String ENABLE_SCHEDULE_FALSE = "false";
}
