/*
 * Read-only, serializable list over a fixed array of enum constants, whose membership and index
 * lookups use each constant's ordinal as its array position instead of scanning the array.
 */
package enums

import java.io.Serializable
import kotlin.enums.EnumEntries

@OptIn(ExperimentalStdlibApi::class)
class EnumEntriesList<T : Enum<T>>(val entries: Array<T>) : AbstractList<T>(), EnumEntries<T>, Serializable {
    override val size: Int get() = entries.size

    override fun contains(element: T): Boolean {
        return entries.getOrNull(element.ordinal) === element // fast-check by ordinal, must be the same
    }

    override fun get(index: Int): T {
        AbstractList.checkElementIndex(index, entries.size)
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) !== element) -1 else ordinal // fast-check by ordinal, must be the same
    }

    /**
     * Reuses the ordinal check, so it returns the same index as indexOf, or -1 when the constant
     * is not stored at its ordinal.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
