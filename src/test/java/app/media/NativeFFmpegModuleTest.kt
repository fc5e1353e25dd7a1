/*
 * Runs NativeFFmpegModule's jobs through call() on a clip made by the ffmpeg command line, and
 * checks the outputs with AvcFFmpeg's probe. Results come as events from the listener registered
 * in setUp. The call helper clears the event list, starts a job, then idles the main looper every
 * 30 ms until a finishing event arrives or 60 s pass. The tests cover progress and output
 * locations for video and image jobs, the probe events, error messages, and the pick flow, where
 * the static onActivityResult feeds a chosen file back into the module.
 */
package app.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import cn.calviria.app.avc.module.AvcFFmpeg
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** NativeFFmpegModule through call(): real ffmpeg jobs on files made with lavfi, checked with ffprobe. */
@RunWith(RobolectricTestRunner::class)
class NativeFFmpegModuleTest {
    private lateinit var act: Activity
    private lateinit var module: NativeFFmpegModule
    /**
     * Holds every listener event in arrival order; call and the pick test clear it before each
     * step.
     */
    private val events = mutableListOf<Map<*, *>>()
    private lateinit var video: File

    @Before
    fun setUp() {
        act = Robolectric.buildActivity(Activity::class.java).setup().get()
        module = NativeFFmpegModule()
        module.activity = act
        module.call("setListener", null) { events.add(it as Map<*, *>) }
        video = File(act.cacheDir, "src.mp4")
        // A 3 s, 320x240, 25 fps test pattern with a sine track; the checks below rest on these
        // sizes and this length.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=3:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=3",
            "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", video.absolutePath)
    }

    private fun ffmpeg(vararg args: String) {
        // -y overwrites, -v error limits output to errors, and the exit code must be 0.
        assertEquals(0, ProcessBuilder(listOf("ffmpeg", "-y", "-v", "error") + args).inheritIO().start().waitFor())
    }

    /** Calls a method and waits until one of the [until] events arrives on the main looper. */
    private fun call(method: String, params: JSONObject, vararg until: String = arrayOf("onDone", "onError")): Map<*, *> {
        events.clear()
        // With a null callback, the result is read only from listener events.
        module.call(method, params.toString(), null)
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            // Events posted to the main looper reach the listener only when the looper is idled
            // here.
            shadowOf(Looper.getMainLooper()).idle()
            events.firstOrNull { it["event"] in until }?.let { return it }
            Thread.sleep(30)
        }
        throw AssertionError("$method: no ${until.toList()} in $events")
    }

    /**
     * The source clip's path plus any extra params; for example, path("width" to 160) gives the
     * clip's path and width 160.
     */
    private fun path(vararg kv: Pair<String, Any>) = JSONObject().put("path", video.absolutePath).apply { kv.forEach { put(it.first, it.second) } }

    private fun probe(path: Any?) = JSONObject(AvcFFmpeg.INSTANCE.probe(path as String))

    /**
     * Probe duration is in seconds, so 2.0 becomes 2000 ms.
     */
    private fun durationMs(path: Any?) = (probe(path).getJSONObject("format").getDouble("duration") * 1000).toLong()

    private fun md5(f: File) = MessageDigest.getInstance("MD5").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    /**
     * Progress values in arrival order, and only from the last call, since call clears the events.
     */
    private fun progress() = events.filter { it["event"] == "onProgress" }.map { it["progress"] as Int }

    @Test
    fun videoJobsReportProgressThenTheOutput() {
        // Trimming 1000 to 3000 ms should give about 2000 ms; 1800..2300 is the allowed spread
        // around it.
        val trim = call("trimVideo", path("startMs" to 1000L, "endMs" to 3000L))
        assertEquals("video", trim["kind"])
        assertTrue(trim["path"].toString().startsWith(act.getExternalFilesDir("Movies")!!.absolutePath))
        assertTrue(durationMs(trim["path"]) in 1800..2300)
        assertEquals(100, progress().last())
        // Sorting changes nothing only if the progress values never decrease.
        assertEquals(progress().sorted(), progress())

        val gif = call("video2gif", path("width" to 160, "fps" to 10, "durationMs" to 2000L))
        assertEquals("image", gif["kind"])
        assertEquals("gif", probe(gif["path"]).getJSONObject("format").getString("format_name"))
        assertEquals(160, probe(gif["path"]).getJSONArray("streams").getJSONObject(0).getInt("width"))

        val md5 = call("changeMd5", path())
        // The output's digest must differ while its duration stays near the source's 3000 ms.
        assertNotEquals(md5(video), md5(File(md5["path"] as String)))
        assertTrue(durationMs(md5["path"]) in 2800..3200)

        val crop = call("cropVideo", path("ratioW" to 1, "ratioH" to 1))
        // A 1:1 crop of 320x240 keeps the full height, so the width becomes 240.
        assertEquals(240, probe(crop["path"]).getJSONArray("streams").getJSONObject(0).getInt("width"))
    }

    @Test
    fun previewFramesSendNoProgressResultsDo() {
        val preview = call("extractFrame", path("timeMs" to 1000L, "preview" to 1))
        assertEquals("image", preview["kind"])
        assertTrue(preview["path"].toString().startsWith(act.cacheDir.absolutePath + "/frame_preview_"))
        assertTrue(progress().isEmpty())

        val frame = call("extractFrame", path("timeMs" to 1000L, "preview" to 0))
        assertTrue(frame["path"].toString().startsWith(act.getExternalFilesDir("Pictures")!!.absolutePath))
        // A kept frame sends exactly one progress event, 100, and keeps the source's width of 320.
        assertEquals(listOf(100), progress())
        assertEquals(320, probe(frame["path"]).getJSONArray("streams").getJSONObject(0).getInt("width"))

        val filtered = call("previewFrameFiltered", path("timeMs" to 1000L, "preset" to "mono", "brightness" to 20, "contrast" to 0, "saturation" to 0))
        assertTrue(filtered["path"].toString().contains("/color_preview_"))
        assertTrue(progress().isEmpty())

        val cover = call("makeCover", path("timeMs" to 500L, "text" to "Cover: 100%", "fontScale" to 1, "color" to "#FFFFFF", "position" to 2))
        assertEquals("image", cover["kind"])
        assertTrue(File(cover["path"] as String).length() > 0)
        // The cover job must leave no file starting with wm_ in the cache.
        assertTrue(act.cacheDir.listFiles()!!.none { it.name.startsWith("wm_") })

        val png = File(act.cacheDir, "pic.png")
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=400x300", "-frames:v", "1", png.absolutePath)
        // A 400x300 png scaled to targetWidth 200 must come out as a webp 200 pixels wide.
        val small = call("imageCompress", JSONObject().put("path", png.absolutePath).put("format", "webp").put("quality", 60).put("targetWidth", 200))
        assertEquals("webp", probe(small["path"]).getJSONArray("streams").getJSONObject(0).getString("codec_name"))
        assertEquals(200, probe(small["path"]).getJSONArray("streams").getJSONObject(0).getInt("width"))
    }

    @Test
    fun probesAnswerSizeAndDuration() {
        // Probe jobs end with their own event, so until names that event alongside onError.
        val v = call("probeVideoSize", path(), until = arrayOf("onVideoProbed", "onError"))
        assertEquals("onVideoProbed", v["event"])
        assertEquals("320x240", v["message"])
        // size must lie in 2900..3100, which fits the 3 s source counted in milliseconds.
        assertTrue(v["size"] as Long in 2900..3100)
        val a = call("probeAudio", path(), until = arrayOf("onAudioProbed", "onError"))
        assertTrue(a["size"] as Long in 2900..3100)
        val png = File(act.cacheDir, "p.png")
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1", png.absolutePath)
        val i = call("probeImageSize", JSONObject().put("path", png.absolutePath), until = arrayOf("onImageProbed", "onError"))
        assertEquals("64x48", i["message"])
    }

    @Test
    fun failuresReachOnError() {
        val missing = call("trimVideo", JSONObject().put("path", "/nope.mp4").put("startMs", 0).put("endMs", 1000))
        assertEquals("onError", missing["event"])
        assertEquals("文件不存在，请重新选择", missing["message"])

        val junk = File(act.cacheDir, "junk.mp4").apply { writeText("not a video") }
        // Counting the Movies dir before and after shows that a failed job leaves no output
        // behind.
        val before = act.getExternalFilesDir("Movies")!!.list()!!.size
        val bad = call("changeMd5", JSONObject().put("path", junk.absolutePath))
        assertEquals("onError", bad["event"])
        assertTrue(bad["message"].toString().startsWith("处理失败："))
        assertEquals(before, act.getExternalFilesDir("Movies")!!.list()!!.size)

        val badPreview = call("extractFrame", JSONObject().put("path", junk.absolutePath).put("preview", 1))
        assertEquals("onError", badPreview["event"])
        assertTrue(badPreview["message"].toString().startsWith("预览失败："))

        var answer: Any? = null
        // The answer is checked right after call returns, so an unknown method must answer on the
        // callback at once.
        module.call("noSuchMethod", "{}") { answer = it }
        assertEquals(mapOf("code" to -1, "message" to "方法不存在"), answer)
    }

    @Test
    fun pickCopiesTheFileInAndCancelIsReported() {
        module.call("pickVideo", null, null)
        val started = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals("video/*", started.intent.type)
        // The pick request code must avoid both ranges; 3872, used below, lies in the first one.
        assertTrue(started.requestCode !in 3872..3875 && started.requestCode !in 8192..9191)

        events.clear()
        // onActivityResult is called on the class, not on the instance; the OK result carries a
        // file Uri of the source clip, which ends up copied under cacheDir/ffmpeg_in.
        NativeFFmpegModule.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        val end = System.currentTimeMillis() + 20_000
        // Waits up to 20 s, idling the main looper every 30 ms, for onPicked or onError.
        while (events.none { it["event"] == "onPicked" || it["event"] == "onError" } && System.currentTimeMillis() < end) {
            Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle()
        }
        // single fails unless exactly one event arrived.
        val picked = events.single()
        assertEquals("onPicked", picked["event"])
        assertEquals("src.mp4", picked["message"])
        assertTrue(picked["path"].toString().startsWith(File(act.cacheDir, "ffmpeg_in").absolutePath))
        assertTrue(picked["size"] as Long in 2900..3100)

        events.clear()
        NativeFFmpegModule.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onPickCancel", events.single()["event"])
        // Results of other modules' requests are left alone.
        events.clear()
        NativeFFmpegModule.onActivityResult(3872, Activity.RESULT_CANCELED, null)
        // No event at all may follow a result with that code.
        assertFalse(events.isNotEmpty())
    }
}
