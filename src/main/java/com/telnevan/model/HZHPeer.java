/*
 * A peer description holding id, os and version strings, a millisecond timestamp and an int
 * timeout. writeProperties and readProperties use the HZHCoder hooks in the order id, os, version,
 * timestamp as a long, then timeout as an int. readResume follows the same order one field per
 * step and tracks progress in currentStep, so an incomplete read is retried on the next call.
 */
package com.telnevan.model;

import com.telnevan.HZHCoder;
import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;
import java.util.Date;

public class HZHPeer extends HZHCoder implements IResumableCoder{
	public static final int HZHTYPE = 1001;
	static final int FIELD_COUNT = 5;   
	private static final long serialVersionUID = -7700323237383722369L;	
    
    private String id;
    private String os;
    private String version;
    private long timestamp; // timestamp in milliseconds
    private int timeout; // default is 10 
    
    /**
     * A new peer is stamped with the current time in milliseconds and given a timeout of 10.
     */
    public HZHPeer(){
    	timestamp = (new Date()).getTime();
    	timeout = 10;
    }
    
    
    public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String toString(){
		return "HZHPeer [id=" + this.id+", os=" + this.os + ", version=" + this.version + ", timestamp=" +
				this.timestamp + ", timeout=" +	this.timeout+"]"; 
		
    }
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * Boxes the primitive field. The Long and Integer setters unbox their argument, so passing
	 * null throws NullPointerException.
	 */
	public Long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Long value) {
		timestamp = value;
	}
	public Integer getTimeout() {
		return timeout;
	}
	public void setTimeout(Integer value) {
		timeout = value;
	}
	/**
	 * Copies all five fields; the strings are shared.
	 */
	@Override
	public ICoder clone() {
		HZHPeer cloned = new HZHPeer();
		cloned.id=this.id;
		cloned.os=this.os;
		cloned.timeout=this.timeout;
		cloned.timestamp=this.timestamp;
		cloned.version=this.version;
		return cloned;
	}

	@Override
	protected void writeProperties(IOutput output) throws IOException {
		write(this.id, output);
		write(this.os, output);
		write(this.version,output);
		write(this.timestamp,output);
		write(this.timeout,output);
	}


	@Override
	protected void readProperties(IInput input) throws IOException {
		this.id = readString(input);
		this.os = readString(input);
		this.version = readString(input);
		this.timestamp = readLong(input);
		this.timeout = readInt(input);
	}	
	/**
	 * Index of the next field for readResume; it stays at 5 after a complete read until reset is
	 * called.
	 */
	int currentStep = 0;

	@Override
	public void reset() {
		currentStep = 0;
	}

	@Override
	public void readResume(IAppendableInput input, IAppendableInput.Context result) throws IOException {
		while (currentStep < FIELD_COUNT) {
			switch (currentStep) {
				case 0:
					this.id = input.readString(result);
					break;
				case 1:
					this.os = input.readString(result);
					break;
				case 2:
					this.version = input.readString(result);
					break;
				case 3:
					this.timestamp = input.readLong(result);
					break;
				case 4:
					this.timeout = input.readInt(result);
					break;
				default:
					break;
			}
			if (result.getResult())
				currentStep++;
			else
				break;
		}
	}

	public int getTypeId() {
		return HZHTYPE;
	}

}
