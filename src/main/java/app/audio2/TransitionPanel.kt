/*
 * Renders the label rows and the transition and duration option chips for TransitionPage, which
 * reaches them through the TransitionPanel object. Each chip writes only an index into
 * TRANSITION_TYPES or DUR_OPTIONS on the page. Its colours follow whether the page's current index
 * equals its own. Clicks are dropped while the page is busy.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * The page keeps only a position in this list, so reordering entries changes which transition a
 * given typeIndex picks.
 */
private val TRANSITION_TYPES = listOf(
    "fade" to "淡入淡出",
    "wipeleft" to "向左擦除",
    "slideup" to "向上滑动",
    "circleopen" to "圆形展开",
    "dissolve" to "溶解",
    "pixelize" to "像素化"
)

private val DUR_OPTIONS = listOf(0.6f, 0.8f, 1.0f)

/**
 * The title is bold at its natural width, and the value fills the rest of the row on a single
 * line.
 */
private fun ViewContainer<*, *>.renderLabeledRow(title: String, value: String) {
    Row {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            marginTop(8f)
        }
        Text {
            attr {
                fontSize(13f)
                fontWeightBold()
                color(ThemeColors.textPrimary())
                text(title)
            }
        }
        Text {
            attr {
                marginLeft(10f)
                flex(1f)
                fontSize(13f)
                color(ThemeColors.textSecondary())
                lines(1)
                text(value)
            }
        }
    }
}

private fun ViewContainer<*, *>.renderTransitionButton(page: TransitionPage, index: Int) =
    renderOptionButton(
        page = page,
        title = TRANSITION_TYPES[index].second,
        isSelected = { page.typeIndex == index },
        onClick = { page.typeIndex = index }
    )

/**
 * The label comes from the float's string form, so 0.6f shows as "0.6s" and 1.0f as "1.0s".
 */
private fun ViewContainer<*, *>.renderDurationButton(page: TransitionPage, index: Int) =
    renderOptionButton(
        page = page,
        title = "${DUR_OPTIONS[index]}s",
        isSelected = { page.durIndex == index },
        onClick = { page.durIndex = index }
    )

/**
 * isSelected is called inside attr, so the background and title colour come from the page index
 * that is current when the attributes apply; a selected chip gets surface-coloured text.
 */
private fun ViewContainer<*, *>.renderOptionButton(
    page: TransitionPage,
    title: String,
    isSelected: () -> Boolean,
    onClick: () -> Unit
) {
    Button {
        attr {
            marginRight(10f)
            marginTop(10f)
            padding(8f, 16f, 8f, 16f)
            borderRadius(17f)
            backgroundColor(if (isSelected()) ThemeColors.chipSelectedBackground() else ThemeColors.chipBackground())
            titleAttr {
                text(title)
                fontSize(13f)
                color(if (isSelected()) ThemeColors.surface() else ThemeColors.textPrimary())
            }
        }
        event {
            click {
                // While page.busy is true, onClick is skipped and the index stays as it was.
                if (!page.busy) onClick()
            }
        }
    }
}

/** The names TransitionPage calls, over the private helpers above. */
object TransitionPanel {
    val transitionOptions get() = TRANSITION_TYPES
    val durationOptions get() = DUR_OPTIONS
    fun renderLabel(c: ViewContainer<*, *>, title: String, value: String) = c.renderLabeledRow(title, value)
    fun renderTypeOption(c: ViewContainer<*, *>, page: TransitionPage, i: Int) = c.renderTransitionButton(page, i)
    fun renderDurationOption(c: ViewContainer<*, *>, page: TransitionPage, i: Int) = c.renderDurationButton(page, i)
}
