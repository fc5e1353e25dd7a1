/*
 * Implements the app's API client. Each call resolves a path to a full URL and gets the final
 * headers from a header provider: the one passed per call, or else the shared AuthHeaderProvider.
 * It then hands the request to whatever transport ApiClientProvider currently supplies. Exceptions
 * thrown while building headers or sending are caught and turned into a NetResponse, so callers
 * get a response object instead. GET and POST follow the same flow, except that GET wraps the
 * request in showLoading/hideLoading. Request, response and error logs go to the AK-NET bucket
 * only when debug was on at construction.
 */
package app.network

import ak.core.AkCore
import ak.core.hideLoading
import ak.core.showLoading
import app.net.ApiClient
import app.net.ApiClientProvider
import app.net.ApiTransport
import app.net.HeaderProvider
import app.net.NetResponse
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 默认的 API 调用器
 *
 * - 发起 GET/POST 请求，通过 HeaderProvider 注入鉴权头与公共标头
 * - GET 请求期间展示全局加载框（`showLoading()`），请求结束后关闭（`hideLoading()`）
 * - 统一结果结构 `NetResponse`
 */
class DefaultApiInvoker : ApiClient {
    private val logEnabled = AkCore.isDebug
    override val headerProvider: HeaderProvider = AuthHeaderProvider()
    /**
     * Inserted by resolveUrl between the host and any relative path.
     */
    override val basePath: String = "/api/v3"

    /** 解析最终 URL：http(s) 直接透传；否则基于 basePath 拼接 baseHost */
    private fun resolveUrl(path: String): String {
        // Any path beginning with "http" is treated as absolute and used unchanged, bypassing
        // baseHost and basePath.
        if (path.startsWith("http")) return path
        val base = basePath
        val host = AkCore.config.baseHost.let { if (it.endsWith("/")) it.dropLast(1) else it }
        // One trailing slash is dropped from the host, and a separator is added only when neither
        // basePath nor path has one. Both "users" and "/users" give host + "/api/v3/users".
        return host + if (base.endsWith("/") || path.startsWith("/")) base + path else "$base/$path"
    }

    /** [AK-NET] 远程接口日志统一输出（走自定义 logger） */
    private fun logNet(message: String) {
        AkCore.extensionModule?.log("AK-NET", message)
    }

    /** 发起 GET 请求，请求期间展示加载框 */
    override suspend fun get(
        path: String,
        params: JSONObject,
        headers: JSONObject,
        provider: HeaderProvider?,
        timeout: Int
    ) : NetResponse {
        val url = resolveUrl(path)
        logRequest("GET", url, params)
        val transport: ApiTransport = ApiClientProvider.transport()
        // A provider passed by the caller fully replaces the default one, so it alone decides
        // whether auth headers are added.
        val headerSource = provider ?: headerProvider
        // Shown before header building, so the indicator also covers that step. hideLoading runs
        // after the try/catch, so it follows both success and a caught exception.
        showLoading()
        val result = try {
            // Header building sits inside the try, so a failure while reading login state is
            // reported the same way as a network failure.
            var headers = headerSource.buildHeaders(headers)
            transport.get(url, params, headers, timeout).also {
                logResponse("GET", url, it)
            }
        } catch (e: Exception) {
            logError("GET", url, e)
            NetResponse.fromException(e)
        }
        hideLoading()
        return toResult(result)
    }

    override suspend fun post(
        path: String,
        params: JSONObject,
        headers: JSONObject,
        provider: HeaderProvider?,
        timeout: Int
    ) : NetResponse {
        val url = resolveUrl(path)
        logRequest("POST", url, params)
        val transport: ApiTransport = ApiClientProvider.transport()
        val headerSource = provider ?: headerProvider
        // Same flow as get, but with no loading indicator.
        val result = try {
            var headers = headerSource.buildHeaders(headers)
            transport.post(url, params, headers, timeout).also {
                logResponse("POST", url, it)
            }
        } catch (e: Exception) {
            logError("POST", url, e)
            NetResponse.fromException(e)
        }
        return toResult(result)
    }

    /** 拆分 URL 为 baseUrl（scheme://host[:port]）与 path */
    private fun splitUrl(url: String): Pair<String, String> {
        return try {
            val schemeEnd = url.indexOf("://")
            if (schemeEnd < 0) return Pair("", url)
            val pathStart = url.indexOf('/', startIndex = schemeEnd + 3)
            if (pathStart < 0) Pair(url, "/") else Pair(url.substring(0, pathStart), url.substring(pathStart))
        } catch (e: Exception) {
            Pair("", url)
        }
    }

    /** 输出结构化的请求日志（受调试日志开关控制） */
    private fun logRequest(method: String, path: String, params: JSONObject) {
        if (!logEnabled) return
        val (baseUrl, matchUrl) = splitUrl(path)
        logNet("┌─ $method $path")
        logNet("│  BASE_URL: $baseUrl")
        logNet("│  PATH:     $matchUrl")
        if (params.length() > 0) logNet("│  PARAMS:   $params")
    }

    /** 输出结构化的响应日志（受调试日志开关控制） */
    private fun logResponse(method: String, path: String, result: NetResponse) {
        if (!logEnabled) return
        if (result.isSuccess) {
            // Successful bodies are cut to 500 characters to keep log entries bounded; failures
            // log only the code and message.
            logNet("└─ OK  " + result.origResp.toString().take(500))
        } else {
            logNet("└─ FAIL  code=${result.code} message=${result.message}")
        }
    }

    /** 输出结构化的网络错误日志（受调试日志开关控制） */
    private fun logError(method: String, path: String, e: Exception) {
        if (!logEnabled) return
        logNet("└─ ERROR  $method $path")
        logNet("   ${e::class.simpleName}: ${e.message}")
        // The stack trace text is fetched inside runCatching and capped at 800 characters; an
        // empty trace is skipped.
        runCatching { e.stackTraceToString() }.getOrNull()?.takeIf { it.isNotBlank() }?.let {
            logNet(it.take(800))
        }
    }

    private fun toResult(result: NetResponse): NetResponse {
        return result
    }
}
