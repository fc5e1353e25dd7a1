/*
 * Builds the Kuikly views for the task list page: a confirmation popup for adding a result to the
 * cache, a bottom delete bar for batch mode, and one card per task row. Every builder reads state
 * straight from the ToolTaskListPage it is given (confirmTask, batchMode, selectedKeys,
 * downloadingId, isSelected), so labels and colours follow that state. vif gates the popup, the
 * delete bar and the per-row checkbox. Each click is handed back to the page through the small
 * handlers at the end, which clear confirmTask or call startDownload, deleteSelected,
 * toggleSelection or onItemClick.
 */
package app.audio2

import app.session.ThemeColors
import app.session.TimeFormatter
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivEvent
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

/**
 * Renders the batch-mode delete bar through renderPopupContainer; nothing appears unless
 * page.batchMode is true.
 */
internal fun ViewContainer<*, *>.renderResultSection(page: ToolTaskListPage) {
    renderPopupContainer(page)
}

/**
 * Shows the download confirmation popup only while page.confirmTask is non-null. The condition is
 * passed to vif as a lambda rather than as a value, so vif evaluates it itself.
 */
internal fun ViewContainer<*, *>.renderResultPanel(page: ToolTaskListPage) {
    vif(
        {
            hasSelectedResult(page)
        },
        {
            renderActionBar(page)
        }
    )
}

/**
 * Builds one task card for the given row; its checkbox slot appears only in batch mode.
 */
internal fun ViewContainer<*, *>.renderTaskRow(page: ToolTaskListPage, item: TaskRow) {
    renderItemRow(page, item)
}

private fun ViewContainer<*, *>.renderActionBar(page: ToolTaskListPage) {
    View {
        buildOverlay(page)
    }
}

/**
 * A dimmed layer covering the container, with the popup card as its child; the layer's centring
 * props place the card in the middle.
 */
private fun DivView.buildOverlay(page: ToolTaskListPage) {
    attr {
        applyOverlayAttr()
    }

    event {
        bindOverlayClick()
    }

    View {
        buildPopupBody(page)
    }
}

private fun DivAttr.applyOverlayAttr() {
    // Absolute positioning with all four edges at 0 stretches the layer over its parent. zIndex
    // 1000 raises it above siblings with lower z values.
    positionAbsolute()
    top(0f)
    left(0f)
    right(0f)
    bottom(0f)
    zIndex(1000)
    // ARGB colour: black with partial alpha, so the content behind stays faintly visible.
    backgroundColor(Color(0x52000000))
    alignItemsCenter()
    justifyContentCenter()
}

private fun DivEvent.bindOverlayClick() {
    // Swallows taps on the dimmed backdrop.
    click {
    }
}

/**
 * Title, message and the button row are added in this order, so they stack in this order inside
 * the card.
 */
private fun DivView.buildPopupBody(page: ToolTaskListPage) {
    attr {
        applyPopupAttr()
    }

    Text {
        buildPopupTitle()
    }

    Text {
        buildPopupMessage(page)
    }

    Row {
        buildActionRow(page)
    }
}

private fun DivAttr.applyPopupAttr() {
    width(300f)
    borderRadius(24f)
    backgroundColor(ThemeColors.surface())
    paddingTop(26f)
    paddingBottom(22f)
    paddingLeft(24f)
    paddingRight(24f)
    boxShadow(BoxShadow(0f, 16f, 48f, Color(0x2E000000)))
}

private fun TextView.buildPopupTitle() {
    attr {
        applyPopupTitleAttr()
    }
}

private fun TextAttr.applyPopupTitleAttr() {
    fontSize(17f)
    fontWeightBold()
    color(ThemeColors.textPrimary())
    text("下载处理结果")
}

private fun TextView.buildPopupMessage(page: ToolTaskListPage) {
    attr {
        applyPopupMessageAttr(page)
    }
}

