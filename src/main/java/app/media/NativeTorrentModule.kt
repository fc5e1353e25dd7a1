/*
 * Each call is queued on one background worker: the params are parsed, routed by method in handle,
 * and the result or an error map goes to the callback, while call itself returns null. Magnet
 * tasks go to NativeTorrent once ensureEngine has started it. Http downloads are HttpTask objects
 * kept in a companion map, so queryProgress merges both kinds into one list. Each HttpTask
 * downloads on its own daemon thread, and a generation counter lets pause or a new start stop an
 * older thread at its next read.
 */
package app.media

import android.content.Context
import android.os.Environment
import cn.calviria.app.avc.NativeTorrent
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 下载模块（磁力与 http 直链），注册名 "NativeTorrentModule"。
 * 磁力/种子任务交给 NativeTorrent（avc_rqbit）；http 直链由本模块每个任务一个线程下载，暂停即停止，继续时按 Range 续传。
 * 结果均通过 callback 异步返回，字段与 app.media2.TorrentModule 的解析一致。
 */
class NativeTorrentModule : KuiklyRenderBaseModule() {

    override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? {
        val json = try {
            JSONObject(params ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        val ctx = context?.applicationContext
        // The single worker runs calls one at a time in arrival order, so a slow engine call
        // delays later calls, progress queries included.
        worker.execute {
            val result = try {
                handle(method, json, ctx)
            } catch (e: Throwable) {
                // Any throwable, errors included, becomes a failure map, so the callback still
                // fires.
                mapOf("code" to -1, "ok" to false, "msg" to (e.message ?: "下载模块出错"))
            }
            callback?.invoke(result)
        }
        return null
    }

    private fun handle(method: String, p: JSONObject, ctx: Context?): Any? {
        val id = p.optString("id", "")
        // The id is checked against http tasks first. An id found here is served by its HttpTask,
        // and any other id goes to NativeTorrent.
        val http = synchronized(httpTasks) { httpTasks[id] }
        return when (method) {
            "addMagnetDownload" -> {
                if (!ensureEngine(ctx)) mapOf("code" to -1, "id" to "", "msg" to "下载组件未就绪")
                else NativeTorrent.addTorrent(p.optString("magnet", ""))
            }
            "addHttpDownload" -> addHttpDownload(p.optString("url", ""), ctx)
            "queryProgress" -> {
                // Engine tasks come first, then http tasks in the order they were added, because
                // the map is a LinkedHashMap.
                val tasks = if (ensureEngine(ctx)) JSONObject(NativeTorrent.queryProgress()).optJSONArray("tasks") ?: JSONArray() else JSONArray()
                synchronized(httpTasks) { httpTasks.values.forEach { tasks.put(it.toJson()) } }
                JSONObject().put("tasks", tasks).toString()
            }
            "listFiles" -> when {
                http != null -> JSONObject().put("files", JSONArray().put(JSONObject().put("path", http.file.path)
                    .put("size", http.total).put("progressBytes", http.done))).toString()
                ensureEngine(ctx) -> NativeTorrent.listFiles(id)
                else -> JSONObject().put("files", JSONArray()).toString()
            }
            "pauseTask" -> mapOf("ok" to if (http != null) http.pause() else ensureEngine(ctx) && NativeTorrent.pauseTask(id))
            "resumeTask" -> mapOf("ok" to if (http != null) http.start() else ensureEngine(ctx) && NativeTorrent.resumeTask(id))
            // 取消：停止并移除任务，保留已下载的文件
            "cancelTask" -> mapOf("ok" to removeTask(id, false, ctx))
            "removeTask" -> mapOf("ok" to removeTask(id, p.optBoolean("deleteFiles", false), ctx))
            "openStream", "startStream" -> {
                val url = when {
                    // For an http task the stream "url" is the local file path.
                    http != null -> http.file.path
                    ensureEngine(ctx) -> NativeTorrent.openStream(id, p.optInt("index", 0)) ?: ""
                    else -> ""
                }
                mapOf("url" to url, "msg" to if (url.isEmpty()) "创建播放流失败" else "")
            }
            else -> mapOf("code" to -1, "ok" to false, "msg" to "方法不存在")
        }
    }

    private fun addHttpDownload(url: String, ctx: Context?): Map<String, Any> {
        // Only http or https links pass, in any letter case, with at least one character after the
        // scheme.
        if (ctx == null || !url.matches(Regex("(?i)https?://.+"))) return mapOf("code" to -1, "id" to "", "msg" to "链接无效")
        // When external storage gives no directory, files go to an internal "downloads" folder.
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(ctx.filesDir, "downloads")
        dir.mkdirs()
        // The last path segment is URL-decoded and characters not allowed in file names become
        // underscores. For example, .../a%2Fb.mp4 decodes to a/b.mp4 and is stored as a_b.mp4.
        val raw = URLDecoder.decode(URL(url).path.substringAfterLast('/'), "UTF-8").replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val name = raw.ifBlank { "download_${System.currentTimeMillis()}" }
        var file = File(dir, name)
        var n = 1
        // A name that clashes with a file on disk or with another task's file gets a counter
        // before its extension: movie.mp4 becomes movie(1).mp4, then movie(2).mp4. A name without
        // a dot gets (n) appended.
        while (file.exists() || synchronized(httpTasks) { httpTasks.values.any { it.file == file } }) {
            file = File(dir, name.substringBeforeLast('.') + "($n)" + (if (name.contains('.')) "." + name.substringAfterLast('.') else ""))
            n++
        }
        // The running counter keeps ids distinct when two tasks are created in the same
        // millisecond.
        val task = HttpTask("http-${System.currentTimeMillis()}-${seq++}", url, file)
        synchronized(httpTasks) { httpTasks[task.id] = task }
        task.start()
        return mapOf("code" to 0, "id" to task.id, "msg" to "")
    }

    private fun removeTask(id: String, deleteFiles: Boolean, ctx: Context?): Boolean {
        // Once the entry is gone, later calls with this id are handed to NativeTorrent.
        val http = synchronized(httpTasks) { httpTasks.remove(id) }
        if (http == null) return ensureEngine(ctx) && NativeTorrent.removeTask(id, deleteFiles)
        // pause bumps the generation, so the download thread stops at its next block. The file is
        // deleted only when deleteFiles is set.
        http.pause()
        if (deleteFiles) http.file.delete()
        return true
    }

    /** 启动 avc_rqbit（已启动时直接返回），数据放在 filesDir/torrent */
    private fun ensureEngine(ctx: Context?): Boolean {
        // Returns false without touching native code when there is no context or the native
        // library is not loaded.
        if (ctx == null || !NativeTorrent.loaded) return false
        // Locking on the companion serialises setup across module instances. TLS setup is retried
        // on later calls until it succeeds, while init runs on every call.
        synchronized(NativeTorrentModule) {
            if (!tlsReady) tlsReady = NativeTorrent.initTls(ctx)
            return NativeTorrent.init(File(ctx.filesDir, "torrent").path)
        }
    }

    /** 一个 http 直链任务；state 为 downloading/paused/error/finished */
    private class HttpTask(val id: String, val url: String, val file: File) {
        @Volatile var state = "downloading"
        @Volatile var error = ""
        @Volatile var done = 0L
        @Volatile var total = 0L
        @Volatile var speed = 0L
        /**
         * Each start or pause increments this. A download thread keeps working only while it still
         * matches the value it was started with.
         */
        @Volatile private var generation = 0
        private val lock = Any()

        fun start(): Boolean {
            // A finished task is never restarted, and resuming it just reports success.
            if (state == "finished") return true
            val gen = ++generation
            state = "downloading"
            error = ""
            // As a daemon thread it does not keep the process alive.
            Thread({ run(gen) }, "http-download").apply { isDaemon = true }.start()
            return true
        }

        fun pause(): Boolean {
            generation++
            speed = 0
            // Only a running task becomes paused. An error or finished state is kept, so progress
            // still shows how the task ended.
            if (state == "downloading") state = "paused"
            return true
        }

        // 同一任务同时只有一个线程写文件：新线程等旧线程在下一块数据处退出
        private fun run(gen: Int) {
            synchronized(lock) { download(gen) }
        }

        private fun download(gen: Int) {
            // If a pause or a newer start arrived while this thread waited for the lock, it exits
            // without touching the network.
            if (gen != generation) return
            try {
                // The bytes already on disk set the Range request: with 1000 bytes it asks for
                // bytes=1000-.
                val have = if (file.exists()) file.length() else 0L
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
                val code = conn.responseCode
                // A 416 answer to a range request means the file is taken as complete, and the
                // task finishes at its on-disk size.
                if (code == 416 && have > 0) {
                    conn.disconnect()
                    done = have
                    total = have
                    state = "finished"
                    return
                }
                if (code !in 200..299) {
                    conn.disconnect()
                    throw IOException("HTTP $code")
                }
                // Only 206 means the server honoured the range. A plain 200 rewrites the file from
                // byte 0.
                val append = code == 206
                val length = conn.contentLengthLong
                done = if (append) have else 0L
                // The total is the resume offset plus the remaining length: having 1000 bytes with
                // a Content-Length of 4000 gives 5000. An unknown length leaves the total at 0.
                total = if (length >= 0) done + length else 0L
                conn.inputStream.use { input ->
                    FileOutputStream(file, append).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var mark = System.nanoTime()
                        var markBytes = done
                        while (true) {
                            // This is checked before every 64 KB read, so a pause takes effect
                            // within one block and leaves the bytes written so far for a later
                            // Range resume.
                            if (gen != generation) return
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            val now = System.nanoTime()
                            if (now - mark >= 1_000_000_000L) {
                                // Speed is measured over windows of at least one second: 3,000,000
                                // bytes in 1.5 s gives 2,000,000 bytes per second.
                                speed = (done - markBytes) * 1_000_000_000L / (now - mark)
                                mark = now
                                markBytes = done
                            }
                        }
                    }
                }
                // A stream that ends short of the announced length counts as a failure, so the
                // task shows an error instead of finished and can be resumed.
                if (total > 0 && done < total) throw IOException("连接中断")
                // When the length was unknown, the received byte count becomes the total.
                total = done
                speed = 0
                state = "finished"
            } catch (e: Exception) {
                // An exception in a thread already replaced by a pause or a new start is ignored,
                // so it cannot overwrite their state.
                if (gen == generation) {
                    speed = 0
                    state = "error"
                    error = "下载失败: ${e.message}"
                }
            }
        }

        /**
         * progress is a 0 to 1 fraction: 2500 of 5000 bytes gives 0.5. It is -1.0 while the total
         * is unknown.
         */
        fun toJson(): JSONObject = JSONObject().put("id", id).put("name", file.name).put("kind", "http")
            .put("state", state).put("progress", if (total > 0) done.toDouble() / total else -1.0)
            .put("progressBytes", done).put("totalBytes", total).put("speedBytes", speed).put("error", error)
            .put("filePath", file.path).put("finished", state == "finished")
    }

    /**
     * This state outlives any single module instance, so tasks, the id counter and the TLS flag
     * last for the whole process. Every shown access to httpTasks holds its own lock.
     */
    companion object {
        /** http 任务在各页面的模块实例之间共享 */
        private val httpTasks = LinkedHashMap<String, HttpTask>()
        private var seq = 0
        /**
         * Set once TLS setup succeeds, so ensureEngine does not repeat it.
         */
        private var tlsReady = false
        /**
         * One worker serves every module instance, so calls from all pages wait in the same queue.
         */
        private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "NativeTorrentModule").apply { isDaemon = true } }
    }
}
