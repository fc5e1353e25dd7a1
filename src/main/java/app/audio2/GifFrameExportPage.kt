/*
 * Lets the user pick a GIF, choose one of four frame-rate options and have the native media module
 * split it into PNG frames. created() registers one listener for all native callbacks.
 * onMediaEvent forwards each event to the task dispatcher and then updates the observable fields:
 * progress text, a running frame count, one result row per frame, and finally a route to the
 * result page. The companion builds the UI from those fields, so the options and the start button
 * appear only after a GIF path is set. processing blocks picking and starting while an export
 * runs.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.CacheDbModule
import app.media2.NativeMediaModule
import app.media2.ImageFileUtil.resolveFileName
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.layout.Row

/**
 * GIF 逐帧导出：把 GIF 拆成 PNG 帧序列。原生事件 onProgress / onSegmentDone / onDone / onError / onAnyPicked。
 */
class GifFrameExportPage : BasePager() {

    /**
     * Empty means no GIF is chosen. It is cleared when a non-GIF file is picked, which also hides
     * the options section through vif.
     */
    internal var srcPath: String by observable(ObservableThreadSafetyMode.NONE, "")
    private var srcName: String by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Index into FrameRateOptions.frameRates. The chips only ever set 0 to 3, so that list needs
     * at least four entries.
     */
    internal var fpsIndex: Int by observable(ObservableThreadSafetyMode.NONE, 0)
    internal var processing: Boolean by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Counts onSegmentDone events since the last startExport, which resets it to 0. The start
     * button label and the final "已导出 N 帧" message both show it.
     */
    var doneFrames: Int by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Acquired on first use. created() touches it first when it sets the listener.
     */
    private val mediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }
    private val sqliteModule by lazy { pager.acquireModule<CacheDbModule>("NativeSQLiteModule") }

    override fun created() {
        super.created()
        // The listener must be registered before any pick or export call, or the picked file,
        // progress and result callbacks never reach this page.
        mediaModule.setListener(::onMediaEvent)
    }

    /**
     * Each event first goes to dispatchTaskEvent under the key "gifFrames", the same key
     * startExport passes to openTaskProcessing, and is then handled locally. Event names not
     * listed in the when block are ignored after that dispatch.
     */
    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, fmt: String) {
        dispatchTaskEvent("gifFrames", event, progress, path, name, size, fmt)
        when (event) {
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onSegmentDone" -> {
                // One increment per frame event, so three onSegmentDone callbacks give "已导出 3 帧"
                // when onDone arrives.
                doneFrames++
                // 逐帧写库；写库失败不影响事件处理
                try { sqliteModule.insertResult("GIF 逐帧", name, path, size, "image") } catch (_: Throwable) {}
            }
            "onDone" -> {
                // Clearing processing re-enables both the file pick and the start button.
                processing = false
                hideLoading()
                postEvent("已导出 $doneFrames 帧，全部保存到处理结果")
                // The result page gets only the name, path, size and kind carried by the onDone
                // event itself. The per-frame files are reached through the rows inserted above.
                val j = JSONObject()
                j.put("funcTitle", "GIF 逐帧导出")
                j.put("name", name)
                j.put("path", path)
                j.put("size", size)
                j.put("kind", fmt)
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", j)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // The error text arrives in the name parameter. An empty one falls back to the
                // generic failure message.
                postEvent(name.ifEmpty { "处理失败" })
            }
            "onAnyPicked" -> {
                // Takes the text after the last dot and lowercases it. A string with no dot gives
                // "", so it never matches. For example "Cat.GIF" gives "gif".
                val lower = { s: String ->
                    s.substringAfterLast('.', "").lowercase()
                }
                // The pick is accepted if either the reported name or the path ends in .gif.
                // Checking both covers a path whose last segment has no extension while the name
                // does, or the reverse.
                if (lower(name) == "gif" || lower(path) == "gif") {
                    srcPath = path; srcName = resolveFileName(name, path)
                } else {
                    postEvent("请选择 GIF 文件")
                    // Clearing both fields hides the options section, so an export cannot start on
                    // the rejected file.
                    srcPath = ""; srcName = ""
                }
            }
            "onPickCancel" -> {}
        }
    }

    private fun startExport() {
        // processing and the counter are reset before the native call, so a fast first callback is
        // counted from zero.
        processing = true; doneFrames = 0
        showLoading("正在处理…")
        // The first element of the chosen frameRates pair is converted to Int and passed as the
        // rate. The second element is only the chip label.
        mediaModule.gifFramesImage(srcPath, FrameRateOptions.frameRates[fpsIndex].first.toInt())
        // 只记录源文件名，不记绝对路径
        openTaskProcessing("gifFrames", "GIF 逐帧导出", listOf(srcName))
    }

    override fun body(): ViewBuilder {
        return {
            buildPage(this@GifFrameExportPage, this)
        }
    }

    companion object {
        /**
         * Stacks the top bar and the scrolling content in a full-height column padded below the
         * status bar. buildPopup(page) is added last, after the content.
         */
        private fun buildPage(page: GifFrameExportPage, container: ViewContainer<*, *>) {
            container.View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    paddingTop(page.pagerData.statusBarHeight)
                }
                buildActionRow()
                buildScrollerContent(page)
                buildPopup(page)
            }
        }

        /**
         * Fixed 52f bar with the back button and the title. If the pager is not a BasePager, the
         * back click does nothing.
         */
        private fun ViewContainer<*, *>.buildActionRow() {
            Row {
                attr {
                    height(52f)
                    backgroundColor(ThemeColors.brandColor())
                    flexDirectionRow()
                    alignItemsCenter()
                }
                Button {
                    attr { styleBackButton() }
                    event {
                        click {
                            (this.pager as? BasePager)?.closePage()
                        }
                    }
                }
                Text {
                    attr { styleExportLabel() }
                }
            }
        }

        private fun TextAttr.styleExportLabel() {
            fontSize(17f)
            fontWeightBold()
            color(ThemeColors.textPrimary())
            text("GIF 逐帧导出")
        }

        private fun ButtonAttr.styleBackButton() {
            size(52f, 52f)
            allCenter()
            titleAttr {
                text("‹")
                fontSize(28f)
                color(ThemeColors.textPrimary())
            }
        }

        /**
         * Scrollable body: an info card, the file choice row, the options section shown only when
         * a path is set, and a bottom spacer.
         */
        private fun ViewContainer<*, *>.buildScrollerContent(page: GifFrameExportPage) {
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
                        boxShadow(ThemeColors.cardShadow())
                    }
                    Text {
                        attr { styleInfoTitle() }
                    }
                    Text {
                        attr { styleInfoDescription() }
                    }
                }

                // Picking is ignored while processing. The picked file comes back as an
                // onAnyPicked event rather than as a return value.
                renderChoiceRow(
                    page,
                    label = "GIF 文件",
                    name = { page.srcName },
                    picked = { page.srcPath.isNotEmpty() },
                    onPick = { if (!page.processing) page.mediaModule.pickAny() },
                )

                // Rebuilt whenever srcPath changes between empty and non-empty.
                vif({ page.srcPath.isNotEmpty() }) {
                    buildPickerSection(page)
                }

                View {
                    attr { height(16f) }
                }
            }
        }

        private fun TextAttr.styleInfoTitle() {
            fontSize(16f)
            color(ThemeColors.brandColor())
            fontWeightBold()
            text("动图拆成静图")
        }

        private fun TextAttr.styleInfoDescription() {
            marginTop(8f)
            fontSize(12f)
            lineHeight(18f)
            color(Color(0xFFB0BEC5))
            text("把 GIF 拆成一张张 PNG，取任意一帧当表情或封面；最多导出 30 帧，帧数在处理结果里逐张查看。")
        }

        private fun ViewContainer<*, *>.buildPickerSection(page: GifFrameExportPage) {
            View {
                attr {
                    margin(16f)
                    marginTop(0f)
                    padding(16f)
                    borderRadius(16f)
                    backgroundColor(ThemeColors.brandColor())
                    boxShadow(ThemeColors.cardShadow())
                }
                Text {
                    attr { styleFpsLabel() }
                }
                Row {
                    attr { styleFormatRow() }
                    // The chip indices are fixed. Each selectedProvider reads fpsIndex, so exactly
                    // one chip shows as selected once a click sets it.
                    renderChip(page, label = FrameRateOptions.frameRates[0].second,
                        selectedProvider = { page.fpsIndex == 0 }, onClick = { page.fpsIndex = 0 })
                    renderChip(page, label = FrameRateOptions.frameRates[1].second,
                        selectedProvider = { page.fpsIndex == 1 }, onClick = { page.fpsIndex = 1 })
                }
                Row {
                    attr { styleFpsRow() }
                    renderChip(page, label = FrameRateOptions.frameRates[2].second,
                        selectedProvider = { page.fpsIndex == 2 }, onClick = { page.fpsIndex = 2 })
                    renderChip(page, label = FrameRateOptions.frameRates[3].second,
                        selectedProvider = { page.fpsIndex == 3 }, onClick = { page.fpsIndex = 3 })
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
                            // Reads processing and doneFrames, so the label switches to the live
                            // frame count while an export runs.
                            text(if (page.processing) "处理中 ${page.doneFrames} 帧" else "开始导出")
                            fontSize(16f)
                            color(ThemeColors.brandColor())
                            fontWeightBold()
                        }
                    }
                    event {
                        // The click is ignored while processing, which prevents a second native
                        // export from starting over a running one.
                        click { if (!page.processing) page.startExport() }
                    }
                }
            }
        }

        private fun TextAttr.styleFpsLabel() {
            fontSize(15f)
            fontWeightBold()
            color(ThemeColors.textPrimary())
            text("抽帧频率")
        }

        private fun ContainerAttr.styleFormatRow() {
            flexDirectionRow()
        }

        /**
         * Same row layout as the first chip row, plus a 10f gap above it.
         */
        private fun ContainerAttr.styleFpsRow() {
            marginTop(10f)
            flexDirectionRow()
        }
    }
}
