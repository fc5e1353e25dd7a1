/*
 * Lets the user pick a video, reads its source size, and resizes it so one side matches a typed or
 * preset target while the other side follows the source aspect ratio, rounded down to an even
 * number. Observable fields hold the selection, probed size, mode and input text, and body reads
 * them through ctx so the UI re-renders when they change. Control runs from the pick action to
 * FFmpegModule.pickVideo, then through onFfmpegEvent: onPicked starts probeVideoSize, and
 * onVideoProbed fills srcWidth/srcHeight and seeds the target once. submitResize validates the
 * target, builds the final pair with computeTargetSize and passes it to resizeVideo. Later events
 * clear processing and open the result page or the task page.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.session.ThemeColors
import app.widget.AkInput
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlin.math.roundToInt

/** 按宽度 / 高度等比修改视频分辨率：输入一边目标值，另一边按原比例自动换算。 */
class VideoResizePage : BasePager() {

    /** 当前选中的视频路径与显示名（先选视频，再填目标值）。 */
    internal var videoPath: String by observable("")
    /**
     * Set from the last path segment in created or from the name in onPicked, and passed as the
     * single list entry to openTaskProcessing.
     */
    internal var videoName: String by observable("")

    /** 源视频分辨率（探测得到）；0 表示未探到或未选视频。 */
    internal var srcWidth: Int by observable(0)
    /**
     * Both sides are reset to 0 before each probe and then set from the probe result.
     * computeTargetSize, switchSizeMode and submitResize treat either side being 0 as an unknown
     * source size and skip the ratio math.
     */
    internal var srcHeight: Int by observable(0)
    /** 是否正在探测源视频分辨率。 */
    internal var probing: Boolean by observable(false)

    /** 缩放基准：0 = 按目标宽度（高度等比换算），1 = 按目标高度（宽度等比换算）。 */
    internal var sizeMode: Int by observable(0)

    /** 将要修改到的目标值（受 sizeMode 影响表达目标宽或高）。 */
    internal var valueText: String by observable("720")
    /**
     * Non-zero while a preset chip is active. getBaseDimension and isPresetSelected read it before
     * valueText. Typed text that is not taken as an echo resets it to 0, and so do switchSizeMode
     * and the first probe.
     */
    internal var presetValue: Int by observable(0)
    /**
     * Trimmed input text captured just before a preset is applied, so onTextChange can recognise
     * that old text as an echo. It is a plain field, so changing it does not re-render anything.
     */
    private var previousValue: String = ""

    /**
     * Starts true, so the settings card first renders expanded; the 收起/展开 text toggles it.
     */
    internal var advancedOpen: Boolean by observable(true)
    /**
     * Guards submitResize and cancelProcessing against a second tap. It is set true on submit and
     * cleared by onPickCancel, onDone, onError and onTaskSubmitted.
     */
    internal var processing: Boolean by observable(false)

    /**
     * Acquired on first use, which is the setListener call in created, and every later call goes
     * to that same instance.
     */
    private val ffmpegModule: FFmpegModule by lazy { pager.acquireModule<FFmpegModule>("NativeFFmpegModule") }

    /**
     * Order matters: previousValue must capture the old text before valueText is overwritten, so
     * onTextChange can accept either the old text or the preset digits as an echo. Example: text
     * "1000", tap 720 gives previousValue "1000", presetValue 720 and valueText "720".
     */
    private fun applyPresetValue(value: Int) {
        previousValue = valueText.trim()
        presetValue = value
        valueText = value.toString()
    }

    /** 将数值对齐为偶数（向下取偶），避免 ffmpeg 因奇数尺寸报错。 */
    private fun alignEven(value: Int): Int {
        // Zero and negative inputs collapse to 0, which every caller treats as no usable size.
        if (value <= 0) return 0
        // Odd values step down by one, so 721 becomes 720 and 17 becomes 16. A 15 becomes 14,
        // which then fails the 16 minimum.
        return if (value % 2 == 0) value else value - 1
    }

    /** 当前目标基准值：优先取预设值，否则解析输入框内容。 */
    private fun getBaseDimension(): Int {
        // An active preset wins even when the input text differs from it.
        if (presetValue > 0) return presetValue
        // Empty or non-numeric text yields 0, which callers treat as no target.
        return valueText.trim().toIntOrNull() ?: 0
    }

