package app.media

import android.app.Activity
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.calviria.app.avc.module.AvcFFmpeg
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import java.io.File
import java.util.Locale
import kotlin.math.pow
import kotlin.random.Random
import org.json.JSONObject

class NativeMediaModule : KuiklyRenderBaseModule() {

    /** 主线程 Handler。 */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var callback: KuiklyRenderCallback? = null

    // ——— 假进度定时器 ———
    private var pendingTask: Runnable? = null
    private var progress = 0

    /** 语音降噪：afftdn 分 3 档。 */
    fun denoiseAudio(data: JSONObject) {
        val input = validateInputPath(data) ?: return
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
        val trf = File(getFfmpegInputDir(), "avc_trf.trf")
        Log.e(TAG, "stabilizeVideo: src=$src")

        val progressMax = 45
        startFakeProgress(progressMax)

        val output = StringBuilder()
        // 第一遍：检测抖动
        AvcFFmpeg.execute(
            "-i \"$src\" -vf vidstabdetect=shakiness=6:accuracy=12 -f null -",
            executeFfmpeg(
                output,
                onComplete = { code -> onStabilizeDetectDone(this, output, src, trf, outFile, code) },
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
        val scale = when (sizeScale) { 0 -> 0.055; 2 -> 0.13; else -> 0.085 }
        val fontSize = (size.first * scale).toInt().coerceAtLeast(12)
        val margin = (size.first * 0.04).toInt().coerceAtLeast(4)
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
        val cmd = "-i \"$input\" -vf \"drawtext=" +
                "text=${escapeFilterPath(text)}:fontfile=$font:fontsize=$fontSize:fontcolor=${escapeFilterPath(color)}:x=$x:y=$y" +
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
        val activity = this.activity as? Activity ?: run {
            callback?.invoke(mapOf("code" to -1, "message" to "Activity 不可用"))
            return
        }
        val file = File(data.optString("path", ""))
        if (!file.exists()) {
            callback?.invoke(mapOf("code" to -1, "message" to "文件不存在"))
            return
        }
        openInPlayer(activity, file, callback)
    }

    /** 按链接在后台线程下载，referer 一并传入。 */
    fun downloadFromUrl(data: JSONObject, callback: KuiklyRenderCallback?) {
        val activity = this.activity as? Activity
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
        Thread { downloadFromUrlWorker(url, activity, this, referer, callback) }.start()
    }

    /** 下载到本地缓存：本地文件或已有缓存直接返回，否则在后台线程下载。 */
    fun downloadToCache(data: JSONObject, callback: KuiklyRenderCallback?) {
        val activity = this.activity as? Activity
        if (activity == null) {
            callback?.invoke(mapOf("code" to -1, "message" to "Activity 不可用", "path" to ""))
            return
        }
        var url = data.optString("url", "")
        val localPath = if (url.startsWith("file://")) url.removePrefix("file://") else url
        if (localPath.startsWith("/") && File(localPath).isFile && File(localPath).length() > 0L) {
            Log.d(TAG, "downloadToCache 命中本地文件: $localPath")
            mainHandler.post { deliverLocalPath(callback, localPath) }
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
        val file = File(getGrabDir(activity), baseName + ext)
        if (file.exists() && file.length() > 0L) {
            Log.d(TAG, "downloadToCache 命中缓存: ${file.absolutePath}, size=${file.length()}")
            mainHandler.post { deliverCachedFile(callback, file) }
            return
        }
        val finalUrl = url
        Thread { downloadToCacheWorker(finalUrl, baseName, this, activity, ext, referer, callback) }.start()
    }

    /** 渐进式假进度：从 5 开始，每 300ms 递增 1-2，直到目标值。 */
    fun startFakeProgress(targetPercent: Int) {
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
        pendingTask = task
        mainHandler.postDelayed(task, 300)
    }

    fun stopFakeProgress() {
        pendingTask?.let { mainHandler.removeCallbacks(it) }
        pendingTask = null
    }

    fun stripMetadata(data: JSONObject) {
        val input = validateInputPath(data) ?: return
        val quality = "-q:v 2"
        val outFile = newImageOutputFile("stx")
        val cmd = "-i \"$input\" -map_metadata -1 $quality \"${outFile.absolutePath}\""
        Log.e(TAG, "stripImage")
        runFfmpeg(outFile, cmd, kind = "image", errorTag = "去隐私处理失败")
    }

    companion object {
        private const val TAG = "NativeMediaModule"

        private const val PIP_MARGIN = 24

        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
    }

}
