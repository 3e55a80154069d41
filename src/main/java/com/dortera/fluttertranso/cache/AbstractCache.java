/*
 * Base for caches that store each value inside a CacheItem carrying its creation and expiration
 * times. Subclasses supply the stored item through getRaw, and get unwraps it, giving null when
 * the item is absent or expired. The two-argument put always passes a duration of -1 to the
 * three-argument put.
 */
package com.dortera.fluttertranso.cache;

import java.io.Serializable;

public abstract class AbstractCache<T, V> implements ICache<T, V> {
    static class CacheItem implements Serializable, Cloneable {
        protected Object value;
        protected long creation;
        protected long expiration;

        public CacheItem(Object value, long creation, long expiration) {
            this.value = value;
            this.creation = creation;
            this.expiration = expiration;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public long getExpiration() {
            return expiration;
        }

        public void setExpiration(long expiration) {
            this.expiration = expiration;
        }

        public long getCreation() {
            return creation;
        }

        public void setCreation(long creation) {
            this.creation = creation;
        }
    }

    /**
     * Returns the stored item without any expiry check, or null when the key is absent.
     */
    abstract public CacheItem getRaw(T key);

    /**
     * An item expires once its positive expiration time has been reached.
     * @param item
     * @return
     */
    protected boolean isExpired(CacheItem item) {
        // An expiration of 0 or less never expires. With expiration 1000, the item counts as
        // expired once the clock reads 1000 or more.
        if (item.getExpiration() > 0 && item.getExpiration() <= System.currentTimeMillis()) {
            return true;
        }

        return false;
    }

    @Override
    final public void put(T key, V value) {
        put(key, value, -1);
    }

    @Override
    final public V get(T key) {
        CacheItem item = getRaw(key);
        if (item == null) {
            return null;
        }

        if (isExpired(item)) {
            return null;
        }

        // Unchecked cast: the item holds whatever object was stored under this key.
        return (V) item.value;
    }


}
