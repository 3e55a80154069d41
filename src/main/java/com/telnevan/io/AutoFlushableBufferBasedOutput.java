/*
 * Output buffer that flushes itself whenever a pending write of len bytes would not fit in the
 * space left.
 */
package com.telnevan.io;

import com.telnevan.ICoderFactory;

import java.io.IOException;

public abstract class AutoFlushableBufferBasedOutput extends BufferBasedOutput{

	public AutoFlushableBufferBasedOutput(ICoderFactory factory,int bufferSize)  {
		super(factory,bufferSize);
	}

	@Override
	public  void checkCapacity(int len)  throws IOException {
		int spaceLeft = buffer.remaining();
		if (spaceLeft < len) {
			flush();
		}
	}

}
