/*
 * Opens connections over blocking sockets. While the connector is started, a ListenerThread on the
 * cached pool accepts on a ServerSocket, and doConnect dials on the caller's thread with a
 * timeout. Both paths wrap the socket in a SocketStreamConnection through onConnect.
 * initializeConnection gives each connection the pool as its executor and submits it, and doStop
 * closes the server socket to end accepting before it shuts the pool down.
 */
package com.telnevan.network;

import com.telnevan.ICoderFactory;
import com.telnevan.IScheduler;
import com.telnevan.event.IEventFactory;
import com.telnevan.model.HZHPeer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connector extends ConnectorBase
{
	/**
	 * 1 MiB per connection, unless the six-argument constructor supplies another size.
	 */
	protected static final int BUFFER_SIZE = 1048576;

	protected static Logger logger = LoggerFactory
			.getLogger(Connector.class);

	protected ServerSocket server;

	/**
	 * Milliseconds allowed to doConnect; for Socket.connect, zero means waiting without limit.
	 */
	private int connectTimeout = 5000;

	protected int bufferSize = BUFFER_SIZE;


	public Connector(int port,HZHPeer peer, ICoderFactory coderFactory,
			IScheduler scheduler, IEventFactory eventFactory)
	{
		this(port,peer,coderFactory,
				scheduler, eventFactory,BUFFER_SIZE);
	}

	public Connector(int port,HZHPeer peer, ICoderFactory coderFactory,
			IScheduler scheduler, IEventFactory eventFactory, int buffersize)
	{
		super(port,peer,coderFactory, scheduler, eventFactory);
		this.bufferSize = buffersize;
	}

	protected void onConnect(Socket socket, boolean incoming, String token)
	{
		try
		{
			// Accepted sockets make server-side connections and dialed sockets make client
			// connections.
			SocketStreamConnection connection = new SocketStreamConnection(peer, socket, !incoming,factory, scheduler,
					eventFactory, bufferSize);
			onNewConnection(connection, incoming, token);
		}
		catch (IOException e)
		{
			logger.error("creating ChannelSocketConnection failed", e);
			try
			{
				socket.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The accept loop is submitted only after the base start handling has run.
		threadpool.submit(new ListenerThread());
	}

	@Override
	protected boolean doStart() throws IOException
	{
		if (server == null)
		{
			this.server = new ServerSocket(port);// listener on any address
			// doStop sets the pool to null, so a restart creates a new one.
			if (threadpool == null) threadpool = Executors
					.newCachedThreadPool();
			return true;
		}
		else
			return false;
	}

	@Override
	protected boolean doStop() throws IOException
	{
		// Closing the server first makes a blocked accept throw, which ends ListenerThread.
		if (server != null) server.close();
		try
		{
			// Waits up to 100 ms for tasks to finish, then shutdownNow interrupts whatever is
			// still running.
			threadpool.awaitTermination(100L, TimeUnit.MILLISECONDS);// force
			threadpool.shutdownNow();
		}
		catch (InterruptedException e)
		{
			logger.error("error on stopping the connector", e);
		}
		finally
		{
			threadpool = null;
			server = null;
		}
		return true;
	}

	protected class ListenerThread implements Runnable
	{
		@Override
		public void run()
		{
			while (started)
			{
				Socket socket;
				try
				{
					// Once the server socket is closed this throws, and the loop ends.
					socket = server.accept();
					onConnect(socket, true, null);
				}
				catch (IOException e)
				{
					// Other accept errors are printed and the loop keeps accepting.
					if (server == null || server.isClosed()) break;
					e.printStackTrace();
				}

			}
		}
	}

	ExecutorService threadpool = Executors.newCachedThreadPool();

	@Override
	protected synchronized void initializeConnection(PeerConnection connection)
	{
		if (connection instanceof NetworkConnectionBase)
			((NetworkConnectionBase)connection)
					.setExecutor(this.threadpool);
		if (connection instanceof Runnable)
			threadpool.submit((Runnable)connection);

	}

	@Override
	protected void doConnect(String address, int port, String token)
			throws IOException
	{
		Socket socket = new Socket();
		// Blocks the calling thread until the connection is made or connectTimeout expires.
		socket.connect(new InetSocketAddress(address, port),connectTimeout);
		onConnect(socket, false, token);
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

}
