/*
 * Feeds the buffer of a BufferBasedInput from an InputStream: readFromInput copies one chunk of
 * stream bytes into the inherited buffer per call, and dispose closes the stream before the
 * parent's own cleanup.
 */
package com.telnevan.io;

import com.telnevan.ICoderFactory;

import java.io.IOException;
import java.io.InputStream;

public class BufferBasedStreamInput extends BufferBasedInput {
	/**
	 * Default buffer capacity of 1 MiB.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;
	private InputStream stream;

	public BufferBasedStreamInput(ICoderFactory factory, InputStream stream, int bufferSize) {
		super(factory, bufferSize);
		this.stream = stream;
	}

	public BufferBasedStreamInput(ICoderFactory factory, InputStream stream) {
		this(factory, stream, DEFAULT_BUFFER_SIZE);
	}

	@Override
	protected int readFromInput() throws IOException {
		// Reads at most 51200 bytes per call, and no more than the buffer has room for.
		byte[] data = new byte[50 * 1024];
		// When the buffer has no room the requested length is 0, and InputStream.read then returns
		// 0 without blocking.
		int readed = stream.read(data, 0, Math.min(data.length, buffer.remaining()));
		// 流结束时read返回-1，此时不写入
		if (readed > 0) {
			buffer.put(data, 0, readed);
		}
		// Returns -1 at end of stream, 0 when nothing was read, and otherwise the count of bytes
		// just appended.
		return readed;
	}

	@Override
	public void dispose() {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
			// Clearing the field makes a second dispose skip the close; close errors are ignored.
			stream = null;
		}
		super.dispose();
	}
}
