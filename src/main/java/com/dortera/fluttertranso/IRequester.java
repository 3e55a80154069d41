/*
 * Sends a RequestEvent, returning a response future or reporting through a weakly held callback.
 */
package com.dortera.fluttertranso;

import com.telnevan.model.HZHResponse;
import com.telnevan.task.IFuture;

import java.lang.ref.WeakReference;

public interface IRequester {
    IFuture<HZHResponse> send(RequestEvent event);
    void send(RequestEvent event, WeakReference<ICallback<HZHResponse>> callback);
}
