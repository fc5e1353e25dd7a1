package cn.calviria.app.avc

import app.audio2.waitFor
import host.Phone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Tool jobs from the start command, as a user runs them: tools tab → tool → pick a file made by
 * ffmpeg's lavfi → start → the result page (toolResult) names an output file that ffprobe reads.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class StartToolJobsTest(private val tool: String, private val steps: String) {

    @Test
    fun jobEndsOnToolResultWithAFileFfprobeReads() {
        val phone = Phone()
        assertTrue(phone.start())
        phone.act("tap 同意并继续")
        phone.act("tap 工具")
        var screen = phone.act("tap $tool")
        // Steps are trimmed and their placeholders replaced; for example "pick $A" becomes "pick"
        // followed by the path of a.mp3 in the shared folder.
        for (step in steps.split(";")) screen = phone.act(step.trim().replace("\$A", audio).replace("\$V", video).replace("\$I", image).replace("\$S", subs))
        screen = phone.waitFor(screen) { it.startsWith("== toolResult ==") }
        phone.quit()
        assertTrue(screen, screen.startsWith("== toolResult =="))
        // Only text after 处理完成 is searched, and the first run of non-space characters ending in a
        // listed extension is taken; with no match, name is null and the lookup below finds
        // nothing.
        val name = Regex("""\S+\.(mp3|m4a|wav|aac|flac|mp4|png|jpg|gif|zip)""").find(screen.substringAfter("处理完成"))?.value
        val app = RuntimeEnvironment.getApplication()
        // listOfNotNull drops a null external folder; the first file with that name found in any
        // of the three folders wins.
        val out = listOfNotNull(app.getExternalFilesDir(null), app.filesDir, app.cacheDir)
            .flatMap { it.walk().filter { f -> f.name == name }.toList() }.firstOrNull()
        assertTrue("$name not found\n$screen", out != null)
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_streams", out!!.path).redirectErrorStream(true).start()
        val text = probe.inputStream.bufferedReader().readText()
        assertTrue(text, probe.waitFor() == 0 && text.contains("codec_type="))
        // Decodes a picture to raw 8-bit grey, one byte per pixel, row by row.
        fun grey(path: String) = ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-f", "rawvideo", "-pix_fmt", "gray", "-").start().inputStream.readBytes()
        if (tool == "图片文字水印") {
            // drawn as ffmpeg draws the same text with Debian's CJK and Latin font, not as empty boxes
            val ref = File(dir, "ref.jpg")
            ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", image, "-vf", "drawtext=text=水印AB12:fontfile=" +
                "/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc:fontsize=13:fontcolor=white:x=(w-text_w)/2:y=h-text_h-6", "-q:v", "2", ref.path).start().waitFor()
            val (a, b) = listOf(out.path, ref.path).map(::grey)
            // Passes when both pictures decode to the same size and fewer than 10 pixels differ by
            // more than 32 grey levels; and(255) turns signed bytes into 0 to 255.
            assertTrue(a.size == b.size && a.indices.count { Math.abs(a[it].toInt().and(255) - b[it].toInt().and(255)) > 32 } < 10)
        }
        if (tool == "图片马赛克") {
            // the box (a quarter of the picture, in the middle) dragged to the lower right corner: pixelated there, not at its old upper left
            val (a, b) = listOf(out.path, image).map(::grey)
            // Mean absolute difference over a 40x30 block at (x0, y0), using 160 as the row width
            // of the 160x120 input; 1200 is 40 × 30.
            fun diff(x0: Int, y0: Int) = (y0 until y0 + 30).sumOf { y -> (x0 until x0 + 40).sumOf { Math.abs(a[y * 160 + it].toInt().and(255) - b[y * 160 + it].toInt().and(255)) } } / 1200
            // The box starts as the middle quarter, 80x60 from (40,30). After the drag, the block
            // at its old upper-left corner should be nearly unchanged, and the block at the
            // picture's lower right corner clearly changed.
            assertTrue("${diff(40, 30)} ${diff(120, 90)}", diff(40, 30) < 8 && diff(120, 90) > 20)
        }
    }

    companion object {
        private val dir by lazy { File(System.getProperty("java.io.tmpdir"), "starttooljobs").apply { mkdirs() } }
        private fun make(name: String, vararg args: String) = File(dir, name).also {
            // An existing file is reused, so inputs are made once and kept across rows and runs.
            if (!it.isFile) ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args + it.path).inheritIO().start().waitFor()
        }.path
        val audio by lazy { make("a.mp3", "-f", "lavfi", "-i", "sine=d=3", "-ac", "2") }
        val video by lazy { make("v.mp4", "-f", "lavfi", "-i", "testsrc=d=3:s=160x120:r=10", "-f", "lavfi", "-i", "sine=d=3", "-shortest", "-pix_fmt", "yuv420p") }
        /**
         * One 160x120 frame, the size the mosaic check indexes by.
         */
        val image by lazy { make("i.png", "-f", "lavfi", "-i", "testsrc=s=160x120", "-frames:v", "1") }
        val subs by lazy { File(dir, "s.srt").apply { writeText("1\n00:00:00,000 --> 00:00:02,000\nhello\n") }.path }

        private fun audioJob(tool: String, start: String) = arrayOf(tool, "tap 选择; pick \$A; tap $start")

        @JvmStatic
        @Parameters(name = "{0}")
        fun jobs(): List<Array<String>> = listOf(
            audioJob("8D 环绕音", "开始处理"),
            audioJob("声道工具", "开始转换"),
            audioJob("动态压缩", "开始压缩"),
            audioJob("音频降噪", "开始降噪"),
            audioJob("回声混响", "开始处理"),
            audioJob("均衡器", "开始调音"),
            audioJob("音频特效器", "开始处理"),
            audioJob("音频循环", "开始循环"),
            audioJob("电话音效", "开始处理"),
            audioJob("音频变调", "开始处理"),
            audioJob("音频倒放", "开始倒放"),
            audioJob("音频变速", "开始变速"),
            audioJob("音频分割", "开始分割"),
            audioJob("声场加宽", "开始处理"),
            audioJob("耳机修正", "开始处理"),
            audioJob("响度标准化", "开始标准化"),
            audioJob("静音切除", "开始切除"),
            audioJob("人声提取", "开始提取"),
            audioJob("人声消除", "开始消除"),
            audioJob("变声器", "开始变声"),
            audioJob("波形图生成", "生成波形图"),
            arrayOf("白噪音生成", "tap 开始生成"),
            arrayOf("视频降噪", "tap 选择视频; pick \$V; tap 开始降噪"),
            arrayOf("视频分割", "tap 选择视频; pick \$V; tap 开始分割"),
            arrayOf("视频防抖", "tap 选择视频; pick \$V; tap 开始防抖"),
            arrayOf("图片调色", "tap 选择; pick \$I; tap 开始调色"),
            arrayOf("图片裁剪", "tap 选择; pick \$I; tap 开始裁剪"),
            arrayOf("图片马赛克", "tap 选择; pick \$I; wait 1; drag 1 0.5,0.5 0.75,0.75; tap 开始打码"),
            arrayOf("图片缩放", "tap 选择; pick \$I; tap 开始缩放"),
            arrayOf("图片旋转翻转", "tap 选择; pick \$I; tap 开始处理"),
            arrayOf("图片文字水印", "tap 选择; pick \$I; type 1 水印AB12; tap 生成水印"),
        )
    }
}
