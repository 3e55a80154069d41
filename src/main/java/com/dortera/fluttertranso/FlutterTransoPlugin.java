/*
 * Sets up the plugin's base method channel and answers its calls from shared state held in the
 * MyContext singleton. Registration runs in a fixed order: init stores the app context, then the
 * constructor reads that context to fill the shared options map and derive the platform and device
 * id, then the other services register. On Android 6.0 and later it also requests runtime
 * permissions and closes the activity if any are denied. Calls on the channel return the OS
 * version, the options map or a mapped connection status, or start a connection with arguments
 * defaulted here.
 */
package com.dortera.fluttertranso;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.telnevan.model.HZHMap;
import com.dortera.fluttertranso.services.CacheService;
import com.dortera.fluttertranso.services.ChatService;
import com.dortera.fluttertranso.services.IndexService;
import com.dortera.fluttertranso.services.MyContext;
import com.dortera.fluttertranso.services.PushService;
import com.dortera.fluttertranso.services.RequestService;
import com.dortera.fluttertranso.services.WeiboService;
import com.dortera.fluttertranso.util.Utils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;

/**
 * FlutterTransoPlugin
 */
public class FlutterTransoPlugin implements MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    // present platform
    private static String platform = "demo";
    /**
     * Static and set by the constructor, so it holds the id from the most recent construction, and
     * connect passes it to MyContext.
     */
    private static String deviceId;

    /**
     * Links the permission request in registerWith to the result checked in RequestListener.
     */
    private static final int REQUEST_CODE = 1009821123;
    public static final String[] PERMISSION_NEEDED = {
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static class RequestListener implements PluginRegistry.RequestPermissionsResultListener {

        private PluginRegistry.Registrar registrar;

        public RequestListener(PluginRegistry.Registrar registrar) {
            this.registrar = registrar;
        }

        @Override
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Returns true only for this plugin's own request so that results for other request
            // codes go on to other listeners.
            if (requestCode == REQUEST_CODE) {
                // finish the activity if any permission was denied
                boolean denied = false;
                // One denied entry is enough to close the activity; an empty grantResults array
                // counts as all granted.
                for (int grant : grantResults) {
                    if (grant == PackageManager.PERMISSION_DENIED) {
                        denied = true;
                    }
                }
                if (denied)
                    registrar.activity().finish();
                return true;
            }
            return false;
        }
    }

    public FlutterTransoPlugin(MethodChannel ch) {
        channel = ch;
        // init options & device info
        MyContext myContext = MyContext.getInstance();
        Map<String, String> options = myContext.getOptions();
        options.put("device_info", Utils.Companion.getPlatform(MyContext.getInstance().getContext()));
        options.put("device", "android");
        options.put("version", Utils.Companion.getVersionName(MyContext.getInstance().getContext()));
        // Metadata is merged after the fixed keys, so a metadata entry with the same key replaces
        // device_info, device or version.
        options.putAll(Utils.Companion.getMetadata(myContext.getContext()));
        // The platform comes only from the merged metadata; if it has no "platform" key, the
        // "demo" default is replaced by null.
        platform = options.get("platform");
        deviceId = Utils.Companion.getDeviceId(myContext.getContext(), FlutterTransoPlugin.platform);
    }

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        registerPlugin(registrar);
        // Runtime permission requests only exist from API 23, so older versions skip both the
        // listener and the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registrar.addRequestPermissionsResultListener(new RequestListener(registrar));
            registrar.activity().requestPermissions(PERMISSION_NEEDED, REQUEST_CODE);
        }
    }

    protected static void registerPlugin(PluginRegistry.Registrar registrar) {
        // Must run before the plugin is constructed, because the constructor reads the context
        // from MyContext.
        FlutterTransoPlugin.init(registrar.context()); // 当前 app context

        final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.dortera.fluttertranso/base");
        channel.setMethodCallHandler(new FlutterTransoPlugin(channel));
        CacheService.registerWith(registrar);
        RequestService.registerWith(registrar);
        WeiboService.registerWith(registrar);
        ChatService.registerWith(registrar);
        IndexService.registerWith(registrar);
        PushService.registerWith(registrar);
    }

    private static void init(Context context) {
        // do first init
        Log.d("FlutterTransoPlugin", "init transo context");
        MyContext.getInstance().setContext(context);
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("getOptions")) {
            result.success(MyContext.getInstance().getOptions());
        } else if (call.method.equals("getStatus")) {
            int status = MyContext.getInstance().getStatus();
            // Unknown status codes map to 0. For example, a status missing from statusMap returns
            // 0 and not the raw status.
            result.success(PushService.statusMap.containsKey(status) ? PushService.statusMap.get(status).intValue() : 0);
        } else if (call.method.equals("connect")) {
            String gateway = call.argument("gateway");
            Boolean ssl = call.argument("ssl");
            // A missing ssl argument means plain mode.
            ssl = ssl == null ? false : ssl;
            // Defaults: delay is 10 and force is false when the arguments are absent.
            int delay = call.hasArgument("delay") ? (Integer) call.argument("delay") : 10;
            Boolean force = call.hasArgument("force") ? (Boolean) call.argument("force") : Boolean.FALSE;
            // Without a peer argument, null is passed to connect.
            HZHMap peer = call.hasArgument("peer") ? HZHMap.fromMap((Map) call.argument("peer")) : null;
            // The port follows the ssl flag: 5994 when ssl is true, otherwise 5991.
            int port = ssl ? 5994 : 5991;
            MyContext.getInstance().connect(gateway, port, deviceId, delay, peer, ssl, force);
            // Replies with null once connect returns, so the connection outcome is not reported
            // through this result.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
