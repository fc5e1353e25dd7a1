/*
 * Runs a download-manager page that lists HTTP and magnet download tasks from the native torrent
 * module and lets the user pause, resume, play, cancel or delete each one. created checks once
 * whether downloads are supported. When they are not, pageDidAppear loads nothing and starts no
 * polling, and body shows a notice. While the page is visible, a one-shot two-second timeout
 * re-arms itself to reload the reactive tasks list. Every task action calls the torrent module
 * and, on success, reloads the list rather than editing it locally. Play either opens the player
 * directly for an HTTP task or resolves a magnet task's video file to a stream URL or to a
 * file-picker page.
 */
package app.download

import app.ad.BasePager
import app.ad.buildPopup
import app.ad.clearPagerTimeout
import app.ad.setPagerTimeout
import app.media2.CacheDbModule
import app.media2.DownloadFileItem
import app.media2.DownloadTaskItem
import app.media2.NativeEnvModule
import app.media2.TorrentModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlin.math.roundToInt

/**
 * The page's shared state is the tasks list, the polling timer handle and the supportsDownload
 * flag, all read or written from lifecycle hooks and module callbacks below.
 */
class TorrentTaskPage : BasePager() {

    /**
     * In this class only loadTasks writes this list, through diffUpdate; the empty-state check and
     * vforIndex in body read it, so each update re-renders the rows.
     */
    private val tasks by observableList<DownloadTaskItem>(ObservableThreadSafetyMode.NONE)

    // 轮询 timer 句柄
    private var refreshTimerId: String? = null

    // 是否支持下载（小程序端不支持）
    private var supportsDownload = true

    /**
     * Runs before the page appears, so pageDidAppear can already skip all native torrent calls on
     * the mini-app side.
     */
    override fun created() {
        super.created()
        val envModule = pager.acquireModule("NativeEnvModule") as NativeEnvModule
        supportsDownload = !envModule.isMiniApp()
    }

