/*
 * Carries events over a non-blocking SocketChannel. When the channel is readable, the selector
 * calls onReady. bufferWriter then drains the channel into the appendable input, and each decoded
 * HZHEvent is passed to onNewEvent. Sending goes through the inherited write queue and a
 * SocketChannelBufferOutput on the same channel. run starts the open-timeout check and, on the
 * client side, sends the open request. closeSocket closes the channel, fails queued events,
 * cancels the scheduled ticket and reports the close only if the connection had been opened.
 */
package com.telnevan.network;

import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;
import com.telnevan.IScheduler;
import com.telnevan.event.IEventFactory;
import com.telnevan.io.IAppendableInput;
import com.telnevan.io.NonblockingAppendableInput;
import com.telnevan.io.SocketChannelBufferOutput;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHPeer;
import com.telnevan.network.nio.ISelectorPolicy;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SocketChannelConnection extends SocketConnection implements ISelectorPolicy.IListener, Runnable {

    private SocketChannel channel;
    /**
     * Reads from the channel into the buffer the input supplies until a read returns 0 (nothing
     * available or no room left) or -1. For example, reads of 512 and 128 bytes followed by 0
     * return 640. A -1 means the peer closed its end; it becomes an EOFException, which makes
     * onReady close the socket.
     */
    private IAppendableInput.IWriter bufferWriter = new IAppendableInput.IWriter() {

        @Override
        public int write(ByteBuffer buffer) throws IOException {
            int totalReaded = 0, readed = -1;

            while ((readed = channel.read(buffer)) > 0)
                totalReaded += readed;
                
            //unexpected channel closing on the other side
            if(readed < 0)
                throw new EOFException("the channel was closed");

            return totalReaded;
        }
    };
    
    /**
     * Marks whether the connection is taking input: set by run, cleared by closeSocket and on a
     * read failure.
     */
    protected boolean receiving;
    /**
     * Captured as strings in the constructor, so the getters and log lines never query the socket
     * later.
     */
    protected String remoteAddress, localAddress;

    public SocketChannelConnection(HZHPeer local, SocketChannel channel, boolean isClient, ICoderFactory factory, IScheduler scheduler, IEventFactory eventFactory,
            int bufferSize) throws IOException {
        super(local, isClient, factory, scheduler, eventFactory);

        this.setChannel(channel);
        // Non-blocking mode is required before the connector registers the channel with a
        // selector, and it lets bufferWriter stop when a read returns 0 instead of waiting.
        channel.configureBlocking(false);
        channel.socket().setTcpNoDelay(true);

        // Input and output each get a buffer of bufferSize bytes.
        input = new NonblockingAppendableInput(factory, bufferSize);
        output = new SocketChannelBufferOutput(factory, channel, bufferSize);

        // Replaces the queue created by SocketConnection's field initializer with a new empty one.
        writeQueue = new ConcurrentLinkedQueue<HZHEvent>();
        remoteAddress = channel.socket().getRemoteSocketAddress().toString();
        localAddress = channel.socket().getLocalSocketAddress().toString();
    }

    @Override
    protected void closeSocket(int reason) {
        try {
            // The channel is closed before queued events are failed, so nothing can be written
            // after they are reported. If close throws, the exception is only logged.
            if (getChannel().isOpen())
                getChannel().close();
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
        // Runs once on the connector's pool. Reading is not done here but in onReady, driven by
        // the selector.
        scheduleOpenTimeoutChecker();
        receiving = true;

        // open connection
        if (isClient)
            sendOpenRequest();

    }

    /**
     * Synchronized so two selector callbacks cannot append to and decode from the same input at
     * the same time. The early return ignores keys that are not readable or are no longer valid.
     */
    @Override
    public synchronized void onReady(ISelectorPolicy.IListener originator, SelectionKey key) {
        //handles reading
        if (!key.isReadable() || !key.isValid())
            return;

        try {
            // A result of 0 means nothing new arrived, so decoding is skipped. A closed peer shows
            // up as an EOFException instead.
            int readed = ((NonblockingAppendableInput) input).append(bufferWriter);
            if (readed <= 0)
                return;

            ICoder coder = null;
            // Loops until readFromInput returns null, so one read that carried several events
            // dispatches all of them.
            while ((coder = readFromInput()) != null){
                if (coder instanceof HZHEvent) {
                    onNewEvent((HZHEvent) coder);
                    continue;
                }
                logger.info("receiving an unsupported object," + coder);
            }
        } catch (IOException e) {
            // Any IOException, including the EOFException from bufferWriter, stops receiving and
            // closes the socket with reason 1.
            logger.warn("receiving event failed,peer:" + this.getRemotePeer() + ",address:" + this.remoteAddress, e);
            receiving = false;
            closeSocket(1);
        }
    }

    public SocketChannel getChannel() {
        return channel;
    }

    protected void setChannel(SocketChannel channel) {
        this.channel = channel;
    }

}
