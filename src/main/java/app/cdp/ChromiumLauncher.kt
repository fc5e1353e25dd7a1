/*
 * Runs a headless Chromium inside a PRoot rootfs and drives it over the DevTools protocol. launch
 * starts the process and polls the HTTP debug endpoint until it answers, then sets ready. navigate
 * requires ready, opens a fresh tab, replaces the single client and targetId, and polls page state
 * through evaluate. evaluate, getPageHtml, captureScreenshot and getNetworkResponses all use the
 * client from the last navigate, so before that they report "not connected" or return empty.
 * startNetworkWatch sets a URL substring that handleNetworkEvent, installed as the client's event
 * listener, uses to record responses; stop resets all of this shared state.
 */
package app.cdp

import android.content.Context
import android.util.Log
import cdp.CdpClient
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONObject

object ChromiumLauncher {

    /**
     * Kept so stop can destroy the child; launch calls stop before replacing it.
     */
    private var chromeProcess: Process? = null
    /**
     * Set only once the debug endpoint answers in launch and cleared by stop; navigate refuses to
     * run while it is false.
     */
    @Volatile
    private var ready: Boolean = false
    /**
     * Remembered by launch so navigate can reach /json/new and /json/close on the same port.
     */
    private var debugPort: Int = 9222
    /**
     * Non-null only after a successful navigate; stop clears it.
     */
    private var client: CdpClient? = null
    // 当前 CdpClient 所连 tab 的 target id；为空表示没有打开的 tab。
    private var targetId: String = ""
    // 网络监听：匹配的 URL 子串
    @Volatile
    private var networkMatch: String = ""
    // 网络监听：命中的响应元数据，响应体在调用 getNetworkResponses 时再取。
    private val networkHits = CopyOnWriteArrayList<JSONObject>()


    private fun discardLine(line: String) = Unit
    /**
     * Keeps the merged stdout/stderr pipe emptied, discarding every line; it returns when the
     * stream ends or throws, for example after destroy.
     */
    private fun readStdout(p: Process) {
        try {
            val reader = BufferedReader(InputStreamReader(p.inputStream, Charsets.UTF_8), 8192)
            reader.forEachLine(::discardLine)
        } catch (e: Exception) {
            Log.d("PRootEnv", "cdp stdout reader closed: " + e.message)
        }
    }


    /**
     * 在当前 tab 上执行 JS expression（returnByValue），result.value 转为 String。
     * 出错不抛异常，返回 (错误信息, "") —— 调用方需检查首个元素。
     */
    fun evaluate(expression: String): Pair<String?, String> {
        // Errors are returned as the first element with an empty value, never thrown.
        val c = client ?: return "cdp 未连接" to ""
        return try {
            val resp = c.sendCommand(
                "Runtime.evaluate",
                JSONObject().put("expression", expression).put("returnByValue", true).put("awaitPromise", false),
            )
            val err = resp.optJSONObject("error")?.optString("message").orEmpty()
            if (err.isNotEmpty()) return err to ""
            // The value sits under result.result.value. For example,
            // evaluate("document.readyState") yields (null, "complete"), and an absent value gives
            // (null, "").
            val value = resp.optJSONObject("result")?.optJSONObject("result")?.opt("value")
            null to (value?.toString() ?: "")
        } catch (e: Exception) {
            ("CDP 调用失败: ${e.message}") to ""
        }
    }

    /** 读取当前页面的 outerHTML。 */
    fun getPageHtml(): Pair<String?, String> = evaluate("document.documentElement.outerHTML")


    /**
     * HTTP 调试端点 GET 请求。/json/new 等 PUT 端点走 [httpRequest] 因为 HttpURLConnection 默认 GET。
     * connect/read 各 3s/5s；失败返回 null（由调用方决定 fallback）。
     */
    private fun fetchJson(url: String): String? = httpRequest("GET", url)?.toString()
    /**
     * Any failure yields null: refused connection, timeout, an HTTP error status (getInputStream
     * throws), or a body that is not a JSON object. launch treats null as "not ready yet".
     */
    private fun httpRequest(method: String, url: String): JSONObject? = try {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 3000
        conn.readTimeout = 5000
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        conn.disconnect()
        JSONObject(body)
    } catch (_: Exception) {
        null
    }


