/*
 * Routes method names from the Kuikly render side to local media operations such as file picking,
 * existence checks, image, GIF, audio and video conversions. The picker path resolves the hosting
 * Activity, picks a file and answers the callback with either a name/path/size/type map or an
 * error map. FfmpegLogCallback appends each reported log line to a shared StringBuilder and
 * forwards lines and the return code to optional lambdas. ProgressTicker reposts itself on the
 * main-thread handler, sharing boolean and int refs with whoever starts it, and emits estimated
 * onProgress events until the job ends or real progress arrives.
 */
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

// The stale call() dispatcher and nested classes of this piece; NativeMediaModule.kt holds the rest
// (its call() is the one the core side matches). Kept out of the build.
class NativeMediaModule : KuiklyRenderBaseModule() {
    companion object {
        /**
         * Held weakly so this static field does not keep a module alive after its page is gone.
         */
        internal var instance: WeakReference<NativeMediaModule>? = null

        /**
         * Entries are lower case, so a lookup only matches an extension that has been lowered
         * first.
         */
        private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

    }
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingTask: Runnable? = null
    private var callback: KuiklyRenderCallback? = null

    override fun call(method: String, params: Any?, callback: KuiklyRenderCallback?) {
        // Every branch except the picker casts params to JSONObject, so a non-object params throws
        // ClassCastException here.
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
                // Names not listed fall through to the base module's handling.
                super.call(method, params, callback)
            }
        }
    }

    /**
     * Kuikly 侧 -> 原生侧：读取所选文件的媒体信息，回调带 name/path/size/type 的 Map。
     */
    private fun getMediaInfoFromPicker(callback: KuiklyRenderCallback?) {
        // A context that is not an Activity ends with an error map rather than an exception.
        val activity = activity as? Activity
        if (activity == null) {
            Log.e("AvcPick", "activity null")
            callback?.invoke(mapOf("error" to "无法获取页面"))
            return
        }


        // Space-separated MIME patterns let one picker accept images, video and audio.
        val file = pickFile(activity, "image/* video/* audio/*")
        if (file == null) {
            Log.w("AvcPick", "picked file -> null")
            callback?.invoke(mapOf("error" to "未读取到文件"))
            return
        }
        Log.i("AvcPick", "picked name=${file.name} path=${file.path}")
        // Type falls back to an empty string, so no map value is ever null.
        callback?.invoke(
            mapOf(
                "name" to file.name,
                "path" to file.path,
                "size" to file.length(),
                "type" to (mediaTypeOf(file.path) ?: ""),
            )
        )
    }

    /**
     * Each line goes to the shared buffer before onLine sees it, so a listener can read the full
     * log so far.
     */
    class FfmpegLogCallback(
        private val logs: StringBuilder,
        private val onLine: ((String) -> Unit)? = null,
        private val onDone: ((Int) -> Unit)? = null,
    ) : CallBack {
        override fun onResult(logLine: String) {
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
            // Returning without reposting is what stops the loop.
            if (finished.element || gotRealProgress.element) {
                return
            }
            // Starting at 0, progress reaches 90 after 18 ticks (54 seconds); after that it keeps
            // polling every 3 seconds without emitting.
            if (lastProgress.element < 90) {
                lastProgress.element += 5
                module.emitEvent("onProgress", mapOf("progress" to lastProgress.element))
            }
            module.mainHandler.postDelayed(this, 3000L)
        }
    }
}

