/*
 * Builds the "mine" tab as one scrolling column with four parts: a pull-to-refresh header holding
 * an ad banner and a status label, a gradient header with the user's name and buttons, a points
 * card, and a menu card whose rows open router pages. The header buttons are either login, or
 * logout and account cancellation. The points card appears only while logged in. Each
 * login-dependent branch checks SessionStore.loggedIn together with page.loginTick >= 0, so a
 * negative tick hides the logged-in and logged-out branches alike. Refresh progress and banner
 * visibility live in MainPage fields: the event handlers here write them and the attr blocks read
 * them. Account cancellation is a chain of alerts and AvcApi requests launched on the main
 * dispatcher, with each request wrapped in showLoading and hideLoading.
 */
package app.toolbox

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.ImageAttr
import com.tencent.kuikly.core.views.Refresh
import com.tencent.kuikly.core.views.RefreshAttr
import com.tencent.kuikly.core.views.RefreshEvent
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.RefreshViewState
import com.tencent.kuikly.core.views.Scroller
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

import app.access.logout

import app.ad.AdBannerView
import app.ad.AdEvent
import app.ad.PageAttr
import app.ad.addAdBannerView

import app.download.MainPage

import app.session.AppInfo
import app.session.SessionStore
import app.session.ThemeColors

import avc.AvcApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Child order sets the vertical order: refresh header, profile header, optional points card, then
 * menu.
 */
fun ViewContainer<*, *>.buildMineContent(ctx: MainPage) {
    Scroller {
        attr { ScrollerStyle.styleScroller(this) }
        // lateinit because the RefreshView exists only inside the Refresh builder; it is assigned
        // before event{} runs in the same block, so bindRefreshEvent receives the real view.
        lateinit var refresh: RefreshView
        Refresh {
            refresh = this
            attr { styleRefresh() }
            View { buildRefreshContent(ctx) }
            event { bindRefreshEvent(ctx, refresh, this) }
        }
        buildHeaderSection(ctx)
        // The points card is built only while isLoggedIn holds; the condition is handed to vif as
        // a lambda rather than as a fixed value.
        vif({ asCondition(isLoggedIn(ctx)) }) { buildLoggedInContent(ctx) }
        buildMenuSection(ctx)
    }
}

private fun RefreshAttr.styleRefresh() {
    // The 88 matches the content stacked inside: 10 top padding + 56 banner + 22 label = 88.
    height(88f)
}

/**
 * The banner sits above the text indicator; once the banner's height drops to 0, only the label
 * remains in view.
 */
private fun DivView.buildRefreshContent(page: MainPage) {
    attr { styleContentArea() }
    addAdBannerView {
        buildAdBanner(page)
    }
    View {
        buildRefreshIndicator(page)
    }
}

private fun DivAttr.styleContentArea() {
    flex(1f)
    paddingTop(10f)
    backgroundColor(ThemeColors.pageBackground)
}

/**
 * True only when the session is logged in and loginTick is non-negative; reading loginTick makes
 * the result depend on that page field too.
 */
private fun isLoggedIn(page: MainPage): Boolean = page.loginTick >= 0 && SessionStore.loggedIn

/**
 * This is the exact opposite of isLoggedIn only while loginTick >= 0. With a negative tick, both
 * return false, and neither the login button nor the action buttons are built.
 */
private fun isLoggedOut(page: MainPage): Boolean = page.loginTick >= 0 && !SessionStore.loggedIn

/**
 * Same test as isLoggedIn; it gates the logout and cancel-account buttons.
 */
private fun isActionRowVisible(page: MainPage): Boolean = page.loginTick >= 0 && SessionStore.loggedIn

private fun ConditionView.buildLoggedOutBranch(page: MainPage) {
    Button {
        buildLoginButton(page)
    }
}

/**
 * Logout comes first and cancel-account second; the cancel button's 8-point left margin separates
 * them.
 */
private fun RowView.buildActionButtons(page: MainPage) {
    attr { styleActionRow() }
    Button {
        buildLogoutButton(page)
    }
    Button {
        buildDeleteAccountButton(page)
    }
}

