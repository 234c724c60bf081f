// Stand-in for play-services-basement's ConnectionResult, served only as an AAR.
package com.google.android.gms.common

/**
 * Holds only the error code, unlike Play services' ConnectionResult, which also carries a
 * resolution intent and a message.
 */
class ConnectionResult(val errorCode: Int) {
    companion object {
        @JvmField
        val RESULT_SUCCESS = ConnectionResult(0)
    }
}
