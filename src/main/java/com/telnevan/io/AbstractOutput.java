package com.telnevan.io;

import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;
import com.telnevan.IOutput;

import java.io.IOException;

public abstract class AbstractOutput implements IOutput {

	protected static final  byte DEFAULT_HEADER[] = { //
		(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA //
	};

	protected ICoderFactory factory;

	private byte header[] = DEFAULT_HEADER;

	/**
	 * 
	 * write the root coder to output .
	 * 
	 * @param coder
	 * @throws IOException 
	 */
	public void writeRoot(ICoder coder) throws IOException {
		// The order must mirror AbstractInput.readRootObject: header, factory header, size, then
		// the object.
		writePureBytes(getHeader());

		factory.writeHeader(this);

		// write the size of the root element
		int result = SizeStart();

		// write the coder
		write(coder);

		SizeEnd(result);
	}

	public byte[] getHeader() {
		return header;
	}

	public void setHeader(byte[] header) {
		this.header = header;
	}

	public void SizeEnd(int sizelen) throws IOException{

	}

	/**
	 * The value returned here is passed unchanged to SizeEnd. The base versions write a size of 0,
	 * which they never patch, and return 0.
	 */
	public int SizeStart() throws IOException {
		writeLength(0);
		return 0;
	}

	public void writeSize(int size) throws IOException{
		// Adds 128 to positive sizes so AbstractInput.readSize can subtract it; zero and negatives
		// pass unchanged. E.g. 72 is written as 200.
		if (size > 0) {
			size += 128;
		}
		writeLength(size);
	}

	@Override
	public void setFactory(ICoderFactory factory) {
		this.factory = factory;
	}

	@Override
	public ICoderFactory getFactory() {
		return factory;
	}

	protected abstract void writePureBytes(byte[] bytes)  throws IOException;

	protected void initCharBufferEncoder(int i) {
	}

}
