/*
 * Runs account flows through Phone's text commands while reading and changing the server behind
 * phone.server. Tests seed it with tutorials, a notice or a published app, make it reply to a
 * ticket, and read its devices. loggedIn() starts the phone, runs an optional hook, agrees, opens
 * login and logs in with the fixed number, then waits for the mine page showing that number and
 * the points label. The tests cover logout, an unpaid recharge, ticket submit and reply, account
 * deletion and its cancel, tutorials, the update notice, a failed login and requests made with the
 * login token.
 */
package cn.calviria.app.avc

import app.audio2.logIn
import app.audio2.waitFor
import host.Phone
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account jobs run as a user runs them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    private val number = "13800138000"

    /** Consent, then the mine tab's login: send the code, type what the server "sent", log in. */
    private fun loggedIn(before: (Phone) -> Unit = {}): Pair<Phone, String> {
        val phone = Phone()
        assertTrue(phone.start())
        // The hook runs before consent, so server data it adds is in place before agreeing and
        // logging in.
        before(phone)
        phone.act("tap 同意并继续")
        phone.act("tap 我的")
        phone.act("tap 立即登录")
        // Returns the phone together with the screen logIn ended on.
        return phone to phone.logIn(number) { it.startsWith("== main ==") && it.contains(number) && it.contains("我的积分") }
    }

    @Test
    fun loginShowsPhoneAndPointsThenLogout() {
        val (phone, mine) = loggedIn()
        assertTrue(mine, mine.startsWith("== main ==") && mine.contains(number) && mine.contains("我的积分"))
        phone.act("tap 退出")
        // 退出 is tapped twice; the screen after the second tap shows the logged-out state without
        // the number.
        val out = phone.act("tap 退出")
        assertTrue(out, out.contains("未登录") && !out.contains(number))
        phone.quit()
    }

    @Test
    fun rechargePayStaysUnpaidAndPointsUnchanged() {
        val (phone, _) = loggedIn()
        assertTrue(phone.act("tap 充值").contains("1980积分"))
        phone.act("tap 立即支付")
        val paid = phone.waitFor(phone.act("tap 确认支付")) { it.contains("toast: 已拉起支付宝") }
        assertTrue(paid, paid.contains("toast: 已拉起支付宝"))
        // Back from the Alipay page (absent here): the order is asked once and stays unpaid.
        val back = phone.waitFor(phone.act("back")) { it.contains("toast: 支付处理中") }
        // The points check matches the screen's line break and indent around 0, so a layout change
        // breaks it as surely as a change in points.
        assertTrue(back, back.contains("toast: 支付处理中") && back.contains("当前积分\n        0\n"))
        phone.quit()
    }

    @Test
    fun ticketSubmitChecksFieldsThenDetailTakesAReply() {
        val (phone, _) = loggedIn()
        phone.act("tap 工单反馈")
        phone.act("tap 新建工单")
        // Submitting with nothing filled stops at the title check first.
        assertTrue(phone.act("tap 提交工单").contains("toast: 请输入标题"))
        phone.act("tap 功能建议")
        phone.act("type 1 无法下载")
        phone.act("type 2 点下载没反应")
        phone.act("type 3 张三")
        phone.act("type 4 $number")
        phone.act("tap 提交工单")
        val list = phone.waitFor(phone.screen()) { it.startsWith("== ticket ==") && it.contains("无法下载") }
        assertTrue(list, list.startsWith("== ticket ==") && list.contains("无法下载"))
        val opened = phone.waitFor(phone.act("tap 无法下载")) { it.contains("工单号") }
        // Meanwhile the service answers and resolves it: the reload after the user's reply shows that.
        phone.server.serviceReply(Regex("工单号 (\\S+)").find(opened)!!.groupValues[1], "已处理", 2)
        phone.act("type 1 补充一下")
        phone.act("tap 发送")
        // Waits until the record count reads 2, which is after the reload that follows sending.
        val detail = phone.waitFor(phone.screen()) { it.contains("沟通记录（2）") }
        assertTrue(detail, detail.startsWith("== ticketDetail ==") && detail.contains("已解决") && !detail.contains("待处理"))
        phone.quit()
    }

    @Test
    fun deletionSubmitStatusCancel() {
        val (phone, _) = loggedIn()
        phone.act("tap 注销")
        val sent = phone.waitFor(phone.act("tap 确认注销")) { it.contains("我们已收到你的注销申请") }
        assertTrue(sent, sent.contains("我们已收到你的注销申请"))
        phone.act("tap 知道了")
        val status = phone.waitFor(phone.act("tap 注销")) { it.contains("[撤销申请]") }
        assertTrue(status, status.contains("[撤销申请]"))
        val cancelled = phone.waitFor(phone.act("tap 撤销申请")) { it.contains("toast: 已撤销注销申请") }
        assertTrue(cancelled, cancelled.contains("toast: 已撤销注销申请"))
        phone.quit()
    }

    @Test
    fun tutorialListsVideosOfTheFirstPlatformAndPlaysOne() {
        val phone = Phone()
        assertTrue(phone.start())
        // The added baidu tutorial reuses the first tutorial's url, so it plays a video the server
        // already serves; its duration 3 is what the player shows as 00:03.
        val video = phone.server.tutorials.getJSONObject(0).getString("url")
        phone.server.tutorials.put(JSONObject().put("id", 9L).put("platform", "baidu").put("title", "百度教程")
            .put("url", video).put("duration", 3).put("version", 1))
        phone.act("tap 同意并继续")
        phone.act("tap 开始抓取")
        phone.act("tap 抓取教程")
        val guide = phone.waitFor(phone.screen()) { it.contains("百度教程") && !it.contains("演示视频加载中") }
        assertTrue(guide, guide.contains("1 个视频") && guide.contains("百度教程") && !guide.contains("演示视频加载中"))
        phone.act("tap 百度教程")
        val player = phone.waitFor(phone.screen()) { it.contains("/ 00:03") }
        assertTrue(player, player.startsWith("== videoPlayer ==") && player.contains("/ 00:03"))
        phone.quit()
    }

    @Test
    fun startUpRequestsReachTheServerAndTheProbeShowsTheUpdate() {
        val phone = Phone()
        assertTrue(phone.start())
        // Publishes version 9.9.9 with code 9999 before consent, so the screen after agreeing can
        // show it.
        phone.server.publishApp(9999, "9.9.9", "修复问题", ByteArray(16))
        phone.act("tap 同意并继续")
        val out = phone.waitFor(phone.screen()) { it.contains("发现新版本") }
        assertTrue(out, out.contains("发现新版本") && out.contains("9.9.9"))
        // A non-empty device list shows that a start-up request reached the server.
        assertTrue(phone.server.devices.isNotEmpty())
        phone.quit()
    }

    // ---- the rules ----

    @Test
    fun envelopeErrorMessageReachesTheUser() {
        val phone = Phone()
        assertTrue(phone.start())
        phone.act("tap 同意并继续")
        phone.act("tap 我的")
        phone.act("tap 立即登录")
        phone.act("type 1 $number")
        phone.act("tap button")
        // Waits until the get-code button is gone from the screen after the tap.
        phone.waitFor(phone.act("tap 获取验证码")) { !it.contains("[获取验证码]") }
        // A fixed code instead of the one the server sent, so login fails and the page shows the
        // server's message in its toast.
        phone.act("type 2 000000")
        val out = phone.waitFor(phone.act("tap 立即登录")) { it.contains("toast: 登录失败") }
        assertTrue(out, out.startsWith("== login ==") && out.contains("toast: 登录失败，请检查验证码"))
        phone.quit()
    }

    @Test
    fun afterLoginTheTokenIsSentAndTheNoticeShows() {
        // The probe after login and the profile both need the Authorization header the login gave.
        val (phone, _) = loggedIn { it.server.notices.put(JSONObject().put("title", "公告").put("content", "今晚维护")) }
        val mine = phone.waitFor(phone.screen()) { it.contains("今晚维护") && it.contains("用户8000") }
        assertTrue(mine, mine.contains("今晚维护") && mine.contains("用户8000"))
        phone.quit()
    }
}
