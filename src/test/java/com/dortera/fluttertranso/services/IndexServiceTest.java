/*
 * Drives the index service through the plugin's call and reply helpers, covering int and String
 * indexes, switching users and error replies. Each index must be prepared with a type before put,
 * contains, get, count, remove or clear is used on it. Close drops the prepared index but keeps
 * its entries: after preparing "ids" again, count still gives 2.
 */
package com.dortera.fluttertranso.services;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.dortera.fluttertranso.PluginTestCase;

import io.flutter.host.FlutterHost;

import org.junit.Test;

public class IndexServiceTest extends PluginTestCase {
    @Test
    public void intIndex() {
        // Int values come back from get as longs, so the expected lists hold 30L and similar
        // rather than ints.
        call("index", "prepare", "index", "ids", "type", "int");
        call("index", "put", "index", "ids", "values", asList(30, 10, 20));
        assertEquals(asList(true, false), call("index", "contains", "index", "ids", "values", asList(10, 50)));
        // Values come back in put order. Puts of 30, 10, 20 with offset 0 and limit 2 give [30,
        // 10]. With desc true the order is 20, 10, 30, and offset 1 skips 20; limit 5 is more than
        // the two values left.
        assertEquals(asList(30L, 10L), call("index", "get", "index", "ids", "offset", 0, "limit", 2, "desc", false));
        assertEquals(asList(10L, 30L), call("index", "get", "index", "ids", "offset", 1, "limit", 5, "desc", true));
        assertEquals(3, call("index", "count", "index", "ids"));
        call("index", "remove", "index", "ids", "values", asList(10));
        // Removing 10 leaves the remaining values in put order, 30 then 20.
        assertEquals(asList(30L, 20L), call("index", "get", "index", "ids", "offset", 0, "limit", 5, "desc", false));
        call("index", "close", "index", "ids");
        // Once closed, the index answers with a METHOD FAILED reply instead of a result until it
        // is prepared again.
        assertEquals("METHOD FAILED", reply("index", "count", "index", "ids").code);
        call("index", "prepare", "index", "ids", "type", "int");
        assertEquals(2, call("index", "count", "index", "ids"));
        call("index", "clear", "index", "ids");
        assertEquals(0, call("index", "count", "index", "ids"));
    }

    @Test
    public void putStoresTheNewIdsAfterAnExistingOne() {
        call("index", "prepare", "index", "seen", "type", "int");
        call("index", "put", "index", "seen", "values", asList(10));
        // The batch's first value is already stored, yet the value after it is still added, so 40
        // is found.
        call("index", "put", "index", "seen", "values", asList(10, 40));
        assertEquals(asList(true, true), call("index", "contains", "index", "seen", "values", asList(10, 40)));
    }

    @Test
    public void stringIndexAndUsers() {
        call("index", "prepare", "index", "tags", "type", "String");
        // A value containing an apostrophe is stored and matched unchanged.
        call("index", "put", "index", "tags", "values", asList("a", "O'Brien"));
        assertEquals(asList(true, false), call("index", "contains", "index", "tags", "values", asList("O'Brien", "b")));
        // Under user u1 the tags index starts empty, and "b" is put only there. After the next
        // init, get shows the earlier two values without "b".
        call("index", "init", "userId", "u1");
        assertEquals(0, call("index", "count", "index", "tags"));
        call("index", "put", "index", "tags", "values", asList("b"));
        call("index", "init", "userId", "");
        assertEquals(asList("a", "O'Brien"), call("index", "get", "index", "tags", "offset", 0, "limit", 5, "desc", false));
    }

    @Test
    public void unpreparedIndexAndUnknownTypeAreErrors() {
        FlutterHost.Reply unprepared = reply("index", "put", "index", "none", "values", asList(1));
        // The reply message is compared word for word, so the service's wording must not change.
        assertEquals("Indexer should be prepare before using it", unprepared.message);
        FlutterHost.Reply unknown = reply("index", "prepare", "index", "f", "type", "float");
        assertEquals("INDEX FAILED", unknown.code);
        assertEquals("unsupport index type:float", unknown.message);
    }
}
