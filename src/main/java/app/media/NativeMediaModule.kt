/*
 * Takes method calls from the Kuikly page through call, turns their JSON parameters into FFmpeg
 * command lines, runs them with AvcFFmpeg, and reports progress and results as events. emitEvent
 * posts each event to the main thread, where it reaches the listener stored by setListener. Most
 * tools check the input path, choose an output file in an app directory, and pass the command to
 * runWithProgress, which reads percentages from the log and ends in finishOrError. Splits run one
 * FFmpeg job per part, and each job's exit starts the next; stabilisation runs two chained passes.
 * Picking, cache listing and clearing, saving and downloading run on new threads and reply through
 * the callback passed to call.
 */
package app.media

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.pow
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
// AvcFFmpeg's natives are instance methods on its INSTANCE; the pieces call them through this name.
import cn.calviria.app.avc.module.AvcFFmpeg.INSTANCE as AvcFFmpeg

/**
 * 本地媒体模块的平台能力：
 *
 *  - 用 ffmpeg 分段处理音频/视频，逐段完成后 emit onSegmentDone，全部结束 emit onDone
 *  - gifFramesImage：用 ffmpeg 把 gif 逐帧导出为 png，逐帧 emit onSegmentDone，全部结束 emit onDone
 *  - 分页读取 cache 目录中的作品列表（totalSize 为筛选后全部作品总大小）
 *  - 把文件保存到系统相册 / 音乐目录，下载链接并保存到相册，清空缓存
 */
internal class NativeMediaModule : KuiklyRenderBaseModule() {

    /**
     * Current value of the simulated progress. startFakeProgress resets it to 5 and its runnable
     * raises it toward the target. Only one timer runs at a time, because each start first cancels
     * the previous one.
     */
    private var progress = 0

    // ——— 假进度定时器 ———
    private var pendingTask: Runnable? = null

    // 页面经 setListener 注册的回调，选文件结果等事件经它送回页面。
    private var callback: ((Any?) -> Unit)? = null

    /** 主线程 Handler。 */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var pendingRunnable: Runnable? = null

    private var counter = 0

    /**
     * Static state shared by every instance. It holds the weak reference that lets the host
     * Activity reach the module that launched the picker, and helpers that let ProgressTicker
     * reach this module's private event and handler members.
     */
    companion object {

        /** 当前模块的弱引用，供宿主 Activity 回传选图结果 */
        private var instance: WeakReference<NativeMediaModule>? = null

        private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

        private const val TAG = "NativeMediaModule"

        // 按扩展名判定为图片的文件类型
        @JvmField
        val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

        /**
         * Pixel gap between a picture-in-picture overlay and the main frame's edges in
         * pipCompose's corner layouts. The pip_center layout does not use it.
         */
        private const val PIP_MARGIN = 24

        /** 宿主 Activity 回传选图结果后转给当前模块 */
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // instance is set only by pickMedia and cleared by onDestroy, so a result arriving
            // with no picker open, or after the module has been collected, is dropped.
            // handlePickResult filters request codes itself, so the host can forward every result
            // here.
            instance?.get()?.handlePickResult(requestCode, resultCode, data)
        }

        /**
         * 使用 FFmpeg 读取并解析媒体文件信息，结果通过 onMediaProbed 回传到 Kuikly 侧。
         */
        private fun NativeMediaModule.probeMediaInfo(path: String) {
            // Runs on the thread that getMediaInfo starts. AvcFFmpeg.probe returns JSON text; an
            // empty result or a bare {} counts as no information. Otherwise the raw JSON text is
            // passed on unparsed as the message of onMediaProbed. A thrown exception becomes
            // onError.
            try {
                val info = AvcFFmpeg.probe(path)
                if (info.isEmpty() || info == "{}") {
                    emitEvent("onError", mapOf("message" to "未读取到媒体信息"))
                } else {
                    emitEvent("onMediaProbed", mapOf("path" to path, "message" to info))
                }
            } catch (e: Exception) {
                emitEvent("onError", mapOf("message" to "读取信息失败：${e.message}"))
            }
        }

        /**
         * Builds the payload by adding the extra parameters to a map that holds the type under
         * "event"; with Kotlin's map plus, an "event" key in extra would replace the type. When no
         * listener has been registered through setListener, the event is dropped without error.
         */
        private fun dispatchEvent(module: NativeMediaModule, type: String, extra: Map<String, Any?>) {
            module.callback?.invoke(mapOf("event" to type) + extra)
        }

        // ProgressTicker reaches the module through these two.
        fun sendEvent(module: NativeMediaModule, type: String, params: Map<String, Any>) = module.emitEvent(type, params)

