/*
 * Accepts and dials TCP connections built on SocketChannel and wires each into the event system.
 * doStart binds a blocking ServerSocketChannel, and onStart submits a ListenerThread that accepts
 * in a loop; outgoing connects go through doConnect. Both paths meet in onConnect, which wraps the
 * channel in a SocketChannelConnection and hands it to onNewConnection. initializeConnection gives
 * a connection the shared thread pool, runs it, and registers its channel for OP_READ with the
 * selector policy. onDisconnected removes that registration before the base class handles the
 * rest.
 */
package com.telnevan.network;

import com.telnevan.ICoderFactory;
import com.telnevan.IScheduler;
import com.telnevan.event.IEventFactory;
import com.telnevan.model.HZHError;
import com.telnevan.model.HZHPeer;
import com.telnevan.network.nio.FixedSelectorPolicyPool;
import com.telnevan.network.nio.ISelectorPolicy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketChannelConnector extends ConnectorBase implements ISelectorPolicy.IListener {
    protected static Logger logger = LoggerFactory.getLogger(SocketChannelConnector.class);
    /**
     * Default of 1024 * 1024 = 1,048,576 bytes, used for each connection's input and output
     * buffers.
     */
    protected static final int BUFFER_SIZE = 1024 * 1024;
    protected int bufferSize = BUFFER_SIZE;

    /**
     * One cached pool runs the listener and each connection's run. It is also handed to
     * connections through setExecutor and to the default selector policy.
     */
    ExecutorService threadpool = Executors.newCachedThreadPool();
    private ISelectorPolicy selectorPolicy;
    protected ServerSocketChannel server;

    public SocketChannelConnector(int port, HZHPeer local, ICoderFactory factory, IScheduler scheduler, IEventFactory eventFactory, int bufferSize) {
        super(port, local, factory, scheduler, eventFactory);
        this.bufferSize = bufferSize;
    }

    public SocketChannelConnector(int port, HZHPeer local, ICoderFactory factory, IScheduler scheduler, IEventFactory eventFactory) {
        this(port, local, factory, scheduler, eventFactory, BUFFER_SIZE);
    }

    @Override
    protected boolean doStart() throws IOException {
        // Only the first call opens and binds; a later call finds server set and returns false.
        // Blocking mode lets ListenerThread wait inside accept.
        if (server == null) {
            server = ServerSocketChannel.open();
            server.configureBlocking(true);
            server.bind(new InetSocketAddress(port));
            return true;
        } else
            return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The accept loop runs on the pool, so onStart returns without waiting for clients.
        threadpool.submit(new ListenerThread());
    }

    @Override
    protected boolean doStop() throws IOException {
        // Closing the server makes a pending accept in ListenerThread fail. The pool is then
        // awaited for at most 100 ms, and true is returned whether the wait finishes, times out or
        // is interrupted.
        server.close();
        try {
            threadpool.awaitTermination(100, TimeUnit.MILLISECONDS);
            return true;
        } catch (InterruptedException e) {
            logger.error("error on stopping the connector", e);
        }
        return true;
    }

    // ========================
    @Override
    protected void initializeConnection(PeerConnection conn) {
        // The executor is set before the connection is submitted, so the writing task started by a
        // pushEvent during run has an executor. Registration for reads comes last.
        if(conn instanceof NetworkConnectionBase)
            ((NetworkConnectionBase)conn).setExecutor(threadpool);
        if (conn instanceof Runnable)
            threadpool.submit((Runnable) conn);
        if (conn instanceof SocketChannelConnection)
            registerConnection((SocketChannelConnection) conn);
    }

    @Override
    protected void doConnect(String host, int port, String token) throws IOException {
        // connect on a channel that is still blocking waits until the TCP connection is made. On
        // any failure the channel is closed and the same exception rethrown, so the channel is not
        // left open.
        SocketChannel channel = SocketChannel.open();
        try {
            channel.connect(new InetSocketAddress(host, port));
        } catch (Exception e) {
            channel.close();
            throw e;
        }
        // false marks an outgoing connection, so onConnect builds the SocketChannelConnection with
        // isClient true.
        this.onConnect(channel, false, token);
    }

    /**
     * A registration failure is only logged; the connection then receives no read callbacks.
     */
    protected void registerConnection(SocketChannelConnection conn) {
        try {
            getSelectorPolicy().register(conn.getChannel(), conn, SelectionKey.OP_READ);
        } catch (IOException e) {
            logger.error("failed to register socketchannel", e);
        }
    }

    protected void unregisterConnection(SocketChannelConnection conn) {
        logger.debug("unregistering channel:" + conn);
        getSelectorPolicy().unregister(conn.getChannel());
    }

    protected void onConnect(SocketChannel channel, boolean accepted, String token) {
        SocketChannelConnection conn;
        try {
            // !accepted becomes isClient: accepted channels are the server side and dialed ones
            // the client side, and only the client side sends the open request in run.
            conn = new SocketChannelConnection(peer, channel, !accepted, factory, scheduler, eventFactory, bufferSize);
            this.onNewConnection(conn, accepted, token);
        } catch (IOException e) {
            logger.error("creating ChannelSocketConnection failed", e);
            // If the constructor throws, for example while setting non-blocking mode, no
            // connection owns the channel, so it is closed here.
            try {
                channel.close();
            } catch (IOException closing) {
                logger.warn("closing channel failed", closing);
            }
        }
    }

    // ========================

    protected class ListenerThread implements Runnable {

        @Override
        public void run() {
            // Each IOException from accept is logged and the loop continues for as long as started
            // holds.
            while (started) {
                try {
                    SocketChannel channel = server.accept();
                    onConnect(channel, true, null);
                } catch (IOException e) {
                    logger.warn("accepting new connection failed", e);
                }
            }
        }
    }

    @Override
    public void onDisconnected(PeerConnection conn, HZHError e) {
        // The channel leaves the selector before the base class runs its disconnect handling.
        if(conn instanceof SocketChannelConnection)
            unregisterConnection((SocketChannelConnection) conn);
        super.onDisconnected(conn, e);
    }

    @Override
    public void connect(String host, int port, String token) throws IOException {
        // Delegates straight to doConnect, so the call blocks until the TCP connect finishes or
        // fails.
        doConnect(host, port, token);
    }

    // ========================
    public ISelectorPolicy getSelectorPolicy() {
        // Created lazily on first use, a FixedSelectorPolicyPool built with 10 and the shared
        // pool. A policy passed to setSelectorPolicy before the first call replaces this default.
        if (selectorPolicy == null)
            selectorPolicy = new FixedSelectorPolicyPool(10, threadpool);
        return selectorPolicy;
    }

    public void setSelectorPolicy(ISelectorPolicy selectorPolicy) {
        this.selectorPolicy = selectorPolicy;
    }

    /**
     * Handles a key for the server channel: it accepts in a loop until accept returns null, which
     * in non-blocking mode means no connection is pending. Each accepted channel goes through
     * onConnect as a server-side connection.
     */
    @Override
    public void onReady(ISelectorPolicy.IListener originator, SelectionKey key) {
        if (!key.isValid())
            return;

        if (key.isAcceptable()){
            try {
                while(true){
                    SocketChannel channel = server.accept();
                    if(channel == null){
                        break;
                    }
                    logger.info("new channel accepted,"+channel);
                    onConnect(channel, true, null);
                }
            } catch (IOException e) {
                logger.error("failed to accept ", e);
            }
        }
    }
}
