/*
 * Reads the native device id synchronously and returns an empty string when the reply is null,
 * empty or "null".
 */
package app.media2

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

@Suppress("UNCHECKED_CAST")
class NativeDeviceModule : Module() {
    override fun moduleName(): String = "NativeDeviceModule"

    fun getDeviceId(): String {
        return syncToNativeMethod("deviceId", JSONObject(), null)
            ?.takeIf { it.isNotEmpty() && it != "null" }
            ?: ""
    }

    companion object
}
