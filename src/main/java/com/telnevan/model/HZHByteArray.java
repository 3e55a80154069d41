/*
 * Wraps a byte array as an encodable value that can be read in one pass or resumed from appendable
 * input; the bytes are written and read as one block, so reset has no position to clear.
 */
package com.telnevan.model;

import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;
import java.util.Arrays;

public class HZHByteArray extends HZHWrapper<byte[]> implements IResumableCoder {

	private static final long serialVersionUID = 2963647365957266769L;
	public static final int HZHTYPE = 2009;
	
	public HZHByteArray(byte[] bytes) {
		setValue(bytes);
	}

	public HZHByteArray() {
	}
	
	@Override
	protected void writeProperties(IOutput output) throws IOException {
		output.write(value);
	}
	

	@Override
	protected void readProperties(IInput input) throws IOException {
		setValue(input.readBytes());
	}

	@Override
	public void readResume(IAppendableInput input, IAppendableInput.Context context) throws IOException {
		setValue(input.readBytes(context));
	}
	
	public ICoder clone() {
		HZHByteArray copy = new HZHByteArray();
		if(value != null) {
			// The clone gets its own copy of the bytes, so changing one array does not change the
			// other; a null value stays null.
			copy.value = Arrays.copyOf(value, value.length);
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

	@Override
	public boolean supportLazyLoad() {
		return true;
	}

	
}
