/*
 * Carries one framework event: a numeric type, an id, a creation timestamp, strings for source,
 * hash, route, dest and token, and a nested coder as payload. writeProperties and readProperties
 * use a fixed field order, and readResume follows that same order one field per step, with
 * currentStep recording how far a partial read got, so all three must change together. The create
 * factories fill type, source, data, hash, token and dest and stamp the current time.
 */
package com.telnevan.model;

import com.telnevan.HZHCoder;
import com.telnevan.ICoder;
import com.telnevan.IEvent;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;
import java.util.Date;

/**
 * @see IEvent 基本的框架实体事件的封装, 基于此类来定义各种类型的事件， 
 * 
 * 
 */
public class HZHEvent extends HZHCoder implements IEvent,IResumableCoder {
	/**
	 * Must equal the number of fields written, nine, and the number of cases in readResume.
	 */
	static final int FIELD_COUNT = 9;
	private static final long serialVersionUID = 9049571148939187883L;
	public static final int HZHTYPE = 1000;
	private long id;
	private int type;
	private ICoder data;
	private String source;
	private String hash;
	private String token;
	
	private String route;
	
	/**
	 * 事件目标
	 */
	private String dest;
	private long timestamp;

	public void setId(long id) {
		this.id = id;
	}
	
	public long getId() {
		return id;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public ICoder getData() {
		return data;
	}

	public void setData(ICoder data) {
		this.data = data;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	
	
	



	@Override
	protected void writeProperties(IOutput output) throws IOException {
		// 写入类型
		write(type,output);
		// The order type, id, timestamp, source, hash, route, dest, token, data is the encoded
		// layout; readProperties and readResume read back in exactly this order.
		write(id,output);
		write(timestamp,output);
		write(source,output);		
		write(hash,output);
		write(route,output);
		write(dest,output);
		write(token,output);
		write(data, output);	
	}

	@Override
	protected void readProperties(IInput input) throws IOException {
		type = readInt(input);
		id = readLong(input);
		timestamp = readLong(input);
		source = readString(input);
		hash = readString(input);
		route = readString(input);
		dest = readString(input);
		token = readString(input);
		data = readObject(input);
		
	}
	public static HZHEvent create(int type,String source,ICoder data) {
		// Omitted arguments are passed on as null.
		return create(type,source,data,null,null,null);
	}
	
	public static HZHEvent create(int type,String source,ICoder data,String hash) {
		return create(type,source,data,hash,null,null);
	}
	
	
	public static HZHEvent create(int type,String source,ICoder data,String hash,String token) {
		return create(type,source,data,hash,token,null);
	}
	
	public static HZHEvent create(int type,String source,ICoder data,String hash,String token,String dest) {
		// The id is left at 0 and route at null; callers set them with setId and setRoute.
		HZHEvent e = new HZHEvent();
		e.type = type;
		e.source = source;
		e.data = data;
		e.hash =  hash;
		e.dest = dest;
		e.token = token;
		// Milliseconds since the epoch at creation time.
		e.timestamp = new Date().getTime();
		return e;
	}

	
	@Override
	public long objectId() {
		return this.id;
	}
	
	public String toString() {
		// The type is shown in hex, so type 4096 prints as 0x1000.
		return "HZHEvent [id="+id+", type=" + "0x"+ Integer.toHexString(type)
		+ ", data=" + data + ", source=" + source 
		+ ", hash=" +hash
		+ ", token=" +token
		+ ", route=" +route
		+ ", dest=" +dest
		+ ", timestamp=" +timestamp
		+"]";
	}
	
	@Override
	public ICoder clone() {
		HZHEvent e = new HZHEvent();
		e.id = this.id;
		e.type = this.type;		
		e.source = this.source;
		e.route = this.route;
		e.hash = this.hash;
		e.dest = this.dest;
		e.token = this.token;
		e.timestamp = this.timestamp;
		// The payload is cloned rather than shared; the other fields are primitives or immutable
		// strings.
		if(this.data != null) {
			e.data = this.data.clone();
		}		
		return e;
	}

	@Override
	public int getTypeId() {
		return HZHTYPE;
	}

	/**
	 * Index of the next field readResume must read, from 0 to 9; reaching 9 means the event is
	 * complete.
	 */
	int currentStep = 0;
	@Override
	public void reset() {
		this.currentStep = 0;
	}

	@Override
	public void readResume(IAppendableInput input, IAppendableInput.Context context) throws IOException {
		while(currentStep < FIELD_COUNT) {
			switch(currentStep) {
				case 0: 
					type = input.readInt(context);
					break;
				case 1: 
					id = input.readLong(context);
					break;
				case 2: 
					timestamp = input.readLong(context);
					break;
				case 3: 
					source = input.readString(context);
					break;
				case 4: 
					hash = input.readString(context);
					break;
				case 5: 
					route = input.readString(context);
					break;
				case 6: 
					dest = input.readString(context);
					break;
				case 7: 
					token = input.readString(context);
					break;
				case 8: 
					data = input.readObject(context);
					break;
			}
			// A step counts as done only when the context reports a result; otherwise the method
			// returns and the next call retries the same field.
			if(context.getResult()) {
				currentStep ++;
			} else {
				return;
			}
		}
	}
	
	/**
	 * HZhEvent 当然支持继续读取
	 */
	@Override
	public boolean supportLazyLoad() {
		return true;
	};
	
	
}
