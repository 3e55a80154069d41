package com.dortera.fluttertranso;

/**
 * <pre>
 *  Callback defines a universal callback mechanism for some methods
 *  which you want to get the result asynchronously.
 * </pre>
 */

public interface ICallback<V> {
    /**
     * <summary>
     * If it succeeded, it will call `onResult(V result)`.
     * </summary>
     */
    void onResult(V result);
    /**
     * <summary>
     * If it failed, it will call `onError(Throwable e, object data)`.
     * </summary>
     */
    void onError(Throwable e, Object data);
}
