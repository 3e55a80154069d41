/*
 * Base for the channel services. It routes each incoming method call by name to a public method
 * marked @DynamicMethod, found by reflection on first use, and runs that method on a cached thread
 * pool. Before the call, arguments are turned into an HZHMap and adjusted by any __type__ hints.
 * The Result is wrapped so that every reply, success or error, is posted back to the main looper.
 * Handler methods must take (MethodCall, MethodChannel.Result, HZHMap), and any exception they
 * throw becomes a METHOD FAILED error reply.
 */
package com.dortera.fluttertranso.services;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telnevan.ICoder;
import com.telnevan.model.HZHMap;
import com.telnevan.util.StringUtils;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class DynamicService implements MethodChannel.MethodCallHandler {

    private static final String TAG = "DynamicService";

    private static final String TYPE_KEY = "__type__";
    /**
     * Shared by all services: built on the main looper by the first constructor, then used to post
     * replies back to that thread.
     */
    protected static Handler mainHandler;

    /**
     * Null until the first call, when loadMethods fills it from the runtime class.
     */
    protected Map<String, Method> methodMap = null;

    public DynamicService() {
        super();
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());

    }

    protected void loadMethods(){
        methodMap = new HashMap<>();
        // getMethods returns only public methods, inherited ones included, so a handler must be
        // public to be found. An empty annotation value falls back to the Java name:
        // @DynamicMethod on init registers "init", while @DynamicMethod("send") registers "send".
        // If two methods share a name, the one getMethods lists later wins.
        for (Method method : this.getClass().getMethods()) {
            DynamicMethod mt = method.getAnnotation(DynamicMethod.class);

            if (mt != null) {
                String name = mt.value();
                if (StringUtils.isEmpty(name))
                    name = method.getName();
                methodMap.put(name, method);
            }
        }
    }

    /**
     * Each service instance has its own unbounded cached pool, so calls to one service can run at
     * the same time and finish in any order.
     */
    private Executor executor = Executors.newCachedThreadPool();
    @Override
    public void onMethodCall(final MethodCall methodCall, MethodChannel.Result methodResult) {

        if (methodMap == null)
            loadMethods();
        // Wrapping happens before the lookup, so even the notImplemented reply is posted to the
        // main thread.
        final MethodChannel.Result result = new MainThreadResult(methodResult, mainHandler);

        final Method method = methodMap.get(methodCall.method);
        if (method == null){
            result.notImplemented();
            return;
        }

        final DynamicService service = this;
        executor.execute(new Runnable(){

            @Override
            public void run() {
                try {
                    HZHMap arguments;
                    // Handlers get an empty map rather than null when the call carries no
                    // arguments.
                    if (methodCall.arguments != null) {
                        arguments = HZHMap.fromMap((Map) methodCall.arguments);
                        handleTypeConversion(arguments);
                    } else {
                        arguments = new HZHMap();
                    }
                    method.invoke(service, methodCall, result, arguments);
                }catch (Exception ex){
                    // Reflection wraps the handler's own exception in InvocationTargetException.
                    // Unwrapping it makes the reply carry the handler's message, such as "values
                    // has to be provided" from CacheService.put.
                    Throwable cause = ex instanceof InvocationTargetException
                            ? ((InvocationTargetException) ex).getTargetException() : ex;
                    result.error("METHOD FAILED", cause.getMessage(), null);
                    Log.w(TAG, "method call failed", ex);
                }
            }
        });


    }

    /**
     * A __type__ entry maps sibling keys to "long" or "int", and those values are stored again as
     * that type: {"__type__": {"duration": "long"}, "duration": 5} becomes {"duration": 5L}. Any
     * other type name is only logged.
     */
    protected void handleTypeConversion(HZHMap data){
        if (data.containsKey(TYPE_KEY)) {
            HZHMap typeMap = data.get(TYPE_KEY, HZHMap.class);
            // Removed before the recursion below, so the type map itself is not walked and
            // handlers don't receive it.
            data.remove(TYPE_KEY);
            if (typeMap != null)
                for (String key : typeMap.keySet()) {
                    String type = typeMap.getString(key);
                    if ("long".equals(type))
                        data.put(key, data.getLong(key));
                    else if ("int".equals(type))
                        data.put(key, data.getInt(key));
                    else
                        Log.w(TAG,"unsupported type:" + type);
                }
        }

        // Only children that are HZHMap are visited, and each applies its own __type__ entry.
        for (ICoder child : data.values()){
            if (child instanceof HZHMap)
                handleTypeConversion((HZHMap) child);
        }
    }

    /**
     * Gives event channel sinks the same main-thread posting, for subclasses that emit events from
     * worker threads.
     */
    protected static class MainThreadEventSink implements EventChannel.EventSink {
        private EventChannel.EventSink eventSink;
        private Handler handler;

        public MainThreadEventSink(Handler handler, EventChannel.EventSink eventSink) {
            this.handler = handler;
            this.eventSink = eventSink;
        }

        @Override
        public void success(final Object event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    eventSink.success(event);
                }
            });
        }

        @Override
        public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    eventSink.error(errorCode, errorMessage, errorDetails);
                }
            });
        }

        @Override
        public void endOfStream() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    eventSink.endOfStream();
                }
            });
        }
    }

    /**
     * Each reply is posted rather than run directly, so a handler may answer from any thread,
     * including a pool thread or a later callback.
     */
    private static class MainThreadResult implements MethodChannel.Result {
        private MethodChannel.Result result;
        private Handler handler;

        MainThreadResult(MethodChannel.Result result, Handler handler) {
            this.result = result;
            this.handler = handler;
        }

        @Override
        public void success(final Object res) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    result.success(res);
                }
            });
        }

        @Override
        public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    result.error(errorCode, errorMessage, errorDetails);
                }
            });
        }

        @Override
        public void notImplemented() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    result.notImplemented();
                }
            });
        }
    }

    /**
     * Runtime retention is needed for getAnnotation in loadMethods to see the marker.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface DynamicMethod {
        String value() default "";
    }
}
