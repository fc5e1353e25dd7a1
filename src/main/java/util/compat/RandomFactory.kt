package util.compat

import random.RandomGenerator

internal object RandomFactory {
    /** The default generator, as the platform helper chooses it. */
    fun defaultRandom(): RandomGenerator = ThrowableSuppressor().createStrategy()
}
