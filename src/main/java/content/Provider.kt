/*
 * Declares read access to a content item's clip, flags, source and ContentInfo.
 */
package content

import android.content.ClipData
import android.view.ContentInfo

interface Provider {
    fun getClip(): ClipData
    fun getFlags(): Int
    fun getContentInfo(): ContentInfo
    fun getSource(): Int
}
