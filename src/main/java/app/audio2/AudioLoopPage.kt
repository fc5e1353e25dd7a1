/*
 * Lets the user pick an audio clip, choose a repetition count from LoopCountOptions and hand the
 * loop job to NativeMediaModule. Native results come back through the one listener set in
 * created(). A pick fills srcPath and srcName, progress updates the loading text, and done or
 * error clears processing and then either opens the toolResult page or posts the error text. The
 * observable fields drive the UI: the count chips and start button appear only once srcPath is
 * non-empty, and processing blocks both re-picking and a second start while a job runs. The
 * expected order is pickAudio, then startLoop, then waiting for onDone or onError.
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
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class AudioLoopPage : BasePager() {

    /**
     * An empty string means no clip has been picked yet; both the choice row's checked state and
     * the vif below test this.
     */
    internal var srcPath by observable("")
    private var srcName by observable("")
    /**
     * Index into LoopCountOptions.counts; the chips only ever set 0, 1 or 2, so counts must hold
     * at least three entries for startLoop's lookup to succeed.
     */
    internal var loopIndex by observable(0)
    /**
     * True from startLoop until onDone or onError arrives; the pick row and the start button both
     * check it before acting.
     */
    internal var processing by observable(false)

    /**
     * Lazy, so the module is first acquired in created() when the listener is installed.
     */
    private val mediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun body(): ViewBuilder {
        return {
            buildPage()
        }
    }

    override fun created() {
        super.created()
        // Every event is passed to dispatchTaskEvent first, so task tracking sees all of them,
        // including names the when below ignores.
        mediaModule.setListener { event, progress, path, name, size, kind ->
            dispatchTaskEvent("audioLoop", event, progress, path, name, size, kind)
            when (event) {
                "onAudioPicked" -> {
                    // A new pick replaces the previous source, but loopIndex keeps its last value.
                    srcPath = path
                    srcName = name
                }

                "onProgress" -> setLoadingText("处理中 $progress%")
                "onDone" -> {
                    // Clearing the flag before navigating re-enables the start button if the user
                    // comes back to this page.
                    processing = false
                    hideLoading()
                    val params = JSONObject()
                    params.put("funcTitle", "音频循环")
                    params.put("name", name)
                    params.put("path", path)
                    params.put("size", size)
                    params.put("kind", kind)
                    // The result page receives the output file's name, path, size and kind exactly
                    // as the native event reported them.
                    pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", params)
                }

                "onError" -> {
                    processing = false
                    hideLoading()
                    // On error the name parameter carries the message; an empty one falls back to
                    // the fixed failure text.
                    postEvent(name.ifEmpty { "处理失败" })
                }
            }
        }
    }

    private fun ViewContainer<*, *>.buildPage() {
        View {
            attr {
                flex(1f)
                backgroundColor(ThemeColors.pageBackground())
                // Pushes content below the status bar, since the page draws its own header row.
                paddingTop(pagerData.statusBarHeight)
            }
            Row {
                attr {
                    height(52f)
                    backgroundColor(ThemeColors.lightColor())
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
                            color(ThemeColors.accentColor())
                        }
                    }
                    event {
                        // The safe cast means a tap does nothing if the pager is not a BasePager.
                        click {
                            ((pager as? BasePager)?.closePage())
                        }
                    }
                }
                Text {
                    attr {
                        fontSize(17f)
                        fontWeightBold()
                        color(ThemeColors.accentColor())
                        text("音频循环")
                    }
                }
            }
            Scroller {
                attr { flex(1f) }
                View {
                    attr {
                        height(16f)
                    }
                }
                View {
                    attr {
                        margin(16f)
                        marginTop(0f)
                        padding(16f)
                        borderRadius(16f)
                        backgroundLinearGradient(
                            Direction.TO_BOTTOM_RIGHT,
                            ColorStop(Color(0xFF2A3140L), 0f),
                            ColorStop(Color(0xFF3C465AL), 1f)
                        )
                        boxShadow(ThemeColors.shadow())
                    }
                    Text {
                        attr {
                            fontSize(16f)
                            color(ThemeColors.lightColor())
                            fontWeightBold()
                            text("整段音频循环拼接")
                        }
                    }
                    Text {
                        attr {
                            marginTop(8f)
                            fontSize(12f)
                            lineHeight(18f)
                            color(Color(0xFFB0BEC5L))
                            text("把短音频按倍数无缝循环成一条长音频，白噪音、背景音循环播放更省事。")
                        }
                    }
                }
                // Taps are ignored while processing, so the source cannot change during a running
                // job.
                renderChoiceRow(this@AudioLoopPage, "音频", { srcName }, { srcPath.isNotEmpty() }, { if (!processing) mediaModule.pickAudio() })
                // Both the count card and the start button stay hidden until a clip has been
                // picked.
                vif({ srcPath.isNotEmpty() }) {
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.lightColor())
                            boxShadow(ThemeColors.shadow())
                        }
                        Text {
                            attr {
                                fontSize(15f)
                                fontWeightBold()
                                color(ThemeColors.accentColor())
                                text("循环次数")
                            }
                        }
                        Row {
                            attr { flexDirectionRow() }
                            // Each chip shows the label half of a counts pair and reads as
                            // selected when loopIndex equals its hard-coded position.
                            renderChip(this@AudioLoopPage, LoopCountOptions.counts[0].second, { loopIndex == 0 }, onClick = { loopIndex = 0 })
                            renderChip(this@AudioLoopPage, LoopCountOptions.counts[1].second, { loopIndex == 1 }, onClick = { loopIndex = 1 })
                            renderChip(this@AudioLoopPage, LoopCountOptions.counts[2].second, { loopIndex == 2 }, onClick = { loopIndex = 2 })
                        }
                    }
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                        }
                        Button {
                            attr {
                                flex(1f)
                                height(50f)
                                borderRadius(25f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM,
                                    ColorStop(ThemeColors.gradientStart(), 0f),
                                    ColorStop(ThemeColors.gradientEnd(), 1f)
                                )
                                titleAttr {
                                    // The title follows processing reactively, switching to the
                                    // busy text as soon as startLoop runs.
                                    text(if (processing) "处理中…" else "开始循环")
                                    fontSize(16f)
                                    color(ThemeColors.lightColor())
                                    fontWeightBold()
                                }
                            }
                            event {
                                click {
                                    // The guard prevents starting a second job while one is
                                    // running; the button itself stays visible and tappable.
                                    if (!processing) startLoop()
                                }
                            }
                        }
                    }
                }
                View {
                    attr {
                        height(16f)
                    }
                }
            }
            buildPopup(this@AudioLoopPage)
        }
    }

    /**
     * The flag and loading view are set before the native call, so an onDone or onError that fires
     * during loopAudio clears them instead of being overwritten afterwards. For example, if the
     * selected pair's count is 3, loopAudio receives 2.
     */
    private fun startLoop() {
        processing = true
        showLoading("正在处理…")
        // The native side takes the number of extra repetitions, hence one less than the chosen count
        mediaModule.loopAudio(srcPath, LoopCountOptions.counts[loopIndex].first - 1)
        // The task is registered with the picked clip's name as its only item, after the native
        // job has been started.
        openTaskProcessing("audioLoop", "音频循环", listOf(srcName))
    }

    companion object
}