private fun ContainerAttr.styleActionRow() {
    flexDirectionRow()
    alignItemsCenter()
}

private fun ButtonView.buildLogoutButton(page: MainPage) {
    attr { styleLogoutButton() }
    event { bindLogoutClick(page) }
}

private fun ButtonAttr.styleLogoutButton() {
    height(36f)
    padding(14f)
    borderRadius(18f)
    backgroundColor(Color(0x33FFFFFF))
    allCenter()
    titleAttr { styleLogoutButtonTitle() }
}

private fun TextAttr.styleLogoutButtonTitle() {
    text("退出")
    fontSize(13f)
    color(ThemeColors.primaryColor)
    fontWeightBold()
}

private fun ButtonEvent.bindLogoutClick(page: MainPage) {
    click {
        confirmLogout(page)
    }
}

/**
 * Only the right button ("退出", log out) carries a callback; the left "取消" button just dismisses
 * the alert.
 */
private fun confirmLogout(page: MainPage) {
    page.showAlert(
        title = "退出登录",
        message = "确定要退出当前账号吗？",
        leftBtnTitle = "取消",
        rightBtnTitle = "退出",
        rightCallback = { logoutNow() },
    )
}

/**
 * Shared by the logout confirmation and the account-already-cancelled alert, so both end the
 * session through the same logout().
 */
private fun logoutNow() {
    logout()
}

/**
 * Reached from the cancel-account button; the loading state stays up until the status query
 * answers and picks the alert.
 */
private fun startCancellation(page: MainPage) {
    page.showLoading("查询中...")
    queryDeletionStatus(page)
}

/**
 * Launched on Dispatchers.Main so the alert and loading calls run on the UI thread; hideLoading
 * comes before the branch, so loading is cleared on every outcome.
 */
private fun queryDeletionStatus(page: MainPage) {
    GlobalScope.launch(Dispatchers.Main) {
        val resp = AvcApi.deletionStatus()
        page.hideLoading()
        // A null response and a missing status field both become -1, which falls to the else
        // branch. Example: resp = null gives status -1, so the user sees the fresh-submission
        // prompt rather than an error.
        val status = resp?.optInt("status", -1) ?: -1
        // 0: pending, 1 and 4: completed, 2: rejected, anything else: no request yet
        when (status) {
            // Pending request: the left button revokes it and the right one only dismisses. An
            // absent requestedAt field is shown as an empty string.
            0 -> {
                val requestedAt = resp?.optString("requestedAt", "") ?: ""
                page.showAlert(
                    title = "注销申请已提交",
                    message = "你的注销申请已于 $requestedAt 提交，处理时长不超过 15 个工作日。\n\n如需撤回，可点击下方「撤销申请」。",
                    leftBtnTitle = "撤销申请",
                    rightBtnTitle = "知道了",
                    leftCallback = { revokeCancellation(page) },
                )
            }
            2 -> {
                val note = resp?.optString("operatorNote", "") ?: ""
                // A non-empty operatorNote is quoted as the rejection reason; an empty or missing
                // note drops that clause.
                val detail = if (note.isNotEmpty()) {
                    "你的注销申请未通过，原因：${note}。\n\n你可以重新提交申请，或发送邮件至 contact@mail.example 联系我们。"
                } else {
                    "你的注销申请未通过。\n\n你可以重新提交申请，或发送邮件至 contact@mail.example 联系我们。"
                }
                // Resubmitting after a rejection goes through the same submitDeletion as a first
                // request.
                page.showAlert(
                    title = "注销申请被驳回",
                    message = detail,
                    leftBtnTitle = "取消",
                    rightBtnTitle = "重新申请",
                    rightCallback = { resubmitCancellation(page) },
                )
            }
            // Codes 1 and 4 are both treated as completed; the only action offered is logging out.
            1, 4 -> {
                page.showAlert(
                    title = "账号已注销",
                    message = "你的账号注销申请已通过，账号相关数据已清理，无法恢复。",
                    rightBtnTitle = "退出登录",
                    rightCallback = { logoutNow() },
                )
            }
            else -> {
                // No request on record: confirming sends a new submission.
                page.showAlert(
                    title = "注销账号",
                    message = "注销后你的账号、积分、抓取记录与任务历史将被清理且不可恢复。\n\n确认提交注销申请？我们将在 15 个工作日内处理，期间你可随时撤销。",
                    leftBtnTitle = "我再想想",
                    rightBtnTitle = "确认注销",
                    rightCallback = { confirmCancellation(page) },
                )
            }
        }
    }
}

