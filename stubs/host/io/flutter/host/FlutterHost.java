/*
 * Stand-in for the Flutter engine's side of a plugin (no registry serves Flutter's engine): under Robolectric it
 * makes the Registrar (an activity, the application context, a messenger), calls the channel handlers that the
 * plugin registered, waits for their replies while running the main looper, delivers the results of a permission
 * request, and listens on event channels. Used by the tests and by HostMain.
 */
package io.flutter.host;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class FlutterHost implements PluginRegistry.Registrar, BinaryMessenger {
    public static final String PREFIX = "com.dortera.fluttertranso/";

    /**
     * A channel's reply: kind is "success", "error" or "notImplemented".
     */
    public static class Reply {
        public String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public String toString() {
            return "error".equals(kind) ? "error " + code + " " + message : kind + ("success".equals(kind) ? " " + value : "");
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Map<String, Object> handlers = new HashMap<>();
    private final List<PluginRegistry.RequestPermissionsResultListener> listeners = new ArrayList<>();

    @Override
    public Activity activity() {
        return activity;
    }

    @Override
    public Context context() {
        return activity.getApplicationContext();
    }

    @Override
    public Context activeContext() {
        return activity;
    }

    @Override
    public BinaryMessenger messenger() {
        return this;
    }

    @Override
    public PluginRegistry.Registrar addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(PREFIX + channel);
    }

    /**
     * Calls METHOD on com.dortera.fluttertranso/CHANNEL and runs the main looper until the reply comes (at most 30 s).
     */
    public Reply call(String channel, String method, Object arguments) {
        final Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) handlers.get(PREFIX + channel);
        if (handler == null)
            throw new IllegalArgumentException("no channel " + channel);
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                reply.value = result;
                reply.kind = "success";
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.code = errorCode;
                reply.message = errorMessage;
                reply.kind = "error";
            }

            public void notImplemented() {
                reply.kind = "notImplemented";
            }
        });
        for (int i = 0; reply.kind == null && i < 6000; i++)
            runLooper(5);
        if (reply.kind == null)
            throw new IllegalStateException("no reply to " + channel + "." + method);
        return reply;
    }

    public void listen(String channel, EventChannel.EventSink sink) {
        ((EventChannel.StreamHandler) handlers.get(PREFIX + channel)).onListen(null, sink);
    }

    public void cancel(String channel) {
        ((EventChannel.StreamHandler) handlers.get(PREFIX + channel)).onCancel(null);
    }

    /**
     * Delivers the result of the last permission request to the listeners, all granted or all denied, as
     * Flutter does; returns whether the activity is finishing.
     */
    public boolean permissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (PluginRegistry.RequestPermissionsResultListener listener : listeners)
            if (listener.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results))
                break;
        return activity.isFinishing();
    }

    /**
     * Runs the main looper for about ms milliseconds of real time, in steps of 5 ms that also move Robolectric's
     * clock (SystemClock) on.
     */
    public void runLooper(long ms) {
        for (long i = 0; i < Math.max(1, ms / 5); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
