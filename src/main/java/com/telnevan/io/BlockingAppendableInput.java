/*
 * A deprecated input fed by another thread. The append methods copy bytes into the shared buffer,
 * and readFromInput hands their count to the reader. The two sides take turns on one lock through
 * status and lastRead: after each chunk the writer marks it waiting-for-read and blocks until the
 * reader next asks for more, while the reader blocks as long as lastRead is zero. close sets
 * lastRead to -1, which the base class turns into an EOFException. The typed reads that take a
 * Context return fixed defaults without touching the buffer.
 */
package com.telnevan.io;

import com.telnevan.Consts;
import com.telnevan.ICoderFactory;
import com.telnevan.model.IResumableCoder;

import java.io.IOException;
import java.nio.ByteBuffer;

@Deprecated
class BlockingAppendableInput extends BufferBasedInput implements IAppendableInput {

	public static final int DEFAULT_BUFFER_SIZE = 512 * 1024;

	private Object sync = new Object();

	/**
	 * Holds the byte count of the last appended chunk until the reader takes it. Zero means
	 * nothing is pending, and -1 means closed.
	 */
	private int lastRead = 0;

	final static String EmptyString = "";
	
	final static int STATUS_UNKNOWN = 0;
	final static int STATUS_WAITINGFORREAD = 1;
	final static int STATUS_WAITINGFORWRITE = 2;
	
	private int status = STATUS_UNKNOWN;
	
	public BlockingAppendableInput(ICoderFactory factory,int bufferSize) {
		super(factory,bufferSize);
	}

	public BlockingAppendableInput(ICoderFactory factory) {
		super(factory,DEFAULT_BUFFER_SIZE);
	}

	@Override
	public int append(ByteBuffer buff) {
		synchronized (sync) {
			int len = buff.remaining();
			while (len > 0) {
				while(status==STATUS_WAITINGFORREAD){
					try {
						// Interruption is only logged, and the append waits again until the
						// reader has taken the bytes.
						sync.wait();
					} catch (InterruptedException e) {
						logger.warn("appending bytebuffer encounting interrupted exception", e);
					}
				}
				// A source that fits with room to spare is bulk-copied. Otherwise bytes are copied
				// one at a time up to the free space. For example, with a 10-byte source and 4
				// bytes free, 4 are copied, lastRead is 4, and 6 wait for the next turn.
				if (buff.remaining() < this.buffer.remaining()) {
					lastRead = len;
					this.buffer.put(buff);
				} else {
					int available = Math.min(len, this.buffer.remaining());
					for (int i = 0; i < available; i++) {
						this.buffer.put(buff.get());
					}
					lastRead = available;
				}
				len -= lastRead;
				status = STATUS_WAITINGFORREAD;
				sync.notifyAll();
			}
			// This line is only reached once len has dropped to zero, so an append that returns
			// always returns 0.
			return len;
		}
	}

	@Override
	public int append(byte[] ba, int offset, int length)
			throws IOException {
		// first check for indexing exception
		int size = ba.length;
		int end = offset + length;
		// The OR is negative if any operand is. That catches a negative length or offset, an end
		// past the array (size - end < 0) and an overflowed offset + length (end < 0). For
		// example, offset 8 and length 4 on a 10-byte array gives size - end = -2, so it throws.
		if ((length | offset | (size - end) | end) < 0)
			throw new IndexOutOfBoundsException();
		int len = length;
		synchronized (sync) {
			// deal with appending
			while (len > 0) {
				while(status==STATUS_WAITINGFORREAD){
					try {
						sync.wait();
					} catch (InterruptedException e) {
						logger.warn("appending bytebuffer encounting interrupted exception", e);
					}
				}
				// The base buffer starts flipped with a limit of 0. Bytes therefore land only
				// while the reader's checkAvailable has compacted it for writing.
				lastRead = Math.min(len, this.buffer.remaining());
				this.buffer.put(ba, offset, lastRead);
				len -= lastRead;
				offset += lastRead;
				status = STATUS_WAITINGFORREAD;
				sync.notifyAll();
			}
			return len;
		}
	}

	@Override
	public int append(IWriter writer) throws IOException {
		synchronized (sync) {
			while(status==STATUS_WAITINGFORREAD){
				try {
					sync.wait();
				} catch (InterruptedException e) {
					logger.warn("appending bytebuffer encounting interrupted exception", e);
				}
			}
			lastRead = 0;
			// The writer fills the shared buffer directly, and its return value becomes the count
			// handed to the reader.
			lastRead = writer.write(buffer);
			status = STATUS_WAITINGFORREAD;
			sync.notifyAll();
			return lastRead;
		}
	}

	@Override
	protected int readFromInput() throws IOException {
		synchronized (sync) {
			while (lastRead == 0) {
				// Wakes a writer waiting for its chunk to be taken. The status is then switched to
				// waiting-for-write so that the writer's wait loop exits.
				if(status==STATUS_WAITINGFORREAD){
					sync.notify();
				}
				try {
					status = STATUS_WAITINGFORWRITE;
					sync.wait();
				} catch (InterruptedException e) {
					logger.warn("reading from bytebuffer encounting interrupted exception", e);
				}
			}
			int r = lastRead;
			// Clearing the count makes the next call block until another chunk arrives.
			lastRead = 0;
			return r;
		}
	}
	
	
	public void close(){
		synchronized (sync) {
			lastRead = -1;
			sync.notifyAll();
		}
	}
	
	@Override
	public String readString(Context contet) throws IOException {
		byte[] ba = readBytes(contet);
		if(!contet.getResult()) return null;
		if (ba == null || ba.length == 0) {
			return EmptyString;
		}
		return new String(ba,Consts.CHARSET);
	}

	@Override
	public boolean readBoolean(Context contet) throws IOException {
		return false;
	}

	@Override
	public byte readByte(Context contet) throws IOException {
		return 0;
	}

	@Override
	public byte[] readBytes(Context contet) throws IOException {
		return null;
	}

	@Override
	public double readDouble(Context contet) throws IOException {
		return 0;
	}

	@Override
	public float readFloat(Context contet) throws IOException {
		return 0;
	}

	@Override
	public int readInt(Context contet) throws IOException {
		return 0;
	}

	@Override
	public int readLength(Context contet) throws IOException {
		return 0;
	}

	@Override
	public long readLong(Context contet) throws IOException {
		return 0;
	}

	@Override
	public IResumableCoder readObject(Context contet) throws IOException {
		return null;
	}

	
}
