// Stand-in for the Flutter engine (it can't be had here): the messenger between native code and Dart.
package io.flutter.plugin.common

/**
 * Keeps each channel's handler by channel name and records what native code sends to Dart, so
 * that a test or the example plays Dart's part: [callFromDart], [listen], [sentToDart].
 */
class BinaryMessenger {
    val methodHandlers = linkedMapOf<String, MethodChannel.MethodCallHandler?>()
    val streamHandlers = linkedMapOf<String, EventChannel.StreamHandler?>()

    /** Every method native code invoked on Dart, in order: channel name and call. */
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    /** Dart calls [method] on [channel]; the answer is in the returned [Reply]. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = methodHandlers[channel] ?: throw IllegalStateException("no handler on $channel")
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** Dart listens on the event channel [channel]; what native code sends lands in the list. */
    fun listen(channel: String): MutableList<Any?> {
        val events = mutableListOf<Any?>()
        val handler = streamHandlers[channel] ?: throw IllegalStateException("no stream handler on $channel")
        handler.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add(errorCode) }
            override fun endOfStream() {}
        })
        return events
    }

    /** What Dart gets back from one call: a value, an error code, or not implemented. */
    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) { answered = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answered = true; this.errorCode = errorCode }
        override fun notImplemented() { answered = true; notImplemented = true }
        override fun toString() = when {
            !answered -> "(no answer yet)"
            notImplemented -> "not implemented"
            errorCode != null -> "error $errorCode"
            else -> "success $value"
        }
    }
}
