/*
 * Writes root objects into a buffer that is drained to a file channel. After each root it appends
 * that root's encoded size to a separate journal output, so the journal lists record lengths for
 * the data file. flush drains the journal before the data buffer. In auto-flush mode, space is
 * checked before each root in both the data buffer (against sizeToKeepAvailable) and the journal
 * (against 64 bytes); otherwise only the journal is checked.
 */
package com.telnevan.io;

import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class BatchJournaledFileOutput extends BufferBasedOutput {

	/**
	 * In auto-flush mode the data buffer is flushed when fewer than 512 KiB remain.
	 */
	protected int sizeToKeepAvailable = 512 * 1024;
	protected int journalFileBufferSize = 40000;
	protected FileOutputStream outputStream;
	protected FileChannel channel;
	protected FileOutput journalOutput;
	protected boolean autoFlush = false;
	protected int freeSpace4JournalFile = 64;

	public BatchJournaledFileOutput(ICoderFactory factory,FileOutputStream output,
			FileOutputStream journalStream, int bufferSize)  {
		super(factory,bufferSize);
		this.outputStream = output;
		this.channel = output.getChannel();
		this.journalOutput = new FileOutput(factory,journalStream,
				journalFileBufferSize);
	}

	@Override
	protected void writeToOutput(ByteBuffer buffer)  throws IOException {
		if(channel==null) throw new IOException("File not found");
		channel.write(buffer);
	}
	

	@Override
	public void writeRoot(ICoder coder)  throws IOException {
		if (isAutoFlush()) {
			checkSpace();
		} else if (journalOutput.buffer.remaining() < freeSpace4JournalFile) {
			// The journal is flushed with the data before it fills.
			flush();
		}
		int pos = buffer.position();
		super.writeRoot(coder);
		// The record size is the advance of the buffer position. For example, 100 before and 340
		// after gives 240 journaled.
		int size = buffer.position() - pos;
		journalOutput.write(size);
	}

	protected void checkSpace()  throws IOException {
		// checkCapacity is the base no-op here, so the free space is checked directly.
		if (buffer.remaining() < getSizeToKeepAvailable()) {
			this.flush();
		}
		if (journalOutput.buffer.remaining() < freeSpace4JournalFile) {
			this.flush();
		}
	}

	@Override
	public void flush()  throws IOException {
		journalOutput.flush();
		super.flush();
	}

	@Override
	public void dispose() {
		journalOutput.dispose();
	}

	public int getSizeToKeepAvailable() {
		return sizeToKeepAvailable;
	}

	public void setSizeToKeepAvailable(int sizeToKeepAvailable) {
		this.sizeToKeepAvailable = sizeToKeepAvailable;
	}

	public boolean isAutoFlush() {
		return autoFlush;
	}

	public void setAutoFlush(boolean autoFlush) {
		this.autoFlush = autoFlush;
	}

}
