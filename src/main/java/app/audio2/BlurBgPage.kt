/*
 * Lets the user pick a video through a native FFmpeg module, learn its dimensions, choose one of
 * five target aspect ratios, and start a blur-background padding job. created() registers the
 * single event listener; the pick button calls pickVideo, and the resulting events flow through
 * onFfmpegEvent, which stores the path, requests a size probe and fills videoW/videoH. The
 * observable fields drive re-rendering, so the size hint from computeOutputSize and isTargetRatio
 * updates whenever the video or selectedIndex changes. startBlurPadding sets processing and calls
 * blurBackground. Later progress, done and error events clear that state, and onDone opens a
 * result page.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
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
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerAttr
import com.tencent.kuikly.core.views.ScrollerEvent
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.RowView
import com.tencent.kuikly.core.views.layout.Row
import kotlin.math.roundToInt

/**
 * 模糊背景补边：视频原尺寸不等于目标比例时，前景居中缩放、四周用放大模糊铺平目标画布。
 */
class BlurBgPage: BasePager() {
    /**
     * Each entry is ((width to height) to label), because infix `to` groups left to right. The row
     * builders hard-code indices 0..2 and 3..4, so adding or removing entries means changing those
     * loops too.
     */
    private val ratioOptions = listOf(
        16 to 9 to "横屏通用",
        9 to 16 to "竖屏短视频",
        1 to 1 to "方形",
        4 to 3 to "传统横屏",
        3 to 4 to "传统竖屏",
    )

    /**
     * Defaults to 0 (16:9). It is only assigned from ratio item clicks with indices 0..4, which
     * keeps computeOutputSize and isTargetRatio inside ratioOptions without a bounds check.
     */
    var selectedIndex: Int by observable(0)
    private var videoPath: String by observable("")
    private var videoName: String by observable("")
    /**
     * Guards against a second start and against re-picking mid-job. It is cleared by onDone,
     * onError and onPickCancel.
     */
    private var processing: Boolean by observable(false)
    private var progress: Int by observable(0)
    /**
     * A value of 0 means the size is unknown. Both fields are reset on every pick and filled by
     * the probe, and every view that shows them is gated on both being above 0.
     */
    var videoW: Int by observable(0)
    var videoH: Int by observable(0)
    /**
     * Lazy, so the module is first acquired in created() when the listener is registered.
     */
    private val ffmpegModule by lazy { acquireFfmpegModule() }

    override fun body(): ViewBuilder = {
        buildPage()
    }

    override fun created() {
        super.created()
        // The native callback's second argument arrives as onFfmpegEvent's progress parameter. The
        // other five are passed through in order.
        ffmpegModule.setListener { type, code, path, name, size, kind -> onFfmpegEvent(type, code, path, name, size, kind) }
    }

    private fun ViewContainer<*, *>.buildPage() {
        View {
            buildPageView()
        }
    }

    private fun DivView.buildPageView() {
        attr {
            flex(1f)
            backgroundColor(ThemeColors.pageBackground)
            paddingTop(this@BlurBgPage.pagerData.statusBarHeight)
        }
        Row {
            buildPickRow()
        }
        Scroller {
            buildScroller()
        }
        buildPopup(this@BlurBgPage)
    }

