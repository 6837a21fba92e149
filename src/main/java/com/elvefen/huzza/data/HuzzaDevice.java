/*
 * Holds one device's record as public mutable fields: identity and ownership come from the
 * constructor, P2P and CVR connection states are kept apart, and the CVR, activity, share and
 * firmware fields are left for callers to fill in later. The three constructors set the same ten
 * values. They differ only in whether library_type and p2p_connection_type are passed in or
 * default to HUZZA and HUZZA_CON_RELAY_TO_P2P.
 */
package com.elvefen.huzza.data;

import java.util.ArrayList;

public class HuzzaDevice {
    public String peerId = "";
    public String mac = "";				// mac address
    public int level = 0;
    public String status = "";
    public String time = "";
    /**
     * The P2P and CVR states both start DISCONNECTED and change independently; no constructor sets
     * either one.
     */
    public Connectivity.Status p2pStatus = Connectivity.Status.DISCONNECTED;
    public Connectivity.Status cvrStatus = Connectivity.Status.DISCONNECTED;
    /**
     * Stays -1 until a caller stores a count, which keeps an unset value apart from a real count
     * of 0.
     */
    public int p2pConnectedCount = -1;
	public Connectivity.Library_Type library_type;
    public Connectivity.P2P_Connection_Type p2p_connection_type;
    /**
     * Separate from the p2p_connection_type enum field; the constructors set only the enum, so
     * this string stays empty until assigned.
     */
    public String p2pConnectionType = "";
    public String p2pErrorMessage = "";
    public String type = "";
	public String name = "";
	public boolean isOwner;
	public String owner_id;
	public String owner_email;

    public boolean CVR = false;
    /**
     * Both CVR times start at -1 and no constructor sets them.
     */
    public long cvr_start_time = -1;  // CVR start time
    public long cvr_end_time = -1;    // CVR end time
    /**
     * Each device gets its own empty lists because field initializers run per instance.
     */
    public ArrayList<String> share_products = new ArrayList<String>();  // products that enable SHARE service
    public ArrayList<String> cvr_products = new ArrayList<String>();    // products that enable CVR service

    // access control & firmware upgrade
    public int FW_upgrade_ST;          // firmware upgrade status
    public String cvr_contract;        // CVR contract

	// activity service
	public String activity;            // activity flag
	public long activity_start_time = -1;  // activity start time
	public long activity_end_time = -1;    // activity end time

    // share service
    public boolean enable_share;
    public int share_quota;
    public int share_used;

    /**
     * Always sets library_type to HUZZA and p2p_connection_type to HUZZA_CON_RELAY_TO_P2P;
     * reference arguments are stored as given, so a null owner_id or owner_email stays null.
     */
    public HuzzaDevice(String peerId, String mac, int level, String status, String time, String type, String name, String owner_id, String owner_email, boolean isOwner)
    {
        this.peerId = peerId;
        this.mac = mac;
        this.level = level;
        this.status = status;
        this.time = time;
        this.type = type;
	    this.name = name;
	    this.owner_id = owner_id;
	    this.owner_email = owner_email;
	    this.isOwner = isOwner;
	    this.library_type = Connectivity.Library_Type.HUZZA;
	    this.p2p_connection_type = Connectivity.P2P_Connection_Type.HUZZA_CON_RELAY_TO_P2P;
    }

	/**
	 * Same as the first constructor except that library_type comes from the caller, for example
	 * BEE.
	 */
	public HuzzaDevice(String peerId, String mac, int level, String status, String time, String type, String name, String owner_id, String owner_email, boolean isOwner, Connectivity.Library_Type library_type)
	{
		this.peerId = peerId;
		this.mac = mac;
		this.level = level;
		this.status = status;
		this.time = time;
		this.type = type;
		this.name = name;
		this.owner_id = owner_id;
		this.owner_email = owner_email;
		this.isOwner = isOwner;
		this.library_type = library_type;
		this.p2p_connection_type = Connectivity.P2P_Connection_Type.HUZZA_CON_RELAY_TO_P2P;
	}

	/**
	 * Sets every constructor-assigned field from its arguments and applies no defaults.
	 */
	public HuzzaDevice(String peerId, String mac, int level, String status, String time, String type, String name, String owner_id, String owner_email, boolean isOwner, Connectivity.Library_Type library_type, Connectivity.P2P_Connection_Type p2p_connection_type)
	{
		this.peerId = peerId;
		this.mac = mac;
		this.level = level;
		this.status = status;
		this.time = time;
		this.type = type;
		this.name = name;
		this.owner_id = owner_id;
		this.owner_email = owner_email;
		this.isOwner = isOwner;
		this.library_type = library_type;
		this.p2p_connection_type = p2p_connection_type;
	}

}