/**
 * First-time path after the user confirms; resubmitCancellation reaches the same request.
 */
private fun confirmCancellation(page: MainPage) {
    submitDeletion(page)
}

private fun resubmitCancellation(page: MainPage) {
    submitDeletion(page)
}

private fun revokeCancellation(page: MainPage) {
    // The result is reported with a postEvent message rather than an alert; deletionCancel returns
    // a Boolean, and false gives the retry message.
    page.showLoading("撤销中...")
    GlobalScope.launch(Dispatchers.Main) {
        val success = AvcApi.deletionCancel()
        page.hideLoading()
        if (success) {
            page.postEvent("已撤销注销申请")
        } else {
            page.postEvent("撤销失败，请稍后重试")
        }
    }
}

/**
 * Public, unlike the other helpers here. Any non-null result counts as accepted and its contents
 * are not read; null shows a retry message.
 */
fun submitDeletion(ctx: MainPage) {
    ctx.showLoading("提交中...")
    GlobalScope.launch(Dispatchers.Main) {
        // The reason sent is fixed text saying the user applied for cancellation inside the app.
        val result = AvcApi.deletionSubmit("用户在应用内主动申请注销")
        ctx.hideLoading()
        if (result != null) {
            ctx.showAlert(
                title = "注销申请已提交",
                message = "我们已收到你的注销申请，将在 15 个工作日内处理。\n\n如需撤回，请再次点击「注销」。",
                rightBtnTitle = "知道了",
            )
        } else {
            ctx.postEvent("提交失败，请稍后重试或发送邮件至 contact@mail.example")
        }
    }
}

private fun ButtonView.buildDeleteAccountButton(page: MainPage) {
    attr { styleDeleteAccountButton() }
    event { bindDeleteClick(page) }
}

/**
 * Same shape as the logout button plus an 8-point left margin.
 */
private fun ButtonAttr.styleDeleteAccountButton() {
    marginLeft(8f)
    height(36f)
    padding(14f)
    borderRadius(18f)
    backgroundColor(Color(0x33FFFFFF))
    allCenter()
    titleAttr { styleDeleteAccountTitle() }
}

private fun TextAttr.styleDeleteAccountTitle() {
    text("注销")
    fontSize(13f)
    color(ThemeColors.primaryColor)
    fontWeightBold()
}

private fun ButtonEvent.bindDeleteClick(page: MainPage) {
    click {
        startCancellation(page)
    }
}

/**
 * Header with a diagonal gradient; three absolutely positioned translucent circles decorate it
 * without taking up space, then come the tag and the user row.
 */
private fun ViewContainer<*, *>.buildHeaderSection(page: MainPage) {
    View {
        attr {
            styleHeaderBackground()
        }
        View { buildDecorationLarge() }
        View { buildDecorationSmall() }
        View { buildDecorationBottom() }
        View { buildPersonalCenterTag() }
        Row { buildUserInfoRow(page) }
    }
}

private fun DivAttr.styleHeaderBackground() {
    padding(20f)
    // Three stops: gradientStart at 0, gradientMiddle at 0.6 and gradientEnd at 1, along the
    // top-left to bottom-right diagonal.
    backgroundLinearGradient(
        direction = com.tencent.kuikly.core.base.Direction.TO_BOTTOM_RIGHT,
        ColorStop(ThemeColors.gradientStart, 0f),
        ColorStop(ThemeColors.gradientMiddle, 0.6f),
        ColorStop(ThemeColors.gradientEnd, 1f),
    )
}

private fun DivView.buildDecorationLarge() {
    attr {
        styleDecorationLarge()
    }
}

