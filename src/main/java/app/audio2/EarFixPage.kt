/*
 * Builds a crossfeed tool page: the user picks an audio file through the native media module,
 * chooses one of three strengths and starts native processing. Native callbacks all arrive in
 * onMediaEvent, which stores the picked file, updates the loading text, and on completion opens
 * the result page or shows an error. The processing flag is set in startProcessing and cleared on
 * done or error, and while it is set, taps on pick and start are ignored. The listener is
 * registered in created, before any pick can happen, and the strength card and start button only
 * render once srcPath is non-empty.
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

// Headphone crossfeed tool page: pick an audio file, choose a strength and run the native crossfeed.
internal class EarFixPage : BasePager() {

    /**
     * Empty until the first pick, and a later pick overwrites it. It drives both the picked state
     * of the choice row and the vif that reveals the strength controls.
     */
    internal var srcPath: String by observable("")
    private var srcName: String by observable("")
    /**
     * Starts at 1, so the middle level is used unless a chip is tapped. It is read as an index
     * into IntensityLevels.levels when processing starts.
     */
    internal var strengthIndex: Int by observable(1)
    /**
     * True from startProcessing until an onDone or onError event. The button title and both click
     * guards read it.
     */
    internal var processing: Boolean by observable(false)

    /**
     * Lazy, so the module is first acquired in created() when the listener is set, and that same
     * instance is reused for picking and processing.
     */
    private val mediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun body(): ViewBuilder = {
        buildPage()
    }

    override fun created() {
        super.created()
        // Without this registration the pick result would never be stored, so the page could never
        // leave its empty state.
        mediaModule.setListener(::onMediaEvent)
    }

    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event is forwarded under the "crossfeed" tag before the local handling, including
        // cancels and any event name the when below does not match.
        dispatchTaskEvent(this, "crossfeed", event, progress, path, name, size, kind)
        when (event) {
            "onAudioPicked" -> {
                // A non-empty path here is what reveals the strength card and start button.
                srcPath = path
                srcName = name
            }
            "onPickCancel" -> {
            }
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // Clearing the flag before navigating lets the button start a new run if the user
                // comes back to this page.
                processing = false
                hideLoading()
                // The result parameters come from the event's own name, path, size and kind, not
                // from srcPath, so the result page gets whatever the native side reports for the
                // finished job.
                val params = JSONObject()
                params.put("funcTitle", "耳机修正")
                params.put("name", name)
                params.put("path", path)
                params.put("size", size)
                params.put("kind", kind)
                pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("toolResult", params)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // On this event the name argument carries the message to show. An empty one falls
                // back to the default failure text.
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }

    private fun startProcessing() {
        // Set before the native call, so a second tap that arrives during the call hits the click
        // guard and is ignored.
        processing = true
        showLoading("正在处理…")
        // strengthIndex selects an entry of IntensityLevels.levels, and its first element is
        // passed as a Float. The chips only set 0, 1 or 2, and the default of 1 picks the middle
        // entry.
        mediaModule.crossfeedAudio(srcPath, IntensityLevels.levels[strengthIndex].first)
        // The task is registered with srcName as its only list entry.
        openTaskProcessing("crossfeed", "耳机修正", listOf(srcName))
    }

    private fun ViewContainer<*, *>.buildPage() {
        View {
            attr {
                flex(1f)
                backgroundColor(ThemeColors.pageBackground())
                // Padding by the status bar height keeps the header row below the system bar.
                paddingTop(this@EarFixPage.pagerData.statusBarHeight)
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
                            color(ThemeColors.accentColor())
                        }
                    }
                    event {
                        // The safe cast means a tap does nothing if pager is not a BasePager.
                        click {
                            (pager as? BasePager)?.closePage()
                        }
                    }
                }
                Text {
                    attr {
                        fontSize(17f)
                        fontWeightBold()
                        color(ThemeColors.accentColor())
                        text("耳机修正")
                    }
                }
            }

            Scroller {
                attr { flex(1f) }

                View { attr { height(16f) } }

                View {
                    attr {
                        margin(16f)
                        marginTop(0f)
                        padding(16f)
                        borderRadius(16f)
                        backgroundLinearGradient(
                            Direction.TO_BOTTOM_RIGHT,
                            ColorStop(Color(0xFF2A3140), 0f),
                            ColorStop(Color(0xFF3C465A), 1f)
                        )
                        boxShadow(ThemeColors.cardShadow())
                    }
                    Text {
                        attr {
                            fontSize(16f)
                            color(ThemeColors.surfaceColor())
                            fontWeightBold()
                            text("耳机听感更自然")
                        }
                    }
                    Text {
                        attr {
                            marginTop(8f)
                            fontSize(12f)
                            lineHeight(18f)
                            color(Color(0xFFB0BEC5))
                            text("让左右声道轻微互馈，模拟音箱外放的自然听感；久戴耳机更放松，音场也不会「糊在脑子里」。")
                        }
                    }
                }

                // Name and picked state are passed as lambdas, so they read the observables when
                // evaluated rather than once. A pick tapped during processing is dropped.
                ChoiceRow.renderChoiceRow(
                    this,
                    this@EarFixPage,
                    label = "音频",
                    name = { srcName },
                    picked = { srcPath.isNotEmpty() },
                    onPick = {
                        if (!processing) mediaModule.pickAudio()
                    }
                )

                // Hiding this block until a file is picked means the start button cannot call
                // startProcessing with an empty srcPath.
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
                                color(ThemeColors.accentColor())
                                text("修正强度")
                            }
                        }
                        Row {
                            attr { flexDirectionRow() }
                            // Each chip takes its label from the second element of a levels entry
                            // and is selected when strengthIndex matches. Tapping it stores that
                            // index, so indices 0 to 2 map to the first three entries.
                            renderChip(
                                this@EarFixPage,
                                IntensityLevels.levels[0].second,
                                { strengthIndex == 0 }
                            ) { strengthIndex = 0 }
                            renderChip(
                                this@EarFixPage,
                                IntensityLevels.levels[1].second,
                                { strengthIndex == 1 }
                            ) { strengthIndex = 1 }
                            renderChip(
                                this@EarFixPage,
                                IntensityLevels.levels[2].second,
                                { strengthIndex == 2 }
                            ) { strengthIndex = 2 }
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
                                    // The title reacts to processing, so it switches to the busy
                                    // text while a job runs and back when onDone or onError clears
                                    // the flag.
                                    text(if (processing) "处理中…" else "开始处理")
                                    fontSize(16f)
                                    color(ThemeColors.surfaceColor())
                                    fontWeightBold()
                                }
                            }
                            event {
                                click {
                                    // This guard matters because the button stays tappable while
                                    // processing.
                                    if (!processing) startProcessing()
                                }
                            }
                        }
                    }
                }

                View { attr { height(16f) } }
            }

            // The popup is built as the last child of the root view, after the header and
            // scroller.
            buildPopup(this@EarFixPage)
        }
    }

    companion object
}
