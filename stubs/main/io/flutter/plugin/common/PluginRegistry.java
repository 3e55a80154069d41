/*
 * Stand-in for Flutter's plugin API (io.flutter.plugin.common), which no registry here serves.
 * Only the members that the plugin calls; the Flutter host stand-in (stubs/host) plays the engine.
 */
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {

    interface Registrar {
        Activity activity();

        Context context();

        Context activeContext();

        BinaryMessenger messenger();

        Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
