/*
 * Lets the user pick a video, previews one frame of it next to a flipped copy, and sends a
 * horizontal or vertical mirror job to the native FFmpeg module. Every result comes back through
 * one listener, onFfmpegEvent, which updates observable fields. The Kuikly view tree built in body
 * reads those fields, so each change re-renders the preview, the buttons and the labels. The same
 * onDone and onError events serve both the preview-frame extraction and the mirror job, and the
 * processing flag decides which of the two an event belongs to. The listener is registered in
 * created, and a finished mirror job opens the toolResult page with the output file's details.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.ButtonEvent
import com.tencent.kuikly.core.views.layout.Row

/**
 * 视频镜像页面
 * 支持水平镜像（左右翻转）和垂直镜像（上下翻转）
 */
class MirrorVideoPager : BasePager() {

    /**
     * Chosen direction, read by the preview transform, the toggle styling and the mirrorVideo
     * call. Other code can read it, but only this page changes it, through the two toggle buttons
     * and a tap on the mirrored preview.
     */
    var horizontal by observable(ObservableThreadSafetyMode.NONE, true)  // true=水平镜像, false=垂直镜像
        private set
    /**
     * Path and display name of the picked video, both set only by the onPicked event. An empty
     * path hides the preview and action sections and switches the labels back to their pick
     * prompts.
     */
    private var videoPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var videoName by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * True from the start-button click until the mirror job reports onDone or onError. While it is
     * true, taps on pick, toggle and start are ignored, and onDone or onError are taken as the
     * mirror job's result rather than the preview's.
     */
    private var processing by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Last percent from onProgress, shown in the start button's title. It is reset to 0 when a job
     * starts, so a value from an earlier run is not shown.
     */
    private var progress by observable(ObservableThreadSafetyMode.NONE, 0)
    private var previewPath by observable(ObservableThreadSafetyMode.NONE, "")   // 视频缩略图预览路径
    /**
     * True while the one-second frame is being extracted. The placeholder shows a loading message
     * only while it is set, and the start button refuses to launch a job until it clears.
     */
    private var previewLoading by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * Looked up from the pager by module name on first use. created touches it first, when it
     * registers the listener.
     */
    private val ffmpegModule: FFmpegModule by lazy { createFfmpegModuleInstance() }
    private fun createFfmpegModuleInstance(): FFmpegModule = pager.acquireModule<FFmpegModule>("NativeFFmpegModule")

