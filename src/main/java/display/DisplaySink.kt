/*
 * Declares a one-method receiver of a Display, usable as a lambda.
 */
package display

import android.view.Display

fun interface DisplaySink {
    fun onDisplayChanged(display: Display)
}
