/*
 * Builds two kinds of reusable rows for the audio page and defines two file-extension sets.
 * showMediaRow nests a card View, a horizontal Row, a bold title, a one-line value text and a
 * gradient button. showCheckRow builds a labelled row whose round indicator toggles a fade flag on
 * the page. Each public entry only forwards to a private extension, and the chain below splits
 * layout, styling and event binding into small steps. All state lives on AudioVolumePage:
 * processing gates the button, and fadeIn or fadeOut both drive the check row's display and are
 * flipped by its clicks.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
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
 * Entries are lowercase with no leading dot, so a caller must normalise an extension before the
 * lookup; "MP4" or ".mp4" would not match.
 */
internal val videoExtensions = setOf(
    "mp4", "mov", "avi", "mkv", "webm", "flv", "ts", "m4v",
    "3gp", "3g2", "wmv", "mpg", "mpeg", "mts", "m2ts", "vob",
    "f4v", "asf", "ogv", "divx", "rm", "rmvb",
)

/**
 * "3gp" and "3g2" also appear in videoExtensions, so a name ending in either is found in both
 * sets, and the result depends on which set a caller checks first.
 */
internal val audioExtensions = setOf(
    "mp3", "wav", "m4a", "aac", "flac", "ogg", "oga", "opus",
    "wma", "amr", "aiff", "aif", "ape", "ac3", "dts", "m4r",
    "mka", "mp2", "au", "caf", "tta", "wv", "3gp", "3g2", "weba",
)

/**
 * selectedText and isSelected are lambdas rather than values, so they are read each time the style
 * blocks run, not once when the row is built.
 */
private fun ViewContainer<*, *>.renderMediaRow(
    page: AudioVolumePage,
    title: String,
    selectedText: () -> String,
    isSelected: () -> Boolean,
    onClick: () -> Unit,
) {
    View {
        layoutMediaContainer(title, isSelected, selectedText, page, onClick, this)
    }
}

private fun layoutMediaContainer(
    title: String,
    isSelected: () -> Boolean,
    selectedText: () -> String,
    page: AudioVolumePage,
    onClick: () -> Unit,
    it: DivView,
) {
    it.attr { applyMediaContainerStyle(this) }
    it.Row { layoutMediaRow(title, isSelected, selectedText, page, onClick, this) }
}

private fun applyMediaContainerStyle(attr: DivAttr) {
    // margin sets all four sides and the following marginTop overrides only the top, leaving 16 on
    // the sides and bottom and 0 above; swapping the two calls would bring back the 16 top gap.
    attr.margin(16f)
    attr.marginTop(0f)
    attr.padding(16f)
    attr.borderRadius(16f)
    attr.backgroundColor(ThemeColors.surface())
    attr.boxShadow(ThemeColors.cardShadow())
}

private fun layoutMediaRow(
    title: String,
    isSelected: () -> Boolean,
    selectedText: () -> String,
    page: AudioVolumePage,
    onClick: () -> Unit,
    it: RowView,
) {
    it.attr { applyMediaRowStyle(this) }
    it.Text { buildMediaTitleText(title, this) }
    it.Text { buildMediaValueText(isSelected, selectedText, this) }
    // Children lay out left to right in the order they are added: the title, then the value text
    // filling the middle, then the button.
    it.Button { buildMediaSelectButton(isSelected, page, onClick, this) }
}

private fun applyMediaRowStyle(attr: ContainerAttr) {
    attr.flexDirectionRow()
    attr.alignItemsCenter()
}

private fun buildMediaSelectButton(
    isSelected: () -> Boolean,
    page: AudioVolumePage,
    onClick: () -> Unit,
    it: ButtonView,
) {
    it.attr { applyMediaSelectButtonStyle(isSelected, this) }
    it.event { bindMediaSelectButtonEvent(page, onClick, this) }
}

private fun applyMediaSelectButtonStyle(isSelected: () -> Boolean, attr: ButtonAttr) {
    attr.marginLeft(8f)
    attr.padding(8f, 18f, 8f, 18f)
    attr.borderRadius(17f)
    attr.backgroundLinearGradient(
        Direction.TO_BOTTOM_RIGHT,
        ColorStop(ThemeColors.accentStart(), 0f),
        ColorStop(ThemeColors.accentEnd(), 1f),
    )
    attr.titleAttr { applyMediaSelectButtonTitle(isSelected, this) }
}

private fun applyMediaSelectButtonTitle(isSelected: () -> Boolean, attr: TextAttr) {
    // The label is picked from isSelected() when the style block runs, so the button switches to
    // its second title once a selection exists.
    attr.text(if (isSelected()) "重选" else "选择")
    attr.fontSize(13f)
    attr.color(ThemeColors.surface())
}

private fun bindMediaSelectButtonEvent(
    page: AudioVolumePage,
    onClick: () -> Unit,
    it: ButtonEvent,
) {
    // Clicks are ignored while the page is busy
    it.click {
        // processing is read when the click happens, so a row built while the page was idle still
        // ignores clicks after work starts.
        if (!page.processing) {
            onClick()
        }
    }
}

private fun buildMediaTitleText(title: String, it: TextView) {
    it.attr { applyMediaTitleTextStyle(title, this) }
}

private fun applyMediaTitleTextStyle(title: String, attr: TextAttr) {
    attr.fontSize(15f)
    attr.fontWeightBold()
    attr.color(ThemeColors.textPrimary())
    attr.text(title)
}

