/*
 * Runs WeiboAgent against in-memory downloaders and requesters. It covers authorize, building the
 * id list from a downloaded binary index, fetching again a changed index that failed to download,
 * and passing a failed permission query on to the caller's callback. Files serves a fixed checksum
 * text and the bytes held in index. Result collects the ids of each delivered WeiboIndex, in
 * delivery order, or the error.
 */
package com.dortera.fluttertranso.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortera.fluttertranso.ICallback;
import com.dortera.fluttertranso.IRequester;
import com.dortera.fluttertranso.RequestEvent;
import com.dortera.fluttertranso.cache.HZHCacheProxy;
import com.dortera.fluttertranso.util.IDownloader;
import com.telnevan.model.HZHResponse;
import com.telnevan.task.IFuture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WeiboAgentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Serves md5 as every checksum file and index as every index file; a null index fails to
     * download.
     */
    static class Files implements IDownloader {
        /**
         * Returned for every checksum download; setting a different value makes the agent see a
         * changed index.
         */
        String md5 = "md5";
        byte[] index;

        public void downloadText(String url, ICallback<String> callback) {
            callback.onResult(md5);
        }

        public InputStream getStream(String url) throws IOException {
            if (index == null)
                throw new IOException("connection reset");
            return new ByteArrayInputStream(index);
        }
    }

    /**
     * DataOutputStream writes each long as 8 big-endian bytes, so index(1, 1) gives 16 bytes: one
     * two-long pair.
     */
    static byte[] index(long... pairs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (long l : pairs)
            out.writeLong(l);
        return bytes.toByteArray();
    }

    static class Result implements ICallback<IWeiboAgent.WeiboIndexResult> {
        List<Long> ids = new ArrayList<>();
        Throwable error;

        public void onResult(IWeiboAgent.WeiboIndexResult result) {
            for (IWeiboAgent.WeiboIndex index : result.getIndexList())
                ids.add(index.id);
        }

        public void onError(Throwable e, Object data) {
            error = e;
        }
    }

    @Test
    public void authorizeFollowsTheWorkedExamples() {
        // authorize needs neither a cache nor a requester, so both are null here.
        WeiboAgent agent = new WeiboAgent(null, null, "http://127.0.0.1/");
        assertTrue(agent.authorize(5, 3));
        assertFalse(agent.authorize(4, 3));
        assertFalse(agent.authorize(Long.MIN_VALUE, Long.MIN_VALUE | 2));
    }

    @Test
    public void aNegativeIdRemovesTheEntry() throws IOException {
        WeiboAgent agent = new WeiboAgent(new HZHCacheProxy<>(tmp.getRoot(), 1, 1 << 20), null, "http://127.0.0.1/");
        Files files = new Files();
        // Pairs (1,1), (2,1), (3,1), (-2,0): the negative id -2 removes entry 2, leaving 3 and 1,
        // delivered in that order.
        files.index = index(1, 1, 2, 1, 3, 1, -2, 0);
        agent.downloader = files;
        Result result = new Result();
        agent.getAllWeibos("u100", result);
        assertEquals(List.of(3L, 1L), result.ids);
    }

    @Test
    public void aChangedIndexThatFailedToDownloadIsFetchedNextTime() throws IOException {
        WeiboAgent agent = new WeiboAgent(new HZHCacheProxy<>(tmp.getRoot(), 1, 1 << 20), null, "http://127.0.0.1/");
        Files files = new Files();
        files.index = index(1, 1);
        agent.downloader = files;
        agent.getAllWeibos("u100", new Result());
        // The checksum now differs from the stored one, and the null index makes getStream throw
        // IOException, which must reach onError.
        files.md5 = "changed";
        files.index = null;
        Result failed = new Result(), next = new Result();
        agent.getAllWeibos("u100", failed);
        assertTrue(failed.error instanceof IOException);
        // The checksum is still "changed", as in the failed call. The index must be downloaded
        // again because the failure stored nothing, giving 2 then 1.
        files.index = index(1, 1, 2, 1);
        agent.getAllWeibos("u100", next);
        assertEquals(List.of(2L, 1L), next.ids);
    }

    @Test
    public void aFailedPermissionQueryReachesTheCaller() throws IOException {
        WeiboAgent agent = new WeiboAgent(new HZHCacheProxy<>(tmp.getRoot(), 1, 1 << 20), new IRequester() {
            public IFuture<HZHResponse> send(RequestEvent event) {
                return null;
            }

            public void send(RequestEvent event, WeakReference<ICallback<HZHResponse>> callback) {
                // Every request fails at once with an IOException passed to the weakly held
                // callback.
                callback.get().onError(new IOException("connection reset"), null);
            }
        }, "http://127.0.0.1/");
        Result result = new Result();
        agent.getUserWeibos("u100", result);
        assertTrue(result.error instanceof IOException);
    }
}
