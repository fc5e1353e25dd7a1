/*
 * Lets the user pick an audio file, choose one of three equalizer presets and run native
 * processing, then reacts to the native module's callbacks. created() registers onMediaEvent as
 * the module's listener. An "onAudioPicked" event fills srcPath and srcName, and that reveals the
 * preset card. The start button sets processing, shows a loading popup and calls equalizeAudio.
 * Later events update the loading text, open the result page or report an error. The processing
 * flag is shared by the click handlers and the event handler, and it blocks both a new pick and a
 * second start while a job runs.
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

class AudioEqPage : BasePager() {

    /**
     * An empty string means no file has been picked yet. Only the "onAudioPicked" event sets it,
     * and it drives both the picker's picked state and the vif around the preset card.
     */
    internal var srcPath by observable("")
    private var srcName by observable("")
    /**
     * Index into EqualizerPresets.presets, so that list needs at least three entries for the chips
     * and the start button. It starts at 0, so the first preset is selected until a chip is
     * tapped.
     */
    internal var presetIndex by observable(0)
    /**
     * Set to true by the start click and cleared only by "onDone" or "onError". If neither event
     * arrives, picking and starting stay blocked.
     */
    internal var processing by observable(false)
    /**
     * Created lazily on first access, which happens in created() when the listener is registered.
     * The hard cast throws if the acquired module is not a NativeMediaModule.
     */
    private val mediaModule by lazy { pager.acquireModule("NativeMediaModule") as NativeMediaModule }

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.current.pageBackground())
                    paddingTop(this@AudioEqPage.pagerData.statusBarHeight)
                }

                // ── Top bar ──
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.current.surfaceColor())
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
                                color(ThemeColors.current.accentColor())
                            }
                        }
                        // The safe cast means a tap does nothing if the pager is not a BasePager.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.current.accentColor())
                            text("均衡器")
                        }
                    }
                }

                Scroller {
                    attr { flex(1f) }

                    // ── Spacer ──
                    View {
                        attr { height(16f) }
                    }

                    // ── Header gradient banner ──
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f),
                            )
                            boxShadow(ThemeColors.current.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.current.surfaceColor())
                                fontWeightBold()
                                text("一键调出好声音")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("人声清晰突出口播、低音增强更带感、高音透亮修复闷音；不确定选哪个就先试「人声清晰」。")
                            }
                        }
                    }

                    // ── Audio source picker ──
                    ChoiceRow.renderChoiceRow(
                        this,
                        this@AudioEqPage,
                        label = "音频",
                        name = { srcName },
                        picked = { srcPath.isNotEmpty() },
                        onPick = { if (!processing) mediaModule.pickAudio() },
                    )

                    // ── Preset selection ──
                    vif({ srcPath.isNotEmpty() }) {
                        View {
                            attr { margin(16f); marginTop(0f); padding(16f); borderRadius(16f); backgroundColor(ThemeColors.current.surfaceColor()); boxShadow(ThemeColors.current.cardShadow()) }
                            Text {
                                attr {
                                    fontSize(15f)
                                    fontWeightBold()
                                    color(ThemeColors.current.accentColor())
                                    text("均衡风格")
                                }
                            }
                            Row {
                                attr { flexDirectionRow() }
                                // Each chip shows the pair's second element as its label. Its
                                // selected lambda reads the observable presetIndex, so tapping one
                                // chip re-highlights all three.
                                ChipBuilder.renderChip(this, this@AudioEqPage, EqualizerPresets.presets[0].second, { presetIndex == 0 }) { presetIndex = 0 }
                                ChipBuilder.renderChip(this, this@AudioEqPage, EqualizerPresets.presets[1].second, { presetIndex == 1 }) { presetIndex = 1 }
                                ChipBuilder.renderChip(this, this@AudioEqPage, EqualizerPresets.presets[2].second, { presetIndex == 2 }) { presetIndex = 2 }
                            }
                        }

                        // ── Start button ──
                        View {
                            attr { margin(16f); marginTop(0f) }
                            Button {
                                attr {
                                    flex(1f)
                                    height(50f)
                                    borderRadius(25f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.current.accentStart(), 0f),
                                        ColorStop(ThemeColors.current.accentEnd(), 1f),
                                    )
                                    titleAttr {
                                        // Reads the observable processing flag, so the title
                                        // switches to the busy text while a job runs and back
                                        // again when it ends.
                                        text(if (processing) "处理中…" else "开始调音")
                                        fontSize(16f)
                                        color(ThemeColors.current.surfaceColor())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        // Guards against a double tap, which would otherwise start
                                        // a second native job and open a second task view.
                                        if (!processing) {
                                            processing = true
                                            showLoading("正在处理…")
                                            // Passes the first element of the selected preset
                                            // pair, with the current source path, to the native
                                            // module.
                                            mediaModule.equalizeAudio(srcPath, EqualizerPresets.presets[presetIndex].first)
                                            // The task key "audioEq" is the same key onMediaEvent
                                            // uses in dispatchTaskEvent, which ties this task to
                                            // the events that follow.
                                            openTaskProcessing("audioEq", "均衡器", listOf(srcName))
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // ── Footer ──
                    View {
                        attr { height(16f) }
                    }
                }

                // The popup is added as the last child of the root view, after the top bar and
                // scroller.
                buildPopup(this@View, this@AudioEqPage)
            }
        }
    }

    override fun created() {
        super.created()
        // Must run before any pick or equalize call, or their results would not reach this page.
        // Only this bound handler receives the module's events.
        mediaModule.setListener(::onMediaEvent)
    }

    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event is forwarded to the task dispatcher before the page handles it, including
        // picks and cancellations.
        dispatchTaskEvent("audioEq", event, progress, path, name, size, kind)
        // Events not listed are ignored. "onPickCancel" leaves the previous selection unchanged.
        // "onError" uses the event's name as the message and falls back to a generic failure text
        // when the name is empty.
        when (event) {
            "onAudioPicked" -> { srcPath = path; srcName = name }
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // The result page gets the name, path, size and kind carried by this event, not
                // srcPath or srcName. For example, a done event with size 2048 forwards 2048 as
                // "size".
                processing = false
                // Hides the loading popup before routing, so the popup does not stay open behind
                // the result page.
                hideLoading()
                (pager.acquireModule("KRRouterModule") as RouterModule).openPage(
                    "toolResult",
                    JSONObject().apply { put("funcTitle", "均衡器"); put("name", name); put("path", path); put("size", size); put("kind", kind) },
                )
            }
            "onError" -> { processing = false; hideLoading(); this.postEvent(if (name.isEmpty()) "处理失败" else name) }
            "onPickCancel" -> Unit
        }
    }
}
