package app.media

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地媒体模块的平台能力：
 *
 *  - 用 ffmpeg 分段处理音频/视频，逐段完成后 emit onSegmentDone，全部结束 emit onDone
 *  - gifFramesImage：用 ffmpeg 把 gif 逐帧导出为 png，逐帧 emit onSegmentDone，全部结束 emit onDone
 *  - 分页读取 cache 目录中的作品列表（totalSize 为筛选后全部作品总大小）
 *  - 把文件保存到系统相册 / 音乐目录，下载链接并保存到相册，清空缓存
 */
internal class NativeMediaModule : KuiklyRenderBaseModule() {

    private var progress = 0

    private var pendingTask: Runnable? = null

    private var callback: ((Any?) -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {

        /** 当前模块的弱引用，供宿主 Activity 回传选图结果 */
        private var instance: WeakReference<NativeMediaModule>? = null

        private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

        /** 宿主 Activity 回传选图结果后转给当前模块 */
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // The module is held weakly. If it has been collected, the pick result is dropped.
            instance?.get()?.handlePickResult(requestCode, resultCode, data)
        }
    }

    private fun onAudioSegmentExit(
        index: Int,
        total: Int,
        outFile: File,
        path: String,
        segmentMs: Long,
        durationMs: Long,
        logs: StringBuilder,
        code: Int
    ) {
        if (code == 0) {
            val done = index + 1
            Log.e("NativeMediaModule", "runAudioSegment: " + done + "/" + total + " done, out=" + outFile.absolutePath)
            sendEvent(
                "onSegmentDone",
                mapOf(
                    "path" to outFile.absolutePath,
                    "message" to outFile.name,
                    "size" to outFile.length(),
                    "kind" to "audio"
                )
            )
            // Progress per segment is done * 100 / total with integer division, clamped to 1..99.
            // With 3 segments it goes 33, 66, then 100 clamped to 99. 100 is only sent separately
            // once every segment has finished.
            sendEvent("onProgress", mapOf("progress" to (done * 100 / total).coerceIn(1, 99)))
            if (done < total) {
                // Segments run one at a time. The next one starts only after this one exits with
                // code 0, and a failure ends the chain.
                runAudioSegment(path, total, done, segmentMs, durationMs)
            } else {
                // The final 100 goes through the main handler, but onDone is sent right away on
                // the current thread, so the order in which listeners see them depends on which
                // thread runs this.
                mainHandler.post { sendEvent("onProgress", mapOf("progress" to 100)) }
                sendEvent(
                    "onDone",
                    mapOf(
                        "path" to outFile.absolutePath,
                        "message" to outFile.name,
                        "size" to outFile.length(),
                        "kind" to "audio"
                    )
                )
            }
        } else {
            // Only the failed segment's output is deleted. Earlier segments were already reported
            // through onSegmentDone and are kept.
            outFile.delete()
            // Only the last 500 characters of the ffmpeg log go into the error. If the log is
            // empty, a fixed text is used instead.
            var tail = logs.toString().takeLast(500)
            if (tail.isEmpty()) {
                tail = "\u672a\u77e5\u9519\u8bef"
            }
            val failed = 1 + index
            Log.e("NativeMediaModule", "runAudioSegment: FAIL " + failed + "/" + total + ", logs=" + tail)
            sendEvent("onError", mapOf("message" to "\u7b2c " + failed + " \u6bb5\u5904\u7406\u5931\u8d25\uff1a" + tail))
        }
    }

    private fun deleteTemp(file: File) {
        file.delete()
    }

