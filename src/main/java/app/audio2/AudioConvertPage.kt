/*
 * Lets the user pick an audio file through the native FFmpeg module, choose a target format, and
 * start a local conversion, then opens a result page when it finishes. Module callbacks all arrive
 * in onFfmpegEvent, which updates the page's observable fields and the loading overlay. The
 * companion-object builders take the page and read those fields, so views that depend on srcPath,
 * srcName or formatIndex can refresh when those fields change. created() must register the
 * listener before any pick. The processing flag blocks a second conversion or a new pick while one
 * is running.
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
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.ButtonEvent
import com.tencent.kuikly.core.views.compose.ButtonView
import com.tencent.kuikly.core.views.layout.Row
import com.tencent.kuikly.core.views.layout.RowView

class AudioConvertPage : BasePager() {

    /**
     * An empty string means no file has been chosen yet. The picker text, the picker button label
     * and the vif around the convert section all check this. Only the onAudioPicked event sets it.
     */
    var srcPath by observable("")
    /**
     * Used both as the shown file name and as the source of the extension check in startConvert.
     */
    private var srcName by observable("")
    /**
     * Index into formats; .first is compared with a lowercase file extension and .second is the
     * name shown in messages. The two format rows render pickers for indices 0 through 5.
     */
    internal var formatIndex by observable(0)
    /**
     * Set to true only in startConvert, after its checks pass. Cleared only by the onDone and
     * onError events.
     */
    var processing by observable(false)

    /**
     * Resolved on first access. In practice that is the setListener call in created(), so the
     * module is acquired once per page.
     */
    val ffmpegModule: FFmpegModule by lazy { createFfmpegModule(this) }

    override fun body(): ViewBuilder {
        val page = this
        // The page is captured first because inside the builder lambda `this` is the root view
        // container, not the pager.
        return { buildPage(page, this) }
    }

    override fun created() {
        super.created()
        // Without this registration, picks, progress and completion from the native side would
        // never reach the page, and processing would stay true forever.
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event is forwarded to dispatchTaskEvent under the "audioConvert" key before local
        // handling. That includes event names the when below does not match; the when ignores
        // those.
        dispatchTaskEvent(this, "audioConvert", event, progress, path, name, size, kind)
        when (event) {
            "onAudioPicked" -> { srcPath = path; srcName = name }
            "onProgress" -> { setLoadingText("处理中 $progress%") }
            "onDone" -> {
                // processing is cleared before the result page opens, so coming back to this page
                // allows a new conversion right away.
                processing = false; hideLoading()
                ((pager.acquireModule<RouterModule>("KRRouterModule")).openPage("toolResult", JSONObject().apply {
                    // An empty kind from the module is replaced with "audio", so the result page
                    // always receives a non-empty kind.
                    put("funcTitle", "音频格式转换"); put("name", name); put("path", path); put("size", size); put("kind", kind.ifEmpty { "audio" })
                }))
            }
            "onError" -> {
                // On errors the name parameter carries the message. When it is empty, a generic
                // failure text is posted instead.
                processing = false; hideLoading(); postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }

    fun startConvert() {
        // A repeated tap during a running conversion is dropped silently, with no message.
        if (processing) return
        if (srcPath.isEmpty()) { postEvent("请先选择音频文件"); return }
        val targetFormat = formats[formatIndex].first
        // 检查是否与原格式相同
        val srcExt = srcName.substringAfterLast('.', "").lowercase()
        if (srcExt == targetFormat) { postEvent("所选音频已是 ${formats[formatIndex].second} 格式"); return }
        // The flag is raised before the native call, so a tap that arrives while
        // convertAudioFormat is starting is already rejected by the guard above.
        processing = true
        showLoading("正在转换格式…")
        ffmpegModule.convertAudioFormat(srcPath, targetFormat)
        // The task is recorded with the current source name as its only item, after the native job
        // has been started.
        openTaskProcessing(this, "audioConvert", "音频格式转换", listOf(srcName))
    }

    companion object {

        /**
         * The popup is added last inside the root view, after the top bar and the scroller.
         */
        fun buildPage(page: AudioConvertPage, container: ViewContainer<*, *>) {
            container.apply {
                View {
                    attr {
                        pageAttr(page, this)
                    }
                    Row { buildTopBar(this) }
                    Scroller { buildScroller(page, this) }
                    buildPopup(page)
                }
            }
        }

        fun pageAttr(page: AudioConvertPage, attr: DivAttr) {
            attr.apply {
                flex(1f)
                backgroundColor(ThemeColors.pageBackground())
                // Content starts below the status bar, using the height the pager reports.
                paddingTop(page.pagerData.statusBarHeight)
            }
        }

        fun buildTopBar(row: RowView) {
            row.apply {
                attr { applyTopBarAttr(this) }
                Button {
                    attr { applyBackButtonAttr(this) }
                    event { bindBackButtonEvent(this) }
                }
                Text {
                    attr { applyTopBarTitleAttr(this) }
                }
            }
        }

        fun applyTopBarAttr(attr: ContainerAttr) {
            attr.apply {
                height(52f)
                backgroundColor(ThemeColors.primaryColor())
                flexDirectionRow()
                alignItemsCenter()
            }
        }

        fun applyBackButtonAttr(attr: ButtonAttr) {
            attr.apply {
                size(52f, 52f)
                allCenter()
                titleAttr { applyBackButtonTitle(this) }
            }
        }

        fun applyBackButtonTitle(titleAttr: TextAttr) {
            titleAttr.apply {
                text("\u2039")
                fontSize(28f)
                color(ThemeColors.accentColor())
            }
        }

        fun bindBackButtonEvent(event: ButtonEvent) {
            event.click { onBackClick(event, it) }
        }

        fun onBackClick(event: ButtonEvent, it: ClickParams) {
            // Closing only happens when the event's pager is a BasePager; otherwise the tap does
            // nothing.
            val pager = event.pager
            (pager as? BasePager)?.closePage()
        }

        fun applyTopBarTitleAttr(attr: TextAttr) {
            attr.apply {
                fontSize(17f)
                fontWeightBold()
                color(ThemeColors.accentColor())
                text("音频格式转换")
            }
        }

        fun buildScroller(page: AudioConvertPage, scroller: ScrollerView) {
            scroller.apply {
                attr {
                    flex(1f)
                }
                View { buildHeaderSpacer(this) }
                View { buildTitleBlock(this) }
                View { buildFilePickerBox(page, this) }
                // The target-format card and the convert button exist only while srcPath is
                // non-empty. The condition is passed as a lambda, so it is checked again as
                // srcPath changes.
                vif({ hasSourcePath(page) }) { buildConvertSection(page, this) }
                View {
                    attr {
                        height(16f)
                    }
                }
            }
        }

        fun buildHeaderSpacer(view: DivView) {
            view.attr {
                applySpacerAttr(this)
            }
        }

        fun applySpacerAttr(attr: DivAttr) {
            // Gives a fixed 16-unit gap above the first card.
            attr.height(16f)
        }

        fun buildTitleBlock(view: DivView) {
            view.apply {
                attr {
                    applyCardAttr(this)
                }
                Text {
                    attr { applyTitleTextAttr(this) }
                }
                Text {
                    attr {
                        applySubtitleTextAttr(this)
                    }
                }
            }
        }

        /**
         * The title card keeps its own fixed dark gradient instead of a ThemeColors background.
         * The other cards use primaryColor.
         */
        fun applyCardAttr(attr: DivAttr) {
            attr.apply {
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
        }

        fun applyTitleTextAttr(attr: TextAttr) {
            attr.apply {
                fontSize(16f)
                color(ThemeColors.primaryColor())
                fontWeightBold()
                text("音频转为常用格式")
            }
        }

        fun applySubtitleTextAttr(attr: TextAttr) {
            attr.apply {
                marginTop(8f)
                fontSize(12f)
                lineHeight(18f)
                color(Color(0xFFB0BEC5))
                text("支持转换为 MP3 / WAV / AAC / FLAC / OGG / OPUS，转换在手机本地完成，不上传文件。")
            }
        }

        fun buildFilePickerBox(page: AudioConvertPage, view: DivView) {
            view.apply {
                attr {
                    applyFilePickerAttr(this)
                }
                Text {
                    attr { applyFileNameTextAttr(page, this) }
                }
                Button { buildPickButton(page, this) }
            }
        }

        fun applyFilePickerAttr(attr: DivAttr) {
            attr.apply {
                margin(16f)
                marginTop(0f)
                padding(24f)
                borderRadius(16f)
                backgroundColor(ThemeColors.primaryColor())
                boxShadow(ThemeColors.cardShadow())
                allCenter()
            }
        }

        fun applyFileNameTextAttr(page: AudioConvertPage, attr: TextAttr) {
            attr.apply {
                fontSize(15f)
                // Colour and text both switch on srcPath. Before a pick, the placeholder colour
                // and a prompt are shown; after a pick, the accent colour and srcName.
                color(if (page.srcPath.isEmpty()) ThemeColors.placeholderColor() else ThemeColors.accentColor())
                textAlignCenter()
                text(if (page.srcPath.isEmpty()) "点击下方按钮选择音频文件" else page.srcName)
            }
        }

        fun buildPickButton(page: AudioConvertPage, button: ButtonView) {
            button.apply {
                attr {
                    applyPickButtonAttr(page, this)
                }
                event {
                    bindPickButtonEvent(page, this)
                }
            }
        }

        fun applyPickButtonAttr(page: AudioConvertPage, attr: ButtonAttr) {
            attr.apply {
                marginTop(16f)
                padding(10f, 32f, 10f, 32f)
                borderRadius(20f)
                backgroundLinearGradient(
                    Direction.TO_BOTTOM_RIGHT,
                    ColorStop(ThemeColors.gradientStart(), 0f),
                    ColorStop(ThemeColors.gradientEnd(), 1f)
                )
                titleAttr { applyPickButtonTitle(page, this) }
            }
        }

        fun applyPickButtonTitle(page: AudioConvertPage, titleAttr: TextAttr) {
            titleAttr.apply {
                // The label changes to the re-pick wording once a source exists.
                text(if (page.srcPath.isEmpty()) "选择音频" else "重新选择")
                fontSize(14f)
                color(ThemeColors.primaryColor())
            }
        }

        fun bindPickButtonEvent(page: AudioConvertPage, event: ButtonEvent) {
            event.click { onPickClick(page, it) }
        }

        fun onPickClick(page: AudioConvertPage, it: ClickParams) {
            // Picks are ignored while a conversion runs, so srcPath and srcName cannot change
            // under an active job.
            if (!page.processing) page.ffmpegModule.pickAudio()
        }

        fun hasSourcePath(page: AudioConvertPage): Boolean {
            return page.srcPath.isNotEmpty()
        }

        /**
         * Both views are added to the condition view, so they appear and disappear together.
         */
        fun buildConvertSection(page: AudioConvertPage, cond: ConditionView) {
            cond.View { buildConvertCard(page, this) }
            cond.View { buildConvertButtonBox(page, this) }
        }

        fun buildConvertCard(page: AudioConvertPage, view: DivView) {
            view.apply {
                attr {
                    applyConvertCardAttr(this)
                }
                Text {
                    attr { applyTargetTitleAttr(this) }
                }
                Row { buildFormatRowTop(page, this) }
                Row { buildFormatRowBottom(page, this) }
            }
        }

        fun applyConvertCardAttr(attr: DivAttr) {
            attr.apply {
                margin(16f)
                marginTop(0f)
                padding(16f)
                borderRadius(16f)
                backgroundColor(ThemeColors.primaryColor())
                boxShadow(ThemeColors.cardShadow())
            }
        }

        fun applyTargetTitleAttr(attr: TextAttr) {
            attr.apply {
                fontSize(15f)
                color(ThemeColors.accentColor())
                fontWeightBold()
                text("目标格式")
            }
        }

        fun buildFormatRowTop(page: AudioConvertPage, row: RowView) {
            row.apply {
                attr {
                    applyFormatRowTopAttr(this)
                }
                // The top row renders format indices 0, 1 and 2.
                repeat(3) { i ->
                    renderFormatPicker(page, i)
                }
            }
        }

        fun applyFormatRowTopAttr(attr: ContainerAttr) {
            attr.apply {
                marginTop(12f)
                flexDirectionRow()
            }
        }

        fun buildFormatRowBottom(page: AudioConvertPage, row: RowView) {
            row.apply {
                attr {
                    applyFormatRowBottomAttr(this)
                }
                // Offset by 3, so the bottom row renders indices 3, 4 and 5 and the two rows never
                // overlap.
                repeat(3) { i ->
                    renderFormatPicker(page, i + 3)
                }
            }
        }

        fun applyFormatRowBottomAttr(attr: ContainerAttr) {
            attr.apply {
                marginTop(4f)
                flexDirectionRow()
            }
        }

        fun buildConvertButtonBox(page: AudioConvertPage, view: DivView) {
            view.apply {
                attr {
                    applyConvertButtonBoxAttr(this)
                }
                Button { buildConvertButton(page, this) }
            }
        }

        fun applyConvertButtonBoxAttr(attr: DivAttr) {
            attr.apply {
                margin(16f)
                marginTop(0f)
            }
        }

        fun buildConvertButton(page: AudioConvertPage, button: ButtonView) {
            button.apply {
                attr {
                    applyConvertButtonAttr(this)
                }
                event {
                    bindConvertButtonEvent(page, this)
                }
            }
        }

        fun applyConvertButtonAttr(attr: ButtonAttr) {
            attr.apply {
                // flex(1f) makes the button fill the width of its box, which only sets margins.
                flex(1f)
                height(50f)
                borderRadius(25f)
                backgroundLinearGradient(
                    Direction.TO_BOTTOM,
                    ColorStop(ThemeColors.convertStart(), 0f),
                    ColorStop(ThemeColors.gradientEnd(), 1f)
                )
                titleAttr { applyConvertButtonTitle(this) }
            }
        }

        fun applyConvertButtonTitle(titleAttr: TextAttr) {
            titleAttr.apply {
                text("开始转换")
                fontSize(16f)
                color(ThemeColors.primaryColor())
                fontWeightBold()
            }
        }

        fun bindConvertButtonEvent(page: AudioConvertPage, event: ButtonEvent) {
            event.click { onConvertClick(page, it) }
        }

        fun onConvertClick(page: AudioConvertPage, it: ClickParams) {
            // All validation lives in startConvert: the busy check, the missing-file check and the
            // same-format check.
            page.startConvert()
        }

        fun createFfmpegModule(page: AudioConvertPage): FFmpegModule {
            // The string is the name the module is looked up by on the pager. The return value is
            // only used after created() has run.
            return page.pager.acquireModule<FFmpegModule>("NativeFFmpegModule")
        }
    }
}
