/*
 * Lets the user pick one image and one of five colour presets, then has the native media module
 * recolour the image and opens a result page when it finishes. The native module reports every
 * result through the single listener set in `created`, so `onMediaEvent` handles both the image
 * pick and the processing progress. The observable fields hold the page state: `srcPath` and
 * `srcName` come from a validated pick, `presetIndex` chooses the preset, and `processing` blocks
 * new picks and starts. Rendering reads these fields, so the style card, the button label and the
 * chip highlight follow each change without further calls.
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

import app.media2.NativeMediaModule
import app.media2.ImageFileUtil.resolveFileName
import app.media2.ImageFileUtil.validateImageFile

/**
 * 图片调色页：选择图片与调色风格后交给原生媒体模块处理，完成后打开结果页。
 */
internal class ImageColorPage : BasePager() {
    /**
     * An empty string means no image is picked. `onAnyPicked` fills it only after validation
     * passes, and the `vif` below hides the style card and the start button while it is empty.
     */
    internal var srcPath by observable("")
    private var srcName by observable("")
    /**
     * Holds an index 0–4 into `ColorFilterOptions.filters`, and each chip writes one of these
     * values. The default 4 preselects the fifth preset. For example, tapping the third chip sets
     * 2, and `startProcessing` then sends `filters[2].first`.
     */
    internal var presetIndex by observable(4)
    /**
     * True from `startProcessing` until an `onDone` or `onError` event arrives. While it is true,
     * pick and start clicks are ignored and the button reads 处理中….
     */
    internal var processing by observable(false)

    /**
     * Acquired lazily, so the module is looked up on first use, which is the listener registration
     * in `created`.
     */
    private val mediaModule: NativeMediaModule by lazy {
        pager.acquireModule<NativeMediaModule>("NativeMediaModule")
    }

