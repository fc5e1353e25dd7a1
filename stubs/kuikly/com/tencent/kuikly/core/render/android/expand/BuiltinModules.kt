// Stand-in for Kuikly's render side (com.tencent.kuikly.core.render.android): written from this project's callers.
package com.tencent.kuikly.core.render.android.expand

import android.content.Context
import android.os.Handler
import com.tencent.kuikly.core.nvi.BridgeProtocol
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The render halves of KRRouterModule, KRSharedPreferencesModule and KRNetworkModule. */
internal class BuiltinModules(private val context: Context, private val main: Handler) {
    private val prefs by lazy { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    /**
     * Serves only these three module names. Kuikly's render side has more built-in modules than
     * these, such as the notify module whose core half the page registers.
     */
    fun serves(name: String) = name == BridgeProtocol.ROUTER_MODULE || name == BridgeProtocol.SHARED_PREFERENCES_MODULE ||
        name == BridgeProtocol.NETWORK_MODULE

    fun call(name: String, method: String, params: String?, callback: KuiklyRenderCallback?): Any? {
        val args = params?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) } ?: JSONObject()
        return when (name) {
            BridgeProtocol.ROUTER_MODULE -> {
                val router = KuiklyRenderAdapterManager.krRouterAdapter
                when (method) {
                    "openPage" -> router?.openPage(context, args.optString("pageName"), args.optJSONObject("pageData") ?: JSONObject())
                    "closePage" -> router?.closePage(context)
                }
                null
            }
            BridgeProtocol.SHARED_PREFERENCES_MODULE -> when (method) {
                "getItem", "getObject" -> prefs.getString(args.optString("key"), "") ?: ""
                "setItem", "setObject" -> {
                    prefs.edit().putString(args.optString("key"), args.optString("value")).apply()
                    null
                }
                else -> null
            }
            else -> {
                if (method == "httpRequest") {
                    val thread = KuiklyRenderAdapterManager.krThreadAdapter
                    val work: () -> Unit = { val result = httpRequest(args); main.post { callback?.invoke(result) } }
                    if (thread != null) thread.executeOnSubThread(work) else Thread { work() }.start()
                }
                null
            }
        }
    }

    /** {url, method, param, headers, cookie, timeout (s)} -> {data, success, errorMsg, headers, statusCode}. */
    private fun httpRequest(args: JSONObject): JSONObject {
        val post = args.optString("method", "GET").equals("POST", ignoreCase = true)
        val param = args.optJSONObject("param") ?: JSONObject()
        val headers = args.optJSONObject("headers") ?: JSONObject()
        return try {
            var url = args.optString("url")
            if (!post && param.length() > 0) url += (if (url.contains('?')) "&" else "?") + form(param)
            val conn = URL(url).openConnection() as HttpURLConnection
            val timeout = args.optInt("timeout", 30).coerceAtLeast(1) * 1000
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.requestMethod = if (post) "POST" else "GET"
            headers.keys().forEach { conn.setRequestProperty(it, headers.optString(it)) }
            args.optString("cookie").takeIf { it.isNotEmpty() }?.let { conn.setRequestProperty("Cookie", it) }
            if (post) {
                val type = conn.getRequestProperty("Content-Type")
                    ?: "application/json; charset=utf-8".also { conn.setRequestProperty("Content-Type", it) }
                val body = if (type.contains("x-www-form-urlencoded")) form(param) else param.toString()
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            val responseHeaders = JSONObject()
            conn.headerFields.forEach { (k, v) -> if (k != null) responseHeaders.put(k, v.joinToString(",")) }
            conn.disconnect()
            val ok = code in 200..299
            JSONObject().put("data", text).put("success", if (ok) 1 else 0).put("errorMsg", if (ok) "" else "HTTP $code")
                .put("headers", responseHeaders).put("statusCode", code)
        } catch (e: Exception) {
            JSONObject().put("data", "").put("success", 0).put("errorMsg", e.toString())
                .put("headers", JSONObject()).put("statusCode", -1)
        }
    }

    private fun form(param: JSONObject): String = param.keys().asSequence().joinToString("&") {
        URLEncoder.encode(it, "UTF-8") + "=" + URLEncoder.encode(param.opt(it)?.toString() ?: "", "UTF-8")
    }

    companion object {
        /** The file KRSharedPreferencesModule keeps its items in. */
        const val PREFS_NAME = "kuikly_shared_preferences"
    }
}
