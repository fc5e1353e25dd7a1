/*
 * Renders a card-style selector row for a BurnSubsPage: a bold label, the current value and a pick
 * button, laid out left to right. renderSelector is the entry point, and each nested builder adds
 * one layer: View card, then Row, then two Texts and a Button. The value text and the button title
 * read the isSelected and valueText lambdas each time their attr blocks run, so they show the
 * caller's current state. Clicks call onPick only when the page's processing flag is false.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.ClickParams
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
 * Takes flex 1 so the value fills the space between label and button. It is kept to one line. When
 * isSelected returns false it shows a fixed placeholder and never calls valueText.
 */
internal fun styleSelectedText(isSelected: () -> Boolean, valueText: () -> String, attr: TextAttr) {
    attr.marginLeft(10f)
    attr.flex(1f)
    attr.fontSize(13f)
    attr.color(if (isSelected()) ThemeColors.textPrimary() else ThemeColors.textSecondary())
    attr.lines(1)
    attr.text(if (isSelected()) valueText() else "未选择")
}

/**
 * Forwards to the private extension so callers need not be a ViewContainer receiver themselves.
 */
internal fun renderSelector(
    container: ViewContainer<*, *>,
    page: BurnSubsPage,
    label: String,
    valueText: () -> String,
    isSelected: () -> Boolean,
    onPick: () -> Unit,
) {
    container.renderSelectorView(page, label, valueText, isSelected, onPick)
}

private fun ViewContainer<*, *>.renderSelectorView(
    page: BurnSubsPage,
    label: String,
    valueText: () -> String,
    isSelected: () -> Boolean,
    onPick: () -> Unit,
) {
    View {
        buildSelectorContainer(label, isSelected, valueText, page, onPick)
    }
}

private fun DivView.buildSelectorContainer(
    label: String,
    isSelected: () -> Boolean,
    valueText: () -> String,
    page: BurnSubsPage,
    onPick: () -> Unit,
) {
    // Style comes before the Row child, so the card's padding and background wrap the whole row.
    attr { styleContainer() }
    Row {
        buildSelectorRow(label, isSelected, valueText, page, onPick)
    }
}

private fun DivAttr.styleContainer() {
    // margin sets all sides to 16 and marginTop then resets the top to 0, so this order matters.
    margin(16f)
    marginTop(0f)
    padding(16f)
    borderRadius(16f)
    backgroundColor(ThemeColors.surface())
    boxShadow(ThemeColors.cardShadow())
}

private fun RowView.buildSelectorRow(
    label: String,
    isSelected: () -> Boolean,
    valueText: () -> String,
    page: BurnSubsPage,
    onPick: () -> Unit,
) {
    // Children are added in order (label, value, button), which gives their left-to-right
    // placement in the row.
    attr { styleRow() }
    Text {
        buildLabelText(label)
    }
    Text {
        buildValueText(isSelected, valueText)
    }
    Button {
        buildPickButton(isSelected, page, onPick)
    }
}

private fun ContainerAttr.styleRow() {
    flexDirectionRow()
    alignItemsCenter()
}

private fun ButtonView.buildPickButton(isSelected: () -> Boolean, page: BurnSubsPage, onPick: () -> Unit) {
    attr { stylePickButton(isSelected) }
    event { bindButtonClick(page, onPick) }
}

private fun ButtonAttr.stylePickButton(isSelected: () -> Boolean) {
    marginLeft(8f)
    padding(8f, 18f, 8f, 18f)
    borderRadius(17f)
    // The gradient runs from accentStart at offset 0 to accentEnd at offset 1, toward the
    // bottom-right corner.
    backgroundLinearGradient(
        Direction.TO_BOTTOM_RIGHT,
        ColorStop(ThemeColors.accentStart(), 0f),
        ColorStop(ThemeColors.accentEnd(), 1f),
    )
    titleAttr {
        styleButtonTitle(isSelected)
    }
}

private fun TextAttr.styleButtonTitle(isSelected: () -> Boolean) {
    // The title switches between two labels depending on whether a value is already selected.
    text(if (isSelected()) "重选" else "选择")
    fontSize(13f)
    // The title uses the surface color so it contrasts with the accent gradient behind it.
    color(ThemeColors.surface())
}

private fun ButtonEvent.bindButtonClick(page: BurnSubsPage, onPick: () -> Unit) {
    click {
        handlePickClick(page, onPick, it)
    }
}

private fun handlePickClick(page: BurnSubsPage, onPick: () -> Unit, it: ClickParams) {
    // Clicks are dropped while the page is processing, so onPick never runs during an active job.
    if (!page.processing) {
        onPick()
    }
}

private fun TextView.buildLabelText(label: String) {
    attr { styleLabelText(label) }
}

private fun TextAttr.styleLabelText(label: String) {
    fontSize(15f)
    fontWeightBold()
    color(ThemeColors.textPrimary())
    text(label)
}

private fun TextView.buildValueText(isSelected: () -> Boolean, valueText: () -> String) {
    attr { styleSelectedText(isSelected, valueText, this) }
}
