/*
 * Wraps one int as an encodable value, written and read as a single int either in one pass or
 * through readResume, and uses that int as its object id.
 */
package com.telnevan.model;

import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;

/**
 * hzh的int
 */
public class HZHInt extends HZHWrapper<Integer> implements IResumableCoder {

	private static final long serialVersionUID = 3014282065507675798L;
	public static final int HZHTYPE = 2002;
	
	public HZHInt(){
		
	}
	public HZHInt(int value){
		this.value = value;
	}
	
	public String toString() {
		return "HZHInt [value=" + value + "]";
	}

	@Override
	public void readResume(IAppendableInput input, IAppendableInput.Context context) throws IOException {
		// Goes through setValue, while the one-pass read assigns the field directly.
		this.setValue(input.readInt(context));
	}
	
	@Override
	public ICoder clone() {
		HZHInt copy = new HZHInt();
		copy.setValue(this.value);
		return copy;
	}
	@Override
	protected void writeProperties(IOutput output) throws IOException {
		output.write(value.intValue());
	}

	@Override
	protected void readProperties(IInput input) throws IOException {
		value = input.readInt();
	}
	
	public long objectId() {
		// The int is widened to long, so value 42 gives object id 42 and -1 gives -1.
		return this.getValue();
	}
	
	@Override
	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	@Override
	public int getTypeId() {
		return HZHTYPE;
	}

	
	@Override
	public void reset() {
	
	}
}
