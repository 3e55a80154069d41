/*
 * Stand-in for Flutter's plugin API (io.flutter.plugin.common), which no registry here serves.
 * Only the members that the plugin calls; the Flutter host stand-in (stubs/host) plays the engine.
 */
package io.flutter.plugin.common;

/**
 * Where channels register their handlers: a MethodChannel.MethodCallHandler or an
 * EventChannel.StreamHandler, by channel name. The engine delivers the messages to them.
 */
public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
