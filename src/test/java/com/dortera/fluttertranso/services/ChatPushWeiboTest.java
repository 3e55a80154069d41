/*
 * Runs the chat, push and weibo channels end to end against a GatewayStandIn on loopback,
 * connected before each test. Every request the gateway answers is added to a synchronized list,
 * because the gateway may add to it from other threads while the test reads it. until pumps the
 * looper in steps of 5, at most 2000 times, and then asserts the condition, so a timeout fails as
 * an ordinary assertion. The chat test covers sending, storing, unread counts and paged history;
 * the push test covers duplicate suppression, replay on listen and reports; the weibo test serves
 * index files from a local HttpServer.
 */
package com.dortera.fluttertranso.services;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dortera.fluttertranso.PluginTestCase;
import com.dortera.gateway.GatewayStandIn;
import com.sun.net.httpserver.HttpServer;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHRequest;
import com.telnevan.model.HZHResponse;

import io.flutter.plugin.common.EventChannel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 7 to 9 through the plugin as registerWith joins it, with the gateway stand-in on loopback.
 */
public class ChatPushWeiboTest extends PluginTestCase {
    private GatewayStandIn gateway;
    private final List<HZHRequest> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void connect() throws IOException {
        gateway = new GatewayStandIn(5991, 5994, new File("target/test-keys")) {
            @Override
            protected HZHResponse answer(HZHRequest request) {
                requests.add(request);
                return super.answer(request);
            }
        };
        call("base", "connect", "gateway", "127.0.0.1");
        // 8 is the status getStatus reports once the plugin is connected to the running gateway,
        // the same value ConnectTest expects.
        until(() -> Integer.valueOf(8).equals(host.call("base", "getStatus", null).value));
    }

    @After
    @Override
    public void dispose() throws IOException {
        super.dispose();
        MyContext.getInstance().setServerClock(0, 0); // dispose keeps the clock; other tests expect 0 before connect
        gateway.stop();
    }

