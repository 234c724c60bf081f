/*
 * Forwards each emitted value to another Dispatcher until it is released. After that, every emit
 * is dropped without error.
 */
package collector

import flow.Dispatcher
import kotlin.coroutines.CoroutineContext

/** Hands each value on to [collector] until it is released. */
class Scope(private val collector: Dispatcher, context: CoroutineContext) : Dispatcher {
    private var released = false

    override suspend fun emit(value: Any?) {
        // A value emitted after release is neither queued nor delivered later.
        if (!released) collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
