/*
 * Event hub contract. Handlers register for every event or for chosen integer types, and events
 * are published to them. The hub reports how many events are buffered and how much capacity
 * remains.
 */
package com.telnevan;

import java.util.List;

public interface IEventHub extends IDisposable {

	void registerEventHandler(IEventHandler<?> handler);

	void unregister(IEventHandler<?> handler);

	void registerEventHandler(int[] eventTypes, IEventHandler<?> handler);

	void unregister(int eventType, IEventHandler<?> handler);

	List<Integer> getAllEvents();

	boolean publishEvent(IEvent event);

	public long getBuffered();

	public long getRemainingCapacity();
}
