/*
 * Applies an AppConfig to AkCore in one call, after it fetches the API client and registers the
 * default loading animation and extension.
 */
package config

import ak.core.AkCore
import app.net.ApiClientProvider

object SdkInitializer {

    fun initialize(appConfig: AppConfig) {
        ApiClientProvider.getClient()

        // 设置默认样式的加载动画
        AkCore.registerDefaultLoading()
        // 注册自定义的拓展模块
        AkCore.registerDefaultExtension()
        // A null accountProvider leaves AkCore's provider unset, while every other field is always
        // applied.
        appConfig.accountProvider?.let {
            AkCore.setAccountProvider(it)
        }
        AkCore.setHost(appConfig.baseHost)
        AkCore.setPrefix(appConfig.prefix)
        AkCore.setAid(appConfig.appId)
        AkCore.setVersion(appConfig.appVersion)
        AkCore.getConfig().setLoginPage(appConfig.loginPage)
        AkCore.setDebug(appConfig.debugMode)
    }
}
