package app.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.calviria.app.avc.module.AvcFFmpeg
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 媒体 Module。
 *
 * 成功回调形状：`{"code":0,"message":"",...数据}`；失败回调形状：
 * `{"code":<非0>,"message":"..."}`。
 *
 * 事件：onPicked, onAudioPicked, onAnyPicked, onSrtPicked, onError 等
 */
class NativeMediaModule : KuiklyRenderBaseModule() {

    var pendingTask: Runnable? = null
    var progress: Int = 0
    var callback: ((Any?) -> Unit)? = null

    val mainHandler = Handler(Looper.getMainLooper())

    /** 取外部私有目录 Android/data/<包名>/files/<type>，不可用时回退 internal files。 */
    private fun getMediaDir(type: String): File {
        val act = activity as Activity
        // Used when external storage is unavailable and getExternalFilesDir returns null.
        val dir = act.getExternalFilesDir(type) ?: act.filesDir
        dir.mkdirs()
        return dir
    }

    /** 确认文件规范路径位于 dir 之内，否则抛出 IOException。 */
    private fun requireInside(dir: File, file: File): File {
        val base = dir.canonicalFile
        val target = file.canonicalFile
        // The separator suffix stops a sibling such as "ffmpeg_in2" from passing the prefix test.
        // A target equal to the directory itself is rejected too.
        if (!target.path.startsWith(base.path + File.separator)) throw IOException("非法文件名")
        return file
    }

    private fun parseJsonOrEmpty(raw: String?): JSONObject =
        if (raw.isNullOrEmpty()) JSONObject() else try {
            JSONObject(raw)
        } catch (e: Exception) {
            JSONObject()
        }

