/*
 * Drives a screen that either silences a video or swaps its audio track for a local audio file,
 * using a native FFmpeg module. created() registers onFfmpegEvent as the module's listener. The
 * pick buttons call pickVideo or pickAudio, and the chosen file comes back as an event that fills
 * the observable path and name fields. startProcessing checks those fields, marks the page busy
 * and starts the job. Later progress, error and done events update the state or open the result
 * page. The style and condition blocks read the observable fields through small accessor helpers,
 * so the layout follows mode, selection and progress.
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
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivEvent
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

/** 视频消音 / 替换音轨页面。 */
internal class VideoAudioPage : BasePager() {

    // 0 = 视频消音，1 = 替换音轨
    private var mode by observable(ObservableThreadSafetyMode.NONE, 0)

    /**
     * An empty videoPath means no video is chosen. It hides the action section, makes
     * startProcessing refuse, and is set only by an onPicked event.
     */
    private var videoPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var videoName by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * An audio path is required only in mode 1. Switching back to mode 0 leaves it in place,
     * unused.
     */
    private var audioPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var audioName by observable(ObservableThreadSafetyMode.NONE, "")

    // 处理中状态（进度）
    private var processing by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Holds the last percent from onProgress and is reset to 0 each time a job starts. The process
     * button title shows it while processing is true.
     */
    private var progress by observable(ObservableThreadSafetyMode.NONE, 0)

    /**
     * Acquired on first access, which in practice is the setListener call in created(). The cast
     * assumes the registered module is an FFmpegModule and throws if it is not.
     */
    private val ffmpegModule by lazy {
        pager.acquireModule("NativeFFmpegModule") as FFmpegModule
    }

