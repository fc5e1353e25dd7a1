/*
 * Screen that lets the user pick one audio file, choose a part count and have the native media
 * module cut the file into that many parts, then opens a result page with the output. Control
 * loops through the native module: created registers onMediaEvent as its listener, and the page
 * sees the results of pickAudio and splitAudio only as string-named events sent to that listener.
 * The observable fields srcPath, partsIndex and processing are the state shared between those
 * events and body, so the layout re-renders as events change them. Only startSplit sets
 * processing, only the done and error events clear it, and it blocks picking and starting.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.annotations.Page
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

@Page("audioSplit")
internal class AudioSplitPage : BasePager() {

    /**
     * Stays empty until an onAudioPicked event arrives, and while empty the vif in body hides the
     * part-count card and the start button.
     */
    internal var srcPath by observable("")
    /**
     * Shown in the picker row and passed to openTaskProcessing as the only entry of its list.
     */
    private var srcName by observable("")
    /**
     * Only the four chips in body write it, so it stays within 0..3, and the default 0 selects the
     * first count.
     */
    internal var partsIndex by observable(0)   // index into audioSplitPartCounts
    /**
     * While true, taps on the picker and the start button are ignored and the button shows its
     * busy title.
     */
    internal var processing by observable(false)

    /**
     * Fetched on first access, which is the setListener call in created.
     */
    private val pagerModule: NativeMediaModule by lazy {
        acquireModule("NativeMediaModule") as NativeMediaModule
    }

    override fun created() {
        super.created()
        // Registered here, before any button can call pickAudio or splitAudio, so the events those
        // calls produce reach onMediaEvent.
        pagerModule.setListener(::onMediaEvent)
    }

    /**
     * The same parameters mean different things per event: name is the output file name on onDone
     * but the error text on onError.
     */
    private fun onMediaEvent(
        event: String, progress: Int, path: String, name: String, size: Long, kind: String,
    ) {
        // Every event, including ones the when below ignores, goes to the task tracker first under
        // the id audioSplit, which is the id startSplit opens.
        dispatchTaskEvent(
            taskId = "audioSplit",
            event = event,
            percent = progress,
            path = path,
            message = name,
            size = size,
            kind = kind,
        )

        // Unlisted names fall through with no effect, and onPickCancel keeps any earlier pick. For
        // example, onProgress with progress 42 replaces the loading text with the splitting label
        // followed by 42%.
        when (event) {
            "onAudioPicked" -> { srcPath = path; srcName = name }
            "onProgress" -> setLoadingText("分割中 $progress%")
            "onDone" -> {
                // Cleared before navigating, so the start button is usable again if the user comes
                // back to this page.
                processing = false
                hideLoading()
                // The result page gets the output file's name, path, size and kind unchanged, plus
                // a fixed tool title.
                val params = JSONObject().apply {
                    put("funcTitle", "音频分割")
                    put("name", name)
                    put("path", path)
                    put("size", size)
                    put("kind", kind)
                }
                (acquireModule("KRRouterModule") as RouterModule).openPage("toolResult", params)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // Shows the native message when it is non-empty and falls back to a fixed failure
                // text when name is empty.
                postEvent(name.ifEmpty { "处理失败" })
            }
            "onPickCancel" -> {}
        }
    }

    /**
     * Called only from the start button, which exists only after a pick, so srcPath is non-empty
     * here.
     */
    private fun startSplit() {
        // Set before the native call so further taps on start or the picker are ignored until
        // onDone or onError.
        processing = true
        showLoading("正在分割…")
        // Sends the count, not the index: with partsIndex 2 the value passed is
        // TileCountOptions.counts[2].
        pagerModule.splitAudio(srcPath, TileCountOptions.counts[partsIndex])
        // Uses the same task id as dispatchTaskEvent, so later progress, done and error events
        // attach to this task.
        openTaskProcessing(
            "audioSplit",
            "\u97f3\u9891\u5206\u5272",
            listOf(srcName),
        )
    }

    override fun body(): ViewBuilder {
        // Captured because inside the builder lambdas this refers to the view being built, not to
        // the page.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                // Toolbar
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.accentColor())
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.titleColor()) }
                        }
                        // If pager is not a BasePager, the tap does nothing.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr {
                            fontSize(17f); fontWeightBold(); color(ThemeColors.titleColor())
                            text("音频分割")
                        }
                    }
                }

                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    // Title
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundLinearGradient(
                                direction = Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f),
                            )
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.accentColor())
                                fontWeightBold()
                                text("长音频等分切割")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("按段数把长音频均匀切成多个 MP3，逐段输出；适合把长音频拆成多集分发或分段保存。")
                            }
                        }
                    }
                    // Taps are ignored while a split is running, so the source cannot change in
                    // the middle of a task.
                    renderChoiceRow(
                        ctx,
                        label = "音频",
                        name = { ctx.srcName },
                        picked = { ctx.srcPath.isNotEmpty() },
                        onPick = { if (!ctx.processing) ctx.pagerModule.pickAudio() },
                    )

                    // Re-evaluated when srcPath changes, so this section appears after the first
                    // onAudioPicked event.
                    vif({ ctx.srcPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.accentColor())
                                boxShadow(ThemeColors.cardShadow())
                            }
                            Text {
                                attr {
                                    fontSize(15f); fontWeightBold(); color(ThemeColors.titleColor())
                                    text("分割段数")
                                }
                            }
                            // There is one chip for each index 0 to 3, so TileCountOptions.counts
                            // needs at least four entries. Each chip compares against partsIndex,
                            // so exactly one shows as selected.
                            Row {
                                attr { flexDirectionRow() }
                                renderChip(
                                    ctx,
                                    label = "${TileCountOptions.counts[0]} 段",
                                    selectedProvider = { ctx.partsIndex == 0 },
                                    onClick = { ctx.partsIndex = 0 },
                                )
                                renderChip(
                                    ctx,
                                    label = "${TileCountOptions.counts[1]} 段",
                                    selectedProvider = { ctx.partsIndex == 1 },
                                    onClick = { ctx.partsIndex = 1 },
                                )
                                renderChip(
                                    ctx,
                                    label = "${TileCountOptions.counts[2]} 段",
                                    selectedProvider = { ctx.partsIndex == 2 },
                                    onClick = { ctx.partsIndex = 2 },
                                )
                                renderChip(
                                    ctx,
                                    label = "${TileCountOptions.counts[3]} 段",
                                    selectedProvider = { ctx.partsIndex == 3 },
                                    onClick = { ctx.partsIndex = 3 },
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
                                    backgroundLinearGradient(Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.gradientStart(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f),
                                    )
                                    titleAttr {
                                        // Reads processing, so it switches to the busy text when
                                        // startSplit runs and back when onDone or onError clears
                                        // the flag.
                                        text(if (ctx.processing) "处理中…" else "开始分割")
                                        fontSize(16f); color(ThemeColors.accentColor()); fontWeightBold()
                                    }
                                }
                                // Prevents a second split from starting while one is pending.
                                event { click { if (!ctx.processing) ctx.startSplit() } }
                            }
                        }
                    }
                    View { attr { height(16f) } }
                }

                buildPopup(ctx)
            }
        }
    }

    companion object
}