    private fun isPresetSelected(value: Int): Boolean {
        // With no preset active, a chip also counts as selected when the typed text equals its
        // value, so typing 720 by hand highlights the 720 chip.
        return if (presetValue > 0) presetValue == value else valueText.trim() == value.toString()
    }

    /**
     * Width mode offers 480, 540, 720 and 1080. Height mode swaps 540 for 1920. Both lists keep
     * four entries, so the chip loop in body builds the same number of chips in either mode.
     */
    private fun getResolutionOptions(): List<Int> {
        val p480 = 480
        val p540 = 540
        val p720 = 720
        val p1080 = 1080
        val p1920 = 1920
        return if (sizeMode == 0) listOf(p480, p540, p720, p1080) else listOf(p480, p720, p1080, p1920)
    }

    /** 按当前模式与源分辨率，计算最终 (目标宽, 目标高)；源分辨率或目标值无效时返回 (0, 0)。 */
    private fun computeTargetSize(): Pair<Int, Int> {
        val w0 = srcWidth
        val h0 = srcHeight
        val base = getBaseDimension()
        // An unknown source side or a missing target gives (0, 0). getResultHint then falls back
        // to text, and submitResize only uses the pair when the source size is known.
        if (w0 <= 0 || h0 <= 0 || base <= 0) return Pair(0, 0)
        return if (sizeMode == 0) {
            // 按宽：目标宽 = base，目标高按原比例换算
            val tw = alignEven(base)
            // Example: source 1920×1080 with base 720 gives 720×1080/1920 = 405, aligned to 404,
            // so the result is (720, 404). The ratio uses the unaligned base, so base 721 gives
            // width 720 but height round(405.56) = 406.
            val th = alignEven((base.toDouble() * h0 / w0).roundToInt())
            Pair(tw, th)
        } else {
            // 按高：目标高 = base，目标宽按原比例换算
            val th = alignEven(base)
            // Example: source 1920×1080 with height 720 gives 720×1920/1080 = 1280, so the result
            // is (1280, 720).
            val tw = alignEven((base.toDouble() * w0 / h0).roundToInt())
            Pair(tw, th)
        }
    }

    /**
     * Picks one of three texts, from the most complete result down to a generic prompt.
     */
    private fun getResultHint(): String {
        val (tw, th) = computeTargetSize()
        // Shown only when both computed sides reach 16.
        if (tw >= 16 && th >= 16) return "修改后分辨率：$tw × $th"
        val base = getBaseDimension()
        // An out-of-range or missing base falls back to the generic prompt, even when a video is
        // selected.
        if (base !in 16..4096) return "选择视频并填写目标值后显示修改后分辨率"
        // Reached when the base is valid but the source is unknown or one derived side is under
        // 16. For example, source 4000×80 with width 720 gives height 14, so only the chosen side
        // is shown.
        return if (sizeMode == 0) "修改后宽度：$base（高度按原比例）" else "修改后高度：$base（宽度按原比例）"
    }

    /** 开始分辨率修改：按当前模式把目标值换算为实际 (宽, 高) 后提交。 */
    private fun submitResize() {
        // A submit already in flight ignores further taps until an ffmpeg event clears the flag.
        if (processing) return
        if (videoPath.isEmpty()) {
            postEvent("请先选择视频")
            return
        }
        val base = getBaseDimension()
        // 可输入范围为 16~4096，超范围不提交。
        if (base !in 16..4096) {
            postEvent(if (sizeMode == 0) "宽度需为 16 ~ 4096 之间的整数" else "高度需为 16 ~ 4096 之间的整数")
            return
        }
        val (tw, th) = computeTargetSize()
        // 源分辨率未知时按宽提交（高传 0）；按高模式下源分辨率未知则无法换算
        val (finalW, finalH) = when {
            // With a known source size, the ratio-derived pair from computeTargetSize is used.
            srcWidth > 0 && srcHeight > 0 -> Pair(tw, th)
            // Height mode cannot derive a width without the source size, so the method stops here
            // with processing still false.
            sizeMode == 1 -> {
                postEvent("未能读取源视频分辨率，无法按高度换算，请改按宽度设置")
                return
            }
            else -> Pair(alignEven(base), 0)
        }
        // A height of 0 is allowed only for the width-only path. A derived side below 16, such as
        // height 14 from a very wide source, blocks submission.
        if (finalW < 16 || (finalH != 0 && finalH < 16)) {
            postEvent("目标分辨率无效，请调整后重试")
            return
        }
        // Set before the module call, so repeat taps return early until an event clears the flag.
        processing = true
        // Chooses between task-submission wording and local-processing wording, based on
        // isNetworkAvailable.
        showLoading(if (isNetworkAvailable()) "正在提交任务…" else "正在修改分辨率…")
        ffmpegModule.resizeVideo(videoPath, finalW, finalH)
        // Offline, the task page opens right away. Online, nothing opens until onTaskSubmitted
        // arrives, which opens the same page with the task name as an extra argument.
        if (!isNetworkAvailable()) openTaskProcessing(
            "resizeVideo",
            "修改视频分辨率",
            listOf(videoName)
        )
    }

