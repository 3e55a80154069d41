/*
 * Fills the buffer of a BufferBasedInput from a file opened read-only through a RandomAccessFile
 * and its FileChannel. The constructor throws FileNotFoundException when the file cannot be
 * opened, and dispose closes both handles.
 */
package com.telnevan.io;

import com.telnevan.ICoderFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileInput extends BufferBasedInput {
	RandomAccessFile fis;
	private FileChannel channel;

	public FileInput(ICoderFactory factory, String fileName, int bufferSize) throws FileNotFoundException {
		super(factory, bufferSize);
		fis = new RandomAccessFile(fileName, "r");
		channel = fis.getChannel();
	}

	@Override
	protected int readFromInput() throws IOException {
		if (getChannel() != null) {
			// FileChannel.read returns -1 at end of file and 0 when the buffer has no room.
			return getChannel().read(buffer);
		}
		throw new IOException("File not found");
	}

	@Override
	public void dispose() {
		// Closes the channel before the file and prints any error instead of throwing it;
		// BufferBasedInput's dispose is not invoked here.
		try {
			if (getChannel() != null) {
				getChannel().close();
			}
			if (fis != null) {
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public FileChannel getChannel() {
		return channel;
	}
}
