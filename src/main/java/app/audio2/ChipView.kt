/*
 * Builds one filter chip: a flexible, pill-shaped box whose bold label shows a caption and a live
 * count. The only state involved is the page's filterTab field. Both the background and the text
 * color are chosen by comparing filterTab with the chip's index. A click writes that index back
 * into filterTab, so several chips drawn with different indexes act as a single-choice group.
 * renderChip is the entry point, and drawChip simply forwards to it.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivEvent
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

object ChipView {

    /**
     * The index is what ties this chip to page.filterTab. The countProvider is only invoked when
     * the label text is set, so the count reflects its value at that moment.
     */
    fun renderChip(
        container: ViewContainer<*, *>,
        page: ToolboxEditPage,
        index: Int,
        label: String,
        countProvider: () -> Int,
    ) {
        container.View {
            chipContent(page, index, label, countProvider)
        }
    }

    private fun DivView.chipContent(
        page: ToolboxEditPage,
        index: Int,
        label: String,
        countProvider: () -> Int,
    ) {
        attr {
            applyChipAttr(page, index)
        }
        Text {
            chipLabel(page, index, label, countProvider)
        }
        event {
            bindChipEvent(page, index)
        }
    }

    private fun DivAttr.applyChipAttr(page: ToolboxEditPage, index: Int) {
        flex(1f)
        height(34f)
        // The radius is half the 34 height, which gives the box fully rounded ends.
        borderRadius(17f)
        allCenter()
        // The chip is highlighted only when filterTab equals its index. For example, with
        // filterTab 2 only the chip drawn with index 2 gets the accent color.
        backgroundColor(if (page.filterTab == index) ThemeColors.accent else Color(0xFFF0F3F8))
    }

    private fun TextView.chipLabel(
        page: ToolboxEditPage,
        index: Int,
        label: String,
        countProvider: () -> Int,
    ) {
        attr {
            applyLabelAttr(page, index, label, countProvider)
        }
    }

    private fun TextAttr.applyLabelAttr(
        page: ToolboxEditPage,
        index: Int,
        label: String,
        countProvider: () -> Int,
    ) {
        fontSize(12f)
        fontWeightBold()
        color(if (page.filterTab == index) ThemeColors.surface else ThemeColors.textSecondary)
        // The caption and count are joined by one space, so label "All" with a count of 3 reads
        // "All 3".
        text("$label ${countProvider()}")
    }

    private fun DivEvent.bindChipEvent(
        page: ToolboxEditPage,
        index: Int,
    ) {
        click {
            onChipClick(page, index)
        }
    }

    private fun onChipClick(
        page: ToolboxEditPage,
        index: Int,
    ) {
        // Every chip compares against this same field, so selecting one chip makes all others fall
        // back to their unselected colors.
        page.filterTab = index
    }

    /** Forwards to [renderChip]. */
    fun drawChip(
        container: ViewContainer<*, *>,
        page: ToolboxEditPage,
        index: Int,
        label: String,
        countProvider: () -> Int,
    ) {
        renderChip(container, page, index, label, countProvider)
    }
}