        /**
         * Gives ProgressTicker the same main-thread Handler that runWithProgress posts it to and
         * later removes it from.
         */
        fun getMainHandler(module: NativeMediaModule): Handler = module.mainHandler
    }

    /**
     * Exit handler for one splitAudioPart job. On success it reports the part, then emits progress
     * as finished parts over total, clamped to 1..99; with 3 parts this gives 33, 66, then 99. If
     * parts remain, it starts the next one at index done; after the last part it emits 100 and
     * onDone with the last part's file. On failure the partial output is deleted and the chain
     * stops.
     */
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
            sendEvent("onProgress", mapOf("progress" to (done * 100 / total).coerceIn(1, 99)))
            // This is the only place the chain continues, so parts run strictly one after another.
            // A failed part leaves the earlier parts on disk and starts no later ones.
            if (done < total) {
                splitAudioPart(path, total, done, segmentMs, durationMs)
            } else {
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
            outFile.delete()
            // Only the last 500 characters of the log go into the error, which keeps the message
            // bounded. An empty log is replaced by a fixed fallback text. The segment number is
            // reported 1-based.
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

    /**
     * Runs when extractGifFrames' FFmpeg job exits. After a zero exit code, frames are found by
     * listing the output directory for this run's prefix followed by an underscore and a .png
     * extension. They are sorted by name, which follows frame order because the pattern zero-pads
     * to four digits. An empty list becomes an error.
     */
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
        val frames = outDir.listFiles(FileFilter { isFrameFile(prefix, it) })?.sortedBy { it.name } ?: emptyList()
        if (frames.isEmpty()) {
            sendEvent(
                "onError",
                mapOf("message" to "\u672a\u5bfc\u51fa\u4efb\u4f55\u5e27\uff0c\u8bf7\u786e\u8ba4\u9009\u62e9\u7684\u662f GIF \u6587\u4ef6")
            )
            return
        }
        // Frames are reported from a new thread. Each event still arrives on the main thread
        // because emitEvent posts it.
        Thread { emitFrames(frames) }.start()
    }

    /** 把 ffmpeg 输出的 时:分:秒 换算为毫秒 */
    private fun parseTimeMs(hours: String, minutes: String, seconds: String): Long {
        val h = hours.toLongOrNull() ?: 0L
        val m = minutes.toLongOrNull() ?: 0L
        val s = seconds.toDoubleOrNull() ?: 0.0
        return (h * 3600L + m * 60L) * 1000L + (s * 1000L).toLong()
    }

    /**
     * Matches only names the avc_gf_<millis>_%04d.png pattern of a single run produces. The
     * extension check ignores case.
     */
    private fun isFrameFile(prefix: String, file: File): Boolean {
        val name = file.name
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

    /**
     * Emits one onSegmentDone per frame with progress done*100/size clamped to 1..99; with 30
     * frames that is 3, 6, … 96, then 99 for the last. A final 100 and onDone follow, describing
     * the last frame. frames.last() throws on an empty list, so the caller must check for
     * emptiness first, as onGifFramesExit does.
     */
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
        finished.element = true
        mainHandler.removeCallbacks(ticker)
        finishOrError(code, outFile, kind, label, logs.toString())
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
        if (!finished.element && timeMs > 0L) {
            val total = durationMs.element
            if (total > 0L) {
                progressSeen.element = true
                val percent = (timeMs * 100 / total).toInt().coerceIn(0, 99)
                if (percent > lastProgress.element) {
                    lastProgress.element = percent
                    sendEvent("onProgress", mapOf("progress" to percent))
                }
            }
        }
    }

    /**
     * Video counterpart of onAudioSegmentExit. It follows the same success and failure rules, uses
     * kind "video", and continues the chain through splitVideoPart.
     */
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
                splitVideoPart(path, total, done, segmentMs, durationMs)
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
        // Runs on the thread that queryMedia starts. Files whose extension mediaTypeOf does not
        // recognise are dropped. The rest are sorted newest first by modification time and, unless
        // kind is "all", kept only when their kind matches. Kinds come from mediaTypeOf, so any
        // value other than image, video, audio or all empties the list.
        try {
            var items = collectCacheFiles(activity).mapNotNull { file ->
                val fileKind = mediaTypeOf(file.name) ?: return@mapNotNull null
                CacheEntry(file.nameWithoutExtension, file.absolutePath, file.length(), file.lastModified(), fileKind)
            }.sortedByDescending { it.mtime }
            if (kind != "all") {
                items = items.filter { it.kind == kind }
            }
            // totalSize adds up every item that passed the filter, not only the items on the
            // requested page.
            var totalSize = 0L
            for (item in items) {
                totalSize += item.size
            }
            // page is already at least 1 and pageSize between 1 and 100 because queryMedia clamps
            // them, so start is never negative. Example: 45 items, page 3, size 20 gives start 40
            // and subList(40, 45); hasMore is 40+5 < 45, which is false. A start past the end
            // gives an empty page.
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
            // The page goes back as a JSON array string inside the reply map, posted to the main
            // thread, with code 0 for success.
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
        // Runs on the thread that transcodeMedia starts. On API 29 and higher the file goes
        // through MediaStore with no permission check. Below that, WRITE_EXTERNAL_STORAGE must be
        // granted (0 is the granted value); otherwise the reply is code 2 and nothing is copied.
        // The last flag, which transcodeMedia sets for image extensions, selects the pictures
        // target in both export paths.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                exportToMediaStore(activity, file, isAudio, isVideo)
            } else {
                if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    mainHandler.post {
                        callback?.invoke(mapOf("code" to 2, "message" to "\u9700\u8981\u5b58\u50a8\u6743\u9650"))
                    }
                    return
                }
                exportToPublicDir(file, isAudio, isVideo)
            }
            val message = if (isAudio) "\u5df2\u4fdd\u5b58\u5230\u97f3\u4e50\u76ee\u5f55" else "\u5df2\u4fdd\u5b58\u5230\u76f8\u518c"
            mainHandler.post { callback?.invoke(mapOf("code" to 0, "message" to message)) }
        } catch (e: Exception) {
            mainHandler.post {
                callback?.invoke(mapOf("code" to -1, "message" to "\u4fdd\u5b58\u5931\u8d25\uff1a" + e.message))
            }
        }
    }

    /**
     * Wraps the path in double quotes for the command line. Callers reject paths that contain a
     * quote before this point, in validateInputPath.
     */
    private fun inputArg(path: String): CharSequence {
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
        // Runs on the thread that saveUrlToMedia starts. The request follows redirects, uses a 20
        // s connect and 30 s read timeout and a browser User-Agent, and adds a Referer only when
        // one was given. A status outside 200..299 is thrown as an IOException and reported as
        // code -1. The connection is stored only after connect, and finally disconnects it.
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
            connection = conn
            val responseCode = conn.responseCode
            if (responseCode < 200 || responseCode >= 300) {
                throw IOException("HTTP " + conn.responseCode)
            }
            // Depending on the API level, the response stream is copied either into MediaStore or
            // into the public directory. use closes the input stream on every path, including the
            // early return.
            conn.inputStream.use { input ->
                if (Build.VERSION.SDK_INT >= 29) {
                    saveStreamToMediaStore(activity, input, fileName, isVideo)
                } else {
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        // With no storage permission the reply is code 2. return leaves the whole
                        // method from inside the inline use block, so the success reply is skipped
                        // while the stream is still closed and finally still disconnects.
                        mainHandler.post { replyStoragePermissionDenied(callback) }
                        return
                    }
                    saveStreamToPublicDir(input, fileName, isVideo)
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

    /**
     * Runs on the thread started by the public clearCacheFiles overload. freed is the sum of the
     * lengths of all files collectCacheFiles lists, each measured just before its delete call. The
     * same file list drives listCache, so everything that list shows is removed here.
     */
    private fun clearCacheFiles(activity: Activity, callback: ((Any?) -> Unit)?) {
        var freed = 0L
        try {
            for (file in collectCacheFiles(activity)) {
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
            mainHandler.post { replyClearCacheFailed(callback, e) }
        }
    }

    /** 收集目录下的普通文件（不递归） */
    private fun collectFiles(out: MutableList<File>, dir: File?) {
        // A null directory is skipped; getExternalFilesDir returns null when external storage is
        // unavailable. listFiles returns null for an unreadable directory, and subdirectories are
        // not entered.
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

    /*
     * 媒体 Module。
     *
     * 成功回调形状：`{"code":0,"message":"",...数据}`；失败回调形状：
     * `{"code":<非0>,"message":"..."}`。
     *
     * 事件：onPicked, onAudioPicked, onAnyPicked, onSrtPicked, onError 等
     */

    /** 取外部私有目录 Android/data/<包名>/files/<type>，不可用时回退 internal files。 */
    private fun getMediaDir(type: String): File {
        // The cast throws when no Activity is attached. When the external app directory for the
        // type is unavailable, the app's internal files directory is used instead. mkdirs ensures
        // the directory exists before FFmpeg writes into it.
        val act = activity as Activity
        val dir = act.getExternalFilesDir(type) ?: act.filesDir
        dir.mkdirs()
        return dir
    }

    /** 确认文件规范路径位于 dir 之内，否则抛出 IOException。 */
    private fun requireInside(dir: File, file: File): File {
        // Canonical paths resolve .. segments and symbolic links, so a name that resolves outside
        // dir throws. Requiring the separator after the base path stops a sibling such as
        // ffmpeg_in2 from passing as ffmpeg_in, and rejects dir itself. The original file object
        // is returned, not its canonical form.
        val base = dir.canonicalFile
        val target = file.canonicalFile
        if (!target.path.startsWith(base.path + File.separator)) throw IOException("非法文件名")
        return file
    }

    /**
     * Null, empty or malformed params all become an empty object. Handlers then fall back to the
     * defaults of their opt* calls instead of throwing.
     */
    private fun parseJsonOrEmpty(raw: String?): JSONObject =
        if (raw.isNullOrEmpty()) JSONObject() else try {
            JSONObject(raw)
        } catch (e: Exception) {
            JSONObject()
        }

    /**
     * Code 2 marks missing storage permission in both the save and download replies.
     */
    private fun replyStoragePermissionDenied(callback: ((Any?) -> Unit)?) {
        callback?.invoke(mapOf("code" to 2, "message" to "需要存储权限"))
    }

    private fun replyClearCacheFailed(callback: ((Any?) -> Unit)?, e: Exception) {
        callback?.invoke(mapOf("code" to -1, "message" to "清理失败：" + e.message))
    }

    /**
     * 把选中的 Uri 复制到 cache/ffmpeg_in 下，并按请求码发出对应事件
     * （3873 音频、3874 任意文件、3875 SRT 字幕，其余为视频）。
     */
    private fun importPickedFile(requestCode: Int, activity: Activity, uri: Uri) {
        // Runs on the thread that handlePickResult starts. When the display name is missing or has
        // no extension, a name is built from the fallback base plus the MIME subtype if that is 2
        // to 5 characters and not *. Example: a video pick typed video/mp4 becomes picked.mp4, an
        // audio pick typed audio/mpeg becomes audio.mpeg, and video/x-matroska falls back to
        // picked.bin.
        try {
            val fallbackName = if (requestCode == 3873) "audio.mp3" else "picked.bin"
            var name = queryDisplayName(activity, uri)
            if (name == null || name.substringAfterLast('.', "").isEmpty()) {
                val mimeSub = (activity.contentResolver.getType(uri) ?: "").substringAfterLast('/', "")
                val mimeExt = mimeSub.takeIf { it.length in 2..5 && it != "*" }
                name = fallbackName.substringBeforeLast('.') + "." + (mimeExt ?: fallbackName.substringAfterLast('.'))
            }
            // ext comes from the display name, so it may contain path characters. requireInside
            // rejects a destination whose canonical path leaves ffmpeg_in.
            val ext = name.substringAfterLast('.', fallbackName.substringAfterLast('.'))
            // Subtitle picks are rejected before any copying when the extension is not srt,
            // ignoring case.
            if (requestCode == 3875 && !ext.equals("srt", ignoreCase = true)) {
                Log.i("AvcPick", "emit onError not-srt name=" + name)
                emitEvent("onError", mapOf("message" to "请选择 SRT 字幕文件"))
                return
            }
            val inDir = File(activity.cacheDir, "ffmpeg_in")
            inDir.mkdirs()
            val dst = requireInside(inDir, File(inDir, "in_" + System.currentTimeMillis() + "." + ext))
            val input = activity.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("无法读取所选文件")
            // Both streams are closed after the copy, including when it throws; the exception then
            // reaches the outer catch as onError.
            input.use { inp -> FileOutputStream(dst).use { out -> inp.copyTo(out) } }
            when (requestCode) {
                3873 -> {
                    Log.i("AvcPick", "emit onAudioPicked name=" + name + " dst=" + dst.absolutePath)
                    emitEvent("onAudioPicked", mapOf("path" to dst.absolutePath, "message" to name, "size" to dst.length()))
                }
                3874 -> emitEvent("onAnyPicked", mapOf("path" to dst.absolutePath, "message" to name, "size" to dst.length()))
                3875 -> {
                    // Every accepted subtitle is renamed to the same fixed name in ffmpeg_in, so
                    // the path in onSrtPicked is the same for each pick.
                    val srtFile = File(inDir, "avc_subs.srt")
                    dst.renameTo(srtFile)
                    emitEvent("onSrtPicked", mapOf("path" to srtFile.absolutePath, "message" to name, "size" to srtFile.length()))
                }
                else -> {
                    // For video picks the size field carries the probed duration in milliseconds,
                    // or 0 when probing fails, not the byte size.
                    val size = probeDurationMs(dst.absolutePath)
                    emitEvent("onPicked", mapOf("path" to dst.absolutePath, "message" to name, "size" to size))
                }
            }
        } catch (e: Exception) {
            emitEvent("onError", mapOf("message" to "读取文件失败：" + e.message))
        }
    }

    /**
     * Labels the asplit outputs in concatSegments: s0, s1, ….
     */
    private fun streamLabel(index: Int): CharSequence = "s" + index

    /**
     * Unlike inputArg, this adds a trailing space, so concatImages can join inputs with no
     * separator and append -filter_complex directly.
     */
    private fun inputArgument(path: String): CharSequence = "-i \"" + path + "\" "

    /** 防抖第一步（运动检测）结束：失败则报错，成功则进入第二步 transform。 */
    private fun onStabilizeDetectDone(detectLog: StringBuilder, inputPath: String, trfFile: File, outFile: File, code: Int) {
        // Runs when the vidstabdetect pass exits. On failure the fake progress stops and the log
        // tail is reported. On success the fake progress restarts, now aiming at 99, and a second
        // job applies vidstabtransform using the motion file written by the first pass. It
        // re-encodes to H.264 and AAC with the index at the front, and its exit goes to
        // onStabilizeTransformDone.
        if (code != 0) {
            stopFakeProgress()
            val detail = detectLog.toString().takeLast(500).ifEmpty { "未知错误" }
            Log.e("NativeMediaModule", "stabilize detect FAIL, logs=" + detail)
            emitEvent("onError", mapOf("message" to "运动检测失败：" + detail))
            return
        }
        // step 2: transform
        startFakeProgress(99)
        val fixLog = StringBuilder()
        val fixCmd = "-i \"" + inputPath + "\" -vf vidstabtransform=smoothing=20:input=\"" + trfFile.absolutePath + "\" -c:v libx264 -c:a aac -movflags +faststart \"" + outFile.absolutePath + "\""
        AvcFFmpeg.execute(fixCmd, createLogCallback(fixLog, onDone = { rc -> onStabilizeTransformDone(outFile, fixLog, rc) }))
    }

    /**
     * The timer is removed before finishOrError, so no simulated tick is queued after the final
     * 100. finishOrError also deletes the output when the code is non-zero.
     */
    private fun onStabilizeTransformDone(outFile: File, fixLog: StringBuilder, code: Int) {
        stopFakeProgress()
        val s = fixLog.toString()
        finishOrError(code, outFile, "video", "防抖处理失败", s)
    }

    /**
     * Success reply used when downloadToCache finds a usable local file and returns its path
     * unchanged.
     */
    private fun replyPath(callback: ((Any?) -> Unit)?, path: String) {
        callback?.invoke(mapOf("code" to 0, "message" to "", "path" to path))
    }

    /**
     * Success reply used when the expected grab-directory file is already cached.
     */
    private fun replyFile(callback: ((Any?) -> Unit)?, file: File) {
        callback?.invoke(mapOf("code" to 0, "message" to "", "path" to file.absolutePath))
    }

    /** 把在线视频下载到 cache/play（先清空旧文件），完成后在主线程打开播放。 */
    private fun downloadForPlay(url: String, activity: Activity, referer: String?, callback: ((Any?) -> Unit)?) {
        // Runs on the thread that downloadFromUrl starts, with a 15 s connect and 30 s read
        // timeout. The Referer non-null assertion holds because downloadFromUrl always passes a
        // string. The file is opened on the main thread through openVideo, which then sends the
        // reply.
        var conn: HttpURLConnection? = null
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.instanceFollowRedirects = true
            c.connectTimeout = 15000
            c.readTimeout = 30000
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            if (referer!!.isNotEmpty()) c.setRequestProperty("Referer", referer)
            c.connect()
            conn = c
            if (c.responseCode !in 200..299) throw IOException("HTTP " + c.responseCode)
            val playDir = File(activity.cacheDir, "play")
            playDir.mkdirs()
            // The old files in cache/play are deleted only after the status check passes, so a
            // failed request keeps the previous video. Only the newest downloaded video stays.
            playDir.listFiles()?.forEach { it.delete() }
            val outFile = File(playDir, "avc_play_" + System.currentTimeMillis() + ".mp4")
            c.inputStream.use { inp -> FileOutputStream(outFile).use { out -> inp.copyTo(out) } }
            // A response with an empty body is treated as a failure instead of opening a
            // zero-length file.
            if (outFile.length() == 0L) throw IOException("下载内容为空")
            mainHandler.post { openVideo(activity, outFile, callback) }
        } catch (e: Exception) {
            mainHandler.post { callback?.invoke(mapOf("code" to -1, "message" to "视频加载失败：" + e.message)) }
        } finally {
            conn?.disconnect()
        }
    }

    /** 下载到缓存目录；重名时追加时间戳与序号。 */
    private fun downloadToCache(url: String?, name: String, activity: Activity, ext: String, referer: String?, callback: ((Any?) -> Unit)?) {
        // Runs on the thread that the public downloadToCache starts, with a 60 s read timeout.
        // When the name is taken, the loop appends the current milliseconds modulo 100000 and a
        // counter. Example: clip.mp4 exists, so it tries clip_48213_1.mp4, then clip_<t>_2.mp4,
        // and so on. The chosen file is checked with requireInside before writing.
        var conn: HttpURLConnection? = null
        try {
            Log.d("NativeMediaModule", "downloadToCache 开始: url=" + url!!.take(80) + ", name=" + name)
            val c = URL(url).openConnection() as HttpURLConnection
            var i = 1
            c.instanceFollowRedirects = true
            c.connectTimeout = 20000
            c.readTimeout = 60000
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            if (referer!!.isNotEmpty()) c.setRequestProperty("Referer", referer)
            c.connect()
            conn = c
            if (c.responseCode !in 200..299) throw IOException("HTTP " + c.responseCode)
            val dir = getGrabDir(activity)
            var outFile = File(dir, name + ext)
            while (outFile.exists()) {
                outFile = File(dir, name + "_" + (System.currentTimeMillis() % 100000) + "_" + i + ext)
                i++
            }
            requireInside(dir, outFile)
            c.inputStream.use { inp -> FileOutputStream(outFile).use { out -> inp.copyTo(out) } }
            // An empty download deletes the file it created before failing, so it is not found as
            // a cache hit later.
            if (outFile.length() == 0L) { outFile.delete(); throw IOException("下载内容为空") }
            Log.d("NativeMediaModule", "downloadToCache 成功: " + outFile.absolutePath + ", size=" + outFile.length())
            mainHandler.post { callback?.invoke(mapOf("code" to 0, "message" to "", "path" to outFile.absolutePath)) }
        } catch (e: Exception) {
            Log.w("NativeMediaModule", "downloadToCache 失败: " + e.message)
            // The failure reply carries an empty path so the page always receives the path key.
            mainHandler.post { callback?.invoke(mapOf("code" to -1, "message" to "缓存下载失败：" + e.message, "path" to "")) }
        } finally {
            conn?.disconnect()
        }
    }

    /*
     * 原生媒体处理模块：接收 Kuikly 侧的调用，用 FFmpeg 处理图片/音视频，
     * 并通过 emitEvent 把进度与结果回传 Kuikly 侧。
     */

    /**
     * 从媒体文件取时长（毫秒）：通过 AvcFFmpeg.probe 取 format.duration（秒 → 毫秒），失败返回 0。
     */
    private fun probeDurationMs(filePath: String): Long = runCatching {
        // runCatching turns a probe exception or unparsable JSON into 0. format.duration is in
        // seconds; for example 12.345 becomes 12345 ms, and a missing format or duration gives 0.
        // splitAudio and splitVideo treat 0 as unreadable, while importPickedFile passes the value
        // on as is.
        val info = org.json.JSONObject(AvcFFmpeg.probe(filePath))
        ((info.optJSONObject("format")?.optDouble("duration", 0.0) ?: 0.0) * 1000).toLong()
    }.getOrDefault(0L)


    /**
     * The log records whether a listener existed at emit time, but the listener is read only when
     * the posted dispatch runs. A listener set through setListener in between still receives the
     * event, and events from any thread arrive on the main thread in posting order.
     */
    private fun emitEvent(type: String, params: Map<String, Any> = mapOf()) {
        Log.i("AvcPick", "emit event=$type cbNull=${callback == null}")
        mainHandler.post { dispatchEvent(this@NativeMediaModule, type, params) }
    }

    // 命令行参数以双引号包裹，路径中不能含有双引号
    private fun acceptsQuotedPath(path: String): Boolean {
        // Paths go into command strings inside double quotes, and a quote in the path would end
        // the argument early. Such paths are refused with onError before any command is built.
        if (!path.contains('"')) return true
        emitEvent("onError", mapOf("message" to "文件路径含有不支持的字符"))
        return false
    }

    // 查询 content Uri 对应的显示文件名，失败返回 null
    private fun queryDisplayName(activity: Activity, uri: Uri): String? = runCatching {
        // Queries every column and reads "_display_name" from the first row. A null cursor, a
        // missing column, an empty result or any exception gives null. use closes the cursor.
        activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex("_display_name")
            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
        }
    }.getOrNull()

    fun createLogCallback(
        logs: StringBuilder,
        onLine: ((String) -> Unit)? = null,
        onDone: ((Int) -> Unit)? = null,
    ): FfmpegLogCallback {
        // Missing handlers become no-op lambdas, so FfmpegLogCallback always gets non-null
        // functions. The caller keeps the same StringBuilder and reads it in its exit handler for
        // the error tail.
        return FfmpegLogCallback(logs, onLine ?: {}, onDone ?: {})
    }

    fun resizeImage(params: JSONObject) {
        // scale=W:-2 keeps the aspect ratio and rounds the height to an even number; for example a
        // 4000x3000 image at the default width of 1080 becomes 1080x810. A null path returns at
        // once, since validateInputPath has already emitted onError. The output is a JPEG in the
        // app's Pictures directory.
        val src = requirePath(params)?.takeIf { acceptsQuotedPath(it) } ?: return
        val widthPx = params.optInt("widthPx", 1080)
        val out = imageOutFile("rsz")
        val cmd = "-i \"$src\" -vf \"scale=$widthPx:-2\" -q:v 2 \"${out.absolutePath}\""
        Log.e("NativeMediaModule", "resizeImage: width=$widthPx")
        runWithProgress(out, cmd, "image", "图片缩放失败")
    }

    fun reverseAudio(params: JSONObject) {
        val src = requirePath(params)?.takeIf { acceptsQuotedPath(it) } ?: return
        // Re-encodes the reversed audio to MP3 with libmp3lame at VBR quality 2, as the other
        // audio tools do.
        val out = audioOutFile("arev")
        val cmd = "-i \"$src\" -af \"areverse\" -c:a libmp3lame -q:a 2 \"${out.absolutePath}\""
        Log.e("NativeMediaModule", "reverseAudio: src=$src")
        runWithProgress(out, cmd, "audio", "倒放处理失败")
    }

    fun makeRingtone(params: JSONObject) {
        val src = requirePath(params)?.takeIf { acceptsQuotedPath(it) } ?: return
        // startMs is floored at 0, and the clip length is endMs minus startMs, which must be 1000
        // to 40000 ms. Example: start 5000 and end 35000 give -ss 5.000 and -t 30.000, with a
        // one-second fade-in and a fade-out starting at 29.000. Locale.US keeps the decimal
        // separator a dot on any device locale.
        val startMs = params.optLong("startMs", 0L).coerceAtLeast(0L)
        val durMs = params.optLong("endMs", 0L) - startMs
        if (durMs >= 1000L && durMs <= 40000L) {
            val ss = String.format(Locale.US, "%.3f", startMs / 1000.0)
            val durSec = durMs / 1000.0
            val dur = String.format(Locale.US, "%.3f", durSec)
            // For clips of about one second the fade-out start is floored at 0, so both fades
            // cover the same second.
            val fadeOutStart = String.format(Locale.US, "%.3f", (durSec - 1.0).coerceAtLeast(0.0))
            val out = audioOutFile("ring")
            val cmd = "-ss $ss -i \"$src\" -t $dur -af \"afade=t=in:st=0:d=1,afade=t=out:st=$fadeOutStart" +
                ":d=1\" -c:a libmp3lame -q:a 2 \"${out.absolutePath}\""
            Log.e("NativeMediaModule", "ringtoneAudio: ss=$ss, dur=$dur")
            runWithProgress(out, cmd, "audio", "铃声制作失败")
            return
        }
        emitEvent("onError", mapOf("message" to "铃声区间需在 1~40 秒之间"))
    }

    /**
     * Replies synchronously with exists as the integer 1 or 0. An empty path or an exception
     * thrown while checking counts as not existing.
     */
    fun checkFileExists(params: JSONObject, callback: KuiklyRenderCallback?) {
        val path = params.optString("path", "")
        var exists = 0
        try {
            if (path.isNotEmpty() && File(path).exists()) {
                exists = 1
            }
        } catch (e: Exception) {
            // 无法访问时按不存在处理
        }
        callback?.invoke(mapOf("exists" to exists))
    }

    fun rotateImage(params: JSONObject) {
        val src = requirePath(params)?.takeIf { acceptsQuotedPath(it) } ?: return
        val mode = params.optString("mode", "rot90")
        // transpose=1 turns the image 90° clockwise and two of them give 180°; transpose=2 turns
        // 90° counter-clockwise for rot270. Unknown modes fall back to 90° clockwise.
        val filter = when (mode) {
            "rot180" -> "transpose=1,transpose=1"
            "rot270" -> "transpose=2"
            "flipH" -> "hflip"
            "flipV" -> "vflip"
            else -> "transpose=1"
        }
        val out = imageOutFile("rot")
        val cmd = "-i \"$src\" -vf \"$filter\" -q:v 2 \"${out.absolutePath}\""
        Log.e("NativeMediaModule", "rotateImage: mode=$mode")
        runWithProgress(out, cmd, "image", "图片旋转失败")
    }

    /**
     * Shared exit reporting for single-job tools. On a zero code it emits 100 and then onDone with
     * path, name, byte size and kind. Otherwise it deletes the output and emits onError made of
     * errPrefix and the last 500 characters of the log. Both go through emitEvent, so they arrive
     * on the main thread in this order.
     */
    fun finishOrError(code: Int, out: File, kind: String, errPrefix: String, logs: String) {
        if (code == 0) {
            emitEvent("onProgress", mapOf("progress" to 100))
            emitEvent(
                "onDone",
                mapOf(
                    "path" to out.absolutePath,
                    "message" to out.name,
                    "size" to out.length(),
                    "kind" to kind,
                )
            )
        } else {
            out.delete()
            var tail = logs.takeLast(500)
            if (tail.isEmpty()) {
                tail = "未知错误"
            }
            Log.e("NativeMediaModule", "finishOrError: FAIL, logs=$tail")
            emitEvent("onError", mapOf("message" to "$errPrefix：$tail"))
        }
    }

    // 切出第 index 段音频，成功后继续下一段
    fun splitAudioPart(src: String, count: Int, index: Int, segMs: Long, totalMs: Long) {
        if (!acceptsQuotedPath(src)) return
        // Part index starts at index*segMs, and the last part takes whatever remains, so the
        // remainder of the integer division is not lost. Example: 10001 ms in 3 parts gives segMs
        // 3333, so the parts start at 0.000, 3.333 and 6.666 with lengths 3.333, 3.333 and 3.335.
        val startMs = index * segMs
        val durMs = if (index == count - 1) totalMs - startMs else segMs
        val dir = publicDir(Environment.DIRECTORY_MUSIC)
        // The name holds a fresh timestamp and the 1-based part number out of count, so each part
        // of one run gets its own file.
        val name = "avc_asplit_${System.currentTimeMillis()}_${index + 1}of$count.mp3"
        val out = File(dir, name)
        val ss = String.format(Locale.US, "%.3f", startMs / 1000.0)
        val dur = String.format(Locale.US, "%.3f", durMs / 1000.0)
        val cmd = "-ss $ss -i \"$src\" -t $dur -c:a libmp3lame -q:a 2 \"${out.absolutePath}\""
        val logs = StringBuilder()
        AvcFFmpeg.execute(
            cmd,
            createLogCallback(logs, onDone = { code ->
                // Each finished part is reported through onSegmentDone, and the next part starts
                // from there.
                onAudioSegmentExit(index, count, out, src, segMs, totalMs, logs, code)
            })
        )
    }

    fun applyAudioEffect(params: JSONObject) {
        val src = requirePath(params)?.takeIf { acceptsQuotedPath(it) } ?: return
        val preset = params.optString("preset", "chorus")
        // Unknown presets fall back to chorus. Inside that chorus option string, | separates the
        // values for each of its two delay lines.
        val filter = when (preset) {
            "tremolo" -> "tremolo=f=6:d=0.7"
            "phaser" -> "aphaser=in_gain=0.4:out_gain=0.74:delay=3:speed=0.5"
            "flanger" -> "flanger=delay=5:depth=5:regen=20:speed=0.3"
            "pulse" -> "apulsator=mode=sine:hz=4:width=1"
            else -> "chorus=0.5:0.9:50|60:0.4|0.32:0.25|0.3:2|1.3"
        }
        val out = audioOutFile("fx")
        val cmd = "-i \"$src\" -af \"$filter\" -c:a libmp3lame -q:a 2 \"${out.absolutePath}\""
        Log.e("NativeMediaModule", "fxAudio: preset=$preset")
        runWithProgress(out, cmd, "audio", "特效处理失败")
    }

    fun generateNoise(params: JSONObject) {
        val requested = params.optString("color", "white")
        // The colour is limited to white, pink or brown, and the length is clamped to 30..600 s.
        // The PCM is mono 16-bit at 44100 Hz; for example 60 s gives 2,646,000 samples, 5,292,000
        // bytes. The snapshot of activity is needed for cacheDir, and without one the call ends in
        // onError.
        val color = when (requested) {
            "pink" -> "pink"
            "brown" -> "brown"
            else -> "white"
        }
        val durationSec = params.optInt("durationSec", 60).coerceIn(30, 600)
        val activity = activity
        if (activity == null) {
            emitEvent("onError", mapOf("message" to "白噪音生成失败：页面已关闭"))
            return
        }
        val out = audioOutFile("noise")
        val pcm = File(activity.cacheDir, "noise_${System.currentTimeMillis()}.pcm")
        val samples = durationSec * 44100
        try {
            writeNoise(pcm, color, 44100, samples)
        } catch (e: Exception) {
            Log.e("NativeMediaModule", "genNoise pcm fail", e)
            pcm.delete()
            emitEvent("onError", mapOf("message" to "白噪音生成失败：" + (e.message ?: "生成音频数据失败")))
            return
        }
        // The raw input has no header, so its format, rate and channel count are given before -i
        // to match what writeNoise wrote.
        val cmd = "-f s16le -ar 44100 -ac 1 -i \"${pcm.absolutePath}\" -c:a libmp3lame -q:a 3 \"" +
            out.absolutePath + "\""
        Log.e("NativeMediaModule", "genNoise: color=$color, dur=$durationSec, pcm=${pcm.absolutePath}")
        // The known length is passed as durationMs so progress does not depend on a Duration line
        // in the log. The cleanup lambda deletes the temporary PCM file whether encoding succeeds
        // or fails.
        runWithProgress(out, cmd, "audio", "白噪音生成失败", durationSec * 1000L) { pcm.delete() }
    }

    /**
     * 执行 FFmpeg 命令：从日志里的 Duration/time 计算进度，结束后回传结果或错误。
     */
    fun runWithProgress(
        out: File,
        cmd: String,
        kind: String,
        errPrefix: String,
        durationMs: Long = 0L,
        cleanup: (() -> Unit)? = null,
    ) {
        // These holders are shared by the log-line lambda, the exit lambda and ProgressTicker.
        // totalMs starts from durationMs; when that is 0, the first "Duration: h:m:s" line fills
        // it in. Each "time=" line is turned into a percentage clamped to 0..99 and emitted only
        // when higher than the last one. Example: Duration 00:02:30.00 and time=00:01:15.00 give
        // 75000*100/150000 = 50.
        val totalMs = Ref.LongRef()
        totalMs.element = durationMs
        val lastProgress = Ref.IntRef()
        val gotRealProgress = Ref.BooleanRef()
        val finished = Ref.BooleanRef()
        val durationRegex = Regex("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
        val timeRegex = Regex("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
        val ticker = ProgressTicker(finished, gotRealProgress, lastProgress, this)
        // ProgressTicker receives the finished, real-progress and last-value holders and is first
        // posted 3 s after the job starts.
        mainHandler.postDelayed(ticker, 3000L)
        val logs = StringBuilder()
        AvcFFmpeg.execute(
            cmd,
            createLogCallback(
                logs,
                { line ->
                    if (!finished.element) {
                        if (totalMs.element <= 0L) {
                            durationRegex.find(line)?.destructured?.let { (h, m, s) ->
                                totalMs.element =
                                    ((h.toLong() * 3600 + m.toLong() * 60) * 1000 + s.toDouble() * 1000).toLong()
                            }
                        }
                        val time = timeRegex.find(line)?.destructured
                        if (time != null && totalMs.element > 0L) {
                            val (h, m, s) = time
                            val doneMs = ((h.toLong() * 3600 + m.toLong() * 60) * 1000 + s.toDouble() * 1000).toLong()
                            val progress = (doneMs * 100 / totalMs.element).toInt().coerceIn(0, 99)
                            // The real-progress flag is set as soon as a time line can be turned
                            // into a percentage, even when that value does not raise the bar.
                            gotRealProgress.element = true
                            if (progress > lastProgress.element) {
                                lastProgress.element = progress
                                emitEvent("onProgress", mapOf("progress" to progress))
                            }
                        }
                    }
                },
                { code ->
                    finished.element = true
                    // finished is set and the ticker removed before reporting, so neither late log
                    // lines nor the ticker act after the result. The cleanup runs before
                    // finishOrError on both success and failure.
                    mainHandler.removeCallbacks(ticker)
                    cleanup?.invoke()
                    finishOrError(code, out, kind, errPrefix, logs.toString())
                }
            )
        )
    }

    fun extractGifFrames(params: JSONObject) {
        val src = requirePath(params)?.takeIf { acceptsQuotedPath(it) } ?: return
        // With fps 0 or negative the source frame rate is kept; otherwise the fps filter resamples
        // first. -frames:v 30 stops after 30 images. This path does not use runWithProgress, so no
        // progress events arrive until onGifFramesExit.
        val fps = params.optInt("fps", 0)
        val dir = publicDir(Environment.DIRECTORY_PICTURES)
        val prefix = "avc_gf_${System.currentTimeMillis()}"
        val pattern = File(dir, "${prefix}_%04d.png")
        val builder = StringBuilder()
        builder.append("-i \"$src\" ")
        if (fps > 0) {
            builder.append("-vf \"fps=$fps\" ")
        }
        val cmd = builder.append("-frames:v 30 \"${pattern.absolutePath}\"").toString()
        Log.e("NativeMediaModule", "gifFramesImage: fps=$fps")
        val logs = StringBuilder()
        AvcFFmpeg.execute(
            cmd,
            createLogCallback(logs, onDone = { code ->
                onGifFramesExit(logs, dir, prefix, code)
            })
        )
    }

    // 只解码边界读取图片宽高，读取失败返回 null
    fun imageSize(path: String): Pair<Int, Int>? {
        val options = BitmapFactory.Options()
        // inJustDecodeBounds reads only the header, so no pixel memory is allocated. When decoding
        // fails the out dimensions are not positive and the result is null, which callers turn
        // into onError.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        val width = options.outWidth
        if (width > 0 && options.outHeight > 0) {
            return width to options.outHeight
        }
        return null
    }

    fun imageOutFile(tag: String): File {
        val dir = publicDir(Environment.DIRECTORY_PICTURES)
        // FFmpeg picks the JPEG encoder from the .jpg extension, and -q:v 2 then sets its quality.
        val name = "avc_${tag}_${System.currentTimeMillis()}.jpg"
        return File(dir, name)
    }

    // 切出第 index 段视频，成功后继续下一段
    fun splitVideoPart(src: String, count: Int, index: Int, segMs: Long, totalMs: Long) {
        if (!acceptsQuotedPath(src)) return
        // Same part arithmetic and chaining as splitAudioPart. Each part is re-encoded to H.264
        // and AAC with the index moved to the front of the MP4, and lands in the app's Movies
        // directory.
        val startMs = index * segMs
        val durMs = if (index == count - 1) totalMs - startMs else segMs
        val dir = publicDir(Environment.DIRECTORY_MOVIES)
        val name = "avc_split_${System.currentTimeMillis()}_${index + 1}of$count.mp4"
        val out = File(dir, name)
        val ss = String.format(Locale.US, "%.3f", startMs / 1000.0)
        val dur = String.format(Locale.US, "%.3f", durMs / 1000.0)
        val cmd = "-ss $ss -i \"$src\" -t $dur -c:v libx264 -c:a aac -movflags +faststart \"" +
            out.absolutePath + "\""
        val logs = StringBuilder()
        AvcFFmpeg.execute(
            cmd,
            createLogCallback(logs, onDone = { code ->
                onVideoSegmentExit(index, count, out, src, segMs, totalMs, logs, code)
            })
        )
    }

    // 按扩展名判断媒体类型：image / video / audio，未知返回 null
    fun mediaTypeOf(path: String): String? {
        // The extension after the last dot is lowercased with Locale.ROOT. A name with no dot
        // gives an empty extension and therefore null. Example: Clip.MP4 is video, notes.txt is
        // null. The result drives both cache-list filtering and the audio check in transcodeMedia.
        val ext = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when (ext) {
            "jpg", "jpeg", "png", "gif", "webp", "bmp" -> "image"
            "ts", "3gp", "avi", "flv", "m4v", "mkv", "mp4", "mov", "mpg", "wmv", "mpeg", "webm" -> "video"
            "aac", "aif", "amr", "m4a", "mka", "mp3", "ogg", "wav", "wma", "aiff", "flac", "opus" -> "audio"
            else -> null
        }
    }

    /**
     * Cancels the simulated progress timer and drops the listener, so events from jobs still
     * running are discarded in dispatchEvent. Clearing the static reference stops later picker
     * results from reaching this module.
     */
    override fun onDestroy() {
        super.onDestroy()
        pendingTask?.let { mainHandler.removeCallbacks(it) }
        pendingTask = null
        callback = null
        instance = null
    }

    // 通过 FileProvider 交给外部播放器打开视频
    fun openVideo(activity: Activity, file: File, callback: ((Any) -> Unit)?) {
        try {
            // The content Uri uses the authority packageName + ".fileprovider". getUriForFile
            // throws when the file lies outside the provider's configured paths, which becomes a
            // code -1 reply.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "video/mp4")
            // The read grant lets the external player open the content Uri, and the intent is
            // always typed video/mp4. When no app handles it, startActivity throws and the reply
            // is code -1.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
            callback?.invoke(mapOf("code" to 0, "message" to ""))
        } catch (e: Exception) {
            callback?.invoke(mapOf("code" to -1, "message" to "无可用播放器：${e.message}"))
        }
    }

    fun queryMedia(params: JSONObject, callback: ((Any?) -> Unit)?) {
        val activity = activity
        if (activity == null) {
            callback?.invoke(mapOf("code" to -1, "message" to "Activity 不可用"))
            return
        }
        val kind = params.optString("kind", "all")
        // Replies synchronously only when no Activity is attached. Otherwise the reply comes from
        // the background loader after clamping page to at least 1 and pageSize to 1..100.
        val page = params.optInt("page", 1).coerceAtLeast(1)
        val pageSize = params.optInt("pageSize", 20).coerceIn(1, 100)
        Thread { loadMediaPage(activity, kind, page, pageSize, callback) }.start()
    }

    // 去掉首尾空白，替换文件名非法字符，最长 60 个字符
    fun sanitizeFileName(name: String): String {
        val trimmed = name.trim()
        // Trims first, replaces each of \ / : * ? " < > | with an underscore, then keeps at most
        // 60 characters. Example: " a/b?.mp4 " becomes "a_b_.mp4".
        return Regex("[\\\\/:*?\"<>|]").replace(trimmed, "_").take(60)
    }

    /**
     * Used below API 29. Copies into a subfolder of the shared public directory chosen by the
     * flags and never overwrites: when clip.mp4 exists it tries clip_1.mp4, clip_2.mp4 and so on.
     */
    @Throws(IOException::class)
    fun exportToPublicDir(file: File, isAudio: Boolean, isImage: Boolean) {
        val dirType = when {
            isAudio -> Environment.DIRECTORY_MUSIC
            isImage -> Environment.DIRECTORY_PICTURES
            else -> Environment.DIRECTORY_MOVIES
        }
        @Suppress("DEPRECATION")
        val publicDir = File(Environment.getExternalStoragePublicDirectory(dirType), "AvcTool")
        publicDir.mkdirs()
        var dst = File(publicDir, file.name)
        var i = 1
        while (dst.exists()) {
            dst = File(publicDir, "${file.nameWithoutExtension}_$i.${file.extension}")
            i++
        }
        file.inputStream().use { input -> dst.outputStream().use { output -> input.copyTo(output) } }
    }

    /**
     * Below API 29 the download is written into the public Pictures or Movies subfolder. On a name
     * clash it switches to a timestamp name, keeping the extension of fileName or mp4 when it has
     * none.
     */
    @Throws(IOException::class)
    fun saveStreamToPublicDir(stream: java.io.InputStream, fileName: String, isImage: Boolean) {
        val dirType = if (isImage) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES
        @Suppress("DEPRECATION")
        val publicDir = File(Environment.getExternalStoragePublicDirectory(dirType), "AvcTool")
        publicDir.mkdirs()
        var dst = File(publicDir, fileName)
        val ext = fileName.substringAfterLast('.', "mp4")
        var i = 1
        while (dst.exists()) {
            dst = File(publicDir, "avc_${System.currentTimeMillis()}_${i}.${ext}")
            i++
        }
        dst.outputStream().use { output -> stream.copyTo(output) }
    }

    /**
     * Requires API 29, which added VOLUME_EXTERNAL_PRIMARY, RELATIVE_PATH and IS_PENDING. The row
     * is inserted with IS_PENDING 1, which hides it from other apps while the bytes are written,
     * and is set to 0 afterwards. The MIME type is fixed at image/jpeg or video/mp4 to match the
     * extension that saveUrlToMedia appends.
     */
    @Throws(IOException::class)
    fun saveStreamToMediaStore(activity: Activity, stream: java.io.InputStream, fileName: String, isImage: Boolean) {
        val contentResolver = activity.contentResolver
        val collection = if (isImage) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, if (isImage) "image/jpeg" else "video/mp4")
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                if (isImage) "${Environment.DIRECTORY_PICTURES}/AvcTool" else "${Environment.DIRECTORY_MOVIES}/AvcTool"
            )
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = contentResolver.insert(collection, values)
            ?: throw java.io.IOException("创建目标文件失败")
        contentResolver.openOutputStream(uri)?.use { output -> stream.copyTo(output) }
            ?: throw java.io.IOException("无法写入目标文件")
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        contentResolver.update(uri, values, null, null)
    }

    fun adjustImage(params: JSONObject) {
        val inputPath = validateInputPath(params) ?: return
        val preset = params.optString("preset", "vivid")
        // Unknown presets fall back to the vivid saturation and contrast boost. Each preset is a
        // single -vf chain applied to the whole image.
        val filter = when (preset) {
            "warm" -> "colorbalance=rs=.15:ms=.08:bs=-.12"
            "cool" -> "colorbalance=rs=-.12:ms=-.05:bs=.18"
            "mono" -> "hue=s=0"
            "vintage" -> "eq=saturation=0.7:contrast=0.95:gamma=1.05,colorbalance=rs=.1:gs=.02:bs=-.15"
            else -> "eq=saturation=1.45:contrast=1.1" // vivid 默认
        }
        val output = newImageOutputFile("adj")
        val command = "${quoteInputArg(inputPath)} -vf \"$filter\" -q:v 2 \"${output.absolutePath}\""
        Log.e(TAG, "adjustImage: preset=$preset")
        // This overload hands the command to runWithProgress on the module passed in, here the
        // module itself, without a known duration.
        runFfmpeg(this, output, command, "image", "调色失败")
    }

    fun mosaicImage(params: JSONObject) {
        val inputPath = validateInputPath(params) ?: return
        val size = probeImageSize(inputPath)
        if (size == null) {
            emitEvent("onError", mapOf("message" to "图片读取失败，请重新选择"))
            return
        }
        val (imageWidth, imageHeight) = size
        // regions is a JSON array string of objects whose x, y, w and h are fractions of the image
        // size. A malformed or empty array ends the call with onError before FFmpeg runs.
        val regions = try {
            org.json.JSONArray(params.optString("regions", ""))
        } catch (e: Exception) {
            null
        }
        if (regions == null || regions.length() == 0) {
            emitEvent("onError", mapOf("message" to "请先框选需要打码的区域"))
            return
        }
        val filterComplex = StringBuilder()
        var count = 0
        for (i in 0 until regions.length()) {
            val region = regions.optJSONObject(i) ?: continue
            // Coordinates stay inside the image, and each box is at least 8 px but no larger than
            // the space left. Example: width 1000 with x 0.9 and w 0.2 gives x 900, width 200
            // capped to 100. Shrinking by 16 then enlarging with nearest-neighbour turns a 100 px
            // box into 6 px and back into blocks of about 16 px.
            val cropX = (region.optDouble("x", 0.0) * imageWidth).toInt().coerceIn(0, imageWidth - 2)
            val cropY = (region.optDouble("y", 0.0) * imageHeight).toInt().coerceIn(0, imageHeight - 2)
            val cropWidth = (imageWidth * region.optDouble("w", 0.0)).toInt().coerceAtLeast(8).coerceAtMost(imageWidth - cropX)
            val cropHeight = (region.optDouble("h", 0.0) * imageHeight).toInt().coerceAtLeast(8).coerceAtMost(imageHeight - cropY)
            // 像素化马赛克：缩小 16 倍再用最近邻放大回原尺寸
            val shrinkW = (cropWidth / 16).coerceAtLeast(1)
            val shrinkH = (cropHeight / 16).coerceAtLeast(1)
            // The first region reads the input frame and every later one reads the previous
            // region's result, so all boxes stack on one image. Entries skipped by continue do not
            // advance count, which keeps the labels contiguous.
            val source = if (count == 0) "0:v" else "v${count - 1}"
            val sink = "v$count"
            // split 把当前帧复制：t 做局部像素化，b 留原图；再 overlay 回原位，未框选处不受影响
            filterComplex.append("[$source]split=2[b$count][t$count];")
            filterComplex.append(
                "[t$count]crop=$cropWidth:$cropHeight:$cropX:$cropY," +
                    "scale=$shrinkW:$shrinkH,scale=$cropWidth:$cropHeight:flags=neighbor[m$count];"
            )
            filterComplex.append("[b$count][m${count}]overlay=$cropX:$cropY[$sink];")
            count++
        }
        if (count == 0) {
            emitEvent("onError", mapOf("message" to "请先框选需要打码的区域"))
            return
        }
        val output = newImageOutputFile("mosaic")
        val command =
            "${quoteInputArg(inputPath)} -filter_complex \"${filterComplex.trimEnd(';')}\" -map \"[v${count - 1}]\" " +
                "-q:v 2 \"${output.absolutePath}\""
        Log.e(TAG, "mosaicImage: regions=$count src=${imageWidth}x$imageHeight")
        runFfmpeg(this, output, command, "image", "图片马赛克失败")
    }

    fun transcodeMedia(params: JSONObject, callback: ((Any?) -> Unit)?) {
        val activity = activity
        if (activity == null) {
            callback?.invoke(mapOf("code" to -1, "message" to "Activity 不可用"))
            return
        }
        val sourcePath = params.optString("path", "")
        val sourceFile = File(sourcePath)
        if (!sourceFile.exists()) {
            callback?.invoke(mapOf("code" to -1, "message" to "文件不存在"))
            return
        }
        // Exposed to the page as saveToDevice. Audio is detected with mediaTypeOf and images with
        // IMAGE_EXTENSIONS; every other file is saved as video. The copy runs on a new thread and
        // replies through the callback.
        val isAudio = mediaTypeOf(sourcePath) == "audio"
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val isImage = sourceFile.extension.lowercase(Locale.ROOT) in IMAGE_EXTENSIONS
        Thread { saveMediaFile(activity, sourceFile, isAudio, isImage, callback) }.start()
    }

    fun loopAudio(params: JSONObject) {
        val inputPath = validateInputPath(params) ?: return
        // -stream_loop N repeats the input N more times, so times 2 gives three plays back to
        // back. times is clamped to 1..5.
        val times = params.optInt("times", 2).coerceIn(1, 5)
        val output = createTempAudioFile("loop")
        val command = "-stream_loop $times ${quoteInputArg(inputPath)} -c:a libmp3lame -q:a 2 \"${output.absolutePath}\""
        Log.e(TAG, "loopAudio: times=$times")
        runFfmpeg(this, output, command, "audio", "循环拼接失败")
    }

    fun audio8d(params: JSONObject) {
        val inputPath = validateInputPath(params) ?: return
        // apulsator pans the sound left and right in a sine cycle. hz is clamped to 0.02..0.5; the
        // default 0.1 is one full cycle every 10 s.
        val hzValue = params.optDouble("hz", 0.1).coerceIn(0.02, 0.5)
        val hz = String.format(Locale.US, "%.3f", hzValue)
        val output = createTempAudioFile("8d")
        val command = "${quoteInputArg(inputPath)} -af \"apulsator=mode=sine:hz=$hz\" -c:a libmp3lame -q:a 2 \"" +
            "${output.absolutePath}\""
        Log.e(TAG, "audio8d: hz=$hz")
        runFfmpeg(this, output, command, "audio", "环绕处理失败")
    }

    fun mergeAudios(params: JSONObject) {
        val pathsArray = params.optJSONArray("paths")
        val paths = ArrayList<String>()
        if (pathsArray != null) {
            // Empty or missing paths are skipped without an error, so the two-input minimum counts
            // only existing files.
            for (i in 0 until pathsArray.length()) {
                val path = pathsArray.optString(i, "")
                if (path.isNotEmpty() && File(path).exists()) {
                    paths.add(path)
                }
            }
        }
        if (paths.size < 2) {
            emitEvent("onError", mapOf("message" to "请至少添加 2 个音频"))
            return
        }
        val inputs = paths.joinToString(" ") { quoteInputArg(it) }
        val labels = StringBuilder()
        for (i in 0 until paths.size) {
            labels.append("[$i:a]")
        }
        // Example for three files: [0:a][1:a][2:a]concat=n=3:v=0:a=1[a]. This joins the audio
        // streams end to end in the order of the paths.
        val filterComplex = "${labels}concat=n=${paths.size}:v=0:a=1[a]"
        val outputDir = getMediaDir(Environment.DIRECTORY_MUSIC)
        val output = File(outputDir, "avc_amerge_${System.currentTimeMillis()}.mp3")
        val command = "$inputs -filter_complex \"$filterComplex\" -map \"[a]\" -c:a libmp3lame -q:a 2 \"" +
            "${output.absolutePath}\""
        Log.e(TAG, "mergeAudios: n=${paths.size}")
        runFfmpeg(this, output, command, "audio", "音频合并失败")
    }

    fun burnSubtitle(params: JSONObject) {
        val videoPath = params.optString("video", "")
        val srtPath = params.optString("srt", "")
        if (videoPath.isEmpty() || !File(videoPath).exists()) {
            emitEvent("onError", mapOf("message" to "请选择视频"))
            return
        }
        if (srtPath.isEmpty() || !File(srtPath).exists()) {
            emitEvent("onError", mapOf("message" to "请选择 SRT 字幕文件"))
            return
        }
        val outputDir = getMediaDir(Environment.DIRECTORY_MOVIES)
        val output = File(outputDir, "avc_subs_${System.currentTimeMillis()}.mp4")
        // 字幕复制到 app 私有缓存目录，滤镜中只使用程序生成的文件名
        val srtCopy = try {
            File(srtPath).copyTo(File(ffmpegInputDir, "subs_${System.currentTimeMillis()}.srt"), overwrite = true)
        } catch (e: Exception) {
            emitEvent("onError", mapOf("message" to "请选择 SRT 字幕文件"))
            return
        }
        val filter = "subtitles='${srtCopy.absolutePath}':fontsdir=/system/fonts:force_style='FontSize=24'"
        // The subtitles filter draws the text into the frames, so the video is re-encoded with
        // libx264 while the audio is copied unchanged.
        val command = "${quoteInputArg(videoPath)} -vf \"$filter\" -c:v libx264 -c:a copy -movflags +faststart \"" +
            "${output.absolutePath}\""
        Log.e(TAG, "burnSubtitle: srt=$srtPath")
        runFfmpeg(this, output, command, "video", "字幕烧录失败")
    }

    fun grabDir(activity: Activity): File {
        // Holds files saved by downloadToCache. collectCacheFiles lists it, so clearCache empties
        // it.
        val dir = File(activity.filesDir, "grab")
        dir.mkdirs()
        return dir
    }

    fun mixAudios(params: JSONObject) {
        val pathA = params.optString("pathA", "")
        val pathB = params.optString("pathB", "")
        val volA = params.optDouble("volA", 1.0).coerceIn(0.0, 2.0)
        val volB = params.optDouble("volB", 1.0).coerceIn(0.0, 2.0)
        if (pathA.isNotEmpty() && pathB.isNotEmpty() && File(pathA).exists() && File(pathB).exists()) {
            val outputDir = getMediaDir(Environment.DIRECTORY_MUSIC)
            val output = File(outputDir, "avc_mix_${System.currentTimeMillis()}.mp3")
            val volumeA = String.format(Locale.US, "%.2f", volA)
            val volumeB = String.format(Locale.US, "%.2f", volB)
            // Each volume is clamped to 0..2 and applied before mixing. normalize=0 stops amix
            // from dividing the inputs by their count. duration=longest makes the output as long
            // as the longer input.
            val filterComplex = "[0:a]volume=$volumeA[a];[1:a]volume=$volumeB" +
                "[b];[a][b]amix=inputs=2:duration=longest:normalize=0[aout]"
            val command = "${quoteInputArg(pathA)} ${quoteInputArg(pathB)} -filter_complex \"$filterComplex\"" +
                " -map \"[aout]\" -c:a libmp3lame -q:a 2 \"${output.absolutePath}\""
            Log.e(TAG, "mixAudios: volA=$volA volB=$volB")
            runFfmpeg(this, output, command, "audio", "混音失败")
            return
        }
        emitEvent("onError", mapOf("message" to "请选择两段音频"))
    }

    // FFmpeg 输入文件所用的 app 私有缓存目录
    val ffmpegInputDir: File
        get() {
            // This is the same directory importPickedFile copies picks into. Each access rebuilds
            // the path and calls mkdirs, and it throws when no Activity is attached.
            val dir = File((activity as Activity).cacheDir, "ffmpeg_in")
            dir.mkdirs()
            return dir
        }

    /*
     * 原生媒体模块：Kuikly 侧经 call 按方法名分发到选文件、音视频/图片处理（FFmpeg 命令）、
     * 缓存管理与导出到相册。
     */

    fun applyVoiceChange(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        val preset = obj.optString("preset", "chipmunk")
        // Most presets shift pitch by relabelling the sample rate with asetrate, then resample
        // back to 44100 and use atempo to undo the speed change, so tempo is about 1 over the rate
        // factor. chipmunk uses 1.4 and 0.714286. robot uses vibrato alone.
        val filter = when (preset) {
            "underwater" -> "asetrate=44100*0.9,aresample=44100,atempo=1.11,lowpass=f=400"
            "cute" -> "asetrate=44100*1.25,aresample=44100,atempo=0.8"
            "robot" -> "vibrato=f=8:d=0.9"
            "uncle" -> "asetrate=44100*0.8,aresample=44100,atempo=1.25"
            "monster" -> "asetrate=44100*0.65,aresample=44100,atempo=1.54"
            // 缺省为 chipmunk（升调）
            else -> "asetrate=44100*1.4,aresample=44100,atempo=0.714286"
        }
        val outFile = newAudioOutput("voice")
        val cmd = "-i \"$src\" -af \"$filter\" -c:a libmp3lame -q:a 2 \"${outFile.absolutePath}\""
        Log.e("NativeMediaModule", "changeVoice: preset=$preset")
        runFfmpeg(outFile, cmd, "audio", "变声处理失败")
    }

    /** 在音乐目录下生成一个带标签和时间戳的 mp3 输出文件。 */
    fun newAudioOutput(tag: String): File {
        // Every audio tool's output file comes from here: an MP3 in the app's Music directory
        // named with the tag and the current milliseconds.
        val dir = getMediaDir(Environment.DIRECTORY_MUSIC)
        val name = "avc_${tag}_${System.currentTimeMillis()}.mp3"
        return File(dir, name)
    }

    fun saveUrlToMedia(obj: JSONObject, callback: ((Any?) -> Unit)?) {
        val currentActivity = activity
        if (currentActivity == null) {
            callback?.invoke(mapOf("code" to -1, "message" to "Activity 不可用"))
            return
        }
        val url = obj.optString("url", "")
        if (url.isEmpty()) {
            callback?.invoke(mapOf("code" to -1, "message" to "链接为空"))
            return
        }
        val referer = obj.optString("referer", "")
        // Only the kind "image" gives a .jpg file and the image collection; any other kind is
        // saved as .mp4 video. An empty name after sanitising falls back to a timestamp name.
        val isImage = obj.optString("kind", "video") == "image"
        var baseName = sanitizeFileName(obj.optString("name", ""))
        if (baseName.isEmpty()) {
            baseName = "avc_${System.currentTimeMillis()}"
        }
        val fileName = if (isImage) "$baseName.jpg" else "$baseName.mp4"
        Thread { downloadToGallery(url, referer, currentActivity, fileName, isImage, callback) }.start()
    }

    fun applyChannelMode(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        val mode = obj.optString("mode", "mono")
        // left and right copy a single channel into mono, and right needs a second input channel.
        // swap exchanges the two channels. The default adds both channels into mono without
        // halving them.
        val filter = when (mode) {
            "left" -> "pan=mono|c0=c0"
            "right" -> "pan=mono|c0=c1"
            "swap" -> "pan=stereo|c0=c1|c1=c0"
            // 缺省为左右声道混成单声道
            else -> "pan=mono|c0=c0+c1"
        }
        val outFile = newAudioOutput("ch")
        val cmd = "-i \"$src\" -af \"$filter\" -c:a libmp3lame -q:a 2 \"${outFile.absolutePath}\""
        Log.e("NativeMediaModule", "channelAudio: mode=$mode")
        runFfmpeg(outFile, cmd, "audio", "声道处理失败")
    }

    fun normalizeLoudness(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        val outFile = newAudioOutput("norm")
        // A single loudnorm pass with an integrated loudness target of -16 LUFS, true peak -1.5
        // dBTP and loudness range 11.
        val cmd = "-i \"$src\" -af \"loudnorm=I=-16:TP=-1.5:LRA=11\" -c:a libmp3lame -q:a 2 \"" +
            outFile.absolutePath + "\""
        Log.e("NativeMediaModule", "normalizeAudio: src=$src")
        runFfmpeg(outFile, cmd, "audio", "响度标准化失败")
    }

    fun clearCacheFiles(callback: ((Any?) -> Unit)?) {
        // Without an Activity the reply is sent synchronously. Otherwise the files are deleted on
        // a new thread, which replies when done.
        val currentActivity = activity
        if (currentActivity == null) {
            callback?.invoke(mapOf("code" to -1, "message" to "Activity 不可用"))
            return
        }
        Thread { clearCacheFiles(currentActivity, callback) }.start()
    }

    /** 汇总所有输出目录、输入缓存和预览临时文件，按绝对路径去重。 */
    fun collectCacheFiles(activity: Activity): List<File> {
        // Gathers top-level files from the grab directory, the app's external Movies, Music and
        // Pictures directories, cache/ffmpeg_in, and preview and watermark files in the cache
        // root. External directories are null when storage is unavailable and are then skipped.
        // distinctBy removes duplicates if two directories overlap.
        val list = ArrayList<File>()
        addCacheFiles(list, getGrabDir(activity))
        addCacheFiles(list, activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES))
        addCacheFiles(list, activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC))
        addCacheFiles(list, activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        addCacheFiles(list, File(activity.cacheDir, "ffmpeg_in"))
        // wm_ matches the text files addTextWatermark writes into the cache root.
        val prefixes = listOf("frame_preview_", "color_preview_", "wm_")
        activity.cacheDir.listFiles()?.forEach { file ->
            if (file.isFile && prefixes.any { file.name.startsWith(it) }) {
                list.add(file)
            }
        }
        return list.distinctBy { it.absolutePath }
    }

    /**
     * Dispatches by method name, with params parsed into an empty object when missing or
     * malformed. Methods given the callback reply through it. FFmpeg tools report only through
     * listener events and return Unit. An unknown name replies with code -1. Some page names
     * differ from the handler names, for example playLocal goes to shareFile and saveToDevice to
     * transcodeMedia.
     */
    override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? =
        when (method) {
            "crossfadeAudios" -> crossfadeAudios(parseJsonOrEmpty(params))
            "playLocal" -> shareFile(parseJsonOrEmpty(params), callback)
            "widenAudio" -> widenAudio(parseJsonOrEmpty(params))
            "phoneAudio" -> phoneAudio(parseJsonOrEmpty(params))
            "sharpenVideo" -> sharpenVideo(parseJsonOrEmpty(params))
            "changeVoice" -> applyVoiceChange(parseJsonOrEmpty(params))
            "eqAudio" -> eqAudio(parseJsonOrEmpty(params))
            "stripImage" -> stripMetadata(parseJsonOrEmpty(params))
            "mosaicImage" -> mosaicImage(parseJsonOrEmpty(params))
            "pickAudio" -> pickMedia(3873, "audio/*")
            "pickVideo" -> pickMedia(3872, "video/*")
            "concatImages" -> concatImages(parseJsonOrEmpty(params))
            "probeMediaInfo" -> getMediaInfo(parseJsonOrEmpty(params))
            "stabilizeVideo" -> stabilizeVideo(parseJsonOrEmpty(params))
            "listCache" -> queryMedia(parseJsonOrEmpty(params), callback)
            "pipCompose" -> pipCompose(parseJsonOrEmpty(params))
            "saveUrlMedia" -> saveUrlToMedia(parseJsonOrEmpty(params), callback)
            // 页面注册的回调，后续事件经它送回页面。
            "setListener" -> {
                Log.i("AvcPick", "setListener inst=${System.identityHashCode(this)} cbNull=${callback == null}")
                // Replaces any earlier listener, and every event dispatched after this goes to the
                // new one.
                this.callback = callback
                Unit
            }
            "resizeImage" -> resizeImage(parseJsonOrEmpty(params))
            "downloadToCache" -> downloadToCache(parseJsonOrEmpty(params), callback)
            "clearCache" -> clearCacheFiles(callback)
            "audio8d" -> audio8d(parseJsonOrEmpty(params))
            "pickAny" -> pickMedia(3874, "*/*")
            "playUrl" -> downloadFromUrl(parseJsonOrEmpty(params), callback)
            "fxAudio" -> applyAudioEffect(parseJsonOrEmpty(params))
            "normalizeAudio" -> normalizeLoudness(parseJsonOrEmpty(params))
            "echoAudio" -> echoAudio(parseJsonOrEmpty(params))
            "splitAudio" -> splitAudio(parseJsonOrEmpty(params))
            "splitVideo" -> splitVideo(parseJsonOrEmpty(params))
            "pitchAudio" -> pitchAudio(parseJsonOrEmpty(params))
            "mergeAudios" -> mergeAudios(parseJsonOrEmpty(params))
            "channelAudio" -> applyChannelMode(parseJsonOrEmpty(params))
            "reverseAudio" -> reverseAudio(parseJsonOrEmpty(params))
            "mixAudios" -> mixAudios(parseJsonOrEmpty(params))
            "silenceCut" -> silenceCut(parseJsonOrEmpty(params))
            "burnSubtitle" -> burnSubtitle(parseJsonOrEmpty(params))
            "denoiseAudio" -> denoiseAudio(parseJsonOrEmpty(params))
            "denoiseVideo" -> denoiseVideo(parseJsonOrEmpty(params))
            "spectrumImage" -> spectrumImage(parseJsonOrEmpty(params))
            "crossfeedAudio" -> crossfeedAudio(parseJsonOrEmpty(params))
            "vocalExtractAudio" -> vocalExtractAudio(parseJsonOrEmpty(params))
            "vocalRemove" -> vocalRemove(parseJsonOrEmpty(params))
            "speedAudio" -> speedAudio(parseJsonOrEmpty(params))
            "waveformImage" -> waveformImage(parseJsonOrEmpty(params))
            "segConcatAudio" -> concatSegments(parseJsonOrEmpty(params))
            "adjustImage" -> adjustImage(parseJsonOrEmpty(params))
            "textWatermarkImage" -> addTextWatermark(parseJsonOrEmpty(params))
            "ringtoneAudio" -> makeRingtone(parseJsonOrEmpty(params))
            "loopAudio" -> loopAudio(parseJsonOrEmpty(params))
            "cropImage" -> cropImage(parseJsonOrEmpty(params))
            "xfadeMerge" -> xfadeMerge(parseJsonOrEmpty(params))
            "fileExists" -> checkFileExists(parseJsonOrEmpty(params), callback)
            "gifFramesImage" -> extractGifFrames(parseJsonOrEmpty(params))
            "compressAudio" -> applyCompression(parseJsonOrEmpty(params))
            "deleteFile" -> deleteFile(parseJsonOrEmpty(params), callback)
            // 字幕用 */* 并附带多个候选 MIME。
            "pickSubtitle" -> pickMedia(
                3875, "*/*",
                arrayOf("application/x-subrip", "text/*", "application/octet-stream"),
            )
            "genNoise" -> generateNoise(parseJsonOrEmpty(params))
            "rotateImage" -> rotateImage(parseJsonOrEmpty(params))
            "saveToDevice" -> transcodeMedia(parseJsonOrEmpty(params), callback)
            else -> callback?.invoke(mapOf("code" to -1, "message" to "方法不存在"))
        }

    /** 处理系统选择器返回的结果：选中则后台导入，取消则通知页面。 */
    fun handlePickResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Does nothing once the Activity is gone. 3872 to 3875 are the codes pickMedia is called
        // with for video, audio, any file and subtitles. An OK result with a Uri is imported on a
        // new thread; any other outcome within that range emits onPickCancel. Codes outside the
        // range are ignored.
        val currentActivity = activity ?: return
        val hex = requestCode.toString(16)
        Log.i("AvcPick", "onPickResult inst=${System.identityHashCode(this)} req=0x$hex code=$resultCode uri=${data?.data}")
        // 只处理选文件的请求码 3872..3875
        if (requestCode in 3872..3875) {
            if (resultCode == Activity.RESULT_OK && data?.data != null) {
                val uri: Uri = data.data!!
                Thread { importPickedFile(requestCode, currentActivity, uri) }.start()
                return
            }
            Log.i("AvcPick", "onPickResult -> cancel")
            sendEvent("onPickCancel")
        }
    }

    /** 把处理好的临时文件复制进相册（MediaStore）。 */
    @Throws(IOException::class)
    fun exportToMediaStore(ctx: Activity, src: File, isAudio: Boolean, isImage: Boolean) {
        // Requires API 29. Chooses the collection, the relative folder and the MIME type from the
        // flags: audio is always audio/mpeg, images follow png, webp or gif with jpeg as the
        // fallback, and video maps mkv and mov with mp4 as the fallback. Example: clip.MOV is
        // lowercased and becomes video/quicktime.
        val resolver = ctx.contentResolver
        val targetUri = if (isAudio) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else if (isImage) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }

        val folderRel = if (isAudio) {
            "${Environment.DIRECTORY_MUSIC}/AvcTool"
        } else if (isImage) {
            "${Environment.DIRECTORY_PICTURES}/AvcTool"
        } else {
            "${Environment.DIRECTORY_MOVIES}/AvcTool"
        }
        val mimeType = if (isAudio) "audio/mpeg" else if (isImage) {
            when (src.extension.lowercase()) { "png"->"image/png"; "webp"->"image/webp"; "gif"->"image/gif"; else->"image/jpeg" }
        } else {
            when (src.extension.lowercase()) {
                "mkv" -> "video/x-matroska"
                "mov" -> "video/quicktime"
                else -> "video/mp4"
            }
        }

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, src.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, folderRel)
            // IS_PENDING 1 hides the new item while it is written; the update at the end clears it
            // so the file appears in the gallery.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val insertUri = resolver.insert(targetUri, values)
            ?: throw IOException("创建目标文件失败")
        // openOutputStream can return null. The check inside use turns that into an IOException,
        // which saveMediaFile reports as code -1.
        resolver.openOutputStream(insertUri).use { out ->
            out ?: throw IOException("无法写入目标文件")
            src.inputStream().use { it.copyTo(out) }
        }
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(insertUri, values, null, null)
    }

    fun applyCompression(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        val preset = obj.optString("preset", "speech")
        // Each preset compresses with acompressor and then caps peaks with alimiter. music is
        // gentlest, with ratio 2.5 above -18 dB. night starts at -25 dB with the lowest limit,
        // 0.85. The default speech preset uses ratio 4 above -20 dB.
        val filter = if (preset == "music") {
            "acompressor=threshold=-18dB:ratio=2.5:attack=25:release=250:makeup=2,alimiter=limit=0.95"
        } else if (preset == "night") {
            "acompressor=threshold=-25dB:ratio=3:attack=15:release=300:makeup=3,alimiter=limit=0.85"
        } else {
            // 缺省为 speech
            "acompressor=threshold=-20dB:ratio=4:attack=10:release=200:makeup=4,alimiter=limit=0.9"
        }
        val outFile = newAudioOutput("comp")
        val cmd = "-i \"$src\" -af \"$filter\" -c:a libmp3lame -q:a 2 \"${outFile.absolutePath}\""
        Log.e("NativeMediaModule", "compressAudio: preset=$preset")
        runFfmpeg(outFile, cmd, "audio", "动态压缩失败")
    }

    // ── 基础 UI ──────────────────────────────────────────────────────────────

    fun pickMedia(reqCodeBase: Int, mime: String, mimes: Array<String>? = null) {
        // Without an Activity the call ends with onError. The module is stored in the static weak
        // reference before launching, because the result returns through the companion's
        // onActivityResult, not through this instance.
        val act = activity ?: run {
            emitEvent("onError", mapOf("message" to "Activity 不可用"))
            return
        }
        Log.i("AvcPick", "pickMedia req=0x${reqCodeBase.toString(16)} mime=$mime act=${act.javaClass.simpleName}")
        instance = java.lang.ref.WeakReference(this)
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mime
            if (mimes != null) putExtra(Intent.EXTRA_MIME_TYPES, mimes)
        }
        act.startActivityForResult(intent, reqCodeBase)
    }

    // ── FFmpeg 核心 ───────────────────────────────────────────────────────────

    /**
     * 片段拼接 - 按起止毫秒截取音频中的多个片段并依次拼接
     * @param obj path:音频路径, segs:[开始ms, 结束ms, ...]，至少两个片段
     */
    fun concatSegments(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        val segsArr = obj.optJSONArray("segs")
        // segs is a flat list of start and end pairs in milliseconds, so its length must be even
        // and at least 4, which means at least two segments.
        if (segsArr == null || segsArr.length() < 4 || segsArr.length() % 2 != 0) {
            emitEvent("onError", mapOf("message" to "片段参数无效，至少需要两个片段"))
            return
        }

        val segCount = segsArr.length() / 2
        val labels = (0 until segCount).joinToString("][") { streamLabel(it) }
        // asplit makes one copy of the input per segment, labelled [s0][s1]…. Each copy is cut
        // with atrim, and asetpts resets its timestamps so concat joins them back to back.
        // Example: segs [0,2000,5000,8000] gives atrim 0.000–2.000 and 5.000–8.000, then
        // [a0][a1]concat=n=2:v=0:a=1[a].
        val filter = StringBuilder("[0:a]asplit=$segCount[$labels];")
        val concatInputs = StringBuilder()
        for (i in 0 until segCount) {
            val startSec = segsArr.optLong(i * 2, 0L) / 1000.0
            val endSec = segsArr.optLong(i * 2 + 1, 0L) / 1000.0
            // Any segment shorter than 0.5 s, including one whose end comes before its start,
            // stops the call before FFmpeg runs.
            if (endSec - startSec < 0.5) {
                emitEvent("onError", mapOf("message" to "第 ${i + 1} 段时长过短"))
                return
            }
            val start = "%.3f".format(Locale.US, startSec)
            val end = "%.3f".format(Locale.US, endSec)
            filter.append("[s$i]atrim=start=$start:end=$end,asetpts=PTS-STARTPTS[a$i];")
            concatInputs.append("[a$i]")
        }
        filter.append(concatInputs).append("concat=n=$segCount:v=0:a=1[a]")

        val out = createTempAudioFile("segcat")
        val cmd = "-i \"$src\" -filter_complex \"$filter\" -map \"[a]\" " +
                "-c:a libmp3lame -q:a 2 \"${out.absolutePath}\""
        Log.e(TAG, "segConcatAudio: segments=$segCount")
        runFfmpeg(out, cmd, "audio", "段落拼接失败")
    }

    /**
     * 水平/垂直拼接多张图片
     * @param obj.paths     图片路径数组
     * @param obj.direction "h" 横向 / "v" 纵向
     */
    fun concatImages(obj: JSONObject) {
        val pathsArr = obj.optJSONArray("paths")
        val paths = mutableListOf<String>()
        if (pathsArr != null) {
            for (i in 0 until pathsArr.length()) {
                val p = pathsArr.optString(i, "")
                if (p.isNotEmpty() && File(p).exists()) paths.add(p)
            }
        }
        if (paths.size < 2) {
            emitEvent("onError", mapOf("message" to "请至少选择 2 张图片"))
            return
        }
        val dir = obj.optString("direction", "v")

        // 以第一张为基准统一尺寸
        val base = probeImageSize(paths[0])
        if (base == null) {
            emitEvent("onError", mapOf("message" to "图片读取失败，请重新选择"))
            return
        }
        val (baseW, baseH) = base

        val inputPart = paths.joinToString("") { inputArgument(it) }
        val scaleParts = paths.indices.joinToString(";") { idx ->
            "[$idx]scale=${if (dir == "h") "-2:$baseH" else "$baseW:-2"}[p$idx]"
        }
        val pLabels = paths.indices.joinToString("") { "[p$it]" }
        // Only "h" stacks horizontally; any other direction, including the default, stacks
        // vertically.
        val stackOp = if (dir == "h") "hstack" else "vstack"
        val fc = "$scaleParts;${pLabels}${stackOp}=inputs=${paths.size}"

        val out = newImageOutputFile("cat")
        // No space is added before -filter_complex because every input argument already ends with
        // one.
        val cmd = "$inputPart-filter_complex \"$fc\" -q:v 2 \"${out.absolutePath}\""
        Log.e(TAG, "concatImages: n=${paths.size} dir=$dir base=${baseW}x$baseH")
        runFfmpeg(out, cmd, "image", "图片拼接失败")
    }

    /** 解析 "30/1" / "30000/1001" / "29.97" → 小数 fps */
    fun parseFrameRate(raw: String): Double {
        // Example: "30000/1001" gives about 29.97, "25" gives 25.0, and an empty value, "0/0", a
        // zero denominator or unparsable text give 30.
        if (raw.isEmpty() || raw == "0/0") return 30.0
        return try {
            val parts = raw.split("/")
            if (parts.size == 2) {
                val den = parts[1].toDouble()
                if (den <= 0.0) 30.0 else parts[0].toDouble() / den
            } else raw.toDouble()
        } catch (_: Throwable) { 30.0 }
    }

    /**
     * 视频锐化 - unsharp滤镜，音频转码为 AAC
     * @param amount 锐化强度 0.3~2.0，默认 1.0
     */
    fun sharpenVideo(obj: JSONObject) {
        val src = obj.optString("path", "")
        // The amount is clamped to 0.3..2.0 and applied to a 5x5 luma matrix. The chroma amount of
        // 0 leaves colour unchanged.
        val amount = obj.optDouble("amount", 1.0).coerceIn(0.3, 2.0)
        if (src.isEmpty() || !File(src).exists()) {
            emitEvent("onError", mapOf("message" to "源视频不存在，请重新选择"))
            return
        }
        val outFile = File(
            getMediaDir(Environment.DIRECTORY_MOVIES),
            "avc_sharpen_${System.currentTimeMillis()}.mp4"
        )
        // unsharp: luma_msize_x:luma_msize_y:luma_amount:chroma_msize_x:chroma_msize_y:chroma_amount
        val filter = "unsharp=5:5:$amount:5:5:0.0"
        val cmd = "-i \"$src\" -vf \"$filter\" " +
                "-c:v libx264 -c:a aac -movflags +faststart \"${outFile.absolutePath}\""
        Log.e(TAG, "sharpenVideo: src=$src, amount=$amount")
        runFfmpeg(outFile, cmd, "video", "视频锐化失败")
    }

    /**
     * 图片裁剪 - 按指定比例居中裁剪
     * @param obj.path  图片路径
     * @param obj.ratio 宽高比例字符串，如 "1:1" / "4:3" / "16:9" / "3:2"
     */
    fun cropImage(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        val ratioStr = obj.optString("ratio", "1:1")
        val ratioParts = ratioStr.split(":")
        // An unparsable ratio part becomes 1, and a height part of 0 or less makes the target
        // ratio 1.
        val rw = ratioParts.getOrNull(0)?.toDoubleOrNull() ?: 1.0
        val rh = ratioParts.getOrNull(1)?.toDoubleOrNull() ?: 1.0

        val size = probeImageSize(src)
        if (size == null) {
            emitEvent("onError", mapOf("message" to "图片读取失败，请重新选择"))
            return
        }
        val (iw, ih) = size

        // 在原图内找最大的符合比例矩形，居中裁剪
        val targetRatio = if (rh > 0.0) rw / rh else 1.0
        var cropW = iw.toDouble()
        var cropH = cropW / targetRatio
        if (cropH > ih.toDouble()) {
            cropH = ih.toDouble()
            cropW = cropH * targetRatio
        }
        val cropX = ((iw - cropW) / 2).toInt()
        val cropY = ((ih - cropH) / 2).toInt()

        val out = newImageOutputFile("crop")
        val cmd = "-i \"$src\" " +
                "-vf \"crop=${cropW.toInt()}:${cropH.toInt()}:$cropX:$cropY\" " +
                "-q:v 2 \"${out.absolutePath}\""
        Log.e(TAG, "cropImage: ratio=$ratioStr src=${iw}x${ih}")
        runFfmpeg(out, cmd, "image", "图片裁剪失败")
    }

    /**
     * 电话风格音效处理 - 带通滤波模拟通话效果
     * @param obj.path    音频路径
     * @param obj.preset  "phone"=标准电话 / "speaker"=扬声器 / "vintage"=老式收音机
     */
    fun phoneAudio(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        val preset = obj.optString("preset", "phone")
        // The default phone preset keeps the 300–3400 Hz band. speaker adds a short echo to that
        // band. vintage narrows the band to 500–2500 Hz and resamples to 8000 Hz.
        val filter = when (preset) {
            "speaker" -> "highpass=f=300,lowpass=f=3400,aecho=0.8:0.9:40:0.25"
            "vintage"  -> "highpass=f=500,lowpass=f=2500,aresample=8000"
            else       -> "highpass=f=300,lowpass=f=3400"
        }
        val out = createTempAudioFile("phone")
        val cmd = "-i \"$src\" -af \"$filter\" " +
                "-c:a libmp3lame -q:a 2 \"${out.absolutePath}\""
        Log.e(TAG, "phoneAudio: preset=$preset")
        runFfmpeg(out, cmd, "audio", "电话音效处理失败")
    }

    /**
     * 静音切除 - silenceremove滤镜，去除音频中的静音段
     * @param obj.path        音频路径
     * @param obj.thresholdDb 判定静音的能量阈值，默认 45（即 -45dB），可选范围 20~80
     */
    fun silenceCut(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        // The threshold is clamped to 20..80 and used as a negative dB value, so a larger number
        // marks only quieter audio as silence. Leading silence of 0.2 s or more is removed, and
        // stop_periods=-1 also removes every later stretch of 0.3 s or more.
        val thresholdDb = obj.optInt("thresholdDb", 45).coerceIn(20, 80)
        val filter = "silenceremove=" +
                "start_periods=1:start_threshold=-${thresholdDb}dB:start_silence=0.2:" +
                "stop_periods=-1:stop_threshold=-${thresholdDb}dB:stop_silence=0.3"
        val out = createTempAudioFile("scut")
        val cmd = "-i \"$src\" -af \"$filter\" " +
                "-c:a libmp3lame -q:a 2 \"${out.absolutePath}\""
        Log.e(TAG, "silenceCut: threshold=-${thresholdDb}dB")
        runFfmpeg(out, cmd, "audio", "静音切除失败")
    }

    /**
     * 音频交叉淡化串烧 - acrossfade镜
     * @param obj.pathA  第一段音频路径
     * @param obj.pathB  第二段音频路径
     * @param obj.fadeSec 淡化时长（秒），默认 2.0
     */
    fun crossfadeAudios(obj: JSONObject) {
        val pathA = obj.optString("pathA", "")
        val pathB = obj.optString("pathB", "")
        // The fade is clamped to 0.5..10 s, and the end of A overlaps the start of B for that
        // time. The result is therefore shorter than both clips together by the fade length.
        val fadeSec = obj.optDouble("fadeSec", 2.0).coerceIn(0.5, 10.0)
        if (pathA.isEmpty() || pathB.isEmpty() || !File(pathA).exists() || !File(pathB).exists()) {
            emitEvent("onError", mapOf("message" to "请选择两段音频"))
            return
        }
        val out = createTempAudioFile("xfade")
        val duration = "%.2f".format(Locale.US, fadeSec)
        val cmd = "-i \"$pathA\" -i \"$pathB\" " +
                "-filter_complex \"[0:a][1:a]acrossfade=d=$duration[a]\" " +
                "-map \"[a]\" -c:a libmp3lame -q:a 2 \"${out.absolutePath}\""
        Log.e(TAG, "crossfadeAudios: fade=$duration")
        runFfmpeg(out, cmd, "audio", "串烧合并失败")
    }

    /** 返回第一个存在的系统字体路径，都不存在时返回列表首项 */
    fun pickFontPath(): String =
        listOf(
            "/system/fonts/DroidSansFallback.ttf",
            "/system/fonts/NotoSansCJK-Regular.ttc",
            "/system/fonts/NotoSansSC-Regular.otf",
            "/system/fonts/Roboto-Regular.ttf",
        ).firstOrNull { File(it).exists() } ?: "/system/fonts/DroidSansFallback.ttf"

    // ─── 频谱图 ──────────────────────────────────────────────────────────────

    /**
     * 生成频谱图 - FFmpeg showspectrumpic 滤镜，输出 PNG
     * @param obj.path 音频路径
     */
    fun spectrumImage(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        // Writes a PNG into the app's external Pictures directory, or the internal files directory
        // when that is unavailable. The whole audio file becomes one 1080x1080 spectrum picture
        // with a legend.
        val act = activity as Activity
        val dir = act.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: act.filesDir
        dir.mkdirs()
        val out = File(dir, "avc_spec_${System.currentTimeMillis()}.png")
        val filter = "showspectrumpic=s=1080x1080:legend=1"
        val cmd = "-i \"$src\" -filter_complex \"$filter\" \"${out.absolutePath}\""
        Log.e(TAG, "spectrumImage: src=$src")
        runFfmpeg(out, cmd, "image", "频谱图生成失败")
    }

    /**
     * 耳机修正 - crossfeed混音滤镜，模拟扬声器听感
     * @param obj.path     音频路径
     * @param obj.strength 交叉强度 0.1~0.6，默认 0.3
     */
    fun crossfeedAudio(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        // strength is clamped to 0.1..0.6 and formatted with two decimals for the filter.
        val strength = obj.optDouble("strength", 0.3).coerceIn(0.1, 0.6)
        val s = "%.2f".format(Locale.US, strength)
        val out = createTempAudioFile("cfd")
        val cmd = "-i \"$src\" -af \"crossfeed=strength=$s\" " +
                "-c:a libmp3lame -q:a 2 \"${out.absolutePath}\""
        Log.e(TAG, "crossfeedAudio: strength=$s")
        runFfmpeg(out, cmd, "audio", "耳机修正失败")
    }

    /**
     * 变速处理 - atempo滤镜，只改时长不改音调
     * @param obj.path  音频路径
     * @param obj.tempo 速度倍率 0.5~2.0，默认 1.0
     */
    fun speedAudio(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        // tempo is clamped to 0.5..2.0, and atempo changes speed without changing pitch. Example:
        // 1.5 makes a 60 s clip last 40 s.
        val tempo = obj.optDouble("tempo", 1.0).coerceIn(0.5, 2.0)
        val t = "%.3f".format(Locale.US, tempo)
        val out = createTempAudioFile("aspd")
        val cmd = "-i \"$src\" -af \"atempo=$t\" -c:a libmp3lame -q:a 2 \"${out.absolutePath}\""
        Log.e(TAG, "speedAudio: tempo=$t")
        runFfmpeg(out, cmd, "audio", "变速处理失败")
    }

    /**
     * 删除文件
     */
    fun deleteFile(obj: JSONObject, cb: ((Any) -> Unit)?) {
        // Replies synchronously. A path that does not exist counts as deleted; only an existing
        // file whose delete fails returns code -1.
        val path = obj.optString("path", "")
        if (path.isEmpty()) { cb?.invoke(mapOf("code" to -1, "message" to "路径为空")); return }
        try {
            val f = File(path)
            if (f.exists() && !f.delete()) {
                cb?.invoke(mapOf("code" to -1, "message" to "删除失败"))
                return
            }
            cb?.invoke(mapOf("code" to 0, "message" to "已删除"))
        } catch (e: Exception) {
            cb?.invoke(mapOf("code" to -1, "message" to "删除失败：${e.message}"))
        }
    }

    /**
     * 音频分割 - 将一段音频等分为 parts 段
     * 获取总时长后计算每段时长
     * @param obj.path  音频路径
     * @param obj.parts 分割段数 2~6，默认 2
     */
    fun splitAudio(obj: JSONObject) {
        val src = obj.optString("path", "")
        // parts is clamped to 2..6. The duration must be readable, and each part must last at
        // least 1000 ms. Example: 5 s in 6 parts gives 833 ms and is refused. Only part 0 starts
        // here; onAudioSegmentExit starts the rest.
        val parts = obj.optInt("parts", 2).coerceIn(2, 6)
        if (src.isEmpty() || !File(src).exists()) {
            emitEvent("onError", mapOf("message" to "源音频不存在，请重新选择"))
            return
        }
        val totalMs = probeDurationMs(src)
        if (totalMs <= 0) {
            emitEvent("onError", mapOf("message" to "无法读取音频时长"))
            return
        }
        val segMs = totalMs / parts
        if (segMs < 1000) {
            emitEvent("onError", mapOf("message" to "音频过短，无法分割为 $parts 段"))
            return
        }
        Log.e(TAG, "splitAudio: src=$src, parts=$parts, totalMs=$totalMs, segMs=$segMs")
        splitAudioPart(src, parts, 0, segMs, totalMs)
    }

    /** 语音降噪：afftdn 分 3 档。 */
    fun denoiseAudio(data: JSONObject) {
        val input = validateInputPath(data) ?: return
        // nr is the reduction in dB and nf the noise floor in dB. Level 1 uses 12 and -25, the
        // default level 2 uses 20 and -30, and level 3 uses 35 and -35.
        val level = data.optInt("level", 2).coerceIn(1, 3)
        val nr: String
        val nf: String
        when (level) {
            3 -> { nr = "35"; nf = "-35" }
            1 -> { nr = "12"; nf = "-25" }
            else -> { nr = "20"; nf = "-30" }
        }
        val outFile = createTempAudioFile("adn")
        val cmd = "-i \"$input\" -af \"afftdn=nr=$nr:nf=$nf\" " +
                "-c:a libmp3lame -q:a 2 \"${outFile.absolutePath}\""
        Log.e(TAG, "denoiseAudio: level=$level")
        runFfmpeg(outFile, cmd, kind = "audio", errorTag = "降噪处理失败")
    }

    /** 声音变调：asetrate 改变音调（连带时长）+ aresample 回采样率 + atempo 补偿时长。 */
    fun pitchAudio(data: JSONObject) {
        val input = validateInputPath(data) ?: return
        val semitones = data.optInt("semitones", 0).coerceIn(-12, 12)
        // The rate factor is 2 to the power semitones/12, and atempo uses its inverse so the
        // length stays the same. Example: +12 gives asetrate 88200.00000 with atempo 0.50000, -12
        // gives 22050 with 2.0, and 0 leaves both unchanged.
        val factor = 2.0.pow(semitones / 12.0)
        val outRate = 44100.0
        val newRate = String.format(Locale.US, "%.5f", outRate * factor)
        val tempo = String.format(Locale.US, "%.5f", 1.0 / factor)
        val outFile = createTempAudioFile("pitch")
        val cmd = "-i \"$input\" -af \"asetrate=$newRate,aresample=44100,atempo=$tempo\" " +
                "-c:a libmp3lame -q:a 2 \"${outFile.absolutePath}\""
        Log.e(TAG, "pitchAudio: semitones=$semitones")
        runFfmpeg(outFile, cmd, kind = "audio", errorTag = "变调处理失败")
    }

    /** 智能分割：按时长平均分成多段，从第 0 段开始处理。 */
    fun splitVideo(data: JSONObject) {
        val src = data.optString("path", "")
        // Same checks and chaining as splitAudio, with the parts re-encoded by splitVideoPart and
        // continued by onVideoSegmentExit.
        val parts = data.optInt("parts", 2).coerceIn(2, 6)
        if (src.isEmpty() || !File(src).exists()) {
            emitEvent("onError", mapOf("message" to "源视频不存在，请重新选择"))
            return
        }
        val totalMs = probeDurationMs(src)
        if (totalMs <= 0) {
            emitEvent("onError", mapOf("message" to "无法读取视频时长"))
            return
        }
        val segMs = totalMs / parts
        if (segMs < 1000) {
            emitEvent("onError", mapOf("message" to "视频过短，无法分割为 $parts 段"))
            return
        }
        Log.e(TAG, "splitVideo: src=$src, parts=$parts, totalMs=$totalMs, segMs=$segMs")
        splitVideoPart(src, parts, 0, segMs, totalMs)
    }

    /** 画面去噪：hqdn3d 降噪，分 3 档。 */
    fun denoiseVideo(data: JSONObject) {
        val src = data.optString("path", "")
        val level = data.optInt("level", 2).coerceIn(1, 3)
        if (src.isEmpty() || !File(src).exists()) {
            emitEvent("onError", mapOf("message" to "源视频不存在，请重新选择"))
            return
        }
        val dn: String
        // The hqdn3d values are luma spatial, chroma spatial, luma temporal and chroma temporal
        // strength, rising from level 1 to level 3.
        when (level) {
            3 -> dn = "5:4:6:6"
            1 -> dn = "1.5:1.5:2:2"
            else -> dn = "3:2:4:4"
        }
        val outFile = File(getMediaDir(Environment.DIRECTORY_MOVIES), "avc_dn_${System.currentTimeMillis()}.mp4")
        val cmd = "-i \"$src\" -vf \"hqdn3d=$dn\" -c:v libx264 -c:a aac -movflags +faststart \"${outFile.absolutePath}\""
        Log.e(TAG, "denoiseVideo: level=$level")
        runFfmpeg(outFile, cmd, kind = "video", errorTag = "降噪处理失败")
    }

    /** 画面稳定：vidstab 防抖，先检测抖动，检测结束后交给后续处理。 */
    fun stabilizeVideo(data: JSONObject) {
        val src = data.optString("path", "")
        if (src.isEmpty() || !File(src).exists()) {
            emitEvent("onError", mapOf("message" to "源视频不存在，请重新选择"))
            return
        }
        val outFile = File(getMediaDir(Environment.DIRECTORY_MOVIES), "avc_stab_${System.currentTimeMillis()}.mp4")
        // The detect pass writes motion data to this fixed file, which the transform pass then
        // reads. Each run overwrites it.
        val trf = File(ffmpegInputDir, "avc_trf.trf")
        Log.e(TAG, "stabilizeVideo: src=$src")

        val progressMax = 45
        // This path does not use runWithProgress, so simulated progress up to 45 covers the first
        // pass. -f null - discards the decoded output because only the motion file is needed.
        startFakeProgress(progressMax)

        val output = StringBuilder()
        // 第一遍：检测抖动
        AvcFFmpeg.execute(
            "-i \"$src\" -vf vidstabdetect=shakiness=6:accuracy=12:result=\"${trf.absolutePath}\" -f null -",
            createLogCallback(
                output,
                onDone = { code -> onStabilizeDetectDone(output, src, trf, outFile, code) },
            ),
        )
    }

    /** 文字水印：drawtext 给图片添加文字水印。 */
    fun addTextWatermark(data: JSONObject) {
        val input = validateInputPath(data) ?: return
        val text = data.optString("text", "").trim()
        if (text.isEmpty()) {
            emitEvent("onError", mapOf("message" to "请先输入水印文字"))
            return
        }
        val color = data.optString("color", "white")
        val position = data.optString("position", "bc")
        val sizeScale = data.optInt("sizeScale", 1)
        val size = probeImageSize(input)
        if (size == null) {
            emitEvent("onError", mapOf("message" to "图片读取失败，请重新选择"))
            return
        }
        // Font size and margin scale with the image width. sizeScale 0 uses 5.5%, 2 uses 13%,
        // anything else 8.5%. Example: a 1080 px wide image at the default gives a 91 px font and
        // a 43 px margin.
        val scale = when (sizeScale) { 0 -> 0.055; 2 -> 0.13; else -> 0.085 }
        val fontSize = (size.first * scale).toInt().coerceAtLeast(12)
        val margin = (size.first * 0.04).toInt().coerceAtLeast(4)
        // Position codes combine t, m or b with l, c or r. Any code not listed, including mc,
        // centres the text.
        val (x, y) = when (position) {
            "tl" -> "$margin" to "$margin"
            "tc" -> "(w-text_w)/2" to "$margin"
            "tr" -> "w-text_w-$margin" to "$margin"
            "ml" -> "$margin" to "(h-text_h)/2"
            "mr" -> "w-text_w-$margin" to "(h-text_h)/2"
            "bl" -> "$margin" to "h-text_h-$margin"
            "bc" -> "(w-text_w)/2" to "h-text_h-$margin"
            "br" -> "w-text_w-$margin" to "h-text_h-$margin"
            else -> "(w-text_w)/2" to "(h-text_h)/2"
        }
        val font = pickFontPath()
        val quality = "-q:v 2"
        val outFile = newImageOutputFile("txt")
        val textFile = File((activity as Activity).cacheDir, "wm_${System.currentTimeMillis()}.txt")
        try {
            // The text goes through a temporary file with a wm_ prefix, which collectCacheFiles
            // lists. Backslash and % are escaped because drawtext expands % sequences in its text.
            textFile.writeText(text.replace("\\", "\\\\").replace("%", "\\%"))
        } catch (e: IOException) {
            emitEvent("onError", mapOf("message" to "水印生成失败：" + e.message))
            return
        }
        val cmd = "-i \"$input\" -vf \"drawtext=" +
                "textfile=${escapeFilterPath(textFile.absolutePath)}:fontfile=$font:fontsize=$fontSize:fontcolor=${escapeFilterPath(color)}:x=$x:y=$y" +
                "\" $quality \"${outFile.absolutePath}\""
        Log.e(TAG, "textWatermarkImage: pos=$position size=$sizeScale len=${text.length}")
        runFfmpeg(outFile, cmd, kind = "image", errorTag = "水印生成失败")
    }

    /** 画面合成：主视频 + overlay 视频，按 layout 画中画叠加或上下/左右拼接。 */
    fun pipCompose(data: JSONObject) {
        val mainPath = data.optString("main", "")
        val overlayPath = data.optString("overlay", "")
        val layout = data.optString("layout", "pip_br")
        if (mainPath.isEmpty() || overlayPath.isEmpty()
            || !File(mainPath).exists() || !File(overlayPath).exists()
        ) {
            emitEvent("onError", mapOf("message" to "请选择两段视频"))
            return
        }
        val mainSpec = probeVideoSpec(mainPath)
        if (mainSpec == null) {
            emitEvent("onError", mapOf("message" to "无法读取主视频参数"))
            return
        }
        // 按主视频尺寸缩放 overlay，保证两路尺寸兼容后再拼接 / 叠加。
        val filter: String
        // side_h scales the overlay to the main height and places the two side by side. side_v
        // scales it to the main width and stacks them. Every other layout is picture-in-picture.
        if (layout == "side_h") {
            filter = "[1:v]scale=-2:${mainSpec.height}[b];[0:v][b]hstack=inputs=2[v]"
        } else if (layout == "side_v") {
            filter = "[1:v]scale=${mainSpec.width}:-2[b];[0:v][b]vstack=inputs=2[v]"
        } else {
            // 画中画：overlay 缩放到主视频宽度的 1/3，放在角落或居中。
            val w = mainSpec.width / 3
            val pos = when (layout) {
                "pip_tl" -> "x=$PIP_MARGIN:y=$PIP_MARGIN"
                "pip_tr" -> "x=main_w-overlay_w-$PIP_MARGIN:y=$PIP_MARGIN"
                "pip_bl" -> "x=$PIP_MARGIN:y=main_h-overlay_h-$PIP_MARGIN"
                "pip_center" -> "x=(main_w-overlay_w)/2:y=(main_h-overlay_h)/2"
                else -> "x=main_w-overlay_w-$PIP_MARGIN:y=main_h-overlay_h-$PIP_MARGIN"
            }
            filter = "[1:v]scale=$w:-2[b];[0:v][b]overlay=$pos:eof_action=repeat[v]"
        }
        // Audio comes only from the main input. The ? makes that mapping optional when the stream
        // is missing.
        val mapAudio = if (mainSpec.hasAudio) " -map 0:a?" else ""
        val outFile = File(getMediaDir(Environment.DIRECTORY_MOVIES), "avc_pip_${System.currentTimeMillis()}.mp4")
        val cmd = "-i \"$mainPath\" -i \"$overlayPath\" " +
                "-filter_complex \"$filter\" -map \"[v]\"$mapAudio " +
                "-c:v libx264 -c:a aac -movflags +faststart \"${outFile.absolutePath}\""
        Log.e(TAG, "pipCompose: layout=$layout")
        // 左右/上下拼接输出时长按较长者估算；画中画按主视频。
        val estMs = if (layout == "side_h" || layout == "side_v") {
            maxOf(mainSpec.durationMs, probeVideoSpec(overlayPath)?.durationMs ?: 0L)
        } else mainSpec.durationMs
        runFfmpeg(outFile, cmd, kind = "video", errorTag = "画面合成失败", estDurationMs = estMs)
    }

    /** 校验文件存在后交给 openInPlayer 处理。 */
    fun shareFile(data: JSONObject, callback: KuiklyRenderCallback?) {
        // Exposed as playLocal. Any existing file is handed to openVideo, which sends the final
        // reply and always types the file as video/mp4.
        val activity = this.activity ?: run {
            callback?.invoke(mapOf("code" to -1, "message" to "Activity 不可用"))
            return
        }
        val file = File(data.optString("path", ""))
        if (!file.exists()) {
            callback?.invoke(mapOf("code" to -1, "message" to "文件不存在"))
            return
        }
        openVideo(activity, file, callback)
    }

    /** 按链接在后台线程下载，referer 一并传入。 */
    fun downloadFromUrl(data: JSONObject, callback: KuiklyRenderCallback?) {
        // Missing Activity or an empty URL get a synchronous code -1. Otherwise the download and
        // playback run through downloadForPlay on a new thread.
        val activity = this.activity
        if (activity == null) {
            callback?.invoke(mapOf("code" to -1, "message" to "Activity 不可用"))
            return
        }
        val url = data.optString("url", "")
        if (url.isEmpty()) {
            callback?.invoke(mapOf("code" to -1, "message" to "链接为空"))
            return
        }
        val referer = data.optString("referer", "")
        Thread { downloadForPlay(url, activity, referer, callback) }.start()
    }

    /** 下载到本地缓存：本地文件或已有缓存直接返回，否则在后台线程下载。 */
    fun downloadToCache(data: JSONObject, callback: KuiklyRenderCallback?) {
        val activity = this.activity
        if (activity == null) {
            callback?.invoke(mapOf("code" to -1, "message" to "Activity 不可用", "path" to ""))
            return
        }
        var url = data.optString("url", "")
        val localPath = if (url.startsWith("file://")) url.removePrefix("file://") else url
        if (localPath.startsWith("/") && File(localPath).isFile && File(localPath).length() > 0L) {
            Log.d(TAG, "downloadToCache 命中本地文件: $localPath")
            mainHandler.post { replyPath(callback, localPath) }
            return
        }
        // 协议相对链接补全为 https
        if (url.startsWith("//")) {
            url = "https:$url"
        }
        if (url.isEmpty()) {
            callback?.invoke(mapOf("code" to -1, "message" to "链接为空", "path" to ""))
            return
        }
        val referer = data.optString("referer", "")
        val safeName = sanitizeFileName(data.optString("name", ""))
        val baseName = if (safeName.isEmpty()) "avc_${System.currentTimeMillis()}" else safeName
        val ext = if (data.optString("kind", "video") == "image") ".jpg" else ".mp4"
        // A non-empty file already at the expected grab-directory name is returned without a
        // download. Example: name "My:Clip" of kind video maps to My_Clip.mp4. An empty name
        // becomes a timestamp name and so never matches an earlier file.
        val file = File(getGrabDir(activity), baseName + ext)
        if (file.exists() && file.length() > 0L) {
            Log.d(TAG, "downloadToCache 命中缓存: ${file.absolutePath}, size=${file.length()}")
            mainHandler.post { replyFile(callback, file) }
            return
        }
        Thread { downloadToCache(url, baseName, activity, ext, referer, callback) }.start()
    }

    /** 渐进式假进度：从 5 开始，每 300ms 递增 1-2，直到目标值。 */
    fun startFakeProgress(targetPercent: Int) {
        // Cancels any earlier timer, emits 5 at once, then adds 1 or 2 every 300 ms on the main
        // thread, clamping at the target. Once the target is reached the runnable stops reposting.
        // Example: the target of 45 takes 20 to 40 ticks, about 6 to 12 s.
        stopFakeProgress()
        progress = 5
        emitEvent("onProgress", mapOf("progress" to progress))
        val task = object : Runnable {
            override fun run() {
                if (progress < targetPercent) {
                    progress += IntRange(1, 2).random(Random)
                    if (progress > targetPercent) progress = targetPercent
                    emitEvent("onProgress", mapOf("progress" to progress))
                    mainHandler.postDelayed(this, 300)
                }
            }
        }
        // Only the latest runnable is kept here, and stopFakeProgress and onDestroy use this
        // reference to cancel it.
        pendingTask = task
        mainHandler.postDelayed(task, 300)
    }

    fun stopFakeProgress() {
        // Removing the pending post stops the chain because each tick posts the next. The progress
        // value itself is kept.
        pendingTask?.let { mainHandler.removeCallbacks(it) }
        pendingTask = null
    }

    fun stripMetadata(data: JSONObject) {
        val input = validateInputPath(data) ?: return
        val quality = "-q:v 2"
        val outFile = newImageOutputFile("stx")
        // -map_metadata -1 leaves out the input's metadata, such as EXIF tags, while the image is
        // re-encoded to JPEG.
        val cmd = "-i \"$input\" -map_metadata -1 $quality \"${outFile.absolutePath}\""
        Log.e(TAG, "stripImage")
        runFfmpeg(outFile, cmd, kind = "image", errorTag = "去隐私处理失败")
    }

    // ============================================================
    // 回声处理（aecho 延音器）
    // 三档：light=单抽头短延迟(默认) / hall=两抽头中延迟 / valley=两抽头长延迟
    // ============================================================
    fun echoAudio(json: JSONObject) {
        // 校验输入（不存在会 emit onError，这里直接返回）
        val path = validateInputPath(json) ?: return
        val preset = json.optString("preset", "light")

        // FFmpeg aecho 语法：aecho=in_gain:out_gain:delays:decays，多个抽头用 | 分隔
        val af = if (preset == "hall") {
            "aecho=0.8:0.9:100|180:0.4|0.25"
        } else if (preset == "valley") {
            "aecho=0.8:0.9:300|600:0.4|0.2"
        } else {
            "aecho=0.8:0.88:60:0.4"
        }

        // Output goes to the app's Music directory like the other audio tools. Unknown presets use
        // the single-delay light setting.
        val outFile = createTempAudioFile("echo")
        val cmd = "-i \"$path\" -af \"$af\" -c:a libmp3lame -q:a 2 \"${outFile.absolutePath}\""
        Log.e("NativeMediaModule", "echoAudio: preset=$preset")
        runFfmpeg(outFile, cmd, "audio", "回声处理失败")
    }

    // 探测文件是否包含音频流，探测失败时视为不含
    fun hasAudioStream(path: String): Boolean {
        // Returns true as soon as any stream has codec_type audio. A probe or parse failure counts
        // as no audio. xfadeMerge uses it for the second clip.
        return runCatching {
            val streams = JSONObject(AvcFFmpeg.probe(path)).optJSONArray("streams")
            if (streams != null) {
                for (i in 0 until streams.length()) {
                    if (streams.optJSONObject(i)?.optString("codec_type") == "audio") {
                        return@runCatching true
                    }
                }
            }
            false
        }.getOrDefault(false)
    }

    // ============================================================
    // 人声提取
    // 算法：左右声道各取一半混合为单声道（中置声道），
    //       居中的人声得到保留。
    // ============================================================
    fun vocalExtractAudio(json: JSONObject) {
        val path = validateInputPath(json) ?: return
        val outFile = createTempAudioFile("vext")
        // 左右声道平均混合为单声道
        val cmd = "-i \"$path\" -af \"pan=mono|c0=0.5*c0+0.5*c1\" -c:a libmp3lame -q:a 2 \"${outFile.absolutePath}\""
        Log.e("NativeMediaModule", "vocalExtractAudio: src=$path")
        runFfmpeg(outFile, cmd, "audio", "人声提取失败")
    }

    // 校验路径后在后台线程中探测媒体信息
    fun getMediaInfo(json: JSONObject) {
        val path = json.optString("path", "")
        if (path.isEmpty() || !File(path).exists()) {
            emitEvent("onError", mapOf("message" to "文件不存在，请重新选择"))
            return
        }
        // The probe runs on a new thread, and its result comes back as an onMediaProbed or onError
        // event.
        Thread { probeMediaInfo(path) }.start()
    }

    // ============================================================
    // 人声消除：左右声道相减，抵消居中的人声
    // ============================================================
    fun vocalRemove(json: JSONObject) {
        val path = validateInputPath(json) ?: return
        val outFile = createTempAudioFile("vocal")
        // Each channel minus the other cancels whatever is identical in both. A mono source, whose
        // two channels are equal, becomes silence.
        val cmd = "-i \"$path\" -af \"pan=stereo|c0=c0-c1|c1=c1-c0\" -c:a libmp3lame -q:a 2 \"${outFile.absolutePath}\""
        Log.e("NativeMediaModule", "vocalRemove: src=$path")
        runFfmpeg(outFile, cmd, "audio", "人声消除失败")
    }

    // ============================================================
    // 波形图生成（showwavespic，导出 1080x1080 PNG 波形图）
    // ============================================================
    fun waveformImage(json: JSONObject) {
        val path = validateInputPath(json) ?: return

        val ctx = activity as Activity
        // Same directory choice as spectrumImage. -frames:v 1 keeps only the single waveform
        // picture for the whole file.
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: ctx.filesDir
        dir.mkdirs()
        val outFile = File(dir, "avc_wave_${System.currentTimeMillis()}.png")

        // showwavespic 生成波形图：s=WxH，colors=波形色，frames:v 1 取单帧
        val cmd = "-i \"$path\" -filter_complex \"showwavespic=s=1080x1080:colors=#22D3EE\" -frames:v 1 \"${outFile.absolutePath}\""
        Log.e("NativeMediaModule", "waveformImage: src=$path")
        runFfmpeg(outFile, cmd, "image", "波形图生成失败")
    }

    // ============================================================
    // 视频合成：探测视频规格
    // 读取首段视频的 宽/高/场率/时长/是否含音轨，用于统一转场参数
    // ============================================================
    data class VideoSpec(
        val width: Int,
        val height: Int,
        val fps: Double,
        val durationMs: Long,
        val hasAudio: Boolean
    )

    /**
     * Reads the probe JSON. With several video streams the last one sets the size and frame rate,
     * and any audio stream sets hasAudio. A missing or zero size returns null. format.duration is
     * in seconds, so 12.5 becomes 12500 ms. Any exception also gives null.
     */
    fun probeVideoSpec(path: String): VideoSpec? {
        return try {
            val json = AvcFFmpeg.probe(path)
            val root = JSONObject(json)
            val streams = root.optJSONArray("streams")
            var width = 0
            var height = 0
            var fps = 30.0
            var hasAudio = false
            if (streams != null) {
                for (i in 0 until streams.length()) {
                    val s = streams.optJSONObject(i) ?: continue
                    val type = s.optString("codec_type")
                    if (type == "video") {
                        width = s.optInt("width", 0)
                        height = s.optInt("height", 0)
                        val rate = s.optString("avg_frame_rate", "")
                        fps = parseFrameRate(rate)
                    } else if (type == "audio") {
                        hasAudio = true
                    }
                }
            }
            if (width <= 0 || height <= 0) return null
            val format = root.optJSONObject("format")
            val durSec = format?.optDouble("duration", 0.0) ?: 0.0
            VideoSpec(width, height, fps, (durSec * 1000).toLong(), hasAudio)
        } catch (e: Throwable) {
            null
        }
    }

    // ============================================================
    // 声场处理：音频立体声加宽（stereowiden）
    // 浅 / 标准 / 强三档
    // ============================================================
    fun widenAudio(json: JSONObject) {
        val path = validateInputPath(json) ?: return
        val preset = json.optString("preset", "normal")
        // stereowiden 参数：delay 延迟ms, feedback 反馈, crossfeed 串扰, drymix 干湿
        val af = if (preset == "light") {
            "stereowiden=delay=20:feedback=0.2:crossfeed=0.2:drymix=0.85"
        } else if (preset == "strong") {
            "stereowiden=delay=30:feedback=0.4:crossfeed=0.4:drymix=0.75"
        } else {
            "stereowiden=delay=20:feedback=0.3:crossfeed=0.3:drymix=0.8"
        }
        val outFile = createTempAudioFile("widen")
        val cmd = "-i \"$path\" -af \"$af\" -c:a libmp3lame -q:a 2 \"${outFile.absolutePath}\""
        Log.e("NativeMediaModule", "widenAudio: preset=$preset")
        runFfmpeg(outFile, cmd, "audio", "声场处理失败")
    }

    // ============================================================
    // 均衡EQ处理
    // bass 低频 / treble 高频 / vocal 人声 三档
    // ============================================================
    fun eqAudio(json: JSONObject) {
        val path = validateInputPath(json) ?: return
        val preset = json.optString("preset", "vocal")
        // bass boosts 6 dB around 110 Hz and treble 5 dB around 6 kHz. The default vocal chain
        // cuts below 80 Hz and boosts 4 dB at 2.5 kHz with a width of Q 1.
        val af = if (preset == "bass") {
            "bass=g=6:f=110"
        } else if (preset == "treble") {
            "treble=g=5:f=6000"
        } else {
            "highpass=f=80,equalizer=f=2500:t=q:w=1:g=4"
        }
        val outFile = createTempAudioFile("eq")
        val cmd = "-i \"$path\" -af \"$af\" -c:a libmp3lame -q:a 2 \"${outFile.absolutePath}\""
        Log.e("NativeMediaModule", "eqAudio: preset=$preset")
        runFfmpeg(outFile, cmd, "audio", "均衡处理失败")
    }

    // Writes white/pink/brown noise as 16-bit little-endian PCM, rate samples per chunk
    @Throws(IOException::class)
    fun writeNoise(f: File, type: String, rate: Int, numSamples: Int) {
        // The buffer holds one second of samples at 2 bytes each and is reused. Each pass writes
        // the smaller of rate and what remains, so the last chunk can be partial.
        val chunk = ByteArray(rate * 2) // 16-bit PCM chunk buffer
        BufferedOutputStream(FileOutputStream(f), 8192).use { raf ->
            var b0 = 0.0; var b1 = 0.0; var b2 = 0.0; var b3 = 0.0; var b4 = 0.0; var b5 = 0.0; var b6 = 0.0
            var lastOut = 0.0

            var remaining = numSamples
            while (remaining > 0) {
                val frames = minOf(rate, remaining)
                for (i in 0 until frames) {
                    // White noise is uniform in -1..1. Pink passes it through a bank of decaying
                    // filters. Brown leaks an accumulator toward zero.
                    var sample = Math.random() * 2 - 1
                    when (type) {
                        "pink" -> {
                            b0 = 0.99886 * b0 + sample * 0.0555179
                            b1 = 0.99332 * b1 + sample * 0.0750759
                            b2 = 0.96900 * b2 + sample * 0.1538520
                            b3 = 0.86650 * b3 + sample * 0.3104856
                            b4 = 0.55000 * b4 + sample * 0.5329522
                            b5 = -0.7616  * b5 - sample * 0.0168980
                            val pinkSample = (b0 + b1 + b2 + b3 + b4 + b5 + b6 + sample * 0.5362) * 0.11
                            b6 = sample * 0.115926
                            sample = pinkSample
                        }
                        "brown" -> {
                            // Dividing by 1.02 keeps the accumulator bounded; the 3.5 factor
                            // raises its quiet level.
                            lastOut = (lastOut + sample * 0.02) / 1.02
                            sample = lastOut * 3.5
                        }
                    }
                    // After halving and clamping, samples are scaled to 16 bits and written low
                    // byte first. Example: 0.4 becomes 0.2, then 6553, which is 0x1999, written as
                    // 0x99 then 0x19.
                    sample *= 0.5 // scale down for headroom
                    val clamped = Math.max(-1.0, Math.min(1.0, sample))
                    val s16 = Math.round(clamped * 32767).toInt()
                    val offset = i * 2
                    chunk[offset] = (s16 and 0xFF).toByte()
                    chunk[offset + 1] = ((s16 shr 8) and 0xFF).toByte()
                }
                raf.write(chunk, 0, frames * 2)
                remaining -= frames
            }
        }
    }

    /**
     * Escapes the characters that have meaning inside an FFmpeg filter option value, so the text
     * is taken literally. Example: /data/a:b becomes /data/a\:b.
     */
    fun escapeFilterPath(path: String): String {
        // FFmpeg filter 转义：\ → \\，: → \:，' → \'，% → \%
        return path.replace("\\", "\\\\").replace(":", "\\:").replace("'", "\\'").replace("%", "\\%")
    }

    // ============================================================
    // 校验输入路径：输入不存在时 emit onError，返回 null
    // ============================================================
    fun validateInputPath(json: JSONObject): String? {
        // Rejects an empty path, a path containing a double quote (which would break the quoted
        // command), and a missing file. Each case emits onError and returns null, so callers only
        // need to return.
        val path = json.optString("path", "")
        if (path.isEmpty() || path.contains('"') || !File(path).exists()) {
            emitEvent("onError", mapOf("message" to "文件不存在，请重新选择"))
            return null
        }
        return path
    }

    // ============================================================
    // 视频合成：转场拼接（xfade + acrossfade 同步衔接）
    // 两段视频拼接为一段，转场效果由参数 transition 指定，叠加区取前段最后 fadeSec 秒
    // ============================================================
    fun xfadeMerge(json: JSONObject) {
        val pathA = json.optString("pathA", "")
        val pathB = json.optString("pathB", "")
        val transType = json.optString("transition", "fade")
        // The fade is clamped to 0.3..2.0 s. The transition name must be lowercase letters only,
        // because it goes straight into the filter graph.
        val fadeSec = json.optDouble("fadeSec", 0.8).coerceIn(0.3, 2.0)
        if (pathA.isEmpty() || pathB.isEmpty() || pathA.contains('"') || pathB.contains('"') ||
            !File(pathA).exists() || !File(pathB).exists()) {
            emitEvent("onError", mapOf("message" to "请选择两段视频"))
            return
        }
        // xfade 转场名仅由小写字母组成
        if (!transType.matches(Regex("[a-z]+"))) {
            emitEvent("onError", mapOf("message" to "转场拼接失败"))
            return
        }
        val specA = probeVideoSpec(pathA)
        if (specA == null) {
            emitEvent("onError", mapOf("message" to "无法读取第一段视频参数"))
            return
        }
        val bHasAudio = hasAudioStream(pathB)
        // xfade starts at A's length minus the fade. Example: A lasts 10 s with a 0.8 s fade, so
        // the offset is 9.200 and the output runs about 10 s plus B's length minus 0.8.
        val offsetSec = specA.durationMs / 1000.0 - fadeSec
        if (offsetSec <= 0) {
            emitEvent("onError", mapOf("message" to "第一段视频需长于转场时长（建议 ≥3 秒）"))
            return
        }
        // b 统一缩放到 a 的尺寸与场率，xfade 前用 settb 统一时间基
        val broadcastSecStr = String.format(Locale.US, "%.2f", fadeSec)
        val offsetSecStr = String.format(Locale.US, "%.3f", offsetSec)
        val vChain = StringBuilder()
        // B is scaled to A's size and frame rate, and both get the same time base through
        // settb=AVTB, because xfade needs matching inputs.
        vChain.append("[0:v]settb=AVTB[av];[1:v]scale=${specA.width}:${specA.height},fps=${specA.fps},settb=AVTB[bv];[av][bv]xfade=transition=$transType:duration=$broadcastSecStr:offset=$offsetSecStr[v]")
        // With audio in both clips, acrossfade joins them. With audio only in A, that audio passes
        // through anull. When A has no audio, none is mapped even if B has some.
        val audioChain = if (specA.hasAudio && bHasAudio) {
            val a = String.format(Locale.US, "%.2f", fadeSec)
            ";[0:a][1:a]acrossfade=d=$a[a]"
        } else if (specA.hasAudio) {
            ";[0:a]anull[a]"
        } else {
            ""
        }
        val audioMap = if (specA.hasAudio) " -map \"[a]\"" else ""
        val filter = vChain.toString() + audioChain
        val moviesDir = getMediaDir(Environment.DIRECTORY_MOVIES)
        val outFile = File(moviesDir, "avc_xfade_${System.currentTimeMillis()}.mp4")
        val cmd = "-i \"$pathA\" -i \"$pathB\" -filter_complex \"$filter\" -map \"[v]\"$audioMap -c:v libx264 -c:a aac -movflags +faststart \"${outFile.absolutePath}\""
        Log.e("NativeMediaModule", "xfadeMerge: t=$transType fade=$fadeSec offset=$offsetSec")
        runFfmpeg(outFile, cmd, "video", "转场拼接失败")
    }

    /**
     * One listed file: its name without extension, absolute path, byte size, modification time in
     * milliseconds, and kind from mediaTypeOf.
     */
    data class CacheEntry(
        val name: String,
        val path: String,
        val size: Long,
        val mtime: Long,
        val kind: String
    )

    // Other names the pieces use for the members above.
    private fun sendEvent(type: String, params: Map<String, Any> = mapOf()) = emitEvent(type, params)

    /**
     * Passes estDurationMs as runWithProgress's known duration, so pipCompose's estimate drives
     * the percentage before any Duration line appears.
     */
    private fun runFfmpeg(out: File, cmd: String, kind: String, errorTag: String, estDurationMs: Long = 0L) =
        runWithProgress(out, cmd, kind, errorTag, estDurationMs)

    private fun runFfmpeg(module: NativeMediaModule, out: File, cmd: String, kind: String, errorTag: String) =
        module.runWithProgress(out, cmd, kind, errorTag)

    /**
     * Both this and audioOutFile return the same Music-directory MP3 that newAudioOutput creates.
     */
    private fun createTempAudioFile(tag: String): File = newAudioOutput(tag)

    private fun audioOutFile(tag: String): File = newAudioOutput(tag)

    private fun newImageOutputFile(tag: String): File = imageOutFile(tag)

    /**
     * Resolves through getMediaDir to an app-specific external directory, with the internal files
     * directory as fallback.
     */
    private fun publicDir(type: String): File = getMediaDir(type)

    /**
     * Goes through validateInputPath, so a null result means onError has already been emitted.
     */
    private fun requirePath(params: JSONObject): String? = validateInputPath(params)

    private fun quoteInputArg(path: String): CharSequence = inputArg(path)

    private fun probeImageSize(path: String): Pair<Int, Int>? = imageSize(path)

    private fun getGrabDir(activity: Activity): File = grabDir(activity)

    private fun addCacheFiles(out: MutableList<File>, dir: File?) = collectFiles(out, dir)
}
