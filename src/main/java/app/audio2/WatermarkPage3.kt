/*
 * Builds a page where the user picks an image, enters up to 20 characters of text, and chooses a
 * color, a size and one of nine position chips. It then asks the native media module to draw that
 * text into the image. All choices live in observable properties, so the view tree from body
 * re-renders the chips, the button title and the vif-guarded cards whenever they change. Picking
 * and generating are asynchronous: the page calls pickAny or watermarkImage, and the outcome comes
 * back through onMediaEvent, which is registered in created. processing is raised when a job
 * starts and cleared on onDone or onError, and while it is set both picking and generating are
 * ignored.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.ImageFileUtil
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
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class WatermarkPage3 : BasePager() {
    /**
     * An empty srcPath means no image is selected; the text, style and position cards and the
     * generate button exist only while it is non-empty.
     */
    internal var srcPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var srcName by observable(ObservableThreadSafetyMode.NONE, "")
    internal var wmText  by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Indexes TextStyleOptions.colors: the pair's first value goes to the native call and its
     * second is the chip label; the chips below can only set 0, 1 or 2.
     */
    internal var colorIndex by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Indexes TextStyleOptions.positions laid out as a 3x3 grid of chips, so the default 7 selects
     * the middle chip of the third row (local index 1 plus offset 6).
     */
    internal var posIndex   by observable(ObservableThreadSafetyMode.NONE, 7)
    /**
     * Passed to watermarkImage unchanged; the size chips set 0, 1 or 2, and the default 1 selects
     * the second chip.
     */
    internal var sizeIndex  by observable(ObservableThreadSafetyMode.NONE, 1)
    internal var processing by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * Acquired lazily on first access, which happens in created when the listener is set.
     */
    private val mediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // Results of both pickAny and watermarkImage reach the page only through this callback.
        mediaModule.setListener(::onMediaEvent)
    }

    // Handles progress, result, error and file-pick events from the native media module.
    private fun onMediaEvent(event: String, pct: Int, file: String, name: String, size: Long, kind: String) {
        // Every event, including ones the when below ignores, is forwarded first under the same
        // "imageText" key that startGenerate uses for openTaskProcessing.
        dispatchTaskEvent(this, "imageText", event, pct, file, name, size, kind)
        when (event) {
            "onProgress" -> {
                // The percentage is inserted as received, so a pct of 42 gives a text ending in
                // "42%".
                setLoadingText("处理中 $pct%")
            }
            "onDone" -> {
                // processing is cleared before navigating so that the generate button is usable
                // again if the user comes back to this page.
                processing = false; hideLoading()
                val result = JSONObject()
                result.put("funcTitle", "图片文字水印")
                result.put("name", name); result.put("path", file)
                result.put("size", size); result.put("kind", kind)
                // The result carries the output path, name, size and kind reported by the native
                // module, plus a fixed title, as the arguments for the toolResult page.
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", result)
            }
            "onError" -> {
                processing = false; hideLoading()
                // On error the name argument carries the message; if it is empty, a default
                // failure text is shown instead.
                postEvent(name.ifEmpty { "处理失败" })
            }
            "onAnyPicked" -> {
                // A non-null result is a message to show. In that case both fields are cleared,
                // which removes the editing cards through the vif below.
                val err = ImageFileUtil.validateImageFile(name, file)
                if (err != null) { postEvent(err); srcPath = ""; srcName = "" }
                else { srcPath = file; srcName = ImageFileUtil.resolveFileName(name, file) }
            }
            "onPickCancel" -> {}
        }
    }

    // Burns the trimmed watermark text into the selected image with the chosen color, position and size.
    private fun startGenerate() {
        // Set before the native call, so taps on the pick row or the button while the job runs are
        // dropped by their processing guards.
        processing = true
        showLoading("正在处理…")
        mediaModule.watermarkImage(
            srcPath, wmText.trim(),
            TextStyleOptions.colors[colorIndex].first,
            TextStyleOptions.positions[posIndex].first,
            sizeIndex
        )
        // The source name is passed as a single-item list.
        openTaskProcessing(this, "imageText", "图片文字水印", listOf(srcName))
    }

    override fun body(): ViewBuilder {
        // Captures the page, because inside the builder lambdas this refers to the view being
        // built.
        val ctx = this
        return {
            View {
                attr { flex(1f); backgroundColor(ThemeColors.pageBackground()); paddingTop(ctx.pagerData.statusBarHeight) }
                Row {
                    attr { height(52f); backgroundColor(ThemeColors.surface()); flexDirectionRow(); alignItemsCenter() }
                    Button {
                        attr {
                            size(52f, 52f); allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                        }
                        // The safe cast means a tap does nothing if the pager is not a BasePager.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("图片文字水印") }
                    }
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text { attr { fontSize(16f); color(ThemeColors.surface()); fontWeightBold(); text("署名 / 打标 / 备注") } }
                        Text { attr {
                            marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5))
                            text("给图片加上自己的署名或说明文字，支持中文；文字直接烧进画面，转发后不会丢失。")
                        } }
                    }
                    // The label and the selected state are passed as lambdas so ChoiceRow re-reads
                    // srcName and srcPath each time they change.
                    ChoiceRow(ctx, "图片", { srcName }, { srcPath.isNotEmpty() }, {
                        // Picking is blocked while a job runs so the source cannot change under
                        // it.
                        if (processing) return@ChoiceRow
                        mediaModule.pickAny()
                    })
                    vif({ srcPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                                backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.cardShadow())
                            }
                            Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary()); text("水印文字（最多 20 字）") } }
                            View {
                                attr {
                                    marginTop(12f); height(44f); paddingLeft(12f); paddingRight(12f)
                                    borderRadius(10f); backgroundColor(ThemeColors.inputBackground())
                                }
                                Input {
                                    attr {
                                        flex(1f); fontSize(14f); color(ThemeColors.textPrimary())
                                        placeholder("输入水印文字"); placeholderColor(ThemeColors.textHint())
                                    }
                                    event {
                                        textDidChange {
                                            val v = it.text
                                            // Input is capped at 20 UTF-16 characters, so a
                                            // 25-character entry keeps only its first 20 in
                                            // wmText.
                                            wmText = if (v.length > 20) v.take(20) else v
                                        }
                                    }
                                }
                            }
                        }
                        View {
                            attr {
                                margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                                backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.cardShadow())
                            }
                            Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary()); text("颜色与字号") } }
                            Row {
                                attr { flexDirectionRow() }
                                // Only the first three entries of TextStyleOptions.colors get a
                                // chip, each writing its fixed index.
                                ChipBuilder.renderChip(this, ctx, TextStyleOptions.colors[0].second, { colorIndex == 0 }, onClick = { colorIndex = 0 })
                                ChipBuilder.renderChip(this, ctx, TextStyleOptions.colors[1].second, { colorIndex == 1 }, onClick = { colorIndex = 1 })
                                ChipBuilder.renderChip(this, ctx, TextStyleOptions.colors[2].second, { colorIndex == 2 }, onClick = { colorIndex = 2 })
                            }
                            Row {
                                attr { marginTop(10f); flexDirectionRow() }
                                // The list index is written directly as sizeIndex, so the first
                                // chip sets 0 and the last sets 2.
                                listOf("小字号", "中字号", "大字号").forEachIndexed { i, name ->
                                    ChipBuilder.renderChip(this, ctx, name, { sizeIndex == i }, onClick = { sizeIndex = i })
                                }
                            }
                        }
                        View {
                            attr {
                                margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                                backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.cardShadow())
                            }
                            Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary()); text("文字位置") } }
                            Row {
                                attr { marginTop(12f); flexDirectionRow() }
                                // Each row counts its chips from 0, so the rows below add their
                                // starting offset to get the absolute index. For example, the
                                // second chip of the middle row sets posIndex to 4.
                                TextStyleOptions.positions.take(3).forEachIndexed { i, (_, name) ->
                                    ChipBuilder.renderChip(this, ctx, name, { posIndex == i }, onClick = { posIndex = i })
                                }
                            }
                            Row {
                                attr { marginTop(10f); flexDirectionRow() }
                                TextStyleOptions.positions.slice(3..5).forEachIndexed { i, (_, name) ->
                                    ChipBuilder.renderChip(this, ctx, name, { posIndex == i + 3 }, onClick = { posIndex = i + 3 })
                                }
                            }
                            Row {
                                attr { marginTop(10f); flexDirectionRow() }
                                TextStyleOptions.positions.slice(6..8).forEachIndexed { i, (_, name) ->
                                    ChipBuilder.renderChip(this, ctx, name, { posIndex == i + 6 }, onClick = { posIndex = i + 6 })
                                }
                            }
                        }
                        View {
                            attr { margin(16f); marginTop(0f) }
                            Button {
                                attr {
                                    flex(1f); height(50f); borderRadius(25f)
                                    backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.accentStart(), 0f), ColorStop(ThemeColors.accentEnd(), 1f))
                                    titleAttr {
                                        // The title is read from processing, so it switches while
                                        // a job runs and switches back when the job finishes or
                                        // fails.
                                        text(if (processing) "处理中…" else "生成水印")
                                        fontSize(16f); color(ThemeColors.surface()); fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        if (processing) return@click
                                        // isBlank also rejects text made only of spaces, which the
                                        // trim in startGenerate would turn into an empty string.
                                        if (wmText.isBlank()) { postEvent("请先输入水印文字"); return@click }
                                        startGenerate()
                                    }
                                }
                            }
                        }
                    }
                    View { attr { height(16f) } }
                }
                // The popup builder is added last in the root view, after the header and the
                // scroller.
                buildPopup(this, ctx)
            }
        }
    }

    companion object
}
