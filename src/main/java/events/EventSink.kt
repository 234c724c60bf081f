package events

import java.io.Serializable

interface EventSink {
    fun sendEvent(o: Serializable)
    fun logSqliteError(arg: String, map: HashMap<*, *>)
}
