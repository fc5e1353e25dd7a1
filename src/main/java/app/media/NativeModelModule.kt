/*
 * Locates, hashes and fetches model or font files in the app's private files directory for a
 * Kuikly render module. dir, localPath and sha256 answer synchronously through call. ensure starts
 * a worker thread that either reports an already valid local file or streams the download into a
 * ".part" sibling, resuming with an HTTP Range request when partial data remains. postResult sends
 * every event to the main looper, so callbacks never run on the worker thread.
 */
package app.media

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * 「模型 / 字体」下载 + sha256 校验 模块
 *
 * ========== 同步方法（同步返回值） ==========
 *   dir({kind})            → 模型/字体存放目录绝对路径
 *   localPath({kind,name}) → 本地已存在文件绝对路径；不存在返回 ""
 *   sha256({kind,name})    → 本地文件的 SHA-256（失败/不存在返回 ""）
 *
 * ========== 异步方法（回调） ==========
 *   ensure({kind,name,url,size,sha256,headers}, callback)
 *     若本地已存在且校验通过（sha256 优先，否则大小）→ 回调 { event:"done", path }
 *     否则后台线程下载：断点续传（未完成 .part，HTTP Range）+ 周期性 event:"progress"
 *       （按增量节流）、完成后校验并 rename；失败回调 { event:"error", message }。
 */
class NativeModelModule : KuiklyRenderBaseModule() {

    /**
     * Tied to the main looper so every callback runs on the UI thread, whichever thread produced
     * it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Each payload is parsed leniently, so null or malformed data acts like an empty object and
     * its fields default to "" or 0.
     */
    override fun call(method: String, data: String?, callback: ((Any?) -> Unit)?): Any? {
        return when (method) {
            "dir" -> getModelDir(parseJson(data).optString("kind"))
            "localPath" -> localPath(parseJson(data))
            "sha256" -> sha256(resolveFile(parseJson(data)))
            "ensure" -> {
                // The outcome arrives later as events; true only means the request was started.
                ensure(parseJson(data), callback)
                true
            }
            else -> callback?.invoke(mapOf("code" to -1, "message" to "方法不存在"))
        }
    }

    /** kind: font → fonts/，否则 → models/ */
    fun getModelDir(kind: String): String {
        // Without a context there is no files directory, and resolveFile treats "" as failure.
        val ctx = context ?: return ""
        // Any kind other than exactly "font", including an empty one, maps to models.
        val name = if (kind == "font") "fonts" else "models"
        val dir = File(ctx.filesDir, name)
        if (!dir.exists()) dir.mkdirs()
        return dir.absolutePath
    }

    fun resolveFile(p: JSONObject): File? {
        val kind = p.optString("kind")
        val name = p.optString("name")
        if (!isSafeName(name)) return null
        val dirPath = getModelDir(kind)
        if (dirPath.isEmpty()) return null
        return File(dirPath, name)
    }

    fun localPath(p: JSONObject): String {
        val file = resolveFile(p) ?: return ""
        return if (file.exists() && file.isFile) file.absolutePath else ""
    }

    /**
     * Keeps the name a single entry inside the directory: "a/b.bin", "x..y" and ".part" fail, and
     * "model.bin" passes.
     */
    fun isSafeName(name: String): Boolean {
        return name.isNotEmpty() && !name.contains('/') && !name.contains('\\')
            && !name.contains("..") && !name.startsWith(".")
    }

