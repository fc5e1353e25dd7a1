package app.media

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import org.json.JSONObject

class NativeMediaModule : KuiklyRenderBaseModule() {

    companion object {
        private const val TAG = "NativeMediaModule"

        // 按扩展名判定为图片的文件类型
        @JvmField
        val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
    }

    @JvmField
    var pendingRunnable: Runnable? = null

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    // 通过 FileProvider 交给外部播放器打开视频
    fun openVideo(activity: Activity, file: File, callback: ((Any) -> Unit)?) {
        try {
            // The authority must match the provider declared for this package. A file outside its
            // configured paths throws here and is reported as code -1.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "video/mp4")
            // The read grant lets the external player open the content URI, which it could not do
            // otherwise.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
            // Code 0 means success and -1 means failure. The same codes are used by every callback
            // in this class.
            callback?.invoke(mapOf("code" to 0, "message" to ""))
        } catch (e: Exception) {
            callback?.invoke(mapOf("code" to -1, "message" to "无可用播放器：${e.message}"))
        }
    }

    fun queryMedia(params: JSONObject, callback: ((Any) -> Unit)?) {
        val activity = activity as? Activity
        if (activity == null) {
            callback?.invoke(mapOf("code" to -1, "message" to "Activity 不可用"))
            return
        }
        val kind = params.optString("kind", "all")
        // Page is at least 1, and pageSize is kept between 1 and 100.
        val page = params.optInt("page", 1).coerceAtLeast(1)
        val pageSize = params.optInt("pageSize", 20).coerceIn(1, 100)
        // The listing runs on a new thread, so the callback is invoked off the calling thread.
        Thread { listMediaPage(this, activity, kind, page, pageSize, callback) }.start()
    }

