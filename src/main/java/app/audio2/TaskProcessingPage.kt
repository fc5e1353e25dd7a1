/*
 * Shows the progress of one tool task and then lets the user view, download or retry its result.
 * The page works in one of two modes, chosen by whether a requestId was passed. Without one, a 600
 * ms loop reads the latest event for the task from TaskPayloadStore and passes it to
 * handleTaskEvent. With one, a 2.5 s loop asks AvcApi.toolTasks for the matching entry, and the
 * native FFmpeg module reports the later download. In both modes, pushed "tool.task.progress"
 * events also reach handleTaskEvent. Every source writes the same observable fields (taskState,
 * progress, done*), and body() redraws the status card, file list and buttons from them. Both
 * loops need the page to be visible and stop once taskState leaves 0.
 */
package app.audio2

import app.ad.BasePager
import app.ad.addAdBannerView
import app.ad.addNativeExpressView
import app.ad.bridgeModule
import app.ad.setPagerTimeout
import app.media2.FFmpegModule
import app.session.ThemeColors
import avc.AvcApi
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import event.EventCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TaskProcessingPage : BasePager() {

    /**
     * Key used both to read TaskPayloadStore and to filter pushed progress events. It is empty
     * when the "taskId" parameter is missing.
     */
    private var taskId by observable("")
    private var funcTitle by observable("")
    /**
     * A non-empty value switches the page to backend mode: server polling, the native download
     * listener and the "下载结果" button.
     */
    private var requestId by observable("")
    /**
     * One entry per non-empty name in the "files" parameter, each starting in state 0. The state
     * codes are listed above markAllFilesDone.
     */
    private val fileItems by observableList<ProcessingFileItem>()

    // 任务状态：0=处理中, 1=成功, 2=失败
    private var taskState by observable(0)
    /**
     * -1 means no progress is known yet. The percentage text only appears for 0..99, and the
     * progress bar only for values >= 0 while taskState is 0.
     */
    private var progress by observable(-1)
    private var errorMsg by observable("")

    /**
     * doneName, donePath, doneSize and doneKind come from an onDone payload in local mode, or from
     * the server result on "success" in backend mode. openResultPage and downloadResult read them.
     */
    internal var doneName by observable("")
    internal var donePath by observable("")
    internal var doneSize by observable(0L)
    internal var doneKind by observable("")
    /**
     * Blocks a second download while one is running and switches the button label. Only
     * onFfmpegEvent resets it, on onDone or onError.
     */
    internal var downloading by observable(false)

    /**
     * Set only by the server poll when the task reports "success". downloadResult refuses to start
     * while it is empty.
     */
    private var serverResultUrl by observable("")

    /**
     * The native ad keeps height 0 until it reports its own height. Once it fails, expressAdFailed
     * makes the banner fallback show, and bannerVisible gives that banner its 56 height.
     */
    internal var expressAdHeight by observable(0f)
    internal var expressAdFailed by observable(false)
    internal var bannerVisible by observable(false)

    /**
     * pageAppeared and pollStarted together gate the server poll: it runs only while the page is
     * visible, and only as one chain.
     */
    private var pageAppeared = false
    private var pollStarted = false
    /**
     * Id returned by EventCenter.addCustomListener. pageWillDestroy needs it to remove exactly
     * this listener.
     */
    private var progressListener = ""
    /**
     * Lazy, so the native module is acquired only when first used: in created() for backend mode,
     * or by a download.
     */
    private val ffmpegModule: FFmpegModule by lazy { getPager().acquireModule<FFmpegModule>("NativeFFmpegModule") }

    override fun created() {
        super.created()
        bridgeModule.setEnabled(true)
        // Missing parameters fall back to empty strings, which means local mode and the default
        // title.
        taskId = pagerData.params.optString("taskId", "")
        funcTitle = pagerData.params.optString("funcTitle", "")
        requestId = pagerData.params.optString("requestId", "")

        val filesArr = pagerData.params.optJSONArray("files")
        val items = ArrayList<ProcessingFileItem>()
        if (filesArr != null) {
            for (i in 0 until filesArr.length()) {
                val name = filesArr.optString(i, "") ?: ""
                // Empty names are dropped, so the list can be shorter than the array it came from.
                if (name.isNotEmpty()) items.add(ProcessingFileItem(name, 0))
            }
        }
        fileItems.diffUpdate(items)

        // 取出已存的进度事件，立即更新状态
        val stored = TaskPayloadStore.getPayload(taskId)
        // This runs before any listener or poll starts. If the stored event is onDone or onError,
        // taskState is already non-zero, so the local poll started next stops on its first check.
        if (stored != null) handleTaskEvent(stored)

        if (requestId.isNotEmpty()) {
            // 后端处理：监听原生下载结果回调
            ffmpegModule.setListener { event, code, path, name, size, kind ->
                onFfmpegEvent(event, code, path, name, size, kind)
            }
        } else {
            // 本地处理：轮询已存的进度事件
            startPolling()
        }

        // 同时接收推送的进度事件
        progressListener = EventCenter.addCustomListener("tool.task.progress") { msg ->
            val payload = msg?.optJSONObject("payload") ?: JSONObject(msg?.optString("payload", "") ?: "{}")
            // Events for other tasks share this channel, so only those whose taskId equals this
            // page's are handled.
            if (payload.optString("taskId", "") == taskId) {
                handleTaskEvent(payload)
            }
        }
    }

    // 处理原生推送的任务事件
    private fun handleTaskEvent(payload: JSONObject) {
        // Events other than these three are ignored, including payloads with no "event" key.
        when (payload.optString("event", "")) {
            "onProgress" -> {
                // Progress is accepted only while processing, so a late onProgress cannot move a
                // finished or failed task back.
                if (taskState == 0) {
                    progress = payload.optInt("progress", 0)
                    markAllFilesProcessing()
                }
            }
            "onDone" -> {
                // onDone does not check the current state, so it also replaces an earlier failure.
                taskState = 1
                progress = 100
                markAllFilesDone()
                // The result's display name is taken from the payload's "message" field.
                doneName = payload.optString("message", "")
                donePath = payload.optString("path", "")
                doneSize = payload.optLong("size", 0L)
                doneKind = payload.optString("kind", "")
            }
            "onError" -> {
                taskState = 2
                val msg = payload.optString("message", "")
                // Falls back to a generic text when the payload gives no message, so the status
                // card never shows an empty error line.
                errorMsg = if (msg.isEmpty()) "处理失败" else msg
                markAllFilesError()
            }
        }
    }

    // 文件状态：0=待处理, 1=处理中, 2=完成, 3=失败
    private fun markAllFilesDone() {
        // An empty list is left alone, so no diffUpdate is issued.
        if (fileItems.isEmpty()) return
        fileItems.diffUpdate(fileItems.map { it.copy(state = 2) })
    }

    private fun markAllFilesError() {
        if (fileItems.isEmpty()) return
        // Files already marked done keep state 2, and every other file becomes 3. For example,
        // states [2, 1, 0] become [2, 3, 3].
        fileItems.diffUpdate(fileItems.map { it.copy(state = if (it.state == 2) 2 else 3) })
    }

    private fun markAllFilesProcessing() {
        if (fileItems.isEmpty()) return
        // Every file becomes 1, whatever its previous state.
        fileItems.diffUpdate(fileItems.map { it.copy(state = 1) })
    }

    private fun closeWithoutResult() {
        // Closes the page without passing any data back.
        getPager().acquireModule<RouterModule>("KRRouterModule").closePage()
    }

    private fun openResultPage() {
        // At least one of path or name must be known. Otherwise a message is posted and the page
        // stays open.
        if (donePath.isEmpty() && doneName.isEmpty()) {
            postEvent("结果信息缺失")
            return
        }
        // These keys are the parameters sent to the "toolResult" page. The same set is built again
        // in onFfmpegEvent.
        val p = JSONObject()
        p.put("funcTitle", funcTitle)
        p.put("name", doneName)
        p.put("path", donePath)
        p.put("size", doneSize)
        p.put("kind", doneKind)
        getPager().acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", p)
    }

    private fun downloadResult() {
        // The URL check comes before the busy check, so an empty URL always produces the message,
        // even during a download.
        if (serverResultUrl.isEmpty()) {
            postEvent("结果地址为空")
            return
        }
        if (downloading) return
        downloading = true
        showLoading("正在下载结果…")
        // The result arrives asynchronously through the listener set in created() and is handled
        // by onFfmpegEvent.
        ffmpegModule.downloadResult(serverResultUrl, doneName, doneSize)
    }

    // 原生下载完成后回调，本页接收后再决定是否打开「查看结果」页
    private fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        if (event == "onDone") {
            // Clears the busy state and loading overlay first, then opens the result page with the
            // path, name, size and kind from the native callback rather than the done* fields.
            downloading = false
            hideLoading()
            val p = JSONObject()
            p.put("funcTitle", funcTitle)
            p.put("name", name)
            p.put("path", path)
            p.put("size", size)
            p.put("kind", kind)
            getPager().acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", p)
        } else if (event == "onError") {
            // On failure, the name argument carries the message shown to the user, with a generic
            // fallback. Any other event leaves downloading true.
            downloading = false
            hideLoading()
            postEvent(if (name.isEmpty()) "下载失败" else name)
        }
    }

    private val hasRequestId get() = requestId.isNotEmpty()

    /**
     * True while the local 600 ms loop is scheduled. Clearing it makes the next tick stop.
     */
    private var polling = false

    // 每 600ms 读取已存的进度事件，任务结束或页面隐藏时停止
    private var lastEventKey = ""

    private fun startPolling() {
        // Repeated calls from created() and pageDidAppear start only one loop.
        if (polling) return
        polling = true
        checkServerStatus()
    }

    /**
     * Despite its name, this only reads the locally stored payload and never contacts a server.
     */
    private fun checkServerStatus() {
        // A tick that runs after the page disappeared, or after the task ended, stops the loop
        // here instead of rescheduling.
        if (!polling || taskState != 0) {
            polling = false
            return
        }
        val event = TaskPayloadStore.getPayload(taskId)
        if (event != null) {
            val key = event.optString("event", "") + "#" + event.optInt("progress", -1)
            if (key != lastEventKey) {
                lastEventKey = key
                handleTaskEvent(event)
            }
        }
        // The next tick is scheduled only while processing, so an onDone or onError seen on this
        // tick ends the loop.
        if (taskState == 0) {
            setPagerTimeout(600) { checkServerStatus() }
        } else {
            polling = false
        }
    }

    private fun maybeStartPolling() {
        // The server poll starts at most once per visible period, and only after the page has
        // appeared.
        if (pollStarted) return
        if (!pageAppeared) return
        pollStarted = true
        pollServerTask()
    }

    // 后端处理：每 2.5 秒拉取 toolTasks 列表匹配 requestId，更新状态/结果/进度
    private fun pollServerTask() {
        // A tick still pending when the page disappeared exits here, because pageDidDisappear
        // cleared both flags.
        if (!pollStarted) return
        if (!pageAppeared) return
        // The network request runs on the IO dispatcher so it does not block the page.
        GlobalScope.launch(Dispatchers.IO) {
            // Requests the list with arguments 1 and 50. A task not present in this response is
            // treated as unmatched, and polling simply continues.
            val resp = AvcApi.toolTasks(1, 50)
            // Back on the page's thread before any observable is written.
            setPagerTimeout(0) {
            var matched = false
            if (resp != null) {
                val arr = resp.optJSONArray("list")
                if (arr != null) {
                    // The labelled loop handles only the first entry whose requestId matches, then
                    // breaks.
                    label@ for (i in 0 until arr.length()) {
                        // Entries that are not JSON objects are skipped.
                        val t = arr.optJSONObject(i) ?: continue
                        if (t.optString("requestId", "") != requestId) continue
                        matched = true
                        when (t.optString("status", "")) {
                            "success" -> {
                                val r = t.optJSONObject("result")
                                // A missing "result" object leaves the URL, name and kind empty
                                // and the size 0. In that case downloadResult later posts
                                // "结果地址为空". The kind is read from "ext".
                                serverResultUrl = r?.optString("url", "") ?: ""
                                doneName = r?.optString("name", "") ?: ""
                                doneSize = r?.optLong("size", 0L) ?: 0L
                                doneKind = r?.optString("ext", "") ?: ""
                                taskState = 1
                                progress = 100
                                markAllFilesDone()
                            }
                            "timeout", "fail" -> {
                                taskState = 2
                                val msg = t.optString("error", "")
                                errorMsg = if (msg.isEmpty()) "处理失败" else msg
                                markAllFilesError()
                            }
                            else -> {
                                // Any other status counts as still running. Its progress is
                                // clamped, so 150 becomes 100 and -5 becomes -1. At exactly 100,
                                // the percentage text is hidden and the bar draws 99.
                                if (taskState == 0) {
                                    val p = t.optInt("progress", -1)
                                    progress = p.coerceIn(-1, 100)
                                }
                            }
                        }
                        break@label
                    }
                }
            }
            // Polling continues every 2.5 s while processing, including when the response was null
            // or had no match. It ends once the task has succeeded or failed.
            if (taskState == 0) {
                setPagerTimeout(2500) { pollServerTask() }
            } else {
                // Clearing the flag lets maybeStartPolling start another request when the page
                // appears again.
                pollStarted = false
            }
            if (!matched && taskState == 0) {
                // 状态未知时保持显示进度文本
            }
            }
        }
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        // Must be set before the mode check, because maybeStartPolling refuses to run while
        // pageAppeared is false.
        pageAppeared = true
        if (hasRequestId) {
            maybeStartPolling()
        } else {
            startPolling()
        }
    }

    override fun pageDidDisappear() {
        super.pageDidDisappear()
        // Clearing these flags makes both polling loops stop at their next tick. pageDidAppear
        // restarts the one that fits the mode.
        pageAppeared = false
        pollStarted = false
        polling = false
    }

    override fun pageWillDestroy() {
        super.pageWillDestroy()
        // Uses the id kept in created() to remove this page's progress listener.
        EventCenter.removeCustomListener("tool.task.progress", progressListener)
    }

    override fun body(): ViewBuilder {
        // The builder lambdas read reactive state through ctx, so the views update when those
        // fields change.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Leaves room for the status bar at the top of the page.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }

                // 顶部导航：返回 + 标题
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.onPrimary())
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                        }
                        event { click { ctx.closeWithoutResult() } }
                    }
                    Text {
                        attr {
                            flex(1f)
                            fontSize(17f)
                            color(ThemeColors.textPrimary())
                            fontWeightBold()
                            // Falls back to a generic heading when no funcTitle was passed.
                            text(if (ctx.funcTitle.isEmpty()) "任务处理中" else ctx.funcTitle)
                        }
                    }
                    // 右侧占位
                    View { attr { width(52f) } }
                }

                Scroller {
                    attr { flex(1f) }

                    // 顶部间距
                    View { attr { height(16f) } }

                    // 状态卡片：处理中 / 完成 / 失败
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(20f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.onPrimary())
                            boxShadow(ThemeColors.cardShadow())
                            alignItemsCenter()
                        }

                        View {
                            attr {
                                size(64f, 64f)
                                borderRadius(32f)
                                allCenter()
                                // The circle's background, symbol and colour all follow taskState:
                                // 1 is success, 2 is failure, and anything else is processing.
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
                                            else -> ThemeColors.primaryColor()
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
                                marginTop(14f)
                                fontSize(16f)
                                fontWeightBold()
                                color(ThemeColors.textPrimary())
                                text(
                                    when (ctx.taskState) {
                                        1 -> "处理完成"
                                        2 -> "处理失败"
                                        else -> "任务处理中"
                                    }
                                )
                            }
                        }

                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                color(ThemeColors.textHint())
                                textAlignCenter()
                                text(
                                    when {
                                        ctx.taskState == 2 -> ctx.errorMsg
                                        ctx.taskState == 1 -> "可查看处理结果，处理结果同时可在「我的」页面查看"
                                        ctx.progress >= 0 && ctx.progress < 100 -> "正在处理 ${ctx.progress}%"
                                        ctx.hasRequestId -> "服务端处理中，请耐心等待…"
                                        else -> "正在处理，请耐心等待…"
                                    }
                                )
                            }
                        }

                        // 处理中且已有进度时展示进度条
                        vif({ ctx.taskState == 0 && ctx.progress >= 0 }) {
                            Row {
                                attr {
                                    marginTop(18f)
                                    height(8f)
                                    borderRadius(4f)
                                    backgroundColor(ThemeColors.trackColor())
                                    flexDirectionRow()
                                }
                                View {
                                    attr {
                                        // The filled and empty segments share a flex total of 100,
                                        // and clamping to 1..99 keeps both visible. Progress 0
                                        // draws 1 : 99, progress 40 draws 40 : 60, and progress
                                        // 100 draws 99 : 1.
                                        flex(ctx.progress.toFloat().coerceIn(1f, 99f))
                                        borderRadius(4f)
                                        backgroundLinearGradient(
                                            Direction.TO_RIGHT,
                                            ColorStop(ThemeColors.progressStart(), 0f),
                                            ColorStop(ThemeColors.primaryEnd(), 1f)
                                        )
                                    }
                                }
                                View { attr { flex(100f - ctx.progress.toFloat().coerceIn(1f, 99f)) } }
                            }
                        }
                    }

                    // 文件清单
                    vif({ ctx.fileItems.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.onPrimary())
                                boxShadow(ThemeColors.cardShadow())
                            }
                            Text {
                                attr {
                                    fontSize(14f)
                                    fontWeightBold()
                                    color(ThemeColors.textPrimary())
                                    text("文件清单（${ctx.fileItems.size}）")
                                }
                            }
                            // Rows are rebuilt from fileItems, so each diffUpdate made by the
                            // mark* methods redraws the dot and label.
                            vforIndex({ ctx.fileItems }) { item, index, count ->
                                Row {
                                    attr {
                                        marginTop(12f)
                                        flexDirectionRow()
                                        alignItemsCenter()
                                    }
                                    View {
                                        attr {
                                            size(8f, 8f)
                                            borderRadius(4f)
                                            marginRight(8f)
                                            backgroundColor(
                                                when (item.state) {
                                                    1 -> ThemeColors.primaryColor()
                                                    2 -> Color(0xFF3BA776)
                                                    3 -> Color(0xFFE65A4F)
                                                    else -> Color(0xFFC9CDD4)
                                                }
                                            )
                                        }
                                    }
                                    Text {
                                        attr {
                                            flex(1f)
                                            fontSize(13f)
                                            color(ThemeColors.textPrimary())
                                            lines(1)
                                            text(item.name)
                                        }
                                    }
                                    Text {
                                        attr {
                                            marginLeft(8f)
                                            fontSize(11f)
                                            color(
                                                when (item.state) {
                                                    1 -> ThemeColors.primaryColor()
                                                    2 -> Color(0xFF3BA776)
                                                    3 -> Color(0xFFE65A4F)
                                                    else -> ThemeColors.textHint()
                                                }
                                            )
                                            text(
                                                when (item.state) {
                                                    1 -> "处理中"
                                                    2 -> "完成"
                                                    3 -> "失败"
                                                    else -> "待处理"
                                                }
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // 信息流广告，加载失败时改为横幅广告
                    addNativeExpressView({
                        attr {
                            // The height stays 0 until the ad reports its own height, so an
                            // unloaded ad takes no space.
                            height(ctx.expressAdHeight)
                            setAspectRatio(0.9f)
                            marginTop(16f)
                        }
                        event {
                            setOnAdReceive { height ->
                                ctx.expressAdHeight = height
                            }
                            // A failed native ad collapses to 0 and sets the flag that shows the
                            // banner instead.
                            setOnAdError { _, _ ->
                                ctx.expressAdHeight = 0f
                                ctx.expressAdFailed = true
                            }
                        }
                    })
                    // The banner is created only after the native ad has failed, and it keeps
                    // height 0 until it actually receives an ad.
                    vif({ ctx.expressAdFailed }) {
                        addAdBannerView({
                            attr {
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
                        })
                    }

                    // 底部操作：完成后本地任务查看结果、服务端任务下载结果；失败显示返回重试
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            flexDirectionRow()
                        }
                        // These three vif conditions exclude each other. Success in local mode
                        // opens the result page, success in backend mode downloads, and failure
                        // shows retry. While processing, no button is shown.
                        vif({ ctx.taskState == 1 && !ctx.hasRequestId }) {
                            Button {
                                attr {
                                    flex(1f)
                                    height(46f)
                                    borderRadius(23f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.primaryColor(), 0f),
                                        ColorStop(ThemeColors.primaryEnd(), 1f)
                                    )
                                    allCenter()
                                    titleAttr {
                                        text("查看结果")
                                        fontSize(15f)
                                        color(ThemeColors.onPrimary())
                                        fontWeightBold()
                                    }
                                }
                                event { click { ctx.openResultPage() } }
                            }
                        }
                        // The label follows downloading, and downloadResult itself ignores clicks
                        // while a download is running.
                        vif({ ctx.taskState == 1 && ctx.hasRequestId }) {
                            Button {
                                attr {
                                    flex(1f)
                                    height(46f)
                                    borderRadius(23f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.primaryColor(), 0f),
                                        ColorStop(ThemeColors.primaryEnd(), 1f)
                                    )
                                    allCenter()
                                    titleAttr {
                                        text(if (ctx.downloading) "下载中…" else "下载结果")
                                        fontSize(15f)
                                        color(ThemeColors.onPrimary())
                                        fontWeightBold()
                                    }
                                }
                                event { click { ctx.downloadResult() } }
                            }
                        }
                        // Retry only closes this page, so the user goes back to the previous
                        // screen.
                        vif({ ctx.taskState == 2 }) {
                            Button {
                                attr {
                                    flex(1f)
                                    height(46f)
                                    borderRadius(23f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.primaryColor(), 0f),
                                        ColorStop(ThemeColors.primaryEnd(), 1f)
                                    )
                                    allCenter()
                                    titleAttr {
                                        text("返回重试")
                                        fontSize(15f)
                                        color(ThemeColors.onPrimary())
                                        fontWeightBold()
                                    }
                                }
                                event { click { ctx.closeWithoutResult() } }
                            }
                        }
                    }

                    // 底部占位
                    View { attr { height(24f) } }
                }
            }
        }
    }
}
