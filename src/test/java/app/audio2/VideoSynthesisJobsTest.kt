/*
 * Runs videoSynthesis twice on the same picked picture and generated speech: first plain, then
 * after switching on automatic subtitles. Each run waits for toolResult, and the output it names
 * is probed for a video stream, an audio stream and a length of about 4 s. Frames from both
 * outputs are then compared, and the model and font the app stored are checked against the
 * server's files. Order matters: the user logs in partway through, and the second pass backs out
 * of the result before turning subtitles on.
 */
package app.audio2

import host.Phone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** videoSynthesis (no page taps to it: opened as a link opens it): image + spoken English → mp4, without and with subtitles. */
@RunWith(RobolectricTestRunner::class)
class VideoSynthesisJobsTest {
    @Test
    fun imageAndAudioBecomeVideoWithoutAndWithSubtitles() {
        val dir = createTempDir()
        val image = File(dir, "pic.png")
        val audio = File(dir, "voice.mp3")
        ffmpeg("-f", "lavfi", "-i", "testsrc=s=320x240", "-frames:v", "1", image.path)
        // apad pads the speech with silence and -t 4 cuts it at 4 s, so each output's duration is
        // checked against 4.0 within 0.3.
        ffmpeg("-f", "lavfi", "-i", "flite=text=hello world this is a test of the subtitle model:voice=slt", "-af", "apad", "-t", "4", audio.path)
        val phone = Phone()
        phone.start()
        phone.act("tap 同意并继续")
        val app = RuntimeEnvironment.getApplication()
        phone.act("open videoSynthesis")
        // Tapping 静态图片 before signing in brings up the login prompt; the files are picked only
        // after logIn.
        listOf("wait 0.2", "tap 静态图片", "tap 去登录").forEach { phone.act(it) }
        phone.logIn("13800138000")
        listOf("tap 静态图片", "pick ${image.path}", "tap 音频文件", "pick ${audio.path}").forEach { phone.act(it) }
        val outs = listOf(false, true).map { subtitles ->
            if (subtitles) {
                // Two backs leave toolResult and taskProcessing, returning to videoSynthesis with
                // both files still picked.
                listOf("back", "back", "tap 自动生成字幕").forEach { phone.act(it) }
                assertTrue(phone.screen().startsWith("== videoSynthesis =="))
            }
            val screen = phone.waitFor(phone.act("tap 开始合成视频")) { it.startsWith("== toolResult ==") }
            // Without a match the failure message is the whole screen.
            val name = Regex("avc_i2v_\\d+\\.mp4").find(screen)?.value ?: error(screen)
            val out = app.getExternalFilesDir(null)!!.walk().first { it.name == name }
            val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration", "-of", "csv=p=0", out.path)
                .start().inputStream.bufferedReader().readText()
            assertTrue(probe, probe.contains("video") && probe.contains("audio"))
            // The format's duration is the last non-blank line ffprobe prints, after the streams'
            // codec_type lines.
            assertEquals(4.0, probe.lines().last { it.isNotBlank() }.toDouble(), 0.3)
            out.path
        }
        // The recognised words are burned in at the bottom while spoken (to about 3 s), and only there.
        val (spoken, silent) = listOf("1.5", "3.7").map { t -> outs.map { rgb("-ss", t, "-i", it) } }
        val (band, top, after) = listOf(diff(spoken[0], spoken[1], 0, 180, 320, 60), diff(spoken[0], spoken[1], 0, 0, 320, 160), diff(silent[0], silent[1], 0, 180, 320, 60))
        assertTrue("$band $top $after", band > 5 && top < 2 && after < 2)
        // The subtitle model and font came from the backend stand-in.
        for ((kind, entry) in listOf("models" to phone.server.models, "fonts" to phone.server.fonts).map { it.first to it.second.getJSONObject(0) }) {
            val served = File(phone.server.filesDir, "models/" + entry.getString("name")).readBytes()
            assertArrayEquals(served, File(app.filesDir, "$kind/" + entry.getString("name")).readBytes())
        }
        phone.quit()
    }

    /**
     * Any nonzero ffmpeg exit fails the test before the phone starts.
     */
    private fun ffmpeg(vararg args: String) =
        assertEquals(0, ProcessBuilder(listOf("ffmpeg", "-loglevel", "error", "-y") + args).start().waitFor())
}
