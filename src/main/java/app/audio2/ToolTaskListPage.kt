/*
 * Shows the user's tool tasks as one list built from two sources: pages fetched from the server
 * through AvcApi.toolTasks, and pages of result records read from the local cache database. Each
 * source fills its own keyed map. The server map is keyed by requestId and the local map by
 * "local_" plus the record id. The loaders, the poll and batch delete then call
 * rebuildDisplayRows, which sorts both maps newest first, inserts a day header row at each day
 * change and pushes the result into displayRows. Network work runs on Dispatchers.IO and hops back
 * through setPagerTimeout(0) before it touches any map or observable. A two-step counter ends the
 * pull-to-refresh spinner, a 2-second poll rewrites pending server rows in place, and
 * selectionTick publishes changes to the plain selection set.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.ad.bridgeModule
import app.ad.setPagerTimeout
import avc.AvcApi
import app.media2.CacheDbModule
import app.media2.FFmpegModule
import app.session.SessionStore
import app.session.ThemeColors
import app.session.TimeFormatter
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.RefreshViewState
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.Refresh
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 工具任务列表（我的任务）—— 统一展示模型：把服务器任务（avc.toolTasks）与本机结果
 * 归一为 [TaskRow]，合并后按时间倒序用 observableList/diffUpdate 渲染，头部带日期分组。
 *
 * - [TaskRow] 携带展示所需的字段；服务器项 status 来自接口，
 *   本机项 status 固定为 "local"、path/size/kind 来自本机记录。
 * - 任务项由 [CacheResultView.renderItemSection] 渲染。
 * - 服务器下载：记录 downloadingId 并显示 loading；完成后打开 toolResult 结果页。
 * - 本机项：openResultDetail 跳转 toolResultDetail 详情页。
 * - pending 任务每 2 秒轮询 avc.toolTasks 刷新状态。
 * - 批量删除：同时删服务器任务（avc.toolTasksBatchDelete 分批 batch≤50）+ 本机记录。
 * - 管理 → 编辑模式：头部变「已选 N 项」+ 全选。
 * - 服务器与本机均按每页 20 条分页，点击「加载更多」加载下一页。
 */
internal class ToolTaskListPage : BasePager() {

    /**
     * The list the UI iterates over, with day header rows and task rows interleaved; its content
     * is replaced as a whole through diffUpdate in rebuildDisplayRows.
     */
    val displayRows = observableList<TaskDisplayRow>()
    /**
     * Counts only task entries from both maps, never header rows; it drives the empty state, the
     * "共 N 条" label and whether the load-more button and bottom spacer appear.
     */
    var taskTotal by observable(0)
    /**
     * Each successful loader response sets 1; 2 is only set by loadServerPage when a refresh
     * request fails while both maps are empty.
     */
    private var loadState by observable(0) // 0 加载中 / 1 成功 / 2 失败
    /**
     * Cleared by a fixed 400 ms timer in tryLoadMore, not by the loader responses, so it only
     * limits clicks to one per 400 ms.
     */
    private var loadingMore by observable(false)        // 「加载更多」进行中，防重入
    internal var batchMode by observable(false)          // 是否进入批量管理模式
    /**
     * isSelected and selectedKeys read this value, so bindings that call them are re-evaluated
     * whenever it is bumped.
     */
    var selectionTick by observable(0)          // 多选集变更递增它以触发勾选处重算
    /**
     * An empty string means no download is running; any other value blocks further success-row
     * clicks and is the key looked up in serverTasks when the done event arrives.
     */
    internal var downloadingId by observable("")              // 正在下载的任务 key（服务器项）
    /**
     * Set by onItemClick for a downloadable success row and reset to null by startDownload before
     * the download begins.
     */
    internal var confirmTask: TaskRow? by observable<TaskRow?>(null) // 结果项弹「是否下载」的目标
    /**
     * Mirrors RefreshViewState from the Refresh event handler and only selects the hint text shown
     * inside the refresh header.
     */
    var refreshState by observable(0) // 下拉刷新状态：0 空闲 / 1 下拉中 / 2 刷新中