private fun DivAttr.styleDecorationLarge() {
    positionAbsolute()
    size(170f, 170f)
    top(-70f)
    right(-50f)
    // The radius is half of 170, which makes a circle; the negative top and right offsets push it
    // partly past the header's top-right corner.
    borderRadius(85f)
    backgroundColor(Color(0x1FFFFFFF))
}

private fun DivView.buildDecorationSmall() {
    attr {
        styleDecorationSmall()
    }
}

private fun DivAttr.styleDecorationSmall() {
    positionAbsolute()
    size(96f, 96f)
    top(26f)
    right(64f)
    // The radius of 48 is half the 96 size, and the offsets keep this circle inside the header.
    borderRadius(48f)
    backgroundColor(Color(0x14FFFFFF))
}

private fun DivView.buildDecorationBottom() {
    attr {
        styleDecorationBottom()
    }
}

private fun DivAttr.styleDecorationBottom() {
    positionAbsolute()
    size(48f, 48f)
    bottom(56f)
    left(-16f)
    // The radius of 24 halves the 48 size; left -16 lets the circle hang over the header's left
    // edge.
    borderRadius(24f)
    backgroundColor(Color(0x1AFFFFFF))
}

private fun DivView.buildPersonalCenterTag() {
    attr {
        stylePersonalCenterTag()
    }
    Text {
        buildPersonalCenterText()
    }
}

private fun DivAttr.stylePersonalCenterTag() {
    // flex-start keeps the tag as wide as its text instead of stretching across the header.
    alignSelfFlexStart()
    padding(8f)
    borderRadius(14f)
    backgroundColor(Color(0x33FFFFFF))
}

private fun TextView.buildPersonalCenterText() {
    attr {
        stylePersonalCenterText()
    }
}

/**
 * Avatar, then the name column, then either the login button or the action buttons; the two vif
 * conditions are never both true.
 */
private fun RowView.buildUserInfoRow(page: MainPage) {
    attr { styleUserInfoRow() }
    View { buildAvatarPlaceholder() }
    View { buildUserInfoText(page) }
    vif({ asCondition(isLoggedOut(page)) }) { buildLoggedOutBranch(page) }
    vif({ asCondition(isActionRowVisible(page)) }) { Row { buildActionButtons(page) } }
}

private fun TextAttr.stylePersonalCenterText() {
    fontSize(11f)
    color(ThemeColors.primaryColor)
    fontWeightBold()
    text("个人中心")
}

private fun ContainerAttr.styleUserInfoRow() {
    marginTop(18f)
    flexDirectionRow()
    alignItemsCenter()
}

private fun DivView.buildAvatarPlaceholder() {
    attr { styleAvatarPlaceholder() }
    Text { buildAvatarPlaceholderText() }
}

private fun DivAttr.styleAvatarPlaceholder() {
    size(60f, 60f)
    // 30 is half the 60 size, so the placeholder is a circle.
    borderRadius(30f)
    backgroundColor(ThemeColors.primaryColor)
    allCenter()
}

private fun TextView.buildAvatarPlaceholderText() {
    attr { styleAvatarPlaceholderText() }
}

private fun TextAttr.styleAvatarPlaceholderText() {
    fontSize(26f)
    color(ThemeColors.accentColor)
    fontWeightBold()
    text("我")
}

private fun DivView.buildUserInfoText(page: MainPage) {
    attr { styleUserInfoText() }
    Text { buildUserNameText(page) }
    Text { buildUserSubtitleText(page) }
}

private fun DivAttr.styleUserInfoText() {
    // flex 1 takes the width left over, pushing the buttons to the row's right edge.
    flex(1f)
    marginLeft(14f)
}

private fun TextView.buildUserNameText(page: MainPage) {
    attr { styleUserName(page) }
}

private fun TextAttr.styleUserName(page: MainPage) {
    fontSize(20f)
    color(ThemeColors.primaryColor)
    fontWeightBold()
    // When logged in, nickName is shown unless it is empty or equal to the phone number; then the
    // "欢迎回来" greeting is used. Example: nickName equal to phone gives the greeting, and the phone
    // still appears once, in the subtitle. Logged out shows "未登录".
    text(if (isLoggedIn(page)) SessionStore.nickName.let { nick -> if (nick.isNotEmpty() && nick != SessionStore.phone) nick else "欢迎回来" } else "未登录")
}

