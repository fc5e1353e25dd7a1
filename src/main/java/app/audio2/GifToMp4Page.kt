/*
 * Runs a page that converts a GIF to an MP4 through the native FFmpeg module. `created()`
 * registers a listener that sends every module event to `onFfmpegEvent`. The pick button calls
 * `pickImage`, and an `onImagePicked` event with a `.gif` name fills `gifPath` and `gifName`. A
 * non-empty `gifPath` shows the convert button, whose click calls `gifToMp4` and opens the task
 * panel. `onProgress`, `onDone` and `onError` then update the shared `processing` and `progress`
 * state, and `onDone` opens the result page.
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
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.ButtonEvent
import com.tencent.kuikly.core.views.layout.Row

/**
 * 工具页：GIF 动图转 MP4 视频。
 */
class GifToMp4Page : BasePager() {

    /**
     * Stays empty until a `.gif` pick is accepted. While it is empty the convert area is hidden
     * and the status and pick texts show prompts.
     */
    var gifPath: String by observable(ObservableThreadSafetyMode.NONE, "")
    var gifName: String by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Both button handlers check this flag, so clicks are ignored while it is true. Only the
     * convert click sets it. `onDone`, `onError`, `onPickCancel` and a rejected pick clear it.
     */
    private var processing: Boolean by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Holds the last percent from `onProgress`. Each convert click resets it to 0 before calling
     * the module.
     */
    private var progress: Int by observable(ObservableThreadSafetyMode.NONE, 0)

    /**
     * Acquired on first access, which is the `setListener` call in `created()`.
     */
    private val ffmpegModule: FFmpegModule by lazy {
        getPager().acquireModule<FFmpegModule>("NativeFFmpegModule")
    }

    override fun body(): ViewContainer<*, *>.() -> Unit {
        // Keeps a reference to the page, because inside the returned builder lambda `this` is the
        // container view.
        val ctx = this
        return {
            View {
                attr { applyRootAttr(ctx, this) }

                // ---- 顶部导航栏 ----
                Row {
                    attr { applyToolbarAttr(this) }

                    Button {
                        attr { applyBackButtonAttr(this) }
                        event { click { closePageSafely(this) } }
                    }

                    Text {
                        attr { applyToolbarTitleAttr(this) }
                    }
                }

                Scroller {
                    attr { flex(1f) }

                    View {
                        attr { applyTopSpacerAttr(this) }
                    }

                    View {
                        attr { applyHeaderAttr(this) }
                        Text {
                            attr { applyHeaderTitleAttr(this) }
                        }
                        Text {
                            attr { applyDescriptionAttr(this) }
                        }
                    }

                    View {
                        attr { applyCardAttr(this) }
                        Text {
                            attr { applyStatusAttr(ctx, this) }
                        }
                        Button {
                            attr { applyPickButtonAttr(ctx, this) }
                            event { applyPickButtonEvent(ctx, this) }
                        }
                    }

                    // The convert area exists only while a valid GIF is selected.
                    vif({ ctx.gifPath.isNotEmpty() }) {
                        View {
                            attr { applyConvertContainerAttr(this) }
                            Button {
                                attr { applyConvertButtonAttr(ctx, this) }
                                event { applyConvertButtonEvent(ctx, this) }
                            }
                        }
                    }

                    View {
                        attr { applySpacerAttr(this) }
                    }
                }
                buildPopup(ctx)
            }
        }
    }

    override fun created() {
        super.created()
        // All six listener arguments are passed through unchanged, so picker results and
        // conversion updates both go to `onFfmpegEvent`.
        ffmpegModule.setListener { event, progress, path, name, size, kind ->
            onFfmpegEvent(event, progress, path, name, size, kind)
        }
    }

