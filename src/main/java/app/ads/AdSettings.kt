package app.ads

import android.content.Context
import app.ad.AvcAdConfig
import cn.calviria.app.avc.KRApplication

/** 广告与更新用到的应用设置：渠道、后端地址、应用标识、是否过期、是否展示广告 */
object AdSettings {

    /** 当前分发渠道（与 NativeEnvModule 的 buildChannel 一致） */
    fun resolveChannel(): String = "common"

    /** 后端地址（同 ServerEnv.RELEASE_BASE_URL） */
    fun serverUrl(): String = avc.ServerEnv.resolveBaseUrl(false)

    /** 优量汇应用标识（与 AvcAdConfig 的 ylh 默认 appId 相同） */
    fun appId(): String = "1219632161"

    /** ProbeChecker 经 HRBridgeModule.setValue 写下的 "avc_app_outdated" 为 "1" 时视为过期 */
    fun isAppOutdated(context: Context): Boolean =
        context.getSharedPreferences(KRApplication.BRIDGE_STORAGE, Context.MODE_PRIVATE)
            .getString("avc_app_outdated", "") == "1"

    fun shouldShowAd(context: Context): Boolean = AvcAdConfig.shouldShowAd(context)
}
