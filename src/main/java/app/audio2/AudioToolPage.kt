/*
 * Builds a page where the user picks an audio file, chooses one of four channel modes from
 * ChannelModeOptions.modes, and starts a native conversion through NativeMediaModule. Four
 * observable fields (srcPath, srcName, modeIndex, processing) hold all page state, and the view
 * tree reads them to show the mode card, the selected chip and the button label. created()
 * registers one listener that handles pick, progress, done and error events for the whole page. A
 * conversion runs from startProcessing() until onDone or onError clears processing; onDone then
 * opens the result page with the output file's details.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.layout.Row

/**
 * 声道工具
 */
class AudioToolPage : BasePager() {

    /**
     * Empty means no audio has been picked yet. It is set only by the onAudioPicked event, and
     * both the choice row and the vif check it with isNotEmpty.
     */
    internal var srcPath by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Shown in the audio choice row and passed to openTaskProcessing as a one-item list.
     */
    private var srcName by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Indexes ChannelModeOptions.modes, and the chips set it to 0 through 3. For example, tapping
     * the fourth chip sets 3, so startProcessing sends modes[3].first to the native side.
     */
    internal var modeIndex by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Set true in startProcessing and set false only by onDone or onError. While it is true, the
     * start button and the audio picker ignore taps, and the button title changes.
     */
    internal var processing by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * Lazy, so the module is acquired on first use; created() touches it when it sets the
     * listener.
     */
    private val mediaModule by lazy {
        pager.acquireModule<NativeMediaModule>("NativeMediaModule")
    }

    companion object

    private fun stylePageBody(attr: DivAttr) {
        attr.flex(1f)
        attr.backgroundColor(ThemeColors.pageBackground())
        // Status-bar padding keeps the toolbar below the system status bar.
        attr.paddingTop(pagerData.statusBarHeight)
    }

    private fun styleToolbar(attr: ContainerAttr) {
        attr.height(52f)
        attr.backgroundColor(ThemeColors.white())
        attr.flexDirectionRow()
        attr.alignItemsCenter()
    }

    private fun styleBackButton(attr: ButtonAttr) {
        attr.size(52f, 52f)
        attr.allCenter()
        attr.titleAttr {
            text("‹")
            fontSize(28f)
            color(ThemeColors.textPrimary())
        }
    }

    private fun styleTitle(attr: TextAttr) {
        attr.fontSize(17f)
        attr.fontWeightBold()
        attr.color(ThemeColors.textPrimary())
        attr.text("声道工具")
    }

    private fun styleSpacer(attr: DivAttr) { attr.height(16f) }

