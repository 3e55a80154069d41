/*
 * Contract for a peer connector. It starts and stops listening on a local port and connects to
 * peers by host and port, with or without a string id. It then looks up peers and their
 * PeerConnection by id and writes HZHEvents to a chosen peer.
 */
package com.telnevan;

import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHPeer;
import com.telnevan.network.PeerConnection;

import java.io.IOException;

public interface IConnector extends IDisposable {
	void connect(String host, int port, String id) throws IOException;

	HZHPeer getLocalPeer();

	IChain<String> getPeers();

	int getLocalPort();

	boolean hasPeer(String id);

	void connect(String host, int port) throws IOException;

	void setLocalPeer(HZHPeer localPeer);

	void start(int port) throws IOException;

	void stop() throws IOException;

	void setListener(IListener listener);

	PeerConnection getConnection(String peerId);

	void writeEvent(String id, HZHEvent event) throws IOException;

	/**
	 * Adds start and stop notifications for the connector itself to the per-connection callbacks.
	 */
	public interface IListener extends IConnectionListener {

		void onStart(IConnector connector);

		void onStop(IConnector connector);
	}

}
