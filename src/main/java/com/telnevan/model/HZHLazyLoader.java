/*
 * Holds a nested coder as its value, writing and reading it as one embedded object.
 */
package com.telnevan.model;

import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;

import java.io.IOException;

/**
 * 懒加载器 ,用来装载实际内容
 * 
 * 
 */

public class HZHLazyLoader extends HZHWrapper<ICoder>  {

	private static final long serialVersionUID = 7304957323340985056L;
	public static final int HZHTYPE = 1003;
	/**
	 * Encoded bytes for the held value; setValue clears them so a new value set there is not
	 * paired with bytes of the old one.
	 */
	protected  byte[] internalBytes;
	public HZHLazyLoader(ICoder command) {
		setValue(command);
	}
	
	@Override
	public void setValue(ICoder value) {
		super.setValue(value);
		internalBytes = null;
	}
	
	@Override
	public ICoder getValue() {
		return super.getValue();
	}

	@Override
	protected void writeProperties(IOutput output) throws IOException {
		output.write(value);
	}

	@Override
	protected void readProperties(IInput input) throws IOException {
		value = input.readObject();
	}
	
	@Override
	public int getTypeId() {
		return HZHTYPE;
	}
	
	
}
