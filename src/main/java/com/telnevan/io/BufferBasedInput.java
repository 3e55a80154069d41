/*
 * Reads primitives, byte arrays, strings and objects from a ByteBuffer kept in read mode. The
 * subclass's readFromInput refills the buffer on demand. Each typed read first calls
 * checkAvailable, which compacts unread bytes to the front, pulls more until enough are present,
 * then flips back. Lengths and type ids are decoded by the coder factory, which reads back through
 * this same input. readObject has the factory build the object and then lets the object read its
 * own body.
 */
package com.telnevan.io;

import com.telnevan.Assert;
import com.telnevan.Consts;
import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BufferBasedInput extends AbstractInput {
	
	protected static final int BUFFERSIZE = 20 * 1024 * 1024;
	
	protected static final int MAXTOREAD = 10 * 1024;

	protected static Logger logger = LoggerFactory
			.getLogger(BufferBasedInput.class);

	protected int maxToRead = MAXTOREAD;

	protected ByteBuffer buffer;
	
	protected int bufferSize;
	
	final static String EmptyString = "";

	public BufferBasedInput(ICoderFactory factory,int bufferSize)  {
		
		Assert.notNull(factory, "factory can't be null");

		this.factory = factory;

		createByteBuffer(bufferSize);
	}

	protected void createByteBuffer(int bufferSize) {
		if (buffer != null) {
			releaseBuffer();
		}
		this.bufferSize = bufferSize;
		// Flipping a fresh buffer leaves its limit at 0, so it starts empty and the first read
		// triggers a refill.
		buffer = ByteBuffer.allocate(bufferSize);
		
		((Buffer) buffer).flip();
		// set the default read max
		maxToRead = Math.min(bufferSize, maxToRead);
	}

	protected void releaseBuffer() {
		((Buffer) buffer).clear();
		buffer = null;
	}

	protected void checkAvailable(int len) throws IOException {
		// A request larger than the capacity can never be met, so it fails at once. readBytes
		// stays under this limit by reading in chunks of maxToRead bytes.
		if(len>bufferSize) throw new IOException("the input count("+len+") is bigger than the BUFFERSIZE,which is "+bufferSize);
		
		int result = buffer.remaining();
		if (result >= len) {
			return;
		}
		
		ByteBuffer buff = buffer;
	
			// put the bytes in the buffer to the origin place
			buff.compact();
			do {
				int added = readFromInput();
				// A negative count means the source has ended, which is reported as EOF.
				if(added<0){
					throw new EOFException("The socket is disconnected");
				}
				result += added;
			} while (result < len);

			((Buffer) buff).flip();
	}

	protected abstract int readFromInput() throws IOException; 

	@Override
	public byte peek() throws IOException {
		checkAvailable(1);
		return buffer.get(buffer.position());
	}
	
	@Override
	public int readLength() throws IOException {
		return factory.readLength(this);
	}

	@Override
	public String readString() throws IOException {
		byte[] ba = readBytes();
		if (ba == null || ba.length == 0) {
			return EmptyString;
		}
		return new String(ba,Consts.CHARSET);
	}

	@Override
	public int readInt() throws IOException {
		checkAvailable(4);
		return buffer.getInt();
	}

	@Override
	public long readLong() throws IOException {
		checkAvailable(8);
		return buffer.getLong();
	}

	@Override
	public float readFloat() throws IOException {
		checkAvailable(4);
		return buffer.getFloat();
	}


	@Override
	public double readDouble() throws IOException {
		checkAvailable(8);
		return buffer.getDouble();
	}

	@Override
	public byte readByte() throws IOException {
		checkAvailable(1);
		return buffer.get();
	}

	@Override
	public byte[] readBytes() throws IOException {
		int len = factory.readLength(this);
		if (len < 0)
			throw new IOException("invalid length: " + len);
		if (len == 0)
			return new byte[0];
		// The array starts at min(len, maxToRead) and grows only as data arrives. With len 25600
		// and maxToRead 10240 it grows 10240, then 20480, then 25600, since the doubled 40960 is
		// capped at len.
		byte[] result = new byte[Math.min(len, maxToRead)];

		int offset = 0;
		while (offset < len) {
			int readLen = Math.min(len - offset, maxToRead);
			checkAvailable(readLen);
			if (offset + readLen > result.length) {
				// Long arithmetic keeps the doubling from overflowing int before it is capped at
				// len.
				long grown = Math.max((long) offset + readLen, 2L * result.length);
				result = Arrays.copyOf(result, (int) Math.min(len, grown));
			}
			buffer.get(result, offset, readLen);
			offset += readLen;
		}
		return result;
	}

	@Override
	public boolean readBoolean() throws IOException {
		// Only byte value 1 reads as true; every other value reads as false.
		return this.readByte() == 1;
	}

	@Override
	public int readTypeId() throws IOException {
		return factory.readTypeId(this);
	}

	@Override
	public final ICoder readObject() throws IOException {
		ICoder object = factory.readType(this);
		// When the factory returns no object, no body is read.
		if(object==null)return null;
		object.read(this);
		return object;
	}
	
	@Override
	public void dispose() {
		releaseBuffer();
	}

}
