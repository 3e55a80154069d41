package com.telnevan;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * IChain over a ConcurrentLinkedQueue, whose iterators are weakly consistent: they never throw on
 * a concurrent change and support remove().
 */
public class Chain<T> extends ConcurrentLinkedQueue<T> implements IChain<T> {

	private static final long serialVersionUID = 1L;

	@Override
	public IEnumeration<T> getEnumeration() {
		final Iterator<T> iterator = iterator();
		return new IEnumeration<T>() {
			@Override
			public boolean hasMoreElements() {
				return iterator.hasNext();
			}

			@Override
			public T nextElement() {
				return iterator.next();
			}
		};
	}
}
