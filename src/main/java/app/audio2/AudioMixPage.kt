/*
 * Lets the user pick two audio files, set a volume for each, and hand both to the native media
 * module to be mixed into one track. `created` registers `onMediaEvent` as the module's only
 * listener, so picker results, progress, completion and errors all come back through that one
 * method. A pick button first records which slot it belongs to in `currentSlot`, then calls
 * `pickAudio`. The picked event carries no slot, so the order matters. Once both paths are filled,
 * the volume sliders and start button appear, and `startMixing` launches the job.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Size
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Slider
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

internal class AudioMixPage : BasePager() {
    /**
     * Selects where the next `onAudioPicked` result is stored: 0 means slot A and any other value
     * means slot B. Each pick button writes it just before calling `pickAudio`.
     */
    private var currentSlot = 0

    /**
     * These are observable, so the `vif` condition and the `isSelected` lambdas re-evaluate when
     * they change. An empty path counts as no selection wherever `isNotEmpty` is checked.
     */
    internal var pathA: String by observable(ObservableThreadSafetyMode.NONE, "")
    internal var pathB: String by observable(ObservableThreadSafetyMode.NONE, "")
    private var nameA: String by observable(ObservableThreadSafetyMode.NONE, "")
    private var nameB: String by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Gain per track, kept within 0 to 2 by the slider handlers. The default of 1.0 is shown as
     * 100%.
     */
    internal var volA: Float by observable(ObservableThreadSafetyMode.NONE, 1.0f)
    internal var volB: Float by observable(ObservableThreadSafetyMode.NONE, 1.0f)
    /**
     * Stays true from `startMixing` until `onDone` or `onError` arrives. While set, the button
     * shows the busy label and ignores taps.
     */
    internal var processing: Boolean by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * The module is acquired on first access, from `created` or a pick, and the same instance is
     * reused for picking, mixing and the listener.
     */
    private val mediaModuleLazy = lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }
    private val mediaModule get() = mediaModuleLazy.value

    override fun body(): ViewBuilder {
        // Captured because inside the builder lambda `this` is the view container receiver, not
        // the page.
        val ctx = this
        return {
            Main(ctx)
        }
    }

    override fun created() {
        super.created()
        // Registered after `super.created()`. From here on every native callback for this page
        // lands in `onMediaEvent`.
        mediaModule.setListener(::onMediaEvent)
    }

    /**
     * Every event, known or not, is first forwarded to `dispatchTaskEvent` under the "mixAudio"
     * tag, then handled locally by name. For `onError` the `name` argument holds the message. For
     * `onAudioPicked` and `onDone` it holds the file name.
     */
    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        dispatchTaskEvent("mixAudio", event, progress, path, name, size, kind)
        when (event) {
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // Cleared before navigating, so the button is back to its idle label if the user
                // returns to this page.
                processing = false
                hideLoading()
                // Payload for the "toolResult" page: the tool title plus the output file's name,
                // path, size and kind, exactly as received from the event.
                val p = JSONObject()
                p.put("funcTitle", "音频混音")
                p.put("name", name)
                p.put("path", path)
                p.put("size", size)
                p.put("kind", kind)
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", p)
            }

            "onError" -> {
                processing = false
                hideLoading()
                // Falls back to a generic failure text when the native side sends no message.
                postEvent(name.ifEmpty { "处理失败" })
            }

            "onAudioPicked" -> {
                // Takes the text after the last dot, lowercased: "Voice.MP3" gives "mp3". A name
                // with no dot gives "", which triggers the plain "choose an audio file" prompt.
                val ext = name.substringAfterLast('.', "").lowercase()
                println("[AvcPage] mixAudio picked name=$name ext=$ext")
                // A rejected file returns early without touching either slot, so any earlier
                // selection stays in place. For example, "a.txt" yields "txt" and the message
                // names that extension.
                if (ext !in FilePickerRow.AUDIO_EXTENSIONS) {
                    postEvent(
                        if (ext.isEmpty()) "请选择音频文件" else "文件不合法：请选择音频文件（当前为 $ext 文件）",
                    )
                    return
                }
                // Slot 0 fills A. Every other value fills B, replacing whatever that slot held
                // before.
                if (currentSlot == 0) {
                    pathA = path
                    nameA = name
                } else {
                    pathB = path
                    nameB = name
                }
            }

            "onPickCancel" -> Unit
            else -> Unit
        }
    }

    /**
     * Precondition: both paths are set, because the button is only shown inside the `vif` that
     * checks them. The flag and loading overlay are set before the native call, so progress events
     * arriving immediately update a visible overlay. Both display names go to `openTaskProcessing`
     * in A, B order.
     */
    private fun startMixing() {
        processing = true
        showLoading("正在处理…")
        // Volumes are passed as the raw 0 to 2 gains, not the slider's 0 to 1 position.
        mediaModule.mixAudios(pathA, pathB, volA, volB)
        openTaskProcessing("mixAudio", "音频混音", listOf(nameA, nameB))
    }


    companion object {
        /**
         * Builds the page top to bottom: a header with back button and title, then a scroller
         * holding an intro card, two picker rows and the conditional volume card and button. The
         * popup is added after the scroller.
         */
        private fun ViewContainer<*, *>.Main(ctx: AudioMixPage) = View {
             attr {
                flex(1f)
                backgroundColor(ThemeColors.bg)
                // Pushes content below the status bar, using the height reported in the pager
                // data.
                paddingTop(ctx.pagerData.statusBarHeight)
            }

             Row {
                 attr {
                    height(52f)
                    backgroundColor(ThemeColors.surface)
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
                        // Closes the page only when the pager is a `BasePager`. Otherwise the tap
                        // does nothing.
                        click {
                            (pager as? BasePager)?.closePage()
                        }
                    }
                }

                 Text {
                     attr {
                        fontSize(17f)
                        fontWeightBold()
                        color(ThemeColors.textPrimary)
                         text("音频混音")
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
                            ColorStop(Color(0xFF2A3140), 0f),
                            ColorStop(Color(0xFF3C465A), 1f),
                        )
                        boxShadow(ThemeColors.shadow)
                    }
                     Text {
                         attr {
                            fontSize(16f)
                            color(ThemeColors.surface)
                            fontWeightBold()
                             text("两段音频叠加为一轨")
                        }
                    }
                     Text {
                         attr {
                            marginTop(8f)
                            fontSize(12f)
                            lineHeight(18f)
                            color(Color(0xFFB0BEC5))
                             text("例如人声与背景音混合；先分别调好两路音量再合成，输出 MP3。")
                        }
                    }
                }

                 // `with(FilePickerRow)` brings the `addFileRow` extension into scope, and
                 // `this@Scroller` makes the scroller its receiver. `onPick` sets the slot before
                 // opening the picker, as `onMediaEvent` requires.
                 with(FilePickerRow) { this@Scroller.addFileRow(
                    page = ctx,
                    label = "音频 A",
                    selectedName = { ctx.nameA },
                    isSelected = { ctx.pathA.isNotEmpty() },
                    onPick = {
                        ctx.currentSlot = 0
                        ctx.mediaModule.pickAudio()
                    },
                ) }

                with(FilePickerRow) { this@Scroller.addFileRow(
                    page = ctx,
                    label = "音频 B",
                    selectedName = { ctx.nameB },
                    isSelected = { ctx.pathB.isNotEmpty() },
                    onPick = {
                        ctx.currentSlot = 1
                        ctx.mediaModule.pickAudio()
                    },
                ) }

                 // The condition lambda reads the observable paths, so the volume card and start
                 // button appear as soon as the second file is chosen.
                 vif({ ctx.pathA.isNotEmpty() && ctx.pathB.isNotEmpty() }, {
                     View {
                         attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.surface)
                            boxShadow(ThemeColors.shadow)
                        }
                         Row {
                             attr {
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                             Text {
                                 attr {
                                    fontSize(15f)
                                    fontWeightBold()
                                    color(ThemeColors.textPrimary)
                                     text("A 音量")
                                }
                            }
                             Text {
                                 attr {
                                    marginLeft(10f)
                                    flex(1f)
                                    fontSize(13f)
                                    color(ThemeColors.textSecondary)
                                    textAlignRight()
                                     // Shows the gain as a truncated percentage: 1.25 shows
                                     // "125%", 0.996 shows "99%".
                                     text("${(ctx.volA * 100).toInt()}%")
                                }
                            }
                        }
                         Slider {
                             attr {
                                 // The width subtracts 64: 16 margin plus 16 padding on each side
                                 // of the card, so the slider fills the card's inner width.
                                 size(ctx.pagerData.pageViewWidth - 64f, 28f)
                                marginTop(10f)
                                // slider range 0..1 maps to volume 0..2
                                currentProgress(ctx.volA / 2f)
                                trackColor(Color(0xFFE7EBF2))
                                progressColor(ThemeColors.accent)
                                thumbColor(ThemeColors.surface)
                                thumbSize(Size(22f, 22f))
                            }
                             event {
                                // Inverse of the display mapping: position 0.6 gives volA 1.2.
                                // `coerceIn` keeps the stored gain inside 0 to 2 even if the
                                // slider reports a value outside 0 to 1.
                                progressDidChanged { v -> ctx.volA = (v * 2f).coerceIn(0f, 2f) }
                            }
                        }
                         Row {
                             attr {
                                marginTop(16f)
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                             Text {
                                 attr {
                                    fontSize(15f)
                                    fontWeightBold()
                                    color(ThemeColors.textPrimary)
                                     text("B 音量")
                                }
                            }
                             Text {
                                 attr {
                                    marginLeft(10f)
                                    flex(1f)
                                    fontSize(13f)
                                    color(ThemeColors.textSecondary)
                                    textAlignRight()
                                     text("${(ctx.volB * 100).toInt()}%")
                                }
                            }
                        }
                         Slider {
                             attr {
                                 size(ctx.pagerData.pageViewWidth - 64f, 28f)
                                marginTop(10f)
                                // Same mapping as slider A: the default volB of 1.0 places the
                                // thumb at 0.5, the middle of the track.
                                currentProgress(ctx.volB / 2f)
                                trackColor(Color(0xFFE7EBF2))
                                progressColor(ThemeColors.accent)
                                thumbColor(ThemeColors.surface)
                                thumbSize(Size(22f, 22f))
                            }
                             event {
                                // Position 0.25 stores volB 0.5, which the label above shows as
                                // "50%".
                                progressDidChanged { v -> ctx.volB = (v * 2f).coerceIn(0f, 2f) }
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
                                    ColorStop(ThemeColors.accent, 0f),
                                    ColorStop(ThemeColors.title, 1f),
                                )
                                titleAttr {
                                    // Reads `processing`, so the label switches between the busy
                                    // and start texts as `startMixing` and the done or error
                                    // events toggle it.
                                    text(if (ctx.processing) "处理中…" else "开始混音")
                                    fontSize(16f)
                                    color(ThemeColors.surface)
                                    fontWeightBold()
                                }
                            }
                             event {
                                click {
                                    // Taps during a running job are ignored, so only one
                                    // `mixAudios` call is in flight from this button.
                                    if (!ctx.processing) ctx.startMixing()
                                }
                            }
                        }
                    }
                })

                 View {
                     attr {
                        height(16f)
                    }
                }
            }

             // Attached to the page root as the last child, after the header and scroller.
             buildPopup(ctx)
        }
    }
}
