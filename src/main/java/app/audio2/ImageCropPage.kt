/*
 * Lets the user pick a file, check that it is a usable image, choose one of five aspect ratios and
 * hand the crop to a native media module, then open a result page. Mutable state lives in four
 * observable fields that both the view tree and the media callbacks read and write. `created`
 * routes every native callback into `onMediaEvent`. `onMediaEvent` fills or clears the selection,
 * updates the loading text, and on done or error resets `processing`. `startCrop` is the only
 * place that sets `processing` to true, so it and those two events bracket each crop run.
 */
package app.audio2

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

import app.session.ThemeColors

import app.ad.BasePager
import app.ad.buildPopup

import app.media2.ImageFileUtil
import app.media2.NativeMediaModule

class ImageCropPage : BasePager() {
    /**
     * Empty means there is no valid selection. The editor block and the choice row's picked state
     * are both derived from whether this is non-empty.
     */
    internal var srcPath by observable("")
    private var srcName by observable("")
    /**
     * Index into `AspectRatioOptions.ratios`. The chips only ever assign 0 through 4, so that list
     * needs at least five entries. The default of 0 preselects the first ratio.
     */
    internal var ratioIndex by observable(0)
    /**
     * Set by `startCrop` and cleared only by the done or error events. While it is true,
     * re-picking and starting another crop are both ignored.
     */
    internal var processing by observable(false)

    /**
     * Acquired lazily, so the module is first fetched when `created` registers the listener.
     */
    private val mediaModule by lazy {
        pager.acquireModule<NativeMediaModule>("NativeMediaModule")
    }

    override fun created() {
        super.created()
        // Registered in `created` so events arriving after any pick or crop call are not missed.
        // All six callback values are passed through unchanged.
        mediaModule.setListener { event, progress, path, name, size, kind ->
            onMediaEvent(event, progress, path, name, size, kind)
        }
    }

