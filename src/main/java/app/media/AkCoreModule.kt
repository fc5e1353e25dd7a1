/*
 * Handles only the "log" method. Missing or malformed params become an empty object, the msg goes
 * to logcat at info level under the tag, and every call returns null.
 */
package app.media

import android.util.Log
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import org.json.JSONObject

/** 核心日志模块（注册名 "AkCoreModule"）：log{tag,msg} 写入 logcat */
class AkCoreModule : KuiklyRenderBaseModule() {

    override fun call(method: String, params: String?, callback: KuiklyRenderCallback?): Any? {
        if (method != "log") return null
        val json = try { JSONObject(params ?: "{}") } catch (_: Exception) { JSONObject() }
        Log.i(json.optString("tag", "AkCore"), json.optString("msg"))
        return null
    }
}
