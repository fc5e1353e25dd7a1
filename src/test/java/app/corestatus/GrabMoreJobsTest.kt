package app.corestatus

import android.os.Looper
import app.audio2.logIn
import app.audio2.waitFor
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread

/** Grab jobs beyond the plain local grab: merged results, the core manager, and the fallbacks to the server grab. */
@RunWith(RobolectricTestRunner::class)
class GrabMoreJobsTest {
    private val phone = Phone()

    /** Consent, the fetch page, and a signed-in user. */
    private fun signedInOnFetch() {
        phone.start()
        listOf("tap 同意并继续", "tap 我的", "tap 立即登录").forEach { phone.act(it) }
        phone.logIn("13800138000")
        listOf("tap 首页", "tap 开始抓取", "tap 我知道了").forEach { phone.act(it) }
    }

    private fun grab(link: String, until: String): String {
        phone.act("tap 清空链接")
        phone.act("type 1 看看这个视频 $link 复制打开")
        return phone.waitFor(phone.act("tap 开始抓取"), 60) { it.startsWith(until) }
    }

    private fun streams(f: File) = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", f.path)
        .start().inputStream.bufferedReader().readText().trim().replace("\n", " ")

    /** The local grab finds no video; the server grab (claimed locally first) gives picture and sound apart, as files or HLS: merged. */
    @Test
    fun splitResultsAreMergedIntoOneVideo() {
        signedInOnFetch()
        val files = RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!
        for ((i, hls) in listOf(false, true).withIndex()) {
            val before = files.walk().toSet()
            val result = grab(phone.server.serveSplitVideoPage(hls), "== taskGrabResult ==")
            assertTrue(result, result.contains("分离音视频") && result.contains("抖音 · 测试作者") && result.contains("已缓存到本机"))
            phone.act("back")
            assertTrue(phone.screen().startsWith("== taskGrabMerge =="))
            val made = files.walk().filter { it.isFile && it !in before && it.extension == "mp4" && streams(it) == "video audio" }.toList()
            assertEquals(made.toString(), 1, made.size)
            // Back on the fetch page the server's quote shows the free grab it charged.
            phone.act("back")
            val quota = "今日限免\n        ${2 - i} 次"
            assertTrue(phone.waitFor(phone.act("back")) { it.contains(quota) }.contains(quota))
        }
        phone.quit()
    }

    /** grabCoreManager from the fetch page: the core's status and versions; reload takes the server's newer core. */
    @Test
    fun coreManagerShowsStatusAndReloads() {
        signedInOnFetch()
        var screen = phone.waitFor(phone.act("tap 核心管理")) { it.contains("核心正常") }
        assertTrue(screen, screen.startsWith("== grabCoreManager ==") && screen.contains("核心版本\n        1.0.0") && screen.contains("浏览器内核\n        可用"))
        phone.server.publishGrabCore("1.0.1", "1.0.2")
        screen = phone.waitFor(phone.act("tap 重新加载核心")) { it.contains("核心正常") && it.contains("核心版本\n        1.0.1") }
        assertTrue(screen, screen.contains("核心正常") && screen.contains("核心版本\n        1.0.1") && screen.contains("抓取脚本版本\n        1.0.2"))
        phone.quit()
    }

    /** With the core still preparing (its download hangs), the processing page gives up waiting after 3 minutes and the server grabs. */
    @Test
    fun grabFallsBackToServerWhenCoreStatusTimesOut() {
        signedInOnFetch()
        ServerSocket(0).use { hang ->
            val held = java.util.concurrent.CopyOnWriteArrayList<Socket>()
            thread(isDaemon = true) { runCatching { while (true) held += hang.accept() } }
            var screen = phone.waitFor(phone.act("tap 核心管理")) { it.contains("核心正常") }
            phone.server.rootfsLatest.put("version", "1.0.1").put("ossLink", "http://127.0.0.1:${hang.localPort}/rootfs.tar.gz")
            assertTrue(phone.act("tap 重新加载核心").contains("核心加载中"))
            phone.act("back")
            val page = phone.server.serveVideoPage("share/late.html")
            phone.server.grabAnswers[page] = JSONObject().put("videoUrl", "${phone.server.baseUrl}/files/tutorial/demo.mp4")
                .put("platform", "unknown").put("title", "服务端结果").put("author", "").put("cover", "").put("duration", 3)
            grab(page, "== taskGrabProcessing ==")
            val waiting = phone.waitFor(phone.screen()) { it.contains("抓取任务处理中") && it.contains("核心加载中") }
            assertTrue(waiting, waiting.contains("抓取任务处理中") && waiting.contains("核心加载中"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180))
            screen = phone.waitFor(phone.act("wait 1")) { it.startsWith("== taskGrabResult ==") }
            assertTrue(screen, screen.startsWith("== taskGrabResult ==") && screen.contains("服务端结果"))
            // The core is still loading: the grab went to the server without it.
            screen = phone.act("back")
            assertTrue(screen, screen.contains("抓取成功") && screen.contains("核心加载中"))
            held.forEach { it.close() }
        }
        phone.quit()
    }
}
