/*
 * Builds a page where the user picks a video, chooses output width, frame rate and clip length,
 * and converts the start of the video to a GIF through a native FFmpeg module. The module reports
 * back through one listener, registered in created(), and that listener updates observable state.
 * That state re-renders the file label, the option cards and the start button. Conversion can only
 * follow a successful pick, because the option cards and start button render only once videoPath
 * is set. On completion the result page opens with the output details; on error a message is
 * posted and the busy state is cleared.
 */
package app.audio2

import app.audio2.TimeFormatter.formatDuration
import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * 视频转 GIF
 */
class VideoToGifPager : BasePager() {

    /**
     * Each option list pairs with the label list beneath it, and one stored index reads both, so
     * the two lists must stay in the same order.
     */
    private val widthOptions = listOf(320, 480, 640)
    private val widthLabels = listOf("体积小", "均衡", "更清晰")

    private val fpsOptions = listOf(10, 15, 20)
    private val fpsLabels = listOf("更省体积", "均衡", "更流畅")

    /**
     * Clip lengths in milliseconds. The duration card shows durationLabels rather than these
     * values, and the tapped label's position indexes this list, so it needs at least as many
     * entries as durationLabels.
     */
    private val durationOptions = listOf(3000L, 5000L, 10000L)
    private val durationLabels = listOf("3 秒", "5 秒", "10 秒")

    /**
     * Indices start at 1, the middle entry, so an untouched page converts at 480 px, 15 fps and
     * 5000 ms. Because they are observable, a change re-renders every attr block that reads them.
     */
    private var widthIndex by observable(1)
    private var fpsIndex by observable(1)
    private var durationIndex by observable(1)

    /**
     * An empty videoPath means nothing has been picked yet; the file label, the pick button title
     * and the vif block all branch on that.
     */
    private var videoPath by observable("")
    private var videoName by observable("")
    /**
     * Video duration in ms as reported by onPicked; it is shown in the label and also caps the
     * clip length.
     */
    private var totalMs by observable(0L)
    /**
     * While true, both the pick button and the start button ignore taps; only onPickCancel, onDone
     * and onError set it back to false.
     */
    private var processing by observable(false)
    private var progress by observable(0)

    /**
     * Looked up by module name on first use, which happens when created() registers the listener.
     */
    private val ffmpegModule by lazy {
        pager.acquireModule<FFmpegModule>("NativeFFmpegModule")
    }

