/*
 * Turns numeric ticket type and status codes into display labels and colors, and draws the status
 * filter buttons for TicketListPage. Each button compares its tab's status with the page's
 * filterStatus to choose selected or normal colors. A click on a different tab stores that status
 * and calls reload.
 */
package app.download

import app.session.ThemeColors
import app.session.TimeFormatter
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.compose.Button

// Filter tabs for the ticket list; -1 shows tickets of every status.
internal val statusTabs = listOf(
    -1 to "全部",
    0 to "待处理",
    1 to "处理中",
    2 to "已解决",
    3 to "已拒绝",
    4 to "已关闭"
)

/**
 * index selects an entry of statusTabs, so it must lie in 0..5; for example, index 2 gives status
 * 1 with its label.
 */
internal fun ViewContainer<*, *>.renderStatusButton(
    listPage: TicketListPage,
    index: Int
) {
    val (status, label) = statusTabs[index]
    Button {
        attr {
            marginRight(8f)
            padding(7f, 12f, 7f, 12f)
            borderRadius(14f)
            backgroundColor(if (listPage.filterStatus == status) ThemeColors.selectedBackground() else ThemeColors.normalBackground())
            titleAttr {
                text(label)
                fontSize(13f)
                color(if (listPage.filterStatus == status) ThemeColors.selectedText() else ThemeColors.normalText())
            }
        }

        event {
            click {
                // Tapping the tab that is already active does nothing, so an unchanged filter
                // triggers no reload.
                if (listPage.filterStatus != status) {
                    listPage.filterStatus = status
                    listPage.reload()
                }
            }
        }
    }
}

// Timestamps come in seconds; the formatter expects milliseconds.
internal fun formatTimestamp(seconds: Long): String {
    return TimeFormatter.formatMillis(seconds * 1000L)
}

/**
 * Any code other than 1 to 4, such as 0 or 7, falls through to the last label.
 */
internal fun typeName(type: Int): String {
    return when (type) {
        1 -> "BUG反馈"
        2 -> "功能建议"
        3 -> "积分申诉"
        4 -> "退款申请"
        else -> "商务合作"
    }
}

internal fun typeTextColor(type: Int) = when (type) {
    1 -> Color(0xFFE04A4A)
    2 -> Color(0xFF2B6BE4)
    3 -> Color(0xFFE6822A)
    4 -> Color(0xFF7C4DFF)
    else -> Color(0xFF1FA88C)
}

internal fun typeBackgroundColor(type: Int) = when (type) {
    1 -> Color(0xFFFFF1F0)
    2 -> Color(0xFFEAF4FF)
    3 -> Color(0xFFFFF7E8)
    4 -> Color(0xFFF5F0FF)
    else -> Color(0xFFE8F8F5)
}

/**
 * Codes outside 0 to 3 all show as closed, including the -1 that statusTabs uses for all tickets.
 */
internal fun statusLabel(status: Int): String {
    return when (status) {
        0 -> "待处理"
        1 -> "处理中"
        2 -> "已解决"
        3 -> "已拒绝"
        else -> "已关闭"
    }
}

internal fun statusColor(status: Int) = when (status) {
    0 -> Color(0xFFE6822A)
    1 -> Color(0xFF2B6BE4)
    2 -> Color(0xFF3BA776)
    3 -> Color(0xFFE04A4A)
    else -> Color(0xFF909399)
}
