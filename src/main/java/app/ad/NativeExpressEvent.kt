/*
 * Registers native express ad callbacks and unpacks each JSON payload into typed arguments before
 * calling the caller's handler.
 */
package app.ad

import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class NativeExpressEvent : Event() {
    companion object {
        private fun dispatchAdReceive(handler: (height: Float) -> Unit, data: Any?) {
            val json = data as? JSONObject
            // A payload that is not a JSONObject gives height 0.
            val height = json?.optDouble("height")?.toFloat() ?: 0f
            handler(height)
        }

        private fun dispatchAdError(handler: (code: Int, message: String) -> Unit, data: Any?) {
            val json = data as? JSONObject
            // Without a JSONObject payload, the handler receives code -1 and an empty message.
            val code = json?.optInt("code") ?: -1
            val message = json?.optString("message") ?: ""
            handler(code, message)
        }
    }

    fun setOnAdReceive(handler: (height: Float) -> Unit) {
        register("adReceive") { data -> dispatchAdReceive(handler, data) }
    }

    fun setOnAdError(handler: (code: Int, message: String) -> Unit) {
        register("adError") { data -> dispatchAdError(handler, data) }
    }
}
