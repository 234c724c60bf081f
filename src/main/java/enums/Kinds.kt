/*
 * Builds consecutive integer codes; a count of 0 or less gives an empty list.
 */
package enums

object Kinds {
    /** The codes 1 to [count], in order. */
    fun values(count: Int) = (1..count).toList()
}