    private fun RowView.buildPickRow() {
        attr {
            height(52f)
            backgroundColor(ThemeColors.white)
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
                    color(ThemeColors.textPrimary)
                }
            }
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
                color(ThemeColors.textPrimary)
                text("模糊背景补边")
            }
        }
    }

    private fun ScrollerView.buildScroller() {
        attr { flex(1f) }
        View { buildTopSpacer() }
        View { buildPreviewInfo() }
        View { buildCardContent() }
        // The ratio card and the process button exist only after a video path has been picked.
        // Because the condition reads an observable, they appear as soon as onPicked sets
        // videoPath.
        vif({ videoPath.isNotEmpty() }) {
            buildVideoCondition()
        }
        View { buildBottomSpacer() }
    }

    private fun DivView.buildTopSpacer() {
        attr { height(16f) }
    }

    private fun DivView.buildPreviewInfo() {
        attr {
            margin(16f)
            marginTop(0f)
            padding(16f)
            borderRadius(16f)
            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
            boxShadow(ThemeColors.cardShadow)
        }

        Text {
            attr {
                fontSize(16f)
                color(ThemeColors.white)
                fontWeightBold()
                text("画面完整，比例适配")
            }
        }

        Text {
            attr {
                marginTop(8f)
                fontSize(12f)
                lineHeight(18f)
                color(Color(0xFFB0BEC5))
                text("画面等比缩放居中，四周以放大模糊的背景铺满目标比例画布；常用于竖屏视频发横屏平台等场景，不裁切、不拉伸。")
            }
        }
    }

    private fun DivView.buildCardContent() {
        attr {
            margin(16f)
            marginTop(0f)
            padding(24f)
            borderRadius(16f)
            backgroundColor(ThemeColors.white)
            boxShadow(ThemeColors.cardShadow)
            allCenter()
        }

        Text {
            attr {
                fontSize(15f)
                // Reading videoPath inside attr makes the placeholder switch to the file name
                // reactively once a video is picked.
                color(if (videoPath.isEmpty()) ThemeColors.textSecondary else ThemeColors.textPrimary)
                text(if (videoPath.isEmpty()) "点击下方按钮选择视频" else videoName)
            }
        }

        vif({ videoW > 0 && videoH > 0 }) {
            Text {
                attr {
                    marginTop(4f)
                    fontSize(12f)
                    color(ThemeColors.textSecondary)
                    text("原始分辨率 ${videoW}×${videoH}")
                }
            }
        }

        Button {
            attr {
                marginTop(16f)
                padding(10f, 32f, 10f, 32f)
                borderRadius(20f)
                backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(ThemeColors.gradientStart, 0f), ColorStop(ThemeColors.gradientEnd, 1f))
                titleAttr {
                    text(if (videoPath.isEmpty()) "选择视频" else "重新选择")
                    fontSize(14f)
                    color(ThemeColors.white)
                }
            }
            event {
                click {
                    // Picks are ignored while a job runs, so videoPath cannot change under a
                    // running blurBackground call.
                    if (!processing) {
                        ffmpegModule.pickVideo()
                    }
                }
            }
        }
    }

    private fun ConditionView.buildVideoCondition() {
        View {
            buildCardView()
        }
        View {
            buildProcessWrapper()
        }
    }

    private fun DivView.buildCardView() {
        attr {
            margin(16f)
            marginTop(0f)
            padding(24f)
            borderRadius(16f)
            backgroundColor(ThemeColors.white)
            boxShadow(ThemeColors.cardShadow)
        }

        Text {
            attr {
                fontSize(15f)
                fontWeightBold()
                color(ThemeColors.textPrimary)
                text("选择目标比例")
            }
        }

        Row {
            buildRatioRow()
        }

        Row {
            buildSecondRatioRow()
        }

        vif({ videoW > 0 && videoH > 0 }) {
            buildSizeHint()
        }
    }

    private fun RowView.buildRatioRow() {
        attr {
            marginTop(16f)
            flexDirectionRow()
        }

        // The first row shows ratioOptions indices 0..2.
        for (i in 0 until 3) {
            View {
                buildRatioItem(i)
            }
        }
    }

    private fun DivView.buildRatioItem(i: Int) {
        attr {
            val selected = selectedIndex == i
            flex(1f)
            margin(4f)
            padding(top = 12f, bottom = 12f)
            borderRadius(12f)
            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(if (selected) ThemeColors.gradientStart else ThemeColors.itemBackground, 0f), ColorStop(if (selected) ThemeColors.gradientEnd else ThemeColors.itemBackground, 1f))
            allCenter()
        }

        Text {
            attr {
                fontSize(15f)
                fontWeightBold()
                color(if (selectedIndex == i) ThemeColors.white else ThemeColors.textPrimary)
                text("${ratioOptions[i].first.first}:${ratioOptions[i].first.second}")
            }
        }

        Text {
            attr {
                marginTop(2f)
                fontSize(10f)
                color(if (selectedIndex == i) Color(0xCCFFFFFF) else ThemeColors.textSecondary)
                text(ratioOptions[i].second)
            }
        }

        event {
            click {
                // Assigning the observable re-renders every ratio item's colours and the size hint
                // below.
                selectedIndex = i
            }
        }
    }

    private fun RowView.buildSecondRatioRow() {
        attr {
            marginTop(4f)
            flexDirectionRow()
        }

        // The second row shows indices 3..4. The trailing flex spacer fills a third slot so these
        // items keep the same width as the first row's.
        for (i in 3..4) {
            View {
                buildSecondRatioItem(i)
            }
        }
        View { buildSpacer() }
    }

    private fun DivView.buildSecondRatioItem(i: Int) {
        attr {
            val selected = selectedIndex == i
            flex(1f)
            margin(4f)
            padding(top = 12f, bottom = 12f)
            borderRadius(12f)
            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(if (selected) ThemeColors.gradientStart else ThemeColors.itemBackground, 0f), ColorStop(if (selected) ThemeColors.gradientEnd else ThemeColors.itemBackground, 1f))
            allCenter()
        }

        Text {
            attr {
                fontSize(15f)
                fontWeightBold()
                color(if (selectedIndex == i) ThemeColors.white else ThemeColors.textPrimary)
                text("${ratioOptions[i].first.first}:${ratioOptions[i].first.second}")
            }
        }

        Text {
            attr {
                marginTop(2f)
                fontSize(10f)
                color(if (selectedIndex == i) Color(0xCCFFFFFF) else ThemeColors.textSecondary)
                text(ratioOptions[i].second)
            }
        }

        event {
            click {
                selectedIndex = i
            }
        }
    }

    private fun DivView.buildSpacer() {
        attr { flex(1f) }
    }

    private fun ConditionView.buildSizeHint() {
        Text {
            attr {
                marginTop(14f)
                fontSize(12f)
                // Turns orange when no padding is needed, matching the notice startBlurPadding
                // would show.
                color(if (isTargetRatio()) Color(0xFFFF8A00) else ThemeColors.textSecondary)
                textAlignCenter()
                val out = if (isTargetRatio()) {
                    "视频已是该比例，无需补边"
                } else {
                    val o = computeOutputSize()
                    "画布分辨率 ${o.first}×${o.second}，原画面 ${videoW}×${videoH} 居中"
                }
                text(out)
            }
        }
    }

    private fun DivView.buildProcessWrapper() {
        attr {
            margin(16f)
            marginTop(0f)
        }

        Button {
            attr {
                flex(1f)
                height(50f)
                borderRadius(25f)
                backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.buttonGradientStart, 0f), ColorStop(ThemeColors.gradientEnd, 1f))
                titleAttr {
                    text(if (processing) "处理中 ${progress}%" else "开始处理")
                    fontSize(16f)
                    color(ThemeColors.white)
                    fontWeightBold()
                }
            }
            event {
                click {
                    startBlurPadding()
                }
            }
        }
    }

    private fun DivView.buildBottomSpacer() {
        attr { height(16f) }
    }

    /**
     * 画布尺寸：包住原画面的最小目标比例尺寸，
     * 两边取偶数，最长边不超过 4096。
     */
    fun computeOutputSize(): Pair<Int, Int> {
        // With an unknown size it returns 0×0. This branch is not reached from the UI, because the
        // hint is gated on a known size.
        if (videoW <= 0 || videoH <= 0) return 0 to 0
        val ratio = ratioOptions[selectedIndex].first
        val tw = ratio.first.toFloat()
        val th = ratio.second.toFloat()
        val sourceRatio = videoW.toFloat() / videoH.toFloat()
        val targetRatio = tw / th
        // Picks the smallest target-ratio canvas containing the source. For example, 1080×1920 at
        // 16:9 has source ratio 0.5625, below 1.778, so the else branch gives width (1920/9*16) =
        // 3413.33, rounded to 3413, and height 1920. Equal ratios also take the else branch.
        val (ow, oh) = if (sourceRatio > targetRatio) {
            // 原画面更"扁"，用满宽，计算等比例高度
            videoW to (videoW / tw * th).roundToInt()
        } else {
            // 原画面更"高"，用满高，计算等比例宽度
            (videoH / th * tw).roundToInt() to videoH
        }
        // 上限 4096 防止输出超大
        val maxSide = 4096
        // Scales both sides by the same factor when either exceeds 4096. For example, 2160×3840 at
        // 16:9 gives 6827×3840, scale 4096/6827 ≈ 0.59997, and so 4096×2304.
        val scale = if (ow > maxSide || oh > maxSide) maxSide.toFloat() / maxOf(ow, oh) else 1f
        val fw = (ow * scale).roundToInt()
        val fh = (oh * scale).roundToInt()
        // 保证偶数
        val even = { v: Int -> v - v % 2 }
        return even(fw) to even(fh)
    }

    fun isTargetRatio(): Boolean {
        // With an unknown size it returns false, so the hint and startBlurPadding never treat a
        // video as already matching before the probe finishes.
        if (videoW <= 0 || videoH <= 0) return false
        val ratio = ratioOptions[selectedIndex].first
        // 严格相等，避免浮点误差
        return videoW * ratio.second == videoH * ratio.first
    }

    private fun startBlurPadding() {
        // Checks run in order: a running job, no video, then already at ratio. Each failure
        // returns before any state changes.
        if (processing) return
        if (videoPath.isEmpty()) { postEvent("请先选择视频"); return }
        if (isTargetRatio()) {
            postEvent("视频已是目标比例，无需补边")
            return
        }
        // State is set before the native call, so progress events that arrive immediately find
        // processing true and progress starting from 0.
        processing = true
        progress = 0
        showLoading("正在处理…")
        val ratio = ratioOptions[selectedIndex].first
        // Only the ratio integers are sent. The canvas size from computeOutputSize is shown to the
        // user but never passed to the module.
        ffmpegModule.blurBackground(videoPath, ratio.first, ratio.second)
        // Registers the job under the "blurBg" tag, the same tag onFfmpegEvent uses to forward
        // every event to dispatchTaskEvent.
        openTaskProcessing("blurBg", "模糊背景补边", listOf(videoName))
    }

    private fun onFfmpegEvent(type: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event is forwarded first, before local handling, including types this page
        // ignores.
        dispatchTaskEvent("blurBg", type, progress, path, name, size, kind)
        when (type) {
            "onPicked" -> {
                videoPath = path
                videoName = name
                // Zeroing the size hides the previous video's resolution and hint until the probe
                // answers for the new file.
                videoW = 0; videoH = 0
                ffmpegModule.probeVideoSize(path)
            }
            "onVideoProbed" -> {
                // The probe reports its result in name as "WxH". For example, "1920x1080" gives
                // 1920 and 1080. A non-numeric part becomes 0, which keeps the hint hidden. Any
                // other part count leaves the fields unchanged, at 0 after a pick.
                val parts = name.split("x")
                if (parts.size == 2) {
                    videoW = parts[0].toIntOrNull() ?: 0
                    videoH = parts[1].toIntOrNull() ?: 0
                }
            }
            "onProgress" -> {
                // `this.` is needed because the parameter shadows the field.
                this.progress = progress
                setLoadingText("处理中 ${progress}%")
            }
            "onDone" -> {
                // processing is cleared and the loading overlay hidden before navigating away, so
                // the page is usable again on return.
                processing = false; hideLoading()
                pager.acquireModule<RouterModule>("KRRouterModule")
                    .openPage("toolResult", JSONObject().apply {
                        put("funcTitle", "模糊背景补边")
                        put("name", name); put("path", path)
                        // An empty kind falls back to "video" for the result page.
                        put("size", size); put("kind", kind.ifEmpty { "video" })
                    })
            }
            "onError" -> {
                processing = false; hideLoading()
                // On error, name carries the message. An empty message falls back to a generic
                // failure text.
                postEvent(name.ifEmpty { "处理失败" })
            }
            "onPickCancel" -> {
                // A cancelled pick only clears processing. The loading overlay is left as it is.
                processing = false
            }
        }
    }

    /**
     * The module is looked up by its registered name "NativeFFmpegModule".
     */
    private fun acquireFfmpegModule(): FFmpegModule =
        pager.acquireModule<FFmpegModule>("NativeFFmpegModule")

    companion object
}
