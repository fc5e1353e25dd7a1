/*
 * Starts a suspending lambda with a receiver right on the calling thread, with no dispatcher,
 * while the completion's thread-context elements are installed. The completion receives the
 * outcome whether the lambda returns at once, throws, or suspends and resumes later.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

object CoroutineStarter {
    fun <R, T> startCoroutine(suspendLambda: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
        // Debug probes may wrap the completion here, so every later resume goes through the
        // returned continuation.
        val actualCompletion = probeCoroutineCreated(completion)
        val coroutineResult: Any? = try {
            val context = completion.context
            // Context elements stay installed only for the synchronous part, and the finally block
            // restores them even when the lambda throws.
            val countOrElement = updateThreadContext(context, null)
            try {
                suspendLambda.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
            } finally {
                restoreThreadContext(context, countOrElement)
            }
        } catch (e: Throwable) {
            // A synchronous throw is delivered as a failure to the completion instead of reaching
            // the caller.
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        // A suspended lambda resumes the completion itself later, so only an immediate result is
        // delivered here.
        if (coroutineResult !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            actualCompletion.resumeWith(Result.success(coroutineResult as T))
        }
    }
}
