package com.eltera.ice.did.databean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable status of a device: its power state, "on" or "off". The field name likely mirrors
 * the key of the data this bean is filled from, as in DeviceProfileBean.
 */
public class DeviceStatusBean implements Parcelable {
    private String power;

    public String getPower() {
        return power;
    }

    public DeviceStatusBean() {

    }

    /**
     * This reads exactly what writeToParcel writes, in the same order, so a new field must be
     * added to both.
     */
    public DeviceStatusBean(Parcel in) {
        power = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(power);
    }

    public static final Parcelable.Creator<DeviceStatusBean> CREATOR
            = new Parcelable.Creator<DeviceStatusBean>() {
        public DeviceStatusBean createFromParcel(Parcel in) {
            return new DeviceStatusBean(in);
        }

        public DeviceStatusBean[] newArray(int size) {
            return new DeviceStatusBean[size];
        }
    };

    @Override
    public String toString() {
        // A power that was never set prints as "power:null".
        return String.format("power:%s", power);
    }
}