    private void until(BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++)
            host.runLooper(5);
        assertTrue(condition.getAsBoolean());
    }

    private List<?> messages(String sessionId, int count, boolean rewind) {
        return (List<?>) field(call("chat", "getHistory", "sessionId", sessionId, "count", count, "rewind", rewind), "messages");
    }

    private Object field(Object map, String key) {
        return ((Map<?, ?>) map).get(key);
    }

    private Map<?, ?> chat(String method, String from, String to, String text, Object... more) {
        // Builds a user-scope chat message by default; extra pairs such as rowId or status are
        // appended after these.
        List<Object> args = new ArrayList<>(asList("from", from, "to", to, "scope", "user", "type", "chat", "message", text));
        args.addAll(asList(more));
        return (Map<?, ?>) call("chat", method, args.toArray());
    }

    @Test
    public void chat() {
        call("chat", "init", "userId", "u1");
        Map<?, ?> sent = chat("send", "u1", "u2", "hi");
        // A sent message comes back with status 1 and a positive push id and timestamp.
        assertEquals(1, sent.get("status"));
        assertTrue((Long) sent.get("pushId") > 0 && (Long) sent.get("timestamp") > 0);
        Object a = chat("storage", "u3", "u1", "a").get("rowId"), b = chat("storage", "u3", "u1", "b").get("rowId");
        // updateMessage rewrites the text, status and timestamp of a stored row: a becomes a2 at
        // 1000, and b keeps its text at 2000.
        chat("updateMessage", "u3", "u1", "a2", "rowId", a, "status", 2, "timestamp", 1000L);
        chat("updateMessage", "u3", "u1", "b", "rowId", b, "status", 2, "timestamp", 2000L);
        // Without rowId, the update is refused with this code.
        assertEquals("ROWID_MISSING", reply("chat", "updateMessage", "message", "x").code);

        List<?> sessions = (List<?>) call("chat", "getSessions", "count", 10);
        // u3, with two incoming stored messages, is expected before u2. Its last message is b, the
        // one with the later timestamp.
        assertEquals(asList("u3", "u2"), asList(field(sessions.get(0), "sessionId"), field(sessions.get(1), "sessionId")));
        assertEquals(asList(2, 0), asList(field(sessions.get(0), "unread"), field(sessions.get(1), "unread")));
        assertEquals("b", field(field(sessions.get(0), "lastMessage"), "message"));
        // setRead with a message id clears one unread, taking the count from 2 to 1; setRead with
        // a session id clears the rest.
        call("chat", "setRead", "messageId", a);
        assertEquals(1, field(((List<?>) call("chat", "getSessions", "count", 1)).get(0), "unread"));
        call("chat", "setRead", "sessionId", "u3");
        assertEquals(0, field(((List<?>) call("chat", "getSessions", "count", 1)).get(0), "unread"));

        // Without rewind, each call continues backward from where the previous one stopped: first
        // b, then a2.
        assertEquals("b", field(messages("u3", 1, false).get(0), "message"));
        assertEquals("a2", field(messages("u3", 1, false).get(0), "message"));
        // Rewinding restarts at the newest message, and the reply reports index 1 after returning
        // one message.
        Map<?, ?> rewound = (Map<?, ?>) call("chat", "getHistory", "sessionId", "u3", "count", 1, "rewind", true);
        assertEquals(1, rewound.get("index"));
        assertEquals("b", field(((List<?>) rewound.get("messages")).get(0), "message"));
        call("chat", "closeHistory", "sessionId", "u3");

        // Deleting a leaves only b; clearing the session then leaves no messages.
        call("chat", "delete", "id", a);
        assertEquals(1, messages("u3", 10, true).size());
        call("chat", "clearSession", "sessionId", "u3");
        assertEquals(0, messages("u3", 10, true).size());
        // Resending the first sent row gives it status 1 again under a new push id.
        Map<?, ?> resent = (Map<?, ?>) call("chat", "resend", "id", sent.get("rowId"));
        assertEquals(1, resent.get("status"));
        assertNotEquals(sent.get("pushId"), resent.get("pushId"));
        call("chat", "clearNotification");
        // Each of these calls, made without its id, fails with the matching message.
        assertEquals("invalid object id", reply("chat", "delete").message);
        assertEquals("invalid object id", reply("chat", "resend").message);
        assertEquals("invalid session id", reply("chat", "clearSession").message);

        assertEquals(0, messages("u2", 0, false).size()); // opens a history on u1's store
        call("chat", "init", "userId", "u4");
        // The history opened under u1 must not be reused after init switches to u4, so u2's
        // history is empty.
        assertEquals(0, messages("u2", 10, false).size());
    }

    @Test
    public void push() {
        call("chat", "init", "userId", "u1");
        call("push", "init", "userId", "u1");
        for (int i = 0; i < 5; i++, host.runLooper(20))
            System.gc(); // the requester holds the first report's callback weakly
        List<Object> pushIds = new ArrayList<>();
        // Records only events that carry a pushId, in arrival order. The same sink is attached
        // again on the later host.
        EventChannel.EventSink sink = new EventChannel.EventSink() {
            public void success(Object event) {
                if (field(event, "pushId") != null)
                    pushIds.add(field(event, "pushId"));
            }

            public void error(String code, String message, Object details) {
            }

            public void endOfStream() {
            }
        };
        host.listen("pushevent", sink);
        gateway.command("push {\"pushId\":5000000001,\"type\":\"note\"}");
        until(() -> pushIds.size() == 1);
        // The repeated 5000000001 must not be delivered again, so the count reaches 2 only through
        // the chat push.
        gateway.command("push {\"pushId\":5000000001,\"type\":\"note\"}");
        gateway.command("push {\"pushId\":5000000002,\"type\":\"chat\",\"scope\":\"user\",\"from\":\"u2\",\"to\":\"u1\",\"message\":\"hey\"}");
        until(() -> pushIds.size() == 2);
        // Extra looper time gives a late duplicate the chance to show up before the list is
        // checked.
        host.runLooper(100);
        assertEquals(asList(5000000001L, 5000000002L), pushIds);
        Object received = messages("u2", 10, false).get(0);
        // The chat push is filed in u1's history with u2 and has status 2.
        assertEquals(asList("hey", 2), asList(field(received, "message"), field(received, "status")));

        // Cancelling the stream and listening again replays every push not yet marked as handled.
        Runnable relisten = () -> {
            host.cancel("pushevent");
            pushIds.clear();
            host.listen("pushevent", sink);
            host.runLooper(50);
        };
        relisten.run();
        assertEquals(asList(5000000001L, 5000000002L), pushIds);
        // Marking 5000000001 as handled drops it from the next replay.
        call("push", "setHandled", "ids", asList(5000000001L));
        relisten.run();
        assertEquals(asList(5000000002L), pushIds);
        // A second push init sends a pushReport whose pushId list holds both ids. The loop scans
        // the recorded requests under the list's own lock, because a synchronizedList does not
        // lock iteration by itself.
        call("push", "init", "userId", "u1");
        until(() -> {
            synchronized (requests) {
                for (HZHRequest request : requests)
                    if ("pushReport".equals(request.getType())
                            && ((HZHMap) request.getData()).getList("pushId", Long.class).equals(asList(5000000001L, 5000000002L)))
                        return true;
            }
            return false;
        });

        MyContext.getInstance().dispose(); // a restart where Flutter listens before push init
        // The new host is registered and listened to before connect and push init, and the sink
        // receives 5000000003 live. push init then replays 5000000002, which is still unhandled,
        // while the handled 5000000001 stays out.
        register();
        host.listen("pushevent", sink);
        pushIds.clear();
        call("base", "connect", "gateway", "127.0.0.1");
        until(() -> Integer.valueOf(8).equals(host.call("base", "getStatus", null).value));
        gateway.command("push {\"pushId\":5000000003,\"type\":\"note\"}");
        until(() -> pushIds.size() == 1);
        call("push", "init", "userId", "u1");
        assertEquals(asList(5000000003L, 5000000002L), pushIds);
    }

    /**
     * Writes each long as 8 big-endian bytes, in order, so index(1, 1, 2, 0) produces the pairs
     * (1, 1) and (2, 0), each 16 bytes long.
     */
    private static byte[] index(long... pairs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (long l : pairs)
            out.writeLong(l);
        return bytes.toByteArray();
    }

    @Test
    public void weibo() throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the bytes stored under the request path, or a 404 with no body, since a length of
        // -1 means no response body. The map can change between calls.
        web.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            // Before weibo init, the call fails with code 515.
            assertEquals("515", reply("weibo", "getIndexes", "type", "home").code);
            files.put("/100/u100.p.ids", index(1, 1, 2, 0, 3, 4));
            files.put("/100/u100.p.ids.md5", "m1".getBytes());
            files.put("/200/u200.s.ids", index(10, 1, 11, 4, 12, 2));
            files.put("/200/u200.s.ids.md5", "s1".getBytes());
            gateway.command("permission u200 3");
            call("weibo", "init", "userId", "u100", "indexPath", "http://127.0.0.1:" + web.getAddress().getPort());
            // The home file holds the pairs (1, 1), (2, 0) and (3, 4), and is expected newest
            // first as 3, 2, 1. friends leaves out 2, the pair with 0. u200's user index, with
            // permission 3 set on the gateway, leaves out 11, the pair with 4.
            assertArrayEquals(new long[]{3, 2, 1}, (long[]) call("weibo", "getIndexes", "type", "home"));
            assertArrayEquals(new long[]{3, 1}, (long[]) call("weibo", "getIndexes", "type", "friends"));
            assertArrayEquals(new long[]{12, 10}, (long[]) call("weibo", "getIndexes", "type", "user", "userId", "u200"));
            files.put("/100/u100.p.ids", index(7, 1));
            // Changing only the ids file leaves the answer unchanged while the .md5 file reads the
            // same. Once the .md5 changes, the new file is read and the result is 7.
            assertArrayEquals(new long[]{3, 2, 1}, (long[]) call("weibo", "getIndexes", "type", "home"));
            files.put("/100/u100.p.ids.md5", "m2".getBytes());
            assertArrayEquals(new long[]{7}, (long[]) call("weibo", "getIndexes", "type", "home"));
        } finally {
            web.stop(0);
        }
    }
}
