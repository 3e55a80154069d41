/*
 * Lets Flutter send requests through MyContext on the "requester" channel. init sets the base data
 * merged into every request, and getServerClock reads the synced clock. request always answers
 * with result.success and a map holding "code", "data" and, on failure, "error", so failures reach
 * Flutter as data and never as a channel error.
 */
package com.dortera.fluttertranso.services;

import com.telnevan.ICoder;
import com.telnevan.model.HZHMap;
import com.telnevan.model.utils.HZHUtils;
import com.dortera.fluttertranso.ICallback;
import com.dortera.fluttertranso.RequestEvent;
import com.dortera.fluttertranso.TransoException;
import com.dortera.fluttertranso.util.MyTaskCallback;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class RequestService extends DynamicService {
    private RequestService() {
    }

    public static void registerWith(PluginRegistry.Registrar registrar) {
        MethodChannel channel = new MethodChannel(registrar.messenger(), "com.dortera.fluttertranso/requester");
        channel.setMethodCallHandler(new RequestService());
    }
    @DynamicMethod
    public void init(MethodCall call, final MethodChannel.Result result, HZHMap arguments) {
        // Replaces the whole previous base map. sendRequest copies its keys into each request but
        // never lets them override keys already in the request.
        MyContext.getInstance().setRequestBaseData(arguments);
        result.success(null);
    }
    @DynamicMethod
    public void getServerClock(MethodCall call, MethodChannel.Result result,HZHMap arguments){
        // Returns 0 until a connection has synced the server clock.
        result.success(MyContext.getInstance().getServerClock());
    }
    @DynamicMethod
    public void request(MethodCall call, final MethodChannel.Result result,HZHMap arguments){
        int event = arguments.getInt("event");
        String request = arguments.getString("request");
        HZHMap requestData = arguments.get("data", HZHMap.class);
        MyContext.getInstance().send(new RequestEvent(event,request,requestData))
                .onComplete(new MyTaskCallback(new ICallback<ICoder>() {
                    @Override
                    public void onResult(ICoder data) {
                        Map<String,Object> response = new HashMap<>();
                        response.put("code",HttpURLConnection.HTTP_OK);
                        response.put("data", HZHUtils.normalize(data));
                        result.success(response);
                    }

                    @Override
                    public void onError(Throwable error, Object tag) {
                        int code;
                        String errorMessage;
                        if(error instanceof TransoException){
                            TransoException e=(TransoException)error;
                            code = e.getCode();
                            errorMessage=e.getMessage();
                        }else{
                            // Errors that are not a TransoException, such as one passed to
                            // PromiseResponseHandler.onError, are reported as 520.
                            code=520;
                            errorMessage = error.getMessage();
                        }
                        Map<String,Object> errorMap=new HashMap<>();
                        errorMap.put("code",code);
                        errorMap.put("data",null);
                        errorMap.put("error",errorMessage);
                        result.success(errorMap);
                    }
                }));
    }

}
