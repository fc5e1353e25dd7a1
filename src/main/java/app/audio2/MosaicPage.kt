/*
 * Image-mosaic page where the user picks an image, drags a rectangle over a preview, and sends the
 * image path plus that rectangle to the native media module for pixelation. Picking or an initial
 * path calls loadImage, which asks the FFmpeg module for the image size. The size comes back as an
 * onImageProbed event that fills imgW/imgH, and computeCanvasSize uses them to fit the preview.
 * The pan handler converts touches to 0–1 coordinates and edits the four selection edges.
 * startMosaic serialises them through getSelectionJson, and the media listener turns progress,
 * done and error events into loading text, a result page or a message.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.media2.ImageFileUtil
import app.media2.NativeMediaModule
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
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class MosaicPage : BasePager() {

    /**
     * An empty value means no image is loaded; it hides the canvas and start button and makes
     * startMosaic refuse to run.
     */
    internal var srcPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var srcName by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Stays 0 until a probe succeeds; computeCanvasSize treats 0 as 1, so the canvas is square
     * until real dimensions arrive.
     */
    var imgW by observable(ObservableThreadSafetyMode.NONE, 0)
    var imgH by observable(ObservableThreadSafetyMode.NONE, 0)

    // 框选区域，归一化 0-1 的 left(selL)/top(selT)/right(selR)/bottom(selB)，覆盖画布 [0,1]x[0,1]
    private var selL by observable(ObservableThreadSafetyMode.NONE, 0.25f)
    private var selT by observable(ObservableThreadSafetyMode.NONE, 0.25f)
    private var selR by observable(ObservableThreadSafetyMode.NONE, 0.75f)
    private var selB by observable(ObservableThreadSafetyMode.NONE, 0.75f)
    /**
     * Set by startMosaic and cleared only by the onDone or onError media events; while true,
     * picking and a second start are ignored.
     */
    internal var processing by observable(ObservableThreadSafetyMode.NONE, false)

    // 跨帧拖拽状态（非响应式）
    private var dragMode = 0 // 0 拖中心 1-4 拖角(左上/右上/左下/右下) 5 新框选
    private var dragging = false
    /**
     * Offset of the touch from the box's top-left at gesture start, so moving the box does not
     * snap its corner to the finger.
     */
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f
    /**
     * Fixed anchor of a new selection; the opposite corner follows the finger.
     */
    private var dragStartX = 0f
    private var dragStartY = 0f
    /**
     * Snapshot of the box taken at each gesture start, restored if a new selection ends up too
     * small.
     */
    private var defaultSelection = floatArrayOf(0.25f, 0.25f, 0.75f, 0.75f)

    private val mediaModule: NativeMediaModule by lazy { pager.acquireModule("NativeMediaModule") as NativeMediaModule }
    private val ffmpegModule: FFmpegModule by lazy { pager.acquireModule("NativeFFmpegModule") as FFmpegModule }

    override fun body(): ViewBuilder = {
        View {
            attr { backgroundColor(ThemeColors.pageBackground()); flex(1f); paddingTop(pagerData.statusBarHeight) }
            Row {
                attr { height(52f); backgroundColor(ThemeColors.accentColor()); alignItemsCenter(); flexDirectionRow() }
                Button {
                    attr { size(52f, 52f); allCenter(); titleAttr { text("‹"); fontSize(28f); color(ThemeColors.titleColor()) } }
                    // The safe cast makes the back button do nothing if the pager is not a
                    // BasePager.
                    event { click { (pager as? BasePager)?.closePage() } }
                }
                Text { attr { text("图片马赛克"); fontSize(17f); fontWeightBold(); color(ThemeColors.titleColor()) } }
            }
            Scroller {
                attr { flex(1f) }
                View { attr { height(16f) } }
                View {
                    attr {
                        margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                        backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                        boxShadow(ThemeColors.cardShadow())
                    }
                    Text { attr { text("手势框选，局部打码"); fontSize(16f); fontWeightBold(); color(ThemeColors.accentColor()) } }
                    Text {
                        attr {
                            marginTop(8f); fontSize(12f); color(Color(0xFFB0BEC5)); lineHeight(18f)
                            text("在图片上拖动框选需要打码的区域：框内拖动移动位置，四角缩放调整大小，框外拖动重新框选。")
                        }
                    }
                }
                // Selection is only shown as chosen when srcPath is set; a pick is not started
                // while processing, and its result returns as onAnyPicked.
                ChoiceRow.renderChoiceRow(this, this@MosaicPage, "图片", { srcName }, { srcPath.isNotEmpty() }, { if (!processing) mediaModule.pickAny() })
                vif({ srcPath.isNotEmpty() }) {
                    // 画布 + 选区叠加
                    View {
                        attr { margin(16f); marginTop(0f); padding(16f); borderRadius(16f); backgroundColor(ThemeColors.accentColor()); boxShadow(ThemeColors.cardShadow()) }
                        Text { attr { text("打码区域"); fontSize(15f); fontWeightBold(); color(ThemeColors.titleColor()) } }
                        Text { attr { marginTop(4f); text("拖动调整蓝色选框，仅选框内会被打码"); fontSize(12f); color(ThemeColors.hintColor()) } }
                        View {
                            attr { marginTop(12f); allCenter() }
                            View {
                                attr {
                                    // Reads imgW and imgH, so the canvas size changes once the
                                    // probe reports the real dimensions.
                                    val cs = computeCanvasSize()
                                    width(cs.first); height(cs.second); borderRadius(12f)
                                    // Claims the touch-down so the pan gesture below receives the
                                    // drag.
                                    backgroundColor(Color(0xFF101418)); consumeTouchDown(true)
                                }
                                event {
                                    pan { ev ->
                                        val cs = computeCanvasSize()
                                        // Pixel touch positions become fractions of the canvas,
                                        // clamped so dragging past an edge pins to it; on a
                                        // 300-wide canvas x=450 gives 1.5, clamped to 1.
                                        val nx = (ev.x / cs.first).coerceIn(0f, 1f)
                                        val ny = (ev.y / cs.second).coerceIn(0f, 1f)
                                        onSelectionPan(nx, ny, ev.state)
                                    }
                                }
                                // Stretching fills the canvas, which already has the image's
                                // aspect ratio once the size is known.
                                Image { attr { absolutePositionAllZero(); borderRadius(12f); resizeStretch(); src(ImageUri.file(srcPath).toUrl("")) } }
                                // 选框
                                View {
                                    attr {
                                        positionAbsolute()
                                        left(selL * computeCanvasSize().first); top(selT * computeCanvasSize().second)
                                        // At least 1 px so a freshly started selection of zero
                                        // size is still drawn.
                                        width(((selR - selL) * computeCanvasSize().first).coerceAtLeast(1f))
                                        height(((selB - selT) * computeCanvasSize().second).coerceAtLeast(1f))
                                        border(Border(1.5f, BorderStyle.SOLID, Color(0xFF2F80FF)))
                                        backgroundColor(Color(0x2A2F80FF))
                                    }
                                }
                                // 四个角控点
                                repeat(4) { idx ->
                                    View {
                                        attr {
                                            positionAbsolute()
                                            // idx 0 is top-left, 1 top-right, 2 bottom-left, 3
                                            // bottom-right, the same order as the corner list used
                                            // for hit-testing; the minus 5 centres the 10 px
                                            // handle.
                                            val cx = if (idx % 2 == 0) selL else selR
                                            val cy = if (idx < 2) selT else selB
                                            left(cx * computeCanvasSize().first - 5f); top(cy * computeCanvasSize().second - 5f)
                                            size(10f, 10f); borderRadius(5f); backgroundColor(ThemeColors.accentColor())
                                            border(Border(1.5f, BorderStyle.SOLID, Color(0xFF2F80FF)))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // 开始处理
                    View { attr { margin(16f); marginTop(0f) }
                        Button {
                            attr {
                                flex(1f); height(50f); borderRadius(25f)
                                backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f))
                                titleAttr {
                                    text(if (processing) "处理中…" else "开始打码"); fontSize(16f); color(ThemeColors.accentColor())
                                    fontWeightBold()
                                }
                            }
                            event { click { startMosaic() } }
                        }
                    }
                }
                View { attr { height(16f) } }
            }
            buildPopup(this, this@MosaicPage)
        }
    }

    override fun created() {
        super.created()
        // Both listeners are registered before loadImage so the probe result for an initial path
        // is received.
        mediaModule.setListener { event, progress, path, name, size, kind -> onMediaEvent(event, progress, path, name, size, kind) }
        ffmpegModule.setListener { event, progress, path, name, size, kind -> onFfmpegEvent(event, progress, path, name, size, kind) }
        val initialPath = pagerData.params.optString("path", "")
        if (initialPath.isNotEmpty()) {
            loadImage(initialPath)
        }
    }

    /**
     * Fits the image first to the height limit, then shrinks to the width limit if too wide. On a
     * 400×800 page, maxW=336 and maxH=416; a 1920×1080 image gives cw≈739 > 336, so the result is
     * 336×189, while 1080×1920 gives 234×416.
     */
    fun computeCanvasSize(): Pair<Float, Float> {
        val maxW = (pagerData.pageViewWidth - 64f).coerceAtLeast(120f)
        val maxH = (pagerData.pageViewHeight * 0.52f).coerceAtLeast(200f)
        val w = if (imgW > 0) imgW.toFloat() else 1f
        val h = if (imgH > 0) imgH.toFloat() else 1f
        var cw = maxH * w / h
        var ch = maxH
        if (cw > maxW) {
            cw = maxW; ch = h * maxW / w
        }
        return Pair(cw, ch)
    }

    /** 归一化框选区域的 JSON 数组，供 mosaicImage 使用 */
    fun getSelectionJson(): String {
        // Emits a single-region array; the default box gives x=0.25, y=0.25, w=0.5, h=0.5, all as
        // fractions of the image.
        val region = JSONObject()
        region.put("x", selL.toDouble())
        region.put("y", selT.toDouble())
        region.put("w", (selR - selL).toDouble())
        region.put("h", (selB - selT).toDouble())
        val arr = JSONArray(); arr.put(region); return arr.toString()
    }

    // 框选手势：拖中心移动 / 拖四角缩放 / 框外拖动重新框选
    private fun onSelectionPan(nx: Float, ny: Float, state: String) {
        // "start" picks a mode, "move" applies it, and any other state string ends the gesture.
        when (state) {
            "start" -> {
                dragging = true
                defaultSelection = floatArrayOf(selL, selT, selR, selB)
                val corners = listOf(selL to selT, selR to selT, selL to selB, selR to selB)
                // The hit radius is 0.07 in normalised units on each axis, so it is wider in
                // pixels along the canvas's longer side; when corners overlap on a small box, the
                // first in list order wins.
                val hit = corners.indexOfFirst { (cx, cy) ->
                    val dx = nx - cx; val dy = ny - cy; dx * dx + dy * dy <= 0.07f * 0.07f
                }
                if (hit >= 0) {
                    // Modes 1–4 map to corners by list index plus one, matching the move branches
                    // below.
                    dragMode = hit + 1
                } else if (nx in selL..selR && ny in selT..selB) {
                    dragMode = 0; dragOffsetX = nx - selL; dragOffsetY = ny - selT
                } else {
                    // Starting outside the box collapses the selection to the touch point; move
                    // then grows it from this anchor.
                    dragMode = 5; dragStartX = nx; dragStartY = ny
                    selL = nx; selT = ny; selR = nx; selB = ny
                }
            }
            "move" -> {
                // Move events without a preceding start are ignored.
                if (!dragging) return
                when (dragMode) {
                    0 -> {
                        val w = selR - selL; val h = selB - selT
                        // Keeps the box's size and clamps its origin so it stays inside the
                        // canvas; with w=0.5, a target left of 0.7 becomes 0.5.
                        val nl = (nx - dragOffsetX).coerceIn(0f, 1f - w); val nt = (ny - dragOffsetY).coerceIn(0f, 1f - h)
                        selL = nl; selT = nt; selR = nl + w; selB = nt + h
                    }
                    // min/max let the new box be drawn in any direction from the anchor.
                    5 -> { selL = minOf(dragStartX, nx); selT = minOf(dragStartY, ny); selR = maxOf(dragStartX, nx); selB = maxOf(dragStartY, ny) }
                    // Corner drags keep at least 0.04 between opposite edges; with selR=0.75,
                    // dragging the left edge to 0.74 stops it at 0.71.
                    1 -> { selL = nx.coerceIn(0f, selR - 0.04f); selT = ny.coerceIn(0f, selB - 0.04f) }
                    2 -> { selR = nx.coerceIn(selL + 0.04f, 1f); selT = ny.coerceIn(0f, selB - 0.04f) }
                    3 -> { selL = nx.coerceIn(0f, selR - 0.04f); selB = ny.coerceIn(selT + 0.04f, 1f) }
                    4 -> { selR = nx.coerceIn(selL + 0.04f, 1f); selB = ny.coerceIn(selT + 0.04f, 1f) }
                }
            }
            else -> {
                dragging = false
                // A new selection thinner than 0.04 on either axis, such as a simple tap outside
                // the box, is undone by restoring the snapshot.
                if (dragMode == 5 && (selR - selL < 0.04f || selB - selT < 0.04f)) {
                    selL = defaultSelection[0]; selT = defaultSelection[1]; selR = defaultSelection[2]; selB = defaultSelection[3]
                }
                // Reset so the next gesture starts from a known mode.
                dragMode = 0
            }
        }
    }

    private fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        if (event == "onImageProbed") {
            // The size arrives in name as "WxH"; "1920x1080" yields 1920 and 1080, while anything
            // unparsable or non-positive leaves the current size unchanged.
            val parts = name.split("x")
            val w = parts.getOrNull(0)?.toIntOrNull() ?: 0
            val h = parts.getOrNull(1)?.toIntOrNull() ?: 0
            if (w > 0 && h > 0) { imgW = w; imgH = h }
        }
    }

    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every media event is forwarded to the shared task dispatcher before this page handles
        // it.
        dispatchTaskEvent(this, "imageMosaic", event, progress, path, name, size, kind)
        when (event) {
            "onPickCancel" -> {}
            "onAnyPicked" -> {
                // A non-null result is an error message; it is shown and the current image is
                // cleared.
                val err = ImageFileUtil.validateImageFile(name, path)
                if (err != null) { postEvent(err); srcPath = ""; srcName = "" }
                else { loadImage(path); srcName = ImageFileUtil.resolveFileName(name, path) }
            }
            "onProgress" -> setLoadingText("处理中 ${progress}%")
            "onDone" -> {
                // Clears the busy state, then opens the result page with the output file's name,
                // path, size and kind.
                processing = false
                hideLoading()
                val result = JSONObject()
                result.put("funcTitle", "图片马赛克")
                result.put("name", name)
                result.put("path", path)
                result.put("size", size)
                result.put("kind", kind)
                (pager.acquireModule("KRRouterModule") as RouterModule).openPage("toolResult", result)
            }
            "onError" -> { processing = false; hideLoading(); postEvent(name.ifEmpty { "处理失败" }) }
        }
    }

    private fun startMosaic() {
        // Stops a second start while a job is running.
        if (processing) return
        if (srcPath.isEmpty()) {
            postEvent("请先选择图片"); return
        }
        // Uses the same 0.04 minimum as the gesture code, so a box the gestures allow can always
        // be submitted.
        if (selR - selL < 0.04f || selB - selT < 0.04f) {
            postEvent("请先在图片上框选打码区域"); return
        }
        // Set before calling the module so repeated taps are rejected until onDone or onError.
        processing = true
        showLoading("正在打码…")
        mediaModule.mosaicImage(srcPath, getSelectionJson())
        openTaskProcessing(this, "imageMosaic", "图片马赛克", listOf(srcName))
    }

    fun loadImage(path: String) {
        srcPath = path
        // Sets a provisional name from the path; after a pick it is replaced by the resolved file
        // name.
        srcName = path.substringAfterLast('/')
        // The size comes back asynchronously through onFfmpegEvent.
        ffmpegModule.probeImageSize(path)
    }

    companion object
}
