/*
 * A string coder that keeps one String in the value inherited from HZHWrapper and reads and writes
 * it as a single string through IOutput and IInput.
 */
package com.telnevan.model;

import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;

public class HZHString extends HZHWrapper<String> implements IResumableCoder {

	public static final int HZHTYPE = 2001;
	
	private static final long serialVersionUID = 4276934477262954783L;
	
	public HZHString(){
		
	}
	
	public HZHString(String value){
		super.value = value;
	}

	@Override
	protected void writeProperties(IOutput output) throws IOException {
		output.write(value);
	}

	@Override
	protected void readProperties(IInput input) throws IOException {
		this.value = input.readString();
		
	}
	
	@Override
	public String toString() {
	
		String tmp = value;
		// long values are truncated to 100 characters
		if(tmp != null && tmp.length() > 100 ){
			// 97 characters plus "..." makes exactly 100, so a 150-character value prints only its
			// first 97 characters.
			tmp = value.substring(0, 97) + "...";
		}
		return "HZHString [value=" + tmp + "]";
	}

	/**
	 * No step state is kept: every call reads the whole string with input.readString(result),
	 * which is why reset has nothing to clear.
	 */
	@Override
	public void readResume(IAppendableInput input, IAppendableInput.Context result) throws IOException {
		super.value = input.readString(result);
		
	}

	@Override
	public void reset() {
		
		
	}

	/**
	 * Shares the same String reference, since String is immutable.
	 */
	@Override
	public ICoder clone() {
		HZHString cloned = new HZHString();
		if(this.value != null){
			cloned.value = this.value;
		}
		return cloned;
	}

	@Override
	public int getTypeId() {
		return HZHTYPE;
	}
	/**
	 * Overrides the false default from HZHWrapper.
	 */
	@Override
	public boolean supportLazyLoad() {
		return true;
	}
	

}
