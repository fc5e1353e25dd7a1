/*
 * Shared Ref cells let outside code set finished or paused while the ticker reads them on each
 * run. While paused, it keeps rescheduling every 900 ms but neither advances nor sends onProgress.
 */
package app.media

import kotlin.jvm.internal.Ref

/** 每 900ms 将进度加 1（90% 封顶），结束标志置位后停止 */
internal class ProgressTicker(
    val finished: Ref.BooleanRef,
    val paused: Ref.BooleanRef,
    val progress: Ref.IntRef,
    val module: NativeMediaModule
) : Runnable {
    override fun run() {
        if (finished.element) return
        if (!paused.element && progress.element < 90) {
            progress.element = progress.element + 1
            NativeMediaModule.sendEvent(module, "onProgress", mapOf("progress" to progress.element))
        }
        NativeMediaModule.getMainHandler(module).postDelayed(this, 900L)
    }
}
