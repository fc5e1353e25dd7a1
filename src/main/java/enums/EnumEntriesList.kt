package enums

import g4.d_2
import g4.m_2
import java.io.Serializable
import kotlin.enums.EnumEntries

@OptIn(ExperimentalStdlibApi::class)
class EnumEntriesList<T : Enum<T>>(val entries: Array<T>) : d_2<T>(), EnumEntries<T>, Serializable {
    override val size: Int get() = entries.size

    override fun contains(element: T): Boolean {
        // Uses identity (===), so only the very entry instance stored at that ordinal counts as
        // contained.
        return m_2.r(entries, element.ordinal) === element // fast-check by ordinal, must be the same
    }

    override fun get(index: Int): T {
        d_2.a.a(index, entries.size)
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (m_2.r(entries, ordinal) !== element) -1 else ordinal // fast-check by ordinal, must be the same
    }

    /**
     * Returns the same index as indexOf for every element.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
