/*
 * Runs one Selector on a single task taken from the given executor, holds up to capacity channels,
 * and passes each ready key to the IListener attached to it. When the runner is idle, register
 * performs the registration directly and starts the ThreadRunner. While it runs, register queues a
 * Holder instead, and the select loop registers it after its next select returns. map and
 * reversedMap link channels and keys both ways and are guarded by the map lock. When unregister
 * brings the count to zero, the runner stops and the selector closes, after which register throws.
 */
package com.telnevan.network.nio;

import com.telnevan.Chain;
import com.telnevan.IChain;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gives an instance individual thread to select pending keys.
 */
public class FixedSelectorPolicy implements ISelectorPolicy {
    protected static Logger logger = LoggerFactory.getLogger(FixedSelectorPolicy.class);

    private int capacity;
    private Executor executor;
    protected Selector selector;
    protected Map<SelectableChannel,SelectionKey> map;
    protected Map<SelectionKey,SelectableChannel> reversedMap;

    static class Holder{
        int interests;
        IListener listener;
        SelectableChannel channel;
        public Holder(int interests, IListener listener, SelectableChannel channel) {
            this.interests = interests;
            this.listener = listener;
            this.channel = channel;
        }
    };
    
    /**
     * Registrations queued while the select loop runs, drained by registerPendings on the selector
     * thread. Queued entries count toward capacity.
     */
    IChain<Holder> pendingRegisters = new Chain<Holder>();

    private ThreadRunner runner;
    /**
     * Milliseconds each select may block. This bounds how long a queued registration or a close
     * request waits to be acted on.
     */
    private int selectionTimeout=1000;
	/**
	 * default construct a selector policy which holds at most $capacity socket channels.
	 * @param capacity
	 * @throws IOException 
	 */
	public FixedSelectorPolicy(int capacity,Executor threadPool) throws IOException {
	     this.capacity = capacity;
	     this.executor = threadPool;
	     selector = Selector.open();
	     map = new HashMap<SelectableChannel,SelectionKey>();
	     reversedMap = new HashMap<SelectionKey,SelectableChannel>();
	     runner = new ThreadRunner();
	}
     
	/**
	 * retrieves the number of channels registered, those still queued included.
	 */
    public int getCount() {
	     // Includes queued channels. For example, 3 registered and 1 queued give 4, which is what
	     // available compares against capacity.
	     return map.size() + pendingRegisters.size();
	}
    
    /**
     * determines whether the specified channel is registered or queued for registration
     * @param channel
     */
    public boolean isRegistered(SelectableChannel channel){
		synchronized (map) {
			for (Holder holder : pendingRegisters) {
				if (holder.channel == channel)
					return true;
			}
			return map.containsKey(channel);
		}
	}

	@Override
	public void register(SelectableChannel channel,IListener cb,int op) throws IOException {
		synchronized (map) {
			// Capacity counts queued channels too, so a full queue makes this throw even if the
			// selector holds fewer keys.
			if (!available()) {
				throw new IOException("there's no space left");
			}
	
			// Once innerClose has run, the selector stays closed and this instance cannot take
			// channels again.
			if (!selector.isOpen())
				throw new IOException("current instance's been shutdown");
			
			// While the loop runs, the selector may be blocked in select, and
			// SelectableChannel.register would wait on it while holding the map lock. So the
			// channel is queued and registered by the loop thread instead.
			if (runner.running) {
                pendingRegisters.add(new Holder(op,cb,channel));
			}else{
				registerInner(channel,cb,op);
	            logger.info("register channel,"+this+",current count:"+getCount());
				if (!runner.running) {
	                runner.open();
					executor.execute(runner);
				}
			}
		}
	}
	
	protected void registerInner(SelectableChannel channel,IListener cb,int op) throws ClosedChannelException{
		// The listener becomes the key's attachment, which the select loop reads back to dispatch
		// onReady.
		SelectionKey key = channel.register(selector, op,cb);
		map.put(channel, key);
		reversedMap.put(key, channel);
	}

