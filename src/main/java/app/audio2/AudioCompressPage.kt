/*
 * Lets the user pick an audio file through the native media module, choose one of three
 * compression presets, and start compression, with progress, completion and errors coming back as
 * events through one listener. State lives in observable properties so the view re-renders:
 * srcPath decides whether the settings card and start button are shown, presetIndex marks the
 * selected chip, and processing blocks repeated picks and starts. The listener is registered in
 * created(), and results of pick and compress calls arrive through onMediaEvent. On completion the
 * page opens toolResult with the output details; on error it shows a message.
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
 * Audio compression tool page. Pick a source audio, choose a compression
 * style, then compress. The output goes to toolResult.
 */
internal class AudioCompressPage : BasePager() {

    /**
     * An empty string means no audio has been picked yet; it is set only by an onAudioPicked
     * event.
     */
    internal var srcPath by observable("")
    private var srcName by observable("")
    /**
     * The chips only ever set 0, 1 or 2; each chip shows the second element of its modes pair, and
     * startCompress passes the first element to the native module.
     */
    internal var presetIndex by observable(0) // index into ListeningModeOptions.modes
    /**
     * Set to true in startCompress and back to false on onDone or onError; while it is true, taps
     * on the picker row and the start button are ignored.
     */
    internal var processing by observable(false)

    /**
     * Acquired on first use, which is the listener registration in created().
     */
    private val mediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // The listener must be in place before any pick or compress request, or their results
        // would not reach this page.
        mediaModule.setListener(::onMediaEvent)
    }

    /**
     * One callback carries every native media event, and the parameters change meaning by type:
     * onProgress uses prog, onDone uses path, name, size and kind, and onError carries its message
     * in name.
     */
    private fun onMediaEvent(eType: String, prog: Int, path: String, name: String, size: Long, kind: String) {
        // Every event is forwarded to the task dispatcher under the "audioCompress" key before
        // local handling, including types the when below ignores.
        dispatchTaskEvent(this, "audioCompress", eType, prog, path, name, size, kind)
        // Event types not listed here fall through with no effect.
        when (eType) {
            "onAudioPicked" -> { srcPath = path; srcName = name }
            "onPickCancel" -> {}
            "onProgress" -> setLoadingText("处理中 ${prog}%")
            "onDone" -> {
                // Clearing the flag switches the button label back from the processing text and
                // re-enables picking and starting.
                processing = false
                hideLoading()
                // The result page receives the title together with the output file's name, path,
                // size and kind reported by the native module.
                val json = JSONObject()
                json.put("funcTitle", "动态压缩")
                json.put("name", name)
                json.put("path", path)
                json.put("size", size)
                json.put("kind", kind)
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", json)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // If the module sends no message, a generic failure text is shown instead.
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Pushes the content below the status bar.
                    paddingTop(pagerData.statusBarHeight)
                }

                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.surfaceColor())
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
                                color(ThemeColors.titleColor())
                            }
                        }
                        // If the host pager is not a BasePager, the safe cast yields null and the
                        // tap does nothing.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.titleColor())
                            text("动态压缩")
                        }
                    }
                }

                // The scroller takes the remaining height under the fixed top bar.
                Scroller {
                    attr { flex(1f) }

                    View { attr { height(16f) } }

                    // Intro card
                    View {
                        attr {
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
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.surfaceColor())
                                fontWeightBold()
                                text("音量忽大忽小？压平它")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5L))
                                text("压缩声音的强弱起伏：小声段更清楚、大声段不刺耳；对白更清晰，夜听不用频繁调音量。")
                            }
                        }
                    }

                    // Lambdas are passed instead of values so that the row re-reads the
                    // observables whenever they change.
                    ChoiceRow.renderChoiceRow(this, this@AudioCompressPage,
                        "音频",
                        { srcName },
                        { srcPath.isNotEmpty() },
                        { if (!processing) mediaModule.pickAudio() },
                    )

                    // The preset card and the start button appear only after a source file has
                    // been picked.
                    vif({ srcPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.surfaceColor())
                                boxShadow(ThemeColors.cardShadow())
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    fontWeightBold()
                                    color(ThemeColors.titleColor())
                                    text("压缩风格")
                                }
                            }
                            Row {
                                attr { flexDirectionRow() }
                                // Each chip is hard-coded to indices 0 to 2, so modes must hold at
                                // least three entries or building the view fails.
                                ChipBuilder.renderChip(this, this@AudioCompressPage, ListeningModeOptions.modes[0].second, { presetIndex == 0 }) { presetIndex = 0 }
                                ChipBuilder.renderChip(this, this@AudioCompressPage, ListeningModeOptions.modes[1].second, { presetIndex == 1 }) { presetIndex = 1 }
                                ChipBuilder.renderChip(this, this@AudioCompressPage, ListeningModeOptions.modes[2].second, { presetIndex == 2 }) { presetIndex = 2 }
                            }
                            Text {
                                attr {
                                    marginTop(8f)
                                    fontSize(12f)
                                    lineHeight(18f)
                                    color(ThemeColors.descColor())
                                    text("对白清晰压缩重、提升多；音乐均衡保留动态；夜听柔和压得最狠、限制峰值。")
                                }
                            }
                        }

                        View {
                            attr { margin(16f); marginTop(0f) }
                            Button {
                                attr {
                                    flex(1f)
                                    height(50f)
                                    borderRadius(25f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.buttonStartColor(), 0f),
                                        ColorStop(ThemeColors.buttonEndColor(), 1f),
                                    )
                                    titleAttr {
                                        // Reading processing here makes the label switch between
                                        // the two texts as the flag changes.
                                        text(if (processing) "处理中…" else "开始压缩")
                                        fontSize(16f)
                                        color(ThemeColors.surfaceColor())
                                        fontWeightBold()
                                    }
                                }
                                // The guard stops a second compression from starting while one is
                                // still running.
                                event { click { if (!processing) startCompress() } }
                            }
                        }
                    }

                    View { attr { height(16f) } }
                }
                // The popup layer is added as the last child of the root view.
                buildPopup(this@AudioCompressPage)
            }
        }
    }

    /**
     * Starts compression and returns at once. The result comes later through onMediaEvent as
     * onProgress, onDone or onError.
     */
    private fun startCompress() {
        // The flag and the loader are set before the native call, so the UI is already locked if
        // the module reports back quickly.
        processing = true
        showLoading("正在处理…")
        // presetIndex picks the pair, and its first element is the preset identifier sent with the
        // source path.
        mediaModule.compressAudio(srcPath, ListeningModeOptions.modes[presetIndex].first)
        // Opens the task-processing view under the same "audioCompress" key that onMediaEvent uses
        // to dispatch events, with the source name as the single item.
        openTaskProcessing("audioCompress", "动态压缩", listOf(srcName))
    }

    companion object
}
