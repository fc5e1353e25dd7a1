package random

internal object RandomUtils {
    /** Fails when [from, until) holds no value. */
    fun checkRangeBounds(from: Int, until: Int) {
        require(until > from) { "Random range is empty: [$from, $until)." }
    }

    /** The index of the highest set bit: for a power of two, its exponent. */
    fun log2(value: Int): Int = 31 - Integer.numberOfLeadingZeros(value)
}