    /** 切换缩放基准模式，并按原比例即时换算当前数值。 */
    private fun switchSizeMode(mode: Int) {
        // Selecting the current mode again would otherwise reconvert the value and drift it.
        if (mode == sizeMode) return
        val base = getBaseDimension()
        // Without a known source size the text is kept as is. Example with a 1920×1080 source:
        // width 720 becomes height 404, and switching back gives round(718.2) = 718, not 720.
        if (srcWidth > 0 && srcHeight > 0 && base > 0) {
            valueText = if (mode == 0) {
                // 由按高 -> 按宽：把“高度值”换成“宽度值”
                alignEven((base.toDouble() * srcWidth / srcHeight).roundToInt()).toString()
            } else {
                // 由按宽 -> 按高：把“宽度值”换成“高度值”
                alignEven((base.toDouble() * srcHeight / srcWidth).roundToInt()).toString()
            }
        }
        // Cleared after getBaseDimension has already read it, so the converted text becomes the
        // base and chip highlighting falls back to matching that text.
        presetValue = 0
        sizeMode = mode
    }

    override fun created() {
        super.created()
        // Registered before any probe starts, so the onVideoProbed result from the prefill path
        // reaches this page.
        ffmpegModule.setListener(::onFfmpegEvent)
        // 页面参数带 path 时直接使用该视频并自动探测源分辨率。
        val prefillPath = pagerData.params.optString("path", "")
        // optString falls back to empty, so a missing path parameter leaves the page waiting for a
        // manual pick.
        if (prefillPath.isNotEmpty()) {
            videoPath = prefillPath
            // A path with no '/' keeps the whole string as the name.
            videoName = prefillPath.substringAfterLast('/')
            srcWidth = 0
            srcHeight = 0
            probing = true
            // The result comes back through onFfmpegEvent as onVideoProbed or onError.
            ffmpegModule.probeVideoSize(prefillPath)
        }
    }

