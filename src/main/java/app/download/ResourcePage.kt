/*
 * Shows stored resource records grouped by day, with in-progress download tasks from the torrent
 * module above them, filtered by a source tab and a media-type filter. reloadResources queries the
 * database module and starts queryTasks alongside it. Each async callback hops back onto the pager
 * through a zero-delay timeout before touching state, and both end in refreshList, which rebuilds
 * the rows and queues media probing. handledIds makes sure a finished task's record is finalized
 * once. While the page is visible, a 2-second timer polls task progress, and media info is probed
 * one path at a time with a 3-second timeout, cached by path.
 */
package app.download

import app.ad.BasePager
import app.ad.buildPopup
import app.ad.clearPagerTimeout
import app.ad.setPagerTimeout
import app.session.ThemeColors
import app.session.TimeFormatter
import event.EventCenter
import app.media2.CacheDbModule
import app.media2.DownloadFileItem
import app.media2.DownloadTaskItem
import app.media2.NativeEnvModule
import app.media2.NativeMediaModule
import app.media2.PermissionModule
import app.media2.ResourceRecord
import app.media2.TorrentModule
import app.audio2.fileCategory
import app.audio2.formatFileSize

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextEvent
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.RowView
import com.tencent.kuikly.core.views.layout.Row

import kotlin.math.roundToInt

class ResourcePage : BasePager() {

    /**
     * Takes the keys "all", "grab", "tool" or "download"; "all" is sent to the query as an empty
     * filter.
     */
    internal var taskTab by observable("all")
    internal var typeFilter by observable("all")
    /**
     * Flattened list for the UI; refreshList fills each row as exactly one of a day header, a
     * resource or a task.
     */
    internal val rows by observableList<ResourceRow>()
    /**
     * Plain fields, not observable: the UI only changes when refreshList copies them into rows and
     * itemCount.
     */
    var resources = emptyList<ResourceRecord>()
    var activeTasks = emptyList<DownloadTaskItem>()
    /**
     * 0 while a query is in flight, 1 once results are applied, so the empty placeholder does not
     * flash during loading.
     */
    private var loadState by observable(0)
    internal var totalSize by observable(0L)
    internal var itemCount by observable(0)
    /**
     * Id of the record with a save or delete in progress; empty means idle, and non-empty blocks
     * starting another.
     */
    internal var busyId by observable("")
    /**
     * Set to false in the mini-app environment, which turns off task polling and the downloading
     * section.
     */
    var active = true

    /**
     * Task ids whose records are finalized or deliberately deleted; polling skips them so records
     * are neither rewritten nor recreated.
     */
    private val handledIds = mutableSetOf<String>()
    /**
     * Successful probe results keyed by local path; failed probes are never stored, so they are
     * queued again on later refreshes.
     */
    private val mediaInfoCache = mutableMapOf<String, ProbedMedia>()
    private val pendingProbes = ArrayDeque<String>()
    /**
     * Path currently being probed; empty means no probe is running, which is what lets probeNext
     * start one.
     */
    private var probingPath = ""
    private var probeTimer = ""
    /**
     * Bumped after every probe so views that read getMediaInfo re-render.
     */
    var mediaTick by observable(0)

    /**
     * Null when no poll is scheduled.
     */
    private var refreshTimer: String? = null
    private var resourceChangedListener = ""

    data class ResourceRow(
        val header: String ="",
        val resource: ResourceRecord? = null,
        val task: DownloadTaskItem? = null,
    )

