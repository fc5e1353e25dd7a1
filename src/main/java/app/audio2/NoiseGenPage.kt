/*
 * Builds a page that makes a noise track from a noise color and a duration, with no input file.
 * The user picks each value from chips and taps a start button, and the page asks the native media
 * module to generate the track. The observable fields colorIndex, durationIndex and processing
 * drive what the chips, the description and the button show. Progress, completion and errors come
 * back through the listener that created() registers, so they reach onMediaEvent. That handler
 * forwards each event to the shared task dispatcher and then either updates the loading text,
 * opens the result page, or shows an error.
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
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class NoiseGenPage : BasePager() {
    companion object

    /**
     * Fetched lazily, so the lookup and cast first happen when created() registers the listener,
     * not when the page is built.
     */
    private val mediaModule by lazy { (pager.acquireModule("NativeMediaModule") as NativeMediaModule) }

    /**
     * Index into NoiseOptions.types and NoiseOptions.descriptions. Only the color chips set it, to
     * 0, 1 or 2. Because it is observable, the chip highlight and the description text redraw when
     * it changes.
     */
    internal var colorIndex by observable(0)
    /**
     * Index into NoiseOptions.durations. Only the duration chips set it, to 0, 1 or 2.
     */
    internal var durationIndex by observable(0)
    /**
     * True from startGeneration until an onDone or onError event arrives. While it is true, the
     * start button ignores clicks and shows its busy title.
     */
    internal var processing by observable(false)

    /**
     * Sets processing before calling the native module, so the button guard already holds if
     * events arrive quickly. It then opens the task view under the same "noiseGen" key that
     * onMediaEvent passes to dispatchTaskEvent, which keeps the task view and its events on one
     * key.
     */
    private fun startGeneration() {
        processing = true
        showLoading("正在生成…")
        // The color choice selects from NoiseOptions.types and the duration choice from
        // NoiseOptions.durations, in both cases taking .first. The chips use .second from the
        // same lists, so the chip labels and the values sent stay paired by index.
        mediaModule.genNoise(NoiseOptions.types[colorIndex].first, NoiseOptions.durations[durationIndex].first)
        openTaskProcessing("noiseGen", "白噪音生成")
    }

    /**
     * Every event is first forwarded to dispatchTaskEvent under the "noiseGen" key, whatever its
     * type. After that only three event names get local handling, and any other name does nothing
     * more here. For example, onProgress with progress 42 sets the loading text to show 42%.
     */
    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        dispatchTaskEvent("noiseGen", event, progress, path, name, size, kind)
        when (event) {
            "onProgress" -> setLoadingText("生成中 ${progress}%")
            "onDone" -> {
                processing = false
                hideLoading()
                // The result page receives the file's name, path, size and kind as sent in the
                // event, plus the same title the header shows.
                val params = JSONObject()
                params.put("funcTitle", "白噪音生成")
                params.put("name", name)
                params.put("path", path)
                params.put("size", size)
                params.put("kind", kind)
                pager.acquireModule<RouterModule>("KRRouterModule")
                    .openPage("toolResult", params)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // On error the name argument is shown as the message, and the fixed fallback text
                // is used only when it is empty. processing is reset first so the user can start
                // again.
                postEvent(name.ifEmpty { "生成失败" })
            }
        }
    }

    override fun body(): ViewBuilder {
        // Keeps a reference to the page, because inside the view builder lambdas `this` is the
        // view being built, not the pager.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Pads by the status bar height so the header sits below the system bar.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }

                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.primary())
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr {
                                this.text("\u2039")
                                this.fontSize(28f)
                                this.color(ThemeColors.textPrimary())
                            }
                        }
                        event {
                            // Closes the page only when the pager is a BasePager. The safe cast
                            // makes this a no-op otherwise.
                            click {
                                (pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            text("白噪音生成")
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary())
                        }
                    }
                }

                // flex(1f) gives the scroller all the height left under the 52-point header, so
                // the header stays fixed while the cards scroll.
                Scroller {
                    attr {
                        flex(1f)
                    }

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
                            // This banner uses fixed gradient colors rather than ThemeColors, so
                            // it does not follow the theme.
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f),
                            )
                            boxShadow(ThemeColors.shadow())
                        }
                        Text {
                            attr {
                                text("专注与助眠背景音")
                                fontSize(16f)
                                color(ThemeColors.primary())
                                fontWeightBold()
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("无需选文件，选好颜色和时长直接生成；学习、冥想、入睡时循环播放，屏蔽环境杂音。")
                            }
                        }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.primary())
                            boxShadow(ThemeColors.shadow())
                        }
                        Text {
                            attr {
                                fontSize(15f)
                                fontWeightBold()
                                color(ThemeColors.textPrimary())
                                text("噪音颜色")
                            }
                        }
                        Row {
                            attr {
                                flexDirectionRow()
                            }
                            // The three chips use hard-coded indices 0 to 2, so NoiseOptions.types
                            // needs at least three entries. Each chip's selectedProvider reads
                            // colorIndex, so the highlight moves when any chip is tapped.
                            with(ChipBuilder) {
                                renderChip(ctx, NoiseOptions.types[0].second,
                                    selectedProvider = { ctx.colorIndex == 0 },
                                    onClick = { ctx.colorIndex = 0 })
                                renderChip(ctx, NoiseOptions.types[1].second,
                                    selectedProvider = { ctx.colorIndex == 1 },
                                    onClick = { ctx.colorIndex = 1 })
                                renderChip(ctx, NoiseOptions.types[2].second,
                                    selectedProvider = { ctx.colorIndex == 2 },
                                    onClick = { ctx.colorIndex = 2 })
                            }
                        }
                        Text {
                            attr {
                                marginTop(10f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(ThemeColors.textSecondary())
                                // Reads descriptions at the current colorIndex. This relies on
                                // descriptions being ordered like types, so the text matches the
                                // chosen color.
                                text(NoiseOptions.descriptions[ctx.colorIndex])
                            }
                        }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.primary())
                            boxShadow(ThemeColors.shadow())
                        }
                        Text {
                            attr {
                                fontSize(15f)
                                fontWeightBold()
                                color(ThemeColors.textPrimary())
                                text("生成时长")
                            }
                        }
                        Row {
                            attr {
                                flexDirectionRow()
                            }
                            with(ChipBuilder) {
                                // Same pattern as the color chips, here over
                                // NoiseOptions.durations and durationIndex. The duration list also
                                // needs at least three entries.
                                renderChip(ctx, NoiseOptions.durations[0].second,
                                    selectedProvider = { ctx.durationIndex == 0 },
                                    onClick = { ctx.durationIndex = 0 })
                                renderChip(ctx, NoiseOptions.durations[1].second,
                                    selectedProvider = { ctx.durationIndex == 1 },
                                    onClick = { ctx.durationIndex = 1 })
                                renderChip(ctx, NoiseOptions.durations[2].second,
                                    selectedProvider = { ctx.durationIndex == 2 },
                                    onClick = { ctx.durationIndex = 2 })
                            }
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
                                    ColorStop(ThemeColors.gradientEnd(), 1f),
                                )
                                titleAttr {
                                    // The title switches with processing, so the button shows the
                                    // busy label for the whole generation.
                                    this.text(if (ctx.processing) "生成中…" else "开始生成")
                                    this.fontSize(16f)
                                    this.color(ThemeColors.primary())
                                    this.fontWeightBold()
                                }
                            }
                            event {
                                click {
                                    // Prevents a second generation from starting while one is
                                    // running. processing clears only on onDone or onError.
                                    if (!ctx.processing) {
                                        ctx.startGeneration()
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

                // Added last inside the root view, after the header and the scroller, and given
                // the page as context.
                buildPopup(this, ctx)
            }
        }
    }

    override fun created() {
        super.created()
        // Registers the listener in created(), which runs before the body can receive a click.
        // This means events from genNoise always reach onMediaEvent. It is also the first touch of
        // the lazy mediaModule.
        mediaModule.setListener(::onMediaEvent)
    }
}
