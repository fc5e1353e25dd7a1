/*
 * Builds a settings card that holds a bold label, a value or hint text, and a gradient button.
 * renderSelector passes straight to renderSelectorView, which wraps a styled card around a Row.
 * The row then picks its middle text and its button through paired vif blocks keyed on
 * hasSelected. The selected value and the selection state arrive as lambdas, not values, so they
 * are read from the caller each time the conditions or the text are evaluated. Both buttons call
 * the same onReselect callback and differ only in their title.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.ButtonEvent
import com.tencent.kuikly.core.views.compose.ButtonView
import com.tencent.kuikly.core.views.layout.Row
import com.tencent.kuikly.core.views.layout.RowView

internal fun renderSelector(
    container: ViewContainer<*, *>,
    page: CrossfadeSettingPage,
    text: String,
    selectedValue: () -> String,
    hasSelected: () -> Boolean,
    onReselect: () -> Unit,
) {
    renderSelectorView(container, page, text, selectedValue, hasSelected, onReselect)
}

private fun renderSelectorView(
    container: ViewContainer<*, *>,
    page: CrossfadeSettingPage,
    text: String,
    selectedValue: () -> String,
    hasSelected: () -> Boolean,
    onReselect: () -> Unit,
) {
    View(container) {
        renderSelectorDiv(text, hasSelected, selectedValue, onReselect)
    }
}

private fun DivView.renderSelectorDiv(
    text: String,
    hasSelected: () -> Boolean,
    selectedValue: () -> String,
    onReselect: () -> Unit,
) {
    attr {
        margin(16f)
        // This must come after margin(16f), which sets all four sides; swapping the two calls
        // would put the 16f top margin back.
        marginTop(0f)
        padding(16f)
        borderRadius(16f)
        backgroundColor(ThemeColors.surfaceColor())
        boxShadow(ThemeColors.shadow())
    }
    Row(this) { renderSelectorRow(text, hasSelected, selectedValue, onReselect) }
}

private fun RowView.renderSelectorRow(
    text: String,
    hasSelected: () -> Boolean,
    selectedValue: () -> String,
    onReselect: () -> Unit,
) {
    attr {
        flexDirectionRow()
        alignItemsCenter()
    }
    // The label comes from a plain String, so unlike the value text it stays fixed once the row is
    // built.
    Text(this) { renderValueText(text) }
    // The two vif blocks in each pair have opposite conditions, so exactly one text and one button
    // show for any hasSelected result. True shows the selected value and the first button; false
    // shows the hint and the second button.
    vif({ hasSelected() }) {
        renderSelectedValueText(selectedValue)
    }
    vif({ !hasSelected() }) {
        renderUnselectedHint()
    }
    vif({ hasSelected() }) {
        renderReselectButton(onReselect)
    }
    vif({ !hasSelected() }) {
        renderSelectButton(onReselect)
    }
}

private fun TextView.renderValueText(text: String) {
    attr {
        fontSize(15f)
        fontWeightBold()
        color(ThemeColors.valueTextColor())
        text(text)
    }
}

private fun ConditionView.renderSelectedValueText(selectedValue: () -> String) {
    Text(this) {
        attr {
            marginLeft(10f)
            // flex(1f) lets this text take the width the label leaves over, which pushes the
            // button to the row's right end; lines(1) keeps a long value on one line.
            flex(1f)
            fontSize(13f)
            color(ThemeColors.valueTextColor())
            lines(1)
            text(selectedValue())
        }
    }
}

private fun ConditionView.renderUnselectedHint() {
    Text(this) {
        attr {
            marginLeft(10f)
            flex(1f)
            fontSize(13f)
            // This uses the same layout as the selected-value text and differs only in the hint
            // color and its fixed text.
            color(ThemeColors.hintTextColor())
            lines(1)
            text("未选择")
        }
    }
}

private fun ConditionView.renderReselectButton(onReselect: () -> Unit) {
    Button(this) {
        attr {
            marginLeft(8f)
            // Both padding patterns give 8f on top and bottom and 18f on each side.
            padding(8f, 18f, 8f, 18f)
            borderRadius(17f)
            backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(ThemeColors.gradientStart(), 0.0f),
                ColorStop(ThemeColors.gradientEnd(), 1.0f),
            )
            titleAttr {
                text("重选")
                fontSize(13f)
                // The title is drawn in the card's surface color over the gradient.
                color(ThemeColors.surfaceColor())
            }
        }
        event {
            click {
                onReselect()
            }
        }
    }
}

private fun ConditionView.renderSelectButton(onReselect: () -> Unit) {
    Button(this) {
        attr {
            marginLeft(8f)
            padding(8f, 18f, 8f, 18f)
            borderRadius(17f)
            backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(ThemeColors.gradientStart(), 0.0f),
                ColorStop(ThemeColors.gradientEnd(), 1.0f),
            )
            titleAttr {
                text("选择")
                fontSize(13f)
                color(ThemeColors.surfaceColor())
            }
        }
        event {
            click {
                // This calls the same onReselect as the other button; the caller can tell the two
                // states apart only through hasSelected.
                onReselect()
            }
        }
    }
}
