/*
 * Renders a card-style row containing a bold title, a one-line value and a gradient button. The
 * value text and the button caption are recomputed from the picked and name lambdas each time the
 * attributes are applied. When picked returns false, the value shows a placeholder and the button
 * offers a first choice. Otherwise the value shows name() and the button offers to choose again.
 * The row keeps no state of its own: a press only runs onPick, so the caller must change what
 * picked and name return. Two top-level extension functions expose the same call with the
 * container as receiver.
 */
package app.audio2

import app.ad.BasePager
import app.session.ThemeColors
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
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

object ChoiceRow {

    /**
     * Called from renderValue with the TextAttr passed in as a parameter. picked is evaluated
     * separately for the color and for the text, so both follow its current answer. flex 1 lets
     * the value take the width left between the title and the button, and lines(1) keeps a long
     * name on a single line.
     */
    internal fun applyValueAttr(picked: () -> Boolean, name: () -> String, attr: TextAttr) {
        attr.marginLeft(10f)
        attr.flex(1f)
        attr.fontSize(13f)
        attr.color(if (picked()) ThemeColors.textPrimary else ThemeColors.textSecondary)
        attr.lines(1)
        attr.text(if (picked()) name() else "未选择")
    }

    /**
     * This is the shared entry used by both extension functions. The lambdas are stored in the
     * attribute blocks and read when those blocks run, not captured as fixed values.
     */
    fun renderChoiceRow(
        container: ViewContainer<*, *>,
        ctx: BasePager,
        label: String,
        name: () -> String,
        picked: () -> Boolean,
        onPick: () -> Unit,
    ) {
        container.View {
            choiceRowBody(label, picked, name, onPick)
        }
    }

    private fun DivView.choiceRowBody(
        label: String,
        picked: () -> Boolean,
        name: () -> String,
        onPick: () -> Unit,
    ) {
        attr {
            applyRowAttr()
        }
        Row {
            rowContent(label, picked, name, onPick)
        }
    }

    private fun DivAttr.applyRowAttr() {
        margin(16f)
        // This must come after margin(16f): it overrides only the top side, leaving 16 on the
        // left, right and bottom. Reversing the two calls would restore the top margin.
        marginTop(0f)
        padding(16f)
        borderRadius(16f)
        backgroundColor(ThemeColors.surface)
        boxShadow(ThemeColors.cardShadow)
    }

    private fun RowView.rowContent(
        label: String,
        picked: () -> Boolean,
        name: () -> String,
        onPick: () -> Unit,
    ) {
        attr {
            applyRowLayoutAttr()
        }
        Text {
            renderLabel(label)
        }
        Text {
            renderValue(picked, name)
        }
        Button {
            renderPickButton(picked, onPick)
        }
    }

    private fun ContainerAttr.applyRowLayoutAttr() {
        // Lays the title, value and button out side by side and centers them vertically. This is
        // what lets the flexible value text stretch horizontally.
        flexDirectionRow()
        alignItemsCenter()
    }

    private fun ButtonView.renderPickButton(
        picked: () -> Boolean,
        onPick: () -> Unit,
    ) {
        attr {
            applyButtonAttr(picked)
        }
        event {
            bindButtonEvent(onPick)
        }
    }

    private fun ButtonAttr.applyButtonAttr(picked: () -> Boolean) {
        marginLeft(8f)
        // This gives 8 of padding vertically and 18 horizontally, because both horizontal slots
        // receive 18.
        padding(8f, 18f, 8f, 18f)
        borderRadius(17f)
        // The fill runs from gradientStart at the top-left corner to gradientEnd at the
        // bottom-right corner.
        backgroundLinearGradient(
            direction = Direction.TO_BOTTOM_RIGHT,
            ColorStop(ThemeColors.gradientStart, 0f),
            ColorStop(ThemeColors.gradientEnd, 1f),
        )
        titleAttr {
            applyButtonTitleAttr(picked)
        }
    }

    private fun TextAttr.applyButtonTitleAttr(picked: () -> Boolean) {
        // The button reads "重选" once something is picked and "选择" before that, following the same
        // picked check that drives the value text.
        text(if (picked()) "重选" else "选择")
        fontSize(13f)
        color(ThemeColors.surface)
    }

    private fun ButtonEvent.bindButtonEvent(onPick: () -> Unit) {
        click {
            onButtonClick(onPick)
        }
    }

    private fun onButtonClick(
        onPick: () -> Unit,
    ) {
        // The row does nothing beyond invoking the callback. Any change to the selection must
        // happen inside onPick.
        onPick()
    }

    private fun TextView.renderLabel(label: String) {
        attr {
            applyTitleAttr(label)
        }
    }

    private fun TextAttr.applyTitleAttr(label: String) {
        fontSize(15f)
        fontWeightBold()
        color(ThemeColors.textPrimary)
        text(label)
    }

    private fun TextView.renderValue(picked: () -> Boolean, name: () -> String) {
        attr {
            // The TextAttr receiver is passed explicitly because applyValueAttr takes the
            // attribute as an argument rather than as its receiver.
            applyValueAttr(picked, name, this)
        }
    }
}

/** Same as ChoiceRow.renderChoiceRow, on the container as receiver (also called as ChoiceRow(...)). */
fun ViewContainer<*, *>.renderChoiceRow(ctx: BasePager, label: String, name: () -> String, picked: () -> Boolean, onPick: () -> Unit) =
    ChoiceRow.renderChoiceRow(this, ctx, label, name, picked, onPick)

/**
 * This behaves identically to renderChoiceRow above. The only difference is that call sites can
 * write it in a constructor-like style on a container.
 */
fun ViewContainer<*, *>.ChoiceRow(ctx: BasePager, label: String, name: () -> String, picked: () -> Boolean, onPick: () -> Unit) =
    ChoiceRow.renderChoiceRow(this, ctx, label, name, picked, onPick)