    override fun created() {
        super.created()
        // Pick, cancel, progress, done and error events all arrive through this one listener.
        mediaModule.setListener(::onMediaEvent)
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Top padding by the status bar height keeps the header row below the system
                    // status bar.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.white())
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
                        event {
                            // The safe cast means the click does nothing if the pager is not a
                            // `BasePager`.
                            click { (pager as? BasePager)?.closePage() }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary())
                            text("图片调色")
                        }
                    }
                }

                Scroller {
                    attr { flex(1f) }

                    // ===== 说明卡片 =====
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
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.white())
                                fontWeightBold()
                                text("一键调出氛围感")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("暖色调适合食物与人像，冷色调突出通透感；黑白与复古走质感路线，鲜明让照片更抓眼。")
                            }
                        }
                    }

                    // ===== 图片选择 =====
                    ChoiceRow.renderChoiceRow(
                        container = this,
                        ctx = ctx,
                        label = "图片",
                        name = { ctx.srcName },
                        picked = { ctx.srcPath.isNotEmpty() },
                        onPick = { if (!ctx.processing) ctx.mediaModule.pickAny() },
                    )

                    // Clearing `srcPath` after a failed validation removes this whole block again.
                    vif({ ctx.srcPath.isNotEmpty() }) {
                        // ===== 调色风格 =====
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.white())
                                boxShadow(ThemeColors.cardShadow())
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    fontWeightBold()
                                    color(ThemeColors.textPrimary())
                                    text("调色风格")
                                }
                            }
                            Row {
                                attr {
                                    flexDirectionRow()
                                }
                                // Each chip shows the `.second` label of its filter pair. Every
                                // `selectedProvider` compares against a different index, so only
                                // the chip matching `presetIndex` is highlighted.
                                renderChip(ctx, ColorFilterOptions.filters[0].second,
                                    selectedProvider = { ctx.presetIndex == 0 },
                                    onClick = { ctx.presetIndex = 0 },
                                )
                                renderChip(ctx, ColorFilterOptions.filters[1].second,
                                    selectedProvider = { ctx.presetIndex == 1 },
                                    onClick = { ctx.presetIndex = 1 },
                                )
                                renderChip(ctx, ColorFilterOptions.filters[2].second,
                                    selectedProvider = { ctx.presetIndex == 2 },
                                    onClick = { ctx.presetIndex = 2 },
                                )
                            }
                            Row {
                                attr {
                                    marginTop(10f)
                                    flexDirectionRow()
                                }
                                renderChip(ctx, ColorFilterOptions.filters[3].second,
                                    selectedProvider = { ctx.presetIndex == 3 },
                                    onClick = { ctx.presetIndex = 3 },
                                )
                                renderChip(ctx, ColorFilterOptions.filters[4].second,
                                    selectedProvider = { ctx.presetIndex == 4 },
                                    onClick = { ctx.presetIndex = 4 },
                                )
                            }
                        }

                        // ===== 主按钮 =====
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
                                        ColorStop(ThemeColors.primaryGradientStart(), 0f),
                                        ColorStop(ThemeColors.primaryGradientEnd(), 1f),
                                    )
                                    titleAttr {
                                        // Because `processing` is observable, the title switches
                                        // between the two labels as the flag changes.
                                        text(if (ctx.processing) "处理中…" else "开始调色")
                                        fontSize(16f)
                                        color(ThemeColors.white())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    // The guard stops a second `adjustImage` call while one is
                                    // still running.
                                    click { if (!ctx.processing) ctx.startProcessing() }
                                }
                            }
                        }
                    }

                    View { attr { height(16f) } }
                }

                buildPopup(this, ctx)
            }
        }
    }

    /**
     * 触发处理，进度与结果经 onMediaEvent 回调：
     *   - onDone → 通过路由打开结果页
     *   - onError → 隐藏 loading 并提示错误
     */
    private fun startProcessing() {
        // Setting the flag before the native call means an error event reported during
        // `adjustImage` still leaves it false.
        processing = true
        showLoading("正在处理…")
        // Sends the `.first` value of the chosen filter pair. `presetIndex` must stay within the
        // bounds of `filters`.
        mediaModule.adjustImage(srcPath, ColorFilterOptions.filters[presetIndex].first)
        // Uses the same `taskId` that `onMediaEvent` passes to `dispatchTaskEvent`, so later
        // events are matched to this task. The file list carries only the display name.
        openTaskProcessing(
            taskId = "imageAdjust",
            funcTitle = "图片调色",
            files = listOf(srcName),
        )
    }

    /**
     * The meaning of each argument depends on `event`. For an error, `name` carries the message;
     * for a pick or a finished job, `name` and `path` describe the file.
     */
    private fun onMediaEvent(
        event: String,
        progress: Int,
        path: String,
        name: String,
        size: Long,
        kind: String,
    ) {
        // Every event is forwarded before the page-specific handling below, including pick and
        // cancel events. The `name` argument is passed on as the message.
        dispatchTaskEvent(
            taskId = "imageAdjust",
            event = event,
            percent = progress,
            path = path,
            message = name,
            size = size,
            kind = kind,
        )
        when (event) {
            "onProgress" -> {
                // For example, progress 42 shows 处理中 42%.
                setLoadingText("处理中 ${progress}%")
            }
            "onDone" -> {
                processing = false
                hideLoading()
                // The result page receives the function title plus the output file's name, path,
                // size and kind taken from the event.
                val params = JSONObject()
                params.put("funcTitle", "图片调色")
                params.put("name", name)
                params.put("path", path)
                params.put("size", size)
                params.put("kind", kind)
                // The router is acquired at the moment it is needed, under the module name
                // "KRRouterModule".
                val router = pager.acquireModule<RouterModule>("KRRouterModule")
                router.openPage("toolResult", params)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // If the error event arrives with an empty `name`, the fixed fallback text is
                // shown instead.
                postEvent(name.ifEmpty { "处理失败" })
            }
            "onPickCancel" -> {
                // 用户取消
            }
            "onAnyPicked" -> {
                // `validateImageFile` returns null for an acceptable file and an error message
                // otherwise. On failure, both fields are cleared, so an earlier valid pick is also
                // discarded and the style card hides.
                val err = validateImageFile(name, path)
                if (err != null) {
                    postEvent(err)
                    srcPath = ""
                    srcName = ""
                } else {
                    srcPath = path
                    // The display name is derived from both the reported name and the path, rather
                    // than taken from `name` directly.
                    srcName = resolveFileName(name, path)
                }
            }
            else -> {}
        }
    }

    /**
     * An empty companion object.
     */
    companion object
}
