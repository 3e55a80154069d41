/*
 * Wraps one double as an encodable value, written and read as a single double either in one pass
 * or through readResume; reset does nothing since no partial position is kept.
 */
package com.telnevan.model;

import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;

/**
 * hzh的double
 */
public class HZHDouble extends HZHWrapper<Double> implements IResumableCoder {

	private static final long serialVersionUID = 9190902566871443067L;
	public static final int HZHTYPE = 2005;
	
	public HZHDouble(){		
	}
	
	public HZHDouble(double v) {
		this.value = v;		
	}
	
	@Override
	protected void writeProperties(IOutput output) throws IOException {
		output.write(value.doubleValue());
	}

	@Override
	protected void readProperties(IInput input) throws IOException {
		value = input.readDouble();
	}
	
	public String toString() {
		return "HZHDouble [value=" + value + "]";
	}

	@Override
	public void readResume(IAppendableInput input, IAppendableInput.Context context) throws IOException {
		value = input.readDouble(context);
	}
	
	@Override
	public ICoder clone() {
		HZHDouble doub = new HZHDouble();
		// Double is immutable, so the copy can share the boxed value; a null value leaves the
		// copy's value null.
		if(this.value != null) {
			doub.value = this.value;
		}
		return doub;
	}

	@Override
	public int getTypeId() {
		return HZHTYPE;
	}

	
	@Override
	public void reset() {
		
	}
}
