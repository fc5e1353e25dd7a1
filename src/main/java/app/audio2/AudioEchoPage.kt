/*
 * Lets the user pick an audio file, choose one of three reverb presets and run native echo
 * processing, then opens a result page with the output. `created` registers `onMediaEvent` as the
 * native module's listener, so picks, progress, completion and errors all come back through that
 * one callback. The observable fields are the shared state: the callback and click handlers write
 * them, and the view builders read them to show the preset card, the button label and the loading
 * text. `processing` stays true from `startProcessing` until an `onDone` or `onError` event
 * arrives.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class AudioEchoPage : BasePager() {

    /**
     * An empty string means no file has been picked yet; the preset card and the start button both
     * check for that.
     */
    internal var srcPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var srcName by observable(ObservableThreadSafetyMode.NONE, "")
    // 预设索引
    internal var presetIndex by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Blocks a second start, and also blocks picking another file, while a job runs. Only the
     * `onDone` and `onError` events set it back to false.
     */
    internal var processing by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * Lazy, so the module is acquired on first use, which is the listener registration in
     * `created`.
     */
    private val mediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // The listener has to be in place before `pickAudio` or `echoAudio` is called, or their
        // results never reach this page.
        mediaModule.setListener(::onMediaEvent)
    }

    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event, including a cancelled pick, goes to the shared task tracker first; the
        // `when` below handles only this page's UI.
        dispatchTaskEvent("audioEcho", event, progress, path, name, size, kind)
        // For onError, name carries the message text, and a built-in text is used when it is empty.
        when (event) {
            "onPickCancel" -> {}
            "onAudioPicked" -> { srcPath = path; srcName = name }
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // Clearing `processing` before routing puts the button label back to "开始处理" if the
                // user comes back to this page.
                processing = false; hideLoading()
                val params = JSONObject().apply {
                    put("funcTitle", "回声混响"); put("name", name); put("path", path); put("size", size); put("kind", kind)
                }
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", params)
            }
            "onError" -> { processing = false; hideLoading(); postEvent(name.ifEmpty { "处理失败" }) }
        }
    }


    private fun startProcessing() {
        processing = true
        showLoading("正在处理…")
        // Each preset is a pair: `first` is the code sent to the native side and `second` is the
        // chip label. For example, `presetIndex` 2 sends `presets[2].first`.
        val code = ReverbPresets.presets[presetIndex].first
        mediaModule.echoAudio(srcPath, code)
        // Registers the task under the same "audioEcho" key that `onMediaEvent` uses when it
        // dispatches events.
        openTaskProcessing("audioEcho", "回声混响", listOf(srcName))
    }

    override fun body(): ViewBuilder {
        return {
            View { attr { flex(1f); backgroundColor(ThemeColors.pageBackground()); paddingTop(pagerData.statusBarHeight) }
                Row {
                    attr { height(52f); backgroundColor(ThemeColors.surface()); flexDirectionRow(); alignItemsCenter() }
                    Button {
                        attr { size(52f, 52f); allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                        }
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("回声混响") } }
                }
                Scroller {
                    attr { flex(1f) }

                    View { attr { height(16f) } }

                    View {
                        attr { margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                            boxShadow(ThemeColors.cardShadow()) }
                        Text { attr { fontSize(16f); color(ThemeColors.surface()); fontWeightBold(); text("给声音加点空间感") } }
                        Text { attr { marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5))
                            text("干音秒变氛围感：卡拉OK微回声日常耐听，音乐厅适合演唱，山谷回声玩梗整活。") } }
                    }

                    // The lambdas re-read `srcName` and `srcPath` on each render. Taps are ignored
                    // while a job is running.
                    ChoiceRow(this@AudioEchoPage, "音频", { srcName }, { srcPath.isNotEmpty() }) { if (!processing) mediaModule.pickAudio() }

                    // The preset card appears only after `onAudioPicked` has set a path.
                    vif({ srcPath.isNotEmpty() }) {
                        View {
                            attr { margin(16f); marginTop(0f); padding(16f); borderRadius(16f); backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.cardShadow()) }
                            Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary()); text("空间风格") } }
                            Row {
                                attr { flexDirectionRow() }
                                // The indices are written out as 0 to 2, so
                                // `ReverbPresets.presets` must have at least three entries or
                                // rendering fails.
                                renderChip(this@AudioEchoPage, ReverbPresets.presets[0].second, { presetIndex == 0 }) { presetIndex = 0 }
                                renderChip(this@AudioEchoPage, ReverbPresets.presets[1].second, { presetIndex == 1 }) { presetIndex = 1 }
                                renderChip(this@AudioEchoPage, ReverbPresets.presets[2].second, { presetIndex == 2 }) { presetIndex = 2 }
                            }
                        }
                    }

                    View {
                        attr { margin(16f); marginTop(0f) }
                        Button {
                            attr { flex(1f); height(50f); borderRadius(25f)
                                backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.primaryStart(), 0f), ColorStop(ThemeColors.primaryEnd(), 1f))
                                titleAttr { text(if (processing) "处理中…" else "开始处理"); fontSize(16f); color(ThemeColors.surface()); fontWeightBold() }
                            }
                            // Both checks are needed: a run needs a picked file, and a tap during
                            // a job must not start a second one.
                            event { click { if (!processing && srcPath.isNotEmpty()) startProcessing() } }
                        }
                    }

                    View { attr { height(16f) } }
                }
                // The popup is built last, inside the root view, after all the page content.
                buildPopup(this@AudioEchoPage)
            }
        }
    }
}
