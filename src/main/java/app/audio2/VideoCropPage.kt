/*
 * Lets the user pick a video, shows one frame of it and drag a keep-rectangle over that frame,
 * then asks the FFmpeg module to crop the video to that rectangle. Every module result comes back
 * through onFfmpegEvent: onPicked resets the state and requests both a size probe and a preview
 * frame, and onDone or onError then lands in either the crop branch or the preview branch
 * depending on the processing flag. Pan gestures go to handleDrag, which edits the four normalized
 * box coordinates. The chain of pixel getters turns those coordinates into positions for the mask,
 * border and corner-dot views, so they re-layout whenever the box, video size or container width
 * changes. startCrop sets processing before calling cropRegion, so the next onDone is treated as
 * the crop result and opens the result page.
 */
package app.audio2

import app.audio2.TimeFormatter.formatDuration
import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

internal class VideoCropPage : BasePager() {
    /**
     * Set only by onPicked; while empty, selectedContent is hidden and loadPreview and startCrop
     * do nothing.
     */
    private var videoPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var videoName by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Duration from onPicked; used for the duration label and to pick the preview frame time.
     */
    private var totalMs by observable(ObservableThreadSafetyMode.NONE, 0L)
    /**
     * Stays 0 until onVideoProbed parses the probe result; while either dimension is 0,
     * aspectRatio is 0 and the preview box falls back to the full container.
     */
    private var videoW by observable(ObservableThreadSafetyMode.NONE, 0)
    private var videoH by observable(ObservableThreadSafetyMode.NONE, 0)

    /**
     * Path of the extracted preview frame. It is emptied while a new frame is requested, and the
     * old file is deleted at that point.
     */
    private var previewPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var previewLoading by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Plain field, not observable, because no view reads it; only onFfmpegEvent and loadPreview
     * use it.
     */
    private var previewStale = false

    /** 框选区域归一化坐标 [0,1] */
    private var bx1 by observable(ObservableThreadSafetyMode.NONE, 0.1f)
    /**
     * handleDrag keeps bx1 <= bx2 and by1 <= by2, and every edit clamps to [0,1]. The default
     * 0.1–0.9 box keeps the central 80% on each axis.
     */
    private var by1 by observable(ObservableThreadSafetyMode.NONE, 0.1f)
    private var bx2 by observable(ObservableThreadSafetyMode.NONE, 0.9f)
    private var by2 by observable(ObservableThreadSafetyMode.NONE, 0.9f)

    /** 预览容器宽度，由布局回调写入 */
    private var containerW by observable(ObservableThreadSafetyMode.NONE, 0f)
    /**
     * True from startCrop until the crop's onDone or onError. While true, picking and dragging are
     * ignored and module results are routed to the crop branch.
     */
    private var processing by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * Lazy, so the module is first acquired in created() when the listener is registered.
     */
    private val ffmpegModule: FFmpegModule by lazy { pager.acquireModule<FFmpegModule>("NativeFFmpegModule") }

    /**
     * Width over height, e.g. 1920x1080 gives 1.777…; 0 means the size is not known yet.
     */
    private val aspectRatio: Float
        get() = if (videoW > 0 && videoH > 0) videoW.toFloat() / videoH.toFloat() else 0f
    private val previewHeight = 220f

    /**
     * Fits the frame inside containerW x 220. With containerW 300 and ratio 16/9: 220 * 1.777 =
     * 391, so the width is 300. With ratio 9/16: 220 * 0.5625 = 123.75.
     */
    private val displayWidth: Float
        get() {
            val ar = aspectRatio
            if (ar <= 0f || containerW <= 0f) return containerW
            return minOf(containerW, previewHeight * ar)
        }

    /**
     * Height that follows from the fitted width: 300 / 1.777 = 168.75 for a 16:9 video. When the
     * ratio is unknown, the frame area is the whole 220-high box.
     */
    private val displayHeight: Float
        get() {
            val ar = aspectRatio
            if (ar <= 0f || containerW <= 0f) return previewHeight
            return if (videoW > 0 && videoH > 0) displayWidth / ar else previewHeight
        }

