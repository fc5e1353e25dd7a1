package app.download

import app.ad.BasePager
import app.session.ThemeColors
import avc.AvcApi
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexDirection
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
import event.EventCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A paged ticket list with status filter tabs, a pull-up loader for more pages, and empty and
 * error states; when another page sends the ticket-changed event, the list refreshes the next time
 * this page appears.
 */
class TicketListPage : BasePager() {

    /**
     * Holds the tickets of every page loaded so far for the current filter. reload replaces the
     * whole list and loadNextPage appends to it, so its size also sets which page is requested
     * next.
     */
    private val items by observableList<TicketBrief>()
    private var loadState by observable(0) // 0 加载中 / 1 成功 / 2 失败
    /** 服务端告知是否还有下一页 */
    private var hasMore by observable(false)
    /** 防止上拉加载重入 */
    private var loadingMore by observable(false)
    /** 状态筛选 */
    internal var filterStatus by observable(-1)
    /** 详情页改了工单后，返回列表时刷新 */
    private var needsReload = false
    /** 每次 reload 递增，用于丢弃过期的响应 */
    private var loadGeneration = 0
    /**
     * Holds the handle returned by EventCenter.addCustomListener in created, which pageWillDestroy
     * passes back to remove the same listener.
     */
    private var ticketChangedListener = ""