    override fun created() {
        super.created()
        // Registering here, before any button can be tapped, ensures pick and conversion callbacks
        // reach onFfmpegEvent.
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    /**
     * The meaning of path, name and size depends on the event. For onPicked they are the path, the
     * display name and the duration in ms. For onDone they are the output path, name and byte
     * size. For onError, name is the message.
     */
    private fun onFfmpegEvent(
        event: String,
        percent: Int,
        path: String,
        name: String,
        size: Long,
        kind: String,
    ) {
        // Every event is forwarded to the task tracker before the page updates its own state,
        // including events not matched below, which go only there.
        dispatchTaskEvent("video2gif", event, percent, path, name, size, kind)
        when (event) {
            "onPicked" -> {
                videoPath = path
                videoName = name
                // For onPicked, size carries the duration in ms, not a byte count.
                totalMs = size
            }
            "onPickCancel" -> processing = false
            "onProgress" -> {
                // The loading overlay text and the button label follow the percent.
                progress = percent
                setLoadingText("处理中 $percent%")
            }
            "onDone" -> {
                processing = false
                hideLoading()
                // The result page receives the output name, path and byte size, and kind falls
                // back to "image" when the module sends an empty one.
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", JSONObject().apply {
                    put("funcTitle", "视频转 GIF")
                    put("name", name)
                    put("path", path)
                    put("size", size)
                    put("kind", kind.ifEmpty { "image" })
                })
            }
            "onError" -> {
                processing = false
                hideLoading()
                // Shows the module's message, or a generic failure text when the message is empty.
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }

    /**
     * processing is set first, so both buttons ignore taps from here until a finishing event
     * clears it; progress resets so the label does not show the previous run's percent.
     */
    private fun startConversion() {
        processing = true
        progress = 0
        showLoading("正在处理…")
        // Clip length is capped at the video duration. Choosing 5000 ms for a 3200 ms video sends
        // 3200, while a 12000 ms video gets 5000.
        ffmpegModule.video2Gif(
            videoPath,
            widthOptions[widthIndex],
            fpsOptions[fpsIndex],
            durationOptions[durationIndex].coerceAtMost(totalMs),
        )
        // Registers the job under the same "video2gif" id that onFfmpegEvent uses when forwarding
        // events.
        openTaskProcessing("video2gif", "视频转 GIF")
    }

    override fun body(): ViewContainer<*, *>.() -> Unit = {
        View {
            attr { buildRootStyle() }

            Row {
                attr { buildActionRowStyle() }
                buildPickButton()
                buildHeaderTitle()
            }

            // Takes the height left below the 52 px action row, so the cards scroll while the
            // header stays fixed.
            Scroller {
                attr(ScrollerFillStyle)

                View {
                    attr { buildTopSpacerStyle() }
                }

                View {
                    attr { buildInfoCardStyle() }
                    Text {
                        attr {
                            fontSize(16f)
                            color(ThemeColors.surface)
                            fontWeightBold()
                            text("视频片段转为 GIF 动图")
                        }
                    }
                    buildCaptionText("从视频开头截取指定时长片段，按目标宽度与帧率输出 GIF；时长越长、宽度越大、帧率越高，文件体积越大。")
                }

                View {
                    attr {
                        margin(16f)
                        marginTop(0f)
                        padding(24f)
                        borderRadius(16f)
                        backgroundColor(ThemeColors.surface)
                        boxShadow(ThemeColors.cardShadow)
                        allCenter()
                    }

                    Text {
                        attr {
                            fontSize(15f)
                            // Shows a secondary-coloured prompt when nothing is picked, otherwise
                            // the file name with its formatted duration.
                            color(if (videoPath.isEmpty()) ThemeColors.textSecondary else ThemeColors.textPrimary)
                            text(
                                if (videoPath.isEmpty()) "点击下方按钮选择视频"
                                else "$videoName（${formatDuration(totalMs)}）",
                            )
                        }
                    }

                    Button {
                        attr {
                            marginTop(16f)
                            padding(10f, 32f, 10f, 32f)
                            borderRadius(20f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(ThemeColors.gradientStart, 0f),
                                ColorStop(ThemeColors.gradientEnd, 1f),
                            )
                            titleAttr {
                                text(if (videoPath.isEmpty()) "选择视频" else "重新选择")
                                fontSize(14f)
                                color(ThemeColors.surface)
                            }
                        }
                        event {
                            click {
                                // Picking is refused while a job runs; the outcome arrives later
                                // as onPicked or onPickCancel.
                                if (!processing) ffmpegModule.pickVideo()
                            }
                        }
                    }
                }

                // The option cards and the start button exist only after a video is picked, so
                // startConversion is only reachable with a non-empty path.
                vif({ videoPath.isNotEmpty() }) {
                    buildCardSection(
                        title = "目标宽度",
                        values = widthOptions.map { "${it}px" },
                        subtitles = widthLabels,
                        selectedIndex = { widthIndex },
                        onSelect = { widthIndex = it },
                    )

                    buildCardSection(
                        title = "帧率",
                        values = fpsOptions.map { "$it fps" },
                        subtitles = fpsLabels,
                        selectedIndex = { fpsIndex },
                        onSelect = { fpsIndex = it },
                    )

                    // No subtitles are passed here, so the default empty list gives these chips a
                    // single line of text.
                    buildCardSection(
                        title = "截取时长（从视频开头起）",
                        values = durationLabels,
                        selectedIndex = { durationIndex },
                        onSelect = { durationIndex = it },
                    )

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
                                    ColorStop(ThemeColors.buttonGradientStart, 0f),
                                    ColorStop(ThemeColors.gradientEnd, 1f),
                                )
                                titleAttr {
                                    // While processing, the label follows the percent stored by
                                    // onProgress.
                                    text(if (processing) "处理中 $progress%" else "开始转换")
                                    fontSize(16f)
                                    color(ThemeColors.surface)
                                    fontWeightBold()
                                }
                            }
                            event {
                                click {
                                    if (!processing) startConversion()
                                }
                            }
                        }
                    }
                }

