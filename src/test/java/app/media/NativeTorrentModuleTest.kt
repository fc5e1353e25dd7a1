/*
 * Exercises NativeTorrentModule through its callback API: an http download from a BackendServer,
 * and a magnet task with no peers. call waits up to 30 s for the module's answer on a queue and
 * turns it into JSON. task finds one entry in queryProgress, and waitFor polls that entry until a
 * condition holds. After each test, stop ends all native tasks when the native library is loaded.
 */
package app.media

import android.app.Activity
import cn.calviria.app.avc.NativeTorrent
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.BackendServer

/** NativeTorrentModule: http tasks downloaded by the module, magnet tasks through avc_rqbit (aria2c). */
@RunWith(RobolectricTestRunner::class)
class NativeTorrentModuleTest {
    private val module = NativeTorrentModule().also {
        it.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After fun stop() {
        if (NativeTorrent.loaded) NativeTorrent.stopAll()
    }

    /** One module call; the answer as JSON (the module answers on its worker thread). */
    private fun call(method: String, params: JSONObject): JSONObject {
        // Answers cross threads through the queue; a null answer becomes {} because a
        // LinkedBlockingQueue rejects null.
        val answers = LinkedBlockingQueue<Any>()
        module.call(method, params.toString()) { answers.put(it ?: "{}") }
        val answer = answers.poll(30, TimeUnit.SECONDS) ?: error("no answer to $method")
        // Answers may be a Map or a JSON string; both become a JSONObject.
        return if (answer is Map<*, *>) JSONObject(answer) else JSONObject(answer.toString())
    }

    private fun task(id: String): JSONObject? {
        val tasks = call("queryProgress", JSONObject()).getJSONArray("tasks")
        // Returns null when queryProgress lists no task with this id.
        return (0 until tasks.length()).map { tasks.getJSONObject(it) }.firstOrNull { it.getString("id") == id }
    }

    private fun waitFor(id: String, what: (JSONObject?) -> Boolean): JSONObject? {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            val t = task(id)
            // After 30 s it returns the last state even if the condition never held, leaving the
            // caller's assertions to fail.
            if (what(t) || System.currentTimeMillis() > end) return t
            Thread.sleep(100)
        }
    }

    @Test fun httpTaskDownloadsTheFileAndDeletesItWithTheTask() {
        val server = BackendServer()
        server.start()
        try {
            // Seed 7 gives the same 3,000,000 bytes on each run.
            val bytes = Random(7).nextBytes(3_000_000)
            val add = call("addHttpDownload", JSONObject().put("url", server.serveFile("a.bin", bytes)))
            assertEquals(add.toString(), 0, add.getInt("code"))
            val id = add.getString("id")
            val done = waitFor(id) { it?.optBoolean("finished") == true }!!
            assertEquals("http", done.getString("kind"))
            assertEquals("finished", done.getString("state"))
            assertEquals(bytes.size.toLong(), done.getLong("progressBytes"))
            assertEquals(bytes.size.toLong(), done.getLong("totalBytes"))
            // progress is the fraction done, here 3,000,000 of 3,000,000, so exactly 1.0.
            assertEquals(1.0, done.getDouble("progress"), 0.0)
            val file = File(done.getString("filePath"))
            assertEquals("a.bin", file.name)
            assertArrayEquals(bytes, file.readBytes())

            assertTrue(call("removeTask", JSONObject().put("id", id).put("deleteFiles", true)).getBoolean("ok"))
            assertNull(task(id))
            // removeTask with deleteFiles drops the task from the list and its file from disk.
            assertFalse(file.exists())
        } finally {
            server.stop()
        }
    }

    @Test fun magnetTaskLifeCycleRunsThroughAria2() {
        assertTrue("avc_rqbit not loaded", NativeTorrent.loaded)
        // Any 40-hex-character value serves as the btih hash; the module must return it as the
        // task id.
        val hash = "0123456789abcdef0123456789abcdef01234567"
        val add = call("addMagnetDownload", JSONObject().put("magnet", "magnet:?xt=urn:btih:$hash&dn=movie.mp4"))
        assertEquals(add.toString(), 0, add.getInt("code"))
        assertEquals(hash, add.getString("id"))

        // No peer on this machine: the task waits for its metadata.
        val listed = waitFor(hash) { it != null }!!
        assertEquals("magnet", listed.getString("kind"))
        assertEquals("movie.mp4", listed.getString("name"))
        assertEquals("initializing", listed.getString("state"))
        assertFalse(listed.getBoolean("finished"))
        // Before the metadata arrives, the task lists no files.
        assertEquals(0, call("listFiles", JSONObject().put("id", hash)).getJSONArray("files").length())

        assertTrue(call("pauseTask", JSONObject().put("id", hash)).getBoolean("ok"))
        assertEquals("paused", waitFor(hash) { it?.getString("state") == "paused" }!!.getString("state"))
        assertTrue(call("resumeTask", JSONObject().put("id", hash)).getBoolean("ok"))
        // Resuming brings the task back to initializing.
        assertEquals("initializing", waitFor(hash) { it?.getString("state") == "initializing" }!!.getString("state"))

        assertTrue(call("removeTask", JSONObject().put("id", hash).put("deleteFiles", true)).getBoolean("ok"))
        assertNull(task(hash))
        // Once the task is removed its id is unknown, so pauseTask answers ok false.
        assertFalse(call("pauseTask", JSONObject().put("id", hash)).getBoolean("ok"))
    }
}
