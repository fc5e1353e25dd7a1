package app.media

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.calviria.app.avc.module.AvcFFmpeg
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import org.json.JSONObject

class NativeMediaModule : KuiklyRenderBaseModule() {

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmField
    var progress = 0
    @JvmField
    var pendingTask: Runnable? = null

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

        val outFile = createTempAudioFile("echo")
        val cmd = "-i \"$path\" -af \"$af\" -c:a libmp3lame -q:a 2 \"${outFile.absolutePath}\""
        Log.e("NativeMediaModule", "echoAudio: preset=$preset")
        runFfmpeg(outFile, cmd, "audio", "回声处理失败")
    }

    // 探测文件是否包含音频流，探测失败时视为不含
    fun hasAudioStream(path: String): Boolean {
        return runCatching {
            // Any probe or parse exception is caught by runCatching and reported as "no audio".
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
        // Probing runs on a new thread so the calling thread does not block. Results are reported
        // by probeMediaInfo.
        Thread { probeMediaInfo(path, this) }.start()
    }

    // ============================================================
    // 人声消除：左右声道相减，抵消居中的人声
    // ============================================================
    fun vocalRemove(json: JSONObject) {
        val path = validateInputPath(json) ?: return
        val outFile = createTempAudioFile("vocal")
        // The two output channels are exact negatives of each other. Content that is identical in
        // both inputs cancels to silence.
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
        // getExternalFilesDir returns null when external storage is unavailable, so app-internal
        // storage is used instead.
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
                        // If there are several video streams, the last one's size and rate win.
                        // fps stays 30 when no video stream is present.
                        width = s.optInt("width", 0)
                        height = s.optInt("height", 0)
                        val rate = s.optString("avg_frame_rate", "")
                        fps = parseFrameRate(rate)
                    } else if (type == "audio") {
                        hasAudio = true
                    }
                }
            }
            // A null result means no usable video stream, a probe failure, or unparsable output. A
            // missing format duration gives 0 ms, which xfadeMerge then rejects.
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
        // Any unrecognized preset uses the normal settings.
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
        // Any unrecognized preset uses the vocal curve: an 80 Hz high-pass plus a +4 dB boost at
        // 2.5 kHz.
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
        // The chunk holds rate samples at 2 bytes each. The last chunk writes only frames * 2
        // bytes, so the file is exactly numSamples * 2 bytes long, or empty when numSamples <= 0.
        // rate is expected to be positive.
        val chunk = ByteArray(rate * 2) // 16-bit PCM chunk buffer
        BufferedOutputStream(FileOutputStream(f), 8192).use { raf ->
            var b0 = 0.0; var b1 = 0.0; var b2 = 0.0; var b3 = 0.0; var b4 = 0.0; var b5 = 0.0; var b6 = 0.0
            var lastOut = 0.0

            var remaining = numSamples
            while (remaining > 0) {
                val frames = minOf(rate, remaining)
                for (i in 0 until frames) {
                    var sample = Math.random() * 2 - 1
                    when (type) {
                        "pink" -> {
                            b0 = 0.99886 * b0 + sample * 0.0555179
                            b1 = 0.99332 * b1 + sample * 0.0750759
                            b2 = 0.96900 * b2 + sample * 0.1538520
                            b3 = 0.86650 * b3 + sample * 0.3104856
                            b4 = 0.55000 * b4 + sample * 0.5329522
                            b5 = -0.7616  * b5 - sample * 0.0168980
                            // This reads b6 from the previous sample before b6 is updated, so it
                            // acts as a one-sample delayed tap.
                            val pinkSample = (b0 + b1 + b2 + b3 + b4 + b5 + b6 + sample * 0.5362) * 0.11
                            b6 = sample * 0.115926
                            sample = pinkSample
                        }
                        "brown" -> {
                            // This is a leaky integrator: each step adds 2% of new noise, then
                            // divides by 1.02 to pull the value back toward zero. The 3.5 gain
                            // restores level after that heavy smoothing.
                            lastOut = (lastOut + sample * 0.02) / 1.02
                            sample = lastOut * 3.5
                        }
                    }
                    sample *= 0.5 // scale down for headroom
                    val clamped = Math.max(-1.0, Math.min(1.0, sample))
                    // The clamp keeps s16 within -32767..32767. Bytes go low first, so -1 is
                    // written as 0xFF 0xFF.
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

    fun escapeFilterPath(path: String): String {
        // FFmpeg filter 转义：\ → \\，: → \:，' → \'，% → \%
        return path.replace("\\", "\\\\").replace(":", "\\:").replace("'", "\\'").replace("%", "\\%")
    }

    // ============================================================
    // 校验输入路径：输入不存在时 emit onError，返回 null
    // ============================================================
    fun validateInputPath(json: JSONObject): String? {
        val path = json.optString("path", "")
        // A double quote is rejected because the path is placed inside "..." in the command
        // string, and a quote would end that argument early.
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
        // The transition overlaps the tail of A, so A must be longer than fadeSec. Because fadeSec
        // is clamped to 0.3–2.0, any A of 2 s or less is always rejected.
        val offsetSec = specA.durationMs / 1000.0 - fadeSec
        if (offsetSec <= 0) {
            emitEvent("onError", mapOf("message" to "第一段视频需长于转场时长（建议 ≥3 秒）"))
            return
        }
        // b 统一缩放到 a 的尺寸与场率，xfade 前用 settb 统一时间基
        val broadcastSecStr = String.format(Locale.US, "%.2f", fadeSec)
        val offsetSecStr = String.format(Locale.US, "%.3f", offsetSec)
        val vChain = StringBuilder()
        // Both inputs go through settb=AVTB because xfade needs matching time bases, and B is
        // scaled and resampled to A's size and frame rate because xfade also needs matching frame
        // size and rate. With A at 5.0 s and fadeSec 0.8, the offset is "4.200" and the transition
        // starts 0.8 s before A ends.
        vChain.append("[0:v]settb=AVTB[av];[1:v]scale=${specA.width}:${specA.height},fps=${specA.fps},settb=AVTB[bv];[av][bv]xfade=transition=$transType:duration=$broadcastSecStr:offset=$offsetSecStr[v]")
        // If only A has audio, anull passes A's track through unchanged. If A has no audio, no
        // audio is mapped at all, and B's audio is dropped even when it exists.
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
        // +faststart moves the MP4 index to the front of the file so playback can start before the
        // whole file is read.
        val cmd = "-i \"$pathA\" -i \"$pathB\" -filter_complex \"$filter\" -map \"[v]\"$audioMap -c:v libx264 -c:a aac -movflags +faststart \"${outFile.absolutePath}\""
        Log.e("NativeMediaModule", "xfadeMerge: t=$transType fade=$fadeSec offset=$offsetSec")
        runFfmpeg(outFile, cmd, "video", "转场拼接失败")
    }

    data class CacheEntry(
        val name: String,
        val path: String,
        val size: Long,
        val mtime: Long,
        val kind: String
    )

    companion object {
        // 将 Activity 结果转发给当前模块实例
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Does nothing when no module instance is available.
            val ref = getInstance()?.get() ?: return
            ref.handlePickResult(requestCode, resultCode, data)
        }
    }
}
