/*
 * Extends Emitter with a third, argument-free reply beside success and error.
 */
package channel

import messaging.Emitter

interface ResultSink : Emitter {
    fun notImplemented()
}
