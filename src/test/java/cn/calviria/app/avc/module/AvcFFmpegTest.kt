package cn.calviria.app.avc.module

import avcffmpeg.FfmpegRunner
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The libavcffmpeg stand-in (stubs/native): argument splitting, real ffmpeg runs and ffprobe JSON. */
@RunWith(RobolectricTestRunner::class)
class AvcFFmpegTest {

    /** Runs a command through the JNI library and waits for onComplete; returns the code and the log lines. */
    private fun execute(command: String): Pair<Int, List<String>> {
        val done = CountDownLatch(1)
        val log = mutableListOf<String>()
        var code = Int.MIN_VALUE
        AvcFFmpeg.INSTANCE.execute(command, object : AvcFFmpegCallback {
            override fun onLog(message: String) { synchronized(log) { log.add(message) } }
            override fun onProgress(message: String) {}
            override fun onComplete(result: Int) { code = result; done.countDown() }
        })
        assertTrue("ffmpeg did not finish", done.await(60, TimeUnit.SECONDS))
        return code to log
    }

    @Test
    fun splitsOnSpacesHonouringDoubleQuotesAndKeepingSingleQuotesAndBackslashes() {
        val cmd = "-i \"/sd card/a.mp4\" -vf \"subtitles='/x/s.srt':force_style='FontSize=24'\" " +
            "-vf \"drawtext=text=a\\:b\\'c\" -map \"[v]\"  x=\"1 2\" \"\""
        assertEquals(
            listOf("-i", "/sd card/a.mp4", "-vf", "subtitles='/x/s.srt':force_style='FontSize=24'",
                "-vf", "drawtext=text=a\\:b\\'c", "-map", "[v]", "x=1 2", ""),
            FfmpegRunner.splitArgs(cmd),
        )
    }

    @Test
    fun executeWritesTheOutputAndProbeReadsIt() {
        val out = File(System.getProperty("java.io.tmpdir"), "avc test ${System.nanoTime()}.mp3")
        val (code, log) = execute("-f lavfi -i \"sine=frequency=440:duration=2\" -c:a libmp3lame -q:a 2 \"${out.absolutePath}\"")
        assertEquals(0, code)
        assertTrue(out.length() > 0)
        assertTrue(log.any { it.contains("time=00:00:02") })
        val info = JSONObject(AvcFFmpeg.INSTANCE.probe(out.absolutePath))
        assertEquals(2.0, info.getJSONObject("format").getString("duration").toDouble(), 0.2)
        assertEquals("audio", info.getJSONArray("streams").getJSONObject(0).getString("codec_type"))
        out.delete()
    }

    @Test
    fun aFailingRunReportsANonZeroCodeAndProbeGivesEmptyJson() {
        val (code, log) = execute("-i \"/nonexistent/in.mp4\" -c:a libmp3lame \"/nonexistent/out.mp3\"")
        assertNotEquals(0, code)
        assertTrue(log.any { it.contains("No such file") })
        assertEquals("{}", AvcFFmpeg.INSTANCE.probe("/nonexistent/in.mp4"))
    }
}
