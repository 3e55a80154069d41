/*
 * Checks that PushReporter keeps an id whose report failed and sends it again on each
 * scheduleReport until a 200 answer comes back. The requester records the pushId list of each
 * pushReport request it gets. It answers the first request with an IOException, the next with 500
 * and every later one with 200. A blocking queue passes each list to the test thread, which waits
 * up to five seconds for it.
 */
package com.dortera.fluttertranso.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dortera.fluttertranso.ICallback;
import com.dortera.fluttertranso.IRequester;
import com.dortera.fluttertranso.RequestEvent;
import com.telnevan.model.HZHResponse;
import com.telnevan.model.HZHString;
import com.telnevan.task.IFuture;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushReporterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void idsOfAFailedReportAreReportedAgain() throws Exception {
        LinkedBlockingQueue<List<Long>> reports = new LinkedBlockingQueue<>();
        IRequester gateway = new IRequester() {
            // 0 makes the next send fail through onError; any other value is sent as the response
            // code.
            int code = 0; // no answer, then 500, then 200

            public IFuture<HZHResponse> send(RequestEvent event) {
                return null;
            }

            public void send(RequestEvent event, WeakReference<ICallback<HZHResponse>> callback) {
                assertEquals("pushReport", event.getSubType());
                List<Long> ids = event.getRequestData().getList("pushId", Long.class);
                if (code == 0)
                    callback.get().onError(new IOException("offline"), null);
                else
                    callback.get().onResult(HZHResponse.create(code, new HZHString("busy")));
                // The value moves from 0 to 500 and then stays at 200 for every later send.
                code = code == 0 ? 500 : 200;
                // The list is queued only after the callback has run, so the test reads it after
                // the reporter has seen the answer.
                reports.add(ids);
            }
        };
        PushReporter reporter = new PushReporter(tmp.getRoot(), gateway);
        // The first report attempt meets the offline error.
        assertFalse(reporter.report(7));
        assertEquals(Arrays.asList(7L), reports.poll(5, TimeUnit.SECONDS));
        reporter.scheduleReport();
        // The retry gets 500, so 7 is still kept.
        assertEquals(Arrays.asList(7L), reports.poll(5, TimeUnit.SECONDS));
        reporter.scheduleReport();
        // This attempt gets 200.
        assertEquals(Arrays.asList(7L), reports.poll(5, TimeUnit.SECONDS));
        reporter.scheduleReport();
        // After the success the next report carries an empty list, which shows 7 was dropped.
        assertEquals(Arrays.asList(), reports.poll(5, TimeUnit.SECONDS));
    }
}
