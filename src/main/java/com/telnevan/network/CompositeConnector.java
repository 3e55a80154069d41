/*
 * Fronts a map of connectors keyed by host pattern. connect hands each dial to the first connector
 * whose pattern matches the host. setListener registers this object as every underlying
 * connector's listener, so their connect, disconnect, event, start and stop callbacks pass through
 * here before reaching the outer listener. Along the way it keeps connections by remote peer id,
 * which hasPeer, getConnection and writeEvent look up.
 */
package com.telnevan.network;

import com.telnevan.Assert;
import com.telnevan.Chain;
import com.telnevan.IChain;
import com.telnevan.IConnector;
import com.telnevan.model.HZHError;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHPeer;
import com.telnevan.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegates connecting to underlying connectors chosen by host pattern.
 */
public class CompositeConnector implements IConnector, IConnector.IListener
{
	protected static Logger logger = LoggerFactory
			.getLogger(CompositeConnector.class);

	protected IListener listener;

	/**
	 * Keyed by remote peer id; a later connection for the same id replaces the earlier one.
	 */
	protected Map<String, PeerConnection> connections = new HashMap<String, PeerConnection>();

	protected IChain<String> peerIds = new Chain<String>();

	protected Map<String, IConnector> underlyingConnectors;

	private HZHPeer peer;

	public CompositeConnector(Map<String, IConnector> underlyingConnectors, HZHPeer localPeer)
	{

		this.underlyingConnectors = underlyingConnectors;
		this.peer = localPeer;
		Assert.notNull(underlyingConnectors,"underlying connectors can not be null");
	}

	@Override
	public void start(int port) throws IOException
	{
		// Only a negative port is accepted, and that value is passed unchanged to every underlying
		// connector.
		if (port >= 0)
			throw new IOException(
					"CompositeConnector doesn't support passing a specified port in start method");
		for (IConnector connector : underlyingConnectors.values())
			connector.start(port);
	}

	@Override
	public void stop() throws IOException
	{
		for (IConnector connector : underlyingConnectors.values())
			connector.stop();
	}

	@Override
	public void connect(String host, int port) throws IOException
	{
		connect(host, port, null);
	}

	@Override
	public void connect(String host, int port, String token)
			throws IOException
	{
		// Patterns are tried in the map's iteration order and the first match wins, so with
		// overlapping patterns the result depends on that order.
		for (String pattern : underlyingConnectors.keySet())
		{
			if (isSupport(pattern, host))
			{
				underlyingConnectors.get(pattern).connect(host, port,
						token);
				return;
			}
		}
		throw new IOException("no connector supports the  host ");
	}

	protected boolean isSupport(String pattern, String address)
	{
		if (StringUtils.isEmpty(pattern)) return false;
		if ("*".equals(pattern)) return true;
		return Pattern.matches(pattern, address);
	}

	@Override
	public int getLocalPort()
	{
		logger.warn("trying to get local listening port from CompositeConnector,which is extremely dangerous,it always return -1,which means nothing");
		// No single listening port exists across the underlying connectors.
		return -1;
	}

	@Override
	public void setListener(IListener listener)
	{
		this.listener = listener;
		// Registers this object rather than the given listener, so the connections map is updated
		// before events are forwarded.
		for (IConnector connector : underlyingConnectors.values())
			connector.setListener(this);
	}

	@Override
	public void setLocalPeer(HZHPeer peer)
	{
		this.peer = peer;
		for (IConnector connector : underlyingConnectors.values())
			connector.setLocalPeer(peer);
	}

	@Override
	public boolean hasPeer(String userName)
	{
		return connections.containsKey(userName);
	}

	protected boolean doWriteEvent(String userName, HZHEvent event)
	{
		// Returns false both for an unknown peer and for a failed push; on a failed push the
		// connection is also closed.
		if (connections.containsKey(userName))
		{
			try
			{
				connections.get(userName).pushEvent(event);
				return true;
			}
			catch (IOException e)
			{
				logger.error("writing event failed", e);
				connections.get(userName).close();
				return false;
			}
		}
		return false;
	}

	@Override
	public void writeEvent(String userName, HZHEvent event)
			throws IOException
	{
		// Turns either false case into an IOException naming the peer.
		if (!doWriteEvent(userName, event))
			throw new IOException(
					"writing event failed,peer not connected or the connection is interrupted,peer name: "
							+ userName);
	}

	@Override
	public IChain<String> getPeers()
	{
		return peerIds;
	}

	@Override
	public PeerConnection getConnection(String userName)
	{
		return connections.get(userName);
	}

	@Override
	public HZHPeer getLocalPeer()
	{
		return peer;
	}

	@Override
	public void onConnected(PeerConnection connection)
	{
		String userName = connection.getRemotePeer().getId();
		// put replaces an earlier connection with the same id, while peerIds gets the id added
		// again.
		connections.put(userName, connection);
		peerIds.add(userName);

		IConnector.IListener listener = this.listener;
		if (listener != null) listener.onConnected(connection);
	}

	@Override
	public void onDisconnected(PeerConnection connection, HZHError e)
	{// the map entry goes only while it holds this connection, not a later one of the same peer;
		// each connection added the id to peerIds once, so one is removed
		String userName = connection.getRemotePeer().getId();
		connections.remove(userName, connection);
		peerIds.remove(userName);

		IConnector.IListener listener = this.listener;
		if (listener != null) listener.onDisconnected(connection, e);
	}

	@Override
	public void onEvent(HZHEvent event, PeerConnection from)
	{
		IConnector.IListener listener = this.listener;
		if (listener != null) listener.onEvent(event, from);
	}

	@Override
	public void onStart(IConnector connector)
	{
		IConnector.IListener listener = this.listener;
		if (listener != null) listener.onStart(connector);
	}

	@Override
	public void onStop(IConnector connector)
	{
		IListener listener = this.listener;
		if (listener != null) listener.onStop(connector);
	}

	/**
	 * Clears the listener and peer ids first, then disposes each underlying connector, then closes
	 * and disposes every tracked connection; after this call getPeers returns null.
	 */
	@Override
	public void dispose()
	{
		listener = null;
		peerIds.clear();
		peerIds = null;
		if (underlyingConnectors != null)
		{
			for (IConnector connector : underlyingConnectors.values())
			{
				connector.dispose();
			}
			// The map cleared here is the one passed to the constructor.
			underlyingConnectors.clear();
			underlyingConnectors = null;
		}
		if (!connections.isEmpty())
		{
			for (PeerConnection connection : connections.values())
			{
				connection.close();
				connection.dispose();
			}
			connections.clear();
		}
	}

}
