package app.media

import android.app.Activity
import android.os.Environment
import android.util.Log
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import org.json.JSONObject
import android.content.Intent

class NativeMediaModule : KuiklyRenderBaseModule() {

    companion object {
        private const val TAG = "NativeMediaModule"

        @JvmField
        var instance: WeakReference<NativeMediaModule>? = null
    }

    // ── 基础 UI ──────────────────────────────────────────────────────────────

    fun pickMedia(reqCodeBase: Int, mime: String, mimes: Array<String>?) {
        val act = activity as? Activity ?: run {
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
        if (segsArr == null || segsArr.length() < 4 || segsArr.length() % 2 != 0) {
            emitEvent("onError", mapOf("message" to "片段参数无效，至少需要两个片段"))
            return
        }

        val segCount = segsArr.length() / 2
        val labels = (0 until segCount).joinToString("][") { formatStreamSpecifier(it) }
        val filter = StringBuilder("[0:a]asplit=$segCount[$labels];")
        val concatInputs = StringBuilder()
        for (i in 0 until segCount) {
            val startSec = segsArr.optLong(i * 2, 0L) / 1000.0
            val endSec = segsArr.optLong(i * 2 + 1, 0L) / 1000.0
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

        val inputPart = paths.joinToString("") { formatInputOption(it) }
        val scaleParts = paths.indices.joinToString(";") { idx ->
            "[$idx]scale=${if (dir == "h") "-2:$baseH" else "$baseW:-2"}[p$idx]"
        }
        val pLabels = paths.indices.joinToString("") { "[p$it]" }
        val stackOp = if (dir == "h") "hstack" else "vstack"
        val fc = "$scaleParts;${pLabels}${stackOp}=inputs=${paths.size}"

        val out = newImageOutputFile("cat")
        val cmd = "$inputPart-filter_complex \"$fc\" -q:v 2 \"${out.absolutePath}\""
        Log.e(TAG, "concatImages: n=${paths.size} dir=$dir base=${baseW}x$baseH")
        runFfmpeg(out, cmd, "image", "图片拼接失败")
    }

    /** 解析 "30/1" / "30000/1001" / "29.97" → 小数 fps */
    fun parseFrameRate(raw: String): Double {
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
        splitAudio(src, parts, 0, segMs, totalMs)
    }

}
