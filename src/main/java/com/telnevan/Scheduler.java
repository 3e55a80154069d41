/*
 * Runs tasks on a single-threaded ScheduledExecutorService and tracks each one by a ticket from a
 * counter starting at 1. The ticket-to-Future map is guarded by this object's lock. Wrapped tasks
 * log exceptions instead of throwing them into the executor, and cancel their own ticket after the
 * requested number of successful runs. dispose cancels every tracked Future and shuts the executor
 * down.
 */
package com.telnevan;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务执行,1个对象负责多个任务调度.1个线程,如有计算密集型任务,需要另外开线程
 */
public class Scheduler implements IScheduler {
	protected static Logger logger = LoggerFactory.getLogger(Scheduler.class);

	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	private AtomicLong ticketGenerator = new AtomicLong(1);

	private static class Wrapper implements Runnable {
		/**
		 * Counts only runs that finished without an exception, so failed runs do not count toward
		 * times.
		 */
		private int currentRun = 0;
		private Runnable command;
		private long ticket;
		private Scheduler scheduler;
		private int times;

		public Wrapper(Runnable command, long ticket, Scheduler scheduler, int times) {
			super();
			this.command = command;
			this.ticket = ticket;
			this.scheduler = scheduler;
			this.times = times;
		}

		@Override
		public void run() {
			try {
				this.command.run();
				currentRun++;
			} catch (Exception e) {
				logger.error("exception happened while executing the delayed task,ticket:" + this.ticket, e);
			}
			// A times value of 0 or less never cancels itself, so the schedule repeats until
			// cancel or dispose is called.
			if (this.times > 0 && currentRun >= times) {
				this.scheduler.cancel(this.ticket);
			}
		}

	}

	private Map<Long, Future<?>> schedules = new HashMap<>();

	/**
	 * Holding the lock until the ticket is stored means that a wrapper finishing at once waits in
	 * cancel until it can find its ticket.
	 */
	@Override
	public synchronized long scheduleOnce(Runnable command, long delay) {
		long ticket = ticketGenerator.getAndIncrement();
		final Future<?> future;
		// A negative delay submits the raw command at once, without the wrapper. Its exceptions
		// are not logged, and its ticket stays in the map until cancel or dispose.
		if (delay >= 0) {
			future = scheduler.schedule(new Wrapper(command, ticket, this, 1), delay, TimeUnit.MILLISECONDS);
		} else {
			future = scheduler.submit(command);
		}
		schedules.put(ticket, future);
		return ticket;
	}

	@Override
	public synchronized long schedule(Runnable command, long delay, long interval, int times) {
		long ticket = ticketGenerator.getAndIncrement();
		// With a fixed delay, interval is measured from the end of one run to the start of the
		// next.
		final ScheduledFuture<?> future = scheduler.scheduleWithFixedDelay(new Wrapper(command, ticket, this, times),
				delay, interval, TimeUnit.MILLISECONDS);
		schedules.put(ticket, future);
		return ticket;
	}

	@Override
	public synchronized boolean cancel(long ticket) {
		// Unknown or already cancelled tickets return false.
		if (!schedules.containsKey(ticket)) {
			return false;
		}
		Future<?> future = schedules.remove(ticket);
		if (future != null) {
			future.cancel(true);
			return true;
		}
		return false;
	}

	@Override
	public synchronized void dispose() {
		for (Future<?> task : schedules.values()) {
			task.cancel(true);
		}
		schedules.clear();
		scheduler.shutdownNow();
	}

}
