/*
 * Lets the user pick a video and a background audio track, keep or replace the video's original
 * sound, set a volume for each track, and run the mix through the native FFmpeg module. When it
 * finishes, it opens a result page. Taps call pickVideo, pickAudio or mixBgm on the module. The
 * module answers through the listener set in created(), and onFfmpegEvent writes paths, names and
 * progress into observable fields. The reactive UI reads those fields to show or hide sections.
 * The processing flag is set in startMix and cleared by onDone, onError or onPickCancel; while it
 * is set, the pickers, the keep/replace toggle and the start button ignore taps.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerAttr
import com.tencent.kuikly.core.views.ScrollerEvent
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * 为视频添加背景音乐：选视频和背景音乐，配置保留或替换原声及各轨道音量，经 FFmpeg 合成后打开结果页。
 */
internal class VideoMixPage : BasePager() {
    /**
     * An empty path means no video is chosen yet. Only the onPicked event fills it, and the audio,
     * mix and start sections stay hidden until it is non-empty.
     */
    private var videoPath by observable("")
    private var videoName by observable("")
    private var audioPath by observable("")
    private var audioName by observable("")
    /**
     * Starts as true. It is passed to mixBgm, it decides which toggle is highlighted, and it
     * decides whether the original-sound slider row exists.
     */
    var keepOrigin by observable(true)
    /**
     * Volumes are whole percentages from 0 to 100. startMix divides them by 100 to get gains, so
     * 80 becomes 0.8f.
     */
    var originVol by observable(80)
    var bgmVol by observable(40)
    /**
     * Measured width of each slider track, written by the frame task in trackRow. It stays 0 until
     * layout reports a positive width, and the adjust methods ignore drags until then.
     */
    var originTrackW by observable(0f)
    var bgmTrackW by observable(0f)
    // 合成进行中，期间忽略选择、开关与合成按钮的点击
    private var processing by observable(false)
    /**
     * The last percentage from onProgress. startMix resets it to 0, and the start button's title
     * shows it while processing.
     */
    private var progress by observable(0)
    /**
     * The module is fetched on first use, which happens in created() when the listener is
     * installed.
     */
    private val ffmpegModule by lazy { pager.acquireModule<FFmpegModule>("NativeFFmpegModule") }

    override fun body(): ViewBuilder {
        return { pageBody(this) }
    }

    override fun created() {
        super.created()
        // The listener is installed here, before any button can call the module, so that pick and
        // mix results reach onFfmpegEvent.
        ffmpegModule.setListener { event: String, pct: Int, path: String, name: String, size: Long, kind: String ->
            onFfmpegEvent(event, pct, path, name, size, kind)
        }
    }

    private fun onFfmpegEvent(event: String, pct: Int, path: String, name: String, size: Long, kind: String) {
        // Every event, including ones the when below does not handle, is forwarded first under the
        // task key "mixBgm". startMix uses the same key when it opens the task.
        dispatchTaskEvent(this, "mixBgm", event, pct, path, name, size, kind)
        // Event names must match exactly; any other name changes no page state.
        when (event) {
            "onPicked" -> { videoPath = path; videoName = name }
            "onAudioPicked" -> { audioPath = path; audioName = name }
            "onProgress" -> { progress = pct; setLoadingText("处理中 $pct%") }
            "onDone" -> {
                // The busy flag and loading overlay are cleared before navigating, so the page
                // accepts taps again afterwards.
                processing = false; hideLoading()
                val outJson = JSONObject()
                outJson.put("funcTitle", "添加背景音乐")
                outJson.put("name", name)
                outJson.put("path", path)
                outJson.put("size", size)
                // If the module reports an empty kind, the result is labelled "video".
                outJson.put("kind", kind.ifEmpty { "video" })
                // The result page "toolResult" receives the title, output name, path, size and
                // kind as JSON.
                pager.acquireModule<RouterModule>("KRRouterModule")
                    .openPage("toolResult", outJson)
            }
            "onError" -> { processing = false; hideLoading(); postEvent(name.ifEmpty { "处理失败" }) }
            "onPickCancel" -> processing = false
        }
    }