	@Override
	public void unregister(SelectableChannel channel) {
		synchronized (map) {
			// Dropping queued entries as well means a channel unregistered before the loop drains
			// the queue is never registered.
			pendingRegisters.removeIf(holder -> holder.channel == channel);
			SelectionKey key = map.get(channel);
	        if (key!= null) {
	            // Cancelling only marks the key; the selector drops it during its next select.
	            key.cancel();
	            reversedMap.remove(key);
			}
	        map.remove(channel);
            logger.info("unregister channel,"+this+",current count:"+getCount());
            // Reaching zero closes the runner and selector, so an empty policy is finished rather
            // than idle.
            if (getCount() == 0 ) {
				innerClose();
			}
		}
	}

	protected void innerClose() {
			// The runner is marked closed before the selector closes. select then fails once, and
			// the loop checks closed and exits instead of repeating the failure.
			if (runner != null)  runner.close();
			try {
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	public void shutdown() {
		// Cancels every registered key before clearing both maps and closing, so no channel keeps
		// a registration with this selector.
		for(SelectionKey key:map.values()){
			key.cancel();
		}
		map.clear();
		reversedMap.clear();
		innerClose();
	}

	public int getSelectionTimeout() {
		return selectionTimeout;
	}

	

	public void setSelectionTimeout(int selectionTimeout) {
		this.selectionTimeout = selectionTimeout;
	}

	
    /**
     * Only keys still known in reversedMap are unregistered. That may close the whole policy if it
     * was the last channel.
     */
    private void removeKey(SelectionKey key){
        if (reversedMap.containsKey(key)) {
			unregister(reversedMap.get(key));
		}
    }
    
    protected void registerPendings(){
    	Iterator<Holder> iterator =pendingRegisters.iterator();
		synchronized (map) {
	        while(iterator.hasNext()){
	        	Holder holder = iterator.next();
	        	// Each entry is removed before it is registered, so one that fails is dropped and
	        	// no longer counts toward capacity. A channel closed while queued ends up here
	        	// through ClosedChannelException.
	        	iterator.remove();
				try {
					registerInner(holder.channel, holder.listener,holder.interests);
				} catch (ClosedChannelException e) {
					logger.warn("failed to register channel",e);
				}
	        }
		}
    }

    
	protected class ThreadRunner implements Runnable{
		/**
		 * running is true while the loop is active and makes register queue. closed asks the loop
		 * to exit after its current select.
		 */
		private boolean running = false;
		private boolean closed = false; 

		public void close(){
			running = false;
			closed = true;
		}

		public void open(){
			closed = false;
		}
		
		@Override
		public void run() {
			// Only one thread can enter the loop per runner, so a second execute of the same
			// runner returns at once.
			synchronized (this) {
				if (running) {
					return;
				}
				running = true;
			}
			while(!closed){
				try {
					//waits at most selectionTimeout for ready keys
					int keycount = selector.select(selectionTimeout);
					//pending channels are registered in this thread
					//to avoid deadlocking
					if (pendingRegisters.size()>0) {
						registerPendings();
					}

					if (keycount == 0) {
						//skip to next iteration if nothing is ready 
						//so avoid calling Selector.selectedKeys()
						continue;
					}

					Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
					
					while(iterator.hasNext()){
						SelectionKey key =iterator.next(); 
						iterator.remove();
						IListener listener = (IListener) key.attachment();
						// A key cancelled or whose channel was closed is removed from the maps
						// instead of dispatched.
						if (!key.isValid()) {
							removeKey(key);
							continue;
						}
						if (listener != null) {
							listener.onReady(listener, key);
						}
					}
				
				} catch (Exception e) {
					// Errors from select or from a listener are logged and the loop continues, so
					// one failing listener does not stop the others.
					logger.warn("entercountered exception while selecting keys", e);
				}
			}
			// Cleared after the loop ends, so a later register would take the direct path again.
			running = false;

		}

	}

	@Override
	public boolean available(){
		// True while channels, queued ones included, are below capacity; with capacity 2 and 2
		// channels it is false.
		return getCount()<getCapacity();
	}

	public int getCapacity() {
		return capacity;
	}

}