    private fun onFfmpegEvent(
        event: String,
        progress: Int,
        path: String,
        name: String,
        size: Long,
        kind: String,
    ) {
        // Every event is first sent to the task dispatcher, including event names the `when` below
        // ignores. It uses the same `"gif2mp4"` id that the convert click passes to
        // `openTaskProcessing`, and `name` is sent as the message.
        dispatchTaskEvent(
            taskId = "gif2mp4",
            event = event,
            percent = progress,
            path = path,
            message = name,
            size = size,
            kind = kind,
        )
        when (event) {
            "onImagePicked" -> {
                // `substringAfterLast` returns the `""` default when there is no dot. For example,
                // `"cat.GIF"` gives `"gif"` and is accepted. `"clip.mp4"` gives `"mp4"` and
                // triggers the message naming that type. `"noext"` gives `""` and triggers the
                // generic prompt.
                val ext = name.substringAfterLast('.', "").lowercase()
                if (ext != "gif") {
                    processing = false
                    postEvent(
                        if (ext.isEmpty()) "请选择 GIF 动图文件"
                        else "文件不合法：请选择 GIF 动图（当前为 $ext 文件）"
                    )
                    // Returning before the assignments keeps any earlier valid selection in
                    // `gifPath` and `gifName`.
                    return
                }
                gifPath = path
                gifName = name
            }
            "onProgress" -> {
                // `this.` is required because the `progress` parameter shadows the field.
                // Assigning it updates the convert button title.
                this.progress = progress
                // The loading overlay shows the same percent as the button title.
                setLoadingText("转换中 $progress%")
            }
            "onDone" -> {
                processing = false
                hideLoading()
                // Builds the payload for the `toolResult` page. `kind` falls back to `"video"`
                // when the module sends an empty one.
                val json = JSONObject().apply {
                    put("funcTitle", "GIF 转 MP4")
                    put("name", name)
                    put("path", path)
                    put("size", size)
                    put("kind", kind.ifEmpty { "video" })
                }
                getPager().acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", json)
            }
            "onPickCancel" -> {
                processing = false
            }
            "onError" -> {
                processing = false
                hideLoading()
                // On error the message arrives in the `name` argument. A generic text is used when
                // it is empty.
                postEvent(name.ifEmpty { "转换失败" })
            }
        }
    }

    /**
     * These helpers keep no state of their own. Those that take `ctx` read the page's observable
     * fields inside `attr` blocks, so their text and colors depend on the current selection and
     * progress.
     */
    companion object {

        // ------------------------------------------------------------------
        // 顶部导航栏
        // ------------------------------------------------------------------

        internal fun applyRootAttr(ctx: GifToMp4Page, attr: DivAttr) {
            attr.flex(1f)
            attr.backgroundColor(ThemeColors.pageBackground())
            // The root is padded by the status bar height so the toolbar starts below it.
            attr.paddingTop(ctx.pagerData.statusBarHeight)
        }

        internal fun applyToolbarAttr(attr: ContainerAttr) {
            attr.height(52f)
            attr.backgroundColor(ThemeColors.surface())
            attr.flexDirectionRow()
            attr.alignItemsCenter()
        }

        internal fun applyBackButtonAttr(attr: ButtonAttr) {
            attr.size(52f, 52f)
            attr.allCenter()
            attr.titleAttr {
                text("‹")
                fontSize(28f)
                color(ThemeColors.textPrimary())
            }
        }

        internal fun applyToolbarTitleAttr(attr: TextAttr) {
            attr.fontSize(17f)
            attr.fontWeightBold()
            attr.color(ThemeColors.textPrimary())
            attr.text("GIF 转 MP4")
        }

        /**
         * The page closes only when the event's pager is a `BasePager`. Otherwise the safe cast
         * gives null and the click does nothing.
         */
        private fun closePageSafely(buttonEvent: ButtonEvent) {
            (buttonEvent.getPager() as? BasePager)?.closePage()
        }

        // ------------------------------------------------------------------
        // 滚动内容区
        // ------------------------------------------------------------------

        internal fun applyTopSpacerAttr(attr: DivAttr) {
            attr.height(16f)
        }

        internal fun applyHeaderAttr(attr: DivAttr) {
            attr.margin(16f)
            attr.marginTop(0f)
            attr.padding(16f)
            attr.borderRadius(16f)
            // This gradient uses fixed colors, unlike the `ThemeColors` values used elsewhere.
            attr.backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(Color(0xFF2A3140L), 0f),
                ColorStop(Color(0xFF3C465AL), 1f),
            )
            // The header shares the same `ThemeColors.cardShadow()` as the pick card.
            attr.boxShadow(ThemeColors.cardShadow())
        }

        internal fun applySpacerAttr(attr: DivAttr) {
            attr.height(16f)
        }

        internal fun applyHeaderTitleAttr(attr: TextAttr) {
            attr.fontSize(16f)
            attr.color(ThemeColors.surface())
            attr.fontWeightBold()
            attr.text("GIF 动图转 MP4 视频")
        }

        // ------------------------------------------------------------------
        // 通用文本描述
        // ------------------------------------------------------------------

        internal fun applyDescriptionAttr(attr: TextAttr) {
            attr.marginTop(8f)
            attr.fontSize(12f)
            attr.lineHeight(18f)
            attr.color(Color(0xFFB0BEC5L))
            attr.text("将 GIF 表情包 / 动图转为 MP4 视频格式（H264 编码），便于上传平台或二次剪辑。")
        }

