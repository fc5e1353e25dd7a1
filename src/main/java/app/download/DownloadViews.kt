/*
 * Builds the Kuikly view trees for the download screen: resource cards, task-record cards, filter
 * chips and type tabs, plus text helpers for media-info JSON, durations, extensions and one-line
 * item summaries. Every renderer takes a ResourcePage, reads display state from it (taskTab,
 * typeFilter, describeResource, formatTaskStatus) and sends each click back to one of its methods,
 * so no action is handled here. The resource card is split into small builders, each pairing a
 * view with an attr helper that sets its style and text. The *Entry functions reorder arguments
 * into the container-first form.
 */
package app.download

import app.audio2.formatFileSize
import app.media2.DownloadTaskItem
import app.media2.ResourceRecord
import app.session.ThemeColors
import app.session.TimeFormatter

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import com.tencent.kuikly.core.views.layout.RowView

/**
 * Wraps each card in a new View so the card styling applied in buildItemBody lands on that View
 * and not on the calling container.
 */
fun ViewContainer<*, *>.renderDownloadItem(page: ResourcePage, item: ResourceRecord) {
    View { buildItemBody(item, page, this) }
}

/** 解析媒体信息 JSON：取第一个有宽高的流、时长（秒）和格式名；全部缺失时返回 null。*/
internal fun parseMediaInfoJson(json: String): ProbedMedia? {
    if (json.isEmpty()) return null
    // Malformed JSON yields null instead of throwing, the same result as an empty string.
    val root: JSONObject = runCatching { JSONObject(json) }.getOrNull() ?: return null
    var width = 0
    var height = 0
    // Takes the first stream reporting both a positive width and a positive height and stops
    // there; a stream with only one dimension, or neither, is skipped rather than partly copied.
    root.optJSONArray("streams")?.let { streams ->
        for (i in 0 until streams.length()) {
            val stream = streams.optJSONObject(i) ?: continue
            val w = stream.optInt("width", 0)
            val h = stream.optInt("height", 0)
            if (w > 0 && h > 0) {
                width = w
                height = h
                break
            }
        }
    }
    // A missing format object or duration falls back to 0.0 through the null chain.
    val durationMsD = root.optJSONObject("format")?.optDouble("duration") ?: 0.0
    // Non-finite or non-positive values become 0, meaning unknown; a positive value is truncated
    // to whole seconds but kept at least 1, so 12.7 gives 12 and 0.4 gives 1 instead of reading as
    // unknown.
    val durationMs = if (!durationMsD.isFinite() || durationMsD <= 0.0) 0 else durationMsD.toInt().coerceAtLeast(1)
    val format = root.optJSONObject("format")?.optString("format_name", "") ?: ""
    // Null only when every field is empty; a partial result, e.g. a format name with no stream
    // sizes or duration, is still returned with zeros.
    if (width == 0 && height == 0 && durationMs == 0 && format.isEmpty()) return null
    return ProbedMedia(width = width, height = height, durationSec = durationMs, formatName = format)
}

/**
 * Lays out one resource card: the card style first, then the icon-and-info row, then the action
 * row, which appear top to bottom in that order.
 */
private fun ViewContainer<*, *>.buildItemBody(item: ResourceRecord, page: ResourcePage, div: DivView) {
    div.attr { applyCardAttr() }
    div.Row { buildItemRow(item, page, this) }
    div.Row { buildActionRow(page, item, this) }
}

private fun ContainerAttr.applyCardAttr() {
    marginLeft(16f)
    marginRight(16f)
    marginBottom(10f)
    padding(14f)
    borderRadius(14f)
    backgroundColor(ThemeColors.light)
    boxShadow(ThemeColors.shadow)
}

private fun ViewContainer<*, *>.buildItemRow(item: ResourceRecord, page: ResourcePage, row: RowView) {
    row.attr { applyItemRowAttr() }
    // Icon comes before the info column, so it sits on the left of the centred row.
    row.View { buildIconView(item, this) }
    row.View { buildInfoColumn(item, page, this) }
}

private fun ContainerAttr.applyItemRowAttr() {
    flexDirectionRow()
    alignItemsCenter()
}

private fun ViewContainer<*, *>.buildIconView(item: ResourceRecord, div: DivView) {
    div.attr { applyIconAttr() }
    div.Text { buildIconText(item, this) }
}

