package random

import java.util.Random

/** A [RandomGenerator] that draws every value from the java.util.Random given by [random]. */
internal abstract class BaseRandom : RandomGenerator() {
    abstract val random: Random

    // The upper bitCount bits of one Int; zero bits give 0.
    override fun nextBits(bitCount: Int): Int = random.nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
    override fun nextInt(): Int = random.nextInt()
    override fun nextIntUntil(until: Int): Int = random.nextInt(until)
    override fun nextLong(): Long = random.nextLong()
}