    /** 开始合成背景音乐。 */
    private fun startMix() {
        // processing is set before the module call, so a second tap on the start button during the
        // mix is ignored.
        processing = true; progress = 0; showLoading("正在合成…")
        // With the defaults this passes 0.8f and 0.4f. The original-sound gain is sent even when
        // keepOrigin is false.
        ffmpegModule.mixBgm(videoPath, audioPath, keepOrigin, originVol / 100f, bgmVol / 100f)
        // Empty names are dropped from the task label, so a video name with no audio name gives a
        // one-item list.
        openTaskProcessing(this, "mixBgm", "添加背景音乐", listOf(videoName, audioName).filter { it.isNotEmpty() })
    }

    /**
     * 音量滑轨拖动：按触点横坐标占轨道宽度的比例换算音量，限定在 0..100。
     */
    fun adjustOriginTrack(panX: Float, panState: String) {
        // Without a measured width the division below would be meaningless, so the drag is
        // ignored.
        if (originTrackW <= 0f) return
        // The volume is the touch position as a share of the track width. With width 200, x 150
        // gives 0.75, so 75. An x of -20 clamps to 0, and an x of 260 clamps to 100.
        originVol = ((panX / originTrackW).coerceIn(0f, 1f) * 100).toInt()
    }

    /**
     * Same conversion for the BGM slider, using that row's own measured width.
     */
    fun adjustBgmTrack(panX: Float, panState: String) {
        if (bgmTrackW <= 0f) return
        bgmVol = ((panX / bgmTrackW).coerceIn(0f, 1f) * 100).toInt()
    }

    /** 轨道宽度：按 isOrigin 路由到对应 observable。 */
    fun getTrackWidth(isOrigin: Boolean): Float {
        // trackRow serves both sliders, and these getters let it read the observable that matches
        // isOrigin.
        return if (isOrigin) originTrackW else bgmTrackW
    }

    /** 轨道音量：按 isOrigin 路由到对应 observable。 */
    fun getTrackVolume(isOrigin: Boolean): Int {
        return if (isOrigin) originVol else bgmVol
    }

