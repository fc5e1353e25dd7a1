package app.media

import android.util.Log
import cn.calviria.app.avc.module.AvcFFmpegCallback
import cn.calviria.app.avc.module.AvcWhisperCallback
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/** 原生媒体处理 Module（接入 avc 库）：执行 ffmpeg 参数、生成图片、预览、提取视频帧等操作的回调。 */
class NativeFFmpegModule : KuiklyRenderBaseModule() {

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
         * without posting again. Then every pending message on the main handler is cleared, not
         * only the ticker.
         */
        override fun onComplete(exitCode: Int) {
            finished.element = true
            val handler = module.mainHandler()
            handler.removeCallbacksAndMessages(null)
            Log.e("NativeFFmpegModule", "runFFmpeg: complete, returnCode=$exitCode")
            if (exitCode == 0) {
                // On success, jump to the end of this step's range; startPercent 10 and
                // spanPercent 80 report 90.
                module.sendEvent("onProgress", mapOf("progress" to startPercent + spanPercent))
                // Extensions are compared ignoring case. Anything that is not mp3 or one of the
                // listed image types, including no extension, is reported as video.
                val outKind = when {
                    outFile.extension.equals("mp3", true) -> "audio"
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
                // Only the last 500 characters of the log are sent. An empty log falls back to a
                // fixed message.
                val tail = log.toString().takeLast(500).ifEmpty { "未知错误" }
                Log.e("NativeFFmpegModule", "runFFmpeg: FAIL, logs=$tail")
                module.sendEvent("onError", mapOf("message" to "处理失败：$tail"))
            }
            // runCatching keeps an exception thrown by onFinished from escaping onComplete.
            runCatching { onFinished?.invoke() }
        }

        override fun onLog(message: String) {
            log.append(message).append('\n')
            // Groups 1 to 3 are hours, minutes and seconds, and a group that won't parse counts as
            // 0. For example, 00:01:02.50 gives (0*3600 + 1*60)*1000 + 2500 = 62500 ms.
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

        /**
         * Progress JSON is ignored here; progress comes only from time lines in onLog.
         */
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
        /**
         * A run after completion does nothing and does not repost, which ends the loop.
         */
        override fun run() {
            if (finished.element) return
            // Increments only until real progress arrives. The cap uses integer division, so
            // startPercent 10 and spanPercent 15 give 10 + 135/10 = 23.
            if (!started.element) {
                var current = progress.element
                if (current < startPercent + spanPercent * 9 / 10) {
                    current++
                    progress.element = current
                    module.sendEvent("onProgress", mapOf("progress" to current))
                }
            }
            // Reposts even when capped, so the loop runs until finished is set or the handler is
            // cleared.
            module.mainHandler().postDelayed(this, 900L)
        }
    }

    /** 同步等待执行结束：记录退出码并释放 latch。 */
    class ExitCodeCallback(
        val exitCode: Ref.IntRef,
        val latch: CountDownLatch,
    ) : AvcFFmpegCallback {
        override fun onComplete(returnCode: Int) {
            // The exit code is written before countDown, so a thread that returns from await reads
            // the final value.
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
            // Events are sent from a post on the module's main handler, not from the thread that
            // calls onComplete.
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
                // The temp file is removed on both success and failure, before any event is sent.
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
                    // Preview sends onDone only, with no 100% progress event.
                    module.sendEvent("onDone", mapOf(
                        "path" to outFile.absolutePath,
                        "message" to outFile.name,
                        "size" to outFile.length(),
                        "kind" to "image",
                    ))
                } else {
                    outFile.delete()
                    val tail = builder.toString().takeLast(300)
                    module.sendEvent("onError", mapOf("message" to "预览失败：" + tail.ifEmpty { "未知错误" }))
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
                    // length() is 0 if the output file does not exist.
                    Log.e("NativeFFmpegModule", "extractFrame: success, out=${outFile.absolutePath}, size=${outFile.length()}")
                    module.sendEvent("onProgress", mapOf("progress" to 100))
                    module.sendEvent("onDone", mapOf(
                        "path" to outFile.absolutePath,
                        "message" to outFile.name,
                        "size" to outFile.length(),
                        "kind" to "image",
                    ))
                } else {
                    outFile.delete()
                    val tail = log.toString().takeLast(300).ifEmpty { "未知错误" }
                    Log.e("NativeFFmpegModule", "extractFrame: FAIL, logs=$tail")
                    module.sendEvent("onError", mapOf("message" to "提取失败：$tail"))
                }
            }
        }
    }
}
