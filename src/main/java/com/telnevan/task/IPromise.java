package com.telnevan.task;

/**
 * The writing side of an IFuture: the first try wins, later ones return false.
 */
public interface IPromise<T> {

	boolean trySuccess(T result);

	boolean tryFailure(Throwable cause);

	void addAttr(String name, Object value);

	IFuture<T> getFuture();
}
