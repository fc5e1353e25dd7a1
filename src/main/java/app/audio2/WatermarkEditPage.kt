/*
 * Provides a page for changing a video's watermark, either by overlaying a picked image (mode 0)
 * or by masking a region (mode 1) with blur, mosaic, smart removal or manual regions. All
 * placement is stored as 0..1 fractions of a preview box that is 200 high and previewW wide. Pan
 * gestures are converted to fractions in handlePan and routed to one of three drag handlers, which
 * the reactive view tree redraws from. Picking, preview-frame extraction and processing all go
 * through the native FFmpeg module, whose callbacks arrive in onFfmpegEvent. created() registers
 * that listener before any request, and the pendingSubmit flag separates a preview-frame result
 * from a real processing result.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.session.ThemeColors
import com.tencent.kuikly.core.annotations.Page
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Size
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Slider
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlin.math.abs
import kotlin.math.round

/** 修改水印：图片覆盖 / 遮罩处理二合一。 */
@Page("editWatermark")
internal class WatermarkEditPage : BasePager() {
    /**
     * Acquired lazily by module name, so the first access must happen after the pager exists, as
     * it does in created() and in click handlers.
     */
    private val ffmpegModule by lazy { pager.acquireModule<FFmpegModule>("NativeFFmpegModule") }

    internal var videoPath by observable("")
    internal var videoName by observable("")

    /**
     * 0 means image overlay and 1 means mask processing, matching the two TabItem entries.
     */
    internal var mode by observable(0)
    internal var imagePath by observable("")
    internal var imageName by observable("")
    /**
     * Selects the mask backend in startWatermark: 0 blurs and 1 applies mosaic (both through
     * blurRegion), 2 uses delogoVideo, and 4 uses delogoRegions with rectangles from
     * buildMaskRects.
     */
    internal var maskStyle by observable(0)
    internal var previewPath by observable("")
    /**
     * Only picks the placeholder text while previewPath is empty.
     */
    private var previewLoading by observable(false)
    /**
     * Set while a preview frame is being extracted. It blocks startWatermark and makes the next
     * onDone count as the preview instead of a finished job.
     */
    private var pendingSubmit = false
    /**
     * Remembers the last video sent for frame extraction, so loadPreview does nothing for the same
     * path twice.
     */
    private var lastVideoPath = ""

    /**
     * Used only when maskStyle is 4: 0 draws a rectangle and 1 records a freehand stroke.
     */
    internal var selectMode by observable(0)

    /**
     * Corners of the mask rectangle as fractions. They are named left/right and top/bottom, but
     * selLeft and the related getters take min/abs so readers do not depend on their order.
     */
    var selL by observable(0.2f)
    var selT by observable(0.2f)
    var selR by observable(0.8f)
    var selB by observable(0.5f)

    /**
     * Top-left corner and width of the overlay image as fractions. The height uses the same
     * fraction of the 200-high box, so imgW is applied to both axes.
     */
    var imgL by observable(0.6f)
    var imgT by observable(0.05f)
    var imgW by observable(0.25f)
    /**
     * Kept within 0.2..1 by the slider handler and passed unchanged to addImageWatermark.
     */
    var opacity by observable(0.8f)

    /**
     * Normalized touch points of the current stroke, capped at 240 by addStrokePoint and cleared
     * at each new stroke start.
     */
    val strokePoints by observableList<Pair<Float, Float>>()

    /**
     * Rendered width of the preview box in pixels. It stays 0 until the first layout, and
     * handlePan ignores gestures while it is 0.
     */
    var previewW by observable(0f)
    /**
     * 0 moves the whole shape, 1..4 drag the top-left, top-right, bottom-left and bottom-right
     * corners, and 5 (selection only) draws a new rectangle from dragStartX/Y.
     */
    private var dragState = 0
    private var dragging = false
    /**
     * Distance from the touch point to the shape's top-left corner at drag start, so a move keeps
     * the shape under the finger instead of jumping.
     */
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f

    /**
     * Guards against double submission and against opening pickers during a job. It is cleared by
     * onPickCancel, onTaskSubmitted, onDone and onError.
     */
    internal var processing by observable(false)

