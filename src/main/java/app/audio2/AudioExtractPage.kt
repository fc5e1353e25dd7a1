/*
 * Drives a single screen that takes a video, either from a route parameter or from the native
 * picker, and hands it to the FFmpeg module for audio extraction. It then reacts to the events the
 * module sends back. The page's three observable fields are the shared state. videoPath and
 * videoName decide which hint texts and which button title the view tree shows, and processing
 * blocks a second pick or extraction until a done, error, cancel or task-submitted event clears
 * it. The companion object builds the whole view tree from static functions that reach the page
 * through their pager argument. Behaviour splits on isNetworkAvailable: when it returns true the
 * work ends in a task-submitted event, otherwise progress is shown locally and the processing page
 * opens at once.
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
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.ButtonEvent
import com.tencent.kuikly.core.views.compose.ButtonView
import com.tencent.kuikly.core.views.layout.Row
import com.tencent.kuikly.core.views.layout.RowView

@Suppress("unused")
class AudioExtractPage : BasePager() {

    /**
     * An empty string means no video has been chosen yet. buildSelectSection and the pick button
     * title both switch on this value.
     */
    private var videoPath: String by observable(ObservableThreadSafetyMode.NONE, "")
    private var videoName: String by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Guard flag that is set before picking or extracting. Only the onDone, onError, onPickCancel
     * and onTaskSubmitted branches of onFfmpegEvent clear it; onPicked and onProgress leave it
     * set.
     */
    private var processing: Boolean by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * Resolved on first use, which is the setListener call in created. The lookup goes through
     * acquireFfmpegModule under the module name NativeFFmpegModule.
     */
    private val ffmpegModule: FFmpegModule by lazy { FunDemoPager.acquireFfmpegModule(this) }

    /**
     * Captures the page in a local so the returned lambda, whose receiver is the container, can
     * still pass the page to renderPage.
     */
    override fun body(): ViewContainer<*, *>.() -> Unit {
        val pager = this
        return { renderPage(pager, this) }
    }

    override fun created() {
        super.created()
        // Registers onFfmpegEvent before startExtraction below may call extractAudio, so events
        // from that call reach this page.
        ffmpegModule.setListener(
            ::onFfmpegEvent
        )
        // A non-empty "path" route parameter starts extraction directly, without the picker. A
        // missing or empty one leaves the page waiting for a pick click.
        val param = pagerData.params.optString("path", "")
        if (param.isNotEmpty()) {
            startExtraction(param)
        }
    }

    fun openPicker() {
        if (processing) return
        // Login is only enforced when isNetworkAvailable returns true. If ensureLoggedIn then
        // returns false, nothing starts and processing stays false.
        if (isNetworkAvailable() && !ensureLoggedIn()) return
        // Set before pickVideo so repeated clicks are ignored until the picker reports a pick or a
        // cancel.
        processing = true
        ffmpegModule.pickVideo()
    }

    private fun startExtraction(path: String) {
        if (processing) return
        if (isNetworkAvailable() && !ensureLoggedIn()) return
        processing = true
        videoPath = path
        // The displayed name is the text after the last slash, e.g. "/sdcard/Movies/a.mp4" gives
        // "a.mp4". A path with no slash is used whole.
        videoName = path.substringAfterLast('/')
        // The loading text depends on the network check: the first text is shown online and the
        // second offline.
        showLoading(if (isNetworkAvailable()) "正在提交任务…" else "正在提取音频…")
        ffmpegModule.extractAudio(path)
        // Offline, the processing page opens right after the call. Online, it opens later from the
        // onTaskSubmitted branch, with the extra name argument.
        if (!isNetworkAvailable()) {
            openTaskProcessing("extractAudio", "提取视频音频", listOf(videoName))
        }
    }

    // Callback registered with the FFmpeg module for picker and extraction events
    private fun onFfmpegEvent(
        event: String,
        progress: Int,
        path: String,
        name: String,
        size: Long,
        kind: String
    ) {
        // Every event is forwarded first, including unknown ones; the when below simply ignores
        // events it has no branch for.
        dispatchTaskEvent("extractAudio", event, progress, path, name, size, kind)
        when (event) {
            "onPicked" -> {
                // Mirrors startExtraction for the picker flow, except that the name comes from the
                // event rather than from the path. processing is already true from openPicker.
                videoPath = path
                videoName = name
                showLoading(if (isNetworkAvailable()) "正在提交任务…" else "正在提取音频…")
                ffmpegModule.extractAudio(path)
                if (!isNetworkAvailable()) openTaskProcessing("extractAudio", "提取视频音频", listOf(videoName))
            }

            "onProgress" -> {
                // The percentage appears only offline, e.g. progress 42 shows the text followed by
                // 42%.
                if (!isNetworkAvailable()) setLoadingText("处理中 $progress%")
            }

            "onDone" -> {
                // The guard is cleared before navigating, so the pick button responds again when
                // this page is shown again.
                processing = false
                hideLoading()
                // The result page receives the fixed title plus the name, path, size and kind
                // carried by the done event.
                val jobj = JSONObject()
                jobj.put("funcTitle", "提取视频音频")
                jobj.put("name", name)
                jobj.put("path", path)
                jobj.put("size", size)
                jobj.put("kind", kind)
                pager.acquireModule<RouterModule>("KRRouterModule")
                    .openPage("toolResult", jobj)
            }

            "onError" -> {
                processing = false
                hideLoading()
                // The event's name field carries the error message here. An empty one falls back
                // to a fixed failure text.
                postEvent(name.ifEmpty { "处理失败" })
            }

            "onPickCancel" -> {
                // openPicker shows no loading, so a cancelled pick only needs the guard reset.
                processing = false
            }
            "onTaskSubmitted" -> {
                // Online flow: the page stops waiting and opens the processing page. The event's
                // name is passed as an extra argument after the video name list.
                processing = false
                postEvent("任务已提交")
                openTaskProcessing(
                    "extractAudio",
                    "提取视频音频",
                    listOf(videoName),
                    name,
                )
            }
        }
    }

    /**
     * Static builders for the view tree. Each one takes the page explicitly, so reads such as
     * pager.videoPath in vif conditions and text attrs use the page's observable fields.
     */
    companion object FunDemoPager {
        fun renderPage(pager: AudioExtractPage, container: ViewContainer<*, *>) {
            container.View {
                buildPageContent(pager, this)
            }
        }

        fun buildPageContent(pager: AudioExtractPage, view: DivView) {
            view.attr { applyPageAttr(pager, this) }
            
            view.Row { buildHeaderRow(this) }
            view.Scroller {
                buildScrollContent(pager, this)
            }
            
            // Added after the header and the scroller, so it is the last child of the page view.
            buildPopup(view, pager)
        }

        fun applyPageAttr(pager: AudioExtractPage, attr: DivAttr) {
            attr.flex(1f)
            attr.backgroundColor(ThemeColors.pageBackground())
            // Top padding equals the status bar height, so the header sits below the status bar.
            attr.paddingTop(pager.pagerData.statusBarHeight)
        }

        fun buildHeaderRow(row: RowView) {
            row.attr { applyHeaderRowAttr(this) }
            row.Button { buildBackButton(this) }
            row.Text { buildHeaderTitle(this) }
        }

        fun applyHeaderRowAttr(attr: ContainerAttr) {
            attr.height(52f)
            attr.backgroundColor(ThemeColors.surfaceColor())
            attr.flexDirectionRow()
            attr.alignItemsCenter()
        }

        fun buildBackButton(button: ButtonView) {
            button.attr { applyBackButtonAttr(this) }
            button.event { bindBackButtonEvent(this) }
        }

        fun applyBackButtonAttr(attr: ButtonAttr) {
            attr.size(52f, 52f)
            attr.allCenter()
            attr.titleAttr { applyBackButtonTitleAttr(this) }
        }

        fun applyBackButtonTitleAttr(attr: TextAttr) {
            attr.text("‹")
            attr.fontSize(28f)
            attr.color(ThemeColors.primaryText())
        }

        fun bindBackButtonEvent(event: ButtonEvent) {
            event.click { onBackClick(event, it) }
        }

        fun onBackClick(event: ButtonEvent, params: ClickParams) {
            // The page is taken from the event rather than passed in, and closePage is called only
            // when it is a BasePager.
            val currentPager = event.pager
            if (currentPager is BasePager) {
                currentPager.closePage()
            }
        }

        fun buildHeaderTitle(textView: TextView) {
            textView.attr { applyHeaderTitleAttr(this) }
        }

        fun applyHeaderTitleAttr(attr: TextAttr) {
            attr.fontSize(17f)
            attr.fontWeightBold()
            attr.color(ThemeColors.primaryText())
            attr.text("提取视频音频")
        }

        /**
         * Scroll content order: a 16-unit spacer, the info card, the select section, then a
         * 16-unit bottom spacer from buildDivider.
         */
        fun buildScrollContent(pager: AudioExtractPage, scroller: ScrollerView) {
            scroller.attr {
                flex(1f)
            }
            
            scroller.View {
                attr {
                    height(16f)
                }
            }

            scroller.View { buildCard(this) }
            scroller.View { buildSelectSection(pager, this) }
            scroller.View { buildDivider(this) }
        }

        fun buildCard(view: DivView) {
            view.attr { applyCardAttr(this) }
            view.Text { buildCardTitle(this) }
            view.Text { buildCardHint(this) }
        }

        fun applyCardAttr(attr: DivAttr) {
            attr.margin(16f)
            // margin(16f) sets all sides, then the top is reset to 0. Swapping these two calls
            // would leave a top margin of 16.
            attr.marginTop(0f)
            attr.padding(16f)
            attr.borderRadius(16f)
            attr.backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(Color(0xFF2A3140), 0f),
                ColorStop(Color(0xFF3C465A), 1f),
            )
            attr.boxShadow(ThemeColors.cardShadow())
        }

        fun buildCardTitle(textView: TextView) {
            textView.attr { applyCardTitleAttr(this) }
        }

        fun applyCardTitleAttr(attr: TextAttr) {
            attr.fontSize(16f); attr.color(ThemeColors.surfaceColor()); attr.fontWeightBold()
            attr.text("提取视频中的音频")
        }

        fun buildCardHint(textView: TextView) {
            textView.attr { applyCardHintAttr(this) }
        }

        fun applyCardHintAttr(attr: TextAttr) {
            attr.marginTop(8f); attr.fontSize(12f); attr.lineHeight(18f)
            attr.color(Color(0xFFB0BEC5))
            attr.text("选择视频后自动提取音频，保存为 MP3 文件，可用于配音、二次剪辑等场景。")
        }

        fun buildSelectSection(pager: AudioExtractPage, container: DivView) {
            container.attr { applySelectSectionAttr(this) }

            // The two vif branches are exclusive on videoPath: an empty path shows the pick hint,
            // and a non-empty one shows the file name and the processing hint.
            container.vif({ pager.videoPath.isEmpty() }) { Text { buildEmptyHint(this) } }
            container.vif({ pager.videoPath.isNotEmpty() }) {
                Text { buildVideoNameText(pager, this) }
                Text { buildProcessingHint(this) }
            }

            // The button sits outside both vif branches, so it shows in either state.
            container.Button { buildPickButton(pager, this) }
        }

        fun applySelectSectionAttr(attr: DivAttr) {
            attr.margin(16f)
            attr.marginTop(0f)
            attr.padding(24f)
            attr.borderRadius(16f)
            attr.backgroundColor(ThemeColors.surfaceColor())
            attr.boxShadow(ThemeColors.cardShadow())
            attr.allCenter()
        }

        fun buildEmptyHint(textView: TextView) {
            textView.attr { buildEmptyHintAttr(this) }
        }

        fun buildEmptyHintAttr(attr: TextAttr) {
            attr.fontSize(15f)
            attr.color(ThemeColors.secondaryText())
            attr.text("点击下方按钮选择视频")
        }

        fun buildVideoNameText(pager: AudioExtractPage, textView: TextView) {
            textView.attr { applyVideoNameAttr(pager, this) }
        }

        fun applyVideoNameAttr(pager: AudioExtractPage, attr: TextAttr) {
            attr.fontSize(15f)
            attr.color(ThemeColors.primaryText())
            attr.lines(1)
            attr.text(pager.videoName)
        }

        fun buildProcessingHint(textView: TextView) {
            textView.attr { applyProcessingHintAttr(this) }
        }

        fun applyProcessingHintAttr(attr: TextAttr) {
            attr.marginTop(8f)
            attr.fontSize(12f)
            attr.color(ThemeColors.secondaryText())
            attr.text("已开始提取，可在处理中页查看进度")
        }

        fun buildPickButton(pager: AudioExtractPage, button: ButtonView) {
            button.attr { applyPickButtonAttr(pager, this) }
            button.event { bindPickButtonEvent(pager, this) }
        }

        fun applyPickButtonAttr(pager: AudioExtractPage, attr: ButtonAttr) {
            attr.marginTop(16f)
            attr.padding(10f, 32f, 10f, 32f)
            attr.borderRadius(20f)
            attr.backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(ThemeColors.buttonGradientStart(), 0f),
                ColorStop(ThemeColors.buttonGradientEnd(), 1f)
            )
            attr.titleAttr { applyPickButtonTitleAttr(pager, this) }
        }

        fun applyPickButtonTitleAttr(pager: AudioExtractPage, attr: TextAttr) {
            // The title follows videoPath: the first text before any video is set, the second
            // afterwards.
            attr.text(if (pager.videoPath.isEmpty()) "选择视频" else "重新选择")
            attr.fontSize(14f)
            attr.color(ThemeColors.surfaceColor())
        }

        fun bindPickButtonEvent(pager: AudioExtractPage, event: ButtonEvent) {
            event.click { onPickClick(pager, it) }
        }

        fun onPickClick(pager: AudioExtractPage, params: ClickParams) {
            // All guarding lives in openPicker, so clicks while processing is true do nothing.
            pager.openPicker()
        }

        fun buildDivider(divView: DivView) {
            divView.attr { applyDividerAttr(this) }
        }

        fun applyDividerAttr(attr: DivAttr) {
            attr.height(16f)
        }

        /**
         * Backs the lazy ffmpegModule field by asking the page's pager for the module.
         */
        fun acquireFfmpegModule(pager: AudioExtractPage): FFmpegModule {
            return pager.pager.acquireModule<FFmpegModule>("NativeFFmpegModule")
        }
    }
}
