/*
 * Carries one peer connection over an asynchronous socket channel. The channel reads straight into
 * the decoder's buffer, and each read completion decodes the whole objects received, passes events
 * to onNewEvent and then re-arms the read, so one read is pending at a time. Outgoing bytes are
 * staged in MyOutput and copied on flush into a ring of BufferGroup slots. The write handler sends
 * those slots one at a time, frees each one, starts the next filled slot and, when none is left,
 * calls commitWritingTask to schedule more queued work. Read, decode and write failures end in
 * closeSocket(1).
 */
package com.telnevan.network;

import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;
import com.telnevan.IScheduler;
import com.telnevan.event.IEventFactory;
import com.telnevan.io.BufferBasedOutput;
import com.telnevan.io.NonblockingAppendableInput;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHPeer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Arrays;

public class AIOConnection extends SocketConnection
{
	private AsynchronousSocketChannel channel;

	protected boolean receiving = false;

	/**
	 * The decoder's buffer, shared with the channel: it stays in fill mode between reads and is
	 * flipped only while doRead decodes.
	 */
	private ByteBuffer byteBuffer;

	private BufferGroup bufferGroup;

	private String remoteAddress;

	private String localAddress;

	private MyOutput myOutput;

	private int writeBufferCount = 2;

	public AIOConnection(HZHPeer peer, boolean client,
			ICoderFactory coderFactory, IScheduler scheduler,
			IEventFactory eventFacotry, AsynchronousSocketChannel channel,
			int buffersize) throws IOException
	{
		super(peer, client, coderFactory, scheduler, eventFacotry);
		this.channel = channel;

		// The channel reads straight into the input's buffer, so doRead decodes without copying
		// bytes.
		MyInput input = new MyInput(coderFactory, buffersize);
		byteBuffer = input.getByteBuffer();
		this.input = input;
		// Both addresses are captured once here, so the getters keep answering after the channel
		// closes.
		this.remoteAddress = this.channel.getRemoteAddress().toString();
		this.localAddress = this.channel.getLocalAddress().toString();

		myOutput = new MyOutput(coderFactory, buffersize);
		this.output = myOutput;

		// writeBufferCount slots of buffersize bytes each; with the default of 2, one slot can be
		// on the channel while the next is filled.
		bufferGroup = new BufferGroup(writeBufferCount, buffersize);

	}

	@Override
	public void run()
	{
		this.scheduleOpenTimeoutChecker();
		receiving = true;
		// compact moves any unread bytes to the front and leaves the buffer in fill mode for the
		// channel.
		byteBuffer.compact();// prepare
		channel.read(byteBuffer, null, readCompletionHandler);
		// Only the dialing side sends the open request.
		if (this.isClient)
		{
			sendOpenRequest();
		}
	}

	private CompletionHandler<Integer, Object> readCompletionHandler = new CompletionHandler<Integer, Object>()
	{
		@Override
		public void failed(Throwable exc, Object attachment)
		{
			logger.warn("failed to read from channel,"
					+ channel.toString(), exc);
			receiving = false;
			closeSocket(1);
		}

		@Override
		public void completed(Integer result, Object attachment)
		{
			// A negative count is end of stream; a count of zero skips decoding but still re-arms
			// the read.
			if (result.intValue() < 0)
			{
				// END_OF_STREAM
				receiving = false;
				closeSocket(1);
			}
			else
			{
				if (result.intValue() > 0) doRead();
				// Re-armed only after doRead has compacted the buffer, since the channel allows
				// one pending read and must not fill a buffer that is being decoded.
				channel.read(byteBuffer, attachment, this);
			}
		}
	};

	private CompletionHandler<Integer, ByteBuffer> writeCompletionHandler = new CompletionHandler<Integer, ByteBuffer>()
	{
		@Override
		public void completed(Integer result, ByteBuffer attachment)
		{
			// A partial write re-issues the rest of the same slot, which keeps the bytes in order.
			if (attachment.hasRemaining())
			{
				channel.write(attachment, attachment, this);
			}
			else
			{
				// Freeing the slot wakes any producer blocked in getWriteBuffer; the next filled
				// slot is then written, or if none is found the writing task is rescheduled to
				// refill slots.
				bufferGroup.releaseRead(attachment);
				if (!newBufferAvailable())
				{
					commitWritingTask();
				}
			}
		}

		@Override
		public void failed(Throwable exc, ByteBuffer attachment)
		{
			logger.warn("failed to write to channel," + attachment,
					exc);
			// The unsent bytes are dropped and the slot freed, so a producer waiting for it wakes.
			attachment.position(attachment.limit());
			bufferGroup.releaseRead(attachment);
			// A failed write closes the connection with the same code as a failed read.
			closeSocket(1);
		}
	};

