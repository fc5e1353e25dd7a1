/*
 * Adapts a two-argument native callback into a coroutine resume, delivering the support flag and
 * its message together as one Pair.
 */
package app.grab

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class GrabBoolCallback(
    private val continuation: Continuation<Pair<Boolean, String>>,
) : Function2<Boolean, String, Unit> {
    override operator fun invoke(supported: Boolean, msg: String) {
        continuation.resume(Pair(supported, msg))
    }
}
