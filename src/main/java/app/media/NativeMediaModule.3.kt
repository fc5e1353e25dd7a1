package app.media

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.calviria.app.avc.module.AvcFFmpeg
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * 原生媒体处理模块：接收 Jalderel 侧的调用，用 FFmpeg 处理图片/音视频，
 * 并通过 emitEvent 把进度与结果回传 Jalderel 侧。
 */
class NativeMediaModule : KuiklyRenderBaseModule() {
    companion object {
        internal var instance: WeakReference<NativeMediaModule>? = null

        private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

        /**
         * 使用 FFmpeg 读取并解析媒体文件信息，结果通过 onMediaProbed 回传到 Jalderel 侧。
         */
        private fun NativeMediaModule.probeMediaInfo(path: String) {
            try {
                val info = AvcFFmpeg.probe(path)
                // An empty result and an empty JSON object are both treated as "no info".
                if (info.isEmpty() || info == "{}") {
                    emitEvent("onError", mapOf("message" to "未读取到媒体信息"))
                } else {
                    emitEvent("onMediaProbed", mapOf("path" to path, "message" to info))
                }
            } catch (e: Exception) {
                emitEvent("onError", mapOf("message" to "读取信息失败：${e.message}"))
            }
        }

        private fun dispatchEvent(module: NativeMediaModule, type: String, extra: Map<String, Any?>) {
            module.callback?.invoke(mapOf("event" to type) + extra)
        }
    }

    /**
     * 从媒体文件取时长（毫秒）：通过 AvcFFmpeg.probe 取 format.duration（秒 → 毫秒），失败返回 0。
     */
    private fun probeDurationMs(filePath: String): Long = runCatching {
        // Non-JSON output or a missing format.duration yields 0. For example, "12.345" seconds
        // becomes 12345 ms.
        val info = org.json.JSONObject(AvcFFmpeg.probe(filePath))
        ((info.optJSONObject("format")?.optDouble("duration", 0.0) ?: 0.0) * 1000).toLong()
    }.getOrDefault(0L)

    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingTask: Runnable? = null
    private var callback: KuiklyRenderCallback? = null
    private var counter = 0

    /**
     * Every branch except getMediaInfoFromPicker casts params to JSONObject.
     */
    override fun call(method: String, params: Any?, callback: KuiklyRenderCallback?) {
        when (method) {
            "getMediaInfoFromPicker" -> getMediaInfoFromPicker(callback)
            "checkFileExists" -> checkFileExists((params as JSONObject), callback)
            "exportVideo" -> exportVideo(params as JSONObject, callback)
            "compressImage" -> compressImage(params as JSONObject, callback)
            "resizeImage" -> resizeImage(params as JSONObject)
            "rotateImage" -> rotateImage(params as JSONObject)
            "watermarkImage" -> watermarkImage(params as JSONObject)
            "gifFramesImage" -> extractGifFrames(params as JSONObject)
            "imageToVideo" -> imageToVideo(params as JSONObject)
            "gifToVideo" -> gifToVideo(params as JSONObject)
            "gifToText" -> gifToText(params as JSONObject)
            "extractAudio" -> extractAudio(params as JSONObject)
            "convertAudio" -> convertAudio(params as JSONObject)
            "reverseAudio" -> reverseAudio(params as JSONObject)
            "ringtoneAudio" -> makeRingtone(params as JSONObject)
            "genNoise" -> generateNoise(params as JSONObject)
            "fxAudio" -> applyAudioEffect(params as JSONObject)
            "asplitAudio" -> splitAudio(params as JSONObject)
            "vsplitVideo" -> splitVideo(params as JSONObject)
            else -> {
                super.call(method, params, callback)
            }
        }
    }

    /**
     * Jalderel 侧 -> 原生侧：读取所选文件的媒体信息，回调带 name/path/size/type 的 Map。
     */
    private fun getMediaInfoFromPicker(callback: KuiklyRenderCallback?) {
        val activity = activity as? Activity
        if (activity == null) {
            Log.e("AvcPick", "activity null")
            callback?.invoke(mapOf("error" to "无法获取页面"))
            return
        }


        val file = pickFile(activity, "image/* video/* audio/*")
        if (file == null) {
            Log.w("AvcPick", "picked file -> null")
            callback?.invoke(mapOf("error" to "未读取到文件"))
            return
        }
        Log.i("AvcPick", "picked name=${file.name} path=${file.path}")
        callback?.invoke(
            mapOf(
                "name" to file.name,
                "path" to file.path,
                "size" to file.length(),
                "type" to (mediaTypeOf(file.path) ?: ""),
            )
        )
    }

