/*
 * Coordinates one video grab: grab extracts the link, asks the native module whether local
 * grabbing works, claims a task slot, then awaits and parses the native JSON result. On a local
 * miss it reports the failure and submits the URL to the server, which answers directly, or via
 * pollTask when the status is pending or the submit returns 503. One monotonic TimeMark is passed
 * down so every elapsed log measures from the same point. The requestId doubles as the server task
 * id, and claim and report calls are awaited in order but never change the returned outcome.
 */
package app.grab

import app.media2.NativeChromeModule
import avc.AvcApi
import com.tencent.kuikly.core.log.KLog
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.coroutines.delay
import kotlin.coroutines.suspendCoroutine
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import net.norvilor.UrlExtractor
import net.norvilor.UrlParseResult

/**
 * 抓取流程管理器 —— 本地抓取优先 + 服务器兜底。
 *
 * 本地抓取经 [NativeChromeModule] 完成；本地环境不具备或本地未拿到直链时 → 服务器兜底。
 *
 * 任务上报：
 *   本地抓取前 [claimLocalTask] 认领本地任务占位；本地未拿到直链时 [reportLocalTask] 上报失败，再交由服务器继续兜底。
 *   上报失败只记日志，不影响抓取主流程。
 *
 * 每环节耗时由 [TimeMark] 采样，打 AVC-GRAB 日志，便于定位各段时长瓶颈。
 */
object GrabManager {

    private const val TAG = "AVC-GRAB"
    /**
     * At most 150000 / 2500 = 60 polls; the budget counts only these delays, so wall time also
     * includes each request's duration.
     */
    private const val TASK_POLL_INTERVAL_MS = 2500L
    private const val TASK_POLL_BUDGET_MS = 150_000L
    /**
     * Two attempts means one retry; with the 2000 ms gap a report adds at most one 2 s wait beyond
     * request time.
     */
    private const val REPORT_MAX_ATTEMPTS = 2
    private const val REPORT_RETRY_INTERVAL_MS = 2000L

    /** 协议相对 URL（以 "//" 开头）补全为 https: */
    private fun String.normalizeUrl(): String = if (startsWith("//")) "https:$this" else this

    /**
     * 认领本地抓取任务占位 —— 具体逻辑：
     * - 先 URL 过滤：无支持链接 → 不上报
     * - 有效链接 → 提交占位；失败不阻断本地抓取，仅记日志
     */
    private suspend fun claimLocalTask(requestId: String, url: String, parsed: UrlParseResult) {
        if (!parsed.found) {
            KLog.e(TAG, "local: 未提取到链接，跳过占位 requestId=$requestId")
            return
        }

        // Sends the extracted link, the raw input and the platform value; unlike reportLocalTask
        // there is no retry, and the response only feeds the log.
        val resp = AvcApi.instance.grabLocalClaim(requestId, parsed.url, url, parsed.platform.value)
        if (resp.isSuccess) {
            val d = resp.data
            // optInt defaults to -1, so a missing field shows as -1 in the log; null data prints
            // null.
            KLog.i(
                TAG,
                "local: claim OK requestId=$requestId freeRemaining=${d?.optInt("freeRemaining", -1)} points=${d?.optInt("points", -1)}",
            )
        } else {
            KLog.e(
                TAG,
                "local: claim FAIL code=${resp.code} msg=${resp.message} requestId=$requestId（不阻断本地抓取）",
            )
        }
    }

