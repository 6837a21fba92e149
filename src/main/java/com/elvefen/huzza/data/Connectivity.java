/*
 * Groups the enums that describe a device's link kind, connection state, client library family and
 * P2P connection mode.
 */
package com.elvefen.huzza.data;

public class Connectivity {
    public enum Type {
        P2P, CVR
    }

	public enum Status {
		DISCONNECTED, WAIT_MQTT, CONNECTING, CONNECTED
	}
	public enum Library_Type {
		HUZZA, BEE
	}

	public enum P2P_Connection_Type {
		HUZZA_CON_NORMAL, HUZZA_CON_RELAY_TO_P2P, HUZZA_CON_RELAY, HUZZA_CON_P2P
	}
}
