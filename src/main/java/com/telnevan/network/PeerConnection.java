/*
 * Holds the state shared by peer connections: local and remote peer, listener, authorizer, token,
 * the opened flag and event counters. Transport, writing, closing and disposal are left to
 * subclasses.
 */
package com.telnevan.network;

import com.telnevan.IAuthorizer;
import com.telnevan.IConnectionListener;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHPeer;

import java.io.IOException;

public abstract class PeerConnection {
    /**
     * remotePeer stays null until the handshake sets it, and ConnectorBase clears it again on a
     * connection it replaces.
     */
    protected HZHPeer peer,remotePeer;
	protected IConnectionListener listener;
	protected IAuthorizer authorizer;
	protected String token;
	protected boolean opened;
	/**
	 * Counted only through onEventSent and onEventReceived, so an override of either must call
	 * super to keep the count.
	 */
	protected long receivedEventCount;
	protected long sentEventCount;
	public PeerConnection(HZHPeer peer) {
		super();
		this.peer = peer;
	}
	public boolean isOpened() {
		return opened;
	}
	protected void setOpened(boolean opened) {
		this.opened = opened;
	}
		
	public HZHPeer getLocalPeer() {
		return peer;
	}
	public HZHPeer getRemotePeer() {
		return remotePeer;
	}
	protected void setRemotePeer(HZHPeer peer) {
		this.remotePeer = peer;
	}
	
	public abstract String getLocalAddress();
    public abstract String getRemoteAddress();
    
    
	public abstract void close();
	
	public IConnectionListener getListener() {
		return listener;
	}
	protected boolean authorize(String token,HZHPeer local){
		// Without an authorizer every token is accepted; ConnectorBase sets one only on incoming
		// connections.
		if (authorizer==null)
			return true;
		return authorizer.authorize(token, local);
	}
	public void setListener(IConnectionListener listener) {
		this.listener = listener;
	}
	public IAuthorizer getAuthorizer() {
		return authorizer;
	}
	public void setAuthorizer(IAuthorizer authorizer) {
		this.authorizer = authorizer;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public long getReceivedEventCount() {
		return receivedEventCount;
	}
	public long getSentEventCount() {
		return sentEventCount;
	}
	
	protected void onEventSent(HZHEvent ev){
		sentEventCount++;
	}
	protected void onEventReceived(HZHEvent ev){
		receivedEventCount++;
	}
	public abstract void pushEvent(HZHEvent ev) throws IOException;
	public abstract void dispose();
}