    /**
     * 执行抓取（本地优先 → 服务器兜底）。
     *
     * [onProgress] 汇报「当前抓取阶段」：参数 (phase, step)。phase:0=初始化 1=本地抓取 2=服务兜底。
     *   - step(0)：该阶段开始
     *   - step(1)：该阶段成功
     *   - step(2)：该阶段失败（服务兜底阶段失败为 step(3)）
     *
     * @param requestId 幂等键，默认由 URL 生成
     * @param allowLocal 本地抓取可用开关。false 时跳过探测/占位/本地，直接服务器兜底
     * @return 本地命中 → result=抓取信息；否则为服务器兜底结果（result 或 error）。两种情况 requestId 均为本次 requestId
     */
    suspend fun grab(
        url: String,
        chrome: NativeChromeModule,
        requestId: String = Md5Digest.md5Hex(url),
        allowLocal: Boolean = true,
        onProgress: (phase: Int, step: Int) -> Unit = { _, _ -> },
    ): GrabOutcome {
        // This mark is threaded into grabFromServer, pollTask and buildServerResult, so every
        // elapsed value in the logs counts from the start of this call.
        val t = TimeSource.Monotonic.markNow()
        val parsed = UrlExtractor.parseUrl(url)
        KLog.i(TAG, "grab: start url=$url requestId=$requestId allowLocal=$allowLocal")
        // Emitted before any branch, so every call reports phase 0 step 0 first, even when local
        // grabbing is disabled.
        onProgress(0, 0)

        // allowLocal=false 时跳过探测/占位/本地，直接走服务器兜底
        if (allowLocal) {
            // 环境探测：不具备 → 走服务器兜底
            val (isLocalEnv, local) = checkLocalEnvironment(chrome)
            if (isLocalEnv) {
                onProgress(0, 1)
                // Awaited before the local grab starts, so claim latency delays phase 1; its
                // result is only logged.
                claimLocalTask(requestId, url, parsed)
                // 本地抓取
                onProgress(1, 0)
                // Resumes only when grabText invokes the callback; no timeout is applied at this
                // level.
                val (lCode, lMsg) = awaitLocalUrl(chrome, url)
                // Only code 0 is parsed; any other code leaves info null and lMsg is treated as
                // the native error text.
                val info = if (lCode == 0) parseLocalInfo(lMsg) else null
                if (info != null) {
                    onProgress(1, 1)
                    KLog.i(
                        TAG,
                        "grab: local HIT platform=${info.platform} title=${info.title.take(120)} video=${info.videoUrl.take(120)} elapsed=${t.elapsedNow().inWholeMilliseconds}ms",
                    )
                    // The local path returns here without calling reportLocalSuccess; that report
                    // is a separate public entry point for callers.
                    return GrabOutcome(result = info, requestId = requestId)
                }
                // 本地提取失败：code=0 但无直链时给出固定原因，其它情况保留本地错误信息。上报后交服务器继续兜底
                val localMsg = if (lCode == 0) "本地结果无有效视频直链" else lMsg
                onProgress(1, 2)
                KLog.i(TAG, "grab: local MISS code=$lCode（${lMsg.take(120)}）→ 服务器兜底 elapsed=${t.elapsedNow().inWholeMilliseconds}ms")
                // With status fail and empty data, reportLocalTask sends null data; the report,
                // including its possible retry wait, finishes before the server submit begins.
                reportLocalTask(requestId, url, parsed, "fail", "", localMsg)
                // 本地未拿到直链 → 交服务器兜底
            } else {
                onProgress(0, 2)
                KLog.i(TAG, "grab: 本地环境不具备（$local）→ 服务器兜底 elapsed=${t.elapsedNow().inWholeMilliseconds}ms")
            }
        } else {
            // Same step as a missing environment, so progress listeners cannot tell the two cases
            // apart; only the log differs.
            onProgress(0, 2)
            KLog.i(TAG, "grab: 本地抓取不可用（鸿蒙端）→ 服务器兜底 elapsed=${t.elapsedNow().inWholeMilliseconds}ms")
        }

        // 服务器兜底：拿到结果才算成功（step=1），否则 step=3
        onProgress(2, 0)
        KLog.i(TAG, "grab: fallback server requestId=$requestId")
        val server = grabFromServer(url, requestId, t)
        // Server failure uses step 3, not 2, so listeners can distinguish it from a failed local
        // phase.
        onProgress(2, if (server.result != null) 1 else 3)
        // Outcomes from grabFromServer are built without requestId, so it is filled in here; the
        // local hit path sets it directly.
        return server.copy(requestId = requestId)
    }

    /** 本地环境探测，返回 (是否具备, 原因) */
    private suspend fun checkLocalEnvironment(chrome: NativeChromeModule): Pair<Boolean, String> {
        // Suspends until checkChromeSupported calls back; its Boolean becomes the first element,
        // the reason string the second.
        return suspendCoroutine { cont ->
            chrome.checkChromeSupported(GrabBoolCallback(cont))
        }
    }

