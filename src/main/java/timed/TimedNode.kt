package timed

import deadline.Deadline

interface TimedNode {
    fun runPending(info: Deadline): Boolean
    fun advanceTo(l1: Long)
    fun hasAny(): Boolean
    fun getMinTimestamp(): Long
    fun getMinDeadline(): Long
}
