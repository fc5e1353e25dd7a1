/*
 * Drives a video grab for the URL passed in the page parameters and shows the grab's progress and
 * outcome. On builds where NativeEnvModule reports isOhos it starts the grab at once. On other
 * builds it waits for the grab core's status callbacks, or for a long fallback timer, and
 * whichever arrives first starts the one allowed grab. The grab runs in a background coroutine,
 * and each callback into page state is posted back through setPagerTimeout(0) before it touches
 * observable fields. A successful result is written to the local resource table, packed into a
 * JSONObject and handed to a result page, which opens automatically once the page is visible.
 */
package app.corestatus

import app.ad.addAdBannerView
import app.ad.addNativeExpressView
import app.ad.BasePager
import app.ad.buildPopup
import app.ad.clearPagerTimeout
import app.ad.bridgeModule
import app.ad.setPagerTimeout
import event.EventCenter
import app.grab.GrabManager
import app.grab.GrabOutcome
import app.grab.Md5Digest
import app.media2.CacheDbModule
import app.media2.NativeChromeModule
import app.media2.NativeEnvModule
import app.session.SessionTokens
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.event.didAppear
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.log.KLog
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 视频抓取处理页：等待核心状态后发起抓取，展示抓取进度与结果。
 */
class TaskGrabProcessingPage : BasePager() {
    /**
     * Source link from the page parameters, defaulting to an empty string; it is the grab input,
     * the MD5 source for the task id, the duplicate-record match key and the originUrl of the
     * result payload.
     */
    private var originUrl by observable("")
    private var funcTitle by observable("")          // 页面传入的功能名，用作标题
    /**
     * Every status view branches on this value, and only handleGrabResult moves it away from 0.
     */
    private var taskState by observable(0)           // 0处理中 1成功 2失败
    private var debugBuild by observable(false)      // 仅 debug 构建显示详细抓取步骤
    /**
     * Three rows whose state codes follow stepLabel: -1 pending, 0 running, 1 done, 2 skipped, 3
     * failed; the detail card that lists them is shown only when debugBuild is true.
     */
    private val steps by observableList<StepItem>()
    /**
     * Set while the core reports state 0 and cleared when the core settles or the fallback timer
     * fires; it swaps the subtitle to the first-time preparation notice.
     */
    private var corePreparing by observable(false)   // 是否正在首次准备核心
    private var coreVisible by observable(false)     // 是否显示核心状态区
    private var coreState by observable(0)           // 0加载中 1加载成功 2正常 3加载失败
    private var coreMsg by observable("")            // 核心状态附加文本
    /**
     * Mirrors the needReload flag of the latest core callback; while coreState is 0 the button is
     * dimmed and its click does nothing.
     */
    private var coreProbe by observable(false)       // 为 true 时显示手动重载按钮
    private var errorMsg by observable("")
    /**
     * Starts at 0 so the express ad takes no space until it reports a height.
     */
    internal var expressAdHeight by observable(0f)
    internal var expressAdFailed by observable(false)
    internal var bannerVisible by observable(false)
    /**
     * False when NativeEnvModule reports isOhos; in that case no core listener is registered and
     * no fallback timer is set.
     */
    private var nativeChromeEnabled = true
    /**
     * Despite its name, this is bound to the rotating spinner container in the core status row,
     * not to the banner ad.
     */
    private var bannerRef: ViewRef<DivView>? = null
    /**
     * Handle of the pending fallback timer, or null once it has fired or been cancelled.
     */
    private var timeoutTask: String? = null
    /**
     * Tracks visibility so a result that arrives while the page is hidden is opened by
     * pageDidAppear instead.
     */
    private var pageVisible = false
    private var autoOpened = false                   // 结果页是否已自动跳转
    private var grabResult: JSONObject? = null       // 抓取成功的结果
    private var grabLaunched = false                 // 抓取是否已发起(防重复)

