/*
 * Lets the user pick an image, choose one of four target widths and have the native media module
 * resize it, with the screen rebuilt from a few observable fields. The module reports back through
 * one listener registered in created(), so picks, progress, completion and errors all arrive in
 * onMediaEvent. startResize sets processing and shows loading before the native call, and the done
 * and error branches clear both. While processing is true, taps on the pick card and the start
 * button are ignored. On success the output is handed to the "toolResult" page.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.media2.ImageFileUtil.resolveFileName
import app.media2.ImageFileUtil.validateImageFile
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
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

internal class ImageResizePage : BasePager() {

    /**
     * An empty path means no image is chosen, and vif then hides the whole width and start-button
     * section.
     */
    internal var srcPath: String by observable("")
    private var srcName: String by observable("")
    /**
     * Index into ResolutionOptions.resolutions. The default 2 selects the left chip of the second
     * row, and the chips hardcode indices 0 to 3, so the list needs at least four entries.
     */
    internal var widthIndex: Int by observable(2)
    internal var processing: Boolean by observable(false)

    /**
     * Acquired lazily, on first use from created() or a click handler, rather than at
     * construction.
     */
    private val mediaModule: NativeMediaModule by lazy {
        pager.acquireModule("NativeMediaModule") as NativeMediaModule
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return { buildPage(ctx, this) }
    }

    override fun created() {
        super.created()
        // Without this registration no pick, progress or result from the module reaches the page.
        mediaModule.setListener(::onMediaEvent)
    }

    /**
     * processing goes true before the native call, so a second tap on the start button is dropped
     * until onDone or onError resets it.
     */
    private fun startResize() {
        processing = true
        showLoading("正在处理…")
        // Only .first of the chosen pair goes to the module, while .second is the chip label; with
        // widthIndex 2 the width is resolutions[2].first.
        mediaModule.resizeImage(srcPath, ResolutionOptions.resolutions[widthIndex].first)
        openTaskProcessing(taskId = "imageResize", funcTitle = "图片缩放",
            files = listOf(srcName))
    }

    private fun onMediaEvent(
        action: String, percent: Int, path: String, name: String, size: Long, kind: String,
    ) {
        // Every event, picks included, is forwarded to the task dispatcher before the page handles
        // it, and actions not listed below change nothing on the page.
        dispatchTaskEvent("imageResize", action, percent, path, name, size, kind)
        when (action) {
            "onAnyPicked" -> {
                // A failed check clears both fields, so an earlier valid choice is dropped and the
                // options section disappears.
                val err = validateImageFile(name, path)
                if (err != null) {
                    postEvent(err)
                    srcPath = ""; srcName = ""
                } else {
                    srcPath = path
                    // The resolved name is what the pick row shows through its name lambda.
                    srcName = resolveFileName(name, path)
                }
            }
            "onDone" -> {
                processing = false; hideLoading()
                // Here the event's name, path, size and kind describe the output file and are
                // passed on unchanged as the result page's JSON parameters.
                pager.acquireModule<RouterModule>("KRRouterModule")
                    .openPage("toolResult", JSONObject().apply {
                        put("funcTitle", "图片缩放"); put("name", name); put("path", path)
                        put("size", size); put("kind", kind)
                    })
            }
            "onError" -> {
                processing = false; hideLoading()
                // For errors the name argument carries the message, and an empty one falls back to
                // the default text.
                postEvent(name.ifEmpty { "处理失败" })
            }
            "onProgress" -> setLoadingText("处理中 $percent%")
        }
    }

    companion object {
        /**
         * Children are added through ctx rather than the receiver; body passes the same container
         * as both.
         */
        internal fun ViewContainer<*, *>.buildPage(page: ImageResizePage, ctx: ViewContainer<*, *>) {
            ctx.View {
                attr {
                    flex(1f); backgroundColor(ThemeColors.pageBackground()); paddingTop(page.pagerData.statusBarHeight)
                }

                Row {
                    attr { height(52f); backgroundColor(ThemeColors.accentColor()); flexDirectionRow(); alignItemsCenter() }
                    Button {
                        attr {
                            size(52f, 52f); allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textColor()) }
                        }
                        // The page is closed only when the owning pager is a BasePager; otherwise
                        // the tap does nothing.
                        event { click { (this@event.pager as? BasePager)?.closePage() } }
                    }
                    Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textColor()); text("图片缩放") } }
                }

                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }

                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text { attr { fontSize(16f); color(ThemeColors.accentColor()); fontWeightBold(); text("按宽度等比缩放") } }
                        Text {
                            attr { marginTop(8f); fontSize(12f); lineHeight(18f)
                                color(Color(0xFFB0BEC5)); text("高度按比例自动计算，画面不变形；论坛头像、聊天传图、平台规格适配都够用。")
                            }
                        }
                    }

                    renderChoiceRow(page, "图片",
                        name = { page.srcName },
                        picked = { page.srcPath.isNotEmpty() },
                        onPick = {
                            if (!page.processing) page.mediaModule.pickAny()
                        })

                    vif({ page.srcPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                                backgroundColor(ThemeColors.accentColor()); boxShadow(ThemeColors.cardShadow())
                            }

                            Text {
                                attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textColor()); text("目标宽度") }
                            }
                            Row {
                                attr { flexDirectionRow() }
                                // Each chip's selected lambda reads widthIndex, so a tap that sets
                                // the index re-highlights all four chips.
                                renderChip(page, ResolutionOptions.resolutions[0].second, { page.widthIndex == 0 }) { page.widthIndex = 0 }
                                renderChip(page, ResolutionOptions.resolutions[1].second, { page.widthIndex == 1 }) { page.widthIndex = 1 }
                            }
                            Row {
                                attr { marginTop(10f); flexDirectionRow() }
                                renderChip(page, ResolutionOptions.resolutions[2].second, { page.widthIndex == 2 }) { page.widthIndex = 2 }
                                renderChip(page, ResolutionOptions.resolutions[3].second, { page.widthIndex == 3 }) { page.widthIndex = 3 }
                            }
                        }

                        View {
                            attr { margin(16f); marginTop(0f) }
                            Button {
                                attr {
                                    flex(1f); height(50f); borderRadius(25f)
                                    backgroundLinearGradient(Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f))
                                    titleAttr {
                                        // The title reads processing, so it switches back once
                                        // onDone or onError clears the flag.
                                        text(if (page.processing) "处理中…" else "开始缩放")
                                        fontSize(16f); color(ThemeColors.accentColor()); fontWeightBold()
                                    }
                                }
                                event {
                                    click { if (!page.processing) page.startResize() }
                                }
                            }
                        }
                    }

                    View { attr { height(16f) } }
                }

                // The shared popup is built as the last child of the root view, from the page's
                // state.
                buildPopup(this, page)
            }
        }
    }
}
