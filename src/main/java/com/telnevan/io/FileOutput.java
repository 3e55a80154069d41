/*
 * Writes flushed data of a BufferBasedOutput to a file through the FileChannel of a
 * FileOutputStream that is either opened by name or supplied by the caller. It keeps the base
 * checkCapacity, which does nothing, so nothing flushes on its own: callers must flush before the
 * buffer fills or the next put throws BufferOverflowException.
 */
package com.telnevan.io;

import com.telnevan.ICoderFactory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileOutput extends BufferBasedOutput {
	protected FileOutputStream fos;
	protected FileChannel channel;

	public FileOutput(ICoderFactory factory, String fileName) throws FileNotFoundException {
		// The name-based form defaults to a 10 MiB buffer and truncates any existing file.
		this(factory, fileName, 10 * 1024 * 1024);
	}

	public FileOutput(ICoderFactory factory, String fileName, int bufferSize) throws FileNotFoundException {
		this(factory,fileName,bufferSize,false);
	}

	public FileOutput(ICoderFactory factory, String fileName, int bufferSize,boolean append) throws FileNotFoundException {
		super(factory, bufferSize);
		// With append false an existing file is truncated; with true, writes go after its current
		// end.
		fos = new FileOutputStream(fileName,append);
		channel = fos.getChannel();
	}

	public FileOutput(ICoderFactory factory, FileOutputStream fos) {
		this(factory, fos, 10 * 1024 * 1024);
	}

	/**
	 * The caller's stream is adopted, and dispose closes it.
	 */
	public FileOutput(ICoderFactory factory, FileOutputStream fos, int bufferSize) {
		super(factory, bufferSize);
		this.fos = fos;
		channel = fos.getChannel();
	}

	@Override
	protected void writeToOutput(ByteBuffer buffer) throws IOException {
		if (channel != null) {
			// A channel write may take fewer bytes than remain, and flush's loop calls again until
			// the buffer is empty.
			channel.write(buffer);
		} else {
			throw new IOException("File not found");
		}
	}

	@Override
	public void dispose() {
		// Closes without flushing, so unflushed bytes are lost; errors are printed, not rethrown.
		try {
			if (channel != null) {
				channel.close();
			}
			if (fos != null) {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
