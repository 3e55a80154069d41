/*
 * Callbacks for a peer connection's life: it connects, then carries HZHEvents, then disconnects
 * with an HZHError.
 */
package com.telnevan;

import com.telnevan.model.HZHError;
import com.telnevan.model.HZHEvent;
import com.telnevan.network.PeerConnection;

public interface IConnectionListener {
	void onConnected(PeerConnection connection);
	
	void onEvent(HZHEvent event, PeerConnection connection);
	
	void onDisconnected(PeerConnection connection, HZHError error);
}
