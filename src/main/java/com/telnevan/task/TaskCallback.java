/*
 * Defines the callback a future calls once it completes.
 */
package com.telnevan.task;

public abstract class TaskCallback<T> {

	public abstract IFuture<T> call(IFuture<T> future);
}
