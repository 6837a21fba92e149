package com.eltera.ice.history;

/**
 * One row of the "event" table: the row id and the event's start time as epoch milliseconds in
 * text.
 */
public class EventItem {
	private long id;
	private String startTime;

	public EventItem() {
	}

	/**
	 * Nothing checks that startTime holds a number; readers of it have to parse it.
	 */
	public EventItem(long id, String startTime) {
		this.id = id;
		this.startTime = startTime;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
}
