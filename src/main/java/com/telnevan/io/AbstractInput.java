package com.telnevan.io;

import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;
import com.telnevan.IInput;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractInput implements IInput {

	protected static Logger logger = LoggerFactory.getLogger(AbstractInput.class);

	protected static final byte DEFAULT_HEADER[] = { //
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA //
	};

	protected ICoderFactory factory;

	protected byte header[] = DEFAULT_HEADER;

	@Override
	public void setFactory(ICoderFactory factory) {
		this.factory = factory;
	}

	@Override
	public ICoderFactory getFactory() {
		return factory;
	}

	/**
	 * read the package header,and the type id of the root class of the whole
	 * package <br>
	 * then,read the bytes that contains the core functionality of the this
	 * package,and build the object that mapping this type id.
	 * 
	 * @return the root object
	 * @throws IOException
	 */
	@Override
	public ICoder readRootObject() throws IOException {
		// read the header as the prefix of the whole package.
		readHeader(this);
		// read the factory header
		factory.readHeader(this);

		// read the size of the root element
		readSize();
		// the order of following method are fixed
		// 1.read type id of the root element
		// 2.create the instance of the root element
		// 3.read the data of root element from the input.
		return readObject();
	}

	public int readSize() throws IOException {
		int length = readLength();
		// Sizes are written with 128 added when positive (see AbstractOutput.writeSize). Any value
		// of 128 or less reads as size 0; e.g. 200 reads as 72.
		if (length > 128) {
			return length - 128;
		}
		return 0;
	}

	protected void readHeader(IInput in) throws IOException {
		// Reads byte by byte until the whole header appears in a row. A mismatch restarts at
		// header[0] with the next byte, so input without a header is consumed until readByte
		// fails.
		int i = 0, l = header.length;
		boolean matched = false;
		while (!matched) {
			matched = true;
			for (i = 0; i < l; i++) {

				if (in.readByte() != header[i]) {
					matched = false;
					break;
				}
			}
		}
	}

	public byte[] getHeader() {
		return header;
	}

	public void setHeader(byte[] header) {
		this.header = header;
	}

}