private fun TextView.buildUserSubtitleText(page: MainPage) {
    attr { styleUserSubtitle(page) }
}

private fun TextAttr.styleUserSubtitle(page: MainPage) {
    marginTop(6f)
    fontSize(12f)
    color(Color(0xFFE6F4FF))
    text(
        when {
            !isLoggedIn(page) -> "登录后同步你的个人抓取资源"
            SessionStore.phone.isEmpty() -> "享受你的视频解析服务"
            else -> SessionStore.phone
        },
    )
}

private fun ButtonView.buildLoginButton(page: MainPage) {
    attr { styleLoginButton() }
    event { bindLoginClick(page) }
}

private fun ButtonAttr.styleLoginButton() {
    height(36f)
    padding(14f)
    borderRadius(18f)
    backgroundColor(Color(0x33FFFFFF))
    allCenter()
    titleAttr { styleLoginButtonTitle() }
}

private fun TextAttr.styleLoginButtonTitle() {
    text("立即登录")
    fontSize(13f)
    color(ThemeColors.primaryColor)
    fontWeightBold()
}

private fun ButtonEvent.bindLoginClick(page: MainPage) {
    click { onLoginClick(page) }
}

private fun onLoginClick(page: MainPage) {
    page.openLoginPage()
}

/**
 * Built only from buildLoggedInSection, and only when self-service is not enabled.
 */
private fun ButtonView.buildRechargeButton(page: MainPage) {
    attr { styleRechargeButton() }
    event { bindRechargeClick(page) }
}

private fun ButtonAttr.styleRechargeButton() {
    marginLeft(10f)
    height(28f)
    padding(12f)
    borderRadius(14f)
    // A vertical gradient from accentColor to gradientMiddle, unlike the header's diagonal one.
    backgroundLinearGradient(
        direction = com.tencent.kuikly.core.base.Direction.TO_BOTTOM,
        ColorStop(ThemeColors.accentColor, 0f),
        ColorStop(ThemeColors.gradientMiddle, 1f),
    )
    allCenter()
    titleAttr {
        styleRechargeTitle()
    }
}

private fun TextAttr.styleRechargeTitle() {
    text("充值")
    fontSize(12f)
    color(ThemeColors.primaryColor)
    fontWeightBold()
}

private fun ButtonEvent.bindRechargeClick(page: MainPage) {
    click { onRechargeClick(page) }
}

private fun onRechargeClick(page: MainPage) {
    // Opens the router page named "recharge" with empty parameters.
    page.openPage("recharge")
}

/**
 * Card row: badge, label, points value and an optional recharge button. isSelfServiceEnabled is
 * read with a plain if when the card is built, not through a vif condition.
 */
private fun DivView.buildLoggedInSection(page: MainPage) {
    attr {
        styleCard()
    }
    View { buildAvatar() }
    Text { buildPointsLabel() }
    Text { buildPointsValue() }
    if (!AppInfo.isSelfServiceEnabled()) {
        Button {
            buildRechargeButton(page)
        }
    }
}

private fun DivView.buildAvatar() {
    attr {
        styleAvatar()
    }
    Text { buildAvatarText() }
}

private fun DivAttr.styleAvatar() {
    size(44f, 44f)
    borderRadius(12f)
    backgroundLinearGradient(
        direction = com.tencent.kuikly.core.base.Direction.TO_BOTTOM_RIGHT,
        ColorStop(ThemeColors.gradientStart, 0f),
        ColorStop(ThemeColors.gradientMiddle, 1f),
    )
    allCenter()
}

private fun TextView.buildAvatarText() {
    attr {
        styleAvatarText()
    }
}

private fun TextAttr.styleAvatarText() {
    fontSize(19f)
    color(ThemeColors.primaryColor)
    fontWeightBold()
    text("积")
}