    /** ffmpeg 模块的事件回调。 */
    private fun onFfmpegEvent(type: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event is forwarded under the "resizeVideo" key before the page handles it,
        // including event types this when does not match.
        dispatchTaskEvent("resizeVideo", type, progress, path, name, size, kind)
        when (type) {
            "onPicked" -> {
                videoPath = path
                videoName = name
                srcWidth = 0
                srcHeight = 0
                probing = true
                // Same reset as in created: the source size goes back to 0 and probing shows the
                // reading text until onVideoProbed or onError arrives.
                ffmpegModule.probeVideoSize(path)
            }
            "onPickCancel" -> processing = false
            "onProgress" -> if (!isNetworkAvailable()) setLoadingText("处理中 $progress%")
            "onVideoProbed" -> {
                probing = false
                // The size arrives in name as "WxH". For example, "1920x1080" gives 1920 and 1080,
                // while a missing or non-numeric part becomes 0.
                val parts = name.split("x")
                val pw = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: 0
                val ph = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
                srcWidth = pw
                srcHeight = ph
                // 首次探测到分辨率时，按当前模式用源宽或源高（取偶）填充目标值。
                if (pw > 0 && !probed) {
                    // Set once per page instance, so a video picked later keeps whatever target
                    // text is already in the field.
                    probed = true
                    presetValue = 0
                    // Seeds the target from the matching source side. Example: width mode with a
                    // 1279×720 source fills "1278".
                    valueText = alignEven(if (sizeMode == 0) pw else ph).toString()
                }
            }
            "onDone" -> {
                // Clears the busy state before leaving, so the page is usable again after
                // returning from the result page.
                processing = false
                hideLoading()
                val params = JSONObject()
                params.put("funcTitle", "修改视频分辨率")
                params.put("name", name)
                params.put("path", path)
                params.put("size", size)
                params.put("kind", kind)
                // The result page gets the title plus the name, path, size and kind fields from
                // this event.
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", params)
            }
            "onError" -> {
                processing = false
                // Also ends probing, so a failed probe leaves the card on the
                // unreadable-resolution text instead of the reading text.
                probing = false
                hideLoading()
                // The event's name carries the message; an empty one falls back to a generic
                // failure text.
                postEvent(name.ifEmpty { "处理失败" })
            }
            "onTaskSubmitted" -> {
                // Online submission ends here. The page stops being busy and passes the returned
                // task name to openTaskProcessing.
                processing = false
                postEvent("任务已提交")
                // 携带任务名打开任务处理页
                openTaskProcessing(
                    "resizeVideo",
                    "修改视频分辨率",
                    listOf(videoName),
                    name
                )
            }
        }
    }

    /** 是否已用探测到的源分辨率填充过目标值。 */
    private var probed = false

    /** 选择视频：处理中不重新触发选择。 */
    private fun cancelProcessing() {
        // A pick is never started while a resize is in flight.
        if (processing) return
        // 联网时需先通过登录检查
        if (isNetworkAvailable() && !ensureLoggedIn()) return
        // The outcome arrives as onPicked or onPickCancel.
        ffmpegModule.pickVideo()
    }

