/*
 * Lets the user pick a video, mark a rectangle on a still frame of it, and send that rectangle to
 * a native FFmpeg module as a blur or mosaic job. The box is held as four fractions of the
 * displayed frame. The geometry getters map those fractions into a fixed 220-high preview that is
 * letterboxed by the video's aspect ratio. Pan gestures go through handleDrag, which rewrites the
 * same fractions so the overlay redraws. Native results return through one listener set in
 * created(), where the processing flag decides whether a done or error event belongs to the
 * preview or to the job.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import com.tencent.kuikly.core.annotations.Page
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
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
import kotlin.math.max
import kotlin.math.min
import app.media2.FFmpegModule
import app.media2.NativeMediaModule
import app.session.ThemeColors

/**
 * 局部打码页面。
 *
 * 用户在视频画面上拖动框选需要处理的区域，框的四个圆点可拖动缩放大小；
 * 框选区域 = 打码区域，支持模糊 / 马赛克两种效果。
 * 交互规则：
 * - 框外拖出新框；
 * - 框内拖动改变位置；
 * - 圆点拖动调整大小。
 * 所有操作在预览 View 上用 pan 手势统一处理。
 */
@Page("blurRegion")
internal class BlurRegionPage : BasePager() {

    // ===== 状态 =====

    private var videoPath: String by observable(ObservableThreadSafetyMode.NONE, "")
    private var videoName: String by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Video duration in milliseconds, taken from the size field of the pick event. Zero hides the
     * duration line and makes the preview frame come from time 0.
     */
    var totalMs: Long by observable(ObservableThreadSafetyMode.NONE, 0L)
    /**
     * Pixel dimensions filled by the probe event. Both stay 0 until it arrives or when its text
     * can't be parsed, which sets aspectRatio to 0 and makes the frame fill the whole container
     * width.
     */
    private var videoW: Int by observable(ObservableThreadSafetyMode.NONE, 0)
    private var videoH: Int by observable(ObservableThreadSafetyMode.NONE, 0)

    /**
     * Local file path of the extracted preview frame. Empty means no image is shown and dragging
     * is ignored.
     */
    var previewPath: String by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * True from a frame extraction request until its done or error event. While set, startPreview
     * returns at once and startBlur only posts a message.
     */
    var previewLoading: Boolean by observable(ObservableThreadSafetyMode.NONE, false)

    /** 打码框比例坐标（左上/右下，0~1） */
    var bx1: Float by observable(ObservableThreadSafetyMode.NONE, 0.3f)
    var by1: Float by observable(ObservableThreadSafetyMode.NONE, 0.3f)
    var bx2: Float by observable(ObservableThreadSafetyMode.NONE, 0.7f)
    var by2: Float by observable(ObservableThreadSafetyMode.NONE, 0.7f)

    var mode: Int by observable(ObservableThreadSafetyMode.NONE, 0) // 0 模糊 / 1 马赛克

    /**
     * Measured width of the preview container, written from the frame task. Every pixel conversion
     * depends on it, so the overlay and drag handling wait until it is positive.
     */
    var containerW: Float by observable(ObservableThreadSafetyMode.NONE, 0f)

    /**
     * Set while a blur job runs. It blocks picking, dragging and a second start, and it routes
     * done and error events to the job instead of the preview.
     */
    private var processing: Boolean by observable(ObservableThreadSafetyMode.NONE, false)

    // 拖动状态（非响应式，不触发重绘）
    private var dragStartX = 0f
    /**
     * Drag-out anchor in display-local pixels. It is stored unclamped, so a press in the letterbox
     * area still anchors there and only the resulting fractions are clamped.
     */
    private var dragStartY = 0f
    /**
     * Distance from the box's top-left corner to the finger at press time. A move keeps that
     * distance, so the box stays under the finger instead of jumping its corner to the touch
     * point.
     */
    private var grabOffsetX = 0f
    private var grabOffsetY = 0f

    /** 拖动模式：0=移动整框 / 1=左上角 / 2=右上角 / 3=左下角 / 4=右下角 / 5=框外拖出新框 */
    private var dragMode = 0
    /** 拖出新框模式下记录原始框选区域，用于无效时恢复 */
    private var savedRect = floatArrayOf(0.3f, 0.3f, 0.7f, 0.7f)