    override fun body(): ViewBuilder {
        return {
            View {
                attr { flex(1f); backgroundColor(ThemeColors.pageBackground()); paddingTop(pagerData.statusBarHeight) }

                // 导航栏
                Row {
                    attr { height(52f); backgroundColor(ThemeColors.barBackground()); flexDirectionRow(); alignItemsCenter() }
                    Button {
                        attr { size(52f, 52f); allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.primaryText()) }
                        }
                        event { click { closePage() } }
                    }
                    Text { attr { flex(1f); fontSize(17f); color(ThemeColors.primaryText()); fontWeightBold(); text("我的工单") } }
                    Text {
                        attr {
                            marginRight(16f); fontSize(14f); color(ThemeColors.accentColor())
                            fontWeightBold(); text("+ 新建工单")
                        }
                        event { click { openTicketSubmit() } }
                    }
                }

                // 筛选标签
                Scroller {
                    attr {
                        height(44f); backgroundColor(ThemeColors.barBackground()); flexDirection(FlexDirection.ROW)
                        paddingTop(6f); paddingBottom(6f); paddingLeft(16f); paddingRight(16f)
                    }
                    Row {
                        attr { flexDirectionRow() }
                        // Each call passes this page and a fixed index from 0 to 5, giving six
                        // filter tabs.
                        renderStatusButton(this@TicketListPage, 0); renderStatusButton(this@TicketListPage, 1); renderStatusButton(this@TicketListPage, 2)
                        renderStatusButton(this@TicketListPage, 3); renderStatusButton(this@TicketListPage, 4); renderStatusButton(this@TicketListPage, 5)
                    }
                }

                // 列表
                Scroller {
                    attr { flex(1f) }
                    event {
                        // Every scroll event goes to onListScroll, which decides whether to fetch
                        // the next page.
                        scroll { onListScroll(it) }
                    }
                    // The three vif blocks cover failure, an empty success and a non-empty
                    // success; while loadState is 0 none of them renders.
                    vif({ loadState == 2 }) {
                        View {
                            attr { marginTop(120f); allCenter() }
                            Text { attr { fontSize(14f); color(ThemeColors.secondaryText()); text("加载失败，请下拉重试") } }
                            Text {
                                attr { marginTop(12f); fontSize(13f); color(ThemeColors.accentColor()); text("重新加载") }
                                event { click { reload() } }
                            }
                        }
                    }
                    vif({ loadState == 1 && items.isEmpty() }) {
                        View {
                            attr { marginTop(120f); allCenter() }
                            Text { attr { fontSize(14f); color(ThemeColors.secondaryText()); text("暂无工单") } }
                            Text { attr { marginTop(8f); fontSize(12f); color(ThemeColors.secondaryText()); text("遇到问题可点击右上角「新建工单」反馈") } }
                        }
                    }
                    vif({ loadState == 1 && items.isNotEmpty() }) {
                        View {
                            attr { margin(16f) }
                            // Rows come from items, so a reload's diffUpdate or a next page's
                            // addAll updates the rows in place.
                            vforIndex({ items }) { brief, _, _ ->
                                View {
                                    attr { marginBottom(12f); padding(16f); borderRadius(16f); backgroundColor(ThemeColors.barBackground()); boxShadow(ThemeColors.cardShadow()) }
                                    // Tapping a card opens the detail page, and edits made there
                                    // come back through the avc_ticket_changed listener.
                                    event { click() { openTicketDetail(brief.ticketNo) } }
                                    // 顶部：分类 + 状态
                                    Row {
                                        attr { flexDirectionRow(); alignItemsCenter() }
                                        View {
                                            attr { padding(3f, 8f, 3f, 8f); borderRadius(6f); backgroundColor(typeBackgroundColor(brief.category)) }
                                            Text { attr { fontSize(11f); color(typeTextColor(brief.category)); fontWeightBold(); text(typeName(brief.category)) } }
                                        }
                                        View { attr { flex(1f) } }
                                        Text { attr { fontSize(12f); color(statusColor(brief.status)); fontWeightBold(); text(statusLabel(brief.status)) } }
                                    }
                                    Text { attr { marginTop(10f); fontSize(15f); color(ThemeColors.primaryText()); fontWeightBold(); lines(1); text(brief.title) } }
                                    Text { attr { marginTop(8f); fontSize(12f); color(ThemeColors.secondaryText()); lines(1); text("${brief.ticketNo} · ${formatTimestamp(brief.updatedAt)}") } }
                                }
                            }
                        }
                    }
                    // The footer shows only when there are rows and either a next page is in
                    // flight or the server reported no more pages; a pending first-page load does
                    // not show it because reload clears loadingMore.
                    vif({ items.isNotEmpty() && (loadingMore || !hasMore) }) {
                        Text {
                            attr {
                                marginTop(0f); marginBottom(16f); fontSize(12f); color(ThemeColors.secondaryText())
                                textAlignCenter(); text(if (loadingMore) "加载中…" else "没有更多了")
                            }
                        }
                    }
                }
            }
        }
    }

    override fun created() {
        super.created()
        // The listener only sets a flag, so a burst of change events while this page is hidden
        // still leads to a single reload.
        ticketChangedListener = EventCenter.addCustomListener("avc_ticket_changed") {
            // 先标记待刷新，等本页重新出现（pageDidAppear）时再刷新
            needsReload = true
        }
        reload()
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        // The flag is cleared before reload, so only an event that arrives later triggers another
        // refresh.
        if (needsReload) {
            needsReload = false
            reload()
        }
    }

    override fun pageWillDestroy() {
        super.pageWillDestroy()
        EventCenter.removeCustomListener("avc_ticket_changed", ticketChangedListener)
    }

    /** 滚动接近底部时加载下一页 */
    fun onListScroll(params: ScrollParams) {
        // Loads when the visible bottom is within 200 of the content end. With offsetY 800,
        // viewHeight 600 and contentHeight 1550, 1400 >= 1350, so it loads. The loadingMore check
        // stops repeated scroll events from starting a second request.
        if (hasMore && !loadingMore && params.offsetY + params.viewHeight >= params.contentHeight - 200f) {
            loadNextPage()
        }
    }

    /** 重新拉第一页 */
    fun reload() {
        showLoading()
        hasMore = false
        loadingMore = false
        // The filter is read before the request starts, so a tab change during the wait does not
        // change this request. The new generation's reload then makes this response stale.
        val status = filterStatus
        // Incrementing the generation makes every earlier reload or next-page response fail its
        // generation check and be dropped.
        val generation = ++loadGeneration
        GlobalScope.launch(Dispatchers.Main) {
            val res = AvcApi.ticketList(page = 1, pageSize = 20, status = status)
            // hideLoading runs before the staleness check, so each showLoading from a reload is
            // matched even when its response is dropped.
            hideLoading()
            if (generation != loadGeneration) return@launch
            if (res != null) {
                items.diffUpdate(parseTicketList(res))
                // A response without hasMore counts as the last page.
                hasMore = res.optBoolean("hasMore", false)
                loadState = 1
            } else {
                loadState = 2
                // A null result means the request failed. loadState 2 shows the retry text, whose
                // click calls reload again.
                postEvent("加载失败，请先登录后重试")
            }
        }
    }

    /** 上拉加载下一页，是否还有更多由服务端 hasMore 决定 */
    private fun loadNextPage() {
        if (!hasMore || loadingMore) return
        loadingMore = true
        // This rounds the item count up to whole pages of 20: 20 items give page 2, 40 give page
        // 3, and 25 give page 3.
        val nextPage = (items.size + 19) / 20 + 1
        val status = filterStatus
        // The generation is read but not incremented. If a reload happens during the request, the
        // result is ignored, and loadingMore stays as reload left it.
        val generation = loadGeneration
        GlobalScope.launch(Dispatchers.Main) {
            val res = AvcApi.ticketList(page = nextPage, pageSize = 20, status = status)
            if (generation != loadGeneration) return@launch
            // loadingMore is cleared only for current responses, which lets the next scroll near
            // the bottom trigger another page.
            loadingMore = false
            if (res != null) {
                items.addAll(parseTicketList(res))
                hasMore = res.optBoolean("hasMore", false)
            } else {
                // On failure hasMore keeps its value, so scrolling near the bottom again retries
                // the same page.
                postEvent("加载失败，请重试")
            }
        }
    }

    /**
     * Opens the ticketDetail route with the ticket number as its only parameter.
     */
    fun openTicketDetail(ticketNo: String) {
        val routerModule = pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME)
        val params = JSONObject()
        params.put("ticketNo", ticketNo)
        routerModule.openPage("ticketDetail", params)
    }

    fun openTicketSubmit() {
        val routerModule = pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME)
        // Opens the ticketSubmit route with no parameters. A new ticket reaches this list only
        // after a reload.
        routerModule.openPage("ticketSubmit", JSONObject())
    }

    /** 解析响应中的 list 数组 */
    fun parseTicketList(arr: JSONObject): List<TicketBrief> {
        val result = mutableListOf<TicketBrief>()
        // If the list key is missing, the result is an empty list and not an error, so reload
        // shows the empty state.
        val list = arr.optJSONArray("list") ?: return result
        for (i in 0 until list.length()) {
            // Entries that are not JSON objects are skipped. Missing fields fall back to category
            // 1, status 0, empty strings and timestamp 0.
            val obj = list.optJSONObject(i) ?: continue
            result.add(
                TicketBrief(
                    ticketNo = obj.optString("ticketNo", ""),
                    category = obj.optInt("category", 1),
                    title = obj.optString("title", ""),
                    status = obj.optInt("status", 0),
                    createdAt = obj.optLong("createdAt", 0),
                    updatedAt = obj.optLong("updatedAt", 0),
                )
            )
        }
        return result
    }
}
