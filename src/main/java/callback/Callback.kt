/*
 * Declares a no-argument callback; DebugHolder queues these until its meta is set.
 */
package callback

fun interface Callback {
    fun onAvailable()
}