    override fun created() {
        super.created()
        // Every pick, progress, frame and mirror result arrives through this one callback, so it
        // must be set before any module call.
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    // =========================================================================
    // FFmpeg 事件回调
    // =========================================================================

    private fun onFfmpegEvent(event: String, percent: Int, path: String, name: String, size: Long, kind: String) {
        // Each event is forwarded under the task name mirrorVideo before the page reacts to it,
        // including the frame-extraction events that only feed the preview.
        dispatchTaskEvent(this, "mirrorVideo", event, percent, path, name, size, kind)
        when (event) {
            "onPicked" -> {
                videoPath = path
                videoName = name
                processing = false
                // 选择视频后立即提取预览帧（1 秒处）
                previewLoading = true
                // Clearing the old frame makes both preview cells fall back to the placeholder
                // until the new frame arrives.
                previewPath = ""
                // Asks for a frame at 1000 ms. Its output returns as onDone while processing is
                // false, so the else branch below turns it into previewPath.
                ffmpegModule.extractFrame(path, 1000L, true)
            }
            "onPickCancel" -> processing = false
            "onProgress" -> {
                progress = percent
                // The loading overlay opened by the start click shows the same percent. For
                // example, a percent of 42 reads 处理中 42%.
                setLoadingText("处理中 $percent%")
            }
            "onDone" -> {
                // processing is only true after the start click, so a frame result, which arrives
                // while it is false, takes the else branch.
                if (processing) {
                    // 镜像处理完成：跳转结果页
                    processing = false
                    hideLoading()
                    // The output name, path, size and kind from the event are handed to the shared
                    // result page, titled 视频镜像.
                    val params = JSONObject()
                    params.put("funcTitle", "视频镜像")
                    params.put("name", name)
                    params.put("path", path)
                    params.put("size", size)
                    params.put("kind", kind)
                    pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", params)
                } else {
                    // 抽帧完成：更新预览图路径
                    previewLoading = false
                    // A non-empty path swaps both placeholders for images, and the mirrored one
                    // shows the same file flipped.
                    previewPath = path
                }
            }
            "onError" -> {
                if (processing) {
                    processing = false
                    hideLoading()
                    // On this event the name field carries the error text. When that text is
                    // empty, the generic 处理失败 is posted instead.
                    postEvent(name.ifEmpty { "处理失败" })
                } else {
                    // A failed frame extraction only ends the loading state. previewPath stays
                    // empty, so the placeholder shows with no text.
                    previewLoading = false
                }
            }
        }
    }

    // =========================================================================
    // 页面构建
    // =========================================================================
    override fun body(): ViewBuilder = {
        // 主垂直布局
        buildPagerBody()
    }

    /**
     * Builds the root column: the header, a scroller that grows to fill the rest, and the popup
     * host added last under the root.
     */
    private fun ViewContainer<*, *>.buildPagerBody() {
        View {
            attr { buildMainLayout() }
            // 导航栏
            Row {
                attr { buildHeaderRow() }
                // 返回按钮
                Button {
                    attr { buildBackButton() }
                    event { buildBackEvent() }
                }
                // 标题
                Text {
                    attr { buildTitleText() }
                }
            }

            Scroller {
                attr {
                    // flex(1f) lets the scroller take the height left under the 52-high header, so
                    // the sections scroll while the header stays in place.
                    flex(1f)
                }

                // 顶部间距
                View {
                    attr { buildTopSpacer() }
                }

                // 标题说明区
                View {
                    buildTitleSection()
                }

                // 视频选择区
                View {
                    attr { buildVideoSection() }
                    Text {
                        attr {
                            fontSize(15f)
                            // Both the colour and the text depend on videoPath, so the label
                            // switches from the prompt to the video name as soon as onPicked sets
                            // it.
                            color(if (videoPath.isEmpty()) ThemeColors.textSecondary() else ThemeColors.textPrimary())
                            text(if (videoPath.isEmpty()) "点击下方按钮选择视频" else videoName)
                        }
                    }
                    // 选择视频按钮
                    Button {
                        attr {
                            marginTop(16f)
                            padding(10f, 32f, 10f, 32f)
                            borderRadius(20f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(ThemeColors.primaryStart(), 0f),
                                ColorStop(ThemeColors.primaryEnd(), 1f)
                            )
                            titleAttr {
                                text(if (videoPath.isEmpty()) "选择视频" else "重新选择")
                                fontSize(14f)
                                color(ThemeColors.white())
                            }
                        }
                        event {
                            click {
                                // Picking is ignored during a mirror job, because a new onPicked
                                // would replace videoPath and reset processing while the job still
                                // runs.
                                if (!processing) {
                                    ffmpegModule.pickVideo()
                                }
                            }
                        }
                    }
                }

                // 已选中时：显示原画预览 + 方向选择
                vif({ videoPath.isNotEmpty() }) {
                    // Shown only once a video is picked. The condition is evaluated again whenever
                    // videoPath changes.
                    buildPreviewVif()
                }

                // 操作按钮
                vif({ videoPath.isNotEmpty() }) {
                    // The start button appears only with a picked video, since mirrorVideo is
                    // called with videoPath.
                    buildMirrorActionVif()
                }
                View {
                    attr { buildSpacer() }
                }
            }
            // 弹框视图
            buildPopup(this@MirrorVideoPager)
        }
    }

    // =========================================================================
    // 构建视图
    // =========================================================================

    private fun DivAttr.buildMainLayout() {
        flex(1f)
        backgroundColor(ThemeColors.pageBackground())
        // Top padding equal to the status bar height keeps the header below the system bar.
        paddingTop(pagerData.statusBarHeight)
    }

    private fun ContainerAttr.buildHeaderRow() {
        height(52f)
        backgroundColor(ThemeColors.white())
        flexDirectionRow()
        alignItemsCenter()
    }

    private fun DivAttr.buildVideoSection() {
        margin(16f)
        marginTop(0f)
        padding(24f)
        borderRadius(16f)
        backgroundColor(ThemeColors.white())
        boxShadow(ThemeColors.cardShadow())
        allCenter()
    }

    private fun DivAttr.buildSpacer() {
        height(16f)
    }

    private fun TextAttr.buildTitleText() {
        text("视频镜像")
        fontSize(17f)
        color(ThemeColors.textPrimary())
        fontWeightBold()
    }

    private fun ButtonAttr.buildBackButton() {
        size(52f, 52f)
        allCenter()
        titleAttr {
            text("‹")
            fontSize(28f)
            color(ThemeColors.textPrimary())
        }
    }

    private fun ButtonEvent.buildBackEvent() {
        // The safe cast means a tap does nothing if the pager is not a BasePager.
        click {
            (pager as? BasePager)?.closePage()
        }
    }

    private fun DivAttr.buildTopSpacer() {
        height(16f)
    }

    private fun DivView.buildTitleSection() {
        attr {
            margin(16f)
            marginTop(0f)
            padding(16f)
            borderRadius(16f)
            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,  // 对角线方向
                ColorStop(Color(0xFF2A3140), 0f),  // 起始色
                ColorStop(Color(0xFF3C465A), 1f)   // 结束色
            )
            boxShadow(ThemeColors.cardShadow())
        }
        Text {
            attr {
                fontSize(16f)
                color(ThemeColors.white())
                fontWeightBold()
                text("镜像翻转画面")
            }
        }
        Text {
            attr {
                marginTop(8f)
                fontSize(12f)
                lineHeight(18f)
                color(Color(0xFFB0BEC5))
                text("水平镜像左右翻转、垂直镜像上下翻转，常用于画面构图调整与视频差异化处理。")
            }
        }
    }

