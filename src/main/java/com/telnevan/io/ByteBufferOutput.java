/*
 * Serializes into one fixed-size heap buffer with no capacity checks, so writing past its end
 * throws BufferOverflowException. flush copies the written bytes into a new result buffer ready
 * for reading through getResult and resets the working buffer for more writes. The layout matches
 * BufferBasedOutput, except that every non-null ICoder gets size 0.
 */
package com.telnevan.io;

import com.telnevan.Consts;
import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@Deprecated
public class ByteBufferOutput extends AbstractOutput {
	protected static final int SIZE = 20 * 1024 * 1024;
	/**
	 * Read-mode copy of the bytes as of the last flush; null before the first flush.
	 */
	private ByteBuffer result;
	protected ByteBuffer buffer;

	public ByteBufferOutput(ICoderFactory factory, int bufferSize) {
		this.factory = factory;
		// The size is used as given: 0 gives a buffer that holds nothing, and a negative size
		// makes ByteBuffer.allocate throw IllegalArgumentException.
		buffer = ByteBuffer.allocate(bufferSize);
	}

	@Override
	public void write(int value) {
		buffer.putInt(value);
	}

	@Override
	public void write(long value) {
		buffer.putLong(value);
	}

	@Override
	public void write(double value) {
		buffer.putDouble(value);
	}

	@Override
	public void write(float value) {
		buffer.putFloat(value);
	}

	@Override
	public void write(String value) throws IOException {
		// Null and empty strings are both written as length 0.
		if (value == null || value.length() == 0) {
			factory.writeLength(0, this);
		} else {
			write(value.getBytes(Consts.CHARSET));
		}
	}

	@Override
	public void write(ICoder value) throws IOException {
		// A null object is written as type id 0 alone, with no size or body.
		if (value == null) {
			factory.writeTypeId(0, this);
		} else {
			// As in BufferBasedOutput, a size field follows the type; here it is always 0.
			factory.writeType(value, this);
			writeSize(0);
			value.write(this);
		}
	}

	@Override
	public void write(byte value) {
		buffer.put(value);
	}

	@Override
	public void write(boolean value) {
		buffer.put((byte) (value ? 1 : 0));

	}

	@Override
	public void write(byte[] value) throws IOException {
		// Null and empty arrays are both written as length 0.
		if (value == null || value.length == 0) {
			factory.writeLength(0, this);
		} else {
			factory.writeLength(value.length, this);
			writePureBytes(value);
		}
	}

	/**
	 * 获取缓存数据，用它进行数据读取
	 * 
	 * @return
	 */
	public ByteBuffer getResult() {
		// Each flush replaces the result, so a buffer taken earlier is not updated by later
		// writes.
		return result;
	}

	@Override
	public void flush() throws IOException {
		((Buffer) buffer).flip();
		if (result != null) {
			((Buffer) result).clear();
		}
		// Sized exactly to the written bytes; for example, 300 bytes written give a 300-byte
		// result.
		result = ByteBuffer.allocate(buffer.remaining());
		result.put(buffer);
		((Buffer) result).flip();
		((Buffer) buffer).clear();
	}

	@Override
	public void writeLength(int length) throws IOException {
		factory.writeLength(length, this);
	}

	/**
	 * 释放资源
	 */
	@Override
	public void dispose() {
		// Each field is null-checked, so calling dispose twice is harmless.
		if (result != null) {
			((Buffer) result).clear();
			result = null;
		}
		if (buffer != null) {
			((Buffer) buffer).clear();
			buffer = null;
		}
	}

	@Override
	protected void writePureBytes(byte[] bytes) throws IOException {
		// Puts the whole array at once; write(byte[]) filters out null before this point.
		buffer.put(bytes);
	}

	@Override
	public void writeTypeId(int value) throws IOException {
		factory.writeTypeId(value, this);
	}
}
