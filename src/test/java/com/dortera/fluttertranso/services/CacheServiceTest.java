/*
 * Drives the cache channel through put, get, remove, close, clear, expiry and per-user scoping.
 * The put and get helpers send one key, and for put one value, as single-element keys and values
 * lists, after any extra option pairs. get returns the first element of the answer list.
 */
package com.dortera.fluttertranso.services;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

import com.dortera.fluttertranso.PluginTestCase;

import io.flutter.host.FlutterHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CacheServiceTest extends PluginTestCase {
    private Object put(String cache, String key, Object value, Object... more) {
        List<Object> args = new ArrayList<>(asList(more));
        args.addAll(asList("cacheName", cache, "keys", singletonList(key), "values", singletonList(value)));
        return call("cache", "put", args.toArray());
    }

    private Object get(String cache, String key, Object... more) {
        List<Object> args = new ArrayList<>(asList(more));
        args.addAll(asList("cacheName", cache, "keys", singletonList(key)));
        return ((List<?>) call("cache", "get", args.toArray())).get(0);
    }

    @Test
    public void putGetRemoveClearClose() {
        Map<String, Object> profile = map("name", "Ann", "age", 7);
        // Putting two fresh keys answers false; the next put over an existing key answers true.
        assertEquals(false, call("cache", "put", "cacheName", "c", "keys", asList("userProfile", "u1/push"),
                "values", asList(profile, map("n", 1))));
        assertEquals(true, put("c", "u1/push", map("n", 2)));
        assertEquals(asList(profile, map("n", 2)), call("cache", "get", "cacheName", "c", "keys", asList("userProfile", "u1/push")));
        assertEquals(singletonList(true), call("cache", "remove", "cacheName", "c", "keys", singletonList("userProfile")));
        assertEquals(null, get("c", "userProfile"));
        // A get after close still returns u1/push, so the value outlives close; only clear removes
        // it.
        assertEquals(true, call("cache", "close", "cacheName", "c"));
        assertEquals(map("n", 2), get("c", "u1/push"));
        assertEquals(true, call("cache", "clear", "cacheName", "c"));
        assertEquals(null, get("c", "u1/push"));
        put("c", "u1/push", map("n", 3));
        assertEquals(map("n", 3), get("c", "u1/push"));
        // Without key or keys, the call fails with this code and message instead of answering with
        // an empty list.
        FlutterHost.Reply missing = reply("cache", "get", "cacheName", "c");
        assertEquals("METHOD FAILED", missing.code);
        assertEquals("either key or keys has to be provided.", missing.message);
    }

    @Test
    public void valuesExpireAfterTheirDuration() {
        put("c", "k", map("n", 1), "duration", 500);
        assertEquals(map("n", 1), get("c", "k"));
        // Runs the looper for 600, past the duration of 500, after which the entry reads as null.
        host.runLooper(600);
        assertEquals(null, get("c", "k"));
    }

    @Test
    public void nonGlobalCachesArePerUser() {
        // A cache without global is scoped to the user of the last init: u2 sees nothing in c and
        // u1 sees its value again. g, put and read with global true, is shared across users.
        call("cache", "init", "userId", "u1");
        put("c", "k", map("v", "mine"));
        put("g", "k", map("v", "shared"), "global", true);
        call("cache", "init", "userId", "u2");
        assertEquals(null, get("c", "k"));
        assertEquals(map("v", "shared"), get("g", "k", "global", true));
        call("cache", "init", "userId", "u1");
        assertEquals(map("v", "mine"), get("c", "k"));
    }
}
