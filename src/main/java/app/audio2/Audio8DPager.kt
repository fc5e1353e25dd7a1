/*
 * Builds a page where the user picks an audio file, chooses one of three rotation speeds and
 * starts native processing that moves the sound between the left and right channels. created()
 * registers onMediaEvent as the native module's listener, so the results of pickAudio and audio8d
 * come back through that one callback. The four observable fields are the shared state: srcPath
 * reveals the speed panel and action button, rotateIndex marks the selected chip, and processing
 * blocks new picks and starts while a job runs. A finished job opens the "toolResult" page, and a
 * failed one posts a message.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerAttr
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.ButtonEvent
import com.tencent.kuikly.core.views.compose.ButtonView
import com.tencent.kuikly.core.views.layout.Row
import com.tencent.kuikly.core.views.layout.RowView

/**
 * The view builders read the observable fields below, so changing a field refreshes the views that
 * depend on it.
 */
class Audio8DPager : BasePager() {

    // 源音频路径
    internal var srcPath: String by observable("")
    // 源音频名称
    var srcName: String by observable("")
    // 旋转速度索引
    internal var rotateIndex: Int by observable(1)
    // 是否处理中
    internal var processing: Boolean by observable(false)

    /**
     * Acquired lazily on first use, which in practice is the listener registration in created().
     */
    private val nativeMediaModule: NativeMediaModule by lazy {
        acquireNativeMediaModule()
    }

    override fun body(): ViewBuilder {
        return {
            buildPage()
        }
    }

    override fun created() {
        super.created()
        // The listener is registered before any pick or job can start, so every native event
        // reaches onMediaEvent with all six arguments.
        nativeMediaModule.setListener(::onMediaEvent)
    }

    private fun acquireNativeMediaModule(): NativeMediaModule {
        return pager.acquireModule<NativeMediaModule>("NativeMediaModule")
    }

    private fun ViewContainer<*, *>.buildPage() {
        View {
            buildPageContent()
        }
    }

    private fun DivView.buildPageContent() {
        attr { applyPageStyle() }
        Row {
            buildTopBar()
        }
        Scroller {
            buildScrollContent()
        }
        buildPopup(this@Audio8DPager)
    }

    private fun DivAttr.applyPageStyle() {
        this.flex(1f)
        this.backgroundColor(ThemeColors.pageBackground())
        // Top padding equal to the status bar height keeps the top bar below the system status
        // bar.
        this.paddingTop(pagerData.statusBarHeight)
    }

    private fun RowView.buildTopBar() {
        attr { applyTopBarStyle() }
        Button { buildBackButton() }
        Text { buildTitleLabel() }
    }

    private fun ContainerAttr.applyTopBarStyle() {
        height(52f)
        backgroundColor(ThemeColors.white())
        flexDirectionRow()
        alignItemsCenter()
    }

    private fun ButtonView.buildBackButton() {
        attr { applyBackButtonStyle() }
        event { bindBackButtonEvent() }
    }

    private fun ButtonAttr.applyBackButtonStyle() {
        size(52f, 52f)
        allCenter()
        titleAttr { applyBackButtonTitle() }
    }

    private fun TextAttr.applyBackButtonTitle() {
        text("\u2039")
        fontSize(28f)
        color(ThemeColors.textPrimary())
    }

    private fun ButtonEvent.bindBackButtonEvent() {
        click { onBackButtonClick() }
    }

    private fun ButtonEvent.onBackButtonClick() {
        (pager as? BasePager)?.closePage()
    }

    private fun TextView.buildTitleLabel() {
        attr { applyTitleLabelStyle() }
    }

    private fun TextAttr.applyTitleLabelStyle() {
        fontSize(17f)
        fontWeightBold()
        color(ThemeColors.textPrimary())
        text("8D 环绕音")
    }

    private fun ScrollerView.buildScrollContent() {
        attr(ScrollerStyle)
        View { buildSpacerView() }
        View { buildIntroCard() }
        // The name, the state check and the pick action are passed as lambdas, so each call reads
        // the current field values rather than the values at build time.
        ChoiceRow.renderChoiceRow(this, this@Audio8DPager, "音频", { readSrcName() }, { hasSrcPath() }, { pickIfNotProcessing() })
        // The condition is evaluated through isSrcPathSet, so the panel and action bar appear once
        // a file has been picked.
        vif({ isSrcPathSet() }) { buildConditionalContent() }
        View { buildBottomSpacer() }
    }