private fun TextAttr.applyPopupMessageAttr(page: ToolTaskListPage) {
    marginTop(12f)
    fontSize(14f)
    lineHeight(21f)
    color(ThemeColors.textSecondary())
    // Copied into a local because a property of another object cannot be smart-cast; the null
    // check and the reads below then all see the same value.
    val confirm = page.confirmTask
    // The detailed message needs a task with expireTs above 0. expireTs is in seconds and is
    // scaled to milliseconds, so expireTs 1,700 reaches formatTime as 1,700,000. An empty name
    // falls back to the generic result label. A null task or an expireTs of 0 or less gives the
    // short question with no time.
    text(
        if (confirm != null && confirm.expireTs > 0L) "是否将「${confirm.name.ifEmpty { "处理结果" }}」添加到缓存中？\n" +
            "结果将于 ${TimeFormatter.formatTime(confirm.expireTs * 1000)} 后失效"
        else
            "是否将处理结果添加到缓存中？"
    )
}

private fun RowView.buildActionRow(page: ToolTaskListPage) {
    attr {
        applyActionRowAttr()
    }

    Button {
        buildCancelButton(page)
    }

    Button {
        buildDownloadButton(page)
    }
}

private fun ContainerAttr.applyActionRowAttr() {
    marginTop(24f)
    // Both buttons have flex 1, so they split the row width equally; the cancel button's 12f right
    // margin is the only gap between them.
    flexDirectionRow()
}

private fun ButtonView.buildCancelButton(page: ToolTaskListPage) {
    attr {
        applyCancelButtonAttr()
    }

    event {
        bindCancelClick(page)
    }
}

private fun ButtonAttr.applyCancelButtonAttr() {
    flex(1f)
    height(44f)
    marginRight(12f)
    // The radius is half the 44f height, which rounds the ends into a pill.
    borderRadius(22f)
    backgroundColor(Color(0xFFF4F5F7))
    allCenter()

    titleAttr {
        applyCancelTitleAttr()
    }
}

private fun ButtonEvent.bindCancelClick(page: ToolTaskListPage) {
    click {
        // Cancel only clears confirmTask, which makes the vif in renderResultPanel remove the
        // popup; no download is started.
        onCancelClick(page)
    }
}

private fun TextAttr.applyCancelTitleAttr() {
    text("取消")
    fontSize(15f)
    color(Color(0xFF646A73))
    fontWeightBold()
}

private fun ButtonView.buildDownloadButton(page: ToolTaskListPage) {
    attr {
        applyDownloadButtonAttr()
    }

    event {
        bindDownloadClick(page)
    }
}

private fun ButtonAttr.applyDownloadButtonAttr() {
    flex(1f)
    height(44f)
    borderRadius(22f)
    backgroundLinearGradient(
        Direction.TO_BOTTOM,
        ColorStop(ThemeColors.accent(), 0f),
        ColorStop(ThemeColors.accentEnd(), 1f)
    )
    allCenter()

    titleAttr {
        applyDownloadTitleAttr()
    }
}

private fun ButtonEvent.bindDownloadClick(page: ToolTaskListPage) {
    click {
        // The popup is not closed here; it goes away only when confirmTask becomes null.
        onDownloadClick(page)
    }
}

private fun TextAttr.applyDownloadTitleAttr() {
    text("下载")
    fontSize(15f)
    color(ThemeColors.surface())
    fontWeightBold()
}

private fun ViewContainer<*, *>.renderPopupContainer(page: ToolTaskListPage) {
    vif(
        {
            // Uses the same batchMode flag as the row checkboxes, so the bar and the checkboxes
            // appear and disappear together.
            hasSelectedItems(page)
        },
        {
            renderDeleteBar(page)
        }
    )
}

private fun ConditionView.renderDeleteBar(page: ToolTaskListPage) {
    View {
        buildDeleteBar(page)
    }
}

