/*
 * Steps waterStage forward modulo dotSizes.size every intervalMs: advance assigns the next index,
 * then schedules itself through setTimeout on the current page until stop clears running.
 */
package app.widget

import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout

/**
 * 步进器：按固定间隔循环推进到下一个阶段。
 * [waterStage] 是可观察属性，赋值后自动触发 ComposeView 重绘。
 */
class AutoSwitcher(private val intervalMs: Long = 300L) {

    private var running = false
    private var generation = 0

    /** 当前阶段，走可观察属性，实现响应式 */
    var waterStage: Int by observable(0)

    fun start() {
        if (running) return
        running = true
        // A new generation makes timers left over from an earlier start skip their advance, so a
        // restart never runs two chains at once.
        generation++
        advance()
    }

    fun stop() {
        running = false
    }

    private fun advance() {
        if (!running) return
        waterStage = (waterStage + 1) % dotSizes.size
        val gen = generation
        setTimeout(BridgeManager.currentPageId, intervalMs.toInt()) { if (gen == generation) advance() }
    }
}
