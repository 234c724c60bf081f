/*
 * Declares a Binder proxy with its interface descriptor, and an API client contract.
 */
package service

import android.os.IBinder

/** The service's Binder proxy. */
class Proxy(val remote: IBinder, val descriptor: String)

/** An API client. */
interface Request {
    fun getService(): Any?
    fun disconnect()
}