    /**
     * Acquired on first use, which is the listener registration in created(). All FFmpeg requests
     * and their results go through this one module.
     */
    private val bridge: FFmpegModule by lazy {
        pager.acquireModule<FFmpegModule>("NativeFFmpegModule")
    }

    // ===== 几何计算 =====

    /** 预览区域固定高度 */
    private val previewHeight = 220f

    /**
     * Width over height of the source video, e.g. 1920x1080 gives about 1.778. A value of 0
     * signals unknown dimensions to the two display getters.
     */
    val aspectRatio: Float
        get() = if (videoW > 0 && videoH > 0) videoW.toFloat() / videoH.toFloat() else 0f

    /** 预览图显示宽度 */
    val displayWidth: Float
        get() {
            val ar = aspectRatio
            // Fits the frame into containerW by previewHeight. A 1920x1080 video in a 300-wide
            // container wants 220*1.778≈391, so the width is capped at 300. A 1080x1920 video
            // gives 220*0.5625=123.75. With an unknown ratio the frame fills the container width.
            if (ar <= 0f || containerW <= 0f) return containerW
            return min(containerW, previewHeight * ar)
        }

    /** 预览图显示高度 */
    val displayHeight: Float
        get() {
            val ar = aspectRatio
            // Continuing the examples, landscape gives 300/1.778≈168.75, leaving offsetY≈25.6 of
            // letterbox. The portrait case gives 123.75/0.5625=220, so it fills the height and
            // offsetX becomes (300-123.75)/2≈88.1.
            if (ar <= 0f || containerW <= 0f) return previewHeight
            return if (videoW > 0 && videoH > 0) displayWidth / ar else previewHeight
        }

    /** 预览图左偏移（居中） */
    val offsetX: Float get() = (containerW - displayWidth) / 2f
    /** 预览图上偏移（居中） */
    val offsetY: Float get() = (previewHeight - displayHeight) / 2f

    /**
     * Box edges in container pixels are the fraction scaled by the displayed frame size plus the
     * centering offset. The same fractions therefore stay correct when the container width or the
     * aspect ratio changes.
     */
    val boxLeft: Float get() = offsetX + bx1 * displayWidth
    val boxRight: Float get() = offsetX + bx2 * displayWidth
    val boxTop: Float get() = offsetY + by1 * displayHeight
    val boxBottom: Float get() = offsetY + by2 * displayHeight

    /**
     * At least 2 px, so the white border lines and the side overlays still render while a freshly
     * started drag-out box has zero size.
     */
    val boxWidth: Float get() = (boxRight - boxLeft).coerceAtLeast(2f)
    val boxHeight: Float get() = (boxBottom - boxTop).coerceAtLeast(2f)

    /**
     * Registers the native event listener before any button can be tapped. Without it, pick,
     * probe, preview and blur results would never reach this page.
     */
    override fun created() {
        super.created()
        bridge.setListener(::onFfmpegEvent)
    }

