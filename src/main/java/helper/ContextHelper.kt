/*
 * Pairs an Android Context with one extra value of any type.
 */
package helper

import android.content.Context

class ContextHelper(val context: Context, val extra: Any?)
