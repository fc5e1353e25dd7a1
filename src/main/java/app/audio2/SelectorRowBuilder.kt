/*
 * Builds one card-style selector row inside a Kuikly container: a bold label, a one-line value
 * text and a gradient button. buildSelector is the only public entry point; it nests a styled div,
 * then a horizontal row, then three children, and each child is filled by a small private helper
 * that applies attributes. The isSelected and valueProvider lambdas are read inside the attr
 * blocks, so the text, colour and button title follow the caller's state at the moment those
 * blocks run. Taps reach onClick only while pager.processing is false.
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

internal object SelectorRowBuilder {
    /**
     * Three fixed values, 1f, 2f and 3f, handed out through getLevels; the row-building methods
     * never read them.
     */
    private val levels = listOf(1f, 2f, 3f)

    fun buildSelector(
        container: ViewContainer<*, *>,
        pager: AudioMergePager,
        label: String,
        valueProvider: () -> String,
        isSelected: () -> Boolean,
        onClick: () -> Unit
    ) {
        createSelectorView(container, pager, label, valueProvider, isSelected, onClick)
    }

    /**
     * Returns the same list instance on every call.
     */
    internal fun getLevels(): List<Float> = levels

    private fun createSelectorView(
        container: ViewContainer<*, *>,
        pager: AudioMergePager,
        label: String,
        valueProvider: () -> String,
        isSelected: () -> Boolean,
        onClick: () -> Unit
    ) {
        // View adds a DivView child to the container, and the lambda receiver is that DivView,
        // which is passed on as the card.
        container.View {
            buildSelectorContent(label, isSelected, valueProvider, pager, onClick, this)
        }
    }

    private fun buildSelectorContent(
        label: String,
        isSelected: () -> Boolean,
        valueProvider: () -> String,
        pager: AudioMergePager,
        onClick: () -> Unit,
        view: DivView
    ) {
        view.attr {
            styleContainer(this)
        }

        view.Row {
            buildRow(label, isSelected, valueProvider, pager, onClick, this)
        }
    }

    private fun styleContainer(attr: DivAttr) {
        attr.apply {
            margin(16f)
            // Applied after margin(16f) so that only the top margin is overridden to 0 and the
            // other three sides keep 16.
            marginTop(0f)
            padding(16f)
            borderRadius(16f)
            backgroundColor(ThemeColors.surfaceColor())
            boxShadow(ThemeColors.cardShadow())
        }
    }

    private fun buildRow(
        label: String,
        isSelected: () -> Boolean,
        valueProvider: () -> String,
        pager: AudioMergePager,
        onClick: () -> Unit,
        rowView: RowView
    ) {
        rowView.attr {
            styleRow(this)
        }

        rowView.Text {
            buildLabel(label, this)
        }

        rowView.Text {
            buildValueText(isSelected, valueProvider, this)
        }

        rowView.Button {
            buildButton(isSelected, pager, onClick, this)
        }
    }

    private fun styleRow(attr: ContainerAttr) {
        attr.apply {
            flexDirectionRow()
            alignItemsCenter()
        }
    }

    private fun buildButton(
        isSelected: () -> Boolean,
        pager: AudioMergePager,
        onClick: () -> Unit,
        buttonView: ButtonView
    ) {
        buttonView.attr {
            styleButton(isSelected, this)
        }

        buttonView.event {
            bindButtonClick(pager, onClick, this)
        }
    }

    private fun styleButton(isSelected: () -> Boolean, attr: ButtonAttr) {
        attr.apply {
            marginLeft(8f)
            // Gives 8 above and below and 18 on each side, since both vertical and both horizontal
            // arguments are equal.
            padding(8f, 18f, 8f, 18f)
            borderRadius(17f)
            backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(ThemeColors.accentStartColor(), 0f),
                ColorStop(ThemeColors.accentEndColor(), 1f)
            )
            titleAttr {
                styleButtonTitle(isSelected, this)
            }
        }
    }

    private fun styleButtonTitle(isSelected: () -> Boolean, titleAttr: TextAttr) {
        titleAttr.apply {
            // The title switches to the re-select wording once isSelected reports true, and shows
            // the select wording otherwise.
            text(if (isSelected()) "重选" else "选择")
            fontSize(13f)
            color(ThemeColors.surfaceColor())
        }
    }

    private fun bindButtonClick(
        pager: AudioMergePager,
        onClick: () -> Unit,
        buttonEvent: ButtonEvent
    ) {
        buttonEvent.click {
            // Ignore taps while the pager is busy
            if (!pager.processing) {
                onClick()
            }
        }
    }

    private fun buildLabel(label: String, textView: TextView) {
        textView.attr {
            styleLabel(label, this)
        }
    }

    private fun styleLabel(label: String, attr: TextAttr) {
        attr.apply {
            fontSize(15f)
            fontWeightBold()
            color(ThemeColors.primaryTextColor())
            text(label)
        }
    }

    private fun buildValueText(
        isSelected: () -> Boolean,
        valueProvider: () -> String,
        textView: TextView
    ) {
        textView.attr {
            styleValueText(isSelected, valueProvider, this)
        }
    }

    private fun styleValueText(
        isSelected: () -> Boolean,
        valueProvider: () -> String,
        attr: TextAttr
    ) {
        attr.apply {
            marginLeft(10f)
            // flex(1f) lets the value text take the width left between the label and the button,
            // and lines(1) keeps a long value on a single line.
            flex(1f)
            fontSize(13f)
            color(if (isSelected()) ThemeColors.primaryTextColor() else ThemeColors.secondaryTextColor())
            lines(1)
            // When nothing is selected, the placeholder meaning "not selected" is shown and
            // valueProvider is not called, so the provider may assume a selection exists.
            text(if (isSelected()) valueProvider() else "未选择")
        }
    }
}
