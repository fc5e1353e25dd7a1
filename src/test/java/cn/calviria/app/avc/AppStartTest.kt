/*
 * Starts the app through Phone and checks the consent gate: agreeing shows the tabs and opens
 * tools, the agreement survives a new Phone, and refusing closes the app.
 */
package cn.calviria.app.avc

import host.Phone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts as a phone starts it: the launcher (SplashActivity), then the page it opens. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startShowsConsentThenTabsAndATapOpensATool() {
        val phone = Phone()
        assertTrue(phone.start())
        val first = phone.screen()
        // Before consent the main page shows with its agree button.
        assertTrue(first, first.startsWith("== main ==") && first.contains("[同意并继续]"))
        val tabs = phone.act("tap 同意并继续")
        assertTrue(tabs, !tabs.contains("[同意并继续]") && tabs.contains("首页") && tabs.contains("工具") && tabs.contains("我的"))
        val tools = phone.act("tap 工具")
        assertTrue(tools, tools.contains("工具箱"))
        // Only the selected tab shows its highlighted icon.
        assertTrue(tools, tools.contains("[image assets://tab_tools_g.png / 工具]") && tools.contains("[image assets://tab_mine.png / 我的]"))
        val tool = phone.act("tap 视频压缩")
        assertTrue(tool, tool.startsWith("== videoCompress =="))
        phone.quit()
    }

    @Test
    fun consentIsReadBackAfterRestartAndTheMineTabOpensAboutAgreementPrivacy() {
        // The first Phone agrees and quits; the second starts without tapping, so consent must be
        // read back from storage.
        Phone().apply { start(); act("tap 同意并继续"); quit() }
        val phone = Phone()
        phone.start()
        assertTrue(phone.screen(), !phone.screen().contains("[同意并继续]") && phone.screen().contains("首页"))
        assertTrue(phone.act("tap 我的").contains("资源管理"))
        assertTrue(phone.act("tap 关于我们").startsWith("== about =="))
        assertTrue(phone.act("tap 用户协议").startsWith("== agreement =="))
        // Back returns to the page that holds the privacy link.
        phone.act("back")
        assertTrue(phone.act("tap 隐私政策").startsWith("== privacy =="))
        phone.quit()
    }

    @Test
    fun disagreeExits() {
        val phone = Phone()
        phone.start()
        // This text is what the screen reads once no activity is left.
        assertTrue(phone.act("tap 不同意并退出").contains("(no activity: the app has closed)"))
        phone.quit()
    }
}
