/*
 * Runs delayed, repeating or one-shot Runnables, each identified by a long ticket that cancels it.
 */
package com.telnevan;

public interface IScheduler extends IDisposable {
	public long schedule(Runnable runnable, long delay, long interval, int times);

	public long scheduleOnce(Runnable runnable, long delay);

	public boolean cancel(long ticket);
}
