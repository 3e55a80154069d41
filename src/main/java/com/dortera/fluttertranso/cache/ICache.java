/*
 * Key/value cache contract with optional time-limited puts, deletion and clearing.
 */
package com.dortera.fluttertranso.cache;

public interface ICache<T, V> {
    void put(T key, V value, long duration);
    void put(T key, V value);
    V get(T key);
    V delete(T key);
    void clear();
    boolean has(String key);
}
