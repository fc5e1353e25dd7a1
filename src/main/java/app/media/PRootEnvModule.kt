/*
 * Bridges Kuikly render calls to the PRoot, rootfs and Chromium helpers. call picks a branch by
 * method name: the synchronous ones return a string at once, and the asynchronous ones answer
 * through the callback and return null. The companion holds state shared by every instance.
 * watchers lists each module's status callbacks. lastStatus replays the latest progress to late
 * joiners. preparing lets only one background prepare run at a time. grabLock lets only one
 * Chromium session run at once. grab succeeds only after rootfs has reached READY through
 * rootfsWatch or rootfsReload.
 */
package app.media

import android.content.Context
import android.util.Log
import app.cdp.ChromiumLauncher
import app.cdp.GrabSync
import app.cdp.PRootEnv
import app.cdp.RootfsClient
import app.cdp.RootfsManager
import avc.ServerEnv
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import net.norvilor.Platform
import org.json.JSONObject

/**
 * 抓取核心模块（注册名 "NativeChromeModule"）：PRoot + rootfs + Chromium(CDP).
 *
 * 同步: rootfsVersion / grabScriptVersion → 版本号; prootSupported / rootfsInitialized → "true"/"false".
 * 异步: isChromeSupported → {code(0=可用),message}; rootfsReload{withDownload} → {code,message};
 *   rootfsWatch（常驻回调）→ {state,message,probe}; rootfsUnwatch;
 *   grab{text} → {code,message}，code=0 时 message 为 {videoUrl,platform,title,cover,author} 的 JSON 文本.
 */
class PRootEnvModule : KuiklyRenderBaseModule() {

    /**
     * When the module has no context, every method returns null and no callback fires, so an async
     * caller gets no answer at all.
     */
    override fun call(method: String, params: String?, callback: KuiklyRenderCallback?): Any? {
        val ctx = context?.applicationContext ?: return null
        // Missing or malformed params become an empty object, so the opt readers below fall back
        // to their defaults (false, "").
        val p = try { JSONObject(params ?: "{}") } catch (_: Exception) { JSONObject() }
        return when (method) {
            "rootfsVersion" -> RootfsClient.getSavedVersion(ctx)
            "grabScriptVersion" -> GrabSync.resolveVersion(ctx)
            "prootSupported" -> PRootEnv.probe(ctx).isSupported.toString()
            "rootfsInitialized" -> RootfsManager.isInitialized(ctx).toString()
            "isChromeSupported" -> {
                // Only READY counts as usable; any other state gives code -1, with the state name
                // in the message.
                val ready = RootfsManager.state() == RootfsManager.RootfsState.READY
                callback?.invoke(mapOf("code" to if (ready) 0 else -1, "message" to if (ready) "" else "抓取核心未就绪: ${RootfsManager.state()}"))
                null
            }
            "rootfsReload" -> {
                val started = startPrepare(ctx, p.optBoolean("withDownload", false))
                // startPrepare returns false while a prepare is already running, which is reported
                // as code 1 rather than an error.
                callback?.invoke(mapOf("code" to if (started) 0 else 1, "message" to if (started) "" else "正在准备中"))
                null
            }
            "rootfsWatch" -> {
                // The pair stays registered until rootfsUnwatch or onDestroy. Adding the same
                // callback twice makes it fire twice, because the list keeps duplicates.
                if (callback != null) watchers.add(this to callback)
                // The watcher is added before any prepare starts, so it receives the first
                // progress report. READY sends state 3 at once, PREPARING replays the last report,
                // and any other state starts a prepare without download.
                when (RootfsManager.state()) {
                    RootfsManager.RootfsState.READY -> callback?.invoke(status(3, "", false))
                    RootfsManager.RootfsState.PREPARING -> callback?.invoke(lastStatus)
                    else -> startPrepare(ctx, false)
                }
                null
            }
            "rootfsUnwatch" -> {
                // Removes, by identity, every callback this instance registered, and leaves other
                // instances' callbacks in place.
                watchers.removeAll { it.first === this }
                null
            }
            "grab" -> {
                val text = p.optString("text")
                // Runs on a new thread, so the callback fires off the caller's thread. Because
                // grab is synchronized, overlapping requests wait in turn.
                thread(name = "avc-grab") { callback?.invoke(grab(ctx, text)) }
                null
            }
            else -> null
        }
    }

    /**
     * Drops this instance's watchers so the shared static list stops holding and calling it.
     */
    override fun onDestroy() {
        watchers.removeAll { it.first === this }
    }

