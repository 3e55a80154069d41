/*
 * Writes root objects to a data file and records the encoded byte length of each root as an int in
 * a journal FileOutput, and, when a third stream is given, each object's id in a second journal.
 * The three buffers flush together, journals first and data last. writeRoot triggers that flush
 * when the length journal runs low on room or, with autoFlush on, when the data buffer falls below
 * sizeToKeepAvailable; dispose closes all three without flushing.
 */
package com.telnevan.io;

import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 写入数据文件，同时用日志记录每个根对象的长度，可选记录对象id
 *
 */
public class JournaledFileOutput extends BufferBasedOutput {
	/**
	 * autoFlush开启时，每写入一个根对象后需保证的缓冲区剩余空间
	 *
	 */
	protected int sizeToKeepAvailable = 512 * 1024;
	/**
	 * 日志文件缓冲区大小
	 *
	 */
	protected int journalFileBufferSize = 40000;
	/**
	 * Buffer size for the id journal, used only when an id stream is given.
	 */
	protected int idJournalFileBufferSize = 80000;
	/**
	 * 每写入一个根对象后检查缓存空间，不足时进行flush
	 */
	protected boolean autoFlush = false;
	/**
	 * Minimum room the length journal must keep after each root; below this, everything is
	 * flushed.
	 */
	protected int freeSpace4JournalFile = 64;
	protected FileOutputStream outputStream;
	protected FileChannel channel;
	/**
	 * 日志输出
	 */
	protected FileOutput journalOutput;
	/**
	 * id的日志输出
	 */
	protected FileOutput idJournalOutput;
	private boolean keepObjectIdJournal;

	public JournaledFileOutput(ICoderFactory factory, FileOutputStream fos, FileOutputStream journalFos, FileOutputStream idJournalFos,
			int bufferSize) {
		super(factory, bufferSize);
		this.outputStream = fos;
		this.channel = fos.getChannel();
		// The length journal gets 4 bytes per root, so its 40000-byte buffer passes below 64 free
		// bytes after the 9985th root and triggers a flush.
		journalOutput = new FileOutput(factory, journalFos, journalFileBufferSize);
		// Without an id stream no id journal is created, and writeRoot skips recording ids.
		if (idJournalFos != null) {
			idJournalOutput = new FileOutput(factory, idJournalFos, idJournalFileBufferSize);
			keepObjectIdJournal = true;
		}
	}

	public JournaledFileOutput(ICoderFactory factory, FileOutputStream fos, FileOutputStream journalFos, int bufferSize) {
		this(factory, fos, journalFos, null, bufferSize);
	}

	@Override
	protected void writeToOutput(ByteBuffer buffer) throws IOException {
		if (channel != null) {
			channel.write(buffer);
		} else {
			throw new IOException("File not found");
		}
	}

	@Override
	public void writeRoot(ICoder obj) throws IOException {
		// The length is measured by position before and after; the base checkCapacity never
		// flushes here, so the position only grows during the call, e.g. 1000 then 1250 records
		// 250.
		int len = buffer.position();
		super.writeRoot(obj);
		len = buffer.position() - len;
		journalOutput.write(len);
		if (keepObjectIdJournal) {
			idJournalOutput.write(obj.objectId());
		}

		if (isAutoFlush()) {
			// With autoFlush the data buffer is also checked, not only the journal.
			checkSpace();
		} else if (journalOutput.buffer.remaining() < freeSpace4JournalFile) {
			// Without autoFlush too, the journals are flushed with the data before they fill.
			flush();
		}
	}

	protected void checkSpace() throws IOException {
		// checkCapacity is the base no-op here, so the free space is checked directly.
		if (buffer.remaining() < getSizeToKeepAvailable()) {
			flush();
		}
		// FileOutput keeps the base no-op checkCapacity, so the length journal is flushed before
		// it fills only through this check or the one in writeRoot.
		if (journalOutput.buffer.remaining() < freeSpace4JournalFile) {
			// 刷本地文件时，也要同时刷入日志
			flush();
		}

	}

	@Override
	public void flush() throws IOException {
		// 先写日志，再写数据
		if (keepObjectIdJournal) {
			idJournalOutput.flush();
		}
		// Placing journals before data keeps a journal from being written later than the data it
		// describes.
		journalOutput.flush();
		super.flush();
	}

	@Override
	public void dispose() {
		if (keepObjectIdJournal) {
			idJournalOutput.dispose();
		}
		journalOutput.dispose();
		disposeSelf();
	}

	/**
	 * Closes the data channel before its stream; errors are printed, not rethrown.
	 */
	protected void disposeSelf() {
		try {
			if (channel != null) {
				channel.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getSizeToKeepAvailable() {
		return sizeToKeepAvailable;
	}

	public void setSizeToKeepAvailable(int sizeToKeepAvailable) {
		// Only takes effect with autoFlush; a value above the buffer's capacity, e.g. 2 MiB with a
		// 1 MiB buffer, makes every root trigger a flush.
		this.sizeToKeepAvailable = sizeToKeepAvailable;
	}

	public boolean isAutoFlush() {
		return autoFlush;
	}

	public void setAutoFlush(boolean autoFlush) {
		this.autoFlush = autoFlush;
	}

}
