/*
 * Decodes values from a ByteBuffer supplied through setByteBuffer, reading from its current
 * position forward. Lengths, type ids and object types are decoded by the ICoderFactory, which
 * reads back through this input; readObject gets an instance from the factory and then lets it
 * read its own fields. setByteBuffer must be called before any read, and dispose clears and drops
 * the buffer.
 */
package com.telnevan.io;

import com.telnevan.Assert;
import com.telnevan.Consts;
import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteBufferInput extends AbstractInput {
	/**
	 * Shared result for zero-length strings, so no array or String is built for them.
	 */
	final static String EmptyString = "";
	protected static Logger logger = LoggerFactory.getLogger(ByteBufferInput.class);
	protected ByteBuffer buffer;

	public ByteBufferInput(ICoderFactory factory) {
		Assert.notNull(factory, "factory can't be null");
		this.factory = factory;
	}

	@Override
	public int readLength() throws IOException {
		return factory.readLength(this);
	}

	public void setByteBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * Must not run without a buffer: clear on null throws NullPointerException, so a second
	 * dispose fails.
	 */
	protected void releaseBuffer() {
		((Buffer) buffer).clear();
		buffer = null;
	}

	@Override
	public double readDouble() throws IOException {
		return buffer.getDouble();
	}

	@Override
	public float readFloat() throws IOException {
		return buffer.getFloat();
	}

	@Override
	public long readLong() throws IOException {
		return buffer.getLong();
	}

	@Override
	public int readInt() throws IOException {
		return buffer.getInt();
	}

	@Override
	public String readString() throws IOException {
		byte[] data = readBytes();
		// A length of 0 yields "", matching how the writers encode both null and empty strings.
		if (data == null || data.length == 0) {
			return EmptyString;
		}
		return new String(data, Consts.CHARSET);
	}

	@Override
	public byte readByte() throws IOException {
		return buffer.get();
	}

	@Override
	public boolean readBoolean() throws IOException {
		// Only the byte 1 reads as true; 0, 2 or any other value reads as false.
		return (readByte() == 1);
	}

	@Override
	public byte[] readBytes() throws IOException {
		int length = factory.readLength(this);
		if (length == 0) {
			return new byte[0];
		}
		// Rejects a negative length or one past the unread bytes before allocating; for example,
		// length 100 with 40 bytes left throws.
		if (length < 0 || length > buffer.remaining()) {
			throw new IOException("Invalid length: " + length + ", remaining: " + buffer.remaining());
		}
		byte[] data = new byte[length];
		buffer.get(data);
		return data;
	}

	@Override
	public ICoder readObject() throws IOException {
		ICoder obj = factory.readType(this);
		// A null from the factory ends the read without consuming any body.
		if (obj == null) {
			return null;
		}
		obj.read(this);
		return obj;
	}

	@Override
	public void dispose() {
		releaseBuffer();
	}

	@Override
	public byte peek() throws IOException {
		// The absolute get leaves the position unchanged, so the next read still returns this
		// byte.
		return buffer.get(buffer.position());
	}

	@Override
	public int readTypeId() throws IOException {
		return factory.readTypeId(this);
	}
}