private fun DivAttr.styleCard() {
    margin(16f)
    // This overrides the top edge set by margin(16), so the card touches the header while keeping
    // 16 on the other three sides.
    marginTop(0f)
    padding(16f)
    borderRadius(16f)
    backgroundColor(ThemeColors.primaryColor)
    boxShadow(ThemeColors.cardShadow)
    flexDirectionRow()
    alignItemsCenter()
}

private fun TextView.buildPointsLabel() {
    attr {
        stylePointsLabel()
    }
}

private fun TextAttr.stylePointsLabel() {
    marginLeft(12f)
    // flex 1 lets the label absorb the spare width, so the value and button sit at the right.
    flex(1f)
    fontSize(15f)
    color(ThemeColors.secondaryText)
    text("我的积分")
}

private fun TextView.buildPointsValue() {
    attr {
        stylePointsValue()
    }
}

private fun TextAttr.stylePointsValue() {
    fontSize(22f)
    color(ThemeColors.accentColor)
    fontWeightBold()
    // The points count is turned to text from SessionStore at the time the attr block runs.
    text(SessionStore.points.toString())
}

/**
 * The points-log and ticket rows appear only when logged in; resource manager and about always
 * show. Every row but the last draws a divider.
 */
private fun ViewContainer<*, *>.buildMenuSection(page: MainPage) {
    View {
        attr { styleMenuSection() }
        vif({ asCondition(isPointsMenuVisible(page)) }) {
            buildPointsMenu(page)
        }
        vif({ asCondition(isTicketMenuVisible(page)) }) {
            buildTicketMenu(page)
        }
        buildMenuItem(
            item = MenuItem("资源管理", "统一管理抓取、工具与下载结果", "menu_result.png"),
            showDivider = true,
        ) { openResourceManager(page) }
        buildMenuItem(
            item = MenuItem("关于我们", "应用介绍与联系方式", "menu_privacy.png"),
            showDivider = false,
        ) { openAbout(page) }
    }
}

private fun DivAttr.styleMenuSection() {
    margin(16f)
    marginTop(16f)
    borderRadius(16f)
    backgroundColor(ThemeColors.primaryColor)
    boxShadow(ThemeColors.cardShadow)
}

private fun isPointsMenuVisible(page: MainPage) = page.loginTick >= 0 && SessionStore.loggedIn

private fun ConditionView.buildPointsMenu(page: MainPage) {
    buildMenuItem(
        item = MenuItem("积分记录", "查看积分收支明细", "menu_points.png"),
        showDivider = true,
    ) { openPointsLog(page) }
}

private fun isTicketMenuVisible(page: MainPage): Boolean = page.loginTick >= 0 && SessionStore.loggedIn

private fun ConditionView.buildTicketMenu(page: MainPage) {
    buildMenuItem(
        item = MenuItem("工单反馈", "在线客服与问题反馈", "menu_ticket.png"),
        showDivider = true,
    ) { openTicketFeedback(page) }
}

/**
 * Row with icon, a title and subtitle column, and a chevron. The divider is placed after the row,
 * not inside it, so it does not take the row's click.
 */
private fun ViewContainer<*, *>.buildMenuItem(
    item: MenuItem,
    showDivider: Boolean,
    onClick: () -> Unit,
) {
    Row {
        attr {
            styleMenuItemRow()
        }
        Image {
            attr {
                styleMenuIcon(item)
            }
        }
        View {
            attr {
                styleMenuTextColumn()
            }
            Text {
                attr {
                    styleMenuTitle(item)
                }
            }
            Text {
                attr {
                    styleMenuSubtitle(item)
                }
            }
        }
        Text {
            attr {
                styleChevron()
            }
        }
        // The click is bound on the whole row, so a tap anywhere in it runs onClick.
        event {
            bindMenuItemClick(onClick)
        }
    }
    // showDivider is a parameter captured by the lambda, so whether a divider is drawn is fixed
    // when the row is built.
    vif({ asCondition(showDivider) }) {
        View { buildDivider() }
    }
}

private fun DivView.buildDivider() {
    attr { styleDivider() }
}

private fun DivAttr.styleDivider() {
    // A 0.5-point hairline indented 16 to line up with the row's 16-point padding.
    height(0.5f)
    marginLeft(16f)
    backgroundColor(Color(0xFFF0F1F4))
}