    /** 本地抓取 URL，返回 (code, 结果)；code=0 时结果为抓取信息 JSON */
    private suspend fun awaitLocalUrl(chrome: NativeChromeModule, url: String): Pair<Int, String> {
        return suspendCoroutine { cont ->
            chrome.grabText(url, GrabIntCallback(cont))
        }
    }

    /**
     * 服务器兜底：提交 → status 分支。
     *   - success → 直接出结果
     *   - pending → 任务仍在执行，走轮询（[pollTask]）
     *   - 其它状态 → error=原因
     *   - 提交返回 HTTP 503（任务可能已提交）→ 走轮询兜底（[pollTask]）
     */
    private suspend fun grabFromServer(url: String, requestId: String, timer: TimeMark): GrabOutcome {
        // requestId acts as the idempotency key here and is later reused unchanged as the task id
        // for polling.
        val resp = AvcApi.instance.grab(url, requestId)
        if (!resp.isSuccess) {
            // 503：任务可能已提交 → 直接进轮询
            if (resp.code == 503) {
                KLog.i(TAG, "server: submit 503（任务可能已提交）→ 轮询兜底 requestId=$requestId")
                return pollTask(requestId, timer)
            }
            // Prefers message, then msg; when message is empty and msg is null, err is empty and
            // the fixed default error text is returned.
            val err = resp.message.ifEmpty { resp.msg ?: "" }
            KLog.e(TAG, "server: submit business-fail code=${resp.code} err=$err requestId=$requestId")
            return GrabOutcome(error = err.ifEmpty { "抓取失败" })
        }
        val d = resp.data
            ?: run {
                KLog.e(TAG, "server: submit resp 无 data requestId=$requestId")
                return GrabOutcome(error = "服务响应异常")
            }
        val status = d.optString("status")
        KLog.i(TAG, "server: submit resp status=$status elapsed=${timer.elapsedNow().inWholeMilliseconds}ms requestId=$requestId")
        // success with a missing or unparseable result still ends as an error through
        // buildServerResult; an empty or unknown status falls to the else branch.
        return when (status) {
            "success" -> buildServerResult(d.optJSONObject("result"), timer)
            "pending" -> pollTask(requestId, timer)
            else -> {
                val err = d.optString("error").ifEmpty { "抓取失败" }
                KLog.e(TAG, "server: submit fail status=$status err=$err requestId=$requestId")
                GrabOutcome(error = err)
            }
        }
    }

    /** 由服务端 result 构建抓取结果（result 为空或解析不出视频直链 → error） */
    private fun buildServerResult(ri: JSONObject?, timer: TimeMark): GrabOutcome {
        // A null result object skips parsing, so it and an unparseable object give the same
        // empty-result error.
        val result = ri?.let { r ->
            parseServerInfo(r)
        }
        if (result != null) {
            KLog.i(
                TAG,
                "server: done total=${timer.elapsedNow().inWholeMilliseconds}ms platform=${result.platform} title=${result.title.take(120)} video=${result.videoUrl.take(120)}",
            )
            return GrabOutcome(result = result)
        }
        KLog.e(TAG, "server: done result 为空 total=${timer.elapsedNow().inWholeMilliseconds}ms")
        return GrabOutcome(error = "抓取结果为空")
    }

    /**
     * 将本地抓取返回的 JSON 解析为抓取信息（非 JSON 或无 videoUrl → null）。
     *   - platform：为空时标记为 "unknown"
     *   - videoUrl：本地提取到的视频直链
     *   - duration 固定为 0，isHtml 固定为 true
     */
    private fun parseLocalInfo(content: String): GrabResult? {
        // Malformed JSON returns null just like a missing videoUrl, so grab reports both with the
        // fixed no-direct-link reason.
        val root = try {
            JSONObject(content)
        } catch (e: Exception) {
            return null
        }
        val videoUrl = root.optString("videoUrl").normalizeUrl()
        if (videoUrl.isEmpty()) return null
        val platform = root.optString("platform").ifEmpty { "unknown" }
        val title = root.optString("title")
        val cover = root.optString("cover")
        val author = root.optString("author")
        return GrabResult(platform, title, cover, videoUrl, author, duration = 0, isHtml = true)
    }