private fun DivView.buildDeleteBar(page: ToolTaskListPage) {
    attr {
        applyDeleteBarAttr()
    }

    Button {
        buildDeleteButton(page)
    }
}

private fun DivAttr.applyDeleteBarAttr() {
    // Pinned to the bottom edge across the full width. The near-opaque white background keeps the
    // button readable over whatever lies beneath.
    positionAbsolute()
    left(0f)
    right(0f)
    bottom(0f)
    paddingBottom(20f)
    paddingTop(12f)
    paddingLeft(24f)
    paddingRight(24f)
    backgroundColor(Color(0xF7FFFFFF))
    flexDirectionRow()
    alignItemsCenter()
    justifyContentCenter()
}

private fun ButtonView.buildDeleteButton(page: ToolTaskListPage) {
    attr {
        applyDeleteButtonAttr(page)
    }

    event {
        bindDeleteClick(page)
    }
}

private fun ButtonAttr.applyDeleteButtonAttr(page: ToolTaskListPage) {
    flex(1f)
    height(46f)
    // The radius is half the 46f height, which gives pill ends.
    borderRadius(23f)
    backgroundLinearGradient(
        Direction.TO_BOTTOM,
        ColorStop(Color(0xFFFF6A5B), 0f),
        ColorStop(Color(0xFFE6453A), 1f)
    )
    allCenter()

    titleAttr {
        applyDeleteTitleAttr(page)
    }
}

private fun TextAttr.applyDeleteTitleAttr(page: ToolTaskListPage) {
    // With no keys selected the label is the plain delete text; otherwise it carries the count, so
    // three keys give "删除已选 3 项". The button is still shown and still calls deleteSelected when
    // the set is empty.
    text(if (page.selectedKeys.isEmpty()) "删除" else "删除已选 ${page.selectedKeys.size} 项")
    fontSize(15f)
    color(ThemeColors.surface())
    fontWeightBold()
}

private fun ButtonEvent.bindDeleteClick(page: ToolTaskListPage) {
    click {
        onDeleteClick(page)
    }
}

private fun ViewContainer<*, *>.renderItemRow(page: ToolTaskListPage, item: TaskRow) {
    Row {
        buildItemRowContents(page, item)
    }
}

private fun RowView.buildItemRowContents(page: ToolTaskListPage, item: TaskRow) {
    attr {
        applyItemRowAttr()
    }

    // The slot comes before the card. In batch mode it pushes the card right by its 28f width plus
    // 8f margin; outside batch mode nothing is inserted and the card fills the row.
    renderCheckboxSlot(page, item)

    Row {
        buildItemContent(item, page)
    }
}

private fun ContainerAttr.applyItemRowAttr() {
    // margin(16f) sets all four sides and marginTop(0f) then overrides the top only. Reversing the
    // two calls would put the 16f top margin back.
    margin(16f)
    marginTop(0f)
    borderRadius(16f)
    alignItemsCenter()
}

private fun ViewContainer<*, *>.renderCheckboxSlot(page: ToolTaskListPage, item: TaskRow) {
    vif(
        {
            hasSelectedItems(page)
        },
        {
            buildCheckbox(page, item)
        }
    )
}

private fun ConditionView.buildCheckbox(page: ToolTaskListPage, item: TaskRow) {
    View {
        buildCheckMark(page, item)
    }
}

private fun DivView.buildCheckMark(page: ToolTaskListPage, item: TaskRow) {
    attr {
        applyCheckSlotAttr()
    }

    View {
        buildCheckCircle(page, item)
    }

    event {
        // The click is bound on the 28f slot, not only on the 22f circle, so the whole slot width
        // is a tap target.
        bindCheckboxClick(page, item)
    }
}

private fun DivAttr.applyCheckSlotAttr() {
    width(28f)
    marginRight(8f)
    allCenter()
}