private fun DivAttr.applyIconAttr() {
    size(44f, 44f)
    borderRadius(12f)
    backgroundLinearGradient(
        Direction.TO_BOTTOM_RIGHT,
        ColorStop(ThemeColors.gradientStart, 0f),
        ColorStop(ThemeColors.gradientEnd, 1f),
    )
    allCenter()
}

private fun ViewContainer<*, *>.buildIconText(item: ResourceRecord, text: TextView) {
    text.attr { applyIconTextAttr(item) }
}

private fun TextAttr.applyIconTextAttr(item: ResourceRecord) {
    fontSize(18f)
    color(ThemeColors.light)
    // Unknown resource types reuse the video glyph, so every item shows some icon.
    val icon = when (item.resourceType) {
        "video" -> "▶"
        "audio" -> "♪"
        "image" -> "🖼"
        "compound" -> "📁"
        else -> "▶"
    }
    text(icon)
}

private fun ViewContainer<*, *>.buildInfoColumn(item: ResourceRecord, page: ResourcePage, div: DivView) {
    div.attr { applyInfoColumnAttr() }
    // Children stack as title row, summary, optional detail line, then creation time.
    div.Row { buildTitleRow(item, this) }
    div.Text { buildSummaryText(item, this) }
    // The detail line exists only when describeResource returns non-empty text; applyDetailAttr
    // calls it again for the content, so both calls must return the same text or the line may show
    // empty.
    div.vif({ hasDetailText(page, item) }) {
        buildDetailBadge(page, item, this)
    }
    div.Text { buildCreatedText(item, this) }
}

private fun DivAttr.applyInfoColumnAttr() {
    marginLeft(12f)
    flex(1f)
}

private fun ViewContainer<*, *>.buildTitleRow(item: ResourceRecord, row: RowView) {
    row.attr { applyTitleRowAttr() }
    row.Text { buildTitleText(item, this) }
    // The saved badge is added after the title, whose flex(1f) pushes it to the right edge.
    row.vif({ getSavedFlag(item) }) {
        buildSavedBadge(this)
    }
}

private fun ContainerAttr.applyTitleRowAttr() {
    flexDirectionRow()
    alignItemsCenter()
}

private fun ViewContainer<*, *>.buildSavedBadge(condition: ConditionView) {
    condition.Text { buildSavedBadgeText(this) }
}

private fun TextView.buildSavedBadgeText(text: TextView) {
    text.attr { applySavedBadgeAttr() }
}

private fun ViewContainer<*, *>.buildTitleText(item: ResourceRecord, text: TextView) {
    text.attr { applyTitleTextAttr(item) }
}

private fun TextAttr.applyTitleTextAttr(item: ResourceRecord) {
    flex(1f)
    fontSize(14f)
    color(ThemeColors.strong)
    fontWeightBold()
    lines(1)
    // Falls back to fileName when displayName is empty; lines(1) keeps long names to a single
    // line.
    text(item.displayName.ifEmpty { item.fileName })
}

private fun getSavedFlag(item: ResourceRecord): Boolean = item.savedToAlbum

private fun TextAttr.applySavedBadgeAttr() {
    marginLeft(8f)
    fontSize(11f)
    color(ThemeColors.accent)
    text("已存相册")
}

private fun ViewContainer<*, *>.buildSummaryText(item: ResourceRecord, text: TextView) {
    text.attr { applySummaryAttr(item) }
}

private fun TextAttr.applySummaryAttr(item: ResourceRecord) {
    marginTop(4f)
    fontSize(12f)
    color(ThemeColors.muted)
    text(describeItem(item))
}

private fun hasDetailText(page: ResourcePage, item: ResourceRecord): Boolean =
    page.describeResource(item).isNotEmpty()

private fun ViewContainer<*, *>.buildDetailBadge(page: ResourcePage, item: ResourceRecord, condition: ConditionView) {
    condition.Text { buildDetailText(page, item, this) }
}

private fun TextView.buildDetailText(page: ResourcePage, item: ResourceRecord, text: TextView) {
    text.attr { applyDetailAttr(page, item) }
}

private fun TextAttr.applyDetailAttr(page: ResourcePage, item: ResourceRecord) {
    marginTop(2f)
    fontSize(12f)
    color(ThemeColors.muted)
    text(page.describeResource(item))
}