	private void doRead()
	{
		try
		{
			// Flip to decode mode; readFromInput consumes bytes from the front until it returns
			// null.
			byteBuffer.flip();
			while (true)
			{
				ICoder o = readFromInput();
				if (o == null) break;
				if (o instanceof HZHEvent)
				{
					this.onNewEvent((HZHEvent)o);
				}
				else
				{
					logger.info("receiving an unsupported object,"
							+ o);
				}
			}
			// compact keeps any trailing partial object at the front, so the next read can
			// complete it.
			byteBuffer.compact();
		}
		catch (IOException e)
		{
			logger.warn("receiving event failed,peer:"
					+ getRemotePeer() + ",address:" + remoteAddress,
					e);
			receiving = false;
			closeSocket(1);
		}
	}

	@Override
	protected void commitWritingTask()
	{
		// The checks run under writeLock, so at most one writing task is submitted: none while one
		// runs, none when writeQueue is empty, and none while the slot at currentWrite is still
		// full.
		synchronized (writeLock)
		{
			if (writtingTaskRunning) return;
			if (writeQueue.isEmpty()) return;
			if (!preWritingCheck()) return;
			executor.execute(writtingTask);
		}
	}

	@Override
	protected void closeSocket(int code)
	{
		try
		{
			// Read and write failures can both reach here, so the channel is closed only if it is
			// still open; onClose is reported only when isOpened holds.
			if (channel.isOpen()) channel.close();
			handleAllQueuedEvent();
		}
		catch (IOException e)
		{
			logger.warn(" closing channel failed", e);
		}
		scheduler.cancel(scheduleTicket);
		receiving = false;
		if (!isOpened()) return;

		this.onClose(code);
	}

	@Override
	public String getRemoteAddress()
	{
		return remoteAddress;
	}

	@Override
	public String getLocalAddress()
	{
		return localAddress;
	}

