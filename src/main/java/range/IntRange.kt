/*
 * Closed Int range built on IntProgression with step 1, where any range whose first exceeds its
 * last is empty.
 */
package range

/**
 * 一个表示封闭范围内的Int值的范围。
 */
internal class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1), ClosedRange<Int> {
    override val start: Int get() = first
    override val endInclusive: Int get() = last

    /**
     * Any two empty ranges compare equal, whatever their bounds.
     */
    override fun equals(other: Any?): Boolean =
        other is IntRange && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)

    /**
     * All empty ranges share the hash -1, which keeps hashing consistent with equals.
     */
    override fun hashCode(): Int =
        if (isEmpty()) -1 else 31 * first + last

    override fun isEmpty(): Boolean = first > last

    override fun toString(): String = "$first..$last"

    companion object {
        /** 一个空区间。 */
        internal val EMPTY: IntRange = IntRange(1, 0)
    }
}
