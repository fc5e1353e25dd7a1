// Stands in for the app's backend (the /api/v3 service, its SMS sign-in, order/pay service and file
// host): a small HTTP server on loopback that keeps its state in memory and computes every answer
// from the requests, in the {code: 1000 = ok, message, msg, data} envelope. Written from the app's
// callers only (avc.AvcApi, app.access, order.OrderService, avc.*, app.ad.AvcAdConfig, app.cdp.*).
// The accounts (users, their tokens and points logs) also go to stateFile when the host names one.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class BackendServer {
    companion object {
        const val OK = 1000
        const val BAD_REQUEST = 400
        const val NOT_LOGGED_IN = 401
        const val NOT_FOUND = 404
        /** A rule refused the request: wrong SMS code, too few points, reward already claimed. */
        const val REFUSED = 1001
        private const val DAY_MS = 86_400_000L
    }

    private class ApiError(val code: Int, message: String) : Exception(message)

    private class User(val id: Long, val phone: String) {
        var nickName = "用户" + phone.takeLast(4)
        var points = 0
        var freeDay = ""
        var freeUsed = 0
        var deletion: JSONObject? = null
    }

    /** Owner phone + the JSON the callers read. */
    private class Owned(val phone: String, val json: JSONObject)

    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    /** "http://127.0.0.1:PORT" once started: the host the app's baseHost / ServerEnv.baseUrl take. */
    var baseUrl = ""
        private set
    /** Files served under /files/ (made in start; drop files in or use serveFile). */
    lateinit var filesDir: File
        private set

    /** Where "sent" SMS codes go; the start command's output by default. */
    var smsOut: (String) -> Unit = { println(it) }
    private val smsCodes = HashMap<String, Pair<String, Long>>()
    private val lastCodes = HashMap<String, String>()
    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val logs = ArrayList<Owned>()
    private val tickets = ArrayList<Owned>()
    private val toolTasks = ArrayList<Owned>()
    private val grabTasks = HashMap<String, Owned>()
    private val orders = HashMap<String, Owned>()
    private val claimedRewards = HashSet<String>()
    private var seq = 0L
    /** Keeps the accounts (users, their tokens and points logs) between starts when set; else memory only. */
    var stateFile: File? = null

    /** GET /avc/config; also read natively by AvcAdConfig (adPriority). pointsRule.grabCost/adReward are the server's own rules. */
    val config: JSONObject = JSONObject(
        """{"wxShowHome":false,
        "toolPoints":{"audio":2,"watermark":2,"md5":1,"resize":2,"image2video":5},"toolFreeDaily":5,
        "pointsRule":{"freeGrabLimit":3,"grabCost":10,"adReward":20},
        "adPriority":{"android":{"splash":["csj","ylh"],"rewarded":["ylh","csj"],"banner":["ylh","csj"],
          "videoPatch":["ylh","csj"],"nativeExpress":["ylh","csj"],"showSplash":{},"channelSwitch":{}}}}"""
    )
    val tutorials = JSONArray()
    val notices = JSONArray()
    val models = JSONArray()
    val fonts = JSONArray()
    /** Latest app for /avc/probe: {versionCode, versionName, changelog, downloadUrl, md5, minVersionCode}; null = none. */
    var latestApp: JSONObject? = null
    /** data of GET /avc/rootfs/latest and /avc/grab/scripts/latest ({} = not configured). */
    var rootfsLatest = JSONObject()
    var grabScriptsLatest = JSONObject()
    /** Last device report per device_id. */
    val devices = LinkedHashMap<String, JSONObject>()

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the base URL. */
    fun start(port: Int = 0): String {
        filesDir = Files.createTempDirectory("avc-server-files").toFile()
        stateFile?.takeIf { it.isFile }?.let { load(JSONObject(it.readText())) }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "avc-server").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        baseUrl = "http://127.0.0.1:${server.address.port}"
        val video = serveFile("tutorial/demo.mp4", makeVideo())
        makeCover()
        for ((i, p) in listOf("douyin" to "抖音", "kuaishou" to "快手", "bilibili" to "哔哩哔哩").withIndex()) {
            tutorials.put(JSONObject().put("id", i + 1L).put("platform", p.first).put("title", "${p.second}链接复制教程")
                .put("url", video).put("duration", 3).put("version", 1))
        }
        return baseUrl
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        http = null
        filesDir.deleteRecursively()
    }

    /** Serves bytes at /files/<name> and returns the full URL. */
    fun serveFile(name: String, bytes: ByteArray): String {
        val f = File(filesDir, name)
        f.parentFile.mkdirs()
        f.writeBytes(bytes)
        return "$baseUrl/files/$name"
    }

    /** The last code "sent" to the phone (for tests). */
    @Synchronized fun lastSmsCode(phone: String): String? = lastCodes[phone]

    /** Adds a model or font entry for /avc/tools/models, served from /files/models/<name>. */
    @Synchronized fun addToolModel(font: Boolean, name: String, bytes: ByteArray) {
        val url = serveFile("models/$name", bytes)
        (if (font) fonts else models).put(JSONObject().put("name", name).put("url", url).put("size", bytes.size).put("sha256", hex("SHA-256", bytes)))
    }

    /** The subtitle model (a small file made here) and font (copied from the machine's fonts) for /avc/tools/models. */
    fun publishSubtitleAssets() {
        addToolModel(false, "subtitle-model.bin", Random(15).nextBytes(600 * 1024))
        val font = File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").takeIf { it.isFile }
            ?: File("/usr/share/fonts").walk().first { it.isFile && it.extension in setOf("ttf", "otf") }
        addToolModel(true, font.name, font.readBytes())
    }

    /** Publishes an app version for /avc/probe; the apk is served from /files/. */
    @Synchronized fun publishApp(versionCode: Int, versionName: String, changelog: String, apk: ByteArray, minVersionCode: Int = 0) {
        latestApp = JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("changelog", changelog)
            .put("downloadUrl", serveFile("app/avc-$versionName.apk", apk)).put("md5", hex("MD5", apk)).put("minVersionCode", minVersionCode)
    }

    /**
     * Publishes the grab core for /avc/rootfs/latest and /avc/grab/scripts/latest: a small rootfs
     * (only the folders the app writes into; chromium is the machine's) and a grab.py archive,
     * both tar.gz made here with the system tar.
     */
    @Synchronized fun publishGrabCore(rootfsVersion: String = "1.0.0", scriptsVersion: String = "1.0.0") {
        val rootfs = tarGz(mapOf("usr/local/bin/" to null, "tmp/" to null, "etc/avc-rootfs" to "avc rootfs stand-in $rootfsVersion\n"))
        rootfsLatest = JSONObject().put("id", 1).put("version", rootfsVersion).put("ossKey", "rootfs/rootfs-$rootfsVersion.tar.gz")
            .put("ossLink", serveFile("rootfs/rootfs-$rootfsVersion.tar.gz", rootfs)).put("ossExpire", now() / 1000 + 3600)
            .put("sign", hex("MD5", rootfs)).put("size", rootfs.size)
        val scripts = tarGz(mapOf("grab.py" to "# grab script stand-in $scriptsVersion: the app grabs through CDP itself\n"))
        grabScriptsLatest = JSONObject().put("version", scriptsVersion)
            .put("ossLink", serveFile("grab/avc-grab-scripts-$scriptsVersion.tar.gz", scripts)).put("sign", hex("SHA-256", scripts)).put("size", scripts.size)
    }

    /** A page with a <video> of the served test mp4 and its cover (a share link to grab on loopback); returns its URL. */
    fun serveVideoPage(name: String = "share/video.html", title: String = "测试视频", author: String = "测试作者"): String =
        serveFile(name, ("<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title>" +
            "<meta property=\"og:title\" content=\"$title\"><meta name=\"author\" content=\"$author\">" +
            "<meta property=\"og:image\" content=\"$baseUrl/files/tutorial/cover.jpg\"></head>" +
            "<body><video src=\"/files/tutorial/demo.mp4\" poster=\"/files/tutorial/cover.jpg\" controls muted></video></body></html>").toByteArray())

    /** Server-side grab answers (the task's result) for links the stand-in can't grab itself: link → result. */
    val grabAnswers = HashMap<String, JSONObject>()

    /**
     * A share page the local grab finds no video on, whose server grab (platform douyin) gives the served
     * test video's picture and sound apart: two files, or two HLS playlists when hls. Returns its URL.
     */
    fun serveSplitVideoPage(hls: Boolean = false): String {
        val dir = if (hls) "split-hls" else "split"
        val (v, a) = if (hls) "v.m3u8" to "a.m3u8" else "v.mp4" to "a.m4a"
        File(filesDir, dir).mkdirs()
        for ((drop, name) in listOf("-an" to v, "-vn" to a)) {
            // HLS video as streams carry it (H.264); mpeg4 in MPEG-TS leaves its size to probing.
            val hlsArgs = if (hls) listOf("-c:v", "libx264", "-f", "hls", "-hls_time", "1", "-hls_playlist_type", "vod") else emptyList()
            ffmpeg(listOf("-i", File(filesDir, "tutorial/demo.mp4").path, drop, "-c", "copy") + hlsArgs + File(filesDir, "$dir/$name").path)
        }
        val page = serveFile("share/$dir.html", "<!doctype html><html><head><meta charset=\"utf-8\"><title>分离音视频</title></head><body></body></html>".toByteArray())
        grabAnswers[page] = JSONObject().put("platform", "douyin").put("videoUrl", "$baseUrl/files/$dir/$v").put("audioUrl", "$baseUrl/files/$dir/$a")
            .put("title", "分离音视频").put("cover", "").put("author", "测试作者").put("duration", 3)
        return page
    }

    private fun tarGz(entries: Map<String, String?>): ByteArray {
        val dir = Files.createTempDirectory("avc-tar").toFile()
        try {
            for ((path, text) in entries) File(dir, path).let { if (text == null) it.mkdirs() else { it.parentFile.mkdirs(); it.writeText(text) } }
            val out = File(dir.parentFile, dir.name + ".tar.gz")
            val proc = ProcessBuilder("tar", "-czf", out.path, "-C", dir.path, ".").redirectErrorStream(true).start()
            proc.inputStream.readBytes()
            check(proc.waitFor() == 0) { "tar failed" }
            return out.readBytes().also { out.delete() }
        } finally {
            dir.deleteRecursively()
        }
    }

    /** A server-side tool task of the user (the backend's own tool runs), result served from /files/. Returns its requestId. */
    @Synchronized fun addToolTask(phone: String, toolType: String, status: String, fileName: String, bytes: ByteArray?): String {
        val id = "tt-" + (++seq)
        val now = now() / 1000
        val task = JSONObject().put("requestId", id).put("toolType", toolType).put("status", status)
            .put("error", if (status == "fail") "处理失败" else "").put("createTs", now).put("updateTs", now).put("expireTs", now + 3 * 86_400)
        if (bytes != null) task.put("result", JSONObject().put("name", fileName).put("url", serveFile("tasks/$id/$fileName", bytes))
            .put("size", bytes.size).put("ext", fileName.substringAfterLast('.', "")))
        toolTasks.add(Owned(phone, task))
        return id
    }

    /** Customer service answers a ticket (sender 1) and may move its status. */
    @Synchronized fun serviceReply(ticketNo: String, content: String, status: Int) {
        val t = tickets.first { it.json.optString("ticketNo") == ticketNo }.json
        t.getJSONArray("replies").put(JSONObject().put("sender", 1).put("content", content).put("createdAt", now() / 1000))
        t.put("status", status).put("updatedAt", now() / 1000)
    }

    /** Outside a test nothing pays: this marks the order paid and credits its points ("order" log). */
    @Synchronized fun markPaid(orderNo: String) {
        val o = orders[orderNo] ?: error("no order $orderNo")
        if (o.json.optString("status") == "success") return
        o.json.put("status", "success")
        val u = users.getValue(o.phone)
        u.points += o.json.optInt("points")
        addLog(u, o.json.optInt("points"), "order", orderNo)
    }

    // ---------------------------------------------------------------- HTTP

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            when {
                path.startsWith("/files/") -> serveStatic(ex, path.removePrefix("/files/"))
                // No payment happens here: this page only names the order, which stays pending
                // until markPaid is called. A real pay service would settle the order once the
                // payer pays.
                path.startsWith("/pay/qr/") -> send(ex, 200, "text/html; charset=utf-8",
                    "<html><body>支付宝付款码：订单 ${path.removePrefix("/pay/qr/")}（本机无支付宝，订单保持未支付）</body></html>".toByteArray())
                else -> {
                    val body = try {
                        if (path != "/api/v3" && !path.startsWith("/api/v3/")) throw ApiError(NOT_FOUND, "接口不存在")
                        val params = params(ex)
                        val data = synchronized(this) { route("${ex.requestMethod} ${path.removePrefix("/api/v3").ifEmpty { "/" }}", params, token(ex)).also { save() } }
                        envelope(OK, "", data)
                    } catch (e: ApiError) {
                        envelope(e.code, e.message ?: "", null)
                    }
                    send(ex, 200, "application/json; charset=utf-8", body.toString().toByteArray())
                }
            }
        } catch (t: Throwable) {
            runCatching { send(ex, 500, "application/json; charset=utf-8", envelope(500, "服务器错误：$t", null).toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun envelope(code: Int, message: String, data: JSONObject?) =
        JSONObject().put("code", code).put("message", message).put("msg", message).put("data", data ?: JSONObject.NULL)

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    /** Query parameters merged with a JSON (or form) body; a body that does not parse is a bad request. */
    private fun params(ex: HttpExchange): JSONObject {
        val p = JSONObject()
        fun form(s: String?) = s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val k = URLDecoder.decode(it.substringBefore('='), "UTF-8")
            p.put(k, URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
        }
        form(ex.requestURI.rawQuery)
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isNotBlank()) {
            if (ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("x-www-form-urlencoded")) form(text)
            else {
                val json = try { JSONObject(text) } catch (e: Exception) { throw ApiError(BAD_REQUEST, "请求体不是 JSON 对象") }
                json.keys().forEach { p.put(it, json.get(it)) }
            }
        }
        return p
    }

    /** Authorization: Bearer <token>, or {PREFIX}-APP-TK in wxCloud mode. */
    private fun token(ex: HttpExchange): String? =
        (ex.requestHeaders.getFirst("Authorization") ?: ex.requestHeaders.getFirst("AVC-APP-TK"))
            ?.trim()?.let { if (it.startsWith("Bearer ", true)) it.substring(7).trim() else it }?.ifEmpty { null }

    private fun serveStatic(ex: HttpExchange, name: String) {
        val f = File(filesDir, URLDecoder.decode(name, "UTF-8")).canonicalFile
        if (!f.path.startsWith(filesDir.canonicalPath + File.separator) || !f.isFile) return send(ex, 404, "text/plain", "not found".toByteArray())
        val type = when (f.extension.lowercase()) {
            "mp4" -> "video/mp4"; "mp3" -> "audio/mpeg"; "json" -> "application/json"; "txt" -> "text/plain; charset=utf-8"
            "apk" -> "application/vnd.android.package-archive"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"
            "html" -> "text/html; charset=utf-8"
            else -> "application/octet-stream"
        }
        val all = f.readBytes()
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
        if (range != null) {
            val from = range.groupValues[1].toLong()
            val to = (range.groupValues[2].toLongOrNull() ?: (all.size - 1L)).coerceAtMost(all.size - 1L)
            if (from >= all.size || from > to) {
                ex.responseHeaders.set("Content-Range", "bytes */${all.size}")
                return send(ex, 416, type, ByteArray(0))
            }
            ex.responseHeaders.set("Content-Range", "bytes $from-$to/${all.size}")
            return send(ex, 206, type, all.copyOfRange(from.toInt(), to.toInt() + 1))
        }
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Type", type)
            ex.responseHeaders.set("Content-Length", all.size.toString())
            return ex.sendResponseHeaders(200, -1)
        }
        send(ex, 200, type, all)
    }

    // ---------------------------------------------------------------- routes

    private fun route(call: String, p: JSONObject, token: String?): JSONObject {
        val u: User by lazy { tokens[token]?.let { users[it] } ?: throw ApiError(NOT_LOGGED_IN, "请先登录") }
        return when (call) {
            "POST /sms/send" -> {
                val phone = phone(p.optString("phone"))
                val code = (100000 + java.util.concurrent.ThreadLocalRandom.current().nextInt(900000)).toString()
                smsCodes[phone] = code to now() + 5 * 60_000
                lastCodes[phone] = code
                // No text message is sent. The code only reaches smsOut and lastCodes, where an
                // SMS sign-in service would deliver it to the phone.
                smsOut("[server] SMS code for $phone: $code")
                JSONObject().put("phone", phone)
            }
            "POST /" -> login(p)
            "GET /avc/config" -> config
            "GET /avc/tutorial/videos" -> {
                val platform = p.optString("platform")
                val list = JSONArray()
                for (i in 0 until tutorials.length()) tutorials.getJSONObject(i).takeIf { platform.isEmpty() || it.optString("platform") == platform }?.let { list.put(it) }
                JSONObject().put("list", list)
            }
            "GET /avc/tools/models" -> JSONObject().put("models", models).put("fonts", fonts)
            "GET /avc/rootfs/latest" -> rootfsLatest
            "GET /avc/grab/scripts/latest" -> grabScriptsLatest
            "POST /avc/probe" -> probe(p)
            "POST /avc/device/report" -> {
                val id = required(p, "device_id")
                devices[id] = p
                JSONObject().put("deviceId", id)
            }
            "GET /avc/user/profile" -> JSONObject().put("id", u.id).put("phone", u.phone).put("nickName", u.nickName).put("points", u.points)
            "GET /avc/user/points/logs" -> {
                val before = p.optLong("before_id", Long.MAX_VALUE)
                val mine = logs.filter { it.phone == u.phone && it.json.getLong("id") < before }.sortedByDescending { it.json.getLong("id") }
                JSONObject().put("list", JSONArray(mine.take(20).map { it.json })).put("hasMore", mine.size > 20)
            }
            "POST /actions/invoke" -> deletion(u, p)
            "GET /avc/ticket/list" -> {
                val status = p.optInt("status", -1)
                val mine = tickets.filter { it.phone == u.phone && (status < 0 || it.json.optInt("status") == status) }
                    .sortedWith(compareByDescending<Owned> { it.json.getLong("updatedAt") }.thenByDescending { tickets.indexOf(it) })
                page(mine.map { t -> JSONObject(t.json, arrayOf("ticketNo", "category", "title", "status", "createdAt", "updatedAt")) }, p)
            }
            "POST /avc/ticket/submit" -> {
                val category = p.opt("category").toString().toIntOrNull()?.takeIf { it in 1..5 } ?: throw ApiError(BAD_REQUEST, "工单类型不正确")
                val t = JSONObject().put("ticketNo", "T" + day().replace("-", "") + "%06d".format(++seq)).put("category", category)
                for (k in listOf("title", "content", "contactName", "contactPhone")) t.put(k, required(p, k))
                for (k in listOf("email", "relatedNo")) t.put(k, p.optString(k))
                if (t.getString("title").length > 120) throw ApiError(BAD_REQUEST, "标题最多 120 字")
                t.put("status", 0).put("createdAt", now() / 1000).put("updatedAt", now() / 1000).put("replies", JSONArray())
                tickets.add(Owned(u.phone, t))
                JSONObject().put("ticketNo", t.getString("ticketNo"))
            }
            "GET /avc/ticket/detail" -> {
                val t = ticket(u, p)
                JSONObject().put("ticket", JSONObject(t, t.keys().asSequence().filter { it != "replies" }.toList().toTypedArray())).put("replies", t.getJSONArray("replies"))
            }
            "POST /avc/ticket/reply" -> {
                val t = ticket(u, p)
                if (t.optInt("status") >= 3) throw ApiError(REFUSED, "工单已结束，无法回复")
                t.getJSONArray("replies").put(JSONObject().put("sender", 0).put("content", required(p, "content")).put("createdAt", now() / 1000))
                t.put("updatedAt", now() / 1000)
                JSONObject().put("ticketNo", t.getString("ticketNo"))
            }
            "GET /avc/tools/tasks" -> page(toolTasks.filter { it.phone == u.phone }.reversed().map { it.json }, p)
            "POST /avc/tools/tasks/batch-delete" -> {
                val ids = p.optJSONArray("requestIds") ?: throw ApiError(BAD_REQUEST, "缺少 requestIds")
                val set = (0 until ids.length()).map { ids.optString(it) }.toSet()
                val gone = toolTasks.filter { it.phone == u.phone && it.json.optString("requestId") in set }
                toolTasks.removeAll(gone.toSet())
                JSONObject().put("deleted", gone.size)
            }
            "POST /avc/ad/reward/claim" -> {
                val trans = required(p, "trans_id")
                if (!claimedRewards.add(trans)) throw ApiError(REFUSED, "奖励已领取")
                val reward = config.optJSONObject("pointsRule")?.optInt("adReward", 20) ?: 20
                u.points += reward
                addLog(u, reward, "ad_reward", trans)
                JSONObject().put("points", u.points).put("reward", reward)
            }
            "GET /avc/grab/local/quote" -> quote(u)
            "POST /avc/grab/local/claim" -> {
                val id = required(p, "request_id")
                grabTasks.getOrPut(id) { Owned(u.phone, JSONObject().put("requestId", id).put("status", "pending").put("source", "local").put("url", p.optString("url"))) }
                quote(u)
            }
            "POST /avc/grab/local/report" -> {
                val id = required(p, "request_id")
                val task = grabTasks.getOrPut(id) { Owned(u.phone, JSONObject().put("requestId", id).put("source", "local")) }.json
                val status = required(p, "status")
                if (status == "success") charge(u, task)
                task.put("status", status).put("error", p.optString("error")).put("result", p.optJSONObject("result") ?: JSONObject.NULL)
                quote(u).put("status", status)
            }
            "POST /avc/grab/local/file-path" -> {
                grabTasks[required(p, "request_id")]?.json?.put("localFilePath", p.optString("local_file_path"))
                JSONObject()
            }
            "POST /avc/grab" -> serverGrab(u, p)
            "GET /avc/grab/task" -> grabTasks[required(p, "request_id")]?.takeIf { it.phone == u.phone }?.json?.let { JSONObject(it.toString()) }
                ?: JSONObject().put("status", "not_found")
            "POST /order/pre-order" -> preOrder(u, p)
            "POST /order/pay" -> {
                val o = order(u, p)
                if (p.optString("reqId").let { it.isNotEmpty() && it != o.optString("reqId") }) throw ApiError(BAD_REQUEST, "reqId 与订单不符")
                JSONObject().put("orderNo", o.getString("orderNo")).put("qrCode", "$baseUrl/pay/qr/${o.getString("orderNo")}")
            }
            "GET /order/status" -> order(u, p).let { JSONObject().put("orderNo", it.getString("orderNo")).put("status", it.getString("status")) }
            else -> throw ApiError(NOT_FOUND, "接口不存在：$call")
        }
    }

    private fun login(p: JSONObject): JSONObject {
        if (p.optString("type") != "CustomerSmsCode") throw ApiError(BAD_REQUEST, "不支持的登录方式")
        val ps = p.optJSONObject("params") ?: throw ApiError(BAD_REQUEST, "缺少 params")
        val phone = phone(ps.optString("phone"))
        val sent = smsCodes[phone]
        if (sent == null || sent.second < now() || sent.first != ps.optString("code")) throw ApiError(REFUSED, "验证码错误或已过期")
        smsCodes.remove(phone)
        // 未注册的手机号将自动创建账号
        val u = users.getOrPut(phone) { User(users.size + 1L, phone) }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = phone
        return JSONObject().put("token", token).put("expires", now() + 30 * DAY_MS).put("access_version", 1).put("scope", "customer")
            .put("type", "CustomerSmsCode").put("user", JSONObject().put("id", u.id).put("nick_name", u.nickName).put("phone", phone))
    }

    private fun deletion(u: User, p: JSONObject): JSONObject {
        if (p.optString("name") != "deletion") throw ApiError(NOT_FOUND, "未知操作：${p.optString("name")}")
        when (p.optString("action")) {
            "status" -> {}
            "submit" -> {
                if (u.deletion?.optInt("status") == 0) throw ApiError(REFUSED, "注销申请处理中")
                val d = p.optJSONObject("data") ?: JSONObject()
                u.deletion = JSONObject().put("status", 0).put("requestedAt", SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date()))
                    .put("reason", d.optString("reason")).put("reasonCategory", d.optString("reasonCategory")).put("operatorNote", "")
            }
            "cancel" -> {
                if (u.deletion?.optInt("status") != 0) throw ApiError(REFUSED, "没有处理中的注销申请")
                u.deletion = null
            }
            else -> throw ApiError(BAD_REQUEST, "未知 action")
        }
        return JSONObject().put("data", u.deletion?.let { JSONObject(it.toString()) } ?: JSONObject())
    }

    private fun probe(p: JSONObject): JSONObject {
        val mine = p.optInt("version_code", 0)
        val latest = latestApp
        val app = JSONObject().put("hasUpdate", latest != null && latest.optInt("versionCode") > mine)
            .put("forceUpdate", latest != null && latest.optInt("minVersionCode") > mine)
        if (latest != null) app.put("latest", latest)
        return JSONObject().put("app", app).put("notices", notices)
    }

    private fun quote(u: User): JSONObject {
        val limit = config.optJSONObject("pointsRule")?.optInt("freeGrabLimit", 10) ?: 10
        if (u.freeDay != day()) { u.freeDay = day(); u.freeUsed = 0 }
        return JSONObject().put("freeRemaining", maxOf(0, limit - u.freeUsed)).put("points", u.points)
    }

    /** One grab costs a free use of the day, else grabCost points ("grab" log); once per request id. */
    private fun charge(u: User, task: JSONObject) {
        if (task.optBoolean("charged")) return
        val cost = config.optJSONObject("pointsRule")?.optInt("grabCost", 10) ?: 10
        when {
            quote(u).getInt("freeRemaining") > 0 -> u.freeUsed++
            u.points >= cost -> { u.points -= cost; addLog(u, -cost, "grab", task.getString("requestId")) }
            else -> throw ApiError(REFUSED, "积分不足")
        }
        task.put("charged", true)
    }

    /** The stand-in can only "grab" files it serves itself and the links of grabAnswers; any other link fails. */
    private fun serverGrab(u: User, p: JSONObject): JSONObject {
        val id = required(p, "request_id")
        val url = Regex("https?://\\S+").find(required(p, "url"))?.value ?: throw ApiError(BAD_REQUEST, "未找到链接")
        grabTasks[id]?.let { if (it.json.optString("status") == "success") return JSONObject(it.json.toString()) }
        val task = JSONObject().put("requestId", id).put("source", "server").put("url", url)
        val name = url.removePrefix("$baseUrl/files/")
        val answer = grabAnswers[url]
        if (answer != null || url.startsWith("$baseUrl/files/") && File(filesDir, name).isFile) {
            charge(u, task)
            task.put("status", "success").put("result", answer ?: JSONObject().put("videoUrl", url).put("platform", "unknown")
                .put("title", name.substringAfterLast('/').substringBeforeLast('.')).put("cover", "").put("author", "").put("duration", 0))
        } else {
            task.put("status", "fail").put("error", "暂不支持解析该链接")
        }
        grabTasks[id] = Owned(u.phone, task)
        return JSONObject(task.toString())
    }

    private fun preOrder(u: User, p: JSONObject): JSONObject {
        val total = p.optLong("totalPrice", 0)
        val points = p.optInt("orderNums", 0)
        val channel = p.optJSONObject("channel") ?: throw ApiError(BAD_REQUEST, "缺少 channel")
        val out = JSONObject().put("reqId", p.optString("reqId"))
        // 1 元 = 10 积分; totalPrice is in fen.
        if (total <= 0 || points <= 0 || total != points * 10L) return out.put("errorCode", 1).put("error", "金额与积分不符")
        val orderNo = "AVC" + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + "%04d".format(++seq % 10000)
        val content = p.optJSONObject("content")?.optJSONObject("order_content") ?: JSONObject()
        orders[orderNo] = Owned(u.phone, JSONObject().put("orderNo", orderNo).put("reqId", p.optString("reqId"))
            .put("totalPrice", total).put("points", points).put("status", "pending"))
        return out.put("errorCode", 0).put("paymentInfo", JSONObject().put("orderNo", orderNo).put("channel", channel)
            .put("seqNo", "S$orderNo").put("order_content", content).put("order_price", total)
            .put("timeExpire", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(now() + 15 * 60_000))))
    }

    // ---------------------------------------------------------------- helpers

    private fun save() = stateFile?.let { f ->
        val us = users.values.map { JSONObject().put("id", it.id).put("phone", it.phone).put("nickName", it.nickName).put("points", it.points)
            .put("freeDay", it.freeDay).put("freeUsed", it.freeUsed).put("deletion", it.deletion) }
        f.parentFile?.mkdirs()
        f.writeText(JSONObject().put("seq", seq).put("users", JSONArray(us)).put("tokens", JSONObject(tokens as Map<*, *>))
            .put("logs", JSONArray(logs.map { JSONObject().put("phone", it.phone).put("json", it.json) })).toString())
    }

    private fun load(s: JSONObject) {
        seq = s.getLong("seq")
        s.getJSONArray("users").let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { o ->
            users[o.getString("phone")] = User(o.getLong("id"), o.getString("phone")).apply { nickName = o.getString("nickName")
                points = o.getInt("points"); freeDay = o.getString("freeDay"); freeUsed = o.getInt("freeUsed"); deletion = o.optJSONObject("deletion") }
        } }
        s.getJSONObject("tokens").let { t -> t.keys().forEach { tokens[it] = t.getString(it) } }
        s.getJSONArray("logs").let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { logs.add(Owned(it.getString("phone"), it.getJSONObject("json"))) } }
    }

    private fun required(p: JSONObject, key: String): String =
        p.optString(key).trim().ifEmpty { throw ApiError(BAD_REQUEST, "缺少参数 $key") }

    private fun phone(s: String) = s.trim().takeIf { Regex("1\\d{10}").matches(it) } ?: throw ApiError(BAD_REQUEST, "手机号格式不正确")

    private fun ticket(u: User, p: JSONObject): JSONObject {
        val no = required(p, "ticketNo")
        return tickets.firstOrNull { it.phone == u.phone && it.json.optString("ticketNo") == no }?.json ?: throw ApiError(NOT_FOUND, "工单不存在")
    }

    private fun order(u: User, p: JSONObject): JSONObject =
        orders[required(p, "orderNo")]?.takeIf { it.phone == u.phone }?.json ?: throw ApiError(NOT_FOUND, "订单不存在")

    /** page/pageSize paging (1-based); without them the whole list. */
    private fun page(all: List<JSONObject>, p: JSONObject): JSONObject {
        val page = p.optInt("page", 0)
        val size = p.optInt("pageSize", 0)
        if (page <= 0 || size <= 0) return JSONObject().put("list", JSONArray(all)).put("hasMore", false).put("total", all.size)
        val from = minOf(all.size, (page - 1) * size)
        val to = minOf(all.size, from + size)
        return JSONObject().put("list", JSONArray(all.subList(from, to))).put("hasMore", to < all.size).put("total", all.size)
    }

    private fun addLog(u: User, points: Int, source: String, bizId: String) {
        logs.add(Owned(u.phone, JSONObject().put("id", ++seq).put("points", points).put("source", source).put("bizId", bizId).put("createdAt", now())))
    }

    private fun now() = System.currentTimeMillis()
    private fun day() = SimpleDateFormat("yyyy-MM-dd").format(Date())
    private fun hex(algo: String, b: ByteArray) = MessageDigest.getInstance(algo).digest(b).joinToString("") { "%02x".format(it) }

    /** The share page's cover: the test video's frame at 1 s as a JPEG, made with ffmpeg, at /files/tutorial/cover.jpg. */
    private fun makeCover() = runCatching {
        ffmpeg(listOf("-ss", "1", "-i", File(filesDir, "tutorial/demo.mp4").path, "-frames:v", "1", File(filesDir, "tutorial/cover.jpg").path))
    }

    /** Runs Debian's ffmpeg on [args] with its output dropped, for up to 30 s. */
    private fun ffmpeg(args: List<String>) {
        val proc = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        if (!proc.waitFor(30, TimeUnit.SECONDS)) proc.destroyForcibly()
    }

    /** A 3-second test video made with ffmpeg when installed, else placeholder bytes. */
    private fun makeVideo(): ByteArray {
        val out = File(filesDir, "made.mp4")
        runCatching {
            ffmpeg(listOf("-f", "lavfi", "-i", "testsrc=duration=3:size=320x240:rate=15", "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
                "-c:v", "mpeg4", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", out.path))
        }
        val bytes = if (out.isFile && out.length() > 0) out.readBytes() else "not a real video: ffmpeg is not installed".toByteArray()
        out.delete()
        return bytes
    }
}