    private fun emitEvent(type: String, params: Map<String, Any> = mapOf()) {
        Log.i("AvcPick", "emit event=$type cbNull=${callback == null}")
        // Events are always posted to the main thread, in the order emitted.
        mainHandler.post { dispatchEvent(this@NativeMediaModule, type, params) }
    }

    // 命令行参数以双引号包裹，路径中不能含有双引号
    private fun acceptsQuotedPath(path: String): Boolean {
        // Command arguments are wrapped in double quotes, so a quote inside a path would split the
        // argument. The caller must stop when this returns false.
        if (!path.contains('"')) return true
        emitEvent("onError", mapOf("message" to "文件路径含有不支持的字符"))
        return false
    }

    // 查询 content Uri 对应的显示文件名，失败返回 null
    private fun queryDisplayName(activity: Activity, uri: Uri): String? = runCatching {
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
        return FfmpegLogCallback(logs, onLine, onDone)
    }

    fun resizeImage(params: JSONObject) {
        val src = requirePath(params)?.takeIf { acceptsQuotedPath(it) } ?: return
        val widthPx = params.optInt("widthPx", 1080)
        val out = imageOutFile("rsz")
        // A height of -2 keeps the aspect ratio and rounds the height to an even number.
        val cmd = "-i \"$src\" -vf \"scale=$widthPx:-2\" -q:v 2 \"${out.absolutePath}\""
        Log.e("NativeMediaModule", "resizeImage: width=$widthPx")
        runWithProgress(out, cmd, "image", "图片缩放失败")
    }

    fun reverseAudio(params: JSONObject) {
        val src = requirePath(params)?.takeIf { acceptsQuotedPath(it) } ?: return
        val out = audioOutFile("arev")
        val cmd = "-i \"$src\" -af \"areverse\" -c:a libmp3lame -q:a 2 \"${out.absolutePath}\""
        Log.e("NativeMediaModule", "reverseAudio: src=$src")
        runWithProgress(out, cmd, "audio", "倒放处理失败")
    }

    fun makeRingtone(params: JSONObject) {
        val src = requirePath(params)?.takeIf { acceptsQuotedPath(it) } ?: return
        val startMs = params.optLong("startMs", 0L).coerceAtLeast(0L)
        val durMs = params.optLong("endMs", 0L) - startMs
        // The clip length comes from endMs minus startMs and must be 1000–40000 ms inclusive. A
        // missing endMs gives a negative length and ends in the error below.
        if (durMs >= 1000L && durMs <= 40000L) {
            // Locale.US keeps a dot as the decimal separator, which FFmpeg time values require.
            val ss = String.format(Locale.US, "%.3f", startMs / 1000.0)
            val durSec = durMs / 1000.0
            val dur = String.format(Locale.US, "%.3f", durSec)
            // Fade-out starts 1 s before the clip end, clamped at 0. For example, startMs=5000 and
            // endMs=35000 give ss=5.000, dur=30.000 and fade-out at 29.000.
            val fadeOutStart = String.format(Locale.US, "%.3f", (durSec - 1.0).coerceAtLeast(0.0))
            val out = audioOutFile("ring")
            // -ss placed before -i seeks the input, so -t counts from the seek point.
            val cmd = "-ss $ss -i \"$src\" -t $dur -af \"afade=t=in:st=0:d=1,afade=t=out:st=$fadeOutStart" +
                ":d=1\" -c:a libmp3lame -q:a 2 \"${out.absolutePath}\""
            Log.e("NativeMediaModule", "ringtoneAudio: ss=$ss, dur=$dur")
            runWithProgress(out, cmd, "audio", "铃声制作失败")
            return
        }
        emitEvent("onError", mapOf("message" to "铃声区间需在 1~40 秒之间"))
    }

