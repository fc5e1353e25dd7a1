/*
 * Builds a page that joins two video clips with a transition effect and hands the work to a native
 * media module. created() reads the two clip paths and display names from the page parameters and
 * registers onMediaEvent as the module's listener. The type and duration option cells write
 * typeIndex and durIndex. The start button calls startTransition, which sends those choices to
 * xfadeMerge. Results come back through onMediaEvent, which updates the loading text, opens the
 * result page, or posts an error. The observable processing flag is shared by both paths: it
 * blocks a second start and drives the button title.
 */
package app.audio2

import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

import app.session.ThemeColors

import app.ad.BasePager

import app.media2.NativeMediaModule

/**
 * 转场拼接页面。
 *
 * 两段素材地址与展示用名称由页面参数传入（pathA/pathB + nameA/nameB）。
 * 转场类型与时长的选项见 [TransitionPanel]。
 */
class TransitionPage : BasePager() {
    /**
     * Index into TransitionPanel.transitionOptions, whose first pair element is sent as the
     * transition type; being observable, changing it re-renders the option cells.
     */
    internal var typeIndex by observable(0)
    /**
     * Index into TransitionPanel.durationOptions; the default 1 selects the second duration entry.
     */
    internal var durIndex by observable(1)
    /**
     * Set true by startTransition and cleared only by an onDone or onError event; while true, the
     * start button ignores clicks.
     */
    internal var processing by observable(false)
    /** TransitionPanel's name for processing. */
    internal val busy get() = processing

    /**
     * Empty when the page parameter is missing; the value is passed to xfadeMerge unchanged.
     */
    private var pathA = ""
    private var pathB = ""
    private var nameA = ""
    private var nameB = ""

    /**
     * Resolved lazily, so the first access in created() performs the module lookup.
     */
    private val mediaModule: NativeMediaModule by lazy {
        pager.acquireModule("NativeMediaModule") as NativeMediaModule
    }

    override fun created() {
        super.created()
        pathA = pagerData.params.optString("pathA", "")
        pathB = pagerData.params.optString("pathB", "")
        nameA = pagerData.params.optString("nameA", "")
        nameB = pagerData.params.optString("nameB", "")
        // The listener must be registered before any merge starts, or progress, done and error
        // events would not reach this page.
        mediaModule.setListener(::onMediaEvent)
    }

    /**
     * Flags the page busy and shows the loading overlay before the native call, so the UI is
     * locked while the merge runs.
     */
    private fun startTransition() {
        processing = true
        showLoading("正在处理…")
        // With the defaults typeIndex 0 and durIndex 1, this sends transitionOptions[0].first and
        // durationOptions[1] converted to Float.
        mediaModule.xfadeMerge(
            pathA, pathB,
            TransitionPanel.transitionOptions[typeIndex].first,
            TransitionPanel.durationOptions[durIndex].toFloat()
        )
        // Uses the key "xfadeSetting", the same key dispatchTaskEvent uses, so forwarded events
        // reach this task view.
        openTaskProcessing("xfadeSetting", "转场拼接", listOf(nameA, nameB))
    }

    private fun onMediaEvent(
        event: String, progress: Int, path: String,
        name: String, size: Long, kind: String
    ) {
        // Every event is forwarded first, including event names the when below does not match;
        // those names get no local handling.
        dispatchTaskEvent("xfadeSetting", event, progress, path, name, size, kind)
        when (event) {
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // Clearing processing re-enables the start button and restores its title.
                processing = false
                hideLoading()
                // Packs the output file's details for the toolResult page, labelled with this
                // tool's title.
                val json = JSONObject()
                json.put("funcTitle", "转场拼接")
                json.put("name", name)
                json.put("path", path)
                json.put("size", size)
                json.put("kind", kind)
                (pager.acquireModule("KRRouterModule") as RouterModule)
                    .openPage("toolResult", json)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // On error the name argument carries the message; an empty name falls back to a
                // generic failure text.
                postEvent(if (name.isEmpty()) "处理失败" else name)
            }
        }
    }

    override fun body(): ViewBuilder {
        // Inside the builder lambdas this refers to the view being built, so the page is captured
        // here for state access and method calls.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                // 标题栏
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.surface())
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr {
                                text("\u2039"); fontSize(28f)
                                color(ThemeColors.textPrimary())
                            }
                        }
                        // If the pager is not a BasePager, the safe cast gives null and the click
                        // does nothing.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr {
                            fontSize(17f); fontWeightBold()
                            color(ThemeColors.textPrimary()); text("转场拼接")
                        }
                    }
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    // 已选素材
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f)
                            borderRadius(16f); backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary())
                                text("已选素材")
                            }
                        }
                        // Each label shows "未选择" when the name parameter was empty.
                        TransitionPanel.renderLabel(
                            this, "视频 A", nameA.ifEmpty { "未选择" }
                        )
                        TransitionPanel.renderLabel(
                            this, "视频 B", nameB.ifEmpty { "未选择" }
                        )
                    }
                    // 转场类型 + 时长
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f)
                            borderRadius(16f); backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary())
                                text("转场效果")
                            }
                        }
                        Row {
                            attr { flexDirectionRow() }
                            // The six transition types, indices 0 to 5, are laid out as two rows
                            // of three.
                            TransitionPanel.renderTypeOption(this, ctx, 0)
                            TransitionPanel.renderTypeOption(this, ctx, 1)
                            TransitionPanel.renderTypeOption(this, ctx, 2)
                        }
                        Row {
                            attr { flexDirectionRow() }
                            TransitionPanel.renderTypeOption(this, ctx, 3)
                            TransitionPanel.renderTypeOption(this, ctx, 4)
                            TransitionPanel.renderTypeOption(this, ctx, 5)
                        }
                        Text {
                            attr {
                                marginTop(14f)
                                fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary())
                                text("转场时长")
                            }
                        }
                        Row {
                            attr { flexDirectionRow() }
                            // Duration choices use indices 0 to 2 of durationOptions.
                            TransitionPanel.renderDurationOption(this, ctx, 0)
                            TransitionPanel.renderDurationOption(this, ctx, 1)
                            TransitionPanel.renderDurationOption(this, ctx, 2)
                        }
                    }
                    // 开始按钮
                    View {
                        attr { margin(16f); marginTop(0f) }
                        Button {
                            attr {
                                flex(1f); height(50f); borderRadius(25f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM,
                                    ColorStop(ThemeColors.gradientStart(), 0f),
                                    ColorStop(ThemeColors.gradientEnd(), 1f)
                                )
                                titleAttr {
                                    // Reading processing here makes the title switch between the
                                    // busy text and the start text whenever the flag changes.
                                    text(if (processing) "处理中…" else "开始拼接")
                                    fontSize(16f); color(ThemeColors.surface())
                                    fontWeightBold()
                                }
                            }
                            event {
                                // Checked at click time so a merge already in progress is not
                                // started a second time.
                                click { if (!processing) ctx.startTransition() }
                            }
                        }
                    }
                    View { attr { height(16f) } }
                }
            }
        }
    }

    /**
     * Declared empty; this page defines no shared constants or factories.
     */
    companion object
}
