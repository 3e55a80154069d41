/*
 * Base for event handlers whose event type is fixed to HZHEvent.
 */
package com.telnevan.event;

import com.telnevan.IEventHandler;
import com.telnevan.model.HZHEvent;

public abstract class HZHEventHandler implements IEventHandler<HZHEvent>{
}
