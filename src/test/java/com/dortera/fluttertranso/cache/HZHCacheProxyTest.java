/*
 * Exercises HZHCacheProxy on a temporary directory and HZHDataBasedObjectAgent built on top of it.
 * The agent test uses a Requester that answers synchronously inside send, so each callback already
 * holds its result or error when agent.get returns. The Requester also records every request,
 * which separates a cache hit from a network round trip.
 */
package com.dortera.fluttertranso.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortera.fluttertranso.ICallback;
import com.dortera.fluttertranso.IRequester;
import com.dortera.fluttertranso.RequestEvent;
import com.dortera.fluttertranso.TransoException;
import com.telnevan.model.HZHArray;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHResponse;
import com.telnevan.model.HZHString;
import com.telnevan.task.IFuture;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HZHCacheProxyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void expiredValuesAreMissingButKept() throws Exception {
        HZHCacheProxy<HZHMap> cache = new HZHCacheProxy<>(tmp.getRoot(), 1, DiskCacheProxy.MAX_SIZE);
        // With a duration of 1 and a 20 ms sleep, "short" expires. "long", put with 0, is read
        // back through a second proxy on the same directory, so it must have reached disk.
        cache.put("short", new HZHMap("n", 1), 1);
        cache.put("long", new HZHMap("n", 2), 0);
        Thread.sleep(20);
        assertNull(cache.get("short"));
        assertTrue(cache.has("short"));
        assertEquals(new HZHMap("n", 2), new HZHCacheProxy<HZHMap>(tmp.getRoot(), 1, DiskCacheProxy.MAX_SIZE).get("long"));
    }

    @Test
    public void aFailedWriteLeavesTheKeyFreeForTheNextPut() throws Exception {
        // The first write throws as a full disk would. The second put of the same key must still
        // be stored and readable, so a failed write must not leave the key blocked or half
        // written.
        HZHCacheProxy<HZHMap> cache = new HZHCacheProxy<HZHMap>(tmp.getRoot(), 1, DiskCacheProxy.MAX_SIZE) {
            boolean diskFull = true;

            @Override
            protected void writeToOutputStream(CacheItem item, OutputStream out) throws IOException {
                if (diskFull) {
                    diskFull = false;
                    throw new IOException("no space left on device");
                }
                super.writeToOutputStream(item, out);
            }
        };
        cache.put("k", new HZHMap("n", 1));
        cache.put("k", new HZHMap("n", 2));
        assertEquals(new HZHMap("n", 2), cache.get("k"));
    }

    /**
     * Answers every request for ids "7" with a record, for "9" with no answer (an error), any other
     * with 404, and counts the requests.
     */
    static class Requester implements IRequester {
        List<RequestEvent> sent = new ArrayList<>();

        public IFuture<HZHResponse> send(RequestEvent event) {
            throw new UnsupportedOperationException();
        }

        /**
         * Only the first id is inspected. The callback's weak reference is dereferenced
         * immediately on the calling thread, before send returns.
         */
        public void send(RequestEvent event, WeakReference<ICallback<HZHResponse>> callback) {
            sent.add(event);
            HZHArray ids = (HZHArray) event.getRequestData().get("ids");
            if ("9".equals(ids.toList(String.class).get(0))) {
                callback.get().onError(new IOException("connection reset"), null);
                return;
            }
            // A 200 answer carries its records in an array under result, each record keyed by
            // user_id.
            callback.get().onResult("7".equals(ids.toList(String.class).get(0))
                    ? HZHResponse.create(200, new HZHMap("result", HZHArray.fromList(Collections.singletonList(new HZHMap("user_id", "7").putObject("name", "Ann")))))
                    : HZHResponse.create(404, new HZHString("no user")));
        }
    }

    static class Callback implements ICallback<List<IObjectAgent.Entry<String, HZHMap>>> {
        List<IObjectAgent.Entry<String, HZHMap>> result;
        Throwable error;

        public void onResult(List<IObjectAgent.Entry<String, HZHMap>> result) {
            this.result = result;
        }

        public void onError(Throwable e, Object data) {
            error = e;
        }
    }

    @Test
    public void agentAnswersFromTheCacheThenFromTheRequester() throws Exception {
        Requester requester = new Requester();
        HZHDataBasedObjectAgent agent = new HZHDataBasedObjectAgent(new HZHCacheProxy<HZHMap>(tmp.getRoot(), 1, DiskCacheProxy.MAX_SIZE),
                requester, 50331649, "users");
        Callback first = new Callback(), second = new Callback(), missing = new Callback();
        agent.get("7", first);
        agent.get("7", second);
        // Two gets of "7" produce a single request, because the second get is answered from the
        // cache that the first one filled.
        assertEquals(1, requester.sent.size());
        assertEquals("users", requester.sent.get(0).getSubType());
        assertEquals("Ann", first.result.get(0).getValue().getString("name"));
        assertEquals("Ann", second.result.get(0).getValue().getString("name"));
        agent.get("8", missing);
        // A 404 reaches the callback as a TransoException carrying that code, while the transport
        // failure for "9" arrives as the IOException itself.
        assertEquals(404, ((TransoException) missing.error).getCode());
        Callback unanswered = new Callback();
        agent.get("9", unanswered);
        assertTrue(unanswered.error instanceof IOException);
    }
}
