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
    fun success(o: Any?)
    fun error(code: String, message: String?, details: Any?)
}

fun interface Sink {
    fun reply(reply: ByteBuffer?)
}

fun interface Listener {
    fun onMessage(message: ByteBuffer, reply: Sink)
}

interface CallHandler {
    fun registerListener(str: String, listener: Listener)
    fun addListener(s: String, d: Listener, instant: i?)
    fun sendBuffer(str: String, byteBuffer: ByteBuffer, sink: Sink?)
    fun sendBufferNoCallback(str: String, byteBuffer: ByteBuffer)
    fun resolve(key: Key): i
}