	private boolean newBufferAvailable()
	{
		// Returns true when a filled slot was found, whether it was started on the channel or,
		// being empty, handed straight back; returns false when nothing is filled or a write is
		// already running.
		ByteBuffer b = bufferGroup.getReadBuffer();
		if (b != null)
		{
			if (b.hasRemaining())
				channel.write(b, b, writeCompletionHandler);
			else
			{// empty buffer, hand it back
				bufferGroup.releaseRead(b);
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	@Override
	protected boolean flushOutput() throws IOException
	{
		// Blocks until a write slot is free.
		return myOutput.flush(true);
	}

	private static class MyInput extends NonblockingAppendableInput
	{
		public MyInput(ICoderFactory coderFactory, int buffersize)
		{
			super(coderFactory, buffersize);
		}

		/**
		 * Exposes the inherited decoder buffer so the channel can read into it.
		 */
		public ByteBuffer getByteBuffer()
		{
			return this.buffer;
		}
	}

	private class MyOutput extends BufferBasedOutput
	{
		public MyOutput(ICoderFactory coderFactory, int buffersize)
		{
			super(coderFactory, buffersize);
		}

		@Override
		protected void writeToOutput(ByteBuffer b) throws IOException
		{

		}

		@Override
		public final void checkCapacity(int spare) throws IOException
		{
			// When the staged buffer has fewer than spare bytes left, its contents are moved into
			// a slot first, blocking while every slot is full.
			if (this.buffer.remaining() < spare)
			{
				this.flush();
			}
		}

		/**
		 * Moves the staged bytes into the current write slot and starts the channel write. With
		 * waiting true it blocks until the write handler frees that slot, or the thread is
		 * interrupted. Returns true only when bytes were handed over. Position 0 means nothing is
		 * staged.
		 */
		public boolean flush(boolean waiting)
		{

			if (buffer.position() == 0) return false;
			ByteBuffer b = bufferGroup.getWriteBuffer(waiting);
			if (b != null)
			{// if null,no available write buffer
				buffer.flip();
				if (buffer.hasRemaining())
				{
					// The slot holds buffersize bytes and was emptied by compact on release before
					// it is reused.
					b.put(buffer);
					// Marks the slot filled and advances currentWrite before newBufferAvailable
					// looks for it.
					bufferGroup.releaseWrite(b);
					buffer.compact();
					// Starts a channel write unless one is already running; in that case the write
					// handler picks this slot up when the current one finishes.
					newBufferAvailable();
					return true;
				}
				else
				{
					buffer.compact();
					// The empty slot is still marked filled; newBufferAvailable hands such slots
					// back without writing them.
					bufferGroup.releaseWrite(b);
					logger.debug("afterflip" + buffer);
				}
			}
			else
			{
				logger.warn("faield to get output buffer:"
						+ bufferGroup);
			}
			return false;
		}

		@Override
		public final void flush() throws IOException
		{// fetch a new output buffer,add to write queue, notify writerthread
			this.flush(true);
		}

		@Override
		public void dispose()
		{

		}
	}

	@Override
	protected boolean preWritingCheck()
	{
		// True when the slot at currentWrite is empty, so the writing task can flush without
		// waiting.
		return bufferGroup.readyToWrite();
	}

	/**
	 * Fixed ring of write slots: producers fill and mark them in order at currentWrite, and the
	 * write handler drains them in the same order at currentRead, with has_data and both indexes
	 * changed only under sync. With two slots, slot 0 is filled and sent, slot 1 is filled while
	 * slot 0 is in flight, and a third flush waits in getWriteBuffer until releaseRead frees slot
	 * 0.
	 */
	private static class BufferGroup
	{
		private int maxBufferCount;
		private int currentRead = 0;

		private int currentWrite = 0;

		private Object sync = new Object();
		/**
		 * 1:data available,for read; 0: empty,ready to write
		 */
		private byte has_data[];

		private ByteBuffer[] buffers;

		/**
		 * True while a slot is out on the channel, which keeps writes to one at a time.
		 */
		private boolean inreading = false;


		@Override
		public String toString()
		{
			return "BufferGroup [maxBufferCount=" + maxBufferCount
					+ ", has_data=" + Arrays.toString(has_data)
					+ ", buffers=" + Arrays.toString(buffers)
					+ ", currentRead=" + currentRead + ", currentWrite="
					+ currentWrite + ",  inreading=" + inreading + "]";
		}

		public BufferGroup(int maxBuffer, int buffersize)
		{
			super();
			this.maxBufferCount = maxBuffer;
			this.has_data = new byte[maxBuffer];
			this.buffers = new ByteBuffer[maxBuffer];
			for (int i = 0; i < maxBuffer; i++)
			{
				buffers[i] = ByteBuffer.allocate(buffersize);
			}
		}

		public boolean readyToWrite()
		{
			return this.has_data[this.currentWrite] == 0;
		}

		public ByteBuffer getReadBuffer()
		{
			// The check outside the lock is a shortcut; the same test is repeated under sync
			// before the slot is claimed.
			if (inreading) return null;// only one reading buffer. no contention
										// here,
			// so filp is safe,
			synchronized (this.sync)
			{
				if (has_data[currentRead] == 1)
				{
					if (inreading) return null;// only one reading buffer,
					inreading = true;

					ByteBuffer b = buffers[currentRead];
					// flip turns the filled slot into read mode for the channel write.
					b.flip();
					return b;
				}
			}
			return null;
		}

		/**
		 * Returns the slot at currentWrite without marking it; the caller fills it and then calls
		 * releaseWrite. With waiting false, a full ring yields null at once.
		 */
		public ByteBuffer getWriteBuffer(boolean waiting)
		{
			synchronized (this.sync)
			{
				// Woken by notifyAll in releaseRead. An interrupt ends the wait with null and is kept
				// on the thread.
				while (has_data[currentWrite] == 1)
				{
					if (waiting)
					{
						try
						{
							sync.wait();
						}
						catch (InterruptedException e)
						{
							Thread.currentThread().interrupt();
							return null;
						}
					}
					else
					{
						return null;
					}

				}
				return this.buffers[currentWrite];
			}
		}

		public void releaseRead(ByteBuffer b)
		{
			synchronized (this.sync)
			{
				// compact readies the slot for refilling; after a complete write it leaves
				// position at 0.
				b.compact();
				this.has_data[currentRead] = 0;
				// Wraps round the ring: with two slots, index 1 advances to 0.
				currentRead = (currentRead + 1) % maxBufferCount;
				inreading = false;
				this.sync.notifyAll();
			}
		}

		public void releaseWrite(ByteBuffer b)
		{
			synchronized (this.sync)
			{
				this.has_data[currentWrite] = 1;
				currentWrite = (currentWrite + 1) % maxBufferCount;
			}
		}

	}
	
	public int getWriteBufferCount()
	{
		return writeBufferCount;
	}

	/**
	 * Does not change this connection's BufferGroup, which the constructor already built with the
	 * earlier count.
	 */
	public void setWriteBufferCount(int writeBufferCount)
	{
		this.writeBufferCount = writeBufferCount;
	}

}
