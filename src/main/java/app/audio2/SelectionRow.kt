/*
 * Builds a card row for WatermarkPage2 with the same structure and styling as the audio page's
 * media row: a bold title, a one-line value text and a gradient button. showSelectRow forwards to
 * a private extension that nests a card View, a Row and its three children, with styling and event
 * binding split into small steps. The only page state read is isProcessing(), which is checked
 * when the button is clicked.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.ButtonEvent
import com.tencent.kuikly.core.views.compose.ButtonView
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.RowView
import com.tencent.kuikly.core.views.layout.Row

/**
 * selectedText() is called only when isSelected() is true; otherwise a fixed placeholder is shown
 * in the secondary colour. flex(1f) gives this text the space between the title and the button,
 * and lines(1) keeps it to one line.
 */
private fun applySelectedValueText(
    isSelected: () -> Boolean,
    selectedText: () -> String,
    attr: TextAttr,
) {
    attr.marginLeft(10f)
    attr.flex(1f)
    attr.fontSize(13f)
    attr.color(if (isSelected()) ThemeColors.textPrimary() else ThemeColors.textSecondary())
    attr.lines(1)
    attr.text(if (isSelected()) selectedText() else "未选择")
}

/**
 * The lambdas are passed down unevaluated, so each style block reads the current selection
 * whenever it runs.
 */
internal fun showSelectRow(
    container: ViewContainer<*, *>,
    page: WatermarkPage2,
    title: String,
    selectedText: () -> String,
    isSelected: () -> Boolean,
    onClick: () -> Unit,
) {
    container.renderSelectRow(page, title, selectedText, isSelected, onClick)
}

private fun ViewContainer<*, *>.renderSelectRow(
    page: WatermarkPage2,
    title: String,
    selectedText: () -> String,
    isSelected: () -> Boolean,
    onClick: () -> Unit,
) {
    View {
        layoutSelectContainer(title, isSelected, selectedText, page, onClick, this)
    }
}

private fun layoutSelectContainer(
    title: String,
    isSelected: () -> Boolean,
    selectedText: () -> String,
    page: WatermarkPage2,
    onClick: () -> Unit,
    it: DivView,
) {
    it.attr { applyContainerStyle(this) }
    it.Row { layoutSelectRow(title, isSelected, selectedText, page, onClick, this) }
}

private fun applyContainerStyle(attr: DivAttr) {
    // marginTop after margin keeps the side and bottom gaps at 16 and removes only the top one;
    // reversing the calls would restore a 16 top gap.
    attr.margin(16f)
    attr.marginTop(0f)
    attr.padding(16f)
    attr.borderRadius(16f)
    attr.backgroundColor(ThemeColors.surface())
    attr.boxShadow(ThemeColors.cardShadow())
}

private fun layoutSelectRow(
    title: String,
    isSelected: () -> Boolean,
    selectedText: () -> String,
    page: WatermarkPage2,
    onClick: () -> Unit,
    it: RowView,
) {
    it.attr { applySelectRowStyle(this) }
    it.Text { buildTitleText(title, this) }
    it.Text { buildValueText(isSelected, selectedText, this) }
    // The order of the children sets the left-to-right layout: title, value, button.
    it.Button { buildSelectButton(isSelected, page, onClick, this) }
}

private fun applySelectRowStyle(attr: ContainerAttr) {
    attr.flexDirectionRow()
    attr.alignItemsCenter()
}

private fun buildSelectButton(
    isSelected: () -> Boolean,
    page: WatermarkPage2,
    onClick: () -> Unit,
    it: ButtonView,
) {
    it.attr { applySelectButtonStyle(isSelected, this) }
    it.event { bindSelectButtonEvent(page, onClick, this) }
}

private fun applySelectButtonStyle(isSelected: () -> Boolean, attr: ButtonAttr) {
    attr.marginLeft(8f)
    attr.padding(8f, 18f, 8f, 18f)
    attr.borderRadius(17f)
    attr.backgroundLinearGradient(
        Direction.TO_BOTTOM_RIGHT,
        ColorStop(ThemeColors.accentStart(), 0f),
        ColorStop(ThemeColors.accentEnd(), 1f),
    )
    attr.titleAttr { applySelectButtonTitle(isSelected, this) }
}

private fun applySelectButtonTitle(isSelected: () -> Boolean, attr: TextAttr) {
    // The title follows isSelected() when the style block runs, so the button shows its second
    // label once something is selected.
    attr.text(if (isSelected()) "重选" else "选择")
    attr.fontSize(13f)
    attr.color(ThemeColors.surface())
}

private fun bindSelectButtonEvent(
    page: WatermarkPage2,
    onClick: () -> Unit,
    it: ButtonEvent,
) {
    // Clicks are ignored while the page is busy
    it.click {
        // isProcessing() is called on every click rather than once at build time, so the guard
        // tracks the page's current state.
        if (!page.isProcessing()) {
            onClick()
        }
    }
}

private fun buildTitleText(title: String, it: TextView) {
    it.attr { applyTitleTextStyle(title, this) }
}

private fun applyTitleTextStyle(title: String, attr: TextAttr) {
    attr.fontSize(15f)
    attr.fontWeightBold()
    attr.color(ThemeColors.textPrimary())
    attr.text(title)
}

private fun buildValueText(
    isSelected: () -> Boolean,
    selectedText: () -> String,
    it: TextView,
) {
    it.attr { applySelectedValueText(isSelected, selectedText, this) }
}
