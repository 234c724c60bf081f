package await

import android.os.Bundle
import api.Callbacks
import com.google.android.gms.common.ConnectionResult
import common.Result

interface ResultAwaiter {
    fun awaitResult(i1: Result?): Result?
    fun onResult(result: ConnectionResult, e: Callbacks?, z: Boolean)
    fun isAvailable(): Boolean
    fun disconnectAll()
    fun restart()
    fun accept(u: Any?, u2: Any?)
    fun onStateChanged(state: Int)
    fun onReset()
    fun onBundleReceived(p0: Bundle?)
}
