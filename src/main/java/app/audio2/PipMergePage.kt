/*
 * Lets the user pick two videos, choose a layout and start a native picture-in-picture or
 * split-screen composition, then opens a result page with the output. Each selector click stores
 * the target slot in layoutMode and then calls pickVideo. The native module later reports back
 * through onMediaEvent, which writes the picked file into the main or sub slot according to
 * layoutMode. Once both paths are set, the layout card and start button appear. startProcessing
 * hands both paths and the chosen layout to pipCompose. Progress, done and error events then drive
 * the loading overlay and the processing flag.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.audio2.PipLayoutPicker.renderOptionAt
import app.audio2.PipLayoutPicker.renderSelector
import app.media2.NativeMediaModule
import app.session.ThemeColors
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

/**
 * The observable fields re-render whatever reads them in body: the selector labels, the vif
 * condition and the button title.
 */
internal class PipMergePage : BasePager() {
    internal var mainPath by observable("")
    internal var subPath by observable("")
    internal var mainName by observable("")
    internal var subName by observable("")
    // 布局选项下标，对应 layoutOptions
    internal var layoutIndex by observable(0)
    /**
     * Set to true by startProcessing and back to false by onDone or onError. While it is true, the
     * start button ignores clicks and shows the busy title.
     */
    internal var processing by observable(false)
    // 当前选择器对应的槽位：0=主画面，1=副视频。复用通用选择器，通过它决定写哪路。
    var layoutMode: Int = 0
    /**
     * The module is acquired lazily on first use, which is the setListener call in created.
     */
    private val mediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    companion object {}

    override fun created() {
        super.created()
        // The bound method reference routes every event from the native media module for this page
        // into onMediaEvent.
        mediaModule.setListener(::onMediaEvent)
    }

    private fun onMediaEvent(
        event: String,
        percent: Int,
        path: String,
        name: String,
        size: Long,
        kind: String
    ) {
        // Every event, including ones this page does not handle such as onPickCancel, is forwarded
        // with the "pip" tag before the page reacts to it.
        dispatchTaskEvent("pip", event, percent, path, name, size, kind)
        when (event) {
            "onPicked" -> {
                // The slot is chosen by whichever selector was tapped last. For example, tapping
                // the 副视频 selector sets layoutMode to 1, so the picked file lands in subPath and
                // subName. Picking again overwrites the same slot.
                if (layoutMode == 0) {
                    mainPath = path
                    mainName = name
                } else {
                    subPath = path
                    subName = name
                }
            }
            "onProgress" -> {
                // The percent is inserted as given, so 42 shows as "处理中 42%".
                setLoadingText("处理中 $percent%")
            }
            "onDone" -> {
                // Clearing the flag before navigating means the start button works again if the
                // user returns to this page.
                processing = false
                hideLoading()
                // The output's name, path, size and kind are packed with a title and passed as the
                // toolResult page's parameters.
                val result = JSONObject()
                result.put("funcTitle", "画中画 / 分屏")
                result.put("name", name)
                result.put("path", path)
                result.put("size", size)
                result.put("kind", kind)
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", result)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // On error the name argument carries the message. An empty message falls back to
                // the default failure text.
                showToast(name.ifEmpty { "处理失败" })
            }
            "onPickCancel" -> {
            }
        }
    }

    private fun startProcessing() {
        // The flag is raised before the native call, so a second click arriving during the call is
        // already blocked.
        processing = true
        showLoading("正在处理…")
        // Only the first element of the chosen layout pair is sent to the native side as the
        // layout value.
        val layout = PipLayoutPicker.layoutOptions[layoutIndex].first
        mediaModule.pipCompose(mainPath, subPath, layout)
        // The task record is opened after the composition starts, labelled with both display names
        // in main, sub order.
        openTaskProcessing("pip", "画中画 / 分屏", listOf(mainName, subName))
    }

