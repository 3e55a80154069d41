/*
 * Pairs a gateway response, or a synthetic timeout response, with the request that caused it, and
 * exposes its payload as a map through typed getters that fall back to a caller default.
 */
package com.dortera.transo.clientlib;

import com.telnevan.ICoder;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHResponse;

public class Response {
	
	/**
	 * Set by timeout() and checked by isTimeout; success responses keep the code the gateway sent.
	 */
	private static final int CODE_TIMEOUT = 509;
	
	public static final int CODE_SUCCESS = 200;
	private HZHResponse response;
	private Request request;
	
	private HZHMap data;
	
	private Response(HZHResponse response, Request request) {
		this.response = response;
		this.request = request;
		
		if (response != null)
		{
			ICoder data = response.getData();
			// A map payload is used as is; any other non-null value is wrapped under key "value",
			// read back with getValue("value"), and a null payload gives an empty map, so getters
			// return their defaults.
			if (data instanceof HZHMap)
				this.data = (HZHMap)data;
			else {
				this.data = new HZHMap();
				if (data != null)
					this.data.put("value", data);
			}
		}
	}
	
	/**
	 * The synthetic response has no payload, so data becomes an empty map and every getter returns
	 * its default.
	 */
	public static Response timeout(Request request) {
		HZHResponse response = new HZHResponse();
		response.setCode(CODE_TIMEOUT);
		
		return new Response(response, request);
	}
	
	public static Response success(HZHResponse response, Request request) {
		return new Response(response, request);
	}
	
	public boolean isSuccess() {
		return this.getResponse().getCode() == CODE_SUCCESS;
	}
	
	public boolean isTimeout() {
		return this.getResponse().getCode() == CODE_TIMEOUT;
	}
	
	public int getIntData(String key, int defaultValue) {
		if (this.data != null)
			return this.data.getInt(key, defaultValue);
		
		return defaultValue;
	}
	
	public long getLongData(String key, long defaultValue) {
		if (this.data != null)
			return this.data.getLong(key, defaultValue);
		
		return defaultValue;
	}
	
	public float getFloatData(String key, float defaultValue) {
		if (this.data != null)
			return this.data.getFloat(key, defaultValue);
		
		return defaultValue;
	}
	
	public double getDoubleData(String key, double defaultValue) {
		if (this.data != null)
			return this.data.getDouble(key, defaultValue);
		
		return defaultValue;
	}
	
	public ICoder getValue(String key) {
		if (data != null)
			return data.get(key);
		
		return null;
	}
	
	public String getStringData(String key, String defaultValue) {
		if (this.data != null)
			return this.data.getString(key, defaultValue);
		
		return defaultValue;
	}

	public HZHResponse getResponse() {
		return response;
	}

	public Request getRequest() {
		return request;
	}

}