    /**
     * 将服务端 result 对象映射为抓取信息，并提取 extractSource 音视频 URL 池：
     *   - videoUrl：优先 ossUrl；无则取 videoUrl；再无则从 extractSource 视频池自动选取
     *   - audioUrl：audioUrl；为空时从 extractSource 音频池自动选取
     *   - extractSource：原始全量 URL 池
     * 无可拿视频 URL（ossUrl/videoUrl/extractSource 全空）→ null。
     */
    private fun parseServerInfo(result: JSONObject): GrabResult? {
        // Without an extractSource object both pool fallbacks below yield an empty string.
        val extractSource = result.optJSONObject("extractSource")?.let {
            ExtractSource(
                videoUrls = readUrlList(it, "videoUrls"),
                audioUrls = readUrlList(it, "audioUrls"),
            )
        }
        var videoUrl = result.optString("ossUrl").ifEmpty { result.optString("videoUrl") }.normalizeUrl()
        if (videoUrl.isEmpty()) {
            // 回退 extractSource.videoUrls 自动选取
            videoUrl = extractSource?.videoUrls?.firstOrNull().orEmpty()
        }
        // This is the only rejection point for a server result; missing audio, title or cover
        // never reject it.
        if (videoUrl.isEmpty()) return null
        // audioUrl 为空时回退 extractSource.audioUrls 自动选取
        var audioUrl = result.optString("audioUrl").normalizeUrl()
        // Pool entries are already normalized and de-duplicated by readUrlList, so the first one
        // is taken as is.
        if (audioUrl.isEmpty()) {
            audioUrl = extractSource?.audioUrls?.firstOrNull().orEmpty()
        }
        // Cover is normalized here but not in parseLocalInfo; duration falls back to 0 when
        // absent.
        return GrabResult(
            platform = result.optString("platform").ifEmpty { "unknown" },
            title = result.optString("title"),
            cover = result.optString("cover").normalizeUrl(),
            videoUrl = videoUrl,
            author = result.optString("author"),
            duration = result.optInt("duration", 0),
            isHtml = false,
            audioUrl = audioUrl,
            extractSource = extractSource,
        )
    }

    /**
     * 每 [TASK_POLL_INTERVAL_MS] 轮询一次服务器任务，直到 success / fail / timeout / not_found。
     * 客户端总预算硬上限 [TASK_POLL_BUDGET_MS]：超限报超时。
     * 轮询请求失败只记日志并继续。
     */
    private suspend fun pollTask(taskId: String, timer: TimeMark): GrabOutcome {
        // waitedMs grows only by the fixed interval, never by request time.
        var waitedMs = 0L
        var attempt = 0
        while (true) {
            // Waits before the first request, so even a task that has already finished costs at
            // least 2.5 s.
            delay(TASK_POLL_INTERVAL_MS)
            waitedMs += TASK_POLL_INTERVAL_MS
            attempt++
            val resp = AvcApi.instance.grabTask(taskId)
            // A failed request still counts toward the budget, since waitedMs was already
            // advanced.
            if (!resp.isSuccess) {
                // 轮询请求失败：仅记日志，继续
                KLog.e(TAG, "server: task poll #$attempt code=${resp.code}（网络抖动，继续）elapsed=${waitedMs}ms")
            } else {
                val d = resp.data
                // A response without data is treated like pending and polling continues.
                if (d != null) {
                    val status = d.optString("status")
                    // 仅非 pending 状态才打印，避免刷屏
                    if (status != "pending") {
                        KLog.i(TAG, "server: task poll #$attempt status=$status elapsed=${waitedMs}ms requestId=$taskId")
                    }
                    // An empty or unrecognized status matches no branch and falls through to the
                    // budget check.
                    when (status) {
                        "success" -> return buildServerResult(d.optJSONObject("result"), timer)
                        "fail", "timeout" -> {
                            val err = d.optString("error").ifEmpty { "抓取失败" }
                            KLog.e(TAG, "server: task TERMINAL status=$status err=$err requestId=$taskId")
                            return GrabOutcome(error = err)
                        }
                        "not_found" -> {
                            KLog.e(TAG, "server: task not_found requestId=$taskId")
                            return GrabOutcome(error = "任务不存在")
                        }
                        // 其它状态（如 pending）→ 继续轮询
                    }
                }
            }
            // Checked after handling the response; on attempt 60 waitedMs reaches 150000, so a
            // terminal status from that poll still wins over the timeout.
            if (waitedMs >= TASK_POLL_BUDGET_MS) {
                KLog.e(TAG, "server: task poll 超预算 ${TASK_POLL_BUDGET_MS}ms（$attempt 次）→ 失败 requestId=$taskId")
                return GrabOutcome(error = "抓取超时，请稍后重试")
            }
        }
    }

