/*
 * Forwards video, audio and image editing requests from Kotlin to the native module named
 * NativeFFmpegModule. Most commands call buildBaseParams, which adds the server base URL and the
 * stored access token. Each command then adds its own fields and sends the JSON as a string
 * through toNative without a callback. These calls return no results. Any outcome reaches Kotlin
 * only through the one callback registered by setListener, which splits each payload into event,
 * progress, path, message, size and kind. Every boolean is sent as the integer 1 or 0.
 */
package app.media2

import app.access.loadAccess
import avc.ServerEnv
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** 视频 FFmpeg 模块。 */
class FFmpegModule : Module() {

    /**
     * Holds the last callback passed to setListener; the bridge callback registered there calls
     * its captured parameter rather than reading this field.
     */
    private var listener: ((String, Int, String, String, Long, String) -> Unit)? = null

    /**
     * Builds a fresh object on every call, so a token saved after login is used by the next
     * command. When loadAccess() returns null, the token is sent as an empty string rather than
     * left out.
     */
    private fun buildBaseParams(): JSONObject {
        return JSONObject().apply {
            put("server", ServerEnv.baseUrl)
            put("token", loadAccess()?.token ?: "")
        }
    }

    /**
     * Shared by the commands whose only own field is the source path; the method string is the
     * native method name and must match it exactly.
     */
    private fun sendPathCommand(method: String, path: String) {
        val params = buildBaseParams().apply { put("path", path) }
        toNative(false, method, params.toString())
    }

    /**
     * toNative routes calls by this name, so it must match the module registered on the native
     * side.
     */
    override fun moduleName(): String = "NativeFFmpegModule"

    /**
     * The three pickers send no parameters, server or token, and pass no callback, so any outcome
     * can only arrive through the setListener callback.
     */
    fun pickVideo() {
        toNative(false, "pickVideo")
    }

    fun pickImage() {
        toNative(false, "pickImage")
    }

    fun pickAudio() {
        toNative(false, "pickAudio")
    }

    /**
     * Builds a bare object instead of using buildBaseParams, so no server URL or token is sent
     * with this request.
     */
    fun downloadResult(url: String, name: String, size: Long) {
        val params = JSONObject().apply {
            put("url", url)
            put("name", name)
            put("size", size)
        }
        toNative(false, "downloadResult", params.toString())
    }

    fun muteVideo(srcPath: String) = sendPathCommand("muteVideo", srcPath)

    fun extractAudio(srcPath: String) = sendPathCommand("extractAudio", srcPath)

