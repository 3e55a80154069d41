package com.dortera.fluttertranso.services;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

import com.dortera.fluttertranso.FlutterTransoPlugin;

import io.flutter.host.FlutterHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    private FlutterHost host;

    @Before
    public void register() {
        host = new FlutterHost();
        FlutterTransoPlugin.registerWith(host);
    }

    @After
    public void dispose() {
        MyContext.getInstance().dispose();
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private Object call(String method, Object... keyValues) {
        FlutterHost.Reply reply = host.call("cache", method, map(keyValues));
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    private Object put(String cache, String key, Object value, Object... more) {
        Map<String, Object> args = map(more);
        args.putAll(map("cacheName", cache, "keys", singletonList(key), "values", singletonList(value)));
        FlutterHost.Reply reply = host.call("cache", "put", args);
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    private Object get(String cache, String key, Object... more) {
        Map<String, Object> args = map(more);
        args.putAll(map("cacheName", cache, "keys", singletonList(key)));
        FlutterHost.Reply reply = host.call("cache", "get", args);
        assertEquals(reply.toString(), "success", reply.kind);
        return ((List<?>) reply.value).get(0);
    }

    @Test
    public void putGetRemoveClearClose() {
        Map<String, Object> profile = map("name", "Ann", "age", 7);
        assertEquals(false, call("put", "cacheName", "c", "keys", asList("userProfile", "u1/push"),
                "values", asList(profile, map("n", 1))));
        assertEquals(true, put("c", "u1/push", map("n", 2)));
        assertEquals(asList(profile, map("n", 2)), call("get", "cacheName", "c", "keys", asList("userProfile", "u1/push")));
        assertEquals(singletonList(true), call("remove", "cacheName", "c", "keys", singletonList("userProfile")));
        assertEquals(null, get("c", "userProfile"));
        assertEquals(true, call("close", "cacheName", "c"));
        assertEquals(map("n", 2), get("c", "u1/push"));
        assertEquals(true, call("clear", "cacheName", "c"));
        assertEquals(null, get("c", "u1/push"));
        put("c", "u1/push", map("n", 3));
        assertEquals(map("n", 3), get("c", "u1/push"));
        FlutterHost.Reply missing = host.call("cache", "get", map("cacheName", "c"));
        assertEquals("METHOD FAILED", missing.code);
        assertEquals("either key or keys has to be provided.", missing.message);
    }

    @Test
    public void valuesExpireAfterTheirDuration() {
        put("c", "k", map("n", 1), "duration", 500);
        assertEquals(map("n", 1), get("c", "k"));
        host.runLooper(600);
        assertEquals(null, get("c", "k"));
    }

    @Test
    public void nonGlobalCachesArePerUser() {
        call("init", "userId", "u1");
        put("c", "k", map("v", "mine"));
        put("g", "k", map("v", "shared"), "global", true);
        call("init", "userId", "u2");
        assertEquals(null, get("c", "k"));
        assertEquals(map("v", "shared"), get("g", "k", "global", true));
        call("init", "userId", "u1");
        assertEquals(map("v", "mine"), get("c", "k"));
    }
}
