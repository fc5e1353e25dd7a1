/*
 * Runs media jobs for a Kuikly page through the avc FFmpeg and Whisper bindings and sends every
 * result back as an event. The page first registers a listener with setListener. Later calls
 * either open a system file picker, or start a worker thread that runs job. A pick result arrives
 * through the static onActivityResult and is copied into the cache. job probes the input, builds
 * an ffmpeg command line and hands it to AvcFFmpeg with one of the nested callbacks.
 * RunFFmpegCallback and ProgressTicker share Ref cells for finished, started and progress, and
 * outcomes reach the page as onProgress, onDone or onError events through sendEvent.
 */
package app.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Log
import cn.calviria.app.avc.module.AvcFFmpeg
import cn.calviria.app.avc.module.AvcFFmpegCallback
import cn.calviria.app.avc.module.AvcWhisper
import cn.calviria.app.avc.module.AvcWhisperCallback
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** 原生媒体处理 Module（接入 avc 库）：执行 ffmpeg 参数、生成图片、预览、提取视频帧等操作的回调。 */
class NativeFFmpegModule : KuiklyRenderBaseModule() {

    // 页面经 setListener 注册的回调，进度、结果与选文件事件经它送回页面。
    private var listener: ((Any?) -> Unit)? = null

    /**
     * Handler on the main looper. sendEvent posts through it from other threads, and
     * ProgressTicker runs are queued on it with the step's finished cell as the token.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        // 选文件请求码：避开 NativeMediaModule 的 3872..3875 与 PermissionModule 的 8192..9191
        private const val REQ_VIDEO = 5872
        private const val REQ_IMAGE = 5873
        private const val REQ_AUDIO = 5874

        // 在工作线程执行的方法
        private val JOBS = setOf(
            "probeAudio", "probeVideoSize", "probeImageSize", "muteVideo", "extractAudio", "trimAudio", "audioConvert",
            "extractFrame", "rotateVideo", "mirrorVideo", "changeMd5", "reverseVideo", "compressVideo", "addWatermark",
            "delogoVideo", "delogoRegionsVideo", "gif2mp4", "video2gif", "speedVideo", "trimVideo", "addImageWatermark",
            "imageCompress", "makeCover", "audioVolumeAdjust", "colorAdjustVideo", "previewFrameFiltered", "mixBgm",
            "convertFormat", "blurRegionVideo", "resizeVideo", "cropVideo", "blurBackground", "cropRegionVideo",
            "mergeVideos", "replaceAudio", "image2video", "downloadResult", "mergeM3u8",
        )

        // Matches ffmpeg status text such as time=00:01:05.50. The groups are hours, minutes and
        // seconds with an optional fraction, which onLog turns into 65500 ms.
        private val TIME_REGEX = Regex("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")

        // When the source has one of these extensions, audioVolumeAdjust keeps the video stream
        // and writes an mp4 instead of an mp3.
        private val VIDEO_EXTS = setOf("mp4", "mkv", "mov", "avi", "flv", "3gp", "m4v", "webm", "ts", "wmv", "mpg", "mpeg")

        // 视频统一编码参数
        private const val ENC = "-c:v libx264 -preset veryfast -crf 23 -pix_fmt yuv420p -c:a aac -movflags +faststart"

        /** 发起选择的模块（弱引用），宿主 Activity 回传选文件结果时转给它 */
        private var instance: WeakReference<NativeFFmpegModule>? = null

