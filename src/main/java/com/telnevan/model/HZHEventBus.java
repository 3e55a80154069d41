/*
 * Describes one node's event subscription, with an id, an address, an event descriptor string and
 * a timestamp. The four fields are written and read in the order id, address, events, timestamp,
 * and readResume walks the same order one field per step using currentStep. Equality and hash use
 * only the id, so two entries with the same id but different addresses count as one in hash-based
 * collections.
 */
package com.telnevan.model;

import com.telnevan.HZHCoder;
import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;

/**
 * 唯一标识一个节点的唯一订阅Key
 * 
 * 
 */

public class HZHEventBus extends HZHCoder implements IResumableCoder {
	/**
	 * Matches the four fields written and the four cases in readResume.
	 */
	static final int FIELD_COUNT = 4;
	private static final long serialVersionUID = 4947900343586718440L;
	public static final int HZHTYPE = 1002;

	private String id;
	
	/**
	 * 地址
	 */
	private String address;
	/**
	 * 事件描述符
	 */
	private String events;
	
	private long timestamp;
	
	@Override
	public String toString() {
		return "HZHEventBus [id=" + id + ", address=" + address + ", events=" + events + ", timestamp=" + timestamp + "]";
	}


	@Override
	protected void writeProperties(IOutput output) throws IOException {
		write(id,output);
		write(address,output);
		write(events,output);
		write(timestamp, output);
	}


	@Override
	protected void readProperties(IInput input) throws IOException {
		id = readString(input);
		address = readString(input);
		events = readString(input);
		timestamp = readLong(input);
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getAddress() {
		return address;
	}


	public void setAddress(String address) {
		this.address = address;
	}


	public String getEvents() {
		return events;
	}


	public void setEvents(String events) {
		this.events = events;
	}


	public long getTimestamp() {
		return timestamp;
	}


	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only id takes part, matching equals; a null id hashes to 31.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * 只比较id
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals an HZHEventBus.
		if (getClass() != obj.getClass())
			return false;
		HZHEventBus other = (HZHEventBus) obj;
		
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}


	@Override
	public void reset() {
		this.currentStep = 0;
	}

	/**
	 * Next field index for readResume, from 0 to 4; reset sets it back to 0 before a new read.
	 */
	int currentStep = 0;
	@Override
	public void readResume(IAppendableInput input, IAppendableInput.Context context) throws IOException {
		while(currentStep < FIELD_COUNT) {
			switch(currentStep) {
				case 0: 
					id = input.readString(context);
					break;
				case 1: 
					address = input.readString(context);
					break;
				case 2: 
					events = input.readString(context);
					break;
				case 3: 
					timestamp = input.readLong(context);
					break;
			}
			// Without a result the step is not advanced, so the next call rereads the same field.
			if(context.getResult()) {
				currentStep ++;
			} else {
				return;
			}
		}
	}


	@Override
	public ICoder clone() {
		HZHEventBus bus = new HZHEventBus();
		bus.address = address;
		bus.events = events;
		bus.id = id;
		bus.timestamp = timestamp;
		return bus;
	}


	@Override
	public int getTypeId() {
		return HZHTYPE;
	}
	
	
}
