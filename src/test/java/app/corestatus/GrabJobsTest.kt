package app.corestatus

import android.os.Environment
import app.audio2.logIn
import app.audio2.waitFor
import host.Phone
import net.norvilor.Platform
import net.norvilor.UrlExtractor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GrabJobsTest {
    /** fetch with a share text → taskGrabProcessing (local grab through chromium) → taskGrabResult → play, createStudio, cache, save; the quote charged, the grab in resourceManager. */
    @Test
    fun shareLinkBecomesResultThenStudio() {
        val phone = Phone()
        phone.start()
        phone.act("tap 同意并继续")
        val screen = grabServedVideo(phone)
        assertTrue(screen, screen.contains("== taskGrabResult") && screen.contains("测试视频") && screen.contains("测试作者") &&
            screen.contains("image ${phone.server.baseUrl}/files/tutorial/cover.jpg"))
        assertTrue(phone.act("tap ▶").contains("== videoPlayer"))
        phone.act("back")
        assertTrue(phone.act("tap 修改创作").let { it.contains("== createStudio") && it.contains("测试视频") })
        phone.act("back")
        assertTrue(phone.waitFor(phone.act("tap 保存视频")) { it.contains("toast: ") }.let { it.contains("已缓存到本机") && it.contains("toast: 已保存到相册") })
        // The cover (the page's og:image) saved to the gallery: Pictures/AvcTool holds the served bytes.
        assertTrue(phone.waitFor(phone.act("tap 保存封面")) { it.contains("toast: ") }.contains("toast: 已保存到相册"))
        val saved = File(Environment.getExternalStorageDirectory(), "Pictures/AvcTool").listFiles()!!.single { it.name.contains("_cover") }
        assertArrayEquals(File(phone.server.filesDir, "tutorial/cover.jpg").readBytes(), saved.readBytes())
        // The result page reported the local grab: back on the fetch page the day's 3 free grabs are 2.
        phone.act("back")
        val fetch = phone.waitFor(phone.act("back"), 20) { it.contains("今日限免\n        2 次") }
        assertTrue(fetch, fetch.startsWith("== fetch ==") && fetch.contains("今日限免\n        2 次"))
        // The cached and saved video is in the resource library under 抓取, and plays from there.
        listOf("back", "tap 我的", "tap 资源管理").forEach { phone.act(it) }
        val grabs = phone.act("tap 抓取")
        assertTrue(grabs, grabs.startsWith("== resourceManager ==") && grabs.contains("测试视频") && grabs.contains("已存相册"))
        assertTrue(phone.act("tap 预览").let { it.contains("== videoPlayer") && it.contains("测试视频") })
        phone.quit()
    }

    @Test
    fun urlExtractionAndPlatform() {
        val r = UrlExtractor.parseUrl("7.15 复制打开抖音，看看 https://v.douyin.com/iAbc123/ 这个视频。")
        assertEquals("https://v.douyin.com/iAbc123/", r.url)
        assertEquals(Platform.DOUYIN, r.platform)
        assertEquals("https://www.bilibili.com/video/BV1x.", UrlExtractor.parseUrl("看 https://www.bilibili.com/video/BV1x.,").url + ".")
        assertEquals(Platform.XIAOHONGSHU, Platform.fromUrl("http://xhslink.cn:8080/a"))
        assertEquals(Platform.UNKNOWN, Platform.fromUrl("https://notdouyin.com/x"))
        assertFalse(UrlExtractor.parseUrl("没有链接").found)
    }
}

/** From the main page: fetch the server's video page, log in when asked, grab again; returns the screen after the grab. */
internal fun grabServedVideo(phone: Phone): String {
    val page = phone.server.serveVideoPage()
    phone.act("tap 开始抓取")
    phone.act("tap 我知道了")
    phone.act("type 1 看看这个视频 $page 复制打开")
    phone.act("tap 开始抓取")
    phone.act("tap 去登录")
    phone.logIn("13800138000")
    return phone.waitFor(phone.act("tap 开始抓取"), 60) { it.contains("== taskGrabResult") }
}
