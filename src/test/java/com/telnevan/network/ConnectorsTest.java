/*
 * Exercises the network connectors on loopback, with a server and a client of each kind. Every
 * test builds its connectors through connector(), which wires in the shared scheduler and event
 * factory, attaches a Recorder and adds the connector to made, so tearDown disposes it. Recorder
 * turns listener callbacks into strings on a blocking queue, and tests assert the order of
 * connects, events and disconnects by polling that queue with a timeout. Other tests drive the AIO
 * writer against a peer that never reads, a token authorizer, host routing in CompositeConnector,
 * and registrations queued in the selector pool. The SSL kinds need the key store and trust store
 * that keys() sets up before any test runs.
 */
package com.telnevan.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortera.gateway.GatewayStandIn;
import com.telnevan.BuiltInTypesCoderFactory;
import com.telnevan.IConnector;
import com.telnevan.IDGenerator;
import com.telnevan.Scheduler;
import com.telnevan.app.CoderFactory4Protocol11;
import com.telnevan.event.EventFactory;
import com.telnevan.model.HZHError;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHPeer;
import com.telnevan.model.HZHString;
import com.telnevan.network.nio.FixedSelectorPolicyPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connectors of each kind, server and client on loopback.
 */
public class ConnectorsTest {
	/**
	 * connector() matches these strings exactly; its last else branch builds an
	 * SslSocketChannelConnector for that name and also for any string it does not know.
	 */
	static final List<String> KINDS = Arrays.asList("Connector", "SocketChannelConnector", "SslSocketConnector",
			"SslSocketChannelConnector", "AIOConnector");
	/**
	 * Absolute path set once by keys(); connector() gives it to both SSL kinds as the server key
	 * store.
	 */
	static String keyStore;

	Scheduler scheduler = new Scheduler();
	EventFactory events = new EventFactory(new IDGenerator());
	/**
	 * Every connector built by the tests is collected here, so tearDown disposes it even when an
	 * assertion fails partway through a test.
	 */
	List<IConnector> made = new ArrayList<IConnector>();

	@BeforeClass
	public static void keys() throws IOException {
		File dir = new File("target/test-keys");
		keyStore = GatewayStandIn.makeKeys(dir).getAbsolutePath();
		// Points the JVM's default trust store at the generated trust store, so SSL clients accept
		// the server certificate; it is set before any test creates an SSL connector.
		System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.jks").getAbsolutePath());
	}

	@After
	public void tearDown() {
		// Disposes the connectors before the scheduler that they all share.
		for (IConnector connector : made)
			connector.dispose();
		scheduler.dispose();
	}

	@Test
	public void eachKindOpensWithV11SendsEventsBothWaysAndCloses() throws Exception {
		for (String kind : KINDS) {
			// A fresh port for each kind, because one test starts all five servers in turn;
			// freePort can still race with other processes.
			int port = freePort();
			Recorder s = new Recorder(), c = new Recorder();
			// The server listens on port; the client gets -1 and is only used to connect.
			ConnectorBase server = connector(kind, port, "S", s), client = connector(kind, -1, "C", c);
			server.start(-1);
			client.connect("127.0.0.1", port);
			// Each side records the other's peer id, so the server logs "C" and the client logs
			// "S".
			assertEquals(kind, "connected C", s.next());
			assertEquals(kind, "connected S", c.next());
			// Both ends were built with BuiltInTypesCoderFactory, so this checks that opening the
			// connection switched each side's coder factory to CoderFactory4Protocol11.
			assertTrue(kind, ((NetworkConnectionBase) server.getConnection("C")).coderFactory instanceof CoderFactory4Protocol11);
			assertTrue(kind, ((NetworkConnectionBase) client.getConnection("S")).coderFactory instanceof CoderFactory4Protocol11);
			// Recorder.onEvent casts the event data to HZHString, so each side's queue holds just
			// "ping" or "pong".
			client.writeEvent("S", events.create(0x05000001, "C", new HZHString("ping")));
			server.writeEvent("C", events.create(0x05000001, "S", new HZHString("pong")));
			assertEquals(kind, "ping", s.next());
			assertEquals(kind, "pong", c.next());
			// Closing from the client side alone must produce a disconnect callback on both ends.
			client.getConnection("S").close();
			assertEquals(kind, "disconnected S", c.next());
			assertEquals(kind, "disconnected C", s.next());
			// Only the server is stopped inside the loop; the clients are left to tearDown.
			server.stop();
		}
	}

