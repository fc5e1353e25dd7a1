/*
 * Lets the user pick an audio file through the native media module, choose one of three widening
 * strengths and start a native widening job. The picked path and name, the chosen preset and a
 * processing flag are observable state, and the body reads them reactively. The strength card and
 * start button therefore appear only after a path exists. startWiden sets the flag and shows a
 * loading overlay. The native module then reports progress, completion or failure through
 * onMediaEvent, which clears the flag and either opens the result page or posts the error text.
 * The listener is registered in created, so events from pick and widen calls reach onMediaEvent.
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

class AudioWidenPage : BasePager() {

    /**
     * An empty path means no file has been picked yet. A non-empty one drives the picked state of
     * the audio row and the vif that shows the strength card and start button.
     */
    internal var srcPath: String by observable("")
    private var srcName: String by observable("")
    /**
     * Indexes StrengthLevels.levels. Only the three chips change it, to 0, 1 or 2, and the default
     * of 1 preselects the middle chip.
     */
    internal var presetIndex: Int by observable(1)
    /**
     * Guards both the pick row and the start button. It is set only in startWiden and cleared only
     * by onDone or onError, so it stays true until the native module reports one of those.
     */
    internal var processing: Boolean by observable(false)

    /**
     * Acquired lazily on first use, which is the setListener call in created.
     */
    private val nativeMediaModule: NativeMediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // Passes a function reference, so every native callback for this page runs onMediaEvent
        // with the six event arguments.
        nativeMediaModule.setListener(::onMediaEvent)
    }

    // Callbacks from the native media module: picking, progress, completion and failure.
    private fun onMediaEvent(event: String, progress: Int, path: String, fileName: String, fileSize: Long, kind: String) {
        // Every event is forwarded with the "audioWiden" tag before the page handles it, including
        // events the when below does not match.
        dispatchTaskEvent("audioWiden", event, progress, path, fileName, fileSize, kind)
        when (event) {
            "onAudioPicked" -> {
                // A new pick replaces both path and name, but the chosen preset is kept.
                srcPath = path
                srcName = fileName
            }
            "onPickCancel" -> { }
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // The flag and overlay are cleared before navigating, so the page is idle again
                // when the user returns from the result page. The result page receives the output
                // file's name, path, size and kind from this event under a fixed title.
                processing = false
                hideLoading()
                pager.acquireModule<RouterModule>("KRRouterModule")
                    .openPage("toolResult", JSONObject().apply {
                        put("funcTitle", "声场加宽")
                        put("name", fileName)
                        put("path", path)
                        put("size", fileSize)
                        put("kind", kind)
                    })
            }
            "onError" -> {
                processing = false
                hideLoading()
                // On error the fileName argument carries the message. An empty one falls back to
                // the generic failure text.
                postEvent(fileName.ifEmpty { "处理失败" })
            }
        }
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground)
                    // Offsets content below the status bar, since the page draws its own title row
                    // instead of a system one.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }

                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.white)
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
                                color(ThemeColors.textPrimary)
                            }
                        }
                        event {
                            // Closing works only when the pager is a BasePager. Otherwise the safe
                            // cast yields null and the tap does nothing.
                            click { (pager as? BasePager)?.closePage() }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary)
                            text("声场加宽")
                        }
                    }
                }
                Scroller {
                    attr { flex(1f) }
                    View {
                        attr { height(16f) }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF_2A_31_40.toLong()), 0f),
                                ColorStop(Color(0xFF_3C_46_5A.toLong()), 1f)
                            )
                            boxShadow(ThemeColors.cardShadow)
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.white)
                                fontWeightBold()
                                text("声音更开阔、更有层次")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFF_B0_BE_C5.toLong()))
                                text("把左右声道间距拉开，营造更宽的立体声场；音乐更临场，人声与伴奏分离感更强。建议戴耳机对比效果。")
                            }
                        }
                    }

                    // Name and picked state are passed as lambdas so the row re-reads srcName and
                    // srcPath when they change. Picking is ignored while processing, so srcPath
                    // cannot be swapped during a running job.
                    ChoiceRow(
                        ctx,
                        label = "音频",
                        name = { srcName },
                        picked = { srcPath.isNotEmpty() },
                        onPick = {
                            if (!processing) {
                                nativeMediaModule.pickAudio()
                            }
                        }
                    )

                    // The whole strength card and start button are hidden until a file has been
                    // picked, so startWiden never runs with an empty srcPath from this button.
                    vif({ srcPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.white)
                                boxShadow(ThemeColors.cardShadow)
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    fontWeightBold()
                                    color(ThemeColors.textPrimary)
                                    text("加宽程度")
                                }
                            }
                            Row {
                                attr { flexDirectionRow() }
                                // Each chip shows the label in .second at its position and is
                                // selected when presetIndex equals that position. These positions
                                // must match the index startWiden uses to read .first.
                                renderChip(
                                    ctx,
                                    label = StrengthLevels.levels[0].second,
                                    selectedProvider = { presetIndex == 0 },
                                    onClick = { presetIndex = 0 }
                                )
                                renderChip(
                                    ctx,
                                    label = StrengthLevels.levels[1].second,
                                    selectedProvider = { presetIndex == 1 },
                                    onClick = { presetIndex = 1 }
                                )
                                renderChip(
                                    ctx,
                                    label = StrengthLevels.levels[2].second,
                                    selectedProvider = { presetIndex == 2 },
                                    onClick = { presetIndex = 2 }
                                )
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
                                        ColorStop(ThemeColors.gradientStart, 0f),
                                        ColorStop(ThemeColors.gradientEnd, 1f)
                                    )
                                    titleAttr {
                                        // Reads processing, so the title switches to the busy text
                                        // while a job runs and switches back when onDone or
                                        // onError clears the flag.
                                        text(if (processing) "处理中…" else "开始处理")
                                        fontSize(16f)
                                        color(ThemeColors.white)
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    // Repeated taps during a job are dropped here, together with
                                    // the flag that startWiden sets.
                                    click { if (!processing) startWiden() }
                                }
                            }
                        }
                    }
                    View {
                        attr { height(16f) }
                    }
                }
                buildPopup(ctx)
            }
        }
    }

    private fun startWiden() {
        // The flag is set before the native call so a second tap arriving meanwhile is ignored.
        // For example, presetIndex 1 passes levels[1].first.
        processing = true
        // The initial overlay text is replaced by onProgress events. For example, progress 40
        // shows "处理中 40%".
        showLoading("正在处理…")
        nativeMediaModule.widenAudio(srcPath, StrengthLevels.levels[presetIndex].first)
        // Registers the job under the same "audioWiden" tag that dispatchTaskEvent uses, listing
        // the source file name. It runs after the native call has been issued.
        openTaskProcessing("audioWiden", "声场加宽", listOf(srcName))
    }
}
