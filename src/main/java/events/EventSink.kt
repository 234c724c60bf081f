/*
 * Declares a sink for serializable events and for SQLite error reports with details.
 */
package events

import java.io.Serializable

interface EventSink {
    fun sendEvent(event: Serializable)
    fun logSqliteError(message: String, details: HashMap<*, *>)
}
