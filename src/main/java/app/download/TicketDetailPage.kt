/*
 * Shows one support ticket, named by the page parameter ticketNo, as a summary card, a reply
 * history and a bottom bar for adding a reply. created reads ticketNo and calls loadDetail.
 * loadDetail fetches on the main dispatcher, maps the JSON into ticket and replies, then sets
 * loaded and loadState. Every card in body is gated on those observables. sendReply posts the
 * trimmed replyText, broadcasts "avc_ticket_changed" on success and calls loadDetail again, while
 * the sending flag blocks overlapping sends and changes the button caption.
 */
package app.download

import avc.AvcApi
import app.ad.BasePager
import app.session.ThemeColors
import app.widget.AkInput
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import event.EventCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 工单详情 + 沟通：概况卡 + 沟通记录 + 底部追加回复栏。
 */
class TicketDetailPage : BasePager() {

    // 0=加载中  1=已加载  2=加载失败
    private var loadState: Int by observable(0)
    /**
     * Placeholder with empty strings, category 1 and status 0 until loadDetail replaces it. Body
     * reads it only inside blocks that require loadState == 1, so the placeholder values are never
     * rendered.
     */
    var ticket: TicketFull by observable(TicketFull("", 1, "", "", "", "", "", "", 0, 0L))
    /**
     * Set true on the first successful load and never reset in this class. Together with loadState
     * == 1 it gates every content block.
     */
    var loaded: Boolean by observable(false)
    /**
     * Observable list, so diffUpdate in loadDetail refreshes both the count title and the
     * vforIndex rows.
     */
    val replies by observableList<TicketReply>()

    /**
     * Plain field, not observable. It is written once in created and reused by every reload and
     * every sendReply call.
     */
    private var ticketNo: String = ""
    /**
     * Mirrors the input field through onTextChange. sendReply reads it and trims it only at send
     * time.
     */
    internal var replyText: String by observable("")
    /**
     * True from the start of a send until AvcApi.ticketReply returns. It guards against double
     * submits and switches the button caption.
     */
    internal var sending: Boolean by observable(false)

    override fun created() {
        super.created()
        // A missing key yields an empty string, which loadDetail treats as a failure without
        // making a request.
        ticketNo = pagerData.params.optString("ticketNo", "")
        loadDetail()
    }