        /** 宿主 Activity 的 onActivityResult 转到这里 */
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Does nothing when no pick was started or the module that started it has been
            // collected. Each new pick replaces the stored reference.
            instance?.get()?.onPickResult(requestCode, resultCode, data)
        }

        /** 按日志时间换算本步实际进度：只增不减，完成前不超过 startPercent + spanPercent - 1（且 ≤ 99）。 */
        fun updateProgress(
            finished: Ref.BooleanRef, started: Ref.BooleanRef, durationMs: Long, startPercent: Int, spanPercent: Int,
            progress: Ref.IntRef, module: NativeFFmpegModule, timeMs: Long,
        ) {
            // Returns without change once the step has finished, or when the duration or log time
            // is not positive. With an unknown duration, progress is therefore left to
            // ProgressTicker.
            if (finished.element || durationMs <= 0L || timeMs <= 0L) return
            // Setting started stops ProgressTicker from adding its own steps for this run.
            started.element = true
            // Example: start 10, span 90, duration 10000 ms and time 5000 ms give 10 + 45 = 55. At
            // time 10000 the raw value is 100, but it is capped at min(99, 99) = 99, so only
            // onComplete sends the final value.
            val percent = (startPercent + timeMs * spanPercent / durationMs).toInt()
                .coerceAtMost(minOf(startPercent + spanPercent - 1, 99))
            // Only increases are sent, so a repeated or earlier time line produces no event.
            if (percent > progress.element) {
                progress.element = percent
                module.sendEvent("onProgress", mapOf("progress" to percent))
            }
        }
    }

    /**
     * The nested callbacks use this to post their result work and to queue or remove
     * ProgressTicker runs.
     */
    fun mainHandler(): Handler = handler

    /** 事件 {event, ...params} 在主线程送给页面的监听。 */
    fun sendEvent(type: String, params: Map<String, Any?>) {
        // The event name travels in the same map as the payload, for example {event=onProgress,
        // progress=55}. When no listener has been set, the event is dropped.
        val event = mapOf("event" to type) + params
        // Calls made on the main thread deliver at once, and calls from any other thread are
        // posted, so both branches invoke the listener on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) listener?.invoke(event) else handler.post { listener?.invoke(event) }
    }

    private fun error(message: String) = sendEvent("onError", mapOf("message" to message))

    override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? {
        // Null or malformed params become an empty object, so every option falls back to its opt
        // default.
        val p = runCatching { JSONObject(params ?: "{}") }.getOrElse { JSONObject() }
        // Only an unknown method answers through callback; setListener keeps the callback as the
        // event sink. Every name in JOBS starts its own new Thread, so several jobs can run at
        // once and nothing queues them here.
        when (method) {
            "setListener" -> listener = callback
            "pickVideo" -> pick(REQ_VIDEO, "video/*")
            "pickImage" -> pick(REQ_IMAGE, "image/*")
            "pickAudio" -> pick(REQ_AUDIO, "audio/*")
            in JOBS -> Thread {
                // Any exception thrown in job becomes an onError event. This includes the
                // IOException that out or cacheFile throw when the page is gone.
                try {
                    job(method, p)
                } catch (e: Exception) {
                    Log.e("NativeFFmpegModule", "$method failed", e)
                    error("处理失败：${e.message}")
                }
            }.start()
            else -> callback?.invoke(mapOf("code" to -1, "message" to "方法不存在"))
        }
        return null
    }

    /** 在工作线程执行一个方法：校验输入、按参数拼 ffmpeg 命令并执行。 */
    private fun job(method: String, p: JSONObject) {
        val src = p.optString("path", "")
        // These four methods read their inputs from other keys, so they skip the path check. All
        // others need an existing file whose path contains no double quote.
        if (method !in setOf("mergeVideos", "image2video", "downloadResult", "mergeM3u8") && !validPath(src)) {
            return error("文件不存在，请重新选择")
        }
        // One probe up front serves every branch. An empty object means duration 0 and no size.
        val info = if (src.isEmpty()) JSONObject() else probe(src)
        val dur = durationMs(info)
        val size = videoSize(info)
        // Millisecond timestamp used in cache file names and in the changeMd5 comment.
        val tag = System.currentTimeMillis()
        when (method) {
            "probeAudio" -> if (dur > 0L) sendEvent("onAudioProbed", mapOf("path" to src, "message" to File(src).name, "size" to dur))
                else error("未读取到音频信息")
            "probeVideoSize", "probeImageSize" -> if (size == null) error("未读取到尺寸信息") else sendEvent(
                if (method == "probeVideoSize") "onVideoProbed" else "onImageProbed",
                mapOf("path" to src, "message" to "${size.first}x${size.second}", "size" to dur),
            )
            "muteVideo" -> out(Environment.DIRECTORY_MOVIES, "mute", "mp4").let {
                // -map 0:v:0 keeps only the first video stream and -an drops audio, while stream
                // copy leaves the picture as it was.
                runFFmpeg("-i \"$src\" -map 0:v:0 -c:v copy -an ${quotedPath(it)}", it, dur)
            }
            "extractAudio" -> out(Environment.DIRECTORY_MUSIC, "audio", "mp3").let {
                runFFmpeg("-i \"$src\" -vn -c:a libmp3lame -q:a 2 ${quotedPath(it)}", it, dur)
            }
            "trimAudio", "trimVideo" -> {
                // Example: startMs 2000 and endMs 7000 give -ss 2.000 and -t 5.000; an endMs not
                // after startMs is rejected. -ss placed before -i seeks the input, and len rather
                // than the full duration drives progress.
                val start = p.optLong("startMs", 0L).coerceAtLeast(0L)
                val len = p.optLong("endMs", 0L) - start
                if (len <= 0L) return error("剪切区间无效")
                val o = if (method == "trimAudio") out(Environment.DIRECTORY_MUSIC, "trim", "mp3") else out(Environment.DIRECTORY_MOVIES, "trim", "mp4")
                val codec = if (method == "trimAudio") "-vn -c:a libmp3lame -q:a 2" else ENC
                runFFmpeg("-ss ${sec(start)} -i \"$src\" -t ${sec(len)} $codec ${quotedPath(o)}", o, len)
            }
            "audioConvert" -> {
                val fmt = p.optString("format", "mp3").lowercase(Locale.ROOT)
                // An unknown format ends with an error before any output file is named. The
                // accepted format string is also used as the output extension.
                val codec = mapOf(
                    "mp3" to "libmp3lame -q:a 2", "wav" to "pcm_s16le", "m4a" to "aac -b:a 192k",
                    "flac" to "flac", "ogg" to "libvorbis -q:a 5", "opus" to "libopus -b:a 128k",
                )[fmt] ?: return error("不支持的格式：$fmt")
                val o = out(Environment.DIRECTORY_MUSIC, "conv", fmt)
                runFFmpeg("-i \"$src\" -vn -c:a $codec ${quotedPath(o)}", o, dur)
            }
            "extractFrame", "previewFrameFiltered" -> {
                // extractFrame with preview=1 takes the same path as previewFrameFiltered: cache
                // output, a 720-wide scale and PreviewCallback, which sends no progress.
                val preview = method == "previewFrameFiltered" || p.optInt("preview", 0) == 1
                // 时间点超出时长时取末尾之前的一帧，否则 ffmpeg 不输出任何画面
                val t = p.optLong("timeMs", 0L).let { if (dur > 300L) it.coerceIn(0L, dur - 300L) else 0L }
                // scale=720:-2 fixes the width at 720 and chooses an even height that keeps the
                // aspect ratio.
                val filter = if (method == "previewFrameFiltered") colorFilter(p) + ",scale=720:-2" else if (preview) "scale=720:-2" else ""
                val o = when {
                    method == "previewFrameFiltered" -> cacheFile("color_preview_$tag.jpg")
                    preview -> cacheFile("frame_preview_$tag.jpg")
                    else -> out(Environment.DIRECTORY_PICTURES, "frame", "jpg")
                }
                val vf = if (filter.isEmpty()) "" else "-vf \"$filter\" "
                val cmd = "-ss ${sec(t)} -i \"$src\" -frames:v 1 $vf-q:v 2 ${quotedPath(o)}"
                // This command is not run through runFFmpeg, so no ProgressTicker is queued; the
                // chosen callback reports the single image.
                AvcFFmpeg.INSTANCE.execute(cmd, if (preview) PreviewCallback(StringBuilder(), this, o) else ExtractFrameCallback(StringBuilder(), this, o))
            }
            "rotateVideo", "mirrorVideo", "reverseVideo", "compressVideo", "colorAdjustVideo", "resizeVideo", "cropVideo", "cropRegionVideo", "delogoVideo", "delogoRegionsVideo", "addWatermark" -> {
                // Returns early with an error when the probe found no video stream with a positive
                // size. w and h are display dimensions, already swapped for rotation.
                val (w, h) = size ?: return error("未读取到视频信息")
                // Holds the drawtext text file, which only addWatermark creates, so that it can be
                // deleted after the run.
                var temp: File? = null
                // Angles other than 180 and 270 rotate 90° clockwise. compressVideo scales the
                // shorter side to at most width; for example, 1920x1080 with width 720 gives
                // scale=-2:720. resizeVideo uses -2 (even height, aspect kept) when height is 0 or
                // less.
                val vf = when (method) {
                    "rotateVideo" -> when (p.optInt("angle", 90)) { 180 -> "transpose=1,transpose=1"; 270 -> "transpose=2"; else -> "transpose=1" }
                    "mirrorVideo" -> if (p.optInt("horizontal", 1) == 1) "hflip" else "vflip"
                    "reverseVideo" -> "reverse"
                    "compressVideo" -> minOf(p.optInt("width", 720), minOf(w, h)).let { if (w >= h) "scale=-2:$it" else "scale=$it:-2" }
                    "colorAdjustVideo" -> colorFilter(p)
                    "resizeVideo" -> "scale=${p.optInt("width", w)}:${p.optInt("height", 0).let { if (it > 0) it else -2 }},setsar=1"
                    "cropVideo" -> {
                        // cropVideo takes the largest box of the target ratio that fits, comparing
                        // Long products so the multiplication cannot overflow. Example: 1920x1080
                        // at 9:16 gives 1920*16 > 1080*9, so the filter is crop=606:1080
                        // (1080*9/16 = 607, made even). With no x:y given, ffmpeg centres the
                        // crop.
                        val rw = p.optInt("ratioW", 1).coerceAtLeast(1); val rh = p.optInt("ratioH", 1).coerceAtLeast(1)
                        if (w.toLong() * rh > h.toLong() * rw) "crop=${even(h * rw / rh)}:${even(h)}" else "crop=${even(w)}:${even(w * rh / rw)}"
                    }
                    "cropRegionVideo" -> rect(p, w, h).let { (x, y, rw, rh) -> "crop=$rw:$rh:$x:$y" }
                    "delogoVideo" -> delogo(rect(p, w, h), w, h)
                    "delogoRegionsVideo" -> {
                        // regions arrives as a JSON string. Each entry's x, y, w and h fractions
                        // are renamed fx, fy, fw and fh so rect can convert them, and the
                        // resulting delogo filters are chained with commas.
                        val arr = runCatching { JSONArray(p.optString("regions", "[]")) }.getOrElse { JSONArray() }
                        if (arr.length() == 0) return error("请先框选需要处理的区域")
                        (0 until arr.length()).joinToString(",") { i ->
                            val r = arr.getJSONObject(i)
                            delogo(rect(JSONObject().put("fx", r.optDouble("x")).put("fy", r.optDouble("y")).put("fw", r.optDouble("w")).put("fh", r.optDouble("h")), w, h), w, h)
                        }
                    }
                    else -> {
                        // 文字写入临时文件由 drawtext 读取，免去转义；结束后删除
                        val txt = cacheFile("wm_$tag.txt").apply { writeText(p.optString("text", "")) }
                        temp = txt
                        // Font size is a fraction of the height and at least 8 px: 1080 high with
                        // the default 0.06 gives 64. The position ratios apply to width and
                        // height, so the default (0.05, 0.05) on 1920x1080 places the text at
                        // 96,54.
                        val fontSize = (h * p.optDouble("fontRatio", 0.06)).toInt().coerceAtLeast(8)
                        val x = (w * p.optDouble("xRatio", 0.05)).toInt(); val y = (h * p.optDouble("yRatio", 0.05)).toInt()
                        "drawtext=${fontArg()}textfile=${escapeFilterPath(txt.absolutePath)}:expansion=none:" +
                            "fontcolor=0x${p.optString("color", "#FFFFFF").removePrefix("#")}:fontsize=$fontSize:x=$x:y=$y"
                    }
                }
                // The audio is reversed together with the video only when the probe found an audio
                // stream.
                val af = if (method == "reverseVideo" && hasAudio(info)) "-af areverse " else ""
                // The output tag is the method name without its Video suffix, so rotateVideo gives
                // avc_rotate_<millis>.mp4, while addWatermark keeps its full name.
                val o = out(Environment.DIRECTORY_MOVIES, method.removeSuffix("Video"), "mp4")
                // For addWatermark, onFinished deletes the text file after the result event. For
                // every other method temp is null and nothing extra runs.
                runFFmpeg("-i \"$src\" -vf \"$vf\" $af$ENC ${quotedPath(o)}", o, dur, onFinished = temp?.let { { it.delete(); Unit } })
            }
            "changeMd5" -> out(Environment.DIRECTORY_MOVIES, "md5", "mp4").let {
                // 流复制并写入随机注释，画面不变而文件内容（MD5）改变
                runFFmpeg("-i \"$src\" -map 0:v:0 -map 0:a? -c copy -map_metadata -1 -metadata comment=avc${tag}${(1000..9999).random()} ${quotedPath(it)}", it, dur)
            }
            "gif2mp4" -> out(Environment.DIRECTORY_MOVIES, "gif2mp4", "mp4").let {
                // trunc(iw/2)*2 rounds each side down to an even number, which the yuv420p output
                // in ENC needs for libx264.
                runFFmpeg("-i \"$src\" -vf \"scale=trunc(iw/2)*2:trunc(ih/2)*2\" $ENC ${quotedPath(it)}", it, dur)
            }
            "video2gif" -> {
                // A missing or non-positive durationMs takes the first 5 seconds. Progress uses
                // the shorter of that length and the probed duration.
                val len = p.optLong("durationMs", 5000L).let { if (it > 0L) it else 5000L }
                val o = out(Environment.DIRECTORY_PICTURES, "gif", "gif")
                // split feeds the same scaled frames to palettegen and paletteuse in one pass;
                // -loop 0 makes the GIF repeat forever.
                val vf = "fps=${p.optInt("fps", 10)},scale=${p.optInt("width", 480)}:-1:flags=lanczos,split[a][b];[a]palettegen[p];[b][p]paletteuse"
                runFFmpeg("-t ${sec(len)} -i \"$src\" -vf \"$vf\" -loop 0 ${quotedPath(o)}", o, if (dur > 0L) minOf(len, dur) else len)
            }
            "speedVideo" -> {
                // Speed is clamped to 0.25..4 and video timestamps are divided by it, so 2.0
                // halves the length; progress uses dur / speed.
                val speed = p.optDouble("speed", 1.0).coerceIn(0.25, 4.0)
                // atempo 单级只支持 0.5~2，超出时拆为多级
                val tempos = mutableListOf<Double>()
                // Example: 0.25 gives atempo=0.500,atempo=0.500; 3.0 gives 2.000,1.500; 1.25 stays
                // a single stage.
                var t = speed
                while (t < 0.5) { tempos.add(0.5); t /= 0.5 }
                while (t > 2.0) { tempos.add(2.0); t /= 2.0 }
                tempos.add(t)
                val af = if (hasAudio(info)) "-af \"${tempos.joinToString(",") { "atempo=" + num(it) }}\" " else ""
                val o = out(Environment.DIRECTORY_MOVIES, "speed", "mp4")
                runFFmpeg("-i \"$src\" -vf \"setpts=PTS/${num(speed)}\" $af$ENC ${quotedPath(o)}", o, (dur / speed).toLong())
            }
            "addImageWatermark", "blurRegionVideo", "blurBackground" -> {
                val (w, h) = size ?: return error("未读取到视频信息")
                // Second input for the overlay image. It stays empty for the two blur methods,
                // which use input 0 only.
                var input2 = ""
                val graph = when (method) {
                    "addImageWatermark" -> {
                        val img = p.optString("imagePath", "")
                        if (!validPath(img)) return error("请先选择水印图片")
                        input2 = "-i \"$img\" "
                        // The watermark width is a share of the video width, at least 2 px, with
                        // the height following its aspect. colorchannelmixer aa scales the alpha
                        // by the clamped opacity before the overlay at the ratio position.
                        val ww = (w * p.optDouble("widthRatio", 0.25)).toInt().coerceAtLeast(2)
                        "[1:v]scale=$ww:-1,format=rgba,colorchannelmixer=aa=${num(p.optDouble("opacity", 1.0).coerceIn(0.0, 1.0))}[wm];" +
                            "[0:v][wm]overlay=${(w * p.optDouble("xRatio", 0.0)).toInt()}:${(h * p.optDouble("yRatio", 0.0)).toInt()}[v]"
                    }
                    "blurRegionVideo" -> {
                        // The picture is split in two; the region is cropped from one copy,
                        // blurred or pixelated, and laid back over the other copy at the same x,y.
                        val (x, y, rw, rh) = rect(p, w, h)
                        // Mosaic shrinks the region 16 times and enlarges it again with
                        // nearest-neighbour scaling, so a 320x160 region becomes 20x10 blocks.
                        // Otherwise the boxblur radius is a quarter of the shorter side, capped at
                        // 20 and at least 1.
                        val fill = if (p.optInt("mosaic", 0) == 1) "scale=${maxOf(1, rw / 16)}:${maxOf(1, rh / 16)},scale=$rw:$rh:flags=neighbor"
                            else "boxblur=${minOf(20, minOf(rw, rh) / 4).coerceAtLeast(1)}:2"
                        "[0:v]split[a][b];[b]crop=$rw:$rh:$x:$y,$fill[m];[a][m]overlay=$x:$y[v]"
                    }
                    else -> {
                        // 画布尺寸与 BlurBgPage 的提示一致：保持目标比例、最长边不超过 4096、取偶数
                        val rw = p.optInt("ratioW", 16).coerceAtLeast(1).toDouble(); val rh = p.optInt("ratioH", 9).coerceAtLeast(1).toDouble()
                        // The canvas keeps one source side and widens the other to the ratio:
                        // 1080x1920 at 16:9 gives 3413x1920, made even to 3412x1920. Above 4096,
                        // both sides are scaled by the same factor.
                        var (cw, ch) = if (w.toDouble() / h > rw / rh) w to Math.round(w / rw * rh).toInt() else Math.round(h / rh * rw).toInt() to h
                        if (cw > 4096 || ch > 4096) { val s = 4096.0 / maxOf(cw, ch); cw = Math.round(cw * s).toInt(); ch = Math.round(ch * s).toInt() }
                        // The background copy is scaled up to cover the canvas, cropped and
                        // blurred; the foreground is scaled down to fit and centred on top.
                        cw = even(cw); ch = even(ch)
                        "[0:v]split[a][b];[a]scale=$cw:$ch:force_original_aspect_ratio=increase,crop=$cw:$ch,boxblur=${minOf(20, minOf(cw, ch) / 4)}:2[bg];" +
                            "[b]scale=$cw:$ch:force_original_aspect_ratio=decrease[fg];[bg][fg]overlay=(W-w)/2:(H-h)/2,setsar=1[v]"
                    }
                }
                val o = out(Environment.DIRECTORY_MOVIES, method.removeSuffix("Video"), "mp4")
                // -map 0:a? copies the first input's audio when there is any, and the ? keeps
                // ffmpeg from failing when there is none.
                runFFmpeg("-i \"$src\" $input2-filter_complex \"$graph\" -map \"[v]\" -map 0:a? $ENC ${quotedPath(o)}", o, dur)
            }
            "imageCompress" -> {
                // Formats other than png and webp fall back to jpg.
                val fmt = p.optString("format", "jpg").lowercase(Locale.ROOT).let { if (it in setOf("png", "webp")) it else "jpg" }
                val quality = p.optInt("quality", 80).coerceIn(1, 100)
                val width = p.optInt("targetWidth", 0)
                // For jpg, quality 1..100 maps onto -q:v 31..2 with integer division: 100 gives 2,
                // 80 gives 31 - 2291/99 = 8, and 1 gives 31. png ignores quality.
                val codec = when (fmt) { "png" -> "-c:v png"; "webp" -> "-c:v libwebp -quality $quality"; else -> "-q:v ${31 - (quality - 1) * 29 / 99}" }
                val o = out(Environment.DIRECTORY_PICTURES, "cmp", fmt)
                // A targetWidth of 0 or less keeps the original size.
                val vf = if (width > 0) "-vf \"scale=$width:-2\" " else ""
                // No ProgressTicker is used; GenerateCallback sends 100 followed by onDone with
                // kind image.
                AvcFFmpeg.INSTANCE.execute("-i \"$src\" -frames:v 1 $vf$codec ${quotedPath(o)}", GenerateCallback(StringBuilder(), this, o))
            }
            "makeCover" -> {
                val (w, h) = size ?: return error("未读取到视频信息")
                // Same seek clamp as extractFrame: the seek stays at least 300 ms before the end,
                // or is 0 for short or unknown durations.
                val t = p.optLong("timeMs", 0L).let { if (dur > 300L) it.coerceIn(0L, dur - 300L) else 0L }
                val text = p.optString("text", "")
                // The text file is written even when the text is empty, and GenerateFileCallback
                // deletes it in either outcome.
                val txt = cacheFile("wm_$tag.txt").apply { writeText(text) }
                // fontScale 0, 1 or 2 picks 5%, 7% or 10% of the height, with other values clamped
                // into that range. For example, 1080 high at scale 1 gives 75 px.
                val fontSize = (h * listOf(0.05, 0.07, 0.10)[p.optInt("fontScale", 1).coerceIn(0, 2)]).toInt().coerceAtLeast(8)
                val color = p.optString("color", "#FFFFFF").removePrefix("#")
                // position 0 places the text near the top and 1 centres it; any other value places
                // it near the bottom. The edge cases sit 8% of the height from the edge.
                val y = when (p.optInt("position", 2)) { 0 -> "h*0.08"; 1 -> "(h-text_h)/2"; else -> "h-text_h-h*0.08" }
                // Text colour 111111 gets a half-transparent white border and any other colour a
                // black one. Empty text adds no filter at all.
                val vf = if (text.isEmpty()) "" else "-vf \"drawtext=${fontArg()}textfile=${escapeFilterPath(txt.absolutePath)}:expansion=none:" +
                    "fontcolor=0x$color:fontsize=$fontSize:borderw=2:bordercolor=${if (color == "111111") "white" else "black"}@0.5:x=(w-text_w)/2:y=$y\" "
                val o = out(Environment.DIRECTORY_PICTURES, "cover", "jpg")
                Log.e("NativeFFmpegModule", "makeCover: ${w}x$h t=$t")
                AvcFFmpeg.INSTANCE.execute("-ss ${sec(t)} -i \"$src\" -frames:v 1 $vf-q:v 2 ${quotedPath(o)}", GenerateFileCallback(StringBuilder(), this, txt, o))
            }
            "audioVolumeAdjust" -> {
                // Fades last up to 2 s, or half the duration when that is shorter. For example,
                // dur 3000 gives 1.5 s fades, with the fade-out starting at 1.5 s. An unknown
                // duration makes fade 0, which skips both fades.
                val fade = minOf(2.0, dur / 2000.0)
                val af = buildString {
                    append("volume=").append(num(p.optDouble("volume", 1.0)))
                    if (p.optInt("fadeIn", 0) == 1 && fade > 0) append(",afade=t=in:st=0:d=").append(num(fade))
                    if (p.optInt("fadeOut", 0) == 1 && fade > 0) append(",afade=t=out:st=").append(num(dur / 1000.0 - fade)).append(":d=").append(num(fade))
                }
                // The choice depends on the source extension. Video containers keep the first
                // video stream by copy and re-encode the audio to AAC; anything else becomes an
                // mp3 without video.
                if (src.substringAfterLast('.', "").lowercase(Locale.ROOT) in VIDEO_EXTS) {
                    val o = out(Environment.DIRECTORY_MOVIES, "vol", "mp4")
                    runFFmpeg("-i \"$src\" -map 0:v:0 -map 0:a:0 -c:v copy -af \"$af\" -c:a aac -movflags +faststart ${quotedPath(o)}", o, dur)
                } else {
                    val o = out(Environment.DIRECTORY_MUSIC, "vol", "mp3")
                    runFFmpeg("-i \"$src\" -vn -af \"$af\" -c:a libmp3lame -q:a 2 ${quotedPath(o)}", o, dur)
                }
            }
            "mixBgm", "replaceAudio" -> {
                val audio = p.optString("audioPath", "")
                if (!validPath(audio)) return error("请选择音频")
                // The original sound is mixed in only when keepOrigin is 1 and the source has
                // audio. amix with duration=first ends at the original track, and normalize=0
                // keeps the requested volumes.
                val graph = if (method == "mixBgm" && p.optInt("keepOrigin", 1) == 1 && hasAudio(info)) {
                    "[0:a]volume=${num(p.optDouble("originVolume", 1.0))}[a0];[1:a]volume=${num(p.optDouble("bgmVolume", 1.0))}[a1];" +
                        "[a0][a1]amix=inputs=2:duration=first:normalize=0[a]"
                } else {
                    "[1:a]volume=${num(if (method == "mixBgm") p.optDouble("bgmVolume", 1.0) else 1.0)}${if (method == "mixBgm") ",apad" else ""}[a]"
                }
                val o = out(Environment.DIRECTORY_MOVIES, if (method == "mixBgm") "bgm" else "replace", "mp4")
                // Video is stream-copied and -shortest ends the output with the shorter stream. In
                // the music-only mixBgm case, apad pads the music with silence, so the video
                // length decides.
                runFFmpeg("-i \"$src\" -i \"$audio\" -filter_complex \"$graph\" -map 0:v:0 -map \"[a]\" -c:v copy -c:a aac -shortest -movflags +faststart ${quotedPath(o)}", o, dur)
            }
            "convertFormat" -> {
                // Only mkv and mov are kept; anything else writes mp4.
                val fmt = p.optString("format", "mp4").lowercase(Locale.ROOT).let { if (it in setOf("mkv", "mov")) it else "mp4" }
                val o = out(Environment.DIRECTORY_MOVIES, "fmt", fmt)
                runFFmpeg("-i \"$src\" -map 0:v:0 -map 0:a? $ENC ${quotedPath(o)}", o, dur)
            }
            "mergeVideos" -> mergeVideos(p)
            "image2video" -> image2video(p)
            "downloadResult" -> downloadResult(p)
            // HLS 视频（可带单独的 HLS 音频）合成 mp4；referer 为平台目录名，name 为文件名
            "mergeM3u8" -> {
                val video = p.optString("videoUrl", "")
                if (video.isEmpty()) return error("视频地址为空")
                val audio = p.optString("audioUrl", "")
                val act = activity ?: return error("页面已关闭")
                // referer becomes a subfolder name, or unknown when empty; mkdirs creates it on
                // first use.
                val dir = File(act.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: act.filesDir, p.optString("referer", "").ifEmpty { "unknown" }).apply { mkdirs() }
                // A given name is used as is, so the -y in the command overwrites an earlier file
                // with the same name.
                val o = File(dir, p.optString("name", "").ifEmpty { "avc_m3u8_$tag" } + ".mp4")
                // With a separate audio URL, video is taken from input 0 and audio from input 1.
                // Otherwise ffmpeg's default stream selection applies.
                val maps = if (audio.isEmpty()) "" else "-i \"$audio\" -map 0:v:0 -map 1:a:0 "
                // Streams are copied without re-encoding, and aac_adtstoasc rewrites ADTS AAC for
                // the mp4 container. The video URL is probed only to get a duration for progress.
                runFFmpeg("-y -i \"$video\" $maps-c copy -bsf:a aac_adtstoasc -movflags +faststart ${quotedPath(o)}", o, durationMs(probe(video)))
            }
        }
    }

    /** 多段视频缩放到首段尺寸后用 concat 拼接；无音轨的片段补同长静音。 */
    private fun mergeVideos(p: JSONObject) {
        // paths may be a real array or a JSON string that holds one. Non-string entries become
        // empty strings and then fail the path check.
        val arr = p.optJSONArray("paths") ?: runCatching { JSONArray(p.optString("paths", "[]")) }.getOrElse { JSONArray() }
        val paths = (0 until arr.length()).map { arr.optString(it, "") }
        if (paths.size < 2) return error("请至少添加 2 个视频")
        if (!paths.all { validPath(it) }) return error("文件不存在，请重新选择")
        val infos = paths.map { probe(it) }
        // Every clip is fitted into the first clip's display size, rounded down to even, with
        // padding around it.
        val (w, h) = videoSize(infos[0])?.let { even(it.first) to even(it.second) } ?: return error("未读取到视频信息")
        val inputs = StringBuilder()
        val graph = StringBuilder()
        // Silent inputs are numbered after all real files, starting at paths.size. Example: with
        // three clips where the second has no audio, its audio label becomes 3:a.
        var extra = paths.size
        paths.forEachIndexed { i, path ->
            inputs.append("-i \"$path\" ")
            // Scaling, padding, sar 1, 30 fps and yuv420p give every segment the same parameters
            // before concat.
            graph.append("[$i:v]scale=$w:$h:force_original_aspect_ratio=decrease,pad=$w:$h:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=30,format=yuv420p[v$i];")
        }
        val audioLabels = infos.mapIndexed { i, info ->
            if (hasAudio(info)) "$i:a:0" else {
                // anullsrc lasts the clip's probed duration, so each silent segment matches its
                // video. -f lavfi has to come before its -i.
                inputs.append("-f lavfi -t ${sec(durationMs(info))} -i anullsrc=r=44100:cl=stereo ")
                "${extra++}:a"
            }
        }
        // Every audio segment is resampled to 44.1 kHz stereo, the same as the silence sources.
        audioLabels.forEachIndexed { i, a -> graph.append("[$a]aresample=44100,aformat=channel_layouts=stereo[a$i];") }
        // concat takes its inputs as ordered pairs: [v0][a0][v1][a1] and so on.
        paths.indices.forEach { graph.append("[v$it][a$it]") }
        graph.append("concat=n=${paths.size}:v=1:a=1[v][a]")
        val o = out(Environment.DIRECTORY_MOVIES, "merge", "mp4")
        // Progress uses the sum of the probed durations.
        runFFmpeg("$inputs-filter_complex \"$graph\" -map \"[v]\" -map \"[a]\" $ENC ${quotedPath(o)}", o, infos.sumOf { durationMs(it) })
    }

    /** 图片 + 音频合成视频；开启字幕时先用语音识别生成 SRT 再烧录。 */
    private fun image2video(p: JSONObject) {
        val image = p.optString("imagePath", "")
        val audio = p.optString("audioPath", "")
        if (!validPath(image) || !validPath(audio)) return error("请选择图片和音频")
        var subs = ""
        // With subtitles on, the model is loaded and the audio is decoded to a 16 kHz mono PCM WAV
        // by a blocking ffmpeg run. The WAV is then transcribed as Chinese. The finally block
        // deletes the WAV and unloads the model, including after the early error return.
        if (p.optInt("subtitle", 0) == 1) {
            val model = p.optString("modelPath", "")
            // An empty modelPath or a nonzero return from _load both end with an error.
            if (model.isEmpty() || AvcWhisper.INSTANCE._load(model) != 0) return error("字幕模型加载失败")
            val wav = cacheFile("whisper_${System.currentTimeMillis()}.wav")
            val srt = try {
                sendEvent("onProgress", mapOf("progress" to 5))
                if (runSync("-i \"$audio\" -ar 16000 -ac 1 -c:a pcm_s16le ${quotedPath(wav)}") != 0) return error("音频解码失败")
                // A null transcript counts as empty, and blank output means no subtitles are
                // burned.
                AvcWhisper.INSTANCE._transcribe(wav.absolutePath, "zh", WhisperCallback(this)) ?: ""
            } finally {
                wav.delete()
                AvcWhisper.INSTANCE._unload()
            }
            if (srt.isNotBlank()) {
                val file = cacheFile("avc_i2v_${System.currentTimeMillis()}.srt").apply { writeText(srt) }
                // fontsdir points at the folder containing fontPath and is escaped for filter
                // syntax, like the SRT path.
                val fonts = p.optString("fontPath", "").let { if (it.isEmpty()) "" else ":fontsdir=" + escapeFilterPath(File(it).parent ?: "") }
                subs = ",subtitles=${escapeFilterPath(file.absolutePath)}$fonts"
            }
        }
        val o = out(Environment.DIRECTORY_MOVIES, "i2v", "mp4")
        val len = durationMs(probe(audio))
        // With subtitles, the 5% sent before decoding is followed by a run reporting 10..100;
        // without them the run reports 0..100. -loop 1 repeats the image, and -shortest together
        // with -t stop at the audio length. -t is left out when the audio duration is unknown.
        runFFmpeg(
            "-loop 1 -i \"$image\" -i \"$audio\" -vf \"scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p$subs\" -r 25 -tune stillimage " +
                "$ENC -shortest ${if (len > 0L) "-t " + sec(len) + " " else ""}${quotedPath(o)}", o, len, if (subs.isEmpty()) 0 else 10, if (subs.isEmpty()) 100 else 90,
        )
    }

    /** 下载服务端处理结果到本地媒体目录，按字节报进度。 */
    private fun downloadResult(p: JSONObject) {
        val url = p.optString("url", "")
        if (url.isEmpty()) return error("结果地址为空")
        val name = p.optString("name", "")
        // The extension comes from name, or from the URL with its query removed, and anything
        // other than 1-5 lowercase letters or digits becomes mp4. For example, .../a.MP3?t=1 gives
        // mp3.
        val ext = (name.ifEmpty { url.substringBefore('?') }).substringAfterLast('.', "").lowercase(Locale.ROOT)
            .takeIf { it.matches(Regex("[a-z0-9]{1,5}")) } ?: "mp4"
        val kind = when (ext) {
            "mp3", "m4a", "aac", "wav", "flac", "ogg", "opus" -> "audio"
            "jpg", "jpeg", "png", "gif", "webp" -> "image"
            else -> "video"
        }
        // Audio files go to Music and images to Pictures; everything else goes to Movies.
        val dir = mapOf("audio" to Environment.DIRECTORY_MUSIC, "image" to Environment.DIRECTORY_PICTURES)[kind] ?: Environment.DIRECTORY_MOVIES
        val o = out(dir, "dl", ext)
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            // A non-2xx status is thrown and handled by the catch below, which deletes the partial
            // file.
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            // The total comes from Content-Length, or else from the size param. If neither is
            // positive, progress stays at 0 until the final 100.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: p.optLong("size", 0L)
            var done = 0L
            var last = 0
            conn.inputStream.use { input ->
                o.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        // The percentage is capped at 99 while reading, and 100 is sent only after
                        // both streams are closed. For example, 3 MB read of 10 MB gives 30.
                        val percent = if (total > 0) (done * 100 / total).toInt().coerceAtMost(99) else 0
                        if (percent > last) { last = percent; sendEvent("onProgress", mapOf("progress" to percent)) }
                    }
                }
            }
            sendEvent("onProgress", mapOf("progress" to 100))
            sendEvent("onDone", mapOf("path" to o.absolutePath, "message" to o.name, "size" to o.length(), "kind" to kind))
        } catch (e: Exception) {
            o.delete()
            error("下载失败：${e.message}")
        }
    }

    /** 执行一步 ffmpeg：日志时间换算实际进度，未收到时由 ProgressTicker 插值，结束由 RunFFmpegCallback 回传结果。 */
    private fun runFFmpeg(cmd: String, outFile: File, durationMs: Long, startPercent: Int = 0, spanPercent: Int = 100, onFinished: (() -> Unit)? = null) {
        // Each step gets fresh Ref cells, shared by the ticker and the callback. finished also
        // serves as the Handler token.
        val finished = Ref.BooleanRef()
        val started = Ref.BooleanRef()
        val progress = Ref.IntRef().apply { element = startPercent }
        // The first tick comes after 900 ms. Only this step's ticks carry this token, so
        // onComplete removes exactly them.
        handler.postAtTime(ProgressTicker(finished, started, progress, startPercent, spanPercent, this), finished, SystemClock.uptimeMillis() + 900L)
        Log.e("NativeFFmpegModule", "runFFmpeg: $cmd")
        AvcFFmpeg.INSTANCE.execute(cmd, RunFFmpegCallback(StringBuilder(), TIME_REGEX, finished, started, durationMs,
            startPercent, spanPercent, progress, this, outFile, onFinished))
    }

    /** 同步执行 ffmpeg 并返回退出码（工作线程调用）。 */
    private fun runSync(cmd: String): Int {
        val code = Ref.IntRef().apply { element = -1 }
        val latch = CountDownLatch(1)
        AvcFFmpeg.INSTANCE.execute(cmd, ExitCodeCallback(code, latch))
        // Waits with no timeout until ExitCodeCallback counts down. In this code it is only called
        // from job's worker thread.
        latch.await()
        return code.element
    }

    private fun pick(requestCode: Int, mime: String) {
        val act = activity ?: return error("Activity 不可用")
        // The module is stored statically before launching, so the Activity's result can find it.
        instance = WeakReference(this)
        // The request code tells onPickResult which kind of file was picked and which event to
        // send.
        act.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime), requestCode)
    }

    private fun onPickResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Codes outside 5872..5874 are ignored without any event.
        if (requestCode !in REQ_VIDEO..REQ_AUDIO) return
        val uri = data?.data
        val act = activity
        // A cancelled picker, missing data and a closed page all send onPickCancel.
        if (resultCode != Activity.RESULT_OK || uri == null || act == null) return sendEvent("onPickCancel", emptyMap())
        // The copy runs on a new thread, off the main thread.
        Thread { importPicked(requestCode, act, uri) }.start()
    }

    /** 把选中的文件复制到 cache/ffmpeg_in，视频的 size 为时长（毫秒），图片与音频为文件大小。 */
    private fun importPicked(requestCode: Int, act: Activity, uri: Uri) {
        try {
            // The display name comes from the content provider, falling back to the URI's last
            // segment and then to picked. Any query failure falls through to those fallbacks.
            val name = runCatching {
                act.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (i >= 0 && c.moveToFirst()) c.getString(i) else null
                }
            }.getOrNull() ?: uri.lastPathSegment ?: "picked"
            val fallback = when (requestCode) { REQ_VIDEO -> "mp4"; REQ_IMAGE -> "jpg"; else -> "mp3" }
            // The extension has to be 1-5 letters or digits; otherwise the picker type decides
            // between mp4, jpg and mp3.
            val ext = name.substringAfterLast('.', "").takeIf { it.matches(Regex("[A-Za-z0-9]{1,5}")) } ?: fallback
            // Timestamped name inside cache/ffmpeg_in. This copy is the path that later jobs
            // receive.
            val dst = File(File(act.cacheDir, "ffmpeg_in").apply { mkdirs() }, "in_${System.currentTimeMillis()}.$ext")
            (act.contentResolver.openInputStream(uri) ?: throw IOException("无法读取所选文件")).use { input ->
                dst.outputStream().use { input.copyTo(it) }
            }
            when (requestCode) {
                // For video, size is the duration in ms, which is 0 when probing fails.
                REQ_VIDEO -> sendEvent("onPicked", mapOf("path" to dst.absolutePath, "message" to name, "size" to durationMs(probe(dst.absolutePath))))
                REQ_IMAGE -> sendEvent("onImagePicked", mapOf("path" to dst.absolutePath, "message" to name, "size" to dst.length()))
                else -> sendEvent("onAudioPicked", mapOf("path" to dst.absolutePath, "message" to name, "size" to dst.length()))
            }
        } catch (e: Exception) {
            error("读取文件失败：" + e.message)
        }
    }

    // 路径放在双引号内，不能含双引号
    private fun validPath(path: String) = path.isNotEmpty() && !path.contains('"') && File(path).exists()

    /**
     * Gives an empty object when the probe throws or returns non-JSON, so callers see duration 0
     * and no streams.
     */
    private fun probe(path: String): JSONObject =
        runCatching { JSONObject(AvcFFmpeg.INSTANCE.probe(path)) }.getOrElse { JSONObject() }

    /**
     * Converts format.duration from seconds to ms; a missing or NaN value gives 0. Example: 12.345
     * gives 12345.
     */
    private fun durationMs(info: JSONObject): Long =
        ((info.optJSONObject("format")?.optDouble("duration", 0.0) ?: 0.0).takeUnless { it.isNaN() } ?: 0.0).times(1000).toLong()

    private fun streams(info: JSONObject): List<JSONObject> =
        info.optJSONArray("streams")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()

    private fun hasAudio(info: JSONObject) = streams(info).any { it.optString("codec_type") == "audio" }

    /** 首个视频流的显示尺寸（旋转 90/270 度时宽高互换）。 */
    private fun videoSize(info: JSONObject): Pair<Int, Int>? {
        val s = streams(info).firstOrNull { it.optString("codec_type") == "video" } ?: return null
        val w = s.optInt("width", 0)
        val h = s.optInt("height", 0)
        if (w <= 0 || h <= 0) return null
        // Rotation is read from tags.rotate, or from the first side_data_list entry when that is
        // absent or empty. The sign is stripped, so -90 also swaps: 1920x1080 with rotation -90
        // gives 1080x1920.
        val rotation = s.optJSONObject("tags")?.optString("rotate", "")?.ifEmpty { null }
            ?: s.optJSONArray("side_data_list")?.optJSONObject(0)?.optString("rotation", "") ?: ""
        return if (rotation.trimStart('-') == "90" || rotation.trimStart('-') == "270") h to w else w to h
    }

    /** 归一化选区 fx/fy/fw/fh 换算为画面内的偶数像素矩形 (x, y, w, h)，边长至少 8。 */
    private fun rect(p: JSONObject, w: Int, h: Int): List<Int> {
        // Example on 1920x1080: fx 0.5 and fw 0.6 give x 960 and a width of 1152, capped to
        // even(1920-960) = 960. x and y stay at least 8 px from the right and bottom edges, and
        // each size is at least 8.
        val x = even((w * p.optDouble("fx", 0.0)).roundToInt()).coerceIn(0, maxOf(0, w - 8))
        val y = even((h * p.optDouble("fy", 0.0)).roundToInt()).coerceIn(0, maxOf(0, h - 8))
        return listOf(x, y, even((w * p.optDouble("fw", 1.0)).roundToInt()).coerceIn(8, maxOf(8, even(w - x))),
            even((h * p.optDouble("fh", 1.0)).roundToInt()).coerceIn(8, maxOf(8, even(h - y))))
    }

    // delogo 的区域须离画面边缘至少 1 像素
    private fun delogo(r: List<Int>, w: Int, h: Int): String {
        // Example with w=1920: an x of 0 becomes 1. The width is limited to w - x - 1, so the box
        // ends at least 1 px inside the right edge.
        val x = r[0].coerceIn(1, maxOf(1, w - 3)); val y = r[1].coerceIn(1, maxOf(1, h - 3))
        return "delogo=x=$x:y=$y:w=${r[2].coerceAtMost(w - x - 1).coerceAtLeast(1)}:h=${r[3].coerceAtMost(h - y - 1).coerceAtLeast(1)}"
    }

    /** 调色滤镜：风格预设 + 亮度/对比度/饱和度（-100..100）。 */
    private fun colorFilter(p: JSONObject): String {
        // Unknown presets add nothing; a preset filter always runs before the eq adjustment.
        val preset = when (p.optString("preset", "none")) {
            "vivid" -> "eq=saturation=1.4:contrast=1.1,"
            "retro" -> "curves=preset=vintage,"
            "mono" -> "hue=s=0,"
            "cool" -> "colorbalance=rs=-0.1:bs=0.15,"
            "warm" -> "colorbalance=rs=0.15:bs=-0.1,"
            else -> ""
        }
        // The -100..100 sliders map to brightness -0.3..0.3, contrast 0.5..1.5 and saturation
        // 0..2. All zeros give 0.000, 1.000 and 1.000.
        return preset + "eq=brightness=${num(p.optInt("brightness", 0) / 100.0 * 0.3)}" +
            ":contrast=${num(1 + p.optInt("contrast", 0) / 100.0 * 0.5)}:saturation=${num(1 + p.optInt("saturation", 0) / 100.0)}"
    }

    /**
     * The first path in this list that exists becomes fontfile=...: with a trailing colon for the
     * next option. If none exists, the option is left out.
     */
    private fun fontArg(): String = listOf(
        "/system/fonts/DroidSansFallback.ttf",
        "/system/fonts/NotoSansCJK-Regular.ttc",
        "/system/fonts/NotoSansSC-Regular.otf",
        "/system/fonts/Roboto-Regular.ttf",
    ).firstOrNull { File(it).exists() }?.let { "fontfile=${escapeFilterPath(it)}:" } ?: ""

    // FFmpeg filter 转义：\ → \\，: → \:，' → \'，% → \%
    private fun escapeFilterPath(path: String) =
        path.replace("\\", "\\\\").replace(":", "\\:").replace("'", "\\'").replace("%", "\\%")

    /** 输出文件：外部私有目录 Movies/Music/Pictures，不可用时回退 internal files。 */
    private fun out(type: String, tag: String, ext: String): File {
        // Throws IOException when the page is gone; the catch in job's thread turns this into
        // onError.
        val act = activity ?: throw IOException("页面已关闭")
        val dir = (act.getExternalFilesDir(type) ?: act.filesDir).apply { mkdirs() }
        // Example: avc_trim_<millis>.mp4 in the app's external Movies folder, or in filesDir when
        // that is unavailable.
        return File(dir, "avc_${tag}_${System.currentTimeMillis()}.$ext")
    }

    private fun cacheFile(name: String) = File((activity ?: throw IOException("页面已关闭")).cacheDir, name)

    private fun quotedPath(file: File) = "\"${file.absolutePath}\""

    /**
     * Locale.US keeps a dot as the decimal separator, so 1500 ms gives 1.500.
     */
    private fun sec(ms: Long) = String.format(Locale.US, "%.3f", ms / 1000.0)

    private fun num(v: Double) = String.format(Locale.US, "%.3f", v)

    /**
     * Rounds toward zero to an even number: 607 becomes 606, and -3 becomes -2.
     */
    private fun even(v: Int) = v - v % 2

    /**
     * 执行自定义 ffmpeg 参数的回调：onLog 收集日志并从匹配到的时间行解析实际进度；
     * 结束后停止插值进度，成功 onDone（按输出扩展名给出 kind），失败删除不完整输出并 onError，最后调用 onFinished。
     */
    class RunFFmpegCallback(
        val log: StringBuilder,
        val timeRegex: Regex,
        val finished: Ref.BooleanRef,
        val started: Ref.BooleanRef,
        val durationMs: Long,
        val startPercent: Int,
        val spanPercent: Int,
        val progress: Ref.IntRef,
        val module: NativeFFmpegModule,
        val outFile: File,
        val onFinished: (() -> Unit)?,
    ) : AvcFFmpegCallback {
        /**
         * Set finished before anything else so a ProgressTicker run that is already queued returns
         * without posting again. Then the pending ticker run of this step is cleared; other
         * messages on the main handler are kept.
         */
        override fun onComplete(exitCode: Int) {
            finished.element = true
            val handler = module.mainHandler()
            handler.removeCallbacksAndMessages(finished)
            Log.e("NativeFFmpegModule", "runFFmpeg: complete, returnCode=$exitCode")
            if (exitCode == 0) {
                // The final value is startPercent + spanPercent, for example 100, which neither
                // updateProgress nor the ticker ever sends.
                module.sendEvent("onProgress", mapOf("progress" to startPercent + spanPercent))
                // Extensions are compared ignoring case. Anything that is not one of the listed
                // audio or image types, including no extension, is reported as video.
                val outKind = when {
                    outFile.extension.lowercase(Locale.ROOT) in setOf("mp3", "wav", "m4a", "flac", "ogg", "opus") -> "audio"
                    outFile.extension.equals("jpg", true) || outFile.extension.equals("png", true) || outFile.extension.equals("gif", true) || outFile.extension.equals("webp", true) -> "image"
                    else -> "video"
                }
                module.sendEvent("onDone", mapOf(
                    "path" to outFile.absolutePath,
                    "message" to outFile.name,
                    "size" to outFile.length(),
                    "kind" to outKind,
                ))
            } else {
                // 失败清理不完整输出文件
                outFile.delete()
                // The last 500 characters of the collected log become the error text.
                val tail = log.toString().takeLast(500).ifEmpty { "未知错误" }
                Log.e("NativeFFmpegModule", "runFFmpeg: FAIL, logs=$tail")
                module.sendEvent("onError", mapOf("message" to "处理失败：$tail"))
            }
            // onFinished runs after either outcome, and any exception it throws is swallowed.
            runCatching { onFinished?.invoke() }
        }

        override fun onLog(message: String) {
            log.append(message).append('\n')
            val match = timeRegex.find(message)
            if (match != null) {
                val hours = match.groupValues[1].toLongOrNull() ?: 0L
                val minutes = match.groupValues[2].toLongOrNull() ?: 0L
                val seconds = match.groupValues[3].toDoubleOrNull() ?: 0.0
                // 时:分:秒 换算为毫秒后更新实际进度
                updateProgress(finished, started, durationMs, startPercent, spanPercent, progress, module,
                    (hours * 3600L + minutes * 60L) * 1000L + (seconds * 1000L).toLong())
            }
        }

        override fun onProgress(progressJson: String) {}
    }

    /** 插值进度：未收到实际进度时每 900ms 递增 1，不超过 startPercent + spanPercent * 9 / 10；执行结束后停止。 */
    class ProgressTicker(
        val finished: Ref.BooleanRef,
        val started: Ref.BooleanRef,
        val progress: Ref.IntRef,
        val startPercent: Int,
        val spanPercent: Int,
        val module: NativeFFmpegModule,
    ) : Runnable {
        override fun run() {
            // Stops rescheduling once finished is set.
            if (finished.element) return
            // After the first real time line, the ticker keeps rescheduling but adds nothing.
            if (!started.element) {
                var current = progress.element
                // Example: start 0 and span 100 stop at 90; start 10 and span 90 stop at 10 + 81 =
                // 91.
                if (current < startPercent + spanPercent * 9 / 10) {
                    current++
                    progress.element = current
                    module.sendEvent("onProgress", mapOf("progress" to current))
                }
            }
            // Reposting with the same token lets onComplete cancel the pending run.
            module.mainHandler().postAtTime(this, finished, SystemClock.uptimeMillis() + 900L)
        }
    }

    /** 同步等待执行结束：记录退出码并释放 latch。 */
    class ExitCodeCallback(
        val exitCode: Ref.IntRef,
        val latch: CountDownLatch,
    ) : AvcFFmpegCallback {
        override fun onComplete(returnCode: Int) {
            // The code is stored before the latch is released, so runSync reads it after await
            // returns.
            exitCode.element = returnCode
            latch.countDown()
        }

        override fun onLog(message: String) {}
        override fun onProgress(progressJson: String) {}
    }

    /** 生成图片：成功回传输出图（kind=image），失败删除输出并回传日志末尾。 */
    class GenerateCallback(
        val builder: StringBuilder,
        val module: NativeFFmpegModule,
        val outFile: File,
    ) : AvcFFmpegCallback {
        override fun onLog(message: String) { builder.append(message).append('\n') }
        override fun onProgress(progressJson: String) {}
        override fun onComplete(exitCode: Int) {
            // All result work is posted to the main handler, so the file checks and events run on
            // the main looper.
            module.mainHandler().post {
                if (exitCode == 0) {
                    module.sendEvent("onProgress", mapOf("progress" to 100))
                    module.sendEvent("onDone", mapOf(
                        "path" to outFile.absolutePath,
                        "message" to outFile.name,
                        "size" to outFile.length(),
                        "kind" to "image",
                    ))
                } else {
                    outFile.delete()
                    // The last 300 characters of the log become the error text.
                    val tail = builder.toString().takeLast(300).ifEmpty { "未知错误" }
                    module.sendEvent("onError", mapOf("message" to "生成失败：$tail"))
                }
            }
        }
    }

    /** 同 GenerateCallback，结束时先删除临时文件。 */
    class GenerateFileCallback(
        val builder: StringBuilder,
        val module: NativeFFmpegModule,
        val tempFile: File,
        val outFile: File,
    ) : AvcFFmpegCallback {
        override fun onLog(message: String) { builder.append(message).append('\n') }
        override fun onProgress(progressJson: String) {}
        override fun onComplete(exitCode: Int) {
            module.mainHandler().post {
                // The text file is deleted before the exit code is checked, so it is removed in
                // both outcomes.
                tempFile.delete()
                if (exitCode == 0) {
                    module.sendEvent("onProgress", mapOf("progress" to 100))
                    module.sendEvent("onDone", mapOf(
                        "path" to outFile.absolutePath,
                        "message" to outFile.name,
                        "size" to outFile.length(),
                        "kind" to "image",
                    ))
                } else {
                    outFile.delete()
                    val tail = builder.toString().takeLast(300).ifEmpty { "未知错误" }
                    module.sendEvent("onError", mapOf("message" to "生成失败：$tail"))
                }
            }
        }
    }

    /** 预览：成功直接回传预览图（不发进度），失败删除输出并回传日志末尾。 */
    class PreviewCallback(
        val builder: StringBuilder,
        val module: NativeFFmpegModule,
        val outFile: File,
    ) : AvcFFmpegCallback {
        override fun onLog(message: String) { builder.append(message).append('\n') }
        override fun onProgress(progressJson: String) {}
        override fun onComplete(exitCode: Int) {
            module.mainHandler().post {
                if (exitCode == 0) {
                    // No onProgress is sent, unlike the other image callbacks.
                    module.sendEvent("onDone", mapOf(
                        "path" to outFile.absolutePath,
                        "message" to outFile.name,
                        "size" to outFile.length(),
                        "kind" to "image",
                    ))
                } else {
                    outFile.delete()
                    val tail = builder.toString().takeLast(300)
                    // The error event also carries kind image, which the other callbacks' errors
                    // do not.
                    module.sendEvent("onError", mapOf("message" to "预览失败：" + tail.ifEmpty { "未知错误" }, "kind" to "image"))
                }
            }
        }
    }

    /** 语音识别回调。 */
    class WhisperCallback(val module: NativeFFmpegModule) : AvcWhisperCallback

    /** 提取视频帧：成功回传输出图路径（kind=image），失败删除输出并回传日志末尾。 */
    class ExtractFrameCallback(
        val log: StringBuilder,
        val module: NativeFFmpegModule,
        val outFile: File,
    ) : AvcFFmpegCallback {
        override fun onLog(message: String) { log.append(message).append('\n') }
        override fun onProgress(progressJson: String) {}
        override fun onComplete(exitCode: Int) {
            module.mainHandler().post {
                if (exitCode == 0) {
                    Log.e("NativeFFmpegModule", "extractFrame: success, out=${outFile.absolutePath}, size=${outFile.length()}")
                    module.sendEvent("onProgress", mapOf("progress" to 100))
                    module.sendEvent("onDone", mapOf(
                        "path" to outFile.absolutePath,
                        "message" to outFile.name,
                        "size" to outFile.length(),
                        "kind" to "image",
                    ))
                } else {
                    // A failed run leaves no partial image behind; the log tail is logged and
                    // sent.
                    outFile.delete()
                    val tail = log.toString().takeLast(300).ifEmpty { "未知错误" }
                    Log.e("NativeFFmpegModule", "extractFrame: FAIL, logs=$tail")
                    module.sendEvent("onError", mapOf("message" to "提取失败：$tail"))
                }
            }
        }
    }
}
