/*
 * Holds two tests around the Chrome environment module. The first drives CdpClient against a
 * one-connection WebSocket server on a free port; by holding the client's output lock, it makes
 * the reply to command 1 arrive before sendCommand starts waiting. The second starts a
 * BackendServer with a published grab core and a video page, and makes the device report only
 * arm64. It waits through rootfsWatch until the rootfs is ready, checks the reported versions, and
 * asks grab to pull the video's details out of a shared text.
 */
package app.media

import android.app.Activity
import android.os.Build
import cdp.CdpClient
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import server.BackendServer

/** NativeChromeModule (PRootEnvModule) with the PRoot stand-in, Debian's chromium and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PRootEnvModuleTest {

    /** A reply that arrives before sendCommand waits for it is still handed over. */
    @Test fun cdpReplyArrivingBeforeTheWaitIsKept() {
        // Port 0 takes a free port; the server thread serves a single client.
        ServerSocket(0).use { ss ->
            val release = LinkedBlockingQueue<Unit>()
            thread(isDaemon = true) {
                val s = ss.accept()
                val input = s.getInputStream().bufferedReader(Charsets.US_ASCII)
                // Reads the handshake request up to the empty line that ends its headers.
                while (input.readLine().isNotEmpty()) Unit
                val out = s.getOutputStream()
                out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n".toByteArray())
                // The reply is held back until the test thread releases it.
                release.take()
                val reply = """{"id":1,"result":{"fast":true}}""".toByteArray()
                // 0x81 opens a final text frame; the next byte is the unmasked payload length,
                // which fits in one byte only because the 31-byte reply is under 126 bytes.
                out.write(byteArrayOf(0x81.toByte(), reply.size.toByte()) + reply)
                out.flush()
                // Keeps the connection open for 5 s, past the 3 s command timeout.
                Thread.sleep(5_000)
                s.close()
            }
            val client = CdpClient("ws://127.0.0.1:${ss.localPort}/devtools/page/1")
            // Holding the client's output lock keeps sendCommand between registering id 1 and
            // sending, while the reply for id 1 comes in.
            val output = ReflectionHelpers.getField<Any>(client, "output")
            val answer = LinkedBlockingQueue<Any>()
            synchronized(output) {
                // runCatching hands back an exception or timeout as a Result, which getOrThrow
                // rethrows on the test thread.
                thread { answer.put(runCatching { client.sendCommand("Page.enable", JSONObject(), timeoutMs = 3_000) }) }
                // The sleeps give the command thread time to block on the lock, and give the reply
                // time to be read before the lock is let go.
                Thread.sleep(300)
                release.put(Unit)
                Thread.sleep(500)
            }
            val reply = (answer.poll(10, TimeUnit.SECONDS) as Result<*>).getOrThrow() as JSONObject
            assertTrue(reply.getJSONObject("result").getBoolean("fast"))
            client.close()
        }
    }

    @Test fun grabReturnsTheVideoOfALoopbackPageThroughChromium() {
        val server = BackendServer()
        val base = server.start()
        System.setProperty("avc.server", base)
        val abis = Build.SUPPORTED_ABIS
        try {
            server.publishGrabCore("1.0.0", "1.0.2")
            val page = server.serveVideoPage()
            // The phone: arm64, with the PRoot stand-in as the app's native libraries.
            ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            activity.application.applicationInfo.nativeLibraryDir = File("stubs/native/proot").absolutePath
            val module = PRootEnvModule().also { it.activity = activity }

            val states = LinkedBlockingQueue<JSONObject>()
            module.call("rootfsWatch", "{}") { states.put(JSONObject(it as Map<*, *>)) }
            while (true) {
                val s = states.poll(60, TimeUnit.SECONDS) ?: error("rootfs never got ready")
                // State 3 ends the wait; every state before it must be 0, and 60 s without a new
                // state fails the test.
                if (s.getInt("state") == 3) break
                assertEquals(s.toString(), 0, s.getInt("state"))
            }
            assertEquals("true", module.call("prootSupported", "{}", null))
            assertEquals("true", module.call("rootfsInitialized", "{}", null))
            // The two versions given to publishGrabCore come back from the module.
            assertEquals("1.0.0", module.call("rootfsVersion", "{}", null))
            assertEquals("1.0.2", module.call("grabScriptVersion", "{}", null))
            assertTrue(File(activity.filesDir, "rootfs/usr/local/bin/grab.py").isFile)
            assertEquals(0, call(module, "isChromeSupported", "{}").getInt("code"))

            // The page URL sits between other text, so grab has to find it within the shared text.
            val grab = call(module, "grab", JSONObject().put("text", "看看这个视频 $page 复制此链接").toString())
            assertEquals(grab.toString(), 0, grab.getInt("code"))
            val info = JSONObject(grab.getString("message"))
            assertEquals("$base/files/tutorial/demo.mp4", info.getString("videoUrl"))
            assertEquals("测试视频", info.getString("title"))
            assertEquals("测试作者", info.getString("author"))
            assertEquals("unknown", info.getString("platform"))
            module.call("rootfsUnwatch", "{}", null)
        } finally {
            System.clearProperty("avc.server")
            ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", abis)
            server.stop()
        }
    }

    private fun call(module: PRootEnvModule, method: String, params: String): JSONObject {
        val answers = LinkedBlockingQueue<Any>()
        module.call(method, params) { answers.put(it!!) }
        // Waits up to 90 s, and expects the answer to be a Map.
        return JSONObject(answers.poll(90, TimeUnit.SECONDS) as Map<*, *>)
    }
}
