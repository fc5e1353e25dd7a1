/*
 * Defines the backend client: get and post resolve a path against basePath, with empty params and
 * headers and a 30 s timeout by default. request and headers are built on post and headerProvider,
 * so an implementation needs only the two properties and the two calls.
 */
package app.net

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 后端接口客户端：path 相对于 basePath（http 开头的地址原样使用），timeout 单位为毫秒。
 */
interface ApiClient {
    /**
     * Fills the common headers both for headers() and for callers going through
     * HeaderProvider.build.
     */
    val headerProvider: HeaderProvider
    val basePath: String

    /**
     * Each default JSONObject is created fresh per call, so one request's params never leak into
     * another.
     */
    suspend fun get(
        path: String,
        params: JSONObject = JSONObject(),
        headers: JSONObject = JSONObject(),
        provider: HeaderProvider? = null,
        timeout: Int = DEFAULT_TIMEOUT,
    ): NetResponse

    suspend fun post(
        path: String,
        params: JSONObject = JSONObject(),
        headers: JSONObject = JSONObject(),
        provider: HeaderProvider? = null,
        timeout: Int = DEFAULT_TIMEOUT,
    ): NetResponse

    /** 以 POST 把 body 发到 baseUrl 这个完整地址 */
    suspend fun request(baseUrl: String, body: JSONObject, headers: JSONObject): NetResponse =
        post(baseUrl, body, headers)

    /** 本客户端每个请求都会带上的公共头 */
    fun headers(): JSONObject = headerProvider.buildHeaders(JSONObject())

    companion object {
        // Milliseconds, so 30 seconds.
        const val DEFAULT_TIMEOUT = 30_000
    }
}
