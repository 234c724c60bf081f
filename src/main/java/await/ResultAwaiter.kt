/*
 * Declares the contract for an object that awaits results, follows a client's connection state,
 * restarts and disconnects clients, and accepts client tasks.
 */
package await

import android.os.Bundle
import api.Callbacks
import com.google.android.gms.common.ConnectionResult
import common.Result

interface ResultAwaiter {
    fun awaitResult(result: Result?): Result?
    fun onResult(result: ConnectionResult, callbacks: Callbacks?, z: Boolean)
    fun isAvailable(): Boolean
    fun disconnectAll()
    fun restart()
    fun accept(client: Any?, task: Any?)
    fun onStateChanged(state: Int)
    fun onReset()
    fun onBundleReceived(bundle: Bundle?)
}
