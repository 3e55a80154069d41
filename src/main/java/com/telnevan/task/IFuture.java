package com.telnevan.task;

/**
 * The result of a task that completes once, with a value or a cause.
 */
public interface IFuture<T> {

	boolean isSuccess();

	/**
	 * The value, or null when the task has not succeeded (yet).
	 */
	T getNow();

	Throwable cause();

	/**
	 * Calls back once after completion, and at once when the task is already complete.
	 */
	void onComplete(TaskCallback<T> callback);
}
