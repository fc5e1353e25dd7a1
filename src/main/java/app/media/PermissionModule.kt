/*
 * Bridges Kuikly render calls to Android runtime permissions: "check" reads the current grant
 * state, "request" asks the system and answers through a callback, and "openSettings" opens the
 * app's details screen. A request stores its callback and permission under a request code from
 * 8192 to 9191. The host must pass the system result to dispatchPermissionResult, which forwards
 * it through the weakly held instance to onRequestPermissionsResult; that removes both entries and
 * invokes the callback. Each new instance replaces instanceRef, so results reach only the most
 * recently created module.
 */
package app.media

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * 系统权限模块。
 */
class PermissionModule : KuiklyRenderBaseModule() {

    /**
     * Keyed by request code; an entry lives from requestPermission until its result is delivered.
     */
    val pendingCallbacks = mutableMapOf<Int, (Any?) -> Unit>()
    val pendingPermissions = mutableMapOf<Int, String>()

    /**
     * A weak reference lets the static dispatcher reach this module without keeping it alive.
     */
    init {
        // 记录当前 module 实例，权限结果通过 ref 转交回来
        instanceRef = WeakReference(this)
    }

    /**
     * 入参解析。空串、null 或非法 JSON 时返回空对象。
     */
    private fun parseJsonOrEmpty(raw: String?): JSONObject {
        if (raw.isNullOrEmpty()) return JSONObject()
        return try {
            JSONObject(raw)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    /**
     * "check" returns a Boolean, "request" and "openSettings" return Unit, and any other method
     * returns whatever the callback invocation yields, or null when there is no callback.
     */
    override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? {
        return when (method) {
            "check" -> {
                val json = parseJsonOrEmpty(params)
                hasPermission(json.optString("permission", ""))
            }
            "request" -> {
                val json = parseJsonOrEmpty(params)
                requestPermission(json.optString("permission", ""), callback)
                Unit
            }
            "openSettings" -> {
                openAppSettings()
            }
            else -> callback?.invoke(mapOf("code" to -1, "message" to "方法不存在"))
        }
    }

    /** 检查权限 */
    fun hasPermission(permission: String): Boolean {
        // With no activity or an empty permission, this reports not granted without asking the
        // system.
        val activity = activity ?: return false
        if (permission.isEmpty()) return false
        return ContextCompat.checkSelfPermission(activity, permission) ==
                PackageManager.PERMISSION_GRANTED
    }

    /** 申请权限。回调 {granted:Boolean, deniedForever:Boolean}，deniedForever=不再询问 */
    fun requestPermission(permission: String, callback: ((Any?) -> Unit)?) {
        val activity = activity
        if (activity == null) {
            callback?.invoke(mapOf("granted" to false, "deniedForever" to false))
            return
        }
        if (permission.isEmpty()) {
            callback?.invoke(mapOf("granted" to false, "deniedForever" to false))
            return
        }
        // If the permission is already granted, the answer comes at once, with no dialog and no
        // request code used.
        if (hasPermission(permission)) {
            callback?.invoke(mapOf("granted" to true, "deniedForever" to false))
            return
        }
        val requestCode = nextRequestCode()
        // Without a callback only the permission is stored, and the result for that code is later
        // ignored.
        if (callback != null) pendingCallbacks[requestCode] = callback
        pendingPermissions[requestCode] = permission
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }

    /** 权限结果回流 */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        val callback = pendingCallbacks.remove(requestCode) ?: return
        val permission = pendingPermissions.remove(requestCode) ?: ""
        // Only the first entry is read because each request asks for one permission; an empty
        // array counts as denied.
        val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
        val activity = activity
        // 拒绝且不可再申请 = 永久拒绝
        val deniedForever = !granted && activity != null &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        callback.invoke(mapOf("granted" to granted, "deniedForever" to deniedForever))
    }

    fun openAppSettings() {
        val activity = activity ?: return
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null)
        )
        activity.startActivity(intent)
    }

    /** 在 8192-9191 区间内取第一个未占用的请求码，全部占用时返回 8192 */
    fun nextRequestCode(): Int {
        // For example, if codes 8192 and 8193 hold callbacks, this returns 8194.
        var code = 8192
        while (code < 9192) {
            if (!pendingCallbacks.containsKey(code)) return code
            code++
        }
        // When all 1000 codes are pending, 8192 is reused and its stored entries are overwritten.
        return 8192
    }

    companion object {
        // 权限请求码区间 8192-9191，用于识别属于本模块的权限结果
        @JvmField
        var instanceRef: WeakReference<PermissionModule>? = null

        @JvmStatic
        fun getInstanceRef(): WeakReference<PermissionModule>? = instanceRef

        /**
         * 权限结果派发：请求码在本模块区间内时转交给当前实例并返回 true，否则返回 false。
         */
        fun dispatchPermissionResult(requestCode: Int, grantResults: IntArray): Boolean {
            // Codes outside the range are left for other handlers; codes inside it return true
            // even when no live instance remains.
            if (requestCode !in 8192..9191) return false
            getInstanceRef()?.get()?.onRequestPermissionsResult(requestCode, grantResults)
            return true
        }
    }
}
