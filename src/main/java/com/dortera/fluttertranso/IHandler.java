package com.dortera.fluttertranso;

/**
 * <pre>
 * The IHandler will handle data in callback and return a boolean value
 * whether or not to continue to process the data.
 * </pre>
 */
public interface IHandler<T> {
    /**
     * Return false to stop later handlers in a ChainHandler running.
     */
    boolean handle(T data);
}
