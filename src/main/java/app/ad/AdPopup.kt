/*
 * Builds two overlay layers for a PopupHost, each mounted through vif: a loading card shown while
 * loadingShow is true, and a confirmation dialog shown while alertShow is true. Each builder is a
 * small extension that passes the same PopupHost down the tree and reads its texts, flags and
 * callbacks as it renders. The dialog's backdrop and panel take their opacity and scale from
 * alertEnter. Every click path in the dialog calls dismissAlert before running any stored
 * callback.
 */
package app.ad

import app.session.ThemeColors
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivEvent
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.ButtonEvent
import com.tencent.kuikly.core.views.compose.ButtonView
import com.tencent.kuikly.core.views.layout.Row
import com.tencent.kuikly.core.views.layout.RowView

/**
 * Returns true only when alertLeftBtn has text; buildOverlayRow uses it to decide whether to add
 * the secondary button beside the primary one.
 */
internal fun PopupHost.hasTitle()
    = alertLeftBtn.isNotEmpty()

internal fun ConditionView.buildSecondaryButtonIf(ctx: PopupHost) {
    Button {
        buildSecondaryButton(ctx)
    }
}

internal fun ButtonView.buildSecondaryButton(ctx: PopupHost) {
    attr { styleSecondaryButton(ctx) }
    event { bindSecondaryClick(ctx) }
}

/**
 * flex(1f) on both buttons shares the row width. The 300-wide panel minus 24 padding on each side
 * leaves 252, and after this 12 right margin each button gets about 120. Without the secondary
 * button, the primary one fills all 252. The 22 radius is half the 44 height, which rounds the
 * ends.
 */
internal fun ButtonAttr.styleSecondaryButton(ctx: PopupHost) {
    flex(1f)
    height(44f)
    marginRight(12f)
    borderRadius(22f)
    backgroundColor(Color(0xFFF4F5F7))
    allCenter()
    titleAttr { styleSecondaryLabel(ctx) }
}

internal fun TextAttr.styleSecondaryLabel(ctx: PopupHost) {
    text(ctx.alertLeftBtn)
            fontSize(15f)
            color(Color(0xFF646A73))
            fontWeightBold()
}

/**
 * dismissAlert runs first, then leftCallback if one is set; with a null callback the tap only
 * dismisses.
 */
internal fun ButtonEvent.bindSecondaryClick(ctx: PopupHost) {
    click {
        ctx.dismissAlert()
        ctx.leftCallback?.invoke()
    }
}

internal fun ButtonView.buildPrimaryButton(ctx: PopupHost) {
    attr { stylePrimaryButton(ctx) }
    event { bindPrimaryClick(ctx) }
}

internal fun ButtonAttr.stylePrimaryButton(ctx: PopupHost) {
    flex(1f)
    height(44f)
    borderRadius(22f)
    allCenter()
    backgroundLinearGradient(
                direction = Direction.TO_BOTTOM,
                ColorStop(ThemeColors.gradientStart(), 0f),
                ColorStop(ThemeColors.gradientEnd(), 1f),
            )
    titleAttr { stylePrimaryLabel(ctx) }
}

internal fun TextAttr.stylePrimaryLabel(ctx: PopupHost) {
    text(ctx.alertRightBtn)
            fontSize(15f)
            color(ThemeColors.surface())
            fontWeightBold()
}

internal fun ButtonEvent.bindPrimaryClick(ctx: PopupHost) {
    click {
        ctx.dismissAlert()
        ctx.rightCallback?.invoke()
    }
}

/**
 * Returns alertDismissOnMask, so the close control added under this check appears only when
 * tapping the backdrop also dismisses.
 */
private fun PopupHost.isShown() = alertDismissOnMask

internal fun ConditionView.buildDialogIf(ctx: PopupHost) {
    View {
        buildDialog(ctx)
    }
}

/**
 * Builds the close control: a 28-square tap target pinned 8 from the top and 10 from the right of
 * the panel. Its tap only dismisses and calls neither callback.
 */
internal fun DivView.buildDialog(ctx: PopupHost) {
    attr { styleCloseButton() }
    Text {
        buildCloseLabel()
    }
    event { bindCloseClick(ctx) }
}

