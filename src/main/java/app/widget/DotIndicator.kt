/*
 * Draws a row of three slots, each holding one gradient circle whose top offset and diameter come
 * from dotSizes. The entry is picked by shifting state.waterStage by the slot index, so
 * neighbouring slots sit one step apart in the cycle. renderDots lightens the accent colour once
 * and passes both shades down to every dot body. Each slot registers one vif per dotSizes entry,
 * and at most one condition matches at a time, so each slot shows at most one circle.
 */
package app.widget

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

/** 圆点的 (top, 直径) 序列，按下标循环显示 */
val dotSizes = listOf(
    24f to 10f,
    18f to 20f,
    12f to 30f,
    18f to 20f,
    24f to 10f,
)

/** 三组渐变圆点，每组按 state.waterStage2 循环切换大小 */
fun ViewContainer<*, *>.renderDots(state: AutoSwitcher, accentColor: Long = Theme.defaultColor()) {
    // 从强调色算出更浅的渐变端（向白色混 25%）
    val accentLight = blendWithWhite(accentColor, 0.25f)
    View { buildRow(state, accentColor, accentLight) }
}

private fun DivView.buildRow(state: AutoSwitcher, accentColor: Long, accentLight: Long) {
    attr { applyRowAttr() }
    // The slot index is both the cycle offset used by isDotActive and what gives the first two
    // slots their right margin.
    for (i in 0 until 3) {
        View { buildDot(i, state, accentColor, accentLight) }
    }
}

private fun DivAttr.applyRowAttr() {
    flexDirectionRow()
    alignItemsCenter()
    height(42f)
}

private fun DivView.buildDot(
    index: Int,
    state: AutoSwitcher,
    accentColor: Long,
    accentLight: Long,
) {
    attr { applyDotAttr(index) }
    // Each slot has five vif branches. For example, waterStage 3 in slot 1 gives (3+1)%5 = 4, so
    // only entry 4 (top 24, diameter 10) is drawn.
    dotSizes.forEachIndexed { dotIndex, s ->
        vif({
            isDotActive(state, index, dotIndex)
        }) { buildActiveDot(s, accentColor, accentLight) }
    }
}

private fun DivAttr.applyDotAttr(index: Int) {
    // 外壳 26x42，前两个外壳右侧留 8px 间隔
    size(26f, 42f)
    if (index < 2) marginRight(8f)
}

// 第 index 组显示 dotSizes[(waterStage2 + index) mod dotSizes.size]
private fun isDotActive(state: AutoSwitcher, index: Int, dotIndex: Int): Boolean =
    (state.waterStage + index) % dotSizes.size == dotIndex

private fun ConditionView.buildActiveDot(
    s: Pair<Float, Float>,
    accentColor: Long,
    accentLight: Long,
) = addDot(s.first, s.second, accentColor, accentLight)

// y97 为圆点距外壳顶部的偏移，h 为圆点直径
private fun ViewContainer<*, *>.addDot(
    y97: Float,
    h: Float,
    accentColor: Long,
    accentLight: Long,
) {
    View { buildDotBody(y97, h, accentColor, accentLight) }
}

private fun DivView.buildDotBody(
    y97: Float,
    h: Float,
    accentColor: Long,
    accentLight: Long,
) {
    attr { applyDotGradientAttr(y97, h, accentColor, accentLight) }
    View { buildDotShine(h) }
}

private fun DivAttr.applyDotGradientAttr(
    y97: Float,
    h: Float,
    accentColor: Long,
    accentLight: Long,
) {
    positionAbsolute()
    top(y97)
    left(4f)
    size(h, h)
    borderRadius(h / 2f)
    // The light end is OR-ed with full alpha because blendWithWhite returns only RGB, while the
    // start uses accentColor as passed.
    backgroundLinearGradient(
        Direction.TO_BOTTOM_RIGHT,
        ColorStop(Color(accentColor), 0f),
        ColorStop(Color(0xFF000000L or accentLight), 1f),
    )
}

private fun DivView.buildDotShine(h: Float) {
    attr { applyDotShineAttr(h) }
}

// 右上高光（小圆，白色半透明）
private fun DivAttr.applyDotShineAttr(h: Float) {
    positionAbsolute()
    // For h 30, the shine sits 4.8 from the top and right and is 6.6 wide. Its radius of 0.11h is
    // half that size, so it is round.
    val shineOffset = h * 0.16f
    top(shineOffset)
    right(shineOffset)
    val shineSize = h * 0.22f
    size(shineSize, shineSize)
    borderRadius(h * 0.11f)
    backgroundColor(Color(179.toLong().shl(24) or 0xFFFFFF.toLong()))
}

/** 把 0xRRGGBB 的颜色向白色线性插值 strength ∈ [0,1]，返回新的 0xRRGGBB（不含 alpha） */
private fun blendWithWhite(color: Long, strength: Float): Long {
    val r = ((color shr 16) and 0xFF).toFloat()
    val g = ((color shr 8) and 0xFF).toFloat()
    val b = (color and 0xFF).toFloat()
    // Example: strength 0.25 on a channel of 64 gives 64 + 191*0.25 = 111.75, truncated to 111.
    val nr = (r + (255f - r) * strength).toInt() and 0xFF
    val ng = (g + (255f - g) * strength).toInt() and 0xFF
    val nb = (b + (255f - b) * strength).toInt() and 0xFF
    return ((nr shl 16).toLong() or (ng shl 8).toLong() or nb.toLong())
}
