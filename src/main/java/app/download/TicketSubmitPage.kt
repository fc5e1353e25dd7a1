/*
 * Builds a form page for filing a support ticket and submits it. Each input writes its text into
 * an observable property of the page on every change. The submit button calls submitTicket, which
 * blocks repeat taps, runs validateForm, then sends the trimmed fields through AvcApi.ticketSubmit
 * in a coroutine on the main dispatcher. On a non-null response it broadcasts a custom event and
 * closes the page. The observable properties are the only state shared between the view tree and
 * the submit path: inputs write them, and submit and the reactive attributes read them.
 */
package app.download

import app.ad.BasePager
import app.session.SessionStore
import app.session.ThemeColors
import app.widget.AkInput
import avc.AvcApi
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import event.EventCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** 新建工单页 */
internal class TicketSubmitPage : BasePager() {

    /**
     * Selected category index. submitTicket uses it to index FeedbackViews.feedbackTypes, and the
     * hint below the fields appears only when it is 3. It defaults to 0, so the first category is
     * sent if no other is chosen.
     */
    internal var typeIndex by observable(0)
    internal var title by observable("")
    internal var content by observable("")
    internal var contactName by observable("")
    internal var contactPhone by observable("")
    internal var email by observable("")
    internal var relatedNo by observable("")
    /**
     * Set for the span of a request. submitTicket reads it to drop repeat taps, and it is
     * observable so the button title shows the in-progress label while a request is pending.
     */
    internal var submitting by observable(false)

    /**
     * Seeds the contact fields from the session. A user who never edits these inputs submits the
     * session nickname and phone as they are.
     */
    override fun created() {
        super.created()
        contactName = SessionStore.nickName
        contactPhone = SessionStore.phone
    }

