package app.audio2

import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.runners.Enclosed
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The audio tools that take several inputs or segments (NativeMediaModule), run from the tools tab as
 * their user runs them, and the rules they rest on: segment chaining and a failing run reaching the page.
 */
@RunWith(Enclosed::class)
class MultiAudioJobsTest {

    /** tools tab → tool → pick/tap/drag [steps] ("until X" waits for the page to show X) → the result page names an output ffprobe reads, [seconds] long, whose sound passes [sound]. */
    @RunWith(ParameterizedRobolectricTestRunner::class)
    class Jobs(private val tool: String, private val steps: String, private val seconds: Double, private val sound: (File) -> Unit) {

        @Test
        fun jobEndsOnToolResultWithAFileFfprobeReads() {
            val phone = phone()
            var screen = phone.act("tap $tool")
            for (step in steps.split(";").map { it.trim() }) screen = if (step.startsWith("until ")) phone.waitFor(screen) { it.contains(step.substring(6)) }
                else phone.act(step.replace("\$A", a).replace("\$B", b))
            screen = untilResult(phone, screen)
            phone.quit()
            assertTrue(screen, screen.startsWith("== toolResult"))
            val out = output(Regex("avc_[\\w.]+").find(screen)!!.value)
            assertTrue(probe("-show_streams", out.path).contains("codec_type=audio"))
            assertEquals(seconds, probe("-show_entries", "format=duration", "-of", "csv=p=0", out.path).trim().toDouble(), 0.2)
            sound(out)
        }

        companion object {
            @JvmStatic
            @Parameters(name = "{0}")
            fun jobs(): List<Array<Any>> = listOf(
                arrayOf("音频合并", "tap 添加音频; pick \$A; tap 添加音频; pick \$B; tap 开始合并", 5.0, any),
                // the first 选择 tapped is B's (the last on screen), so \$B is in A: A (slider 1) dragged up from 100 % to 200 %, B down:
                // the first 2 s are louder than \$B, \$A alone after them quieter than \$A
                arrayOf("音频混音", "tap 选择; pick \$A; tap 选择; pick \$B; drag 1 0.5,0.5 1,0.5; drag 2 0.5,0.5 0.2,0.5; tap 开始混音", 3.0, { out: File ->
                    assertTrue(meanVolume("-ss", "2.1", "-i", out.path) < meanVolume("-i", a) - 3)
                    assertTrue(meanVolume("-t", "1.9", "-i", out.path) > meanVolume("-i", b) + 3)
                }),
                arrayOf("串烧合并", "tap 选择; pick \$A; tap 选择; pick \$B; tap 1 秒; tap 开始合并", 4.0, any),
                // the end dragged to the middle of the 3 s: 0–1.5 s; then 1.5–3 s with its end dragged to 90 %: 1.5–2.7 s
                arrayOf("音频段落拼接", "tap 选择音频; pick \$A; until 总时长; drag 1 1,0.5 0.5,0.5; tap 添加片段（已加 0 段）; drag 1 1,0.5 0.9,0.5; tap 添加片段（已加 1 段）; tap 开始拼接", 2.7, any),
                // the start dragged to the middle of the 3 s: 1.5–3 s
                arrayOf("铃声制作", "tap 选择音频; pick \$A; until 总时长; drag 1 0,0.5 0.5,0.5; tap 开始制作", 1.5, any),
            )

            private val any = { _: File -> }
        }
    }

    /** 频谱图生成: Debian's ffmpeg takes minutes on its 1080x1080 picture (any input length), so it waits up to 10 minutes. */
    @RunWith(RobolectricTestRunner::class)
    class Spectrum {
        @Test
        fun spectrumEndsOnToolResultWithAPicture() {
            val phone = phone()
            phone.act("tap 频谱图生成"); phone.act("tap 选择"); phone.act("pick $s")
            var screen = phone.act("tap 生成频谱图")
            var waited = 0
            while (!screen.startsWith("== toolResult") && waited++ < 120) screen = phone.act("wait 5")
            phone.quit()
            assertTrue(screen, screen.startsWith("== toolResult"))
            assertTrue(probe("-show_streams", output(Regex("avc_[\\w.]+").find(screen)!!.value).path).contains("codec_type=video"))
        }
    }

    @RunWith(RobolectricTestRunner::class)
    class Rules {

        /** 视频分割 runs one ffmpeg a part, each started when the one before has finished, and every part is kept. */
        @Test
        fun splitPartsRunOneAfterAnotherAndAllStay() {
            val phone = phone()
            phone.act("tap 视频分割")
            phone.act("tap 选择视频")
            phone.act("pick $v")
            phone.act("tap 3 段")
            val seen = StringBuilder(phone.act("tap 开始分割"))
            val screen = untilResult(phone, seen.toString()) { seen.append(it) }
            phone.quit()
            assertTrue(screen, screen.contains(Regex("avc_split_\\d+_3of3\\.mp4")) && seen.contains("已生成 3 段，全部保存到处理结果"))
            val parts = (1..3).map { n -> output(Regex("avc_split_\\d+_${n}of3\\.mp4")) }
            for (part in parts) assertEquals(1.0, probe("-show_entries", "format=duration", "-of", "csv=p=0", part.path).trim().toDouble(), 0.15)
            // a part's name carries the time it was started: after the part before it was written
            for (n in 1..2) assertTrue(parts[n].name.split('_')[2].toLong() >= parts[n - 1].lastModified())
        }

