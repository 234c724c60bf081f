/*
 * Defines what passes over channels: named method calls, answered through an Emitter, and raw
 * ByteBuffer messages, handed to a Listener with a Sink for the reply. CallHandler registers a
 * listener per channel, optionally with a task queue resolved from a Key.
 */
package messaging

import io.sentry.hints.i
import java.nio.ByteBuffer

class MethodCall(val method: String)

/** The options that a task queue is resolved with. */
class Key

interface MethodHandler {
    fun onMethodCall(methodCall: MethodCall, emitter: Emitter)
}

interface Emitter {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
}

fun interface Sink {
    /**
     * A null reply is also how Transport answers a channel that has no listener.
     */
    fun reply(reply: ByteBuffer?)
}

fun interface Listener {
    fun onMessage(message: ByteBuffer, reply: Sink)
}

interface CallHandler {
    fun registerListener(channel: String, listener: Listener)
    fun addListener(channel: String, listener: Listener, queue: i?)
    fun sendBuffer(channel: String, byteBuffer: ByteBuffer, sink: Sink?)
    fun sendBufferNoCallback(channel: String, byteBuffer: ByteBuffer)
    fun resolve(key: Key): i
}
