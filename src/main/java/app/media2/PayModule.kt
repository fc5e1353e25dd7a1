/*
 * Sends an Alipay QR-code payment to the native pay module through the AccountProvider exchange
 * entry point. The URL is wrapped in JSON and sent as payWithAlipay, and the native reply becomes
 * a code and message for the caller.
 */
package app.media2

import account.AccountProvider
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 支付 Native 模块
 *
 * 目前实现支付宝扫码支付，结果通过调用时传入的 callback 一次性返回。
 */
class PayModule : Module(), AccountProvider {

    override fun moduleName(): String = "NativePayModule"

    /**
     * 业务侧发起支付宝支付
     *
     * @param qrCodeUrl 支付二维码URL
     * @param callback 支付结果回调 (code, message)；原生侧无返回数据时为 -1
     */
    override fun exchange(qrCodeUrl: String, callback: (Int, String) -> Unit) {
        val param = JSONObject().apply {
            put("qrCodeUrl", qrCodeUrl)
        }
        toNative(false, "payWithAlipay", param.toString(), { json ->
            handlePayResult(callback, json)
        }, false)
    }

    companion object {

        private fun handlePayResult(callback: (Int, String) -> Unit, json: JSONObject?) {
            if (json == null) {
                callback(-1, "支付回调为空")
                return
            }
            // A reply missing "code" also yields -1, the same code as an absent reply, while a
            // missing message becomes an empty string.
            callback(json.optInt("code", -1), json.optString("message", ""))
        }
    }
}
