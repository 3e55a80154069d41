/*
 * Lets callers use arbitrary strings as keys: each keyed method hashes its key with toKey and
 * forwards to the library instance held in cache, and Editor and Snapshot each forward every call
 * to one library object. Only delete replaces cache; wrappers obtained before it keep the objects
 * of the deleted instance.
 */
package com.dortera.fluttertranso.cache;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hands on to com.jakewharton.disklrucache.DiskLruCache. That cache takes only keys matching
 * [a-z0-9_-]{1,64}, so every key is stored under the hex MD5 of its text; and it is closed for good
 * by delete(), so delete() opens it again on the emptied directory.
 */
public class DiskLruCache {
    /**
     * Kept only so delete can reopen the library cache with the same directory, version, value
     * count and size limit.
     */
    private final File directory;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    private com.jakewharton.disklrucache.DiskLruCache cache;

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
        cache = com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize);
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new DiskLruCache(directory, appVersion, valueCount, maxSize);
    }

    /**
     * Hashes the UTF-8 bytes of the key with MD5; BigInteger(1, …) reads the 16 bytes as a
     * positive number and %032x pads with leading zeros, so the result is always 32 lowercase hex
     * digits even when the digest begins with a zero byte.
     */
    private static String toKey(String key) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null while another edit of the key is in progress.
     */
    public Editor edit(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Editor editor = cache.edit(toKey(key));
        return editor == null ? null : new Editor(editor);
    }

    /**
     * Null when the key has no readable entry.
     */
    public Snapshot get(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = cache.get(toKey(key));
        return snapshot == null ? null : new Snapshot(snapshot);
    }

    /**
     * The snapshot is opened only to test for an entry and is closed at once, so no streams stay
     * open; an IOException is reported as absent rather than thrown.
     */
    public boolean has(String key) {
        try {
            com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = cache.get(toKey(key));
            if (snapshot == null)
                return false;
            snapshot.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean remove(String key) throws IOException {
        return cache.remove(toKey(key));
    }

    /**
     * Deletes every entry and leaves an empty cache open in the same directory.
     */
    public void delete() throws IOException {
        cache.delete();
        // Without this reopen the field would keep the deleted, closed instance and every later
        // call would fail.
        cache = com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize);
    }

    public static class Editor {
        private final com.jakewharton.disklrucache.DiskLruCache.Editor editor;

        Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        /**
         * The index must be below the valueCount given to open.
         */
        public OutputStream newOutputStream(int index) throws IOException {
            return editor.newOutputStream(index);
        }

        public void commit() throws IOException {
            editor.commit();
        }

        public void abort() throws IOException {
            editor.abort();
        }
    }

    public static class Snapshot implements Closeable {
        private final com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot;

        Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        public InputStream getInputStream(int index) {
            return snapshot.getInputStream(index);
        }

        @Override
        public void close() {
            snapshot.close();
        }
    }
}
