/*
 * Checks what registerWith sets up on a fresh host: a handler on each of the eight channels and a
 * permission request for exactly PERMISSION_NEEDED. It also checks the base channel's answers
 * before any connect, including status 0 and a notImplemented reply for an unknown method.
 */
package com.dortera.fluttertranso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;

public class FlutterTransoPluginTest extends PluginTestCase {
    @Test
    public void registersChannelsAndAsksForPermissions() {
        for (String channel : new String[]{"base", "cache", "requester", "weibo", "chat", "index", "push", "pushevent"})
            assertTrue(channel, host.hasHandler(channel));
        assertArrayEquals(FlutterTransoPlugin.PERMISSION_NEEDED, shadowOf(host.activity()).getLastRequestedPermission().requestedPermissions);
        // host.permissions is expected to answer false when given true and true when given false.
        assertFalse(host.permissions(true));
        assertTrue(host.permissions(false));
    }

    @Test
    public void baseAnswersVersionOptionsAndStatus() {
        assertEquals("Android 15", host.call("base", "getPlatformVersion", null).value);
        Map<?, ?> options = (Map<?, ?>) host.call("base", "getOptions", null).value;
        assertEquals("android", options.get("device"));
        assertEquals("1.0.0", options.get("version"));
        assertEquals("demo", options.get("platform"));
        // Only the suffix is fixed; the text before it is not checked.
        assertTrue(((String) options.get("device_info")).endsWith(" V1.0.0"));
        assertEquals(0, host.call("base", "getStatus", null).value);
        assertEquals("notImplemented", host.call("base", "nothing", null).kind);
    }
}
