/*
 * Exposes two calls to the Kuikly page: one checks whether the Alipay package is installed, and
 * one opens a QR-code URL. When the app is present, the URL goes to the Alipay app through an
 * alipays scheme link; otherwise it goes to whatever handles a plain view intent. call routes by
 * method name. payWithAlipay answers once through the callback, with code 0 when an activity was
 * started and -1 in every other case.
 */
package app.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import org.json.JSONObject

/**
 * 原生支付宝支付 Module。
 *
 * 原理：
 * - 已安装支付宝时，通过 alipays scheme 拉起支付宝 App 并把 qrCodeUrl 作为 qrcode 参数传入。
 * - 支付宝未安装则回退浏览器打开 qrCodeUrl。
 */
class AlipayPayModule : KuiklyRenderBaseModule() {

    companion object {
        /** 支付宝包名 */
        private const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"
        private const val TAG = "NativePayModule"
    }

    /**
     * payWithAlipay answers only through the callback and returns Unit. isAlipayInstalled returns
     * its Boolean directly and sends no callback. Unknown names get code -1, and call returns
     * whatever the callback returns.
     */
    override fun call(method: String, params: String?, callback: KuiklyRenderCallback?): Any? {
        return when (method) {
            "payWithAlipay" -> { payWithAlipay(parseJson(params), callback); Unit }
            "isAlipayInstalled" -> isAlipayInstalled()
            else -> callback?.invoke(mapOf("code" to -1, "message" to "方法不存在"))
        }
    }

    private fun parseJson(json: String?): JSONObject {
        // Null, empty and malformed JSON all give an empty object, so payWithAlipay then ends with
        // the empty-URL message instead of throwing.
        if (json.isNullOrEmpty()) return JSONObject()
        return try { JSONObject(json) } catch (_: Exception) { JSONObject() }
    }

    /** 支付宝是否已安装（PackageManager 探测 com.eg.android.AlipayGphone）。 */
    fun isAlipayInstalled(): Boolean {
        val ctx = activity ?: return false
        return try {
            // getPackageInfo throws when the package is not installed, so reaching the next line
            // means it is present; any other throwable is also treated as not installed.
            ctx.packageManager.getPackageInfo(ALIPAY_PACKAGE, 0)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * 拉起支付宝支付。参数 {qrCodeUrl}。
     * @param callback 回传 {code, message}（0=已拉起，-1=失败）。
     */
    fun payWithAlipay(params: JSONObject, callback: KuiklyRenderCallback?) {
        // Without an Activity nothing can be started here, so the call ends at once with code -1.
        val activity = activity as? Activity
        if (activity == null) {
            Log.w(TAG, "payWithAlipay Activity 不可用")
            callback?.invoke(mapOf("code" to -1, "message" to "Activity 不可用"))
            return
        }
        // An absent key gives an empty string, and surrounding whitespace is trimmed before the
        // emptiness check.
        val qrCodeUrl = params.optString("qrCodeUrl", "").trim()
        if (qrCodeUrl.isEmpty()) {
            Log.w(TAG, "payWithAlipay qrCodeUrl 为空")
            callback?.invoke(mapOf("code" to -1, "message" to "二维码 URL 为空"))
            return
        }
        Log.d(TAG, "payWithAlipay qrCodeUrl=$qrCodeUrl, installed=${isAlipayInstalled()}")
        try {
            // The URL is percent-encoded with Uri.encode, so its own ? and & characters stay
            // inside the qrcode parameter of the scheme link.
            if (isAlipayInstalled()) {
                // 拉起支付宝 App 并把 qrCodeUrl 作为 qrcode 参数传入。
                val schemeUrl = "alipays://platformapi/startapp?saId=10000007&qrcode=" + Uri.encode(qrCodeUrl)
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl)))
                Log.d(TAG, "payWithAlipay 已拉起支付宝 App")
                callback?.invoke(mapOf("code" to 0, "message" to "已拉起支付宝"))
            } else {
                // 未装支付宝：回退浏览器打开。
                val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(qrCodeUrl))
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(viewIntent)
                Log.d(TAG, "payWithAlipay 未安装支付宝，已用浏览器打开")
                callback?.invoke(mapOf("code" to 0, "message" to "未安装支付宝，已用浏览器打开"))
            }
        } catch (e: Exception) {
            // startActivity throws ActivityNotFoundException when no app handles the intent; that
            // and any other exception become code -1 carrying the exception message.
            Log.e(TAG, "payWithAlipay 异常", e)
            callback?.invoke(mapOf("code" to -1, "message" to (e.message ?: "拉起支付宝失败")))
        }
    }
}