    private fun onGifFramesExit(logs: StringBuilder, outDir: File, prefix: String, code: Int) {
        if (code != 0) {
            var tail = logs.toString().takeLast(500)
            if (tail.isEmpty()) {
                tail = "\u672a\u77e5\u9519\u8bef"
            }
            Log.e("NativeMediaModule", "gifFramesImage: FAIL, logs=" + tail)
            sendEvent("onError", mapOf("message" to "\u9010\u5e27\u5bfc\u51fa\u5931\u8d25\uff1a" + tail))
            return
        }
        // A null listing gives an empty list. Frames are ordered by plain string comparison of
        // their file names.
        val frames = outDir.listFiles(FileFilter { isFrameFile(prefix, it) })?.sortedBy { it.name } ?: emptyList()
        if (frames.isEmpty()) {
            sendEvent(
                "onError",
                mapOf("message" to "\u672a\u5bfc\u51fa\u4efb\u4f55\u5e27\uff0c\u8bf7\u786e\u8ba4\u9009\u62e9\u7684\u662f GIF \u6587\u4ef6")
            )
            return
        }
        // frames is non-empty here, and emitFrames relies on that for last(). Events are sent from
        // a new background thread.
        Thread { emitFrames(frames) }.start()
    }

    /** 把 ffmpeg 输出的 时:分:秒 换算为毫秒 */
    private fun parseTimeMs(hours: String, minutes: String, seconds: String): Long {
        val h = hours.toLongOrNull() ?: 0L
        val m = minutes.toLongOrNull() ?: 0L
        val s = seconds.toDoubleOrNull() ?: 0.0
        // A field that doesn't parse counts as 0. For example, "01", "02", "03.5" gives (3600 +
        // 120) * 1000 + 3500 = 3723500 ms.
        return (h * 3600L + m * 60L) * 1000L + (s * 1000L).toLong()
    }

    private fun isFrameFile(prefix: String, file: File): Boolean {
        val name = file.name
        // A frame must start with prefix + "_" and have a png extension in any letter case.
        return name.startsWith(prefix + "_") && file.extension.equals("png", ignoreCase = true)
    }

    /** 解析 ffmpeg 输出行：先取总时长，再按当前处理时间推算进度 */
    private fun onFfmpegLine(
        durationMs: Ref.LongRef,
        durationRegex: Regex,
        timeRegex: Regex,
        finished: Ref.BooleanRef,
        progressSeen: Ref.BooleanRef,
        lastProgress: Ref.IntRef,
        line: String
    ) {
        // Duration is read once, from the first line that matches. After that, later duration
        // lines are ignored.
        if (durationMs.element <= 0L) {
            val match = durationRegex.find(line)
            if (match != null) {
                durationMs.element = parseTimeMs(match.groupValues[1], match.groupValues[2], match.groupValues[3])
            }
        }
        val match = timeRegex.find(line)
        if (match != null) {
            reportProgress(
                finished,
                durationMs,
                progressSeen,
                lastProgress,
                parseTimeMs(match.groupValues[1], match.groupValues[2], match.groupValues[3])
            )
        }
    }

    private fun emitFrames(frames: List<File>) {
        frames.forEachIndexed { index, file ->
            val done = index + 1
            sendEvent(
                "onSegmentDone",
                mapOf(
                    "path" to file.absolutePath,
                    "message" to file.name,
                    "size" to file.length(),
                    "kind" to "image"
                )
            )
            sendEvent("onProgress", mapOf("progress" to (done * 100 / frames.size).coerceIn(1, 99)))
        }
        val last = frames.last()
        sendEvent("onProgress", mapOf("progress" to 100))
        sendEvent(
            "onDone",
            mapOf(
                "path" to last.absolutePath,
                "message" to last.name,
                "size" to last.length(),
                "kind" to "image"
            )
        )
    }

    private fun onJobExit(
        finished: Ref.BooleanRef,
        ticker: Runnable,
        outFile: File,
        kind: String,
        label: String,
        logs: StringBuilder,
        onDone: (() -> Unit)?,
        code: Int
    ) {
        // finished is set before the ticker is removed, so ffmpeg lines that arrive late can no
        // longer report progress.
        finished.element = true
        mainHandler.removeCallbacks(ticker)
        onFfmpegFinished(code, outFile, kind, label, logs.toString())
        onDone?.invoke()
    }

