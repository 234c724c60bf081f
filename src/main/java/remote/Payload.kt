/*
 * Declares something that writes itself into a Parcel, given write flags.
 */
package remote

import android.os.Parcel

fun interface Payload {
    fun writeToParcel(parcel: Parcel, flags: Int)
}
