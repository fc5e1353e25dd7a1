/*
 * Appends ticket detail rows to a given parent container: a label and value pair, and a chat-style
 * reply bubble. Text colors come from ThemeColors, while bubble backgrounds and sender tags use
 * fixed ARGB colors. The reply row places an empty flex spacer on one side of its bubble, and the
 * sender decides which side.
 */
package app.download

import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.layout.Row

/**
 * A full-width colon is appended to the label, so 邮箱 is shown as 邮箱：.
 */
fun buildLabelRow(parent: ViewContainer<*, *>, label: String, value: String) {
    parent.Row {
        attr {
            // The email row is the first one, so it gets no top margin
            marginTop(if (label == "邮箱") 0f else 6f)
            flexDirectionRow()
        }
        Text {
            attr {
                fontSize(12f)
                color(ThemeColors.textSecondary())
                text("${label}：")
            }
        }
        Text {
            attr {
                // The value takes all the width left over after the label.
                flex(1f)
                fontSize(12f)
                color(ThemeColors.textPrimary())
                text(value)
            }
        }
    }
}

/**
 * Only sender 1 counts as a service reply; every other sender value is shown as the user's own
 * message.
 */
fun buildReplyRow(parent: ViewContainer<*, *>, t: TicketReply) {
    val isServiceReply = t.sender == 1
    parent.Row {
        attr {
            marginTop(14f)
            flexDirectionRow()
        }
        // For a user message the spacer comes first; with flex 1 against the bubble's flex 2, the
        // bubble fills the right two thirds.
        if (!isServiceReply) View {
            attr { flex(1f) }
        }
        View {
            attr {
                flex(2f)
                padding(12f)
                borderRadius(12f)
                backgroundColor(if (isServiceReply) Color(0xFFF5F7FB) else Color(0xFFE8F2FF))
            }
            Text {
                attr {
                    fontSize(12f)
                    color(if (isServiceReply) Color(0xFF2B6BE4) else Color(0xFF2B8CFF))
                    fontWeightBold()
                    text(if (isServiceReply) "客服回复" else "我")
                }
            }
            Text {
                attr {
                    marginTop(4f)
                    fontSize(13f)
                    color(ThemeColors.textPrimary())
                    lineHeight(20f)
                    text(t.content)
                }
            }
            Text {
                attr {
                    marginTop(4f)
                    fontSize(10f)
                    color(ThemeColors.textSecondary())
                    text(app.download.formatTimestamp(t.createdAt))
                }
            }
        }
        // Service replies get the spacer after the bubble, which keeps the bubble on the left two
        // thirds; each row has exactly one spacer.
        if (isServiceReply) View { attr { flex(1f) } }
    }
}