internal fun DivAttr.styleCloseButton() {
    positionAbsolute()
            top(8f)
            right(10f)
            size(28f, 28f)
            allCenter()
}

internal fun TextView.buildCloseLabel() {
    attr { styleCloseLabel() }
}

internal fun TextAttr.styleCloseLabel() {
    fontSize(16f)
    color(Color(0xFF9AA3B2))
    text("✕")
}

internal fun DivEvent.bindCloseClick(ctx: PopupHost) {
    click {
        ctx.dismissAlert()
    }
}

/**
 * Ties a spring ease-out animation to the alertEnter value; buildOverlay applies it to the
 * backdrop after the backdrop's other styles.
 */
internal fun DivAttr.applyFadeAnimation(ctx: PopupHost) {
    animate(Animation.springEaseOut(0.40f, 0.82f, 0f), ctx.alertEnter)
}

/** 加载提示与确认弹窗 */
internal fun ViewContainer<*, *>.buildPopup(ctx: PopupHost) {
    // The two vif checks are independent, so the loading card and the dialog can be present at the
    // same time. In that case the loading backdrop's zIndex of 999 places it above the dialog's
    // 998.
    vif({ ctx.isBannerShown() }) { buildBannerIf(ctx) }
    vif({ ctx.isOverlayShown() }) { buildOverlayIf(ctx) }
}

/* ── 加载中提示 ── */

private fun PopupHost.isBannerShown() = loadingShow

internal fun ConditionView.buildBannerIf(ctx: PopupHost) {
    View { buildBannerContainer(ctx) }
}

internal fun DivView.buildBannerContainer(ctx: PopupHost) {
    attr { styleBannerBackdrop() }
    View { buildBannerCard(ctx) }
}

/**
 * Pinning all four edges to 0 stretches the backdrop over the whole container, and the card is
 * centered on both axes.
 */
internal fun DivAttr.styleBannerBackdrop() {
    positionAbsolute()
            top(0f); left(0f); right(0f); bottom(0f)
            zIndex(999)
            backgroundColor(Color(0x66000000))
            alignItemsCenter(); justifyContentCenter()
}

internal fun DivView.buildBannerCard(ctx: PopupHost) {
    attr { styleBannerCard() }
    View { buildBannerIcon() }
    Text { buildBannerMessage(ctx) }
}

/**
 * Only the width is fixed; the height follows the content, which is the 46-unit icon, the message
 * with its 12 top margin, and 22 top and 18 bottom padding.
 */
internal fun DivAttr.styleBannerCard() {
    width(120f)
            borderRadius(14f)
            backgroundColor(ThemeColors.surface())
            alignItemsCenter()
            paddingTop(22f)
            paddingBottom(18f)
}

internal fun DivView.buildBannerIcon() {
    attr { styleBannerIcon() }
    Text { buildBannerIconLabel() }
}

internal fun DivAttr.styleBannerIcon() {
    size(46f, 46f)
            borderRadius(23f)
            allCenter()
            backgroundLinearGradient(
                direction = Direction.TO_BOTTOM_RIGHT,
                ColorStop(ThemeColors.gradientStart(), 0f),
                ColorStop(ThemeColors.gradientEnd(), 1f),
            )
}

internal fun TextView.buildBannerIconLabel() {
    attr { styleBannerIconLabel() }
}

internal fun TextAttr.styleBannerIconLabel() {
    fontSize(24f)
    color(ThemeColors.surface())
    text("⟳");
}

internal fun TextView.buildBannerMessage(ctx: PopupHost) {
    attr { styleBannerMessage(ctx) }
}

internal fun TextAttr.styleBannerMessage(ctx: PopupHost) {
    marginTop(12f)
    fontSize(13f)
    color(ThemeColors.textPrimary())
    text(ctx.loadingText)
}

/* ── Overlay（确认弹窗）── */

private fun PopupHost.isOverlayShown() = alertShow

internal fun ConditionView.buildOverlayIf(ctx: PopupHost) {
    View { buildOverlay(ctx) }
}

