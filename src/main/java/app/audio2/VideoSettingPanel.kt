/*
 * Draws the video picker card for WatermarkPage and supplies pure-Int ARGB colour helpers.
 * hslToArgb takes a fully saturated colour from hueToRgb, then darkens it toward black or lightens
 * it toward white through blendColor. blendColor interpolates each channel separately in
 * blendChannel. packArgb clamps every channel to 0..255 and forces alpha 0xFF, so each colour
 * built here is opaque. rgbToHue, isLightColor and rgbLightness read the channels back out of an
 * Int and ignore its alpha.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * The name text, its colour and the button label all switch on whether page.videoPath is empty,
 * not on videoName; picking is suppressed while page.processing is true.
 */
internal fun ViewContainer<*, *>.renderVideoRow(page: WatermarkPage, clickPick: () -> Unit) {
    View {
        attr {
            margin(16f)
            marginTop(0f)
            padding(16f)
            borderRadius(16f)
            backgroundColor(ThemeColors.surface())
            boxShadow(ThemeColors.cardShadow())
        }
        Row {
            attr {
                flexDirectionRow()
                alignItemsCenter()
            }
            Text {
                attr {
                    fontSize(15f)
                    fontWeightBold()
                    color(ThemeColors.textPrimary())
                    text("视频：")
                }
            }
            Text {
                attr {
                    marginLeft(10f)
                    flex(1f)
                    fontSize(13f)
                    color(if (page.videoPath.isNotEmpty()) ThemeColors.textPrimary() else ThemeColors.textSecondary())
                    lines(1)
                    text(if (page.videoPath.isNotEmpty()) page.videoName else "未选择")
                }
            }
            Button {
                attr {
                    marginLeft(8f)
                    padding(8f, 18f, 8f, 18f)
                    borderRadius(17f)
                    backgroundLinearGradient(
                        Direction.TO_BOTTOM_RIGHT,
                        ColorStop(ThemeColors.accentStart(), 0f),
                        ColorStop(ThemeColors.accentEnd(), 1f)
                    )
                    titleAttr {
                        text(if (page.videoPath.isNotEmpty()) "重选" else "选择")
                        fontSize(13f)
                        color(ThemeColors.surface())
                    }
                }
                event {
                    click {
                        if (!page.processing) clickPick()
                    }
                }
            }
        }
    }
}

// ---------- 纯 Int ARGB / 色彩工具 ----------

private fun packArgb(r: Int, g: Int, b: Int): Int =
    (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

/** 把 HSL（h 0~360，l 0~1）转成 ARGB. */
internal fun hslToArgb(h: Float, l: Float): Int {
    val color = hueToRgb(h)
    val t = l.coerceIn(0f, 1f)
    // A lightness of 0.5 gives the pure hue. For l = 0.25, t * 2 = 0.5 gives a half-way blend from
    // black; for l = 0.75 the blend is half-way from the hue to white.
    return if (t <= 0.5f) blendColor(0xFF000000.toInt(), color, t * 2f)
    else blendColor(color, 0xFFFFFFFF.toInt(), (t - 0.5f) * 2f)
}

/** 色相 0~360 → 饱和最高的 RGB（ARGB 形式）. */
internal fun hueToRgb(h: Float): Int {
    // Wraps negative and over-range hues into 0 until 360; for h = -30, (-30 + 360) % 360 = 330.
    val hh = ((h % 360f) + 360f) % 360f
    val x = hh / 60f
    val i = x.toInt()
    val f = x - i
    // Each 60-degree sector ramps one channel. h = 90 gives x = 1.5, i = 1 and f = 0.5, so (0.5,
    // 1, 0), which is packed as (127, 255, 0) after truncation.
    val (r, g, b) = when (i) {
        0 -> Triple(1f, f, 0f)
        1 -> Triple(1 - f, 1f, 0f)
        2 -> Triple(0f, 1f, f)
        3 -> Triple(0f, 1 - f, 1f)
        4 -> Triple(f, 0f, 1f)
        else -> Triple(1f, 0f, 1 - f)
    }
    return packArgb((r * 255).toInt(), (g * 255).toInt(), (b * 255).toInt())
}

/** RGB → 色相 0~360. */
internal fun rgbToHue(rgb: Int): Float {
    val r = ((rgb shr 16) and 0xFF) / 255f
    val g = ((rgb shr 8) and 0xFF) / 255f
    val b = (rgb and 0xFF) / 255f
    val mx = maxOf(r, g, b)
    val mn = minOf(r, g, b)
    val d = mx - mn
    // Grey, black and white have no hue, so they return 0.
    if (d <= 0f) return 0f
    val hh = when (mx) {
        r -> ((g - b) / d) % 6f
        g -> (b - r) / d + 2f
        else -> (r - g) / d + 4f
    } * 60f
    // In the red sector, % keeps the sign of g - b, so a negative result is shifted back into 0
    // until 360 here.
    return (hh % 360f + 360f) % 360f
}

/** 颜色是否偏亮（亮度>=128）. */
internal fun isLightColor(rgb: Int): Boolean {
    val r = (rgb shr 16) and 0xFF
    val g = (rgb shr 8) and 0xFF
    val b = rgb and 0xFF
    // Weighted sum with integer division; pure red gives 255 * 299 / 1000 = 76, so it counts as
    // dark.
    return (r * 299 + g * 587 + b * 114) / 1000 >= 128
}

/** 取 RGB 的亮度（0~1）. */
internal fun rgbLightness(rgb: Int): Float {
    val r = ((rgb shr 16) and 0xFF) / 255f
    val g = ((rgb shr 8) and 0xFF) / 255f
    val b = (rgb and 0xFF) / 255f
    return (maxOf(r, g, b) + minOf(r, g, b)) / 2f
}

/** a→b 按比例 t（0~1）线性插值，纯 Int. */
private fun blendColor(a: Int, b: Int, t: Float): Int = packArgb(
    blendChannel(a, b, t, 16),
    blendChannel(a, b, t, 8),
    blendChannel(a, b, t, 0)
)

private fun blendChannel(a: Int, b: Int, t: Float, shift: Int): Int {
    val av = (a shr shift) and 0xFF
    val bv = (b shr shift) and 0xFF
    // toInt truncates, so a = 0, b = 255 and t = 0.5 yield 127.
    return (av + (bv - av) * t).toInt().coerceIn(0, 255)
}
