/*
 * Holds a content Uri, its ClipDescription and an optional link Uri.
 */
package inputcontent

import android.content.ClipDescription
import android.net.Uri

class UriDescriptor(val uri: Uri, val description: ClipDescription, val linkUri: Uri?)
