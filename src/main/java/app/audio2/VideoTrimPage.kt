/*
 * Runs a video trimming page: the user picks a video through the FFmpeg module, drags a range on a
 * timeline, sees six preview frames from that range, and starts a trim. Every module result comes
 * back through onFfmpegEvent. A picked video sets the path, duration and full range, then
 * scheduleExtraction starts a chain in which extractFrames computes six sample times and
 * extractNextFrame and onFrameExtracted fetch them one at a time. Drags change startMs and endMs
 * and re-run extraction after a 400 ms pause or on release. An extraction that is already running
 * is never interrupted; restartPending makes it run again once the chain ends. The processing flag
 * blocks picking, dragging and extraction while a trim runs, and it decides whether an "onDone" or
 * "onError" belongs to the trim or to a frame.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.ad.clearPagerTimeout
import app.ad.setPagerTimeout
import app.media2.FFmpegModule
import app.media2.NativeMediaModule
import app.session.ThemeColors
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

/**
 * 视频剪切主页 - 选视频、拖拽闭区间时间轴、裁剪生成 mp4。
 */
class VideoTrimPage : BasePager() {
    companion object
    /** 视频绝对路径。 */
    internal var videoPath by observable("")
    /** 视频显示名。 */
    internal var videoName by observable("")
    /** 视频总时长（毫秒）。 */
    internal var totalMs by observable(0L)
    /** 选区起点（毫秒）。 */
    internal var startMs by observable(0L)
    /** 选区终点（毫秒）。 */
    internal var endMs by observable(0L)
    /** 时间轴轨道像素宽度。 */
    internal var trackWidth by observable(0f)
    /** 拖拽模式：0=无，1=起点，2=终点，3=整体平移。 */
    internal var dragMode by observable(0)
    /** 预览帧路径数组（按时间顺序，6 张）。 */
    internal var framePaths by observable<List<String>>(List(6) { "" })
    /** 逐帧提取状态：需要提取的时间点列表。 */
    internal var frameTimes by observable<List<Long>>(listOf())
    /** 拖拽防抖：延迟更新待执行的 timerId（null 表示无待执行）。 */
    private var pendingTaskId: String? = null
    /** 拖拽中积压时是否需要在当前提取结束后立即重启。 */
    private var restartPending = false
    /** 是否正在提取帧中。 */
    private var extracting = false
    /** 是否正在剪切。 */
    internal var processing by observable(false)
    /** 整体平移开始时的选区时长（毫秒）。 */
    private var seekBaseMs = 0L
    /** 逐帧提取当前索引。 */
    private var frameIndex = 0

    /**
     * Acquired lazily by name on first use, which is the listener registration in created().
     * Picking, frame extraction and trimming all go through this module, and their results arrive
     * only through the listener.
     */
    private val ffmpegModule by lazy {
        acquireModule<FFmpegModule>("NativeFFmpegModule")
    }

    /**
     * Used here only to delete preview frame files left from the previous extraction.
     */
    val mediaModule by lazy {
        acquireModule<NativeMediaModule>("NativeMediaModule")
    }

    /**
     * The attr blocks read the page's observable fields, so the Kuikly reactive system updates the
     * matching views when those fields are reassigned.
     */
    override fun body(): ViewBuilder {
        // Captured because inside the nested view lambdas `this` is the view being built, not the
        // page.
        val page = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    paddingTop(page.pagerData.statusBarHeight)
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
                        event {
                            // The close is skipped when the pager is not a BasePager.
                            click {
                                (pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary())
                            text("视频剪切")
                        }
                    }
                }