    companion object {
        val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

        /**
         * A weak reference does not keep the module alive. Results that arrive after it is
         * collected are dropped.
         */
        private var instance: WeakReference<NativeMediaModule>? = null

        /** 把 Activity 的选择结果转交给当前存活的 Module 实例。 */
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            instance?.get()?.handleActivityResult(requestCode, resultCode, data)
        }
    }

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
        try {
            val fallbackName = if (requestCode == 3873) "audio.mp3" else "picked.bin"
            var name = queryDisplayName(activity, uri)
            if (name == null || name.substringAfterLast('.', "").isEmpty()) {
                val mimeSub = (activity.contentResolver.getType(uri) ?: "").substringAfterLast('/', "")
                // Only 2 to 5 character MIME subtypes are used as an extension. For example,
                // "video/mp4" gives "mp4", while "octet-stream" is too long.
                val mimeExt = mimeSub.takeIf { it.length in 2..5 && it != "*" }
                name = fallbackName.substringBeforeLast('.') + "." + mimeExt
            }
            // The extension is taken from the display name, e.g. "movie.mkv" gives "mkv". The
            // fallback name's extension is used when there is no dot.
            val ext = name.substringAfterLast('.', fallbackName.substringAfterLast('.'))
            if (requestCode == 3875 && !ext.equals("srt", ignoreCase = true)) {
                Log.i("AvcPick", "emit onError not-srt name=" + name)
                emitEvent("onError", mapOf("message" to "请选择 SRT 字幕文件"))
                return
            }
            val inDir = File(activity.cacheDir, "ffmpeg_in")
            inDir.mkdirs()
            // The extension comes from the picked name, so the path is checked before writing. The
            // millisecond timestamp keeps repeated picks from overwriting each other.
            val dst = requireInside(inDir, File(inDir, "in_" + System.currentTimeMillis() + "." + ext))
            val input = activity.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("无法读取所选文件")
            input.use { inp -> FileOutputStream(dst).use { out -> inp.copyTo(out) } }
            when (requestCode) {
                3873 -> {
                    Log.i("AvcPick", "emit onAudioPicked name=" + name + " dst=" + dst.absolutePath)
                    emitEvent("onAudioPicked", mapOf("path" to dst.absolutePath, "message" to name, "size" to dst.length()))
                }
                3874 -> emitEvent("onAnyPicked", mapOf("path" to dst.absolutePath, "message" to name, "size" to dst.length()))
                3875 -> {
                    // The subtitle is renamed to a fixed name, so its path is the same for every
                    // SRT pick.
                    val srtFile = File(inDir, "avc_subs.srt")
                    dst.renameTo(srtFile)
                    emitEvent("onSrtPicked", mapOf("path" to srtFile.absolutePath, "message" to name, "size" to srtFile.length()))
                }
                else -> {
                    val size = resolveMediaSize(dst.absolutePath)
                    emitEvent("onPicked", mapOf("path" to dst.absolutePath, "message" to name, "size" to size))
                }
            }
        } catch (e: Exception) {
            emitEvent("onError", mapOf("message" to "读取文件失败：" + e.message))
        }
    }

    private fun streamLabel(index: Int): CharSequence = "s" + index

    private fun inputArgument(path: String): CharSequence = "-i \"" + path + "\" "

    /** 防抖第一步（运动检测）结束：失败则报错，成功则进入第二步 transform。 */
    private fun onStabilizeDetectDone(detectLog: StringBuilder, inputPath: String, trfFile: File, outFile: File, code: Int) {
        if (code != 0) {
            stopFakeProgress()
            // Only the last 500 characters of the ffmpeg log are shown, since the tail holds the
            // final error.
            val detail = detectLog.toString().takeLast(500).ifEmpty { "未知错误" }
            Log.e("NativeMediaModule", "stabilize detect FAIL, logs=" + detail)
            emitEvent("onError", mapOf("message" to "运动检测失败：" + detail))
            return
        }
        // step 2: transform
        startFakeProgress(99)
        val fixLog = StringBuilder()
        // Input, transform-data and output paths are quoted so paths with spaces stay single
        // arguments.
        val fixCmd = "-i \"" + inputPath + "\" -vf vidstabtransform=smoothing=20:input=\"" + trfFile.absolutePath + "\" -c:v libx264 -c:a aac -movflags +faststart \"" + outFile.absolutePath + "\""
        AvcFFmpeg.execute(fixCmd, createFfmpegCallback(fixLog, onDone = { rc -> onStabilizeTransformDone(outFile, fixLog, rc) }))
    }

    private fun onStabilizeTransformDone(outFile: File, fixLog: StringBuilder, code: Int) {
        stopFakeProgress()
        val s = fixLog.toString()
        finishOrError(code, outFile, "video", "防抖处理失败", s)
    }

    private fun replyPath(callback: ((Any?) -> Unit)?, path: String) {
        callback?.invoke(mapOf("code" to 0, "message" to "", "path" to path))
    }

    private fun replyFile(callback: ((Any?) -> Unit)?, file: File) {
        callback?.invoke(mapOf("code" to 0, "message" to "", "path" to file.absolutePath))
    }

    /** 把在线视频下载到 cache/play（先清空旧文件），完成后在主线程打开播放。 */
    private fun downloadForPlay(url: String, activity: Activity, referer: String?, callback: ((Any?) -> Unit)?) {
        var conn: HttpURLConnection? = null
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.instanceFollowRedirects = true
            c.connectTimeout = 15000
            c.readTimeout = 30000
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            if (referer!!.isNotEmpty()) c.setRequestProperty("Referer", referer)
            c.connect()
            // conn is set only after connect succeeds, so the finally block disconnects only an
            // opened connection.
            conn = c
            if (c.responseCode !in 200..299) throw IOException("HTTP " + c.responseCode)
            val playDir = File(activity.cacheDir, "play")
            playDir.mkdirs()
            // Earlier play downloads are removed first, so only the newest one is meant to stay in
            // cache/play.
            playDir.listFiles()?.forEach { it.delete() }
            val outFile = File(playDir, "avc_play_" + System.currentTimeMillis() + ".mp4")
            c.inputStream.use { inp -> FileOutputStream(outFile).use { out -> inp.copyTo(out) } }
            if (outFile.length() == 0L) throw IOException("下载内容为空")
            // The player is opened and the callback runs on the main thread; this method does
            // network I/O on the calling thread.
            mainHandler.post { openInPlayer(activity, outFile, callback) }
        } catch (e: Exception) {
            // Every failure, including a non-2xx status, is reported as code -1 on the main
            // thread.
            mainHandler.post { callback?.invoke(mapOf("code" to -1, "message" to "视频加载失败：" + e.message)) }
        } finally {
            conn?.disconnect()
        }
    }

    /** 下载到缓存目录；重名时追加时间戳与序号。 */
    private fun downloadToCache(url: String?, name: String, activity: Activity, ext: String, referer: String?, callback: ((Any?) -> Unit)?) {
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
                // Example: name "clip" and ext ".mp4" become "clip_<last five digits of
                // ms>_1.mp4". The counter grows until the name is free.
                outFile = File(dir, name + "_" + (System.currentTimeMillis() % 100000) + "_" + i + ext)
                i++
            }
            // The name and ext come from the caller, so the final path is confirmed inside the
            // grab directory before writing.
            requireInside(dir, outFile)
            c.inputStream.use { inp -> FileOutputStream(outFile).use { out -> inp.copyTo(out) } }
            // An empty download is deleted before reporting, so no zero-byte file stays in the
            // directory.
            if (outFile.length() == 0L) { outFile.delete(); throw IOException("下载内容为空") }
            Log.d("NativeMediaModule", "downloadToCache 成功: " + outFile.absolutePath + ", size=" + outFile.length())
            mainHandler.post { callback?.invoke(mapOf("code" to 0, "message" to "", "path" to outFile.absolutePath)) }
        } catch (e: Exception) {
            Log.w("NativeMediaModule", "downloadToCache 失败: " + e.message)
            mainHandler.post { callback?.invoke(mapOf("code" to -1, "message" to "缓存下载失败：" + e.message, "path" to "")) }
        } finally {
            conn?.disconnect()
        }
    }
}
