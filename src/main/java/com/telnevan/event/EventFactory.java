/*
 * Builds HZHEvent objects. The shorter create overloads pass null for whichever of to, replyTo and
 * conversationId they lack and delegate to the six-argument form. That form stamps the current
 * time in milliseconds and asks the injected generator for an id.
 */
package com.telnevan.event;

import com.telnevan.ICoder;
import com.telnevan.IIDGenerator;
import com.telnevan.model.HZHEvent;

import java.util.Date;

public class EventFactory implements IEventFactory{
	
	private IIDGenerator idGenerator;
	
	public EventFactory(IIDGenerator idGenerator) {
		this.idGenerator = idGenerator;
	}

	@Override
	public HZHEvent create(int type,String from,ICoder data) {
		return create(type,from,data,null,null,null);
	}

	@Override
	public HZHEvent create(int type,String from,ICoder data,String to) {
		return create(type,from,data,to,null,null);
	}

	@Override
	public HZHEvent create(int type,String from,ICoder data,String to,String replyTo) {
		return create(type,from,data,to,replyTo,null);
	}

	@Override
	public HZHEvent create(int type,String from,ICoder data,String to,String replyTo,String conversationId) {
		HZHEvent e = HZHEvent.create(type,from,data,to,replyTo,conversationId);
		e.setTimestamp(new Date().getTime());
		// The id generator given to the constructor is keyed by the event type, so it can number
		// each type separately.
		e.setId(idGenerator.generate(type));
		return e;
	}
	
}
