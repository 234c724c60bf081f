/*
 * Holds the debug meta, a queue of callbacks waiting for it, and a current value.
 */
package debug

import callback.Callback
import io.sentry.internal.debugmeta.c_2
import java.util.LinkedList

/** The debug meta, and the callbacks queued while it is missing. */
class DebugHolder {
    var meta: c_2? = null
    val pending = LinkedList<Callback>()
    var current: Any? = null
}