    override fun body(): ViewBuilder {
        // Captures the page so that view-builder lambdas, where this means the view, can read and
        // write its observable fields.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Pushes content below the status bar, using the height from pagerData.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                // 导航栏：返回按钮 + 标题
                Row {
                    attr { height(52f); backgroundColor(ThemeColors.highlight()); flexDirectionRow(); alignItemsCenter() }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                        }
                        // The cast matches the pager to BasePager before calling closePage, and
                        // the click does nothing if the match fails.
                        event {
                            click {
                                (pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("修改视频分辨率") }
                    }
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    // 说明卡片
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.highlight())
                                fontWeightBold()
                                text("按宽度或高度等比缩放")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xB3FFFFFF))
                                text("设置宽或高任一方向，另一方向按原视频宽高比自动换算（取偶数），画面比例保持不变。")
                            }
                        }
                    }
                    // 视频卡片：选择 / 更换视频、文件名与当前分辨率
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.highlight())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Row {
                            attr { flexDirectionRow(); alignItemsCenter() }
                            Text {
                                attr { fontSize(15f); color(ThemeColors.textPrimary()); fontWeightBold(); flex(1f); text("视频") }
                            }
                            Text {
                                attr {
                                    fontSize(13f)
                                    color(ThemeColors.primary())
                                    fontWeightBold()
                                    // The label reflects whether a path is set, including one
                                    // prefilled from page parameters.
                                    text(if (ctx.videoPath.isEmpty()) "选择视频" else "更换视频")
                                }
                                event { click { ctx.cancelProcessing() } }
                            }
                        }
                        // Exactly one of this block and the next renders, since they test opposite
                        // conditions on videoPath.
                        vif({ ctx.videoPath.isEmpty() }) {
                            Text {
                                attr {
                                    marginTop(10f)
                                    fontSize(12f)
                                    lineHeight(18f)
                                    color(ThemeColors.textSecondary())
                                    text("从相册选择视频，选中后自动读取当前分辨率。")
                                }
                            }
                        }
                        vif({ ctx.videoPath.isNotEmpty() }) {
                            Text {
                                attr {
                                    marginTop(10f)
                                    fontSize(13f)
                                    color(ThemeColors.textPrimary())
                                    lines(1)
                                    text(ctx.videoName.ifEmpty { "已选视频" })
                                }
                            }
                            Text {
                                attr {
                                    marginTop(6f)
                                    fontSize(12f)
                                    color(ThemeColors.textSecondary())
                                    // Probing takes priority; next comes a positive source width;
                                    // otherwise the width-only fallback text, which matches
                                    // submitResize sending height 0.
                                    text(
                                        if (ctx.probing) "正在读取视频信息…"
                                        else if (ctx.srcWidth > 0) "当前分辨率：${ctx.srcWidth} × ${ctx.srcHeight}"
                                        else "未能读取分辨率，将按目标宽度处理"
                                    )
                                }
                            }
                        }
                    }
                    // 高级设置（可折叠）：缩放基准、目标值、预设与修改后分辨率
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.highlight())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Row {
                            attr { flexDirectionRow(); alignItemsCenter() }
                            Text {
                                attr { fontSize(15f); color(ThemeColors.textPrimary()); fontWeightBold(); flex(1f); text("高级设置") }
                            }
                            Text {
                                attr { fontSize(12f); color(ThemeColors.textSecondary()); text(if (ctx.advancedOpen) "收起" else "展开") }
                                // Only hides or shows the settings; the values stay as they are
                                // while collapsed.
                                event { click { ctx.advancedOpen = !ctx.advancedOpen } }
                            }
                        }
                        vif({ ctx.advancedOpen }) {
                            Text {
                                attr {
                                    marginTop(14f)
                                    fontSize(13f)
                                    color(ThemeColors.textPrimary())
                                    text("缩放基准")
                                }
                            }
                            // 缩放基准切换：按宽度 / 按高度
                            Row {
                                attr {
                                    marginTop(10f)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                }
                                // Builds the two mode chips, where index 0 is width and 1 is
                                // height, matching sizeMode's values.
                                for (mode in 0 until 2) {
                                    View {
                                        attr {
                                            val sel = ctx.sizeMode == mode
                                            marginRight(10f)
                                            paddingLeft(18f)
                                            paddingRight(18f)
                                            height(34f)
                                            borderRadius(17f)
                                            backgroundLinearGradient(
                                                Direction.TO_BOTTOM_RIGHT,
                                                ColorStop(if (sel) ThemeColors.chipSelectedStart() else ThemeColors.chipIdle(), 0f),
                                                ColorStop(if (sel) ThemeColors.chipSelectedEnd() else ThemeColors.chipIdle(), 1f)
                                            )
                                            allCenter()
                                        }
                                        Text {
                                            attr {
                                                fontSize(13f)
                                                fontWeightBold()
                                                color(if (ctx.sizeMode == mode) ThemeColors.highlight() else ThemeColors.textPrimary())
                                                text(if (mode == 0) "按宽度" else "按高度")
                                            }
                                        }
                                        // Goes through switchSizeMode, so the value is converted
                                        // instead of only relabelled.
                                        event { click { ctx.switchSizeMode(mode) } }
                                    }
                                }
                            }
                            // 目标值行：按基准模式切换标签 + 输入框
                            Text {
                                attr {
                                    marginTop(14f)
                                    fontSize(13f)
                                    color(ThemeColors.textPrimary())
                                    text(if (ctx.sizeMode == 0) "目标宽度（px）" else "目标高度（px）")
                                }
                            }
                            Row {
                                attr {
                                    marginTop(10f)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                }
                                AkInput {
                                    attr {
                                        flex(1f)
                                        // The field shows valueText through a provider, so
                                        // programmatic writes such as presets and mode switches
                                        // appear in the input.
                                        setTextProvider { ctx.valueText }
                                        placeholder(if (ctx.sizeMode == 0) "输入目标宽度，如：720" else "输入目标高度，如：1280")
                                        setNumberKeyboard(true)
                                        setTextColor(0xFF1F2329)
                                        setPlaceholderColor(0xFF8A94A6)
                                        setBackgroundColor(0xFFF5F7FB)
                                    }
                                    event {
                                        onTextChange { t ->
                                            // 只保留数字，超过 4096 时截为 4096
                                            val filtered = buildString {
                                                for (ch in t) {
                                                    // Strips everything but digits, so "7a2-0" becomes
                                                    // "720".
                                                    if (ch.isDigit()) append(ch)
                                                }
                                            }
                                            // Applies only while a preset is active. Incoming text
                                            // equal to the preset or to the pre-preset text
                                            // restores the preset text and keeps presetValue.
                                            if (ctx.presetValue > 0 && (filtered == ctx.presetValue.toString() || filtered == ctx.previousValue)) {
                                                // The earlier text is only taken as an echo once.
                                                ctx.previousValue = ctx.presetValue.toString()
                                                ctx.valueText = ctx.presetValue.toString()
                                                return@onTextChange
                                            }
                                            // Any other text makes the typed value the base again.
                                            ctx.presetValue = 0
                                            val number = filtered.toIntOrNull() ?: 0
                                            // "5000" is clamped to "4096". Empty text stays empty
                                            // and yields base 0, and values below 16 are only
                                            // rejected at submit.
                                            ctx.valueText = if (number > 4096) "4096" else filtered
                                        }
                                    }
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(ThemeColors.textSecondary())
                                        marginLeft(10f)
                                        text("16 ~ 4096")
                                    }
                                }
                            }
                            // 预设尺寸
                            Row {
                                attr {
                                    marginTop(12f)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                }

                                // Both modes have four presets; each chip reads its value at render
                                // time, so switching the mode relabels the chips.
                                for (i in ctx.getResolutionOptions().indices) {
                                    // Index 1, for example, shows 540 in width mode and 720 in
                                    // height mode.
                                    fun option() = ctx.getResolutionOptions()[i]
                                    View {
                                        attr {
                                            // A chip is highlighted by preset value, or by
                                            // matching text when no preset is active.
                                            val sel = ctx.isPresetSelected(option())
                                            marginRight(10f)
                                            paddingLeft(14f)
                                            paddingRight(14f)
                                            height(32f)
                                            borderRadius(16f)
                                            backgroundLinearGradient(
                                                Direction.TO_BOTTOM_RIGHT,
                                                ColorStop(if (sel) ThemeColors.chipSelectedStart() else ThemeColors.chipIdle(), 0f),
                                                ColorStop(if (sel) ThemeColors.chipSelectedEnd() else ThemeColors.chipIdle(), 1f)
                                            )
                                            allCenter()
                                        }
                                        Text {
                                            attr {
                                                fontSize(13f)
                                                color(if (ctx.isPresetSelected(option())) ThemeColors.highlight() else ThemeColors.textPrimary())
                                                text("${option()}px")
                                            }
                                        }
                                        event {
                                            click {
                                                // Sets the preset and records the previous text for
                                                // echo detection.
                                                ctx.applyPresetValue(option())
                                            }
                                        }
                                    }
                                }
                            }
                            // 修改后分辨率提示
                            View {
                                attr {
                                    marginTop(14f)
                                    padding(12f)
                                    borderRadius(10f)
                                    backgroundColor(0xFFF2F7FF)
                                }
                                Text {
                                    attr {
                                        fontSize(13f)
                                        fontWeightBold()
                                        color(ThemeColors.primary())
                                        // Recomputed on each render from the mode, the base and
                                        // the source size.
                                        text(ctx.getResultHint())
                                    }
                                }
                            }
                            Text {
                                attr {
                                    marginTop(8f)
                                    fontSize(12f)
                                    color(ThemeColors.textSecondary())
                                    text("高度/宽度按原比例计算并取偶数，避免 ffmpeg 因奇数尺寸报错。")
                                }
                            }
                        }
                    }
                    // 提交按钮：未选视频时先选择视频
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
                                backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.primary(), 0f), ColorStop(ThemeColors.chipSelectedEnd(), 1f))
                                titleAttr {
                                    text(if (ctx.videoPath.isEmpty()) "请先选择视频" else "开始修改分辨率")
                                    fontSize(16f)
                                    color(ThemeColors.highlight())
                                    fontWeightBold()
                                }
                            }
                            // The same button picks a video when none is selected and submits once
                            // a path exists.
                            event { click { if (ctx.videoPath.isEmpty()) ctx.cancelProcessing() else ctx.submitResize() } }
                        }
                    }
                    View { attr { height(16f) } }
                }
                // Added as the last child of the root view, after the scroller.
                buildPopup(this, ctx)
            }
        }
    }

    private companion object
}
