/*
 * Gathers device and environment facts from native modules on the current pager and sends them to
 * the backend as one device report. report first gets a device id from getDeviceId, which prefers
 * the native id, then a copy stored in shared preferences, and finally creates and stores a random
 * one. Each optional native field is queried on its own, so a failing query becomes an empty or
 * default value instead of stopping the report. The request runs on an IO coroutine after report
 * returns, and failures are logged through logMessage rather than rethrown.
 */
package avc

import app.media2.NativeChromeModule
import app.media2.NativeDeviceModule
import app.media2.NativeEnvModule
import ak.core.AkCore
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.SharedPreferencesModule
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.random.Random

object DeviceReporter {

    fun report() {
        try {
            val pager = PagerManager.getCurrentPager()
            val deviceId = getDeviceId()
            if (deviceId.isEmpty()) return

            val nativeEnv = pager.acquireModule("NativeEnvModule") as NativeEnvModule
            val platform = nativeEnv.getPlatform()
            val osVersion = runCatching { nativeEnv.getOsVersion() }.getOrElse { logMessage("原生能力查询失败: ${it.message}"); null } ?: ""
            // A failed or empty app version falls back to ServerEnv.APP_VERSION, so the report
            // carries a non-empty version.
            val appVersion = (runCatching { nativeEnv.getAppVersion() }.getOrElse { logMessage("原生能力查询失败: ${it.message}"); null } ?: "").let { if (it.isEmpty()) ServerEnv.APP_VERSION else it }
            val channel = runCatching { nativeEnv.getChannel() }.getOrElse { logMessage("原生能力查询失败: ${it.message}"); null } ?: ""

            // The three chrome-module values share one runCatching, so if acquiring the module or
            // any of the calls throws, all three fall back together to false, false and "".
            val (prootSupported, rootfsReady, grabScriptVersion) = runCatching {
                val chrome = pager.acquireModule("NativeChromeModule") as NativeChromeModule
                Triple(chrome.isProotSupported(), chrome.isRootfsInitialized(), chrome.getGrabScriptVersion())
            }.getOrElse { logMessage("原生能力查询失败: ${it.message}"); Triple(false, false, "") }

            @OptIn(DelicateCoroutinesApi::class)
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    AvcApi.deviceReport(
                        deviceId = deviceId,
                        os = platform,
                        osVersion = osVersion,
                        appVersion = appVersion,
                        channel = channel,
                        supportProot = prootSupported,
                        rootfsInitialized = rootfsReady,
                        grabScriptVersion = grabScriptVersion,
                    )
                } catch (e: Exception) {
                    // Request errors are logged and dropped, with no retry.
                    logMessage("上报失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // Reached when acquiring NativeEnvModule or calling getPlatform fails, since those
            // calls have no fallback of their own.
            logMessage("采集失败: ${e.message}")
        }
    }

    fun getDeviceId(): String {
        try {
            val pager = PagerManager.getCurrentPager()
            val nativeDevice = pager.acquireModule("NativeDeviceModule") as NativeDeviceModule
            val deviceId = runCatching { nativeDevice.getDeviceId() }.getOrElse { logMessage("原生能力查询失败: ${it.message}"); null }
            // A null or empty native id, or any Throwable while acquiring the module, falls
            // through to the stored id.
            if (!deviceId.isNullOrEmpty()) return deviceId
        } catch (e: Throwable) {
            logMessage("原生能力查询失败: ${e.message}")
        }
        // This step is outside the try, so a failure in the preferences module propagates to the
        // caller.
        val storage = PagerManager.getCurrentPager().acquireModule("KRSharedPreferencesModule") as SharedPreferencesModule
        val cached = storage.getItem("avc_device_id")
        if (cached.isNotEmpty()) return cached
        // 32 位随机十六进制字符作为本地设备标识
        val generated = (1..32).joinToString("") { Random.nextInt(16).toString(16) }
        // Storing the value under avc_device_id makes later calls return it from the cache branch,
        // so the id stays stable.
        storage.setItem("avc_device_id", generated)
        return generated
    }

    fun logMessage(m: String) {
        // Messages are dropped when AkCore returns no extension module.
        AkCore.getExtensionModule()?.debug("DeviceReporter", m)
    }
}
