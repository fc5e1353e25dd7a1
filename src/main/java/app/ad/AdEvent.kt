/*
 * Maps the adError and adReceive native events to Kotlin callbacks. adError reads a code and
 * message from a JSONObject payload, giving -1 and an empty string when the payload is missing.
 * adReceive ignores its payload entirely.
 */
package app.ad

import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class AdEvent: Event() {
    companion object

    /** 注册广告加载错误回调 */
    fun setAdErrorHandler(handler: (code: Int, message: String) -> Unit) {
        register("adError") { data ->
            val json = data as? JSONObject
            val code = json?.optInt("code") ?: -1
            val message = json?.optString("message") ?: ""
            handler(code, message)
        }
    }

    /** 注册广告加载成功回调 */
    fun setAdReceiveHandler(handler: () -> Unit) {
        register("adReceive") {
            handler()
        }
    }

}
