/*
 * Declares a suspending value receiver and a runner that feeds one.
 */
package flow

fun interface Dispatcher {
    suspend fun emit(value: Any?)
}

interface Runner {
    suspend fun runCoroutine(collector: Dispatcher)
}
