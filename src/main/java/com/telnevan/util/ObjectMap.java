package com.telnevan.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A map that several threads share.
 */
public class ObjectMap<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public ObjectMap(int capacity) {
		super(capacity);
	}
}
