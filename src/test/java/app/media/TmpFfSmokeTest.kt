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
        run("image2video", JSONObject().put("imagePath", png.path).put("audioPath", mp3.path).put("subtitle", 0).put("modelPath", "").put("fontPath", ""))
        run("image2video", JSONObject().put("imagePath", png.path).put("audioPath", mp3.path).put("subtitle", 1).put("modelPath", model.path).put("fontPath", ""))
        val srv = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0)
        srv.createContext("/r") { ex -> val b = mp3.readBytes(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        srv.start()
        run("downloadResult", JSONObject().put("url", "http://localhost:${srv.address.port}/r?x=1").put("name", "res.mp3").put("size", 1))
        run("downloadResult", JSONObject().put("url", "http://localhost:${srv.address.port}/none").put("name", "res.mp4").put("size", 1))
        srv.stop(0)
    }
}