    /** 页面根视图。 */
    private fun pageBody(root: ViewContainer<*, *>) {
        // The root fills the page and is padded at the top by the status bar height.
        root.View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground)
                    paddingTop(pagerData.statusBarHeight)
                }

                headerRow(this)

                // The scroller takes the height left below the 52-unit header row.
                Scroller {
                    scrollerRows(this)
                }
                // The popup layer is built last inside the root and is handed this page.
                buildPopup(this, this@VideoMixPage)
            }
    }

    private fun headerRow(view: DivView) {
        view.Row {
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
                        color(ThemeColors.primaryText)
                    }
                }
                event {
                    // The page closes only when the pager is a BasePager; otherwise the tap does
                    // nothing.
                    click { (pager as? BasePager)?.closePage() }
                }
            }
            Text {
                attr {
                    fontSize(17f)
                    fontWeightBold()
                    color(ThemeColors.primaryText)
                    text("添加背景音乐")
                }
            }
        }
    }

    private fun scrollerRows(scroller: ScrollerView) {
        scroller.attr {
            flex(1f)
        }
        scroller.View {
            attr {
                height(16f)
            }
        }
        headerCard(scroller)
        videoSection(scroller)
        // vif re-evaluates as the paths change. The audio card appears once a video is chosen.
        scroller.vif({ videoPath.isNotEmpty() }) { audioSection(this) }
        // The mix settings and the start button both need a video and an audio path.
        scroller.vif({ videoPath.isNotEmpty() && audioPath.isNotEmpty() }) { mixSection(this) }
        scroller.vif({ videoPath.isNotEmpty() && audioPath.isNotEmpty() }) { processSection(this) }
        scroller.View {
            attr {
                height(16f)
            }
        }
    }

    /** 顶部说明卡。 */
    private fun headerCard(view: ViewContainer<*, *>) {
        view.View {
            attr {
                margin(16f)
                marginTop(0f)
                padding(16f)
                borderRadius(16f)
                backgroundLinearGradient(
                    direction = Direction.TO_BOTTOM_RIGHT,
                    ColorStop(Color(0xFF2A3140), 0f),
                    ColorStop(Color(0xFF3C465A), 1f)
                )
                boxShadow(ThemeColors.cardShadow)
            }
            Text {
                attr {
                    fontSize(16f)
                    color(ThemeColors.surface)
                    fontWeightBold()
                    text("为视频添加背景音乐")
                }
            }
            Text {
                attr {
                    marginTop(8f)
                    fontSize(12f)
                    lineHeight(18f)
                    color(Color(0xFFB0BEC5))
                    text("保留原声时双轨混音、音量可分别调节；不保留原声则直接以背景音乐替换。BGM 长于视频自动截断，短于视频自动补静音。")
                }
            }
        }
    }

    /** 视频选择区：选中后显示视频名。 */
    private fun videoSection(view: ViewContainer<*, *>) {
        view.View {
            attr {
                margin(16f)
                marginTop(0f)
                padding(24f)
                borderRadius(16f)
                backgroundColor(ThemeColors.surface)
                boxShadow(ThemeColors.cardShadow)
                allCenter()
            }
            Text {
                attr {
                    fontSize(15f)
                    // The label shows a prompt in secondary colour until a video is picked, then
                    // the video name in primary colour.
                    color(if (videoPath.isEmpty()) ThemeColors.secondaryText else ThemeColors.primaryText)
                    text(if (videoPath.isEmpty()) "点击下方按钮选择视频" else videoName)
                }
            }
            Button {
                attr {
                    marginTop(16f)
                    padding(10f, 32f, 10f, 32f)
                    borderRadius(20f)
                    backgroundLinearGradient(
                        direction = Direction.TO_BOTTOM_RIGHT,
                        ColorStop(ThemeColors.accentStart, 0f),
                        ColorStop(ThemeColors.accentEnd, 1f)
                    )
                    titleAttr {
                        text(if (videoPath.isEmpty()) "选择视频" else "重新选择")
                        fontSize(14f)
                        color(ThemeColors.surface)
                    }
                }
                event {
                    // The picked file comes back later as an onPicked event, not from this call.
                    click { if (!processing) ffmpegModule.pickVideo() }
                }
            }
        }
    }

    /** 音频选择区：点击按钮选择背景音乐。 */
    private fun audioSection(view: ViewContainer<*, *>) {
        view.View {
            attr {
                margin(16f)
                marginTop(0f)
                padding(24f)
                borderRadius(16f)
                backgroundColor(ThemeColors.surface)
                boxShadow(ThemeColors.cardShadow)
                allCenter()
            }
            Text {
                attr {
                    fontSize(15f)
                    color(if (audioPath.isEmpty()) ThemeColors.secondaryText else ThemeColors.primaryText)
                    text(if (audioPath.isEmpty()) "尚未选择背景音乐" else audioName)
                }
            }
            Button {
                attr {
                    marginTop(16f)
                    padding(10f, 32f, 10f, 32f)
                    borderRadius(20f)
                    backgroundColor(ThemeColors.neutralFill)
                    titleAttr {
                        text(if (audioPath.isEmpty()) "选择音频" else "重新选择音频")
                        fontSize(14f)
                        color(ThemeColors.primaryText)
                    }
                }
                event {
                    // The chosen audio comes back as an onAudioPicked event.
                    click { if (!processing) ffmpegModule.pickAudio() }
                }
            }
        }
    }

    /** 每条轨道：标签列、可拖动的音量滑轨、百分比列。 */
    fun trackRow(name: String, isOrigin: Boolean, panX: (Float, String) -> Unit): ViewBuilder {
        return {
            Row {
                attr {
                    marginTop(16f)
                    flexDirectionRow()
                    alignItemsCenter()
                }
                Text {
                    attr {
                        width(64f)
                        fontSize(13f)
                        color(ThemeColors.secondaryText)
                        text(name)
                    }
                }
                View {
                    attr {
                        flex(1f)
                        height(32f)
                        // The key includes the row name, so the two rows register separate tasks.
                        // A width is stored only when it is positive and differs from the stored
                        // one, which avoids needless reactive updates.
                        setPropByFrameTask("bgmTrack_$name") { frame ->
                            if (frame.width > 0) {
                                if (isOrigin) {
                                    if (frame.width != originTrackW) originTrackW = frame.width
                                } else {
                                    if (frame.width != bgmTrackW) bgmTrackW = frame.width
                                }
                            }
                        }
                    }
                    event {
                        // Each pan event passes its x and state to the callback supplied by
                        // mixSection.
                        pan { p -> panX(p.x, p.state) }
                    }
                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            top(14f)
                            // The grey rail spans the full measured width.
                            width(getTrackWidth(isOrigin))
                            height(4f)
                            borderRadius(2f)
                            backgroundColor(ThemeColors.neutralFill)
                        }
                    }
                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            top(14f)
                            // The filled part is width × volume / 100, so width 200 at 40% gives
                            // 80.
                            width(getTrackWidth(isOrigin) * getTrackVolume(isOrigin) / 100f)
                            height(4f)
                            borderRadius(2f)
                            backgroundColor(ThemeColors.accentStart)
                        }
                    }
                    View {
                        attr {
                            positionAbsolute()
                            // The 20-wide knob is centred on the end of the fill by subtracting
                            // 10, then clamped to stay on the rail. With width 200: volume 40
                            // gives 70, volume 0 gives -10 clamped to 0, and volume 100 gives 190
                            // clamped to 180. A rail narrower than 20 pins the knob at 0.
                            left((getTrackWidth(isOrigin) * getTrackVolume(isOrigin) / 100f - 10f).coerceIn(0f, maxOf(getTrackWidth(isOrigin) - 20f, 0f)))
                            top(6f)
                            width(20f)
                            height(20f)
                            borderRadius(10f)
                            backgroundColor(ThemeColors.surface)
                            boxShadow(ThemeColors.cardShadow)
                        }
                    }
                }
                Text {
                    attr {
                        width(44f)
                        fontSize(13f)
                        color(ThemeColors.primaryText)
                        textAlignRight()
                        text("${getTrackVolume(isOrigin)}%")
                    }
                }
            }
        }
    }

    /**
     * 混音设置区：保留原声开关 + 双轨音量滑轨。
     * 原声轨只在保留时显示；BGM 轨始终显示。
     */
    private fun mixSection(view: ViewContainer<*, *>) {
        view.View {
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
                    fontSize(15f)
                    fontWeightBold()
                    color(ThemeColors.primaryText)
                    text("混音设置")
                }
            }
            Row {
                attr {
                    marginTop(16f)
                    flexDirectionRow()
                }
                // Index 0 is "keep" and index 1 is "replace". A button is highlighted when
                // keepOrigin equals (i == 0).
                repeat(2) { i ->
                    View {
                        attr {
                            val selected = keepOrigin == (i == 0)
                            flex(1f)
                            margin(4f)
                            padding(top = 10f, bottom = 10f)
                            borderRadius(12f)
                            backgroundLinearGradient(
                                direction = Direction.TO_BOTTOM_RIGHT,
                                ColorStop(if (selected) ThemeColors.accentStart else ThemeColors.neutralFill, 0f),
                                ColorStop(if (selected) ThemeColors.accentEnd else ThemeColors.neutralFill, 1f)
                            )
                            allCenter()
                        }
                        Text {
                            attr {
                                fontSize(13f)
                                fontWeightBold()
                                color(if (keepOrigin == (i == 0)) ThemeColors.surface else ThemeColors.primaryText)
                                text(if (i == 0) "保留原声" else "替换原声")
                            }
                        }
                        event {
                            click {
                                // The choice is locked while a mix is running.
                                if (!processing) keepOrigin = i == 0
                            }
                        }
                    }
                }
            }
            // The original-sound slider exists only while keeping the original sound. Its volume
            // value stays in originVol when the row is hidden.
            vif({ keepOrigin }) {
                // trackRow returns a ViewBuilder, and invoke(this) builds it inside this card.
                trackRow("原声", true) { panX, panState -> adjustOriginTrack(panX, panState) }.invoke(this)
            }
            trackRow("BGM", false) { panX, panState -> adjustBgmTrack(panX, panState) }.invoke(this)
        }
    }

    /**
     * 开始合成按钮卡（视频与音频都选好后显示），合成中按钮显示进度。
     */
    private fun processSection(view: ViewContainer<*, *>) {
        view.View {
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
                        direction = Direction.TO_BOTTOM,
                        ColorStop(ThemeColors.mixButtonStart, 0f),
                        ColorStop(ThemeColors.accentEnd, 1f)
                    )
                    titleAttr {
                        // While processing, the button shows the progress from onProgress instead
                        // of its normal title.
                        text(if (processing) "处理中 ${progress}%" else "开始合成")
                        fontSize(16f)
                        color(ThemeColors.surface)
                        fontWeightBold()
                    }
                }
                event {
                    // This button exists only when both paths are set, so startMix always receives
                    // a video and an audio path.
                    click { if (!processing) startMix() }
                }
            }
        }
    }
}
