/*
 * Declares a node of timed entries that runs due ones and reports minimum times.
 */
package timed

import deadline.Deadline

interface TimedNode {
    fun runPending(deadline: Deadline): Boolean
    fun advanceTo(time: Long)
    fun hasAny(): Boolean
    fun getMinTimestamp(): Long
    fun getMinDeadline(): Long
}
