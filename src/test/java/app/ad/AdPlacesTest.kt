package app.ad

import android.content.Context
import cn.calviria.app.avc.KRApplication
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Ad places against the "no ad" SDK stand-ins: the splash waterfall, the pages' places, and the order rules. */
@RunWith(RobolectricTestRunner::class)
class AdPlacesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun log(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    private fun consentedPhone(): Phone {
        app.getSharedPreferences(KRApplication.BRIDGE_STORAGE, Context.MODE_PRIVATE).edit()
            .putString(KRApplication.KEY_PRIVACY_AGREED, "1").commit()
        return Phone().also { assertTrue(it.start()) }
    }

    @Test
    fun splashTriesConfiguredPlatformsInOrderThenOpensMain() {
        val phone = consentedPhone()
        val splash = log("AvcAdSplash")
        val tried = splash.filter { it.contains("try splash platform") }.map { it.substringAfter("try splash platform ").substringBefore(" appId") }
        assertEquals(listOf("1/2: CSJ", "2/2: YLH"), tried) // the backend's adPriority.android.splash
        assertTrue(splash.joinToString("\n"), splash.last().contains("navigate to main, reason=queue-exhausted"))
        assertTrue(phone.screen().startsWith("== main =="))
        phone.quit()
    }

    @Test
    fun pagesLayOutWithoutAdsAndAFailedRewardGrantsNothing() {
        val phone = consentedPhone()
        val fetch = phone.act("tap 开始抓取")
        assertTrue(fetch, fetch.startsWith("== fetch ==") && fetch.contains("抓取链接"))
        val rewarded = log("AvcAdRewarded")
        assertTrue(rewarded.joinToString("\n"), rewarded.any { it.contains("emit -> onError {code=-1") })
        assertTrue(rewarded.none { it.contains("emit -> onReward") })
        phone.act("back")
        val mine = phone.act("tap 我的")
        assertTrue(log("AvcAdBanner").any { it.contains("banner onNoAD") })
        assertTrue(mine, mine.contains("个人中心") && mine.contains("资源管理"))
        phone.quit()
    }

    @Test
    fun orderFollowsConfigSkipsJhAndSwitchedOffPlatforms() {
        AvcConfigStore.saveGlobalConfig(app, """{"adPriority":{"android":{"banner":["jh","ylh","csj"],"channelSwitch":{"ylh":false}}}}""")
        assertEquals(listOf(AdPlatformType.CSJ), AvcAdConfig.loadAdConfigs(app, "banner").map { it.platform })
        AvcConfigStore.saveGlobalConfig(app, """{"adPriority":{"android":{"banner":["ylh"],"channelSwitch":{"ylh":false}}}}""")
        assertEquals(listOf("csj", "ylh"), AvcConfigStore.getPlatformOrder(app, "banner")) // all off: the default order
    }
}
