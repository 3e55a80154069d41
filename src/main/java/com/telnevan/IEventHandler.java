/*
 * Handles one event of the given IEvent subtype and reports a boolean outcome.
 */
package com.telnevan;

public interface IEventHandler<T extends IEvent> {
	boolean onEvent(T entity);
}
