/*
 * Opens connections over asynchronous socket channels, both by accepting on a bound port and by
 * dialing out. The accept handler and ConnectCompletionHandler wrap each channel in an
 * AIOConnection and pass it to onNewConnection, marked incoming for accepted channels and carrying
 * the caller's token for dialed ones. initializeConnection then gives every connection the shared
 * cached pool as its executor and submits it to that pool, where run starts the connection's
 * reads.
 */
package com.telnevan.network;

import com.telnevan.ICoderFactory;
import com.telnevan.IScheduler;
import com.telnevan.event.IEventFactory;
import com.telnevan.model.HZHPeer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AIOConnector extends ConnectorBase
{
	/**
	 * 64 KiB, used by each connection for its input, its staged output and each of its write
	 * slots.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	private AsynchronousChannelGroup asyncChannelGroup;

	private AsynchronousServerSocketChannel server;

	private int bufferSize = BUFFER_SIZE;// default buffersize

	private CompletionHandler<AsynchronousSocketChannel, Boolean> acceptCompletionHandler = new CompletionHandler<AsynchronousSocketChannel, Boolean>()
	{
		@Override
		public void failed(Throwable exc, Boolean incoming)
		{
			logger.error("faile to accept new connection",
					exc);
			// Only a closed server ends accepting; after any other failure the next accept is
			// issued.
			AsynchronousServerSocketChannel server = AIOConnector.this.server;
			if (!(exc instanceof ClosedChannelException) && server != null)
				server.accept(incoming, this);
		}

		@Override
		public void completed(AsynchronousSocketChannel result,
				Boolean incoming)
		{

			try
			{
				logger.debug("new connection from:"
						+ result.getRemoteAddress());
				// Every accept issued here carries true, so accepted channels become non-client
				// connections.
				AIOConnection connection = new AIOConnection(
						getLocalPeer(), !incoming.booleanValue(),
						factory, scheduler, eventFactory, result,
						bufferSize);

				onNewConnection(connection, incoming.booleanValue(),
						null);
			}
			catch (IOException e)
			{
				logger.error("failed to create AIOConnection",
						e);
				try
				{
					result.close();
				}
				catch (IOException ignored)
				{
				}
			}
			finally
			{
				// The next accept is issued whatever became of this one.
				server.accept(incoming, this);// accept the next connection
			}
		}
	};

	public AIOConnector(int port, HZHPeer peer, ICoderFactory coderFactory,
			IScheduler scheduler, IEventFactory eventFactory)
	{
		super(port, peer, coderFactory, scheduler, eventFactory);
	}

	@Override
	protected boolean doStart() throws IOException
	{
		// Returns false if already started and leaves the running server untouched.
		if (server == null)
		{
			// With asyncChannelGroup null, open uses the JVM's default channel group;
			// InetSocketAddress(port) binds the wildcard address.
			this.server = AsynchronousServerSocketChannel
					.open(asyncChannelGroup).bind(
							new InetSocketAddress(port));
			this.server.accept(true, acceptCompletionHandler);
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	protected boolean doStop() throws IOException
	{
		if (server != null)
		{
			// Closing makes the pending accept fail with AsynchronousCloseException, which is a
			// ClosedChannelException, so the accept chain ends.
			server.close();
			server = null;
			return true;
		}
		return false;
	}


	ExecutorService threadpool = Executors.newCachedThreadPool();

	@Override
	protected void initializeConnection(PeerConnection connection)
	{
		// Every connection shares this pool, which runs both its run method and its writing tasks.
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
		AsynchronousSocketChannel channel = AsynchronousSocketChannel
				.open(asyncChannelGroup);
		// The options are set before connect; the result arrives at ConnectCompletionHandler with
		// the channel as attachment.
		channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
		channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
		channel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
		channel.connect(new InetSocketAddress(address, port),
				channel, new ConnectCompletionHandler(this, token,
						address + ":" + port));
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	/**
	 * Applies only to connections created after the call.
	 */
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	private static class ConnectCompletionHandler
			implements CompletionHandler<Void, AsynchronousSocketChannel>
	{
		private AIOConnector connector;

		private String token;

		private String host;

		public ConnectCompletionHandler(AIOConnector connector,
				String token, String host)
		{
			this.connector = connector;
			this.token = token;
			this.host = host;
		}

		@Override
		public void failed(Throwable exc, AsynchronousSocketChannel attachment)
		{
			// Only logged; no connection is reported to the connector.
			logger.error("failed to connect to " + host, exc);
		}

		@Override
		public void completed(Void result, AsynchronousSocketChannel attachment)
		{
			try
			{
				// Dialed channels are client connections, so their run sends the open request.
				AIOConnection connection = new AIOConnection(
						connector.getLocalPeer(), true,
						connector.factory, connector.scheduler,
						connector.eventFactory, attachment,
						connector.bufferSize);
				connector.onNewConnection(connection, false, token);
			}
			catch (IOException e)
			{
				logger.error("failed to create AIOConnection",
						e);
				try
				{
					attachment.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}


}
