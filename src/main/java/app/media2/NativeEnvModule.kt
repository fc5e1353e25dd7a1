/*
 * Reads app and host environment values from the native NativeEnvModule through synchronous calls,
 * and sends two one-way native actions. String getters fall back to an empty string for a null,
 * empty or "null" reply. Flag getters are true only for an exact "true".
 */
package app.media2

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

@Suppress("UNCHECKED_CAST")
class NativeEnvModule : Module() {
    override fun moduleName(): String = "NativeEnvModule"

    fun getVersionCode(): Int {
        // A null or non-numeric reply parses to null and falls back to 0, so "12a" gives 0.
        return syncToNativeMethod("versionCode", JSONObject(), null)
            .toString()
            .toIntOrNull() ?: 0
    }

    fun getAppVersion(): String {
        return syncToNativeMethod("appVersion", JSONObject(), null)
            ?.takeIf { it.isNotEmpty() && it != "null" }
            ?: ""
    }

    fun getBuildChannel(): String {
        return syncToNativeMethod("buildChannel", JSONObject(), null)
            ?.takeIf { it.isNotEmpty() && it != "null" }
            ?: ""
    }

    fun getChannel(): String {
        return syncToNativeMethod("channel", JSONObject(), null)
            ?.takeIf { it.isNotEmpty() && it != "null" }
            ?: ""
    }

    fun isOhos(): Boolean {
        return syncToNativeMethod("isOhos", JSONObject(), null)
            .toString()
            .toBooleanStrictOrNull() == true
    }

    fun isDebug(): Boolean {
        return syncToNativeMethod("isDebug", JSONObject(), null)
            .toString()
            .toBooleanStrictOrNull() == true
    }

    fun isMiniApp(): Boolean {
        return syncToNativeMethod("isMiniApp", JSONObject(), null)
            .toString()
            .toBooleanStrictOrNull() == true
    }

    fun getPlatform(): String {
        // Order matters: a mini app reports "miniprogram" even if isOhos is also true, and each
        // check makes its own native query.
        return when {
            isMiniApp() -> "miniprogram"
            isOhos() -> "harmony"
            else -> "android"
        }
    }

    fun getOsVersion(): String {
        return syncToNativeMethod("osVersion", JSONObject(), null)
            ?.takeIf { it.isNotEmpty() && it != "null" }
            ?: ""
    }

    fun getPackageName(): String {
        return syncToNativeMethod("packageName", JSONObject(), null)
            ?.takeIf { it.isNotEmpty() && it != "null" }
            ?: ""
    }

    fun openUrl(url: String) {
        // Blank URLs are dropped before reaching native code, and no reply is awaited because the
        // callback is null.
        if (url.isBlank()) return
        val params = JSONObject().apply { put("url", url) }
        toNative(false, "openUrl", params.toString(), null, false)
    }

    fun downloadAndInstallApk(url: String, md5: String) {
        if (url.isBlank()) return
        val params = JSONObject().apply {
            put("url", url)
            // md5 is forwarded as given, even when blank; only the url is checked.
            put("md5", md5)
        }
        toNative(false, "downloadAndInstallApk", params.toString(), null, false)
    }

    companion object
}
