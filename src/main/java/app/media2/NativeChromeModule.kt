/*
 * Bridges rootfs, script-version and text-grab requests to the native module NativeChromeModule,
 * and turns its JSON replies into callbacks or plain values. Asynchronous calls send a JSON
 * parameter string through toNative. makeCallbackHandler reduces each reply to a (code, message)
 * pair, and checkChromeSupported further reduces that pair to a success flag. Synchronous queries
 * go through syncToNativeMethod and fall back to a default value. watchRootfs is the only call
 * that passes true as the first argument of toNative, and it is paired with unwatchRootfs.
 */
package app.media2

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

@Suppress("UNCHECKED_CAST")
class NativeChromeModule : Module() {
    override fun moduleName(): String = "NativeChromeModule"

    fun checkChromeSupported(callback: (Boolean, String) -> Unit) {
        toNative(
            false,
            "isChromeSupported",
            JSONObject().toString(),
            makeCallbackHandler { code, msg -> notifyResult(callback, code, msg) },
            false,
        )
    }

    fun reloadRootfs(withDownload: Boolean, callback: (Int, String) -> Unit) {
        toNative(
            false,
            "rootfsReload",
            JSONObject().put("withDownload", withDownload).toString(),
            makeCallbackHandler(callback),
            false,
        )
    }

    fun watchRootfs(callback: (Int, String, Boolean) -> Unit) {
        toNative(true, "rootfsWatch", JSONObject().toString(), { result ->
            if (result == null) {
                // A missing reply reports state 2, the same default used when the state key is
                // absent, with an empty message and probe false.
                callback(2, "", false)
            } else {
                callback(
                    result.optInt("state", 2),
                    result.optString("message", ""),
                    result.optBoolean("probe", false),
                )
            }
        }, false)
    }

    fun unwatchRootfs() {
        toNative(false, "rootfsUnwatch", JSONObject().toString(), null, false)
    }

    fun getRootfsVersion(): String {
        return syncToNativeMethod("rootfsVersion", JSONObject(), null)
            ?.takeIf { it.isNotEmpty() && it != "null" }
            ?: ""
    }

    fun getGrabScriptVersion(): String {
        return syncToNativeMethod("grabScriptVersion", JSONObject(), null)
            ?.takeIf { it.isNotEmpty() && it != "null" }
            ?: ""
    }

    fun isProotSupported(): Boolean {
        // A null reply becomes the string "null", which toBooleanStrictOrNull rejects, so any
        // reply other than exactly "true" yields false.
        return syncToNativeMethod("prootSupported", JSONObject(), null)
            .toString()
            .toBooleanStrictOrNull() == true
    }

    fun isRootfsInitialized(): Boolean {
        return syncToNativeMethod("rootfsInitialized", JSONObject(), null)
            .toString()
            .toBooleanStrictOrNull() == true
    }

    fun grabText(text: String, callback: (Int, String) -> Unit) {
        val params = JSONObject().put("text", text)
        toNative(false, "grab", params.toString(), makeCallbackHandler(callback), false)
    }

    // Maps the native reply to (code, message); a missing reply yields (-1, "").
    fun makeCallbackHandler(callback: (Int, String) -> Unit): (JSONObject?) -> Unit ={ result ->
        if (result == null) {
            callback(-1, "")
        } else {
            callback(result.optInt("code", -1), result.optString("message", ""))
        }
    }

    companion object {
        private fun notifyResult(callback: (Boolean, String) -> Unit, code: Int, msg: String) {
            // Only code 0 counts as supported, so the -1 from a missing reply reads as false.
            callback(code == 0, msg)
        }
    }
}
