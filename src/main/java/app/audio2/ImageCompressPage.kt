/*
 * Lets the user pick an image through the native FFmpeg module, choose an output format, a quality
 * and a size option, and then start a compress job. The module reports every outcome through one
 * listener callback, which is registered in created(). A picked image sets srcPath and srcName.
 * Those observable fields re-render the page and reveal the option cards. startProcessing() sends
 * the chosen options to the module. Progress, done and error events then update the loading
 * overlay, feed the task tracker and either open the result page or show an error. The processing
 * flag, set when a job starts and cleared on done or error, blocks a second start and any new pick
 * in between.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Size
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Slider
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * Image compress & format-convert page. The native FFmpeg module picks and
 * processes the image (output format, quality and width option).
 */
class ImageCompressPage : BasePager() {

    /**
     * Acquired on first use, which is the setListener call in created(). Every later pick and
     * compress call goes to this same instance.
     */
    private val ffmpegModule: FFmpegModule by lazy {
        pager.acquireModule("NativeFFmpegModule") as FFmpegModule
    }
    /**
     * An empty value means no image is picked yet. The labels, the option cards shown through vif,
     * and startProcessing's guard all test this emptiness.
     */
    private var srcPath: String by observable("")
    private var srcName: String by observable("")
    /**
     * Index into ExportOptions.formats. Each pair's first value is the format string passed to the
     * module and compared with "png", and its second value is the chip label. Only chip clicks
     * change it, and they set indices taken from that same list.
     */
    var formatIndex: Int by observable(0)
    /**
     * Kept in 10..100 by the slider mapping. The default of 80 puts the slider at (80-10)/90 ≈
     * 0.78.
     */
    var quality: Int by observable(80)
    /**
     * Index into ExportOptions.sizes. The pair's first value is the integer sent to compressImage
     * as the width argument.
     */
    var widthIndex: Int by observable(0)
    /**
     * True from the start of a job until onDone or onError arrives. While it is set, the start
     * button and the pick button do nothing.
     */
    private var processing: Boolean by observable(false)