    /** 流式计算 sha256；失败/不存在返回 "" */
    fun sha256(file: File?): String {
        if (file == null || !file.exists() || !file.isFile) return ""
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(256 * 1024)
                var n: Int
                while (input.read(buf).also { n = it } > 0) digest.update(buf, 0, n)
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters that compare
            // directly with the lowercased hash from ensure.
            digest.digest().joinToString("") { String.format("%02x", it) }
        } catch (e: Exception) {
            Log.w(TAG, "sha256 failed: ${file.absolutePath}, ${e.message}")
            ""
        }
    }

    /** 完整校验：sha256（优先）/ 大小 */
    fun isValid(file: File, size: Long, sha256: String): Boolean {
        // An empty file is never valid, even when no size or hash is expected.
        if (!file.exists() || file.length() == 0L) return false
        // When a hash is given, the size is not checked.
        if (sha256.isNotEmpty()) return sha256(file) == sha256
        if (size > 0) return file.length() == size
        return true
    }

    fun ensure(p: JSONObject, callback: ((Any?) -> Unit)?) {
        val file = resolveFile(p)
        val url = p.optString("url")
        if (file == null || url.isEmpty()) {
            postResult(callback, mapOf("event" to "error", "message" to "参数非法"))
            return
        }
        val size = p.optLong("size", 0L)
        // Lowercased to match the hex output of sha256.
        val sha256 = p.optString("sha256").trim().lowercase()
        val headers = p.optJSONObject("headers")
        Thread {
            // Requests for the same target run one at a time, so they never share the .part file.
            synchronized(FILE_LOCKS.getOrPut(file.absolutePath) { Any() }) {
                ensureFile(file, size, sha256, url, headers, callback)
            }
        }.start()
    }

    private fun ensureFile(file: File, size: Long, sha256: String, url: String,
                           headers: JSONObject?, callback: ((Any?) -> Unit)?) {
        try {
            if (file.exists() && isValid(file, size, sha256)) {
                Log.i(TAG, "ensure: local ok ${file.name}")
                postResult(callback, mapOf("event" to "done", "path" to file.absolutePath))
                return
            }
            // An invalid final file is removed, but the .part file is kept so the download can
            // resume.
            file.delete()
            downloadFile(file, url, headers, size, sha256, callback)
        } catch (e: Exception) {
            Log.w(TAG, "ensure failed: ${file.name}, ${e.message}")
            postResult(callback, mapOf("event" to "error", "message" to (e.message ?: "下载失败")))
        }
    }

    /**
     * 增量流式下载到 .part。
     * 断点续传：存在 .part 时发 Range；校验通过后 rename（失败则复制）。
     */
    fun downloadFile(file: File, url: String, headers: JSONObject?,
                     expectedSize: Long, expectedSha56: String, callback: ((Any?) -> Unit)?) {
        val tmp = File(file.parentFile, file.name + ".part")
        var downloaded = if (tmp.exists()) tmp.length() else 0L
        // A partial file at or past the expected size cannot be resumed, so the download restarts.
        // For example, expecting 1000 bytes with 1000 already in .part sends no Range header.
        if (expectedSize > 0 && downloaded >= expectedSize) { tmp.delete(); downloaded = 0L }
        Log.i(TAG, "download: ${file.name}, resume from $downloaded")

        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 30000
            readTimeout = 60000
            if (downloaded > 0) setRequestProperty("Range", "bytes=$downloaded-")
            if (headers != null) {
                val keys = headers.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = headers.optString(k)
                    // Caller headers with empty values are skipped. The others are set after
                    // Range, so a caller's Range header replaces it.
                    if (v.isNotEmpty()) setRequestProperty(k, v)
                }
            }
            connect()
        }

        try {
            val code = conn.responseCode
            // Only 206 means the range was honoured. A 200 carries the whole body, so the count
            // resets and the old partial is truncated below.
            val resumed = code == HttpURLConnection.HTTP_PARTIAL
            if (code != HttpURLConnection.HTTP_OK && !resumed) throw IOException("HTTP $code")
            if (!resumed) downloaded = 0L

            val contentLength = conn.contentLength.toLong()
            // When resuming, the content length covers only the rest, so the bytes already held
            // are added: 400 stored plus 600 remaining gives 1000. An unknown length gives -1.
            val total = if (contentLength >= 0) downloaded + contentLength else -1L

            conn.inputStream.use { input ->
                val out = if (downloaded > 0 && resumed) {
                    RandomAccessFile(tmp, "rw").also { it.seek(tmp.length()) }
                } else {
                    tmp.delete()
                    RandomAccessFile(tmp, "rw")
                }
                out.use { raf ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    var lastReport = 0L
                    while (input.read(buf).also { n = it } > 0) {
                        raf.write(buf, 0, n)
                        downloaded += n
                        // At most one progress event per 256 KB. With 64 KB reads, every fourth
                        // chunk reports.
                        if (downloaded - lastReport >= 256 * 1024) {
                            lastReport = downloaded
                            postResult(callback, mapOf(
                                "event" to "progress", "received" to downloaded, "total" to total))
                        }
                    }
                }
            }
            // This final event reports the exact count even when the last stretch was below the
            // throttle.
            postResult(callback, mapOf(
                "event" to "progress", "received" to downloaded, "total" to total))

            // --- 完整性校验 ---
            if (expectedSize > 0 && tmp.length() != expectedSize) {
                throw IOException("文件大小不匹配（${tmp.length()}/${expectedSize}）")
            }
            if (expectedSha56.isNotEmpty()) {
                if (sha256(tmp) != expectedSha56) {
                    // On a hash mismatch the partial file is deleted, so the next attempt starts
                    // over instead of resuming bad data.
                    tmp.delete()
                    throw IOException("文件校验失败")
                }
            }

            file.delete()
            // If the rename fails, the bytes are copied to the final path and the partial file is
            // removed.
            if (!tmp.renameTo(file)) {
                tmp.inputStream().use { i -> file.outputStream().use { o -> i.copyTo(o) } }
                tmp.delete()
            }
            Log.i(TAG, "download done: ${file.absolutePath} (${file.length()} bytes)")
            postResult(callback, mapOf("event" to "done", "path" to file.absolutePath))
        } finally {
            // Runs on every path, including when an exception is thrown.
            conn.disconnect()
        }
    }

    /** 在主线程回调 */
    fun postResult(callback: ((Any?) -> Unit)?, result: Map<String, Any>) {
        mainHandler.post { callback?.invoke(result) }
    }

    private fun parseJson(data: String?): JSONObject {
        // Null data becomes "{}" and a parse error becomes an empty object, so call never throws
        // on bad JSON.
        return try { JSONObject(data ?: "{}") } catch (e: Exception) { JSONObject() }
    }

    companion object {
        private const val TAG = "NativeModelModule"
        private val FILE_LOCKS = ConcurrentHashMap<String, Any>()
    }
}
