/*
 * Wraps one float as an encodable value, written and read as a single float either in one pass or
 * through readResume; reset does nothing since there is no partial position to keep.
 */
package com.telnevan.model;

import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;

/**
 * hzh的float
 */
public class HZHFloat extends HZHWrapper<Float> implements IResumableCoder{

	private static final long serialVersionUID = -4084689352428773748L;
	public static final int HZHTYPE = 2004;
	public HZHFloat() {
	}
	
	public HZHFloat(float v) {
		this.value = v;
	}
	
	@Override
	protected void writeProperties(IOutput output) throws IOException {
		output.write(value.floatValue());
	}

	@Override
	protected void readProperties(IInput input) throws IOException {
		value = input.readFloat();
	}
	public String toString() {
		return "HZHFloat [value=" + value + "]";
	}

	@Override
	public void readResume(IAppendableInput input, IAppendableInput.Context context) throws IOException {
		value = input.readFloat(context);
		
	}


	@Override
	public ICoder clone() {
		HZHFloat f = new HZHFloat();
		// Float is immutable, so the copy can share the boxed value; a null value leaves the
		// copy's value null.
		if(this.value != null) {
			f.value = this.value;
		}
		return f;
	}

	@Override
	public int getTypeId() {
		return HZHTYPE;
	}

	
	@Override
	public void reset() {
	
	}
}
