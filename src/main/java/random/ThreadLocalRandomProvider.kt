/*
 * Keeps one java.util.Random per thread, created the first time that thread reads random.
 */
package random

import java.util.Random

internal class ThreadLocalRandomProvider : BaseRandom() {

    private class RandomHolder : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    private val holder = RandomHolder()

    override val random: Random
        get() = holder.get()
}