    override fun body(): ViewBuilder {
        // Captures the page, because inside the view builder lambdas this refers to the view being
        // built.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // The status bar height is added as top padding so the 52-high header sits
                    // below the status bar.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.neutral())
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
                        // The click casts pager to BasePager to close the page. If the cast fails,
                        // the click does nothing.
                        event {
                            click {
                                (pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary())
                            text("画中画 / 分屏")
                        }
                    }
                }

                // Takes all the height left under the header, so only the content below the header
                // scrolls.
                Scroller {
                    attr {
                        flex(1f)
                    }

                    View {
                        attr {
                            height(16f)
                        }
                    }

                    // 合成说明卡片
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
                                color(ThemeColors.neutral())
                                fontWeightBold()
                                text("两路画面合成一屏")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("以主视频的画面尺寸为基准合成，保留主视频声音；分屏布局会自动缩放副视频对齐。")
                            }
                        }
                    }

                    // valueText and isSelected are lambdas, so they read the observable name and
                    // path on each render and update after a pick. onClick sets layoutMode before
                    // pickVideo so the result goes to the main slot.
                    renderSelector(
                        page = ctx,
                        title = "主画面视频",
                        valueText = { ctx.mainName },
                        isSelected = { ctx.mainPath.isNotEmpty() },
                        onClick = {
                            ctx.layoutMode = 0
                            ctx.mediaModule.pickVideo()
                        }
                    )
                    // Same as the main selector, but it sets layoutMode to 1 so the picked file
                    // fills the sub slot.
                    renderSelector(
                        page = ctx,
                        title = "副视频",
                        valueText = { ctx.subName },
                        isSelected = { ctx.subPath.isNotEmpty() },
                        onClick = {
                            ctx.layoutMode = 1
                            ctx.mediaModule.pickVideo()
                        }
                    )

                    // The layout card and the start button exist only while both paths are
                    // non-empty. This ensures pipCompose is never started with a missing input.
                    vif({ ctx.mainPath.isNotEmpty() && ctx.subPath.isNotEmpty() }) {
                        // 布局选择卡片：三行选项
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.neutral())
                                boxShadow(ThemeColors.cardShadow())
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    fontWeightBold()
                                    color(ThemeColors.textPrimary())
                                    text("布局")
                                }
                            }
                            // Options are addressed by row and column in three rows: three, three
                            // and one cells. renderOptionAt maps each position to an entry and
                            // updates layoutIndex when chosen.
                            Row {
                                attr { flexDirectionRow() }
                                renderOptionAt(page = ctx, row = 0, col = 0)
                                renderOptionAt(page = ctx, row = 0, col = 1)
                                renderOptionAt(page = ctx, row = 0, col = 2)
                            }
                            Row {
                                attr { flexDirectionRow() }
                                renderOptionAt(page = ctx, row = 1, col = 0)
                                renderOptionAt(page = ctx, row = 1, col = 1)
                                renderOptionAt(page = ctx, row = 1, col = 2)
                            }
                            Row {
                                attr { flexDirectionRow() }
                                renderOptionAt(page = ctx, row = 2, col = 0)
                                // 占位，使单个选项与上面两行等宽对齐
                                View {
                                    attr {
                                        flex(1f)
                                        marginRight(10f)
                                    }
                                }
                                View {
                                    attr {
                                        flex(1f)
                                        marginRight(10f)
                                    }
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
                                        ColorStop(ThemeColors.gradientEnd(), 1f)
                                    )
                                    titleAttr {
                                        // The title reads processing, so it switches to the busy
                                        // text as soon as startProcessing runs and switches back
                                        // on done or error.
                                        text(if (ctx.processing) "处理中…" else "开始合成")
                                        fontSize(16f)
                                        color(ThemeColors.neutral())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        // Clicks while a composition is running are ignored, so
                                        // only one pipCompose call is active from this page at a
                                        // time.
                                        if (!ctx.processing) {
                                            ctx.startProcessing()
                                        }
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

                // The popup is built last, as the final child of the root view, after the header
                // and the scroller.
                buildPopup(ctx)
            }
        }
    }
}
