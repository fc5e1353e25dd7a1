/*
 * Drives the app end to end through a Phone: act sends one text command and returns the screen
 * that follows, and check waits on such a screen until every expected text is there. The tests
 * fetch an mp4 served by the phone's server into the resource list, swipe between two fetched
 * items, run magnet tasks against a seeder process, and open the music player on a generated mp3.
 * Each test starts from started(), and quit tears down the phone, the seeder and any native
 * torrent tasks, in that order.
 */
package app.download

import app.audio2.waitFor
import cn.calviria.app.avc.NativeTorrent
import host.Phone
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The download jobs from the start command: fetch (.mp4, magnet), videoDownload, download, torrentFiles, the resource pages and the players. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    /**
     * One phone per test instance; quit ends it after every test.
     */
    private val phone = Phone()
    private var seeder: Process? = null

    @After fun quit() {
        phone.quit()
        // destroy and then waitFor, so the seeder process has ended before the next test begins.
        seeder?.run { destroy(); waitFor() }
        // stopAll is called only when the native library reports that it is loaded.
        if (NativeTorrent.loaded) NativeTorrent.stopAll()
    }

    /**
     * Fails the test if start returns false, then taps 同意并继续 so that each test begins past that
     * screen.
     */
    private fun started() = phone.also { assertTrue(it.start()); it.act("tap 同意并继续") }

    /** A page no other page opens (download, musicPlayer): opened as a link to the route would open it. */
    private fun open(route: String, data: JSONObject = JSONObject()): String {
        phone.act("open $route $data")
        // The screen is taken from wait 1, after the page has had time to open, not from the open
        // command itself.
        return phone.act("wait 1")
    }

    /** Waits up to 40 s from [screen] until the page shows all [texts], then checks each. */
    private fun check(screen: String, vararg texts: String) =
        phone.waitFor(screen) { s -> texts.all { s.contains(it) } }.let { s -> texts.forEach { assertTrue("'$it' not on\n$s", s.contains(it)) } }

    @Test fun fetchMp4ThenResourceManagerFiltersPlaysBrowsesAndDeletes() {
        val p = started()
        val url = p.server.serveFile("clip.mp4", File(p.server.filesDir, "tutorial/demo.mp4").readBytes())
        p.act("tap 首页"); p.act("tap 开始抓取"); p.act("tap 我知道了")
        p.act("type 1 $url")
        check(p.act("tap 开始抓取"), "下载任务已创建", "视频任务已在后台下载中。")
        check(p.act("tap 查看下载"), "== resourceManager ==", "clip.mp4", "已完成")
        assertTrue(!p.act("tap 音频").contains("clip.mp4"))
        check(p.act("tap 视频"), "clip.mp4")
        // demo.mp4 plays as 00:03; the magnet test expects the same length from its copy.
        check(p.act("tap 预览"), "== videoPlayer ==", "clip.mp4", "00:03")
        p.act("back")
        check(p.act("tap 浏览"), "== resourceBrowse ==", "clip.mp4", "1/1")
        p.act("back")
        val file = File(RuntimeEnvironment.getApplication().getExternalFilesDir("Download"), "clip.mp4")
        assertTrue(file.isFile)
        // The first 删除 opens a dialog whose own 删除 confirms; after that the file must be gone.
        p.act("tap 删除")
        check(p.act("tap 删除"), "暂无资源")
        assertTrue(!file.exists())
    }

    @Test fun browseSwipesToTheNextItem() {
        val p = started()
        val bytes = File(p.server.filesDir, "tutorial/demo.mp4").readBytes()
        p.act("tap 首页"); p.act("tap 开始抓取"); p.act("tap 我知道了")
        p.act("type 1 ${p.server.serveFile("one.mp4", bytes)}"); p.act("tap 开始抓取"); p.act("tap 知道了")
        p.act("type 1 ${p.server.serveFile("two.mp4", bytes)}"); p.act("tap 开始抓取")
        // Splitting on 已完成 gives three or more parts only once the label shows at least twice, so
        // both downloads have finished.
        p.waitFor(p.act("tap 查看下载"), 20) { it.split("已完成").size >= 3 }
        check(p.act("tap 浏览"), "1/2", "上滑 / 下滑切换资源")
        // Scroll returns the next screen, which must show the second item and no longer show the
        // swipe hint.
        val next = p.act("scroll 300")
        check(next, "2/2")
        assertTrue(next, !next.contains("上滑 / 下滑切换资源"))
        p.act("back")
        repeat(2) { p.act("tap 删除"); p.act("tap 删除") } // the download tasks outlive the test otherwise
        check(p.screen(), "暂无资源")
    }

    @Test fun magnetTasksFromFetchAndVideoDownloadRunInTheDownloadList() {
        val p = started()
        val movie = File(Files.createTempDirectory("seed").toFile(), "movie.mp4")
        File(p.server.filesDir, "tutorial/demo.mp4").copyTo(movie)
        // The swarm: a tracker and a seeder of movie.mp4 on loopback, which print the magnet link.
        seeder = ProcessBuilder("stubs/server/seed", movie.path).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // The seeder's first output line is the magnet link; readLine blocks until it is printed.
        val magnet = seeder!!.inputStream.bufferedReader().readLine()
        // The info hash is the run of word characters after btih:, and it is used later as the
        // native task id.
        val hash = Regex("btih:(\\w+)").find(magnet)!!.groupValues[1]
        p.act("tap 首页"); p.act("tap 开始抓取"); p.act("tap 我知道了")
        p.act("type 1 $magnet")
        check(p.act("tap 开始抓取"), "磁力任务已在后台下载中。")
        p.act("tap 知道了"); p.act("back")
        check(open("download"), "== download ==", "movie.mp4", "已完成")
        // queryTask answers JSON with the downloaded file's path, which is compared byte for byte
        // with the seeded movie.
        val file = File(JSONObject(NativeTorrent.queryTask(hash)).getString("filePath"))
        assertArrayEquals(movie.readBytes(), file.readBytes())
        check(p.act("tap 播放"), "== videoPlayer ==", "movie.mp4", "00:03")
        p.act("back")
        check(open("torrentFiles", JSONObject().put("id", hash).put("name", "movie.mp4")), "== torrentFiles ==", "共 1 个视频文件", "movie.mp4")
        check(p.act("tap 播放"), "== videoPlayer ==", "00:03")
        repeat(3) { p.act("back") }
        p.act("tap 工具"); p.act("tap 视频下载")
        p.act("type 1 magnet:?xt=urn:btih:${hash.reversed()}&dn=other.mkv") // no peer has it: it stays 解析中
        check(p.act("tap 开始下载"), "磁力任务已在后台下载")
        check(p.act("tap 查看下载"), "== resourceManager ==", "other.mkv", "解析中", "movie.mp4", "已完成")
        check(p.act("tap 预览"), "== videoPlayer ==", "movie.mp4", "00:03")
        p.act("back")
        check(open("download"), "== download ==", "movie.mp4", "other.mkv", "暂停")
        // Tapping 暂停 must turn the button into 继续, and tapping 继续 then waits until [继续] leaves the
        // screen.
        check(p.act("tap 暂停"), "继续")
        p.waitFor(p.act("tap 继续")) { !it.contains("[继续]") }
        // other.mkv has no file yet, so 播放 shows a message instead of opening the player.
        check(p.act("tap 播放"), "暂无文件，元数据可能未就绪")
        p.act("tap 删除"); p.waitFor(p.act("tap 删除")) { !it.contains("other.mkv") } // the dialog's 删除 is on top; the last row goes
        assertTrue(p.screen(), p.screen().contains("movie.mp4") && !NativeTorrent.queryProgress().contains(hash.reversed()))
        p.act("tap 删除"); check(p.act("tap 删除"), "暂无下载任务")
        assertTrue(!file.exists())
        check(p.act("back"), "== resourceManager ==", "暂无资源") // the deleted tasks' resource records went with them
        p.act("back"); check(p.act("tap 开始下载"), "磁力任务已在后台下载") // other.mkv again, deleted in the resource list this time
        check(p.act("tap 查看下载"), "== resourceManager ==", "other.mkv", "解析中")
        p.act("tap 删除"); p.act("tap 删除")
        check(p.act("tap 视频"), "暂无资源") // reloaded from the records
    }

    @Test fun musicPlayerPlaysAnMp3() {
        val mp3 = File(Files.createTempDirectory("music").toFile(), "tone.mp3")
        // ffmpeg writes a 2 s sine tone, which the player must show as 00:02.
        ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=2", mp3.path).start().waitFor()
        started()
        check(open("musicPlayer", JSONObject().put("url", mp3.path).put("title", "tone")), "== musicPlayer ==", "tone", "00:02")
    }
}