    /**
     * All three step rows are in place before any grab can start, because updateStep ignores
     * indexes outside the current list.
     */
    override fun created() {
        super.created()
        bridgeModule.setEnabled(true)
        debugBuild = (acquireModule<NativeEnvModule>("NativeEnvModule")).isDebug()
        // This flag decides between the core-status path and the direct path, so it must be read
        // before the branch below.
        nativeChromeEnabled = !(acquireModule<NativeEnvModule>("NativeEnvModule")).isOhos()
        originUrl = pagerData.params.optString("url", "")
        funcTitle = pagerData.params.optString("funcTitle", "视频抓取任务")
        steps.diffUpdate(
            listOf(
                StepItem("检测抓取核心", -1),
                StepItem("抓取中……", -1),
                StepItem("服务端解析中……", -1),
            )
        )
        // The core status listener is registered later, in pageDidAppear. A state 2 or 3 callback
        // cancels this timer, and onGrabTimeout starts the grab only if nothing has started it
        // yet.
        if (nativeChromeEnabled) {
            // 兜底: 核心状态超时未回调则直接发起抓取
            timeoutTask = setPagerTimeout(180000) { onGrabTimeout() }
        } else {
            // With no core to wait for, the grab starts immediately and pageDidAppear registers no
            // listener.
            launchGrabOnce()
        }
    }

