package config

import ak.core.AkCore
import app.net.ApiClientProvider

object SdkInitializer {

    fun initialize(appConfig: AppConfig) {
        // This is called only for its side effect. The returned client is not kept.
        ApiClientProvider.getClient()

        val akCore = AkCore
        // 设置默认样式的加载动画
        akCore.registerDefaultLoading()
        // 注册自定义的拓展模块
        akCore.registerDefaultExtension()
        // With a null provider, setAccountProvider is never called.
        appConfig.accountProvider?.let {
            akCore.setAccountProvider(it)
        }
        akCore.setHost(appConfig.baseHost)
        akCore.setPrefix(appConfig.prefix)
        akCore.setAid(appConfig.appId)
        akCore.setVersion(appConfig.appVersion)
        akCore.getConfig().setLoginPage(appConfig.loginPage)
        akCore.setDebug(appConfig.debugMode)
    }
}
