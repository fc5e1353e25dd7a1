/*
 * Pitch-shifts one audio file on a page: the user picks audio through NativeMediaModule, chooses
 * one of six semitone presets and starts processing. Every native result comes back through the
 * single listener registered in created, which updates the picked file, the loading text and the
 * processing flag, and opens the toolResult page when done. Each event is also passed to
 * dispatchTaskEvent under "audioPitch". The processing flag blocks new picks and starts until
 * onDone or onError clears it.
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

/** 音频变调：选音频 → 选半音 → 处理，完成后打开结果页。 */
class AudioPitchPage : BasePager() {

    /**
     * Empty means no audio has been picked; the preset card and the start button both depend on
     * it.
     */
    internal var srcPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var srcName by observable(ObservableThreadSafetyMode.NONE, "")
    // PitchShiftOptions.semitones 中的序号
    internal var presetIndex by observable(ObservableThreadSafetyMode.NONE, 0)
    internal var processing by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * The module is looked up on first use, which is the setListener call in created.
     */
    private val mediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // The listener is set before any pick can run, so picker and processing results always
        // reach onMediaEvent.
        mediaModule.setListener(::onMediaEvent)
    }

    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Forwarding happens before the local handling and covers every event, cancels included.
        dispatchTaskEvent("audioPitch", event, progress, path, name, size, kind)
        when (event) {
            "onPickCancel" -> {}
            "onAudioPicked" -> { srcPath = path; srcName = name }
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // processing is cleared before the next page opens, so the start button works
                // again when the user comes back.
                processing = false; hideLoading()
                val params = JSONObject().apply {
                    // The result page gets the output name, path, size and kind exactly as the
                    // onDone event delivered them.
                    put("funcTitle", "音频变调"); put("name", name); put("path", path); put("size", size); put("kind", kind)
                }
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", params)
            }
            "onError" -> { processing = false; hideLoading(); postEvent(name.ifEmpty { "处理失败" }) }
        }
    }

    private fun startProcessing() {
        // Setting processing before the native call makes the click guard ignore a second tap
        // while the job starts.
        processing = true
        showLoading("正在处理…")
        // The chosen chip's index picks the semitone value; picking a new file does not reset
        // presetIndex.
        mediaModule.pitchAudio(srcPath, PitchShiftOptions.semitones[presetIndex])
        // The task page is opened right after submitting, labelled with the picked file name.
        openTaskProcessing("audioPitch", "音频变调", listOf(srcName))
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
                        // The safe cast makes the back button do nothing if the pager is not a
                        // BasePager.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("音频变调") } }
                }
                Scroller {
                    attr { flex(1f) }

                    View { attr { height(16f) } }

                    View {
                        attr { margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                            boxShadow(ThemeColors.cardShadow()) }
                        Text { attr { fontSize(16f); color(ThemeColors.surface()); fontWeightBold(); text("升调降调，时长保持不变") } }
                    }

                    // Picking is ignored while processing, so the source cannot change under a
                    // running job.
                    ChoiceRow(this@AudioPitchPage, "音频", { srcName }, { srcPath.isNotEmpty() }) { if (!processing) mediaModule.pickAudio() }

                    // The preset card appears only once a source is set.
                    vif({ srcPath.isNotEmpty() }) {
                        View {
                            attr { margin(16f); marginTop(0f); padding(16f); borderRadius(16f); backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.cardShadow()) }
                            Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary()); text("变调幅度") } }
                            Row {
                                attr { flexDirectionRow() }
                                // The six presets are split into two rows of three: indices 0..2
                                // and 3..5.
                                for (i in 0..2) {
                                    renderChip(this@AudioPitchPage, PitchShiftOptions.label(PitchShiftOptions.semitones[i]), { presetIndex == i }) { presetIndex = i }
                                }
                            }
                            Row {
                                attr { flexDirectionRow() }
                                for (i in 3..5) {
                                    renderChip(this@AudioPitchPage, PitchShiftOptions.label(PitchShiftOptions.semitones[i]), { presetIndex == i }) { presetIndex = i }
                                }
                            }
                        }
                    }

                    View {
                        attr { margin(16f); marginTop(0f) }
                        Button {
                            attr { flex(1f); height(50f); borderRadius(25f)
                                backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f))
                                titleAttr { text(if (processing) "处理中…" else "开始处理"); fontSize(16f); color(ThemeColors.surface()); fontWeightBold() }
                            }
                            // Taps with no audio or during processing are ignored without any
                            // message.
                            event { click { if (!processing && srcPath.isNotEmpty()) startProcessing() } }
                        }
                    }

                    View { attr { height(16f) } }
                }
                // The popup is added last, so its absolutely placed loading and alert layers sit
                // above the page content.
                buildPopup(this@AudioPitchPage)
            }
        }
    }
}