        /** Typed text with spaces, quotes, ',', ':' and '%' stays one ffmpeg argument inside the command's double quotes and is drawn. */
        @Test
        fun typedTextWithSpacesAndQuotesStaysOneArgument() {
            val phone = phone()
            phone.act("tap 图片文字水印"); phone.act("tap 选择"); phone.act("pick $i")
            phone.act("type 1 it's a, \"test\": 100%")
            val screen = untilResult(phone, phone.act("tap 生成水印"))
            phone.quit()
            assertTrue(screen, screen.startsWith("== toolResult"))
            assertTrue(probe("-show_streams", output(Regex("avc_[\\w.]+").find(screen)!!.value).path).contains("codec_type=video"))
        }

        /** 图片马赛克 with a box drawn along the picture's bottom edge (fewer than 8 px under its top) still runs to the result page. */
        @Test
        fun mosaicBoxAtTheEdgeEndsOnToolResult() {
            val phone = phone()
            phone.act("tap 图片马赛克"); phone.act("tap 选择"); phone.act("pick $i"); phone.act("wait 1")
            phone.act("drag 1 0.1,0.95 0.9,1")
            val screen = untilResult(phone, phone.act("tap 开始打码"))
            phone.quit()
            assertTrue(screen, screen.startsWith("== toolResult"))
            assertTrue(probe("-show_streams", output(Regex("avc_[\\w.]+").find(screen)!!.value).path).contains("codec_type=video"))
        }

        /** A picked file that is no audio: ffmpeg fails, onError reaches the page, which says so; no result opens, no output stays. */
        @Test
        fun failingRunReachesThePageOnError() {
            val junk = File(dir, "junk.mp3").apply { writeText("not audio") }
            val phone = phone()
            phone.act("tap 音频合并")
            phone.act("tap 添加音频"); phone.act("pick $a")
            phone.act("tap 添加音频"); phone.act("pick $junk")
            val seen = StringBuilder(phone.act("tap 开始合并"))
            var waited = 0
            while (!seen.contains("toast: ") && waited++ < 80) seen.append(phone.act("wait 0.5"))
            val back = phone.act("back")
            phone.quit()
            assertTrue(seen.toString(), seen.contains("toast: 音频合并失败：") && !seen.contains("== toolResult"))
            assertTrue(seen.toString(), seen.toString().substringAfterLast("== ").let { it.startsWith("taskProcessing") && it.contains("处理失败") })
            assertTrue(back, back.startsWith("== audioMerge") && back.contains("[开始合并]"))
            assertTrue(RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!.walk().none { it.name.startsWith("avc_amerge_") })
        }
    }
}

private val dir by lazy { File(System.getProperty("java.io.tmpdir"), "multiaudiojobs").apply { mkdirs() } }
private fun make(name: String, vararg args: String) = File(dir, name).also {
    if (!it.isFile) ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args + it.path).inheritIO().start().waitFor()
}.path
private val a by lazy { make("a.wav", "-f", "lavfi", "-i", "sine=d=3", "-ac", "2") }
private val b by lazy { make("b.wav", "-f", "lavfi", "-i", "sine=f=880:d=2", "-ac", "2") }
private val s by lazy { make("s.wav", "-f", "lavfi", "-i", "sine=d=1:sample_rate=8000") }
private val i by lazy { make("i.png", "-f", "lavfi", "-i", "testsrc=s=160x120", "-frames:v", "1") }
private val v by lazy { make("v.mp4", "-f", "lavfi", "-i", "testsrc=d=3:s=160x120:r=10", "-pix_fmt", "yuv420p") }

private fun phone() = Phone().apply { assertTrue(start()); act("tap 同意并继续"); act("tap 工具") }

/** Waits up to 40 s for the result page, handing each screen to [each]. */
private fun untilResult(phone: Phone, first: String, each: (String) -> Unit = {}): String {
    var screen = first
    var waited = 0
    while (!screen.startsWith("== toolResult") && waited++ < 80) screen = phone.act("wait 0.5").also(each)
    return screen
}

private fun output(name: String) = output(Regex(Regex.escape(name)))
private fun output(name: Regex): File {
    val app = RuntimeEnvironment.getApplication()
    return listOfNotNull(app.getExternalFilesDir(null), app.filesDir, app.cacheDir)
        .firstNotNullOfOrNull { root -> root.walk().firstOrNull { name.matches(it.name) } } ?: error("no $name")
}

private fun probe(vararg args: String): String {
    val p = ProcessBuilder(listOf("ffprobe", "-v", "error") + args).redirectErrorStream(true).start()
    return p.inputStream.bufferedReader().readText().also { assertEquals(it, 0, p.waitFor()) }
}
