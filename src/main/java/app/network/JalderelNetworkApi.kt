/*
 * Adapts the platform NetworkModule's callback-based httpRequest to suspend functions. Each call
 * suspends the coroutine, sends the request through the module of the current pager, and resumes
 * with a NetResponse when the module's callback fires. A reported success turns the returned JSON
 * into a response tagged with the request path. A reported failure wraps the error message
 * instead, so neither method throws for it. GET and POST differ only in the method flag passed to
 * the module.
 */
package app.network

import app.net.ApiTransport
import app.net.NetResponse
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.NetworkModule
import com.tencent.kuikly.core.module.NetworkResponse
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Kuikly 网络模块 ApiTransport 实现
 *
 * 基于 Kuikly 原生 NetworkModule 实现，通过 acquireModule 获取实例，并将其桥接为 Kotlin 协程的 suspendCoroutine。
 */
class JalderelNetworkApi : ApiTransport {

    /**
     * Resumes the waiting coroutine on each invocation, so the module must call it exactly once,
     * because resuming the same continuation again throws. The raw NetworkResponse argument is not
     * used.
     */
    private class GetCallback(private val path: String, private val continuation: Continuation<NetResponse>) :
        (JSONObject, Boolean, String, NetworkResponse) -> Unit {
        override fun invoke(data: JSONObject, success: Boolean, errorMsg: String, response: NetworkResponse) {
            val result = if (success) {
                // 成功情况，仅使用原始返回 。
                NetResponse.fromJson(data, path)
            } else {
                // 错误情况，返回错误信息
                NetResponse.error(errorMsg, path)
            }
            continuation.resume(result)
        }
    }

    private class PostCallback(private val path: String, private val continuation: Continuation<NetResponse>) :
        (JSONObject, Boolean, String, NetworkResponse) -> Unit {
        override fun invoke(data: JSONObject, success: Boolean, errorMsg: String, response: NetworkResponse) {
            val result = if (success) {
                // 成功情况，仅使用原始返回 。
                NetResponse.fromJson(data, path)
            } else {
                // 错误情况，返回错误信息
                NetResponse.error(errorMsg, path)
            }
            continuation.resume(result)
        }
    }

    /** 获取当前页面的 NetworkModule 实例 */
    private fun getNetworkModule(): NetworkModule {
        // Looked up on every request, so each request is bound to whichever pager is current at
        // that moment.
        return PagerManager.getCurrentPager().acquireModule<NetworkModule>("KRNetworkModule")
    }

    override suspend fun get(path: String, params: JSONObject?, headers: JSONObject?, timeout: Int): NetResponse {
        // A null params becomes an empty object and headers pass through as given. The timeout is
        // divided by 1000 using integer division, so 2500 becomes 2 and any value below 1000
        // becomes 0.
        return suspendCoroutine { continuation -> getNetworkModule().httpRequest(
            path,
            false,
            params ?: JSONObject(),
            headers,
            null,
            timeout / 1000,
            GetCallback(path, continuation)
        ) }
    }

    /**
     * The false flag in get selects GET; true here selects POST, with the same handling of params,
     * headers and timeout.
     */
    override suspend fun post(path: String, params: JSONObject?, headers: JSONObject?, timeout: Int): NetResponse {
        return suspendCoroutine { continuation ->
            getNetworkModule().httpRequest(
                path,
                true,
                params ?: JSONObject(),
                headers,
                null,
                timeout / 1000,
                PostCallback(path, continuation)
            ) }
    }
}
