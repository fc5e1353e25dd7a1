/*
 * Backs BaseRandom with ThreadLocalRandom and fetches the current thread's generator on every
 * access.
 */
package evnenia

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.BaseRandom

/**
 * 一个使用[ThreadLocalRandom]的随机数实现。
 */
internal class ConcurrentRandom : BaseRandom() {
    override fun nextIntRange(from: Int, until: Int): Int {
        // ThreadLocalRandom throws IllegalArgumentException when from is not below until.
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    override val random: Random
        get() {
            return ThreadLocalRandom.current()
        }
}
