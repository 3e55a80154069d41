/*
 * Bridges a network connector to an event hub: connection opens and closes become OPEN_EVENT and
 * CLOSE_EVENT events built by the event factory, with the local peer id and the remote peer as
 * data, while incoming events are published unchanged. The handler map given to the constructor is
 * registered on the hub at once, so handlers see every published event of their types. Start and
 * stop are only logged.
 */
package com.dortera.transo.clientlib;

import com.telnevan.IConnector;
import com.telnevan.IEventHandler;
import com.telnevan.IEventHandlerRegister;
import com.telnevan.IEventHub;
import com.telnevan.event.EventTypes;
import com.telnevan.event.IEventFactory;
import com.telnevan.model.HZHError;
import com.telnevan.model.HZHEvent;
import com.telnevan.network.PeerConnection;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EventTranslator wraps an EventHub, transfers connector events into EventBus events.
 * 
 *
 */
public class EventTranslator implements IConnector.IListener,
		IEventHandlerRegister {

	static Logger logger = LoggerFactory.getLogger(EventTranslator.class);
	
	private IEventHub eventHub;
	private IEventFactory eventFactory;
	
	private Map<String,IEventHandler<?>> handlers;

	public EventTranslator(IEventHub eventHub, IEventFactory eventFactory, Map<String, IEventHandler<?>> handlers) {
		this.eventHub = eventHub;
		this.eventFactory = eventFactory;
		this.handlers = handlers;
		// Registration uses eventHub, so the hub must be non-null when this is constructed.
		this.registerHandlers(handlers);
	}
	
	@Override
	public void registerHandlers(Map<String, IEventHandler<?>> map) {
		for (String eventTypes : map.keySet()) {
			// null, empty or "-1" keys register the handler for any event type
			if (eventTypes == null || "".equals(eventTypes) || "-1".equals(eventTypes)) {
				eventHub.registerEventHandler(map.get(eventTypes));
			} else {
				// Other keys are comma-separated type lists read by Integer.decode, so "0x10,20"
				// registers for types 16 and 20; a non-numeric entry throws and skips the
				// remaining keys.
				String[] types = eventTypes.split(",");
				int[] intTypes = new int[types.length];
				for (int i = 0; i < intTypes.length; i ++) {
					intTypes[i] = Integer.decode(types[i]);
				}
				eventHub.registerEventHandler(intTypes, map.get(eventTypes));
			}
		}
	}
	
	@Override
	public void onConnected(PeerConnection connection) {
		// The remote peer is the event data; ClientPeer's handler casts it to HZHPeer to take the
		// gateway id.
		HZHEvent e = eventFactory.create(EventTypes.OPEN_EVENT, connection.getLocalPeer().getId(), connection.getRemotePeer());
		eventHub.publishEvent(e);
		if (logger.isDebugEnabled())
			logger.info("peer connected," + connection);
	}

	@Override
	public void onDisconnected(PeerConnection connection, HZHError error) {
		HZHEvent e = eventFactory.create(EventTypes.CLOSE_EVENT, connection.getLocalPeer().getId(), connection.getRemotePeer());
		eventHub.publishEvent(e);
		if (logger.isDebugEnabled())
			logger.info("peer disconnected," + connection);
	}

	@Override
	public void onEvent(HZHEvent event, PeerConnection connection) {
		eventHub.publishEvent(event);
		if (logger.isDebugEnabled())
			logger.info("new event," + event);
	}

	@Override
	public void onStart(IConnector connector) {
		logger.info("connector started," + connector);
	}

	@Override
	public void onStop(IConnector connector) {
		logger.info("connector stopped," + connector);
	}

}
