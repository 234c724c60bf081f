/*
 * Keeps a connection's outcome and a suspension flag behind one lock, and wakes the threads
 * waiting on its condition when that outcome changes.
 */
package apiclient

import com.google.android.gms.common.ConnectionResult
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/** The connection's result, guarded by [lock]; waiters wait on [condition]. */
class ConnectionHolder(val callbacks: ConnectionCallbacks) {
    val lock: Lock = ReentrantLock()
    val condition: Condition = lock.newCondition()
    var result: ConnectionResult? = null
    var suspended = false

    companion object {
        /** Wakes the waiters; the caller holds the lock. */
        fun onResultSet(holder: ConnectionHolder) = holder.condition.signalAll()

        /** A second suspension in a row drops the result and wakes the waiters. */
        fun onSuspended(holder: ConnectionHolder, cause: Int) {
            // The cause is not stored; the cleared result is all that waiters see of the drop.
            holder.result = null
            // signalAll on a ReentrantLock condition throws IllegalMonitorStateException unless
            // the calling thread holds lock.
            holder.condition.signalAll()
        }
    }
}