    /**
     * Builds a title bar, a status card, an optional debug step list, the ad slots and the result
     * buttons. Every visible branch reads the observable fields, so state changes made in the
     * handlers below redraw the page.
     */
    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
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
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                        }
                        event { click { ctx.closePage() } }
                    }
                    Text {
                        attr {
                            flex(1f); fontSize(17f); color(ThemeColors.textPrimary()); fontWeightBold()
                            text(ctx.funcTitle.ifEmpty { "视频抓取处理器" })
                        }
                    }
                    View { attr { width(52f) } } // 占位，保持标题居中
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(20f); borderRadius(16f)
                            backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.cardShadow())
                            alignItemsCenter()
                        }
                        View {
                            attr {
                                size(64f, 64f); borderRadius(32f); allCenter()
                                backgroundColor(
                                    when (ctx.taskState) {
                                        1 -> Color(0xFFE8F6EE)
                                        2 -> Color(0xFFFDECEA)
                                        else -> Color(0xFFE8F1FF)
                                    }
                                )
                            }
                            Text {
                                attr {
                                    fontSize(28f)
                                    color(
                                        when (ctx.taskState) {
                                            1 -> Color(0xFF3BA776)
                                            2 -> Color(0xFFE65A4F)
                                            else -> ThemeColors.accent()
                                        }
                                    )
                                    text(
                                        when (ctx.taskState) {
                                            1 -> "✓"
                                            2 -> "✕"
                                            else -> "…"
                                        }
                                    )
                                }
                            }
                        }
                        Text {
                            attr {
                                marginTop(14f); fontSize(16f); fontWeightBold(); color(ThemeColors.textPrimary())
                                text(
                                    when (ctx.taskState) {
                                        1 -> "抓取成功"
                                        2 -> "抓取失败"
                                        else -> "抓取任务处理中"
                                    }
                                )
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f); fontSize(12f); color(ThemeColors.textSecondary()); textAlignCenter()
                                // The subtitle is chosen in a fixed order. On failure it shows
                                // errorMsg, then the success notice when taskState is 1, then the
                                // preparation notice while corePreparing is set, and otherwise
                                // currentStepText.
                                text(ctx.errorMsg.takeIf { ctx.taskState == 2 }
                                    ?: if (ctx.taskState == 1) "已获取视频结果，正在打开…"
                                    else if (ctx.corePreparing) "首次抓取需准备环境，大约需要 1 分钟…"
                                    else ctx.currentStepText())
                            }
                        }
                        vif({ ctx.taskState == 0 }) {
                            Row {
                                attr {
                                    marginTop(18f); height(8f); borderRadius(4f)
                                    backgroundColor(ThemeColors.progressTrack()); flexDirectionRow()
                                }
                                View {
                                    attr {
                                        // The bar always splits 40 to 60 through the flex weights
                                        // of its two children, so it does not follow the real step
                                        // progress.
                                        flex(40f); borderRadius(4f)
                                        backgroundLinearGradient(
                                            Direction.TO_RIGHT,
                                            ColorStop(ThemeColors.gradientStart(), 0f),
                                            ColorStop(ThemeColors.gradientEnd(), 1f)
                                        )
                                    }
                                }
                                View { attr { flex(60f) } }
                            }
                        }
                        vif({ ctx.taskState == 0 }) {
                            Text {
                                attr {
                                    marginTop(12f); fontSize(11f); color(ThemeColors.textSecondary()); textAlignCenter()
                                    text("部分平台视频需完整加载，耗时较长，请耐心等待")
                                }
                            }
                        }
                        vif({ ctx.coreVisible }) {
                            View {
                                attr {
                                    marginTop(8f); height(0.5f); alignSelfStretch()
                                    backgroundColor(Color(0xFFEEEFF3))
                                }
                            }
                            Row {
                                attr {
                                    marginTop(12f); flexDirectionRow(); alignItemsCenter(); alignSelfStretch()
                                }
                                // 核心加载中显示旋转小圈
                                vif({ ctx.coreState == 0 }) {
                                    View {
                                        // The ref is taken on the spinner view that is created
                                        // while coreState is 0, and the didAppear handler below
                                        // animates that view.
                                        ref { ctx.bannerRef = it }
                                        attr { size(14f, 14f); marginRight(10f) }
                                        View {
                                            attr {
                                                absolutePositionAllZero(); borderRadius(7f)
                                                border(Border(1.5f, BorderStyle.SOLID, Color(0x332B6CFFL)))
                                            }
                                        }
                                        View {
                                            attr {
                                                size(4f, 4f); borderRadius(2f); alignSelfCenter()
                                                backgroundColor(ThemeColors.accent())
                                            }
                                        }
                                        event {
                                            didAppear {
                                                // Starts an endless linear spin of one full turn
                                                // every 0.9 seconds once the view appears; the view
                                                // leaves the tree when coreState changes.
                                                ctx.bannerRef?.view?.animateToAttr(
                                                    Animation.linear(0.9f).repeatForever(true)
                                                ) {
                                                    transform(Rotate(360f))
                                                }
                                            }
                                        }
                                    }
                                }
                                vif({ ctx.coreState != 0 }) {
                                    View {
                                        attr {
                                            size(10f, 10f); borderRadius(5f); marginRight(10f)
                                            backgroundColor(
                                                when (ctx.coreState) {
                                                    1, 2 -> Color(0xFF3BA776)  // 成功·绿
                                                    3 -> Color(0xFFE65A4F)     // 失败·红
                                                    else -> ThemeColors.accent()
                                                }
                                            )
                                        }
                                    }
                                }
                                Text { attr { fontSize(13f); color(ThemeColors.textPrimary()); text(ctx.coreStatusText()) } }
                                Text {
                                    attr {
                                        marginLeft(8f); flex(1f); fontSize(11f); color(ThemeColors.textSecondary())
                                        lines(1)
                                        text(ctx.coreMsg)
                                    }
                                }
                                vif({ ctx.coreProbe }) {
                                    View {
                                        attr {
                                            marginLeft(8f); paddingLeft(10f); paddingRight(10f)
                                            height(24f); borderRadius(12f)
                                            border(Border(1f, BorderStyle.SOLID, ThemeColors.accent()))
                                            justifyContentCenter()
                                            // Dimming and the click guard use the same condition,
                                            // so a reload cannot be requested while the core is
                                            // still loading.
                                            opacity(if (ctx.coreState == 0) 0.35f else 1f)
                                        }
                                        Text { attr { fontSize(10f); color(ThemeColors.accent()); text("重载") } }
                                        event { click { if (ctx.coreState != 0) ctx.reloadCore() } }
                                    }
                                }
                            }
                        }
                    }
                    vif({ ctx.debugBuild }) {
                        View {
                            attr {
                                margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                                backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.cardShadow())
                            }
                            Text { attr { fontSize(14f); fontWeightBold(); color(ThemeColors.textPrimary()); text("抓取流程") } }
                            // Lists the steps from the observable list, so each diffUpdate in
                            // updateStep redraws the rows with stepColor and stepLabel.
                            vforIndex({ ctx.steps }) { item, _, _ ->
                                Row {
                                    attr {
                                        marginTop(12f); flexDirectionRow(); alignItemsCenter()
                                    }
                                    View {
                                        attr {
                                            size(8f, 8f); borderRadius(4f); marginRight(8f)
                                            backgroundColor(ctx.stepColor(item.state))
                                        }
                                    }
                                    Text {
                                        attr {
                                            flex(1f); fontSize(13f); color(ThemeColors.textPrimary()); lines(1); text(item.name)
                                        }
                                    }
                                    Text {
                                        attr {
                                            marginLeft(8f); fontSize(11f); color(ctx.stepColor(item.state))
                                            text(ctx.stepLabel(item.state))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    addNativeExpressView {
                        attr {
                            // The height comes from the ad callbacks: 0 at first, the received
                            // height on success and 0 again on error.
                            height(ctx.expressAdHeight)
                            setAspectRatio(0.9f)
                            marginTop(16f)
                        }
                        event {
                            setOnAdReceive { adHeight ->
                                ctx.expressAdHeight = adHeight
                            }
                            // A failed express ad brings in the banner fallback below, and setting
                            // the height to 0 collapses the failed slot.
                            setOnAdError { _, _ ->
                                ctx.expressAdHeight = 0f
                                ctx.expressAdFailed = true
                            }
                        }
                    }
                    // 信息流广告加载失败时改用横幅广告
                    vif({ ctx.expressAdFailed }) {
                        addAdBannerView {
                            attr {
                                // The banner stays at height 0 until an ad is received, so an
                                // empty or failed banner takes no space.
                                height(if (ctx.bannerVisible) 56f else 0f)
                                setPlace("common")
                            }
                            event {
                                setAdReceiveHandler {
                                    ctx.bannerVisible = true
                                }
                                setAdErrorHandler { _, _ ->
                                    ctx.bannerVisible = false
                                }
                            }
                        }
                    }
                    View {
                        attr {
                            margin(16f); marginTop(0f); flexDirectionRow()
                        }
                        // Opening the result by hand goes through the same openResultPage path
                        // used by the automatic open.
                        vif({ ctx.taskState == 1 }) {
                            Button {
                                attr {
                                    flex(1f); height(46f); borderRadius(23f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.accent(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f)
                                    )
                                    allCenter()
                                    titleAttr { text("查看结果"); fontSize(15f); color(ThemeColors.surface()); fontWeightBold() }
                                }
                                event { click { ctx.openResultPage() } }
                            }
                        }
                        // On failure the only action offered is closing the page, which returns to
                        // the caller to try again.
                        vif({ ctx.taskState == 2 }) {
                            Button {
                                attr {
                                    flex(1f); height(46f); borderRadius(23f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.accent(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f)
                                    )
                                    allCenter()
                                    titleAttr { text("返回重试"); fontSize(15f); color(ThemeColors.surface()); fontWeightBold() }
                                }
                                event { click { ctx.closePage() } }
                            }
                        }
                    }
                }
                // The popup layer is built with the page as context; it is added last in the root
                // view, after the scroller.
                buildPopup(ctx)
            }
        }
    }

    /**
     * States 3 and anything unknown both map to the failure text. coreState is set to 2 when the
     * core reports state 3, and to 3 when a state 2 report needs a reload.
     */
    private fun coreStatusText(): String = when (coreState) {
        0 -> "核心加载中"
        1 -> "核心加载成功"
        2 -> "核心正常"
        3 -> "核心加载失败"
        else -> "核心加载失败"
    }

    /**
     * Release builds always show the generic wait text; debug builds name the first running step,
     * for example "正在抓取中………" while step 1 has state 0.
     */
    private fun currentStepText(): String {
        if (!debugBuild) return "正在抓取，请耐心等待…"
        val running = steps.firstOrNull { it.state == 0 }
        return if (running != null) "正在${running.name}…" else "正在抓取，请耐心等待…"
    }

    /**
     * Indexes outside the list are ignored. Example: from [-1,-1,-1], updateStep(2, 0) gives
     * [2,2,0], because the earlier pending steps become skipped; updateStep(1, 1) then changes
     * only index 1, since skipping applies only when the new state is 0.
     */
    private fun updateStep(index: Int, state: Int) {
        if (index < 0 || index >= steps.size) return
        val updated = steps.mapIndexed { i, item ->
            when {
                i == index -> item.copy(state = state)
                // 某一步开始进行时，前序仍未完成的步骤标记为跳过
                i < index && (item.state == -1 || item.state == 0) && state == 0 -> item.copy(state = 2)
                else -> item
            }
        }
        // Hands the rebuilt list to the observable list through diffUpdate, which refreshes the
        // debug rows that vforIndex renders.
        steps.diffUpdate(updated)
    }

    /**
     * Colour and label share the state codes, so a new state code needs a branch in both
     * functions.
     */
    private fun stepColor(state: Int): Color = when (state) {
        0 -> ThemeColors.accent()
        1 -> Color(0xFF3BA776)
        2 -> Color(0xFFE6A23C)
        3 -> Color(0xFFE65A4F)
        else -> Color(0xFFC9CDD4)
    }

    private fun stepLabel(state: Int): String = when (state) {
        0 -> "进行中"
        1 -> "完成"
        2 -> "跳过"
        3 -> "失败"
        else -> "待处理"
    }

    /**
     * Safe to call more than once: after the first call the handle is null, and nothing more is
     * cleared.
     */
    private fun cancelTimeout() {
        timeoutTask?.let { clearPagerTimeout(it) }
        timeoutTask = null
    }

    // -------- 抓取发起 --------

    // 查询本地是否已有该链接且已下载的记录
    private suspend fun checkDuplicateRecord(): Boolean = suspendCoroutine { cont ->
        setPagerTimeout(0) {
            (acquireModule<CacheDbModule>("NativeSQLiteModule"))
                .queryResources("grab") { list ->
                    val dup = list.any { it.sourceUrl == originUrl && it.localPath.isNotEmpty() }
                    // Resumes with true only if a stored "grab" resource has the same sourceUrl
                    // and a non-empty localPath.
                    cont.resume(dup)
                }
        }
    }

    // 核心状态等待超时：直接发起抓取
    private fun onGrabTimeout() {
        // The timer has already fired, so its handle is dropped and a later cancelTimeout does not
        // clear a spent task.
        timeoutTask = null
        // A grab already started by a core status callback makes this fallback a no-op.
        if (grabLaunched) return
        corePreparing = false
        coreMsg = "等待超时，已切换其他通道"
        launchGrabOnce()
    }

    /**
     * Runs on the page side after the background grab ends. A null result marks failure; otherwise
     * it records the grab, builds the payload that openResultPage needs and may open it at once.
     */
    private fun handleGrabResult(e: GrabOutcome) {
        val r = e.result
        if (r == null) {
            taskState = 2
            // An empty error string from the grab is replaced with a generic retry message.
            errorMsg = e.error.ifEmpty { "抓取失败，请稍后重试" }
            return
        }
        // The success state is set before the local record is written and the payload is built, so
        // the headline changes even if a later step does not finish.
        taskState = 1
        EventCenter.sendCustomEvent("avc.grab.success")
        // 写入本地资源记录
        acquireModule<CacheDbModule>("NativeSQLiteModule").upsertGrabResult(
            originUrl, r.platform, r.title, r.cover, r.author, r.duration.toLong(), ""
        )
        // A missing extractSource gives empty videoUrls and audioUrls arrays instead of leaving
        // those keys out.
        val videoUrls = r.extractSource?.videoUrls ?: emptyList()
        val audioUrls = r.extractSource?.audioUrls ?: emptyList()
        val obj = JSONObject().apply {
            put("url", r.videoUrl)
            put("audioUrl", r.audioUrl)
            put("videoUrls", JSONArray().apply { videoUrls.forEach { put(it) } })
            put("audioUrls", JSONArray().apply { audioUrls.forEach { put(it) } })
            put("originUrl", originUrl)
            put("requestId", e.requestId)
            put("platform", r.platform)
            put("title", r.title)
            put("cover", r.cover)
            put("author", r.author)
            put("duration", r.duration)
            // Records whether the result was served from local data or from the server.
            put("source", if (r.fromLocal) "local" else "server")
        }
        grabResult = obj
        // autoOpened is set before opening so this call and pageDidAppear cannot both open the
        // result page.
        if (pageVisible && !autoOpened) {
            autoOpened = true
            openResultPage()
        }
    }

    private fun openResultPage() {
        // Does nothing until a successful result is stored, so an early tap or call is ignored.
        val obj = grabResult ?: return
        // The route is chosen by VideoSynthPage.canSynthesize on the same payload that is passed to
        // the page.
        val target = if (VideoSynthPage.canSynthesize(obj)) "taskGrabMerge" else "taskGrabResult"
        (acquireModule<RouterModule>("KRRouterModule")).openPage(target, obj)
    }

    // -------- 核心重载 --------

    // 手动重载抓取核心
    private fun reloadCore() {
        // The reload result comes back through onReloadAck; later core states still come through
        // the watch listener that pageDidAppear registers.
        KLog.i("AVC-GRAB", "reloadCore: click debugBuild=$debugBuild")
        (acquireModule<NativeChromeModule>("NativeChromeModule"))
            .reloadRootfs(debugBuild) { code, msg -> onReloadAck(code, msg) }
    }

    // 监听核心状态回调
    private fun registerChromeListener() {
        (acquireModule<NativeChromeModule>("NativeChromeModule"))
            .watchRootfs { state, msg, probe -> setPagerTimeout(0) { applyCoreStatus(state, msg, probe) } }
    }

    /**
     * Debug builds see the raw message. Otherwise the checks run in this order, so a message
     * containing both "解压" and "下载" becomes "约 1 分钟", and a download message becomes an empty
     * string.
     */
    private fun localizeStatus(status: String): String = when {
        debugBuild -> status
        status.contains("解压") -> "约 1 分钟"
        status.contains("下载") -> ""
        status.contains("proot") || status.contains("rootfs") -> "环境检测中"
        else -> status
    }

    // 根据核心状态回调更新核心状态区，核心有结果时发起抓取
    private fun applyCoreStatus(state: Int, statusMsg: String, needReload: Boolean) {
        // needReload is copied on every callback, whatever the state, so the reload button follows
        // the latest report.
        coreProbe = needReload
        when (state) {
            // State 1 only updates the display; it neither cancels the timer nor starts the grab.
            1 -> {
                coreVisible = true
                coreState = 1
                coreMsg = ""
            }
            // State 2 is a settled result that starts the grab. With needReload set it shows the
            // failure look and the localized message; without it the core area is hidden.
            2 -> {
                cancelTimeout()
                corePreparing = false
                if (needReload) {
                    coreVisible = true
                    coreState = 3
                    coreMsg = localizeStatus(statusMsg)
                } else {
                    coreVisible = false
                }
                launchGrabOnce()
            }
            // State 0 is still preparing, with a default message when the callback sends an empty
            // one.
            0 -> {
                corePreparing = true
                coreVisible = true
                coreState = 0
                coreMsg = if (statusMsg.isEmpty()) "正在准备抓取核心…" else localizeStatus(statusMsg)
            }
            // State 3 also settles the core and starts the grab, but it is shown as coreState 2,
            // the normal status.
            3 -> {
                cancelTimeout()
                corePreparing = false
                coreVisible = true
                coreState = 2
                coreMsg = ""
                launchGrabOnce()
            }
        }
    }

    // 幂等发起抓取(核心状态有结果 / 超时兜底 都可触发，但只跑一次)
    private fun launchGrabOnce() {
        // Both the core callbacks and the fallback timer call this; the flag is set before the
        // coroutine starts, so only the first caller starts a grab, even if the grab later fails.
        if (grabLaunched) return
        grabLaunched = true
        val chrome = acquireModule<NativeChromeModule>("NativeChromeModule")
        // The grab, including any suspended wait on the user's choice, runs off the page thread.
        // Each step that touches page state or UI is posted back with setPagerTimeout(0).
        GlobalScope.launch(Dispatchers.Default) {
            // The task id is derived from the URL alone, so the same link gives the same id on
            // every visit until it is changed below.
            var taskId = Md5Digest.md5Hex(originUrl)
            // The duplicate check and the confirmation dialog run only when the manager reports
            // this id as already succeeded.
            if (GrabManager.queryTaskStatus(taskId) == "success") {
                // 已抓取过且本地有记录时，询问是否二次抓取
                if (checkDuplicateRecord()) {
                    // The coroutine stays suspended until the user presses one of the two alert
                    // buttons.
                    val duplicateConfirmed = suspendCoroutine<Boolean> { cont ->
                        setPagerTimeout(0) {
                            showAlert(
                                "提示",
                                "该内容已成功抓取，是否确认二次抓取？",
                                "取消",
                                "继续抓取",
                                leftCallback = { cont.resume(false) },
                                rightCallback = { cont.resume(true) },
                            )
                        }
                    }
                    // Cancelling closes the page without grabbing, so grabResult stays null and
                    // taskState stays 0.
                    if (!duplicateConfirmed) {
                        setPagerTimeout(0) { closePage() }
                        return@launch
                    }
                }
                // Whenever the earlier id already succeeded, with or without a stored local file,
                // the id is salted with the session suffix so the manager sees a new task, for
                // example md5(url + suffix) in place of md5(url).
                taskId = Md5Digest.md5Hex(originUrl + SessionTokens.suffix())
            }
            // The step callback can fire from the grab's own context, so each update is posted to
            // the page before it changes the steps list.
            val result = GrabManager.grab(originUrl, chrome, taskId, nativeChromeEnabled) { stepIndex, state ->
                setPagerTimeout(0) { updateStep(stepIndex, state) }
            }
            // The outcome is always handed back, whether it succeeded or failed, so taskState
            // always leaves 0 after a launched grab finishes.
            setPagerTimeout(0) { handleGrabResult(result) }
        }
    }

    // -------- 重载回调 --------

    private fun onReloadAck(code: Int, msg: String) {
        // A code of 0 leaves the current core message as it is; only non-zero codes replace it,
        // inside the posted block below.
        KLog.i("AVC-GRAB", "reloadCore: ack code=$code msg=$msg")
        setPagerTimeout(0) {
            // 返回码非 0 时在核心状态区显示返回信息
            if (code != 0) {
                coreMsg = msg
            }
        }
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        // Marked visible before the pending-result check, so a result that arrives later is opened
        // directly by handleGrabResult.
        pageVisible = true
        // The listener is registered again on each appearance and removed in pageDidDisappear, so
        // core callbacks reach the page only while it is shown.
        if (nativeChromeEnabled) registerChromeListener()
        // 抓取成功但尚未跳转时，回到页面后打开结果页
        if (taskState == 1 && !autoOpened && grabResult != null) {
            autoOpened = true
            openResultPage()
        }
    }

    override fun pageDidDisappear() {
        super.pageDidDisappear()
        pageVisible = false
        // Stops core callbacks while hidden; the fallback timer is left running, so a grab can
        // still start through onGrabTimeout.
        if (nativeChromeEnabled) (acquireModule<NativeChromeModule>("NativeChromeModule")).unwatchRootfs()
    }
}
