/*
 * Turns the native adError and adReceive events into typed callbacks, unpacking each payload as a
 * JSONObject and falling back to defaults when it is absent or of another type.
 */
package app.ad

import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** 横幅广告事件：注册 adError / adReceive 事件监听 */
class AdBannerEvent : Event() {

    companion object

    /** 注册广告加载错误回调 */
    fun setAdErrorHandler(handler: (Int, String) -> Unit) {
        register("adError") {
            val json = it as? JSONObject
            val code = json?.optInt("code") ?: -1
            val message = json?.optString("message") ?: ""
            handler(code, message)
        }
    }

    /** 横幅广告加载成功，返回广告实际高度 */
    fun setAdReceiveHandler(handler: (Float) -> Unit) {
        register("adReceive") {
            val json = it as? JSONObject
            // optDouble gives a Double, narrowed to Float; a payload that is not a JSONObject
            // reports a height of 0f.
            val height = json?.optDouble("height")?.toFloat() ?: 0f
            handler(height)
        }
    }
}
