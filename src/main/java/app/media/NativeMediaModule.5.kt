package app.media

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * 原生媒体模块：Jalderel 侧经 call 按方法名分发到选文件、音视频/图片处理（FFmpeg 命令）、
 * 缓存管理与导出到相册。
 */
class NativeMediaModule : KuiklyRenderBaseModule() {

    // 页面经 setListener 注册的回调，选文件结果等事件经它送回页面。
    private var callback: ((Any?) -> Unit)? = null

    private var pendingRunnable: Runnable? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    fun applyVoiceChange(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        val preset = obj.optString("preset", "chipmunk")
        // Any preset not listed, including a missing one, falls through to chipmunk.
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
        // Paths are wrapped in double quotes so spaces in them stay inside one argument of the
        // command string.
        val cmd = "-i \"$src\" -af \"$filter\" -c:a libmp3lame -q:a 2 \"${outFile.absolutePath}\""
        Log.e("NativeMediaModule", "changeVoice: preset=$preset")
        runFfmpeg(outFile, cmd, "audio", "变声处理失败")
    }

    /** 在音乐目录下生成一个带标签和时间戳的 mp3 输出文件。 */
    fun newAudioOutput(tag: String): File {
        val dir = outputDir(Environment.DIRECTORY_MUSIC)
        // Names are unique only to the millisecond. Two calls with the same tag in the same
        // millisecond produce the same file.
        val name = "avc_${tag}_${System.currentTimeMillis()}.mp3"
        return File(dir, name)
    }

    fun saveUrlToMedia(obj: JSONObject, callback: ((Any?) -> Unit)?) {
        val currentActivity = activity as? Activity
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
        val isImage = obj.optString("kind", "video") == "image"
        var baseName = sanitizeFileName(obj.optString("name", ""))
        if (baseName.isEmpty()) {
            // An empty name, or one that sanitizes to empty, is replaced by a timestamped name.
            baseName = "avc_${System.currentTimeMillis()}"
        }
        // Only kind "image" gives .jpg. Any other kind, including a missing one, is saved as .mp4.
        val fileName = if (isImage) "$baseName.jpg" else "$baseName.mp4"
        // The Activity is captured here on the calling thread, and the download runs off it.
        Thread { downloadUrlToMedia(url, referer, currentActivity, fileName, isImage, callback) }.start()
    }

    fun applyChannelMode(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        val mode = obj.optString("mode", "mono")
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
        // loudnorm targets an integrated loudness of -16 LUFS, a true peak of -1.5 dBTP and a
        // loudness range of 11 LU.
        val cmd = "-i \"$src\" -af \"loudnorm=I=-16:TP=-1.5:LRA=11\" -c:a libmp3lame -q:a 2 \"" +
            outFile.absolutePath + "\""
        Log.e("NativeMediaModule", "normalizeAudio: src=$src")
        runFfmpeg(outFile, cmd, "audio", "响度标准化失败")
    }

    fun clearCacheFiles(callback: ((Any?) -> Unit)?) {
        val currentActivity = activity as? Activity
        if (currentActivity == null) {
            callback?.invoke(mapOf("code" to -1, "message" to "Activity 不可用"))
            return
        }
        // The cleanup runs on a background thread. The callback is invoked immediately only when
        // no Activity is available.
        Thread { clearCacheInBackground(currentActivity, callback) }.start()
    }

    /** 汇总所有输出目录、输入缓存和预览临时文件，按绝对路径去重。 */
    fun collectCacheFiles(activity: Activity): List<File> {
        val list = ArrayList<File>()
        addCacheFiles(list, getGrabDir(activity))
        addCacheFiles(list, activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES))
        addCacheFiles(list, activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC))
        addCacheFiles(list, activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        addCacheFiles(list, File(activity.cacheDir, "ffmpeg_in"))
        val prefixes = listOf("frame_preview_", "color_preview_", "wm_")
        activity.cacheDir.listFiles()?.forEach { file ->
            if (file.isFile && prefixes.any { file.name.startsWith(it) }) {
                list.add(file)
            }
        }
        // The directories may overlap, so files are deduplicated by absolute path. Only top-level
        // files in cacheDir with one of the prefixes are picked up. A null listing adds nothing.
        return list.distinctBy { it.absolutePath }
    }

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
            "probeMediaInfo" -> startProcessing(parseJsonOrEmpty(params))
            "stabilizeVideo" -> stabilizeVideo(parseJsonOrEmpty(params))
            "listCache" -> queryMediaPage(parseJsonOrEmpty(params), callback)
            "pipCompose" -> pipCompose(parseJsonOrEmpty(params))
            "saveUrlMedia" -> saveUrlToMedia(parseJsonOrEmpty(params), callback)
            // 页面注册的回调，后续事件经它送回页面。
            "setListener" -> {
                Log.i("AvcPick", "setListener inst=${System.identityHashCode(this)} cbNull=${callback == null}")
                // This replaces any earlier listener. A null callback clears it.
                this.callback = callback
                Unit
            }
            "resizeImage" -> resizeImage(parseJsonOrEmpty(params))
            "downloadToCache" -> downloadToCache(parseJsonOrEmpty(params), callback)
            "clearCache" -> clearCacheFiles(callback)
            "audio8d" -> audio8d(parseJsonOrEmpty(params))
            "pickAny" -> pickMedia(3874, "*/*")
            "playUrl" -> downloadWithReferer(parseJsonOrEmpty(params), callback)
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
        val currentActivity = activity as? Activity ?: return
        val hex = requestCode.toString(16)
        Log.i("AvcPick", "onPickResult inst=${System.identityHashCode(this)} req=0x$hex code=$resultCode uri=${data?.data}")
        // 只处理选文件的请求码 3872..3875
        if (requestCode in 3872..3875) {
            // RESULT_OK without a data URI is reported as a cancel as well.
            if (resultCode == Activity.RESULT_OK && data?.data != null) {
                val uri: Uri = data.data!!
                // The URI is read here, and the import runs off the main thread.
                Thread { importPickedUri(requestCode, currentActivity, uri) }.start()
                return
            }
            Log.i("AvcPick", "onPickResult -> cancel")
            sendEvent("onPickCancel")
        }
    }

    /** 把处理好的临时文件复制进相册（MediaStore）。 */
    @Throws(IOException::class)
    fun exportToMediaStore(ctx: Activity, src: File, isAudio: Boolean, isImage: Boolean) {
        // The target collection, RELATIVE_PATH folder and MIME type are each chosen in the same
        // order: audio first, then image, then video. isAudio therefore wins if both flags are
        // set.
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
        // Audio is always labelled audio/mpeg whatever the file's extension. An unrecognised image
        // extension falls back to image/jpeg, and an unrecognised video extension falls back to
        // video/mp4.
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
            // The row is inserted as pending so other apps don't see a half-written file. It is
            // only made visible by the update at the end, which is skipped if the copy throws.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val insertUri = resolver.insert(targetUri, values)
            ?: throw IOException("创建目标文件失败")
        resolver.openOutputStream(insertUri).use { out ->
            out ?: throw IOException("无法写入目标文件")
            src.inputStream().use { it.copyTo(out) }
        }
        // Clear the values first so the update writes only IS_PENDING and does not re-send the
        // name, MIME type or path.
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(insertUri, values, null, null)
    }

    fun applyCompression(obj: JSONObject) {
        val src = validateInputPath(obj) ?: return
        val preset = obj.optString("preset", "speech")
        // Any preset other than music or night uses the speech settings.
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

    companion object {
        /** 可识别的图片扩展名。 */
        @JvmField
        val IMAGE_EXTENSIONS: Set<String> = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
    }
}
