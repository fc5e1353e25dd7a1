package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * 静音切除页面：选择音频后按所选力度自动去除无声段落
 */
class SilenceCutPage : BasePager() {

    /**
     * Path of the chosen audio. It stays empty until an onAudioPicked event arrives, and while it
     * is empty the strength card and start button are not rendered.
     */
    internal var srcPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var srcName by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Index into ForceLevels.levels. The chips only ever set it to 0, 1 or 2, and it starts at 1,
     * the middle option. startProcessing reads the first element of that pair as the value passed
     * to silenceCut.
     */
    internal var thresholdIndex by observable(ObservableThreadSafetyMode.NONE, 1)
    /**
     * Set to true by startProcessing and back to false only by onDone or onError. While it is
     * true, taps on the pick row and the start button are ignored, and the button shows its
     * in-progress label.
     */
    internal var processing by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * The module is resolved on first access, which is the setListener call in created.
     */
    private val mediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // The listener is registered before the body's handlers can call pickAudio or silenceCut,
        // so every pick, progress, done and error event reaches onMediaEvent.
        mediaModule.setListener(::onMediaEvent)
    }

    override fun body(): ViewContainer<*, *>.() -> Unit = {
        View {
            attr {
                flex(1f)
                backgroundColor(ThemeColors.pageBackground)
                // The status bar height is added as top padding so the title row sits below the
                // system bar.
                paddingTop(this@SilenceCutPage.pagerData.statusBarHeight)
            }
            Row { attr { height(52f); backgroundColor(ThemeColors.primaryColor); flexDirectionRow(); alignItemsCenter() }
                Button {
                    attr { size(52f, 52f); allCenter()
                        titleAttr { text("‹"); fontSize(28f); color(ThemeColors.titleColor) }
                    }
                    // If the pager is not a BasePager, the safe cast yields null and the tap does
                    // nothing.
                    event { click { (pager as? BasePager)?.closePage() } }
                }
                Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.titleColor); text("静音切除") } }
            }
            Scroller {
                attr { flex(1f) }
                View { attr { height(16f) } }
                View { attr {
                    margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                    backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                    boxShadow(ThemeColors.cardShadow)
                }
                    Text { attr { fontSize(16f); color(ThemeColors.primaryColor); fontWeightBold(); text("自动剪掉无声段落") } }
                    Text { attr { marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5)); text("识别录音里的空白与停顿并自动去除，口播、朗读、网课录音更紧凑；段间保留 0.3 秒过渡，不会太生硬。") } }
                }
                // The name and picked values are passed as lambdas, so current values are read at
                // call time rather than fixed once. Picking is blocked while processing so the
                // source cannot change during a running job.
                ChoiceRow.renderChoiceRow(this, this@SilenceCutPage,
                    label = "音频", name = { srcName }, picked = { srcPath.isNotEmpty() },
                    onPick = { if (!processing) mediaModule.pickAudio() })
                vif({ srcPath.isNotEmpty() }) {
                    View {
                        attr { margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundColor(ThemeColors.primaryColor); boxShadow(ThemeColors.cardShadow)
                        }
                        Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.titleColor); text("切除力度") } }
                        // 三档切除力度，对应 ForceLevels.levels 的前三项
                        Row {
                            attr { flexDirectionRow() }
                            // Each chip compares thresholdIndex with its own index, so at most one
                            // chip reports itself as selected.
                            ChipBuilder.renderChip(this, this@SilenceCutPage,
                                label = ForceLevels.levels[0].second, selectedProvider = { thresholdIndex == 0 },
                                onClick = { thresholdIndex = 0 })
                            ChipBuilder.renderChip(this, this@SilenceCutPage,
                                label = ForceLevels.levels[1].second, selectedProvider = { thresholdIndex == 1 },
                                onClick = { thresholdIndex = 1 })
                            ChipBuilder.renderChip(this, this@SilenceCutPage,
                                label = ForceLevels.levels[2].second, selectedProvider = { thresholdIndex == 2 },
                                onClick = { thresholdIndex = 2 })
                        }
                        Text { attr { marginTop(8f); fontSize(12f); lineHeight(18f); color(ThemeColors.subtitleColor); text("力度强会连轻微底噪一起切掉；担心误切就选「力度轻」。") } }
                    }
                    View {
                        attr { margin(16f); marginTop(0f) }
                        Button {
                            attr { flex(1f); height(50f); borderRadius(25f)
                                backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.gradientStart, 0f), ColorStop(ThemeColors.gradientEnd, 1f))
                                // The label is computed from processing, so it switches between
                                // the idle text and the in-progress text as that flag changes.
                                titleAttr { text(if (processing) "处理中…" else "开始切除"); fontSize(16f)
                                    color(ThemeColors.primaryColor); fontWeightBold()
                                }
                            }
                            // The guard stops a second silenceCut call while one is running.
                            // startProcessing sets processing before anything else.
                            event { click { if (!processing) startProcessing() } }
                        }
                    }
                }
                View { attr { height(16f) } }
            }
            // The popup builder is placed last inside the root view, after the title bar and
            // scroller.
            buildPopup(this@SilenceCutPage)
        }
    }

    /**
     * The processing flag is set first so repeated taps are ignored. Then the loading overlay is
     * shown and the native call starts. For example, with thresholdIndex 1, levels[1].first is
     * sent. The task is registered under "silenceCut", the same key used in dispatchTaskEvent.
     */
    private fun startProcessing() {
        processing = true
        showLoading("正在处理…")
        mediaModule.silenceCut(srcPath, ForceLevels.levels[thresholdIndex].first)
        openTaskProcessing("silenceCut", "静音切除", listOf(srcName))
    }

    // 原生媒体模块回调：选取、进度、完成与失败
    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every module event, including picks, is forwarded under the "silenceCut" key before this
        // page handles it.
        dispatchTaskEvent("silenceCut", event, progress, path, name, size, kind)
        when (event) {
            "onAudioPicked" -> { srcPath = path; srcName = name }
            "onPickCancel" -> {}
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // The flag is cleared and the overlay hidden before leaving, so the page is usable
                // when the user navigates back.
                processing = false
                hideLoading()
                // The result fields from the event are copied into the data passed to the
                // toolResult page.
                val data = JSONObject().apply {
                    put("funcTitle", "静音切除")
                    put("name", name)
                    put("path", path)
                    put("size", size)
                    put("kind", kind)
                }
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", data)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // On error, name carries the message. An empty name falls back to the generic
                // failure text.
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }
}
