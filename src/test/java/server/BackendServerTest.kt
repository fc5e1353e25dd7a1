package server

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL

/** The backend stand-in's rules over real HTTP (plain JVM, no Robolectric). */
class BackendServerTest {
    private val server = BackendServer()
    private lateinit var base: String
    private val printed = mutableListOf<String>()

    @Before fun start() {
        server.smsOut = { printed.add(it) }
        base = server.start()
    }

    @After fun stop() = server.stop()

    private fun call(method: String, path: String, body: String? = null, token: String? = null): JSONObject {
        val conn = URL("$base/api/v3$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Content-Type", "application/json")
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { conn.doOutput = true; conn.outputStream.use { it.write(body.toByteArray()) } }
        assertEquals(200, conn.responseCode)
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    private fun login(phone: String): String {
        assertEquals(1000, call("POST", "/sms/send", """{"phone":"$phone","type":"CustomerSmsCode"}""").getInt("code"))
        val code = server.lastSmsCode(phone)!!
        assertTrue(printed.last().endsWith("$phone: $code"))
        val r = call("POST", "", """{"type":"CustomerSmsCode","params":{"phone":"$phone","code":"$code"}}""")
        assertEquals(1000, r.getInt("code"))
        assertEquals(phone, r.getJSONObject("data").getJSONObject("user").getString("phone"))
        return r.getJSONObject("data").getString("token")
    }

    @Test fun loginFlowAndAuthHeader() {
        assertEquals(BackendServer.NOT_LOGGED_IN, call("GET", "/avc/user/profile").getInt("code"))
        call("POST", "/sms/send", """{"phone":"13800138000"}""")
        val wrong = call("POST", "", """{"type":"CustomerSmsCode","params":{"phone":"13800138000","code":"000000x"}}""")
        assertEquals(BackendServer.REFUSED, wrong.getInt("code"))
        val token = login("13800138000")
        val profile = call("GET", "/avc/user/profile", token = token)
        assertEquals(1000, profile.getInt("code"))
        assertEquals(0, profile.getJSONObject("data").getInt("points"))
        assertEquals(BackendServer.NOT_LOGGED_IN, call("GET", "/avc/user/profile", token = "bogus").getInt("code"))
        // A reward claim adds points and an ad_reward log entry; the same trans_id is refused.
        assertEquals(1000, call("POST", "/avc/ad/reward/claim", """{"trans_id":"c-1","platform":"android"}""", token).getInt("code"))
        assertEquals(BackendServer.REFUSED, call("POST", "/avc/ad/reward/claim", """{"trans_id":"c-1"}""", token).getInt("code"))
        val logs = call("GET", "/avc/user/points/logs", token = token).getJSONObject("data")
        assertEquals("ad_reward", logs.getJSONArray("list").getJSONObject(0).getString("source"))
        assertEquals(20, call("GET", "/avc/user/profile", token = token).getJSONObject("data").getInt("points"))
    }

    @Test fun ticketPagingAndStatusFilter() {
        val token = login("13900139000")
        val nos = (1..3).map {
            val r = call("POST", "/avc/ticket/submit",
                """{"category":1,"title":"t$it","content":"c","contactName":"n","contactPhone":"13900139000"}""", token)
            r.getJSONObject("data").getString("ticketNo")
        }
        server.serviceReply(nos[0], "已处理", 2)
        val p1 = call("GET", "/avc/ticket/list?page=1&pageSize=2", token = token).getJSONObject("data")
        assertEquals(2, p1.getJSONArray("list").length())
        assertTrue(p1.getBoolean("hasMore"))
        val p2 = call("GET", "/avc/ticket/list?page=2&pageSize=2", token = token).getJSONObject("data")
        assertEquals(1, p2.getJSONArray("list").length())
        assertFalse(p2.getBoolean("hasMore"))
        val done = call("GET", "/avc/ticket/list?page=1&pageSize=20&status=2", token = token).getJSONObject("data").getJSONArray("list")
        assertEquals(1, done.length())
        assertEquals(nos[0], done.getJSONObject(0).getString("ticketNo"))
        val detail = call("GET", "/avc/ticket/detail?ticketNo=${nos[0]}", token = token).getJSONObject("data")
        assertEquals(1, detail.getJSONArray("replies").getJSONObject(0).getInt("sender"))
        // Another user sees none of them.
        assertEquals(0, call("GET", "/avc/ticket/list?page=1&pageSize=20", token = login("13700137000")).getJSONObject("data").getJSONArray("list").length())
    }

    @Test fun badRequestsGetEnvelopeErrors() {
        val token = login("13600136000")
        val missing = call("POST", "/avc/ticket/submit", """{"category":1,"title":"t","content":"c","contactName":"n"}""", token)
        assertEquals(BackendServer.BAD_REQUEST, missing.getInt("code"))
        assertTrue(missing.isNull("data"))
        assertEquals(BackendServer.BAD_REQUEST, call("POST", "/avc/ticket/reply", "not json", token).getInt("code"))
        assertEquals(BackendServer.NOT_FOUND, call("GET", "/avc/nothing", token = token).getInt("code"))
        assertEquals(BackendServer.NOT_FOUND, call("GET", "/order/status?orderNo=x", token = token).getInt("code"))
    }

    @Test fun rechargeStaysUnpaidAndFilesAreServed() {
        val token = login("13500135000")
        val order = """{"reqId":"avc-recharge-1","group":"P","channel":{"payType":"huifu","tradeType":"A_NATIVE"},"totalPrice":600,"orderNums":60}"""
        val info = call("POST", "/order/pre-order", order, token).getJSONObject("data")
        assertEquals(0, info.getInt("errorCode"))
        val orderNo = info.getJSONObject("paymentInfo").getString("orderNo")
        val qr = call("POST", "/order/pay", """{"orderNo":"$orderNo","reqId":"avc-recharge-1","openId":""}""", token)
        assertTrue(qr.getJSONObject("data").getString("qrCode").startsWith(base))
        assertEquals("pending", call("GET", "/order/status?orderNo=$orderNo", token = token).getJSONObject("data").getString("status"))
        assertEquals(0, call("GET", "/avc/user/profile", token = token).getJSONObject("data").getInt("points"))
        val video = call("GET", "/avc/tutorial/videos?platform=douyin").getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("url")
        val conn = URL(video).openConnection() as HttpURLConnection
        assertEquals(200, conn.responseCode)
        assertTrue(conn.inputStream.readBytes().isNotEmpty())
        if (java.io.File("/usr/bin/ffmpeg").exists()) {
            // A real mp4 made with ffmpeg, and ranges are honoured (players and resumed downloads use them).
            val part = URL(video).openConnection() as HttpURLConnection
            part.setRequestProperty("Range", "bytes=4-7")
            assertEquals(206, part.responseCode)
            assertEquals("ftyp", String(part.inputStream.readBytes()))
        }
    }
}
