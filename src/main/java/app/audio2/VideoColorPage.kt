/*
 * Runs a video color-grading screen: the user picks a video, chooses a filter preset and
 * brightness, contrast and saturation offsets, sees one filtered frame, and then exports the whole
 * video. All native work goes through the FFmpeg module, whose results come back asynchronously to
 * the single listener onFfmpegEvent, registered in created(). Each brightness, contrast or
 * saturation change calls startProcessing, which deletes the previous preview file and requests a
 * new frame. While a frame is in flight, further requests collapse into one pending rerun. An
 * export sets processing, shows a loading overlay and opens the task screen, and its onDone opens
 * the toolResult page.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.media2.NativeMediaModule
import app.session.ThemeColors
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
 * The observable fields drive the reactive UI: changing videoPath, previewPath or previewLoading
 * re-evaluates the vif blocks and attributes that read them.
 */
class VideoColorPage : BasePager() {

    private var videoPath by observable("")
    private var videoName by observable("")
    private var totalMs by observable(0L)
    internal var presetIndex by observable(0)
    var brightness by observable(0)
    var contrast by observable(0)
    var saturation by observable(0)
    private var previewPath by observable("")
    private var previewLoading by observable(false)
    private var processing by observable(false)
    /**
     * Passed as the second argument of previewFrameFiltered on every preview request and never
     * changed here; the caption under the preview describes the frame at one second.
     */
    private var pollIntervalMs = 1000L
    /**
     * Set when a preview is requested while another is still loading; the onDone and onError
     * handlers clear it and call startProcessing once, which builds the frame from whatever values
     * are current at that moment.
     */
    private var pendingRerun = false

    /**
     * Resolved on first use, which is the setListener call in created(), and cached by lazy, so
     * later calls reach the same module instance that delivers events to onFfmpegEvent.
     */
    private val ffmpegModule by lazy {
        pager.acquireModule<FFmpegModule>("NativeFFmpegModule")
    }