    private fun onMediaEvent(
        event: String, progress: Int, path: String, name: String, size: Long, kind: String
    ) {
        // Every event, including cancel, goes to `dispatchTaskEvent` before this page reacts to
        // it.
        dispatchTaskEvent("imageCrop", event, progress, path, name, size, kind)
        // Events not listed here are ignored. For `onError`, the `name` field is used as the toast
        // message, with the default text shown when it is empty.
        when (event) {
            "onPickCancel" -> Unit
            "onAnyPicked" -> {
                // A non-null result is a rejection message. The selection is then emptied, which
                // also hides the editor, so a bad pick cannot be cropped.
                val v = ImageFileUtil.validateImageFile(name, path)
                if (v != null) { showToast(v); srcPath = ""; srcName = "" }
                else { srcPath = path; srcName = ImageFileUtil.resolveFileName(name, path) }
            }
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // `processing` is reset before navigating, so the button works again on return.
                // The result page receives the name, path, size and kind carried by this event,
                // not `srcName` or `srcPath`.
                processing = false; hideLoading()
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", JSONObject().apply {
                    put("funcTitle", "图片裁剪"); put("name", name)
                    put("path", path); put("size", size); put("kind", kind)
                })
            }
            "onError" -> { processing = false; hideLoading(); showToast(name.ifEmpty { "处理失败" }) }
        }
    }

    override fun body(): ViewBuilder {
        // Keeps a handle to the page, because inside the builder lambdas `this` refers to the view
        // being built.
        val uu = this
        return {
            View {
                attr { flex(1f); backgroundColor(ThemeColors.pageBackground()); paddingTop(uu.pagerData.statusBarHeight) }
                Row {
                    attr { height(52f); backgroundColor(ThemeColors.accentColor()); flexDirectionRow(); alignItemsCenter() }
                    Button { attr { size(52f, 52f); allCenter(); titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textColor()) } }; event { click { (pager as? BasePager)?.closePage() } } }
                    Text { attr { text("图片裁剪"); fontSize(17f); fontWeightBold(); color(ThemeColors.textColor()) } }
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }

                    // 模式说明
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(
                                direction = Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140L), 0f),
                                ColorStop(Color(0xFF3C465AL), 1f),
                            )
                            boxShadow(ThemeColors.shadow())
                        }
                        Text { attr { text("按比例居中裁剪"); fontSize(16f); color(ThemeColors.accentColor()); fontWeightBold() } }
                        Text { attr { text("选好比例一键裁出，画面取中心区域；发社交平台前先裁成对应规格，不变形不留黑边。"); marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5L)) } }
                    }

                    // Tapping the row only calls `pickAny`, and only while no crop runs. The old
                    // selection stays until the next pick event replaces or clears it.
                    ChoiceRow.renderChoiceRow(container = this, ctx = uu, label = "图片", name = { getSourceLabel(uu) }, picked = { hasSrcPath(uu) }, onPick = { clearMediaSelection(uu) })

                    // The ratio chips and the start button exist only after a valid pick, so
                    // `startCrop` never runs with an empty `srcPath`.
                    vif({ shouldShowEditor(uu) }) {
                        View {
                            attr {
                                margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                                backgroundColor(ThemeColors.accentColor())
                                boxShadow(ThemeColors.shadow())
                            }
                            Text { attr { text("裁剪比例"); fontSize(15f); fontWeightBold(); color(ThemeColors.textColor()) } }
                            Row {
                                attr { flexDirectionRow() }
                                // Each chip shows the `second` value of its ratio entry. Its
                                // selected state is recomputed from `ratioIndex`, so exactly one
                                // chip is highlighted. For example, tapping the third chip sets
                                // the index to 2.
                                ChipBuilder.renderChip(container = this, ctx = uu, label = AspectRatioOptions.ratios[0].second, selectedProvider = { isFirstRatioSelected(uu) }, onClick = { selectFirstRatio(uu) })
                                ChipBuilder.renderChip(container = this, ctx = uu, label = AspectRatioOptions.ratios[1].second, selectedProvider = { isSecondRatioSelected(uu) }, onClick = { selectSecondRatio(uu) })
                                ChipBuilder.renderChip(container = this, ctx = uu, label = AspectRatioOptions.ratios[2].second, selectedProvider = { isThirdRatioSelected(uu) }, onClick = { selectThirdRatio(uu) })
                            }
                            Row {
                                attr { marginTop(10f); flexDirectionRow() }
                                ChipBuilder.renderChip(container = this, ctx = uu, label = AspectRatioOptions.ratios[3].second, selectedProvider = { isFourthRatioSelected(uu) }, onClick = { selectFourthRatio(uu) })
                                ChipBuilder.renderChip(container = this, ctx = uu, label = AspectRatioOptions.ratios[4].second, selectedProvider = { isFifthRatioSelected(uu) }, onClick = { selectFifthRatio(uu) })
                            }
                        }

                        View {
                            attr { margin(16f); marginTop(0f) }
                            Button {
                                attr {
                                    flex(1f); height(50f); borderRadius(25f)
                                    backgroundLinearGradient(
                                        direction = Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.gradientStart(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f),
                                    )
                                    // The title reads `processing` reactively, switching to the
                                    // busy text for the whole time a crop runs.
                                    titleAttr { text(if (processing) "处理中…" else "开始裁剪"); fontSize(16f); color(ThemeColors.accentColor()); fontWeightBold() }
                                }
                                // Taps during a running crop are ignored, so a second `cropImage`
                                // call cannot overlap the first.
                                event { click { if (!processing) startCrop() } }
                            }
                        }
                    }
                    View { attr { height(16f) } }
                }
                buildPopup(this, uu)
            }
        }
    }

    /**
     * These helpers take the page explicitly and are called with `uu` from the builder lambdas.
     * Each one only reads or assigns a single observable field.
     */
    private fun getSourceLabel(pagerRef: ImageCropPage): String = with(pagerRef) { srcName }
    private fun hasSrcPath(pagerRef: ImageCropPage): Boolean = with(pagerRef) { srcPath.isNotEmpty() }
    private fun clearMediaSelection(pagerRef: ImageCropPage) { if (!with(pagerRef) { processing }) with(pagerRef) { mediaModule.pickAny() } }
    private fun shouldShowEditor(pagerRef: ImageCropPage): Boolean = with(pagerRef) { srcPath.isNotEmpty() }
    private fun isFirstRatioSelected(pagerRef: ImageCropPage): Boolean = with(pagerRef) { ratioIndex == 0 }
    private fun selectFirstRatio(pagerRef: ImageCropPage) { with(pagerRef) { ratioIndex = 0 } }
    private fun isSecondRatioSelected(pagerRef: ImageCropPage): Boolean = with(pagerRef) { ratioIndex == 1 }
    private fun selectSecondRatio(pagerRef: ImageCropPage) { with(pagerRef) { ratioIndex = 1 } }
    private fun isThirdRatioSelected(pagerRef: ImageCropPage): Boolean = with(pagerRef) { ratioIndex == 2 }
    private fun selectThirdRatio(pagerRef: ImageCropPage) { with(pagerRef) { ratioIndex = 2 } }
    private fun isFourthRatioSelected(pagerRef: ImageCropPage): Boolean = with(pagerRef) { ratioIndex == 3 }
    private fun selectFourthRatio(pagerRef: ImageCropPage) { with(pagerRef) { ratioIndex = 3 } }
    private fun isFifthRatioSelected(pagerRef: ImageCropPage): Boolean = with(pagerRef) { ratioIndex == 4 }
    private fun selectFifthRatio(pagerRef: ImageCropPage) { with(pagerRef) { ratioIndex = 4 } }

    /**
     * `processing` is set first so repeat taps are ignored at once. The crop receives the `first`
     * value of the selected entry; with `ratioIndex` 4 it gets the fifth entry's value. The call
     * returns without a result: progress, completion and failure arrive later through
     * `onMediaEvent`. `openTaskProcessing` records the task under the same "imageCrop" key that
     * `onMediaEvent` passes to `dispatchTaskEvent`.
     */
    private fun startCrop() {
        processing = true
        showLoading("正在处理…")
        mediaModule.cropImage(srcPath, AspectRatioOptions.ratios[ratioIndex].first)
        openTaskProcessing("imageCrop", "图片裁剪", listOf(srcName))
    }

    companion object
}
