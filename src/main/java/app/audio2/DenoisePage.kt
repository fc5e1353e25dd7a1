/*
 * Shows a video denoise screen: the user picks a source video, chooses one of three strengths and
 * starts processing through the native media module, and the result page opens when processing
 * finishes. All native callbacks arrive through one listener that is registered in created() and
 * routed by onMediaEvent, which updates the observable fields that the view tree reads. The
 * pick/change callback fills srcPath and srcName, which reveals the options and start controls.
 * The processing flag blocks repeat picks and starts until a done or error event clears it.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.ScrollerAttr
import com.tencent.kuikly.core.views.ScrollerEvent
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.RowView
import com.tencent.kuikly.core.views.layout.Row

/**
 * 降噪页：选视频 → 强度(轻度/标准/强化) → 开始，完成后打开结果页。
 */
class DenoisePage : BasePager() {
    /**
     * Empty until a pick succeeds; every srcPath-dependent part of the view is built from this
     * value, including the options card and the start button.
     */
    internal var srcPath by observable("")
    private var srcName by observable("")
    /**
     * Used as an index into levels, so it must stay within 0..2 or the lookup in startProcessing
     * throws.
     */
    internal var levelIndex by observable(1)   // 1=标准
    internal var processing by observable(false)

    /**
     * The module is fetched lazily on first use, which is the listener registration in created(),
     * so the pager is already set up at that point.
     */
    private val mediaModule by lazy { acquireMediaModule(this@DenoisePage) }
    /**
     * Maps the selected index to the value sent to the native side; for example, the default index
     * 1 sends 2.
     */
    private val levels = listOf(1, 2, 3)

    override fun created() {
        super.created()
        // Registration happens once per page creation, and every later native event is handled by
        // onMediaEvent.
        mediaModule.setListener { event, progress, path, name, size, kind ->
            onMediaEvent(event, progress, path, name, size, kind)
        }
    }

    private fun onMediaEvent(event: String, progress: Int, path: String,
                             name: String, size: Long, kind: String) {
        // Every event, including progress, cancel and unrecognised names, is forwarded to the
        // shared task tracker before the local handling below.
        dispatchTaskEvent("denoise", event, progress, path, name, size, kind)
        when (event) {
            "onProgress" -> setLoadingText("处理中 " + progress + "%")
            "onDone" -> {
                // Clearing processing re-enables the pick and start buttons and restores the start
                // title.
                processing = false; hideLoading()
                // The native result fields are packaged unchanged with a fixed function title and
                // handed to the router as the parameters of the result page.
                val result = JSONObject()
                result.put("funcTitle", "视频降噪")
                result.put("name", name)
                result.put("path", path)
                result.put("size", size)
                result.put("kind", kind)
                getPager().acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", result)
                return
            }
            "onError" -> {
                processing = false
                // The error name doubles as the message text; an empty name falls back to a
                // generic failure text.
                hideLoading(); postEvent(if (name.isEmpty()) "处理失败" else name)
                return
            }
            "onPickCancel" -> return
            "onPicked" -> {
                // Setting srcPath makes it non-empty, which shows the selected-name text and the
                // options section and changes the pick button title.
                srcPath = path; srcName = name
                return
            }
        }
    }

    private fun startProcessing() {
        // The flag is set before the native call so that a second tap during the same click cycle
        // is already refused by the click guards.
        processing = true
        showLoading("正在处理…")
        // No check for an empty srcPath is made here; the start button only exists when srcPath is
        // non-empty.
        mediaModule.denoiseVideo(srcPath, levels[levelIndex])
        // The task UI gets a single-item list holding the display name, not the path.
        openTaskProcessing("denoise", "视频降噪", listOf(srcName))
    }

    override fun body(): ViewBuilder {
        // The page is captured because inside the builder lambda, this is the root container, not
        // the pager.
        val page = this
        return {
            page.buildRoot(this)
        }
    }

    private fun buildRoot(container: ViewContainer<*, *>) {
        container.View {
            attr {
                flex(1f)
                backgroundColor(ThemeColors.pageBackground())
                // Top padding equal to the status bar height keeps the header out from under it.
                paddingTop(this@DenoisePage.pagerData.statusBarHeight)
            }
            this@DenoisePage.buildBody(this)
        }
    }

