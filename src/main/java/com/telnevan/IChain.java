package com.telnevan;

import java.util.Enumeration;
import java.util.function.Predicate;

/**
 * An ordered chain that several threads may change while others walk it.
 */
public interface IChain<T> extends Iterable<T> {

	boolean add(T value);

	boolean remove(Object value);

	boolean removeIf(Predicate<? super T> filter);

	void clear();

	int size();

	/**
	 * Walks the chain in insertion order, going on when elements are added or removed meanwhile.
	 */
	IEnumeration<T> getEnumeration();

	interface IEnumeration<T> extends Enumeration<T> {
	}
}
