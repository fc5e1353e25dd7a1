/*
 * Builds a page that converts a picked video into MP4, MKV or MOV through a native FFmpeg module
 * and reacts to the events that module reports back. body() declares the layout once. Its vif
 * blocks and attr lambdas read the observable fields videoPath, videoName, selectedIndex,
 * processing and progress, so changing those fields redraws the views that depend on them.
 * created() registers a listener on the module, and every callback goes through onFfmpegEvent,
 * which forwards it to dispatchTaskEvent and then updates page state. The user picks a file, taps
 * a format tile, and startConvert hands the path and extension to the module; an onDone event
 * opens a result page.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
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
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class VideoFormatPage : BasePager() {

    /**
     * Parallel to formatExtensionsUpper and containerDescriptions. One index selects the extension
     * sent to convertFormat, the uppercase label and the subtitle, so all three lists must keep
     * the same length and order. For example, index 2 sends "mov" and shows "MOV" above "苹果生态".
     */
    private val formatExtensions = listOf("mp4", "mkv", "mov")
    private val formatExtensionsUpper = listOf("MP4", "MKV", "MOV")
    private val containerDescriptions = listOf("通用性最好", "开源容器", "苹果生态")

    /**
     * Index into the three format lists. It starts at 0, so MP4 is selected before any tap, and
     * only the tile click handlers change it, always to 0, 1 or 2.
     */
    private var selectedIndex by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Stays empty until an onPicked event arrives. Each vif that shows the file name, the format
     * tiles or the start button tests this value for emptiness.
     */
    private var videoPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var videoName by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Set by startConvert and cleared by onDone, onError or onPickCancel. While it is true, the
     * start button ignores clicks and shows the progress label instead of its normal title.
     */
    private var processing by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Holds the percent from the latest onProgress event; startConvert resets it to 0 so a new run
     * does not show the previous run's value.
     */
    private var progress by observable(ObservableThreadSafetyMode.NONE, 0)

    /**
     * Acquired from the pager on first access and reused afterwards. created() touches it first,
     * when it registers the listener.
     */
    private val ffmpegModule by lazy { pager.acquireModule<FFmpegModule>("NativeFFmpegModule") }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.background())
                    // Pushes the header down by the status bar height so it starts below the
                    // status bar.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }

                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.accent())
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
                                color(ThemeColors.textPrimary())
                            }
                        }
                        // closePage runs only when the pager casts to BasePager; otherwise the
                        // click does nothing.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary())
                            text("格式转换")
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
                                ColorStop(Color(0xFF3C465A), 1f),
                            )
                            boxShadow(ThemeColors.shadow())
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.accent())
                                fontWeightBold()
                                text("视频容器格式互转")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("支持输出 MP4 / MKV / MOV 三种格式，统一重编码为 H264 + AAC，保证各平台正常播放。")
                            }
                        }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(24f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.accent())
                            boxShadow(ThemeColors.shadow())
                            allCenter()
                        }
                        // This block and the next are complementary: the prompt shows while no
                        // video is picked, and the file name replaces it once videoPath is set.
                        vif({ ctx.videoPath.isEmpty() }) {
                            Text {
                                attr {
                                    fontSize(15f)
                                    color(ThemeColors.textSecondary())
                                    text("点击下方按钮选择视频")
                                }
                            }
                        }
                        vif({ ctx.videoPath.isNotEmpty() }) {
                            Text {
                                attr {
                                    fontSize(15f)
                                    color(ThemeColors.textPrimary())
                                    text(ctx.videoName)
                                }
                            }
                        }
                        Button {
                            attr {
                                marginTop(16f)
                                padding(10f, 32f, 10f, 32f)
                                borderRadius(20f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM_RIGHT,
                                    ColorStop(ThemeColors.gradientStart(), 0f),
                                    ColorStop(ThemeColors.gradientEnd(), 1f),
                                )
                                titleAttr {
                                    // Re-evaluated when videoPath changes, so the same button
                                    // reads "选择视频" first and "重新选择" after a pick.
                                    text(if (ctx.videoPath.isEmpty()) "选择视频" else "重新选择")
                                    fontSize(14f)
                                    color(ThemeColors.accent())
                                }
                            }
                            // This page learns the chosen file only from the onPicked event
                            // handled in onFfmpegEvent, never from this call.
                            event { click { ctx.getFfmpegModule().pickVideo() } }
                        }
                    }

                    vif({ ctx.videoPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(24f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.accent())
                                boxShadow(ThemeColors.shadow())
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    fontWeightBold()
                                    color(ThemeColors.textPrimary())
                                    text("选择目标格式")
                                }
                            }
                            Row {
                                attr {
                                    marginTop(16f)
                                    flexDirectionRow()
                                }
                                // Builds one tile per extension; the tile's index also reads the
                                // label and description lists.
                                ctx.formatExtensions.forEachIndexed { index, _ ->
                                    View {
                                        attr {
                                            flex(1f)
                                            margin(4f)
                                            padding(top = 12f, bottom = 12f)
                                            borderRadius(12f)
                                            // Computed inside attr so the gradient follows
                                            // selectedIndex. Unselected tiles use the same color
                                            // at both stops, which gives them a flat fill.
                                            val isSelected = ctx.selectedIndex == index
                                            backgroundLinearGradient(
                                                Direction.TO_BOTTOM_RIGHT,
                                                ColorStop(if (isSelected) ThemeColors.gradientStart() else ThemeColors.unselected(), 0f),
                                                ColorStop(if (isSelected) ThemeColors.gradientEnd() else ThemeColors.unselected(), 1f),
                                            )
                                            allCenter()
                                        }
                                        Text {
                                            attr {
                                                fontSize(15f)
                                                fontWeightBold()
                                                color(if (ctx.selectedIndex == index) ThemeColors.accent() else ThemeColors.textPrimary())
                                                text(ctx.formatExtensionsUpper[index])
                                            }
                                        }
                                        Text {
                                            attr {
                                                marginTop(2f)
                                                fontSize(10f)
                                                color(if (ctx.selectedIndex == index) Color(0xCBFFFFFF) else ThemeColors.textSecondary())
                                                text(ctx.containerDescriptions[index])
                                            }
                                        }
                                        // Tapping the second tile sets selectedIndex to 1, which
                                        // highlights "MKV" and makes the next conversion send
                                        // "mkv".
                                        event { click { ctx.selectedIndex = index } }
                                    }
                                }
                            }
                        }
                    }

                    vif({ ctx.videoPath.isNotEmpty() }) {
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
                                        ColorStop(ThemeColors.startGradientStart(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f),
                                    )
                                    titleAttr {
                                        // While a conversion runs the label follows progress; for
                                        // example, an onProgress of 45 shows "处理中 45%".
                                        text(if (ctx.processing) "处理中 ${ctx.progress}%" else "开始转换")
                                        fontSize(16f)
                                        color(ThemeColors.accent())
                                        fontWeightBold()
                                    }
                                }
                                // The processing check keeps repeated taps from starting a second
                                // conversion while one is running.
                                event { click { if (!ctx.processing) ctx.startConvert() } }
                            }
                        }
                    }

                    View { attr { height(16f) } }
                }

                buildPopup(ctx)
            }
        }
    }

    /**
     * super.created() runs first, then the listener is registered, so it is in place before the
     * user can pick a file.
     */
    override fun created() {
        super.created()
        getFfmpegModule().setListener { action, percent, outputPath, outputName, outputSize, outputKind ->
            onFfmpegEvent(action, percent, outputPath, outputName, outputSize, outputKind)
        }
    }

    /**
     * Returns the lazily acquired module and is compiled under the JVM name ffmpegModuleRef.
     */
    @JvmName("ffmpegModuleRef")
    private fun getFfmpegModule(): FFmpegModule = ffmpegModule

    /**
     * Starts conversion of the picked file to the currently selected format.
     */
    private fun startConvert() {
        // State is set before the native call, so the button switches to the progress label and
        // blocks further clicks right away.
        processing = true
        progress = 0
        showLoading("正在处理…")
        // With selectedIndex 0 the module receives the picked path and "mp4".
        getFfmpegModule().convertFormat(videoPath, formatExtensions[selectedIndex])
        // Uses the task key "formatConvert", the same key onFfmpegEvent passes to
        // dispatchTaskEvent, with the picked file's name as the single item.
        openTaskProcessing("formatConvert", "格式转换", listOf(videoName))
    }

    // Callback for events reported by the native FFmpeg module.
    private fun onFfmpegEvent(
        action: String,
        percent: Int,
        outputPath: String,
        outputName: String,
        outputSize: Long,
        outputKind: String,
    ) {
        // Every action is forwarded before local handling, including onPicked and any action the
        // when below does not match; unmatched actions change no page state.
        dispatchTaskEvent("formatConvert", action, percent, outputPath, outputName, outputSize, outputKind)
        when (action) {
            "onPicked" -> {
                // For onPicked the output fields carry the chosen input file, which becomes the
                // conversion source and the displayed name.
                videoPath = outputPath
                videoName = outputName
            }
            "onProgress" -> { progress = percent; setLoadingText("处理中 ${percent}%") }
            "onDone" -> {
                // Clears processing and hides the loading overlay before leaving for the result
                // page.
                processing = false
                hideLoading()
                // The "toolResult" page receives the title plus the produced file's name, path,
                // size (the Long from the event) and kind.
                val json = JSONObject()
                json.put("funcTitle", "格式转换")
                json.put("name", outputName)
                json.put("path", outputPath)
                json.put("size", outputSize)
                json.put("kind", outputKind)
                (pager.acquireModule<RouterModule>("KRRouterModule")).openPage("toolResult", json)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // For errors, outputName carries the message; an empty message falls back to
                // "处理失败".
                postEvent(outputName.ifEmpty { "处理失败" })

            }
            "onPickCancel" -> processing = false
        }
    }

    companion object
}