    /**
     * Modules are looked up on each access through these getters.
     */
    private val mediaModule get() = pager.acquireModule<NativeMediaModule>("NativeMediaModule")
    val torrentModule get() = pager.acquireModule<TorrentModule>("NativeTorrentModule")
    internal val sqliteModule get() = pager.acquireModule<CacheDbModule>("NativeSQLiteModule")

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            ctx.buildPage(this)
        }
    }

    /**
     * active is set before the first reload so queryTasks already respects it.
     */
    override fun created() {
        super.created()
        active = pager.acquireModule<NativeEnvModule>("NativeEnvModule").isMiniApp().not()
        resourceChangedListener = EventCenter.addCustomListener("avc.grab.resource.changed") { params ->
            onResourceChanged(params)
        }
        reloadResources()
    }

    /**
     * Each appearance refreshes records and restarts the polling chain.
     */
    override fun pageDidAppear() {
        super.pageDidAppear()
        reloadResources()
        scheduleRefresh()
    }

    /**
     * Polling stops while hidden; pageDidAppear restarts it.
     */
    override fun pageDidDisappear() {
        super.pageDidDisappear()
        cancelRefreshTimer()
    }

    /**
     * Removes the listener by the id returned at registration in created.
     */
    override fun pageWillDestroy() {
        super.pageWillDestroy()
        EventCenter.removeCustomListener("avc.grab.resource.changed", resourceChangedListener)
    }

    private fun buildPage(container: ViewContainer<*, *>) {
        container.View {
            attr { contentAttr(this) }
            buildContent()
        }
    }

    private fun contentAttr(attr: ContainerAttr) {
        attr.flex(1f)
        attr.backgroundColor(ThemeColors.background)
        // Keeps the header below the status bar.
        attr.paddingTop(pagerData.statusBarHeight)
    }

    private fun DivView.buildContent() {
        Row {
            attr { headerBarAttr(this) }
            buildHeaderRow()
        }
        Row {
            attr { tabRowAttr(this) }
            buildTabRow()
        }
        Row {
            attr { typeRowAttr(this) }
            buildTypeRow()
        }
        // Takes all height left below the three fixed rows.
        Scroller {
            attr { flex(1f) }
            buildList()
        }
    }

    private fun headerBarAttr(attr: ContainerAttr) {
        attr.height(52f)
        attr.backgroundColor(ThemeColors.surface)
        attr.flexDirectionRow()
        attr.alignItemsCenter()
    }

    private fun RowView.buildHeaderRow() {
        Button {
            attr { backButtonAttr(this) }
            event { click { onBackClick() } }
        }
        Text {
            attr { titleAttr(this) }
        }
        Text {
            attr { browseTextAttr(this) }
            event { browseTextEvent(this) }
        }
    }

    private fun backButtonAttr(attr: ButtonAttr) {
        attr.size(52f, 52f)
        attr.allCenter()
        attr.titleAttr { backArrowAttr(this) }
    }

    private fun backArrowAttr(attr: TextAttr) {
        attr.text("‹")
        attr.fontSize(28f)
        attr.color(ThemeColors.textPrimary)
    }

    private fun onBackClick() { closePage() }

    private fun titleAttr(attr: TextAttr) {
        attr.flex(1f)
        attr.fontSize(17f)
        attr.color(ThemeColors.textPrimary)
        attr.fontWeightBold()
        attr.text("资源管理")
    }

    private fun browseTextAttr(attr: TextAttr) {
        attr.marginRight(16f)
        attr.fontSize(13f)
        attr.color(ThemeColors.accent)
        attr.text("浏览")
    }

    private fun browseTextEvent(event: TextEvent) {
        event.click {
            // The browse page is opened with empty parameters.
            event.pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("resourceBrowse", JSONObject())
        }
    }

    private fun tabRowAttr(attr: ContainerAttr) {
        attr.margin(16f)
        attr.height(36f)
        attr.paddingTop(3f)
        attr.paddingBottom(3f)
        attr.paddingLeft(3f)
        attr.paddingRight(3f)
        attr.borderRadius(18f)
        // Fixed light grey track rather than a theme color.
        attr.backgroundColor(Color(0xFFF2F3F5))
        attr.flexDirectionRow()
    }

    private fun RowView.buildTabRow() {
        // These keys are the values reloadResources and refreshList compare taskTab against.
        renderChipEntry(this, this@ResourcePage, "all", "全部")
        renderChipEntry(this, this@ResourcePage, "grab", "抓取")
        renderChipEntry(this, this@ResourcePage, "tool", "工具")
        renderChipEntry(this, this@ResourcePage, "download", "下载")
    }

    private fun typeRowAttr(attr: ContainerAttr) {
        attr.marginLeft(16f)
        attr.marginRight(16f)
        attr.marginBottom(8f)
        attr.flexDirectionRow()
    }

    private fun RowView.buildTypeRow() {
        // These keys match typeFilter; refreshList shows downloading tasks only under "all" or
        // "video".
        renderSegmentEntry(this, this@ResourcePage, "all", "全部")
        renderSegmentEntry(this, this@ResourcePage, "video", "视频")
        renderSegmentEntry(this, this@ResourcePage, "image", "图片")
        renderSegmentEntry(this, this@ResourcePage, "audio", "音频")
        renderSegmentEntry(this, this@ResourcePage, "compound", "复合")
    }

    private fun ViewContainer<*, *>.buildList() {
        // Placeholder appears only after a load finished with nothing to show, counting visible
        // tasks as well as records.
        vif({ loadState == 1 && itemCount == 0 }) {
            View {
                attr {
                    marginTop(140f)
                    allCenter()
                }
                Text {
                    attr {
                        fontSize(15f)
                        color(ThemeColors.textSecondary)
                        text("暂无资源")
                    }
                }
                Text {
                    attr {
                        marginTop(8f)
                        fontSize(12f)
                        color(ThemeColors.textSecondary)
                        text("抓取、工具处理、下载完成的结果会统一归集到这里")
                    }
                }
            }
        }
        // One template serves all three row kinds; each vif shows only the part the row carries.
        vforIndex({ rows }) { row, _, _ ->
            View {
                vif({ row.header.isNotEmpty() }) {
                    Text {
                        attr {
                            marginTop(8f)
                            marginLeft(20f)
                            marginBottom(8f)
                            fontSize(13f)
                            color(ThemeColors.textSecondary)
                            fontWeightBold()
                            text(row.header)
                        }
                    }
                }
                vif({ row.resource != null }) {
                    // The non-null assertion relies on the vif condition just above.
                    renderItemEntry(this, this@ResourcePage, row.resource!!)
                }
                vif({ row.task != null }) {
                    renderRecordEntry(this, this@ResourcePage, row.task!!)
                }
            }
        }
        View {
            attr { height(24f) }
        }
        // The shared popup is attached after the list content.
        buildPopup(this, this@ResourcePage)
    }

    /**
     * Choosing the current tab again does nothing; otherwise the list is requeried with the new
     * filter.
     */
    fun switchTab(tab: String) {
        if (taskTab == tab) return
        taskTab = tab
        reloadResources()
    }

    fun switchType(type: String) {
        if (typeFilter == type) return
        typeFilter = type
        reloadResources()
    }

    /**
     * Results are applied on the pager through a zero-delay timeout, then totalSize is summed and
     * the rows are rebuilt.
     */
    fun reloadResources() {
        loadState = 0
        sqliteModule.queryResources(
            if (taskTab == "all") "" else taskTab,
            if (typeFilter == "all") "" else typeFilter,
        ) { list ->
            setPagerTimeout(this, 0) {
                // 下载中的任务由任务列表单独展示，跳过其未完成的记录
                resources = list.filter {
                    // Hides unfinished download records whose task is in activeTasks, since those
                    // show in the downloading section. Example: status "paused" with task t1 in
                    // activeTasks is hidden; if t1 is not yet in activeTasks, it is shown.
                    !(it.taskType == "download" && it.taskStatus.isNotEmpty() &&
                            it.taskStatus != "success" && activeIds().contains(it.taskId))
                }
                loadState = 1
                totalSize = resources.sumOf { it.size }
                refreshList()
            }
        }
        // Runs in parallel with the query, not after it; whichever callback finishes calls
        // refreshList with the other's current data.
        queryTasks()
    }

    fun queryTasks() {
        // No task module calls at all outside active mode.
        if (!active) return
        torrentModule.queryProgress { tasks ->
            setPagerTimeout(this, 0) {
                // Finished tasks drop out here and appear as records once prepareTask writes them.
                activeTasks = tasks.filter { it.isFinished.not() }
                refreshList()
                // Every unhandled task is upserted on each poll under key "dl-task:id", so
                // repeated calls overwrite progress in one record.
                tasks.filter { !handledIds.contains(it.id) }.forEach { saveTaskRecord(it) }
                // Finished tasks then get their final path and type; once marked handled, later
                // polls skip both steps.
                tasks.filter { it.isFinished && !handledIds.contains(it.id) }.forEach { prepareTask(it) }
            }
        }
    }

    private fun activeIds(): Set<String> = activeTasks.map { it.id }.toSet()

    fun refreshList() {
        val list = mutableListOf<ResourceRow>()
        // Example: tab "grab" or filter "image" hides downloading tasks even when some exist.
        val showActive = active && (taskTab == "all" || taskTab == "download") && (typeFilter == "all" || typeFilter == "video")
        if (showActive && activeTasks.isNotEmpty()) {
            list.add(ResourceRow(header = "下载中"))
            for (task in activeTasks) {
                list.add(ResourceRow(resource = null, task = task))
            }
        }
        // Headers rely on the query returning records ordered by date. Labels A, A, B give header
        // A, two items, header B, one item; unsorted input would repeat a day header.
        var header = ""
        for (item in resources) {
            val label = TimeFormatter.formatDay(item.createdAt)
            if (label != header) {
                list.add(ResourceRow(header = label))
                header = label
            }
            list.add(ResourceRow(resource = item))
        }
        rows.diffUpdate(list)
        // Counts records plus shown tasks, never header rows.
        itemCount = resources.size + (if (showActive) activeTasks.size else 0)
        // Every rebuild queues probes for any newly listed paths.
        prefetchMediaInfo()
    }

    fun prepareTask(task: DownloadTaskItem) {
        if (handledIds.contains(task.id)) return
        // HTTP tasks already carry their file path; with an empty path the id stays unmarked, so a
        // later poll retries.
        if (task.kind == "http") {
            if (task.filePath.isEmpty()) return
            handledIds.add(task.id)
            addDownloadRecord(task, fileCategory(task.filePath.substringAfterLast('/'), "video"), task.filePath, task.totalBytes)
            return
        }
        // Torrent tasks need their file list; if no file has a path, the task stays unmarked and
        // is retried on the next poll.
        torrentModule.listFiles(task.id) { files ->
            val valid = files.filter { it.path.isNotEmpty() }
            if (valid.isEmpty()) return@listFiles
            setPagerTimeout(this, 0) { saveTaskResources(task, valid) }
        }
    }

    private fun saveTaskResources(task: DownloadTaskItem, files: List<DownloadFileItem>) {
        // Checked again because polls 2 seconds apart can each start listFiles for the same task.
        if (handledIds.contains(task.id)) return
        handledIds.add(task.id)
        // One file is stored as itself, with the category guessed from its name and "video" as the
        // default.
        if (files.size == 1) {
            val f = files[0]
            val fileName = f.path.substringAfterLast('/')
            val type = fileCategory(fileName, "video")
            addDownloadRecord(task, type, f.path, f.size)
        } else {
            // 多文件任务记录为所在目录
            val folder = files.last().path.substringBeforeLast('/', "")
            addDownloadRecord(task, "compound", folder, files.sumOf { it.size })
        }
    }

    /**
     * Looks at the text after the last dot, lowercased: "clip.MP4" matches, and a name with no dot
     * yields "" and false.
     */
    fun isPlayableVideo(name: String): Boolean = when (name.substringAfterLast('.', "").lowercase()) {
        "mp4", "mov", "mkv", "webm", "avi", "flv", "m3u8" -> true
        else -> false
    }

    /**
     * Error, paused and initializing states return fixed text; otherwise the text is built from
     * progress, byte counts and speed.
     */
    fun formatTaskStatus(task: DownloadTaskItem): String {
        if (task.state == "error") return task.error.ifEmpty { "下载失败" }
        if (task.state == "paused") return "已暂停"
        if (task.state == "initializing") return "解析中"
        // A negative progress means unknown. Example: 0.456 gives "46%", then " · done/total" if
        // the total is known, and " · speed/s" if the speed is positive.
        val percent = if (task.progress >= 0) "${(task.progress * 100).roundToInt()}%" else "下载中"
        val speed = if (task.speedBytes > 0) " · ${formatFileSize(task.speedBytes)}/s" else ""
        return "$percent${if (task.totalBytes > 0) " · ${formatFileSize(task.progressBytes)}/${formatFileSize(task.totalBytes)}" else ""}$speed"
    }

    fun toggleTaskPause(task: DownloadTaskItem) {
        // Paused or failed tasks are resumed, and any other state is paused; on success the task
        // list is queried at once instead of waiting for the timer.
        if (task.state != "paused" && task.state != "error") {
            torrentModule.pauseTask(task.id) { ok ->
                if (ok) queryTasks() else postEvent("暂停失败")
            }
        } else {
            torrentModule.resumeTask(task.id) { ok ->
                if (ok) queryTasks() else postEvent("继续失败")
            }
        }
    }

    fun playTask(task: DownloadTaskItem) {
        // HTTP tasks play their local file directly.
        if (task.kind == "http") {
            if (task.filePath.isEmpty()) {
                postEvent("文件暂不可用")
                return
            }
            openVideo(task.filePath, task.name)
            return
        }
        // Torrent tasks stream the first playable file, passing its position in the listFiles
        // result as the index.
        torrentModule.listFiles(task.id) { files ->
            val index = files.indexOfFirst { isPlayableVideo(it.path) }
            if (index < 0) {
                postEvent("暂无可播放的视频文件")
                return@listFiles
            }
            torrentModule.openStream(task.id, index) { url, message ->
                if (url.isNotEmpty()) {
                    openVideo(url, task.name)
                } else {
                    postEvent(message.ifEmpty { "创建播放流失败" })
                }
            }
        }
    }

    private fun openVideo(url: String, title: String) {
        val params = JSONObject()
        params.put("url", url)
        params.put("title", title)
        pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("videoPlayer", params)
    }

    fun startSaveToAlbum(record: ResourceRecord) {
        // Only one save or delete at a time; busyId and the loading indicator are cleared on every
        // final branch of handleSaveResult.
        if (busyId.isNotEmpty()) return
        if (record.localPath.isEmpty()) {
            postEvent("文件已不存在")
            return
        }
        busyId = record.id
        showLoading("正在保存到相册...")
        saveToAlbum(record)
    }

    /**
     * Also called again after storage permission is granted, which skips the busyId guard because
     * busyId is still set.
     */
    fun saveToAlbum(record: ResourceRecord) {
        mediaModule.saveToDevice(record.localPath) { code, message ->
            setPagerTimeout(this, 0) { handleSaveResult(code, record, message) }
        }
    }

    private fun handleSaveResult(code: Int, record: ResourceRecord, message: String) {
        // Code 0 is success, 2 means storage permission is needed, and anything else is a failure.
        when (code) {
            0 -> {
                hideLoading()
                busyId = ""
                // The saved flag is keyed by task type and local path, then the list reloads to
                // show it.
                sqliteModule.markResourceSaved(record.taskType, record.localPath, true)
                postEvent(message.ifEmpty { "已保存到相册" })
                reloadResources()
            }
            // 2：需要存储权限
            2 -> {
                val bridge = pager.acquireModule<PermissionModule>("NativePermissionModule")
                // On grant the save is retried with loading still shown; on refusal loading ends,
                // and a permanent refusal also opens app settings.
                bridge.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE") { granted, forever ->
                    if (granted) {
                        saveToAlbum(record)
                    } else {
                        if (forever) bridge.openAppSettings()
                        hideLoading()
                        busyId = ""
                        postEvent("未授予存储权限")
                    }
                }
            }
            else -> {
                hideLoading()
                busyId = ""
                postEvent(message.ifEmpty { "保存失败，请重试" })
            }
        }
    }

    fun deleteResource(record: ResourceRecord) {
        // Deletion only runs after the user confirms the alert.
        showAlert("删除资源", "将同时删除本地文件，是否继续？", "取消", "删除") {
            deleteResourceRecord(record)
        }
    }

    private fun deleteResourceRecord(record: ResourceRecord) {
        if (busyId.isNotEmpty()) return
        busyId = record.id
        // The task id is marked handled before removal so a poll in between cannot write the
        // record back.
        if (record.taskType == "download" && record.taskId.isNotEmpty()) {
            handledIds.add(record.taskId)
            torrentModule.removeTask(record.taskId, false) { _ -> }
        }
        // Success depends on affected rows; zero means nothing was deleted, and the list is left
        // as is.
        sqliteModule.deleteResource(record.id, true) { affected ->
            setPagerTimeout(this, 0) {
                busyId = ""
                if (affected > 0) {
                    postEvent("已删除")
                    reloadResources()
                } else {
                    postEvent("删除失败")
                }
            }
        }
    }

    private fun deleteTask(task: DownloadTaskItem) {
        // On success the task's records are deleted and the list reloads on the pager, while
        // queryTasks drops the task from the active list.
        torrentModule.removeTask(task.id, true) { ok ->
            if (ok) {
                handledIds.add(task.id)
                sqliteModule.deleteDownloadResources(task.id) { setPagerTimeout(this, 0) { reloadResources() } }
                queryTasks()
            } else {
                postEvent("删除失败")
            }
        }
    }

    fun confirmDeleteTask(task: DownloadTaskItem) {
        showAlert("删除任务", "将同时删除已下载的文件，是否继续？", "取消", "删除") {
            deleteTask(task)
        }
    }

    private fun scheduleRefresh() {
        // Cancelling first keeps a single chain; each tick clears its own handle, polls, then
        // schedules the next one 2000 ms later.
        cancelRefreshTimer()
        if (!active) return
        refreshTimer = setPagerTimeout(this, 2000) {
            refreshTimer = null
            queryTasks()
            scheduleRefresh()
        }
    }

    private fun cancelRefreshTimer() {
        refreshTimer?.let { clearPagerTimeout(this, it) }
        refreshTimer = null
    }

    /**
     * The event payload is ignored; any change triggers a full reload.
     */
    private fun onResourceChanged(eventData: JSONObject?) {
        setPagerTimeout(this, 0) {
            reloadResources()
        }
    }

    fun saveTaskRecord(task: DownloadTaskItem) {
        // sourceUrl and resourceKey are both "dl-task:id", so addDownloadRecord later updates this
        // same record; the type stays "video" until then.
        sqliteModule.upsertResource(
            taskType = "download",
            resourceType = "video",
            sourceUrl = "dl-task:${task.id}",
            fileName = task.name,
            displayName = task.name,
            localPath = task.filePath,
            resourceKey = "dl-task:${task.id}",
            size = task.totalBytes,
            taskStatus = if (task.isFinished) "success" else task.state,
            progressBytes = task.progressBytes,
            totalBytes = task.totalBytes,
            speedBytes = task.speedBytes,
        )
    }

    fun addDownloadRecord(task: DownloadTaskItem, type: String, path: String, size: Long) {
        // A compound record's path is a folder, so it takes the task name as its file name;
        // progress and total both equal the final size.
        sqliteModule.upsertResource(
            taskType = "download",
            resourceType = type,
            sourceUrl = "dl-task:${task.id}",
            fileName = if (type != "compound") path.substringAfterLast('/') else task.name,
            displayName = task.name,
            localPath = path,
            resourceKey = "dl-task:${task.id}",
            size = size,
            taskStatus = "success",
            progressBytes = size,
            totalBytes = size,
            speedBytes = 0,
        ) { id -> if (id.isNotEmpty()) reloadResources() }
    }

    fun openResource(record: ResourceRecord) {
        // Records without a local path or with several files cannot be opened.
        if (record.localPath.isEmpty()) {
            postEvent("文件已不存在")
            return
        }
        if (record.resourceType == "compound") {
            postEvent("复合资源（多文件），暂不支持直接预览")
            return
        }
        val params = JSONObject()
        params.put("title", record.displayName.ifEmpty { record.fileName })
        // Images use the "path" parameter and other types use "url"; any unknown type falls back
        // to the video player.
        val page = when (record.resourceType) {
            "image" -> { params.put("path", record.localPath); "imagePreview" }
            "audio" -> { params.put("url", record.localPath); "musicPlayer" }
            else -> { params.put("url", record.localPath); "videoPlayer" }
        }
        pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage(page, params)
    }

    /**
     * Probed dimensions win when positive, otherwise the stored ones are used. Example: no probe
     * with stored 1920 and 1080 gives "1920×1080", and zeros give "—"; duration comes only from a
     * probe.
     */
    fun describeResource(record: ResourceRecord): String {
        if (record.resourceType == "compound") return ""
        val info = getMediaInfo(record.localPath)
        val format = formatExtension(if (record.localPath.isNotEmpty()) record.localPath else record.fileName, info?.formatName ?: "")
        val w = if (info != null && info.width > 0) info.width else record.width
        val h = if (info != null && info.height > 0) info.height else record.height
        val resolution = if (w > 0 && h > 0) "${w}×${h}" else "—"
        val type = record.resourceType
        return when (type) {
            "video" -> {
                val durationStr = if (info != null && info.durationSec > 0) formatDuration(info.durationSec) else "—"
                "格式 $format · 分辨率 $resolution · 时长 $durationStr"
            }
            "image" -> "格式 $format · 尺寸 $resolution"
            else -> "格式 $format"
        }
    }

    fun getMediaInfo(path: String): ProbedMedia? {
        // 读取 mediaTick，探测结果更新时调用方随之刷新
        mediaTick
        // Null means no path, not yet probed, or a failed probe.
        if (path.isEmpty()) return null
        return mediaInfoCache[path]
    }

    /** 后台串行探测信息，结果缓存后更新已绑定的 meta 视图。 */
    fun prefetchMediaInfo() {
        // Skips compound, pathless, cached and already queued paths, so each path waits in the
        // queue at most once.
        for (item in resources) {
            if (item.resourceType == "compound") continue
            val path = item.localPath
            if (path.isEmpty() || mediaInfoCache.containsKey(path) || pendingProbes.contains(path)) continue
            pendingProbes.addLast(path)
        }
        probeNext()
    }

    fun probeNext() {
        // Only one probe runs at a time; a finished probe calls back here to start the next one.
        if (probingPath.isNotEmpty()) return
        while (true) {
            val path = pendingProbes.removeFirstOrNull() ?: break
            // Paths cached while they waited are dropped without probing.
            if (mediaInfoCache.containsKey(path)) continue
            startProbe(path)
            break
        }
    }

    fun startProbe(path: String) {
        probingPath = path
        val module = acquireModule<NativeMediaModule>("NativeMediaModule")
        // The listener is set again on every probe and forwards only matching events.
        module.setListener { event, _, eventPath, message, _, _ ->
            onMediaEvent(event, eventPath, message)
        }
        // If no result arrives within 3000 ms, the probe finishes with empty data so the queue
        // keeps moving.
        probeTimer = setPagerTimeout(this, 3000) { onProbeTimeout(path) }
        module.probeMediaInfo(path)
    }

    private fun onProbeTimeout(path: String) {
        // Ignored if this probe already completed and another path has started.
        if (probingPath == path) onMediaInfoReady(path, "")
    }

    fun onMediaInfoReady(path: String, jsonStr: String) {
        // Late results for a path that is no longer being probed are dropped.
        if (probingPath != path) return
        if (probeTimer.isNotEmpty()) {
            clearPagerTimeout(this, probeTimer)
            probeTimer = ""
        }
        val info = parseMediaInfoJson(jsonStr)
        if (info != null) mediaInfoCache[path] = info
        probingPath = ""
        // Bumped even when parsing failed, so bound views re-render after every probe.
        mediaTick++
        probeNext()
    }

    private fun onMediaEvent(eventName: String, eventPath: String, message: String) {
        // Other event names and results for other paths are ignored; matching ones are handled on
        // the pager.
        if (eventName == "onMediaProbed" && eventPath == probingPath) {
            setPagerTimeout(this, 0) { onMediaInfoReady(eventPath, message) }
        }
    }

}
