/*
 * Plain holder for one neighbouring device's id, user id, type, bind value, signal and name, set
 * and read through paired accessors; unlike Device, it is not Parcelable.
 */
package com.eltera.ice.did.cloud;

public class Neighbor {
	private String mDeviceId;
	private String mUserId;
	private String mType;
	private String mBind;
	private int mSignal;
	private String mName;


	public String getDeviceId() {
		return mDeviceId;
	}
	public void setDeviceId(String mDeviceId) {
		this.mDeviceId = mDeviceId;
	}
	public String getUserId() {
		return mUserId;
	}
	public void setUserId(String mUserId) {
		this.mUserId = mUserId;
	}
	public String getType() {
		return mType;
	}
	public void setType(String mType) {
		this.mType = mType;
	}
	public String getBind() {
		return mBind;
	}
	public void setBind(String mBind) {
		this.mBind = mBind;
	}

	public int getSignal() {
		return mSignal;
	}
	/**
	 * Stores the argument, named id, as the signal value.
	 */
	public void setSignal(int id) {
		this.mSignal = id;
	}
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}

}
