package app.audio2

import android.os.Environment
import host.Phone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The two-input video tools, the image tools, sharpen and media info, as their user runs them from the
 * tools tab; then what the result page does with the file (save to the gallery, preview).
 */
@RunWith(RobolectricTestRunner::class)
class VideoImageJobsTest {

    companion object {
        private val dir = File(System.getProperty("java.io.tmpdir"), "videoimagejobs").apply { mkdirs() }
        private fun make(name: String, vararg args: String) = File(dir, name).also {
            if (!it.isFile) ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args + it.path).inheritIO().start().waitFor()
        }.path
        val video by lazy { make("v.mp4", "-f", "lavfi", "-i", "testsrc=d=2:s=160x120:r=10", "-f", "lavfi", "-i", "sine=d=2", "-shortest", "-pix_fmt", "yuv420p") }
        val image by lazy { make("i.png", "-f", "lavfi", "-i", "testsrc=s=160x120", "-frames:v", "1") }
        val audio by lazy { make("a.mp3", "-f", "lavfi", "-i", "sine=d=1") }
        val gif by lazy { make("g.gif", "-f", "lavfi", "-i", "testsrc=d=1:s=160x120:r=5") }
        val subs by lazy { File(dir, "s.srt").apply { writeText("1\n00:00:00,000 --> 00:00:01,000\nhello\n") }.path }
    }

    private val phone = Phone()

    /** Starts the phone and opens the tools tab, then [tool] (or, when null, nothing more). */
    private fun open(tool: String?) {
        phone.start()
        phone.act("tap 同意并继续")
        phone.act("tap 工具")
        if (tool != null) phone.act("tap $tool")
    }

    /** Runs [steps] ($V $I $G $S $A = the test's files; "until X" waits for the page to show X) and waits for the result page; returns its output file. */
    private fun job(vararg steps: String): File {
        var screen = ""
        for (s in steps) screen = if (s.startsWith("until ")) phone.waitFor(screen) { it.contains(s.substring(6)) }
            else phone.act(s.replace("\$V", video).replace("\$I", image).replace("\$G", gif).replace("\$S", subs).replace("\$A", audio))
        return resultFile(phone, screen)
    }

    // Of two equal [选择] buttons a tap takes the lower one; a picked one turns into [重选].
    @Test fun burnSubs() { open("添加字幕"); job("tap 选择", "pick \$S", "tap 选择", "pick \$V", "tap 开始烧录"); phone.quit() }
    @Test fun pip() { open("画中画 / 分屏"); job("tap 选择", "pick \$V", "tap 选择", "pick \$V", "tap 左右分屏", "tap 开始合成"); phone.quit() }
    @Test fun xfadeThenSetting() { open("转场拼接"); job("tap 选择", "pick \$V", "tap 选择", "pick \$V", "until [溶解]", "tap 溶解", "tap 开始拼接"); phone.quit() }
    @Test fun gifFrames() { open("GIF 逐帧导出"); job("tap 选择", "pick \$G", "tap 开始导出"); phone.quit() }
    @Test fun imageConcat() { open("图片拼接"); job("tap 添加图片", "pick \$I", "tap 添加图片", "pick \$I", "tap 横向宽图", "tap 开始拼接"); phone.quit() }
    @Test fun imageStrip() { open("图片去隐私"); job("tap 选择", "pick \$I", "tap 一键去隐私"); phone.quit() }

    /** No page taps to "sharpen": it opens as a link to the route would open it. */
    @Test fun sharpen() {
        open(null)
        phone.act("open sharpen")
        job("wait 0.2", "tap 选择视频", "pick \$V", "tap 轻度", "tap 开始锐化")
        phone.quit()
    }

    @Test fun mediaInfoShowsTheProbedStreams() {
        open("媒体信息")
        phone.act("tap 选择文件")
        val screen = phone.waitFor(phone.act("pick $video")) { it.contains("视频流") }
        phone.quit()
        assertTrue(screen, screen.contains("v.mp4") && screen.contains("H264") && screen.contains("160 × 120") && screen.contains("音频流 1"))
    }

    /** A picture is saved to the gallery and previewed; then, back on the tools tab, a WAV from 音频转格式 is saved as sound, into Music. */
    @Test fun resultIsSavedToTheGalleryAndPreviewed() {
        open("图片去隐私")
        val out = job("tap 选择", "pick \$I", "tap 一键去隐私")
        val saved = phone.waitFor(phone.act("tap 保存到本机")) { it.contains("toast: ") }
        val preview = phone.act("tap 预览")
        repeat(4) { phone.act("back") }
        phone.act("tap 音频转格式")
        val wav = job("tap 选择音频", "pick \$A", "tap WAV", "tap 开始转换")
        val savedWav = phone.waitFor(phone.act("tap 保存到本机")) { it.contains("toast: ") }
        phone.quit()
        fun copy(folder: String, of: File) = File(Environment.getExternalStorageDirectory(), "$folder/AvcTool") // the volume root + the RELATIVE_PATH saved
            .listFiles()?.firstOrNull { it.name.startsWith(of.nameWithoutExtension) }
        assertTrue(saved, saved.contains("toast: 已保存到相册") && copy("Pictures", out)?.length() == out.length())
        assertTrue(preview, preview.startsWith("== imagePreview ==") && preview.contains(out.path) && preview.contains(out.name))
        assertTrue(savedWav, savedWav.contains("toast: 已保存到音乐目录") && copy("Music", wav)?.length() == wav.length())
    }
}