    private fun styleHeader(attr: DivAttr) {
        attr.margin(16f)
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

    private fun styleHeaderTitle(attr: TextAttr) {
        attr.fontSize(16f)
        attr.color(ThemeColors.white())
        attr.fontWeightBold()
        attr.text("单双声道自由切换")
    }

    private fun styleHeaderDesc(attr: TextAttr) {
        attr.marginTop(8f)
        attr.fontSize(12f)
        attr.lineHeight(18f)
        attr.color(Color(0xFFB0BEC5))
        attr.text("提取左 / 右声道素材、立体声转单声道、左右互换修正声道反了的问题。")
    }

    private fun styleSourceCard(attr: DivAttr) {
        attr.margin(16f)
        attr.marginTop(0f)
        attr.padding(16f)
        attr.borderRadius(16f)
        attr.backgroundColor(ThemeColors.white())
        attr.boxShadow(ThemeColors.cardShadow())
    }

    private fun styleSourceTitle(attr: TextAttr) {
        attr.fontSize(15f)
        attr.fontWeightBold()
        attr.color(ThemeColors.textPrimary())
        attr.text("声道模式")
    }

    private fun styleModeRow(attr: ContainerAttr) {
        attr.flexDirectionRow()
    }

    private fun styleExtraModeRow(attr: ContainerAttr) {
        attr.flexDirectionRow()
    }

    private fun styleActionSection(attr: DivAttr) {
        attr.margin(16f)
        attr.marginTop(0f)
    }

    private fun styleStartButton(attr: ButtonAttr) {
        attr.flex(1f)
        attr.height(50f)
        attr.borderRadius(25f)
        attr.backgroundLinearGradient(
            Direction.TO_BOTTOM,
            ColorStop(ThemeColors.primaryGradientStart(), 0f),
            ColorStop(ThemeColors.primaryGradientEnd(), 1f),
        )
        attr.titleAttr {
            // The label depends on processing: the in-progress text while a conversion runs, the
            // start text otherwise.
            text(if (processing) "处理中…" else "开始转换")
            fontSize(16f)
            color(ThemeColors.white())
            fontWeightBold()
        }
    }

    private fun styleBottomSpacer(attr: DivAttr) { attr.height(16f) }

    override fun body(): ViewBuilder {
        // The returned builder lambda runs with the page's root container as receiver and hands it
        // to buildPage.
        return { buildPage(this) }
    }

    /**
     * The order matters. processing is set first so further taps are ignored, then the loading
     * overlay appears, then the native call starts, then the task-processing page opens. The start
     * button exists only under the srcPath vif, so srcPath is non-empty here.
     */
    private fun startProcessing() {
        processing = true
        showLoading("正在处理…")
        // Each entry in modes is a pair. first is the mode value sent to channelAudio, and second
        // is the chip label used when the chips are built.
        val mode = ChannelModeOptions.modes[modeIndex].first
        mediaModule.channelAudio(srcPath, mode)
        openTaskProcessing("audioChannel", "声道工具", listOf(srcName))
    }

    override fun created() {
        super.created()
        // Every event is first forwarded to dispatchTaskEvent under the "audioChannel" task key
        // and then handled here. e is the event name, and ec carries the percentage on onProgress.
        // path, name, size and kind describe the picked or produced file.
        mediaModule.setListener { e, ec, path, name, size, kind ->
            dispatchTaskEvent(this, "audioChannel", e, ec, path, name, size, kind)
            when (e) {
                "onAudioPicked" -> {
                    // A new pick replaces both the path and the display name. The mode card and
                    // start button appear once srcPath becomes non-empty.
                    srcPath = path
                    srcName = name
                }
                "onPickCancel" -> {}
                "onProgress" -> setLoadingText("处理中 $ec%")
                "onDone" -> {
                    // Clears the busy state and overlay first. It then packs the output file's
                    // name, path, size and kind, plus the tool title, into a JSON object and opens
                    // the toolResult page through the router.
                    processing = false
                    hideLoading()
                    val data = JSONObject()
                    data.put("funcTitle", "声道工具")
                    data.put("name", name)
                    data.put("path", path)
                    data.put("size", size)
                    data.put("kind", kind)
                    pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", data)
                }
                "onError" -> {
                    processing = false
                    hideLoading()
                    // On errors, name carries the message. An empty name falls back to a generic
                    // failure text.
                    postEvent(name.ifEmpty { "处理失败" })
                }
            }
        }
    }

    /**
     * Builds a toolbar row and a scroller. The scroller holds the header, the audio choice row,
     * the conditional mode card and start button, and a bottom spacer. The popup layer is added
     * last inside the root view so it sits above the other content.
     */
    private fun buildPage(parent: ViewContainer<*, *>) {
        parent.View {
            attr { stylePageBody(this) }
            // Toolbar
            Row {
                attr { styleToolbar(this) }
                Button {
                    attr { styleBackButton(this) }
                    // With the as? cast, the click does nothing unless pager is a BasePager.
                    event { click { (pager as? BasePager)?.closePage() } }
                }
                Text {
                    attr { styleTitle(this) }
                }
            }
            Scroller {
                attr {
                    flex(1f)
                }
                View {
                    attr { styleSpacer(this) }
                }
                // Header
                View {
                    attr { styleHeader(this) }
                    Text {
                        attr { styleHeaderTitle(this) }
                    }
                    Text {
                        attr { styleHeaderDesc(this) }
                    }
                }

                // 音频素材选择
                ChoiceRow.renderChoiceRow(this, this@AudioToolPage,
                    label = "音频",
                    name = { srcName },
                    picked = { srcPath.isNotEmpty() },
                    onPick = { if (!processing) mediaModule.pickAudio() },
                )

                // The mode card and start button are built only while an audio path is set, so
                // conversion can only start after a pick.
                vif({ srcPath.isNotEmpty() }) {
                    // 声道模式
                    View {
                        attr { styleSourceCard(this) }
                        Text {
                            attr { styleSourceTitle(this) }
                        }
                        Row {
                            attr { styleModeRow(this) }
                            // Each chip's selectedProvider compares modeIndex with its own index,
                            // so exactly one chip shows as selected.
                            renderChip(this@AudioToolPage, ChannelModeOptions.modes[0].second, selectedProvider = { modeIndex == 0 }, onClick = { modeIndex = 0 })
                            renderChip(this@AudioToolPage, ChannelModeOptions.modes[1].second, selectedProvider = { modeIndex == 1 }, onClick = { modeIndex = 1 })
                            renderChip(this@AudioToolPage, ChannelModeOptions.modes[2].second, selectedProvider = { modeIndex == 2 }, onClick = { modeIndex = 2 })
                        }
                        Row {
                            attr { styleExtraModeRow(this) }
                            // The fourth mode sits alone on a second row and follows the same
                            // index-based selection as the first three.
                            renderChip(this@AudioToolPage, ChannelModeOptions.modes[3].second, selectedProvider = { modeIndex == 3 }, onClick = { modeIndex = 3 })
                        }
                    }
                    // 操作按钮
                    View {
                        attr { styleActionSection(this) }
                        Button {
                            attr { styleStartButton(this) }
                            event {
                                click {
                                    // Guards against starting a second conversion while one is
                                    // still running.
                                    if (!processing) startProcessing()
                                }
                            }
                        }
                    }
                }

                // Keeps a gap between the last card and the end of the scroller.
                View {
                    attr { styleBottomSpacer(this) }
                }
            }

            // 全局处理与提示浮层
            buildPopup(this, this@AudioToolPage)
        }
    }
}
