/*
 * Holds one command record as six plain fields (type, class, command, value, nonce and an integer
 * code), each with a getter and setter. The full constructor fills every field at once, while the
 * empty one leaves the strings null and the code 0 for the setters to fill later.
 */
package com.eltera.ice.util;

public class TLVData {
	private String mCmdType;
	private String mCmdClass;
	private String mCmd;
	private String mVal;
	private String mNonce;
	private int mCode;

	public TLVData() {

	}

	public TLVData(String cmdType, String cmdClass, String cmd, String val, String nonce, int code) {
		this.mCmdType = cmdType;
		this.mCmdClass = cmdClass;
		this.mCmd = cmd;
		this.mVal = val;
		this.mNonce = nonce;
		this.mCode = code;
	}

	public void setCmdType(String cmdType) {
		this.mCmdType = cmdType;
	}

	public String getCmdType() {
		return this.mCmdType;
	}

	public void setCmdClass(String cmdClass) {
		this.mCmdClass = cmdClass;
	}

	public String getCmdClass() {
		return this.mCmdClass;
	}

	public void setCmd(String cmd) {
		this.mCmd = cmd;
	}

	public String getCmd() {
		return this.mCmd;
	}

	public void setVal(String val) {
		this.mVal = val;
	}

	public String getVal() {
		return this.mVal;
	}

	public void setNonce(String nonce) {
		this.mNonce = nonce;
	}

	public String getNonce() {
		return this.mNonce;
	}

	public void setCode(int code) {
		this.mCode = code;
	}

	public int getCode() {
		return this.mCode;
	}

}
