/*
 * Implements the cache contract on a DiskLruCache stored in a per-channel app directory, keeping
 * one stream per key. put wraps the value in a CacheItem with an absolute expiration and hands it
 * to the subclass's writeToOutputStream. getRaw reads it back through readFromInputStream, which
 * by default uses Java object deserialization. Most I/O failures are printed and swallowed, so a
 * failed write looks like a missed put and a failed read looks like a miss.
 */
package com.dortera.fluttertranso.cache;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dortera.fluttertranso.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

abstract public class DiskCacheProxy<V> extends AbstractCache<String, V> {
    private static String TAG = DiskCacheProxy.class.getName();
    /**
     * 5 * 1024 * 1024 = 5,242,880, the default size limit passed to openCache.
     */
    public static final long MAX_SIZE = 5 * 1024 * 1024;
    DiskLruCache cache;

    public DiskCacheProxy(Context context, String channel) throws IOException{
        this(context, channel, MAX_SIZE);
    }

    public DiskCacheProxy(Context context, String channel, long max) throws IOException{
        // The cache directory is "/TransoCache/" plus the channel, resolved by FileUtil, and the
        // app's version code is passed as the cache version.
        this(FileUtil.getFileDir(context, "/TransoCache/" + channel), getVersionCode(context), max);
    }

    protected DiskLruCache openCache(File dir, int version, long max) throws IOException {
        // The value count of 1 means each key has a single stream, read and written at index 0.
        return DiskLruCache.open(dir, version, 1, max);
    }

    public DiskCacheProxy(File dir, int version, long max) throws IOException {
        try {
            cache = openCache(dir, version, max);
        } catch (IOException e) {
            Log.e(TAG, "open cache failed", e);
            throw e;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives version 0 instead of an exception.
            return 0;
        }
    }

    protected abstract void writeToOutputStream(CacheItem item, OutputStream out) throws IOException;

    @Override
    public void put(String key, V value, long duration) {
        // A positive duration becomes an absolute time, e.g. 60000 at time T expires at T + 60000.
        // Zero or a negative duration stores -1, which never expires.
        CacheItem item = new CacheItem(value, System.currentTimeMillis(),
                duration > 0 ? System.currentTimeMillis() + duration : -1);

        try {
            DiskLruCache.Editor editor = cache.edit(key);
            if(editor == null) {
                // This RuntimeException is not an IOException, so it escapes put to the caller.
                throw new RuntimeException("another thread is editing the given key:" + key);
            }

            try (OutputStream os = editor.newOutputStream(0)) {
                writeToOutputStream(item, os);
            } catch (IOException e) {
                // Gives up the edit, so that a later put can edit the key again.
                editor.abort();
                throw e;
            }
            // The commit is reached only after the stream closed without error.
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public V delete(String key) {
        // Reading through get means an expired or unreadable entry returns null and stays on disk.
        V o = get(key);
        if (o != null) {
            try {
                cache.remove(key);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return o;
    }

    protected CacheItem readFromInputStream(InputStream is) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(is);
        CacheItem item = (CacheItem) ois.readObject();
        ois.close();

        return item;
    }

    @Override
    public CacheItem getRaw(String key) {
        // try-with-resources closes the snapshot on every path, including the early null return.
        try (DiskLruCache.Snapshot snapshot = cache.get(key)) {
            if (snapshot == null) {
                return null;
            }
            InputStream is = snapshot.getInputStream(0);

            return readFromInputStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void clear() {
        try {
            cache.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean has(String key) {
        return cache.has(key);
    }

}
