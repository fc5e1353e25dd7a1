/*
 * Builds a page for adding a text watermark to a video through the native FFmpeg module, and
 * handles the module's events. The observable fields drive the layout. wx and wy hold the badge's
 * top-left corner as fractions of the preview image size, and fontRatio holds the font size as a
 * fraction of the preview height. The pan handler changes those three values, and submitWatermark
 * sends them to addTextWatermark after converting them from clamped pixel positions. Results come
 * back only through the listener registered in created(), which routes them to onFfmpegEvent. When
 * isNetworkAvailable() is false, a picked video is probed and a frame is extracted for the
 * preview; when it is true, submission waits for onTaskSubmitted.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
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
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps all watermark settings as observable state, so that any change re-runs the attr blocks
 * that read it.
 */
class WatermarkPage : BasePager() {
    /**
     * Stays empty until an onPicked event arrives; submitWatermark refuses to run while it is
     * empty.
     */
    internal var videoPath by observable("")
    internal var videoName by observable("")
    /**
     * Both dimensions stay 0 until onVideoProbed parses them. A zero makes getAspectRatio return
     * 0, which sends the preview size to its fallback branch.
     */
    private var videoW by observable(0)
    private var videoH by observable(0)
    /**
     * Set only by an onDone event whose kind is "image". A non-empty value shows the preview card
     * and enables dragging.
     */
    private var previewPath by observable("")
    private var previewLoading by observable(false)
    /**
     * Measured width of the preview box, reported by its frame task. It is 0 before the first
     * layout, and handlePanEvent ignores gestures until it is set.
     */
    private var containerW by observable(0f)
    /**
     * Measured badge size. Values of 1 or less are ignored by getBadgeWidth and getBadgeHeight,
     * which then use an estimate from the font size.
     */
    var badgeW by observable(0f)
    var badgeH by observable(0f)
    internal var wmText by observable("")
    /**
     * ARGB colour of the text. getWmColorHex drops the alpha byte before the colour is sent to
     * FFmpeg.
     */
    internal var wmColor by observable(0xFFFFFFFF.toInt())
    /**
     * Index into swatchColors for the highlighted swatch; refreshColor sets it to -1 so that no
     * swatch shows as selected.
     */
    internal var wmColorIndex by observable(0)
    /**
     * hue is kept in [0, 360) by updateHue and light in [0, 1] by updateLight.
     */
    internal var hue by observable(0f)
    internal var light by observable(1f)
    /**
     * Defaults place the badge near the bottom-left corner: 4% of the preview width from the left
     * and 82% of its height from the top.
     */
    internal var wx by observable(0.04f)
    internal var wy by observable(0.82f)
    /**
     * Font size as a fraction of the preview height; a resize drag keeps it between 0.02 and 0.2.
     */
    internal var fontRatio by observable(0.06f)
    internal var processing by observable(false)
    private val ffmpegModule by lazy { pager.acquireModule<FFmpegModule>("NativeFFmpegModule") }
    /**
     * Fixed height of the preview box. A portrait preview fills this height, while a landscape one
     * may end up shorter and centred vertically.
     */
    val defaultPreviewHeight = 220f
    /**
     * 0 means no drag, 1 means moving the badge, and 2 means resizing from the corner handle; the
     * mode is chosen on pan start and reset on end.
     */
    var dragMode = 0
    /**
     * Pointer position and watermark values captured at pan start. Each move is computed from this
     * snapshot rather than from the previous move, so small errors do not add up.
     */
    var dragStartX = 0f
    var dragStartY = 0f
    var dragStartWx = 0f
    var dragStartWy = 0f
    var dragStartFontRatio = 0f
    /**
     * Diameter of the round resize handle, which is centred on the badge's bottom-right corner.
     */
    val handleSize = 20f
    /**
     * Half the side of the square around the handle centre that counts as a handle hit. It is
     * larger than the handle itself, which makes the handle easier to grab.
     */
    val snapDistance = 30f