    /**
     * Centers the fitted frame in the container, as the allCenter layout does for the Image. For
     * 300 x 168.75 in a 300-wide box, imageLeft is 0 and imageTop is (220 - 168.75) / 2 = 25.625.
     */
    private val imageLeft: Float get() = (containerW - displayWidth) / 2f
    private val imageTop: Float get() = (previewHeight - displayHeight) / 2f

    /**
     * Crop edges in container pixels. With imageLeft 0, bx1 0.1 and displayWidth 300, cropLeft is
     * 30.
     */
    private val cropLeft: Float get() = imageLeft + bx1 * displayWidth
    private val cropTop: Float get() = imageTop + by1 * displayHeight
    private val cropRight: Float get() = imageLeft + bx2 * displayWidth
    private val cropBottom: Float get() = imageTop + by2 * displayHeight
    /**
     * The floor of 2 keeps the border and side-mask views from getting a zero or negative size
     * when the box collapses, e.g. right after a new box is started.
     */
    private val cropWidth: Float get() = (cropRight - cropLeft).coerceAtLeast(2f)
    private val cropHeight: Float get() = (cropBottom - cropTop).coerceAtLeast(2f)

    /**
     * Anchor of a new-box drag (mode 5), in frame-local pixels.
     */
    var dragStartX = 0f
    var dragStartY = 0f
    /**
     * Distance from the touch point to the box's top-left corner, captured at the start of a move
     * drag (mode 0) so the box does not jump to the finger.
     */
    var dragOffsetX = 0f
    var dragOffsetY = 0f
    /**
     * Corner modes 1–4 equal the handle index plus one, in the order top-left, top-right,
     * bottom-left, bottom-right.
     */
    var dragMode = 0  // 0=内部, 1=左上, 2=右上, 3=左下, 4=右下, 5=框外
    /**
     * Snapshot of the box taken before a corner or new-box drag; the end of a new-box drag
     * restores it if the new box is too small.
     */
    var initialRect = floatArrayOf(0.1f, 0.1f, 0.9f, 0.9f)

    override fun created() {
        super.created()
        // Every pick, probe, frame and crop result arrives through this one listener, so it must
        // be set before any module call.
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    paddingTop(pagerData.statusBarHeight)
                }

                toolbar()
                Scroller {
                    attr {
                        flex(1f)
                    }
                    // 顶部留白
                    View { attr { height(16f) } }
                    infoCard()
                    // 视频选择卡片
                    selectionCard()
                    // 已选择视频内容
                    vif({ videoPath.isNotEmpty() }) {
                        selectedContent()
                    }
                    View { attr { height(16f) } }
                }