    private fun DivView.buildSpacerView() {
        attr { applySpacerStyle() }
    }

    private fun DivAttr.applySpacerStyle() {
        height(16f)
    }

    private fun DivView.buildIntroCard() {
        attr { applyCardStyle() }
        Text { buildTitleText() }
        Text { buildHintText() }
    }

    private fun DivAttr.applyCardStyle() {
        margin(16f)
        marginTop(0f)
        padding(16f)
        borderRadius(16f)
        backgroundLinearGradient(
            direction = Direction.TO_BOTTOM_RIGHT,
            ColorStop(Color(0xFF2A3140L), 0f),
            ColorStop(Color(0xFF3C465AL), 1f)
        )
        boxShadow(ThemeColors.cardShadow())
    }

    private fun TextView.buildTitleText() {
        attr { applyTitleStyle() }
    }

    private fun TextAttr.applyTitleStyle() {
        fontSize(16f)
        color(ThemeColors.white())
        fontWeightBold()
        text("戴上耳机，声音绕头转")
    }

    private fun TextView.buildHintText() {
        attr { applyHintStyle() }
    }

    private fun TextAttr.applyHintStyle() {
        marginTop(8f)
        fontSize(12f)
        lineHeight(18f)
        color(Color(0xFFB0BEC5L))
        text("把左右声道循环推移，做出声音在头顶打转的环绕效果；建议戴耳机体验，外放听感会打折。")
    }

    private fun readSrcName(): String {
        return srcName
    }

    private fun hasSrcPath(): Boolean {
        return srcPath.isNotEmpty()
    }

    private fun pickIfNotProcessing() {
        // Picking is ignored during a job, so srcPath cannot change while the native side is using
        // it.
        if (!processing) {
            nativeMediaModule.pickAudio()
        }
    }

    private fun isSrcPathSet(): Boolean {
        return srcPath.isNotEmpty()
    }

    private fun ConditionView.buildConditionalContent() {
        View { buildPlayerPanel() }
        View { buildActionBar() }
    }

    private fun DivView.buildPlayerPanel() {
        attr { applyPanelStyle() }
        Text { buildSpeedLabel() }
        Row { buildSpeedRow() }
    }

    private fun DivAttr.applyPanelStyle() {
        margin(16f)
        marginTop(0f)
        padding(16f)
        borderRadius(16f)
        backgroundColor(ThemeColors.white())
        boxShadow(ThemeColors.cardShadow())
    }

    private fun TextView.buildSpeedLabel() {
        attr { applySpeedLabelStyle() }
    }

    private fun TextAttr.applySpeedLabelStyle() {
        fontSize(15f)
        fontWeightBold()
        color(ThemeColors.textPrimary())
        text("旋转速度")
    }

    private fun RowView.buildSpeedRow() {
        attr { applyRowLayout() }
        // Each chip shows the label from speeds[i].second and compares rotateIndex with its own
        // index. For example, tapping the third chip sets rotateIndex to 2, so isThirdSpeed
        // returns true and the other two checks return false.
        ChipBuilder.renderChip(this, this@Audio8DPager, OrbitSpeedOptions.speeds[0].second, { isFirstSpeed() }, onClick = { selectFirstSpeed() })
        ChipBuilder.renderChip(this, this@Audio8DPager, OrbitSpeedOptions.speeds[1].second, { isSecondSpeed() }, onClick = { selectSecondSpeed() })
        ChipBuilder.renderChip(this, this@Audio8DPager, OrbitSpeedOptions.speeds[2].second, { isThirdSpeed() }, onClick = { selectThirdSpeed() })
    }

    private fun ContainerAttr.applyRowLayout() {
        flexDirectionRow()
    }

    private fun isFirstSpeed(): Boolean {
        return rotateIndex == 0
    }

    private fun selectFirstSpeed() {
        this.rotateIndex = 0
    }

    private fun isSecondSpeed(): Boolean {
        return rotateIndex == 1
    }