    /**
     * The preview section exists only after a video is picked. Its container reports its own width
     * back into containerW, and the image, four overlays, border lines and corner dots are all
     * placed absolutely from the geometry getters.
     */
    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // 沉浸式：内容避开状态栏
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                // 关闭栏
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
                                color(ThemeColors.textSecondary())
                            }
                        }
                        event {
                            click {
                                (this.pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textSecondary())
                            text("局部打码")
                        }
                    }
                }

                Scroller {
                    attr { flex(1f) }

                    View { attr { height(16f) } }

                    // 说明卡片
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
                                fontSize(16f)
                                color(ThemeColors.surface())
                                fontWeightBold()
                                text("框选画面区域处理")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("在画面上拖拽框选需要处理的区域，按住框内拖动调整位置，拖动四角圆点缩放大小，框外拖出新框；支持模糊与马赛克两种效果。")
                            }
                        }
                    }

                    // 主面板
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
                                text(if (ctx.videoPath.isEmpty()) "点击下方按钮选择视频" else ctx.videoName)
                                fontSize(15f)
                                color(if (ctx.videoPath.isEmpty()) ThemeColors.textHint() else ThemeColors.textSecondary())
                            }
                        }
                        // Hidden while totalMs is 0, that is, before a pick or when the pick
                        // reported no duration.
                        vif({ ctx.totalMs > 0 }) {
                            Text {
                                attr {
                                    marginTop(4f)
                                    fontSize(12f)
                                    color(ThemeColors.textHint())
                                    text("总时长 ${TimeFormatter.formatDuration(ctx.totalMs)}")
                                }
                            }
                        }
                        Button {
                            attr {
                                marginTop(16f)
                                padding(10f, 32f, 10f, 32f)
                                borderRadius(20f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM_RIGHT,
                                    ColorStop(ThemeColors.accentStart(), 0f),
                                    ColorStop(ThemeColors.accentEnd(), 1f),
                                )
                                titleAttr {
                                    text(if (ctx.videoPath.isEmpty()) "选择视频" else "重新选择")
                                    fontSize(14f)
                                    color(ThemeColors.surface())
                                }
                            }
                            // Picking is blocked during a job because the pick handler resets
                            // videoPath, the dimensions and the box.
                            event { click { if (!ctx.processing) ctx.bridge.pickVideo() } }
                        }
                    }

                    // 选择视频后显示：拖拽预览区 + 开始处理
                    vif({ ctx.videoPath.isNotEmpty() }) {
                        // 拖拽预览区：所有触摸手势统一走这一层 pan
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(24f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.surface())
                                boxShadow(ThemeColors.cardShadow())
                            }

                            // 画面 + 蒙层 + 框 容器
                            View {
                                attr {
                                    height(ctx.previewHeight)
                                    borderRadius(12f)
                                    backgroundColor(ThemeColors.mutedFill())
                                    allCenter()
                                    // 通过 frame task 捕获容器实际宽度
                                    setPropByFrameTask("blurRegionPreviewW") { frame ->
                                        if (frame.width > 0 && frame.width != ctx.containerW) {
                                            // Writes only a positive width that differs from the
                                            // current one, which skips redundant writes to the
                                            // observable that every geometry getter reads.
                                            ctx.containerW = frame.width
                                        }
                                    }
                                }
                                // All touches on the container go to handleDrag with the pan
                                // state. It tells corner, inside and outside presses apart by
                                // itself, so the dots and overlays need no events of their own.
                                event { pan { p -> ctx.handleDrag(p.x, p.y, p.state) } }

                                // 预览图
                                vif({ ctx.previewPath.isNotEmpty() }) {
                                    Image {
                                        attr {
                                            // At least 1 px, so the image never gets a zero size
                                            // before containerW or the video size is known.
                                            width(ctx.displayWidth.coerceAtLeast(1f))
                                            height(ctx.displayHeight.coerceAtLeast(1f))
                                            resizeContain()
                                            src(ImageUri.file(ctx.previewPath).toUrl(""))
                                        }
                                    }
                                }

                                // 无预览占位
                                vif({ ctx.previewPath.isEmpty() }) {
                                    Text {
                                        attr {
                                            fontSize(13f)
                                            color(ThemeColors.textHint())
                                            text(if (ctx.previewLoading) "加载预览…" else "暂无预览")
                                        }
                                    }
                                }

                                // Also needs containerW, because before measurement displayWidth
                                // is 0 and every position below would collapse to the left edge.
                                vif({ ctx.previewPath.isNotEmpty() && ctx.containerW > 0 }) {
                                    // 暗色蒙层（基于 display 区域）

                                    // 上蒙层
                                    View {
                                        // The four dark views tile the area around the box. Top
                                        // and bottom span the full frame width, while left and
                                        // right only cover the box height, so no area is darkened
                                        // twice.
                                        attr {
                                            positionAbsolute()
                                            left(ctx.offsetX)
                                            top(ctx.offsetY)
                                            width(ctx.displayWidth)
                                            height(ctx.boxTop - ctx.offsetY)
                                            backgroundColor(Color(0x66000000))
                                        }
                                    }
                                    // 下蒙层
                                    View {
                                        attr {
                                            positionAbsolute()
                                            left(ctx.offsetX)
                                            top(ctx.boxBottom)
                                            width(ctx.displayWidth)
                                            height((ctx.offsetY + ctx.displayHeight - ctx.boxBottom).coerceAtLeast(0f))
                                            backgroundColor(Color(0x66000000))
                                        }
                                    }
                                    // 左蒙层
                                    View {
                                        attr {
                                            positionAbsolute()
                                            left(ctx.offsetX)
                                            top(ctx.boxTop)
                                            width((ctx.boxLeft - ctx.offsetX).coerceAtLeast(0f))
                                            height(ctx.boxHeight)
                                            backgroundColor(Color(0x66000000))
                                        }
                                    }
                                    // 右蒙层
                                    View {
                                        attr {
                                            positionAbsolute()
                                            left(ctx.boxRight)
                                            top(ctx.boxTop)
                                            width((ctx.offsetX + ctx.displayWidth - ctx.boxRight).coerceAtLeast(0f))
                                            height(ctx.boxHeight)
                                            backgroundColor(Color(0x66000000))
                                        }
                                    }

                                    // 框线（白色边框）
                                    View {
                                        attr {
                                            positionAbsolute()
                                            // The four 2 px border strips are drawn inside the box
                                            // edges. The bottom and right strips are shifted back
                                            // by 2 px for that.
                                            left(ctx.boxLeft); top(ctx.boxTop); width(ctx.boxWidth); height(2f)
                                            backgroundColor(ThemeColors.surface())
                                        }
                                    }
                                    View {
                                        attr {
                                            positionAbsolute()
                                            left(ctx.boxLeft); top(ctx.boxBottom - 2f); width(ctx.boxWidth); height(2f)
                                            backgroundColor(ThemeColors.surface())
                                        }
                                    }
                                    View {
                                        attr {
                                            positionAbsolute()
                                            left(ctx.boxLeft); top(ctx.boxTop); width(2f); height(ctx.boxHeight)
                                            backgroundColor(ThemeColors.surface())
                                        }
                                    }
                                    View {
                                        attr {
                                            positionAbsolute()
                                            left(ctx.boxRight - 2f); top(ctx.boxTop); width(2f); height(ctx.boxHeight)
                                            backgroundColor(ThemeColors.surface())
                                        }
                                    }

                                    // 四角圆点（可拖动缩放）：0 左上 / 1 右上 / 2 左下 / 3 右下
                                    for (i in 0 until 4) {
                                        View {
                                            attr {
                                                positionAbsolute()
                                                // Dot order 0 TL, 1 TR, 2 BL, 3 BR matches the
                                                // hit-test list in handleDrag. Each 16 px dot is
                                                // centered on its corner by the 8 px shift.
                                                left((if (i == 0 || i == 2) ctx.boxLeft else ctx.boxRight) - 8f)
                                                top((if (i == 0 || i == 1) ctx.boxTop else ctx.boxBottom) - 8f)
                                                width(16f); height(16f)
                                                borderRadius(8f)
                                                backgroundColor(ThemeColors.surface())
                                                boxShadow(ThemeColors.cardShadow())
                                            }
                                        }
                                    }
                                }
                            }

                            // 提示
                            Text {
                                attr {
                                    marginTop(12f)
                                    fontSize(12f)
                                    color(ThemeColors.textHint())
                                    textAlignCenter()
                                    text("拖动框调整位置，拖动白色圆点缩放，框外拖出新框")
                                }
                            }

                            // 效果选择
                            Row {
                                attr {
                                    marginTop(16f)
                                    flexDirectionRow()
                                }
                                // Index 0 is blur and 1 is mosaic, the same values stored in mode.
                                // The selected option gets the accent gradient.
                                for (i in 0..1) {
                                    View {
                                        attr {
                                            flex(1f)
                                            margin(4f)
                                            padding(top = 12f, bottom = 12f)
                                            borderRadius(12f)
                                            backgroundLinearGradient(
                                                Direction.TO_BOTTOM_RIGHT,
                                                ColorStop(if (ctx.mode == i) ThemeColors.accentStart() else ThemeColors.mutedFill(), 0f),
                                                ColorStop(if (ctx.mode == i) ThemeColors.accentEnd() else ThemeColors.mutedFill(), 1f),
                                            )
                                            allCenter()
                                        }
                                        Text {
                                            attr {
                                                fontSize(15f)
                                                fontWeightBold()
                                                color(if (ctx.mode == i) ThemeColors.surface() else ThemeColors.textSecondary())
                                                text(if (i == 0) "模糊" else "马赛克")
                                            }
                                        }
                                        event { click { ctx.mode = i } }
                                    }
                                }
                            }
                        }

                        // 开始处理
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
                                        ColorStop(ThemeColors.buttonStart(), 0f),
                                        ColorStop(ThemeColors.accentEnd(), 1f),
                                    )
                                    titleAttr {
                                        text("开始打码")
                                        fontSize(16f)
                                        color(ThemeColors.surface())
                                        fontWeightBold()
                                    }
                                }
                                // There is no guard here. startBlur itself checks for a running
                                // job, a pending preview and a missing video.
                                event { click { ctx.startBlur() } }
                            }
                        }
                    }

                    View { attr { height(16f) } }
                }

                buildPopup(ctx)
            }
        }
    }

    // ===== 拖动交互 =====

    fun handleDrag(x: Float, y: Float, state: String) {
        // Drops gestures until a preview image is shown and the container is measured, and also
        // during a blur job, so the box can't change after its fractions were sent.
        if (containerW <= 0f || previewPath.isEmpty() || processing) return
        val dw = displayWidth
        val dh = displayHeight
        if (dw <= 0f || dh <= 0f) return

        // 像素坐标换算为 0~1 比例
        fun clampR(v: Float, total: Float): Float = (v / total).coerceIn(0f, 1f)

        // 换算到预览区域本地坐标（相对预览区左上角）
        val rx = x - offsetX
        // Pan coordinates are taken as container-relative. Subtracting the centering offsets makes
        // 0 the frame's top-left corner, matching the fractions times dw and dh.
        val ry = y - offsetY

        // A move or end uses the dragMode set by the last start, so the three states must arrive
        // in that order for one gesture.
        when (state) {
            "start" -> {
                // Corner positions in display-local pixels, listed in the same order as the dots.
                val handlePoints = listOf(
                    bx1 * dw to by1 * dh, // 0 TL
                    bx2 * dw to by1 * dh, // 1 TR
                    bx1 * dw to by2 * dh, // 2 BL
                    bx2 * dw to by2 * dh, // 3 BR
                )
                var hitHandle = -1
                for (i in handlePoints.indices) {
                    val (hx, hy) = handlePoints[i]
                    val dx = rx - hx
                    val dy = ry - hy
                    // The hit radius is 28 px (784 squared), larger than the 8 px dot radius. The
                    // first corner in list order wins, so on a box smaller than the radius the
                    // top-left handle takes precedence.
                    if (dx * dx + dy * dy <= 28f * 28f) {
                        hitHandle = i
                        break
                    }
                }
                when {
                    // Corners are tested before the inside of the box, so a press near a corner
                    // resizes even though that point also lies inside the box.
                    hitHandle >= 0 -> {
                        // Maps corner index 0..3 to drag modes 1..4.
                        dragMode = hitHandle + 1
                        savedRect = floatArrayOf(bx1, by1, bx2, by2)
                    }
                    // 按住框内 → 移动整个框
                    rx >= bx1 * dw && rx <= bx2 * dw &&
                            ry >= by1 * dh && ry <= by2 * dh -> {
                        // Moving keeps the grab offset. Pressing at rx=150 on a box whose left
                        // edge is at 90 px stores 60, and later moves place the left edge at
                        // rx-60.
                        dragMode = 0
                        grabOffsetX = rx - bx1 * dw
                        grabOffsetY = ry - by1 * dh
                    }
                    // 框外按住 → 拖出新框
                    else -> {
                        // An outside press remembers the box for a possible restore, anchors at
                        // the raw point and collapses the box to the clamped press point. The box
                        // then grows on move.
                        dragMode = 5
                        savedRect = floatArrayOf(bx1, by1, bx2, by2)
                        dragStartX = rx
                        dragStartY = ry
                        val nx = clampR(dragStartX, dw)
                        val ny = clampR(dragStartY, dh)
                        bx1 = nx; by1 = ny; bx2 = nx; by2 = ny
                    }
                }
            }
            "move" -> {
                // Each branch writes only the fractions its mode controls.
                when (dragMode) {
                    0 -> {
                        // 移动整个框
                        val w = bx2 - bx1
                        // Width and height are kept from before the move, so only the position
                        // changes.
                        val h = by2 - by1
                        // The target is clamped to 0..1, then pulled back so the far edge stays at
                        // 1. With h=0.4 and a target of 0.8, the top becomes 0.6 and the bottom
                        // 1.0.
                        val targetX = clampR(rx - grabOffsetX, dw)
                        val targetY = clampR(ry - grabOffsetY, dh).let { c ->
                            if (c + h > 1f) 1f - h else c
                        }
                        // The same pull-back applies to x, which is then floored at 0. The far
                        // edges are recomputed from the kept size.
                        bx1 = (if (targetX + w > 1f) 1f - w else targetX).coerceAtLeast(0f)
                        by1 = targetY.coerceAtLeast(0f)
                        bx2 = bx1 + w; by2 = by1 + h
                    }
                    5 -> {
                        // 拖出新框
                        bx1 = min(dragStartX, rx).coerceAtLeast(0f) / dw
                        // The box spans the anchor and the current point in either direction. Near
                        // edges are floored at 0 and far edges clamped to the frame, e.g. anchor
                        // 150 and rx=-20 in a 300 px frame give bx1=0 and bx2=0.5.
                        by1 = min(dragStartY, ry).coerceAtLeast(0f) / dh
                        bx2 = max(dragStartX, rx).coerceIn(0f, dw) / dw
                        by2 = max(dragStartY, ry).coerceIn(0f, dh) / dh
                    }
                    1 -> { // 左上角
                        // Corner drags keep a gap of at least 0.05 to the opposite edge. With
                        // bx2=0.7, dragging the top-left corner to 290 of 300 px (0.967) stops at
                        // 0.65.
                        bx1 = clampR(rx, dw).coerceIn(0f, bx2 - 0.05f)
                        by1 = clampR(ry, dh).coerceIn(0f, by2 - 0.05f)
                    }
                    2 -> { // 右上角
                        bx2 = clampR(rx, dw).coerceIn(bx1 + 0.05f, 1f)
                        by1 = clampR(ry, dh).coerceIn(0f, by2 - 0.05f)
                    }
                    3 -> { // 左下角
                        bx1 = clampR(rx, dw).coerceIn(0f, bx2 - 0.05f)
                        by2 = clampR(ry, dh).coerceIn(by1 + 0.05f, 1f)
                    }
                    4 -> { // 右下角
                        bx2 = clampR(rx, dw).coerceIn(bx1 + 0.05f, 1f)
                        by2 = clampR(ry, dh).coerceIn(by1 + 0.05f, 1f)
                    }
                }
            }
            "end" -> {
                // Only a drawn-out box is checked on release. If either side is under 0.05 of the
                // frame, as after a plain tap outside the box, the box saved at press time comes
                // back.
                if (dragMode == 5 && (bx2 - bx1 < 0.05f || by2 - by1 < 0.05f)) {
                    // 框太小，恢复原位
                    bx1 = savedRect[0]; by1 = savedRect[1]; bx2 = savedRect[2]; by2 = savedRect[3]
                }
            }
        }
    }

    // ===== FFmpeg 调用 =====

    fun startPreview() {
        // Returns while a frame extraction is pending, so at most one request from here is in
        // flight. Its result arrives later as a done event while processing is false.
        if (videoPath.isEmpty() || previewLoading) return
        // 删除旧预览
        val old = previewPath
        // Cleared first so the placeholder shows. The old file is deleted through the media module
        // and the delete result is ignored.
        previewPath = ""
        if (old.isNotEmpty()) {
            pager.acquireModule<NativeMediaModule>("NativeMediaModule")
                .deleteFile(old) { _, _ -> }
        }
        // Set before the request so the placeholder reads as loading, and so startBlur refuses to
        // start until the frame arrives.
        previewLoading = true
        // The frame is taken at one tenth of the duration, e.g. 1200 ms for a 12 s video, or at 0
        // when the duration is unknown.
        val timeMs = if (totalMs > 0) totalMs / 10 else 0L
        bridge.extractFrame(videoPath, timeMs, true)
    }

    /**
     * Guard order decides the message. A running job returns silently, a pending preview is
     * reported before a missing video, and only then does the job start.
     */
    private fun startBlur() {
        if (processing) return
        if (previewLoading) {
            postEvent("加载预览…")
            return
        }
        if (videoPath.isEmpty()) {
            postEvent("请先选择视频")
            return
        }
        processing = true
        showLoading("正在处理…")
        // Sends the box as a top-left point plus a size, all as fractions of the frame. The last
        // argument is true for mosaic and false for blur.
        val nw = bx2 - bx1
        val nh = by2 - by1
        bridge.blurRegion(videoPath, bx1, by1, nw, nh, mode == 1)
        // Opens the task progress view right after the request. Progress, done and error events
        // are then forwarded to it through dispatchTaskEvent.
        openTaskProcessing(this, "blurRegion", "局部打码", listOf(videoName))
    }

    /** FFmpeg 事件统一入口 */
    private fun onFfmpegEvent(
        event: String,
        ratio: Int,
        path: String,
        name: String,
        size: Long,
        type: String,
    ) {
        // Progress is forwarded to the task view here, and the when below also updates the loading
        // text.
        if (event == "onProgress") {
            dispatchTaskEvent(this, "blurRegion", event, ratio, path, name, size, type)
        }
        // Done and error mean different things depending on processing. With it set they end the
        // blur job; without it they end the preview extraction.
        when (event) {
            "onPicked" -> {
                // A pick replaces the video, resets the dimensions until the probe answers, and
                // puts the box back to the middle 0.3..0.7 square.
                videoPath = path
                videoName = name
                // For this event the size field carries the duration in milliseconds.
                totalMs = size
                videoW = 0; videoH = 0
                bx1 = 0.3f; by1 = 0.3f; bx2 = 0.7f; by2 = 0.7f
                // Probe and preview are requested together. If the image arrives before the
                // dimensions, the frame is laid out at full container width until onVideoProbed
                // sets the ratio.
                bridge.probeVideoSize(path)
                startPreview()
            }
            "onPickCancel" -> { /* 静默取消 */ }
            "onError" -> {
                // During a job, the error is forwarded to the task view, the loading state is
                // cleared, and the message from name is shown, or a default one.
                if (processing) {
                    dispatchTaskEvent(this, "blurRegion", event, ratio, path, name, size, type)
                    processing = false
                    hideLoading()
                    postEvent(name.ifEmpty { "处理失败" })
                } else {
                    // Otherwise the error belongs to the frame extraction. Clearing previewLoading
                    // lets a new preview or a blur start.
                    previewLoading = false
                    postEvent(name.ifEmpty { "预览失败" })
                }
            }
            "onProgress" -> setLoadingText("处理中 ${ratio}%")
            "onVideoProbed" -> {
                // Expects "WxH" in name, e.g. "1920x1080" gives 1920 and 1080. Text without
                // exactly one x leaves the old values, and a non-numeric part becomes 0, which
                // makes aspectRatio 0.
                val parts = name.split("x")
                if (parts.size == 2) {
                    videoW = parts[0].toIntOrNull() ?: 0
                    videoH = parts[1].toIntOrNull() ?: 0
                }
            }
            "onDone" -> {
                // The finished job is forwarded to the task view, then the result page opens with
                // the output's name, path, size and kind, where kind defaults to video.
                if (processing) {
                    dispatchTaskEvent(this, "blurRegion", event, ratio, path, name, size, type.ifEmpty { "video" })
                    processing = false
                    hideLoading()
                    val params = JSONObject().apply {
                        put("funcTitle", "局部打码")
                        put("name", name)
                        put("path", path)
                        put("size", size)
                        put("kind", type.ifEmpty { "video" })
                    }
                    pager.acquireModule<RouterModule>("KRRouterModule")
                        .openPage("toolResult", params)
                } else {
                    // A done event outside a job is the extracted frame. Setting previewPath shows
                    // the image and enables dragging.
                    previewLoading = false
                    previewPath = path
                }
            }
        }
    }

    companion object
}