private fun ViewContainer<*, *>.buildCreatedText(item: ResourceRecord, text: TextView) {
    text.attr { applyCreatedAttr(item) }
}

private fun TextAttr.applyCreatedAttr(item: ResourceRecord) {
    marginTop(2f)
    fontSize(11f)
    color(ThemeColors.muted)
    text("创建 ${TimeFormatter.format(item.createdAt)}")
}

/**
 * Each button passes the same item to the page; only delete uses the red style.
 */
private fun buildActionRow(page: ResourcePage, item: ResourceRecord, row: RowView) {
    row.attr { applyActionRowAttr() }
    row.buildActionButton("预览") { page.openResource(item) }
    row.buildActionButton("保存相册") { page.startSaveToAlbum(item) }
    row.buildActionButton("删除", red = true) { page.deleteResource(item) }
}

private fun ContainerAttr.applyActionRowAttr() {
    marginTop(12f)
}

fun describeItem(item: ResourceRecord): String {
    val taskType = when (item.taskType) {
        "download" -> "下载"
        "grab" -> "抓取"
        "tool" -> "工具"
        else -> "资源"
    }
    val resourceType = when (item.resourceType) {
        "video" -> "视频"
        "audio" -> "音频"
        "image" -> "图片"
        "compound" -> "复合（多文件）"
        else -> "文件"
    }
    // Sizes of zero or less print as unknown rather than as a zero size.
    val size = if (item.size > 0) formatFileSize(item.size) else "大小未知"
    // Unrecognised statuses map to an empty string, which drops the status segment entirely in the
    // return line.
    val status = when (item.taskStatus) {
        "downloading" -> "下载中"
        "success" -> "已完成"
        "error" -> "下载失败"
        "paused" -> "已暂停"
        "initializing" -> "解析中"
        else -> ""
    }
    // Percent uses whole-number division and only while downloading with a known total: 512 of
    // 2048 bytes gives 25, and 2047 of 2048 still gives 99.
    val progressSuffix = if (item.taskStatus == "downloading" && item.totalBytes > 0L) {
        val pct = item.progressBytes * 100 / item.totalBytes
        " $pct%"
    } else ""
    // For example a finished video download reads "下载 · 视频 · <size> · 已完成", while a downloading
    // one also gets " 25%" after its status.
    return "$taskType · $resourceType · $size" + if (status.isNotEmpty()) " · $status$progressSuffix" else ""
}

/**
 * Shared pill button for both card types; red switches both background and title colour for
 * destructive actions, and onClick runs on every tap.
 */
fun ViewContainer<*, *>.buildActionButton(
    text: String,
    red: Boolean = false,
    onClick: () -> Unit,
) {
    Button {
        attr {
            marginRight(10f)
            height(30f)
            paddingLeft(14f)
            paddingRight(14f)
            borderRadius(15f)
            backgroundColor(
                if (red) {
                    Color(0xFFFFF0F0)
                } else {
                    Color(0xFFF2F3F5)
                },
            )
            titleAttr {
                text(text)
                fontSize(12f)
                color(
                    if (red) {
                        Color(0xFFE64545)
                    } else {
                        ThemeColors.accent
                    },
                )
                fontWeightBold()
            }
        }
        event {
            click {
                onClick()
            }
        }
    }
}

// ================= 任务 Tab 渲染 =================

fun ViewContainer<*, *>.renderFilterChip(label: String, tab: String, page: ResourcePage) {
    View {
        attr {
            flex(1f)
            height(30f)
            borderRadius(15f)
            allCenter()
            // Only the chip whose tab equals page.taskTab is filled with the accent colour; its
            // label turns light to match, the others stay muted.
            backgroundColor(if (page.taskTab == tab) ThemeColors.accent else Color(0))
        }
        event {
            click {
                page.switchTab(tab)
            }
        }
        Text {
            attr {
                fontSize(13f)
                fontWeightBold()
                color(
                    if (page.taskTab == tab) ThemeColors.light
                    else ThemeColors.muted,
                )
                text(label)
            }
        }
    }
}

