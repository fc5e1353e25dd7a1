/*
 * Adds an image watermark to a video through FFmpegModule. Picking a video starts a frame
 * extraction for the preview, and the same onDone and onError events serve both that extraction
 * and the real job; pendingPreview tells them apart. The watermark box is kept as fractions of the
 * preview (left, top, size), drawn by multiplying by the measured preview width and the fixed 200
 * height, edited by pan gestures, and sent to addImageWatermark unchanged. Online the job is
 * submitted and the task page opens on onTaskSubmitted; offline it runs here with progress in the
 * loader and ends on onDone.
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
import com.tencent.kuikly.core.base.Size
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Slider
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * 添加图片水印：选视频和水印图，在预览帧上拖动图片定位、拖右下角缩放，调透明度后叠加到视频。
 * Positions are kept in 0..1 of the preview (imgW is both the width and the height).
 */
class WatermarkPage2 : BasePager() {
    /**
     * Looked up on first use, which is the setListener call in created.
     */
    private val ffmpegModule by lazy { pager.acquireModule<FFmpegModule>("NativeFFmpegModule") }

    internal var videoPath by observable("")
    internal var videoName by observable("")
    internal var imagePath by observable("")
    internal var imageName by observable("")
    internal var previewPath by observable("")
    internal var previewLoading by observable(false)
    internal var processing by observable(false)

    /**
     * imgL is a fraction of previewW and imgT a fraction of the 200 preview height; the defaults
     * place the box near the top right.
     */
    internal var imgL by observable(0.6f)
    internal var imgT by observable(0.05f)
    /**
     * One fraction sizes both sides, so on screen the box is imgW*previewW wide and imgW*200 high.
     * Example: previewW 300 and imgW 0.25 give a 75×50 box.
     */
    internal var imgW by observable(0.25f)
    /**
     * The slider keeps this within 0.2..1.
     */
    internal var opacity by observable(0.8f)
    /**
     * Stays 0 until the preview frame is measured; handlePan ignores gestures until then.
     */
    internal var previewW by observable(0f)

    /** True while the preview frame is being extracted, so its onDone is not taken as the result. */
    private var pendingPreview = false
    /**
     * Decided once at pan start and kept until the gesture ends, so a drag cannot switch between
     * moving and resizing halfway.
     */
    private var resizing = false
    /**
     * Where the pointer grabbed the box, in fractions, so moving keeps that point under the
     * finger.
     */
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f

    fun isProcessing(): Boolean = processing

