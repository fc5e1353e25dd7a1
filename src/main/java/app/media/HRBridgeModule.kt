/*
 * Routes page calls by method name to host actions: key-value storage, the clipboard, toasts, the
 * activity result, the status bar, exiting, and three flags the page sets for host code to read.
 * Several method names are aliases for the same action. Storage reads return their string directly
 * and the other actions return Unit, while clipboard reads and unknown methods answer through the
 * callback. Steps that need a context use the module's application context, then KRApplication's,
 * and do nothing when neither exists.
 */
package app.media

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import cn.calviria.app.avc.JalderelRenderActivity
import cn.calviria.app.avc.KRApplication
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import org.json.JSONObject

/**
 * 页面与宿主之间的通用桥接模块（注册名 "HRBridgeModule"）。
 *
 * 所有键值读写（getStorage/setStorage、getItem/setItem、getString/setString/putString、setValue）
 * 落在同一份 SharedPreferences（KRApplication.BRIDGE_STORAGE）里，隐私同意标记也在其中。
 */
class HRBridgeModule : KuiklyRenderBaseModule() {

    /** setEnabled 设置的宿主交互开关 */
    var enabled = true
        private set

    /** setExpectFontInPage 设置：页面是否自带字体 */
    var expectFontInPage = false
        private set

    /** setHomeHidden 设置：首页 Tab 是否被切走 */
    var homeHidden = false
        private set

    override fun call(method: String, params: String?, callback: KuiklyRenderCallback?): Any? {
        val json = parseJson(params)
        return when (method) {
            "getStorage", "getItem", "getString" -> storage()?.getString(json.optString("key"), "") ?: ""
            "setStorage", "setItem", "setString", "putString", "setValue" -> {
                // A missing key or value is stored as an empty string. apply() writes in the
                // background, so the call returns before the value reaches disk.
                storage()?.edit()?.putString(json.optString("key"), json.optString("value"))?.apply()
                Unit
            }
            "readText", "onText" -> {
                // The clipboard text goes out through the callback, not the return value, and an
                // empty clipboard gives an empty string.
                callback?.invoke(mapOf("text" to readClipboard()))
                Unit
            }
            "writeText" -> {
                clipboard()?.setPrimaryClip(ClipData.newPlainText("text", json.optString("text")))
                Unit
            }
            "showToast", "dispatchEvent" -> {
                // Both names do the same thing, showing the content field as a short toast.
                appContext()?.let { Toast.makeText(it, json.optString("content"), Toast.LENGTH_SHORT).show() }
                Unit
            }
            "sendResult" -> {
                // Only a true result field gives RESULT_OK, and a missing or false one gives
                // RESULT_CANCELED. Without an activity nothing happens.
                activity?.setResult(if (json.optBoolean("result")) Activity.RESULT_OK else Activity.RESULT_CANCELED)
                Unit
            }
            "setEnabled" -> {
                // A call with no "enabled" field switches back on, whereas missing "expect" or
                // "hidden" fields set those flags to false.
                enabled = json.optBoolean("enabled", true)
                Unit
            }
            "setExpectFontInPage" -> {
                expectFontInPage = json.optBoolean("expect")
                Unit
            }
            "setHomeHidden" -> {
                homeHidden = json.optBoolean("hidden")
                Unit
            }
            "setStatusBarDarkText" -> {
                (activity as? JalderelRenderActivity)?.setLightStatusBar(json.optBoolean("dark"))
                Unit
            }
            "exitApp" -> {
                // finishAffinity closes this activity and the activities below it that share its
                // affinity.
                activity?.finishAffinity()
                Unit
            }
            else -> callback?.invoke(mapOf("code" to -1, "message" to "方法不存在"))
        }
    }

    /**
     * Null, empty or malformed params all become an empty object, so every optX read gets its
     * default.
     */
    private fun parseJson(params: String?): JSONObject =
        if (params.isNullOrEmpty()) JSONObject() else try { JSONObject(params) } catch (_: Exception) { JSONObject() }

    private fun appContext(): Context? = context?.applicationContext ?: KRApplication.appContext()

    private fun storage(): SharedPreferences? =
        appContext()?.getSharedPreferences(KRApplication.BRIDGE_STORAGE, Context.MODE_PRIVATE)

    private fun clipboard(): ClipboardManager? =
        appContext()?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

    private fun readClipboard(): String {
        val ctx = appContext() ?: return ""
        val clip = clipboard()?.primaryClip ?: return ""
        if (clip.itemCount == 0) return ""
        // Only the first clip item is read, and coerceToText also turns URI or intent items into
        // text.
        return clip.getItemAt(0).coerceToText(ctx)?.toString() ?: ""
    }
}
