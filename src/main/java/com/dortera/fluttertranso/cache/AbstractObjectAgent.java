/*
 * Fetches values by key for callers, serving them from a string-keyed cache and requesting any
 * missing or forced keys through the requester. A lookup builds a result list of key/value entries
 * from the cache. If keys still need fetching, sendRequest wraps the callback in a
 * MyResponseHandler. The response is decoded by the subclass's getResult, merged into that list
 * and written back to the cache before the callback runs.
 */
package com.dortera.fluttertranso.cache;

import com.telnevan.ICoder;
import com.telnevan.model.HZHArray;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHResponse;
import com.telnevan.model.HZHString;
import com.telnevan.model.utils.HZHUtils;
import com.dortera.fluttertranso.ICallback;
import com.dortera.fluttertranso.IRequester;
import com.dortera.fluttertranso.RequestEvent;
import com.dortera.fluttertranso.TransoException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractObjectAgent<T, V> implements IObjectAgent<T, V> {
    protected int eventType;
    protected String requestType;
    protected HZHMap baseReuqestData;
    protected IRequester requester;
    /**
     * Keeps each pending handler strongly reachable, because the requester receives only a
     * WeakReference to it; each handler is removed once it gets a result or an error.
     */
    private ArrayList<MyResponseHandler> mResponseHandlers = new ArrayList<>();

    protected Map<Long, WeakReference<ICallback<List<Entry<T, V>>>>> callbacks = new HashMap<>();

    protected ICache<String, V> cache;

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public HZHMap getBaseReuqestData() {
        return baseReuqestData;
    }

    public void setBaseReuqestData(HZHMap baseReuqestData) {
        this.baseReuqestData = baseReuqestData;
    }

    /**
     * Both the cache and the requester are required, so the null checks in getFromCache and
     * putToCache never trigger for an agent built through this constructor.
     */
    public AbstractObjectAgent(ICache<String, V> cache, IRequester requester) {
        if (cache == null || requester == null) {
            throw new RuntimeException("cache and doRequest can not be null");
        }

        this.cache = cache;
        setRequester(requester);
    }

    public boolean removeCache(T key) {
        // Cache keys are String.valueOf(key), so the key 42 and the key "42" share one entry.
        return cache.delete(String.valueOf(key)) != null;
    }

    public void clearCache() {
        cache.clear();
    }

    public void setRequester(IRequester requester) {
        this.requester = requester;
    }

    /**
     * The result list always holds one entry for the key, with a null value on a cache miss. A
     * network request is sent when that value is null or force is set; otherwise the callback runs
     * synchronously with the cached value.
     */
    public void get(T key, ICallback<List<Entry<T, V>>> callback, boolean force) {
        V ret = getFromCache(key);
        List<Entry<T, V>> result = new ArrayList<>();
        result.add(new Entry<T, V>(key, ret));

        if (ret == null || force) {
            List<T> req = new ArrayList<>();
            req.add(key);

            sendRequest(req, callback, result);
        } else {
            callback.onResult(result);
        }
    }

    protected void sendRequest(List<T> req, ICallback<List<Entry<T, V>>> callback, List<Entry<T, V>> result) {
        RequestEvent event = createRetrieveRequest(req);

        // The handler is registered in mResponseHandlers by its own constructor, which keeps it
        // alive while the requester holds only the weak reference.
        requester.send(event, new WeakReference<ICallback<HZHResponse>>(new MyResponseHandler(callback, req, result)));
    }

    /**
     * Looks up the cached value, using the string form of the key.
     *
     * @param key
     * @return
     */
    protected V getFromCache(T key) {
        return cache == null ? null : cache.get(String.valueOf(key));
    }

    protected void putToCache(T key, V value) {
        if (cache != null) {
            cache.put(String.valueOf(key), value);
        }
    }

    public void get(T key, ICallback<List<Entry<T, V>>> callback) {
        get(key, callback, false);
    }

    /**
     * With force, every key is requested and the same list object is passed on as req. Otherwise
     * only the cache misses are requested. An empty keys list, or one with every value cached,
     * calls back at once with the cached entries.
     */
    public void get(List<T> keys, ICallback<List<Entry<T, V>>> callback, boolean force) {
        List<Entry<T, V>> ret = new ArrayList<>(keys.size());
        List<T> req = null;

        if (force) {
            for (T k : keys) {
                ret.add(new Entry<T, V>(k, getFromCache(k)));
            }

            req = keys;
        } else {
            for (T k : keys) {
                V v = getFromCache(k);
                ret.add(new Entry<T, V>(k, v));

                if (v == null) {
                    if (req == null) {
                        req = new ArrayList<T>();
                    }

                    req.add(k);
                }
            }
        }

        if(req != null && !req.isEmpty()) {
            sendRequest(req, callback, ret);
        } else {
            callback.onResult(ret);
        }
    }

    public void get(List<T> keys, ICallback<List<Entry<T, V>>> callback) {
        get(keys, callback, false);
    }

    protected ICoder wrapID(T id) {
        return HZHUtils.coderize(id);
    }

    protected HZHArray wrapIDs(List<T> keys) {
        List<ICoder> params = new ArrayList<>();
        for (T key : keys) {
            params.add(wrapID(key));
        }

        return HZHArray.fromList(params);
    }

    protected RequestEvent createRetrieveRequest(List<T> ids) {
        return new RequestEvent(eventType, requestType, createRequestData(ids));
    }

    protected HZHMap createRequestData(List<T> ids) {
        HZHMap requestData = new HZHMap();
        // "ids" is written first, so an entry with the same name in baseReuqestData replaces it.
        requestData.put("ids", wrapIDs(ids));
        if (baseReuqestData != null) {
            requestData.putAll(baseReuqestData);
        }

        return requestData;
    }

    /**
     * Merges the fetched data into result in place, dropping entries that cannot be filled, and
     * then reports success or failure to the callback.
     */
    protected void onResponse(HZHResponse response, ICallback<List<Entry<T, V>>> callback, List<T> req, List<Entry<T, V>> result) {
        Map<T, V> data = getResult(response);

        Iterator<Entry<T, V>> iter = result.iterator();
        if (data == null || data.size() == 0) {
            // For codes 508 and 509 only the entries with no value are dropped, so cached values
            // are still delivered.
            if (response.getCode() == 508
                    || response.getCode() == 509) {
                while (iter.hasNext()) {
                    Entry<T, V> item = iter.next();
                    if (item.getValue() == null) {
                        iter.remove();
                    }
                }
            } else {
                // For any other empty reply, an entry survives only if it has a value and was not
                // requested. For example, with force every key was requested, so the list becomes
                // empty.
                while (iter.hasNext()) {
                    Entry<T, V> item = iter.next();
                    if (item.getValue() != null && !req.contains(item.getKey())) {
                        continue;
                    } else {
                        iter.remove();
                    }
                }
            }
        } else {
            // Fetched values replace cached ones and are written to the cache. A key missing from
            // the data keeps its cached value, or is dropped if it had none.
            while (iter.hasNext()) {
                Entry<T, V> item = iter.next();
                V value = data.get(item.getKey());
                if (value != null) {
                    item.setValue(value);
                    putToCache(item.getKey(), value);
                } else {
                    if (item.getValue() == null) {
                        iter.remove();
                    }
                }
            }
        }

        if (callback != null) {
            // Even when the data was merged, a code other than SUCCESS is reported through
            // failedCallback with the filtered result.
            if (response.getCode() == HZHResponse.SUCCESS) {
                callback.onResult(result);
            } else {
                failedCallback(callback, response, req, result);
            }
        }
    }


    protected void failedCallback(ICallback<List<Entry<T, V>>> callback, HZHResponse response, List<T> req, List<Entry<T, V>> result) {
        // The error message is the response's string payload, or an empty string for any other
        // payload type.
        String msg = response.getData() instanceof HZHString ? ((HZHString) response.getData()).getValue() : "";
        callback.onError(new TransoException(response.getCode(), msg), result);
    }

    /**
     * Returns a map from key to value, or null or an empty map when there is nothing to merge.
     */
    protected abstract Map<T, V> getResult(HZHResponse response);

    public void dispose() {

    }

    protected class MyResponseHandler implements ICallback<HZHResponse> {
        private ICallback<List<Entry<T, V>>> callback;
        private List<T> keys;
        private List<Entry<T, V>> results;

        public MyResponseHandler(ICallback<List<Entry<T, V>>> callback, List<T> keys, List<Entry<T, V>> results) {
            this.callback = callback;
            this.keys = keys;
            this.results = results;
            mResponseHandlers.add(this);
        }

        @Override
        public void onResult(HZHResponse response) {
            onResponse(response, callback, keys, results);
            mResponseHandlers.remove(this);
        }

        @Override
        public void onError(Throwable e, Object data) {
            // On a transport error the result still holds the cached entries and is passed
            // unchanged to the caller's onError.
            mResponseHandlers.remove(this);
            if (callback != null) {
                callback.onError(e, results);
            }
        }
    }
}
