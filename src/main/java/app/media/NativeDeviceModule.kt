/*
 * Any method other than deviceId returns null, and the callback is never invoked. A missing
 * context gives an empty string before any settings lookup.
 */
package app.media

import android.provider.Settings
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback

/** 设备信息模块（注册名 "NativeDeviceModule"）：deviceId 同步返回 ANDROID_ID，取不到为空串 */
class NativeDeviceModule : KuiklyRenderBaseModule() {

    override fun call(method: String, params: String?, callback: KuiklyRenderCallback?): Any? {
        if (method != "deviceId") return null
        val ctx = context ?: return ""
        return Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
