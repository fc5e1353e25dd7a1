/*
 * Adapts FFmpeg callbacks for the caller. Each log line is appended with a newline to the shared
 * builder and also forwarded. Completion codes are forwarded, and progress reports are dropped.
 */
package app.media

import cn.calviria.app.avc.module.AvcFFmpegCallback

internal class FfmpegLogCallback(
    private val builder: StringBuilder,
    private val onLogCallback: (String) -> Unit,
    private val onCompleteCallback: (Int) -> Unit
) : AvcFFmpegCallback {

    override fun onProgress(progressJson: String) {}

    override fun onLog(message: String) {
        builder.append(message).append('\n')
        onLogCallback(message)
    }

    override fun onComplete(resultCode: Int) {
        onCompleteCallback(resultCode)
    }
}
