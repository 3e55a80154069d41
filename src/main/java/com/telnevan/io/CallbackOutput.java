/*
 * Passes each flushed chunk of a BufferBasedOutput to a pluggable ICallback instead of a file or
 * stream. checkCapacity flushes when space runs short, so the callback is invoked whenever the
 * buffer fills and on each explicit flush.
 */
package com.telnevan.io;

import com.telnevan.ICoderFactory;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 回调输出，来一次回调一次
 * 
 *
 */
public class CallbackOutput extends BufferBasedOutput {

	private ICallback callback;

	public CallbackOutput(ICoderFactory factory, int bufferSize) {
		super(factory, bufferSize);
		// The default callback drops the bytes it is given.
		callback = new EmptyCallback();
	}

	@Override
	public void dispose() {
	}

	@Override
	protected void writeToOutput(ByteBuffer buffer) throws IOException {
		// The callback must advance the buffer's position; flush repeats this call while bytes
		// remain, so a callback that consumes nothing loops forever.
		callback.onFlush(buffer);
	}

	@Override
	public void checkCapacity(int toWrite) throws IOException {
		// Example: with 2 bytes left, writing an int (4 bytes) first flushes the buffer through
		// the callback.
		if (buffer.remaining() < toWrite) {
			flush();
		}
	}

	public ICallback getCallback() {
		return callback;
	}

	/**
	 * A null callback makes the next flush throw NullPointerException.
	 */
	public void setCallback(ICallback callback) {
		this.callback = callback;
	}

	/**
	 * onFlush sees the buffer in read mode; the unsent bytes lie between its position and limit.
	 */
	public interface ICallback {
		/**
		 * 输出
		 * 
		 * @param value
		 */
		void onFlush(ByteBuffer value);
	}

	private class EmptyCallback implements ICallback {

		@Override
		public void onFlush(ByteBuffer value) {
			((Buffer) value).position(value.limit());
		}

	}
}
