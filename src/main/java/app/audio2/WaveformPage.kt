/*
 * Lets the user pick an audio file and have the native media module render a waveform image from
 * it. created() registers onMediaEvent as the module's listener, so the picker result, progress,
 * completion and errors all come back through that one callback. A picked file fills srcPath and
 * srcName, which makes the generate button appear. Clicking it calls startGeneration, which sets
 * processing until onDone or onError clears it. While processing is set, both the picker row and
 * the button ignore taps.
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
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

// ================================================================
// 音频波形图生成
// ================================================================
class WaveformPage : BasePager() {
    /**
     * Observable so the choice row and the vif block re-evaluate when a pick arrives; an empty
     * value means no audio is chosen, and the generate button stays hidden.
     */
    internal var srcPath: String by observable("")
    private var srcName: String by observable("")
    /**
     * Set by startGeneration and cleared only by the onDone or onError events. While true, the
     * button title reads "生成中…".
     */
    internal var processing: Boolean by observable(false)

    /**
     * Looked up lazily on first use, which is the setListener call in created().
     */
    private val mediaModule: NativeMediaModule by lazy { pager.acquireModule("NativeMediaModule") as NativeMediaModule }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            Page(ctx)
        }
    }

    override fun created() {
        super.created()
        mediaModule.setListener(::onMediaEvent)
    }

    /**
     * Every event goes to dispatchTaskEvent first, before any page state changes. For
     * onAudioPicked, path and name describe the chosen source; for onDone, they describe the
     * generated output. Events not listed in the when block change nothing here.
     */
    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        dispatchTaskEvent("waveform", event, progress, path, name, size, kind)
        when (event) {
            "onAudioPicked" -> { srcPath = path; srcName = name }
            "onProgress" -> setLoadingText("生成中 $progress%")
            "onDone" -> {
                // Cleared before navigating, so the button is active again if the user comes back
                // to this page.
                processing = false
                hideLoading()
                // The output file's name, path, size and kind from the event are bundled with a
                // title and passed to the toolResult route.
                val payload = JSONObject().apply {
                    put("funcTitle", "波形图生成")
                    put("name", name); put("path", path); put("size", size); put("kind", kind)
                }
                (pager.acquireModule("KRRouterModule") as RouterModule).openPage("toolResult", payload)
            }
            "onError" -> {
                // Reset in the same way as onDone, so a failed run can be retried straight away.
                processing = false
                hideLoading()
                // name 为空时显示默认错误提示
                postEvent(name.ifEmpty { "生成失败" })
            }
            "onPickCancel" -> Unit
        }
    }

    /**
     * Reached only from the button, which exists only when srcPath is non-empty and acts only when
     * processing is false. The source therefore always has a path here.
     */
    private fun startGeneration() {
        processing = true
        showLoading("正在生成…")
        mediaModule.waveformImage(srcPath)
        openTaskProcessing("waveform", "波形图生成", listOf(srcName))
    }

    private fun ViewContainer<*, *>.Page(page: WaveformPage) {
        View {
            attr {
                flex(1f); backgroundColor(ThemeColors.background()); paddingTop(page.pagerData.statusBarHeight)
            }
            Row {
                attr { height(52f); backgroundColor(ThemeColors.surface()); flexDirectionRow(); alignItemsCenter() }
                Button {
                    attr { size(52f, 52f); allCenter(); titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) } }
                    // The safe cast means the tap does nothing if pager is not a BasePager.
                    event { click { (pager as? BasePager)?.closePage() } }
                }
                Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("波形图生成") } }
            }
            Scroller {
                attr { flex(1f) }
                View { attr { height(16f) } }
                View {
                    attr {
                        margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                        backgroundLinearGradient(
                            Direction.TO_BOTTOM_RIGHT,
                            ColorStop(Color(0xFF2A3140.toLong()), 0f),
                            ColorStop(Color(0xFF3C465A.toLong()), 1f)
                        )
                        boxShadow(ThemeColors.cardShadow())
                    }
                    Text { attr { fontSize(16f); color(ThemeColors.surface()); fontWeightBold(); text("音频波形一键出图") } }
                    Text {
                        attr {
                            marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5.toLong()))
                            text("按波形生成 1080×1080 声波图（青色），适合做播客封面、电台分享图。")
                        }
                    }
                }
                // The last lambda calls pickAudio only when no generation is running. The chosen
                // file comes back as the onAudioPicked event.
                ChoiceRow(
                    page,
                    "音频",
                    { page.srcName },
                    { page.srcPath.isNotEmpty() },
                    { if (!page.processing) page.mediaModule.pickAudio() }
                )
                // Shown only after an audio file has been picked.
                vif({ page.srcPath.isNotEmpty() }) {
                    View {
                        attr { margin(16f); marginTop(0f) }
                        Button {
                            attr {
                                flex(1f); height(50f); borderRadius(25f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM,
                                    ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f)
                                )
                                titleAttr { text(if (page.processing) "生成中…" else "生成波形图"); fontSize(16f); color(ThemeColors.surface()); fontWeightBold() }
                            }
                            // The processing check blocks a second generation from starting while
                            // one is still running.
                            event { click { if (!page.processing) page.startGeneration() } }
                        }
                    }
                }
                View { attr { height(16f) } }
            }
            buildPopup(page)
        }
    }

    companion object
}