private fun DivView.buildCheckCircle(page: ToolTaskListPage, item: TaskRow) {
    attr {
        applyCheckboxAttr(page, item)
    }

    Text {
        buildCheckMarkText()
    }
}

private fun DivAttr.applyCheckboxAttr(page: ToolTaskListPage, item: TaskRow) {
    size(22f, 22f)
    // A radius of 11f on a 22f square turns the checkbox into a circle.
    borderRadius(11f)
    // isSelected is checked for the border and for both gradient stops. When the row is unselected
    // both stops are surface, so the fill is flat and the grey border outlines an empty circle.
    border(Border(1.5f, BorderStyle.SOLID, if (page.isSelected(item.key)) ThemeColors.accent() else Color(0xFFC9CDD4)))
    backgroundLinearGradient(
        Direction.TO_BOTTOM_RIGHT,
        ColorStop(if (page.isSelected(item.key)) ThemeColors.accentStart() else ThemeColors.surface(), 0f),
        ColorStop(if (page.isSelected(item.key)) ThemeColors.accentEnd() else ThemeColors.surface(), 1f)
    )
    allCenter()
}

private fun TextView.buildCheckMarkText() {
    attr {
        applyCheckMarkTextAttr()
    }
}

private fun TextAttr.applyCheckMarkTextAttr() {
    fontSize(13f)
    color(ThemeColors.surface())
    fontWeightBold()
    // The mark is always drawn. On an unselected circle it is surface-coloured on a surface fill,
    // so it cannot be seen.
    text("✓")
}

private fun DivEvent.bindCheckboxClick(page: ToolTaskListPage, item: TaskRow) {
    click {
        onCheckboxClick(page, item)
    }
}

private fun RowView.buildItemContent(item: TaskRow, page: ToolTaskListPage) {
    attr {
        applyItemContentAttr()
    }

    Row {
        buildItemInner(item, page)
    }

    // Bound on the card, not on the checkbox slot, so tapping the card calls onItemClick and does
    // not toggle selection.
    event {
        bindRowClick(page, item)
    }
}

private fun ContainerAttr.applyItemContentAttr() {
    flex(1f)
    borderRadius(16f)
    backgroundColor(ThemeColors.surface())
    boxShadow(ThemeColors.cardShadow())
    flexDirectionRow()
    alignItemsCenter()
}

private fun RowView.buildItemInner(item: TaskRow, page: ToolTaskListPage) {
    attr {
        applyItemInnerAttr(item)
    }

    View {
        buildIconBox(item)
    }

    View {
        buildInfoColumn(item)
    }

    View {
        buildResultRow(item, page)
    }
}

private fun ContainerAttr.applyItemInnerAttr(item: TaskRow) {
    flex(1f)
    padding(14f)
    flexDirectionRow()
    alignItemsCenter()
    // Opacity on this container dims everything inside it, badges included, for expired rows.
    opacity(if (item.isExpired) 0.55f else 1f)
}

private fun DivView.buildIconBox(item: TaskRow) {
    attr {
        applyIconBoxAttr()
    }

    Text {
        buildPlayIcon(item)
    }
}

private fun DivAttr.applyIconBoxAttr() {
    size(46f, 46f)
    borderRadius(12f)
    backgroundLinearGradient(
        Direction.TO_BOTTOM_RIGHT,
        ColorStop(ThemeColors.accentStart(), 0f),
        ColorStop(ThemeColors.accentEnd(), 1f)
    )
    allCenter()
}

private fun TextView.buildPlayIcon(item: TaskRow) {
    attr {
        applyPlayIconAttr(item)
    }
}

private fun TextAttr.applyPlayIconAttr(item: TaskRow) {
    fontSize(19f)
    color(ThemeColors.surface())
    // Matches displayName exactly. Any other value, including an empty one, gets the play glyph.
    text(
        when (item.displayName) {
            "audio" -> "♪"
            "image" -> "▣"
            else -> "▶"
        }
    )
}

