/*
 * Runs a single page where the user picks or receives a video, drags along a track to choose a
 * moment, previews that frame and then extracts it. All FFmpeg results come back through
 * onFfmpegEvent, which routes each one by event name and by the processing flag: a result counts
 * as a saved extraction while processing is set and as a preview otherwise. Preview requests are
 * serialized through previewLoading and previewQueued. Drags are debounced by a pager timeout, and
 * the UI is rebuilt from the observable fields that these handlers write.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.ad.clearPagerTimeout
import app.ad.setPagerTimeout
import app.media2.FFmpegModule
import app.media2.FileModule
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.PanGestureParams
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivEvent
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.ImageAttr
import com.tencent.kuikly.core.views.ImageEvent
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.LoadFailureParams
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.ButtonEvent
import com.tencent.kuikly.core.views.compose.ButtonView
import com.tencent.kuikly.core.views.layout.Row
import com.tencent.kuikly.core.views.layout.RowView

class VideoFrameExtractPage : BasePager() {

    /**
     * Lazy, so the native module is acquired on first use rather than at construction; created()
     * is the first place it is touched.
     */
    private val ffmpegModule by lazy { pager.acquireModule<FFmpegModule>(NATIVE_FFMPEG_MODULE) }
    private val fileModule by lazy { pager.acquireModule<FileModule>(NATIVE_FILE_MODULE) }

    /**
     * videoPath, totalMs and the preview fields are observable, so every write below re-evaluates
     * the vif conditions and attribute blocks that read them.
     */
    private var videoPath by observable("")
    private var videoName by observable("")
    private var totalMs by observable(0L)
    private var currentMs by observable(0L)
    private var trackWidth by observable(0f)
    private var processing by observable(false)
    private var previewPath by observable("")
    private var previewLoading by observable(false)

    /**
     * Clamped fraction of the chosen time over the duration, used to place the handle and thumb;
     * e.g. currentMs 30000 of totalMs 60000 gives 0.5, and totalMs 0 gives 0 instead of dividing
     * by zero.
     */
    private val progressRatio: Float get() = if (totalMs > 0L) ((currentMs.toFloat() / totalMs).coerceIn(0f, 1f)) else 0f
    /**
     * Set between the pan "start" and "end" states; flushPendingSeek checks it so a debounce timer
     * that fires after release does nothing.
     */
    private var dragging: Boolean = false
    /**
     * Time of the last preview extraction that was issued; -1 is used as a reset value because the
     * pan math never produces a negative currentMs.
     */
    private var lastProbedMs: Long = -1L
    var previewUri: String by observable("")
    /**
     * Handle returned by setPagerTimeout for the pending drag preview, or null when none has been
     * scheduled.
     */
    private var pendingSeekTask: String? = null
    /**
     * Records that a preview was asked for while one was still loading; runQueuedPreview consumes
     * it after the running preview reports back.
     */
    private var previewQueued: Boolean = false

    override fun body(): ViewBuilder {
        // Captures the page itself, because inside the builder lambdas `this` refers to the view
        // being built.
        val userPage = this
        return {
            View {
                buildPageBody(userPage, this)
            }
        }
    }

    /**
     * Registers the FFmpeg listener before any module call, so the probe result started here is
     * delivered to onFfmpegEvent.
     */
    override fun created() {
        super.created()
        ffmpegModule.setListener(::onFfmpegEvent)
        // An optional "path" parameter opens the page with a video already chosen; the name is the
        // part after the last '/', or the whole path if it has none.
        val initPath = pagerData.params.optString("path", "")
        if (initPath.isNotEmpty()) {
            videoPath = initPath
            videoName = initPath.substringAfterLast('/')
            // The duration is not known yet; it arrives as the size of an onVideoProbed event,
            // which then requests the first preview.
            ffmpegModule.probeVideoSize(initPath)
        }
    }

    /**
     * Single entry point for native results. The meaning of the arguments depends on the event:
     * size is the duration in ms for onPicked and onVideoProbed, name holds the error text for
     * onError, and path is the output file for onDone.
     */
    private fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, size: Long, type: String) {
        when (event) {
            "onProgress" -> {
                dispatchTaskEvent("extractFrame", event, progress, path, name, size, type)
            }
            "onPicked" -> {
                // A newly picked video resets the position to 0 and clears the previous preview
                // state, then asks for a frame at 0 ms.
                videoPath = path
                videoName = name
                totalMs = size
                currentMs = 0L
                lastProbedMs = -1L
                previewPath = ""
                previewUri = ""

                requestPreview()
            }
            "onVideoProbed" -> {
                // Ignores probe results that arrive with no current video or with a non-positive
                // duration, so totalMs stays 0 and the preview and extract sections remain hidden.
                if (videoPath.isNotEmpty() && size > 0L) {
                    totalMs = size
                    currentMs = 0L
                    lastProbedMs = -1L
                    previewPath = ""
                    previewUri = ""

                    requestPreview()
                }
            }
            "onDone" -> {
                // Cleared before branching so that runQueuedPreview, in the preview branch, can
                // actually issue its request.
                previewLoading = false
                // processing is set only by startExtraction, so this branch handles the user's
                // extraction and the else branch handles a preview frame.
                if (processing) {
                    dispatchTaskEvent("extractFrame", event, progress, path, name, size, type)
                    processing = false
                    hideLoading()
                    // Passes the extracted file's name, path, size and kind to the toolResult page
                    // under keys that page reads.
                    val params = JSONObject()
                    params.put("funcTitle", "提取视频帧")
                    params.put("name", name)
                    params.put("path", path)
                    params.put("size", size)
                    params.put("kind", type)
                    pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", params)
                } else {
                    // The new preview file path drives the vif in buildPreviewArea that switches
                    // from the status text to the image.
                    previewPath = path
                    runQueuedPreview()
                }
            }
            "onError" -> {
                // Failures are handled like onDone: an extraction failure ends processing and
                // hides the loading overlay, while a preview failure only shows a message and
                // moves on to any queued preview.
                previewLoading = false
                if (processing) {
                    dispatchTaskEvent("extractFrame", event, progress, path, name, size, type)
                    processing = false
                    hideLoading()
                    postEvent(name.ifEmpty { "处理失败" })
                } else {
                    postEvent(name.ifEmpty { "预览失败" })
                    runQueuedPreview()
                }
            }
            "onPickCancel" -> {
                // Returns the page to idle if the picker is dismissed; nothing else has changed by
                // then.
                processing = false
            }
        }
    }

    /**
     * Ignored until a duration and a measured track width exist, and while an extraction runs.
     * Every state, including "start", moves currentMs to the finger position; e.g. x 150 on a
     * 300-wide track with totalMs 60000 gives ratio 0.5 and 30000 ms, and x -20 clamps to 0 ms.
     */
    private fun handlePan(positionX: Float, state: String) {
        if (totalMs <= 0L || trackWidth <= 0f || processing) return
        val ratio = (positionX / trackWidth).coerceIn(0f, 1f)
        val newMs = (ratio * totalMs).toLong()
        currentMs = newMs

        when (state) {
            "start" -> {
                dragging = true
            }
            "move" -> {
                // Debounce previews while the thumb is being dragged
                pendingSeekTask?.let { clearPagerTimeout(it) }
                // Each move replaces the timer, so a preview is requested only after the finger
                // has paused for 300 ms while still dragging.
                pendingSeekTask = setPagerTimeout(300) {
                    flushPendingSeek(this@VideoFrameExtractPage)
                }
            }
            "end" -> {
                dragging = false
                // Releasing cancels the pending timer and requests the preview at once, so the
                // same position is not requested twice.
                pendingSeekTask?.let { clearPagerTimeout(it) }
                requestPreview()
            }
        }
    }

    private fun requestPreview() {
        // Only one preview extraction is in flight at a time. A request made meanwhile is
        // remembered and issued once onDone or onError clears previewLoading.
        if (videoPath.isEmpty()) return
        if (previewLoading) {
            previewQueued = true
            return
        }
        if (currentMs == lastProbedMs && previewUri.isNotEmpty()) return
        // Marks a preview as in flight before the native call, so a second request made before
        // onDone or onError is queued instead of sent.
        previewLoading = true
        lastProbedMs = currentMs
        previewUri = ""

        // The previous preview file is passed to NativeMediaModule.deleteFile before a new frame
        // is extracted.
        if (previewPath.isNotEmpty()) {
            val media = pager.acquireModule<NativeMediaModule>(NATIVE_MEDIA_MODULE)
            media.deleteFile(previewPath) { progress, text -> onPreviewProgress(progress, text) }
        }
        // Called with a trailing true, unlike startExtraction, and the result comes back as onDone
        // or onError while processing is false.
        ffmpegModule.extractFrame(videoPath, currentMs, true)
    }

    /**
     * Runs at most one deferred request; the flag is cleared first, so if requestPreview finds a
     * preview still loading, it sets the flag again.
     */
    private fun runQueuedPreview() {
        if (!previewQueued) return
        previewQueued = false
        requestPreview()
    }

    private fun onPreviewProgress(progress: Int, text: String) {

    }

    /**
     * processing must be set before extractFrame so that its onDone or onError takes the result
     * branch; showLoading here is paired with hideLoading in those branches.
     */
    private fun startExtraction() {
        processing = true
        showLoading("正在提取…")
        ffmpegModule.extractFrame(videoPath, currentMs)

        // Registers the task under "extractFrame", the same key that onFfmpegEvent uses in
        // dispatchTaskEvent for progress, completion and errors.
        openTaskProcessing("extractFrame", "提取视频帧", listOf(videoName))
    }

    private fun ViewContainer<*, *>.buildNameText(presenter: VideoFrameExtractPage, parent: TextView) {
        parent.attr {
            fontSize(15f)
            color(ThemeColors.textPrimary)
            text(presenter.videoName)
        }
    }

    /**
     * Content is shown only while the vif in buildScrollContent holds, that is, with a video and a
     * positive duration.
     */
    private fun ViewContainer<*, *>.buildPreviewSection(presenter: VideoFrameExtractPage, parent: ConditionView) {
        parent.View {
            buildCardContent(presenter, this)
        }
    }

    /**
     * Card order is the preview image, the current time, the drag track, and then the 0, current
     * and total labels.
     */
    private fun ViewContainer<*, *>.buildCardContent(presenter: VideoFrameExtractPage, parent: DivView) {
        parent.attr {
            margin(16f)
            marginTop(0f)
            padding(24f)
            borderRadius(16f)
            backgroundColor(ThemeColors.surface)
            boxShadow(ThemeColors.cardShadow)
        }
        parent.View {
            buildPreviewArea(presenter, this)
        }
        parent.Text {
            buildCurrentTimeText(presenter, this)
        }
        parent.View {
            buildProgressBar(presenter, this)
        }
        parent.Row {
            buildTimeRow(presenter, this)
        }
    }

    private fun ViewContainer<*, *>.buildCurrentTimeText(presenter: VideoFrameExtractPage, parent: TextView) {
        parent.attr {
            marginTop(12f)
            fontSize(14f)
            fontWeightBold()
            color(ThemeColors.primary)
            text("当前时间点：${TimeFormatter.formatDuration(presenter.currentMs)}")
        }
    }

    /**
     * The two vif conditions are complementary on previewPath, so exactly one of the image and the
     * status text is present at any time.
     */
    private fun ViewContainer<*, *>.buildPreviewArea(presenter: VideoFrameExtractPage, parent: DivView) {
        parent.attr {
            height(200f)
            borderRadius(12f)
            backgroundColor(ThemeColors.surfaceMuted)
            allCenter()
        }
        parent.vif({ presenter.previewPath.isNotEmpty() }) {
            buildPreviewImageIf(presenter, this)
        }

        parent.vif({ presenter.previewPath.isEmpty() }) {
            buildPreviewStatusIf(presenter, this)
        }
    }

    private fun ViewContainer<*, *>.buildPreviewImageIf(presenter: VideoFrameExtractPage, parent: ConditionView) {
        parent.Image {
            buildPreviewImage(presenter, this)
        }
    }

    private fun ViewContainer<*, *>.buildPreviewImage(presenter: VideoFrameExtractPage, parent: ImageView) {
        parent.attr { applyPreviewImageAttr(presenter, parent) }
        parent.event { bindImageEvent(parent) }
    }

    private fun ImageAttr.applyPreviewImageAttr(presenter: VideoFrameExtractPage, parent: ImageView) {
        width(200f)
        height(200f)
        resizeContain()
        // Built from the local file path, so the image reloads whenever previewPath changes.
        src(ImageUri.file(presenter.previewPath).toUrl(""))
    }

    private fun ImageEvent.bindImageEvent(parent: ImageView) {
        loadFailure { onPreviewLoadFailure(it) }
    }

    private fun onPreviewLoadFailure(params: LoadFailureParams) {
        params.errorCode
    }

    private fun ViewContainer<*, *>.buildPreviewStatusIf(presenter: VideoFrameExtractPage, parent: ConditionView) {
        parent.Text { buildLoadingText(presenter, this) }
    }

    private fun ViewContainer<*, *>.buildLoadingText(presenter: VideoFrameExtractPage, parent: TextView) {
        parent.attr { applyLoadingTextAttr(presenter, parent) }
    }

    /**
     * Shows the loading label only while a preview is in flight; otherwise the text is empty and
     * the grey box stays blank.
     */
    private fun TextAttr.applyLoadingTextAttr(presenter: VideoFrameExtractPage, parent: TextView) {
        fontSize(13f)
        color(ThemeColors.textSecondary)
        text(if (presenter.previewLoading) "加载预览…" else "")
    }

    /**
     * The outer 40-high track receives the pan events, while its three absolutely positioned
     * children draw the groove, the position line and the thumb.
     */
    private fun ViewContainer<*, *>.buildProgressBar(presenter: VideoFrameExtractPage, parent: DivView) {
        parent.attr { applyTrackAttr(presenter, parent) }
        parent.event { bindPan(presenter, parent) }
        parent.View {
            buildTrackContainer(presenter, this)
        }
        parent.View {
            buildHandleContainer(presenter, this)
        }
        parent.View {
            buildHandle(presenter, this)
        }
    }

    private fun DivAttr.applyTrackAttr(presenter: VideoFrameExtractPage, parent: DivView) {
        marginTop(12f)
        height(40f)
        // The track's laid-out frame feeds trackWidth, the width that handlePan divides by and
        // that the handle and thumb positions multiply by.
        setPropByFrameTask("frameTrackW") { onTrackFrameChanged(presenter, it) }
    }

    private fun DivEvent.bindPan(presenter: VideoFrameExtractPage, parent: DivView) {
        pan { onPan(presenter, it) }
    }

    private fun ViewContainer<*, *>.buildTrackContainer(presenter: VideoFrameExtractPage, parent: DivView) {
        parent.attr { applyTrackFillAttr(presenter, parent) }
    }

    private fun ViewContainer<*, *>.buildHandleContainer(presenter: VideoFrameExtractPage, parent: DivView) {
        parent.attr { applyHandleAttr(presenter, parent) }
    }

    private fun ViewContainer<*, *>.buildHandle(presenter: VideoFrameExtractPage, parent: DivView) {
        parent.attr { applyHandleThumbAttr(presenter, parent) }
    }

    private fun DivAttr.applyTrackFillAttr(presenter: VideoFrameExtractPage, parent: DivView) {
        positionAbsolute()
        left(0f)
        top(8f)
        // The groove spans the full measured width, which is 0 until the first frame callback
        // arrives.
        width(presenter.trackWidth)
        height(24f)
        borderRadius(12f)
        backgroundColor(ThemeColors.surfaceMuted)
    }

    private fun DivAttr.applyHandleAttr(presenter: VideoFrameExtractPage, parent: DivView) {
        positionAbsolute()
        // A 2-wide line shifted left by 1 so that it is centred on the chosen position; e.g. ratio
        // 0.5 on width 300 puts its left edge at 149.
        left(presenter.progressRatio * presenter.trackWidth - 1f)
        top(4f)
        width(2f)
        height(32f)
        backgroundColor(ThemeColors.accent)
    }

    private fun DivAttr.applyHandleThumbAttr(presenter: VideoFrameExtractPage, parent: DivView) {
        positionAbsolute()
        // The 20-wide thumb is centred on the position but kept inside the track: on width 300,
        // ratio 0.5 gives 140, and ratio 1 gives 290, which is clamped to 280. On a track narrower
        // than 20, the upper bound is floored at 0.
        left(
            (presenter.progressRatio * presenter.trackWidth - 10f).coerceIn(
                0f,
                (presenter.trackWidth - 20f).coerceAtLeast(0f)
            )
        )
        top(0f)
        width(20f)
        height(40f)
        borderRadius(10f)
        backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(ThemeColors.accent, 0f), ColorStop(ThemeColors.accentDark, 1f))
        boxShadow(ThemeColors.cardShadow)
    }

    /**
     * Writes only a positive width that differs from the stored one, so repeated frame callbacks
     * with the same size cause no reactive update.
     */
    private fun onTrackFrameChanged(presenter: VideoFrameExtractPage, rect: Frame) {
        if (rect.width > 0f && rect.width != presenter.trackWidth) presenter.trackWidth = rect.width
    }

    private fun onPan(presenter: VideoFrameExtractPage, p: PanGestureParams) {
        presenter.handlePan(p.x, p.state)
    }

    /**
     * Timer callback from the drag debounce; after "end" has cleared dragging it returns, because
     * the release already requested a preview.
     */
    private fun flushPendingSeek(presenter: VideoFrameExtractPage) {
        if (!presenter.dragging) return
        presenter.requestPreview()
    }

    /**
     * Three items in a row: a fixed "0:00", a flex-1 block centred between the ends that holds the
     * current time, and the total duration.
     */
    private fun ViewContainer<*, *>.buildTimeRow(presenter: VideoFrameExtractPage, parent: RowView) {
        parent.attr { applyTimeRowAttr(parent) }
        parent.Text {
            buildZeroTimeText(this)
        }
        parent.View {
            buildHintBlock(presenter, this)
        }
        parent.Text {
            buildTotalTimeLabel(presenter, this)
        }
    }

    private fun ContainerAttr.applyTimeRowAttr(parent: RowView) {
        marginTop(8f)
        flexDirectionRow()
        alignItemsCenter()
    }

    private fun ViewContainer<*, *>.buildZeroTimeText(parent: TextView) {
        parent.attr { applyZeroTimeAttr(parent) }
    }

    private fun TextAttr.applyZeroTimeAttr(parent: TextView) {
        fontSize(12f)
        color(ThemeColors.textSecondary)
        text("0:00")
    }

    private fun ViewContainer<*, *>.buildHintBlock(presenter: VideoFrameExtractPage, parent: DivView) {
        parent.attr { applyHintBlockAttr(parent) }
        parent.Text {
            buildCurrentTimeLabel(presenter, this)
        }
    }

    private fun DivAttr.applyHintBlockAttr(parent: DivView) {
        flex(1f)
        allCenter()
    }

    private fun ViewContainer<*, *>.buildHintTitleText(parent: TextView) {
        parent.attr { applyHintTitleAttr(parent) }
    }

    private fun ViewContainer<*, *>.buildCurrentTimeLabel(presenter: VideoFrameExtractPage, parent: TextView) {
        parent.attr { applyCurrentTimeLabelAttr(presenter, parent) }
    }

    private fun TextAttr.applyHintTitleAttr(parent: TextView) {
        fontSize(16f)
        color(ThemeColors.surface)
        fontWeightBold()
        text("拖拽选择时间点")
    }

    private fun TextAttr.applyCurrentTimeLabelAttr(presenter: VideoFrameExtractPage, parent: TextView) {
        fontSize(12f)
        color(ThemeColors.primary)
        text(TimeFormatter.formatDuration(presenter.currentMs))
    }

    private fun ViewContainer<*, *>.buildHintBodyText(parent: TextView) {
        parent.attr { applyHintBodyAttr(parent) }
    }

    private fun TextAttr.applyHintBodyAttr(parent: TextView) {
        marginTop(8f)
        fontSize(12f)
        lineHeight(18f)
        color(Color(0xFFB0BEC5))
        text("拖动滑块选择要截取的画面时间点，松手后自动预览该时刻画面，确认后点击「提取画面」保存为 JPG。")
    }

    private fun ViewContainer<*, *>.buildTotalTimeLabel(presenter: VideoFrameExtractPage, parent: TextView) {
        parent.attr { applyTotalTimeAttr(presenter, parent) }
    }

    private fun TextAttr.applyTotalTimeAttr(presenter: VideoFrameExtractPage, parent: TextView) {
        fontSize(12f)
        color(ThemeColors.textSecondary)
        text(TimeFormatter.formatDuration(presenter.totalMs))
    }

    /**
     * The card is always built; its inner vifs switch between the pick hint and the chosen video's
     * name and duration, and the button title follows the same condition.
     */
    private fun ViewContainer<*, *>.buildEmptyState(presenter: VideoFrameExtractPage, parent: DivView) {
        parent.attr { applyEmptyStateAttr(parent) }
        parent.vif({ presenter.videoPath.isEmpty() }) {
            Text { buildEmptyHintText(this) }
        }
        parent.vif({ presenter.videoPath.isNotEmpty() }) {
            Text { buildNameText(presenter, this) }
            Text { buildDurationText(presenter, this) }
        }
        parent.Button { buildPickButton(presenter, this) }
    }

    private fun DivAttr.applyEmptyStateAttr(parent: DivView) {
        margin(16f)
        marginTop(0f)
        padding(24f)
        borderRadius(16f)
        backgroundColor(ThemeColors.surface)
        boxShadow(ThemeColors.cardShadow)
        allCenter()
    }

    private fun ViewContainer<*, *>.buildPickButton(presenter: VideoFrameExtractPage, parent: ButtonView) {
        parent.attr { applyPickButtonAttr(presenter, parent) }
        parent.event { bindPickClick(presenter, parent) }
    }

    private fun ButtonAttr.applyPickButtonAttr(presenter: VideoFrameExtractPage, parent: ButtonView) {
        marginTop(16f)
        padding(10f, 32f, 10f, 32f)
        borderRadius(20f)
        backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(ThemeColors.accent, 0f), ColorStop(ThemeColors.accentDark, 1f))
        titleAttr { applyPickTitleAttr(presenter, parent) }
    }

    private fun ButtonEvent.bindPickClick(presenter: VideoFrameExtractPage, parent: ButtonView) {
        click { onPickClick(presenter, parent) }
    }

    /**
     * The outcome arrives through the FFmpeg listener as onPicked or onPickCancel, not as a return
     * value.
     */
    private fun onPickClick(presenter: VideoFrameExtractPage, parent: ButtonView) {
        presenter.ffmpegModule.pickVideo()
    }

    private fun TextAttr.applyPickTitleAttr(presenter: VideoFrameExtractPage, parent: ButtonView) {
        text(if (presenter.videoPath.isEmpty()) "选择视频" else "重新选择")
        fontSize(14f)
        color(ThemeColors.surface)
    }

    /**
     * Shown under the same condition as the preview section, so the extract button exists only
     * once a duration is known.
     */
    private fun ViewContainer<*, *>.buildTrimControlsIf(presenter: VideoFrameExtractPage, parent: ConditionView) {
        parent.View {
            buildTrimSection(presenter, this)
        }
    }

    private fun ViewContainer<*, *>.buildTrimSection(presenter: VideoFrameExtractPage, parent: DivView) {
        parent.attr { applyTrimSectionAttr(parent) }
        parent.Button {
            buildExtractButton(presenter, this)
        }
    }

    private fun DivAttr.applyTrimSectionAttr(parent: DivView) {
        margin(16f)
        marginTop(0f)
    }

    private fun ViewContainer<*, *>.buildTopSpacer(parent: DivView) {
        parent.attr { applyTopSpacerAttr(parent) }
    }

    private fun ViewContainer<*, *>.buildBottomSpacer(parent: DivView) {
        parent.attr { applyBottomSpacerAttr(parent) }
    }

    private fun DivAttr.applyBottomSpacerAttr(parent: DivView) {
        height(16f)
    }

    private fun ViewContainer<*, *>.buildEmptyHintText(parent: TextView) {
        parent.attr { applyEmptyHintAttr(parent) }
    }

    private fun TextAttr.applyEmptyHintAttr(parent: TextView) {
        fontSize(15f)
        color(ThemeColors.textSecondary)
        text("点击下方按钮选择视频")
    }

    private fun ViewContainer<*, *>.buildDurationText(presenter: VideoFrameExtractPage, parent: TextView) {
        parent.attr { applyDurationAttr(presenter, parent) }
    }

    private fun TextAttr.applyDurationAttr(presenter: VideoFrameExtractPage, parent: TextView) {
        marginTop(4f)
        fontSize(12f)
        color(ThemeColors.textSecondary)
        text("总时长 ${TimeFormatter.formatDuration(presenter.totalMs)}")
    }

    /**
     * The popup is added last, after the header and scroller, as the final child of the page
     * container.
     */
    private fun ViewContainer<*, *>.buildPageBody(presenter: VideoFrameExtractPage, parent: DivView) {
        parent.attr { applyPageAttr(presenter, parent) }
        parent.Row { buildHeaderRow(this) }
        parent.Scroller { buildScrollContent(presenter, this) }
        parent.buildPopup(presenter)
    }

    private fun DivAttr.applyPageAttr(presenter: VideoFrameExtractPage, parent: DivView) {
        flex(1f)
        backgroundColor(ThemeColors.pageBackground)
        // Pads the page by the status bar height so the header starts below it.
        paddingTop(presenter.pagerData.statusBarHeight)
    }

    private fun ViewContainer<*, *>.buildHeaderRow(parent: RowView) {
        parent.attr { applyHeaderRowAttr(parent) }
        parent.Button { buildBackButton(this) }
        parent.Text { buildTitleText(this) }
    }

    private fun ContainerAttr.applyHeaderRowAttr(parent: RowView) {
        height(52f)
        backgroundColor(ThemeColors.surface)
        flexDirectionRow()
        alignItemsCenter()
    }

    private fun ViewContainer<*, *>.buildBackButton(parent: ButtonView) {
        parent.attr { applyBackButtonAttr(parent) }
        parent.event { bindBackClick(parent) }
    }

    private fun ButtonAttr.applyBackButtonAttr(parent: ButtonView) {
        size(52f, 52f)
        allCenter()
        titleAttr { applyBackTextAttr(parent) }
    }

    private fun TextAttr.applyBackTextAttr(parent: ButtonView) {
        text("‹")
        fontSize(28f)
        color(ThemeColors.textPrimary)
    }

    private fun ButtonEvent.bindBackClick(parent: ButtonView) {
        click { navigateBack(this) }
    }

    /**
     * Closes the page only when the event's pager is a BasePager; otherwise the tap does nothing.
     */
    private fun navigateBack(event: ButtonEvent) {
        (event.pager as? BasePager)?.closePage()
    }

    private fun ViewContainer<*, *>.buildTitleText(parent: TextView) {
        parent.attr { applyTitleAttr(parent) }
    }

    private fun TextAttr.applyTitleAttr(parent: TextView) {
        fontSize(17f)
        fontWeightBold()
        color(ThemeColors.textPrimary)
        text("提取视频帧")
    }

    /**
     * The scroller takes the remaining height below the header, and its children stack as spacer,
     * hint card, pick card, preview card, extract button and spacer.
     */
    private fun ViewContainer<*, *>.buildScrollContent(presenter: VideoFrameExtractPage, parent: ScrollerView) {
        parent.attr { flex(1f) }
        parent.View { buildTopSpacer(this) }
        parent.View { buildTimeLabels(this) }
        parent.View { buildEmptyState(presenter, this) }
        parent.vif({ presenter.videoPath.isNotEmpty() && presenter.totalMs > 0L }) {
            buildPreviewSection(presenter, this)
        }
        parent.vif({ presenter.videoPath.isNotEmpty() && presenter.totalMs > 0L }) {
            buildTrimControlsIf(presenter, this)
        }
        parent.View { buildBottomSpacer(this) }
    }

    private fun ViewContainer<*, *>.buildExtractButton(presenter: VideoFrameExtractPage, parent: ButtonView) {
        parent.attr { applyExtractButtonAttr(presenter, parent) }
        parent.event { bindExtractClick(presenter, parent) }
    }

    private fun ButtonAttr.applyExtractButtonAttr(presenter: VideoFrameExtractPage, parent: ButtonView) {
        flex(1f)
        height(50f)
        borderRadius(25f)
        backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.primary, 0f), ColorStop(ThemeColors.accentDark, 1f))
        titleAttr { applyExtractTitleAttr(presenter, parent) }
    }

    private fun ButtonEvent.bindExtractClick(presenter: VideoFrameExtractPage, parent: ButtonView) {
        click { onExtractClick(presenter, parent) }
    }

    private fun onExtractClick(presenter: VideoFrameExtractPage, parent: ButtonView) {
        // Ignores taps while an extraction is already running, so one task is never started twice,
        // and while a preview is in flight, so its reply is not taken as the result.
        if (!presenter.processing && !presenter.previewLoading) presenter.startExtraction()
    }

    private fun TextAttr.applyExtractTitleAttr(presenter: VideoFrameExtractPage, parent: ButtonView) {
        // The title reads the processing flag, so it switches to the working label as soon as
        // startExtraction sets it and switches back when onDone or onError clears it.
        text(if (presenter.processing) "提取中…" else "提取画面")
        fontSize(16f)
        color(ThemeColors.surface)
        fontWeightBold()
    }

    /**
     * Despite the name, this builds the dark instruction card with the drag hint title and its
     * explanatory text.
     */
    private fun ViewContainer<*, *>.buildTimeLabels(parent: DivView) {
        parent.attr { applyTimeLabelsAttr(parent) }
        parent.Text { buildHintTitleText(this) }
        parent.Text { buildHintBodyText(this) }
    }

    private fun DivAttr.applyTimeLabelsAttr(parent: DivView) {
        margin(16f)
        marginTop(0f)
        padding(16f)
        borderRadius(16f)
        backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
        boxShadow(ThemeColors.cardShadow)
    }

    private fun DivAttr.applyTopSpacerAttr(parent: DivView) {
        height(16f)
    }

    companion object {
        /**
         * Names under which the native modules are acquired through pager.acquireModule.
         */
        private const val NATIVE_FFMPEG_MODULE = "NativeFFmpegModule"
        private const val NATIVE_FILE_MODULE = "NativeFileModule"
        private const val NATIVE_MEDIA_MODULE = "NativeMediaModule"
    }
}