    /** 多选集：合并后任务 key（服务器 requestId / "local_$id"）集合（非观测态，配合 selectionTick 观测） */
    val selectedIds = LinkedHashSet<String>()

    /** 服务器任务侧（按 requestId 去重 upsert；轮询 pending 时就地改记录） */
    private val serverTasks = LinkedHashMap<String, TaskRow>()

    /** 本机结果侧（key 为 "local_$id"） */
    private val localTasks = LinkedHashMap<String, TaskRow>()

    /**
     * Resolved on first use, which is the setListener call in created; the cast requires the
     * registered module to be an FFmpegModule.
     */
    private val ffmpegModule: FFmpegModule by lazy { pager.acquireModule("NativeFFmpegModule") as FFmpegModule }

    /**
     * The listener is registered once per page instance here, before any download can be started
     * from the list.
     */
    override fun created() {
        super.created()
        bridgeModule.setEnabled(true)
        // 订阅处理引擎事件：本页承接 onDone/onError，收起 loading 并路由到结果页。
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    /**
     * pageVisible must be set before reloadAll, because the load responses call updatePollState,
     * which only starts polling for a visible page; reloading on every appearance also leaves
     * batch mode.
     */
    override fun pageDidAppear() {
        super.pageDidAppear()
        pageVisible = true
        reloadAll()
    }

    /**
     * Clearing pollScheduled makes the next pending poll timer stop instead of calling pollOnce; a
     * poll already in flight still finishes, and its updatePollState call keeps polling off while
     * the page is hidden.
     */
    override fun pageDidDisappear() {
        super.pageDidDisappear()
        pageVisible = false
        pollScheduled = false
    }

    /** 是否处于轮询中（在途标志，保证轮询串行） */
    private var pollScheduled = false

    /** 页面是否可见（pageDidAppear/pageDidDisappear 管理） */
    private var pageVisible = false

    /** 下拉刷新控件，用于 endRefresh。 */
    private var refreshView: RefreshView? = null

    /** 刷新时等待响应的数据源数，每个来源响应后 -1；到 0 时调用 endRefresh。 */
    private var pendingRefreshes = 0

    /** 服务器当前已加载到的页码（1 起，0 表示还没加载过）。 */
    private var loadedPage = 0

    /** 服务器是否还有下一页；reloadAll 时重置。 */
    private var hasMore = false

    /** 本机当前已加载到的页码（0 起，0 表示还没加载过）。 */
    private var localPageIndex = 0

    /** 本机是否还有下一页：上一页满 20 条时视为还有。 */
    private var localHasMore = false

    /**
     * ctx holds the pager because inside the view builder lambdas `this` refers to the view being
     * built, as in the Refresh block that stores itself.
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
                // 自定义 header：<返回  title ... <管理> → 进入编辑模式
                Row {
                    attr {
                        height(52f); backgroundColor(ThemeColors.cardBackground()); flexDirectionRow(); alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f); allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                        }
                        // In batch mode the back arrow only leaves batch mode, and the page stays
                        // open.
                        event { click { if (batchMode) exitBatchMode() else closePage() } }
                    }
                    Text {
                        attr {
                            flex(1f); fontSize(17f); color(ThemeColors.textPrimary()); fontWeightBold()
                            // selectedKeys touches selectionTick, so this count updates on every
                            // selection change even though selectedIds itself is not observable.
                            text(if (batchMode) "已选 " + selectedKeys.size + " 项" else "我的任务")
                        }
                    }
                    // 编辑模式：全选（右侧）
                    vif({ batchMode }) {
                        Text {
                            attr {
                                marginRight(16f); fontSize(14f); color(ThemeColors.accent())
                                text("全选")
                            }
                            // toggleSelectAll either selects every key in both maps or clears the
                            // selection, depending on the current count.
                            event { click { toggleSelectAll() } }
                        }
                    }
                    // 非编辑模式：数量（右侧）
                    vif({ !batchMode }) {
                        Text {
                            attr {
                                marginRight(12f); fontSize(13f); color(ThemeColors.textSecondary())
                                text("共 " + taskTotal + " 条")
                            }
                        }
                    }
                    Button {
                        attr {
                            marginRight(16f)
                            titleAttr {
                                text(if (batchMode) "取消" else "管理")
                                fontSize(14f)
                                color(if (batchMode) Color(0xFF646A73L) else ThemeColors.textSecondary())
                            }
                        }
                        // Entering or leaving batch mode clears the selection either way.
                        event { click { if (batchMode) exitBatchMode() else enterBatchMode() } }
                    }
                }
                Scroller {
                    attr {
                        flex(1f)
                        bouncesEnable(true)
                    }
                    Refresh {
                        // Kept so that finishRefreshStep can call endRefresh once both loaders
                        // have answered.
                        ctx.refreshView = this
                        attr {
                            height(40f)
                        }
                        View {
                            attr {
                                flex(1f)
                                allCenter()
                            }
                            Text {
                                attr {
                                    fontSize(12f)
                                    color(ThemeColors.textSecondary())
                                    text(
                                        when (ctx.refreshState) {
                                            1 -> "松开立即刷新"
                                            2 -> "正在刷新…"
                                            else -> "下拉可以刷新"
                                        },
                                    )
                                }
                            }
                        }
                        event {
                            refreshStateDidChange {
                                when (it) {
                                    RefreshViewState.PULLING -> {
                                        ctx.refreshState = 1
                                    }
                                    // Starting a refresh only triggers reloadAll; the spinner is
                                    // stopped later through the pendingRefreshes countdown, not
                                    // here.
                                    RefreshViewState.REFRESHING -> {
                                        ctx.refreshState = 2
                                        ctx.reloadAll()
                                    }

                                    RefreshViewState.IDLE -> {
                                        ctx.refreshState = 0
                                    }
                                }
                            }
                        }
                    }
                    // Shown only in the failure state, which loadServerPage sets when a refresh
                    // finds no data on either side.
                    vif({ loadState == 2 }) {
                        View {
                            attr { marginTop(140f); allCenter() }
                            Text {
                                attr { fontSize(15f); color(ThemeColors.textSecondary()); text("加载失败，请稍后重试") }
                            }
                        }
                    }
                    // The empty state needs a finished load and zero tasks; header rows never
                    // count toward taskTotal.
                    vif({ loadState == 1 && taskTotal == 0 }) {
                        View {
                            attr { marginTop(140f); allCenter() }
                            Text { attr { fontSize(15f); color(ThemeColors.textSecondary()); text("暂无任务") } }
                            Text {
                                attr {
                                    marginTop(8f); fontSize(12f); color(ThemeColors.textSecondary())
                                    text("使用工具箱处理后，任务进度将在此显示")
                                }
                            }
                        }
                    }
                    // 列表项：时间分隔带 + 任务项
                    vforIndex({ displayRows }) { row, _, _ ->
                        View {
                            // 时间分隔带（同天第一项）
                            vif({ row.isHeader }) {
                                // headerDate holds the day string that rebuildDisplayRows produced
                                // with TimeFormatter.formatDay.
                                Text {
                                    attr { marginTop(16f); marginLeft(20f); marginBottom(8f); fontSize(13f); color(ThemeColors.textSecondary()); fontWeightBold(); text(row.headerDate) }
                                }
                            }
                            // 任务项
                            vif({ !row.isHeader && row.item != null }) {
                                // The vif condition guarantees a non-null item here, and the page
                                // itself is passed as the render context.
                                renderTaskRow(ctx, row.item!!)
                            }
                        }
                    }
                    // 还有更多数据时展示「加载更多」，仅加载成功态展示
                    vif({ loadState == 1 && taskTotal > 0 && (hasMore || localHasMore) }) {
                        // Shown while either source may still have another page, so the server can
                        // be exhausted while local paging continues.
                        Button {
                            attr {
                                margin(16f); height(44f); borderRadius(22f)
                                backgroundColor(ThemeColors.cardBackground())
                                allCenter()
                                titleAttr {
                                    text(if (loadingMore) "加载中…" else "加载更多")
                                    fontSize(14f); color(ThemeColors.textSecondary())
                                }
                            }
                            event { click { tryLoadMore() } }
                        }
                    }
                    // 列表底部留白
                    vif({ loadState == 1 && taskTotal > 0 }) {
                        View {
                            attr { height(80f) }
                        }
                    }
                }
                renderResultPanel(this@ToolTaskListPage)
                renderResultSection(this@ToolTaskListPage)
                buildPopup(this@ToolTaskListPage)
            }
        }
    }

    /**
     * 「加载更多」按钮：拉取服务器与本机的下一页。
     * 防重入：加载中或无更多时直接忽略；400ms 后解除加载中状态。
     */
    private fun tryLoadMore() {
        // Ignored while a click is already being handled or before a successful load.
        if (loadingMore || loadState != 1) return
        if (!hasMore && !localHasMore) return
        loadingMore = true
        // refresh = false keeps both loaders away from the refresh counter and from setting the
        // failure state.
        loadServerPage(refresh = false)
        loadLocalPage(refresh = false)
        setPagerTimeout(400) {
            loadingMore = false
        }
    }

    /** FFmpeg 事件：onDone 打开结果页，onError 提示失败。 */
    private fun onFfmpegEvent(type: String, progress: Int, output: String, message: String, size: Long, kind: String) {
        if (type == "onDone") {
            // 取当前正在下载的项，展示时带上功能标题和文件信息；先清 downloadingId。
            val item = serverTasks[downloadingId]
            downloadingId = ""
            hideLoading()
            val row = JSONObject()
            row.put("funcTitle", item?.funcTitle ?: toolLabel(""))
            row.put("name", message)
            row.put("path", output)
            row.put("size", size)
            row.put("kind", kind)
            // The result page receives the engine's output path, size and kind together with the
            // message as its name.
            val router = pager.acquireModule("KRRouterModule") as RouterModule
            router.openPage("toolResult", row)
        } else if (type == "onError") {
            downloadingId = ""
            hideLoading()
            // An empty error message is replaced with the generic "下载失败".
            postEvent(if (message.length == 0) "下载失败" else message)
        }
    }

    // ── 本机行点击：预览（进入只读详情页） ──

    /** 本机行：打开结果详情页。 */
    fun openResultDetail(tp: TaskRow) {
        // The detail page gets the local record id plus its display fields; createdAt carries the
        // row's timeMs.
        val data = JSONObject().apply {
            put("id", tp.localId)
            put("funcTitle", tp.funcTitle)
            put("name", tp.name)
            put("path", tp.path)
            put("size", tp.size)
            put("kind", tp.kind)
            put("createdAt", tp.timeMs)
        }
        val router = pager.acquireModule("KRRouterModule") as RouterModule
        router.openPage("toolResultDetail", data)
    }

    // ── 轮询（avc.toolTasks，定时拉取第一页 → 更新已有服务器任务 → 重建列表） ──

    /** 轮询中且页面可见时，2 秒后再拉取一次（未登录则停止轮询）。 */
    fun schedulePoll() {
        // The timer is armed only while polling is on and the page is visible. The callback checks
        // both flags again, plus login, because either can change during the 2 seconds, and it
        // turns polling off when any check fails.
        if (pollScheduled && pageVisible) {
            setPagerTimeout(2000) {
                if (pollScheduled && pageVisible && isLoggedIn()) {
                    pollOnce()
                } else {
                    pollScheduled = false
                }
            }
        }
    }

    /** 有 pending 服务器任务且页面可见时开始轮询，否则停止。 */
    fun updatePollState() {
        // Only server rows can be pending, because local rows always carry the status "local".
        val hasPending = serverTasks.values.any { it.status == "pending" }
        if (pageVisible && hasPending) {
            // The guard prevents a second timer chain: pollOnce calls this while the flag is
            // already true, and then arms its own next timer through schedulePoll.
            if (!pollScheduled) {
                pollScheduled = true
                schedulePoll()
            }
        } else {
            pollScheduled = false
        }
    }

    /**
     * 合并服务器任务 + 本机结果为展示行：合并后按时间倒序，
     * 日期变化处插入时间分隔带。
     */
    private fun rebuildDisplayRows() {
        // sortedByDescending is stable, so rows with equal timeMs keep server rows ahead of local
        // rows.
        val merged = (serverTasks.values + localTasks.values)
            .sortedByDescending { it.timeMs }
        val rows = mutableListOf<TaskDisplayRow>()
        // The rows are already sorted, so comparing each day with the previous one yields one
        // header per day. For example, times on days A, A and B give: header A, row, row, header
        // B, row.
        var lastDate = ""
        for (it in merged) {
            val day = TimeFormatter.formatDay(it.timeMs)
            if (day != lastDate) {
                rows.add(TaskDisplayRow(true, day))
                lastDate = day
            }
            rows.add(TaskDisplayRow(false, item = it))
        }
        displayRows.diffUpdate(rows)
        // Header rows are excluded, so three tasks spread over two days give taskTotal 3 and
        // displayRows size 5.
        taskTotal = serverTasks.size + localTasks.size
    }

    /**
     * 调 avc.toolTasks 拉取第一页，更新已在列表中的服务器任务，随后重建列表、[updatePollState]，
     * 再 [schedulePoll] 安排下一轮。请求失败时不改列表，直接安排下一轮。
     */
    fun pollOnce() {
        @OptIn(DelicateCoroutinesApi::class)
        GlobalScope.launch(Dispatchers.IO) {
            // Only tasks that appear in page 1 with size 20 get refreshed by a poll.
            val body = AvcApi.toolTasks(1, 20)
            // Back on the page's thread before the rows are touched.
            setPagerTimeout(0) {
            // On a failed request the rows stay unchanged and pollScheduled stays true, so the
            // chain simply tries again after 2 seconds.
            if (body == null) { schedulePoll(); return@setPagerTimeout }
            val arr = body.optJSONArray("list")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val rid = o.optString("requestId", "")
                    // Polling only updates tasks that are already known; tasks new to the server
                    // are not added here, only by the paged loader.
                    if (rid.isEmpty() || !serverTasks.containsKey(rid)) continue
                    val result = o.optJSONObject("result")
                    // Server timestamps are in seconds. createTs is preferred and updateTs is used
                    // when it is 0; for example createTs 0 and updateTs 1000 give timeMs
                    // 1,000,000.
                    val createTs = o.optLong("createTs", 0L)
                    val updateTs = o.optLong("updateTs", 0L)
                    // The whole row is rebuilt with the same field mapping as loadServerPage,
                    // replacing the previous entry under the same key.
                    serverTasks[rid] = TaskRow(
                        source = 0, key = rid, funcTitle = toolLabel(o.optString("toolType", "")),
                        status = o.optString("status", ""), name = result?.optString("name", "") ?: "",
                        timeMs = (if (createTs > 0) createTs else updateTs) * 1000,
                        expireTs = o.optLong("expireTs", 0L), error = o.optString("error", ""),
                        resultUrl = result?.optString("url", "") ?: "", localId = 0L, path = "",
                        size = result?.optLong("size", 0L) ?: 0L,
                        kind = result?.optString("ext", "") ?: "", toolType = o.optString("toolType", ""),
                    )
                }
            }
            // 轮询刷新不展示 loading，仅刷新列表
            rebuildDisplayRows()
            // Once no pending rows remain this clears pollScheduled, so the following schedulePoll
            // arms nothing and the chain ends.
            updatePollState()
            schedulePoll()
            }
        }
    }

    /**
     * 加载服务器下一页：成功 upsert、按 hasMore 切换，loadState 置成功。
     * @param refresh true=刷新（失败且两侧都为空时置失败态，并结束一次刷新计数）；false=分页加载
     */
    fun loadServerPage(refresh: Boolean) {
        // No request is made when logged out or when the server has no more pages, but a refresh
        // still counts down its share so the spinner can end.
        if (!isLoggedIn() || !hasMore) {
            if (refresh) { if (loadState == 0 && !localHasMore) loadState = 1; finishRefreshStep() }
            return
        }
        // The page is computed before the launch, while loadedPage only advances after a non-null
        // response, so a failed page is requested again on the next load.
        val page = loadedPage + 1
        @OptIn(DelicateCoroutinesApi::class)
        GlobalScope.launch(Dispatchers.IO) {
            val body = AvcApi.toolTasks(page, 20)
            setPagerTimeout(0) {
            // The count goes down on every refresh response, including a failed one, before the
            // body is checked.
            if (refresh) finishRefreshStep() // 服务器分支已收到响应，-1
            if (body == null) {
                // 刷新且两侧都为空时置失败态（有内容时不覆盖）
                if (refresh && serverTasks.isEmpty() && localTasks.isEmpty()) loadState = 2
                return@setPagerTimeout
            }
            loadedPage = page
            val arr = body.optJSONArray("list")
            var got = 0
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val result = o.optJSONObject("result")
                    val rid = o.optString("requestId", "")
                    // Entries without a requestId are skipped and do not count toward got.
                    if (rid.isEmpty()) continue
                    got++
                    val createTs = o.optLong("createTs", 0L)
                    val updateTs = o.optLong("updateTs", 0L)
                    serverTasks[rid] = TaskRow(
                        source = 0, key = rid, funcTitle = toolLabel(o.optString("toolType", "")),
                        status = o.optString("status", ""), name = result?.optString("name", "") ?: "",
                        timeMs = (if (createTs > 0) createTs else updateTs) * 1000,
                        expireTs = o.optLong("expireTs", 0L), error = o.optString("error", ""),
                        resultUrl = result?.optString("url", "") ?: "", localId = 0L, path = "",
                        size = result?.optLong("size", 0L) ?: 0L,
                        kind = result?.optString("ext", "") ?: "", toolType = o.optString("toolType", ""),
                    )
                }
            }
            // A hasMore flag in the response wins. Otherwise a full page is taken to mean more: 20
            // valid ids give true and 13 give false.
            hasMore = if (body.has("hasMore")) body.optBoolean("hasMore", false) else got >= 20
            loadState = 1
            rebuildDisplayRows()
            // Newly loaded pending tasks start the poll chain here if it is not already running.
            updatePollState()
            }
        }
    }

    /** 刷新：清空重置后同时拉取服务器第 1 页 + 本机第一页。 */
    fun reloadAll() {
        loadedPage = 0
        // hasMore starts out as the login state, so a logged-out reload never issues a server
        // request.
        hasMore = isLoggedIn()
        localPageIndex = 0
        localHasMore = true
        serverTasks.clear()
        localTasks.clear()
        // Batch mode is left because the selected keys may not exist after the maps are cleared.
        exitBatchMode()
        // The count is 2. The server side always counts, because it settles its share even when
        // logged out, and the local side always counts because localHasMore was
        // just set to true. Each loader calls finishRefreshStep once on refresh, and endRefresh
        // fires when the count reaches 0.
        pendingRefreshes = 1 + if (localHasMore) 1 else 0
        if (pendingRefreshes == 0) refreshView?.endRefresh()
        // Both loaders start together, and either may answer first; each one settles its own
        // refresh share.
        loadServerPage(refresh = true)
        loadLocalPage(refresh = true)
    }

    /** 一个刷新来源已响应：计数 -1，归零时结束下拉刷新。 */
    fun finishRefreshStep() {
        // The guard keeps the counter from going below zero when a count-down arrives after it has
        // already reached 0.
        if (pendingRefreshes > 0) {
            pendingRefreshes--
            if (pendingRefreshes == 0) refreshView?.endRefresh()
        }
    }

    /**
     * 加载本机结果下一页（每页 20 条）。
     * @param refresh true=刷新（结束一次刷新计数）；false=分页追加
     */
    fun loadLocalPage(refresh: Boolean) {
        if (!localHasMore) {
            // On refresh with nothing left to read, the load is still marked successful and this
            // source's refresh share is counted down.
            if (refresh) { loadState = 1; finishRefreshStep() }
            return
        }
        // The offset is derived from the page index, which advances as soon as the query is issued. For
        // example, index 2 gives offset 40.
        val offset = localPageIndex++ * 20
        // Results are requested as a page of 20 starting at offset, and the callback receives that
        // page's records.
        val db = pager.acquireModule("NativeSQLiteModule") as CacheDbModule
        db.queryResults(20, offset) { list ->
            localHasMore = list.size >= 20
            for (r in list) {
                // The "local_" prefix keeps local keys apart from server requestIds in the shared
                // selection set.
                localTasks["local_${r.id}"] = TaskRow(
                    source = 1,
                    key = "local_${r.id}", funcTitle = r.funcTitle,
                    status = "local", name = r.name, timeMs = r.createdAt,
                    expireTs = 0L, error = "", resultUrl = "", localId = r.id, path = r.path, size = r.size, kind = r.kind,
                    toolType = "",
                )
            }
            loadState = 1
            rebuildDisplayRows()
            // The refresh share is counted down only after the rows are rebuilt, so the spinner
            // ends with the new content in place.
            if (refresh) finishRefreshStep()
        }
    }

    // ── 批量管理（选择 + 删除：同时清服务器任务 + 本机记录） ──

    /** 该 key 的任务项是否已勾选（selectionTick 触发重算时新值生效）。 */
    fun isSelected(key: String): Boolean {
        // Reading the tick registers a dependency, so reactive callers re-run when the selection
        // changes.
        selectionTick
        return selectedIds.contains(key)
    }

    fun isLoggedIn(): Boolean = SessionStore.loggedIn

    fun enterBatchMode() { batchMode = true; selectedIds.clear(); selectionTick++ }
    fun exitBatchMode() { batchMode = false; selectedIds.clear(); selectionTick++ }
    /**
     * The keys of both maps are combined, so both server and local tasks are selected.
     */
    fun toggleSelectAll() {
        val all = serverTasks.keys + localTasks.keys
        // The check is on counts: with 3 of 5 keys selected it selects all 5, and with 5 of 5
        // selected it clears the selection.
        if (selectedIds.size >= all.size) selectedIds.clear() else { selectedIds.clear(); selectedIds.addAll(all) }
        selectionTick++
    }
    fun toggleSelection(key: String) {
        // add returns false for a key that is already present, which then gets removed; the tick
        // is bumped in both cases.
        if (!selectedIds.add(key)) selectedIds.remove(key); selectionTick++
    }

    /** 列表项点击：编辑模式 → 勾选；本机项 → 详情页；服务器成功态 → 确认下载，失败/超时 → 提示，其他 → 提示处理中。 */
    fun onItemClick(item: TaskRow) {
        // In batch mode a click only toggles the selection and never opens or downloads anything.
        if (batchMode) { toggleSelection(item.key); return }
        if (!item.isServer) {
            openResultDetail(item)
            return
        }
        when (item.status) {
            "success" -> {
                // Clicks are ignored while another download is running.
                if (downloadingId.length > 0) return
                if (item.isExpired) { postEvent("结果已失效，不可下载"); return }
                // The check is on resultUrl. An empty address blocks the confirm popup.
                if (item.resultUrl.length == 0) { postEvent("结果地址为空"); return }
                // startDownload later reads and clears this target.
                confirmTask = item
            }
            "fail", "timeout" -> postEvent(if (item.error.length == 0) "处理失败" else item.error)
            else -> postEvent("任务处理中，请稍候")
        }
    }

    /** 确认下载：调 ffmpegModule.downloadResult，完成/失败由本页 [onFfmpegEvent] 承接并路由。 */
    fun startDownload() {
        // Does nothing when no target is set, for example when called a second time.
        val item = confirmTask ?: return
        confirmTask = null
        // The key is set before the download call so that onFfmpegEvent can find the row when
        // onDone arrives.
        downloadingId = item.key
        showLoading("正在下载结果…")
        ffmpegModule.downloadResult(item.resultUrl, item.name, item.size)
    }

    /**
     * 批量删除：同时处理服务器任务（avc.toolTasksBatchDelete 分批 50 条）+ 本机记录（逐条删除）。
     * 两侧都完成后移除、退出编辑模式、重建列表、toast 并重载。服务器部分删除失败时提示。
     */
    fun doBatchDelete() {
        // The selection is copied once up front; keys found in neither map are dropped by the
        // filters below.
        val ids = selectedIds.toList()
        val serverIds = ids.filter { serverTasks.containsKey(it) }
        val localItems = ids.mapNotNull { localTasks[it] }
        showLoading("删除中…")
        // A side with nothing to delete counts as done at once, so an all-local selection finishes
        // as soon as the local deletions report back.
        var serverDone = serverIds.isEmpty()
        var localDone = localItems.isEmpty()
        // Returns early until both flags are true, so only the last side to complete runs the
        // cleanup.
        fun finish() {
            if (!serverDone || !localDone) return
            hideLoading()
            for (sid in serverIds) serverTasks.remove(sid)
            for (tp in localItems) localTasks.remove(tp.key)
            // reloadAll clears both maps and reloads them from the sources anyway, after the rows
            // have been removed and rebuilt.
            exitBatchMode(); rebuildDisplayRows(); postEvent("已删除"); reloadAll()
        }
        if (!serverDone) {
            @OptIn(DelicateCoroutinesApi::class)
            GlobalScope.launch(Dispatchers.IO) {
                var ok = true
                // The ids go out in chunks of 50: 120 ids make requests of 50, 50 and 20. A failed
                // chunk sets ok to false, but the remaining chunks are still sent.
                for (chunk in serverIds.chunked(50)) if (!AvcApi.toolTasksBatchDelete(chunk).isSuccess) ok = false
                setPagerTimeout(0) {
                if (!ok) postEvent("部分服务器任务删除失败")
                serverDone = true
                finish()
                }
            }
        }
        if (!localDone) {
            val db = pager.acquireModule("NativeSQLiteModule") as CacheDbModule
            var rest = localItems.size
            // Each delete callback counts down regardless of outcome, and the callback that
            // reaches zero marks the local side done.
            for (it in localItems) db.deleteResult(it.localId) { rest--; if (rest == 0) { localDone = true; finish() } }
        }
    }

    /** Names CacheResultView reads: the selection (tracked through selectionTick) and the delete action. */
    val selectedKeys: Set<String> get() = selectedIds.also { selectionTick }
    /**
     * Delete requests go through the confirmation dialog rather than deleting directly.
     */
    fun deleteSelected() = confirmBatchDelete()

    fun confirmBatchDelete() {
        // An empty selection only shows a prompt; confirming the dialog runs doBatchDelete.
        if (selectedIds.isEmpty()) { postEvent("请先选择要删除的任务"); return }
        showAlert(title = "批量删除", message = "将删除已选的 " + selectedIds.size + " 项任务，删除后不可恢复", leftBtnTitle = "取消", rightBtnTitle = "删除", rightCallback = { doBatchDelete() })
    }

    companion object {
        // type 取值固定英文枚举，前端简单映射为中文标签；未知回退「视频工具」
        fun toolLabel(toolType: String): String {
            // Any unknown or empty tool type falls through to "视频工具".
            if (toolType == "resize") return "修改视频分辨率"
            if (toolType == "watermark") return "添加视频水印"
            if (toolType == "md5") return "修改视频 MD5"
            if (toolType == "audio") return "提取视频音频"
            return "视频工具"
        }
    }

}
