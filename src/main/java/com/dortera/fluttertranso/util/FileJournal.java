/*
 * Keeps a set of non-negative long ids in memory and persists it as an append-only file of 8-byte
 * big-endian records, where a non-negative record adds an id and a negative one removes its
 * absolute value. Construction replays the file into the TreeSet and then rewrites it in
 * compacted, ascending form, which also opens the append stream that put and remove write to.
 * Mutations and reads synchronize on the lockFile object. The sibling ".lock" file gives an
 * inter-process lock that lockFile and unlockFile take and release around reloadJournalData.
 */
package com.dortera.fluttertranso.util;

import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class FileJournal implements Closeable {
    private static final String TAG = "c.h.tran.u.FileJournal";
    /**
     * In-memory state; its ascending order drives first, last and the positional remove(start,
     * length).
     */
    protected TreeSet<Long> treeSet;
    /**
     * Sibling path ending in ".lock"; the same object is the monitor for every synchronized block
     * in this class.
     */
    protected File lockFile;
    /**
     * Append stream over the journal file, replaced each time saveToFile runs.
     */
    DataOutputStream dos;
    /**
     * Opened by lockFile and closed by unlockFile, together with fileLock on its channel.
     */
    FileOutputStream fos;
    protected File file;
    FileLock fileLock;

    public FileJournal(File file) throws IOException {
        this.file = file;
        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        treeSet = new TreeSet<>();
        lockFile = new File(file.getAbsolutePath() + ".lock");
        init();
    }

    private void init() throws IOException {
        loadDataFromFile();
        saveToFile();
    }

    public int size() {
        return treeSet.size();
    }

    /**
     * Replays the file into the current set without clearing it first, so ids held only in memory
     * stay unless a removal record names them; with lock true the .lock file is held during the
     * read.
     */
    protected void reloadJournalData(boolean lock) throws IOException {
        if (lock) {
            lockFile();
        }
        loadDataFromFile();

        if (lock) {
            unlockFile();
        }
    }

    /**
     * FileChannel.lock blocks until the lock on the .lock file is granted; a failure is logged and
     * rethrown.
     */
    protected void lockFile() throws IOException {
        try {
            fos = new FileOutputStream(lockFile);
            fileLock = fos.getChannel().lock();
        } catch (IOException e) {
            Log.e("FileJournal", "failed to retrieve the file lock");
            throw e;
        }
    }

    /**
     * Errors here are logged rather than thrown, so close still goes on to close dos.
     */
    protected void unlockFile() {
        try {
            if (fos != null)
                fos.close();
            if (fileLock != null) {
                fileLock.release();
                fileLock.close();
                fileLock = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to release the file lock");
        }
    }

    /**
     * Negative ids are refused because a negative record means removal on reload. An id already
     * present writes nothing and returns false; a failed append is only logged, so the id stays in
     * memory and true is returned.
     */
    public boolean put(long id) {
        if (id < 0)
            throw new RuntimeException("id can't be negative");
        synchronized (lockFile) {
            if (treeSet.add(id)) {
                try {
                    dos.writeLong(id);
                    dos.flush();
                } catch (IOException e) {
                    Log.e(TAG, "failed to  append id");
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Writes only ids that were newly added and flushes once at the end; an IOException ends the
     * loop, so later ids are not added.
     */
    public void putAll(Long[] ids) {
        synchronized (lockFile) {
            try {
                for (Long id : ids)
                    if (treeSet.add(id))
                        dos.writeLong(id);
                dos.flush();
            } catch (IOException e) {
                Log.e(TAG, "failed to  append id");
            }
        }
    }

    public void putAll(List<Long> list) {
        putAll(list.toArray(new Long[0]));
    }


    public boolean contains(long id) {
        synchronized (lockFile) {
            return treeSet.contains(id);
        }
    }

    /**
     * Smallest id, or 0 when the set is empty.
     */
    public long first() {
        synchronized (lockFile) {
            return treeSet.isEmpty() ? 0 : treeSet.first();
        }
    }

    public long last() {
        synchronized (lockFile) {
            return treeSet.isEmpty() ? 0 : treeSet.last();
        }
    }

    /**
     * Appends -id as a removal record; when the id is not present nothing is written and false is
     * returned.
     */
    public boolean remove(long id) {
        synchronized (lockFile) {
            if (treeSet.remove(id)) {
                try {
                    // The removal record is -id, which loadDataFromFile replays. -0 would read
                    // back as an add of 0, so removing 0 rewrites the file instead.
                    if (id == 0) {
                        saveToFile();
                        return true;
                    }
                    dos.writeLong(-id);
                    dos.flush();
                } catch (IOException e) {
                    Log.e(TAG, "failed to  append id");
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Removes by position in ascending order, then rewrites the file. Example: with {3, 5, 9, 12},
     * start 1 and length 2 remove 5 and 9, leaving {3, 12}; positions past the end simply match
     * nothing.
     */
    public void remove(int start, int length) {
        synchronized (lockFile) {
            Iterator<Long> iterator = treeSet.iterator();
            int i = 0;
            int end = start + length;
            while (iterator.hasNext()) {
                iterator.next();
                if (i >= start && i < end) {
                    iterator.remove();
                }
                i++;

            }

            try {
                saveToFile();
            } catch (IOException e) {
                Log.e(TAG, "failed to save file");
            }
        }
    }

    /**
     * Empties the set, returns its ids in ascending order, and rewrites the file as empty.
     */
    public List<Long> removeAll() {
        synchronized (lockFile) {
            List<Long> list=new ArrayList<>();
            Iterator<Long> iterator = treeSet.iterator();
            while (iterator.hasNext()) {
                Long id = iterator.next();
                list.add(id);
                iterator.remove();
            }
            try {
                saveToFile();
            } catch (IOException e) {
                Log.e(TAG, "failed to save file");
            }
            return list;
        }
    }

    /**
     * Rewrites the file from the set in ascending order and replaces dos, which put and remove
     * append to, closing the old one. For that reason it runs under the lockFile monitor.
     */
    protected void saveToFile() throws IOException {
        synchronized (lockFile) {
            if (dos != null)
                dos.close();
            file.delete();
            dos = new DataOutputStream(new FileOutputStream(file));
            for (Long id : treeSet) {
                dos.writeLong(id);
            }
            dos.flush();
        }
    }

    /**
     * Reads whole 8-byte records only, so a trailing partial record is skipped; an IOException,
     * such as a missing file, is swallowed and keeps whatever was loaded so far.
     */
    protected void loadDataFromFile() throws IOException {
        try {
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            while (dis.available() >= 8) {
                long id = dis.readLong();
                // negative entries record a removal of that id
                if (id < 0) {
                    treeSet.remove(Math.abs(id));
                } else {
                    treeSet.add(id);
                }
            }
            dis.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void close() throws IOException {
        // Releases any held .lock file before closing the append stream.
        unlockFile();
        if (dos != null)
            dos.close();
    }

}
