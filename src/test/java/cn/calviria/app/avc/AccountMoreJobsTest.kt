package cn.calviria.app.avc

import app.audio2.logIn
import app.audio2.resultFile
import app.audio2.waitFor
import host.Phone
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The account jobs AccountJobsTest leaves out (points-log paging and reward, tool tasks) and the session rules. */
@RunWith(RobolectricTestRunner::class)
class AccountMoreJobsTest {

    private val number = "13800138000"
    private val app get() = RuntimeEnvironment.getApplication()

    /** Where the pages' storage (KRSharedPreferencesModule) keeps the session. */
    private val PAGE_STORAGE = "kuikly_shared_preferences"

    /** Consent, then the mine tab's login with the code the server "sent". */
    private fun loggedIn(): Phone {
        val phone = Phone()
        assertTrue(phone.start())
        listOf("tap 同意并继续", "tap 我的", "tap 立即登录").forEach { phone.act(it) }
        phone.logIn(number) { it.startsWith("== main ==") && it.contains(number) }
        return phone
    }

    /** Ad rewards the backend grants the logged-in user (real claims with the token the app keeps), one points-log entry each. */
    private fun claimRewards(phone: Phone, n: Int) {
        val token = JSONObject(app.getSharedPreferences(PAGE_STORAGE, 0).getString("ak.core.access", "")!!).getString("token")
        repeat(n) {
            val c = URL("${phone.server.baseUrl}/api/v3/avc/ad/reward/claim").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Authorization", "Bearer $token")
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { o -> o.write("""{"trans_id":"t-$it"}""".toByteArray()) }
            val answer = c.inputStream.bufferedReader().readText()
            assertTrue(answer, answer.contains("\"code\":1000"))
        }
    }

    @Test
    fun pointsLogLoadsTheNextPageByItsCursorWhenScrolledToTheEnd() {
        val phone = loggedIn()
        claimRewards(phone, 25)
        // The entries are the server's for the token the page sent (without it: 401, "请先登录").
        val first = phone.waitFor(phone.act("tap 积分记录")) { it.contains("共 20 条") }
        assertTrue(first, first.contains("共 20 条") && !first.contains("没有更多了"))
        // Page two asks before_id = the last id shown: the 5 older entries, no repeats of page one.
        val more = phone.waitFor(phone.act("scroll end")) { it.contains("共 25 条") }
        assertTrue(more, more.contains("共 25 条") && more.contains("没有更多了"))
        phone.quit()
    }

    @Test
    fun pointsLogRewardVideoFailsToLoadAndGrantsNothing() {
        val phone = loggedIn()
        phone.waitFor(phone.act("tap 积分记录")) { it.contains("暂无积分记录") }
        val tapped = phone.act("tap 看视频，赚积分") + phone.act("wait 1")
        assertTrue(tapped, tapped.contains("toast: 广告加载中，请稍后") && tapped.contains("等待中") && tapped.contains("暂无积分记录"))
        val rewarded = ShadowLog.getLogsForTag("AvcAdRewarded").map { it.msg }
        assertTrue(rewarded.joinToString("\n"), rewarded.count { it.contains("emit -> onError {code=-1") } >= 2 && rewarded.none { it.contains("onReward") })
        val mine = phone.act("back") + phone.act("tap 首页") + phone.act("tap 我的")
        assertTrue(mine, mine.contains("我的积分\n      0\n"))
        phone.quit()
    }

    @Test
    fun toolTasksListServerTasksWithLocalResultsAndBatchDeleteReachesTheServer() {
        val phone = loggedIn()
        phone.server.addToolTask(number, "watermark", "success", "wm.mp4", ByteArray(64))
        phone.server.addToolTask(number, "md5", "fail", "md5.mp4", null)
        // A local result: 视频压缩 on a one-second clip.
        val input = File(createTempDir(), "in.mp4")
        ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=d=1:s=160x120", input.path).start().waitFor()
        listOf("tap 工具", "tap 视频压缩", "tap 选择视频").forEach { phone.act(it) }
        phone.waitFor(phone.act("pick ${input.path}")) { it.contains("[开始压缩]") }
        phone.waitFor(phone.act("tap 开始压缩")) { it.startsWith("== toolResult ==") }
        // No page opens toolTasks: a link does (the phone's open, through the "router" page).
        val list = phone.waitFor(phone.act("open toolTasks")) { it.contains("共 3 条") }
        assertTrue(list, list.contains("共 3 条") && list.contains("视频压缩 / avc_compress_") && list.contains("本地 / 已完成")
            && list.contains("修改视频 MD5 / 处理失败") && list.contains("添加视频水印 / wm.mp4"))
        listOf("tap 管理", "tap 添加视频水印", "tap 删除已选 1 项").forEach { phone.act(it) }
        // After the delete the page loads its list from the server again: the task is gone there.
        val deleted = phone.waitFor(phone.act("tap 删除")) { it.contains("toast: ") }
        val left = phone.waitFor(deleted) { it.contains("共 2 条") }
        assertTrue(deleted + left, deleted.contains("toast: 已删除") && left.contains("共 2 条") && !left.contains("wm.mp4") && left.contains("修改视频 MD5"))
        phone.quit()
    }

    @Test
    fun sessionIsSavedAndReadBackAfterARestartAndTheServerStillKnowsItsToken() {
        val kept = createTempDir()
        System.setProperty("host.data", kept.path)
        try {
            val phone = loggedIn()
            claimRewards(phone, 1)
            // A result (视频压缩 on a one-second clip), which the phone keeps with the app's other files.
            val input = File(createTempDir(), "in.mp4")
            ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=d=1:s=160x120", input.path).start().waitFor()
            listOf("tap 工具", "tap 视频压缩", "tap 选择视频").forEach { phone.act(it) }
            phone.waitFor(phone.act("pick ${input.path}")) { it.contains("[开始压缩]") }
            val result = resultFile(phone, phone.act("tap 开始压缩"))
            phone.quit()
            phone.server.stop()
            // A new process: the app's preferences are only what the phone kept on disk.
            listOf(KRApplication.BRIDGE_STORAGE, PAGE_STORAGE).forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
            val again = Phone()
            assertTrue(again.start())
            val mine = again.waitFor(again.act("tap 我的")) { it.contains("我的积分\n      20\n") }
            // The phone and nickname come from the saved session; the 20 points from the new server, which knew the token.
            assertTrue(mine, mine.contains(number) && mine.contains("用户8000") && mine.contains("我的积分\n      20\n"))
            // The result's file is where the app recorded it, in the phone's kept folders (not the last start's).
            val results = again.waitFor(again.act("open toolResultList")) { it.contains("avc_compress_") }
            assertTrue(results, results.contains(result.name) && !results.contains("已失效") && result.isFile && result.startsWith(kept))
            again.quit()
        } finally {
            System.clearProperty("host.data")
        }
    }
}