	@Test
	public void connectorStopEndsTheAcceptLoopWithoutErrors() throws Exception {
		ConnectorBase server = connector("Connector", freePort(), "S", null);
		server.start(-1);
		Thread.sleep(200); // the listener waits in accept
		// A failure here would be printed to System.err rather than thrown, so the output is
		// captured during stop and the old stream is restored in finally.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			server.stop();
			Thread.sleep(100);
		} finally {
			System.setErr(err);
		}
		assertFalse(printed.toString().contains("SocketException"));
	}

	@Test
	public void aioWriterWaitingForASlotEndsWhenTheWriteFails() throws Exception {
		try (ServerSocket peer = new ServerSocket(0)) {
			final BlockingQueue<AIOConnection> opened = new LinkedBlockingQueue<AIOConnection>();
			// The anonymous subclass hands each opened AIOConnection to the test through a queue,
			// so the test can push events straight onto it.
			AIOConnector client = new AIOConnector(-1, peer("C"), new BuiltInTypesCoderFactory(), scheduler, events) {
				@Override
				protected void onNewConnection(PeerConnection connection, boolean incoming, String token) {
					super.onNewConnection(connection, incoming, token);
					opened.add((AIOConnection) connection);
				}
			};
			made.add(client);
			client.connect("127.0.0.1", peer.getLocalPort());
			Socket accepted = peer.accept(); // never reads
			AIOConnection connection = opened.poll(10, TimeUnit.SECONDS);
			// 1000 events of 30000 characters each are far more than the socket buffers hold, so
			// the writer stalls on a peer that never reads.
			char[] text = new char[30000];
			Arrays.fill(text, 'x');
			for (int i = 0; i < 1000; i++)
				connection.pushEvent(events.create(0x05000001, "C", new HZHString(new String(text))));
			Thread.sleep(500); // the socket buffers are full, the writer waits for a free slot
			// A linger of 0 makes close reset the connection, so the pending write fails instead
			// of waiting.
			accepted.setSoLinger(true, 0);
			accepted.close();
			// The writer flag is polled for up to 5 s; it has to drop to false once the failed
			// write ends the writing task.
			long deadline = System.currentTimeMillis() + 5000;
			while (connection.writtingTaskRunning && System.currentTimeMillis() < deadline)
				Thread.sleep(20);
			assertFalse(connection.writtingTaskRunning);
		}
	}

	@Test
	public void sslChannelConnectorServesTwoClientsAtOnce() throws Exception {
		int port = freePort();
		Recorder s = new Recorder();
		ConnectorBase server = connector("SslSocketChannelConnector", port, "S", s);
		server.start(-1);
		Recorder r1 = new Recorder(), r2 = new Recorder();
		ConnectorBase c1 = connector("SslSocketChannelConnector", -1, "C1", r1);
		ConnectorBase c2 = connector("SslSocketChannelConnector", -1, "C2", r2);
		c1.connect("127.0.0.1", port);
		c2.connect("127.0.0.1", port);
		assertEquals("connected S", r1.next());
		assertEquals("connected S", r2.next());
		// The two clients race, so the server's two records are compared as a set.
		assertEquals(new HashSet<String>(Arrays.asList("connected C1", "connected C2")), new HashSet<String>(Arrays.asList(s.next(), s.next())));
		c1.writeEvent("S", events.create(0x05000001, "C1", new HZHString("one")));
		c2.writeEvent("S", events.create(0x05000001, "C2", new HZHString("two")));
		assertEquals(new HashSet<String>(Arrays.asList("one", "two")), new HashSet<String>(Arrays.asList(s.next(), s.next())));
	}

	@Test
	public void sslClientsRefuseACertificateThatDoesNotNameTheHost() throws Exception {
		// The test certificate names 127.0.0.1 and localhost; 127.0.0.2 reaches the same server.
		for (String kind : Arrays.asList("SslSocketConnector", "SslSocketChannelConnector")) {
			int port = freePort();
			Recorder s = new Recorder();
			ConnectorBase server = connector(kind, port, "S", s), client = connector(kind, -1, "C", new Recorder());
			server.start(-1);
			client.connect("127.0.0.2", port);
			// Polls seen directly with a 2 s timeout: the client rejects the host name mismatch,
			// so the server listener must record nothing.
			assertNull(kind, s.seen.poll(2, TimeUnit.SECONDS));
			assertFalse(kind, client.hasPeer("S"));
		}
	}

	@Test
	public void compositeConnectorRoutesConnectByHost() throws Exception {
		int port = freePort();
		ConnectorBase server = connector("SocketChannelConnector", port, "S", new Recorder());
		server.start(-1);
		// No listeners here; the composite's listener receives the callbacks instead.
		ConnectorBase byName = connector("SocketChannelConnector", -1, "A", null), byAddress = connector("SocketChannelConnector", -1, "B", null);
		Map<String, IConnector> routes = new LinkedHashMap<String, IConnector>();
		routes.put("localhost", byName);
		routes.put("127\\.0\\.0\\.\\d+", byAddress);
		CompositeConnector composite = new CompositeConnector(routes, peer("X"));
		made.removeAll(routes.values()); // the composite disposes them
		made.add(composite);
		Recorder r = new Recorder();
		composite.setListener(r);
		composite.connect("127.0.0.1", port);
		assertEquals("connected S", r.next());
		assertTrue(byAddress.hasPeer("S"));
		assertFalse(byName.hasPeer("S"));
		// a newer connection of the same peer stays when the older one goes
		composite.connect("localhost", port);
		assertEquals("connected S", r.next());
		// Closing the older connection reports the disconnect, but the composite must then return
		// byName's connection for the same peer.
		byAddress.getConnection("S").close();
		assertEquals("disconnected S", r.next());
		assertTrue(composite.getConnection("S") == byName.getConnection("S"));
	}

	@Test
	public void refusedTokenClosesTheConnection() throws Exception {
		int port = freePort();
		final List<String> asked = new ArrayList<String>();
		Recorder s = new Recorder();
		Capturing server = new Capturing(port, "S"), client = new Capturing(-1, "C");
		server.setListener(s);
		// asked.add always returns true, so whether a token is accepted depends only on it not
		// being "bad".
		server.setAuthorizer((token, local) -> asked.add(token) && !"bad".equals(token));
		server.start(-1);
		client.connect("127.0.0.1", port, "bad");
		long deadline = System.currentTimeMillis() + 10000;
		// last stays null until the connection opens; the loop waits up to 10 s for its channel to
		// close.
		while ((client.last == null || client.last.getChannel().isOpen()) && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertFalse(client.last.getChannel().isOpen());
		assertEquals(Arrays.asList("bad"), asked);
		// A refused connection never reaches the server listener.
		assertNull(s.seen.poll());
	}

	@Test
	public void channelQueuedWhileTheLastOneLeavesIsStillSelected() throws Exception {
		FixedSelectorPolicyPool pool = new FixedSelectorPolicyPool(10);
		Pipe first = Pipe.open(), second = Pipe.open();
		first.source().configureBlocking(false);
		second.source().configureBlocking(false);
		BlockingQueue<SelectionKey> ready = new LinkedBlockingQueue<SelectionKey>();
		pool.register(first.source(), (cb, key) -> ready.add(key), SelectionKey.OP_READ);
		Thread.sleep(200); // the selector loop runs now, so the next channel is queued for it
		pool.register(second.source(), (cb, key) -> ready.add(key), SelectionKey.OP_READ);
		// Unregistering the first channel while the second is still queued must not drop the
		// second.
		pool.unregister(first.source());
		// One byte makes the second source readable, which fires its callback.
		second.sink().write(ByteBuffer.wrap(new byte[] { 1 }));
		SelectionKey key = ready.poll(5, TimeUnit.SECONDS);
		assertTrue(key != null && key.channel() == second.source());
		pool.shutdown();
	}

	@Test
	public void channelUnregisteredWhileQueuedIsNeverSelected() throws Exception {
		FixedSelectorPolicyPool pool = new FixedSelectorPolicyPool(10);
		Pipe first = Pipe.open(), second = Pipe.open();
		first.source().configureBlocking(false);
		second.source().configureBlocking(false);
		BlockingQueue<SelectionKey> ready = new LinkedBlockingQueue<SelectionKey>();
		pool.register(first.source(), (cb, key) -> ready.add(key), SelectionKey.OP_READ);
		Thread.sleep(200); // the selector loop runs now, so the next channel is queued for it
		pool.register(second.source(), (cb, key) -> ready.add(key), SelectionKey.OP_READ);
		// Unregistered while still queued, so the selector loop must not register it later.
		pool.unregister(second.source());
		second.sink().write(ByteBuffer.wrap(new byte[] { 1 }));
		assertNull(ready.poll(1500, TimeUnit.MILLISECONDS)); // past the loop's 1000 ms selection timeout
		pool.shutdown();
	}

	/**
	 * Keeps the open timeout (3 s by default) out of the way, so only the authorizer can close.
	 */
	class Capturing extends SocketChannelConnector {
		/**
		 * The most recent connection, set on the connector's thread and polled by the test thread.
		 */
		SocketChannelConnection last;

		Capturing(int port, String id) {
			super(port, peer(id), new BuiltInTypesCoderFactory(), ConnectorsTest.this.scheduler, ConnectorsTest.this.events);
			made.add(this);
		}

		@Override
		protected void onNewConnection(PeerConnection connection, boolean incoming, String token) {
			((NetworkConnectionBase) connection).setOpenTimeoutInSeconds(30);
			// Assigned before the super call, so the field is set even if that call closes the
			// connection.
			last = (SocketChannelConnection) connection;
			super.onNewConnection(connection, incoming, token);
		}
	}

	ConnectorBase connector(String kind, int port, String id, Recorder listener) {
		BuiltInTypesCoderFactory factory = new BuiltInTypesCoderFactory();
		ConnectorBase connector;
		if (kind.equals("Connector"))
			connector = new Connector(port, peer(id), factory, scheduler, events);
		else if (kind.equals("SocketChannelConnector"))
			connector = new SocketChannelConnector(port, peer(id), factory, scheduler, events);
		else if (kind.equals("AIOConnector"))
			connector = new AIOConnector(port, peer(id), factory, scheduler, events);
		else if (kind.equals("SslSocketConnector")) {
			SslSocketConnector ssl = new SslSocketConnector(port, peer(id), factory, scheduler, events);
			ssl.setServerKeyStoreFile(keyStore);
			ssl.setServerKeyStorePassword(GatewayStandIn.PASSWORD);
			ssl.setServerKeyPassword(GatewayStandIn.PASSWORD);
			connector = ssl;
		} else {
			SslSocketChannelConnector ssl = new SslSocketChannelConnector(port, peer(id), factory, scheduler, events);
			ssl.setServerKeyStoreFile(keyStore);
			ssl.setServerKeyStorePassword(GatewayStandIn.PASSWORD);
			ssl.setServerKeyPassword(GatewayStandIn.PASSWORD);
			connector = ssl;
		}
		// A null listener leaves the connector without one, as the composite routing test needs.
		if (listener != null)
			connector.setListener(listener);
		made.add(connector);
		return connector;
	}

	static HZHPeer peer(String id) {
		HZHPeer peer = new HZHPeer();
		peer.setId(id);
		return peer;
	}

	/**
	 * Binds port 0 so the system picks a free port, then closes it; another process can take the
	 * port before the test binds it.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static class Recorder implements IConnector.IListener {
		final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();

		/**
		 * Returns null after 10 s with no record, so the assertion fails instead of the test
		 * hanging.
		 */
		String next() throws InterruptedException {
			return seen.poll(10, TimeUnit.SECONDS);
		}

		@Override
		public void onConnected(PeerConnection connection) {
			seen.add("connected " + connection.getRemotePeer().getId());
		}

		@Override
		public void onEvent(HZHEvent event, PeerConnection connection) {
			// Every event's data is cast to HZHString; String.valueOf records a null value as
			// "null".
			seen.add(String.valueOf(((HZHString) event.getData()).getValue()));
		}

		@Override
		public void onDisconnected(PeerConnection connection, HZHError error) {
			seen.add("disconnected " + connection.getRemotePeer().getId());
		}

		@Override
		public void onStart(IConnector connector) {
		}

		@Override
		public void onStop(IConnector connector) {
		}
	}
}
