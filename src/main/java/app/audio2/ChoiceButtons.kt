/*
 * Draws one selectable level button tied to a VideoSharpenPager. The pager's levelIndex decides
 * which button is highlighted, and a tap writes the button's index back to the pager unless the
 * pager is processing.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.compose.Button

internal fun ViewContainer<*, *>.renderChoiceButton(p: VideoSharpenPager, label: String, idx: Int, size: Float) {
    Button {
        attr {
            flex(1f); height(44f); marginRight(10f); borderRadius(12f)
            // The button is selected when levelIndex equals idx. For example, levelIndex 2
            // highlights only the button built with idx 2, which gets the accent background and
            // surface-coloured text.
            backgroundColor(if (p.levelIndex == idx) ThemeColors.accent() else ThemeColors.chipBackground())
            titleAttr {
                text(label); fontSize(14f)
                color(if (p.levelIndex == idx) ThemeColors.surface() else ThemeColors.textPrimary())
                fontWeightBold()
            }
        }
        event {
            // Level changes are blocked while processing is true.
            click { if (!p.processing) p.levelIndex = idx }
        }
    }
}

internal fun ViewContainer<*, *>.renderChoiceEntry(p: VideoSharpenPager, label: String, idx: Int, size: Float) {
    renderChoiceButton(p, label, idx, size)
}
