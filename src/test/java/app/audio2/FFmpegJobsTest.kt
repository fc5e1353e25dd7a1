package app.audio2

import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Each tool job as its user runs it: tools tab → tool → pick a file → start → the result page, whose file probes. */
@RunWith(RobolectricTestRunner::class)
class FFmpegJobsTest {

    companion object {
        private val dir = File(System.getProperty("java.io.tmpdir"), "ffmpegjobs").apply { mkdirs() }
        private val media = mapOf(
            "video" to File(dir, "v.mp4"), "audio" to File(dir, "a.mp3"), "image" to File(dir, "i.png"), "jpg" to File(dir, "i.jpg"), "gif" to File(dir, "g.gif"),
            "bgm" to File(dir, "b.mp3"), "avi" to File(dir, "v.avi"), "hd" to File(dir, "hd.mp4"),
        )

        private fun ffmpeg(vararg args: String) =
            ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).redirectErrorStream(true).start().waitFor()

        @BeforeClass
        @JvmStatic
        fun makeMedia() {
            ffmpeg("-f", "lavfi", "-i", "testsrc=d=2:s=320x240:r=10", "-f", "lavfi", "-i", "sine=d=2", "-shortest",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", media.getValue("video").path)
            ffmpeg("-f", "lavfi", "-i", "sine=d=2", media.getValue("audio").path)
            ffmpeg("-f", "lavfi", "-i", "testsrc=s=160x120", "-frames:v", "1", media.getValue("image").path)
            ffmpeg("-f", "lavfi", "-i", "testsrc=s=160x120", "-frames:v", "1", "-q:v", "2", media.getValue("jpg").path)
            ffmpeg("-f", "lavfi", "-i", "testsrc=d=1:s=160x120:r=5", media.getValue("gif").path)
            ffmpeg("-f", "lavfi", "-i", "sine=d=1", media.getValue("bgm").path)
            ffmpeg("-f", "lavfi", "-i", "testsrc=d=2:s=320x240:r=10", "-f", "lavfi", "-i", "sine=d=2", "-shortest",
                "-c:v", "mpeg4", "-c:a", "mp2", media.getValue("avi").path)
            ffmpeg("-f", "lavfi", "-i", "testsrc=d=2:s=1920x1080:r=30", "-f", "lavfi", "-i", "sine=d=2", "-shortest",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", media.getValue("hd").path)
        }

        private fun output(vararg cmd: String) = ProcessBuilder(*cmd).redirectErrorStream(true).start().let { p ->
            p.inputStream.bufferedReader().readText().also { p.waitFor() }
        }

        private fun duration(file: File) = output("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path).trim().toDouble()
    }

    /**
     * Opens [tool] from the tools tab, answers each picker ([files] in order, else by its type), taps
     * [taps], then the page's start button, and waits for the result page; returns the output file.
     */
    private fun job(tool: String, vararg taps: String, files: List<String> = emptyList(), pickButton: String? = null, shows: List<String> = emptyList(), atOnce: Boolean = false): File {
        val phone = Phone()
        phone.start()
        phone.act("tap 同意并继续")
        phone.act("tap 工具")
        var screen = phone.act("tap $tool")
        val queue = ArrayDeque(files)
        screen = phone.act("tap " + (pickButton ?: Regex("\\[([^\\]/]*选择[^\\]/]*)]").find(screen)?.groupValues?.get(1)))
        val mime = Regex("GET_CONTENT (\\w+)").find(screen)?.groupValues?.get(1) ?: "video"
        val file = media.getValue(queue.removeFirstOrNull() ?: mime).path
        screen = phone.act("pick $file")
        fun start() = Regex("\\[((开始|提取|生成|导出|确认|保存)[^\\]/]*)]").find(screen)?.let { screen = phone.act("tap " + it.groupValues[1]) }
        // [atOnce]: start tapped while the frame still loads (picked again until the pick's screen shows 加载预览, as it
        // then does at the tap), which the page must wait out: the start is tapped again below
        if (atOnce) {
            for (i in 1..10) if (!screen.contains("加载预览")) { phone.act("tap 重新选择"); screen = phone.act("pick $file") }
            start()
        }
        screen = phone.act("wait 1")
        // A user waits for the page's preview frames (视频剪切 draws six) before tapping on.
        screen = phone.waitFor(screen) { !it.contains("加载预览") && (tool != "视频剪切" || it.split("/frame_preview_").size > 6) }
        val seen = StringBuilder(screen)
        for (t in taps) screen = (if (t.startsWith("pick ")) phone.act("pick " + media.getValue(t.substring(5))) else phone.act(t)).also { seen.append(it) }
        for (i in 1..80) if (shows.any { !seen.contains(it) }) screen = phone.act("wait 0.5").also { seen.append(it) }
        for (s in shows) assertTrue(seen.toString(), seen.contains(s))
        if (!screen.startsWith("== toolResult")) start()
        return resultFile(phone, screen).also { phone.quit() }
    }

    @Test fun audioConvert() { job("音频转格式", "tap WAV") }
    @Test fun audioTrim() {
        // the end handle dragged from the end to 60 % of the 2 s track: 0–1.2 s is kept
        val out = job("音频剪切", "drag 1 1,0.5 0.6,0.5")
        assertEquals(1.2, duration(out), 0.1)
    }
    @Test fun audioVolume() {
        // the slider dragged from 100 % (a third of it) to its end, 200 %: 6 dB louder than the input
        val out = job("音频音量", "drag 1 0.333,0.5 1,0.5")
        assertEquals(meanVolume("-i", media.getValue("audio").path) + 6, meanVolume("-i", out.path), 1.0)
    }
    @Test fun extractAudio() { job("提取视频音频") }
    @Test fun blurBg() { job("模糊背景补边") }
    @Test fun blurRegion() {
        // the box (30 %–70 %) grabbed at its centre, the preview's, and moved to the top-left corner: 0 %–40 %
        val out = rgb("-i", job("局部打码", "drag 1 0.5,0.5 0,0").path); val src = rgb("-i", media.getValue("video").path)
        assertTrue(diff(out, src, 0, 0, 96, 72) > 10 && diff(out, src, 128, 96, 96, 72) < 3)
    }
    @Test fun gif2mp4() { job("GIF 转 MP4", files = listOf("gif")) }
    @Test fun imageCompress() {
        // a JPG picked (JPG out, 原尺寸 as set), the quality slider dragged from 80 % to its low end: a smaller JPG than the picked one and than the default's
        val low = job("图片压缩", "drag 1 0.78,0.5 0,0.5", files = listOf("jpg")).length()
        assertTrue("$low", low < media.getValue("jpg").length() && low < job("图片压缩").length())
    }
    // a phone's 1080p video, start tapped while its frame loads: the mirrored video, not the frame_preview_ jpg
    @Test fun mirrorVideo() { job("视频镜像", files = listOf("hd"), atOnce = true) }
    @Test fun reverseVideo() { job("视频倒放") }
    @Test fun trimVideo() {
        // the start handle dragged from 0 to a quarter of the 2 s video keeps 0.5 s–2 s
        val out = dragJob("视频剪切", "drag 1 0,0.5 0.25,0.5", "开始剪切", 6)
        val duration = duration(out)
        assertTrue("$duration", duration in 1.35..1.65)
    }
    @Test fun video2gif() { job("视频转 GIF") }
    @Test fun videoCompress() { job("视频压缩") }
    @Test fun videoSpeed() { job("视频变速") }
    @Test fun watermark() {
        // the text dragged from the lower left to the upper right, made green on the hue and lightness bars
        val (a, b) = listOf(job("添加视频水印", "type 1 AVC", "drag 1 0.04,0.755 0.6,0.12", "drag 2 0,0.5 0.333,0.5", "drag 3 0,0.5 0.5,0.5"),
            media.getValue("video")).map { rgb("-ss", "1", "-i", it.path) }
        fun green(x0: Int, y0: Int) = (y0 until y0 + 30).sumOf { y -> (x0 until x0 + 80).count { x ->
            val i = (y * 320 + x) * 3; a[i + 1] - maxOf(a[i], a[i + 2]) > 120 && b[i + 1] - maxOf(b[i], b[i + 2]) < 60 } }
        assertTrue("${green(180, 10)} ${green(5, 190)}", green(180, 10) > 20 && green(5, 190) == 0)
    }
    @Test fun editWatermark() { pictureInLowerLeft(job("修改水印", "tap 选择图片", "pick image", "drag 1 0.8,0.5 1,0.5", "drag 2 0.7,0.15 0,1")) }
    @Test fun muteReplace() { job("消音/换音轨") }
    @Test fun colorAdjust() {
        // 亮度 dragged to its top end: its label shows +100 and the result is brighter than the input
        val (a, b) = listOf(job("视频调色", "drag 1 0.5,0.5 1,0.5", shows = listOf("color_preview_", "亮度\n        +100")), media.getValue("video")).map { rgb("-ss", "1", "-i", it.path) }
        assertTrue("${a.average()} ${b.average()}", a.average() > b.average() + 30)
    }
    @Test fun makeCover() {
        // the time dragged to half the 2 s video: the cover is the frame at 1 s
        val out = rgb("-i", dragJob("封面制作", "drag 1 0,0.5 0.5,0.5", "生成封面").path); val video = media.getValue("video").path
        assertTrue(diff(out, rgb("-ss", "1", "-i", video)) < 1 && diff(out, rgb("-i", video)) > 5)
    }
    @Test fun cropRegion() {
        // a new box dragged out from the preview's corner to its centre, the image's: its top-left quarter of 320x240
        val probe = output("ffprobe", "-v", "error", "-show_streams", job("画面裁剪", "drag 1 0,0 0.5,0.5").path)
        assertTrue(probe, probe.contains("width=160\nheight=120"))
    }
    @Test fun cropVideo() { job("比例裁剪") }
    @Test fun formatConvert() {
        val probe = output("ffprobe", "-v", "error", "-show_streams", job("格式转换", "tap MKV", files = listOf("avi")).path)
        assertTrue(probe, probe.contains("codec_name=h264") && probe.contains("codec_name=aac"))
    }
    @Test fun extractFrame() {
        // the time dragged to half the 2 s video: the frame at 1 s
        val out = rgb("-i", dragJob("提取视频帧", "drag 1 0,0.5 0.5,0.5", "提取画面").path); val video = media.getValue("video").path
        assertTrue(diff(out, rgb("-ss", "1", "-i", video)) < 1 && diff(out, rgb("-i", video)) > 5)
    }

    @Test fun changeMd5() { job("修改视频 MD5 值") }
    @Test fun mergeVideo() { job("视频合并", "tap 添加视频", "pick video", pickButton = "添加视频") }
    @Test fun mixBgm() {
        // a 1 s BGM on the 2 s video, its volume dragged from 40 % to 100 %: its first second is as loud as the BGM, its last half second is silence
        val out = job("添加背景音乐", "tap 选择音频", "pick bgm", "tap 替换原声", "drag 1 0.4,0.5 1,0.5")
        assertEquals(meanVolume("-i", media.getValue("bgm").path), meanVolume("-t", "0.9", "-i", out.path), 1.0)
        val tail = output("ffmpeg", "-ss", "1.5", "-i", out.path, "-vn", "-af", "volumedetect", "-f", "null", "-")
        assertTrue(tail, tail.contains("max_volume: -91"))
    }
    @Test fun resizeVideo() { job("修改视频分辨率") }
    @Test fun rotateVideo() { job("视频旋转") }
    @Test fun picWatermark() { pictureInLowerLeft(job("添加图片水印", "tap 选择", "pick video", "drag 1 0.7,0.15 0,1", "drag 2 0.8,0.5 1,0.5")) }

    /**
     * As job([tool]) on the video, with [drag] before tapping [start]: each waits, as its user does, for the
     * page's [n] preview frames, new ones after the drag.
     */
    private fun dragJob(tool: String, drag: String, start: String, n: Int = 1): File {
        val phone = Phone()
        phone.start()
        for (a in listOf("tap 同意并继续", "tap 工具", "tap $tool", "tap 选择视频")) phone.act(a)
        fun previews(screen: String) = Regex("frame_preview_\\d+").findAll(screen).map { it.value }.toList()
        val before = previews(phone.waitFor(phone.act("pick " + media.getValue("video").path)) { previews(it).size == n })
        // a drag from the current position (0 s on 提取视频帧 and 封面制作) too must bring new ones
        val after = phone.waitFor(phone.act(drag)) { previews(it).size == n && previews(it) != before }
        assertTrue(after, previews(after) != before)
        return resultFile(phone, phone.act("tap $start")).also { phone.quit() }
    }

    /** The picture dragged from its default place (upper right) to the lower left corner, opacity dragged to 100 %. */
    private fun pictureInLowerLeft(out: File) {
        val (video, image) = listOf(media.getValue("video").path, media.getValue("image").path)
        val a = rgb("-ss", "1", "-i", out.path)
        val pictured = diff(a, rgb("-ss", "1", "-i", video, "-i", image, "-filter_complex", "[1]scale=80:-1[w];[0][w]overlay=0:180"), 0, 180, 80, 60)
        val plain = diff(a, rgb("-ss", "1", "-i", video), 192, 12, 80, 60)
        assertTrue("$pictured $plain", pictured < 8 && plain < 8)
    }
}

/** One frame (at -ss's time) of ffmpeg's [input] args, as 320x240 RGB values. */
internal fun rgb(vararg input: String) = ProcessBuilder(listOf("ffmpeg", "-v", "error") + input + listOf("-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-"))
    .start().inputStream.readBytes().map { it.toInt() and 255 }

/** Mean difference of 320x240 RGB frames [a] and [b] in the w x h box at x0, y0. */
internal fun diff(a: List<Int>, b: List<Int>, x0: Int = 0, y0: Int = 0, w: Int = 320, h: Int = 240) =
    (y0 until y0 + h).sumOf { y -> (x0 * 3 until (x0 + w) * 3).sumOf { Math.abs(a[y * 960 + it] - b[y * 960 + it]) } } / (w * h * 3.0)

/** volumedetect's mean_volume (dB) of the sound [input] names (e.g. "-t", "1", "-i", path). */
internal fun meanVolume(vararg input: String): Double {
    val p = ProcessBuilder(listOf("ffmpeg", "-v", "info", "-nostats") + input + listOf("-vn", "-af", "volumedetect", "-f", "null", "-")).redirectErrorStream(true).start()
    val text = p.inputStream.bufferedReader().readText().also { p.waitFor() }
    return Regex("mean_volume: (\\S+) dB").find(text)?.groupValues?.get(1)?.toDouble() ?: error(text)
}

/**
 * On the login page: types [number], ticks the agreement, asks for the code and waits for the countdown (the
 * code is sent), types the code the server sent and taps 立即登录; waits up to 40 s for [done] and returns that screen.
 */
internal fun Phone.logIn(number: String, done: (String) -> Boolean = { !it.startsWith("== login") }): String {
    act("type 1 $number")
    act("tap button") // the agreement checkbox
    waitFor(act("tap 获取验证码")) { !it.contains("[获取验证码]") }
    act("type 2 ${server.lastSmsCode(number)}")
    return waitFor(act("tap 立即登录"), done = done)
}

/** Waits up to [seconds] s, 0.5 s at a time, until the screen, from [first] on, holds [done]; returns that screen (else the last). */
internal fun Phone.waitFor(first: String, seconds: Int = 40, done: (String) -> Boolean): String {
    var screen = first
    for (i in 1..seconds * 2) if (!done(screen)) screen = act("wait 0.5")
    return screen
}

/** Waits up to 40 s for toolResult from [first], then returns the output file it names, which must be non-empty and read by ffprobe. */
internal fun resultFile(phone: Phone, first: String): File {
    val screen = phone.waitFor(first) { it.startsWith("== toolResult ==") }
    assertTrue(screen, screen.startsWith("== toolResult =="))
    val name = Regex("avc_[\\w.]+").find(screen)?.value ?: error(screen)
    val app = RuntimeEnvironment.getApplication()
    val out = listOfNotNull(app.getExternalFilesDir(null), app.filesDir, app.cacheDir)
        .firstNotNullOfOrNull { root -> root.walk().firstOrNull { it.name == name } }
    assertTrue("$name not found", out != null && out.length() > 0)
    val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_streams", out!!.path).redirectErrorStream(true).start()
    val text = probe.inputStream.bufferedReader().readText()
    assertTrue(text, probe.waitFor() == 0 && text.contains("codec_type="))
    return out
}
