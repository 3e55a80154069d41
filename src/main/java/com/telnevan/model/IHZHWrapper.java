/*
 * A resumable coder that exposes one typed value through getValue and setValue.
 */
package com.telnevan.model;

public interface IHZHWrapper<T> extends IResumableCoder {
    public T getValue();

    public void setValue(T value);

}
