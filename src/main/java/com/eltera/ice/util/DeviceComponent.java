/*
 * Holds one device's details, identifier, MAC, name, RTSP address, time, type, status and a PTZ
 * flag, as public fields with matching setters and getters. The seven-argument constructor fills
 * every field except PTZ, which stays false, and the empty constructor leaves all strings null.
 */
package com.eltera.ice.util;

public class DeviceComponent {
    public String gid;
    public String mac;
    public String name;
    public String rtsp_uri;
    public String time;
    public String type;
    public String status;
    /**
     * Has no setter, getter or constructor parameter, so it changes only through direct field
     * access.
     */
    public boolean PTZ;

    public DeviceComponent() {
    }

    public DeviceComponent(String gid,String mac, String name,String rtsp_uri,String time,String type,String status) {
        this.gid = gid;
        this.mac = mac;
        this.name = name;
        this.rtsp_uri = rtsp_uri;
        this.time = time;
        this.type = type;
        this.status = status;
    }

    public void setGID(String gid) {
        this.gid = gid;
    }

    public void setMAC(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public void setRtspUri(String rtspUri) {
        this.rtsp_uri = rtspUri;
    }
    
    public void setTime(String time) {
        this.time = time;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }

    public String getGID() {
        return this.gid;
    }
    
    public String getMAC() {
        return this.mac;
    }

    public String getName() {
        return this.name;
    }
    
    public String getRtspUri() {
        return this.rtsp_uri;
    }
    
    public String getTime() {
        return this.time;
    }
    
    public String getType() {
        return this.type;
    }
    
    public String getStatus() {
        return this.status;
    }

}