    /**
     * startMs and endMs are forwarded unchanged; this method neither compares nor clamps them.
     */
    fun trimAudio(srcPath: String, startMs: Long, endMs: Long) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("startMs", startMs)
            put("endMs", endMs)
        }
        toNative(false, "trimAudio", params.toString())
    }

    /**
     * The Kotlin name and the native method differ: this sends audioConvert, while convertFormat
     * below sends convertFormat with the same keys.
     */
    fun convertAudioFormat(srcPath: String, format: String) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("format", format)
        }
        toNative(false, "audioConvert", params.toString())
    }

    fun probeAudio(srcPath: String) = sendPathCommand("probeAudio", srcPath)

    /**
     * preview is encoded as an integer, so extractFrame(p, 1500, true) sends timeMs 1500 and
     * preview 1, while the default false sends 0.
     */
    fun extractFrame(srcPath: String, timeMs: Long, preview: Boolean = false) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("timeMs", timeMs)
            put("preview", if (preview) 1 else 0)
        }
        toNative(false, "extractFrame", params.toString())
    }

    fun rotateVideo(srcPath: String, angle: Int) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("angle", angle)
        }
        toNative(false, "rotateVideo", params.toString())
    }

    fun mirrorVideo(srcPath: String, horizontal: Boolean) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("horizontal", if (horizontal) 1 else 0)
        }
        toNative(false, "mirrorVideo", params.toString())
    }

    fun changeMd5(srcPath: String) = sendPathCommand("changeMd5", srcPath)

    /**
     * Builds the same payload that sendPathCommand would: server, token and path.
     */
    fun reverseVideo(srcPath: String) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
        }
        toNative(false, "reverseVideo", params.toString())
    }

    fun compressVideo(srcPath: String, width:Int) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("width", width)
        }
        toNative(false, "compressVideo", params.toString())
    }

    /**
     * Sent to native as addWatermark; the three ratios and the color string are forwarded without
     * any range or format checks.
     */
    fun addTextWatermark(
        srcPath: String,
        text: String,
        color: String,
        xRatio: Float,
        yRatio: Float,
        fontRatio: Float
    ) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("text", text)
            put("color", color)
            put("xRatio", xRatio)
            put("yRatio", yRatio)
            put("fontRatio", fontRatio)
        }
        toNative(false, "addWatermark", params.toString())
    }

    fun delogoVideo(srcPath: String, fx: Float, fy: Float, fw: Float, fh: Float) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("fx", fx)
            put("fy", fy)
            put("fw", fw)
            put("fh", fh)
        }
        toNative(false, "delogoVideo", params.toString())
    }

    /**
     * regionsJson is stored as a string value, so native receives the regions as text to parse;
     * mergeVideos, by contrast, nests a real array.
     */
    fun delogoRegions(srcPath: String, regionsJson: String) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("regions", regionsJson)
        }
        toNative(false, "delogoRegionsVideo", params.toString())
    }

    fun probeVideoSize(srcPath: String) = sendPathCommand("probeVideoSize", srcPath)

    /**
     * The native method names here are gif2mp4 and, below, video2gif, not the Kotlin names.
     */
    fun gifToMp4(srcPath: String) = sendPathCommand("gif2mp4", srcPath)

    fun video2Gif(srcPath: String, width: Int, fps: Int, durationMs: Long) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("width", width)
            put("fps", fps)
            put("durationMs", durationMs)
        }
        toNative(false, "video2gif", params.toString())
    }

    /**
     * modelPath and fontPath default to empty strings and are sent even when subtitle is false,
     * which is sent as 0.
     */
    fun image2Video(
        imagePath: String,
        audioPath: String,
        subtitle: Boolean,
        modelPath: String = "",
        fontPath: String = ""
    ) {
        val params = buildBaseParams().apply {
            put("imagePath", imagePath)
            put("audioPath", audioPath)
            put("subtitle", if (subtitle) 1 else 0)
            put("modelPath", modelPath)
            put("fontPath", fontPath)
        }
        toNative(false, "image2video", params.toString())
    }

    fun speedVideo(path: String, speed: Float) {
        val params = buildBaseParams().apply {
            put("path", path)
            put("speed", speed)
        }
        toNative(false, "speedVideo", params.toString())
    }

    fun trimVideo(path: String, startMs: Long, endMs: Long) {
        val params = buildBaseParams().apply {
            put("path", path)
            put("startMs", startMs)
            put("endMs", endMs)
        }
        toNative(false, "trimVideo", params.toString())
    }

    fun addImageWatermark(
        srcPath: String,
        imagePath: String,
        xRatio: Float,
        yRatio: Float,
        widthRatio: Float,
        opacity: Float
    ) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("imagePath", imagePath)
            put("xRatio", xRatio)
            put("yRatio", yRatio)
            put("widthRatio", widthRatio)
            put("opacity", opacity)
        }
        toNative(false, "addImageWatermark", params.toString())
    }

    fun compressImage(srcPath: String, format: String, quality: Int, targetWidth: Int) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("format", format)
            put("quality", quality)
            put("targetWidth", targetWidth)
        }
        toNative(false, "imageCompress", params.toString())
    }

    fun probeImageSize(imagePath: String) = sendPathCommand("probeImageSize", imagePath)

    /**
     * Despite its Kotlin name, this sends the native method makeCover, and colorHex goes under the
     * key color.
     */
    fun addTimedText(
        srcPath: String,
        timeMs: Long,
        text: String,
        fontScale: Int,
        colorHex: String,
        position: Int
    ) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("timeMs", timeMs)
            put("text", text)
            put("fontScale", fontScale)
            put("color", colorHex)
            put("position", position)
        }
        toNative(false, "makeCover", params.toString())
    }

    /**
     * Sent as audioVolumeAdjust; each fade flag becomes its own field, so fadeIn true with fadeOut
     * false sends 1 and 0.
     */
    fun adjustVolume(srcPath: String, volume: Float, fadeIn: Boolean, fadeOut: Boolean) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("volume", volume)
            put("fadeIn", if (fadeIn) 1 else 0)
            put("fadeOut", if (fadeOut) 1 else 0)
        }
        toNative(false, "audioVolumeAdjust", params.toString())
    }

    fun colorAdjustVideo(
        srcPath: String,
        preset: String,
        brightness: Int,
        contrast: Int,
        saturation: Int
    ) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("preset", preset)
            put("brightness", brightness)
            put("contrast", contrast)
            put("saturation", saturation)
        }
        toNative(false, "colorAdjustVideo", params.toString())
    }

    /**
     * Uses the same filter fields as colorAdjustVideo plus timeMs, but calls the separate native
     * method previewFrameFiltered.
     */
    fun previewFrameFiltered(
        srcPath: String,
        timeMs: Long,
        preset: String,
        brightness: Int,
        contrast: Int,
        saturation: Int
    ) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("timeMs", timeMs)
            put("preset", preset)
            put("brightness", brightness)
            put("contrast", contrast)
            put("saturation", saturation)
        }
        toNative(false, "previewFrameFiltered", params.toString())
    }

    /**
     * keepOrigin becomes 1 or 0, and originVolume is sent even when keepOrigin is false.
     */
    fun mixBgm(srcPath: String, audioPath: String, keepOrigin: Boolean, originVolume: Float, bgmVolume: Float) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("audioPath", audioPath)
            put("keepOrigin", if (keepOrigin) 1 else 0)
            put("originVolume", originVolume)
            put("bgmVolume", bgmVolume)
        }
        toNative(false, "mixBgm", params.toString())
    }

    fun convertFormat(srcPath: String, format: String) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("format", format)
        }
        toNative(false, "convertFormat", params.toString())
    }

    /**
     * Sent as blurRegionVideo; mosaic becomes 1 or 0 alongside the same four region floats that
     * delogoVideo and cropRegion use.
     */
    fun blurRegion(srcPath: String, fx: Float, fy: Float, fw: Float, fh: Float, mosaic: Boolean) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("fx", fx)
            put("fy", fy)
            put("fw", fw)
            put("fh", fh)
            put("mosaic", if (mosaic) 1 else 0)
        }
        toNative(false, "blurRegionVideo", params.toString())
    }

    fun resizeVideo(srcPath: String, width: Int, height: Int) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("width", width)
            put("height", height)
        }
        toNative(false, "resizeVideo", params.toString())
    }

    fun cropVideo(srcPath: String, ratioW: Int, ratioH: Int) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("ratioW", ratioW)
            put("ratioH", ratioH)
        }
        toNative(false, "cropVideo", params.toString())
    }

    fun blurBackground(srcPath: String, ratioW: Int, ratioH: Int) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("ratioW", ratioW)
            put("ratioH", ratioH)
        }
        toNative(false, "blurBackground", params.toString())
    }

    /**
     * Sent as cropRegionVideo, which is separate from cropVideo; cropVideo takes integer ratioW
     * and ratioH instead of four floats.
     */
    fun cropRegion(srcPath: String, fx: Float, fy: Float, fw: Float, fh: Float) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("fx", fx)
            put("fy", fy)
            put("fw", fw)
            put("fh", fh)
        }
        toNative(false, "cropRegionVideo", params.toString())
    }

    /**
     * Like downloadResult, this builds a bare object, so server and token are not included;
     * referer is forwarded as a plain field.
     */
    fun mergeM3u8(videoUrl: String, audioUrl: String, referer: String, name: String) {
        val params = JSONObject().apply {
            put("videoUrl", videoUrl)
            put("audioUrl", audioUrl)
            put("referer", referer)
            put("name", name)
        }
        toNative(false, "mergeM3u8", params.toString())
    }

    /**
     * Copies the list into a JSONArray, keeping its order, so paths is a nested array in the
     * payload; an empty list sends an empty array.
     */
    fun mergeVideos(srcPaths: List<String>) {
        val arr = JSONArray()
        for (p in srcPaths) {
            arr.put(p)
        }
        val params = buildBaseParams().apply {
            put("paths", arr)
        }
        toNative(false, "mergeVideos", params.toString())
    }

    fun replaceAudio(srcPath: String, audioPath: String) {
        val params = buildBaseParams().apply {
            put("path", srcPath)
            put("audioPath", audioPath)
        }
        toNative(false, "replaceAudio", params.toString())
    }

    /**
     * Replaces any earlier listener. This is the only method in the class that passes a callback,
     * and the only one that gives true as the first argument.
     */
    fun setListener(listener: (String, Int, String, String, Long, String) -> Unit) {
        this.listener = listener
        toNative(true, "setListener", callback = { params ->
            params?.let {
                listener(
                    it.optString("event", ""),
                    it.optInt("progress", 0),
                    it.optString("path", ""),
                    it.optString("message", ""),
                    it.optLong("size", 0),
                    it.optString("kind", ""),
                )
            }
        })
    }

}
