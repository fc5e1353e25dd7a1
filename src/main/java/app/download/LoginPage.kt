/*
 * Builds an SMS login screen with a nav bar and a scrolling card that holds phone and code inputs,
 * a send-code button, a login button and an agreement row. Four observable fields hold the form
 * state: input handlers write phone and code, the checkbox flips agreeProtocol, and style blocks
 * read them back. sendCode and doLogin both check the agreement and an 11-character phone, then
 * launch a coroutine on Main and apply the result through setPagerTimeout with zero delay. A
 * successful send starts a 60-second countdown kept alive by chained tickCountdown timers. A
 * successful login refreshes SessionStore and then closes the page.
 */
package app.download

import app.access.SmsType
import app.access.coreLoginWithSms
import app.ad.BasePager
import app.ad.buildPopup
import app.ad.setPagerTimeout
import app.session.SessionStore
import app.session.ThemeColors
import app.sms.SmsCodeRequest
import app.sms.SmsCodeSender
import app.widget.TextChangeEvent
import app.widget.ValidatedInput
import app.widget.ValidatedInputAttr
import app.widget.addValidatedInput
import avc.ServerEnv
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Each builder extension creates one view and hands its styling to a matching style function. The
 * four observable fields below are the only state shared between the builders and the two network
 * actions.
 */
internal class LoginPage : BasePager() {
    /**
     * Holds the raw text of the phone input and is replaced on every change. Both actions require
     * exactly 11 characters.
     */
    internal var phone by observable("")
    /**
     * Holds the raw text of the code input. doLogin only requires that it is not blank.
     */
    internal var code by observable("")
    /**
     * Seconds left before another code can be requested, where 0 means idle. A successful send
     * sets it to 60 and tickCountdown lowers it. The send-code button's label and colors read it.
     */
    internal var countdown by observable(0)
    /**
     * Starts unticked, so both actions are refused with a message until the user taps the
     * checkbox.
     */
    internal var agreeProtocol by observable(false)

    override fun body(): ViewBuilder {
        return { buildRoot() }
    }

    override fun created() {
        super.created()
        // ServerEnv.initialize receives this pager only after the base created() has run.
        ServerEnv.initialize(this)
    }

    private fun ViewContainer<*, *>.buildRoot() {
        View { buildMainContent() }
    }

    private fun com.tencent.kuikly.core.views.DivView.buildMainContent() {
        attr { styleMainContent() }
        Row { buildNavBar() }
        Scroller { buildScroller() }
        // The popup is attached as the last child of the main view, after the nav bar and the
        // scroller.
        buildPopup(this, this@LoginPage)
    }

    private fun com.tencent.kuikly.core.views.DivAttr.styleMainContent() {
        flex(1f)
        backgroundColor(ThemeColors.pageBackground())
        // The top padding equals the status bar height from pagerData, so the nav bar starts below
        // the status bar.
        paddingTop(pagerData.statusBarHeight)
    }

    private fun com.tencent.kuikly.core.views.layout.RowView.buildNavBar() {
        attr { styleNavBar() }
        Button { buildBackButton() }
        Text { buildNavTitle() }
        Button { buildNavSpacer() }
    }

    private fun ContainerAttr.styleNavBar() {
        height(52f)
        backgroundColor(ThemeColors.pageBackground())
        flexDirectionRow()
        alignItemsCenter()
    }

    private fun com.tencent.kuikly.core.views.TextView.buildNavTitle() {
        attr { styleNavTitle() }
    }

    private fun com.tencent.kuikly.core.views.TextAttr.styleNavTitle() {
        flex(1f)
        fontSize(17f)
        color(ThemeColors.primaryTextColor())
        fontWeightBold()
        text("登录")
    }

    /**
     * A blank 52x52 button the same size as the back button, placed at the other end of the row,
     * so the flex(1f) title has equal widths on both sides.
     */
    private fun com.tencent.kuikly.core.views.compose.ButtonView.buildNavSpacer() {
        attr { styleNavSpacer() }
    }

    private fun com.tencent.kuikly.core.views.compose.ButtonAttr.styleNavSpacer() {
        size(52f, 52f)
        allCenter()
        titleAttr { styleSpacerTitle() }
    }

    private fun com.tencent.kuikly.core.views.TextAttr.styleSpacerTitle() {
        text(" ")
    }