    override fun body(): ViewBuilder {
        val page = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.background())
                    paddingTop(page.pagerData.statusBarHeight)
                }

                // ---- 顶部：关闭 + 标题 ----
                Row {
                    attr {
                        height(52f); backgroundColor(ThemeColors.surface()); flexDirectionRow(); alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                        }
                        event {
                            click {
                                pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("修改水印")
                        }
                    }
                }

                // ---- 主区域：可滚动 ----
                Scroller {
                    attr { flex(1f) }

                    // 视频选择
                    View {
                        attr {
                            margin(16f); padding(16f); borderRadius(16f)
                            backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Row {
                            attr { flexDirectionRow(); alignItemsCenter() }
                            Text {
                                attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary()); text("视频") }
                            }
                            View { attr { flex(1f) } }
                            Button {
                                attr {
                                    padding(8f, 18f, 8f, 18f); borderRadius(18f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM_RIGHT,
                                        ColorStop(ThemeColors.accentStart(), 0f),
                                        ColorStop(ThemeColors.accentEnd(), 1f),
                                    )
                                    titleAttr {
                                        text(if (page.videoPath.isEmpty()) "选择视频" else "更换视频")
                                        fontSize(13f); color(ThemeColors.surface())
                                    }
                                }
                                // Despite the helper's name, this opens the video picker. The
                                // chosen file comes back as an onPicked event.
                                event { click { page.clearStrokes() } }
                            }
                        }
                        Text {
                            attr {
                                marginTop(10f); fontSize(12f)
                                color(if (page.videoPath.isEmpty()) ThemeColors.textSecondary() else ThemeColors.textPrimary())
                                lines(1); textOverFlowTail()
                                text(page.videoName.ifEmpty { "未选择视频" })
                            }
                        }
                    }

                    // 处理方式（二合一：图片覆盖 / 遮罩处理）+ 预览
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary()); text("处理方式") } }
                        Row {
                            attr { marginTop(12f); flexDirectionRow() }
                            // Tab 0 and tab 1 set mode to the values the vif blocks below test.
                            TabItem(page, 0, "图片覆盖")
                            View { attr { width(10f) } }
                            TabItem(page, 1, "遮罩处理")
                        }

                        // 水印图片选择
                        vif({ page.mode == 0 }) {
                            Row {
                                attr { marginTop(14f); flexDirectionRow(); alignItemsCenter() }
                                Text { attr { fontSize(13f); color(ThemeColors.textSecondary()); text("水印图片") } }
                                View { attr { flex(1f) } }
                                Button {
                                    attr {
                                        padding(6f, 14f, 6f, 14f); borderRadius(16f)
                                        backgroundColor(ThemeColors.primaryLight())
                                        titleAttr {
                                            text(if (page.imagePath.isEmpty()) "选择图片" else "更换图片")
                                            fontSize(12f); color(ThemeColors.primary())
                                        }
                                    }
                                    // clearSelection opens the image picker. The result arrives as
                                    // onImagePicked.
                                    event { click { page.clearSelection() } }
                                }
                            }
                            Text {
                                attr {
                                    marginTop(8f); fontSize(12f)
                                    color(if (page.imagePath.isEmpty()) ThemeColors.textSecondary() else ThemeColors.textPrimary())
                                    lines(1); textOverFlowTail()
                                    text(page.imageName.ifEmpty { "未选择图片" })
                                }
                            }
                        }

                        // 透明度
                        vif({ page.mode == 0 }) {
                            Row {
                                attr { marginTop(14f); flexDirectionRow(); alignItemsCenter() }
                                Text { attr { fontSize(13f); color(ThemeColors.textSecondary()); text("透明度") } }
                                View { attr { width(12f) } }
                                Slider {
                                    attr {
                                        size(170f, 24f)
                                        currentProgress(page.opacity)
                                        trackThickness(4f)
                                        trackColor(ThemeColors.primaryLight())
                                        progressColor(ThemeColors.primary())
                                        thumbColor(ThemeColors.primary())
                                        thumbSize(Size(16f, 16f))
                                    }
                                    event {
                                        // Values below 0.2 are raised to 0.2, so dragging to 0.1
                                        // stores 0.2 and the label shows 20%.
                                        progressDidChanged { f ->
                                            page.opacity = f.coerceIn(0.2f, 1f)
                                        }
                                    }
                                }
                                View { attr { width(10f) } }
                                Text {
                                    attr {
                                        fontSize(12f); color(ThemeColors.textPrimary())
                                        // toInt truncates, so 0.555 shows as 55%.
                                        text("${(page.opacity * 100).toInt()}%")
                                    }
                                }
                            }
                        }

                        // No button here sets maskStyle 3, so startWatermark only ever receives 0,
                        // 1, 2 or 4.
                        vif({ page.mode == 1 }) {
                            // 遮罩方式
                            HintText("遮罩方式")
                            Row {
                                attr { marginTop(8f); flexDirectionRow() }
                                DivButton({ page.maskStyle == 0 }, "模糊") { page.maskStyle = 0 }
                                View { attr { width(8f) } }
                                DivButton({ page.maskStyle == 1 }, "马赛克") { page.maskStyle = 1 }
                                View { attr { width(8f) } }
                                DivButton({ page.maskStyle == 2 }, "智能去水印") { page.maskStyle = 2 }
                            }
                            // 手动选区
                            Row {
                                attr { marginTop(8f); flexDirectionRow() }
                                DivButton({ page.maskStyle == 4 }, "手动选区") { page.maskStyle = 4 }
                                View { attr { width(8f) } }
                                View { attr { flex(2f) } }
                            }
                        }

                        View {
                            // 选区方式 + 清除选区
                            Row {
                                attr { marginTop(14f); flexDirectionRow(); alignItemsCenter() }
                                // The rectangle/stroke switch appears only in manual-selection
                                // mode, the only place selectMode affects the gesture routing and
                                // the mask rectangles.
                                vif({ page.mode == 1 && page.maskStyle == 4 }) {
                                    DivButton({ page.selectMode == 0 }, "圈选") { page.selectMode = 0 }
                                    View { attr { width(8f) } }
                                    DivButton({ page.selectMode == 1 }, "涂抹") { page.selectMode = 1 }
                                }
                                View { attr { flex(1f) } }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        // Highlighted whenever hasValidSelection is true. In mode
                                        // 0 that means an image has been picked.
                                        color(if (page.hasValidSelection()) ThemeColors.primary() else ThemeColors.textSecondary())
                                        text("清除选区")
                                    }
                                    // Restores every overlay and mask placement to its defaults
                                    // and drops the stroke, but leaves opacity, the picked files
                                    // and the modes unchanged.
                                    event { click { page.resetSelection() } }
                                }
                            }

                            // ---- 预览 / 蒙版区域 ----
                            View {
                                attr {
                                    // The 200f height is the constant that handlePan divides by
                                    // and that every overlay multiplies fractions by. Changing it
                                    // here means changing each 200f below.
                                    marginTop(10f); height(200f); borderRadius(12f)
                                    backgroundColor(Color(0xFF101418L))
                                    allCenter()
                                    // 吞掉事件，避免滚动抢手势
                                    consumeTouchDown(true)
                                    // Copies the laid-out width into previewW only when it is
                                    // positive and different, which avoids writing the observable,
                                    // and so re-rendering, on every frame.
                                    setPropByFrameTask("wmSelectPreviewW") {
                                        if (it.width > 0 && it.width != page.previewW) page.previewW = it.width
                                    }
                                }
                                event {
                                    pan {
                                        // The state string is passed on as is. The handlers react
                                        // to "start" and "move" and treat any other value as the
                                        // end of the gesture.
                                        page.handlePan(it.x, it.y, it.state)
                                    }
                                }

                                // 预览底图
                                vif({ page.previewPath.isNotEmpty() }) {
                                    Image {
                                        attr {
                                            absolutePositionAllZero(); resizeStretch()
                                            // Stretched to fill the box, so the fractions map onto
                                            // the frame whatever its aspect ratio.
                                            src(ImageUri.file(page.previewPath).toUrl(""))
                                        }
                                    }
                                }
                                // 预览状态
                                vif({ page.previewPath.isEmpty() }) {
                                    Text {
                                        attr { fontSize(12f); color(Color(0xFF8A94A6L)); text(if (page.previewLoading) "预览生成中…" else "暂无预览，请先选择视频") }
                                    }
                                }
                                // 水印图片（静态预览）
                                vif({ page.mode == 0 && page.imagePath.isNotEmpty() }) {
                                    View {
                                        attr {
                                            positionAbsolute()
                                            // Converts fractions to pixels. With previewW 300 and
                                            // imgL 0.6, imgT 0.05 and imgW 0.25, the box sits at
                                            // left 180, top 10 and is 75 by 50.
                                            left(page.imgL * page.previewW)
                                            top(page.imgT * 200f)
                                            width(page.imgW * page.previewW)
                                            height(page.imgW * 200f)
                                            border(Border(1f, BorderStyle.SOLID, Color(0xCCFFFFFFL)))
                                        }
                                        Image {
                                            attr {
                                                absolutePositionAllZero(); resizeStretch()
                                                opacity(page.opacity)
                                                src(ImageUri.file(page.imagePath).toUrl(""))
                                            }
                                        }
                                    }
                                    // i picks corners in the order top-left, top-right,
                                    // bottom-left, bottom-right (even i uses the left edge and i
                                    // below 2 uses the top edge). This matches the dragState order
                                    // in handleImageDrag. The -5f centers each 10-pixel dot on its
                                    // corner.
                                    for (i in 0 until 4) {
                                        View {
                                            attr {
                                                positionAbsolute()
                                                left((if (i % 2 == 0) page.imgL else page.imgL + page.imgW) * page.previewW - 5f)
                                                top((if (i < 2) page.imgT else page.imgT + page.imgW) * 200f - 5f)
                                                size(10f, 10f)
                                                borderRadius(5f)
                                                backgroundColor(ThemeColors.surface())
                                                border(Border(1.5f, BorderStyle.SOLID, Color(0xFF2F80FFL)))
                                            }
                                        }
                                    }
                                }
                                // 圈选/智能去水印/模糊/马赛克：矩形遮罩
                                vif({ page.mode == 1 && (page.maskStyle != 4 || page.selectMode == 0) }) {
                                    View {
                                        attr {
                                            positionAbsolute()
                                            left(page.selLeft * page.previewW)
                                            top(page.selTop * 200f)
                                            // At the start of a new rectangle the corners
                                            // coincide, so the width is 0. The 1-pixel floor keeps
                                            // the outline drawable.
                                            width((page.selWidth * page.previewW).coerceAtLeast(1f))
                                            height((page.selHeight * 200f).coerceAtLeast(1f))
                                            border(Border(1.5f, BorderStyle.SOLID, Color(0xFF2F80FFL)))
                                            backgroundColor(Color(0x2A2F80FFL))
                                        }
                                    }
                                    for (i in 0 until 4) {
                                        View {
                                            attr {
                                                positionAbsolute()
                                                // Same corner order as the image handles, matching
                                                // dragState values 1..4 in handleSelectionDrag.
                                                left((if (i % 2 == 0) page.selLeft else page.selLeft + page.selWidth) * page.previewW - 5f)
                                                top((if (i < 2) page.selTop else page.selTop + page.selHeight) * 200f - 5f)
                                                size(10f, 10f)
                                                borderRadius(5f)
                                                backgroundColor(ThemeColors.surface())
                                                border(Border(1.5f, BorderStyle.SOLID, Color(0xFF2F80FFL)))
                                            }
                                        }
                                    }
                                }
                                // 手动涂抹：笔迹点位预览
                                vif({ page.mode == 1 && page.maskStyle == 4 && page.selectMode == 1 }) {
                                    // Each recorded point becomes an 8-pixel dot centered with the
                                    // -4f offsets.
                                    vforIndex({ page.strokePoints }) { point, _, _ ->
                                        View {
                                            attr {
                                                positionAbsolute()
                                                left(point.first * page.previewW - 4f)
                                                top(point.second * 200f - 4f)
                                                size(8f, 8f)
                                                borderRadius(4f)
                                                backgroundColor(Color(0xAA2F80FFL))
                                            }
                                        }
                                    }
                                }
                            }

                            // 操作提示
                            Text {
                                attr {
                                    marginTop(8f); fontSize(11f); lineHeight(16f); color(ThemeColors.textSecondary())
                                    // The hint follows the same three-way split as handlePan:
                                    // image drag, stroke drawing, or rectangle editing.
                                    text(
                                        if (page.mode == 0)
                                            "按住水印图拖动位置，拖动四角白点缩放大小；透明度在上方拖动调整"
                                        else if (page.maskStyle == 4 && page.selectMode == 1)
                                            "按住划过水印位置，涂抹出一条覆盖轨迹"
                                        else
                                            "拖动蒙版移动位置，拖动四角白点缩放大小；在空白处拖动可重新框选"
                                    )
                                }
                            }
                        }
                    }

                    View { attr { height(8f) } }
                }

                // 底部 开始处理
                View {
                    attr {
                        padding(16f)
                        backgroundColor(ThemeColors.surface())
                    }
                    Button {
                        attr {
                            flex(1f); height(50f); borderRadius(25f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM,
                                ColorStop(ThemeColors.primary(), 0f),
                                ColorStop(ThemeColors.accentEnd(), 1f),
                            )
                            titleAttr {
                                text(if (page.processing) "处理中…" else "开始处理")
                                fontSize(16f); color(ThemeColors.surface()); fontWeightBold()
                            }
                        }
                        // Every validation and the busy checks are done inside startWatermark, so
                        // repeated taps while processing are ignored.
                        event { click { page.startWatermark() } }
                    }
                }

                buildPopup(this, page)
            }
        }
    }

    // ---------- 选区（归一化坐标）----------

    val selLeft get() = minOf(selL, selR)
    /**
     * Derived bounds that do not depend on which stored corner is larger. For example, selL 0.8
     * and selR 0.2 give selLeft 0.2 and selWidth 0.6.
     */
    val selTop get() = minOf(selT, selB)
    val selWidth get() = abs(selR - selL)
    val selHeight get() = abs(selB - selT)

    // ---------- 手势：图片拖位 / 移动与缩放 / 区域创建与移动 ----------

    private var imageRect = floatArrayOf(0.6f, 0.05f, 0.25f)
    /**
     * Snapshot of [selL, selT, selR, selB] at drag start, restored if a newly drawn rectangle ends
     * up too small.
     */
    private var selectionRect = floatArrayOf(0.2f, 0.2f, 0.8f, 0.5f)
    /**
     * Anchor of a new rectangle (dragState 5). The rectangle spans from here to the current touch
     * point in any direction.
     */
    private var dragStartX = 0f
    private var dragStartY = 0f

    /** 预览区域的拖动手势，坐标换算为 0..1 后按当前模式分发。 */
    fun handlePan(x: Float, y: Float, state: String) {
        val w = previewW
        // Gestures are ignored until the box has been laid out (otherwise x / w would divide by
        // zero) and until a video has been picked.
        if (w <= 0f || videoPath.isEmpty()) return
        // Both axes are clamped to the box. With w 300, a touch at x 150, y 250 gives (0.5, 1).
        val nx = (x / w).coerceIn(0f, 1f)
        val ny = (y / 200f).coerceIn(0f, 1f)
        // Routing follows the same conditions as the overlays drawn in body, so the shape being
        // dragged is the one on screen.
        if (mode == 0) handleImageDrag(nx, ny, state)
        else if (maskStyle == 4 && selectMode == 1) handleStrokeDrag(nx, ny, state)
        else handleSelectionDrag(nx, ny, state)
    }

    /**
     * In mode 0, a touch within 0.06 (squared distance 0.0036) of a corner starts a resize, a
     * touch inside the image starts a move, and a touch elsewhere recenters the image on the
     * finger. Any state other than "start" or "move" ends the drag.
     */
    fun handleImageDrag(x: Float, y: Float, action: String) {
        when (action) {
            "start" -> {
                dragging = true
                imageRect = floatArrayOf(imgL, imgT, imgW)
                val r = imgL + imgW
                val b = imgT + imgW
                // indexOfFirst returns -1 on a miss, and the +1 below turns a hit into dragState
                // 1..4.
                dragState = listOf(imgL to imgT, r to imgT, imgL to b, r to b).indexOfFirst { (px, py) ->
                    val dx = x - px; val dy = y - py; dx * dx + dy * dy <= 0.0036f
                }
                if (dragState >= 0) { dragState += 1; return }
                if (x in imgL..r && y in imgT..b) {
                    dragState = 0; dragOffsetX = x - imgL; dragOffsetY = y - imgT; return
                }
                // Tapping empty space centers the image on the touch point. With imgW 0.25, a tap
                // at (0.5, 0.5) puts it at (0.375, 0.375), and clamping to 0..0.75 keeps it inside
                // the box.
                dragState = 0; dragOffsetX = imgW / 2f; dragOffsetY = imgW / 2f
                imgL = (x - dragOffsetX).coerceIn(0f, 1f - imgW)
                imgT = (y - dragOffsetY).coerceIn(0f, 1f - imgW)
            }
            "move" -> {
                if (dragging) {
                    if (dragState == 0) {
                        imgL = (x - dragOffsetX).coerceIn(0f, 1f - imgW)
                        imgT = (y - dragOffsetY).coerceIn(0f, 1f - imgW)
                    } else moveSelectionHandle(x)
                }
            }
            else -> { dragging = false; dragState = 0 }
        }
    }

    /**
     * Each new stroke replaces the previous one, so only the latest stroke is ever submitted.
     */
    fun handleStrokeDrag(x: Float, y: Float, action: String) {
        when (action) {
            "start" -> { dragging = true; strokePoints.clear(); strokePoints.add(x to y) }
            "move" -> { if (dragging) addStrokePoint(x, y) }
            else -> dragging = false
        }
    }

    /**
     * A corner hit (within 0.06) resizes, a hit inside moves, and a hit elsewhere starts a fresh
     * rectangle at the touch point. On release, a fresh rectangle narrower or shorter than 0.04 is
     * discarded in favor of the snapshot.
     */
    fun handleSelectionDrag(x: Float, y: Float, action: String) {
        when (action) {
            "start" -> {
                dragging = true
                selectionRect = floatArrayOf(selL, selT, selR, selB)
                dragState = listOf(selL to selT, selR to selT, selL to selB, selR to selB).indexOfFirst { (px, py) ->
                    val dx = x - px; val dy = y - py; dx * dx + dy * dy <= 0.0036f
                }
                if (dragState >= 0) { dragState += 1; return }
                if (x in selL..selR && y in selT..selB) {
                    dragState = 0; dragOffsetX = x - selL; dragOffsetY = y - selT; return
                }
                dragState = 5; dragStartX = x; dragStartY = y
                selL = x; selT = y; selR = x; selB = y
            }
            "move" -> {
                if (!dragging) return
                when (dragState) {
                    // Each corner case keeps at least a 0.04 gap to the opposite edges, so a
                    // resize can never invert or collapse the rectangle.
                    1 -> { selL = x.coerceIn(0f, selR - 0.04f); selT = y.coerceIn(0f, selB - 0.04f) }
                    2 -> { selR = x.coerceIn(selL + 0.04f, 1f); selT = y.coerceIn(0f, selB - 0.04f) }
                    3 -> { selL = x.coerceIn(0f, selR - 0.04f); selB = y.coerceIn(selT + 0.04f, 1f) }
                    4 -> { selR = x.coerceIn(selL + 0.04f, 1f); selB = y.coerceIn(selT + 0.04f, 1f) }
                    // min/max let the user draw in any direction. Dragging from (0.6, 0.6) to
                    // (0.3, 0.7) gives left 0.3, top 0.6, right 0.6, bottom 0.7.
                    5 -> { selL = minOf(dragStartX, x); selT = minOf(dragStartY, y); selR = maxOf(dragStartX, x); selB = maxOf(dragStartY, y) }
                    0 -> {
                        // The size is captured first and the position clamped to 0..1 minus that
                        // size, so moving shifts the rectangle without resizing it at the edges.
                        val rw = selR - selL; val rh = selB - selT
                        selL = (x - dragOffsetX).coerceIn(0f, 1f - rw); selT = (y - dragOffsetY).coerceIn(0f, 1f - rh)
                        selR = selL + rw; selB = selT + rh
                    }
                }
            }
            else -> {
                dragging = false
                // Only new rectangles (dragState 5) are checked. Resizes already keep the 0.04
                // minimum while moving.
                if (dragState == 5 && (selR - selL < 0.04f || selB - selT < 0.04f)) {
                    selL = selectionRect[0]; selT = selectionRect[1]; selR = selectionRect[2]; selB = selectionRect[3]
                }
                dragState = 0
            }
        }
    }

    /**
     * The corner opposite the dragged one stays where it was at drag start, and the size is
     * limited so the image stays on screen. For example, with L 0.6, T 0.05, W 0.25 (so R 0.85, B
     * 0.3), dragging the top-left to x 0.5 asks for 0.35 but is capped at min(R, B) 0.3, giving
     * imgL 0.55 and imgT 0.
     */
    fun moveSelectionHandle(x: Float) {
        val L = imageRect[0]; val T = imageRect[1]; val W = imageRect[2]
        val R = L + W; val B = W + T
        when (dragState) {
            1 -> { imgW = (R - x).coerceIn(0.08f, R.coerceAtMost(B)); imgL = R - imgW; imgT = B - imgW }
            2 -> { imgW = (x - L).coerceIn(0.08f, (1f - L).coerceAtMost(B)); imgL = L; imgT = B - imgW }
            3 -> { imgW = (R - x).coerceIn(0.08f, R.coerceAtMost(1f - T)); imgL = R - imgW; imgT = T }
            else -> { imgW = (x - L).coerceIn(0.08f, (1f - L).coerceAtMost(1f - T)); imgL = L; imgT = T }
        }
    }

    /**
     * In rectangle mode this returns the one rectangle if both sides exceed 0.01. In stroke mode
     * each point becomes a 0.06 square centered on it, with points falling in the same 0.03 grid
     * cell merged, and at most 24 squares are returned.
     */
    fun buildMaskRects(): List<FloatArray> {
        if (selectMode == 0)
            return if (selWidth > 0.01f && selHeight > 0.01f)
                listOf(floatArrayOf(selLeft, selTop, selWidth, selHeight)) else emptyList()
        val out = mutableListOf<FloatArray>()
        val seen = HashSet<Long>()
        for ((px, py) in strokePoints) {
            // 按 0.03 网格去重
            val key = round(px / 0.03f).toLong() * 100000L + round(py / 0.03f).toLong()
            if (!seen.add(key)) continue
            // Clamping the corner to 0..0.94 keeps the 0.06 square inside the frame. Point (0.01,
            // 0.99) yields the square at (0, 0.94).
            out.add(floatArrayOf((px - 0.03f).coerceIn(0f, 0.94f), (py - 0.03f).coerceIn(0f, 0.94f), 0.06f, 0.06f))
            if (out.size >= 24) break
        }
        return out
    }

    /**
     * The values match the field initializers, so this returns the page to its first-open layout.
     */
    fun resetSelection() {
        imgL = 0.6f; imgT = 0.05f; imgW = 0.25f
        selL = 0.2f; selT = 0.2f; selR = 0.8f; selB = 0.5f
        strokePoints.clear()
    }

    /**
     * Opens the image picker unless a job is running. When the network is available, the pick goes
     * ahead only if ensureLoggedIn returns true. Offline it opens at once.
     */
    fun clearSelection() {
        if (processing) return
        if (isNetworkAvailable()) { if (ensureLoggedIn()) ffmpegModule.pickImage() } else ffmpegModule.pickImage()
    }

    /**
     * Same gate as clearSelection, but for the video picker.
     */
    fun clearStrokes() {
        if (processing) return
        if (isNetworkAvailable()) { if (ensureLoggedIn()) ffmpegModule.pickVideo() } else ffmpegModule.pickVideo()
    }

    /**
     * Points closer than 0.012 to the previous one on both axes are dropped, and the list stops
     * growing at 240. This keeps the dot overlay light while buildMaskRects still gets enough
     * coverage.
     */
    fun addStrokePoint(x: Float, y: Float) {
        if (strokePoints.size >= 240) return
        val last = strokePoints.lastOrNull()
        if (last != null && abs(last.first - x) < 0.012f && abs(last.second - y) < 0.012f) return
        strokePoints.add(x to y)
    }

    private fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event is forwarded first, whatever this page then does with it.
        dispatchTaskEvent("editWatermark", event, progress, path, name, size, kind)
        when (event) {
            "onPicked" -> {
                videoPath = path
                // With an empty name the last path segment is used, so "/a/b/clip.mp4" shows
                // "clip.mp4".
                videoName = name.ifEmpty { path.substringAfterLast('/') }
                loadPreview()
            }
            "onImagePicked" -> { imagePath = path; imageName = name.ifEmpty { path.substringAfterLast('/') } }
            "onPickCancel" -> processing = false
            "onProgress" -> { if (!isNetworkAvailable()) setLoadingText("处理中 $progress%") }
            "onTaskSubmitted" -> {
                processing = false
                postEvent("任务已提交")
                // Empty names are filtered out, so a mask job lists only the video.
                openTaskProcessing("editWatermark", "修改水印", listOf(videoName, imageName).filter { it.isNotEmpty() }, name)
            }
            "onDone" -> {
                // While a preview is pending, onDone carries the extracted frame. The return keeps
                // it from closing the dialog or opening the result page.
                if (pendingSubmit) {
                    pendingSubmit = false; previewLoading = false; previewPath = path
                    return
                }
                processing = false
                dismissAlert()
                // Opens the result page with the output's name, path, size and kind.
                pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("toolResult",
                    JSONObject().apply {
                        put("funcTitle", "修改水印"); put("name", name); put("path", path); put("size", size); put("kind", kind)
                    })
            }
            "onError" -> {
                // A failed preview frame also ends the pending frame request.
                pendingSubmit = false; previewLoading = false
                processing = false
                dismissAlert()
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }

    // ---------- 工具 ----------

    /** 画笔区域转 JSON 数组：[{"x","y","w","h"}, ...] */
    fun strokesToJson(rects: List<FloatArray>): String {
        val arr = JSONArray()
        rects.forEach { r ->
            arr.put(JSONObject().apply { put("x", r[0]); put("y", r[1]); put("w", r[2]); put("h", r[3]) })
        }
        return arr.toString()
    }

    // ---------- 预览帧 + 提交 ----------

    fun loadPreview() {
        // Does nothing without a video or when this path was already requested. The path is
        // recorded before the request, so a failed extraction is not retried for the same path.
        if (videoPath.isEmpty() || lastVideoPath == videoPath) return
        lastVideoPath = videoPath
        // Clearing previewPath brings back the placeholder while extraction runs. pendingSubmit
        // then routes the next onDone here.
        pendingSubmit = true
        previewLoading = true
        previewPath = ""
        ffmpegModule.extractFrame(videoPath, 0L, true)
    }

    fun startWatermark() {
        // Blocked while a job runs or while the preview frame is still being extracted, because
        // that frame's onDone would otherwise be taken for this job's result.
        if (processing || pendingSubmit) return
        if (videoPath.isEmpty()) { postEvent("请先选择视频"); return }
        if (mode == 0 && imagePath.isEmpty()) { postEvent("请先选择水印图片"); return }
        if (mode == 1 && !hasValidSelection()) { postEvent("请先在预览图上拖出蒙版区域"); return }
        processing = true
        if (mode == 0) {
            showLoading("正在添加图片水印…")
            ffmpegModule.addImageWatermark(videoPath, imagePath, imgL, imgT, imgW, opacity)
        } else {
            // The normalized rectangle, ordered by selLeft and the related getters, is what the
            // rectangle-based backends receive. Manual mode sends its own rectangles as JSON
            // instead.
            val x = selLeft; val y = selTop; val w = selWidth; val h = selHeight
            when (maskStyle) {
                2 -> {
                    showLoading("正在智能去水印…")
                    ffmpegModule.delogoVideo(videoPath, x, y, w, h)
                }
                4 -> {
                    val rects = buildMaskRects()
                    // processing is reset before returning, so the button stays usable after this
                    // message.
                    if (rects.isEmpty()) {
                        processing = false
                        postEvent("选区过小，请重新选择")
                        return
                    }
                    showLoading("正在按选区去水印…")
                    ffmpegModule.delogoRegions(videoPath, strokesToJson(rects))
                }
                else -> {
                    showLoading("正在处理遮罩…")
                    // The last flag selects mosaic (maskStyle 1) over blur (maskStyle 0).
                    ffmpegModule.blurRegion(videoPath, x, y, w, h, maskStyle == 1)
                }
            }
        }
        // When offline the task screen opens right away. With the network available it opens on
        // onTaskSubmitted.
        if (!isNetworkAvailable()) openTaskProcessing("editWatermark", "修改水印",
            if (mode == 0 && imageName.isNotEmpty()) listOf(videoName, imageName) else listOf(videoName))
    }

    /**
     * Decides whether there is something to submit: a picked image in mode 0, at least one stroke
     * point in stroke mode, otherwise a rectangle larger than 0.04 on both sides.
     */
    fun hasValidSelection(): Boolean = when {
        mode == 0 -> imagePath.isNotEmpty()
        maskStyle == 4 && selectMode == 1 -> strokePoints.isNotEmpty()
        else -> selR - selL > 0.04f && selB - selT > 0.04f
    }

    override fun created() {
        super.created()
        // Registering the listener first ensures the frame request below reports back to this
        // page.
        ffmpegModule.setListener(::onFfmpegEvent)
        // An optional "path" parameter preselects a video and starts extracting its preview frame
        // right away.
        val p = pagerData.params.optString("path", "")
        if (p.isNotEmpty()) { videoPath = p; videoName = p.substringAfterLast('/'); loadPreview() }
    }

    companion object
}
