/*
 * Contract for fetching values by one or many ids through a callback, where each result entry
 * pairs an id with its value.
 */
package com.dortera.fluttertranso.cache;

import com.dortera.fluttertranso.ICallback;

import java.util.List;

public interface IObjectAgent<T, V>{

    public static class Entry<T, V> {
        private T key;
        private V value;

        public Entry(T key, V value) {
            this.key = key;
            this.value = value;
        }

        public V getValue() {
            return value;
        }

        public T getKey() {
            return key;
        }

        /**
         * Package-private, so only code in this package, such as the agent merging fetched data,
         * can replace the value.
         */
        void setValue(V value) {
            this.value = value;
        }
    }

    void get(T id, ICallback<List<Entry<T, V>>> callback, boolean force);
    void get(T id, ICallback<List<Entry<T, V>>> callback);
    void get(List<T> ids, ICallback<List<Entry<T, V>>> callback, boolean force);
    void get(List<T> ids, ICallback<List<Entry<T, V>>> callback);
    boolean removeCache(T id);
    void clearCache();

    void dispose();
}
