/*
 * Declares the listener contracts around a client connection: being connected or suspended with a
 * cause, failing with a ConnectionResult, and receiving a DisplaySink to feed.
 */
package apiclient

import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import display.DisplaySink

interface ConnectionCallbacks {
    fun onConnected(connectionHint: Bundle?)
    fun onConnectionSuspended(cause: Int)
}

interface FailureListener {
    fun onConnectionFailed(result: ConnectionResult)
}

interface DisplayHolder {
    fun applyDisplay(displaySink: DisplaySink)
}