    override fun created() {
        super.created()
        // Must run before any pick or job. Results only ever come back through this listener, so
        // without it the fields would never fill and processing would never clear.
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    /**
     * Every event is first forwarded to dispatchTaskEvent under the "muteReplace" key with all its
     * arguments, and only then handled locally. Event names not listed below are forwarded but
     * change nothing on this page.
     */
    private fun onFfmpegEvent(event: String, percent: Int, path: String, name: String, size: Long, kind: String) {
        dispatchTaskEvent(this, "muteReplace", event, percent, path, name, size, kind)
        when (event) {
            "onPickCancel" -> processing = false
            "onError" -> {
                // On failure the busy flag and loading overlay are cleared. For errors, name
                // carries the message, with a fixed fallback text when it is empty.
                processing = false
                hideLoading()
                postEvent(name.ifEmpty { "处理失败" })
            }
            "onPicked" -> {
                // A new pick overwrites the previous video but leaves any chosen audio untouched.
                videoPath = path
                videoName = name
            }
            "onAudioPicked" -> {
                audioPath = path
                audioName = name
            }
            "onProgress" -> {
                // Updates both the button title and the loading overlay. For example, percent 42
                // becomes the text "处理中 42%" in each.
                progress = percent
                setLoadingText("处理中 ${percent}%")
            }
            "onDone" -> {
                // Clears the busy state before navigating, so the page is usable again when the
                // user returns from the result page.
                processing = false
                hideLoading()
                // 跳转到工具结果页
                val json = JSONObject()
                // The title follows the mode at completion time. Mode switches are ignored while
                // processing, so it still matches the mode the job started with.
                json.put("funcTitle", if (mode == 0) "视频消音" else "替换音轨")
                json.put("name", name)
                json.put("path", path)
                json.put("size", size)
                // An empty kind from the module falls back to "video" so the result page always
                // receives a kind.
                json.put("kind", kind.ifEmpty { "video" })
                (pager.acquireModule("KRRouterModule") as RouterModule)
                    .openPage("toolResult", json)
            }
        }
    }

    /**
     * Checks run in order: video first, then audio only in replace mode. For example, mode 1 with
     * a video but no audio posts the audio prompt and returns, leaving processing false and no job
     * started.
     */
    private fun startProcessing() {
        if (videoPath.isEmpty()) {
            postEvent("请先选择视频")
            return
        }
        if (mode == 1 && audioPath.isEmpty()) {
            postEvent("请先选择要替换的音频")
            return
        }
        // Set before the module call so the process, pick and mode clicks all see the page as busy
        // and ignore further taps.
        processing = true
        progress = 0
        showLoading(if (mode == 0) "正在消音…" else "正在替换音轨…")
        // Mode 0 mutes the selected video. Any other mode value replaces its track with audioPath,
        // which the check above guarantees is non-empty in mode 1.
        ffmpegModule.run {
            if (mode == 0) muteVideo(videoPath) else replaceAudio(videoPath, audioPath)
        }
        // Registers the job after it is started. The file list holds one name when muting and two
        // names (video, then audio) when replacing.
        openTaskProcessing("muteReplace",
            funcTitle = if (mode == 0) "视频消音" else "替换音轨",
            files = if (mode == 0) listOf(videoName)
            else listOf(videoName, audioName))
    }

    override fun body(): ViewBuilder = { buildBody(this@VideoAudioPage, this) }

    /**
     * The action section's vif condition uses this, so the process button appears only after a
     * video is picked.
     */
    private fun isVideoSelected(): Boolean = videoPath.isNotEmpty()

    private fun buildBody(page: VideoAudioPage, container: ViewContainer<*, *>) = container.run {
        View { buildMainContent(page, this) }
    }

    private fun buildActionSection(page: VideoAudioPage, section: ConditionView) = section.apply {
        View { buildActionBar(page, this) }
    }

    /**
     * Stacks the toolbar above a scroller whose flex(1f) fills the remaining height. The popup is
     * built last so it sits after the page content.
     */
    private fun buildMainContent(page: VideoAudioPage, view: DivView) = view.apply {
        attr { styleRoot(page) }
        Row { buildToolbar(this) }
        Scroller {
            attr {
                flex(1f)
            }
            buildScrollContent(page, this)
        }
        // Called with this page as the owner of the popup.
        buildPopup(page)
    }

    private fun buildActionBar(page: VideoAudioPage, view: DivView) = view.apply {
        attr { styleActionBar() }
        Button {
            buildProcessButton(page, this)
        }
    }

    private fun buildToolbar(row: RowView) = row.apply {
        attr { styleToolbar() }
        Button { buildBackButton(this) }
        Text { buildToolbarTitle(this) }
    }

    /**
     * Only the bottom margin of the action bar spacing differs from the cards, because
     * marginTop(0f) overrides the top after margin(16f).
     */
    private fun DivAttr.styleActionBar() {
        margin(16f)
        marginTop(0f)
    }

    private fun buildToolbarTitle(text: TextView) = text.apply {
        attr { styleToolbarTitle() }
    }

    private fun buildProcessButton(page: VideoAudioPage, button: ButtonView) = button.apply {
        attr { styleProcessButton(page) }
        event { bindProcessClick(page, this) }
    }

    private fun bindProcessClick(page: VideoAudioPage, event: ButtonEvent) {
        event.click { onProcessClick(page, it) }
    }

    /**
     * Taps during a running job are dropped here, and startProcessing does its own input checks.
     */
    private fun onProcessClick(page: VideoAudioPage, params: ClickParams) {
        if (!isProcessing(page)) {
            page.startProcessing()
        }
    }

    private fun TextAttr.styleToolbarTitle() {
        fontSize(17f)
        fontWeightBold()
        color(ThemeColors.textPrimary())
        text("消音 / 换音轨")
    }

    /**
     * The title is built from the live state, so the same button shows the start label or the
     * running percent.
     */
    private fun ButtonAttr.styleProcessButton(page: VideoAudioPage) {
        flex(1f)
        height(50f)
        borderRadius(25f)
        backgroundLinearGradient(
            Direction.TO_BOTTOM,
            ColorStop(ThemeColors.processStart(), 0f),
            ColorStop(ThemeColors.accentEnd(), 1f),
        )
        titleAttr { styleProcessButtonTitle(page) }
    }

    private fun ContainerAttr.styleToolbar() {
        height(52f)
        backgroundColor(ThemeColors.surface())
        flexDirectionRow()
        alignItemsCenter()
    }

    /**
     * While processing it reads, for example, "处理中 42%". Otherwise it reads by mode: index 0 gives
     * the mute label, anything else the replace label.
     */
    private fun TextAttr.styleProcessButtonTitle(page: VideoAudioPage) {
        text(
            if (isProcessing(page)) "处理中 ${getProgress(page)}%"
            else if (getActionIndex(page) == 0) "开始消音" else "开始替换音轨"
        )
        fontSize(16f)
        color(ThemeColors.surface())
        fontWeightBold()
    }

    private fun ButtonAttr.styleBackButton() {
        size(52f, 52f)
        allCenter()
        titleAttr { styleBackButtonTitle() }
    }

    private fun bindBackClick(event: ButtonEvent) {
        event.click { onBackClick(event, it) }
    }

    private fun TextAttr.styleBackButtonTitle() {
        text("‹")
        fontSize(28f)
        color(ThemeColors.textPrimary())
    }

    private fun buildBackButton(button: ButtonView) = button.apply {
        attr { styleBackButton() }
        event { bindBackClick(this) }
    }

    private fun buildBottomSpacer(view: DivView) = view.apply {
        attr { styleBottomSpacer() }
    }

    private fun DivAttr.styleBottomSpacer() {
        height(16f)
    }

    /**
     * Closes only when the event's pager is a BasePager; otherwise the tap does nothing.
     */
    private fun onBackClick(event: ButtonEvent, params: ClickParams) {
        (event.pager as? BasePager)?.closePage()
    }

    private fun DivAttr.styleRoot(page: VideoAudioPage) {
        flex(1f)
        backgroundColor(ThemeColors.pageBackground())
        // Pads the root by the status bar height so the toolbar is not drawn under it.
        paddingTop(page.pagerData.statusBarHeight)
    }

    /**
     * Sections appear top to bottom in this order. The audio card exists only in replace mode and
     * the action bar only once a video is picked, each shown or hidden as the condition changes.
     */
    private fun buildScrollContent(page: VideoAudioPage, scroller: ScrollerView) = scroller.apply {
        View { buildTopSpacer(this) }
        View { buildFileSection(this) }
        View { buildModeSection(page, this) }
        View { buildVideoPicker(page, this) }
        vif({ isReplaceMode(page) }) { buildReplaceSection(page, this) }
        vif({ page.isVideoSelected() }) { buildActionSection(page, this) }
        View { buildBottomSpacer(this) }
    }

    private fun buildTopSpacer(view: DivView) = view.apply {
        attr { styleTopSpacer() }
    }

    private fun DivAttr.styleTopSpacer() {
        height(16f)
    }

    private fun buildFileSection(view: DivView) = view.apply {
        attr { styleCard() }
        Text { buildSectionTitle(this) }
        Text { buildSectionHint(this) }
    }

    /**
     * Uses fixed dark gradient colours rather than ThemeColors, unlike the other cards, with white
     * text on top.
     */
    private fun DivAttr.styleCard() {
        margin(16f)
        marginTop(0f)
        padding(16f)
        borderRadius(16f)
        backgroundLinearGradient(
            Direction.TO_BOTTOM_RIGHT,
            ColorStop(Color(0xFF2A3140L), 0f),
            ColorStop(Color(0xFF3C465AL), 1f),
        )
        boxShadow(ThemeColors.cardShadow())
    }

    private fun buildSectionTitle(text: TextView) = text.apply {
        attr { styleSectionTitle() }
    }

    private fun TextAttr.styleSectionTitle() {
        fontSize(16f)
        color(ThemeColors.surface())
        fontWeightBold()
        text("去除原声或换成本地音频")
    }

    private fun buildSectionHint(text: TextView) = text.apply {
        attr { styleSectionHint() }
    }

    private fun TextAttr.styleSectionHint() {
        marginTop(8f)
        fontSize(12f)
        lineHeight(18f)
        color(Color(0xB3FFFFFFL))
        text("静音与替换音轨均直接拷贝原视频画面、不重新编码，处理速度快且画质无损；替换音轨时音频长于视频会自动截断。")
    }

    private fun buildModeSection(page: VideoAudioPage, view: DivView) = view.apply {
        attr { styleModeCard() }
        Row { buildModeRow(page, this) }
    }

    private fun DivAttr.styleModeCard() {
        margin(16f)
        marginTop(0f)
        padding(16f)
        borderRadius(16f)
        backgroundColor(ThemeColors.surface())
        boxShadow(ThemeColors.cardShadow())
    }

    private fun buildModeRow(page: VideoAudioPage, row: RowView) = row.apply {
        attr { styleRow() }
        // Builds exactly two options whose indices 0 and 1 are the same values stored in mode.
        for (index in 0 until 2) {
            View { buildModeOption(page, index, this) }
        }
    }

    private fun ContainerAttr.styleRow() {
        flexDirectionRow()
    }

    /**
     * The selected option gets the accent gradient. The other uses a flat gradient with the
     * neutral colour at both ends.
     */
    private fun DivAttr.styleModeOption(page: VideoAudioPage, index: Int) {
        val isSelected = getActionIndex(page) == index
        flex(1f)
        margin(4f)
        padding(top = 12f, bottom = 12f)
        borderRadius(12f)
        backgroundLinearGradient(
            Direction.TO_BOTTOM_RIGHT,
            ColorStop(if (isSelected) ThemeColors.accentStart() else ThemeColors.neutralColor(), 0f),
            ColorStop(if (isSelected) ThemeColors.accentEnd() else ThemeColors.neutralColor(), 1f),
        )
        allCenter()
    }

    private fun TextAttr.styleModeOptionText(page: VideoAudioPage, index: Int) {
        fontSize(14f)
        fontWeightBold()
        // Text turns the surface colour on the selected option so it stays readable on the accent
        // gradient.
        color(if (getActionIndex(page) == index) ThemeColors.surface() else ThemeColors.textPrimary())
        text(if (index == 0) "视频静音" else "替换音轨")
    }

    private fun bindModeOptionClick(page: VideoAudioPage, index: Int, event: DivEvent) {
        event.click { onModeOptionClick(page, index, it) }
    }

    /**
     * Mode changes are ignored while a job runs. Switching modes never clears the selected video
     * or audio.
     */
    private fun onModeOptionClick(page: VideoAudioPage, index: Int, params: ClickParams) {
        if (!isProcessing(page)) {
            setActionIndex(page, index)
        }
    }

    private fun buildModeOptionText(page: VideoAudioPage, index: Int, text: TextView) = text.apply {
        attr { styleModeOptionText(page, index) }
    }

    private fun buildModeOption(page: VideoAudioPage, index: Int, view: DivView) = view.apply {
        attr { styleModeOption(page, index) }
        Text { buildModeOptionText(page, index, this) }
        event { bindModeOptionClick(page, index, this) }
    }

    private fun buildVideoPicker(page: VideoAudioPage, view: DivView) = view.apply {
        attr { styleVideoCard() }
        Text { buildVideoLabel(page, this) }
        Button { buildVideoPickButton(page, this) }
    }

    private fun DivAttr.styleVideoCard() {
        margin(16f)
        marginTop(0f)
        padding(24f)
        borderRadius(16f)
        backgroundColor(ThemeColors.surface())
        boxShadow(ThemeColors.cardShadow())
        allCenter()
    }

    /**
     * Shows a hint in the hint colour until a video path exists, then shows the picked name in the
     * primary colour.
     */
    private fun TextAttr.styleVideoLabel(page: VideoAudioPage) {
        val videoPath = getVideoPath(page)
        fontSize(15f)
        color(if (videoPath.isEmpty()) ThemeColors.textHint() else ThemeColors.textPrimary())
        text(if (videoPath.isEmpty()) "点击下方按钮选择视频" else getVideoName(page))
    }

    private fun buildVideoLabel(page: VideoAudioPage, text: TextView) = text.apply {
        attr { styleVideoLabel(page) }
    }

    private fun bindVideoPickClick(page: VideoAudioPage, event: ButtonEvent) {
        event.click { onVideoPickClick(page, it) }
    }

    private fun TextAttr.styleVideoPickButtonTitle(page: VideoAudioPage) {
        text(if (getVideoPath(page).isEmpty()) "选择视频" else "重新选择")
        fontSize(14f)
        color(ThemeColors.surface())
    }

    /**
     * Only asks the module to pick. The chosen file arrives later through the onPicked event, and
     * a cancel arrives as onPickCancel.
     */
    private fun onVideoPickClick(page: VideoAudioPage, params: ClickParams) {
        if (!isProcessing(page)) {
            getFfmpegModule(page).pickVideo()
        }
    }

    private fun ButtonAttr.styleVideoPickButton(page: VideoAudioPage) {
        marginTop(16f)
        padding(10f, 32f, 10f, 32f)
        borderRadius(20f)
        backgroundLinearGradient(
            Direction.TO_BOTTOM_RIGHT,
            ColorStop(ThemeColors.accentStart(), 0f),
            ColorStop(ThemeColors.accentEnd(), 1f),
        )
        titleAttr { styleVideoPickButtonTitle(page) }
    }

    private fun buildVideoPickButton(page: VideoAudioPage, button: ButtonView) = button.apply {
        attr { styleVideoPickButton(page) }
        event { bindVideoPickClick(page, this) }
    }

    /**
     * Wrapped in the vif from buildScrollContent, so this card exists only while isReplaceMode is
     * true.
     */
    private fun buildReplaceSection(page: VideoAudioPage, section: ConditionView) = section.apply {
        View { buildReplaceContent(page, this) }
    }

    private fun buildReplaceContent(page: VideoAudioPage, view: DivView) = view.apply {
        attr { styleReplaceCard() }
        Text { buildAudioLabel(page, this) }
        Button { buildAudioPickButton(page, this) }
    }

    private fun DivAttr.styleReplaceCard() {
        margin(16f)
        marginTop(0f)
        padding(24f)
        borderRadius(16f)
        backgroundColor(ThemeColors.surface())
        boxShadow(ThemeColors.cardShadow())
        allCenter()
    }

    /**
     * Shows the picked audio name, or a hint when no audio path exists yet.
     */
    private fun TextAttr.styleAudioLabel(page: VideoAudioPage) {
        val hasAudio = getAudioPath(page).isNotEmpty()
        fontSize(15f)
        color(if (hasAudio) ThemeColors.textPrimary() else ThemeColors.textHint())
        text(if (hasAudio) getAudioName(page) else "尚未选择要替换的音频")
    }

    private fun buildAudioLabel(page: VideoAudioPage, text: TextView) = text.apply {
        attr { styleAudioLabel(page) }
    }

    private fun ButtonAttr.styleAudioPickButton(page: VideoAudioPage) {
        marginTop(16f)
        padding(10f, 32f, 10f, 32f)
        borderRadius(20f)
        backgroundColor(ThemeColors.neutralColor())
        titleAttr { styleAudioPickButtonTitle(page) }
    }

    private fun bindAudioPickClick(page: VideoAudioPage, event: ButtonEvent) {
        event.click { onPickAudioClick(page, it) }
    }

    private fun TextAttr.styleAudioPickButtonTitle(page: VideoAudioPage) {
        text(if (getAudioPath(page).isEmpty()) "选择音频" else "重新选择音频")
        fontSize(14f)
        color(ThemeColors.textPrimary())
    }

    private fun buildAudioPickButton(page: VideoAudioPage, button: ButtonView) = button.apply {
        attr { styleAudioPickButton(page) }
        event { bindAudioPickClick(page, this) }
    }

    /**
     * Like video picking, the result comes back asynchronously as an onAudioPicked event, and
     * nothing is picked while processing.
     */
    private fun onPickAudioClick(page: VideoAudioPage, params: ClickParams) {
        if (!isProcessing(page)) {
            getFfmpegModule(page).pickAudio()
        }
    }

    /**
     * Mode value 1 is the replace-track mode, and this drives the audio card's vif.
     */
    private fun isReplaceMode(page: VideoAudioPage): Boolean = getActionIndex(page) == 1

    /**
     * These accessors read the page's private observable fields, so blocks that call them depend
     * on those fields.
     */
    private fun getActionIndex(page: VideoAudioPage): Int = page.mode

    private fun setActionIndex(page: VideoAudioPage, value: Int) {
        page.mode = value
    }

    private fun getVideoPath(page: VideoAudioPage): String = page.videoPath

    private fun getVideoName(page: VideoAudioPage): String = page.videoName

    private fun getAudioPath(page: VideoAudioPage): String = page.audioPath

    private fun getAudioName(page: VideoAudioPage): String = page.audioName

    private fun isProcessing(page: VideoAudioPage): Boolean = page.processing

    private fun getProgress(page: VideoAudioPage): Int = page.progress

    private fun getFfmpegModule(page: VideoAudioPage): FFmpegModule = page.ffmpegModule

}