    override fun created() {
        super.created()
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    override fun body(): ViewBuilder {
        // The page is captured so the builder lambdas below can reach its state from inside the
        // view receivers.
        val page = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    paddingTop(page.pagerData.statusBarHeight)
                }
                Row {
                    attr { height(52f); backgroundColor(ThemeColors.surface()); flexDirectionRow(); alignItemsCenter() }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                        }
                        event { click { page.closePage() } }
                    }
                    Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("添加图片水印") } }
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    showSelectRow(this, page, "视频", { page.videoName }, { page.videoPath.isNotEmpty() }) { page.pick(false) }
                    showSelectRow(this, page, "水印图片", { page.imageName }, { page.imagePath.isNotEmpty() }) { page.pick(true) }

                    // 预览：按住水印图拖动位置，拖右下角缩放
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        View {
                            attr {
                                height(200f); borderRadius(12f)
                                backgroundColor(Color(0xFF101418L))
                                allCenter()
                                consumeTouchDown(true)
                                // Only a positive width that differs from the stored one is
                                // written, so an unchanged frame does not re-set the observable.
                                setPropByFrameTask("picWmPreviewW") {
                                    if (it.width > 0 && it.width != page.previewW) page.previewW = it.width
                                }
                            }
                            // Pan coordinates are local to this 200-high preview, which is what
                            // handlePan's normalization assumes.
                            event { pan { page.handlePan(it.x, it.y, it.state) } }
                            vif({ page.previewPath.isNotEmpty() }) {
                                Image {
                                    attr {
                                        absolutePositionAllZero(); resizeStretch()
                                        src(ImageUri.file(page.previewPath).toUrl(""))
                                    }
                                }
                            }
                            vif({ page.previewPath.isEmpty() }) {
                                Text {
                                    attr {
                                        fontSize(12f); color(Color(0xFF8A94A6L))
                                        // The placeholder covers both cases: a preview still being
                                        // extracted, and no video picked yet.
                                        text(if (page.previewLoading) "预览生成中…" else "暂无预览，请先选择视频")
                                    }
                                }
                            }
                            vif({ page.imagePath.isNotEmpty() }) {
                                View {
                                    attr {
                                        positionAbsolute()
                                        // Example with previewW 300: left 0.6*300=180, top
                                        // 0.05*200=10.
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
                                View {
                                    attr {
                                        positionAbsolute()
                                        // The 10-point dot is shifted by half its size to center
                                        // it on the box corner. Example: (0.6+0.25)*300-5=250 and
                                        // (0.05+0.25)*200-5=55.
                                        left((page.imgL + page.imgW) * page.previewW - 5f)
                                        top((page.imgT + page.imgW) * 200f - 5f)
                                        size(10f, 10f)
                                        borderRadius(5f)
                                        backgroundColor(ThemeColors.surface())
                                        border(Border(1.5f, BorderStyle.SOLID, Color(0xFF2F80FFL)))
                                    }
                                }
                            }
                        }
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
                                // Values under 0.2 are raised to 0.2, so the label never shows
                                // less than 20%.
                                event { progressDidChanged { f -> page.opacity = f.coerceIn(0.2f, 1f) } }
                            }
                            View { attr { width(10f) } }
                            // toInt truncates, so 0.857 shows as 85%.
                            Text { attr { fontSize(12f); color(ThemeColors.textPrimary()); text("${(page.opacity * 100).toInt()}%") } }
                        }
                        Text {
                            attr {
                                marginTop(8f); fontSize(11f); lineHeight(16f); color(ThemeColors.textSecondary())
                                text("按住水印图拖动位置，拖动右下角白点缩放大小")
                            }
                        }
                    }
                    View {
                        attr { margin(16f); marginTop(0f) }
                        Button {
                            attr {
                                flex(1f); height(50f); borderRadius(25f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM,
                                    ColorStop(ThemeColors.gradientStart(), 0f),
                                    ColorStop(ThemeColors.gradientEnd(), 1f),
                                )
                                titleAttr {
                                    text(if (page.processing) "处理中…" else "开始添加")
                                    fontSize(16f); color(ThemeColors.surface()); fontWeightBold()
                                }
                            }
                            // All checks (busy, pending preview, missing inputs, login) happen
                            // inside startWatermark.
                            event { click { page.startWatermark() } }
                        }
                    }
                    View { attr { height(16f) } }
                }
                // Added last, so the loading and alert layers draw over the preview and buttons.
                buildPopup(this, page)
            }
        }
    }

    /** Opens the video or image picker; online use needs a login first. */
    fun pick(image: Boolean) {
        // Picks are ignored during a job, so its inputs cannot change under it.
        if (processing) return
        // Login is required only when the network is available; offline the picker opens directly.
        if (isNetworkAvailable() && !ensureLoggedIn()) return
        if (image) ffmpegModule.pickImage() else ffmpegModule.pickVideo()
    }

    /** A touch on the bottom-right corner resizes the square image; elsewhere it moves the image. */
    fun handlePan(x: Float, y: Float, state: String) {
        val w = previewW
        // Gestures are ignored before the preview is measured, without an image, or while
        // processing.
        if (w <= 0f || imagePath.isEmpty() || processing) return
        // Example: x 150 on a 300 width gives 0.5; points outside the preview are clamped to the
        // edge.
        val nx = (x / w).coerceIn(0f, 1f)
        val ny = (y / 200f).coerceIn(0f, 1f)
        when (state) {
            "start" -> {
                val dx = nx - (imgL + imgW)
                val dy = ny - (imgT + imgW)
                // 0.0036 is 0.06 squared, so a start within 0.06 of the bottom-right corner
                // resizes. Example: corner (0.85, 0.30), touch (0.88, 0.32) gives 0.0013, so it
                // resizes. The distance mixes x scaled by width with y scaled by 200.
                resizing = dx * dx + dy * dy <= 0.0036f
                // A touch inside the box keeps its grab offset; a touch outside uses half the
                // size, so the box centres on the finger at the first move.
                dragOffsetX = if (nx in imgL..imgL + imgW) nx - imgL else imgW / 2f
                dragOffsetY = if (ny in imgT..imgT + imgW) ny - imgT else imgW / 2f
            }
            "move" -> {
                if (resizing) {
                    // The upper bound keeps both the right and the bottom edge inside the preview;
                    // the minimum is 0.08. Example: imgL 0.6, imgT 0.05 caps size at 0.4, and nx
                    // 0.9 gives 0.3.
                    imgW = (nx - imgL).coerceIn(0.08f, (1f - imgL).coerceAtMost(1f - imgT))
                } else {
                    // The bound 1-imgW keeps the whole box inside the preview on both axes.
                    imgL = (nx - dragOffsetX).coerceIn(0f, 1f - imgW)
                    imgT = (ny - dragOffsetY).coerceIn(0f, 1f - imgW)
                }
            }
            else -> resizing = false
        }
    }

    private fun loadPreview() {
        // Set before the request so this extraction's onDone and onError are taken as preview
        // results; clearing previewPath brings back the placeholder.
        pendingPreview = true
        previewLoading = true
        previewPath = ""
        ffmpegModule.extractFrame(videoPath, 1000L, true)
    }

    fun startWatermark() {
        // A pending preview blocks the job; otherwise the job's own onDone would be taken as the
        // preview frame.
        if (processing || pendingPreview) return
        if (videoPath.isEmpty()) { postEvent("请先选择视频"); return }
        if (imagePath.isEmpty()) { postEvent("请先选择水印图片"); return }
        if (isNetworkAvailable() && !ensureLoggedIn()) return
        processing = true
        // The loader text depends on whether the job is submitted online or run locally.
        showLoading(if (isNetworkAvailable()) "正在提交任务…" else "正在添加图片水印…")
        // The fractions are sent as they are, with imgW again standing for both width and height.
        ffmpegModule.addImageWatermark(videoPath, imagePath, imgL, imgT, imgW, opacity)
        // Offline the task runs here and its page opens at once; online it opens on onTaskSubmitted.
        if (!isNetworkAvailable()) openTaskProcessing("picWatermark", "添加图片水印", listOf(videoName, imageName))
    }

    private fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Preview extraction events are kept out of the task event stream.
        if (!pendingPreview) dispatchTaskEvent("picWatermark", event, progress, path, name, size, kind)
        when (event) {
            "onPicked" -> {
                videoPath = path
                // Without a name the file name is used: "/a/b/v.mp4" gives "v.mp4".
                videoName = name.ifEmpty { path.substringAfterLast('/') }
                // Every new video replaces the old preview with a fresh extraction.
                loadPreview()
            }
            "onImagePicked" -> { imagePath = path; imageName = name.ifEmpty { path.substringAfterLast('/') } }
            "onPickCancel" -> Unit
            "onProgress" -> if (!pendingPreview) setLoadingText("处理中 $progress%")
            "onTaskSubmitted" -> {
                // The online job ends here for this page: processing is cleared and the event's
                // name goes to the task page as its last argument.
                processing = false
                postEvent("任务已提交")
                openTaskProcessing("picWatermark", "添加图片水印", listOf(videoName, imageName), name)
            }
            "onDone" -> {
                if (pendingPreview) {
                    // Here path is the extracted frame image, not a finished video.
                    pendingPreview = false; previewLoading = false; previewPath = path
                    return
                }
                processing = false
                hideLoading()
                // The result page gets the output name, path, size and kind from the onDone event.
                pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("toolResult",
                    JSONObject().apply {
                        put("funcTitle", "添加图片水印"); put("name", name); put("path", path); put("size", size); put("kind", kind)
                    })
            }
            "onError" -> {
                // A failed preview resets only the preview state; processing and the loader are
                // left as they were.
                if (pendingPreview) {
                    pendingPreview = false; previewLoading = false
                    postEvent(name.ifEmpty { "预览失败" })
                    return
                }
                processing = false
                hideLoading()
                // For errors the event's name field carries the message, with a default when it is
                // empty.
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }
}
