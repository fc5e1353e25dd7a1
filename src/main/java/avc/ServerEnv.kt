/*
 * Holds the app's fixed identity values and the server address chosen at runtime. initialize reads
 * the debug flag from the native environment module, picks the base address, stores both values
 * and passes them, together with the constants, to SdkInitializer. Until initialize runs, baseUrl
 * and debugMode keep their debug defaults.
 */
package avc

import app.media2.NativeEnvModule
import app.media2.PayModule
import com.tencent.kuikly.core.pager.Pager
import config.AppConfig
import config.SdkInitializer

object ServerEnv {

    /** 调试环境后端地址（局域网 IP） */
    const val DEBUG_BASE_URL = "http://192.168.10.6:18081"

    /** 生产环境后端地址 */
    const val RELEASE_BASE_URL = "https://api.example"

    /** 本应用标识 */
    const val APP_ID = "avc"

    /** 当前应用版本 */
    const val APP_VERSION = "1.0.0"

    /** 当前分发渠道 */
    const val CHANNEL = "avc"

    /**
     * Passed to AppConfig as loginPage.
     */
    const val PAY_CHANNEL = "login"

    /** 运行期生效的服务器地址（由原生环境模块决定） */
    var baseUrl: String = DEBUG_BASE_URL

    /** 当前是否为调试环境（由原生环境模块决定） */
    var debugMode: Boolean = true
        private set

    /** 按调试标志选择服务器地址 */
    fun resolveBaseUrl(isDebug: Boolean): String = System.getProperty("avc.server") ?: if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL

    fun initialize(pager: Pager) {
        val nativeEnv = pager.acquireModule("NativeEnvModule") as NativeEnvModule
        val isDebug = nativeEnv.isDebug()
        // A set avc.server system property overrides both built-in addresses, whatever the debug
        // flag says.
        baseUrl = resolveBaseUrl(isDebug)
        debugMode = isDebug
        // The config is built from the values just assigned, so the SDK gets the same address and
        // debug flag as this object.
        SdkInitializer.initialize(
            AppConfig(
                baseHost = baseUrl,
                appId = APP_ID,
                appVersion = APP_VERSION,
                prefix = CHANNEL,
                debugMode = debugMode,
                loginPage = PAY_CHANNEL,
                accountProvider = PayModule(),
            )
        )
    }
}