    override fun created() {
        super.created()
        // Every result from the module arrives through this one callback: picks, previews,
        // progress and exports alike.
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    /**
     * Requests a fresh filtered preview frame for the current settings, and does nothing until a
     * video has been picked.
     */
    fun startProcessing() {
        if (videoPath.isEmpty()) return

        // Only one preview runs at a time; for example, three quick slider moves during one load
        // set the flag three times but cause a single rerun.
        if (previewLoading) {
            pendingRerun = true
            return
        }
        // The path is cleared before the delete, so the Image stops pointing at the file being
        // removed; the delete result is ignored.
        val old = previewPath
        previewPath = ""
        if (old.isNotEmpty()) {
            pager.acquireModule<NativeMediaModule>("NativeMediaModule").deleteFile(old) { _, _ -> }
        }
        // Stays true until onDone or onError arrives for this preview, and meanwhile the
        // placeholder text shows the loading hint.
        previewLoading = true
        ffmpegModule.previewFrameFiltered(videoPath, pollIntervalMs, currentFilterName(), brightness, contrast, saturation)
    }

    /**
     * Starts the full export; the guards stop a second export while one runs and reject a run with
     * no video or with nothing to change.
     */
    private fun startColorAdjust() {
        if (processing) return
        if (videoPath.isEmpty()) {
            postEvent("请先选择视频")
            return
        }
        // Example: preset 0 with all three offsets at 0 makes hasAdjustments false, so the user is
        // told there is nothing to process and no native call is made.
        if (!hasAdjustments()) {
            postEvent("无需处理：当前未选择风格也未调节参数")
            return
        }
        // This flag is what routes the later onDone and onError events to the export branch
        // instead of the preview branch.
        processing = true
        showLoading("正在调色…")
        ffmpegModule.colorAdjustVideo(videoPath, currentFilterName(), brightness, contrast, saturation)
        // The task id colorAdjust matches the one passed to dispatchTaskEvent, which ties the
        // progress and result events below to this task screen.
        openTaskProcessing("colorAdjust", "视频调色", listOf(videoName))
    }

    /**
     * Preset index 0 counts as no preset; any nonzero offset counts as an adjustment, whether it
     * is positive or negative.
     */
    fun hasAdjustments(): Boolean =
        presetIndex != 0 || brightness != 0 || contrast != 0 || saturation != 0

    /**
     * presetIndex must stay within filterPresets, otherwise this throws.
     */
    fun currentFilterName(): String = filterPresets[presetIndex].first

    /**
     * Dispatches module callbacks by event name; size is stored as totalMs on onPicked and passed
     * on as the output size for an export, and name is shown as the message on onError.
     */
    private fun onFfmpegEvent(
        event: String,
        progress: Int,
        path: String,
        name: String,
        size: Long,
        kind: String
    ) {
        // The same onDone and onError events serve both the full export and the preview frame, and
        // the processing flag (with the kind) decides which one the event is for.
        when (event) {
            "onProgress" -> {
                // Progress is always reported as export progress and shown in the loading text,
                // whatever the kind.
                dispatchTaskEvent("colorAdjust", event, progress, path, name, size, kind)
                setLoadingText("处理中 $progress%")
            }
            "onDone" -> {
                // An export result opens the toolResult page with the output path, name, size and
                // kind. A preview frame (kind image) still in flight when the export starts is no
                // result.
                if (processing && kind != "image") {
                    dispatchTaskEvent("colorAdjust", event, progress, path, name, size, kind)
                    processing = false
                    hideLoading()
                    val params = JSONObject()
                    params.put("funcTitle", "视频调色")
                    params.put("name", name)
                    params.put("path", path)
                    params.put("size", size)
                    params.put("kind", kind)
                    pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", params)
                } else {
                    // A finished preview shows its new frame; if a rerun is pending, that frame is
                    // then replaced by one built from the newest settings.
                    previewLoading = false
                    previewPath = path
                    if (pendingRerun) {
                        pendingRerun = false
                        startProcessing()
                    }
                }
            }
            "onError" -> {
                if (processing && kind != "image") {
                    dispatchTaskEvent("colorAdjust", event, progress, path, name, size, kind)
                    processing = false
                    hideLoading()
                    // A non-empty name is shown as the error message; otherwise a generic failure
                    // text is shown.
                    postEvent(name.ifEmpty { "处理失败" })
                } else {
                    previewLoading = false
                    // A failed preview that already has a newer request queued retries silently,
                    // and only a failure with nothing queued is reported to the user.
                    if (pendingRerun) {
                        pendingRerun = false
                        startProcessing()
                    } else {
                        postEvent(name.ifEmpty { "预览失败" })
                    }
                }
            }
            "onPicked" -> {
                // A new video resets all three flags so that leftover preview or export state
                // cannot hold back the first preview, which starts right away.
                videoPath = path
                videoName = name
                totalMs = size
                processing = false
                previewLoading = false
                pendingRerun = false
                startProcessing()
            }
            "onPickCancel" -> {
                // Cancelling the picker clears only processing; the preview state stays as it was.
                processing = false
            }
        }
    }

    override fun body(): ViewBuilder {
        // Inside the builder lambdas, this refers to the views being built, so the page is
        // captured here to read its state and call its methods.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.instance.pageBackground())
                    // Top padding equal to the status bar height keeps the header below the status
                    // bar.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.instance.surfaceColor())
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
                                color(ThemeColors.instance.titleColor())
                            }
                        }
                        event {
                            click {
                                (pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.instance.titleColor())
                            text("视频调色")
                        }
                    }
                }

                Scroller {
                    attr { flex(1f) }
                    View {
                        attr { height(16f) }
                    }

                    // 预览区域
                    vif({ ctx.videoPath.isNotEmpty() }) {
                        // The preview card exists only after a video has been picked.
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.instance.surfaceColor())
                                boxShadow(ThemeColors.instance.cardShadow())
                            }
                            View {
                                attr {
                                    height(200f)
                                    borderRadius(12f)
                                    backgroundColor(ThemeColors.instance.previewBackground())
                                    allCenter()
                                }
                                // Exactly one of these two branches shows: the image when a
                                // preview file exists, or else a text that shows the loading hint
                                // while previewLoading is true and is blank otherwise.
                                vif({ ctx.previewPath.isNotEmpty() }) {
                                    Image {
                                        attr {
                                            width(200f)
                                            height(200f)
                                            resizeContain()
                                            src(ImageUri.file(ctx.previewPath).toUrl(""))
                                        }
                                    }
                                }
                                vif({ ctx.previewPath.isEmpty() }) {
                                    Text {
                                        attr {
                                            fontSize(13f)
                                            color(ThemeColors.instance.hintColor())
                                            text(if (ctx.previewLoading) "加载预览…" else "")
                                        }
                                    }
                                }
                            }
                            Text {
                                attr {
                                    marginTop(8f)
                                    fontSize(12f)
                                    color(ThemeColors.instance.hintColor())
                                    textAlignCenter()
                                    text("调色效果预览（1 秒处画面，调参后自动刷新）")
                                }
                            }
                        }
                    }

                    // 滤镜 + 调亮度/对比度/饱和度
                    View {
                        attr {
                            margin(16f)
                            marginTop(if (ctx.videoPath.isNotEmpty()) 0f else 0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.instance.surfaceColor())
                            boxShadow(ThemeColors.instance.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(15f)
                                color(ThemeColors.instance.titleColor())
                                fontWeightBold()
                                text("滤镜风格")
                            }
                        }
                        Row {
                            attr {
                                marginTop(12f)
                                flexDirectionRow()
                            }
                            // Presets are split over two rows, indices 0 to 2 in the first and 3
                            // onward in the second; for example, six presets give two rows of
                            // three.
                            filterPresets.forEachIndexed { index, preset ->
                                if (index < 3) {
                                    renderPresetItem(
                                        page = ctx,
                                        index = index,
                                        presetText = preset.second
                                    )
                                }
                            }
                        }
                        Row {
                            attr {
                                marginTop(8f)
                                flexDirectionRow()
                            }
                            filterPresets.forEachIndexed { index, preset ->
                                if (index >= 3) {
                                    renderPresetItem(
                                        page = ctx,
                                        index = index,
                                        presetText = preset.second
                                    )
                                }
                            }
                        }
                        // Each setter stores the new offset and requests a preview at once, so the
                        // frame follows every adjustment.
                        renderAdjustRow(ctx, "亮度", { ctx.brightness }) {
                            ctx.brightness = it
                            ctx.startProcessing()
                        }
                        renderAdjustRow(ctx, "对比度", { ctx.contrast }) {
                            ctx.contrast = it
                            ctx.startProcessing()
                        }
                        renderAdjustRow(ctx, "饱和度", { ctx.saturation }) {
                            ctx.saturation = it
                            ctx.startProcessing()
                        }
                    }

                    vif({ ctx.videoPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                            }
                            // Export button, shown only after a video is picked; the button below
                            // offers picking a video until then.
                            Button {
                                attr {
                                    flex(1f)
                                    height(50f)
                                    borderRadius(25f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.instance.gradientStart(), 0f),
                                        ColorStop(ThemeColors.instance.gradientEnd(), 1f)
                                    )
                                    titleAttr {
                                        text("开始调色")
                                        fontSize(16f)
                                        color(ThemeColors.instance.surfaceColor())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        ctx.startColorAdjust()
                                    }
                                }
                            }
                        }
                    }

                    vif({ ctx.videoPath.isEmpty() }) {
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
                                        ColorStop(ThemeColors.instance.gradientStart(), 0f),
                                        ColorStop(ThemeColors.instance.gradientEnd(), 1f)
                                    )
                                    titleAttr {
                                        text("选择视频")
                                        fontSize(16f)
                                        color(ThemeColors.instance.surfaceColor())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        // Picking a video is blocked while an export is running.
                                        if (!ctx.processing) ctx.ffmpegModule.pickVideo()
                                    }
                                }
                            }
                        }
                    }

                    View {
                        attr { height(16f) }
                    }
                }
                // The popup is built after all page content, inside the root view.
                buildPopup(this, ctx)
            }
        }
    }

    companion object
}
