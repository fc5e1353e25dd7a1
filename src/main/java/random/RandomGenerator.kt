/*
 * Abstract source of random numbers, where subclasses provide raw bits, ints and longs, and the
 * default nextIntRange turns them into an evenly spread value in a half-open range. The companion
 * Default forwards every call to the generator from RandomFactory.
 */
package random

import java.io.Serializable
import util.compat.RandomFactory

/** 用于生成随机数据。 */
internal abstract class RandomGenerator {

    /**
     * 生成一个包含[bitCount]个随机位的Int。
     */
    abstract fun nextBits(bitCount: Int): Int

    /**
     * 返回一个随机的Int数。
     */
    abstract fun nextInt(): Int

    /**
     * 返回一个以[until]为上界的随机Int数。
     */
    abstract fun nextIntUntil(until: Int): Int

    /**
     * 返回一个范围从[from]（包含）到[until]（不包含）的随机Int数。
     */
    open fun nextIntRange(from: Int, until: Int): Int {
        RandomUtils.checkRangeBounds(from, until)
        val n = until - from
        // A positive n is the width of the range, and n equals Int.MIN_VALUE when the width
        // overflowed to exactly 2^31, for example from = Int.MIN_VALUE and until = 0.
        if (n > 0 || n == Int.MIN_VALUE) {
            // n and -n keeps only n's lowest set bit, so it equals n only for powers of two: 8 and
            // -8 is 8, but 6 and -6 is 2.
            val offset = if ((n and -n) == n) { // n是2的幂
                nextBits(RandomUtils.log2(n))
            } else {
                var bits: Int
                var value: Int
                do {
                    bits = nextInt() ushr 1
                    value = bits % n
                } while (bits - value + (n - 1) < 0) // 丢弃会导致分布不均的值
                value
            }
            return from + offset
        }
        // 差值溢出时，重复生成直到落入范围内
        while (true) {
            val value = nextInt()
            if (value in from until until) {
                return value
            }
        }
    }

    /**
     * 从这个随机生成器中返回一个64位的随机Long。
     */
    abstract fun nextLong(): Long

    /**
     * 默认的随机生成器，委托给平台提供的默认实现。
     */
    companion object Default : RandomGenerator(), Serializable {
        private val defaultRandom: RandomGenerator = RandomFactory.defaultRandom()

        override fun nextBits(bitCount: Int): Int = defaultRandom.nextBits(bitCount)
        override fun nextInt(): Int = defaultRandom.nextInt()
        override fun nextIntUntil(until: Int): Int = defaultRandom.nextIntUntil(until)
        override fun nextIntRange(from: Int, until: Int): Int = defaultRandom.nextIntRange(from, until)
        override fun nextLong(): Long = defaultRandom.nextLong()
    }
}
