/*
 * Runs ClientPeer against a gateway on two free loopback ports, one plain and one SSL. The gateway
 * is started once for the class with keys from target/test-keys, and the JVM trust store is
 * pointed at them. connect() builds each client with a listener that puts "connected", responses,
 * events and connect failures into seen. next() takes the next item, waiting up to ten seconds, so
 * assertions follow the order of listener calls. The current client is disposed after each test.
 */
package com.dortera.transo.clientlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortera.gateway.GatewayStandIn;
import com.telnevan.BuiltInTypesCoderFactory;
import com.telnevan.Scheduler;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHPeer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ClientPeer against the gateway stand-in on loopback.
 */
public class ClientPeerTest {
	/**
	 * The request event type used for both echo and unknown-type requests.
	 */
	static final int ECHO_EVENT = 50331649;
	static GatewayStandIn gateway;
	/**
	 * clients grows with each connect, so each peer gets its own id: client1, client2 and so on.
	 */
	static int port, sslPort, clients;

	ClientPeer client;
	final BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>();

	@BeforeClass
	public static void startGateway() throws IOException {
		File keys = new File("target/test-keys");
		port = freePort();
		sslPort = freePort();
		gateway = new GatewayStandIn(port, sslPort, keys);
		// The SSL client must trust the gateway's key, so the property is set here, before the
		// first SSL connection is made.
		System.setProperty("javax.net.ssl.trustStore", new File(keys, "truststore.jks").getAbsolutePath());
	}

	@AfterClass
	public static void stopGateway() throws IOException {
		gateway.stop();
	}

	@After
	public void dispose() {
		client.dispose();
	}

	@Test
	public void echoComesBackWithItsDataOnBothPorts() throws Exception {
		// On the second pass, connect disposes the plain client before opening the SSL one.
		for (boolean ssl : new boolean[] { false, true }) {
			connect(ssl);
			client.sendRequest(ECHO_EVENT, "echo", new HZHMap("text", "hi"));
			Response response = (Response) next();
			assertEquals(200, response.getResponse().getCode());
			assertEquals("hi", response.getStringData("text", null));
		}
	}

	@Test
	public void unknownRequestComesBack404WithItsMessage() throws Exception {
		connect(false);
		client.sendRequest(ECHO_EVENT, "nosuch", new HZHMap());
		Response response = (Response) next();
		assertEquals(404, response.getResponse().getCode());
		// The 404 reply's value field must name the unknown type; the assertion message prints
		// that field.
		assertTrue(response.getStringData("value", ""), response.getStringData("value", "").contains("nosuch"));
	}

	@Test
	public void gatewayPushReachesOnEvent() throws Exception {
		connect(false);
		HZHEvent event = null;
		// the gateway counts the client once its side of the open is done, which may come later
		for (int i = 0; i < 50 && event == null; i++) {
			// The push is resent every 200 ms, up to 50 times or about ten seconds, until the
			// client receives one.
			gateway.command("push {\"pushId\": 7, \"type\": \"chat\"}");
			event = (HZHEvent) seen.poll(200, TimeUnit.MILLISECONDS);
		}
		assertEquals(33554440, event.getType());
		assertEquals(7, ((HZHMap) event.getData()).getLong("pushId"));
	}

	@Test
	public void unansweredRequestTimesOutWith509() throws Exception {
		connect(false);
		// With a 100 ms timeout, the request the gateway never answers comes back as a 509
		// response.
		client.setTimeout(100);
		// the gateway answers only request events (high byte 0x03)
		client.sendRequest(0x05000001, "echo", new HZHMap());
		Response response = (Response) next();
		assertEquals(509, response.getResponse().getCode());
	}

	@Test
	public void pendingRequestTimesOutAfterDisposeAndConnectAgain() throws Exception {
		connect(false);
		// This request gets no answer; it stays pending while the echo below is answered.
		client.sendRequest(0x05000001, "echo", new HZHMap());
		// once the echo is answered, the timeout check for the other request is scheduled
		client.sendRequest(ECHO_EVENT, "echo", new HZHMap());
		assertEquals(200, ((Response) next()).getResponse().getCode());
		// After dispose and a new connect, the pending request still ends in a 509 response, and
		// the listener reports it after "connected".
		client.dispose();
		client.setTimeout(100);
		client.connect();
		assertEquals("connected", next());
		assertEquals(509, ((Response) next()).getResponse().getCode());
	}

	@Test
	public void disposeLeavesTheCallersSchedulerRunning() throws Exception {
		// A client built without a listener or connect; only its scheduler is used.
		client = new ClientPeer(new HZHPeer(), "127.0.0.1", port);
		Scheduler own = new Scheduler();
		client.setScheduler(own);
		// Dispose must leave a scheduler set from outside running; the latch shows it still runs a
		// task.
		client.dispose();
		CountDownLatch ran = new CountDownLatch(1);
		own.scheduleOnce(ran::countDown, 0);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		own.dispose();
	}

	@Test
	public void retryAfterAFailedWriteKeepsTokenAndDest() {
		final List<HZHEvent> written = new ArrayList<HZHEvent>();
		client = new ClientPeer(new HZHPeer(), "127.0.0.1", port) {
			// The first write reports failure and every later one succeeds; each event written is
			// recorded.
			protected boolean writeEvent(HZHEvent e) {
				written.add(e);
				return written.size() > 1;
			}
		};
		client.setAutoUploadToken(false);
		// connected and gatewayId are set directly, so doSendReuqest writes without a real
		// connection.
		client.connected = true;
		client.gatewayId = "GT1";
		HZHMap data = new HZHMap("_token", "t1");
		data.putObject("_dest", "d1");
		client.enqueueRequest(ECHO_EVENT, "echo", data);
		// The first send fails, and the second is the retry whose event must still carry the
		// data's token and dest.
		client.doSendReuqest();
		client.doSendReuqest();
		assertEquals("t1", written.get(1).getToken());
		assertEquals("d1", written.get(1).getDest());
	}

	void connect(boolean ssl) throws InterruptedException {
		if (client != null)
			client.dispose();
		HZHPeer peer = new HZHPeer();
		peer.setId("client" + (++clients));
		// This constructor also takes the coder factory and the SSL flag.
		client = new ClientPeer(peer, "127.0.0.1", ssl ? sslPort : port, new BuiltInTypesCoderFactory(), ssl);
		client.setListener(new ClientPeer.IListener() {
			public void onConnected(ClientPeer c) {
				seen.add("connected");
			}

			public void onDisconnected(ClientPeer c) {
			}

			public void onResponse(Response response, ClientPeer c) {
				seen.add(response);
			}

			public void onEvent(HZHEvent event, ClientPeer c) {
				seen.add(event);
			}

			public void onCancelledResponse(HZHEvent event, ClientPeer c) {
			}

			public void onConnectFailed(ClientPeer c) {
				seen.add("connect failed");
			}
		});
		client.connect();
		assertEquals("connected", next());
	}

	Object next() throws InterruptedException {
		return seen.poll(10, TimeUnit.SECONDS);
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; closing the socket releases it for the gateway.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
