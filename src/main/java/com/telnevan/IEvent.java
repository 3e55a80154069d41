/*
 * An event made of an integer type and an untyped payload.
 */
package com.telnevan;

public interface IEvent {

	public int getType();

	public Object getData();

}