    override fun body(): ViewBuilder {
        // Keeps a handle on the page, because inside the view DSL lambdas `this` is the view being
        // built, not the pager.
        val page = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground)
                    // Offsets the whole page by the status bar height so the header row starts
                    // below it.
                    paddingTop(page.pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.cardBackground)
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr {
                                text("‹")
                                fontSize(28f)
                                color(ThemeColors.textPrimary)
                            }
                        }
                        event { click { page.closePage() } }
                    }
                    Text {
                        attr {
                            flex(1f)
                            fontSize(17f)
                            color(ThemeColors.textPrimary)
                            fontWeightBold()
                            text("新建工单")
                        }
                    }
                    // Empty box the same size as the back button, mirroring its width on the other
                    // side of the title.
                    View { attr { size(52f, 52f) } }
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.cardBackground)
                            boxShadow(ThemeColors.cardShadow)
                        }
                        Text {
                            attr {
                                fontSize(15f)
                                fontWeightBold()
                                color(ThemeColors.textPrimary)
                                text("工单类型")
                            }
                        }
                        // Five category buttons in indices 0 through 4, laid out as a row of three
                        // and a row of two. Each index must exist in feedbackTypes, because
                        // submitTicket indexes that list directly.
                        Row {
                            attr { flexDirectionRow() }
                            FeedbackViews.addButton(this, page, 0)
                            FeedbackViews.addButton(this, page, 1)
                            FeedbackViews.addButton(this, page, 2)
                        }
                        Row {
                            attr { flexDirectionRow() }
                            FeedbackViews.addButton(this, page, 3)
                            FeedbackViews.addButton(this, page, 4)
                        }
                    }
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.cardBackground)
                            boxShadow(ThemeColors.cardShadow)
                        }
                        // The boolean marks required rows. The four rows passed true are exactly
                        // the four fields that validateForm checks for blank input.
                        FeedbackViews.addRow(this, "标题", true)
                        FeedbackViews.FieldBox(this) {
                            AkInput {
                                attr {
                                    flex(1f)
                                    placeholder("请简要描述问题（必填）")
                                    // Caps typing at 120 characters. validateForm repeats the same
                                    // limit as a separate check on the stored title.
                                    setMaxLength(120)
                                    backgroundColor(0xFFFFFFFF)
                                }
                                event {
                                    textDidChange {
                                        // Stores the raw text on every change. Whitespace is kept
                                        // here and trimmed only when the request is built.
                                        page.title = it
                                    }
                                }
                            }
                        }
                        FeedbackViews.addRow(this, "问题描述", true)
                        FeedbackViews.FieldBox(this) {
                            AkInput {
                                attr {
                                    flex(1f)
                                    placeholder("请详细描述遇到的问题或诉求（必填）")
                                    setMaxLength(5000)
                                    backgroundColor(0xFFFFFFFF)
                                }
                                event {
                                    textDidChange {
                                        page.content = it
                                    }
                                }
                            }
                        }
                        FeedbackViews.addRow(this, "联系人", true)
                        FeedbackViews.FieldBox(this) {
                            AkInput {
                                attr {
                                    flex(1f)
                                    placeholder("怎么称呼你（必填）")
                                    setMaxLength(60)
                                    backgroundColor(0xFFFFFFFF)
                                }
                                event {
                                    textDidChange {
                                        page.contactName = it
                                    }
                                }
                            }
                        }
                        FeedbackViews.addRow(this, "联系电话", true)
                        FeedbackViews.FieldBox(this) {
                            AkInput {
                                attr {
                                    flex(1f)
                                    placeholder("方便客服联系你（必填）")
                                    // Number keyboard with at most 11 characters. validateForm
                                    // only checks that the phone is not blank, so digit count and
                                    // format are enforced by nothing but this input.
                                    setNumberKeyboard(true)
                                    setMaxLength(11)
                                    backgroundColor(0xFFFFFFFF)
                                }
                                event {
                                    textDidChange {
                                        page.contactPhone = it
                                    }
                                }
                            }
                        }
                        FeedbackViews.addRow(this, "邮箱", false)
                        FeedbackViews.FieldBox(this) {
                            AkInput {
                                attr {
                                    flex(1f)
                                    placeholder("选填，用于接收处理结果")
                                    setMaxLength(120)
                                    backgroundColor(0xFFFFFFFF)
                                }
                                event {
                                    textDidChange {
                                        page.email = it
                                    }
                                }
                            }
                        }
                        FeedbackViews.addRow(this, "关联单号", false)
                        FeedbackViews.FieldBox(this) {
                            AkInput {
                                attr {
                                    flex(1f)
                                    placeholder("积分申诉/退款申请可填订单号")
                                    setMaxLength(60)
                                    backgroundColor(0xFFFFFFFF)
                                }
                                event {
                                    textDidChange {
                                        page.relatedNo = it
                                    }
                                }
                            }
                        }
                        // Re-evaluated when typeIndex changes, so the order-number hint appears
                        // only while category index 3 is selected.
                        vif({ page.typeIndex == 3 }) {
                            Text {
                                attr {
                                    marginTop(8f)
                                    fontSize(12f)
                                    color(Color(0xFFE6822A))
                                    text("积分支付订单号可以通过积分列表查询获取")
                                }
                            }
                        }
                    }
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                        }
                        Button {
                            attr {
                                flex(1f)
                                height(50f)
                                borderRadius(25f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM,
                                    ColorStop(ThemeColors.accentStart, 0f),
                                    ColorStop(ThemeColors.accentEnd, 1f),
                                )
                                titleAttr {
                                    text(if (page.submitting) "提交中…" else "提交工单")
                                    fontSize(16f)
                                    color(ThemeColors.cardBackground)
                                    fontWeightBold()
                                }
                            }
                            // Every tap goes to submitTicket. Taps made while a request is pending
                            // return immediately through its submitting guard.
                            event { click { page.submitTicket() } }
                        }
                    }
                    Text {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            fontSize(12f)
                            color(ThemeColors.textSecondary)
                            text("提交后可在「我的工单」中查看处理进度并追加补充信息，客服回复后也会同步展示。")
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the guard, validation and network call in that order. Only the first failing validation
     * message is shown, and the page closes only on a non-null response.
     */
    fun submitTicket() {
        if (submitting) {
            return
        }
        // validateForm returns an empty string when the form passes. Any other value is a message
        // for the user.
        val error = validateForm()
        if (error.isNotEmpty()) {
            postEvent(error)
            return
        }
        // Set before the coroutine is launched, so a second tap that arrives before the request
        // starts is already rejected.
        submitting = true
        showLoading("提交中...")
        // The main dispatcher keeps the observable writes, hideLoading, postEvent and closePage
        // that follow the call on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            val response = AvcApi.ticketSubmit(
                category = FeedbackViews.feedbackTypes[typeIndex].first,
                title = title.trim(),
                content = content.trim(),
                contactName = contactName.trim(),
                contactPhone = contactPhone.trim(),
                email = email.trim(),
                relatedNo = relatedNo.trim(),
            )
            // Resets the loading state before branching, so both success and failure leave the
            // button usable again.
            hideLoading()
            submitting = false
            // Any non-null response counts as success; its contents are not inspected. A null
            // response is the only failure signal handled here.
            if (response != null) {
                // Broadcasts under this event name before the page closes, so listeners registered
                // for it are notified of the new ticket.
                EventCenter.sendCustomEvent("avc_ticket_changed")
                postEvent("提交成功，可在我的工单中查看进度")
                closePage()
            } else {
                postEvent("提交失败，请稍后重试")
            }
        }
    }

    /**
     * Checks fields in a fixed order and returns the message for the first failure, or an empty
     * string when all pass. For example, a title of only spaces is blank and yields the title
     * prompt before content is looked at.
     */
    fun validateForm(): String {
        if (title.isBlank()) {
            return "请输入标题"
        }
        // Measures the untrimmed title. A 121-character title fails, although the input's 120 cap
        // normally stops it from getting that long.
        if (title.length > 120) {
            return "标题最多 120 字"
        }
        if (content.isBlank()) {
            return "请输入问题描述"
        }
        // Contact name and phone start with session values, so these checks fail only when the
        // user clears the prefilled text.
        if (contactName.isBlank()) {
            return "请输入联系人"
        }
        if (contactPhone.isBlank()) {
            return "请输入联系电话"
        }
        // Email is optional: whitespace-only input trims to empty and passes. Otherwise the only
        // test is whether it contains '@', so "a@b" passes and "ab" fails.
        if (email.trim().isNotEmpty() && !email.trim().contains('@')) {
            return "邮箱格式不正确"
        }
        return ""
    }
}