        // ------------------------------------------------------------------
        // 占位内容 + 选择 GIF 按钮
        // ------------------------------------------------------------------

        internal fun applyCardAttr(attr: DivAttr) {
            attr.margin(16f)
            attr.marginTop(0f)
            attr.padding(24f)
            attr.borderRadius(16f)
            attr.backgroundColor(ThemeColors.surface())
            attr.boxShadow(ThemeColors.cardShadow())
            attr.allCenter()
        }

        /**
         * Before a pick, this text shows a hint-colored prompt. After a valid pick it shows
         * `gifName` in the primary text color.
         */
        internal fun applyStatusAttr(ctx: GifToMp4Page, attr: TextAttr) {
            attr.fontSize(15f)
            attr.color(if (ctx.gifPath.isEmpty()) ThemeColors.textHint() else ThemeColors.textPrimary())
            attr.text(if (ctx.gifPath.isEmpty()) "点击下方按钮选择 GIF 动图" else ctx.gifName)
        }

        internal fun applyPickButtonAttr(ctx: GifToMp4Page, attr: ButtonAttr) {
            attr.marginTop(16f)
            // The arguments are top, right, bottom, left, giving 10 vertically and 32
            // horizontally.
            attr.padding(10f, 32f, 10f, 32f)
            attr.borderRadius(20f)
            attr.backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(ThemeColors.gradientStart(), 0f),
                ColorStop(ThemeColors.gradientEnd(), 1f),
            )
            attr.titleAttr { applyPickButtonTitle(ctx, this) }
        }

        internal fun applyPickButtonTitle(ctx: GifToMp4Page, attr: TextAttr) {
            // The label changes to re-select once a GIF is chosen, because picking again replaces
            // the current selection.
            attr.text(if (ctx.gifPath.isEmpty()) "选择 GIF" else "重新选择")
            attr.fontSize(14f)
            attr.color(ThemeColors.surface())
        }

        // ------------------------------------------------------------------
        // 转换区域（选择 GIF 后显示）
        // ------------------------------------------------------------------

        internal fun applyConvertContainerAttr(attr: DivAttr) {
            attr.margin(16f)
            attr.marginTop(0f)
        }

        internal fun applyConvertButtonAttr(ctx: GifToMp4Page, attr: ButtonAttr) {
            attr.flex(1f)
            attr.height(50f)
            // A radius of 25 is half the 50 height, which makes the button a pill shape.
            attr.borderRadius(25f)
            attr.backgroundLinearGradient(
                Direction.TO_BOTTOM,
                ColorStop(ThemeColors.actionGradientStart(), 0f),
                ColorStop(ThemeColors.gradientEnd(), 1f),
            )
            attr.titleAttr { applyConvertButtonTitle(ctx, this) }
        }

        internal fun applyConvertButtonTitle(ctx: GifToMp4Page, attr: TextAttr) {
            // While converting, the title reads `progress`, so each `onProgress` updates it, for
            // example "转换中 40%". It returns to the start label once `processing` is cleared.
            attr.text(if (ctx.processing) "转换中 ${ctx.progress}%" else "开始转换")
            attr.fontSize(16f)
            attr.color(ThemeColors.surface())
            attr.fontWeightBold()
        }

        // ------------------------------------------------------------------
        // 事件绑定
        // ------------------------------------------------------------------

        /** 选择 GIF 按钮：点击调用原生图片选择器 */
        internal fun applyPickButtonEvent(ctx: GifToMp4Page, buttonEvent: ButtonEvent) {
            buttonEvent.click {
                // Picking is blocked during a conversion, so `gifPath` cannot change while the
                // module is working on it.
                if (!ctx.processing) {
                    ctx.ffmpegModule.pickImage()
                }
            }
        }

        /** 转换按钮：点击开始转换；processing=true 时由 attr 渲染进度文案 */
        internal fun applyConvertButtonEvent(ctx: GifToMp4Page, buttonEvent: ButtonEvent) {
            buttonEvent.click {
                if (!ctx.processing) {
                    // `processing` is set before the native call, so a second tap is ignored even
                    // before any event arrives. `progress` is reset so the title starts at 0%
                    // rather than the previous run's value.
                    ctx.processing = true
                    ctx.progress = 0
                    ctx.showLoading("正在转换…")
                    ctx.ffmpegModule.gifToMp4(ctx.gifPath)
                    // Opens the task panel under `"gif2mp4"` with the selected file name. Later
                    // events reach that panel through `dispatchTaskEvent`.
                    ctx.openTaskProcessing(
                        "gif2mp4",
                        "GIF 转 MP4",
                        listOf(ctx.gifName),
                    )
                }
            }
        }

    }
}
