package com.eltera.ice.list.util;

/**
 * Event list entry: the event's display date and time in the camera's zone, its type, the raw
 * time string it came from, and the camera's zone and city. No bitmap is passed to the base
 * constructor.
 */
public class EventThumbnail extends BaseThumbnail {
	private String date;
	private String time;
	private String type;
	/**
	 * utcTime, timezone and city have no setters, so they stay as given at construction.
	 */
	private String utcTime;
	private String timezone;
	private String city;

	public EventThumbnail(String cameraID, String name, String date, String time, String type,
			String utcTime, String timezone, String city) {
		super(cameraID, name, null, false);
		this.date = date;
		this.time = time;
		this.type = type;
		this.utcTime = utcTime;
		this.timezone = timezone;
		this.city = city;
	}

	/**
	 * date and time may be replaced later, but the raw utcTime and the zone they came from stay
	 * fixed.
	 */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUtcTime() {
		return utcTime;
	}

	public String getTimeZone() {
		return timezone;
	}

	public String getCity() {
		return city;
	}
}
