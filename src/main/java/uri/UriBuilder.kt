/*
 * Builds https URIs from an authority, a path and the entries of a Bundle.
 */
package uri

import android.net.Uri
import android.os.Bundle

object UriBuilder {
    fun getDialogAuthority() = "dialog.example.com"

    /** An https Uri with each entry of [parameters] as a query parameter. */
    @Suppress("DEPRECATION")
    fun buildUri(authority: String, path: String, parameters: Bundle): Uri {
        val builder = Uri.Builder().scheme("https").authority(authority).path(path)
        for (key in parameters.keySet()) {
            // Each value goes through toString, so an Int 1 becomes "1" and a null value becomes
            // the text "null".
            builder.appendQueryParameter(key, parameters.get(key).toString())
        }
        return builder.build()
    }
}
