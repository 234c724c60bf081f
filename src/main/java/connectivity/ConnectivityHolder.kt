/*
 * Turns a network's capabilities into the names of its transports, keeping the order of the names
 * map.
 */
package connectivity

import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.*

class ConnectivityHolder(val manager: Any) {
    companion object {
        /**
         * mapOf keeps insertion order, so wifi plus cellular gives [wifi, mobile]. A null
         * capabilities object makes hasTransport yield null, which is not true, so the list falls
         * back to none.
         */
        private val names = mapOf(TRANSPORT_WIFI to "wifi", TRANSPORT_ETHERNET to "ethernet", TRANSPORT_VPN to "vpn", TRANSPORT_CELLULAR to "mobile", TRANSPORT_BLUETOOTH to "bluetooth")

        /** The names of the transports that [capabilities] have, or ["none"]. */
        fun capabilitiesToList(capabilities: NetworkCapabilities?): List<String> =
            names.filterKeys { capabilities?.hasTransport(it) == true }.values.toList().ifEmpty { listOf("none") }
    }
}
