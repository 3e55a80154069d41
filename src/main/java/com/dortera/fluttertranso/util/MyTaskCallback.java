/*
 * Adapts a task future of HZHResponse to an ICallback: a failed future reports its cause, a
 * response whose code isn't SUCCESS reports the error built from it along with the response, and
 * otherwise the response data is delivered.
 */
package com.dortera.fluttertranso.util;

import com.telnevan.ICoder;
import com.telnevan.model.HZHResponse;
import com.telnevan.task.IFuture;
import com.telnevan.task.TaskCallback;
import com.dortera.fluttertranso.ICallback;

public class MyTaskCallback extends TaskCallback<HZHResponse> {

    private ICallback<ICoder> callback;

    public MyTaskCallback(ICallback<ICoder> callback) {
        this.callback = callback;
    }

    @Override
    public IFuture<HZHResponse> call(IFuture<HZHResponse> future) {
        if (future.isSuccess()) {

            HZHResponse response = future.getNow();


            // A successful future with a null response calls neither callback method.
            if (response != null) {

                if (response.getCode() != HZHResponse.SUCCESS) {
                    callback.onError(Utils.Companion.getError(response), response);
                } else {
                    callback.onResult(response.getData());
                }
            }


        } else {
            callback.onError(future.cause(), null);
        }
        return future;
    }
}