    // 去掉首尾空白，替换文件名非法字符，最长 60 个字符
    fun sanitizeFileName(name: String): String {
        val trimmed = name.trim()
        // The 60-character cut is applied after replacement, so a long name can lose its
        // extension. For example, "a/b:c.mp4" becomes "a_b_c.mp4".
        return Regex("[\\\\/:*?\"<>|]").replace(trimmed, "_").take(60)
    }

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
        // A taken name gets a counter, so video.mp4 becomes video_1.mp4, then video_2.mp4.
        // Existing files are never overwritten.
        while (dst.exists()) {
            dst = File(publicDir, "${file.nameWithoutExtension}_$i.${file.extension}")
            i++
        }
        file.inputStream().use { input -> dst.outputStream().use { output -> input.copyTo(output) } }
    }

    @Throws(IOException::class)
    fun saveStreamToPublicDir(stream: java.io.InputStream, fileName: String, isImage: Boolean) {
        val dirType = if (isImage) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES
        @Suppress("DEPRECATION")
        val publicDir = File(Environment.getExternalStoragePublicDirectory(dirType), "AvcTool")
        publicDir.mkdirs()
        var dst = File(publicDir, fileName)
        // A name without a dot falls back to the mp4 extension for collision names.
        val ext = fileName.substringAfterLast('.', "mp4")
        var i = 1
        while (dst.exists()) {
            dst = File(publicDir, "avc_${System.currentTimeMillis()}_${i}.${ext}")
            i++
        }
        dst.outputStream().use { output -> stream.copyTo(output) }
    }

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
            // IS_PENDING=1 keeps the item hidden from other apps until the bytes are written, and
            // it is cleared after the copy.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = contentResolver.insert(collection, values)
            ?: throw java.io.IOException("创建目标文件失败")
        // The elvis only fires when no output stream could be opened.
        contentResolver.openOutputStream(uri)?.use { output -> stream.copyTo(output) }
            ?: throw java.io.IOException("无法写入目标文件")
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        contentResolver.update(uri, values, null, null)
    }

    fun adjustImage(params: JSONObject) {
        val inputPath = validateInputPath(params) ?: return
        val preset = params.optString("preset", "vivid")
        // Any unknown preset falls through to the vivid filter.
        val filter = when (preset) {
            "warm" -> "colorbalance=rs=.15:ms=.08:bs=-.12"
            "cool" -> "colorbalance=rs=-.12:ms=-.05:bs=.18"
            "mono" -> "hue=s=0"
            "vintage" -> "eq=saturation=0.7:contrast=0.95:gamma=1.05,colorbalance=rs=.1:gs=.02:bs=-.15"
            else -> "eq=saturation=1.45:contrast=1.1" // vivid 默认
        }
        val output = newImageOutputFile("adj")
        // -q:v 2 selects high JPEG-style quality for the output image.
        val command = "${quoteInputArg(inputPath)} -vf \"$filter\" -q:v 2 \"${output.absolutePath}\""
        Log.e(TAG, "adjustImage: preset=$preset")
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
            // Region coordinates are fractions of the image size, so x=0.25 on a 1000 px wide
            // image puts the crop at 250 px.
            val cropX = (region.optDouble("x", 0.0) * imageWidth).toInt().coerceIn(0, imageWidth - 2)
            val cropY = (region.optDouble("y", 0.0) * imageHeight).toInt().coerceIn(0, imageHeight - 2)
            val cropWidth = (imageWidth * region.optDouble("w", 0.0)).toInt().coerceIn(8, imageWidth - cropX)
            val cropHeight = (region.optDouble("h", 0.0) * imageHeight).toInt().coerceIn(8, imageHeight - cropY)
            // 像素化马赛克：缩小 16 倍再用最近邻放大回原尺寸
            val shrinkW = (cropWidth / 16).coerceAtLeast(1)
            val shrinkH = (cropHeight / 16).coerceAtLeast(1)
            // Regions are chained: the first reads the input frame, and each later one reads the
            // previous region's output, so all blocks land on one image.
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
        // Every entry may have been skipped as a non-object, so the region check is repeated on
        // the built count.
        if (count == 0) {
            emitEvent("onError", mapOf("message" to "请先框选需要打码的区域"))
            return
        }
        val output = newImageOutputFile("mosaic")
        // The map takes the last label in the chain, which already holds every region.
        val command =
            "${quoteInputArg(inputPath)} -filter_complex \"$filterComplex\" -map \"[v${count - 1}]\" " +
                "-q:v 2 \"${output.absolutePath}\""
        Log.e(TAG, "mosaicImage: regions=$count src=${imageWidth}x$imageHeight")
        runFfmpeg(this, output, command, "image", "图片马赛克失败")
    }

    fun transcodeMedia(params: JSONObject, callback: ((Any) -> Unit)?) {
        val activity = activity as? Activity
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
        val isAudio = sourceFile.extension.equals("mp3", ignoreCase = true)
        // Locale.ROOT keeps lowercasing independent of the device locale. Audio is recognised only
        // by the mp3 extension.
        val isImage = sourceFile.extension.lowercase(Locale.ROOT) in IMAGE_EXTENSIONS
        Thread { saveMedia(this, activity, sourceFile, isAudio, isImage, callback) }.start()
    }

    fun loopAudio(params: JSONObject) {
        val inputPath = validateInputPath(params) ?: return
        val times = params.optInt("times", 2).coerceIn(2, 5)
        val output = createTempAudioFile("loop")
        // -stream_loop counts extra passes after the first one, so times=2 gives three passes of
        // the input.
        val command = "-stream_loop $times ${quoteInputArg(inputPath)} -c:a libmp3lame -q:a 2 \"${output.absolutePath}\""
        Log.e(TAG, "loopAudio: times=$times")
        runFfmpeg(this, output, command, "audio", "循环拼接失败")
    }

    fun audio8d(params: JSONObject) {
        val inputPath = validateInputPath(params) ?: return
        val hzValue = params.optDouble("hz", 0.1).coerceIn(0.02, 0.5)
        // Locale.US keeps a dot decimal separator, so 0.1 becomes "0.100" and never "0,100", which
        // the filter would misparse.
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
            for (i in 0 until pathsArray.length()) {
                val path = pathsArray.optString(i, "")
                // Empty or missing paths are dropped silently. The count check below applies to
                // the paths that remain.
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
        // With two inputs this gives "[0:a][1:a]concat=n=2:v=0:a=1[a]", joined in the order the
        // paths were given.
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
        // Fonts are loaded from the system font directory. The style override fixes the subtitle
        // size at 24.
        val filter = "subtitles='${srtCopy.absolutePath}':fontsdir=/system/fonts:force_style='FontSize=24'"
        // Audio is copied untouched. +faststart moves the index to the front so playback can start
        // before the whole file is read.
        val command = "${quoteInputArg(videoPath)} -vf \"$filter\" -c:v libx264 -c:a copy -movflags +faststart \"" +
            "${output.absolutePath}\""
        Log.e(TAG, "burnSubtitle: srt=$srtPath")
        runFfmpeg(this, output, command, "video", "字幕烧录失败")
    }

    fun grabDir(activity: Activity): File {
        // The directory lives in app-private storage and is created on each call.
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
            // The directory is created again on every access.
            val dir = File((activity as Activity).cacheDir, "ffmpeg_in")
            dir.mkdirs()
            return dir
        }
}