                // Added last inside the root view, after the scroller.
                buildPopup(this@VideoCropPage)
            }
        }
    }

    // region buttons

    private fun ViewContainer<*, *>.toolbar() {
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
                    titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                }
                // closePage is only reachable through the BasePager cast; if the cast fails, the
                // click does nothing.
                event { click { (pager as? BasePager)?.closePage() } }
            }
            Text {
                attr {
                    fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary())
                    text("画面裁剪")
                }
            }
        }
    }

    private fun ViewContainer<*, *>.selectionCard() {
        View {
            attr {
                margin(16f)
                marginTop(0f)
                padding(24f)
                borderRadius(16f)
                backgroundColor(ThemeColors.surface())
                boxShadow(ThemeColors.cardShadow())
                allCenter()
            }
            Text {
                attr {
                    fontSize(15f)
                    color(if (videoPath.isEmpty()) ThemeColors.textSecondary() else ThemeColors.textPrimary())
                    text(if (videoPath.isEmpty()) "点击下方按钮选择视频" else videoName)
                }
            }
            vif({ totalMs > 0 }) {
                Text {
                    attr {
                        marginTop(4f)
                        fontSize(12f)
                        color(ThemeColors.textSecondary())
                        text("总时长 ${formatDuration(totalMs)}")
                    }
                }
            }
            Button {
                attr {
                    marginTop(16f)
                    padding(10f, 32f, 10f, 32f)
                    borderRadius(20f)
                    backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(ThemeColors.accentLight(), 0f), ColorStop(ThemeColors.accentDeep(), 1f))
                    titleAttr {
                        text(if (videoPath.isEmpty()) "选择视频" else "重新选择")
                        fontSize(14f); color(ThemeColors.surface())
                    }
                }
                // Ignored during a crop, because a new onPicked would reset the path and box while
                // the crop is still running.
                event { click { if (!processing) ffmpegModule.pickVideo() } }
            }
        }
    }

    private fun ViewContainer<*, *>.selectedContent() {
        preview()
        actions()
    }

    private fun ViewContainer<*, *>.infoCard() {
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
                    fontSize(16f); color(ThemeColors.surface()); fontWeightBold()
                    text("自由框选保留画面")
                }
            }
            Text {
                attr {
                    marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5))
                    text("在画面上框选需要保留的区域，按住框内拖动调整位置，拖动四角圆点缩放大小，框外拖出新框；框外区域将被裁掉。")
                }
            }

        }
    }

    private fun ViewContainer<*, *>.preview() {
        View {
            attr {
                margin(16f)
                marginTop(0f)
                padding(24f)
                borderRadius(16f)
                backgroundColor(ThemeColors.surface())
                boxShadow(ThemeColors.cardShadow())
            }

            previewSurface()

            Text {
                attr {
                    fontSize(12f)
                    color(ThemeColors.textSecondary())
                    marginTop(12f)
                    textAlignCenter()
                    text(
                        "框内为保留区域：拖动框调整位置，拖动白色圆点缩放，框外拖出新框"
                    )
                }
            }


        }
    }

    private fun ViewContainer<*, *>.actions() {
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
                    backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.accent(), 0f), ColorStop(ThemeColors.accentDeep(), 1f))
                    titleAttr { text("开始裁剪"); fontSize(16f); color(ThemeColors.surface()); fontWeightBold() }
                }
                event { click { startCrop() } }
            }
        }
    }

    // endregion

    // region Crop drawing

    private fun ViewContainer<*, *>.previewSurface() {
        View {
            attr {
                height(previewHeight)
                borderRadius(12f); backgroundColor(ThemeColors.previewBackground())
                allCenter()
                // Layout feedback supplies the container width that every pixel getter depends on.
                // It is assigned only when positive and different, so an unchanged width is not
                // written again.
                setPropByFrameTask("cropRegionPreviewW") { frame ->
                    if (frame.width > 0 && frame.width != containerW) containerW = frame.width
                }
            }
            // The x and y positions are taken relative to this container; handleDrag subtracts
            // imageLeft and imageTop to get frame-local coordinates.
            event { pan { handleDrag(it.x, it.y, it.state) } }

            // 预览帧
            vif({ previewPath.isNotEmpty() }) {
                Image {
                    attr {
                        // Before containerW is known, displayWidth is 0, so the size is floored at
                        // 1.
                        width(displayWidth.coerceAtLeast(1f))
                        height(displayHeight.coerceAtLeast(1f))
                        resizeContain()
                        src(ImageUri.file(previewPath).toUrl(""))
                    }
                }
            }
            vif({ previewPath.isEmpty() }) {
                Text {
                    attr {
                        fontSize(13f); color(ThemeColors.textSecondary())
                        text(if (previewLoading) "加载预览…" else "暂无预览")
                    }
                }
            }

            // The overlay is drawn only once a frame and the container width exist, because every
            // position below is derived from them.
            vif({ previewPath.isNotEmpty() && containerW > 0f }) {
                // 顶部遮罩
                View {
                    attr {
                        positionAbsolute()
                        left(imageLeft); top(imageTop)
                        // Equals by1 * displayHeight, which is never negative because by1 >= 0.
                        width(displayWidth); height(cropTop - imageTop)
                        backgroundColor(Color(0x66000000))
                    }
                }
                // 底部遮罩
                View {
                    attr {
                        positionAbsolute()
                        left(imageLeft); top(cropBottom)
                        width(displayWidth); height((imageTop + displayHeight - cropBottom).coerceAtLeast(0f))
                        backgroundColor(Color(0x66000000))
                    }
                }
                // 左侧遮罩
                View {
                    attr {
                        positionAbsolute()
                        left(imageLeft); top(cropTop)
                        // The side masks span only the crop height, so they do not overlap the top
                        // and bottom masks.
                        width((cropLeft - imageLeft).coerceAtLeast(0f))
                        height(cropHeight)
                        backgroundColor(Color(0x66000000))
                    }
                }
                // 右侧遮罩
                View {
                    attr {
                        positionAbsolute()
                        left(cropRight); top(cropTop)
                        width((imageLeft + displayWidth - cropRight).coerceAtLeast(0f))
                        height(cropHeight)
                        backgroundColor(Color(0x66000000))
                    }
                }

                // 裁剪区域边框
                View {
                    attr {
                        positionAbsolute()
                        left(cropLeft); top(cropTop)
                        width(cropWidth); height(2f)
                        backgroundColor(ThemeColors.surface())
                    }
                }
                View {
                    attr {
                        positionAbsolute()
                        // Borders are drawn 2px inward from the bottom and right edges so they
                        // stay inside the crop rectangle.
                        left(cropLeft); top(cropBottom - 2f)
                        width(cropWidth); height(2f)
                        backgroundColor(ThemeColors.surface())
                    }
                }
                View {
                    attr {
                        positionAbsolute()
                        left(cropLeft); top(cropTop)
                        width(2f); height(cropHeight)
                        backgroundColor(ThemeColors.surface())
                    }
                }
                View {
                    attr {
                        positionAbsolute()
                        left(cropRight - 2f); top(cropTop)
                        width(2f); height(cropHeight)
                        backgroundColor(ThemeColors.surface())
                    }
                }

                // 四角圆点
                for (i in 0..3) {
                    View {
                        attr {
                            positionAbsolute()
                            left((if (i == 0 || i == 2) cropLeft else cropRight) - 8f)
                            top((if (i == 0 || i == 1) cropTop else cropBottom) - 8f)
                            width(16f); height(16f); borderRadius(8f)
                            backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region Logic

    private fun onFfmpegEvent(
        eventName: String,
        code: Int,
        message: String,
        extra: String,
        durationMs: Long,
        kind: String,
    ) {
        // Progress is forwarded here; the when below also shows it as loading text.
        if (eventName == "onProgress") {
            dispatchTaskEvent(this, "cropRegion", eventName, code, message, extra, durationMs, kind)
        }
        // A cancelled pick leaves the current video, box and preview as they were.
        if (eventName == "onPickCancel") return
        when (eventName) {
            "onPicked" -> {
                // For onPicked, message is the path, extra is the display name and durationMs is
                // the length.
                videoPath = message; videoName = extra; totalMs = durationMs
                // The box is reset, and the size is cleared so the old video's aspect is not used
                // until the new probe answers.
                videoW = 0; videoH = 0
                bx1 = 0.1f; by1 = 0.1f; bx2 = 0.9f; by2 = 0.9f
                // The probe and the frame are requested together. Their results can arrive in
                // either order, because the getters recompute when videoW and videoH change.
                ffmpegModule.probeVideoSize(message)
                loadPreview()
            }
            "onVideoProbed" -> {
                // Expects "WxH", e.g. "1920x1080" → 1920 and 1080. Without exactly one "x" the
                // size stays 0; a non-numeric part becomes 0.
                val parts = extra.split("x")
                if (parts.size == 2) {
                    videoW = parts[0].toIntOrNull() ?: 0
                    videoH = parts[1].toIntOrNull() ?: 0
                }
            }
            "onProgress" -> setLoadingText("处理中 $code%")
            "onDone" -> {
                // The processing flag alone decides whether this result is the crop or a preview
                // frame.
                if (processing) {
                    dispatchTaskEvent(this, "cropRegion", eventName, code, message, extra, durationMs, kind.ifEmpty { "video" })
                    processing = false; hideLoading()
                    val result = JSONObject()
                    result.put("funcTitle", "画面裁剪")
                    result.put("name", extra)
                    result.put("path", message)
                    // For the crop result, durationMs is passed through under "size"; kind falls
                    // back to "video" when empty.
                    result.put("size", durationMs)
                    result.put("kind", kind.ifEmpty { "video" })
                    pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", result)
                } else {
                    // Preview branch: message is the extracted frame's path.
                    previewLoading = false
                    previewPath = message
                    // A request made while this one was pending is served now, using the current
                    // video.
                    if (previewStale) { previewStale = false; loadPreview() }
                }
            }
            "onError" -> {
                if (processing) {
                    dispatchTaskEvent(this, "cropRegion", eventName, code, message, extra, durationMs, kind)
                    processing = false; hideLoading()
                    postEvent(extra.ifEmpty { "处理失败" })
                } else {
                    previewLoading = false
                    // If a newer frame is already wanted, it retries silently instead of reporting
                    // the failure.
                    if (previewStale) { previewStale = false; loadPreview() }
                    else postEvent(extra.ifEmpty { "预览失败" })
                }
            }
        }
    }

    /**
     * Callers pass totals that handleDrag has checked are above 0.
     */
    private fun normalizeRatio(value: Float, total: Float): Float {
        return (value / total).coerceIn(0f, 1f)
    }

    private fun handleDrag(x: Float, y: Float, state: String) {
        // Gestures are ignored before layout, without a frame, or while cropping.
        if (containerW <= 0f || previewPath.isEmpty() || processing) return
        val dw = displayWidth; val dh = displayHeight
        if (dw <= 0f || dh <= 0f) return
        val lx = x - imageLeft; val ly = y - imageTop

        when (state) {
            "start" -> {
                // Corner positions of the current box, in frame-local pixels.
                val handles = listOf(
                    bx1 * dw to by1 * dh,
                    bx2 * dw to by1 * dh,
                    bx1 * dw to by2 * dh,
                    bx2 * dw to by2 * dh,
                )
                val hitIndex = handles.indexOfFirst { (cx, cy) ->
                    val dx = lx - cx; val dy = ly - cy
                    // 28px hit radius, wider than the 16px dot. The first match wins, so on a tiny
                    // box the top-left corner takes priority.
                    dx * dx + dy * dy <= 28f * 28f
                }
                if (hitIndex >= 0) {
                    dragMode = hitIndex + 1
                    initialRect = floatArrayOf(bx1, by1, bx2, by2)
                } else {
                    val inside = lx >= bx1 * dw && lx <= bx2 * dw &&
                            ly >= by1 * dh && ly <= by2 * dh
                    // A touch inside the box moves it; a touch outside starts a new box.
                    dragMode = if (inside) 0 else 5
                    if (inside) {
                        dragOffsetX = lx - bx1 * dw; dragOffsetY = ly - by1 * dh
                    } else {
                        // 拖出：初始为点状矩形，随拖动扩展
                        initialRect = floatArrayOf(bx1, by1, bx2, by2)
                        dragStartX = lx; dragStartY = ly
                        // The start point is clamped into the frame, so a touch in the letterbox
                        // begins at the frame edge.
                        val sx = (lx / dw).coerceIn(0f, 1f)
                        val sy = (ly / dh).coerceIn(0f, 1f)
                        bx1 = sx; by1 = sy; bx2 = sx; by2 = sy
                    }
                }
            }
            "move" -> {
                when (dragMode) {
                    5 -> {
                        // 框外拖出：实时更新矩形
                        val minX = minOf(dragStartX, lx).coerceAtLeast(0f) / dw
                        val minY = minOf(dragStartY, ly).coerceAtLeast(0f) / dh
                        val maxX = maxOf(dragStartX, lx).coerceIn(0f, dw) / dw
                        val maxY = maxOf(dragStartY, ly).coerceIn(0f, dh) / dh
                        bx1 = minX; by1 = minY; bx2 = maxX; by2 = maxY
                    }
                    0 -> {
                        // A move keeps the width and height and shifts the top-left. For example,
                        // with w 0.8, a request for nx 0.3 is pulled back to 0.2 so the right edge
                        // stays at 1.
                        val w = bx2 - bx1; val h = by2 - by1
                        var nx = normalizeRatio(lx - dragOffsetX, dw)
                        var ny = normalizeRatio(ly - dragOffsetY, dh)
                        if (nx + w > 1f) nx = (1f - w)
                        if (ny + h > 1f) ny = (1f - h)
                        bx1 = nx.coerceAtLeast(0f)
                        by1 = ny.coerceAtLeast(0f)
                        bx2 = bx1 + w; by2 = by1 + h
                    }
                    // Each corner moves its two edges but keeps at least 0.05 from the opposite
                    // edges. With bx2 0.9, dragging the top-left to 0.88 gives bx1 0.85.
                    1 -> { bx1 = normalizeRatio(lx, dw).coerceIn(0f, bx2 - 0.05f); by1 = normalizeRatio(ly, dh).coerceIn(0f, by2 - 0.05f) }
                    2 -> { bx2 = normalizeRatio(lx, dw).coerceIn(bx1 + 0.05f, 1f); by1 = normalizeRatio(ly, dh).coerceIn(0f, by2 - 0.05f) }
                    3 -> { bx1 = normalizeRatio(lx, dw).coerceIn(0f, bx2 - 0.05f); by2 = normalizeRatio(ly, dh).coerceIn(by1 + 0.05f, 1f) }
                    4 -> { bx2 = normalizeRatio(lx, dw).coerceIn(bx1 + 0.05f, 1f); by2 = normalizeRatio(ly, dh).coerceIn(by1 + 0.05f, 1f) }
                }
            }
            "end" -> {
                // Only a new-box drag is checked: if either side is under 0.05 (the same minimum
                // startCrop enforces), the box snapped at start is restored.
                if (dragMode == 5) {
                    if ((bx2 - bx1) < 0.05f || (by2 - by1) < 0.05f) {
                        bx1 = initialRect[0]; by1 = initialRect[1]; bx2 = initialRect[2]; by2 = initialRect[3]
                    }
                }
            }
        }
    }

    private fun loadPreview() {
        // While a frame request is pending, a further call marks the preview stale and a new frame
        // is requested once that result arrives. The result arrives as onDone or onError with
        // processing false.
        if (videoPath.isEmpty()) return
        if (previewLoading) { previewStale = true; return }
        // Clearing the path hides the Image and overlay and shows the loading text. The old frame
        // file is deleted, and the result of the delete is ignored.
        val oldPath = previewPath; previewPath = ""
        if (oldPath.isNotEmpty()) {
            pager.acquireModule<NativeMediaModule>("NativeMediaModule").deleteFile(oldPath) { _, _ -> }
        }
        previewLoading = true
        // Takes the frame at 10% of the duration, e.g. 60000 ms → 6000 ms; 0 when the duration is
        // unknown.
        val ms = if (totalMs > 0) totalMs / 10 else 0L
        ffmpegModule.extractFrame(videoPath, ms, true)
    }

    private fun startCrop() {
        if (processing) return
        if (videoPath.isEmpty()) { postEvent("请先选择视频"); return }
        // Refused while a frame is pending, because that frame's onDone would arrive with
        // processing true and be taken for the crop result.
        if (previewLoading) { postEvent("正在加载预览，请稍候"); return }
        val w = bx2 - bx1; val h = by2 - by1
        if (w < 0.05f || h < 0.05f) { postEvent("框选区域过小，请重新框选"); return }
        // Near-full boxes on both axes, over 99.5%, are rejected as nothing to crop; a full-width
        // box that is shorter still proceeds.
        if (w > 0.995f && h > 0.995f) { postEvent("已选择完整画面，无需裁剪"); return }
        processing = true
        showLoading("正在裁剪…")
        // Sends the box as normalized origin and size, not pixels.
        ffmpegModule.cropRegion(videoPath, bx1, by1, w, h)
        openTaskProcessing(this, "cropRegion", "画面裁剪", listOf(videoName))
    }

    // endregion

}
