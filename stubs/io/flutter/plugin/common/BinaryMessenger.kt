// Stand-in for the Flutter engine's messenger. It stands for the Dart side: it keeps each channel's handler by
// the channel's name, so that Dart's part (the example, the tests) can call methods and listen to events.
package io.flutter.plugin.common

class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /** Dart's call; with no handler on the channel, Flutter answers it as not implemented. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>, result: MethodChannel.Result) {
        val handler = methodHandlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), result)
    }

    fun listen(channel: String, events: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(null, events)
    }

    fun cancel(channel: String) {
        streamHandlers[channel]?.onCancel(null)
    }
}