    /** 进度只增不减，未结束前最高报 99 */
    private fun reportProgress(
        finished: Ref.BooleanRef,
        durationMs: Ref.LongRef,
        progressSeen: Ref.BooleanRef,
        lastProgress: Ref.IntRef,
        timeMs: Long
    ) {
        // Lines are skipped after the job finishes, when the time is 0, or while the duration is
        // still unknown.
        if (!finished.element && timeMs > 0L) {
            val total = durationMs.element
            if (total > 0L) {
                progressSeen.element = true
                // For example, 45000 ms of 60000 gives 75. Values are capped at 99 and are only
                // sent when higher than the last one, so progress never goes down.
                val percent = (timeMs * 100 / total).toInt().coerceIn(0, 99)
                if (percent > lastProgress.element) {
                    lastProgress.element = percent
                    sendEvent("onProgress", mapOf("progress" to percent))
                }
            }
        }
    }

    private fun onVideoSegmentExit(
        index: Int,
        total: Int,
        outFile: File,
        path: String,
        segmentMs: Long,
        durationMs: Long,
        logs: StringBuilder,
        code: Int
    ) {
        if (code == 0) {
            val done = index + 1
            Log.e("NativeMediaModule", "runSegment: " + done + "/" + total + " done, out=" + outFile.absolutePath)
            sendEvent(
                "onSegmentDone",
                mapOf(
                    "path" to outFile.absolutePath,
                    "message" to outFile.name,
                    "size" to outFile.length(),
                    "kind" to "video"
                )
            )
            sendEvent("onProgress", mapOf("progress" to (done * 100 / total).coerceIn(1, 99)))
            if (done < total) {
                runSegment(path, total, done, segmentMs, durationMs)
            } else {
                mainHandler.post { sendEvent("onProgress", mapOf("progress" to 100)) }
                sendEvent(
                    "onDone",
                    mapOf(
                        "path" to outFile.absolutePath,
                        "message" to outFile.name,
                        "size" to outFile.length(),
                        "kind" to "video"
                    )
                )
            }
        } else {
            outFile.delete()
            var tail = logs.toString().takeLast(500)
            if (tail.isEmpty()) {
                tail = "\u672a\u77e5\u9519\u8bef"
            }
            val failed = 1 + index
            Log.e("NativeMediaModule", "runSegment: FAIL " + failed + "/" + total + ", logs=" + tail)
            sendEvent("onError", mapOf("message" to "\u7b2c " + failed + " \u6bb5\u5904\u7406\u5931\u8d25\uff1a" + tail))
        }
    }

    /** 扫描 cache 目录，按类型筛选后分页回传作品列表 */
    private fun loadMediaPage(
        activity: Activity,
        kind: String,
        page: Int,
        pageSize: Int,
        callback: ((Any?) -> Unit)?
    ) {
        try {
            var items = listCacheFiles(activity).mapNotNull { file ->
                val fileKind = kindOf(file.name) ?: return@mapNotNull null
                MediaItem(file.nameWithoutExtension, file.absolutePath, file.length(), file.lastModified(), fileKind)
            }.sortedByDescending { it.mtime }
            // "all" skips the filter. totalSize covers every filtered item, not just this page.
            if (kind != "all") {
                items = items.filter { it.kind == kind }
            }
            var totalSize = 0L
            for (item in items) {
                totalSize += item.size
            }
            // page is 1-based. Page 2 with pageSize 20 starts at index 20, and a start past the
            // end gives an empty page.
            val start = (page - 1) * pageSize
            val pageItems = if (start >= items.size) emptyList() else items.subList(start, Math.min(start + pageSize, items.size))
            val array = JSONArray()
            for (item in pageItems) {
                val obj = JSONObject()
                obj.put("name", item.name)
                obj.put("path", item.path)
                obj.put("size", item.size)
                obj.put("mtime", item.mtime)
                obj.put("kind", item.kind)
                array.put(obj)
            }
            // The result is always delivered on the main thread.
            mainHandler.post {
                callback?.invoke(
                    mapOf(
                        "code" to 0,
                        "message" to "",
                        "list" to array.toString(),
                        "hasMore" to (start + pageItems.size < items.size),
                        "totalSize" to totalSize
                    )
                )
            }
        } catch (e: Exception) {
            mainHandler.post {
                callback?.invoke(mapOf("code" to -1, "message" to "\u8bfb\u53d6\u5931\u8d25\uff1a" + e.message))
            }
        }
    }

