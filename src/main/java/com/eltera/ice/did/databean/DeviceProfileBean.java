/*
 * Carries a device profile and moves it across Android components as a Parcelable. It holds
 * descriptive strings, power fields and an optional nested DeviceProfileMoreBean.
 * Device.setProfile reads its name, group and nested bean to fill Device's own fields, and Device
 * parcels it as a nested object. The Parcel constructor and writeToParcel share one field order,
 * with the nested bean in eighth place. toString gives the single-line dump that Device.showInfo
 * logs.
 */
package com.eltera.ice.did.databean;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceProfileBean implements Parcelable {
    private String name;
    private String group;
    private String description;
    private String model;
    private String serial;
    private String customer;
    private String vendor;
    /**
     * May be null; toString and Device.setProfile both branch on that.
     */
    private DeviceProfileMoreBean more;
    /**
     * These snake-case fields are exposed through camel-case accessors such as getPowerStatus and
     * setLastPowerOff, and every power value is kept as a string.
     */
    private String power_status;
    private String power_countdown;
    private String power_delivery;
    private String last_power_on;
    private String last_power_off;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getPowerStatus() {
        return power_status;
    }

    public void setPowerStatus(String powerStatus) {
        this.power_status = powerStatus;
    }

    public String getPowerCountDown() {
        return power_countdown;
    }

    public void setPowerCountDown(String powerCountDown) {
        this.power_countdown = powerCountDown;
    }

    public String getPowerDelivery() {
        return power_delivery;
    }

    public void setPowerDelivery(String powerDelivery) {
        this.power_delivery = powerDelivery;
    }

    public String getLastPowerOn() {
        return last_power_on;
    }

    public void setLastPowerOn(String lastPowerOn) {
        this.last_power_on = lastPowerOn;
    }

    public String getLastPowerOff() {
        return last_power_off;
    }

    public void setLastPowerOff(String lastPowerOff) {
        this.last_power_off = lastPowerOff;
    }

    public DeviceProfileBean() {

    }

    /**
     * Reads in the order writeToParcel writes: seven strings, the nested bean, then five power
     * strings. If one side changes without the other, every later field is shifted.
     */
    public DeviceProfileBean(Parcel in) {
        name = in.readString();
        group = in.readString();
        description = in.readString();
        model = in.readString();
        serial = in.readString();
        customer = in.readString();
        vendor = in.readString();
        // Loaded with the nested class's own loader; gives null if null was written.
        more = in.readParcelable(DeviceProfileMoreBean.class.getClassLoader());
        power_status = in.readString();
        power_countdown = in.readString();
        power_delivery = in.readString();
        last_power_on = in.readString();
        last_power_off = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(group);
        dest.writeString(description);
        dest.writeString(model);
        dest.writeString(serial);
        dest.writeString(customer);
        dest.writeString(vendor);
        dest.writeParcelable(more, flags);
        dest.writeString(power_status);
        dest.writeString(power_countdown);
        dest.writeString(power_delivery);
        dest.writeString(last_power_on);
        dest.writeString(last_power_off);
    }

    /**
     * Lets the framework, and Device's readParcelable call, rebuild instances.
     */
    public static final Parcelable.Creator<DeviceProfileBean> CREATOR
            = new Parcelable.Creator<DeviceProfileBean>() {
        public DeviceProfileBean createFromParcel(Parcel in) {
            return new DeviceProfileBean(in);
        }

        public DeviceProfileBean[] newArray(int size) {
            return new DeviceProfileBean[size];
        }
    };

    @Override
    public String toString() {
        return more !=null? String.format("name:%s, group:%s, description:%s, model:%s, serial:%s," +
                        " customer:%s, vendor:%s, more:%s, power_status:%s, power_countdown:%s, power_delivery:%s," +
                        " last_power_on:%s, last_power_off:%s",
                name, group, description, model, serial, customer, vendor, more.toString(), power_status, power_countdown, power_delivery,
                last_power_on, last_power_off):
                String.format("name:%s, group:%s, description:%s, model:%s, serial:%s," +
                                " customer:%s, vendor:%s, power_status:%s, power_countdown:%s, power_delivery:%s," +
                                " last_power_on:%s, last_power_off:%s",
                        name, group, description, model, serial, customer, vendor, power_status, power_countdown, power_delivery,
                        last_power_on, last_power_off);

    }
    public DeviceProfileMoreBean getMore() {
        return more;
    }

    public void setMore(DeviceProfileMoreBean more) {
        this.more = more;
    }
}
