package com.dortera.fluttertranso.services;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.dortera.fluttertranso.FlutterTransoPlugin;

import io.flutter.host.FlutterHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexServiceTest {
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

    private FlutterHost.Reply reply(String method, Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            m.put((String) keyValues[i], keyValues[i + 1]);
        return host.call("index", method, m);
    }

    private Object call(String method, Object... keyValues) {
        FlutterHost.Reply reply = reply(method, keyValues);
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    @Test
    public void intIndex() {
        call("prepare", "index", "ids", "type", "int");
        call("put", "index", "ids", "values", asList(30, 10, 20));
        assertEquals(asList(true, false), call("contains", "index", "ids", "values", asList(10, 50)));
        assertEquals(asList(30L, 10L), call("get", "index", "ids", "offset", 0, "limit", 2, "desc", false));
        assertEquals(asList(10L, 30L), call("get", "index", "ids", "offset", 1, "limit", 5, "desc", true));
        assertEquals(3, call("count", "index", "ids"));
        call("remove", "index", "ids", "values", asList(10));
        assertEquals(asList(30L, 20L), call("get", "index", "ids", "offset", 0, "limit", 5, "desc", false));
        call("close", "index", "ids");
        assertEquals("METHOD FAILED", reply("count", "index", "ids").code);
        call("prepare", "index", "ids", "type", "int");
        assertEquals(2, call("count", "index", "ids"));
        call("clear", "index", "ids");
        assertEquals(0, call("count", "index", "ids"));
    }

    @Test
    public void stringIndexAndUsers() {
        call("prepare", "index", "tags", "type", "String");
        call("put", "index", "tags", "values", asList("a", "O'Brien"));
        assertEquals(asList(true, false), call("contains", "index", "tags", "values", asList("O'Brien", "b")));
        call("init", "userId", "u1");
        assertEquals(0, call("count", "index", "tags"));
        call("put", "index", "tags", "values", asList("b"));
        call("init", "userId", "");
        assertEquals(asList("a", "O'Brien"), call("get", "index", "tags", "offset", 0, "limit", 5, "desc", false));
    }

    @Test
    public void unpreparedIndexAndUnknownTypeAreErrors() {
        FlutterHost.Reply unprepared = reply("put", "index", "none", "values", asList(1));
        assertEquals("Indexer should be prepare before using it", unprepared.message);
        FlutterHost.Reply unknown = reply("prepare", "index", "f", "type", "float");
        assertEquals("INDEX FAILED", unknown.code);
        assertEquals("unsupport index type:float", unknown.message);
    }
}
