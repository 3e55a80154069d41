/*
 * Lets an implementer put its event handlers, keyed by string, into a supplied map.
 */
package com.telnevan;

import java.util.Map;

public interface IEventHandlerRegister {
	
	void registerHandlers(Map<String, IEventHandler<?>> handlerMap);
}