internal fun DivView.buildOverlay(ctx: PopupHost) {
    attr { styleOverlayBackdrop(ctx) }
    event { bindOverlayClick(ctx) }
    View { buildOverlayPanel(ctx) }
    attr { applyFadeAnimation(ctx) }
}

internal fun DivAttr.styleOverlayBackdrop(ctx: PopupHost) {
    positionAbsolute()
            top(0f); left(0f); right(0f); bottom(0f)
            zIndex(998)
            backgroundColor(Color(0x52000000))
            alignItemsCenter(); justifyContentCenter()
            // While alertEnter is false the backdrop is fully transparent; when the host sets it
            // to true, the opacity goes to 1.
            opacity(if (ctx.alertEnter) 1f else 0f)
}

/**
 * Taps on the backdrop dismiss only when alertDismissOnMask is set; otherwise they do nothing.
 */
internal fun DivEvent.bindOverlayClick(ctx: PopupHost) {
    click {
        if (ctx.alertDismissOnMask) ctx.dismissAlert()
    }
}

/**
 * Children stack top to bottom: the title, the message when it is not empty, then the button row.
 * The close control is added last but is absolutely positioned, so it does not push the others
 * down.
 */
internal fun DivView.buildOverlayPanel(ctx: PopupHost) {
    attr { styleOverlayPanel(ctx) }
    Text { buildOverlayTitle(ctx) }
    vif({ ctx.hasOverlayMessage() }){ buildOverlayMessageIf(ctx) }
    Row { buildOverlayRow(ctx) }
    vif({ ctx.isShown() }) { buildDialogIf(ctx) }
}

internal fun DivAttr.styleOverlayPanel(ctx: PopupHost) {
    width(300f)
            borderRadius(24f)
            backgroundColor(ThemeColors.surface())
            paddingTop(26f); paddingBottom(22f)
            paddingLeft(24f); paddingRight(24f)
            opacity(if (ctx.alertEnter) 1f else 0f)
            // Before entry the panel is transparent and scaled to 0.9 on both axes; with
            // alertEnter true it is at full size and full opacity.
            transform(Scale(if (ctx.alertEnter) 1f else 0.9f, if (ctx.alertEnter) 1f else 0.9f))
            boxShadow(BoxShadow(0f, 16f, 48f, Color(0x2E000000)))
}

internal fun TextView.buildOverlayTitle(ctx: PopupHost) {
    attr { styleOverlayTitle(ctx) }
}

/**
 * The title is added with no emptiness check, unlike the message, so an empty alertTitle still
 * leaves a text view in the panel.
 */
internal fun TextAttr.styleOverlayTitle(ctx: PopupHost) {
    fontSize(17f)
    fontWeightBold()
    color(ThemeColors.textPrimary())
    text(ctx.alertTitle)
}

/**
 * When alertMessage is empty, the message view and its 12 top margin are left out, so the button
 * row follows the title after its own 24 margin.
 */
private fun PopupHost.hasOverlayMessage() = alertMessage.isNotEmpty()

internal fun ConditionView.buildOverlayMessageIf(ctx: PopupHost) {
    Text { buildOverlayMessage(ctx) }
}

internal fun TextView.buildOverlayMessage(ctx: PopupHost) {
    attr { styleOverlayMessage(ctx) }
}

internal fun TextAttr.styleOverlayMessage(ctx: PopupHost) {
    marginTop(12f)
            fontSize(14f)
            lineHeight(21f)
            color(ThemeColors.textSecondary())
            text(ctx.alertMessage)
}

internal fun RowView.buildOverlayRow(ctx: PopupHost) {
    attr { styleOverlayRow() }
    // The secondary button is added before the primary one, so it sits on the left, and its 12
    // right margin forms the gap between them.
    vif({ ctx.hasTitle() }){ buildSecondaryButtonIf(ctx) }
    Button { buildPrimaryButton(ctx) }
}

internal fun ContainerAttr.styleOverlayRow() {
    marginTop(24f)
    flexDirectionRow()
}

/** Same as the extension above, called with the container as the first argument. */
@JvmName("buildPopupIn")
internal fun buildPopup(container: ViewContainer<*, *>, ctx: PopupHost) = container.buildPopup(ctx)