    private fun buildBody(root: DivView) {
        root.Row { buildHeaderRow(this) }
        // The popup is attached last so that it sits above the header and scroll content.
        root.Scroller { buildContent(this) }     // flex 自动占满剩余高度；内部可滚
        root.buildPopup(this@DenoisePage)
    }

    private fun buildHeaderRow(root: RowView) {
        root.attr {
            height(52f); backgroundColor(ThemeColors.surface())
            flexDirectionRow(); alignItemsCenter()
        }
        root.Button { buildBackButton(this) }
        root.Text { buildTitleText(this) }
    }

    /**
     * The order here is the vertical order: spacer, header card, preview card, the optional
     * options block, then bottom spacer.
     */
    private fun buildContent(scroller: ScrollerView) {
        scroller.attr { flex(1f) }
        scroller.View { buildSpacer(this) }
        scroller.View { buildHeaderCard(this) }
        scroller.View { buildPreviewSection(this) }
        // Strength and start controls are hidden until a video has been picked.
        scroller.vif({ srcPath.isNotEmpty() }) { buildOptionsSection(this) }
        scroller.View { buildBottomSpacer(this) }
    }

    private fun buildSpacer(root: DivView) {
        root.attr { height(16f) }
    }

    private fun buildHeaderCard(root: DivView) {
        root.attr {
            margin(16f); marginTop(0f)
            padding(16f)
            borderRadius(16f)
            backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(Color(0xFF2A3140L), 0f),
                ColorStop(Color(0xFF3C465AL), 1f)
            )
            boxShadow(ThemeColors.cardShadow())
        }
        root.Text { buildHeaderTitle(this) }
        root.Text { buildHeaderDescription(this) }
    }

    private fun buildHeaderTitle(text: TextView) {
        text.attr {
            fontSize(16f)
            color(ThemeColors.surface())
            fontWeightBold()
            text("修复暗光噪点画面")
        }
    }

    private fun buildHeaderDescription(text: TextView) {
        text.attr {
            marginTop(8f)
            fontSize(12f)
            lineHeight(18f)
            color(Color(0xFFB0BEC5L))
            text("对暗光、高感光拍摄产生的噪点做时空域降噪，画面更干净；处理耗时与视频时长相关，建议先选「轻度」对比效果。")
        }
    }

    private fun buildPreviewSection(root: DivView) {
        root.attr {
            margin(16f); marginTop(0f)
            padding(16f)
            borderRadius(16f)
            backgroundColor(ThemeColors.surface())
            boxShadow(ThemeColors.cardShadow())
        }
        root.Text { buildSourceLabel(this) }
        // The two opposite conditions ensure that exactly one of the hint and the selected name is
        // shown at a time.
        root.vif({ srcPath.isEmpty() }) { buildEmptyHint(this) }
        root.vif({ srcPath.isNotEmpty() }) { buildSelectedSection(this) }
        root.Button { buildPickButton(this) }
    }

    private fun buildSourceLabel(text: TextView) {
        text.attr {
            fontSize(15f)
            color(ThemeColors.textPrimary())
            fontWeightBold()
            text("源视频")
        }
    }

    private fun buildEmptyHint(conditionView: ConditionView) {
        conditionView.Text { buildEmptyHintText(this) }
    }

    private fun buildEmptyHintText(text: TextView) {
        text.attr {
            marginTop(10f)
            fontSize(13f)
            color(ThemeColors.textSecondary())
            text("尚未选择视频")
        }
    }

    private fun buildSelectedSection(conditionView: ConditionView) {
        conditionView.Text { buildSelectedPathText(this) }
    }

    private fun buildSelectedPathText(text: TextView) {
        text.attr {
            marginTop(10f)
            fontSize(14f)
            color(ThemeColors.textPrimary())
            // Long file names are limited to a single line.
            lines(1)
            text(srcName)
        }
    }

    private fun buildPickButton(button: com.tencent.kuikly.core.views.compose.ButtonView) {
        button.attr {
            marginTop(14f)
            padding(10f, 32f, 10f, 32f)
            borderRadius(20f)
            backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(ThemeColors.accentStart(), 0f),
                ColorStop(ThemeColors.accentEnd(), 1f)
            )
            titleAttr {
                // The title reflects srcPath, so it changes to the re-pick label once a video is
                // chosen.
                text(if (srcPath.isEmpty()) "选择视频" else "重新选择")
                fontSize(14f)
                color(ThemeColors.surface())
            }
        }
        // Picking is ignored while a job runs, so srcPath cannot change underneath an active
        // denoise.
        button.event { click { if (!processing) mediaModule.pickVideo() } }
    }

    private fun buildOptionsSection(conditionView: ConditionView) {
        conditionView.View { buildOptionsCard(this) }
        conditionView.View { buildActionRow(this) }
    }

    private fun buildOptionsCard(root: DivView) {
        root.attr {
            margin(16f); marginTop(0f)
            padding(16f)
            borderRadius(16f)
            backgroundColor(ThemeColors.surface())
            boxShadow(ThemeColors.cardShadow())
        }
        root.Text { buildDenoiseLabel(this) }
        root.Row { buildLevelRow(this) }
    }

    private fun buildDenoiseLabel(text: TextView) {
        text.attr {
            fontSize(15f)
            color(ThemeColors.textPrimary())
            fontWeightBold()
            text("降噪强度")
        }
    }

    private fun buildLevelRow(row: RowView) {
        row.attr {
            marginTop(12f)
            flexDirectionRow()
        }
        // Each button receives its own index and the page; any selection change goes through
        // addTabButton with these arguments.
        row.addTabButton(page = this@DenoisePage, title = "轻度", index = 0, selectedIndex = 1)
        row.addTabButton(page = this@DenoisePage, title = "标准", index = 1, selectedIndex = 2)
        row.addTabButton(page = this@DenoisePage, title = "强化", index = 2, selectedIndex = 3)
    }

    private fun buildActionRow(root: DivView) {
        root.attr {
            margin(16f); marginTop(0f)
        }
        root.Button { buildStartButton(this) }
    }

    /**
     * The button takes the remaining row width through flex 1.
     */
    private fun buildStartButton(button: com.tencent.kuikly.core.views.compose.ButtonView) {
        button.attr {
            flex(1f)
            height(50f)
            borderRadius(25f)
            backgroundLinearGradient(
                Direction.TO_BOTTOM,
                ColorStop(ThemeColors.actionStart(), 0f),
                ColorStop(ThemeColors.accentEnd(), 1f)
            )
            titleAttr {
                // The title is bound to processing, so it switches between the running and idle
                // labels as the flag changes.
                text(if (processing) "处理中…" else "开始降噪")
                fontSize(16f)
                color(ThemeColors.surface())
                fontWeightBold()
            }
        }
        // The same processing guard as the pick button prevents duplicate denoise jobs.
        button.event { click { if (!processing) startProcessing() } }
    }

    private fun buildBottomSpacer(root: DivView) {
        root.attr { height(16f) }
    }

    companion object {
        /**
         * 返回按钮构建函数。
         */
        private fun buildBackButton(button: com.tencent.kuikly.core.views.compose.ButtonView) {
            button.attr {
                size(52f, 52f)
                allCenter()
                titleAttr {
                    text("‹")
                    fontSize(28f)
                    color(ThemeColors.textPrimary())
                }
            }
            // The safe cast means the tap does nothing if the owning pager is not a BasePager.
            button.event {
                click {
                    (getPager() as? BasePager)?.closePage()
                }
            }
        }

        /**
         * 标题文字构建函数。
         */
        private fun buildTitleText(text: TextView) {
            text.attr {
                fontSize(17f)
                fontWeightBold()
                color(ThemeColors.textPrimary())
                text("视频降噪")
            }
        }

        /** 获取 NativeMediaModule */
        private fun acquireMediaModule(page: DenoisePage): NativeMediaModule {
            // The module is looked up by its registered name on the page's pager.
            return page.getPager().acquireModule<NativeMediaModule>("NativeMediaModule")
        }
    }
}