    override fun created() {
        super.created()
        // Registered before the page is drawn, so any event the module sends after a pick or a job
        // reaches onFfmpegEvent.
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    /**
     * Every module event arrives here. Only onProgress, onDone and onError are forwarded to
     * dispatchTaskEvent, each exactly once: onProgress by the check below, the other two inside
     * their branches. Picks and cancels stay local to the page.
     */
    private fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        if (event == "onProgress") {
            dispatchTaskEvent("imageCompress", event, progress, path, name, size, kind)
        }
        when (event) {
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                dispatchTaskEvent("imageCompress", event, progress, path, name, size, kind)
                // The flag is cleared before the result page opens, so the page accepts a new
                // start if the user comes back.
                processing = false; hideLoading()
                val info = JSONObject()
                info.put("funcTitle", "图片压缩/转格式")
                info.put("name", name)
                info.put("path", path)
                info.put("size", size)
                // An empty kind from the module falls back to "image" in the result payload.
                info.put("kind", kind.ifEmpty { "image" })
                (pager.acquireModule("KRRouterModule") as RouterModule)
                    .openPage("toolResult", info)
            }
            "onError" -> {
                dispatchTaskEvent("imageCompress", event, progress, path, name, size, kind)
                // On error the module's name field carries the message shown to the user, with a
                // fixed fallback text when it is empty.
                processing = false; hideLoading(); postEvent(name.ifEmpty { "处理失败" })
            }
            "onImagePicked" -> { srcPath = path; srcName = name }
            "onPickCancel" -> {}
        }
    }

    private fun startProcessing() {
        if (processing) return
        // Nothing is picked yet, so the user gets a prompt and no job is started.
        if (srcPath.isEmpty()) { postEvent("请先选择图片"); return }
        val outFormat = ExportOptions.formats[formatIndex].first
        val ext = srcName.substringAfterLast('.', "").lowercase()
        // Skips the job only when the output format is PNG (quality has no effect), the extension
        // already matches it and the first size value is 0. A name like "a.JPG" gives "jpg", and
        // a name with no dot gives "", which never matches a format.
        if (ext == outFormat && outFormat == "png" && ExportOptions.sizes[widthIndex].first == 0) {
            postEvent("已是 $ext 格式原尺寸，无需处理"); return
        }
        // The flag is set before the module call, so a quick second tap on the button returns at
        // the first guard.
        processing = true
        showLoading("正在处理图片…")
        ffmpegModule.compressImage(srcPath, outFormat, quality, ExportOptions.sizes[widthIndex].first)
        // The task entry is opened right after the job is submitted, with the source name as its
        // only item. Its later progress, done and error updates come from onFfmpegEvent.
        openTaskProcessing("imageCompress", "图片压缩/转格式", listOf(srcName))
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View {
                // The top padding keeps the custom bar below the status bar.
                attr { flex(1f); backgroundColor(ThemeColors.pageBackground); paddingTop(ctx.pagerData.statusBarHeight) }

                // top bar
                Row {
                    attr { height(52f); backgroundColor(ThemeColors.white); flexDirectionRow(); alignItemsCenter() }
                    Button {
                        attr {
                            size(52f, 52f); allCenter()
                            titleAttr {
                                text("‹"); fontSize(28f); color(ThemeColors.textPrimary)
                            }
                        }
                        // A safe cast, so the click does nothing if the pager is not a BasePager.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary); text("图片压缩/转格式") } }
                }

                Scroller {
                    attr { flex(1f) }

                    View { attr { height(16f) } }

                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                            boxShadow(ThemeColors.cardShadow)
                        }
                        Text { attr { fontSize(16f); color(ThemeColors.white); fontWeightBold(); text("压缩图片体积 / 转换格式") } }
                        Text { attr { marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5)); text("支持 JPG / PNG / WebP 输入，输出 JPG / PNG / WEBP；质量滑杆对 JPG / WEBP 生效，可选按宽度等比缩放。") } }
                    }

                    // source picker box
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(24f); borderRadius(16f)
                            backgroundColor(ThemeColors.white); boxShadow(ThemeColors.cardShadow); allCenter()
                        }
                        Text {
                            attr {
                                // Reading ctx.srcPath inside attr makes this text re-render when a
                                // pick sets the path.
                                fontSize(15f); color(if (ctx.srcPath.isEmpty()) ThemeColors.textSecondary else ThemeColors.textPrimary)
                                textAlignCenter()
                                text(if (ctx.srcPath.isEmpty()) "点击下方按钮选择图片" else ctx.srcName)
                            }
                        }
                        Button {
                            attr {
                                marginTop(16f); padding(10f, 32f, 10f, 32f); borderRadius(20f)
                                backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(ThemeColors.gradientStart, 0f), ColorStop(ThemeColors.gradientEnd, 1f))
                                titleAttr { text(if (ctx.srcPath.isEmpty()) "选择图片" else "重新选择"); fontSize(14f); color(ThemeColors.white) }
                            }
                            // A pick is ignored while a job runs, so the source cannot change
                            // under an active compress.
                            event { click { if (!ctx.processing) ctx.ffmpegModule.pickImage() } }
                        }
                    }

                    // The format, quality, size and start controls appear only after an image has
                    // been picked.
                    vif({ ctx.srcPath.isNotEmpty() }) {
                        // ---- 输出格式 ----
                        View {
                            attr {
                                margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                                backgroundColor(ThemeColors.white); boxShadow(ThemeColors.cardShadow)
                            }
                            Text { attr { fontSize(15f); color(ThemeColors.textPrimary); fontWeightBold(); text("输出格式") } }
                            Row {
                                attr { marginTop(12f); flexDirectionRow() }
                                ExportOptions.formats.forEachIndexed { i, opt ->
                                    fun sel() = ctx.formatIndex == i
                                    View {
                                        attr {
                                            flex(1f); margin(4f); padding(top = 12f, bottom = 12f); borderRadius(12f)
                                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                                                ColorStop(if (sel()) ThemeColors.gradientStart else ThemeColors.chipBackground, 0f),
                                                ColorStop(if (sel()) ThemeColors.gradientEnd else ThemeColors.chipBackground, 1f))
                                            allCenter()
                                        }
                                        Text { attr { fontSize(15f); fontWeightBold(); color(if (sel()) ThemeColors.white else ThemeColors.textPrimary); text(opt.second) } }
                                        event { click { ctx.formatIndex = i } }
                                    }
                                }
                            }
                            // 质量滑杆（png 无损，质量不生效）
                            Row {
                                attr { marginTop(16f); flexDirectionRow(); alignItemsCenter() }
                                Text { attr { fontSize(15f); color(ThemeColors.textPrimary); fontWeightBold(); text("输出质量") } }
                                Text {
                                    attr {
                                        marginLeft(8f); flex(1f); fontSize(12f); color(ThemeColors.textSecondary)
                                        // The numeric label is replaced by a note when the chosen
                                        // format is png. The slider stays shown, and its value is
                                        // still sent to the module.
                                        text(if (ExportOptions.formats[ctx.formatIndex].first == "png") "PNG 为无损格式，质量不生效" else "${ctx.quality}%")
                                    }
                                }
                            }
                            Slider {
                                attr {
                                    // Width is the page width minus 64: 16 of card margin plus 16
                                    // of card padding on each side.
                                    size(ctx.pagerData.pageViewWidth - 64f, 28f); marginTop(14f)
                                    // Maps 10..100 onto 0..1. For example, quality 55 gives 45/90
                                    // = 0.5.
                                    currentProgress(((ctx.quality - 10).toFloat() / 90f))
                                    trackColor(Color(0xFFE7EBF2)); progressColor(ThemeColors.accent)
                                    thumbColor(ThemeColors.white); thumbSize(Size(22f, 22f))
                                }
                                event {
                                    // This is the inverse mapping: 0 → 10, 0.5 → 55, 1 → 100.
                                    // toInt truncates, and coerceIn holds the result in 10..100
                                    // even if the slider reports a value outside 0..1.
                                    progressDidChanged { value ->
                                        ctx.quality = (value * 90f + 10f).toInt().coerceIn(10, 100)
                                    }
                                }
                            }
                            // 输出宽度
                            Text { attr { marginTop(16f); fontSize(15f); color(ThemeColors.textPrimary); fontWeightBold(); text("输出尺寸") } }
                            Row {
                                attr { marginTop(12f); flexDirectionRow() }
                                // Built the same way as the format chips, but selection writes
                                // widthIndex.
                                ExportOptions.sizes.forEachIndexed { i, opt ->
                                    fun sel() = ctx.widthIndex == i
                                    View {
                                        attr {
                                            flex(1f); margin(4f); padding(top = 10f, bottom = 10f); borderRadius(10f)
                                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                                                ColorStop(if (sel()) ThemeColors.gradientStart else ThemeColors.chipBackground, 0f),
                                                ColorStop(if (sel()) ThemeColors.gradientEnd else ThemeColors.chipBackground, 1f))
                                            allCenter()
                                        }
                                        Text { attr { fontSize(13f); fontWeightBold(); color(if (sel()) ThemeColors.white else ThemeColors.textPrimary); text(opt.second) } }
                                        event { click { ctx.widthIndex = i } }
                                    }
                                }
                            }
                        }

                        // ---- action ----
                        View {
                            attr { margin(16f); marginTop(0f) }
                            Button {
                                attr {
                                    flex(1f); height(50f); borderRadius(25f)
                                    backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.accent, 0f), ColorStop(ThemeColors.gradientEnd, 1f))
                                    titleAttr { text("开始处理"); fontSize(16f); color(ThemeColors.white); fontWeightBold() }
                                }
                                // All guards (busy, no source, nothing to do) live in
                                // startProcessing, so the button itself always calls it.
                                event { click { ctx.startProcessing() } }
                            }
                        }
                    }
                    View { attr { height(16f) } }
                }

                // The popup is added as the last child of the root view and gets the page itself.
                buildPopup(ctx)
            }
        }
    }

    companion object
}
