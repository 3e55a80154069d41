/*
 * Sends the data of a BufferBasedOutput to an OutputStream. checkCapacity flushes whenever the
 * buffer lacks room for the next write, and writeToOutput copies all remaining bytes into an
 * array, writes them and flushes the stream.
 */
package com.telnevan.io;

import com.telnevan.ICoderFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class BufferBasedStreamOutput extends BufferBasedOutput {
	private static final int DEFAULT_BUFFER_SIZE = 1024*1024;
	protected OutputStream stream;

	public BufferBasedStreamOutput(ICoderFactory factory, OutputStream stream, int bufferSize) {
		super(factory,bufferSize);
		this.stream = stream;
	}

	public BufferBasedStreamOutput(ICoderFactory factory, OutputStream stream){
		this(factory, stream, DEFAULT_BUFFER_SIZE);
	}
	
	@Override
	protected void writeToOutput(ByteBuffer buffer) throws IOException {
			if (buffer.hasRemaining()) {
				// Drains every remaining byte in one call, so flush's loop runs only once.
				byte[] data = new byte[buffer.remaining()];
				buffer.get(data);
				stream.write(data);
				stream.flush();
			}
	}
	
	@Override
	public final void checkCapacity(int toWrite) throws IOException {
		// Example: with 3 bytes left, writing a long (8 bytes) flushes first; toWrite must not
		// exceed the buffer's capacity, since one flush frees at most the whole buffer.
		if (buffer.remaining() < toWrite) {
			flush();
		}
	}

	@Override
	public void dispose() {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
			stream = null;
		}
	}
}
