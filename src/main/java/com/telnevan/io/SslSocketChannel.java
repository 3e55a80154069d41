package com.telnevan.io;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;

/**
 * A SocketChannel that runs TLS through an SSLEngine over a non-blocking adaptee channel. The
 * adaptee is the one registered with a selector; read and write here unwrap and wrap. The
 * handshake is driven by whichever of read and write runs: a write returns 0 while the engine
 * waits for the peer's data, and a read sends the handshake replies the engine asks for.
 */
public class SslSocketChannel extends SocketChannel {
	private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

	private SocketChannel adaptee;
	private SSLEngine engine;
	// netIn: encrypted bytes read but not yet unwrapped (write mode); appIn: plain bytes not yet
	// handed to the reader, and netOut: encrypted bytes not yet sent (both in read mode).
	private ByteBuffer netIn, appIn, netOut;

	public SslSocketChannel(SocketChannel adaptee, SSLEngine engine) {
		super(adaptee.provider());
		this.adaptee = adaptee;
		this.engine = engine;
		int packetSize = engine.getSession().getPacketBufferSize();
		netIn = ByteBuffer.allocate(packetSize);
		netOut = ByteBuffer.allocate(packetSize);
		((Buffer) netOut).flip();
		appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
		((Buffer) appIn).flip();
	}

	public SocketChannel getAdapteeChannel() {
		return adaptee;
	}

	/**
	 * Returns the plain bytes available now, 0 when none are, -1 at the end of the stream.
	 */
	@Override
	public synchronized int read(ByteBuffer dst) throws IOException {
		int total = 0;
		while (dst.hasRemaining()) {
			if (appIn.hasRemaining()) {
				int n = Math.min(appIn.remaining(), dst.remaining());
				ByteBuffer slice = appIn.slice();
				((Buffer) slice).limit(n);
				dst.put(slice);
				((Buffer) appIn).position(appIn.position() + n);
				total += n;
				continue;
			}
			if (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
				if (wrap(EMPTY).getStatus() != Status.OK || !flush())
					break;
				continue;
			}
			((Buffer) netIn).flip();
			((Buffer) appIn).clear();
			SSLEngineResult result = engine.unwrap(netIn, appIn);
			netIn.compact();
			((Buffer) appIn).flip();
			runTasks();
			if (result.getStatus() == Status.CLOSED)
				return total > 0 ? total : -1;
			if (result.getStatus() == Status.BUFFER_UNDERFLOW) {
				int n = adaptee.read(netIn);
				if (n < 0)
					return total > 0 ? total : -1;
				if (n == 0)
					break;
			}
		}
		return total;
	}

	/**
	 * Returns the number of plain bytes taken, which is 0 while the handshake waits for the peer
	 * or earlier encrypted bytes are still unsent.
	 */
	@Override
	public synchronized int write(ByteBuffer src) throws IOException {
		if (!flush())
			return 0;
		SSLEngineResult result = wrap(src);
		if (result.getStatus() == Status.CLOSED)
			throw new ClosedChannelException();
		flush();
		return result.bytesConsumed();
	}

	private SSLEngineResult wrap(ByteBuffer src) throws IOException {
		netOut.compact();
		SSLEngineResult result = engine.wrap(src, netOut);
		((Buffer) netOut).flip();
		runTasks();
		return result;
	}

	private void runTasks() {
		Runnable task;
		while ((task = engine.getDelegatedTask()) != null)
			task.run();
	}

	/**
	 * @return whether every encrypted byte has been sent
	 */
	private boolean flush() throws IOException {
		while (netOut.hasRemaining()) {
			if (adaptee.write(netOut) == 0)
				return false;
		}
		return true;
	}

	@Override
	public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
		long total = 0;
		for (int i = offset; i < offset + length; i++) {
			int n = read(dsts[i]);
			if (n < 0)
				return total > 0 ? total : -1;
			total += n;
			if (dsts[i].hasRemaining())
				break;
		}
		return total;
	}

	@Override
	public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
		long total = 0;
		for (int i = offset; i < offset + length; i++) {
			total += write(srcs[i]);
			if (srcs[i].hasRemaining())
				break;
		}
		return total;
	}

	@Override
	protected void implCloseSelectableChannel() throws IOException {
		synchronized (this) {
			// close_notify is sent if the socket takes it at once.
			engine.closeOutbound();
			try {
				wrap(EMPTY);
				flush();
			} catch (IOException e) {
			}
		}
		adaptee.close();
	}

	@Override
	protected void implConfigureBlocking(boolean block) throws IOException {
		adaptee.configureBlocking(block);
	}

	@Override
	public Socket socket() {
		return adaptee.socket();
	}

	@Override
	public SocketChannel bind(SocketAddress local) throws IOException {
		adaptee.bind(local);
		return this;
	}

	@Override
	public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
		adaptee.setOption(name, value);
		return this;
	}

	@Override
	public <T> T getOption(SocketOption<T> name) throws IOException {
		return adaptee.getOption(name);
	}

	@Override
	public Set<SocketOption<?>> supportedOptions() {
		return adaptee.supportedOptions();
	}

	@Override
	public SocketChannel shutdownInput() throws IOException {
		adaptee.shutdownInput();
		return this;
	}

	@Override
	public SocketChannel shutdownOutput() throws IOException {
		adaptee.shutdownOutput();
		return this;
	}

	@Override
	public boolean isConnected() {
		return adaptee.isConnected();
	}

	@Override
	public boolean isConnectionPending() {
		return adaptee.isConnectionPending();
	}

	@Override
	public boolean connect(SocketAddress remote) throws IOException {
		return adaptee.connect(remote);
	}

	@Override
	public boolean finishConnect() throws IOException {
		return adaptee.finishConnect();
	}

	@Override
	public SocketAddress getRemoteAddress() throws IOException {
		return adaptee.getRemoteAddress();
	}

	@Override
	public SocketAddress getLocalAddress() throws IOException {
		return adaptee.getLocalAddress();
	}
}
