/*
 * Wraps the native "HRBridgeModule" for pages: each public method packs its arguments into JSON
 * and calls the native method of the same name. Key-value reads go through a synchronous call and
 * return a string right away. Writes, toasts, page results and host toggles are sent one way
 * without a reply. Reading the clipboard is the one asynchronous call that answers, through a
 * callback. The readValue and writeValue helpers hold the JSON shape ({key} or {key, value})
 * shared by every storage method.
 */
package app.ad

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 页面与宿主之间的通用桥接模块，原生侧注册名为 "HRBridgeModule"。
 *
 * 每个方法都以同名方法交给原生侧；键值读写（getStorage/setStorage、getItem/setItem、
 * getString/setString/putString、setValue）落在原生侧的同一份键值存储里。
 */
class BridgeModule : Module() {

    override fun moduleName(): String = "HRBridgeModule"

    /** 同步读取键值；原生侧没有该键时为空字符串 */
    private fun readValue(method: String, key: String): String =
        syncToNativeMethod(method, JSONObject().put("key", key), null) ?: ""

    private fun writeValue(method: String, key: String, value: String) {
        // The false flag sends the write one way; no result or error comes back to the caller.
        toNative(false, method, JSONObject().put("key", key).put("value", value).toString())
    }

    fun getStorage(key: String): String = readValue("getStorage", key)

    fun setStorage(key: String, value: String) = writeValue("setStorage", key, value)

    fun getItem(key: String): String = readValue("getItem", key)

    fun setItem(key: String, value: String) = writeValue("setItem", key, value)

    fun getString(key: String): String = readValue("getString", key)

    fun setString(key: String, value: String) = writeValue("setString", key, value)

    fun putString(key: String, value: String) = writeValue("putString", key, value)

    fun setValue(key: String, value: String) = writeValue("setValue", key, value)

    /** 读取剪贴板文本，结果经回调返回 */
    fun readText(callback: (String) -> Unit) {
        // Both a null reply and a reply without "text" give the callback "".
        toNative(false, "readText", null, { json -> callback(json?.optString("text", "") ?: "") })
    }

    /** 与 readText 相同：读取剪贴板文本 */
    fun onText(callback: (String) -> Unit) = readText(callback)

    fun showToast(content: String) {
        toNative(false, "showToast", JSONObject().put("content", content).toString())
    }

    /** 把一条消息交给原生侧展示 */
    fun dispatchEvent(content: String) {
        toNative(false, "dispatchEvent", JSONObject().put("content", content).toString())
    }

    /** 回传页面结果（页面创建时为 true，关闭时见 ResultCodes.closeResult） */
    fun sendResult(result: Any) {
        // The result is put into JSON as-is, so JSONObject decides how a given type is written.
        toNative(false, "sendResult", JSONObject().put("result", result).toString())
    }

    /** 开关宿主的返回手势等交互 */
    fun setEnabled(enabled: Boolean) {
        toNative(false, "setEnabled", JSONObject().put("enabled", enabled).toString())
    }

    fun setExpectFontInPage(expect: Boolean) {
        toNative(false, "setExpectFontInPage", JSONObject().put("expect", expect).toString())
    }

    fun setHomeHidden(hidden: Boolean) {
        toNative(false, "setHomeHidden", JSONObject().put("hidden", hidden).toString())
    }

    fun setStatusBarDarkText(dark: Boolean) {
        toNative(false, "setStatusBarDarkText", JSONObject().put("dark", dark).toString())
    }

    fun exitApp() {
        // No arguments are sent.
        toNative(false, "exitApp")
    }

    /** 写入剪贴板文本（与 readText 相对） */
    fun writeText(text: String) {
        toNative(false, "writeText", JSONObject().put("text", text).toString())
    }
}
