/*
 * Tracks push message ids in three file-backed journals and uploads newly seen ids to the server
 * in batches. report records each id in processedJournal to spot repeats and queues new ones in
 * reportJournal. checkReport then hands doReport to a single-thread executor once more than
 * REPORT_INTERVAL has passed since the last attempt. doReport moves the queued ids into
 * tempJournal and sends them; MyCallback empties tempJournal afterwards and puts the ids back into
 * reportJournal when the server answers with an error or the request fails.
 */
package com.dortera.fluttertranso.util

import android.util.Log
import com.telnevan.model.HZHMap
import com.telnevan.model.HZHResponse
import com.telnevan.util.HZHArrayUtil
import com.dortera.fluttertranso.ICallback
import com.dortera.fluttertranso.IRequester
import com.dortera.fluttertranso.RequestEvent
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class PushReporter(val cacheDir: File, val requester: IRequester) {

    /**
     * Checked only in init, so a larger processedJournal gets a single shrinkProcessedJournalFile
     * call per construction.
     */
    protected val MAX_PROCESSED_RECORD_TO_KEEP = 20000
    protected val COUNT_PER_CLEAN = 5000


    /**
     * Keeps the request so that failed ids can be read back from its pushId list; both outcomes
     * end by clearing tempJournal and reporting, which lets the next checkReport schedule again.
     */
    private class MyCallback(val request: RequestEvent, val host: PushReporter) : ICallback<HZHResponse> {
        override fun onResult(response: HZHResponse) {
            if (response.code == HZHResponse.SUCCESS) {
                Log.i("ContentValues", "successfully report processed push messages to server")
            } else {
                // 恢复到未处理/失败的push记录
                Log.w("ContentValues", "failed to report processed push messages to server,will try again later, errorCode: " +
                        response.code + ", data" + response.data.toString());
                // Ids are taken from the request payload rather than from tempJournal, because
                // tempJournal is emptied right after.
                host.reportJournal.putAll(request.requestData.getList("pushId", java.lang.Long.TYPE))
            }
            // 清空临时push记录
            host.tempJournal.removeAll()
            // Until one of the two callbacks runs, reporting stays true and checkReport returns at
            // once for this instance.
            host.reporting = false;
        }

        override fun onError(err: Throwable?, tag: Any?) {
            // The request never got an answer: its ids are queued again, as for a failed one.
            host.reportJournal.putAll(request.requestData.getList("pushId", java.lang.Long.TYPE))
            host.tempJournal.removeAll()
            host.reporting = false;
        }

    }

    protected lateinit var reportJournal: FileJournal
    protected lateinit var processedJournal: FileJournal
    protected lateinit var tempJournal: FileJournal

    init {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        reportJournal = FileJournal(getCacheFile("report.journal"));
        processedJournal = FileJournal(getCacheFile("processed.journal"));
        tempJournal = FileJournal(getCacheFile("temp.journal"));
        // A non-empty tempJournal at start means an earlier send never reached its callback, so
        // those ids are queued again rather than dropped.
        if (tempJournal.size() > 0) {
            // 将临时push记录重新放回待上报记录
            reportJournal.putAll(tempJournal.removeAll());
        }
        if (processedJournal.size() > MAX_PROCESSED_RECORD_TO_KEEP) {
            shrinkProcessedJournalFile();
        }
    }

    protected fun getCacheFile(name: String) : File {
        return File(cacheDir, name);
    }

    protected fun shrinkProcessedJournalFile() {
        processedJournal.remove(0, COUNT_PER_CLEAN);

    }

    val TAG = "c.h.transo.PushReporter"
    /**
     * One worker thread runs doReport calls one after another, so each run sees the reporting flag
     * left by the one before.
     */
    protected val executor = Executors.newSingleThreadExecutor()
    protected val EVENT_TYPE_REPORT = 0x03000002
    protected val REQUEST_TYPE_REPORT = "pushReport"
    /**
     * 2 * 60 * 1000 = 120000 ms, so attempts are at least two minutes apart.
     */
    protected val REPORT_INTERVAL = 2 * 60 * 1000
    /**
     * -1 makes the first interval test pass; scheduleReport resets it to force the next attempt.
     */
    protected var lastReport = -1L;
    protected var reporting = false;
    private var callback: ICallback<HZHResponse>? = null

    /**
     * 返回true表明此条push消息已处理过了，可以忽略
     */
    fun report(id: Long) : Boolean {
        // Seen ids still call checkReport, so pending entries get a chance to upload.
        // put tells a first sighting in one step, so the same push arriving twice at once is
        // still taken once.
        if (!processedJournal.put(id)) {
            checkReport();
            return true;
        }
        reportJournal.put(id);
        checkReport();
        return false;
    }

    fun scheduleReport() {
        lastReport = -1;
        checkReport();
    }

    protected fun checkReport() {
        if (reporting) {
            return;
        }
        synchronized(this) {
            // For example, with lastReport 1000000 and now 1100000 the gap of 100000 is not above
            // 120000, so nothing is submitted and the ids wait in reportJournal.
            if (System.currentTimeMillis() - lastReport > REPORT_INTERVAL) {
                executor.submit(Runnable {
                    doReport()
                })
            }
        }
    }

    protected fun doReport() {
        Log.d("PushReporter","Start Do Report!!!")
        if (reporting) {
            return
        }
        reporting = true
        lastReport = System.currentTimeMillis()
        // Nothing checks for an empty list here, so a run with no queued ids still sends a request
        // with an empty pushId array.
        var list = reportJournal.removeAll()
        // The ids are copied before sending, so if the process stops before a callback, init finds
        // them in tempJournal and queues them again.
        tempJournal.putAll(list)
        val data = HZHMap()
        data.put("pushId", HZHArrayUtil.toHZHLongArray(list))
        val request = RequestEvent(EVENT_TYPE_REPORT, REQUEST_TYPE_REPORT, data)
        // the requester holds the callback weakly: kept here until the next report
        callback = MyCallback(request, this)
        requester.send(request, WeakReference(callback))
        Log.d("PushReporter","Finish Do Report!!!")
    }

}
