/*
 * Provides a promise that is also its own future: the first trySuccess or tryFailure completes it
 * under its monitor, and each callback runs once, on the completing thread, or on the caller's
 * thread when the promise is already complete.
 */
package com.telnevan.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskUtils {

	public static <T> IPromise<T> newPromise() {
		return new Promise<T>();
	}

	protected static class Promise<T> implements IPromise<T>, IFuture<T> {

		private boolean done;
		private T result;
		private Throwable cause;
		private List<TaskCallback<T>> callbacks = new ArrayList<TaskCallback<T>>();
		private Map<String, Object> attrs = new ConcurrentHashMap<String, Object>();

		@Override
		public boolean trySuccess(T result) {
			return complete(result, null);
		}

		@Override
		public boolean tryFailure(Throwable cause) {
			return complete(null, cause);
		}

		/**
		 * Callbacks run after the lock is released, so other threads reading the result are not
		 * blocked while they run.
		 */
		protected boolean complete(T result, Throwable cause) {
			List<TaskCallback<T>> toCall;
			synchronized (this) {
				if (done) {
					return false;
				}
				done = true;
				this.result = result;
				this.cause = cause;
				toCall = callbacks;
				callbacks = null;
			}
			for (TaskCallback<T> callback : toCall) {
				callback.call(this);
			}
			return true;
		}

		@Override
		public void addAttr(String name, Object value) {
			attrs.put(name, value);
		}

		@Override
		public IFuture<T> getFuture() {
			return this;
		}

		@Override
		public synchronized boolean isSuccess() {
			// A success with a null result counts as success; getNow alone cannot tell it from a
			// pending task.
			return done && cause == null;
		}

		@Override
		public synchronized T getNow() {
			return result;
		}

		@Override
		public synchronized Throwable cause() {
			return cause;
		}

		@Override
		public void onComplete(TaskCallback<T> callback) {
			synchronized (this) {
				if (!done) {
					callbacks.add(callback);
					return;
				}
			}
			callback.call(this);
		}
	}
}
