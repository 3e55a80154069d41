/*
 * Provides the sending side shared by socket-based connections. pushEvent queues an event and
 * starts writtingTask on the executor unless a task is already running. The task claims the run
 * flag under writeLock, then drains the queue into output, flushing every 100 events and once at
 * the end. Finally it clears the flag and resubmits itself if events arrived meanwhile. Subclasses
 * supply input, output and closeSocket; handleAllQueuedEvent reports unsent events as failed, and
 * dispose releases input and output.
 */
package com.telnevan.network;

import com.telnevan.ICoderFactory;
import com.telnevan.IScheduler;
import com.telnevan.event.IEventFactory;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHPeer;
import com.telnevan.util.StringUtils;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SocketConnection extends NetworkConnectionBase implements Runnable {

    /**
     * Keeps at most one writer on the output at a time. It is set under writeLock and read without
     * the lock as a quick check.
     */
    protected boolean writtingTaskRunning = false;

    protected Runnable writtingTask = new Runnable() {
        private Object lock = new Object();

        @Override
        public void run() {
            // The unlocked check skips the lock when a writer is already active. The second check
            // inside the lock settles the race between two tasks submitted at once.
            if (writtingTaskRunning)
                return;

            synchronized (writeLock) {
                if (writtingTaskRunning)
                    return;

                // A false preWritingCheck leaves the events queued for a later task.
                if (!preWritingCheck())
                    return;

                writtingTaskRunning = true;
            }

            int eventSentCounter = 0;

            HZHEvent evt;
            while ((evt = writeQueue.poll()) != null) {
                try {
                    superPushEvent(evt);
                    //after every 100 events have been sent,flush the output
                    if (++eventSentCounter % 100 != 0)
                        continue;
                    if (!flushOutput())
                        break;
                } catch (IOException e) {
                    // In SocketChannelConnection and SocketStreamConnection, closeSocket empties
                    // the queue through handleAllQueuedEvent, so the loop finds nothing more to
                    // poll.
                    onWriteEventFailed(evt, e);
                    logger.warn("writing event failed,peer:" + getRemotePeer() + ",address:" + getRemoteAddress(), e);
                    writtingTaskRunning = false;
                    closeSocket(1);
                } catch (Exception e) {
                    onWriteEventFailed(evt, e);
                    logger.error("writting event encountered an unknown error", e);
                }
            }

            try {
                flushOutput();
            } catch (IOException e) {
                logger.warn("flushing events failed,peer:" + getRemotePeer() + ",address:" + getRemoteAddress(), e);
                closeSocket(1);
            } catch (Exception e) {
                // just ignoring
            }

            // Clearing the flag and checking the queue under the same lock covers an event that
            // pushEvent queued while the flag was still set and therefore did not submit a task
            // for.
            synchronized (writeLock) {
                writtingTaskRunning = false;
                if (!writeQueue.isEmpty())
                    executor.execute(writtingTask);
            }

        }
    };

    protected ConcurrentLinkedQueue<HZHEvent> writeQueue = new ConcurrentLinkedQueue<HZHEvent>();

    public SocketConnection(HZHPeer local, boolean isClient, ICoderFactory factory, IScheduler scheduler, IEventFactory eventFactory) throws IOException {
        super(local, isClient, factory, scheduler, eventFactory);
    }

    @Override
    public void pushEvent(HZHEvent evt) throws IOException {
        writeQueue.add(evt);
        this.commitWritingTask();
    }

    /**
     * Unlocked check. A submission that races with a finishing task is caught either by that
     * task's final queue check or by the new task's own flag checks.
     */
    protected void commitWritingTask() {
        if (!writtingTaskRunning) {
            executor.execute(writtingTask);
        }
    }

    private void superPushEvent(HZHEvent evt) throws IOException {
        // Fills in the local peer's id as source when the event has none per StringUtils.hasText.
        if(!StringUtils.hasText(evt.getSource()))
            evt.setSource(getLocalPeer().getId());
        output.writeRoot(evt);
        onEventSent(evt);
    }

    /**
     * Always returns true here; an override may return false to end a drain early.
     */
    protected boolean flushOutput() throws IOException {
        output.flush();
        return true;
    }

    /**
     * onWriteEventFailed gets null as the cause, since these events were never written.
     */
    protected void handleAllQueuedEvent() {
        HZHEvent evt;
        while ((evt = writeQueue.poll()) != null) {
            onWriteEventFailed(evt, null);
        }
    }

    // ConnectorBase.dispose and the reader's close (through onDisconnected) may both get here
    @Override
    public synchronized void dispose() {
        // Because the method is synchronized and each field is nulled after disposal, a second
        // caller finds both null and does nothing.
        if (input != null) {
            input.dispose();
            input = null;
        }

        if (output != null) {
            output.dispose();
            output = null;
        }
    }

    /**
     * subclasses can override this method to add some custom checking
     * @return defined whether the writting task can proceed normally
     */
    protected boolean preWritingCheck() {
        return true;
    }

}