    fun loadDetail() {
        // The empty-number case sets the failure state with no request and no toast, so the retry
        // link just repeats this branch.
        if (ticketNo.isEmpty()) { loadState = 2; return }
        showLoading()
        // Runs on Dispatchers.Main so that the observable assignments made after
        // AvcApi.ticketDetail returns happen on the UI thread. hideLoading is called first on
        // every path.
        GlobalScope.launch(Dispatchers.Main) {
            val json = AvcApi.ticketDetail(ticketNo)
            hideLoading()
            // A null response sets the failure state and shows a generic retry toast. ticket and
            // replies keep their previous values.
            if (json == null) {
                loadState = 2
                postEvent("加载失败，请重试")
                return@launch
            }
            val t = json.optJSONObject("ticket")
            // A response without a "ticket" object is treated as a missing ticket, with its own
            // toast.
            if (t == null) {
                loadState = 2
                postEvent("工单不存在")
                return@launch
            }
            // Every field goes through an opt* default, so a missing key becomes "" or 0. Category
            // defaults to 1 while status defaults to 0.
            ticket = TicketFull(
                ticketNo = t.optString("ticketNo", ""),
                category = t.optInt("category", 1),
                title = t.optString("title", ""),
                content = t.optString("content", ""),
                contactName = t.optString("contactName", ""),
                contactPhone = t.optString("contactPhone", ""),
                email = t.optString("email", ""),
                relatedNo = t.optString("relatedNo", ""),
                status = t.optInt("status", 0),
                createdAt = t.optLong("createdAt", 0L),
            )
            // The full list is built first, so the observable list is updated in one diffUpdate
            // call rather than one item at a time.
            val list = ArrayList<TicketReply>()
            val arr = json.optJSONArray("replies")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped. For example, [obj, "x", obj] gives
                    // 2 replies, and a missing "replies" array gives an empty list, which clears
                    // the old rows.
                    val r = arr.optJSONObject(i) ?: continue
                    list.add(
                        TicketReply(
                            sender = r.optInt("sender", 0),
                            content = r.optString("content", ""),
                            createdAt = r.optLong("createdAt", 0L),
                        ),
                    )
                }
            }
            // Brings the observable list in line with the new one, so the rows and the count title
            // follow.
            replies.diffUpdate(list)
            // Set only after ticket and replies are filled, so the cards appear with their data
            // already in place.
            loaded = true
            loadState = 1
        }
    }

    /**
     * The blank check comes before the sending check, so a blank tap during a send still shows the
     * prompt toast.
     */
    fun sendReply() {
        val content = replyText.trim()
        if (content.isEmpty()) { postEvent("请输入回复内容"); return }
        if (sending) return
        // Set before the coroutine starts, so a second tap before the response returns at the
        // sending check above.
        sending = true
        showLoading("发送中...")
        GlobalScope.launch(Dispatchers.Main) {
            val ok = AvcApi.ticketReply(ticketNo, content)
            hideLoading()
            // Reset before the result is checked, so a failed send re-enables sending as well.
            sending = false
            // Any non-null result counts as success; its contents are not inspected.
            if (ok != null) {
                replyText = ""
                // 广播工单变更事件
                EventCenter.sendCustomEvent("avc_ticket_changed")
                postEvent("已提交")
                // Reloads ticket and replies. This calls showLoading again and may change the
                // status, which decides whether this reply bar stays visible.
                loadDetail()
            } else {
                postEvent("发送失败，请稍后重试")
            }
        }
    }

    /**
     * The root column is laid out as status-bar padding, then a fixed nav row, then a Scroller
     * that takes the remaining height, then the reply bar pinned below the Scroller.
     */
    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground)
                    // Pads by the status bar height so the nav row is placed below it.
                    paddingTop(pagerData.statusBarHeight)
                }

                // ── 顶部导航栏（含返回按钮）──
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.surface)
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f)
                            titleAttr {
                                text("‹")
                                fontSize(28f)
                                color(ThemeColors.textPrimary)
                            }
                            allCenter()
                        }
                        // The back button only closes the page and does not cancel an in-flight
                        // load or send.
                        event { click { closePage() } }
                    }
                    Text {
                        attr {
                            flex(1f)
                            fontSize(17f)
                            color(ThemeColors.textPrimary)
                            fontWeightBold()
                            text("工单详情")
                        }
                    }
                    // 右侧占位
                    View { attr { size(52f, 52f) } }
                }

                // The Scroller fills the space between the nav row and the reply bar. While
                // loadState is 0, none of its vif blocks match, so only the bottom spacer is
                // inside it.
                Scroller {
                    attr { flex(1f) }

                    // 加载失败兜底
                    vif({ loadState == 2 }) {
                        View {
                            attr {
                                marginTop(120f)
                                allCenter()
                            }
                            Text {
                                attr {
                                    fontSize(14f)
                                    color(ThemeColors.textSecondary)
                                    text("加载失败，请重试")
                                }
                            }
                            Text {
                                attr {
                                    marginTop(12f)
                                    fontSize(13f)
                                    color(ThemeColors.accent)
                                    text("重新加载")
                                }
                                // Retry calls loadDetail, which leaves loadState at 2 until a load
                                // succeeds, so this block stays visible during the retry.
                                event { click { loadDetail() } }
                            }
                        }
                    }

                    // ── 概况卡 ──
                    vif({ loadState == 1 && loaded }) {
                        // The summary card holds the category tag and status on one row, then the
                        // title, content, optional contact rows and a footer line.
                        View {
                            attr {
                                margin(16f)
                                marginTop(12f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.surface)
                                boxShadow(ThemeColors.cardShadow)
                            }
                            Row {
                                attr { flexDirectionRow(); alignItemsCenter() }
                                View {
                                    attr {
                                        padding(3f, 8f, 3f, 8f)
                                        borderRadius(6f)
                                        backgroundColor(typeBackgroundColor(ticket.category))
                                    }
                                    Text {
                                        attr {
                                            fontSize(11f)
                                            color(typeTextColor(ticket.category))
                                            fontWeightBold()
                                            text(typeName(ticket.category))
                                        }
                                    }
                                }
                                View { attr { flex(1f) } }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(statusColor(ticket.status))
                                        fontWeightBold()
                                        text(statusLabel(ticket.status))
                                    }
                                }
                            }
                            Text {
                                attr {
                                    marginTop(10f)
                                    fontSize(16f)
                                    color(ThemeColors.textPrimary)
                                    fontWeightBold()
                                    text(ticket.title)
                                }
                            }
                            Text {
                                attr {
                                    marginTop(8f)
                                    fontSize(14f)
                                    color(ThemeColors.textPrimary)
                                    lineHeight(22f)
                                    text(ticket.content)
                                }
                            }
                            // The divider and wrapper appear only if at least one of email or
                            // relatedNo is non-empty. Each row then checks its own field.
                            vif({ ticket.email.isNotEmpty() || ticket.relatedNo.isNotEmpty() }) {
                                View {
                                    attr { marginTop(10f) }
                                    View { attr { height(0.5f); backgroundColor(Color(0xFFF0F1F4L)) } }
                                    View {
                                        attr { paddingTop(10f) }
                                        vif({ ticket.email.isNotEmpty() }) {
                                            buildLabelRow(this, "邮箱", ticket.email)
                                        }
                                        vif({ ticket.relatedNo.isNotEmpty() }) {
                                            buildLabelRow(this, "关联单号", ticket.relatedNo)
                                        }
                                    }
                                }
                            }
                            Text {
                                attr {
                                    marginTop(10f)
                                    fontSize(11f)
                                    color(ThemeColors.textSecondary)
                                    // createdAt is 0L when the server omitted it, and it is passed
                                    // to formatTimestamp as is.
                                    text("工单号 ${ticket.ticketNo} · 创建于 ${formatTimestamp(ticket.createdAt)}")
                                }
                            }
                        }
                    }

                    // ── 沟通记录 ──
                    vif({ loadState == 1 && loaded }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.surface)
                                boxShadow(ThemeColors.cardShadow)
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    fontWeightBold()
                                    color(ThemeColors.textPrimary)
                                    // Reads replies.size, so the count in the title follows each
                                    // diffUpdate.
                                    text("沟通记录（${replies.size}）")
                                }
                            }
                            vif({ replies.isEmpty() }) {
                                Text {
                                    attr {
                                        marginTop(14f)
                                        fontSize(13f)
                                        color(ThemeColors.textSecondary)
                                        text("暂无沟通记录，如有补充信息可在下方留言")
                                    }
                                }
                            }
                            // The index arguments are unused; each reply is rendered by
                            // buildReplyRow into this card.
                            vforIndex({ replies }) { r, _, _ ->
                                buildReplyRow(this, r)
                            }
                        }
                    }

                    // 已关闭提示
                    vif({ loadState == 1 && loaded && ticket.status == 4 }) {
                        // Shown only for status 4, while the reply bar is gated on status != 4, so
                        // once loaded exactly one of the two appears.
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(14f)
                                borderRadius(12f)
                                backgroundColor(ThemeColors.mutedBackground)
                                allCenter()
                            }
                            Text {
                                attr {
                                    fontSize(12f)
                                    color(ThemeColors.textSecondary)
                                    text("工单已关闭，如仍有问题请重新提交工单")
                                }
                            }
                        }
                    }

                    // A fixed 16f spacer keeps the last card clear of the Scroller's bottom edge.
                    View { attr { height(16f) } }
                }

                // ── 底部追加回复栏 ──
                vif({ loadState == 1 && loaded && ticket.status != 4 }) {
                    // Placed outside the Scroller so that it stays fixed at the bottom while the
                    // history scrolls.
                    Row {
                        attr {
                            backgroundColor(ThemeColors.surface)
                            paddingTop(8f)
                            paddingBottom(8f)
                            paddingLeft(16f)
                            paddingRight(16f)
                            flexDirectionRow()
                            alignItemsCenter()
                        }
                        View {
                            attr {
                                flex(1f)
                                height(42f)
                                borderRadius(21f)
                                backgroundColor(ThemeColors.mutedBackground)
                                flexDirectionRow()
                                alignItemsCenter()
                                padding(0f, 14f, 0f, 14f)
                            }
                            AkInput {
                                attr {
                                    flex(1f)
                                    placeholder("追加回复…")
                                    // Caps reply input at 5000 characters.
                                    setMaxLength(5000)
                                    setBackgroundColor(0xFFF5F7FBL)
                                }
                                event {
                                    // Every edit overwrites replyText, including whitespace-only
                                    // text, which sendReply rejects after trimming.
                                    onTextChange { s -> replyText = s }
                                }
                            }
                        }
                        Button {
                            attr {
                                marginLeft(10f)
                                height(38f)
                                padding(0f, 18f, 0f, 18f)
                                borderRadius(19f)
                                backgroundColor(ThemeColors.accent)
                                titleAttr {
                                    // The caption changes to "…" while sending. Taps during that
                                    // time still reach sendReply, which ignores them through the
                                    // sending check.
                                    text(if (sending) "…" else "发送")
                                    fontSize(14f)
                                    color(ThemeColors.surface)
                                    fontWeightBold()
                                }
                            }
                            // Validation, the double-send guard and the reload all happen inside
                            // sendReply; the button only triggers it.
                            event { click { sendReply() } }
                        }
                    }
                }
            }
        }
    }
}
