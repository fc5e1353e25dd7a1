package app.media

import android.app.Activity
import android.os.Looper
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TmpNmmSmokeTest {
    @Test
    fun jobs() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val m = NativeMediaModule()
        m.activity = act
        val events = mutableListOf<Map<*, *>>()
        m.call("setListener", null) { events.add(it as Map<*, *>) }
        val src = File(act.cacheDir, "in.mp3")
        val p = ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=7", "-ac", "2", src.absolutePath).inheritIO().start(); p.waitFor()
        val vid = File(act.cacheDir, "in.mp4")
        ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=5:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=5", "-shortest", "-c:v", "libx264", "-c:a", "aac", vid.absolutePath).start().waitFor()
        fun run(method: String, json: String) {
            events.clear()
            m.call(method, json) {}
            val end = System.currentTimeMillis() + 60000
            while (System.currentTimeMillis() < end && events.none { it["event"] == "onDone" || it["event"] == "onError" }) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
            }
            Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
            println("== $method: " + events.filter { it["event"] != "onProgress" } + " progress=" + events.filter { it["event"] == "onProgress" }.map { it["progress"] })
        }




        run("stabilizeVideo", """{"path":"${vid.absolutePath}"}""")

        run("nope", "{}")
    }
}
