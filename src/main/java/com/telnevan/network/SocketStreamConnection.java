/*
 * Carries events over a blocking java.net.Socket. run is a read loop on a pool thread: it decodes
 * objects from the socket's input stream and passes each HZHEvent to onNewEvent until receiving is
 * cleared or an IOException closes the socket. Writing uses the inherited queue and writing task
 * over a stream output. closeSocket closes the socket, fails queued events, cancels the scheduled
 * ticket and calls onClose only if the connection had been opened.
 */
package com.telnevan.network;

import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;
import com.telnevan.IScheduler;
import com.telnevan.event.IEventFactory;
import com.telnevan.io.BufferBasedStreamInput;
import com.telnevan.io.BufferBasedStreamOutput;
import com.telnevan.io.BufferExceedLimitException;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHPeer;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SocketStreamConnection extends SocketConnection implements Runnable {

    private Socket channel;

    protected boolean receiving;
    protected String remoteAddress, localAddress;

    public SocketStreamConnection(HZHPeer local, Socket channel, boolean isClient, ICoderFactory factory, IScheduler scheduler, IEventFactory eventFactory,
            int bufferSize) throws IOException {
        super(local, isClient, factory, scheduler, eventFactory);

        this.channel = channel;
        // Disables Nagle's algorithm so small events are sent without waiting to be batched.
        channel.setTcpNoDelay(true);

        input = new BufferBasedStreamInput(factory, channel.getInputStream());
        output = new BufferBasedStreamOutput(factory, channel.getOutputStream());

        // Replaces the queue from SocketConnection's field initializer with a new empty one.
        writeQueue = new ConcurrentLinkedQueue<HZHEvent>();
        // Captured as strings once, so the getters and log lines never query the socket again.
        remoteAddress = channel.getRemoteSocketAddress().toString();
        localAddress = channel.getLocalSocketAddress().toString();
    }

    @Override
    protected void closeSocket(int reason) {
        try {
            if (!channel.isClosed())
                channel.close();
            handleAllQueuedEvent();
        } catch (IOException e) {
            logger.warn(" closing channel failed", e);
        }

        scheduler.cancel(scheduleTicket);
        receiving = false;

        if (!isOpened())
            // no connection has ever been created
            return;

        onClose(reason);
    }

    @Override
    public String getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public String getLocalAddress() {
        return localAddress;
    }

    @Override
    public void run() {
        // Unlike the channel-based connection, this run keeps its pool thread for the whole life
        // of the connection, because reads block.
        scheduleOpenTimeoutChecker();
        receiving = true;

        if (isClient)
            sendOpenRequest();

        ICoder coder = null;

        try {
            while (receiving) {
                try {
                    // A read timeout or a BufferExceedLimitException only retries the read; the
                    // loop runs while receiving is true.
                    coder = readFromInput();
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (BufferExceedLimitException e) {
                    continue;
                }

                // A null coder is not an HZHEvent, so it is logged as an unsupported object.
                if (coder instanceof HZHEvent) {
                    onNewEvent((HZHEvent) coder);
                    continue;
                }
                logger.info("receiving an unsupported object," + coder);
            }
        } catch (IOException e) {
            // Any other IOException, such as one from a socket closed by the peer or by
            // closeSocket, ends the loop and closes with reason 1.
            logger.warn("receiving event failed,peer:" + this.getRemotePeer() + ",address:" + this.getRemoteAddress(), e);
            receiving = false;
            closeSocket(1);
        }
    }
}
