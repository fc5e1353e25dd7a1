/*
 * Turns a native (code, result) callback into a single Pair resume; a second invocation on a
 * continuation from suspendCoroutine throws.
 */
package app.grab

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** 将本地抓取回调的 (code, result) 恢复到挂起的协程 */
class GrabIntCallback(
    private val continuation: Continuation<Pair<Int, String>>,
) : Function2<Int, String, Unit> {
    override operator fun invoke(code: Int, result: String) {
        continuation.resume(Pair(code, result))
    }
}
