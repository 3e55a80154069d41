/*
 * Serves the Flutter cache channel. Each call names a cache, which is opened on first use as an
 * HZHCacheProxy and kept in the caches map under that name, and then reads, writes, removes or
 * clears its HZHMap entries. Non-global caches are stored under a key that includes the current
 * userId. When the user changes, init must run: it replaces userId and drops every open cache, so
 * later calls reach that user's storage. Argument errors are thrown as exceptions, which
 * DynamicService turns into error replies.
 */
package com.dortera.fluttertranso.services;

import android.content.Context;
import android.util.Log;

import com.telnevan.model.HZHMap;
import com.telnevan.model.utils.HZHUtils;
import com.telnevan.util.StringUtils;
import com.dortera.fluttertranso.cache.HZHCacheProxy;
import com.dortera.fluttertranso.cache.ICache;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheService extends DynamicService {
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.dortera.fluttertranso/cache");
        channel.setMethodCallHandler(new CacheService(registrar.activeContext().getApplicationContext()));
    }

    private Context applicationContext;
    /**
     * Set by init, and read only when a non-global cache is first opened.
     */
    private String userId = "";

    /**
     * Open caches are keyed by cacheName alone, not by the global flag or the user, so a name
     * opened once is returned as is until closeCache or init drops it.
     */
    private Map<String, ICache<String, HZHMap>> caches = new HashMap<>();

    private CacheService(Context context) {
        super();

        applicationContext = context;
    }

    @DynamicMethod
    public void put(MethodCall call, MethodChannel.Result result, HZHMap arguments) {
        ICache<String, HZHMap> cache = getCache(arguments);

        long duration = arguments.getLong("duration");
        List<String> keys = arguments.getList("keys", String.class);
        List<HZHMap> values = arguments.getList("values", HZHMap.class);

        if (keys == null)
            throw new IllegalArgumentException("either key or keys has to be provided.");

        if (values == null)
            throw new IllegalArgumentException("values has to be provided");

        // keys and values are parallel lists, so values needs at least as many items as keys. The
        // reply tells whether the last key already existed: keys [a, b] where only b was present
        // gives true, and an empty keys list gives false.
        boolean lastExisted = false;
        int index = 0;
        for (String key : keys) {
            lastExisted = addOrUpdateCache(cache, key, values.get(index), duration);
            index++;
        }

        result.success(lastExisted);
    }

    @DynamicMethod
    public void get(MethodCall call, MethodChannel.Result result, HZHMap arguments) {
        ICache<String, HZHMap> cache = getCache(arguments);
        List<String> keys = arguments.getList("keys", String.class);
        if (keys == null)
            throw new IllegalArgumentException("either key or keys has to be provided.");
        List<Object> retList = new ArrayList<>();

        // Each key yields one slot in the reply, in key order, holding the normalized stored
        // value.
        for (String key : keys)
            retList.add(HZHUtils.normalize(getCache(cache, key)));

        result.success(retList);
    }

    @DynamicMethod
    public void remove(MethodCall call, MethodChannel.Result result, HZHMap arguments) {
        ICache<String, HZHMap> cache = getCache(arguments);
        List<String> keys = arguments.getList("keys", String.class);
        if (keys == null)
            throw new IllegalArgumentException("either key or keys has to be provided.");
        List<Boolean> retList = new ArrayList<>();

        // removeCache reports true for every key, whether or not the key was present.
        for (String key : keys)
            retList.add(removeCache(cache, key));

        result.success(retList);
    }

    @DynamicMethod
    public void clear(MethodCall call, MethodChannel.Result result, HZHMap arguments) {
        ICache<String, HZHMap> cache = getCache(arguments);
        clearCache(cache);
        result.success(true);
    }

    @DynamicMethod
    public void close(MethodCall call, MethodChannel.Result result, HZHMap arguments) {
        closeCache(arguments.getString("cacheName"));
        result.success(true);
    }

    private ICache<String, HZHMap> getCache(HZHMap arguments) {
        // The global flag is only read when this name is not already open.
        ICache<String, HZHMap> cache = getCache(arguments.getString("cacheName"), arguments.getBoolean("global"));
        if (cache == null)
            throw new IllegalArgumentException("can't open cache");

        return cache;
    }

    protected boolean addOrUpdateCache(ICache<String, HZHMap> cache, String key, HZHMap value, long duration) {
        // Read before put, because the put would make the key present and the answer would be
        // lost.
        boolean ret = cache.has(key);
        cache.put(key, value, duration);
        return ret;
    }

    protected boolean removeCache(ICache<String, HZHMap> cache, String key) {
        cache.delete(key);
        return true;
    }

    protected void clearCache(ICache<String, HZHMap> cache) {
        cache.clear();
    }

    protected HZHMap getCache(ICache<String, HZHMap> cache, String key) {
        return cache.get(key) == null ? null : cache.get(key);
    }

    /**
     * Only drops map entries, so the next getCache for a dropped name opens a new proxy. A null
     * name drops them all.
     */
    protected void closeCache(String cacheName) {
        synchronized (caches) {
            if (cacheName == null)
                caches.clear();
            else
                caches.remove(cacheName);
        }
    }

    protected ICache<String, HZHMap> getCache(String cacheName, boolean global) {
        ICache<String, HZHMap> ret;
        synchronized (caches) {
            if (caches.containsKey(cacheName)) {
                ret = caches.get(cacheName);
            } else {
                try {
                    // non-global caches are stored per user, "0" when no user is set
                    String key = global ? cacheName : ((StringUtils.isEmpty(userId) ? "0" : userId) + "/" + cacheName);
                    ret = new HZHCacheProxy<>(applicationContext, key);
                    caches.put(cacheName, ret);
                } catch (IOException e) {
                    Log.e("CacheService", "can't open cache", e);
                    ret = null;
                }
            }
        }
        return ret;
    }

    @DynamicMethod
    public void init(MethodCall call, MethodChannel.Result result, HZHMap arguments) {
        userId = arguments.getString("userId");
        // Dropping all caches after the userId change makes the next access reopen non-global
        // caches under the new user's key. Global ones reopen under the same key.
        closeCache(null);
        result.success(null);
    }
}
