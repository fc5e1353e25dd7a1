/*
 * Asks the native model module to make sure a downloadable resource is present locally, and looks
 * up its local path and checksum. ensureResource sends the kind, name, size, sha256, fully
 * resolved URL and the API client's headers, then passes each progress payload to the caller's
 * listener. getLocalPath and getSha256 are synchronous lookups by kind and name.
 */
package app.media2

import app.net.ApiClientProvider
import app.net.HeaderProvider
import avc.ServerEnv
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** 模型模块。 */
class ModelModule : Module() {
    override fun moduleName(): String = "NativeModelModule"

    /**
     * Absolute http or https URLs pass through unchanged. Otherwise trailing slashes are trimmed
     * from the base, and a '/' is inserted only when the input lacks a leading one, so base "B/"
     * with input "m" or "/m" both give "B/m".
     */
    private fun resolveUrl(input: String): String {
        if (input.startsWith("http://") || input.startsWith("https://")) {
            return input
        }
        val base = ServerEnv.baseUrl.trimEnd('/')
        return if (input.startsWith("/")) "$base$input" else "$base/$input"
    }

    private fun buildHeaders(): JSONObject {
        return HeaderProvider.build(ApiClientProvider.getClient().headers())
    }

    fun ensureResource(
        kind: String,
        name: String,
        url: String,
        size: Long,
        sha256: String,
        listener: (String, Long, Long, String, String) -> Unit
    ) {
        val params = JSONObject().apply {
            put("kind", kind)
            put("name", name)
            put("url", resolveUrl(url))
            put("size", size)
            put("sha256", sha256)
            put("headers", buildHeaders())
        }
        // A null payload is ignored; when keys are absent, received defaults to 0 and total to -1.
        toNative(true, "ensure", params.toString(), callback = { payload ->
            payload?.let {
                listener(
                    it.optString("event", ""),
                    it.optLong("received", 0),
                    it.optLong("total", -1),
                    it.optString("path", ""),
                    it.optString("message", "")
                )
            }
        })
    }

    fun getLocalPath(kind: String, name: String): String {
        val params = JSONObject().apply {
            put("kind", kind)
            put("name", name)
        }
        // Returns an empty string when the native call returns null.
        return syncToNativeMethod("localPath", paramsJSONObject = params) ?: ""
    }

    fun getSha256(kind: String, name: String): String {
        val params = JSONObject().apply {
            put("kind", kind)
            put("name", name)
        }
        return syncToNativeMethod("sha256", paramsJSONObject = params) ?: ""
    }

}
