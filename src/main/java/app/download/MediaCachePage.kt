/*
 * Shows a paginated list of cached media files from the native media module, 20 per request, with
 * a date header row whenever the day changes. Each list request gets a fresh id, and a response is
 * applied only while its id is still the active one. That lets a forced reload or a cache clear
 * silently drop an older response. busyPath allows only one delete or save at a time until the
 * native callback clears it. Results are applied through setPagerTimeout(0) callbacks that update
 * the observable fields the view reads.
 */
package app.download

import app.ad.BasePager
import app.ad.buildPopup
import app.ad.bridgeModule
import app.ad.setPagerTimeout
import app.audio2.formatFileSize
import app.media2.CacheDbModule
import app.media2.NativeMediaModule
import app.media2.PermissionModule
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
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollParams
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class MediaCachePage : BasePager() {
    /**
     * Looked up again on each access through the getter rather than stored in a field.
     */
    private val mediaModule: NativeMediaModule
        get() = pager.acquireModule<NativeMediaModule>("NativeMediaModule")

    /**
     * The next page to request. It is reset to 1 by a forced reload and advances only after a
     * successful response, so a failed page is asked for again on the next scroll.
     */
    private var pageNumber = 1
    /**
     * Counter that only grows, so every list request gets a new id that differs from all earlier
     * ones.
     */
    private var requestId = 0
    /**
     * Zero means no list request is in flight. Any other value is the id of the only response that
     * will be accepted.
     */
    private var activeRequestId = 0
    /**
     * Day key of the last appended item. It survives between pages, so when page 2 starts on the
     * same day page 1 ended, no duplicate header is added.
     */
    private var lastGroupKey: String? = null
    /**
     * Every row loaded so far, headers included. rows is refreshed from it with diffUpdate after
     * each page.
     */
    private val listEntries = mutableListOf<CacheDisplayRow>()

    internal var kindFilter by observable("all")
    internal val rows by observableList<CacheDisplayRow>()
    internal var totalSize by observable(0L)
    internal var itemTotal by observable(0)
    /**
     * 0 until the first response after a forced reload, then 1. It becomes 1 even when the
     * response code is an error, which shows the empty state.
     */
    private var loadState by observable(0)
    internal var hasMore by observable(false)
    /**
     * Path of the item being deleted or saved; an empty string means no such operation is running.
     */
    private var busyPath by observable("")
    internal var showClearConfirm by observable(false)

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
                        backgroundColor(ThemeColors.cardBackground())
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
                        event { click { ctx.closePage() } }
                    }
                    Text {
                        attr {
                            flex(1f)
                            fontSize(17f)
                            color(ThemeColors.textPrimary())
                            fontWeightBold()
                            text("缓存管理")
                        }
                    }
                    // The clear-all button is shown only after loading finishes and at least one
                    // item is loaded.
                    vif({ ctx.loadState == 1 && ctx.itemTotal > 0 }) {
                        Button {
                            attr {
                                marginRight(12f)
                                height(30f)
                                paddingLeft(12f);paddingRight(12f)
                                borderRadius(15f)
                                backgroundColor(Color(0xFFFFF0F0))
                                allCenter()
                                titleAttr { text("清空全部");fontSize(12f);color(Color(0xFFE64545));fontWeightBold() }
                            }
                            event { click { ctx.showClearConfirm = true } }
                        }
                    }
                    Text {
                        attr {
                            marginRight(16f)
                            fontSize(13f)
                            color(ThemeColors.textSecondary())
                            text(formatFileSize(ctx.totalSize))
                        }
                    }
                }

                Row {
                    attr {
                        margin(16f)
                        height(36f)
                        paddingLeft(3f);paddingRight(3f);paddingTop(3f);paddingBottom(3f)
                        borderRadius(18f)
                        backgroundColor(Color(0xFFF2F3F5))
                        flexDirectionRow()
                    }
                    CacheClearDialog.renderTypeTab(this, ctx, "all", "全部")
                    CacheClearDialog.renderTypeTab(this, ctx, "video", "视频")
                    CacheClearDialog.renderTypeTab(this, ctx, "audio", "音频")
                    CacheClearDialog.renderTypeTab(this, ctx, "image", "图片")
                }

                Scroller {
                    attr { flex(1f) }
                    event {
                        scroll { ctx.onScroll(it) }
                    }

                    // Empty-state message chosen by the active filter, shown once loading has
                    // finished with no items.
                    vif({ ctx.loadState == 1 && ctx.itemTotal == 0 }) {
                        View {
                            attr {
                                marginTop(140f)
                                allCenter()
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    color(ThemeColors.textSecondary())
                                    text(
                                        when (ctx.kindFilter) {
                                            "video" -> "暂无缓存视频"
                                            "audio" -> "暂无缓存音频"
                                            "image" -> "暂无缓存图片"
                                            else -> "暂无缓存文件"
                                        }
                                    )
                                }
                            }
                            Text {
                                attr {
                                    marginTop(8f)
                                    fontSize(12f)
                                    color(ThemeColors.textSecondary())
                                    text("工具处理结果与抓取缓存会归集到这里")
                                }
                            }
                        }
                    }
                    vif({ ctx.loadState == 1 && ctx.itemTotal > 0 }) {
                        View { attr { height(4f) } }
                    }

                    // rows mixes header rows and item rows; each entry renders exactly one of the
                    // two.
                    vforIndex({ ctx.rows }) { row, _, _ ->
                        View {
                            vif({ row.isHeader }) {
                                Text {
                                    attr {
                                        marginTop(4f)
                                        marginLeft(20f)
                                        marginBottom(8f)
                                        fontSize(13f)
                                        color(ThemeColors.textSecondary())
                                        fontWeightBold()
                                        text(row.headerDate)
                                    }
                                }
                            }
                            vif({ !row.isHeader && row.item != null }) {
                                CacheClearDialog.renderCacheItem(this, ctx, row.item!!)
                            }
                        }
                    }

                    vif({ ctx.loadState == 1 && ctx.itemTotal > 0 }) {
                        View {
                            attr {
                                height(40f)
                                allCenter()
                            }
                            Text {
                                attr {
                                    fontSize(12f)
                                    color(ThemeColors.textSecondary())
                                    // itemTotal counts only the items loaded so far, so the footer
                                    // total matches the list once hasMore is false.
                                    text(if (ctx.hasMore) "上拉加载更多" else "已加载全部 ${ctx.itemTotal} 个文件")
                                }
                            }
                        }
                    }
                }

                CacheClearDialog.renderWhenVisible(this, ctx)
                buildPopup(this, ctx)
            }
        }
    }

    override fun created() {
        super.created()
        bridgeModule.setEnabled(true)
        reload(true)
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        // Refreshes the list when the page comes back into view, but only if the first load has
        // finished and no request is in flight.
        if (loadState == 1 && activeRequestId == 0) reload(true)
    }

    /**
     * With force, resets all paging state and starts again from page 1. Without force it is a
     * load-more that runs only when idle, when more pages exist and when a load has already
     * finished.
     */
    private fun reload(force: Boolean) {
        if (force) {
            pageNumber = 1
            lastGroupKey = null
            listEntries.clear()
            // Empties the visible rows at once, so entries from the previous filter don't stay on
            // screen while the new request runs.
            rows.diffUpdate(emptyList())
            itemTotal = 0
            hasMore = false
            loadState = 0
        } else if (activeRequestId != 0 || !hasMore || loadState != 1) {
            return
        }
        // Taking a new id replaces any in-flight request, so its callback later finds a mismatched
        // id and returns early.
        val id = ++requestId
        activeRequestId = id
        mediaModule.listCache(kindFilter, pageNumber, 20) { code, _, items, more, total ->
            setPagerTimeout(0) {
                // Ignore responses from superseded requests
                if (id != activeRequestId) return@setPagerTimeout
                activeRequestId = 0
                // Marks loading as done even when code is nonzero, so a failed first load shows
                // the empty state instead of staying blank.
                loadState = 1
                if (code == 0) {
                    for (item in items) {
                        // Example: items from day A, A, B give header A, item, item, header B,
                        // item; lastGroupKey moves from A to B.
                        val key = TimeFormatter.formatDay(item.mtime)
                        if (key != lastGroupKey) {
                            listEntries.add(CacheDisplayRow(isHeader = true, headerDate = key))
                        }
                        listEntries.add(CacheDisplayRow(isHeader = false, item = item))
                        lastGroupKey = key
                    }
                    rows.diffUpdate(listEntries)
                    pageNumber++
                    hasMore = more
                    // total is replaced rather than added to, because it describes all cached
                    // files and is shown through formatFileSize. itemTotal, by contrast, adds up
                    // the page sizes.
                    totalSize = total
                    itemTotal += items.size
                }
            }
        }
    }

    private fun onScroll(params: ScrollParams) {
        if (activeRequestId != 0 || !hasMore || loadState != 1) return
        // Loads more within 120 of the bottom. For example, offsetY 880 plus viewHeight 1000
        // equals 1880, which reaches contentHeight 2000 minus 120.
        if (params.offsetY + params.viewHeight >= params.contentHeight - 120f) reload(false)
    }

    fun switchKind(tab: String) {
        // Tapping the tab that is already selected does nothing, so the loaded pages are not
        // discarded.
        if (kindFilter == tab) return
        kindFilter = tab
        reload(true)
    }

    fun deleteItem(item: NativeMediaModule.CacheItem) {
        // Ignored while another delete or save is running.
        if (busyPath.isNotEmpty()) return
        busyPath = item.path
        mediaModule.deleteFile(item.path) { code, _ ->
            if (code != 0) {
                setPagerTimeout(0) {
                    busyPath = ""
                    postEvent("删除失败，请重试")
                }
                return@deleteFile
            }
            // The database record is removed only after the file delete reports success. It is
            // called directly in the callback, before the setPagerTimeout block.
            pager.acquireModule<CacheDbModule>("NativeSQLiteModule").deleteCacheByPath(item.path)
            setPagerTimeout(0) {
                busyPath = ""
                // A forced reload rebuilds the list from page 1, so the deleted row disappears and
                // the totals are fetched again.
                reload(true)
                postEvent("已删除")
            }
        }
    }

    fun openItem(item: NativeMediaModule.CacheItem) {
        val page: String
        val data = JSONObject()
        // Image items go to the image preview under the key "path". Audio goes to the music
        // player, and every other kind goes to the video player, both under "url".
        when (item.kind) {
            "image" -> {
                page = "imagePreview"
                data.put("path", item.path)
            }
            "audio" -> {
                page = "musicPlayer"
                data.put("url", item.path)
            }
            else -> {
                page = "videoPlayer"
                data.put("url", item.path)
            }
        }
        data.put("title", item.name)
        pager.acquireModule<RouterModule>("KRRouterModule").openPage(page, data)
    }

    fun saveToAlbum(item: NativeMediaModule.CacheItem) {
        if (busyPath.isNotEmpty()) return
        busyPath = item.path
        // The loading indicator and busyPath stay set across any permission prompt and are cleared
        // only by exportItem or requestStoragePermission.
        showLoading("正在保存到相册...")
        exportItem(item)
    }

    private fun exportItem(item: NativeMediaModule.CacheItem) {
        mediaModule.saveToDevice(item.path) { code, message ->
            setPagerTimeout(0) {
                // Code 0 means saved and 2 means storage permission is needed. Any other code is a
                // failure, and a non-empty message replaces the default toast.
                when (code) {
                    0 -> {
                        hideLoading(); busyPath = ""
                        postEvent(if (message.isEmpty()) "已保存到相册" else message)
                    }
                    2 -> {
                        // Storage permission required; retry once granted
                        requestStoragePermission { exportItem(item) }
                    }
                    else -> {
                        hideLoading(); busyPath = ""
                        // When the message says the file does not exist, a forced reload drops the
                        // stale entry from the list.
                        if (message.contains("不存在")) reload(true)
                        postEvent(if (message.isEmpty()) "保存失败，请重试" else message)
                    }
                }
            }
        }
    }

    private fun requestStoragePermission(onGranted: () -> Unit) {
        val perm = pager.acquireModule<PermissionModule>("NativePermissionModule")
        // On grant the callback runs again. On refusal it opens app settings if forbidden is set,
        // and in both refusal cases it clears the loading indicator and busyPath.
        perm.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE") { granted, forbidden ->
            if (granted) {
                onGranted()
            } else {
                if (forbidden) perm.openAppSettings()
                hideLoading()
                busyPath = ""
                postEvent("未授予存储权限")
            }
        }
    }

    fun clearCache() {
        // The confirm dialog is closed before the native clear starts.
        showClearConfirm = false
        showLoading("正在清空缓存...")
        mediaModule.clearCache { code, message, freed ->
            setPagerTimeout(0) {
                hideLoading()
                if (code == 0) {
                    pager.acquireModule<CacheDbModule>("NativeSQLiteModule").clearAllGrabCache()
                    // Setting activeRequestId to 0 means any page response still in flight no
                    // longer matches and is ignored.
                    activeRequestId = 0
                    listEntries.clear()
                    lastGroupKey = null
                    rows.diffUpdate(emptyList())
                    itemTotal = 0
                    totalSize = 0L
                    // hasMore false stops load-more. With loadState still 1 and itemTotal 0, the
                    // empty state is shown without a new request.
                    hasMore = false
                    postEvent("已释放 ${formatFileSize(freed)}")
                } else {
                    // On failure the list is left unchanged and only the toast is shown.
                    postEvent(if (message.isEmpty()) "清理失败，请重试" else message)
                }
            }
        }
    }

    companion object
}
