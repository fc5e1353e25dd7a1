/*
 * Shows container and per-stream metadata for a video or audio file that the user picks, using a
 * native media module for both picking and probing. created() registers one listener, so every
 * result comes back through onMediaEvent. The pick button calls pickAny; an "onAnyPicked" event
 * checks the extension, resets the shown state and starts probeMediaInfo; an "onMediaProbed" event
 * hands the JSON to parseMediaInfo, which builds the rows. The observable fields are shared state:
 * body() reads them inside reactive blocks, so changing them in the event handlers redraws the
 * file card, the error line and the info list.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerAttr
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class MediaInfoPager : BasePager() {
    private var srcPath: String by observable("")
    private var srcName: String by observable("")
    /**
     * Drives the vforIndex list in body(). It is only replaced as a whole through diffUpdate, and
     * every section of rows starts with an isHeader entry.
     */
    internal val infoRows = observableList<MediaInfoRow>()
    /**
     * While true, the pick button ignores clicks, so a second pick cannot start while a probe is
     * still running.
     */
    var probing: Boolean by observable(false)
    private var errorMsg: String by observable("")
    /**
     * Lazy, so the module is looked up by its registered name on first use, which is the listener
     * setup in created().
     */
    private val mediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // The listener forwards every callback to onMediaEvent. Nothing in this file removes it.
        mediaModule.setListener { event, index, path, payload, size, extra ->
            onMediaEvent(event, index, path, payload, size, extra)
        }
    }

    private fun onMediaEvent(
        event: String,
        index: Int,
        path: String,
        payload: String,
        size: Long,
        extra: String,
    ) {
        // Events other than these three are ignored. In "onAnyPicked" the path argument is what
        // gets probed, and payload is the display name that is also checked for an extension.
        when (event) {
            "onAnyPicked" -> {
                // For example, "Clip.MP4" gives "mp4". A name with no dot gives an empty
                // extension, which then fails the check below.
                val ext = payload.substringAfterLast('.', "").lowercase(java.util.Locale.ROOT)
                // A rejected file leaves the previous path, rows and error untouched and only
                // posts a message.
                if (ext !in videoExtensions + audioExtensions) {
                    postEvent("仅支持视频或音频文件，请重新选择")
                    return
                }
                errorMsg = ""
                // Old rows and the old error are cleared before probing, so a failed or empty
                // probe never shows results from the previous file.
                infoRows.diffUpdate(emptyList())
                srcPath = path
                srcName = payload
                probing = true
                showLoading("正在读取信息…")
                // The result comes back later as an "onMediaProbed" or "onError" event. Both clear
                // probing and hide the loading indicator shown just above.
                mediaModule.probeMediaInfo(path)
            }

            "onMediaProbed" -> {
                probing = false
                hideLoading()
                parseMediaInfo(payload)
            }

            "onError" -> {
                probing = false
                hideLoading()
                // An empty error payload falls back to a generic failure message. The same text is
                // shown in the card and posted as a toast.
                errorMsg = payload.ifEmpty { "读取失败" }
                postEvent(errorMsg)
            }
        }
    }

    /**
     * Builds one flat list of rows from a probe result that has a "format" object and a "streams"
     * array. Each present section adds a header row followed by its value rows. Unparseable JSON
     * only sets errorMsg and leaves the rows as they were.
     */
    fun parseMediaInfo(json: String) {
        val root = runCatching { JSONObject(json) }.getOrNull()
        if (root == null) {
            errorMsg = "信息解析失败"
            return
        }
        val rows = mutableListOf<MediaInfoRow>()
        val format = root.optJSONObject("format")
        if (format != null) {
            rows.add(MediaInfoRow("容器信息", "", isHeader = true))
            rows.add(
                MediaInfoRow(
                    "封装格式",
                    format.optString("format_name", "").ifEmpty { "-" },
                )
            )
            // A missing duration or size falls back to 0, which the formatters turn into "-".
            rows.add(MediaInfoRow("时长", formatDuration(format.optDouble("duration", 0.0))))
            rows.add(MediaInfoRow("体积", formatSize(format.optLong("size", 0L))))
            val totalBr = format.optLong("bit_rate", 0L)
            // Kilobits come from integer division by 1000, for example 1,411,200 gives "1411
            // kbps". The row is left out when the bit rate is missing or zero.
            if (totalBr > 0) rows.add(MediaInfoRow("总码率", "${totalBr / 1000} kbps"))
        }
        val streams = root.optJSONArray("streams")
        if (streams != null) {
            // Video and audio streams are numbered separately from 1 in the order they appear.
            // Other codec types, such as subtitles, add no rows.
            var videoIndex = 0
            var audioIndex = 0
            for (i in 0 until streams.length()) {
                // Array entries that are not objects are skipped without using up a number.
                val stream = streams.optJSONObject(i) ?: continue
                val type = stream.optString("codec_type", "")
                val codec = stream.optString("codec_name", "").ifEmpty { "-" }
                if (type == "video") {
                    videoIndex += 1
                    rows.add(MediaInfoRow("视频流 $videoIndex", "", isHeader = true))
                    rows.add(MediaInfoRow("编码", codec.uppercase(java.util.Locale.ROOT)))
                    val width = stream.optInt("width", 0)
                    val height = stream.optInt("height", 0)
                    // Resolution is shown only when both sides are positive.
                    if (width > 0 && height > 0) rows.add(MediaInfoRow("分辨率", "$width × $height"))
                    // avg_frame_rate is a fraction string. For example, "30000/1001" gives 29.97
                    // fps, and "0/0" gives 0, so no row is added.
                    val fps = parseFrameRate(stream.optString("avg_frame_rate", ""))
                    if (fps > 0) rows.add(MediaInfoRow("帧率", "${formatDecimal2(fps)} fps"))
                    addBitRate(rows, stream)
                } else if (type == "audio") {
                    audioIndex += 1
                    rows.add(MediaInfoRow("音频流 $audioIndex", "", isHeader = true))
                    rows.add(MediaInfoRow("编码", codec.uppercase(java.util.Locale.ROOT)))
                    val sampleRate = stream.optLong("sample_rate", 0L)
                    if (sampleRate > 0) rows.add(MediaInfoRow("采样率", "$sampleRate Hz"))
                    val channels = stream.optInt("channels", 0)
                    if (channels > 0) {
                        rows.add(
                            MediaInfoRow(
                                "声道",
                                when (channels) {
                                    1 -> "单声道"
                                    2 -> "立体声"
                                    else -> "$channels 声道"
                                }
                            )
                        )
                    }
                    addBitRate(rows, stream)
                }
            }
        }
        // diffUpdate is given the full list, so a second probe replaces every row. An empty result
        // also sets an error, so the user does not see a blank card.
        infoRows.diffUpdate(rows)
        if (rows.isEmpty()) {
            errorMsg = "未读取到有效媒体信息"
        }
    }

    /**
     * Shared by the video and audio branches. It uses the same integer kbps rule as the
     * container's total bit rate.
     */
    internal fun addBitRate(rows: MutableList<MediaInfoRow>, stream: JSONObject) {
        val br = stream.optLong("bit_rate", 0L)
        if (br > 0) rows.add(MediaInfoRow("码率", "${br / 1000} kbps"))
    }

    fun parseFrameRate(value: String): Double {
        if (value.isEmpty() || value == "0/0") return 0.0
        return runCatching {
            val parts = value.split("/")
            if (parts.size == 2) {
                val den = parts[1].toDouble()
                if (den <= 0) 0.0 else parts[0].toDouble() / den
            } else {
                value.toDouble()
            }
        }.getOrDefault(0.0)
    }

    /**
     * Fractional seconds are truncated, not rounded. For example, 3725.8 becomes 3725, which gives
     * h=1, m=2, s=5 and "1 时 2 分 5 秒". 59.9 gives only seconds, and zero or negative input gives
     * "-".
     */
    fun formatDuration(seconds: Double): String {
        if (seconds <= 0) return "-"
        val total = seconds.toInt()
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return when {
            h > 0 -> "$h 时 $m 分 $s 秒"
            m > 0 -> "$m 分 $s 秒"
            else -> "$s 秒"
        }
    }

    /**
     * Uses 1024-based units. For example, 1,572,864 bytes is 1536 KB, which is 1.5 MB and gives
     * "1.5 MB". 512,000 bytes is 500 KB, under 1 MB, so it gives a rounded whole "500 KB".
     */
    fun formatSize(bytes: Long): String {
        if (bytes <= 0) return "-"
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        return if (mb >= 1) {
            formatDecimal1(mb) + " MB"
        } else {
            "${kotlin.math.round(kb).toLong()} KB"
        }
    }

    /**
     * Rounds to one decimal by working in tenths. For example, 1.46 becomes 14.6, which rounds to
     * 15 and gives "1.5".
     */
    fun formatDecimal1(value: Double): String {
        val scaled = kotlin.math.round(value * 10).toLong()
        return "${scaled / 10}.${scaled % 10}"
    }

    /**
     * Works in hundredths. padStart keeps a leading zero in the fraction: 30.05 becomes 3005,
     * which gives "30.05" and not "30.5". 25.0 gives "25.00".
     */
    fun formatDecimal2(value: Double): String {
        val scaled = kotlin.math.round(value * 100).toLong()
        val whole = scaled / 100
        val frac = (scaled % 100).toString().padStart(2, '0')
        return "$whole.$frac"
    }

    /**
     * A reusable attr block for each label/value line: a horizontal row with vertically centred
     * children and a gap above.
     */
    private class ContentRowAttr : (ContainerAttr) -> Unit {
        override fun invoke(attr: ContainerAttr) {
            with(attr) {
                marginTop(10f)
                flexDirectionRow()
                alignItemsCenter()
            }
        }
    }


    /**
     * Lets the scroller fill the height left under the title bar.
     */
    private class ScrollerFlexAttr : (ScrollerAttr) -> Unit {
        override fun invoke(attr: ScrollerAttr) {
            attr.flex(1f)
        }
    }

    override fun body(): ViewBuilder {
        // Captures the pager itself, because inside the view DSL `this` and `pager` refer to
        // builder scopes. All reactive reads of page state go through ctx.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // The status bar height is added as top padding so the title bar sits below
                    // it.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.surface())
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
                                color(ThemeColors.textPrimary())
                            }
                        }
                        // the event's own pager, not the enclosing page
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary())
                            text("媒体信息")
                        }
                    }
                }
                Scroller {
                    attr(ScrollerFlexAttr())
                    View { attr { height(16f) } }
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f),
                            )
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(16f); color(ThemeColors.surface()); fontWeightBold()
                                text("查看媒体编码参数")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f); fontSize(12f); lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("选择视频或音频文件，查看容器格式与各流编码详情；仅读取信息，不修改文件。")
                            }
                        }
                    }
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary()); text("文件")
                            }
                        }
                        // The file name line appears only after a file has been accepted, because
                        // srcPath is set only past the extension check.
                        vif({ ctx.srcPath.isNotEmpty() }) {
                            Text {
                                attr {
                                    marginTop(10f); fontSize(14f); color(ThemeColors.textPrimary())
                                    lines(1)
                                    text(ctx.srcName)
                                }
                            }
                        }
                        vif({ ctx.errorMsg.isNotEmpty() }) {
                            Text {
                                attr {
                                    marginTop(10f); fontSize(12f)
                                    color(Color(0xFFE65A4F))
                                    text(ctx.errorMsg)
                                }
                            }
                        }
                        Button {
                            attr {
                                marginTop(14f)
                                padding(10f, 32f, 10f, 32f)
                                borderRadius(20f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM_RIGHT,
                                    ColorStop(ThemeColors.accentStart(), 0f),
                                    ColorStop(ThemeColors.accentEnd(), 1f),
                                )
                                titleAttr {
                                    // The title switches to a re-select label once a file has been
                                    // accepted.
                                    text(if (ctx.srcPath.isEmpty()) "选择文件" else "重新选择")
                                    fontSize(14f)
                                    color(ThemeColors.surface())
                                }
                            }
                            event {
                                click {
                                    // Clicks are dropped while a probe is running.
                                    if (!ctx.probing) {
                                        ctx.mediaModule.pickAny()
                                    }
                                }
                            }
                        }
                    }
                    // The whole result card is hidden until parseMediaInfo publishes at least one
                    // row.
                    vif({ ctx.infoRows.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.surface())
                                boxShadow(ThemeColors.cardShadow())
                            }
                            // Header entries render as section titles, and all other entries
                            // render as a label on the left with its value right-aligned, wrapping
                            // to at most two lines.
                            vforIndex({ ctx.infoRows }) { row, _, _ ->
                                if (row.isHeader) {
                                    Text {
                                        attr {
                                            // The first row is always a header, because every
                                            // section starts with one. The identity check gives it
                                            // no top margin, so the card's padding is not doubled.
                                            marginTop(if (row === ctx.infoRows.first()) 0f else 14f)
                                            fontSize(15f)
                                            fontWeightBold()
                                            color(ThemeColors.sectionTitleColor())
                                            text(row.label)
                                        }
                                    }
                                } else {
                                    Row {
                                        attr(ContentRowAttr())
                                        Text {
                                            attr {
                                                fontSize(13f)
                                                color(ThemeColors.textSecondary())
                                                text(row.label)
                                            }
                                        }
                                        Text {
                                            attr {
                                                marginLeft(12f)
                                                flex(1f)
                                                fontSize(13f)
                                                color(ThemeColors.textPrimary())
                                                textAlignRight()
                                                lines(2)
                                                text(row.value)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    View { attr { height(16f) } }
                }
                // Attaches the shared popup layer last, so it is laid out above the page content.
                buildPopup(this, ctx)
            }
        }
    }

    companion object
}
