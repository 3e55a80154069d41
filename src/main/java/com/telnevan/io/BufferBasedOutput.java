/*
 * Serializes primitives, strings, byte arrays and ICoder objects into one heap ByteBuffer, and
 * flush hands the filled part to the subclass's writeToOutput until it is drained. Each write
 * first calls checkCapacity, which does nothing here, so only subclasses that override it flush
 * when room runs short. Lengths, type ids and object types are encoded by the ICoderFactory, which
 * writes back through this output's own methods. For lazy-loadable objects, SizeStart stores the
 * buffer offset of a size placeholder under a ticket and SizeEnd later overwrites it with the byte
 * count written since, so each SizeEnd must follow the SizeStart that issued its ticket, before
 * any flush.
 */
package com.telnevan.io;

import com.telnevan.Consts;
import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;
import com.telnevan.model.utils.StringEncoder;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public abstract class BufferBasedOutput extends AbstractOutput {
	/**
	 * Default buffer capacity of 2 MiB, used when the constructor is given a size of zero or less.
	 */
	protected static final int SIZE = 2 * 1024 * 1024;
	// \u6d41\u4fdd\u8bc1\u5728\u6570\u636e\u5b8c\u6574\u5199\u5165\u524d\u4e0d\u4f1a\u56e0\u4e3a\u5bb9\u91cf\u4e0d\u5230\u800c\u62b1\u9519
	protected static final int CAPACITY_ENSURE_FOR_ROOT_OBJECT = 512;
	protected static final int STRING_ENCODER_BUFFER = CAPACITY_ENSURE_FOR_ROOT_OBJECT;
	protected static final int MAX_BYTES_PERCHAR = 4;
	/**
	 * Chunk size for writePureBytes, so checkCapacity is never asked for more than this at once.
	 */
	protected static final int MAXTOWRITE = 10240;
	protected ByteBuffer buffer;
	protected int maxToWrite = MAXTOWRITE;
	protected StringEncoder stringEncoder;
	protected int maxLength2Encode;
	/**
	 * Maps a ticket from SizeStart to the buffer offset of its placeholder; entries are removed
	 * only by flush.
	 */
	protected Map<Integer, Integer> SizePositions = new HashMap<Integer, Integer>();
	/**
	 * Next ticket to hand out; it only grows, so tickets issued between flushes never collide.
	 */
	protected int SizeTicket = 0;

	/**
	 * Receives the buffer in read mode; flush calls it again while bytes remain, so each call must
	 * consume some bytes or flush never returns.
	 */
	abstract protected void writeToOutput(ByteBuffer buffer) throws IOException;

	@Override
	protected void writePureBytes(byte[] bytes) throws IOException {
		// Null and empty arrays write nothing at all, not even a length.
		if (bytes == null || bytes.length == 0) {
			return;
		}

		int alreadyWrited = 0;
		int length = bytes.length;
		while (alreadyWrited < length) {
			// Example: 25000 bytes go out as 10240, 10240 and 4520, each preceded by its own
			// capacity check.
			int toWrite = Math.min(maxToWrite, length - alreadyWrited);
			checkCapacity(toWrite);
			buffer.put(bytes, alreadyWrited, toWrite);
			alreadyWrited += toWrite;
		}
	}

	public BufferBasedOutput(ICoderFactory factory, int bufferSize) {
		super();
		this.factory = factory;
		// A size of zero or less falls back to the 2 MiB default.
		allocateBuffer(bufferSize > 0 ? bufferSize : SIZE);
		stringEncoder = new StringEncoder(Consts.CHARSET.newEncoder(), STRING_ENCODER_BUFFER);
		maxLength2Encode = 512 * 1024;
	}

	protected void allocateBuffer(int bufferSize) {
		this.buffer = ByteBuffer.allocate(bufferSize);
	}

	/**
	 * 解决逐级调用到此时由于前面未检查buffer容量导致的异常
	 */
	@Override
	public void writeRoot(ICoder obj) throws IOException {
		checkCapacity(CAPACITY_ENSURE_FOR_ROOT_OBJECT);
		super.writeRoot(obj);
	}

	@Override
	public void write(int value) throws IOException {
		checkCapacity(4);
		buffer.putInt(value);
	}

	@Override
	public void writeLength(int length) throws IOException {
		factory.writeLength(length, this);
	}

	@Override
	public void write(long value) throws IOException {
		checkCapacity(8);
		buffer.putLong(value);
	}

	@Override
	public void write(double value) throws IOException {
		checkCapacity(8);
		buffer.putDouble(value);
	}

	@Override
	public void write(float value) throws IOException {
		checkCapacity(4);
		buffer.putFloat(value);
	}

	@Override
	public void write(String value) throws IOException {
		// Null and empty strings both become length 0, so a reader cannot tell them apart;
		// ByteBufferInput.readString returns "" for both.
		if (value == null || value.length() == 0) {
			factory.writeLength(0, this);
		} else {
			// Non-empty strings are encoded with Consts.CHARSET and written as a length-prefixed
			// byte array.
			write(value.getBytes(Consts.CHARSET));
		}
	}

	@Override
	public final void write(ICoder value) throws IOException {
		checkCapacity(4);
		// A null object is written as type id 0 alone, with no size field and no body.
		if (value == null) {
			factory.writeTypeId(0, this);
		} else {
			factory.writeType(value, this);

			// Lazy-loadable objects get their size patched in after the body is written; all
			// others get size 0 ahead of the body.
			if (value.supportLazyLoad()) {
				int ticket = SizeStart();
				value.write(this);
				SizeEnd(ticket);
			} else {
				writeSize(0);
				value.write(this);
			}
		}
	}

	@Override
	public void write(byte value) throws IOException {
		checkCapacity(1);
		buffer.put(value);
	}

	@Override
	public void write(boolean value) throws IOException {
		checkCapacity(1);
		buffer.put((byte) (value ? 1 : 0));

	}

	@Override
	public void write(byte[] value) throws IOException {
		checkCapacity(4);
		// Null and empty arrays both become a single length of 0.
		if (value == null || value.length == 0) {
			factory.writeLength(0, this);
		} else {
			factory.writeLength(value.length, this);
			writePureBytes(value);
		}
	}

	@Override
	public void writeTypeId(int value) throws IOException {
		factory.writeTypeId(value, this);
	}

	@Override
	public void flush() throws IOException {
		((Buffer) buffer).flip();
		// Loops because writeToOutput may consume only part of the bytes per call.
		while (buffer.hasRemaining()) {
			writeToOutput(buffer);
		}
		((Buffer) buffer).clear();
		// Sizes still open point into bytes already sent; they keep their placeholder.
		SizePositions.clear();
	}

	/**
	 * Subclasses that override this flush when fewer than toWrite bytes remain; without an
	 * override a full buffer makes the next put throw BufferOverflowException.
	 */
	public void checkCapacity(int toWrite) throws IOException {
		// 默认不做处理，由子类在空间不足时flush
	}

	@Override
	public abstract void dispose();

	@Override
	public int SizeStart() throws IOException {
		// Positions are offsets into the current buffer. A flush before the matching SizeEnd
		// drops the position, and the placeholder, read as size 0, stays.
		int nowTicket = SizeTicket++;
		// Records where the placeholder starts so SizeEnd can come back to it.
		SizePositions.put(nowTicket, buffer.position());
		writeLength(128);// 临时巨大的占位
		return nowTicket;

	}

	@Override
	public void SizeEnd(int ticket) throws IOException {
		// A ticket whose position was dropped by a flush, or was never issued, leaves the
		// placeholder untouched.
		if (!SizePositions.containsKey(ticket)) {
			return;
		}
		int nowTicketPosition = SizePositions.get(ticket);
		int lastIndex = buffer.position();
		// Subtracting 4 counts only the bytes after a 4-byte size field; for example, a
		// placeholder at offset 100 with the position now at 164 gives 60.
		int sizeToWrite = buffer.position() - nowTicketPosition - 4;
		((Buffer) buffer).position(nowTicketPosition);
		writeSize(sizeToWrite);// 计算到长度值后面
		((Buffer) buffer).position(lastIndex);
	}
}
