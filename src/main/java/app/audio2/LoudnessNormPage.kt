/*
 * This page lets the user pick one audio clip, has the native media module normalize its loudness,
 * and opens the toolResult page with the output. The observable fields srcPath, srcName and
 * processing hold the page state, and body() reads them. The listener registered in created() is
 * the only place that receives picks, progress, completion and errors back from the module. Calls
 * to pickAudio and normalizeAudio rely on that listener to report their results. The processing
 * flag is set by startNormalize and cleared by onDone or onError, and it gates both the pick and
 * start actions.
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
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * 响度标准化：选一段音频统一到广播标准响度（loudnorm），完成后跳转结果页。
 */
internal class LoudnessNormPage : BasePager() {
    /**
     * An empty srcPath means no clip is chosen yet. The start button stays hidden until it is
     * non-empty, and this path is what normalizeAudio receives.
     */
    internal var srcPath by observable("")
    private var srcName by observable("")
    /**
     * This flag is true from startNormalize until the listener sees onDone or onError. While it is
     * true, taps on the pick row and start button are ignored.
     */
    internal var processing by observable(false)

    /**
     * The module is acquired on first access, which is the setListener call in created().
     */
    private val mediaModule by lazy { acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // Every module event is first forwarded to dispatchTaskEvent under the "loudnorm" tag, and
        // only then handled by this page.
        mediaModule.setListener { event, percent, path, name, size, kind ->
            dispatchTaskEvent("loudnorm", event, percent, path, name, size, kind)
            when (event) {
                "onAudioPicked" -> {
                    // The path controls whether the start button is visible. The name labels the
                    // row and is the entry passed to openTaskProcessing.
                    srcPath = path
                    srcName = name
                }
                "onProgress" -> setLoadingText("处理中 $percent%")
                "onDone" -> {
                    // Processing is cleared before navigating, so the pick and start buttons work
                    // again if the user comes back to this page.
                    processing = false
                    hideLoading()
                    // The result payload combines a fixed function title with the listener's name,
                    // path, size and kind for the output file.
                    val p = JSONObject().also {
                        it.put("funcTitle", "响度标准化")
                        it.put("name", name)
                        it.put("path", path)
                        it.put("size", size)
                        it.put("kind", kind)
                    }
                    acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", p)
                }
                "onError" -> {
                    processing = false
                    hideLoading()
                    // On error the name argument is shown as the message, and an empty one falls
                    // back to a generic failure text.
                    showToast(name.ifEmpty { "处理失败" })
                }
                else -> {}
            }
        }
    }

    /**
     * Processing is set first so repeat taps are ignored. Then the loading overlay appears, the
     * native job starts, and the task is registered with the clip name. The result arrives later
     * through the listener.
     */
    private fun startNormalize() {
        processing = true
        showLoading("正在处理…")
        mediaModule.normalizeAudio(srcPath)
        openTaskProcessing("loudnorm", "响度标准化", listOf(srcName))
    }

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f); backgroundColor(ThemeColors.pageBackground())
                    // This offsets the content below the status bar.
                    paddingTop(this@LoudnessNormPage.pagerData.statusBarHeight)
                }

                // 顶栏
                Row {
                    attr { height(52f); backgroundColor(ThemeColors.surface()); flexDirectionRow(); alignItemsCenter() }
                    Button {
                        attr {
                            size(52f, 52f); allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                        }
                        // The page closes only if the pager is a BasePager; otherwise the tap does
                        // nothing.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("响度标准化") } }
                }

                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }

                    // 介绍卡
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text { attr { fontSize(16f); color(ThemeColors.surface()); fontWeightBold(); text("一键统一音量响度") } }
                        Text {
                            attr {
                                marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5))
                                text("按广播标准（-16 LUFS）自动调整响度，素材音量忽大忽小、录音过轻过大都能拉齐。")
                            }
                        }
                    }

                    // 选音频
                    renderChoiceRow(
                        this@LoudnessNormPage,
                        "音频",
                        { srcName }, { srcPath.isNotEmpty() },
                        onPick = { if (!processing) mediaModule.pickAudio() }
                    )

                    // 开始处理
                    vif({ srcPath.isNotEmpty() }) {
                        View {
                            attr { margin(16f); marginTop(0f) }
                            Button {
                                attr {
                                    flex(1f); height(50f); borderRadius(25f)
                                    backgroundLinearGradient(Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.accent(), 0f), ColorStop(ThemeColors.accentDark(), 1f))
                                    titleAttr {
                                        // The label switches to the in-progress text while a job
                                        // is running.
                                        text(if (processing) "处理中…" else "开始标准化")
                                        fontSize(16f); color(ThemeColors.surface()); fontWeightBold()
                                    }
                                }
                                // This guard keeps a second normalization from starting while one
                                // is running.
                                event { click { if (!processing) startNormalize() } }
                            }
                        }
                    }

                    View { attr { height(16f) } }
                }

                buildPopup(this@LoudnessNormPage)
            }
        }
    }

    companion object

}
