package com.telnevan.io;

import com.telnevan.ICoderFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/*
 * The output side of SocketChannelBufferInput, for a non-blocking socketchannel. The buffer is
 * flushed when full, and a flush writes every byte even when the channel takes only part of them.
 * A closed channel makes write throw ClosedChannelException, an IOException.
 */
public class SocketChannelBufferOutput extends BufferBasedOutput {
	private SocketChannel channel;

	public SocketChannelBufferOutput(ICoderFactory factory, SocketChannel channel, int bufferSize) {
		super(factory, bufferSize);

		this.channel = channel;
	}

	@Override
	protected void writeToOutput(ByteBuffer buffer) throws IOException {
		// A 0-byte write means the socket's send buffer is full; it is retried 1 ms later.
		while (buffer.hasRemaining()) {
			if (this.channel.write(buffer) == 0) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public final void checkCapacity(int toWrite) throws IOException {
		if (buffer.remaining() < toWrite) {
			flush();
		}
	}

	@Override
	public void dispose() {
		if (this.channel != null) {
			try {
				this.channel.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