    /**
     * An empty pattern disables matching. Network.enable is sent only inside navigate, and only
     * when the pattern is non-empty, so a watch started after navigate does not enable events on
     * the current tab.
     */
    fun startNetworkWatch(match: String) {
        networkMatch = match.trim()
        networkHits.clear()
        Log.i("PRootEnv", "cdp: network watch match=[$networkMatch]")
    }
    /**
     * Bodies are fetched by requestId at call time, not when the hit is recorded. A failure for
     * one hit becomes an "error" field on that hit's item, so the result keeps one item per hit in
     * recording order.
     */
    fun getNetworkResponses(): List<JSONObject> {
        val c = client ?: return emptyList()
        val out = ArrayList<JSONObject>()
        for (hit in networkHits) {
            val item = JSONObject()
                .put("url", hit.optString("url"))
                .put("status", hit.optInt("status"))
            try {
                val body = c.sendCommand(
                    "Network.getResponseBody",
                    JSONObject().put("requestId", hit.optString("requestId")),
                    timeoutMs = 10_000L,
                ).optJSONObject("result")
                item.put("body", body?.optString("body", "") ?: "")
                // The base64 flag tells the caller whether the body must be decoded first.
                item.put("base64", body?.optBoolean("base64Encoded", false) ?: false)
            } catch (e: Exception) {
                item.put("error", e.message ?: "")
            }
            out.add(item)
        }
        return out
    }

    fun getNetworkHitCount(): Int = networkHits.size

    /**
     * Records only Network.responseReceived events whose response URL contains the watch substring
     * and that carry a requestId.
     */
    private fun handleNetworkEvent(method: String, params: JSONObject) {
        if (method != "Network.responseReceived" || networkMatch.isEmpty()) return
        val response = params.optJSONObject("response") ?: return
        val url = response.optString("url", "")
        if (!url.contains(networkMatch)) return
        val requestId = params.optString("requestId", "")
        if (requestId.isEmpty()) return
        // Deduplicates by requestId, so a repeated event for the same request is recorded once.
        if (networkHits.any { it.optString("requestId") == requestId }) return
        networkHits.add(
            JSONObject()
                .put("requestId", requestId)
                .put("url", url)
                .put("status", response.optInt("status"))
                .put("mimeType", response.optString("mimeType", "")),
        )
        Log.i("PRootEnv", "cdp: network hit status=${response.optInt("status")} url=${url.take(120)}")
    }

    /**
     * 拿当前页面截图（CDP Page.captureScreenshot）。
     * PNG 写到 [pngPath]；成功返回 null，失败返回 msg。
     */
    fun captureScreenshot(pngPath: String): String? {
        val c = client ?: return "cdp 未连接"
        val result = c.sendCommand(
            "Page.captureScreenshot",
            JSONObject().put("format", "png"),
        ).optJSONObject("result")?.optString("data", "").orEmpty()
        // An empty or missing data field is reported before any decoding is attempted.
        if (result.isEmpty()) return "截图返回空"
        return try {
            // The data is base64 PNG; the decoded bytes overwrite any existing file.
            File(pngPath).writeBytes(Base64.getDecoder().decode(result))
            null
        } catch (e: Exception) {
            "写入截图失败: ${e.message}"
        }
    }