fun ViewContainer<*, *>.renderSegmentTab(label: String, type: String, page: ResourcePage) {
    View {
        attr {
            marginRight(8f)
            height(28f)
            paddingLeft(12f)
            paddingRight(12f)
            borderRadius(14f)
            allCenter()
            // Selected state is decided per render by comparing type with page.typeFilter; the
            // click only asks the page to switch.
            backgroundColor(
                if (page.typeFilter == type) Color(0xFFEAF2FF) else Color(0xFFF2F3F5),
            )
        }
        event {
            click {
                page.switchType(type)
            }
        }
        Text {
            attr {
                fontSize(12f)
                color(
                    if (page.typeFilter == type) ThemeColors.accent
                    else ThemeColors.muted,
                )
                text(label)
            }
        }
    }
}

fun ViewContainer<*, *>.renderRecordCard(task: DownloadTaskItem, page: ResourcePage) {
    View {
        attr {
            marginLeft(16f)
            marginRight(16f)
            marginBottom(10f)
            padding(14f)
            borderRadius(14f)
            backgroundColor(ThemeColors.light)
            boxShadow(ThemeColors.shadow)
        }
        Text {
            attr {
                fontSize(14f)
                color(ThemeColors.strong)
                fontWeightBold()
                lines(1)
                // Falls back to the task id when the name is empty, so the title line is never
                // blank.
                text(task.name.ifEmpty { task.id })
            }
        }
        Text {
            attr {
                marginTop(4f)
                fontSize(12f)
                color(ThemeColors.muted)
                text(page.formatTaskStatus(task))
            }
        }
        Row {
            attr {
                marginTop(12f)
            }
            buildActionButton("播放") { page.playTask(task) }
            // Paused or errored tasks show "继续", any other state shows "暂停"; both labels call the
            // same toggleTaskPause.
            buildActionButton(
                if (task.state == "paused" || task.state == "error") "继续" else "暂停",
            ) { page.toggleTaskPause(task) }
            buildActionButton("删除", red = true) { page.confirmDeleteTask(task) }
        }
    }
}

/**
 * 把秒数格式化为 m:ss（不足一小时）或 h:mm:ss；非正数显示为 "—"。
 */
internal fun formatDuration(seconds: Int): String {
    // Zero and negative values share the placeholder, matching the 0 that parseMediaInfoJson uses
    // for unknown duration.
    if (seconds <= 0) return "—"
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val secs = seconds % 60
    // Hours are not padded but minutes and seconds are: 3725 gives "1:02:05", and 65 gives "1:05".
    return if (hours > 0) "$hours:${minutes.padTwo()}:${secs.padTwo()}" else "$minutes:${secs.padTwo()}"
}

/**
 * Two-digit padding for values from 0 upward; a negative value would not be padded.
 */
private fun Int.padTwo(): String = if (this < 10) "0$this" else "$this"

/**
 * 根据文件名提取扩展名大写化（"foo.mp4" → "MP4"）；无有效后缀时取 extensions 的第一项。
 */
internal fun formatExtension(fileName: String, extensions: String): String {
    // substringAfterLast returns "" when there is no dot, so "video" goes straight to the
    // fallback.
    val base = fileName.substringAfterLast('.', "")
    // Accepts only suffixes of one to five letters or digits: "clip.tar.gz" gives "GZ", while
    // "a.m3u8?x=1" fails on '?' and uses the fallback.
    if (base.isNotEmpty() && base.length <= 5 && base.none { it == '/' || it == '?' } && base.all { it.isLetterOrDigit() }) {
        return base.uppercase()
    }
    // Uses the first comma-separated entry, trimmed: "mp4, mkv" gives "MP4"; an empty list gives
    // "—".
    val first = extensions.split(',').firstOrNull()?.trim().orEmpty()
    return if (first.isEmpty()) "—" else first.uppercase()
}

// The forms ResourcePage calls these renderers in: container first, then the page.
internal fun renderChipEntry(container: ViewContainer<*, *>, page: ResourcePage, tab: String, label: String) = container.renderFilterChip(label, tab, page)
/**
 * Each entry only swaps argument order; behaviour is that of the renderer it calls.
 */
internal fun renderSegmentEntry(container: ViewContainer<*, *>, page: ResourcePage, type: String, label: String) = container.renderSegmentTab(label, type, page)
internal fun renderItemEntry(container: ViewContainer<*, *>, page: ResourcePage, item: ResourceRecord) = container.renderDownloadItem(page, item)
internal fun renderRecordEntry(container: ViewContainer<*, *>, page: ResourcePage, task: DownloadTaskItem) = container.renderRecordCard(task, page)
