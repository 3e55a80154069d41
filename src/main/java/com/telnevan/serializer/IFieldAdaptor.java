/*
 * Reads and writes one field's value on a given object.
 */
package com.telnevan.serializer;

public interface IFieldAdaptor {
    Object getValue(Object obj);

    void setValue(Object obj, Object val);
}