    fun checkFileExists(params: JSONObject, callback: KuiklyRenderCallback?) {
        val path = params.optString("path", "")
        // Reported as 0/1, not a boolean. An empty path or any exception while checking counts as
        // 0.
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
        // transpose=1 turns 90° clockwise and transpose=2 turns 90° counterclockwise, so rot180
        // applies transpose=1 twice. Unknown modes rotate 90° clockwise.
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
            // On failure the partial output is removed. Up to the last 500 characters of the
            // FFmpeg log go into the error message.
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
        val startMs = index * segMs
        // The last segment takes the remainder. For example, with totalMs=10500, segMs=3000 and
        // count=4, index 3 starts at 9000 and lasts 1500.
        val durMs = if (index == count - 1) totalMs - startMs else segMs
        val dir = publicDir(Environment.DIRECTORY_MUSIC)
        val name = "avc_asplit_${System.currentTimeMillis()}_${index + 1}of$count.mp3"
        val out = File(dir, name)
        val ss = String.format(Locale.US, "%.3f", startMs / 1000.0)
        val dur = String.format(Locale.US, "%.3f", durMs / 1000.0)
        val cmd = "-ss $ss -i \"$src\" -t $dur -c:a libmp3lame -q:a 2 \"${out.absolutePath}\""
        val logs = StringBuilder()
        AvcFFmpeg.execute(
            cmd,
            createLogCallback(logs, onDone = { code ->
                if (code == 0 && index + 1 < count) {
                    // Intermediate progress per finished part. With count=3 this sends 33 and then
                    // 66; the final 100 and onDone (with the last part's path) come from
                    // finishOrError.
                    emitEvent("onProgress", mapOf("progress" to (index + 1) * 100 / count))
                    splitAudioPart(src, count, index + 1, segMs, totalMs)
                } else {
                    finishOrError(code, out, "audio", "音频分割失败", logs.toString())
                }
            })
        )
    }

