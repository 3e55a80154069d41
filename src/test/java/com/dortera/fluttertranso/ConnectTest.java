/*
 * Drives the plugin's base and requester channels through connect cycles and records every event
 * sent on the pushevent channel. connect sends a connect call, then pumps the looper until the
 * status leaves CONNECTING. request sends a request with a fixed event number and the payload {a:
 * 1}, and returns the reply map. One test starts no gateway and expects code 508 before connecting
 * and status 32 after. The other starts GatewayStandIn, connects over plain sockets and then over
 * TLS, and after stopping the gateway waits for the status to leave CONNECTED.
 */
package com.dortera.fluttertranso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortera.fluttertranso.services.MyContext;
import com.dortera.gateway.GatewayStandIn;

import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 3 and 4 against the gateway stand-in on the fixed ports 5991 and 5994 (nothing else may listen there).
 */
public class ConnectTest extends PluginTestCase {
    private final List<Object> events = new ArrayList<>();

    @Before
    public void listen() {
        host.listen("pushevent", new EventChannel.EventSink() {
            public void success(Object event) {
                events.add(event);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            public void endOfStream() {
            }
        });
    }

    private Object connect(Object... keyValues) {
        reply("base", "connect", keyValues);
        return awaitStatus(MyContext.CONNECTING);
    }

    /**
     * Polls at most 100 times, running the looper for 50 each time, while the status still equals
     * leaving. It then runs the looper for 20 more so pending events are delivered before the
     * status is read back over the channel.
     */
    private Object awaitStatus(int leaving) {
        for (int i = 0; i < 100 && MyContext.getInstance().getStatus() == leaving; i++)
            host.runLooper(50);
        host.runLooper(20);
        return host.call("base", "getStatus", null).value;
    }

    private Map<?, ?> request(String request) {
        return (Map<?, ?>) reply("requester", "request", "event", 50331649, "request", request, "data", map("a", 1)).value;
    }

    @Test
    public void requestsBeforeConnectGet508() {
        assertEquals(508, request("echo").get("code"));
        assertEquals(0L, host.call("requester", "getServerClock", null).value);
        assertEquals(32, connect("gateway", "127.0.0.1"));
        assertEquals(map("type", "transo_status_change", "status", 32), events.get(events.size() - 1));
    }

    @Test
    public void connectsPlainAndTlsAndRequests() throws Exception {
        File keys = new File("target/gateway-keys");
        GatewayStandIn gateway = new GatewayStandIn(5991, 5994, keys);
        try {
            assertEquals(8, connect("gateway", "127.0.0.1"));
            assertEquals(map("type", "transo_status_change", "status", 8), events.get(events.size() - 1));
            reply("requester", "init", "token", "t1");
            // The echo reply returns the data that was sent plus the token given to init.
            assertEquals(map("code", 200, "data", map("a", 1, "token", "t1")), request("echo"));
            Map<?, ?> unknown = request("nope");
            assertEquals(404, unknown.get("code"));
            assertEquals("unknown request: nope", unknown.get("error"));
            assertTrue((Long) host.call("requester", "getServerClock", null).value > 0);

            // Points the default JSSE trust store at truststore.jks in the gateway's key
            // directory, so the TLS connect below accepts the gateway's certificate.
            System.setProperty("javax.net.ssl.trustStore", new File(keys, "truststore.jks").getAbsolutePath());
            assertEquals(8, connect("gateway", "127.0.0.1", "ssl", true, "force", true));
            assertEquals(200, request("echo").get("code"));
        } finally {
            gateway.stop();
        }
        awaitStatus(MyContext.CONNECTED);
        // Passing the event list as the message shows every status change if status 4 never
        // appeared.
        assertTrue(events.toString(), events.contains(map("type", "transo_status_change", "status", 4)));
    }
}
