/*
 * Lets the user pick a video, drag along a seek track to choose a time point, preview the frame at
 * that point, set optional title text with its size, colour and position, and then generate a
 * cover image. Every native result comes back through the one listener that created() registers.
 * That listener uses the processing flag to tell a cover job apart from a preview extraction.
 * State is kept in observable properties, so the body re-renders the visible sections whenever
 * that state changes. requestPreview lets only one frame extraction run at a time,
 * handlePanProgress debounces it while a drag is in progress, and a finished preview starts a new
 * request if the position has moved since.
 */
package app.audio2

import app.audio2.TimeFormatter.formatDuration
import app.ad.BasePager
import app.ad.buildPopup
import app.ad.clearPagerTimeout
import app.ad.setPagerTimeout
import app.media2.FFmpegModule
import app.media2.NativeMediaModule
import app.session.ThemeColors
import app.widget.AkInput
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class VideoCoverPage : BasePager() {
    /**
     * Set only by the onPicked event. An empty path hides the preview, text-option and generate
     * sections.
     */
    private var videoPath by observable("")
    private var videoName by observable("")
    /**
     * Holds the video duration in milliseconds, taken from the size argument of onPicked. While it
     * is 0, pan input is ignored and the lower sections stay hidden.
     */
    private var totalMs by observable(0L)
    /**
     * The chosen time point in milliseconds. handlePanProgress writes it, a new pick resets it to
     * 0, and both frame extraction and cover generation read it.
     */
    var currentMs by observable(0L)
    /**
     * The measured width of the seek track. It stays 0 until the first layout pass, and pan input
     * is ignored until then.
     */
    var trackWidth by observable(0f)
    var coverText by observable("")
    /**
     * An index from 0 to 2 for the three size labels, passed unchanged to addTimedText. The
     * default of 1 selects the middle label.
     */
    var fontScale by observable(1)
    var blackText by observable(false)
    /**
     * An index from 0 to 2 for the three position labels. The default of 2 selects the last one.
     */
    var textPos by observable(2)
    /**
     * True from the generate tap until onError or onDone, and also cleared by onPickCancel. While
     * it is set, the listener treats events as belonging to the cover job, and picking, dragging
     * and generating are all blocked.
     */
    private var processing by observable(false)
    private var progress by observable(0)
    /**
     * The file of the most recently extracted frame. It is empty while no frame exists or while a
     * new one is loading, and the old file is deleted before a new extraction starts.
     */
    private var previewPath by observable("")
    /**
     * Marks a frame extraction in flight. It stops a second extraction from starting and also
     * blocks the generate button.
     */
    private var previewLoading by observable(false)
    /**
     * Not observable because no view reads it. It is true between the "start" and "end" pan
     * states, and it suppresses previews from onDone and from stale timers.
     */
    private var dragging = false
    private var pendingTimer: String? = null
    /**
     * The time point of the last requested extraction. A value of -1 means none, so a first
     * request at 0 ms is not treated as a duplicate.
     */
    private var lastPreviewMs = -1L

    /**
     * Lazy, so the module is acquired on first use. That first use is the listener registration in
     * created().
     */
    private val ffmpeg: FFmpegModule by lazy { pager.acquireModule<FFmpegModule>("NativeFFmpegModule") }

    override fun created() {
        super.created()
        // The listener must be registered before pickVideo, extractFrame or addTimedText is
        // called, otherwise their results would never reach this page.
        ffmpeg.setListener(::onFfmpegEvent)
    }

    /**
     * The meaning of the arguments depends on the event. For onPicked, size is the duration and
     * name is the video name. For onDone, path, name, size and kind describe the produced file.
     * For onError, name carries the message. For onProgress, p is a percentage.
     */
    private fun onFfmpegEvent(event: String, p: Int, path: String, name: String, size: Long, kind: String) {
        // Progress is forwarded to the task before the when block, which also handles onProgress
        // for the button label and the loading text.
        if (event == "onProgress") dispatchTaskEvent(TASK_ID, event, p, path, name, size, kind)
        when (event) {
            "onError" -> {
                // Cleared in both branches, because a failed preview must not leave requestPreview
                // blocked forever.
                previewLoading = false
                if (processing) {
                    dispatchTaskEvent(TASK_ID, event, p, path, name, size, kind)
                    processing = false
                    hideLoading()
                    // An empty error name falls back to a fixed message. The cover branch uses a
                    // different fallback from the preview branch.
                    postEvent(name.ifEmpty { "生成失败" })
                } else {
                    postEvent(name.ifEmpty { "预览失败" })
                }
            }
            "onDone" -> {
                previewLoading = false
                if (processing) {
                    // An empty kind is reported as "image", both here and in the data passed to
                    // the result page.
                    dispatchTaskEvent(TASK_ID, event, p, path, name, size, kind.ifEmpty { "image" })
                    processing = false
                    hideLoading()
                    val data = JSONObject()
                    data.put("funcTitle", "封面制作"); data.put("name", name); data.put("path", path)
                    data.put("size", size); data.put("kind", kind.ifEmpty { "image" })
                    // Opens the "toolResult" page with the produced file's title, name, path, size
                    // and kind.
                    pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", data)
                } else {
                    previewPath = path
                    // A position reached while this frame was loading is previewed now.
                    if (!dragging) requestPreview()
                }
            }
            "onPickCancel" -> { processing = false }
            "onPicked" -> {
                // A new pick replaces the video and rewinds the position to 0.
                videoPath = path; videoName = name; totalMs = size; currentMs = 0L
                // Clearing both values keeps requestPreview's duplicate check from skipping the
                // first frame of the new video.
                lastPreviewMs = -1L; previewPath = ""
                requestPreview()
            }
            "onProgress" -> { progress = p; setLoadingText("生成中 $p%") }
        }
    }

    /**
     * Returns early when no video is loaded or an extraction is already running. A position that
     * was skipped this way is caught up by onDone once the frame arrives.
     */
    private fun requestPreview() {
        if (videoPath.isEmpty() || previewLoading) return
        // Skips a repeat of the same point only if its frame was actually produced. For example,
        // if currentMs and lastPreviewMs are both 5000 but previewPath is empty after an error,
        // the extraction runs again.
        if (currentMs == lastPreviewMs && previewPath.isNotEmpty()) return
        previewLoading = true; lastPreviewMs = currentMs
        // The delete result is ignored. previewPath is then cleared so the placeholder shows while
        // the new frame loads.
        if (previewPath.isNotEmpty()) pager.acquireModule<NativeMediaModule>("NativeMediaModule").deleteFile(previewPath) { _, _ -> }
        previewPath = ""
        ffmpeg.extractFrame(videoPath, currentMs, true)
    }

    /**
     * The fraction of the video before the chosen point, clamped to the range 0 to 1. For example,
     * 30000 of 120000 ms gives 0.25. A zero duration yields 0 rather than dividing by zero.
     */
    val progressRatio: Float get() = if (totalMs > 0) (currentMs.toFloat() / totalMs).coerceIn(0f, 1f) else 0f

    /**
     * offsetX is measured along the track and mapped onto the duration. For example, with
     * trackWidth 300, offsetX 150 and totalMs 60000, the ratio is 0.5 and the time is 30000 ms.
     * Offsets outside the track clamp to 0 or to totalMs.
     */
    fun handlePanProgress(offsetX: Float, state: String) {
        // Drags are ignored until a video with a duration has been picked and the track has been
        // measured, and also while a cover is being generated.
        if (totalMs <= 0 || trackWidth <= 0 || processing) return
        val ratio = (offsetX / trackWidth).coerceIn(0f, 1f)
        val ms = (ratio * totalMs).toLong()
        // A move that lands on the current position returns here.
        if (ms == currentMs && state == "move") return
        // Set before the state switch, so the label and the thumb follow the finger even before
        // any preview loads.
        currentMs = ms
        when (state) {
            "start" -> dragging = true
            "move" -> {
                // Debounce preview extraction while the thumb is being dragged
                pendingTimer?.let { clearPagerTimeout(it) }
                // Each move replaces the previous timer, so an extraction happens only after 300
                // ms without movement. A timer that fires after the drag ended is dropped by the
                // dragging check.
                pendingTimer = setPagerTimeout(300) { if (dragging) requestPreview() }
            }
            "end" -> {
                // Ending the drag cancels any pending timer and asks for the final position
                // straight away. requestPreview still waits if an earlier frame is loading.
                dragging = false
                pendingTimer?.let { clearPagerTimeout(it) }
                requestPreview()
            }
        }
    }

    override fun body(): ViewBuilder = {
        View {
            attr {
                flex(1f)
                backgroundColor(ThemeColors.pageBg())
                // The content is pushed below the status bar by its reported height.
                paddingTop(this@VideoCoverPage.pagerData.statusBarHeight)
            }

            Row {
                attr { height(52f); backgroundColor(ThemeColors.surface()); flexDirectionRow(); alignItemsCenter() }
                Button {
                    attr { size(52f, 52f); allCenter(); titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) } }
                    // The safe cast means the tap does nothing if the pager is not a BasePager.
                    event { click { (pager as? BasePager)?.closePage() } }
                }
                Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("封面制作") } }
            }

            Scroller {
                attr { flex(1f) }

                View {
                    attr { height(16f) }
                }

                View {
                    attr {
                        margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                        backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(Color(0xFF2A3140L), 0f), ColorStop(Color(0xFF3C465AL), 1f))
                        boxShadow(ThemeColors.shadow())
                    }
                    Text { attr { fontSize(16f); color(ThemeColors.surface()); fontWeightBold(); text("制作视频封面") } }
                    Text { attr { marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5L)); text("拖动滑块选取画面，可叠加标题文字，生成 JPG 封面图用于投稿。") } }
                }

                View {
                    attr {
                        margin(16f); marginTop(0f); padding(24f); borderRadius(16f)
                        backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.shadow())
                        allCenter()
                    }

                    Text {
                        attr {
                            fontSize(15f)
                            // Shows a prompt in secondary colour until a video is picked, then
                            // shows the video name.
                            color(if (videoPath.isEmpty()) ThemeColors.textSecondary() else ThemeColors.textPrimary())
                            text(if (videoPath.isEmpty()) "点击下方按钮选择视频" else videoName)
                        }
                    }

                    Button {
                        attr {
                            marginTop(16f); padding(10f, 32f, 10f, 32f); borderRadius(20f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(ThemeColors.primary(), 0f), ColorStop(ThemeColors.primaryDark(), 1f))
                            titleAttr { text(if (videoPath.isEmpty()) "选择视频" else "重新选择"); fontSize(14f); color(ThemeColors.surface()) }
                        }
                        event {
                            click {
                                // Picking is refused during generation. The result arrives later
                                // as onPicked or onPickCancel in the listener.
                                if (!processing) ffmpeg.pickVideo()
                            }
                        }
                    }
                }

                // This condition also guards the text-options and generate sections, so all three
                // appear together once a video with a positive duration is loaded.
                vif({ videoPath.isNotEmpty() && totalMs > 0L }) {
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(24f); borderRadius(16f)
                            backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.shadow())
                        }

                        View {
                            attr { height(200f); borderRadius(12f); backgroundColor(ThemeColors.surfaceVariant()); allCenter() }
                            // Exactly one of this image and the text below is shown, depending on
                            // whether previewPath is empty.
                            vif({ previewPath.isNotEmpty() }) {
                                Image {
                                    attr {
                                        width(200f); height(200f); resizeContain()
                                        src(ImageUri.file(previewPath).toUrl(""))
                                    }
                                }
                            }
                            vif({ previewPath.isEmpty() }) {
                                // Shows a loading message only while an extraction runs. After a
                                // failed preview the box stays blank.
                                Text { attr { fontSize(13f); color(ThemeColors.textSecondary()); text(if (previewLoading) "加载预览…" else "") } }
                            }
                        }

                        Text {
                            attr {
                                marginTop(12f); fontSize(14f); fontWeightBold(); color(ThemeColors.primaryLight())
                                text("当前时间点：" + formatDuration(currentMs))
                            }
                        }

                        // Seek track: background, position marker and draggable thumb
                        View {
                            attr {
                                marginTop(12f); height(40f)
                                // Records the laid-out width of the track. The check for a
                                // positive, changed value avoids a zero width and repeated writes
                                // that would re-render without any real change.
                                setPropByFrameTask("coverTrackW") { frame ->
                                    if (frame.width > 0f && frame.width != trackWidth) trackWidth = frame.width
                                }
                            }
                            // Both the x offset and the pan state go to handlePanProgress, which
                            // ignores x values outside the track by clamping them.
                            event { pan { p -> handlePanProgress(p.x, p.state) } }
                            View {
                                attr {
                                    positionAbsolute(); left(0f); top(8f); width(trackWidth); height(24f); borderRadius(12f)
                                    backgroundColor(ThemeColors.surfaceVariant())
                                }
                            }
                            View {
                                attr {
                                    // Subtracting 1 centres the 2-wide marker on the position. For
                                    // example, with ratio 0.5 on a 300-wide track, left is 149.
                                    positionAbsolute(); left(progressRatio * trackWidth - 1f); top(4f); width(2f); height(32f)
                                    backgroundColor(ThemeColors.primary())
                                }
                            }
                            View {
                                attr {
                                    positionAbsolute()
                                    // Centres the 20-wide thumb on the position, clamped to stay
                                    // inside the track. For example, on a 300-wide track, ratio 0
                                    // gives -10, clamped to 0, and ratio 1 gives 290, clamped to
                                    // 280.
                                    left((progressRatio * trackWidth - 10f).coerceIn(0f, (trackWidth - 20f).coerceAtLeast(0f)))
                                    top(0f); width(20f); height(40f); borderRadius(10f)
                                    backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(ThemeColors.primary(), 0f), ColorStop(ThemeColors.primaryDark(), 1f))
                                    boxShadow(ThemeColors.shadow())
                                }
                            }
                        }

                        Row {
                            attr { marginTop(8f); flexDirectionRow(); alignItemsCenter() }
                            // The start label is fixed. The middle and end labels come from
                            // formatDuration of currentMs and totalMs.
                            Text { attr { fontSize(12f); color(ThemeColors.textSecondary()); text("0:00") } }
                            View {
                                attr { flex(1f); allCenter() }
                                Text { attr { fontSize(12f); color(ThemeColors.primaryLight()); text(formatDuration(currentMs)) } }
                            }
                            Text { attr { fontSize(12f); color(ThemeColors.textSecondary()); text(formatDuration(totalMs)) } }
                        }
                    }
                }

                vif({ videoPath.isNotEmpty() && totalMs > 0L }) {
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.shadow())
                        }

                        Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary()); text("标题文字（可选）") } }

                        View {
                            attr {
                                marginTop(12f); padding(left = 12f, right = 12f); height(42f); borderRadius(10f)
                                backgroundColor(ThemeColors.surfaceVariant()); flexDirectionRow(); alignItemsCenter()
                            }
                            AkInput {
                                attr {
                                    flex(1f)
                                    placeholder("输入封面标题，留空则不加文字")
                                    setPlaceholderColor(0xFF8A94A6L)
                                    setTextColor(0xFF1F2329L)
                                    setBackgroundColor(0xFFF5F7FBL)
                                }
                                // Stores the raw text on every change. Surrounding whitespace is
                                // trimmed only when the cover is generated.
                                event { onTextChange { coverText = it } }
                            }
                        }

                        Text { attr { marginTop(12f); fontSize(13f); color(ThemeColors.textSecondary()); text("字号") } }

                        Row {
                            attr { marginTop(8f); flexDirectionRow() }
                            val labels = listOf("小", "中", "大")
                            for (i in 0 until 3) {
                                View {
                                    attr {
                                        // The selected option gets the primary gradient and
                                        // surface-coloured text. Tapping an option sets fontScale
                                        // to its index.
                                        val selected = fontScale == i
                                        flex(1f); margin(4f); padding(top = 9f, bottom = 9f); borderRadius(10f)
                                        backgroundLinearGradient(
                                            Direction.TO_BOTTOM_RIGHT,
                                            ColorStop(if (selected) ThemeColors.primary() else ThemeColors.surfaceVariant(), 0f),
                                            ColorStop(if (selected) ThemeColors.primaryDark() else ThemeColors.surfaceVariant(), 1f)
                                        )
                                        allCenter()
                                    }
                                    Text {
                                        attr {
                                            fontSize(13f); fontWeightBold()
                                            color(if (fontScale == i) ThemeColors.surface() else ThemeColors.textPrimary())
                                            text(labels[i])
                                        }
                                    }
                                    event { click { fontScale = i } }
                                }
                            }
                        }

                        Row {
                            attr { marginTop(12f); flexDirectionRow() }
                            val labels = listOf("白色", "黑色")
                            for (i in 0 until 2) {
                                View {
                                    attr {
                                        // Index 0 is selected when blackText is false, and index 1
                                        // when it is true.
                                        val selected = blackText == (i == 1)
                                        flex(1f); margin(4f); padding(top = 9f, bottom = 9f); borderRadius(10f)
                                        backgroundLinearGradient(
                                            Direction.TO_BOTTOM_RIGHT,
                                            ColorStop(if (selected) ThemeColors.primary() else ThemeColors.surfaceVariant(), 0f),
                                            ColorStop(if (selected) ThemeColors.primaryDark() else ThemeColors.surfaceVariant(), 1f)
                                        )
                                        allCenter()
                                    }
                                    Text {
                                        attr {
                                            fontSize(13f); fontWeightBold()
                                            color(if (blackText == (i == 1)) ThemeColors.surface() else ThemeColors.textPrimary())
                                            text(labels[i])
                                        }
                                    }
                                    event { click { blackText = i == 1 } }
                                }
                            }
                        }

                        Row {
                            attr { marginTop(8f); flexDirectionRow() }
                            val labels = listOf("顶部", "中部", "底部")
                            for (i in 0 until 3) {
                                View {
                                    attr {
                                        // The same selection pattern applies here, keyed on
                                        // textPos.
                                        val selected = textPos == i
                                        flex(1f); margin(4f); padding(top = 9f, bottom = 9f); borderRadius(10f)
                                        backgroundLinearGradient(
                                            Direction.TO_BOTTOM_RIGHT,
                                            ColorStop(if (selected) ThemeColors.primary() else ThemeColors.surfaceVariant(), 0f),
                                            ColorStop(if (selected) ThemeColors.primaryDark() else ThemeColors.surfaceVariant(), 1f)
                                        )
                                        allCenter()
                                    }
                                    Text {
                                        attr {
                                            fontSize(13f); fontWeightBold()
                                            color(if (textPos == i) ThemeColors.surface() else ThemeColors.textPrimary())
                                            text(labels[i])
                                        }
                                    }
                                    event { click { textPos = i } }
                                }
                            }
                        }
                    }
                }

                vif({ videoPath.isNotEmpty() && totalMs > 0L }) {
                    View {
                        attr { margin(16f); marginTop(0f) }

                        Button {
                            attr {
                                flex(1f); height(50f); borderRadius(25f)
                                backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.primaryLight(), 0f), ColorStop(ThemeColors.primaryDark(), 1f))
                                titleAttr { text(if (processing) "生成中 $progress%" else "生成封面"); fontSize(16f); color(ThemeColors.surface()); fontWeightBold() }
                            }
                            event {
                                click {
                                    // Ignores taps while a cover is being generated or a preview
                                    // frame is still loading.
                                    if (processing || previewLoading) return@click
                                    // Progress is reset so the button does not show the previous
                                    // run's percentage before the first onProgress event arrives.
                                    processing = true; progress = 0
                                    showLoading("正在生成…")
                                    // Text colour is sent as a hex string chosen by blackText.
                                    // fontScale and textPos are passed as raw indexes.
                                    ffmpeg.addTimedText(videoPath, currentMs, coverText.trim(), fontScale, if (blackText) "#111111" else "#FFFFFF", textPos)
                                    // Registers the task under TASK_ID. The listener reports that
                                    // task's progress, errors and completion under the same id.
                                    openTaskProcessing(TASK_ID, "封面制作", listOf(videoName))
                                }
                            }
                        }
                    }
                }

                View {
                    attr { height(16f) }
                }
            }

            // Built as the last child of the root view, after the scrollable content.
            buildPopup(this@VideoCoverPage)
        }
    }

    /**
     * Ties openTaskProcessing to every dispatchTaskEvent call made by this page.
     */
    companion object { private const val TASK_ID = "makeCover" }
}
