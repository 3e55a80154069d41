/*
 * Unit tests for the core utilities. They cover Options files read into and saved from typed
 * Setting fields, handler order in SimpleEventBus, Scheduler runs and cancel, and the two id
 * generators. They also cover slot reuse in RandomIndexArray, HZHMap's string-parsing getters,
 * Chain enumeration while the chain changes, and a promise's one-time completion. The tests share
 * nothing but the temporary folder rule.
 */
package com.telnevan;

import static org.junit.Assert.*;

import com.telnevan.event.SimpleEventBus;
import com.telnevan.model.FilePeerInfo;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHMap;
import com.telnevan.task.IFuture;
import com.telnevan.task.IPromise;
import com.telnevan.task.TaskCallback;
import com.telnevan.task.TaskUtils;
import com.telnevan.util.KOrderedIDGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * load fills the public fields from keys of the same name, and the nested Db from keys such as
	 * db.host.
	 */
	public static class Conf extends Options.Setting {
		public int port;
		public boolean debug;
		public Db db;
	}

	public static class Db {
		public String host;
		public double ratio;
	}

	@Test
	public void optionsAndSettingsAreSavedAndReadBackTyped() throws Exception {
		String file = new File(tmp.getRoot(), "conf/app.conf").getPath();
		Options ops = Options.openWrite(file);
		// "[main]" is a section line, not a key. A bare "debug" reads as true. The url keeps its
		// "=" and "&" after the first "=".
		ops.combine(Options.create(new String[] {"[main]", "port=5432", "debug", "db.host=h", "db.ratio=0.5", "timeout=30", "url=http://h/?a=1&b=2"}));
		Conf c = new Conf();
		c.load(ops);
		assertEquals(5432, c.port);
		assertTrue(c.debug);
		assertEquals("h", c.db.host);
		assertEquals(0.5, c.db.ratio, 0);
		c.port = 6000;
		c.db.host = "g";
		// save copies the changed fields into ops, and ops.save writes the file that openWrite
		// opened.
		c.save(ops);
		ops.save();

		Options back = Options.open(file);
		assertEquals(6000, back.getInt("port"));
		assertTrue(back.getBoolean("debug"));
		assertEquals("g", back.getValue("db.host"));
		assertEquals(0.5, back.getDouble("db.ratio"), 0);
		assertEquals("http://h/?a=1&b=2", back.getValue("url"));
		assertFalse(back.hasValue("[main]"));
		// Options.open gives a read-only set, so save must throw IOException.
		try {
			back.save();
			fail();
		} catch (IOException e) {
		}

		// The peer id is 32 characters and the same when the file is read again. timeout comes
		// from timeout=30, and the file still holds port 6000 afterwards.
		FilePeerInfo peer = new FilePeerInfo(file);
		assertEquals(32, peer.getId().length());
		assertEquals(peer.getId(), new FilePeerInfo(file).getId());
		assertEquals(30, (int) peer.getTimeout());
		assertEquals("1.0", peer.getVersion());
		assertEquals(6000, Options.open(file).getInt("port"));
	}

	private static HZHEvent event(int type) {
		HZHEvent e = new HZHEvent();
		e.setType(type);
		return e;
	}

	@Test
	public void eventBusDeliversToCatchAllThenTypeHandlersInOrder() throws Exception {
		SimpleEventBus bus = new SimpleEventBus(1);
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch done = new CountDownLatch(1);
		// The catch-all handler sees both events. The two type-5 handlers run after it in
		// registration order, so "all6" comes first.
		bus.registerEventHandler(e -> seen.add("all" + e.getType()));
		bus.registerEventHandler(new int[] {5}, e -> seen.add("a" + e.getType()));
		bus.registerEventHandler(new int[] {5}, e -> {
			seen.add("b" + e.getType());
			// The last handler releases the latch, so seen is complete once await returns.
			done.countDown();
			return true;
		});
		bus.publishEvent(event(6));
		bus.publishEvent(event(5));
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("all6", "all5", "a5", "b5"), seen);
	}

	/** Waits until the scheduler's single thread has run everything due before now + delay. */
	private static void drain(Scheduler s, long delay) throws InterruptedException {
		CountDownLatch l = new CountDownLatch(1);
		s.scheduleOnce(l::countDown, delay);
		assertTrue(l.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void schedulerRunsOnceTimesAndUntilCancelled() throws Exception {
		Scheduler s = new Scheduler();
		AtomicInteger once = new AtomicInteger(), three = new AtomicInteger(), forever = new AtomicInteger();
		CountDownLatch started = new CountDownLatch(2);
		s.scheduleOnce(once::incrementAndGet, 1);
		// As the counts below show, a count of 3 gives exactly three runs, and a count of 0
		// repeats until cancelled.
		s.schedule(three::incrementAndGet, 0, 2, 3);
		long ticket = s.schedule(() -> {
			forever.incrementAndGet();
			started.countDown();
		}, 0, 2, 0);
		assertTrue(started.await(10, TimeUnit.SECONDS));
		// cancel succeeds once; a second cancel of the same ticket returns false.
		assertTrue(s.cancel(ticket));
		assertFalse(s.cancel(ticket));
		// The first drain lets any run already under way finish before runs is read. The second
		// then shows no run followed the cancel.
		drain(s, 5);
		int runs = forever.get();
		drain(s, 50);
		assertEquals(1, once.get());
		assertEquals(3, three.get());
		assertEquals(runs, forever.get());
		s.dispose();
	}

	@Test
	public void idGeneratorsGiveRisingTimeBasedIds() {
		IDGenerator plain = new IDGenerator();
		KOrderedIDGenerator kOrdered = new KOrderedIDGenerator(5);
		long lastPlain = 0, lastK = 0;
		// Enough ids for more than 4096 within one millisecond.
		for (int i = 0; i < 100000; i++) {
			long p = plain.generate(0), k = kOrdered.generate(0);
			assertTrue(p > lastPlain && k > lastK);
			// Bits 12 to 23 of each k-ordered id hold the 5 given to the constructor.
			assertEquals(5, (k >> 12) & 0xFFF);
			lastPlain = p;
			lastK = k;
		}
		long now = System.currentTimeMillis();
		// A plain id divided by 1,000,000 is close to the current milliseconds. A k-ordered id
		// shifted right by 24, plus the constant, is too.
		assertTrue(Math.abs(lastPlain / 1000000 - now) < 60000);
		assertTrue(Math.abs((lastK >> 24) + 1420041600000L - now) < 60000);
	}

	@Test
	public void randomIndexArrayReusesSlotsFreedByIndex() {
		RandomIndexArray<String> array = new RandomIndexArray<String>();
		array.add("kept");
		for (int i = 0; i < 1000; i++) {
			int index = array.add("x" + i);
			// "kept" holds one slot, and each loop frees the slot it took, so indexes stay small
			// over 1000 rounds.
			assertTrue(index < 10);
			assertEquals("x" + i, array.remove(index));
		}
		assertEquals(1, array.size());
	}

	@Test
	public void hzhMapGettersParseThroughStringUtils() {
		// "1" reads as true and "0" as false. "12x" cannot be parsed, so the given defaults apply.
		// The int 7 also reads as a long.
		HZHMap m = new HZHMap().put("flag", "1").put("off", "0").put("n", "42").put("bad", "12x").put("i", 7);
		assertTrue(m.getBoolean("flag"));
		assertFalse(m.getBoolean("off", true));
		assertEquals(42, m.getInt("n"));
		assertEquals(7L, m.getLong("i"));
		assertEquals(9, m.getInt("bad", 9));
		assertEquals(1.5, m.getDouble("bad", 1.5), 0);
		assertEquals(3, m.getInt("missing", 3));
	}

	@Test
	public void chainKeepsOrderWhenTheCurrentElementIsRemoved() {
		Chain<String> chain = new Chain<String>();
		chain.addAll(Arrays.asList("a", "b", "c"));
		List<String> seen = new ArrayList<String>();
		IChain.IEnumeration<String> en = chain.getEnumeration();
		// Removing the current element "b" does not stop the enumeration: it goes on to "c" and to
		// "d", added after it.
		while (en.hasMoreElements()) {
			String s = en.nextElement();
			seen.add(s);
			if (s.equals("b")) {
				chain.remove("b");
				chain.add("d");
			}
		}
		assertEquals(Arrays.asList("a", "b", "c", "d"), seen);
		assertEquals(Arrays.asList("a", "c", "d"), new ArrayList<String>(chain));
	}

	@Test
	public void promiseCompletesOnceAndCallsBackLateListeners() {
		IPromise<String> promise = TaskUtils.newPromise();
		AtomicInteger calls = new AtomicInteger();
		TaskCallback<String> callback = new TaskCallback<String>() {
			@Override
			public IFuture<String> call(IFuture<String> f) {
				assertEquals("x", f.getNow());
				calls.incrementAndGet();
				return f;
			}
		};
		// A listener added before completion runs once on trySuccess. The later tryFailure returns
		// false and does not call it.
		promise.getFuture().onComplete(callback);
		assertTrue(promise.trySuccess("x"));
		assertFalse(promise.tryFailure(new Exception()));
		assertEquals(1, calls.get());
		// A listener added after completion is called at once, so the count reaches 2.
		promise.getFuture().onComplete(callback);
		assertEquals(2, calls.get());
		assertTrue(promise.getFuture().isSuccess());
		assertNull(promise.getFuture().cause());
	}
}
