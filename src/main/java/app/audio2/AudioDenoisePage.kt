/*
 * Lets the user pick an audio file, choose one of three denoise strengths and start a native
 * denoise job, then opens a result page when the job finishes. Actions go out through mediaModule,
 * and every reply (pick, progress, done, error) comes back through the single listener registered
 * in created(). srcPath and srcName change only when a pick event arrives. The processing flag is
 * set in startDenoise and cleared on done or error, and while it is set, taps on both the choice
 * row and the start button are ignored.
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
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/** 音频降噪 */
class AudioDenoisePage : BasePager() {

    /**
     * An empty path means nothing has been picked yet; this hides the strength card and blocks the
     * start button.
     */
    internal var srcPath by observable("")
    private var srcName by observable("")
    /**
     * Selected chip index, 0..2, starting at 1; it is sent to the native side shifted up by one.
     */
    internal var levelIndex by observable(1) // 0 轻度 / 1 标准 / 2 强化
    /**
     * True from startDenoise until an onDone or onError event arrives; the start button's label
     * reads it reactively.
     */
    internal var processing by observable(false)

    /**
     * Acquired lazily, and first touched in created() when the listener is registered.
     */
    private val mediaModule: NativeMediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // Routes every callback from the module to onMediaEvent for the life of the page.
        mediaModule.setListener(::onMediaEvent)
    }

    /**
     * Each event is first forwarded to dispatchTaskEvent under "audioDenoise", the same key
     * openTaskProcessing uses, and then handled locally. Event names not listed below fall through
     * the when with no effect. For onError the name argument carries the message, and "处理失败" is
     * shown when it is empty.
     */
    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        dispatchTaskEvent("audioDenoise", event, progress, path, name, size, kind)
        when (event) {
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // Processing is cleared before navigating, so the buttons respond again if the
                // user returns to this page.
                processing = false; hideLoading()
                // The result page gets the title plus the output file's name, path, size and kind,
                // all taken from the event.
                val p = JSONObject()
                p.put("funcTitle", "音频降噪")
                p.put("name", name); p.put("path", path); p.put("size", size); p.put("kind", kind)
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", p)
            }
            "onError" -> { processing = false; hideLoading(); postEvent(name.ifEmpty { "处理失败" }) }
            "onPickCancel" -> Unit
            "onAudioPicked" -> { srcPath = path; srcName = name }
        }
    }

    /**
     * Callers must already have checked that no job is running and that a file is picked; this
     * method does not check again.
     */
    private fun startDenoise() {
        processing = true
        showLoading("正在处理…")
        // The native level is 1-based: levelIndex 0 is sent as 1, and the default 1 (标准) is sent
        // as 2.
        mediaModule.denoiseAudio(srcPath, levelIndex + 1)   // 1轻度/2标准/3强化
        // The task is registered with the picked file's name as its only entry.
        openTaskProcessing("audioDenoise", "音频降噪", listOf(srcName))
    }

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f); backgroundColor(ThemeColors.pageBackground()); paddingTop(pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f); backgroundColor(ThemeColors.white()); flexDirectionRow(); alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f); allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                        }
                        event {
                            click {
                                (pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("音频降噪") } }
                }
                Scroller {
                    attr { flex(1f) }

                    View { attr { height(16f) } }

                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                text(
                                    "修复录音底噪"
                                ); fontSize(16f); color(ThemeColors.white()); fontWeightBold()
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5))
                                text("对环境底噪、电流声做频域降噪；建议先选「轻度」，降噪过强可能损伤音质。")
                            }
                        }
                    }

                    // 选择音频
                    renderChoiceRow(this@AudioDenoisePage, "音频", { srcName }, { srcPath.isNotEmpty() }, { if (!processing) mediaModule.pickAudio() })

                    // The strength card appears only once a file has been picked.
                    vif({ srcPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                                backgroundColor(ThemeColors.white()); boxShadow(ThemeColors.cardShadow())
                            }
                            Text { attr { text("降噪强度"); fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary()) } }
                            Row {
                                attr { flexDirectionRow() }
                                // Each chip stores its index in levelIndex and shows as selected
                                // when the two match, so exactly one chip is highlighted at a
                                // time.
                                renderChip(this@AudioDenoisePage, "轻度", { levelIndex == 0 }) { levelIndex = 0 }
                                renderChip(this@AudioDenoisePage, "标准", { levelIndex == 1 }) { levelIndex = 1 }
                                renderChip(this@AudioDenoisePage, "强化", { levelIndex == 2 }) { levelIndex = 2 }
                            }
                        }
                    }

                    // 开始降噪
                    View {
                        attr { margin(16f); marginTop(0f) }
                        Button {
                            attr {
                                flex(1f); height(50f); borderRadius(25f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM,
                                    ColorStop(ThemeColors.primaryGradientStart(), 0f),
                                    ColorStop(ThemeColors.primaryGradientEnd(), 1f)
                                )
                                // The label switches to "处理中…" while processing is true and
                                // switches back when an onDone or onError event clears it.
                                titleAttr { text(if (processing) "处理中…" else "开始降噪"); fontSize(16f); color(ThemeColors.white()); fontWeightBold() }
                            }
                            event {
                                click {
                                    // Taps are ignored while a job is running or before a file
                                    // exists, which prevents a second native job from starting.
                                    if (!processing && srcPath.isNotEmpty()) startDenoise()
                                }
                            }
                        }
                    }

                    View { attr { height(16f) } }
                }

                buildPopup(this@AudioDenoisePage)
            }
        }
    }

    companion object
}
