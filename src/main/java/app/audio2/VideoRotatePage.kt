/*
 * Lets the user pick a video, shows a still frame from it turned to the chosen angle, and runs the
 * rotation through FFmpegModule, then opens a result page. Every module reply comes back through
 * onFfmpegEvent, which created() registers. A pick starts a size probe and a frame extraction.
 * Angle taps only change selectedIndex, and the preview Image re-sizes and re-rotates from the
 * observable fields. Frame extraction and rotation both answer with onDone or onError, so the
 * processing flag, set by startRotate, decides which request a reply belongs to.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Rotate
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

class VideoRotatePage : BasePager() {
    /**
     * Index into both rotationAngles and rotationLabels, starting at 0 (90°). Only the angle tiles
     * change it, to their own index 0..2, so the lookups in the preview transform and in
     * startRotate stay in range.
     */
    private var selectedIndex by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Kept index-aligned with rotationLabels. isRotatedSideways takes index 1 as the only
     * non-sideways entry, so reordering this list changes the preview sizing.
     */
    val rotationAngles = listOf(90, 180, 270)
    val rotationLabels = listOf("顺时针 90°", "旋转 180°", "逆时针 90°")
    /**
     * An empty path means nothing is picked yet. Every card below the picker is gated on this
     * being non-empty.
     */
    private var videoPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var videoName by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * True from startRotate until the next onDone or onError. It also tells those replies apart
     * from the preview-frame reply.
     */
    private var processing by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Percentage shown in the start button title while processing. startRotate resets it to 0.
     */
    private var progress by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Width and height stay 0 until onVideoProbed parses them. While either is 0,
     * computePreviewSize returns 0x0, so the preview Image has no size until the probe arrives.
     */
    private var videoW by observable(ObservableThreadSafetyMode.NONE, 0)
    private var videoH by observable(ObservableThreadSafetyMode.NONE, 0)

    /**
     * previewPath stays empty until the extracted frame arrives. previewLoading is true while that
     * extraction is pending, and the start button refuses taps during that time.
     */
    private var previewPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var previewLoading by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * Acquired on first use. In practice that is setListener in created(), before any other module
     * call.
     */
    private val ffmpegModule by lazy { getPager().acquireModule<FFmpegModule>("NativeFFmpegModule") }

    override fun body(): ViewContainer<*, *>.() -> Unit = {
        View {
            attr {
                flex(1f)
                backgroundColor(ThemeColors.background)
                // Pushes content below the status bar, since the page draws from the top edge.
                paddingTop(pagerData.statusBarHeight)
            }

            // 标题栏
            Row {
                attr {
                    height(52f)
                    backgroundColor(ThemeColors.surface)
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
                            color(ThemeColors.text)
                        }
                    }
                    event {
                        // When the pager is not a BasePager, the cast yields null and the tap does
                        // nothing.
                        click {
                            (getPager() as? BasePager)?.closePage()
                        }
                    }
                }
                Text {
                    attr {
                        text("视频旋转")
                        fontSize(17f)
                        fontWeightBold()
                        color(ThemeColors.text)
                    }
                }
            }

            // 可滚动内容
            Scroller {
                attr { flex(1f) }

                View { attr { height(16f) } }

                // 顶部说明卡片
                View {
                    attr {
                        margin(16f)
                        marginTop(0f)
                        padding(16f)
                        borderRadius(16f)
                        backgroundLinearGradient(
                            direction = Direction.TO_BOTTOM_RIGHT,
                            ColorStop(Color(0xFF2A3140), 0f),
                            ColorStop(Color(0xFF3C465A), 1f),
                        )
                        boxShadow(ThemeColors.cardShadow)
                    }
                    Text {
                        attr {
                            text("旋转视频画面方向")
                            fontSize(16f)
                            color(ThemeColors.surface)
                            fontWeightBold()
                        }
                    }
                    Text {
                        attr {
                            marginTop(8f)
                            fontSize(12f)
                            lineHeight(18f)
                            color(Color(0xFFB0BEC5))
                            text("支持顺时针 90°、旋转 180°、逆时针 90° 三档，纠正拍摄方向或适配横竖屏播放。")
                        }
                    }
                }

                // 选择按钮
                View {
                    attr {
                        margin(16f)
                        marginTop(0f)
                        padding(24f)
                        borderRadius(16f)
                        backgroundColor(ThemeColors.surface)
                        boxShadow(ThemeColors.cardShadow)
                        allCenter()
                    }

                    // This branch and the next test opposite conditions, so exactly one of the
                    // hint or the file name shows.
                    vif({ videoPath.isEmpty() }) {
                        Text {
                            attr {
                                text("点击下方按钮选择视频")
                                fontSize(15f)
                                color(ThemeColors.textSecondary)
                            }
                        }
                    }
                    vif({ videoPath.isNotEmpty() }) {
                        Text {
                            attr {
                                text(videoName)
                                fontSize(15f)
                                color(ThemeColors.text)
                            }
                        }
                    }

                    Button {
                        attr {
                            marginTop(16f)
                            padding(10f, 32f, 10f, 32f)
                            borderRadius(20f)
                            backgroundLinearGradient(
                                direction = Direction.TO_BOTTOM_RIGHT,
                                ColorStop(ThemeColors.primary, 0f),
                                ColorStop(ThemeColors.primaryDark, 1f),
                            )
                            titleAttr {
                                // The title reads videoPath, so it switches to the re-pick wording
                                // after the first onPicked.
                                text(if (videoPath.isEmpty()) "选择视频" else "重新选择")
                                fontSize(14f)
                                color(ThemeColors.surface)
                            }
                        }
                        event {
                            click {
                                // Returns at once. The outcome arrives later as onPicked or
                                // onPickCancel through onFfmpegEvent.
                                ffmpegModule.pickVideo()
                            }
                        }
                    }
                }

                vif({ videoPath.isNotEmpty() }) {
                    // 实时预览
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.surface)
                            boxShadow(ThemeColors.cardShadow)
                        }
                        Text {
                            attr {
                                text("旋转预览")
                                fontSize(15f)
                                fontWeightBold()
                                color(ThemeColors.text)
                            }
                        }
                        View {
                            attr {
                                marginTop(12f)
                                height(320f)
                                borderRadius(12f)
                                backgroundColor(ThemeColors.surfaceVariant)
                                allCenter()
                            }
                            // While no frame exists, the text shows the loading message only if
                            // extraction is pending. After a failed extraction the area stays
                            // blank.
                            vif({ previewPath.isEmpty() }) {
                                Text {
                                    attr {
                                        text(if (previewLoading) "加载预览…" else "")
                                        fontSize(13f)
                                        color(ThemeColors.textSecondary)
                                    }
                                }
                            }
                            vif({ previewPath.isNotEmpty() }) {
                                Image {
                                    attr {
                                        // Computed in attr, so a new angle or a late probe resizes it.
                                        val (w, h) = computePreviewSize()
                                        // computePreviewSize returns the on-screen shape after
                                        // rotation, so for 90° or 270° the unrotated box is its
                                        // transpose. Example: a 1920x1080 video at 90° on a
                                        // 400-wide page gives a size of 168.75x300, so the box
                                        // gets width 300 and height 168.75. That box matches the
                                        // frame, and turning it shows 168.75 wide by 300 tall.
                                        val displayW = if (isRotatedSideways()) h else w
                                        val displayH = if (isRotatedSideways()) w else h
                                        width(displayW)
                                        height(displayH)
                                        // Stretching is acceptable because the box already has the
                                        // frame's aspect ratio, so the image fills it without
                                        // distortion.
                                        resizeStretch()
                                        // The same extracted frame is reused for every angle.
                                        // Switching angles only changes this transform, with no
                                        // new extraction.
                                        transform(Rotate(rotationAngles[selectedIndex].toFloat()))
                                        src(ImageUri.file(previewPath).toUrl(""))
                                    }
                                }
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                color(ThemeColors.textSecondary)
                                textAlignCenter()
                                text("切换角度实时预览旋转效果")
                            }
                        }
                    }
                }

                vif({ videoPath.isNotEmpty() }) {
                    // 角度选择
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(24f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.surface)
                            boxShadow(ThemeColors.cardShadow)
                        }

                        Text {
                            attr {
                                text("选择旋转角度")
                                fontSize(15f)
                                fontWeightBold()
                                color(ThemeColors.text)
                            }
                        }

                        Row {
                            attr {
                                marginTop(16f)
                                flexDirectionRow()
                            }
                            // Each tile captures its own index, which its click writes into
                            // selectedIndex.
                            rotationAngles.forEachIndexed { index, _ ->
                                View {
                                    attr {
                                        flex(1f)
                                        margin(4f)
                                        padding(top = 12f, bottom = 12f)
                                        borderRadius(12f)
                                        backgroundLinearGradient(
                                            direction = Direction.TO_BOTTOM_RIGHT,
                                            ColorStop(if (selectedIndex == index) ThemeColors.primary else ThemeColors.surfaceVariant, 0f),
                                            ColorStop(if (selectedIndex == index) ThemeColors.primaryDark else ThemeColors.surfaceVariant, 1f),
                                        )
                                        allCenter()
                                    }
                                    Text {
                                        attr {
                                            fontSize(13f)
                                            fontWeightBold()
                                            color(if (selectedIndex == index) ThemeColors.surface else ThemeColors.text)
                                            text(rotationLabels[index])
                                        }
                                    }
                                    event {
                                        // This write re-evaluates the tile highlights, the preview
                                        // size and the rotation, because those attrs read
                                        // selectedIndex.
                                        click { selectedIndex = index }
                                    }
                                }
                            }
                        }
                    }
                }

                vif({ videoPath.isNotEmpty() }) {
                    // 开始处理按钮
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
                                    ColorStop(ThemeColors.gradientStart, 0f),
                                    ColorStop(ThemeColors.primaryDark, 1f)
                                )
                                titleAttr {
                                    // Re-renders as onProgress updates progress, for example "处理中
                                    // 42%".
                                    text(if (processing) "处理中 ${progress}%" else "开始旋转")
                                    fontSize(16f)
                                    color(ThemeColors.surface)
                                    fontWeightBold()
                                }
                            }
                            event {
                                click {
                                    // Ignores taps while a rotation is running, so only one
                                    // rotateVideo call is outstanding at a time, and while the
                                    // preview frame is loading, so its reply is not taken as the
                                    // rotation result.
                                    if (!processing && !previewLoading) {
                                        startRotate()
                                    }
                                }
                            }
                        }
                    }
                }

                View { attr { height(16f) } }
            }

            buildPopup(this@VideoRotatePage)

        }
    }

    override fun created() {
        super.created()
        // Registered before any pick, probe or rotate call, so no reply arrives before the handler
        // exists.
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    private fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, sizeBytes: Long, kind: String) {
        // Every module event is forwarded under the "rotateVideo" task key before the page handles
        // it. That includes probe and preview-frame events, not just rotation events.
        dispatchTaskEvent("rotateVideo", event, progress, path, name, sizeBytes, kind)
        when (event) {
            "onPicked" -> {
                videoPath = path
                videoName = name
                // Clears the processing flag so the preview frame's onDone, which follows this
                // pick, is handled as a preview.
                processing = false

                // Asynchronous. The dimensions arrive later as onVideoProbed.
                ffmpegModule.probeVideoSize(videoPath)

                // Extract a frame for live rotation preview
                previewLoading = true
                // Cleared so a frame from a previously picked video is not shown while the new one
                // loads.
                previewPath = ""
                // Its reply comes back as onDone or onError with processing false, which routes it
                // to the preview branches below.
                ffmpegModule.extractFrame(videoPath, 1000L, true)
            }
            "onPickCancel" -> processing = false

            "onVideoProbed" -> {
                // name carries the size as "WxH". For example "1920x1080" gives 1920 and 1080. A
                // part that is not a number becomes 0. Any other number of parts leaves the old
                // dimensions in place.
                val parts = name.split("x")
                if (parts.size == 2) {
                    videoW = parts[0].toIntOrNull() ?: 0
                    videoH = parts[1].toIntOrNull() ?: 0
                }
            }

            "onProgress" -> {
                // Inside this function, the progress parameter hides the page property of the same
                // name, so the property is written through this.
                this.progress = progress
                // Keeps the loading overlay opened by startRotate in step with the button title.
                loadingText = "处理中 ${progress}%"
            }
            "onDone" -> {
                // processing is true only between startRotate and its result. Any other onDone is
                // taken as the preview frame.
                if (processing) {
                    processing = false
                    hideLoading()

                    // Passes the output file's name, path, size and kind to the toolResult page
                    // under fixed keys.
                    val params = JSONObject()
                    params.put("funcTitle", "视频旋转")
                    params.put("name", name)
                    params.put("path", path)
                    params.put("size", sizeBytes)
                    params.put("kind", kind)
                    getPager().acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", params)
                } else {
                    // The preview frame is ready
                    previewLoading = false
                    previewPath = path
                }
            }
            "onError" -> {
                if (processing) {
                    processing = false
                    hideLoading()
                    // Shows the module's message from name, or a default when that is empty.
                    postEvent(name.ifEmpty { "处理失败" })
                } else {
                    // Stops the loading text. previewPath stays empty, so the preview area is left
                    // blank.
                    previewLoading = false
                }
            }
        }
    }

    private fun startRotate() {
        // Set before the module call, so any reply rotateVideo sends, even right away, is classed
        // as a rotation event rather than a preview.
        processing = true
        // Prevents the previous run's percentage from flashing in the button title.
        progress = 0
        showLoading("正在处理…")
        // Uses the angle selected at the moment of the tap. Changing tiles afterwards does not
        // affect a running job.
        ffmpegModule.rotateVideo(videoPath, rotationAngles[selectedIndex])
        // Called after the module call, with the same task key that onFfmpegEvent uses to forward
        // events.
        openTaskProcessing("rotateVideo", "视频旋转", listOf(videoName))
    }

    // True when the chosen angle is 90° or 270°, so width and height swap on screen
    fun isRotatedSideways(): Boolean {
        // Index 1 is the 180° entry. The rule also returns false while dimensions are unknown;
        // since computePreviewSize is 0x0 then, swapping would change nothing.
        return selectedIndex != 1 && videoW > 0 && videoH > 0
    }

    fun computePreviewSize(): Pair<Float, Float> {
        // Aspect is width over height, for example 1080x1920 gives 0.5625. It is 0 when either
        // dimension is still unknown.
        val aspect = if (videoW > 0 && videoH > 0) {
            videoW.toFloat() / videoH.toFloat()
        } else {
            0f
        }
        // Returns 0x0 until onVideoProbed supplies dimensions, which keeps the Image at zero size.
        if (aspect <= 0f) return Pair(0f, 0f)

        val margin = 48f * 2f
        // Available width is the page width less 48 on each side, for example 400 - 96 = 304.
        val maxWidth = pagerData.pageViewWidth - margin
        val maxHeight = 300f

        // After a sideways rotation, w and h swap for display
        val effectiveAspect = if (isRotatedSideways()) 1f / aspect else aspect

        val displayW: Float
        val displayH: Float

        // If the frame is wider than the box ratio, width is the limit; otherwise height is.
        // Example: 1920x1080 at 180° on a 400-wide page has aspect 1.778, which is above 304/300 =
        // 1.013, giving 304x171. The same video at 90° has effective aspect 0.5625, giving
        // 168.75x300.
        if (effectiveAspect > maxWidth / maxHeight) {
            displayW = maxWidth
            displayH = maxWidth / effectiveAspect
        } else {
            displayH = maxHeight
            displayW = maxHeight * effectiveAspect
        }

        return Pair(displayW, displayH)
    }

    companion object
}
