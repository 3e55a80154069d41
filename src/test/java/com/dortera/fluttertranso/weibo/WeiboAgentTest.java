package com.dortera.fluttertranso.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortera.fluttertranso.ICallback;
import com.dortera.fluttertranso.cache.HZHCacheProxy;
import com.dortera.fluttertranso.util.IDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WeiboAgentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void authorizeFollowsTheWorkedExamples() {
        WeiboAgent agent = new WeiboAgent(null, null, "http://127.0.0.1/");
        assertTrue(agent.authorize(5, 3));
        assertFalse(agent.authorize(4, 3));
        assertFalse(agent.authorize(Long.MIN_VALUE, Long.MIN_VALUE | 2));
    }

    @Test
    public void aNegativeIdRemovesTheEntry() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (long l : new long[]{1, 1, 2, 1, 3, 1, -2, 0})
            out.writeLong(l);
        WeiboAgent agent = new WeiboAgent(new HZHCacheProxy<>(tmp.getRoot(), 1, 1 << 20), null, "http://127.0.0.1/");
        agent.downloader = new IDownloader() {
            public void downloadText(String url, ICallback<String> callback) {
                callback.onResult("md5");
            }

            public InputStream getStream(String url) {
                return new ByteArrayInputStream(bytes.toByteArray());
            }
        };
        List<Long> ids = new ArrayList<>();
        agent.getAllWeibos("u100", new ICallback<IWeiboAgent.WeiboIndexResult>() {
            public void onResult(IWeiboAgent.WeiboIndexResult result) {
                for (IWeiboAgent.WeiboIndex index : result.getIndexList())
                    ids.add(index.id);
            }

            public void onError(Throwable e, Object data) {
            }
        });
        assertEquals(List.of(3L, 1L), ids);
    }
}