private fun buildMediaValueText(
    isSelected: () -> Boolean,
    selectedText: () -> String,
    it: TextView,
) {
    it.attr { applyMediaValueTextStyle(isSelected, selectedText, this) }
}

private fun applyMediaValueTextStyle(
    isSelected: () -> Boolean,
    selectedText: () -> String,
    attr: TextAttr,
) {
    attr.marginLeft(10f)
    // flex(1f) gives the value text all the width left between the title and the button, and
    // lines(1) keeps a long name on a single line.
    attr.flex(1f)
    attr.fontSize(13f)
    attr.color(if (isSelected()) ThemeColors.textPrimary() else ThemeColors.textSecondary())
    attr.lines(1)
    // With no selection, the fixed placeholder is shown and selectedText is never called, so that
    // lambda can assume a selection exists.
    attr.text(if (isSelected()) selectedText() else "未选择")
}

internal fun showMediaRow(
    container: ViewContainer<*, *>,
    page: AudioVolumePage,
    title: String,
    selectedText: () -> String,
    isSelected: () -> Boolean,
    onClick: () -> Unit,
) {
    container.renderMediaRow(page, title, selectedText, isSelected, onClick)
}

/**
 * isFadeIn is fixed when the row is built, so one function serves both the fade-in and the
 * fade-out rows.
 */
internal fun showCheckRow(container: ViewContainer<*, *>, page: AudioVolumePage, title: String, isFadeIn: Boolean) {
    container.renderCheckRow(page, title, isFadeIn)
}

// isFadeIn selects whether the row toggles the fade-in or the fade-out flag
private fun ViewContainer<*, *>.renderCheckRow(page: AudioVolumePage, title: String, isFadeIn: Boolean) {
    Row { layoutCheckRow(title, isFadeIn, page, this) }
}

private fun layoutCheckRow(title: String, isFadeIn: Boolean, page: AudioVolumePage, it: RowView) {
    it.attr { applyCheckRowStyle(this) }
    it.Text { buildCheckLabelText(title, this) }
    // The two vif conditions are exact complements, so for any flag value exactly one of the empty
    // circle or the filled check mark is present.
    it.vif({ getCircleVisibleCondition(isFadeIn, page) }) { buildCircleView(this) }
    it.vif({ getCheckVisibleCondition(isFadeIn, page) }) { buildCheckMark(this) }
    // The click handler sits on the whole Row, so tapping the label toggles the flag as well as
    // tapping the indicator.
    it.event { bindCheckClick(isFadeIn, page, this) }
}

private fun applyCheckRowStyle(attr: ContainerAttr) {
    attr.marginTop(14f)
    attr.flexDirectionRow()
    attr.alignItemsCenter()
}

private fun buildCheckLabelText(title: String, it: TextView) {
    it.attr { applyCheckLabelStyle(title, this) }
}

private fun applyCheckLabelStyle(title: String, attr: TextAttr) {
    attr.flex(1f)
    attr.fontSize(14f)
    attr.color(ThemeColors.textPrimary())
    attr.text(title)
}

private fun getCircleVisibleCondition(isFadeIn: Boolean, page: AudioVolumePage): Boolean {
    return if (isFadeIn) !page.fadeIn else !page.fadeOut
}

private fun buildCircleView(it: ConditionView) {
    it.View { layoutCircleView(this) }
}

private fun layoutCircleView(it: DivView) {
    it.attr { applyCircleStyle(this) }
}

private fun applyCircleStyle(attr: DivAttr) {
    attr.size(22f, 22f)
    // A radius of 11, half of the 22 side, turns the square into a circle; the check mark uses the
    // same numbers so the two indicators line up.
    attr.borderRadius(11f)
    attr.border(
        Border(
            lineWidth = 1.5f,
            lineStyle = BorderStyle.SOLID,
            color = Color(0xFFE5E9F0),
        ),
    )
}

private fun getCheckVisibleCondition(isFadeIn: Boolean, page: AudioVolumePage): Boolean {
    return if (isFadeIn) page.fadeIn else page.fadeOut
}

private fun buildCheckMark(it: ConditionView) {
    it.View { layoutCheckMark(this) }
}

private fun layoutCheckMark(it: DivView) {
    it.attr { applyCheckMarkStyle(this) }
    it.Text { buildCheckText(this) }
}

private fun applyCheckMarkStyle(attr: DivAttr) {
    attr.size(22f, 22f)
    attr.borderRadius(11f)
    attr.backgroundLinearGradient(
        Direction.TO_BOTTOM_RIGHT,
        ColorStop(ThemeColors.accentStart(), 0f),
        ColorStop(ThemeColors.accentEnd(), 1f),
    )
    // allCenter centres the check glyph both ways inside the 22 by 22 disc.
    attr.allCenter()
}

private fun buildCheckText(it: TextView) {
    it.attr { applyCheckTextStyle(this) }
}

private fun applyCheckTextStyle(attr: TextAttr) {
    attr.fontSize(13f)
    attr.color(ThemeColors.surface())
    attr.text("✓")
}

private fun bindCheckClick(isFadeIn: Boolean, page: AudioVolumePage, it: Event) {
    it.click {
        if (isFadeIn) {
            // The click only flips the flag; the vif conditions read the same flag, which swaps
            // the circle and the check mark.
            page.fadeIn = !page.fadeIn
        } else {
            page.fadeOut = !page.fadeOut
        }
    }
}
