/*
 * Keeps a registry of live peer connections for one local peer and passes connection lifecycle and
 * event callbacks on to one optional listener. Subclasses supply the transport through doStart,
 * doStop, doConnect and initializeConnection. The final start and stop methods call onStart or
 * onStop only when the matching hook returns true. onNewConnection makes this connector each
 * connection's listener, so onConnected, onDisconnected and onEvent update the connections map and
 * the peerIds chain before the outer listener sees them. writeEvent sends to a connection looked
 * up by remote peer id.
 */
package com.telnevan.network;

import com.telnevan.Chain;
import com.telnevan.IAuthorizer;
import com.telnevan.IChain;
import com.telnevan.ICoderFactory;
import com.telnevan.IConnectionListener;
import com.telnevan.IConnector;
import com.telnevan.IScheduler;
import com.telnevan.event.IEventFactory;
import com.telnevan.model.HZHError;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHPeer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConnectorBase implements IConnector, IConnectionListener {

	protected static Logger logger = LoggerFactory.getLogger(ConnectorBase.class);
	protected int port;
	protected boolean started;
	/**
	 * Copied into each NetworkConnectionBase by setUpProtocol, so a change affects only
	 * connections set up afterwards.
	 */
	private boolean useProtocolV11 = true;
	protected HZHPeer peer;
	protected IListener listener;
	protected IAuthorizer authorizer;
	protected ICoderFactory factory;
    protected IScheduler scheduler;
    protected IEventFactory eventFactory;
	/**
	 * Keyed by remote peer id, holding at most one connection per id; as a ConcurrentHashMap,
	 * single reads and writes from different threads need no outer lock.
	 */
	protected Map<String, PeerConnection> connections;
	/**
	 * Ids are added in onConnected and removed in onDisconnected; dispose sets this to null, which
	 * is why the disconnect path checks it.
	 */
	protected IChain<String> peerIds;

	public ConnectorBase(int port, HZHPeer peer,
			ICoderFactory factory,IScheduler scheduler,IEventFactory eventFactory) {
		super();
		this.peer = peer;
		this.factory = factory;
		this.scheduler=scheduler;
		this.eventFactory=eventFactory;
		// A port of 0 or less here means start must be given a positive port or it does nothing.
		setPort(port);
		this.connections = new ConcurrentHashMap<String, PeerConnection>();
		peerIds = new Chain<String>();
	}

	@Override
	public final void start(int port) throws IOException {
		// A positive argument overrides the stored port. For example, start(0) with a stored 8080
		// uses 8080, while start(0) with a stored 0 logs a warning and returns without calling
		// doStart.
		if (port > 0)
			this.port = port;
		if (this.port <= 0) {
			logger.warn("no specified port was given,the start operation will be ignored");
			return;
		}
		if (doStart()) {
			onStart();
		}
	}

	/**
	 * 
	 * @return 是否可以启动
	 * @throws IOException
	 */
	protected abstract boolean doStart() throws IOException;

	@Override
	public void onConnected(PeerConnection connection) {
		logger.debug("new connection," + connection);
		String id = connection.getRemotePeer().getId();
		PeerConnection oldConnection = connections.get(id);
		// A second connection for an id already in use replaces the first. The old one's remote
		// peer is cleared before closing, so its later onDisconnected returns early and leaves the
		// new entry in the map and chain.
		if (oldConnection != null && oldConnection != connection) {
			logger.error("the peer id exists,try closing the previous one:"
					+ oldConnection);
			oldConnection.setRemotePeer(null);
			oldConnection.close();
		}
		connections.put(id, connection);
		peerIds.add(id);
		if (listener != null) {
			listener.onConnected(connection);
		}
	}

	@Override
	public void onDisconnected(PeerConnection connection, HZHError error) {
		// Dispose runs on every disconnect, including connections that never identified their
		// peer.
		connection.dispose();
		// The remote peer is null when the peer never identified itself or when onConnected
		// replaced this connection, so nothing is removed or reported.
		if (connection.getRemotePeer() == null)
			return;
		logger.debug("connection closed,peer:"
				+ connection.getRemotePeer() + ",reason:"
				+ error.getCode() + ",connection:" + connection);
		if (connections!=null){
			connections.remove(connection.getRemotePeer().getId());
		}
		String id = connection.getRemotePeer().getId();
		if (peerIds!=null){
			peerIds.remove(id);
		}
		if (listener != null) {
			listener.onDisconnected(connection, error);
		}
	}

	@Override
	public void onEvent(HZHEvent event, PeerConnection connection) {
		// A true result from handleEvent consumes the event and the listener never sees it.
		if (handleEvent(event, connection))
			return;
		if (listener != null) {
			listener.onEvent(event, connection);
		}
	}

	/**
	 * Subclass hook: the default consumes nothing.
	 */
	protected boolean handleEvent(HZHEvent event, PeerConnection connection) {
		return false;
	}

	@Override
	public void connect(String host, int port) throws IOException {
		connect(host, port, null);
	}

	@Override
	public void setListener(IListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns false both for an unknown id and for a failed push; on failure the connection is
	 * also closed.
	 */
	protected boolean doWriteEvent(String peerId, HZHEvent event) {
		if (connections.containsKey(peerId)) {
			try {
				connections.get(peerId).pushEvent(event);
				return true;
			} catch (IOException e) {
				logger.error("writing event failed", e);
				connections.get(peerId).close();
				return false;
			}
		}
		return false;
	}

	@Override
	public void writeEvent(String peerId, HZHEvent event) throws IOException {
		// Turns the false result into an IOException naming the peer id.
		if (!doWriteEvent(peerId, event)) {
			throw new IOException(
					"writing event failed,peer not connected or the connection is interrupted,peer name: "
							+ peerId);
		}
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public final void stop() throws IOException {
		// onStop, which clears started and notifies the listener, runs only when doStop reports
		// success.
		if (doStop()) {
			onStop();
		}
	}

	/**
	 * 
	 * @return 是否关闭成功，只有返回true，才能调用onStop()
	 * @throws IOException
	 */
	protected abstract boolean doStop() throws IOException;

	/**
	 * 初始化
	 * 
	 * @param connection
	 */
	protected void onNewConnection(PeerConnection connection,
			boolean incoming, String token) {
		// Incoming connections get the authorizer that checks the token in the peer's open
		// request; outgoing ones get the token to send in their own open request.
		connection.setListener(this);
		if (incoming) {
			connection.setAuthorizer(authorizer);
		} else {
			connection.setToken(token);
		}
		if (connection instanceof NetworkConnectionBase) {
			setUpProtocol((NetworkConnectionBase) connection);
		}
		// Runs last, after the listener, authorization data and protocol flag are in place.
		initializeConnection(connection);
	}

	protected void setUpProtocol(NetworkConnectionBase connection) {
		connection.setTryProtocolV11(useProtocolV11);
	}

	/**
	 * 初始化connection
	 * 
	 * @param connection
	 */
	protected abstract void initializeConnection(PeerConnection connection);

	protected void onStart() {
		started = true;
		if (listener != null) {
			listener.onStart(this);
		}
	}

	protected void onStop() {
		started = false;
		if (listener != null) {
			listener.onStop(this);
		}
	}

	@Override
	public HZHPeer getLocalPeer() {
		return peer;
	}

	@Override
	public int getLocalPort() {
		return port;
	}

	/**
	 * 当前连接器是否已经获得了一个连接
	 * @param id 要连接的id
	 * 
	 * @return 如果已经连接则返回true
	 */
	public boolean hasPeer(String id) {
		// True from onConnected until onDisconnected removes the id.
		return connections.containsKey(id);
	}

	@Override
	public void setLocalPeer(HZHPeer peer) {
		this.peer = peer;
	}

	@Override
	public void connect(String host, int port, String token)
			throws IOException {
		doConnect(host, port, token);
	}

	/**
	 * 执行连接
	 * 
	 * @param host
	 * @param port
	 * @param token
	 * @throws IOException
	 */
	protected abstract void doConnect(String host, int port, String token)
			throws IOException;

	public IAuthorizer getAuthorizer() {
		return authorizer;
	}

	public void setAuthorizer(IAuthorizer authorizer) {
		this.authorizer = authorizer;
	}

	/**
	 * @return the peerIds
	 */
	public IChain<String> getPeers() {
		return peerIds;
	}

	/**
	 * @return the connection of the given peer id
	 */
	public PeerConnection getConnection(String peerId) {
		return connections.get(peerId);
	}

	@Override
	public void dispose() {
		// The listener is cleared first, so closing the connections below reports nothing outward.
		this.listener = null;
		peerIds.clear();
		peerIds = null;
		if (connections.isEmpty())
			return;
		// Each connection is closed and then disposed; the map itself stays usable and is emptied
		// afterwards.
		for (PeerConnection p : connections.values()) {
			p.close();
			p.dispose();
		}
		connections.clear();
	}

	/**
	 * @return the useProtocolV11
	 */
	public boolean isUseProtocolV11() {
		return useProtocolV11;
	}

	/**
	 * @param useProtocolV11 the useProtocolV11 to set
	 */
	public void setUseProtocolV11(boolean useProtocolV11) {
		this.useProtocolV11 = useProtocolV11;
	}

}