    /**
     * Only the checkbox changes agreeProtocol. The two link texts just open pages, and the other
     * texts have no events.
     */
    private fun com.tencent.kuikly.core.views.layout.RowView.buildPrivacyRow() {
        attr { styleAgreeRow() }
        View { buildAgreeCheckbox() }
        Text { buildAgreeLabel() }
        Text { buildUserAgreementLink() }
        Text { buildAndLabel() }
        Text { buildPrivacyPolicyLink() }
    }

    private fun ContainerAttr.styleAgreeRow() {
        marginTop(18f)
        flexDirectionRow()
        alignItemsCenter()
    }

    private fun com.tencent.kuikly.core.views.DivView.buildAgreeCheckbox() {
        attr { styleAgreeCheckbox() }
        // The check mark is only rendered while agreeCondition() returns true, which means while
        // agreeProtocol is true.
        vif({ agreeCondition() }) { buildCheckMark() }
        event { bindAgreeCheckboxEvent() }
    }

    /**
     * Because this reads agreeProtocol, the checkbox restyles on every toggle. It gets a gradient
     * fill when ticked, and a surface fill with a 1 pt solid border when not.
     */
    private fun com.tencent.kuikly.core.views.DivAttr.styleAgreeCheckbox() {
        size(18f, 18f)
        borderRadius(9f)
        allCenter()
        if (agreeProtocol) {
            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(ThemeColors.primaryColor(), 0f), ColorStop(ThemeColors.primaryEndColor(), 1f))
        } else {
            backgroundColor(ThemeColors.surfaceColor())
            border(Border(1f, BorderStyle.SOLID, Color(0xFFD0D5DD)))
        }
    }

    private fun agreeCondition(): Boolean = agreeProtocol

    private fun com.tencent.kuikly.core.directives.ConditionView.buildCheckMark() {
        Text { buildCheckMarkText() }
    }

    private fun com.tencent.kuikly.core.views.TextView.buildCheckMarkText() {
        attr { styleCheckMarkText() }
    }

    private fun com.tencent.kuikly.core.views.TextAttr.styleCheckMarkText() {
        fontSize(11f)
        color(ThemeColors.surfaceColor())
        text("✓")
    }

    private fun com.tencent.kuikly.core.views.compose.ButtonView.buildBackButton() {
        attr { styleBackButton() }
        event { bindBackButtonEvent() }
    }

    private fun com.tencent.kuikly.core.views.compose.ButtonAttr.styleBackButton() {
        size(52f, 52f)
        allCenter()
        titleAttr { styleBackButtonTitle() }
    }

    private fun com.tencent.kuikly.core.views.TextAttr.styleBackButtonTitle() {
        text("‹")
        fontSize(28f)
        color(ThemeColors.primaryTextColor())
    }

    private fun com.tencent.kuikly.core.views.DivEvent.bindAgreeCheckboxEvent() {
        click { toggleAgreeProtocol() }
    }

    private fun com.tencent.kuikly.core.views.compose.ButtonEvent.bindBackButtonEvent() {
        click { onBackClick() }
    }

    /**
     * Flips the flag on each tap. Both the vif above and the checkbox style follow the new value.
     */
    private fun toggleAgreeProtocol() {
        agreeProtocol = !agreeProtocol
    }

    private fun onBackClick() {
        // Closes the page directly. Nothing in the form is kept.
        closePage()
    }

    private fun com.tencent.kuikly.core.views.TextView.buildAgreeLabel() {
        attr { styleAgreeLabel() }
    }

    private fun com.tencent.kuikly.core.views.TextAttr.styleAgreeLabel() {
        marginLeft(8f)
        fontSize(12f)
        color(ThemeColors.secondaryTextColor())
        text("已阅读并同意")
    }

    private fun com.tencent.kuikly.core.views.TextView.buildUserAgreementLink() {
        attr { styleUserAgreementLink() }
        event { bindUserAgreementEvent() }
    }

    private fun com.tencent.kuikly.core.views.TextAttr.styleUserAgreementLink() {
        fontSize(12f)
        color(ThemeColors.primaryColor())
        text("《用户协议》")
    }

    private fun com.tencent.kuikly.core.views.ScrollerView.buildScroller() {
        attr { styleScroller() }
        View { buildScrollContent() }
    }

    private fun com.tencent.kuikly.core.views.ScrollerAttr.styleScroller() {
        flex(1f)
    }

    private fun com.tencent.kuikly.core.views.DivView.buildScrollContent() {
        attr { styleScrollContent() }
        Text { buildWelcomeTitle() }
        Text { buildSubtitle() }
        View { buildFormSection() }
    }

    private fun com.tencent.kuikly.core.views.DivAttr.styleScrollContent() {
        marginTop(24f)
        margin(20f)
        padding(24f)
        borderRadius(20f)
        backgroundColor(ThemeColors.surfaceColor())
        boxShadow(ThemeColors.cardShadow())
    }

    private fun com.tencent.kuikly.core.views.TextEvent.bindUserAgreementEvent() {
        click { openUserAgreement() }
    }

    /**
     * Looks up the router module by name. The cast assumes the module registered as KRRouterModule
     * is a RouterModule; if it is not, the cast throws ClassCastException. The agreement page is
     * opened with an empty JSON object as its parameters.
     */
    private fun openUserAgreement() {
        (pager.acquireModule("KRRouterModule") as RouterModule)
            .openPage("agreement", com.tencent.kuikly.core.nvi.serialization.json.JSONObject())
    }

    private fun com.tencent.kuikly.core.views.TextView.buildWelcomeTitle() {
        attr { styleWelcomeTitle() }
    }

    private fun com.tencent.kuikly.core.views.TextView.buildAndLabel() {
        attr { styleAndLabel() }
    }

    private fun com.tencent.kuikly.core.views.TextAttr.styleWelcomeTitle() {
        fontSize(22f)
        color(ThemeColors.primaryTextColor())
        fontWeightBold()
        text("欢迎回来")
    }

    private fun com.tencent.kuikly.core.views.TextAttr.styleAndLabel() {
        fontSize(12f)
        color(ThemeColors.secondaryTextColor())
        text("和")
    }

    private fun com.tencent.kuikly.core.views.TextView.buildSubtitle() {
        attr { styleSubtitle() }
    }

    private fun com.tencent.kuikly.core.views.TextView.buildPrivacyPolicyLink() {
        attr { stylePrivacyPolicyLink() }
        event { bindPrivacyPolicyEvent() }
    }

    private fun com.tencent.kuikly.core.views.TextAttr.styleSubtitle() {
        marginTop(6f)
        fontSize(13f)
        color(ThemeColors.secondaryTextColor())
        text("登录后同步你的个人抓取资源")
    }

    private fun com.tencent.kuikly.core.views.TextAttr.stylePrivacyPolicyLink() {
        fontSize(12f)
        color(ThemeColors.primaryColor())
        text("《隐私政策》")
    }

    /**
     * Children appear top to bottom as: phone row, code row with the send button, login button,
     * register hint, agreement row.
     */
    private fun com.tencent.kuikly.core.views.DivView.buildFormSection() {
        attr { styleFormSection() }
        View { buildPhoneRow() }
        Row { buildCodeRow() }
        Button { buildLoginButton() }
        Text { buildRegisterHint() }
        Row { buildPrivacyRow() }
    }

    private fun com.tencent.kuikly.core.views.TextEvent.bindPrivacyPolicyEvent() {
        click { openPrivacyPolicy() }
    }

    /**
     * Uses the same router lookup and cast as openUserAgreement, but opens the privacy page, again
     * with empty parameters.
     */
    private fun openPrivacyPolicy() {
        (pager.acquireModule("KRRouterModule") as RouterModule)
            .openPage("privacy", com.tencent.kuikly.core.nvi.serialization.json.JSONObject())
    }

    private fun com.tencent.kuikly.core.views.DivAttr.styleFormSection() {
        marginTop(24f)
    }

    private fun com.tencent.kuikly.core.views.DivView.buildPhoneRow() {
        attr { stylePhoneRow() }
        Text { buildPhoneIcon() }
        addValidatedInput { buildPhoneInput() }
    }

    /**
     * The checks run in a fixed order, and each failure posts a message and returns: agreement
     * ticked, phone exactly 11 characters, code not blank. For example, with the box ticked, a
     * 10-character phone and an empty code, only the phone message is shown.
     */
    private fun doLogin() {
        if (!agreeProtocol) {
            postEvent("请先阅读并同意《用户协议》和《隐私政策》")
            return
        }
        // setMaxLength(11) only caps the input, so shorter entries must still be rejected here.
        // The check counts characters, not digits.
        if (phone.length != 11) {
            postEvent("请输入正确的手机号")
            return
        }
        if (code.isBlank()) {
            postEvent("请输入验证码")
            return
        }
        showLoading("登录中...")
        // The login call runs in a coroutine on Main. Its result goes to setPagerTimeout with zero
        // delay instead of being applied inside the coroutine. A null session from
        // coreLoginWithSms counts as failure, and the loading indicator is hidden in both
        // branches.
        GlobalScope.launch(Dispatchers.Main) {
            val session = coreLoginWithSms(phone, code)
            setPagerTimeout(this@LoginPage, 0) {
                hideLoading()
                if (session != null) {
                    // SessionStore is refreshed before the success message is posted, and the page
                    // closes 400 ms later instead of at once.
                    SessionStore.refresh()
                    postEvent("登录成功")
                    setPagerTimeout(this@LoginPage, 400) { closePage() }
                } else {
                    postEvent("登录失败，请检查验证码")
                }
            }
        }
    }

    private fun com.tencent.kuikly.core.views.TextAttr.styleKeyIcon() {
        fontSize(18f)
        marginRight(10f)
        text("🔑")
    }

    private fun ValidatedInput.buildCodeInput() {
        attr { styleCodeInput() }
        event { bindCodeInputEvent() }
    }

    private fun ValidatedInputAttr.styleCodeInput() {
        placeholder("请输入验证码")
        // The code input uses a number keyboard and is capped at 6 characters, but it is not
        // marked required. An empty code is caught only by doLogin.
        setNumberKeyboard(true)
        setMaxLength(6)
    }

    private fun TextChangeEvent.bindCodeInputEvent() {
        // Every text change overwrites code, so doLogin always reads the latest input.
        handler = { onCodeChanged(it) }
    }

    private fun onCodeChanged(value: String) {
        code = value
    }

    private fun com.tencent.kuikly.core.views.compose.ButtonView.buildSendCodeButton() {
        attr { styleSendCodeButton() }
        event { bindSendCodeEvent() }
    }

    private fun com.tencent.kuikly.core.views.compose.ButtonAttr.styleSendCodeButton() {
        height(54f)
        marginLeft(10f)
        padding(16f)
        borderRadius(14f)
        // Because this reads countdown, the button background changes on every tick: one color
        // while counting and another when idle.
        backgroundColor(if (countdown > 0) Color(0xFFF0F3F8) else Color(0xFFEAF4FF))
        titleAttr { styleSendCodeButtonTitle() }
    }

    private fun com.tencent.kuikly.core.views.TextAttr.styleSendCodeButtonTitle() {
        // While counting, the label shows the seconds left, so 42 becomes "42s". At 0 it switches
        // back to the request-code text.
        text(if (countdown > 0) "${countdown}s" else "获取验证码")
        fontSize(13f)
        color(if (countdown > 0) ThemeColors.secondaryTextColor() else ThemeColors.primaryColor())
        fontWeightBold()
    }

    private fun com.tencent.kuikly.core.views.compose.ButtonEvent.bindSendCodeEvent() {
        click { onSendCodeClick() }
    }

    /**
     * Every click reaches sendCode. Repeat requests are blocked by the countdown guard inside
     * sendCode, not by the button.
     */
    private fun onSendCodeClick() {
        sendCode()
    }

    private fun com.tencent.kuikly.core.views.compose.ButtonView.buildLoginButton() {
        attr { styleLoginButton() }
        event { bindLoginEvent() }
    }

    private fun com.tencent.kuikly.core.views.compose.ButtonAttr.styleLoginButton() {
        marginTop(26f)
        height(52f)
        borderRadius(26f)
        backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(ThemeColors.primaryColor(), 0f), ColorStop(ThemeColors.primaryEndColor(), 1f))
        boxShadow(BoxShadow(0f, 8f, 20f, Color(0x4D2B8CFF)))
        titleAttr { styleLoginButtonTitle() }
    }

    private fun com.tencent.kuikly.core.views.TextAttr.styleLoginButtonTitle() {
        text("立即登录")
        fontSize(17f)
        color(ThemeColors.surfaceColor())
        fontWeightBold()
    }

    private fun com.tencent.kuikly.core.views.compose.ButtonEvent.bindLoginEvent() {
        click { onLoginClick() }
    }

    private fun onLoginClick() {
        doLogin()
    }

    private fun com.tencent.kuikly.core.views.TextView.buildRegisterHint() {
        attr { styleRegisterHint() }
    }

    private fun com.tencent.kuikly.core.views.TextAttr.styleRegisterHint() {
        marginTop(12f)
        fontSize(11f)
        color(ThemeColors.secondaryTextColor())
        text("未注册的手机号将自动创建账号")
    }

    private fun com.tencent.kuikly.core.views.layout.RowView.buildCodeRow() {
        attr { styleCodeRow() }
        View { buildCodeCell() }
        Button { buildSendCodeButton() }
    }

    private fun ContainerAttr.styleCodeRow() {
        marginTop(14f)
        flexDirectionRow()
        alignItemsCenter()
    }

    private fun com.tencent.kuikly.core.views.DivView.buildCodeCell() {
        attr { styleCodeCell() }
        Text { buildKeyIconText() }
        addValidatedInput { buildCodeInput() }
    }

    private fun com.tencent.kuikly.core.views.DivAttr.styleCodeCell() {
        // flex(1f) lets the code cell take the width the send button leaves in the row.
        flex(1f)
        height(54f)
        borderRadius(14f)
        backgroundColor(ThemeColors.inputBackground())
        flexDirectionRow()
        alignItemsCenter()
        padding(16f)
    }

    private fun com.tencent.kuikly.core.views.TextView.buildKeyIconText() {
        attr { styleKeyIcon() }
    }

    private fun com.tencent.kuikly.core.views.TextView.buildPhoneIcon() {
        attr { stylePhoneIcon() }
    }

    private fun com.tencent.kuikly.core.views.TextAttr.stylePhoneIcon() {
        fontSize(18f)
        marginRight(10f)
        text("📱")
    }

    private fun ValidatedInput.buildPhoneInput() {
        attr { stylePhoneInput() }
        event { bindPhoneInputEvent() }
    }

    /**
     * The phone input is marked required and capped at 11 characters. The exact-length rule is
     * enforced in sendCode and doLogin.
     */
    private fun ValidatedInputAttr.stylePhoneInput() {
        placeholder("请输入手机号")
        setRequired(true)
        setMaxLength(11)
    }

    private fun TextChangeEvent.bindPhoneInputEvent() {
        // Each change replaces phone as typed, with no trimming or digit filtering.
        handler = { onPhoneChanged(it) }
    }

    private fun onPhoneChanged(value: String) {
        phone = value
    }

    private fun com.tencent.kuikly.core.views.DivAttr.stylePhoneRow() {
        height(54f)
        borderRadius(14f)
        backgroundColor(ThemeColors.inputBackground())
        flexDirectionRow()
        alignItemsCenter()
        padding(16f)
    }

    /**
     * Repeated sends are ignored while countdown is above 0. The agreement and phone checks match
     * doLogin's and post the same messages. The loading indicator is shown only after every guard
     * passes.
     */
    private fun sendCode() {
        // A countdown is still running: the code was just sent.
        if (countdown > 0) {
            return
        }
        if (!agreeProtocol) {
            postEvent("请先阅读并同意《用户协议》和《隐私政策》")
            return
        }
        if (phone.length != 11) {
            postEvent("请输入正确的手机号")
            return
        }
        showLoading("验证码发送中...")
        GlobalScope.launch(Dispatchers.Main) {
            // The request uses SmsType.CustomerSmsCode. send returns a Boolean, and only true
            // starts the countdown.
            val sent = SmsCodeSender().send(SmsCodeRequest(phone, type = SmsType.CustomerSmsCode))
            setPagerTimeout(this@LoginPage, 0) {
                hideLoading()
                if (sent) {
                    // Setting 60 before the first tick is scheduled 1000 ms later means the button
                    // shows "60s" right away.
                    countdown = 60
                    postEvent("验证码已发送")
                    setPagerTimeout(this@LoginPage, 1000) { tickCountdown() }
                } else {
                    postEvent("发送失败，请稍后重试")
                }
            }
        }
    }

    // Counts down once per second until zero.
    private fun tickCountdown() {
        // From 60, the chain decrements down to 1 over 59 ticks. The 60th tick sets 0 and
        // schedules nothing more, about 60 seconds after the send. Using <= also ends the chain if
        // countdown is already 0 or below.
        if (countdown <= 1) {
            countdown = 0
            return
        }
        countdown -= 1
        // The next tick is scheduled only after the decrement, so the label updates before each
        // one-second wait.
        setPagerTimeout(this, 1000) { tickCountdown() }
    }
}
