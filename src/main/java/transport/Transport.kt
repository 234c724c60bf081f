/*
 * Routes ByteBuffer messages to one listener per channel, running each delivery inline or on that
 * listener's task queue.
 */
package transport

import io.sentry.hints.i
import messaging.Key
import messaging.Listener
import messaging.Sink
import java.nio.ByteBuffer

/** Hands each channel's messages to the listener registered on it, through its task queue. */
class Transport {
    private val listeners = HashMap<String, Pair<Listener, i?>>()

    fun addListener(channel: String, listener: Listener, queue: i?) {
        // A later registration for the same channel replaces the earlier one.
        listeners[channel] = listener to queue
    }

    fun sendBuffer(channel: String, message: ByteBuffer, sink: Sink?) {
        // With no listener, the sink gets a null reply at once and nothing else runs.
        val (listener, queue) = listeners[channel] ?: return sink?.reply(null) ?: Unit
        // A missing sink is replaced by one that discards replies, so a listener can always reply.
        val task = Runnable { listener.onMessage(message, sink ?: Sink {}) }
        if (queue == null) task.run() else queue.execute(task)
    }

    /**
     * The key is not read; each call returns a new queue.
     */
    fun resolve(key: Key) = i()
}
