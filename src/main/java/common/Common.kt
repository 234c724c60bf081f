/*
 * Declares a marker Result type and a plain holder of shared content data.
 */
package common

import android.content.ClipDescription
import android.net.Uri

interface Result

/** The input content of API 24 and below. */
class ShareData(val uri: Uri, val description: ClipDescription, val linkUri: Uri?, val flags: Int)
