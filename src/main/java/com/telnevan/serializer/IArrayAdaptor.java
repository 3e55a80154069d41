/*
 * Reads, writes and measures elements of an array held as Object.
 */
package com.telnevan.serializer;

public interface IArrayAdaptor {
    void setValue(Object array, int idx, Object val);

    Object getValue(Object array, int idx);

    int getLength(Object array);
}