    /**
     * Lays out the original and mirrored cells side by side with an arrow between them. Both cells
     * read the same previewPath, so they change together.
     */
    private fun DivView.buildPreviewRow() {
        attr {
            marginTop(12f)
            padding(12f)
            borderRadius(12f)
            backgroundColor(ThemeColors.surface())
        }

        Row {
            attr { buildRowContainer() }

            // 原画面
            View {
                attr { buildPreviewCell() }

                Text {
                    attr { buildOriginalLabel() }
                }

                // 原画面图片
                View {
                    attr { buildPreviewFrame() }

                    vif({ previewPath.isEmpty() }) { buildPlaceholderVif() }
                    vif({ previewPath.isNotEmpty() }) { buildPreviewImageVif() }
                }
            }

            // 翻转方向显示（箭头）
            Text {
                attr {
                    width(28f)
                    // The 50 top margin places the arrow near the middle of the 110-high frames
                    // that sit under the labels.
                    marginTop(50f)
                    fontSize(16f)
                    color(ThemeColors.textSecondary())
                    textAlignCenter()
                    text("→")
                }
            }

            // 镜像后预览
            View {
                attr { buildPreviewCell() }
                // 镜像后画面
                Text {
                    attr { buildMirroredLabel() }
                }
                View {
                    attr { buildPreviewFrame() }
                    // 点击示意图切换方向
                    event {
                        // Tapping the mirrored frame flips the direction, for example from true to
                        // false. It is blocked during a job so the direction shown stays the one
                        // the running job was started with.
                        click { if (!processing) horizontal = !horizontal }
                    }

                    vif({ previewPath.isEmpty() }) { buildPlaceholderVif() }
                    vif({ previewPath.isNotEmpty() }) { buildMirroredImageVif() }
                }
            }
        }
        Text {
            attr {
                marginTop(8f)
                fontSize(11f)
                color(ThemeColors.textSecondary())
                textAlignCenter()
                text("切换方向实时预览镜像效果，点击示意图也可切换")
            }
        }
    }

    private fun DivAttr.buildPreviewCell() {
        flex(1f)
    }

    private fun ContainerAttr.buildRowContainer() {
        flexDirectionRow()
    }

    private fun TextAttr.buildOriginalLabel() {
        text("原画面")
        fontSize(11f)
        color(ThemeColors.textSecondary())
        textAlignCenter()
    }

    private fun TextAttr.buildMirroredLabel() {
        text("镜像后")
        fontSize(11f)
        color(ThemeColors.accent())
        fontWeightBold()
        textAlignCenter()
    }

    /**
     * Both preview cells use this frame, so the original and mirrored images get the same 110
     * height, dark background and rounded corners.
     */
    private fun DivAttr.buildPreviewFrame() {
        marginTop(6f)
        height(110f)
        borderRadius(8f)
        backgroundColor(Color(0xFF2A3140))
        overflow(true)
    }

    private fun ConditionView.buildPlaceholderVif() {
        Text {
            attr {
                fontSize(12f)
                color(ThemeColors.textSecondary())
                textAlignCenter()
                marginTop(46f)
                // The text stays empty before any request and after a failed extraction, so the
                // frame shows as a plain dark box.
                text(if (previewLoading) "加载预览…" else "")
            }
        }
    }

