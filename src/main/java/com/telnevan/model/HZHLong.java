/*
 * Wraps one long as an encodable value, written and read as a single long either in one pass or
 * through readResume; reset does nothing since a single read keeps no partial position.
 */
package com.telnevan.model;

import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;

/**
 * hzh的long
 */

public class HZHLong extends HZHWrapper<Long>  implements IResumableCoder{

	private static final long serialVersionUID = 129353445204144687L;
	public static final int HZHTYPE = 2003;
	
	public HZHLong(){
		
	}
	
	public HZHLong(long v) {
		this.value = v;
	}

	public String toString() {
		return "HZHLong [value=" + value + "]";
	}

	@Override
	protected void writeProperties(IOutput output) throws IOException {
		output.write(value.longValue());
	}

	@Override
	protected void readProperties(IInput input) throws IOException {
		value = input.readLong();
	}

	@Override
	public void readResume(IAppendableInput input, IAppendableInput.Context context) throws IOException {
		value = input.readLong(context);
	}


	@Override
	public ICoder clone() {
		HZHLong copy = new HZHLong();
		// Long is immutable, so the copy can share the boxed value; a null value leaves the copy's
		// value null.
		if(this.value != null) {
			copy.value = this.value;
		}
		return copy;
	}

	@Override
	public int getTypeId() {
		return HZHTYPE;
	}

	
	@Override
	public void reset() {
		
	}

}