                Scroller {
                    attr { flex(1f) }

                    View {
                        attr { height(16f) }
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
                                color(ThemeColors.white())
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
                                text("拖动左右手柄选择需要保留的片段后点击「开始剪切」；区间最短 1 秒，输出 MP4 视频。")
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
                                        color(ThemeColors.white())
                                        text("▶")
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
                                        color(ThemeColors.textPrimary())
                                        // An empty name means nothing has been picked yet, so a
                                        // placeholder is shown.
                                        text(if (page.videoName.length == 0) "尚未选择视频" else page.videoName)
                                    }
                                }
                                Text {
                                    attr {
                                        marginTop(4f)
                                        fontSize(12f)
                                        color(ThemeColors.textSecondary())
                                        // A positive totalMs is the page's test for "a video is
                                        // loaded". It is set only by the onPicked event.
                                        text(
                                            if (page.totalMs > 0L) "总时长 ${TimeFormatter.formatDuration(page.totalMs)}"
                                            else "支持 MP4 / MKV / MOV 等常见格式"
                                        )
                                    }
                                }
                            }

                            Button {
                                attr {
                                    this.width(84f)
                                    height(34f)
                                    borderRadius(17f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM_RIGHT,
                                        ColorStop(ThemeColors.gradientStart(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f)
                                    )
                                    titleAttr {
                                        text(if (page.videoPath.length == 0) "选择视频" else "重新选择")
                                        fontSize(13f)
                                        color(ThemeColors.white())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        // pickVideo itself returns without doing anything while a
                                        // trim is processing.
                                        page.pickVideo()
                                    }
                                }
                            }
                        }

                        // The filmstrip and its time labels appear only once a duration is known.
                        vif({ page.totalMs > 0L && page.framePaths.size > 0 }) {
                            Row {
                                attr {
                                    marginTop(16f)
                                    height(64f)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                    borderRadius(8f)
                                    backgroundColor(ThemeColors.mutedBackground())
                                }
                                // There are six fixed cells, one per slot. Cell i shows
                                // framePaths[i], the frame taken at frameTimes[i].
                                for (i in 0 until 6) {
                                    View {
                                        attr {
                                            flex(1f)
                                            height(64f)
                                            allCenter()
                                        }
                                        // A slot stays empty until its frame arrives. It also
                                        // stays empty when that frame failed, because
                                        // onFrameExtracted stores "" on error.
                                        vif({ i < page.framePaths.size && page.framePaths[i].length > 0 }) {
                                            Image {
                                                attr {
                                                    // Each image is a sixth of the measured track width,
                                                    // for example 330 px gives 55 px. The floor of 1 px
                                                    // applies before the track has been measured and
                                                    // trackWidth is still 0.
                                                    width(maxOf(1f, page.trackWidth / 6f))
                                                    height(64f)
                                                    resizeCover()
                                                    src(ImageUri.file(page.framePaths.getOrElse(i) { "" }).toUrl(""))
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            Row {
                                attr {
                                    marginTop(6f)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(11f)
                                        color(ThemeColors.textSecondary())
                                        // Shows the actual first and last sample times. The last
                                        // one can be up to 500 ms before endMs because of
                                        // timeLimit in extractFrames. Before any extraction,
                                        // frameTimes is empty and the selection bounds are shown
                                        // instead.
                                        text("首帧 ${TimeFormatter.formatDuration(page.frameTimes.firstOrNull() ?: page.startMs)}")
                                    }
                                }
                                View {
                                    attr { flex(1f) }
                                }
                                Text {
                                    attr {
                                        fontSize(11f)
                                        color(ThemeColors.textSecondary())
                                        text("尾帧 ${TimeFormatter.formatDuration(page.frameTimes.lastOrNull() ?: page.endMs)}")
                                    }
                                }
                            }
                        }

                        vif({ page.totalMs > 0L }) {
                            View {
                                attr {
                                    marginTop(18f)
                                    height(56f)
                                    // Records the laid-out width into trackWidth, which every
                                    // pixel-to-time conversion depends on. Only positive, changed
                                    // widths are written, so repeated layout passes do not
                                    // reassign the observable.
                                    setPropByFrameTask("trimVideoTrackW") { frame ->
                                        if (frame.width > 0f && frame.width != page.trackWidth) {
                                            page.trackWidth = frame.width
                                        }
                                    }
                                }
                                event {
                                    // Every pan phase is forwarded with its x position and state
                                    // string. onTrackDrag decides what each phase means.
                                    pan { event ->
                                        page.onTrackDrag(event.x, event.state)
                                    }
                                }
                                View {
                                    attr {
                                        positionAbsolute()
                                        left(0f)
                                        top(10f)
                                        // The grey background spans the whole measured track.
                                        width(page.trackWidth)
                                        height(36f)
                                        borderRadius(8f)
                                        backgroundColor(ThemeColors.mutedBackground())
                                    }
                                }
                                View {
                                    attr {
                                        positionAbsolute()
                                        // The selected bar starts at startFraction × trackWidth.
                                        // For example, start 2000 of 10000 ms on a 300 px track
                                        // gives 60 px. Its width has a 2 px floor so a tiny range
                                        // stays visible.
                                        left(page.startFraction() * page.trackWidth)
                                        top(10f)
                                        width(maxOf(2f, (page.endFraction() - page.startFraction()) * page.trackWidth))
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
                                        // The 18 px start handle is centred on the start position
                                        // by subtracting 9 px, and clamped so it never goes past
                                        // the left edge.
                                        left(maxOf(0f, page.startFraction() * page.trackWidth - 9f))
                                        top(4f)
                                        width(18f)
                                        height(48f)
                                        borderRadius(9f)
                                        backgroundColor(ThemeColors.surface())
                                        boxShadow(ThemeColors.cardShadow())
                                    }
                                }
                                View {
                                    attr {
                                        positionAbsolute()
                                        // The end handle is centred the same way but clamped to
                                        // stay inside the track. For example, end at the full 300
                                        // px gives 291, which is clamped to 282.
                                        left((page.endFraction() * page.trackWidth - 9f).coerceIn(0f, maxOf(page.trackWidth - 18f, 0f)))
                                        top(4f)
                                        width(18f)
                                        height(48f)
                                        borderRadius(9f)
                                        backgroundColor(ThemeColors.surface())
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
                                        color(ThemeColors.textSecondary())
                                        text(TimeFormatter.formatDuration(page.startMs))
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
                                            color(ThemeColors.primary())
                                            fontWeightBold()
                                            // Shows endMs − startMs, floored at 0.
                                            text("已选 ${TimeFormatter.formatDuration(page.selectedMs())}")
                                        }
                                    }
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(ThemeColors.textSecondary())
                                        text(TimeFormatter.formatDuration(page.endMs))
                                    }
                                }
                            }

                            Text {
                                attr {
                                    marginTop(6f)
                                    fontSize(11f)
                                    color(ThemeColors.textSecondary())
                                    // The hint follows dragMode, which onTrackDrag sets on press
                                    // and resets to 0 on release.
                                    text(when (page.dragMode) {
                                        1 -> "正在调整起点，松手后生效"
                                        2 -> "正在调整终点，松手后生效"
                                        3 -> "整体平移中，松手后生效"
                                        else -> "按住两侧手柄调整区间；按住蓝色区域可整体平移"
                                    })
                                }
                            }
                        }

                        // Placeholder shown in place of the timeline until a video with a positive
                        // duration is picked.
                        vif({ page.totalMs <= 0L }) {
                            View {
                                attr {
                                    marginTop(18f)
                                    height(56f)
                                    borderRadius(8f)
                                    backgroundColor(ThemeColors.mutedBackground())
                                    allCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(ThemeColors.textSecondary())
                                        text("选择视频后可拖动滑块选择保留片段")
                                    }
                                }
                            }
                        }
                    }

                    vif({ page.totalMs > 0L }) {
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
                                        ColorStop(ThemeColors.primary(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f)
                                    )
                                    titleAttr {
                                        text("开始剪切")
                                        fontSize(16f)
                                        color(ThemeColors.white())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    // startTrimming checks the selection itself and reports
                                    // problems through postEvent.
                                    click { page.startTrimming() }
                                }
                            }
                        }
                    }

                    View { attr { height(16f) } }
                }

                buildPopup(page)
            }
        }
    }

    /** 选择视频 → 触发 ffmpeg 模块。 */
    fun pickVideo() {
        if (processing) return
        // The result arrives asynchronously as "onPicked" or "onPickCancel" through onFfmpegEvent.
        ffmpegModule.pickVideo()
    }

    /** 拖拽时间轴 → 归一化占比 → 毫秒。 */
    fun onTrackDrag(x: Float, state: String) {
        // Ignores every phase, press included, when there is no duration, no measured track, or a
        // trim running. In that case dragMode is not set either.
        if (totalMs <= 0L || trackWidth <= 0f || processing) return
        // Hit radius in pixels around each handle for deciding which one a press grabs.
        val pxHit = 28f
        val startX = startFraction() * trackWidth
        val endX = endFraction() * trackWidth

        // Maps the finger position to a time, clamped to the video. For example, x = 150 on a 300
        // px track of a 60000 ms video gives 30000 ms.
        val ms = ((x / trackWidth).coerceIn(0f, 1f) * totalMs).toLong()

        // "start" only chooses the mode and "end"/"cancel" only finish the drag. Any other state
        // falls through and moves the selection.
        when (state) {
            "start" -> {
                val distToStart = kotlin.math.abs(x - startX)
                val distToEnd = kotlin.math.abs(x - endX)
                // Checked in order. A handle within 28 px wins, with the start handle winning
                // ties. A press between the handles pans the whole range. Otherwise the nearer
                // handle is taken. For example, with startX 60 and endX 240: x = 70 gives 1, x =
                // 150 gives 3, and x = 280 gives 2.
                dragMode = when {
                    distToStart <= pxHit && distToStart <= distToEnd -> 1
                    distToEnd <= pxHit -> 2
                    x > startX && x < endX -> 3
                    distToStart < distToEnd -> 1
                    else -> 2
                }
                // Stores the span at press time, at least 1000 ms, so panning keeps the same
                // length.
                seekBaseMs = maxOf(1000L, endMs - startMs)
                return
            }
            "end", "cancel" -> {
                // 手指抬起，重新提取预览帧
                dragMode = 0
                // Release runs extraction at once. scheduleExtraction also cancels any pending
                // debounce timer.
                scheduleExtraction()
                return
            }
        }

        // With dragMode 0 nothing moves, but the debounce below is still restarted.
        when (dragMode) {
            1 -> {
                // Keeps the start at least 1000 ms before the end. For example, end 5000 caps
                // start at 4000. If end is under 1000, start is pinned to 0.
                val hi = maxOf(0L, endMs - 1000L)
                startMs = ms.coerceIn(0L, hi)
            }
            2 -> {
                // Keeps the end at least 1000 ms after the start and within the video. For
                // example, start 58500 in a 60000 ms video gives a lower bound of 59500.
                val lo = minOf(totalMs, startMs + 1000L)
                endMs = ms.coerceIn(lo, totalMs)
            }
            3 -> {
                // Centres the stored span on the finger and keeps it inside the video. For
                // example, span 10000 with the finger at 3000 ms gives target −2000, which is
                // clamped to 0, so the range is 0–10000.
                val span = seekBaseMs.coerceIn(minOf(1000L, totalMs), totalMs)
                val target = (ms - span / 2).coerceIn(0L, maxOf(0L, totalMs - span))
                startMs = target
                endMs = target + span
            }
        }

        // Every move restarts the timer, so frames are re-extracted only after 400 ms without
        // movement.
        scheduleDelayedUpdate()
    }

    /** 拖拽防抖：400ms 后触发帧提取。 */
    fun scheduleDelayedUpdate() {
        val taskId = pendingTaskId
        if (taskId != null) {
            // Cancels the previous timer so that at most one debounce is pending.
            clearPagerTimeout(taskId)
        }
        pendingTaskId = setPagerTimeout(400) {
            // Cleared first, so scheduleExtraction does not try to cancel the timer that is
            // already firing.
            pendingTaskId = null
            scheduleExtraction()
        }
    }

    /**
     * 安排帧提取任务；提取进行中时延后到本轮结束后重启。
     */
    fun scheduleExtraction() {
        // Shares pendingTaskId with the debounce. A direct call, such as on release or on pick,
        // cancels a pending delayed run so extraction does not happen twice.
        val taskId = pendingTaskId
        if (taskId != null) {
            clearPagerTimeout(taskId)
        }
        pendingTaskId = null
        // With no video, or during a trim, nothing is scheduled and restartPending is left as it
        // is.
        if (videoPath.length == 0 || totalMs <= 0L || processing) return
        // A running chain cannot be cut short because its frame results keep arriving through the
        // listener. Instead, onFrameExtracted re-runs extractFrames with the current range after
        // the last frame.
        if (extracting) {
            restartPending = true
            return
        }
        restartPending = false
        extractFrames()
    }

    /** 已选区间时长（毫秒，不小于 0）。 */
    fun selectedMs(): Long = maxOf(0L, endMs - startMs)

    /** 占比换算（安全范围）。 */
    private fun startFraction(): Float = if (totalMs <= 0L) 0f else (startMs.toFloat() / totalMs).coerceIn(0f, 1f)
    /**
     * With no duration the bar spans the whole track, because start maps to 0 and end maps to 1.
     */
    private fun endFraction(): Float = if (totalMs <= 0L) 1f else (endMs.toFloat() / totalMs).coerceIn(0f, 1f)

    /** 逐帧提取：依次提取帧，封装回调续接下一帧。 */
    fun extractNextFrame() {
        // Reaching the end of the list, or losing the video path, ends the chain by clearing
        // extracting.
        if (frameIndex >= frameTimes.size || videoPath.length == 0) {
            extracting = false
            return
        }
        // Must be true while the request is in flight, because onFrameExtracted drops any result
        // that arrives while extracting is false.
        extracting = true
        // Only one frame is requested at a time. Its "onDone" or "onError" reaches
        // onFrameExtracted, which then requests the next frame.
        ffmpegModule.extractFrame(videoPath, frameTimes[frameIndex], true)
    }

    /** 控制帧提取器：生成 6 帧时间点并启动逐帧链。 */
    fun extractFrames() {
        if (videoPath.length == 0 || totalMs <= 0L) return
        // 清理旧文件
        framePaths.forEach { p ->
            if (p.length > 0) {
                // The previous frames are deleted without waiting; the callback result is ignored.
                mediaModule.deleteFile(p) { _, _ -> }
            }
        }

        val n = 6
        // Clamps the sample range so it is at least 1 ms long and inside the video, even if
        // startMs and endMs are out of bounds.
        val safeStart = startMs.coerceIn(0L, maxOf(0L, totalMs - 1L))
        val safeEnd = endMs.coerceIn(minOf(totalMs, safeStart + 1L), totalMs)
        val durationMs = maxOf(1L, safeEnd - safeStart)
        // The last sample is taken 500 ms before the end, but never before the start.
        val timeLimit = maxOf(safeStart, safeEnd - 500L)

        // Example: range 0–10000 gives limit 9500 and times [0, 2000, 4000, 6000, 8000, 9500]. A
        // range of 0–1000 gives limit 500, so the middle samples 600 and 800 are clamped to 500.
        frameTimes = (0 until n).map { idx: Int ->
            when (idx) {
                0 -> safeStart
                n - 1 -> timeLimit
                else -> (safeStart + durationMs * idx / (n - 1)).coerceIn(
                    safeStart,
                    timeLimit
                )
            }
        }
        // The slots are cleared because their files were just deleted, so the strip empties until
        // new frames arrive.
        framePaths = List(n) { "" }
        frameIndex = 0
        // Cleared here and set again by extractNextFrame, which requests the first frame.
        extracting = false
        // 第一帧触发，后续由 onFfmpegEvent 续
        extractNextFrame()
    }

    /** 主入口 - 裁剪输出。 */
    fun startTrimming() {
        // A second tap during a trim is ignored.
        if (processing) return
        if (videoPath.length == 0 || totalMs <= 0L) {
            postEvent("请先选择视频")
            return
        }
        // Drags keep the range at least 1000 ms wide. A video shorter than 1 s is always refused
        // here, because its full range is still under 1000 ms.
        val trimMs = endMs - startMs
        if (trimMs < 1000L) {
            postEvent("剪切区间至少 1 秒")
            return
        }
        // A frame still in flight would report through the same events as the trim.
        if (extracting) {
            // The user must tap again once the preview chain has finished.
            postEvent("正在加载预览，请稍候")
            return
        }
        // Set before the request so that the trim's events take the trim branches in
        // onFfmpegEvent, and so that picking, dragging and extraction are blocked.
        processing = true
        showLoading("正在剪切…")
        // Progress comes back as "onProgress" events, which update the loading text.
        ffmpegModule.trimVideo(videoPath, startMs, endMs)
        // Uses the same "trimVideo" key that onFfmpegEvent passes to dispatchTaskEvent.
        openTaskProcessing("trimVideo", "视频剪切")
    }

    /** FFmpegModule 事件分发。 */
    private fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event is forwarded under the "trimVideo" key before it is handled here, frame
        // extraction events included.
        dispatchTaskEvent("trimVideo", event, progress, path, name, size, kind)
        when (event) {
            "onPickCancel" -> Unit
            "onPicked" -> {
                // A new pick resets the selection to the whole video.
                videoPath = path
                videoName = name
                totalMs = size  // 此处 onPicked 把 duration 经 size 字段返回
                startMs = 0L
                endMs = size
                // Starts previews for the new video. If the old video's chain is still running,
                // this only marks a restart.
                scheduleExtraction()
            }
            "onProgress" -> {
                // Only the trim reports progress here.
                setLoadingText("剪切中 ${progress}%")
            }
            "onDone" -> {
                // Frame extraction and trimming both report "onDone", so the processing flag (with
                // the kind: a frame still in flight when the trim starts is an image) decides whether
                // this result is the trimmed video or one preview frame.
                if (processing && kind != "image") {
                    // 裁剪任务完成 → 跳转结果页
                    processing = false
                    // Ends the trim state before opening the result page with the output's name,
                    // path, size and kind. An empty kind is sent as "video".
                    hideLoading()
                    val params = JSONObject()
                    params.put("funcTitle", "视频剪切")
                    params.put("name", name)
                    params.put("path", path)
                    params.put("size", size)
                    params.put("kind", if (kind.isEmpty()) "video" else kind)
                    val router = acquireModule<RouterModule>("KRRouterModule")
                    router.openPage("toolResult", params)
                } else {
                    // 帧提取完成 → 接下一个
                    onFrameExtracted(path)
                }
            }
            "onError" -> {
                // A trim failure clears the trim and extraction state. The module's name field is
                // shown as the message, or a generic one when it is empty.
                if (processing && kind != "image") {
                    processing = false
                    extracting = false
                    restartPending = false
                    hideLoading()
                    postEvent(if (name.isEmpty()) "处理失败" else name)
                } else if (extracting) {
                    onFrameExtracted("")
                }
            }
        }
    }

    /** 帧提取完成回调 → 续下一帧或全部完成。 */
    fun onFrameExtracted(framePath: String) {
        // Drops results that arrive when no chain is running, for example after a trim error has
        // reset the extraction state.
        if (!extracting) return
        if (frameIndex < framePaths.size) {
            // A new list is assigned instead of changing the old one, so the observable setter
            // fires and the filmstrip redraws.
            framePaths = framePaths.toMutableList().also {
                it[frameIndex] = framePath
            }
        }
        // Advances even on a failed frame, so one error never stalls the chain.
        frameIndex++
        if (frameIndex >= frameTimes.size) {
            extracting = false
            // A restart requested during the chain runs exactly once, using the range as it is
            // now.
            if (restartPending) {
                restartPending = false
                extractFrames()
            }
        } else {
            extractNextFrame()
        }
    }

    override fun created() {
        super.created()
        // Registers the single listener that every module result goes through. It must be in place
        // before a pick, extraction or trim can report back.
        ffmpegModule.setListener(::onFfmpegEvent)
    }
}