private fun DivView.buildInfoColumn(item: TaskRow) {
    attr {
        // flex 1 lets the text column take the space between the 46f icon and the badge column,
        // which keeps the badges at the right edge.
        applyTitleSpacerAttr()
    }

    Text {
        buildItemNameText(item)
    }

    Text {
        buildStatusText(item)
    }

    Text {
        buildExpiryText(item)
    }
}

private fun TextView.buildItemNameText(item: TaskRow) {
    attr {
        applyItemNameAttr(item)
    }
}

private fun TextAttr.applyItemNameAttr(item: TaskRow) {
    fontSize(15f)
    color(ThemeColors.textPrimary())
    fontWeightBold()
    // Limited to one line so a long funcTitle cannot make the card taller.
    lines(1)
    text(item.funcTitle)
}

private fun DivAttr.applyTitleSpacerAttr() {
    marginLeft(12f)
    flex(1f)
}

private fun TextView.buildStatusText(item: TaskRow) {
    attr {
        applyStatusTextAttr(item)
    }
}

private fun TextAttr.applyStatusTextAttr(item: TaskRow) {
    marginTop(4f)
    fontSize(12f)
    color(ThemeColors.textSecondary())
    lines(1)
    // The branch order matters because expiry is checked first, so an expired row never shows its
    // name or error. A server status that is not success, fail or timeout is reported as
    // still processing.
    text(
        when {
            item.isExpired -> "结果已失效"
            // For example, a successful server row with an empty name shows "处理完成", and a
            // "timeout" row with error "x" shows "x".
            item.isServer && item.status == "success" -> item.name.ifEmpty { "处理完成" }
            item.isServer && (item.status == "fail" || item.status == "timeout") -> item.error.ifEmpty { "处理失败" }
            item.isServer -> "服务端处理中…"
            else -> item.name.ifEmpty { "本地处理结果" }
        }
    )
}

private fun TextView.buildExpiryText(item: TaskRow) {
    attr {
        applyExpiryTextAttr(item)
    }
}

private fun TextAttr.applyExpiryTextAttr(item: TaskRow) {
    marginTop(4f)
    fontSize(11f)
    color(ThemeColors.textSecondary())
    // The expiry date shows only for a server, successful, unexpired row with a positive
    // expireTs, and that value is seconds scaled by 1000. Every other row shows timeMs, which is
    // passed to formatTime unscaled.
    text(
        if (item.isServer && item.status == "success" && !item.isExpired && item.expireTs > 0L)
            "到期 ${TimeFormatter.formatTime(item.expireTs * 1000)}"
        else
            TimeFormatter.formatTime(item.timeMs)
    )
}

private fun DivView.buildResultRow(item: TaskRow, page: ToolTaskListPage) {
    attr {
        applyColumnAlignAttr()
    }

    View {
        buildBadge(item)
    }

    View {
        buildStatusBadge(item, page)
    }
}

private fun DivAttr.applyColumnAlignAttr() {
    flexDirectionColumn()
    // The badges stack vertically and align to the right, so the source badge sits above the
    // status badge, flush right.
    alignItemsFlexEnd()
}

private fun DivView.buildBadge(item: TaskRow) {
    attr {
        applyBadgeAttr(item)
    }

    Text {
        buildBadgeText(item)
    }
}

private fun DivAttr.applyBadgeAttr(item: TaskRow) {
    paddingLeft(6f)
    paddingRight(6f)
    paddingTop(2f)
    paddingBottom(2f)
    borderRadius(6f)
    // Server rows get a blue tint and local rows a grey one; the badge text colour below follows
    // the same split.
    backgroundColor(if (item.isServer) Color(0xFFE8F1FF) else Color(0xFFF4F5F7))
}

private fun TextView.buildBadgeText(item: TaskRow) {
    attr {
        applyBadgeTextAttr(item)
    }
}