    /** 保存到系统媒体库；Android 10 以下需要存储权限 */
    private fun saveMediaFile(
        activity: Activity,
        file: File,
        isAudio: Boolean,
        isVideo: Boolean,
        callback: ((Any?) -> Unit)?
    ) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                saveFileToMediaStore(activity, file, isAudio, isVideo)
            } else {
                // A result other than 0 (PERMISSION_GRANTED) means the legacy save is not
                // attempted, and code 2 is returned.
                if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    mainHandler.post {
                        callback?.invoke(mapOf("code" to 2, "message" to "\u9700\u8981\u5b58\u50a8\u6743\u9650"))
                    }
                    return
                }
                saveFileLegacy(file, isAudio, isVideo)
            }
            // The message depends only on isAudio, so video and image saves share the same text.
            val message = if (isAudio) "\u5df2\u4fdd\u5b58\u5230\u97f3\u4e50\u76ee\u5f55" else "\u5df2\u4fdd\u5b58\u5230\u76f8\u518c"
            mainHandler.post { callback?.invoke(mapOf("code" to 0, "message" to message)) }
        } catch (e: Exception) {
            mainHandler.post {
                callback?.invoke(mapOf("code" to -1, "message" to "\u4fdd\u5b58\u5931\u8d25\uff1a" + e.message))
            }
        }
    }

    private fun inputArg(path: String): CharSequence {
        // The path is wrapped in double quotes so that spaces stay inside one ffmpeg argument.
        return "-i \"" + path + "\""
    }

    /** 下载链接内容并保存到相册 */
    private fun downloadToGallery(
        url: String,
        referer: String,
        activity: Activity,
        fileName: String,
        isVideo: Boolean,
        callback: ((Any?) -> Unit)?
    ) {
        var connection: HttpURLConnection? = null
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = true
            conn.connectTimeout = 20000
            conn.readTimeout = 30000
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            )
            if (referer.isNotEmpty()) {
                conn.setRequestProperty("Referer", referer)
            }
            conn.connect()
            // connection is set only after connect() succeeds, and finally disconnects through it.
            connection = conn
            val responseCode = conn.responseCode
            // Any non-2xx status is thrown and reaches the catch below, which reports code -1 with
            // the HTTP code in the message.
            if (responseCode < 200 || responseCode >= 300) {
                throw IOException("HTTP " + conn.responseCode)
            }
            conn.inputStream.use { input ->
                if (Build.VERSION.SDK_INT >= 29) {
                    saveStreamToMediaStore(activity, input, fileName, isVideo)
                } else {
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        mainHandler.post { notifyDownloadNoPermission(callback) }
                        // Returning here closes the stream through use and skips the success
                        // callback. The finally block still disconnects.
                        return
                    }
                    saveStreamLegacy(input, fileName, isVideo)
                }
            }
            mainHandler.post {
                callback?.invoke(mapOf("code" to 0, "message" to "\u5df2\u4fdd\u5b58\u5230\u76f8\u518c"))
            }
        } catch (e: Exception) {
            mainHandler.post {
                callback?.invoke(mapOf("code" to -1, "message" to "\u4fdd\u5b58\u5931\u8d25\uff1a" + e.message))
            }
        } finally {
            connection?.disconnect()
        }
    }

    private fun clearCacheFiles(activity: Activity, callback: ((Any?) -> Unit)?) {
        var freed = 0L
        try {
            for (file in listCacheFiles(activity)) {
                // Each file's size is added before it is deleted, and the result of delete is not
                // checked.
                freed += file.length()
                file.delete()
            }
            mainHandler.post {
                callback?.invoke(
                    mapOf(
                        "code" to 0,
                        "message" to "\u5df2\u6e05\u7a7a\u7f13\u5b58",
                        "freed" to freed
                    )
                )
            }
        } catch (e: Exception) {
            mainHandler.post { notifyClearCacheError(callback, e) }
        }
    }

    /** 收集目录下的普通文件（不递归） */
    private fun collectFiles(out: MutableList<File>, dir: File?) {
        // A null directory or a failed listing adds nothing, and subdirectories are skipped.
        if (dir == null) {
            return
        }
        val files = dir.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.isFile) {
                    out.add(file)
                }
            }
        }
    }
}
