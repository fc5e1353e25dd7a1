package app.audio2

import app.corestatus.grabServedVideo
import host.Phone
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** createStudio's chips, editWatermark's mask modes and muteReplace's replace path, each run to toolResult. */
@RunWith(RobolectricTestRunner::class)
class StudioWatermarkJobsTest {

    companion object {
        private val dir = File(System.getProperty("java.io.tmpdir"), "studiojobs").apply { mkdirs() }
        private val video = File(dir, "v.mp4")
        private val audio = File(dir, "a.mp3")
        private val rotated = File(dir, "r.mp4")
        private val junk = File(dir, "junk.mp4")

        private fun run(vararg args: String): String {
            val p = ProcessBuilder(*args).redirectErrorStream(true).start()
            return p.inputStream.bufferedReader().readText().also { p.waitFor() }
        }

        @BeforeClass
        @JvmStatic
        fun makeMedia() {
            run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=d=2:s=160x120:r=10", "-f", "lavfi", "-i", "sine=d=2",
                "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", video.path)
            run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=f=880:d=3", "-ac", "2", audio.path)
            run("ffmpeg", "-v", "error", "-y", "-i", video.path, "-c", "copy", "-metadata:s:v:0", "rotate=90", rotated.path)
            junk.writeText("not a video")
        }
    }

    private fun phone() = Phone().apply { start(); act("tap 同意并继续") }

    /** Waits up to 30 s until what the phone showed since [first] holds [done]; returns all of it. */
    private fun seen(phone: Phone, first: String, done: (String) -> Boolean): String {
        val all = StringBuilder(first)
        var waited = 0
        while (!done(all.toString()) && waited++ < 60) all.append(phone.act("wait 0.5"))
        return all.toString()
    }

    /** Waits for toolResult, then returns ffprobe's stream listing of the output file it names (checked by resultFile). */
    private fun result(phone: Phone, first: String): String = run("ffprobe", "-v", "error", "-show_streams", resultFile(phone, first).path)

    /** Grab result → 修改创作 (createStudio) → each chip opens its tool with the grabbed file, which runs to toolResult. */
    @Test
    fun studioChipsOpenToolsWithTheFile() {
        val phone = phone()
        grabServedVideo(phone)
        var screen = phone.act("tap 修改创作")
        assertTrue(screen, screen.startsWith("== createStudio"))
        for (chip in listOf("修改视频分辨率", "修改MD5", "提取音频", "提取帧封面")) {
            phone.act("tap $chip")
            // a user waits for the frame and the start button
            screen = phone.waitFor(phone.act("wait 1")) { !it.contains("加载预览") && (it.startsWith("== toolResult") || it.contains(Regex("\\[(开始|提取)"))) }
            // 修改MD5 and 提取音频 start on the file at once; the others show it and wait for their start button.
            if (!screen.startsWith("== toolResult")) {
                assertTrue(screen, Regex("[0-9a-f]{32}\\.mp4").containsMatchIn(screen))
                screen = phone.act("tap " + Regex("\\[((开始|提取)[^\\]/]*)]").find(screen)!!.groupValues[1])
            }
            result(phone, screen)
            var backs = 0
            while (!phone.screen().startsWith("== createStudio") && backs++ < 4) phone.act("back")
        }
        phone.quit()
    }

    @Test
    fun editWatermarkMaskModes() {
        val phone = phone()
        phone.act("tap 工具")
        phone.act("tap 修改水印")
        phone.act("tap 选择视频")
        phone.act("pick $video")
        // The preview frame's onDone shows the frame on the page; it is no result.
        val preview = seen(phone, phone.act("wait 1")) { it.contains("/frame_preview_") }
        assertTrue(preview, preview.contains("/frame_preview_") && !preview.contains("== toolResult"))
        phone.act("tap 遮罩处理")
        for ((mode, tag) in listOf("模糊" to "blurRegion", "马赛克" to "blurRegion", "智能去水印" to "delogo", "手动选区" to "delogoRegions")) {
            phone.act("tap $mode")
            val screen = phone.act("tap 开始处理")
            assertTrue(mode, result(phone, screen).contains("codec_type=video"))
            assertTrue(mode, phone.screen().contains("avc_${tag}_"))
            phone.act("back") // toolResult → taskProcessing
            phone.act("back") // → editWatermark
        }
        // 涂抹: a stroke across the upper part masks where it went, and not below
        phone.act("tap 涂抹")
        phone.act("drag 1 0.1,0.3 0.6,0.3")
        val (a, b) = listOf(resultFile(phone, phone.act("tap 开始处理")), video).map { f -> ProcessBuilder("ffmpeg", "-v", "error", "-ss", "1", "-i", f.path,
            "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-").start().inputStream.readBytes() }
        fun diff(y0: Int) = (y0 until y0 + 6).sumOf { y -> (10 until 100).sumOf { Math.abs(a[y * 160 + it].toInt().and(255) - b[y * 160 + it].toInt().and(255)) } } / 540
        assertTrue("${diff(33)} ${diff(60)}", diff(33) > 5 && diff(60) < 2)
        phone.quit()
    }

    @Test
    fun muteReplaceReplacesTheAudio() {
        val phone = phone()
        phone.act("tap 工具")
        phone.act("tap 消音/换音轨")
        phone.act("tap 选择视频")
        phone.act("pick $video")
        phone.waitFor(phone.screen()) { it.contains(video.name) }
        phone.act("tap 替换音轨")
        phone.act("tap 选择音频")
        phone.act("pick $audio")
        phone.waitFor(phone.screen()) { it.contains(audio.name) }
        val probe = result(phone, phone.act("tap 开始替换音轨"))
        phone.quit()
        // The video's own track is mono; the picked audio is stereo.
        assertTrue(probe, probe.contains("codec_type=video") && probe.contains("channels=2"))
    }

    /** onVideoProbed answers the display size: a video stored 160x120 and shown turned by 90° is 120x160. */
    @Test
    fun probeAnswersTheDisplaySize() {
        val phone = phone()
        phone.act("tap 工具")
        phone.act("tap 修改视频分辨率")
        phone.act("tap 选择视频")
        phone.act("pick $rotated")
        val screen = phone.waitFor(phone.screen()) { it.contains("当前分辨率：") }
        phone.quit()
        assertTrue(screen, screen.contains("当前分辨率：120 × 160"))
    }

    /** A failing preview and a failing run both reach the page through onError: it says so, opens no result and can start again. */
    @Test
    fun failuresReachThePage() {
        val phone = phone()
        phone.act("tap 工具")
        phone.act("tap 修改水印")
        phone.act("tap 选择视频")
        val preview = seen(phone, phone.act("pick $junk")) { it.contains("toast: ") }
        assertTrue(preview, preview.contains("toast: 预览失败：") && phone.screen().contains("暂无预览，请先选择视频"))
        phone.act("tap 遮罩处理")
        val failed = seen(phone, phone.act("tap 开始处理")) { it.contains("toast: ") }
        assertTrue(failed, failed.contains("toast: 未读取到视频信息") && phone.screen().let { it.startsWith("== taskProcessing") && it.contains("处理失败") })
        val back = phone.act("back")
        phone.quit()
        assertTrue(back, back.startsWith("== editWatermark") && back.contains("[开始处理]"))
    }
}