    companion object {
        /**
         * The list position of each swatch is the value stored in wmColorIndex.
         */
        val swatchColors = listOf(
            WmColor("#FFFFFF", 0xFFFFFFFF.toInt()),
            WmColor("#000000", 0xFF000000.toInt()),
            WmColor("#FF4D4F", 0xFFFF4D4F.toInt()),
            WmColor("#FFD60A", 0xFFFFD60A.toInt()),
            WmColor("#2B8CFF", 0xFF2B8CFF.toInt()),
            WmColor("#34C759", 0xFF34C759.toInt()),
        )

    }

    override fun body(): ViewBuilder {
        // Page width minus 16 of margin and 16 of padding on each side. It sets the width of the
        // two colour bars and converts their pan x into a fraction.
        val contentW = pagerData.pageViewWidth - 64f
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.instance.pageBackground())
                    paddingTop(this@WatermarkPage.pagerData.statusBarHeight)
                }
                // 顶部栏
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.instance.panel())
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
                                color(ThemeColors.instance.textPrimary())
                            }
                        }
                        event {
                            click {
                                (this@event.pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.instance.textPrimary())
                            text("添加视频水印")
                        }
                    }
                }
                Scroller {
                    attr { flex(1f) }
                    View {
                        attr { height(16f) }
                    }
                    vif({ previewPath.length > 0 }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.instance.panel())
                                boxShadow(ThemeColors.instance.shadow())
                            }
                            View {
                                attr {
                                    height(defaultPreviewHeight)
                                    borderRadius(12f)
                                    overflow(true)
                                    backgroundColor(ThemeColors.instance.surface())
                                    allCenter()
                                    // Writes containerW only when the measured width is positive
                                    // and has changed, so the re-layout it causes does not set it
                                    // again in a loop.
                                    setPropByFrameTask("wmPreviewW") { frame ->
                                        if (frame.width > 0 && frame.width != this@WatermarkPage.containerW) {
                                            this@WatermarkPage.containerW = frame.width
                                        }
                                    }
                                }
                                event {
                                    // handlePanEvent treats x and y as coordinates inside this
                                    // box, and subtracts the preview offsets to get positions on
                                    // the image.
                                    pan { params ->
                                        handlePanEvent(params.x, params.y, params.state)
                                    }
                                }
                                Image {
                                    attr {
                                        // The image is stretched to the computed preview size and
                                        // centred by allCenter. getPreviewOffsetX and
                                        // getPreviewOffsetY give the same centred position, which
                                        // is used to place the badge over it.
                                        width(getPreviewWidth())
                                        height(getPreviewHeight())
                                        resizeStretch()
                                        src(ImageUri.file(previewPath).toUrl(""))
                                    }
                                }
                                View {
                                    attr {
                                        positionAbsolute()
                                        // The badge position is the image offset plus the clamped
                                        // watermark position, so the badge never draws outside the
                                        // image.
                                        left(getPreviewOffsetX() + getWatermarkX())
                                        top(getPreviewOffsetY() + getWatermarkY())
                                        paddingLeft(getFontSize() * 0.7f)
                                        paddingRight(getFontSize() * 0.7f)
                                        paddingTop(getFontSize() * 0.4f)
                                        paddingBottom(getFontSize() * 0.4f)
                                        borderRadius(getFontSize())
                                        // Light text gets a dark translucent backdrop and dark
                                        // text a light one, so the label stays readable on any
                                        // frame.
                                        backgroundColor(if (isLightColor(wmColor)) Color(0x6E000000) else Color(0x7AFFFFFF))
                                        // Stores the real rendered badge size, so the handle
                                        // position, the clamping and the hit test use it instead
                                        // of the estimate.
                                        setPropByFrameTask("wmTextBadge") { frame ->
                                            if (frame.width > 0) {
                                                this@WatermarkPage.badgeW = frame.width
                                            }
                                            if (frame.height > 0) {
                                                this@WatermarkPage.badgeH = frame.height
                                            }
                                        }
                                    }
                                    Text {
                                        attr {
                                            fontSize(getFontSize())
                                            lines(1)
                                            color(Color(wmColor))
                                            text(getWatermarkLabel())
                                        }
                                    }
                                }
                                View {
                                    attr {
                                        positionAbsolute()
                                        // Subtracting half of handleSize centres the circle on the
                                        // badge's bottom-right corner, the same point
                                        // handlePanEvent tests for the handle.
                                        left(getPreviewOffsetX() + getWatermarkX() + getBadgeWidth() - handleSize / 2f)
                                        top(getPreviewOffsetY() + getWatermarkY() + getBadgeHeight() - handleSize / 2f)
                                        width(handleSize)
                                        height(handleSize)
                                        borderRadius(handleSize / 2f)
                                        backgroundColor(ThemeColors.instance.panel())
                                        boxShadow(ThemeColors.instance.shadow())
                                    }
                                }
                            }
                            Text {
                                attr {
                                    marginTop(8f)
                                    fontSize(12f)
                                    color(ThemeColors.instance.textSecondary())
                                    textAlignCenter()
                                    text("拖动文字调整位置，拖右下角圆点缩放字号")
                                }
                            }
                        }
                    }
                    // Shown when a video is picked but no frame is available. previewLoading is
                    // set only on the path with no network, so with a network this card always
                    // shows the "not supported" message.
                    vif({ videoPath.length > 0 && previewPath.length == 0 }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.instance.panel())
                                boxShadow(ThemeColors.instance.shadow())
                            }
                            Text {
                                attr {
                                    fontSize(12f)
                                    color(ThemeColors.instance.textSecondary())
                                    textAlignCenter()
                                    text(if (previewLoading) "正在生成预览…" else "该平台暂不支持预览，水印按默认位置添加")
                                }
                            }
                        }
                    }
                    // 视频来源
                    renderVideoRow(this@WatermarkPage) {
                        // The result comes back through the listener as onPicked or onPickCancel,
                        // not as a return value.
                        ffmpegModule.pickVideo()
                    }
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.instance.panel())
                            boxShadow(ThemeColors.instance.shadow())
                        }
                        Text {
                            attr {
                                fontSize(15f)
                                color(ThemeColors.instance.textPrimary())
                                fontWeightBold()
                                text("水印文字")
                            }
                        }
                        View {
                            attr {
                                marginTop(12f)
                                height(44f)
                                paddingLeft(12f)
                                paddingRight(12f)
                                borderRadius(10f)
                                backgroundColor(ThemeColors.instance.surface())
                            }
                            Input {
                                attr {
                                    flex(1f)
                                    fontSize(14f)
                                    color(ThemeColors.instance.textPrimary())
                                    placeholder("输入水印文字，如：视频搬运助手")
                                    placeholderColor(ThemeColors.instance.textSecondary())
                                }
                                event {
                                    textDidChange {
                                        // Stores the raw text; trimming happens later in
                                        // getWatermarkLabel and submitWatermark.
                                        wmText = it.text
                                    }
                                }
                            }
                        }
                    }
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.instance.panel())
                            boxShadow(ThemeColors.instance.shadow())
                        }
                        Text {
                            attr {
                                fontSize(15f)
                                color(ThemeColors.instance.textPrimary())
                                fontWeightBold()
                                text("文字颜色")
                            }
                        }
                        Row {
                            attr {
                                marginTop(12f)
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                            // Draws an outer ring in the accent colour around the swatch whose
                            // index equals wmColorIndex, and a transparent ring around the others.
                            swatchColors.forEachIndexed { i, swatch ->
                                View {
                                    attr {
                                        size(36f, 36f)
                                        marginRight(10f)
                                        borderRadius(18f)
                                        backgroundColor(if (wmColorIndex == i) ThemeColors.instance.accent() else Color(0))
                                        allCenter()
                                    }
                                    View {
                                        attr {
                                            size(30f, 30f)
                                            borderRadius(15f)
                                            backgroundColor(Color(swatch.value))
                                            border(Border(1f, BorderStyle.SOLID, Color(0x1A000000)))
                                        }
                                    }
                                    event {
                                        click {
                                            selectColor(i)
                                        }
                                    }
                                }
                            }
                        }
                        Text {
                            attr {
                                marginTop(16f)
                                fontSize(13f)
                                color(ThemeColors.instance.textSecondary())
                                text("自定义颜色")
                            }
                        }
                        View {
                            attr {
                                marginTop(8f)
                                width(contentW)
                                height(22f)
                                borderRadius(11f)
                                // Hue bar with a stop every 60 degrees, red to red, so the
                                // left-to-right position maps straight to the hue in updateHue.
                                backgroundLinearGradient(
                                    Direction.TO_RIGHT,
                                    ColorStop(Color(0xFFFF0000), 0f),
                                    ColorStop(Color(0xFFFFFF00), 0.16666667f),
                                    ColorStop(Color(0xFF00FF00), 0.33333334f),
                                    ColorStop(Color(0xFF00FFFF), 0.5f),
                                    ColorStop(Color(0xFF0000FF), 0.6666667f),
                                    ColorStop(Color(0xFFFF00FF), 0.8333333f),
                                    ColorStop(Color(0xFFFF0000), 1f),
                                )
                            }
                            event {
                                pan { params ->
                                    updateHue(params.x / contentW * 360f)
                                }
                            }
                        }
                        View {
                            attr {
                                marginTop(10f)
                                width(contentW)
                                height(22f)
                                borderRadius(11f)
                                // Shows black on the left, the current hue's pure colour in the
                                // middle and white on the right, and is redrawn whenever hue
                                // changes.
                                backgroundLinearGradient(
                                    Direction.TO_RIGHT,
                                    ColorStop(Color(0xFF000000), 0f),
                                    ColorStop(Color(hueToRgb(hue)), 0.5f),
                                    ColorStop(Color(0xFFFFFFFF), 1f),
                                )
                            }
                            event {
                                pan { params ->
                                    updateLight(params.x / contentW)
                                }
                            }
                        }
                        Row {
                            attr {
                                marginTop(12f)
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                            View {
                                attr {
                                    size(22f, 22f)
                                    borderRadius(11f)
                                    backgroundColor(Color(wmColor))
                                    border(Border(1f, BorderStyle.SOLID, Color(0x1A000000)))
                                }
                            }
                            Text {
                                attr {
                                    marginLeft(8f)
                                    fontSize(12f)
                                    color(ThemeColors.instance.textSecondary())
                                    // Shows the #rrggbb value that will be sent with the job, in
                                    // upper case.
                                    text(getWmColorHex().uppercase())
                                }
                            }
                        }
                    }
                    // 底部按钮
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
                                    ColorStop(ThemeColors.instance.accent(), 0f),
                                    ColorStop(ThemeColors.instance.accentEnd(), 1f)
                                )
                                titleAttr {
                                    text("开始添加水印")
                                    fontSize(16f)
                                    color(ThemeColors.instance.panel())
                                    fontWeightBold()
                                }
                            }
                            event {
                                click {
                                    submitWatermark()
                                }
                            }
                        }
                    }
                    View {
                        attr { height(16f) }
                    }
                }
                buildPopup(this@WatermarkPage)
            }
        }
    }

    override fun created() {
        // Registers the listener once when the page is created. Every event from pickVideo,
        // probeVideoSize, extractFrame and addTextWatermark reaches the page only through this
        // callback.
        super.created()
        ffmpegModule.setListener { event, progress, path, name, size, kind ->
            onFfmpegEvent(event, progress, path, name, size, kind)
        }
    }

    fun refreshColor() {
        // Turns off the swatch highlight, because a colour from the bars may match no swatch.
        wmColorIndex = -1
        wmColor = hslToArgb(hue, light)
    }

    private fun getAspectRatio(): Float {
        // Returns 0 while either dimension is unknown; the preview size functions treat 0 as "no
        // ratio".
        return if (videoW > 0 && videoH > 0) videoW.toFloat() / videoH.toFloat() else 0f
    }

    fun getFontSize(): Float {
        // For example, fontRatio 0.06 with a preview height of 220 gives 13.2. The result is never
        // below 6, even for a very short preview.
        return max(fontRatio * getPreviewHeight(), 6f)
    }

    fun getBadgeHeight(): Float {
        // The estimate matches the padding of 0.4 font sizes above and below plus about 1.1 font
        // sizes of line height.
        return if (badgeH > 1f) badgeH else getFontSize() * 1.9f
    }

    fun getBadgeWidth(): Float {
        // The estimate allows 0.85 font sizes per character plus 0.7 of padding on each side. For
        // example, the 4-character default label at font 13.2 gives 4 × 13.2 × 0.85 + 18.48 =
        // 63.36.
        return if (badgeW > 1f) badgeW else getWatermarkLabel().length * getFontSize() * 0.85f + getFontSize() * 1.4f
    }

    private fun getPreviewOffsetX(): Float {
        // Centres the image horizontally. For example, a 1080×1920 video in a 343-wide box is
        // 123.75 wide, which gives an offset of about 109.6.
        return (containerW - getPreviewWidth()) / 2f
    }

    private fun getPreviewOffsetY(): Float {
        // For example, a 1920×1080 video in a 343-wide box is about 192.9 tall, which gives an
        // offset of about 13.5.
        return (defaultPreviewHeight - getPreviewHeight()) / 2f
    }

    private fun getWatermarkX(): Float {
        // The position is clamped so the badge's right edge stays inside the image; if the badge
        // is wider than the image, the position is pinned to 0.
        val maxX = max(getPreviewWidth() - getBadgeWidth(), 0f)
        return (wx * getPreviewWidth()).coerceIn(0f, maxX)
    }

    private fun getWatermarkY(): Float {
        // Keeps the badge's bottom edge inside the image in the same way as getWatermarkX does for
        // the right edge.
        val maxY = max(getPreviewHeight() - getBadgeHeight(), 0f)
        return (wy * getPreviewHeight()).coerceIn(0f, maxY)
    }

    private fun getPreviewHeight(): Float {
        val ar = getAspectRatio()
        // Height follows from the width when the ratio is known. For example, a 343-wide frame at
        // 16:9 is 343 / 1.7778 ≈ 192.9 tall.
        return if (ar <= 0f || containerW <= 0f) defaultPreviewHeight else getPreviewWidth() / ar
    }

    private fun getPreviewWidth(): Float {
        val ar = getAspectRatio()
        // Limits the width so that the height never goes past defaultPreviewHeight. For example,
        // at 9:16 the width is 220 × 0.5625 = 123.75. Without a ratio the width is the container
        // width, which is 0 before layout.
        return if (ar <= 0f || containerW <= 0f) containerW else min(containerW, defaultPreviewHeight * ar)
    }

    fun getWatermarkLabel(): String {
        // Falls back to a placeholder for the preview only; submitWatermark rejects empty text
        // instead of using this label.
        return wmText.trim().ifEmpty { "水印文字" }
    }

    fun getWmColorHex(): String {
        // two lowercase hex digits of the lowest byte
        fun channelHex(v: Int): String = (v and 0xff).toString(16).padStart(2, '0')
        // Produces #rrggbb without alpha. For example, 0xFFFF4D4F gives "#ff4d4f".
        val c = wmColor.toInt()
        return "#${channelHex(c shr 16)}${channelHex(c shr 8)}${channelHex(c)}"
    }

    fun updateHue(next: Float) {
        // The double modulo wraps values into [0, 360) in both directions. For example, -30 gives
        // 330 and 400 gives 40.
        hue = ((next % 360f) + 360f) % 360f
        refreshColor()
    }

    fun updateLight(next: Float) {
        light = next.coerceIn(0f, 1f)
        refreshColor()
    }

    fun selectColor(i: Int) {
        // i comes from forEachIndexed over the same list, so it is always in range.
        val c = swatchColors[i].value
        wmColorIndex = i
        wmColor = c
        // Sets hue and light from the swatch, so the lightness bar shows the swatch's hue and a
        // later slider drag starts from it.
        hue = rgbToHue(c)
        light = rgbLightness(c)
    }

    fun submitWatermark() {
        // This guard stops a second submit while a job is still running, or while the preview
        // frame is loading, so a failed preview is not taken as the job's failure.
        if (processing || previewLoading) {
            // Stops silently with no message.
            return
        }
        // Login is required only when a network is present; without one, the job runs locally with
        // no login check.
        if (isNetworkAvailable() && !ensureLoggedIn()) {
            return
        }
        if (videoPath.isEmpty()) {
            postEvent("请先选择视频")
            return
        }
        val text = wmText.trim()
        if (text.isEmpty()) {
            postEvent("请输入水印文字")
            return
        }
        // The 20-character limit counts Kotlin string length (UTF-16 units) of the trimmed text.
        if (text.length > 20) {
            postEvent("水印文字请控制在 20 字以内")
            return
        }
        // processing must be set before the call, so events that arrive straight after it are
        // handled as job events by onFfmpegEvent.
        processing = true
        showLoading(if (isNetworkAvailable()) "正在提交任务…" else "正在添加水印…")
        // The position is sent as clamped pixels divided by the preview size, not as raw wx and
        // wy, so the video gets the same spot the preview shows. max(…, 1f) avoids dividing by
        // zero before layout.
        ffmpegModule.addTextWatermark(
            videoPath,
            text,
            getWmColorHex(),
            getWatermarkX() / max(getPreviewWidth(), 1f),
            getWatermarkY() / max(getPreviewHeight(), 1f),
            fontRatio
        )
        // Without a network the task screen opens at once. With one, it opens later from the
        // onTaskSubmitted event, which also carries the task name.
        if (!isNetworkAvailable()) {
            openTaskProcessing("watermark", "添加视频水印", listOf(videoName))
        }
    }

    private fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Progress goes to the task handler for every job; the when block below also updates the
        // local loading text.
        if (event == "onProgress") {
            dispatchTaskEvent("watermark", event, progress, path, name, size, kind)
        }
        when (event) {
            "onPicked" -> {
                // A new pick clears the old dimensions and any stuck processing flag, so an old
                // aspect ratio is not used for the new video.
                videoPath = path
                videoName = name
                videoW = 0
                videoH = 0
                processing = false
                if (!isNetworkAvailable()) {
                    // Probe and frame extraction run only without a network. Their results arrive
                    // as onVideoProbed and as onDone with kind "image". The frame is taken at 1000
                    // ms.
                    ffmpegModule.probeVideoSize(path)
                    previewLoading = true
                    previewPath = ""
                    ffmpegModule.extractFrame(path, 1000L, true)
                }
            }
            "onVideoProbed" -> {
                // The size arrives in name as "WxH". For example, "1920x1080" gives 1920 and 1080.
                // A part that is not a number becomes 0, and any other number of parts leaves the
                // dimensions unchanged.
                val parts = name.split("x")
                if (parts.size == 2) {
                    videoW = parts[0].toIntOrNull() ?: 0
                    videoH = parts[1].toIntOrNull() ?: 0
                }
            }
            "onTaskSubmitted" -> {
                processing = false
                postEvent("任务已提交")
                openTaskProcessing("watermark", "添加视频水印", listOf(videoName), name)
            }
            "onDone" -> {
                // A result of kind "image" is the preview frame. Any other result is treated as
                // the job output, and only while processing is true, so a late or duplicate result
                // is ignored.
                if (kind == "image") {
                    previewLoading = false
                    previewPath = path
                } else if (processing) {
                    dispatchTaskEvent("watermark", event, progress, path, name, size, kind)
                    processing = false
                    dismissAlert()
                    val pageData = JSONObject()
                    pageData.put("funcTitle", "添加视频水印")
                    pageData.put("name", name)
                    pageData.put("path", path)
                    pageData.put("size", size)
                    pageData.put("kind", kind)
                    // Passes the output's name, path, size and kind to the toolResult page.
                    pager.acquireModule<RouterModule>("KRRouterModule").openPage(
                        "toolResult",
                        pageData
                    )
                }
            }
            "onPickCancel" -> processing = false
            "onProgress" -> if (!isNetworkAvailable() && processing) {
                // Shown only for local jobs. For example, progress 45 shows "处理中 45%".
                setLoadingText("处理中 $progress%")
            }
            "onError" -> {
                // processing decides whose error this is: true means the job failed, false means
                // the preview failed. The message comes from name, with a fixed text when name is
                // empty.
                if (processing) {
                    dispatchTaskEvent("watermark", event, progress, path, name, size, kind)
                    processing = false
                    dismissAlert()
                    postEvent(name.ifEmpty { "处理失败" })
                } else {
                    previewLoading = false
                    postEvent(name.ifEmpty { "预览失败" })
                }
            }
        }
    }

    private fun handlePanEvent(x: Float, y: Float, state: String) {
        // Ignores gestures before layout, without a preview frame, or while a job is running, so
        // the position cannot change after it has been sent.
        if (containerW <= 0f || previewPath.isEmpty() || processing) {
            return
        }
        val previewW = getPreviewWidth()
        val previewH = getPreviewHeight()
        if (previewW <= 0f || previewH <= 0f) {
            return
        }
        when (state) {
            "start" -> {
                dragStartX = x
                dragStartY = y
                dragStartWx = wx
                dragStartWy = wy
                dragStartFontRatio = fontRatio
                // Converts the touch point from box coordinates to image coordinates before
                // comparing it with the badge.
                val touchX = x - getPreviewOffsetX()
                val touchY = y - getPreviewOffsetY()
                val wmX = getWatermarkX()
                val wmY = getWatermarkY()
                val handleX = wmX + getBadgeWidth()
                val handleY = wmY + getBadgeHeight()
                // The handle test comes first and wins over the body test. For example, a handle
                // at (77, 180) with a touch at (100, 200) gives offsets of 23 and 20, both within
                // 30, so the mode is 2. The body test adds 8 of slack on every side.
                dragMode = if (abs(touchX - handleX) <= snapDistance && abs(touchY - handleY) <= snapDistance) {
                    2
                } else if (touchX >= wmX - 8f && touchX <= handleX + 8f && touchY >= wmY - 8f && touchY <= handleY + 8f) {
                    1
                } else {
                    0
                }
            }
            "move" -> {
                if (dragMode == 1) {
                    // Turns the pointer movement into a fraction of the image size and adds it to
                    // the start values. The stored value is clamped only to 0..1; the tighter edge
                    // limits are applied when the badge is drawn and when the job is submitted.
                    wx = (dragStartWx + (x - dragStartX) / previewW).coerceIn(0f, 1f)
                    wy = (dragStartWy + (y - dragStartY) / previewH).coerceIn(0f, 1f)
                } else if (dragMode == 2) {
                    val deltaX = x - dragStartX
                    val deltaY = y - dragStartY
                    // Uses whichever axis moved more, so a mostly horizontal or mostly vertical
                    // drag both resize.
                    val delta = if (abs(deltaX) > abs(deltaY)) deltaX else deltaY
                    // Dividing by the preview height means a 22-pixel drag on a 220-tall image
                    // raises the ratio by 0.1.
                    fontRatio = (dragStartFontRatio + delta / previewH).coerceIn(0.02f, 0.2f)
                }
            }
            "end" -> dragMode = 0
        }
    }
}
