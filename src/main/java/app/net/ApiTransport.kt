/*
 * The raw HTTP channel under ApiClient. Params and headers may be null here, unlike the client's
 * defaulted JSONObjects.
 */
package app.net

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** 发送 HTTP 请求的底层通道；url 为完整地址，timeout 单位为毫秒 */
interface ApiTransport {
    suspend fun get(path: String, params: JSONObject?, headers: JSONObject?, timeout: Int): NetResponse

    suspend fun post(path: String, params: JSONObject?, headers: JSONObject?, timeout: Int): NetResponse
}