                // Bottom spacer so the last card does not sit flush against the scroller's end.
                View {
                    attr {
                        height(16f)
                    }
                }
            }

            buildPopup(this@VideoToGifPager)
        }
    }

    private fun ViewContainer<*, *>.buildSectionTitle(title: String) {
        Text {
            attr {
                fontSize(15f)
                fontWeightBold()
                color(ThemeColors.textPrimary)
                text(title)
            }
        }
    }

    private fun ViewContainer<*, *>.buildCaptionText(text: String) {
        Text {
            attr {
                marginTop(8f)
                fontSize(12f)
                lineHeight(18f)
                color(Color(0xFFB0BEC5))
                this.text(text)
            }
        }
    }

    /**
     * Renders a titled card with one chip per value and draws the chip at selectedIndex() with the
     * gradient. selectedIndex is a function rather than an Int, so each attr block reads the
     * observable index when it renders and repaints when the index changes. Tapping a chip passes
     * its position to onSelect.
     */
    private fun ViewContainer<*, *>.buildCardSection(
        title: String,
        values: List<String>,
        subtitles: List<String> = emptyList(),
        selectedIndex: () -> Int,
        onSelect: (Int) -> Unit,
    ) {
        View {
            attr {
                margin(16f)
                marginTop(0f)
                padding(24f)
                borderRadius(16f)
                backgroundColor(ThemeColors.surface)
                boxShadow(ThemeColors.cardShadow)
            }
            buildSectionTitle(title)

            Row {
                attr {
                    marginTop(16f)
                    flexDirectionRow()
                }
                // i is the chip's position in values, and callers use it directly as an index into
                // their option lists.
                values.forEachIndexed { i, label ->
                    View {
                        attr {
                            flex(1f)
                            margin(4f)
                            padding(top = 12f, bottom = 12f)
                            borderRadius(12f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(
                                    if (selectedIndex() == i) ThemeColors.gradientStart else ThemeColors.chipBackground,
                                    0f,
                                ),
                                ColorStop(
                                    if (selectedIndex() == i) ThemeColors.gradientEnd else ThemeColors.chipBackground,
                                    1f,
                                ),
                            )
                            allCenter()
                        }
                        event {
                            click { onSelect(i) }
                        }

                        Text {
                            attr {
                                fontSize(15f)
                                fontWeightBold()
                                color(
                                    if (selectedIndex() == i) ThemeColors.surface
                                    else ThemeColors.textPrimary,
                                )
                                text(label)
                            }
                        }
                        // Subtitles are optional and may be shorter than values; chips beyond the
                        // end of the list get none instead of failing on the index.
                        if (subtitles.isNotEmpty() && i < subtitles.size) {
                            Text {
                                attr {
                                    marginTop(2f)
                                    fontSize(10f)
                                    color(
                                        if (selectedIndex() == i) Color(0xCCFFFFFFL)
                                        else ThemeColors.textSecondary,
                                    )
                                    text(subtitles[i])
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Top padding equal to the status bar height keeps the header row below the status bar.
     */
    private fun DivAttr.buildRootStyle() {
        flex(1f)
        backgroundColor(ThemeColors.pageBackground)
        paddingTop(this@VideoToGifPager.pagerData.statusBarHeight)
    }

    private fun ContainerAttr.buildActionRowStyle() {
        height(52f)
        backgroundColor(ThemeColors.surface)
        flexDirectionRow()
        alignItemsCenter()
    }

    /**
     * Draws the square 52 by 52 header button showing the ‹ glyph.
     */
    private fun ViewContainer<*, *>.buildPickButton() {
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
            event {
                // closes the page the button belongs to
                click { (this@event.pager as? BasePager)?.closePage() }
            }
        }
    }

    private fun ViewContainer<*, *>.buildHeaderTitle() {
        Text {
            attr {
                fontSize(17f)
                fontWeightBold()
                color(ThemeColors.textPrimary)
                text("视频转 GIF")
            }
        }
    }

    private fun DivAttr.buildTopSpacerStyle() {
        height(16f)
    }

    /**
     * The info card uses its own fixed dark gradient rather than a theme colour, which is why its
     * title text is drawn in the surface colour.
     */
    private fun DivAttr.buildInfoCardStyle() {
        margin(16f)
        marginTop(0f)
        padding(16f)
        borderRadius(16f)
        backgroundLinearGradient(
            Direction.TO_BOTTOM_RIGHT,
            ColorStop(Color(0xFF2A3140), 0f),
            ColorStop(Color(0xFF3C465A), 1f),
        )
        boxShadow(ThemeColors.cardShadow)
    }

    companion object
}
