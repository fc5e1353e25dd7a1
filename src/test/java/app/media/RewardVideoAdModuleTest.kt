/*
 * Runs RewardVideoAdModule's loadAD under Robolectric with one shared activity, a listener that
 * collects every emitted event map, and the "AvcAdRewarded" log read back to see which platforms
 * were tried. With consent and a stored rewarded priority of ylh then csj, both are tried in
 * order, and one onError with code -1 follows. Without consent the code is -3; with consent but no
 * activity it is -2, before any platform is tried.
 */
package app.media

import android.app.Activity
import android.content.Context
import android.os.Looper
import app.ad.AvcConfigStore
import cn.calviria.app.avc.KRApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Reward video waterfall against the "no ad" SDK stand-ins, and its gates. */
@RunWith(RobolectricTestRunner::class)
class RewardVideoAdModuleTest {

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<Map<*, *>>()

    private fun module(withActivity: Boolean = true) = RewardVideoAdModule().also { m ->
        if (withActivity) m.activity = activity
        // Each event is cast to a Map so the tests can read its "event" and "code" keys.
        m.call("setListener", null) { events.add(it as Map<*, *>) }
    }

    private fun agreePrivacy() {
        activity.getSharedPreferences(KRApplication.BRIDGE_STORAGE, Context.MODE_PRIVATE).edit()
            .putString(KRApplication.KEY_PRIVACY_AGREED, "1").commit()
    }

    /**
     * Keeps each log message that mentions tryNextPlatform, cut to start at that word, in log
     * order.
     */
    private fun tried() = ShadowLog.getLogsForTag("AvcAdRewarded").map { it.msg }
        .filter { it.contains("tryNextPlatform") }.map { it.substring(it.indexOf("tryNextPlatform")) }

    @Test
    fun triesEachConfiguredPlatformInOrderThenReportsFailure() {
        agreePrivacy()
        AvcConfigStore.saveGlobalConfig(activity, """{"adPriority":{"android":{"rewarded":["ylh","csj"]}}}""")
        val m = module()
        m.call("loadAD", "{}", null)
        // Runs the posted main-looper work so the waterfall finishes before the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("tryNextPlatform: ylh (1/2)", "tryNextPlatform: csj (2/2)"), tried())
        assertEquals(1, events.size)
        assertEquals("onError", events[0]["event"])
        assertEquals(-1, events[0]["code"])
        assertEquals(false, m.call("isReady", null, null))
    }

    @Test
    fun gatesStopLoadingBeforeAnyPlatform() {
        // No idle here: the -3 is already recorded when loadAD returns.
        module().call("loadAD", "{}", null)
        assertEquals(-3, events.single()["code"])

        events.clear()
        agreePrivacy()
        module(withActivity = false).call("loadAD", "{}", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-2, events.single()["code"])
        assertTrue(tried().isEmpty())
    }
}
