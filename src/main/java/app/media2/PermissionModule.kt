package app.media2

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** 系统权限 Native 模块，原生侧注册名为 "NativePermissionModule" */
class PermissionModule : Module() {

    override fun moduleName(): String = "NativePermissionModule"

    /** 申请权限，回调 (是否已授权, 是否被永久拒绝) */
    fun requestPermission(permission: String, callback: (Boolean, Boolean) -> Unit) {
        val param = JSONObject().put("permission", permission)
        // The native method is "request"; it answers {granted, deniedForever}.
        toNative(false, "request", param.toString(), { json ->
            callback(json?.optBoolean("granted") ?: false, json?.optBoolean("deniedForever") ?: false)
        }, false)
    }

    /** 打开本应用的系统设置页 */
    fun openAppSettings() {
        toNative(false, "openSettings")
    }
}
