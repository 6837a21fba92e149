/*
 * Camera metadata for one main-list row, on top of the bitmap slots and paths that BaseThumbnail
 * provides. The constructor passes the id and name up with a null thumbnail and false, and it
 * copies every other argument into a field of its own. hasNewEvent is not a constructor parameter
 * and stays false until setNewEvent is called. MainListController reads these fields through
 * per-position getters and writes status, the click flag and the notification flag back through
 * setters.
 */
package com.eltera.ice.list.util;

public class MainThumbnail extends BaseThumbnail {
    private String status;
    private String deviceType;
    private String timezone;
    private String type;
    private String city;
    private boolean isPublic;
    private String fwState;
    private String device_conntType;
    /**
     * Not set by the constructor, so it keeps Java's default of false until setNewEvent is called.
     */
    private boolean hasNewEvent;
    private String youtubeStatus;
    private String youtubeId;
    private boolean hasClick;
    private long fwStatusUpd;
    private boolean enableNotification;

    /**
     * Many String parameters sit next to each other, so swapping two of them, such as type and
     * deviceType or timezone and city, still compiles but stores the values in the wrong fields.
     */
    public MainThumbnail(String cameraID, String name, String timezone, 
    		String type, String deviceType, boolean isPublic, String status,
    		String city,
    		String fw_state,
    		String device_conntType, String youtubeStatus, String youtubeId, long fwStatusUpd, boolean isEnableNotification) {
        super(cameraID, name, null, false);
        this.status = status;
        this.timezone = timezone;
        this.type = type;
        this.deviceType = deviceType;
        this.city = city;
        this.isPublic = isPublic;
        this.fwState = fw_state;
        this.device_conntType = device_conntType;
        this.youtubeStatus = youtubeStatus;
        this.youtubeId = youtubeId;
        this.fwStatusUpd = fwStatusUpd;
        this.enableNotification = isEnableNotification;
        // Every new entry starts as not clicked; this matches the field default and makes the
        // starting state explicit.
        this.hasClick = false;
    }
    
    public long getFwStatusUpd() {
		return fwStatusUpd;
	}
    public void setFwStatusUpd(long fwStatusUpd) {
		this.fwStatusUpd = fwStatusUpd;
	}

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimeZone() {
        return timezone;
    }

    public void setTimeZone(String timezone) {
        this.timezone = timezone;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * city has no setter, so it keeps the value passed to the constructor.
     */
    public String getCity() {
        return city;
    } 

    /**
     * Returns the isPublic flag from the constructor or from setPublic.
     */
    public boolean hasPublic() {
        return isPublic;
    }
  
    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }
    
	/**
	 * Read by MainListController.getEventState.
	 */
	public boolean hasNewEvent() {
		return hasNewEvent;
	}
	
	public void setNewEvent(boolean hasNewEvent) {
		this.hasNewEvent = hasNewEvent;
	}
    
	public String getFwState() {
		return fwState;
	}
	public void setFwState(String fwState) {
		this.fwState = fwState;
	}
	
	public String getDevConntType() {
		return device_conntType;
	}
	/**
	 * Sets the connection type field; it does not touch getDeviceType.
	 */
	public void setDevConntType(String devConntType) {
		this.device_conntType = devConntType;
	}
	
	public String getYoutubeStatus() {
		return youtubeStatus;
	}
	public void setYoutubeStatus(String youtubeStatus) {
		this.youtubeStatus = youtubeStatus;
	}
	
	public String getYoutubeId() {
		return youtubeId;
	}
	public void setYoutubeId(String youtubeId) {
		this.youtubeId = youtubeId;
	}
	
	public boolean hasClick() {
		return this.hasClick;
	}
	
	public void setClick(boolean hasClick) {
		this.hasClick = hasClick;
	}

    public boolean isEnableNotification() {
        return enableNotification;
    }

    public void setEnableNotification(boolean enableNotification) {
        this.enableNotification = enableNotification;
    }
}
