package com.elvefen.huzza;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable so a device entry can be passed between components; profile_value is an inner class
 * and is Serializable as well, so a non-null profile is serialized with the entry.
 */
public class DeviceList implements Serializable {

    public String gid;
    public profile_value profile;
    public boolean isOnline;

    public class profile_value implements Serializable {
        public String ssid, local_ip, location;
    }

    public String type;
    public String status;
    public String time;

    public String cvr_contract;
    /**
     * -1 marks a time not given; the activity times use the same default.
     */
    public long cvr_start_time = -1;
    public long cvr_end_time = -1;
    /**
     * Lists start empty rather than null, so they can be iterated without a null check.
     */
    public ArrayList<String> share_products = new ArrayList<String>();
    public ArrayList<String> cvr_products = new ArrayList<String>();
    public ArrayList<String> cvr_products_type = new ArrayList<String>();

    public long activity_start_time = -1;
    public long activity_end_time = -1;

    public String activity;

    public int level;

    public String name;
    public String mac;

    public String p2p_type;
    public String error_msg;
    public boolean isOwner;
    public boolean enable_share;
    public String owner_id;
    public String owner_email;
    public String rtsp_uri;

    public boolean PTZ;
    public boolean CVR;
    public boolean CVRReady;
    public boolean P2PReady;
    public int P2P_ST;
    public int FW_upgrade_ST;

    public int share_quota;
    public int share_used;
}