    private fun ConditionView.buildPreviewImageVif() {
        // 原画面预览
        Image {
            attr {
                height(110f)
                resizeStretch()
                // previewPath is a local file path, turned into a file URI for the image source.
                src(ImageUri.file(previewPath).toUrl(""))
            }
        }
    }

    /**
     * Shows the same file as the original cell. Scale(-1, 1) flips it along x for horizontal and
     * Scale(1, -1) flips it along y for vertical, so switching direction needs no new frame.
     */
    private fun ConditionView.buildMirroredImageVif() {
        // 镜像后预览
        Image {
            attr {
                height(110f)
                resizeStretch()
                src(ImageUri.file(previewPath).toUrl(""))
                // 镜像效果：水平翻转或垂直翻转
                transform(if (horizontal) Scale(-1f, 1f) else Scale(1f, -1f))
            }
        }
    }

    /** 已选中视频后：原画预览 + 方向选择（合并为一个区域） */
    private fun ConditionView.buildPreviewVif() {
        View {
            attr {
                margin(16f)
                marginTop(0f)
                padding(16f)
                borderRadius(16f)
                backgroundColor(ThemeColors.white())
                boxShadow(ThemeColors.cardShadow())
            }
            // 标题
            Text {
                attr {
                    fontSize(15f)
                    fontWeightBold()
                    color(ThemeColors.textPrimary())
                    text("选择镜像方向")
                }
            }
            // 预览行（原画 → 镜像后）
            View {
                buildPreviewRow()
            }
            // 水平镜像 / 垂直镜像 切换
            Row {
                attr {
                    marginTop(16f)
                    flexDirectionRow()
                }
                // Two buttons: index 0 is 水平镜像 and index 1 is 垂直镜像, so horizontal == (i == 0)
                // marks the selected one. With horizontal true, i=0 gives true == true and the
                // gradient, while i=1 gives true == false and the plain surface colour.
                for (i in 0..1) {
                    View {
                        attr {
                            flex(1f)
                            margin(4f)
                            padding(top = 12f, bottom = 12f)
                            borderRadius(12f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(if (horizontal == (i == 0)) ThemeColors.primaryStart() else ThemeColors.surface(), 0f),
                                ColorStop(if (horizontal == (i == 0)) ThemeColors.primaryEnd() else ThemeColors.surface(), 1f)
                            )
                            allCenter()
                        }
                        Text {
                            attr {
                                fontSize(14f)
                                fontWeightBold()
                                color(if (horizontal == (i == 0)) ThemeColors.white() else ThemeColors.textPrimary())
                                text(if (i == 0) "水平镜像" else "垂直镜像")
                            }
                        }
                        event {
                            click {
                                if (!processing) {
                                    // Each button sets a fixed value instead of toggling, so
                                    // tapping the already selected button changes nothing.
                                    horizontal = (i == 0)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Card holding the single start button, shown only while a video is picked.
     */
    private fun ConditionView.buildMirrorActionVif() {
        // 操作按钮
        View {
            attr {
                margin(16f)
                marginTop(0f)
            }

            Button {
                attr { buildMirrorButton() }
                event { buildMirrorButtonEvent() }
            }
        }
    }

    private fun ButtonAttr.buildMirrorButton() {
        flex(1f)
        height(50f)
        borderRadius(25f)
        backgroundLinearGradient(Direction.TO_BOTTOM,
            ColorStop(ThemeColors.accent(), 0f),
            ColorStop(ThemeColors.primaryEnd(), 1f)
        )
        titleAttr {
            // During a job the title shows the running percent. Right after the click it reads 处理中
            // 0%, because progress is reset first.
            text(if (processing) "处理中 ${progress}%" else "开始镜像")
            fontSize(16f)
            color(ThemeColors.white())
            fontWeightBold()
        }
    }

    // =========================================================================
    // 辅助方法
    // =========================================================================
    private fun ButtonEvent.buildMirrorButtonEvent() {
        click {
            // Wait for the preview-frame extraction to report back, so its onDone or onError is
            // not taken for the mirror task's result.
            if (!processing && !previewLoading) {
                // processing is set before mirrorVideo is called, so any onDone or onError the
                // call reports goes to the result branch of the listener.
                processing = true
                progress = 0
                showLoading("正在处理…")
                ffmpegModule.mirrorVideo(videoPath, horizontal)
                // Registers the job under the same task name the listener uses when it forwards
                // events, with the video name as its only item.
                this@MirrorVideoPager.openTaskProcessing("mirrorVideo", "视频镜像", listOf(videoName))
            }
        }
    }

    companion object
}
