/*
 * AkConfig holds the request settings (host, prefix, aid, version, platform, login route), which
 * other modules can only read because the setters are internal. AkCore is the single holder of
 * that config plus the debug flag, the logger extension and the account provider, and its setters
 * write straight into the config. The top-level showLoading and hideLoading only act after
 * registerDefaultLoading has set the flag, and they use whichever page is current when they are
 * called.
 */
package ak.core

import account.AccountProvider
import app.widget.LoadingManager
import com.tencent.kuikly.core.manager.BridgeManager
import log.CoreLogger
import logging.Logger

/** 接口与账户的运行配置，由 SdkInitializer 写入 */
class AkConfig {
    /** 后端根地址，如 https://api.example */
    var baseHost: String = ""
        /**
         * Internal setters mean callers outside this module change these values only through the
         * AkCore setters.
         */
        internal set
    var prefix: String = ""
        internal set
    var aid: String = ""
        internal set
    var version: String = ""
        internal set
    /** 请求头 {prefix}-OS 的取值 */
    var platform: String = "android"
        internal set
    /** 登录页路由 */
    val loginPage: String
        get() = loginRoute
    /**
     * Empty until setLoginPage is called, so loginPage reads "" before then.
     */
    private var loginRoute = ""

    /** 接口根地址：baseHost 加 /api/v3 */
    val baseUrl: String
        get() = baseHost.trimEnd('/') + "/api/v3"

    /** 本应用不走微信云托管 */
    fun isWxCloudReady(): Boolean = false

    fun setLoginPage(page: String) {
        loginRoute = page
    }
}

/**
 * 核心 SDK 入口：保存运行配置、调试开关、日志扩展与账户支付能力。
 */
object AkCore {
    val config = AkConfig()

    private var debug = false
    val isDebug: Boolean
        get() = debug

    /** 日志扩展；registerDefaultExtension 之前为 null */
    var extensionModule: Logger? = null
        private set

    private var accountProvider: AccountProvider? = null

    /** 是否由 showLoading/hideLoading 驱动默认加载框 */
    internal var defaultLoading = false
        private set

    /**
     * The config property already compiles to a JVM getConfig(), so this function needs another
     * JVM name to avoid a clash.
     */
    @JvmName("configOf")
    fun getConfig(): AkConfig = config

    @JvmName("extensionModuleOf")
    fun getExtensionModule(): Logger? = extensionModule

    fun registerDefaultLoading() {
        defaultLoading = true
    }

    fun registerDefaultExtension() {
        // Each call builds a new CoreLogger and replaces the previous one.
        extensionModule = CoreLogger()
    }

    fun setAccountProvider(provider: AccountProvider) {
        accountProvider = provider
    }

    fun setHost(host: String) {
        config.baseHost = host
    }

    fun setPrefix(prefix: String) {
        config.prefix = prefix
    }

    fun setAid(aid: String) {
        config.aid = aid
    }

    fun setVersion(version: String) {
        config.version = version
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }
}

/** 在当前页面显示默认加载框（需先 registerDefaultLoading） */
fun showLoading() {
    // The page id is read at call time, so hideLoading must run on the same current page to close
    // this loader.
    if (AkCore.defaultLoading) LoadingManager.show(BridgeManager.currentPageId, "请求中...")
}

fun hideLoading() {
    if (AkCore.defaultLoading) LoadingManager.hide(BridgeManager.currentPageId)
}
