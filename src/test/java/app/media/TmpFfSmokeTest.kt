package app.media

import android.app.Activity
import android.os.Looper
import cn.calviria.app.avc.module.AvcFFmpeg
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TmpFfSmokeTest {
    @Test
    fun all() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val m = NativeFFmpegModule(); m.activity = act
        val events = mutableListOf<Map<*, *>>()
        m.call("setListener", null) { events.add(it as Map<*, *>) }
        fun ff(vararg a: String) = ProcessBuilder(listOf("ffmpeg", "-y", "-v", "error") + a).inheritIO().start().waitFor()
        val vid = File(act.cacheDir, "v.mp4"); ff("-f","lavfi","-i","testsrc=duration=4:size=320x240:rate=25","-f","lavfi","-i","sine=duration=4","-shortest","-c:v","libx264","-pix_fmt","yuv420p","-c:a","aac",vid.path)
        val vid2 = File(act.cacheDir, "v2.mp4"); ff("-f","lavfi","-i","testsrc2=duration=2:size=240x320:rate=30","-c:v","libx264","-pix_fmt","yuv420p",vid2.path)
        val mp3 = File(act.cacheDir, "a.mp3"); ff("-f","lavfi","-i","sine=frequency=300:duration=6",mp3.path)
        val png = File(act.cacheDir, "i.png"); ff("-f","lavfi","-i","testsrc=size=200x100","-frames:v","1",png.path)
        val gif = File(act.cacheDir, "g.gif"); ff("-f","lavfi","-i","testsrc=duration=2:size=120x90:rate=10",gif.path)
        val model = File(act.cacheDir, "model.bin").apply { writeText("x") }
        fun run(method: String, p: JSONObject) {
            events.clear()
            m.call(method, p.toString(), null)
            val end = System.currentTimeMillis() + 90000
            while (System.currentTimeMillis() < end && events.none { it["event"] in setOf("onDone","onError","onVideoProbed","onAudioProbed","onImageProbed") }) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30)
            }
            val last = events.lastOrNull { it["event"] != "onProgress" }
            val info = (last?.get("path") as? String)?.takeIf { it.isNotEmpty() && last["event"] == "onDone" }?.let {
                val j = JSONObject(AvcFFmpeg.INSTANCE.probe(it)); val s = j.optJSONArray("streams")
                (0 until (s?.length() ?: 0)).joinToString(" ") { i -> s!!.getJSONObject(i).let { x -> x.optString("codec_name") + (if (x.has("width")) "/" + x.optInt("width") + "x" + x.optInt("height") else "") } } + " dur=" + j.optJSONObject("format")?.optString("duration")
            }
            println("== $method: ${last?.get("event")} kind=${last?.get("kind")} msg=${last?.get("message").toString().take(400)} | $info | progress=${events.filter { it["event"] == "onProgress" }.map { it["progress"] }}")
        }
        fun p(vararg kv: Pair<String, Any>) = JSONObject().put("path", vid.path).apply { kv.forEach { put(it.first, it.second) } }
        run("muteVideo", p()); run("extractAudio", p())
        run("trimAudio", JSONObject().put("path", mp3.path).put("startMs", 1000).put("endMs", 4000))
        for (f in listOf("mp3","wav","m4a","flac","ogg","opus")) run("audioConvert", JSONObject().put("path", mp3.path).put("format", f))
        run("rotateVideo", p("angle" to 90)); run("rotateVideo", p("angle" to 180)); run("rotateVideo", p("angle" to 270))
        run("mirrorVideo", p("horizontal" to 0)); run("reverseVideo", p()); run("compressVideo", p("width" to 180))
        run("addWatermark", p("text" to "Hello: 水印 100%", "color" to "#ff0000", "xRatio" to 0.1, "yRatio" to 0.2, "fontRatio" to 0.08))
        run("delogoVideo", p("fx" to 0.0, "fy" to 0.0, "fw" to 1.0, "fh" to 0.3))
        run("delogoRegionsVideo", p("regions" to JSONArray().put(JSONObject().put("x",0.1).put("y",0.1).put("w",0.2).put("h",0.2)).put(JSONObject().put("x",0.6).put("y",0.6).put("w",0.3).put("h",0.3)).toString()))
        run("gif2mp4", JSONObject().put("path", gif.path))
        run("speedVideo", p("speed" to 0.25)); run("speedVideo", p("speed" to 2.0))
        run("addImageWatermark", p("imagePath" to png.path, "xRatio" to 0.6, "yRatio" to 0.05, "widthRatio" to 0.25, "opacity" to 0.8))
        run("imageCompress", JSONObject().put("path", png.path).put("format","jpg").put("quality",30).put("targetWidth",0))
        run("imageCompress", JSONObject().put("path", gif.path).put("format","png").put("quality",30).put("targetWidth",720))
        run("makeCover", p("timeMs" to 99999, "text" to "", "fontScale" to 2, "color" to "#111111", "position" to 0))
        run("audioVolumeAdjust", p("volume" to 1.5, "fadeIn" to 1, "fadeOut" to 1))
        run("audioVolumeAdjust", JSONObject().put("path", mp3.path).put("volume", 0.5).put("fadeIn", 1).put("fadeOut", 0))
        run("colorAdjustVideo", p("preset" to "retro", "brightness" to -50, "contrast" to 30, "saturation" to 100))
        for (pr in listOf("vivid","cool","warm")) run("previewFrameFiltered", p("timeMs" to 1000, "preset" to pr, "brightness" to 0, "contrast" to 0, "saturation" to 0))
        run("mixBgm", p("audioPath" to mp3.path, "keepOrigin" to 1, "originVolume" to 0.8, "bgmVolume" to 0.5))
        run("mixBgm", JSONObject().put("path", vid2.path).put("audioPath", mp3.path).put("keepOrigin", 1).put("originVolume", 0.8).put("bgmVolume", 0.5))
        for (f in listOf("mp4","mkv","mov")) run("convertFormat", p("format" to f))
        run("blurRegionVideo", p("fx" to 0.2, "fy" to 0.2, "fw" to 0.5, "fh" to 0.5, "mosaic" to 0))
        run("blurRegionVideo", p("fx" to 0.9, "fy" to 0.9, "fw" to 0.5, "fh" to 0.5, "mosaic" to 1))
        run("resizeVideo", p("width" to 640, "height" to 0)); run("resizeVideo", p("width" to 160, "height" to 120))
        run("cropVideo", p("ratioW" to 9, "ratioH" to 16)); run("blurBackground", p("ratioW" to 9, "ratioH" to 16)); run("blurBackground", JSONObject().put("path", vid2.path).put("ratioW", 16).put("ratioH", 9))
        run("cropRegionVideo", p("fx" to 0.25, "fy" to 0.25, "fw" to 0.5, "fh" to 0.5))
        run("mergeVideos", JSONObject().put("paths", JSONArray().put(vid.path).put(vid2.path)))
        run("replaceAudio", p("audioPath" to mp3.path))
        run("image2video", JSONObject().put("imagePath", png.path).put("audioPath", mp3.path).put("subtitle", 0).put("modelPath", "").put("fontPath", ""))
        run("image2video", JSONObject().put("imagePath", png.path).put("audioPath", mp3.path).put("subtitle", 1).put("modelPath", model.path).put("fontPath", ""))
        run("downloadResult", JSONObject().put("url", "http://127.0.0.1:1/x.mp4").put("name", "x.mp4").put("size", 1))
    }
}