private fun ContainerAttr.styleMenuItemRow() {
    height(58f)
    padding(16f)
    flexDirectionRow()
    alignItemsCenter()
}

private fun ImageAttr.styleMenuIcon(item: MenuItem) {
    size(40f, 40f)
    resizeStretch()
    // The icon is resolved by its file name through ImageUri.commonAssets.
    src(ImageUri.commonAssets(item.icon).toUrl(""))
}

private fun DivAttr.styleMenuTextColumn() {
    marginLeft(14f)
    flex(1f)
}

private fun TextAttr.styleMenuTitle(item: MenuItem) {
    fontSize(15f)
    color(ThemeColors.secondaryText)
    text(item.title)
}

private fun TextAttr.styleMenuSubtitle(item: MenuItem) {
    marginTop(3f)
    fontSize(12f)
    color(ThemeColors.mutedText)
    text(item.subtitle)
}

private fun TextAttr.styleChevron() {
    fontSize(16f)
    color(Color(0xFFC0C4CC))
    text("›")
}

private fun Event.bindMenuItemClick(onClick: () -> Unit) {
    click { onClick() }
}

// Refresh state: 0 idle, 1 pulling, 2 refreshing
private fun bindRefreshEvent(page: MainPage, refresh: RefreshView, event: RefreshEvent) {
    // Only REFRESHING starts doMineRefresh, which receives the RefreshView captured in
    // buildMineContent; IDLE and PULLING just update the label state.
    event.refreshStateDidChange { state ->
        when (state) {
            RefreshViewState.IDLE -> page.mineRefreshState = 0
            RefreshViewState.PULLING -> page.mineRefreshState = 1
            RefreshViewState.REFRESHING -> {
                page.mineRefreshState = 2
                page.doMineRefresh(refresh)
            }
        }
    }
}

private fun DivView.buildRefreshIndicator(page: MainPage) {
    attr {
        styleRefreshLabelBox()
    }
    Text {
        attr {
            styleRefreshText(page)
        }
    }
}

private fun DivAttr.styleRefreshLabelBox() {
    height(22f)
    allCenter()
}

private fun TextAttr.styleRefreshText(page: MainPage) {
    fontSize(12f)
    color(ThemeColors.mutedText)
    text(
        when (page.mineRefreshState) {
            1 -> "松开立即刷新"
            2 -> "正在刷新…"
            else -> "下拉可以刷新"
        },
    )
}

private fun ConditionView.buildLoggedInContent(page: MainPage) {
    View { buildLoggedInSection(page) }
}

private fun AdBannerView.buildAdBanner(page: MainPage) {
    attr { styleAdBanner(page) }
    event { bindAdBannerEvents(page) }
}

private fun PageAttr.styleAdBanner(page: MainPage) {
    // A height of 0 collapses the banner until an ad arrives; the reload key comes from
    // mineBannerReloadTick.
    height(if (page.mineBannerVisible) 56f else 0f)
    setPlace("common")
    setReloadKey(page.mineBannerReloadTick)
}

private fun AdEvent.bindAdBannerEvents(page: MainPage) {
    // Receiving an ad shows the banner; any error hides it, and both error arguments are ignored.
    setAdReceiveHandler { page.showAdBanner() }
    setAdErrorHandler { _, _ -> page.hideAdBanner() }
}

private fun MainPage.showAdBanner() {
    mineBannerVisible = true
}

private fun MainPage.hideAdBanner() {
    mineBannerVisible = false
}

private fun openPointsLog(page: MainPage) {
    page.openPage("pointslog")
}

private fun openTicketFeedback(page: MainPage) {
    page.openPage("ticket")
}

private fun openResourceManager(page: MainPage) {
    page.openPage("resourceManager")
}

private fun openAbout(page: MainPage) {
    page.openPage("about")
}

private fun MainPage.openPage(name: String) {
    (getPager().acquireModule<RouterModule>("KRRouterModule")).openPage(name, JSONObject())
}

/**
 * Returns its argument unchanged; every vif condition in this file passes through it.
 */
private fun asCondition(value: Boolean) = value
