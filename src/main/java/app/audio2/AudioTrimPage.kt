/*
 * Lets the user pick an audio file, mark a span of it on a draggable track, and send that span to
 * a native FFmpeg module for trimming. Control runs through events: created() registers
 * onFfmpegEvent as the module's listener, a pick leads to a probe, the probe fills totalMs and the
 * first selection, and a trim later reports progress, completion or failure through the same
 * listener. The observable fields drive the layout: totalMs chooses which track block is shown,
 * and startMs, endMs and trackWidth place the bar and handles. While processing is set, picking,
 * dragging and new trims are ignored.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlin.math.abs

/**
 * Fields read inside attr blocks are observables, so assigning them re-renders the text and
 * positions that depend on them.
 */
class AudioTrimPage : BasePager() {
    companion object {
        /**
         * Upper limit of a selection in seconds; every comparison multiplies it by 1000, giving
         * 119000 ms, which handleDrag, the probe handler and startTrim all apply.
         */
        private const val MAX_SECONDS = 119L
        /**
         * Lower limit of a selection in seconds, 1000 ms after scaling; handleDrag keeps the
         * handles this far apart where totalMs allows it, and startTrim rejects shorter spans.
         */
        private const val MIN_SECONDS = 1L
    }

    /**
     * Path of the picked file, set on onAudioPicked; startTrim refuses to run while it is empty,
     * and the pick button label switches on it.
     */
    internal var audioPath by observable("")
    internal var audioName by observable("")
    /**
     * Audio length in milliseconds, taken from the size argument of onAudioProbed; zero or less
     * means no usable audio, which hides the track and makes the ratios fall back to 0 and 1.
     */
    internal var totalMs by observable(0L)
    /**
     * startMs and endMs bound the selection in milliseconds; the probe handler, the one-tap reset
     * and handleDrag keep 0 ≤ startMs ≤ endMs ≤ totalMs.
     */
    internal var startMs by observable(0L)
    internal var endMs by observable(0L)
    /**
     * Measured pixel width of the track, written by the frame callback; it converts touch x into
     * time and places the bar and handles, and while it is 0 handleDrag ignores gestures.
     */
    internal var trackWidth by observable(0f)

    // Whether the current pan gesture moves the start handle rather than the end handle.
    private var draggingStart = true
    /**
     * True from the moment startTrim sends a trim until onDone or onError arrives.
     */
    internal var processing by observable(false)
    /**
     * Acquired by name on first access, which is the listener registration in created().
     */
    private val ffmpegModule by lazy { pager.acquireModule<FFmpegModule>("NativeFFmpegModule") }