    /** 打开页面并取出 <video> 地址与页面信息. */
    private fun grab(ctx: Context, text: String): Map<String, Any> = synchronized(grabLock) {
        val url = Regex("https?://\\S+").find(text)?.value
            ?: return mapOf("code" to -1, "message" to "未找到链接")
        if (RootfsManager.state() != RootfsManager.RootfsState.READY) return mapOf("code" to -2, "message" to "抓取核心未就绪")
        // Port 0 asks the system for a free port. The socket is closed again before that port
        // number is handed to launch.
        val port = ServerSocket(0).use { it.localPort }
        // A non-null result is an error text. This return comes before the try, so stop is not
        // called on this path.
        ChromiumLauncher.launch(ctx, port)?.let { return mapOf("code" to -3, "message" to it) }
        // From here on, the finally block calls stop on every path, including the early returns
        // inside the let blocks.
        try {
            // The network watch is started before navigation, and its captured responses are read
            // only after the page script has run.
            ChromiumLauncher.startNetworkWatch(".mp4")
            ChromiumLauncher.navigate(url, 20_000)?.let { return mapOf("code" to -4, "message" to it) }
            val (err, json) = ChromiumLauncher.evaluate(PAGE_INFO_JS)
            if (err != null) return mapOf("code" to -5, "message" to err)
            // An empty script result is treated as an empty object, so the missing fields read as
            // "".
            val info = JSONObject(json.ifEmpty { "{}" })
            // An empty or blob: address cannot be fetched directly. It is replaced by the url of
            // the first captured response, if there is one.
            if (info.optString("videoUrl").let { it.isEmpty() || it.startsWith("blob:") }) {
                ChromiumLauncher.getNetworkResponses().firstOrNull()?.let { info.put("videoUrl", it.optString("url")) }
            }
            if (info.optString("videoUrl").isEmpty()) return mapOf("code" to -6, "message" to "页面中未找到视频")
            info.put("platform", Platform.fromUrl(url).value)
            Log.i("PRootEnv", "grab: ok url=$url video=${info.optString("videoUrl").take(120)}")
            // On success the message is the page info JSON: videoUrl, title, cover and author,
            // plus platform.
            mapOf("code" to 0, "message" to info.toString())
        } catch (e: Exception) {
            // Any exception raised after launch maps to -7, with the exception text appended.
            mapOf("code" to -7, "message" to "抓取失败: ${e.message}")
        } finally {
            ChromiumLauncher.stop()
        }
    }

    companion object {
        /**
         * CopyOnWriteArrayList lets the prepare thread iterate over the list while call threads
         * add and remove entries; each iteration sees a snapshot.
         */
        private val watchers = CopyOnWriteArrayList<Pair<PRootEnvModule, KuiklyRenderCallback>>()
        private val grabLock = Any()
        @Volatile private var lastStatus: Map<String, Any> = status(0, "", false)
        @Volatile private var preparing = false

        private fun status(state: Int, message: String, probe: Boolean): Map<String, Any> =
            mapOf("state" to state, "message" to message, "probe" to probe)

        /** 后台准备 rootfs，进度发给所有监听；已在准备中返回 false. */
        @Synchronized
        private fun startPrepare(ctx: Context, withDownload: Boolean): Boolean {
            // The companion's monitor makes this check-and-set atomic, so two concurrent callers
            // cannot both start a prepare.
            if (preparing) return false
            preparing = true
            // Resets the replayed status before the thread starts, so a watcher that joins now
            // never sees a report from the previous run.
            lastStatus = status(0, "", false)
            thread(name = "avc-rootfs") {
                try {
                    // Each progress report is stored first and then pushed to every registered
                    // watcher, whichever module instance registered it.
                    RootfsManager.prepare(ctx, ServerEnv.resolveBaseUrl(false), withDownload) { state, message, probe ->
                        lastStatus = status(state, message, probe)
                        watchers.forEach { it.second(lastStatus) }
                    }
                } finally {
                    // Cleared even if prepare throws, so a later reload can start again. The
                    // exception itself is not reported to the watchers.
                    preparing = false
                }
            }
            return true
        }

        /** 页面信息：<video> 地址（currentSrc / src / <source>）、标题、封面、作者. */
        private const val PAGE_INFO_JS = """(() => {
  const v = document.querySelector('video');
  const s = v ? (v.currentSrc || v.src || ((v.querySelector('source') || {}).src) || '') : '';
  const m = n => (document.querySelector('meta[property="' + n + '"],meta[name="' + n + '"]') || {}).content || '';
  return JSON.stringify({ videoUrl: s, title: m('og:title') || document.title, cover: m('og:image') || (v ? v.poster : ''), author: m('author') });
})()"""
    }
}
