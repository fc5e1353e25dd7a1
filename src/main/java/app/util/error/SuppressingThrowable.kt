/*
 * Suppresses exceptions through Throwable.addSuppressed when the SDK is 19 or later, or unknown,
 * and otherwise defers to the base ThrowableSuppressor.
 */
package app.util.error

import android.os.Build
import util.compat.ThrowableSuppressor

/**
 * 在 SDK 19 及以上（或无法读取 SDK 版本时）直接使用 Throwable.addSuppressed 的 ThrowableSuppressor 实现类
 */
internal class SuppressingThrowable : ThrowableSuppressor() {
    object SdkVersion {
        /**
         * Reflection makes a missing class or field yield null. Non-positive values also count as
         * unknown.
         */
        val sdkInt: Int? = run {
            val value = runCatching {
                Class.forName("android.os.Build\$VERSION")
                    .getField("SDK_INT")
                    .get(null) as? Int
            }.getOrNull()
            value?.takeIf { it > 0 }
        }

        /**
         * An unknown SDK level is treated as new enough.
         */
        fun isSdkAtLeast(sdk: Int): Boolean = sdkInt == null || sdkInt >= sdk
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }
}
