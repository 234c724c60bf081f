/*
 * Wraps one time value that TimedNode.runPending uses as its limit.
 */
package deadline

class Deadline(val time: Long)