private fun TextAttr.applyBadgeTextAttr(item: TaskRow) {
    fontSize(10f)
    color(if (item.isServer) ThemeColors.accent() else ThemeColors.textSecondary())
    text(if (item.isServer) "服务器" else "本地")
}

private fun DivView.buildStatusBadge(item: TaskRow, page: ToolTaskListPage) {
    attr {
        applyStatusBadgeAttr(item)
    }

    Text {
        buildStatusBadgeText(item, page)
    }
}

private fun DivAttr.applyStatusBadgeAttr(item: TaskRow) {
    marginTop(4f)
    paddingLeft(6f)
    paddingRight(6f)
    paddingTop(2f)
    paddingBottom(2f)
    borderRadius(6f)
    backgroundColor(
        when {
            // Expiry is tested first, so an expired row is grey whatever its source or status.
            item.isExpired -> Color(0xFFF4F5F7)
            // For a server row that has not succeeded, only "pending" gets the blue tint;
            // every other status gets red. Rows that are not server rows are always green unless
            // expired.
            item.isServer && item.status != "success" -> if (item.status == "pending") Color(0xFFE8F1FF) else Color(0xFFFDECEA)
            else -> Color(0xFFE8F6EE)
        }
    )
}

private fun TextView.buildStatusBadgeText(item: TaskRow, page: ToolTaskListPage) {
    attr {
        applyStatusBadgeTextAttr(item, page)
    }
}

private fun TextAttr.applyStatusBadgeTextAttr(item: TaskRow, page: ToolTaskListPage) {
    fontSize(12f)
    color(
        when {
            // Follows the same three cases as the badge background: grey for expired, accent or
            // red for unsuccessful server rows, green otherwise.
            item.isExpired -> ThemeColors.textSecondary()
            item.isServer && item.status != "success" -> if (item.status == "pending") ThemeColors.accent() else Color(0xFFE65A4F)
            else -> Color(0xFF3BA776)
        }
    )
    text(
        when {
            // downloadingId is tested first, so a row being downloaded reads "下载中" even when it is
            // expired or failed, while its colours still follow expiry and status. A pending
            // server row that is downloading therefore shows "下载中" in accent text on the blue
            // tint.
            page.downloadingId == item.key -> "下载中"
            item.isExpired -> "已失效"
            // Any server status other than "pending" or "timeout", including "fail" and
            // unrecognised values, reads as "失败".
            item.isServer && item.status != "success" -> when (item.status) {
                "pending" -> "处理中"
                "timeout" -> "超时"
                else -> "失败"
            }
            else -> "已完成"
        }
    )
}

private fun Event.bindRowClick(page: ToolTaskListPage, item: TaskRow) {
    click {
        onRowClick(page, item)
    }
}

/**
 * The popup is visible exactly while this is true.
 */
private fun hasSelectedResult(page: ToolTaskListPage) =
    page.confirmTask != null

/**
 * Only the flag is checked, not the selection, so the delete bar shows even when nothing is
 * selected.
 */
private fun hasSelectedItems(page: ToolTaskListPage) =
    page.batchMode

private fun onCancelClick(page: ToolTaskListPage) {
    // Clearing confirmTask is what closes the popup, through the vif in renderResultPanel.
    page.confirmTask = null
}

private fun onDownloadClick(page: ToolTaskListPage) {
    page.startDownload()
}

/**
 * Hands the whole selection to the page; this file does not clear selectedKeys or leave batch
 * mode.
 */
private fun onDeleteClick(page: ToolTaskListPage) {
    page.deleteSelected()
}

private fun onCheckboxClick(page: ToolTaskListPage, item: TaskRow) {
    // Selection is keyed by item.key, the same key isSelected reads when colouring the checkbox.
    page.toggleSelection(item.key)
}

private fun onRowClick(page: ToolTaskListPage, item: TaskRow) {
    page.onItemClick(item)
}
