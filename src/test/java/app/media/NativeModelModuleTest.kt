/*
 * Starts a BackendServer with the subtitle assets, points the avc.server property at it, and in
 * setUp reads the first model from its model listing. ensure passes that model's name, url and
 * size, with a chosen sha256, to the module, and collects events until one other than progress
 * arrives. The tests then check a full download, a refused digest, and a resume from an existing
 * .part file.
 */
package app.media

import android.app.Activity
import android.os.Looper
import avc.ServerEnv
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.BackendServer
import java.io.File
import java.net.URL

/** ensure of the subtitle model listed by the backend stand-in: download, sha256 refusal, Range resume. */
@RunWith(RobolectricTestRunner::class)
class NativeModelModuleTest {
    private val server = BackendServer()
    private val module = NativeModelModule()
    private lateinit var model: JSONObject

    @Before
    fun setUp() {
        // The property is read through ServerEnv, whose base URL forms the listing URL below;
        // tearDown clears it.
        System.setProperty("avc.server", server.start())
        server.publishSubtitleAssets()
        module.activity = Robolectric.buildActivity(Activity::class.java).get()
        val list = URL(ServerEnv.resolveBaseUrl(true) + "/api/v3/avc/tools/models").readText()
        model = JSONObject(list).getJSONObject("data").getJSONArray("models").getJSONObject(0)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("avc.server")
    }

    private fun ensure(sha256: String): List<Map<*, *>> {
        val events = ArrayList<Map<*, *>>()
        val p = JSONObject().put("kind", "model").put("name", model.getString("name")).put("url", model.getString("url"))
            .put("size", model.getLong("size")).put("sha256", sha256)
        // ensure must answer true right away; its events arrive later through the callback.
        assertEquals(true, module.call("ensure", p.toString()) { events.add(it as Map<*, *>) })
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 20 ms for up to 20 s, idling the main looper so that queued events are
        // delivered.
        while (events.none { it["event"] != "progress" } && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return events
    }

    private fun served() = File(server.filesDir, "models/" + model.getString("name")).readBytes()

    @Test
    fun downloadsWithProgressAndDone() {
        val events = ensure(model.getString("sha256"))
        val progress = events.filter { it["event"] == "progress" }
        // There must be more than one progress event, and the last one must count the full size as
        // received.
        assertTrue(progress.size > 1)
        assertEquals(model.getLong("size"), progress.last()["received"])
        assertEquals(model.getLong("size"), progress.last()["total"])
        assertEquals("done", events.last()["event"])
        val path = events.last()["path"] as String
        assertArrayEquals(served(), File(path).readBytes())
        val q = JSONObject().put("kind", "model").put("name", model.getString("name")).toString()
        // After done, localPath and sha256 answer synchronously for the same name.
        assertEquals(path, module.call("localPath", q, null))
        assertEquals(model.getString("sha256"), module.call("sha256", q, null))
    }

    @Test
    fun sha256MismatchIsRefused() {
        val events = ensure("0".repeat(64))
        assertEquals("error", events.last()["event"])
        assertEquals("文件校验失败", events.last()["message"])
        val dir = File(module.getModelDir("model"))
        // A refused download leaves neither the final file nor its .part file.
        assertFalse(File(dir, model.getString("name")).exists())
        assertFalse(File(dir, model.getString("name") + ".part").exists())
    }

    @Test
    fun resumesAfterPartialFile() {
        // A partial of other bytes: only a Range request keeps them in front of the served rest.
        val head = ByteArray(1000) { 7 }
        File(module.getModelDir("model"), model.getString("name") + ".part").writeBytes(head)
        val events = ensure("")
        assertEquals("done", events.last()["event"])
        val got = File(events.last()["path"] as String).readBytes()
        val all = served()
        // For a served file of N bytes, the result is the 1000 sevens followed by bytes 1000 to
        // N-1, so it also has N bytes.
        assertArrayEquals(head + all.copyOfRange(head.size, all.size), got)
    }
}
