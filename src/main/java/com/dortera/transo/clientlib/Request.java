/*
 * Holds one queued request: event type, subtype, payload and id, plus its creation time.
 */
package com.dortera.transo.clientlib;

import com.telnevan.model.HZHMap;

import java.util.Date;

public class Request {

	/**
	 * Stamped at construction, so timeout age counts from queuing, not from the actual send or a
	 * retry.
	 */
	private Date created = new Date();
	
	private int eventType;
	private String subType;
	private HZHMap data;
	private long requestId; 
	
	public int getEventType() {
		return eventType;
	}

	public String getSubType() {
		return subType;
	}
	
	public HZHMap getData() {
		return data;
	}

	public Request(int eventType, String subType, HZHMap data, long requestId) {
		this.eventType = eventType;
		this.subType = subType;
		this.data = data;
		this.requestId = requestId;
	}
	
	public long getRequestId() {
		return requestId;
	}
	
	public Date getCreated() {
		return created;
	}

}
