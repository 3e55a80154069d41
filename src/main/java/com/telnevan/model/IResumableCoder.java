/*
 * Extends ICoder with two operations: readResume reads from an IAppendableInput using a
 * caller-supplied Context, and reset takes no arguments.
 */
package com.telnevan.model;

import com.telnevan.ICoder;
import com.telnevan.io.IAppendableInput;

import java.io.IOException;

/**
 * 可从追加输入中断点续读的编码器
 */
public interface IResumableCoder extends ICoder {
	
	
	public void readResume(IAppendableInput input, IAppendableInput.Context context) throws IOException ;
	
	public void reset();

}
