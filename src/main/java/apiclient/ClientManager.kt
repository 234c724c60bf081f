/*
 * Groups API clients, keyed by any value, with a lock and condition shared by waiting threads, the
 * granted scopes and a connecting state. ConnectingState reaches the clients only through its
 * manager, so it always disconnects whatever the manager's map holds at that moment.
 */
package apiclient

import android.content.Context
import service.Request
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class ClientManager(val clients: Map<*, Request>, val context: Context?, val settings: Any? = null, val apiFlags: Int = 0, val availability: Any? = null, val clientBuilder: Any? = null) {
    val apiClient = ApiClient()
    val lock: Lock = ReentrantLock()
    val condition: Condition = lock.newCondition()
    /**
     * Must be assigned before it is first read; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var state: ConnectingState
}

/** Holds the scopes that the clients were granted. */
class ApiClient(var scopes: Set<*> = HashSet<Any?>())

class ConnectingState(private val manager: ClientManager, settings: Any?, apiFlags: Int, availability: Any?, clientBuilder: Any?, lock: Lock, context: Context?) {
    fun disconnectAll() {
        // Walks the values, not the keys, so one client stored under two keys is disconnected
        // twice.
        for (client in manager.clients.values) {
            client.disconnect()
        }
    }
}
