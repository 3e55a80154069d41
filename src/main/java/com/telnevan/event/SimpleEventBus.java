/*
 * Dispatches events to handlers asynchronously. Handlers are registered per integer event type in
 * chains held in a concurrent map, and publishEvent hands each event to the executor. On an
 * executor thread the handlers under key 0 run first, then those registered for the event's own
 * type. A handler returning false stops the rest of that event's dispatch. Registration and
 * removal serialize on a private lock, while dispatch reads the map without it, and any exception
 * thrown during dispatch is logged and dropped.
 */
package com.telnevan.event;

import com.telnevan.Chain;
import com.telnevan.IChain;
import com.telnevan.IEvent;
import com.telnevan.IEventHandler;
import com.telnevan.IEventHub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleEventBus implements IEventHub {
	
	protected static Logger logger =  LoggerFactory.getLogger(SimpleEventBus.class);

	/**
	 * Key 0 holds the catch-all handlers. A chain for a type is created on its first registration.
	 */
	Map<Integer, IChain<IEventHandler>> handlerMap;

	ExecutorService executor;

	protected boolean disposed = false;
	
	/**
	 * Registration and removal lock on this object; dispatch on executor threads reads the
	 * concurrent handlerMap without taking it.
	 */
	private Object sync = new Object();
	
	public SimpleEventBus(int size)  {
		this(Executors.newFixedThreadPool(size));
	}

	public SimpleEventBus(ExecutorService exec)  {
		executor = exec;
		handlerMap = new ConcurrentHashMap<Integer, IChain<IEventHandler>>();
	}

	@Override
	public void dispose() {
		disposed = true;
		// Clearing the map drops every registration, so events dispatched afterwards find no chain
		// and reach no handler.
		handlerMap.clear();
	}

	@Override
	public void registerEventHandler(int[] eventTypes, IEventHandler handler)  {
		// A null array registers the handler as a catch-all under key 0, the same as the
		// single-argument overload.
		if(eventTypes == null){
			registerEventHandler( 0, handler);
		}else{
			for(int i=0;i<eventTypes.length;i++){
				registerEventHandler( eventTypes[i], handler);
			}
		}
	}

	protected void registerEventHandler(int eventType, IEventHandler handler)  {
		// The get-then-put runs under the lock so that two registrations for a new type cannot
		// each create a chain and lose one handler.
		synchronized (sync) {
			IChain<IEventHandler> chain = handlerMap.get(eventType);
			if (chain == null) {
				chain = new Chain<IEventHandler>();
				handlerMap.put(eventType, chain);
			}
			chain.add(handler);
		}
	}

	@Override
	public void registerEventHandler(IEventHandler handler)  {
		registerEventHandler(0, handler);
	}

	@Override
	public void unregister(IEventHandler handler) {
		synchronized (sync) {
			// The handler is removed from every chain, but emptied chains stay in the map.
			Iterator<IChain<IEventHandler>> chains = handlerMap.values().iterator();
			while (chains.hasNext()) {
				IChain<IEventHandler> chain = chains.next();
				chain.remove(handler);
			}
		}
	}

	@Override
	public void unregister(int eventType, IEventHandler<?> handler) {
		synchronized (sync) {
			IChain<IEventHandler> chain = handlerMap.get(eventType);
			if (chain != null) {
				chain.remove(handler);
			}
		}
	}

	protected class RunningThread implements Runnable {

		private IEvent event;

		public RunningThread(IEvent event) {
			this.event = event;
		}

		@Override
		public void run() {
			try {
				onEvent(event);
			} catch (Exception e) {
				logger.error("faield to process the event", e);
			}
		}

		@SuppressWarnings("rawtypes")
		public void onEvent(IEvent event) throws Exception {

			IChain<IEventHandler> chain = handlerMap.get(0);
			if (chain != null) {
				// When a catch-all handler returns false, the type-specific chain is never
				// consulted.
				if (!invokeHandler(chain.getEnumeration(), event)) {
					return;
				}
			}
			chain = handlerMap.get(event.getType());
			if (chain != null) {
				invokeHandler(chain.getEnumeration(), event);
			}
		}

		@SuppressWarnings("rawtypes")
		protected boolean invokeHandler(IChain.IEnumeration<IEventHandler> en,
				IEvent event) {
			while (en.hasMoreElements()) {
				IEventHandler handler = en.nextElement();
				// Null entries are skipped, and the first handler that returns false ends the walk
				// and reports false.
				if (handler != null) {
					if (!handler.onEvent(event)) {
						return false;
					}
				}
			}
			return true;
		}

	}

	@Override
	public boolean publishEvent(IEvent event)  {
		// The result is true for every event. With more than one pool thread, two published events
		// may be handled in either order.
		executor.execute(new RunningThread(event));
		return true;
	}

	@Override
	public List<Integer> getAllEvents() {
		// Returns a copy of the keys, including 0 and types whose chains were emptied by
		// unregister.
		return new ArrayList<Integer>(handlerMap.keySet());
	}

	@Override
	public long getBuffered() {
		return 0;
	}

	@Override
	public long getRemainingCapacity() {
		return 0;
	}

}