    private fun selectSecondSpeed() {
        this.rotateIndex = 1
    }

    private fun isThirdSpeed(): Boolean {
        return rotateIndex == 2
    }

    private fun selectThirdSpeed() {
        this.rotateIndex = 2
    }

    private fun DivView.buildActionBar() {
        attr { applyActionBarStyle() }
        Button { buildActionButton() }
    }

    private fun DivAttr.applyActionBarStyle() {
        margin(16f)
        marginTop(0f)
    }

    private fun ButtonView.buildActionButton() {
        attr { applyActionButtonStyle() }
        event { bindActionButtonEvent() }
    }

    private fun ButtonAttr.applyActionButtonStyle() {
        this.flex(1f)
        height(50f)
        borderRadius(25f)
        backgroundLinearGradient(
            direction = Direction.TO_BOTTOM,
            ColorStop(ThemeColors.gradientStart(), 0f),
            ColorStop(ThemeColors.gradientEnd(), 1f)
        )
        this.titleAttr { applyActionButtonTitle() }
    }

    private fun TextAttr.applyActionButtonTitle() {
        // The title depends on processing: it shows the busy text from startProcessing until an
        // "onDone" or "onError" event clears the flag.
        val btnTitle = if (processing) "处理中…" else "开始处理"
        text(btnTitle)
        fontSize(16f)
        color(ThemeColors.white())
        fontWeightBold()
    }

    private fun ButtonEvent.bindActionButtonEvent() {
        click { onActionButtonClick() }
    }

    private fun ButtonEvent.onActionButtonClick() {
        // Taps while a job is running are ignored, so audio8d is never called twice at the same
        // time from this button.
        if (!processing) {
            startProcessing()
        }
    }

    private fun DivView.buildBottomSpacer() {
        attr { applyBottomSpacerStyle() }
    }

    private fun DivAttr.applyBottomSpacerStyle() {
        height(16f)
    }

    /**
     * Implements the function type directly, so the object can be passed to attr() without a
     * lambda.
     */
    object ScrollerStyle : (ScrollerAttr) -> Unit {
        private fun ScrollerAttr.applyScrollerStyle() {
            this.flex(1f)
        }
        override fun invoke(p1: ScrollerAttr) {
            p1.applyScrollerStyle()
        }
    }

    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event is forwarded to dispatchTaskEvent with the "audio8d" tag before the local
        // handling below, including events the when block does not match.
        dispatchTaskEvent(this@Audio8DPager, "audio8d", event, progress, path, name, size, kind)
        when (event) {
            "onAudioPicked" -> {
                // A new pick replaces the previous source. A non-empty path makes the vif block
                // visible.
                srcPath = path
                srcName = name
            }
            "onProgress" -> {
                // The integer progress becomes part of the loading text; for example, 42 gives
                // "处理中 42%".
                setLoadingText("处理中 $progress%")
            }
            "onDone" -> {
                // processing is cleared before the loading view is hidden and the result page
                // opens, so the action button is enabled again when the user returns.
                processing = false
                hideLoading()
                // The payload is built from the event arguments, so name, path, size and kind
                // describe the output file, not srcPath.
                val data = JSONObject().apply {
                    put("funcTitle", "8D 环绕音")
                    put("name", name)
                    put("path", path)
                    put("size", size)
                    put("kind", kind)
                }
                (pager.acquireModule<RouterModule>("KRRouterModule"))
                    .openPage("toolResult", data)
            }
            "onError" -> {
                // On error, name carries the message; if it is empty, the default failure text is
                // posted instead.
                processing = false
                hideLoading()
                postEvent(name.ifEmpty { "处理失败" })
            }
            "onPickCancel" -> {}
        }
    }

    private fun startProcessing() {
        // The flag is set before the native call, so a quick second tap is already blocked by
        // onActionButtonClick.
        processing = true
        showLoading("正在处理…")
        // rotateIndex must be 0..2 to index speeds; the pair's first value is what the native
        // side receives.
        nativeMediaModule.audio8d(srcPath, OrbitSpeedOptions.speeds[rotateIndex].first)
        // The task is registered after audio8d is called, with the source name as its only item.
        openTaskProcessing("audio8d", "8D 环绕音", listOf(srcName))
    }

    companion object
}
