/*
 * Declares a one-method receiver that completes a task with any result, null included.
 */
package tasks

fun interface TaskSource {
    fun setResult(result: Any?)
}
