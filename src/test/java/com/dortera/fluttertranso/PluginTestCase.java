/*
 * Base class for tests that reach the plugin only through FlutterHost channel calls. Each test
 * gets its own host, but MyContext is a shared singleton, so it is disposed after every test to
 * keep connections and state from leaking into the next test.
 */
package com.dortera.fluttertranso;

import static org.junit.Assert.assertEquals;

import com.dortera.fluttertranso.services.MyContext;

import io.flutter.host.FlutterHost;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Registers the plugin with a fresh host before each test and disposes MyContext after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {
    protected FlutterHost host;

    @Before
    public void register() {
        host = new FlutterHost();
        FlutterTransoPlugin.registerWith(host);
    }

    @After
    public void dispose() throws IOException {
        MyContext.getInstance().dispose();
    }

    /**
     * Builds a map from alternating String keys and values. An odd count throws, a non-String key
     * throws, and a repeated key keeps its last value.
     */
    protected static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    protected FlutterHost.Reply reply(String channel, String method, Object... keyValues) {
        return host.call(channel, method, map(keyValues));
    }

    /**
     * Fails with the full reply text unless the reply kind is success, then returns the reply
     * value.
     */
    protected Object call(String channel, String method, Object... keyValues) {
        FlutterHost.Reply reply = reply(channel, method, keyValues);
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }
}
