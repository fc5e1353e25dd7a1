/*
 * Adds one throwable as suppressed to another through a reflectively found
 * Throwable.addSuppressed, and does nothing when that method is absent. It also supplies a
 * ThreadLocalRandomProvider as the random generator. Both methods are open for overriding.
 */
package util.compat

import random.RandomGenerator
import random.ThreadLocalRandomProvider
import java.lang.reflect.Method

internal open class ThrowableSuppressor {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressMethods.addSuppressedMethod?.let { method ->
            method.invoke(cause, exception)
        }
    }

    open fun createStrategy(): RandomGenerator = ThreadLocalRandomProvider()

    // Looked up reflectively since these methods may be missing on older runtimes
    private object SuppressMethods {
        // The lookup matches the method name and exactly one Throwable parameter; the value is
        // null when no method matches.
        val addSuppressedMethod: Method? = Throwable::class.java.methods
            .firstOrNull { method ->
                method.name == "addSuppressed" &&
                    method.parameterTypes.singleOrNull() == Throwable::class.java
            }

        val getSuppressedMethod: Method? = Throwable::class.java.methods
            .firstOrNull { method -> method.name == "getSuppressed" }
    }
}
