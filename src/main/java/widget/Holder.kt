/*
 * Declares a one-method receiver of an integer state, usable as a lambda.
 */
package widget

fun interface Holder {
    fun setState(state: Int)
}
