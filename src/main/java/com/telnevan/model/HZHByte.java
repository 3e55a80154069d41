/*
 * Wraps one byte as an encodable value, written and read as a single byte either in one pass or
 * through readResume; reset does nothing because a single read holds no position to keep.
 */
package com.telnevan.model;

import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;

/**
 * 使用者的byte
 */

public class HZHByte extends HZHWrapper<Byte> implements IResumableCoder {

	private static final long serialVersionUID = 8472579260222413432L;
	
	public static final int HZHTYPE = 2006;
	public HZHByte(byte v) {
		this.value = v;
	}
	
	public HZHByte() {
	}
	

	@Override
	protected void writeProperties(IOutput output) throws IOException {
		// 写入值
		output.write(value.byteValue());
	}

	@Override
	protected void readProperties(IInput input) throws IOException {
		value = input.readByte();
	}
	
	public String toString() {
		return "HZHByte [value=" + value + "]";
	}

	
	@Override
	public int getTypeId() {
		return HZHTYPE;
	}
	
	@Override
	public void reset() {

	}
	@Override
	public void readResume(IAppendableInput input, IAppendableInput.Context context)
			throws IOException {
		value = input.readByte(context);
	}
	
	/**
	 * Boxed Byte values are immutable, so sharing the same value object in the copy is enough.
	 */
	public ICoder clone() {
		HZHByte byt = new HZHByte();
		byt.value = this.value;
		return byt;
	}
}