    override fun created() {
        super.created()
        // Registering here, before any button can be tapped, ensures the pick, probe and trim
        // results started later reach onFfmpegEvent.
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    override fun body(): ViewBuilder {
        // Read outside the builder lambda; only its status bar height is used, as top padding so
        // the content starts below the status bar.
        val pageData = pagerData
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    paddingTop(pageData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.primaryText())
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
                                color(ThemeColors.strongText())
                            }
                        }
                        event {
                            // Closes the page only when the pager is a BasePager; otherwise the
                            // tap does nothing.
                            click {
                                (pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.strongText())
                            text("音频剪切")
                        }
                    }
                }
                Scroller {
                    attr {
                        flex(1f)
                    }

                    View {
                        attr {
                            height(16f)
                        }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f)
                            )
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.primaryText())
                                fontWeightBold()
                                text("拖拽选择保留片段")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xB3FFFFFF))
                                text("拖动左右手柄选择需要保留的片段后点击「开始剪切」；单次最长 1 分 59 秒，也可用「一键剪切」直接保留开头部分。")
                            }
                        }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.primaryText())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Row {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                            View {
                                attr {
                                    size(44f, 44f)
                                    borderRadius(12f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM_RIGHT,
                                        ColorStop(ThemeColors.gradientStart(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f)
                                    )
                                    allCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(18f)
                                        color(ThemeColors.primaryText())
                                        text("♪")
                                    }
                                }
                            }
                            View {
                                attr {
                                    marginLeft(12f)
                                    flex(1f)
                                }
                                Text {
                                    attr {
                                        fontSize(14f)
                                        fontWeightBold()
                                        color(ThemeColors.strongText())
                                        // Falls back to a placeholder until a file has been
                                        // picked.
                                        text(if (audioName.isEmpty()) "尚未选择音频" else audioName)
                                    }
                                }
                                Text {
                                    attr {
                                        marginTop(4f)
                                        fontSize(12f)
                                        color(ThemeColors.mutedText())
                                        // Shows the formatted total length once a probe has
                                        // reported one, otherwise a hint listing supported
                                        // formats.
                                        text(if (totalMs > 0) "总时长 ${TimeFormatter.formatDuration(totalMs)}" else "支持 MP3 / M4A / AAC / WAV / OGG 等格式")
                                    }
                                }
                            }
                            Button {
                                attr {
                                    width(84f)
                                    height(34f)
                                    borderRadius(17f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM_RIGHT,
                                        ColorStop(ThemeColors.gradientStart(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f)
                                    )
                                    titleAttr {
                                        text(if (audioPath.isEmpty()) "选择音频" else "重新选择")
                                        fontSize(13f)
                                        color(ThemeColors.primaryText())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        // playPreview asks the module to open the audio picker
                                        // unless a trim is running; the chosen file comes back as
                                        // onAudioPicked.
                                        playPreview()
                                    }
                                }
                            }
                        }

                        // Shown only after a probe has reported a positive length; onAudioPicked
                        // resets totalMs to 0, so the track disappears while a new file is being
                        // read.
                        vif({ totalMs > 0 }) {
                            View {
                                attr {
                                    marginTop(18f)
                                    height(56f)
                                    // Receives this view's frame; the guard writes trackWidth only
                                    // when the width is positive and different, so the observable
                                    // is not reassigned with the same value each time.
                                    setPropByFrameTask("audioTrimTrackW") {
                                        if (it.width > 0f && it.width != trackWidth) {
                                            trackWidth = it.width
                                        }
                                    }
                                }
                                event {
                                    // Every pan event, from its start state on, goes to handleDrag
                                    // with its x position.
                                    pan {
                                        handleDrag(it.x, it.state)
                                    }
                                }
                                View {
                                    attr {
                                        positionAbsolute()
                                        left(0f)
                                        top(10f)
                                        width(trackWidth)
                                        height(36f)
                                        borderRadius(8f)
                                        backgroundColor(ThemeColors.trackColor())
                                    }
                                }
                                View {
                                    attr {
                                        positionAbsolute()
                                        left(startRatio * trackWidth)
                                        top(10f)
                                        // Width of the selected span, kept at least 2 px so a very
                                        // short selection stays visible; with a 300 px track and
                                        // ratios 0.2 and 0.6 the bar starts at 60 px and is 120 px
                                        // wide.
                                        width(((endRatio - startRatio) * trackWidth).coerceAtLeast(2f))
                                        height(36f)
                                        borderRadius(8f)
                                        backgroundLinearGradient(
                                            Direction.TO_BOTTOM_RIGHT,
                                            ColorStop(ThemeColors.gradientStart(), 0f),
                                            ColorStop(ThemeColors.gradientEnd(), 1f)
                                        )
                                    }
                                }
                                View {
                                    attr {
                                        positionAbsolute()
                                        // Subtracting 7 centres the 14 px handle on the start
                                        // position, and the clamp at 0 keeps it from starting left
                                        // of the track.
                                        left((startRatio * trackWidth - 7f).coerceAtLeast(0f))
                                        top(4f)
                                        width(14f)
                                        height(48f)
                                        borderRadius(7f)
                                        backgroundColor(ThemeColors.primaryText())
                                        boxShadow(ThemeColors.cardShadow())
                                    }
                                }
                                View {
                                    attr {
                                        positionAbsolute()
                                        // Also centred, but clamped into [0, trackWidth − 14] so
                                        // the handle stays inside the track; with a 300 px track
                                        // and endRatio 1 the raw 293 becomes 286.
                                        left(
                                            (endRatio * trackWidth - 7f).coerceIn(
                                                0f,
                                                (trackWidth - 14f).coerceAtLeast(0f)
                                            )
                                        )
                                        top(4f)
                                        width(14f)
                                        height(48f)
                                        borderRadius(7f)
                                        backgroundColor(ThemeColors.primaryText())
                                        boxShadow(ThemeColors.cardShadow())
                                    }
                                }
                            }

                            Row {
                                attr {
                                    marginTop(10f)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(ThemeColors.mutedText())
                                        text(TimeFormatter.formatDuration(startMs))
                                    }
                                }
                                View {
                                    attr {
                                        flex(1f)
                                        allCenter()
                                    }
                                    Text {
                                        attr {
                                            fontSize(12f)
                                            color(ThemeColors.accent())
                                            fontWeightBold()
                                            // Shows selectedDuration, which is never negative.
                                            text("已选 ${TimeFormatter.formatDuration(selectedDuration)}")
                                        }
                                    }
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(ThemeColors.mutedText())
                                        text(TimeFormatter.formatDuration(endMs))
                                    }
                                }
                            }
                        }

                        // Placeholder shown instead of the track while no length is known,
                        // including while a probe is pending.
                        vif({ totalMs <= 0 }) {
                            View {
                                attr {
                                    marginTop(18f)
                                    height(56f)
                                    borderRadius(8f)
                                    backgroundColor(ThemeColors.trackColor())
                                    allCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(ThemeColors.mutedText())
                                        text("选择音频后可拖动滑块选择保留片段")
                                    }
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
                                height(46f)
                                borderRadius(23f)
                                backgroundColor(Color(0x1A2F6BFF))
                                titleAttr {
                                    text("一键剪切（保留开头，最长 1:59）")
                                    fontSize(15f)
                                    color(ThemeColors.accent())
                                    fontWeightBold()
                                }
                            }
                            event {
                                click {
                                    // Replaces the current selection with the opening part and
                                    // starts the trim in one step.
                                    onOneTapTrim()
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
                                    ColorStop(ThemeColors.accent(), 0f),
                                    ColorStop(ThemeColors.gradientEnd(), 1f)
                                )
                                titleAttr {
                                    text("开始剪切")
                                    fontSize(16f)
                                    color(ThemeColors.primaryText())
                                    fontWeightBold()
                                }
                            }
                            event {
                                click {
                                    // Validates the current selection and starts the trim.
                                    startTrim()
                                }
                            }
                        }
                    }

                    View {
                        attr {
                            height(16f)
                        }
                    }
                }
                buildPopup(this@AudioTrimPage)
            }
        }
    }

    /**
     * Ignored while a trim runs, so a new pick cannot replace audioPath or totalMs before the
     * running job reports back.
     */
    private fun playPreview() {
        if (processing) {
            return
        }
        ffmpegModule.pickAudio()
    }

    /**
     * Single listener for all module events; what path, name, size and kind carry depends on
     * eventName, for example size is the duration for onAudioProbed and name is the error text for
     * onError.
     */
    private fun onFfmpegEvent(
        eventName: String,
        progress: Int,
        path: String,
        name: String,
        size: Long,
        kind: String
    ) {
        // Every event, including ones not matched below, is first forwarded to dispatchTaskEvent
        // under the audioTrim task name, before this page reacts to it.
        dispatchTaskEvent(this, "audioTrim", eventName, progress, path, name, size, kind)
        when (eventName) {
            "onAudioPicked" -> {
                audioPath = path
                audioName = name
                // Clearing the length hides the track and blocks dragging and trimming until the
                // probe for the new path answers.
                totalMs = 0L
                showLoading("正在读取音频…")
                ffmpegModule.probeAudio(path)
            }
            "onAudioProbed" -> {
                hideLoading()
                // The selection restarts at 0 and covers up to the maximum: a 300000 ms file gives
                // 0 to 119000, a 45000 ms file gives 0 to 45000.
                totalMs = size
                startMs = 0L
                endMs = minOf(size, MAX_SECONDS * 1000L)
            }
            "onPickCancel" -> {
                // Nothing to do when picking is cancelled.
            }
            "onProgress" -> {
                // progress is shown as received, followed by a percent sign, in the loading text.
                setLoadingText("剪切中 $progress%")
            }
            "onDone" -> {
                // Clearing processing first re-enables the page's controls before the result page
                // opens.
                processing = false
                hideLoading()
                val toolArgs = JSONObject()
                toolArgs.put("funcTitle", "音频剪切")
                toolArgs.put("name", name)
                toolArgs.put("path", path)
                toolArgs.put("size", size)
                // The result page receives the title, the output's name, path and size, and kind,
                // which becomes audio when the module sends an empty string.
                toolArgs.put("kind", kind.ifEmpty { "audio" })
                (pager.acquireModule("KRRouterModule") as RouterModule).openPage(
                    "toolResult",
                    toolArgs
                )
            }
            "onError" -> {
                processing = false
                hideLoading()
                // name carries the error message; a generic failure text is used when it is empty.
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }

    /**
     * Converts a pan x position into time and moves one handle; for example totalMs 300000,
     * trackWidth 300 and x 150 give ratio 0.5 and a target of 150000 ms.
     */
    private fun handleDrag(x: Float, state: String) {
        // Without a known length or width no ratio can be computed, and gestures during a trim are
        // dropped so the range already sent stays what is shown.
        if (totalMs <= 0 || trackWidth <= 0f || processing) {
            return
        }
        val ratio = (x / trackWidth).coerceIn(0f, 1f)
        // A handle is chosen only on the start state; later events of the same gesture keep moving
        // it, and an equal distance picks the start handle.
        if (state == "start") {
            // A new gesture grabs whichever handle is nearer to the touch point.
            draggingStart = abs(ratio - startRatio) <= abs(ratio - endRatio)
        }
        // Truncated toward zero to whole milliseconds.
        val target = (ratio * totalMs).toLong()
        if (draggingStart) {
            // The start stays at least 1000 ms before the end, and the upper bound floors at 0
            // when endMs is under 1000; with endMs 119000 a target of 130000 becomes 118000.
            startMs = target.coerceIn(0L, (endMs - MIN_SECONDS * 1000L).coerceAtLeast(0L))
        } else {
            // The end stays at least 1000 ms after the start but never past totalMs, so with a 600
            // ms file the end can only sit at 600.
            endMs = target.coerceIn((startMs + MIN_SECONDS * 1000L).coerceAtMost(totalMs), totalMs)
        }
        // Keep the selection within the maximum length by moving the other bound.
        if (endMs - startMs > MAX_SECONDS * 1000L) {
            if (draggingStart) {
                startMs = endMs - MAX_SECONDS * 1000L
            } else {
                endMs = startMs + MAX_SECONDS * 1000L
            }
        }
    }

    /**
     * Nothing happens while a trim runs, and without a known length a message is posted; otherwise
     * a 300000 ms file is set to 0 to 119000 and trimmed at once.
     */
    private fun onOneTapTrim() {
        if (processing) {
            return
        }
        if (totalMs <= 0) {
            postEvent("请先选择音频")
            return
        }
        startMs = 0L
        endMs = minOf(totalMs, MAX_SECONDS * 1000L)
        startTrim()
    }

    /**
     * Checks in order that no trim is running, that audio is loaded, and that the span is from
     * 1000 to 119000 ms inclusive; each failed check posts a message and changes no state.
     */
    private fun startTrim() {
        if (processing) {
            return
        }
        if (audioPath.isEmpty() || totalMs <= 0) {
            postEvent("请先选择音频")
            return
        }
        if (endMs - startMs < MIN_SECONDS * 1000L) {
            postEvent("剪切区间至少 1 秒")
            return
        }
        if (endMs - startMs > MAX_SECONDS * 1000L) {
            postEvent("单次剪切最长 1 分 59 秒，可一键剪切或缩短区间")
            return
        }
        // Set before the native call so a second tap cannot start another trim; onDone or onError
        // clear it.
        processing = true
        showLoading("正在剪切…")
        ffmpegModule.trimAudio(audioPath, startMs, endMs)
        // Registers the job under the same audioTrim name that onFfmpegEvent passes to
        // dispatchTaskEvent, with the file name as its only entry.
        openTaskProcessing("audioTrim", "音频剪切", listOf(audioName))
    }

    /**
     * Length shown in the middle label, floored at 0.
     */
    private val selectedDuration: Long
        get() = (endMs - startMs).coerceAtLeast(0L)

    /**
     * Start as a fraction of the track within [0, 1], or 0 with no audio; 60000 of 300000 ms gives
     * 0.2.
     */
    private val startRatio: Float
        get() = if (totalMs <= 0) 0f else (startMs.toFloat() / totalMs.toFloat()).coerceIn(0f, 1f)

    /**
     * End as a fraction within [0, 1], defaulting to 1 with no audio so a layout before probing
     * spans the whole track.
     */
    private val endRatio: Float
        get() = if (totalMs <= 0) 1f else (endMs.toFloat() / totalMs.toFloat()).coerceIn(0f, 1f)
}