    fun applyAudioEffect(params: JSONObject) {
        val src = requirePath(params)?.takeIf { acceptsQuotedPath(it) } ?: return
        val preset = params.optString("preset", "chorus")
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
        val color = when (requested) {
            "pink" -> "pink"
            "brown" -> "brown"
            else -> "white"
        }
        // Clamped to 30–600 s. For example, 60 s gives 60*44100 = 2,646,000 samples, which is
        // 5,292,000 bytes as 16-bit mono.
        val durationSec = params.optInt("durationSec", 60).coerceIn(30, 600)
        val activity = activity as? Activity
        if (activity == null) {
            emitEvent("onError", mapOf("message" to "白噪音生成失败：页面已关闭"))
            return
        }
        val out = audioOutFile("noise")
        val pcm = File(activity.cacheDir, "noise_${System.currentTimeMillis()}.pcm")
        val samples = durationSec * 44100
        try {
            writeNoisePcm(pcm, color, 44100, samples)
        } catch (e: Exception) {
            Log.e("NativeMediaModule", "genNoise pcm fail", e)
            pcm.delete()
            emitEvent("onError", mapOf("message" to "白噪音生成失败：" + (e.message ?: "生成音频数据失败")))
            return
        }
        // These input flags must match the raw PCM layout written above: s16le, 44100 Hz, 1
        // channel.
        val cmd = "-f s16le -ar 44100 -ac 1 -i \"${pcm.absolutePath}\" -c:a libmp3lame -q:a 3 \"" +
            out.absolutePath + "\""
        Log.e("NativeMediaModule", "genNoise: color=$color, dur=$durationSec, pcm=${pcm.absolutePath}")
        // The total is passed in directly, and the temporary PCM file is deleted once FFmpeg ends.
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
        val totalMs = Ref.LongRef()
        totalMs.element = durationMs
        val lastProgress = Ref.IntRef()
        val gotRealProgress = Ref.BooleanRef()
        val finished = Ref.BooleanRef()
        val durationRegex = Regex("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
        val timeRegex = Regex("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
        val ticker = ProgressTicker(finished, gotRealProgress, lastProgress, this)
        mainHandler.postDelayed(ticker, 3000L)
        val logs = StringBuilder()
        AvcFFmpeg.execute(
            cmd,
            createLogCallback(
                logs,
                { line ->
                    if (!finished.element) {
                        // Duration is parsed only while no total is known, so a durationMs passed
                        // in by the caller is never overwritten by log output.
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
                            // Capped at 99 so that 100 is only ever sent by finishOrError after
                            // success. For example, Duration 00:01:30.50 gives 90500 ms and
                            // time=00:00:45.25 gives 45250 ms, so progress is 45250*100/90500 =
                            // 50.
                            val progress = (doneMs * 100 / totalMs.element).toInt().coerceIn(0, 99)
                            // From the first parsed time= line, ProgressTicker stops rescheduling
                            // and only real progress is reported.
                            gotRealProgress.element = true
                            // lastProgress is shared with ProgressTicker, so progress only rises.
                            // A real value below an earlier estimate is not sent.
                            if (progress > lastProgress.element) {
                                lastProgress.element = progress
                                emitEvent("onProgress", mapOf("progress" to progress))
                            }
                        }
                    }
                },
                { code ->
                    finished.element = true
                    // Removing the ticker first keeps a queued estimate from being sent after the
                    // done or error event.
                    mainHandler.removeCallbacks(ticker)
                    // cleanup runs for both success and failure codes, before the result is
                    // reported.
                    cleanup?.invoke()
                    finishOrError(code, out, kind, errPrefix, logs.toString())
                }
            )
        )
    }

    fun extractGifFrames(params: JSONObject) {
        val src = requirePath(params)?.takeIf { acceptsQuotedPath(it) } ?: return
        val fps = params.optInt("fps", 0)
        val dir = publicDir(Environment.DIRECTORY_PICTURES)
        val prefix = "avc_gf_${System.currentTimeMillis()}"
        val pattern = File(dir, "${prefix}_%04d.png")
        val builder = StringBuilder()
        builder.append("-i \"$src\" ")
        // fps of 0 or below adds no fps filter, so the GIF's own frame timing is kept.
        if (fps > 0) {
            builder.append("-vf \"fps=$fps\" ")
        }
        val cmd = builder.append("-frames:v 30 \"${pattern.absolutePath}\"").toString()
        Log.e("NativeMediaModule", "gifFramesImage: fps=$fps")
        val logs = StringBuilder()
        AvcFFmpeg.execute(
            cmd,
            createLogCallback(logs, onDone = { code ->
                finishOrError(code, File(dir, "${prefix}_0001.png"), "image", "GIF 拆帧失败", logs.toString())
            })
        )
    }

    // 只解码边界读取图片宽高，读取失败返回 null
    fun imageSize(path: String): Pair<Int, Int>? {
        val options = BitmapFactory.Options()
        // Only the header is decoded and no bitmap is returned. Failed reads leave
        // outWidth/outHeight at 0 or below.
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
        val name = "avc_${tag}_${System.currentTimeMillis()}.jpg"
        return File(dir, name)
    }

    // 切出第 index 段视频，成功后继续下一段
    fun splitVideoPart(src: String, count: Int, index: Int, segMs: Long, totalMs: Long) {
        if (!acceptsQuotedPath(src)) return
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
                if (code == 0 && index + 1 < count) {
                    emitEvent("onProgress", mapOf("progress" to (index + 1) * 100 / count))
                    splitVideoPart(src, count, index + 1, segMs, totalMs)
                } else {
                    finishOrError(code, out, "video", "视频分割失败", logs.toString())
                }
            })
        )
    }

    // 按扩展名判断媒体类型：image / video / audio，未知返回 null
    fun mediaTypeOf(path: String): String? {
        // A path with no dot gives an empty extension and therefore null. Matching ignores case.
        val ext = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when (ext) {
            "jpg", "jpeg", "png", "gif", "webp", "bmp" -> "image"
            "ts", "3gp", "avi", "flv", "m4v", "mkv", "mp4", "mov", "mpg", "wmv", "mpeg", "webm" -> "video"
            "aac", "aif", "amr", "m4a", "mka", "mp3", "ogg", "wav", "wma", "aiff", "flac", "opus" -> "audio"
            else -> null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        pendingTask?.let { mainHandler.removeCallbacks(it) }
        pendingTask = null
        callback = null
        instance = null
    }

    class FfmpegLogCallback(
        private val logs: StringBuilder,
        private val onLine: ((String) -> Unit)? = null,
        private val onDone: ((Int) -> Unit)? = null,
    ) : CallBack {
        override fun onResult(logLine: String) {
            // Every line is kept so that finishOrError can quote the log tail. onLine sees each
            // line after it has been stored.
            logs.appendLine(logLine)
            onLine?.invoke(logLine)
        }

        override fun onDone(retCode: Int) {
            onDone?.invoke(retCode)
        }
    }

    // 尚无真实进度时每 3 秒推进一次估算进度
    private class ProgressTicker(
        private val finished: Ref.BooleanRef,
        private val gotRealProgress: Ref.BooleanRef,
        private val lastProgress: Ref.IntRef,
        private val module: NativeMediaModule,
    ) : Runnable {
        override fun run() {
            if (finished.element || gotRealProgress.element) {
                return
            }
            // Estimates rise by 5 per tick and stop at 90: 5, 10, …, 90 after 18 ticks (about 54
            // s). After that the ticker keeps rescheduling without emitting until the job finishes
            // or real progress arrives.
            if (lastProgress.element < 90) {
                lastProgress.element += 5
                module.emitEvent("onProgress", mapOf("progress" to lastProgress.element))
            }
            module.mainHandler.postDelayed(this, 3000L)
        }
    }
}
