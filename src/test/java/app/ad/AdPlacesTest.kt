/*
 * Robolectric tests that boot a simulated Phone, drive pages by text actions, and assert on ad log
 * lines read under their tags. consentedPhone stores consent before the app starts, because
 * KRApplication initialises the ad SDKs only when consent is stored. Each UI test quits its phone.
 * The last test calls the config store directly, without any phone.
 */
package app.ad

import android.content.Context
import app.audio2.waitFor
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
        // commit writes synchronously, so the flag is stored before Phone starts the app and reads
        // it.
        app.getSharedPreferences(KRApplication.BRIDGE_STORAGE, Context.MODE_PRIVATE).edit()
            .putString(KRApplication.KEY_PRIVACY_AGREED, "1").commit()
        return Phone().also { assertTrue(it.start()) }
    }

    @Test
    fun splashTriesConfiguredPlatformsInOrderThenOpensMain() {
        val phone = consentedPhone()
        val splash = log("AvcAdSplash")
        // Keeps the text between the marker and " appId", e.g. "try splash platform 1/2: CSJ
        // appId=x" gives "1/2: CSJ".
        val tried = splash.filter { it.contains("try splash platform") }.map { it.substringAfter("try splash platform ").substringBefore(" appId") }
        assertEquals(listOf("1/2: CSJ", "2/2: YLH"), tried) // the backend's adPriority.android.splash
        // The message argument joins the whole splash log, so a failure shows the full waterfall.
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
        // With no ad available, the rewarded flow must end in error code -1 and never emit a
        // reward.
        assertTrue(rewarded.joinToString("\n"), rewarded.any { it.contains("emit -> onError {code=-1") })
        assertTrue(rewarded.none { it.contains("emit -> onReward") })
        phone.act("back")
        val mine = phone.act("tap 我的")
        assertTrue(log("AvcAdBanner").any { it.contains("banner onNoAD") })
        assertTrue(mine, mine.contains("个人中心") && mine.contains("资源管理"))
        phone.quit()
    }

    @Test
    fun nativeExpressAndVideoPatchFailAndThePagesStillWork() {
        // ffmpeg gets no -y here, so the temp file is deleted first; otherwise ffmpeg would stop
        // to ask before overwriting it.
        val video = java.io.File.createTempFile("patch", ".mp4").also { it.delete() }
        ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=d=3:s=160x120:r=10", "-pix_fmt", "yuv420p", video.path).start().waitFor()
        val phone = consentedPhone()
        listOf("tap 工具", "tap 视频压缩", "tap 选择视频").forEach { phone.act(it) }
        // Picking loads the video asynchronously, so the test polls until the start button
        // appears.
        phone.waitFor(phone.act("pick ${video.path}")) { it.contains("[开始压缩]") }
        val result = phone.waitFor(phone.act("tap 开始压缩")) { it.startsWith("== toolResult ==") }
        assertTrue(result, result.startsWith("== toolResult ==") && result.contains("[预览]"))
        phone.act("tap 预览")
        val paused = phone.act("tap ❚❚")
        assertTrue(paused, paused.startsWith("== videoPlayer =="))
        val express = log("AvcAdNativeExpress")
        assertTrue(express.joinToString("\n"), express.any { it.contains("try express platform: YLH posId=6318294014159773") }) // videoPatch
        // Counting the exhaustion lines means each of the three express places must fail on its
        // own.
        assertEquals(3, express.count { it.contains("express all platforms exhausted") }) // taskProcessing, toolResult, videoPlayer
        phone.quit()
    }

    @Test
    fun orderFollowsConfigSkipsJhAndSwitchedOffPlatforms() {
        // jh is dropped and ylh is switched off, so only csj is left from the configured list.
        AvcConfigStore.saveGlobalConfig(app, """{"adPriority":{"android":{"banner":["jh","ylh","csj"],"channelSwitch":{"ylh":false}}}}""")
        assertEquals(listOf(AdPlatformType.CSJ), AvcAdConfig.loadAdConfigs(app, "banner").map { it.platform })
        AvcConfigStore.saveGlobalConfig(app, """{"adPriority":{"android":{"banner":["ylh"],"channelSwitch":{"ylh":false}}}}""")
        // When every listed platform is switched off, the order falls back to csj then ylh rather
        // than an empty list.
        assertEquals(listOf("csj", "ylh"), AvcConfigStore.getPlatformOrder(app, "banner")) // all off: the default order
    }
}
