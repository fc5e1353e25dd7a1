/*
 * Builds the colour-adjustment controls for VideoColorPage: preset tiles and labelled intensity
 * sliders. Tapping a tile writes its index into page.presetIndex and calls page.startProcessing.
 * stylePresetItem and stylePresetLabel compare that same field with their own index to choose
 * highlighted colours. renderAdjustRow pairs a title and value label with a slider for integers
 * from -100 to 100, and passes each change to onValueChange.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Size
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.Slider
import com.tencent.kuikly.core.views.SliderView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.layout.Row

/**
 * Each pair holds a preset key and the label text shown for it.
 */
val filterPresets: List<Pair<String, String>> = listOf(
    "none" to "原片",
    "vivid" to "鲜艳",
    "retro" to "复古",
    "mono" to "黑白",
    "cool" to "冷色调",
    "warm" to "暖色调",
)

/**
 * The row reads currentValue() for the value label, and the slider reads it for its starting
 * progress. Slider changes go only to onValueChange, so the label shows a new value only if the
 * caller stores it where currentValue returns it.
 */
fun ViewContainer<*, *>.renderAdjustRow(
    page: VideoColorPage,
    label: String,
    currentValue: () -> Int,
    onValueChange: (Int) -> Unit,
) {
    Row {
        attr { styleRow() }
        Text {
            attr { styleTitleLabel(label) }
        }
        Text {
            attr { styleValueLabel(currentValue()) }
        }
    }
    Slider {
        intensitySlider(page, currentValue(), onValueChange)
    }
}

private fun ContainerAttr.styleRow() {
    marginTop(16f)
    flexDirectionRow()
    alignItemsCenter()
}

fun TextAttr.styleTitleLabel(label: String) {
    text(label)
    fontSize(14f)
    color(ThemeColors.textPrimary())
}

fun TextAttr.styleValueLabel(currentValue: Int) {
    // Zero shows the default label, and positive values get an explicit plus sign, so 25 becomes
    // "+25". Negative values already carry their minus sign.
    text(if (currentValue == 0) "默认" else if (currentValue > 0) "+$currentValue" else "$currentValue")
    flex(1f)
    fontSize(12f)
    color(ThemeColors.textSecondary())
    textAlignRight()
    marginLeft(8f)
}

fun ViewContainer<*, *>.renderPresetItem(page: VideoColorPage, index: Int, presetText: String) {
    View {
        attr { stylePresetItem(page, index) }
        Text {
            attr { stylePresetLabel(page, index, presetText) }
        }
        event {
            click {
                // The selection is set before processing starts, and the tile styles compare this
                // field with their index to decide highlighting.
                page.presetIndex = index
                page.startProcessing()
            }
        }
    }
}

fun DivAttr.stylePresetItem(page: VideoColorPage, index: Int) {
    val selPreset: Boolean = page.presetIndex == index
    flex(1f)
    margin(4f)
    padding(top = 10f, bottom = 10f)
    borderRadius(10f)
    // Selected tiles get the accent gradient. Unselected tiles use cardBackground at both stops,
    // so they render as one flat colour.
    backgroundLinearGradient(
        Direction.TO_BOTTOM_RIGHT,
        ColorStop(
            if(selPreset) ThemeColors.gradientStart() else ThemeColors.cardBackground(),
            0f
        ),
        ColorStop(
            if(selPreset) ThemeColors.gradientEnd() else ThemeColors.cardBackground(),
            1f
        )
    )
    allCenter()
}

fun TextAttr.stylePresetLabel(page: VideoColorPage, index: Int, presetText: String) {
    val selPreset: Boolean = page.presetIndex == index
    text(presetText)
    fontSize(13f)
    fontWeightBold()
    color(if (selPreset) ThemeColors.onAccent() else ThemeColors.textPrimary())
}

fun SliderView.intensitySlider(
    page: VideoColorPage,
    currentValue: Int,
    onValueChange: (Int) -> Unit,
) {
    attr {
        // The width follows the page width, 96 less than it.
        size(page.pagerData.pageViewWidth - 96f, 28f)
        marginTop(10f)
        // Values range from -100 to 100 and map onto slider progress 0..1
        currentProgress((currentValue + 100f) / 200f)
        trackColor(Color(0xFFE7EBF2L))
        progressColor(ThemeColors.accent())
        thumbColor(ThemeColors.onAccent())
        thumbSize(Size(22f, 22f))
    }
    event {
        // This inverts the mapping above, and toInt truncates toward zero. For example, progress
        // 0.7525 gives 50.5, which becomes 50, and 0.2475 gives -50.5, which becomes -50.
        progressDidChanged { value: Float -> onValueChange((value * 200 - 100).toInt()) }
    }
}