    /**
     * 启动 chromium 子进程并开启远程调试端口 [port]。已在跑先 stop 再起。
     *
     * 等待 readiness 走 /json/version 轮询（每 300ms，最多 20s）。
     * 成功返回 null 并设 ready；失败返回带诊断的 msg 并清理 process。
     */
    fun launch(ctx: Context, port: Int = 9222): String? {
        // Tears down any earlier process, client and network watch, so ready stays false
        // throughout startup.
        stop()
        val state = RootfsManager.state()
        if (state != RootfsManager.RootfsState.READY) return "rootfs 未就绪: $state"
        val nativeDir = ctx.applicationInfo.nativeLibraryDir
        val rootfsDir = File(ctx.filesDir, "rootfs")
        // The proot binary is loaded from the app's native library directory alongside its loader.
        val prootBin = File(nativeDir, "libproot.so").absolutePath
        debugPort = port
        // Created before start because PROOT_TMP_DIR points here.
        File(ctx.filesDir, "tmp").mkdirs()

        val proc = try {
            ProcessBuilder(
                prootBin, "-r", rootfsDir.absolutePath,
                "-0", "-b", "/dev", "-b", "/proc", "-w", "/",
                "/usr/lib/chromium/chromium",
                "--headless=new", "--no-sandbox", "--disable-setuid-sandbox",
                "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-crash-reporter",
                "--disable-in-process-stack-traces",
                "--autoplay-policy=no-user-gesture-required",
                "--user-data-dir=/tmp/chrome-data",
                "--remote-allow-origins=*",
                "--user-agent=Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/155.0.0.0 Safari/537.36",
                "--remote-debugging-port=$port",
            ).apply {
                // Libraries are searched in the prepared directory first, then native libs, then
                // the rootfs /usr/lib.
                environment()["LD_LIBRARY_PATH"] = "${PRootEnv.prepareLibDir(ctx)}:$nativeDir:${rootfsDir.absolutePath}/usr/lib"
                environment()["PROOT_LOADER"] = "$nativeDir/libprootloader.so"
                environment()["PROOT_NO_SECCOMP"] = "1"
                environment()["PROOT_TMP_DIR"] = File(ctx.filesDir, "tmp").absolutePath
                environment()["PATH"] = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"
                // Merging stderr lets the single reader thread drain both streams.
                redirectErrorStream(true)
            }.start()
        } catch (e: Exception) {
            return "chromium 启动失败: ${e.message}"
        }
        chromeProcess = proc
        thread(isDaemon = true) { readStdout(proc) }

        // Each round checks liveness and then the endpoint, so there are at most about 20000/300 ≈
        // 66 attempts, fewer when requests are slow.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // A dead process ends the wait immediately instead of running out the full 20 s.
            if (!proc.isAlive) {
                stop(); return "chromium 提前退出"
            }
            if (fetchJson("http://127.0.0.1:$port/json/version") != null) {
                ready = true
                Log.i("PRootEnv", "cdp: started port=$port")
                return null
            }
            Thread.sleep(300)
        }
        // On timeout the still-running process is destroyed before reporting.
        stop()
        return "调试端口 $port 就绪超时"
    }

    /**
     * 导航到 [url] 并等待页面稳定，使用新建 target 的 CDP 长连接。
     *
     * 步骤：
     * 1. PUT /json/new 拿到新 tab 的 webSocketDebuggerUrl
     * 2. Page.enable 开启事件
     * 3. Page.navigate 发起
     * 4. 轮询 readyState==complete 且 location.href 非空 且 href 连续两帧稳定 (400ms 间隔)
     *
     * 返回 null=成功；非 null=错误消息。
     */
    fun navigate(url: String, timeoutMs: Long): String? {
        if (!ready) return "cdp 未启动"
        // The PUT response carries the new tab's id and webSocketDebuggerUrl.
        val target = httpRequest("PUT", "http://127.0.0.1:$debugPort/json/new")
            ?: return "创建 target 失败"
        val wsUrl = target.optString("webSocketDebuggerUrl", "")
        if (wsUrl.isEmpty()) return "target 无 webSocketDebuggerUrl"
        // The old client and its tab are closed before the new target is adopted, so at most one
        // tab is tracked. The close result is ignored.
        client?.close()
        if (targetId.isNotEmpty()) httpRequest("GET", "http://127.0.0.1:$debugPort/json/close/$targetId")
        targetId = target.optString("id", "")
        val c = try {
            CdpClient(wsUrl)
        } catch (e: Exception) {
            return "WS 连接失败: ${e.message}"
        }
        client = c
        // The listener is installed before Network.enable so that no response events are missed.
        c.eventListener = { m, p -> handleNetworkEvent(m, p) }
        if (networkMatch.isNotEmpty()) {
            try { c.sendCommand("Network.enable", JSONObject()) }
            catch (e: Exception) { Log.w("PRootEnv", "cdp: Network.enable 失败 ${e.message}") }
        }

        val pageResp = try {
            c.sendCommand("Page.enable", JSONObject())
        } catch (e: Exception) {
            return "Page.enable 失败: ${e.message}"
        }
        // An empty response object counts as failure.
        if (pageResp.length() == 0) return "Page.enable 失败"
        val navResp = try {
            // Navigation gets its own 15 s command timeout, independent of timeoutMs.
            c.sendCommand("Page.navigate", JSONObject().put("url", url), timeoutMs = 15_000)
        } catch (e: Exception) {
            return "Page.navigate 失败: ${e.message}"
        }
        // Failures arrive in two forms: a protocol error object, or errorText inside the result,
        // for example when the page fails to load.
        navResp.optJSONObject("error")?.optString("message")?.takeIf { it.isNotEmpty() }
            ?.let { return "导航失败: $it" }
        navResp.optJSONObject("result")?.optString("errorText")?.takeIf { it.isNotEmpty() }
            ?.let { return "导航失败: $it" }
        Log.i("PRootEnv", "cdp: Page.navigate 发起 url=$url")

        // timeoutMs bounds only the polling phase. Tab creation and navigation time are not
        // counted.
        val deadline = System.currentTimeMillis() + timeoutMs
        var lastHref = ""
        var stable = 0
        var nextLog = 0L
        var loggedEvalErr = false
        // Defined outside the while loop so the timeout message can use the last values seen.
        var lastReady = ""
        var lastHrefVal = ""
        var firstReadyErr: String? = null
        var firstHrefErr: String? = null
        // Each round runs two evaluates and then sleeps 400 ms.
        while (System.currentTimeMillis() < deadline) {
            val (readyErr, readyState) = evaluate("document.readyState")
            lastReady = readyState
            // Only the first error of each kind is kept, and it is logged once.
            if (firstReadyErr == null && readyErr != null) firstReadyErr = readyErr
            val (hrefErr, href) = evaluate("location.href")
            lastHrefVal = href
            if (firstHrefErr == null && hrefErr != null) firstHrefErr = hrefErr
            if (!loggedEvalErr && (firstReadyErr != null || firstHrefErr != null)) {
                Log.w(
                    "PRootEnv",
                    "cdp: nav evalErr readyErr=[$firstReadyErr] hrefErr=[$firstHrefErr]（只报一次）",
                )
                loggedEvalErr = true
            }
            // about:blank is excluded because a fresh tab reports it before the navigation
            // commits.
            if (lastReady == "complete" && href.isNotEmpty() && href != "about:blank") {
                // Success needs three matching samples in a row. For example, "complete" with href
                // X at t sets lastHref=X and stable=0, t+400 gives stable=1, and t+800 gives
                // stable=2, returning null. Any redirect resets the count.
                if (href == lastHref) {
                    stable++
                    if (stable >= 2) {
                        Log.i("PRootEnv", "cdp: navigate ok url=$href")
                        return null
                    }
                } else {
                    if (lastHref.isNotEmpty()) Log.i("PRootEnv", "cdp: nav redirect -> $href")
                    lastHref = href; stable = 0
                }
            }
            val now = System.currentTimeMillis()
            // nextLog starts at 0, so the first round logs; after that, logging happens at most
            // every 5 s.
            if (now >= nextLog) {
                Log.i("PRootEnv", "cdp: nav waiting ready=[$lastReady] href=[$href]")
                nextLog = now + 5000
            }
            Thread.sleep(400)
        }
        return "导航超时（${timeoutMs}ms，href=[$lastHrefVal] ready=[$lastReady] lastHref=[$lastHref]）"
    }

    /**
     * Can be called repeatedly: every step tolerates null, and failures from close and destroy are
     * swallowed by runCatching.
     */
    fun stop() {
        ready = false
        networkMatch = ""; networkHits.clear()
        runCatching { client?.close() }
        client = null
        targetId = ""
        runCatching { chromeProcess?.destroy() }
        chromeProcess = null
    }
}