    /**
     * The root column holds the top bar, then the unsupported notice or the empty state, then the
     * task scroller, and the popup content last.
     */
    override fun body(): ViewBuilder = {
        View {
            attr {
                flex(1f)
                backgroundColor(ThemeColors.pageBackground())
                paddingTop(pagerData.statusBarHeight)
            }

            // 顶部栏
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
                            text("‹")
                            fontSize(28f)
                            color(ThemeColors.textPrimary())
                        }
                    }
                    // The back button only closes this page; stopping the poll timer happens in
                    // pageDidDisappear.
                    event { click { closeCurrentPage() } }
                }
                Text {
                    attr {
                        flex(1f); fontSize(17f); color(ThemeColors.textPrimary()); fontWeightBold(); text("下载管理")
                    }
                }
            }

            // 平台不支持提示
            vif({ !supportsDownload }) {
                // The conditions of this notice and the empty state below exclude each other, so
                // only one of them can show.
                View {
                    attr { flex(1f); allCenter() }
                    Text {
                        attr {
                            fontSize(13f); color(ThemeColors.textSecondary())
                            text("小程序端不支持下载任务\n请在 Android / 鸿蒙 App 中使用")
                        }
                    }
                }
            }

            // 空状态
            vif({ supportsDownload && tasks.isEmpty() }) {
                // This also shows before the first poll has returned, because tasks starts empty.
                View {
                    attr { flex(1f); allCenter() }
                    Text {
                        attr {
                            fontSize(13f); color(ThemeColors.textSecondary())
                            text("暂无下载任务\n在抓取页粘贴磁力或 .mp4 直链即可创建")
                        }
                    }
                }
            }

            // 任务列表
            Scroller {
                attr { flex(1f) }
                // Each row captures its own item, so every button callback below acts on that
                // task's id and fields.
                vforIndex({ tasks }) { item, _, _ ->
                    View {
                        attr {
                            backgroundColor(ThemeColors.surface())
                        }
                        Row {
                            attr {
                                padding(top = 14f, bottom = 14f, left = 16f, right = 16f)
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                            // 类型图标（渐变圆角方块）
                            View {
                                attr {
                                    size(56f, 56f)
                                    borderRadius(12f)
                                    // Tasks of kind "http" get a blue gradient; any other kind
                                    // gets purple.
                                    backgroundLinearGradient(
                                        direction = Direction.TO_BOTTOM_RIGHT,
                                        ColorStop(
                                            if (item.kind == "http") Color(0xFF2E6BFF) else Color(0xFF7A4DFF),
                                            0f,
                                        ),
                                        ColorStop(
                                            if (item.kind == "http") Color(0xFF8FB3FF) else Color(0xFFB79CFF),
                                            1f,
                                        ),
                                    )
                                    allCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(18f); color(ThemeColors.surface())
                                        text(if (item.kind == "http") "⇓" else "▶")
                                    }
                                }
                            }

                            // 中间信息
                            View {
                                attr { marginLeft(14f); flex(1f) }
                                Text {
                                    attr {
                                        fontSize(15f); color(ThemeColors.textPrimary()); fontWeightBold()
                                        text(item.name.ifEmpty { "未命名任务" })
                                    }
                                }
                                Text {
                                    attr {
                                        marginTop(5f); fontSize(12f); color(ThemeColors.textSecondary())
                                        // A non-empty error message replaces the size and speed
                                        // line when the task is in the error state.
                                        text(if (item.state == "error" && item.error.isNotEmpty()) item.error else detailText(item))
                                    }
                                }
                            }

                            // 右侧状态 + 操作
                            View {
                                attr { alignItemsCenter() }
                                Text {
                                    attr {
                                        fontSize(13f); fontWeightBold()
                                        color(
                                            when {
                                                // The colour checks run in the same order as
                                                // statusText, so a finished task shows green even if
                                                // its state string says something else.
                                                item.isFinished -> Color(0xFF3BA776)
                                                item.state == "error" -> Color(0xFFD84545)
                                                item.state == "paused" -> ThemeColors.textSecondary()
                                                else -> ThemeColors.textMuted()
                                            },
                                        )
                                        text(statusText(item))
                                    }
                                }
                                // 暂停 / 继续 按钮（未完成才显示）
                                vif({ !item.isFinished }) {
                                    Button {
                                        attr {
                                            marginTop(6f)
                                            padding(4f, 8f, 4f, 8f)
                                            borderRadius(6f)
                                            backgroundColor(Color(0xFFEAF4FF))
                                            titleAttr {
                                                // "Continue" is shown for both paused and error
                                                // states, matching toggleTask, which resumes in
                                                // exactly those two states.
                                                text(if (item.state == "paused" || item.state == "error") "继续" else "暂停")
                                                fontSize(11f); color(ThemeColors.textMuted()); fontWeightBold()
                                            }
                                        }
                                        event { click { toggleTask(item) } }
                                    }
                                }
                                // 操作按钮行
                                Row {
                                    attr { marginTop(6f); flexDirectionRow(); alignItemsCenter() }
                                    // 完成或磁力任务显示播放按钮
                                    vif({ item.isFinished || item.kind == "magnet" }) {
                                        Button {
                                            attr {
                                                padding(4f, 8f, 4f, 8f)
                                                borderRadius(6f)
                                                backgroundColor(Color(0xFFEAF7EE))
                                                titleAttr {
                                                    text("播放")
                                                    fontSize(11f)
                                                    color(Color(0xFF3BA776))
                                                    fontWeightBold()
                                                }
                                            }
                                            event { click { startTask(item) } }
                                        }
                                    }
                                    // 取消按钮（未完成才显示）
                                    vif({ !item.isFinished }) {
                                        Button {
                                            attr {
                                                marginLeft(6f)
                                                padding(4f, 8f, 4f, 8f)
                                                borderRadius(6f)
                                                backgroundColor(ThemeColors.buttonBackground())
                                                titleAttr {
                                                    text("取消")
                                                    fontSize(11f)
                                                    color(ThemeColors.textSecondary())
                                                }
                                            }
                                            event { click { requestCancel(item) } }
                                        }
                                    }
                                    // Delete has no vif, so it is offered for finished tasks too.
                                    Button {
                                        attr {
                                            marginLeft(6f)
                                            padding(4f, 8f, 4f, 8f)
                                            borderRadius(6f)
                                            backgroundColor(ThemeColors.buttonBackground())
                                            titleAttr {
                                                text("删除")
                                                fontSize(11f)
                                                color(ThemeColors.textSecondary())
                                            }
                                        }
                                        event { click { requestDelete(item) } }
                                    }
                                }
                            }
                        }
                        // 底部分隔线
                        View {
                            attr {
                                height(1f)
                                marginLeft(16f); marginRight(16f)
                                backgroundColor(Color(0xFFEDEFF3))
                            }
                        }
                    }
                }
            }
            // The popup content is built as the last child of the root view, after the task
            // scroller.
            buildPopup(this@TorrentTaskPage)
        }
    }

    // ══════════ 页面生命周期 + 轮询 ══════════

    override fun pageDidAppear() {
        // This runs each time the page appears, including on return from the player, so the list
        // refreshes at once instead of waiting two seconds.
        super.pageDidAppear()
        if (!supportsDownload) return
        loadTasks()
        startPolling()
    }

    override fun pageDidDisappear() {
        super.pageDidDisappear()
        // Cancelling the pending timeout stops the reload chain while the page is hidden.
        stopPolling()
    }

    /**
     * The timer is one-shot and re-armed from inside its own callback. Calling stopPolling first
     * keeps at most one timeout pending when startPolling is called again.
     */
    private fun startPolling() {
        stopPolling()
        // 每 2s 拉一次
        refreshTimerId = setPagerTimeout(2000) {
            // The handle is cleared before re-arming, so the inner startPolling does not try to
            // cancel the timeout that has already fired.
            refreshTimerId = null
            loadTasks()
            startPolling()
        }
    }

    private fun stopPolling() {
        refreshTimerId?.let { clearPagerTimeout(it) }
        refreshTimerId = null
    }

    /**
     * The reload is asynchronous. Results from a poll and from an action's reload can arrive in
     * either order, and each one replaces the list through diffUpdate.
     */
    private fun loadTasks() {
        // 用 NativeTorrentModule 查询
        val natModule = pager.acquireModule("NativeTorrentModule") as TorrentModule
        natModule.queryProgress { list ->
            // diffUpdate 局部 diff 更新
            tasks.diffUpdate(list)
        }
    }

    // ══════════ 交互 ══════════

    private fun toggleTask(item: DownloadTaskItem) {
        // The branch uses the state captured when the row was built, which can be up to one poll
        // interval old.
        val module = getTorrentModule()
        if (item.state == "paused" || item.state == "error") {
            // 继续/重试
            module.resumeTask(item.id) { ok ->
                if (ok) loadTasks() else postEvent("继续失败")
            }
        } else {
            // 暂停
            module.pauseTask(item.id) { ok ->
                if (ok) loadTasks() else postEvent("暂停失败")
            }
        }
    }

    private fun startTask(item: DownloadTaskItem) {
        // An HTTP task plays its local filePath directly. An empty path means there is nothing to
        // open yet.
        if (item.kind == "http") {
            // HTTP 直链：直接打开播放页
            if (item.filePath.isEmpty()) {
                postEvent("文件不可用")
                return
            }
            openVideoPlayer(item.filePath, item.name)
            return
        }
        // 磁力：查询文件列表，挑出视频文件
        val module = getTorrentModule()
        // The file list comes from the task's metadata. An empty result is reported as metadata
        // possibly not ready.
        module.listFiles(item.id) { files ->
            if (files.isEmpty()) {
                postEvent("暂无文件，元数据可能未就绪")
                return@listFiles
            }
            // Each file is paired with its index in the full list before filtering, because
            // openStream takes that index. For example, [a.txt, b.mp4] gives [(1, b.mp4)], so
            // index 1 is passed and not 0.
            val videos = files.mapIndexed { i, f -> i to f }
                .filter { VideoFileChecker.isVideoPath(it.second.path) }
            when {
                videos.isEmpty() -> postEvent("未找到视频")
                // Exactly one video plays at once. With two or more, the user picks on the
                // torrentFiles page, which receives the task id and name.
                videos.size == 1 -> {
                    // 只有一个视频，直接播放
                    val (idx, file) = videos[0]
                    selectFile(item, module, idx, file)
                }
                else -> {
                    // 多个视频，打开文件列表页让用户选
                    openTorrentFiles(item)
                }
            }
        }
    }

    // ══════════ 取消 / 删除 ══════════

    private fun requestCancel(item: DownloadTaskItem) {
        // The native call runs only from the confirm callback. cancelTask takes no deleteFiles
        // flag, which fits the dialog's promise to keep downloaded files.
        showAlert(
            "取消下载",
            "将停止并移除该任务（保留已下载的文件），是否继续？",
            "再想想",
            "取消任务",
        ) {
            getTorrentModule().cancelTask(item.id) { ok ->
                if (ok) loadTasks() else postEvent("操作失败")
            }
        }
    }

    private fun requestDelete(item: DownloadTaskItem) {
        showAlert(
            "删除任务",
            "将同时删除已下载的文件，是否继续？",
            "取消",
            "删除",
        ) {
            // The files are deleted too. Only after the native removal succeeds are the task's
            // cached rows dropped from the SQLite module and the list reloaded; on failure both
            // are left as they are.
            getTorrentModule().removeTask(item.id, deleteFiles = true) { ok ->
                if (ok) {
                    (pager.acquireModule("NativeSQLiteModule") as CacheDbModule).deleteDownloadResources(item.id)
                    loadTasks()
                } else postEvent("删除失败")
            }
        }
    }

    // ══════════ 辅助 ══════════

    private fun statusText(item: DownloadTaskItem): String {
        // Order sets priority: finished wins over error, and error over paused. Only then is
        // progress, a fraction, shown as a percentage, so 0.456 shows as 46%.
        return when {
            item.isFinished -> "已完成"
            item.state == "error" -> "失败"
            item.state == "paused" -> "已暂停"
            // A negative progress value falls through to the generic "downloading" label.
            item.progress >= 0f -> "${(item.progress * 100).roundToInt()}%"
            else -> "下载中"
        }
    }

    private fun detailText(item: DownloadTaskItem): String {
        // This duplicates the row's own error check, so detailText also stands alone for error
        // tasks.
        if (item.state == "error" && item.error.isNotEmpty()) return item.error
        val kindStr = if (item.kind == "http") "直链" else "磁力"
        val sizeStr = when {
            // With a known total the line shows downloaded over total; for example, 1536 and
            // 1048576 bytes give "1.5KB / 1.0MB". With no total it shows only the downloaded
            // bytes, if any.
            item.totalBytes > 0 -> "${formatBytes(item.progressBytes)} / ${formatBytes(item.totalBytes)}"
            item.progressBytes > 0 -> formatBytes(item.progressBytes)
            else -> ""
        }
        // Speed is appended only while unfinished and above zero, for example "磁力 · 1.5KB / 1.0MB
        // · 200.0B/s".
        val speedStr = if (!item.isFinished && item.speedBytes > 0) " · ${formatBytes(item.speedBytes)}/s" else ""
        // An empty size string is filtered out, so no stray separator is left when nothing has
        // been downloaded.
        return listOf(kindStr, sizeStr).filter { it.isNotEmpty() }.joinToString(" · ") + speedStr
    }

    /**
     * The value is divided by 1024 until it drops below 1024 or reaches TB, then rounded to one
     * decimal. For example, 1536 becomes 1.5 and "1.5KB"; 1048576 becomes "1.0MB"; anything of
     * 1024 TB or more stays in TB.
     */
    private fun formatBytes(bytes: Long): String {
        // Zero and negative byte counts both render as "0B".
        if (bytes <= 0) return "0B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var idx = 0
        while (size >= 1024 && idx < units.size - 1) {
            size /= 1024
            idx++
        }
        return "${(size * 10).roundToInt() / 10.0}${units[idx]}"
    }

    private fun selectFile(item: DownloadTaskItem, module: TorrentModule, fileIndex: Int, file: DownloadFileItem) {
        // An empty stream URL means failure, and the module's message is shown, or a generic one
        // if that is empty. The player title is the file's last path segment, falling back to the
        // task name when the path ends in '/'.
        module.openStream(item.id, fileIndex) { streamUrl, message ->
            if (streamUrl.isNotEmpty()) {
                openVideoPlayer(streamUrl, file.path.substringAfterLast('/').ifEmpty { item.name })
            } else {
                postEvent(message.ifEmpty { "创建播放流失败" })
            }
        }
    }

    /**
     * Loading, polling and every task action use this same module name.
     */
    private fun getTorrentModule(): TorrentModule {
        return pager.acquireModule("NativeTorrentModule") as TorrentModule
    }

    /**
     * The player page takes the playable URL, which is a local path for HTTP tasks and a stream
     * URL for magnet tasks, plus a display title.
     */
    private fun openVideoPlayer(url: String, title: String) {
        val params = JSONObject()
        params.put("url", url)
        params.put("title", title)
        val router = pager.acquireModule(RouterModule.MODULE_NAME) as RouterModule
        router.openPage("videoPlayer", params)
    }

    private fun openTorrentFiles(item: DownloadTaskItem) {
        val params = JSONObject()
        params.put("id", item.id)
        params.put("name", item.name)
        val router = pager.acquireModule(RouterModule.MODULE_NAME) as RouterModule
        router.openPage("torrentFiles", params)
    }

    private fun closeCurrentPage() {
        val router = pager.acquireModule(RouterModule.MODULE_NAME) as RouterModule
        router.closePage()
    }
}
