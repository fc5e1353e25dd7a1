/*
 * Turns caller headers into full request headers. The companion build function always uses the
 * default client's provider.
 */
package app.net

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** 在自定义头之上补齐公共头与鉴权头 */
interface HeaderProvider {
    fun buildHeaders(customHeader: JSONObject): JSONObject

    companion object {
        /** 用默认客户端的 HeaderProvider 补齐 headers */
        fun build(headers: JSONObject): JSONObject =
            ApiClientProvider.getClient().headerProvider.buildHeaders(headers)
    }
}