    /**
     * 查询一次服务端任务状态（不重新提交抓取）。
     * 返回 data.status；请求失败或无 data 时返回 ""。
     */
    suspend fun queryTaskStatus(taskId: String): String {
        val resp = AvcApi.instance.grabTask(taskId)
        // A failed request and a missing status both return an empty string, so callers cannot
        // tell them apart.
        if (!resp.isSuccess) return ""
        return resp.data?.optString("status").orEmpty()
    }

    /** 读取 JSONArray 字段为 URL 字符串列表（逐条 normalizeUrl，去空去重） */
    private fun readUrlList(obj: JSONObject, key: String): List<String> {
        // A missing key or non-array value yields an empty list.
        val arr = obj.optJSONArray(key) ?: return emptyList()
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            // A null element becomes empty and is dropped; contains keeps the first occurrence in
            // input order, so firstOrNull later picks the earliest valid URL.
            val u = arr.optString(i)?.normalizeUrl() ?: ""
            if (u.isNotEmpty() && !out.contains(u)) out.add(u)
        }
        return out
    }

    // ---------------- 本地抓取结果上报 ----------------

    /** requestId 为空或未提取到链接时跳过；否则构建抓取信息 JSONObject 并调 [reportLocalTask]（status=success） */
    suspend fun reportLocalSuccess(requestId: String, url: String, info: GrabResult) {
        // The empty requestId check runs before any URL parsing.
        if (requestId.isEmpty()) {
            KLog.e(TAG, "local: requestId 为空，跳过成功提报")
            return
        }
        // Parsed again from the raw URL, so callers pass only the URL; parsed.url and the platform
        // feed the report.
        val parsed = UrlExtractor.parseUrl(url)
        if (!parsed.found) {
            KLog.e(TAG, "local: 未提取到链接，跳过成功提报 requestId=$requestId")
            return
        }
        // Only these five fields are sent; audioUrl, duration and extractSource are not included.
        val data = JSONObject().apply {
            put("platform", info.platform)
            put("title", info.title)
            put("cover", info.cover)
            put("author", info.author)
            put("videoUrl", info.videoUrl)
        }
        reportLocalTask(requestId, url, parsed, "success", data.toString(), "")
    }
    /**
     * 上报本地抓取结果 —— 具体逻辑：
     * - 参数：requestId / status(success|fail) / url(提取) / platform / data / message(错误信息)
     * - 内置一次重传（间隔 [REPORT_RETRY_INTERVAL_MS]）；仍失败仅记日志
     */
    private suspend fun reportLocalTask(
        requestId: String,
        url: String,
        parsed: UrlParseResult,
        status: String,
        data: String,
        message: String,
    ) {
        // 无有效链接 → 不上报
        if (!parsed.found) return
        // 仅 success 时解析 data 为 JSON，否则传 null
        val dataObj = (if (status == "success") {
            // Malformed success data becomes null, but the report is still sent.
            try {
                JSONObject(data)
            } catch (e: Exception) {
                null
            }
        } else null)
        // attempt counts from 1, so logs read attempt=1 and attempt=2.
        repeat(REPORT_MAX_ATTEMPTS) { i ->
            val attempt = i + 1
            // The message is cut to 1024 characters before sending, alongside the same extracted
            // link and platform the claim used.
            val resp = AvcApi.instance.grabLocalReport(
                requestId, status, parsed.url, url, parsed.platform.value,
                dataObj,
                message.take(1024),
            )
            if (resp.isSuccess) {
                val d = resp.data
                KLog.i(TAG, "local: report OK status=$status attempt=$attempt data=${d?.toString()?.take(200)} requestId=$requestId")
                // Returning here stops further attempts after the first success.
                return
            }
            KLog.e(TAG, "local: report FAIL status=$status attempt=$attempt code=${resp.code} msg=${resp.message} requestId=$requestId")
            // No wait after the last failure, so the method returns as soon as the final attempt
            // fails.
            if (attempt < REPORT_MAX_ATTEMPTS) delay(REPORT_RETRY_INTERVAL_MS)
        }
    }
}
