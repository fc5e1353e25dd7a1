/*
 * Shows the signed-in user's points history as a paged list, with a banner ad slot after every
 * tenth record and a card that offers a rewarded video for earning points. loadLogs replaces the
 * whole list and rebuilds the ad state lists, and loadMore appends a page and extends them, so
 * adFailedFlags and adHeights stay index-aligned with logItems. The reward module reports events
 * to onRewardEvent, which toggles rewardReady and sends reward claims to AvcApi. After the video
 * closes, or when the page reappears with a show still pending, the profile and list reload after
 * a 1500 ms delay. body reads only observable state, so every change above re-renders the affected
 * views.
 */
package app.download

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollParams
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

import avc.AvcApi
import app.ad.addAdBannerView
import app.ad.addNativeExpressView
import app.ad.BasePager
import app.ad.buildPopup
import app.ad.bridgeModule
import app.ad.setPagerTimeout
import app.session.ThemeColors
import app.session.SessionStore
import app.session.TimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.media2.RewardVideoAdModule
import kotlin.random.Random

// 积分记录页：列表、触底加载更多、每 10 条插入广告位、观看激励视频领积分
class PointsLogPage : BasePager() {

    /**
     * Source of vforIndex below. A full load replaces it through diffUpdate, and loadMore appends
     * to it; the id of its last element is the paging cursor.
     */
    private val logItems by observableList<PointLog>(ObservableThreadSafetyMode.NONE)
    /**
     * Starts at 0, so neither the empty-state block nor the spacer renders until the first
     * response arrives. Value 2 hides both, leaving only the reward card.
     */
    private var loadState by observable(ObservableThreadSafetyMode.NONE, 0)      // 0 加载中，1 正常，2 未登录/失败
    private var hasMore by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Set for the whole time a page request is in flight. It blocks a second loadMore and switches
     * the footer text to the loading message.
     */
    private var loadingMore by observable(ObservableThreadSafetyMode.NONE, false)
    // 与 logItems 按下标对齐的广告位状态表
    private val adFailedFlags by observableList<Boolean>(ObservableThreadSafetyMode.NONE)
    /**
     * Each slot stays at 0 until an ad arrives: 56 when a banner is received, or the height
     * reported by the native view after a failure.
     */
    private val adHeights by observableList<Float>(ObservableThreadSafetyMode.NONE)  // 广告位高度，0 表示不占位

    // 激励视频
    internal var rewardReady by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Set only when showAd is called. pageDidAppear uses it to spot the return from the video.
     * onClose also clears it, so whichever of the two runs first does the refresh.
     */
    var rewardPending = false
    /**
     * Resolved on first use, which is created(), where the listener is attached before the first
     * loadAd.
     */
    private val rewardModule by lazy { acquireModule("NativeRewardVideoADModule") as RewardVideoAdModule }

    override fun body(): ViewBuilder = {
        View {
            attr {
                flex(1f)
                backgroundColor(ThemeColors.pageBackground())
                // Keeps the header below the status bar, since the root view spans the full
                // screen.
                paddingTop(pagerData.statusBarHeight)
            }
            Row {
                attr {
                    height(52f)
                    backgroundColor(ThemeColors.accent())
                    flexDirectionRow()
                    alignItemsCenter()
                }
                Button {
                    attr {
                        size(52f, 52f)
                        allCenter()
                        titleAttr { text("‹"); fontSize(28f); color(ThemeColors.primaryText()) }
                    }
                    event {
                        click {
                            closePage()
                        }
                    }
                }
                Text {
                    attr {
                        flex(1f)
                        fontSize(17f)
                        color(ThemeColors.primaryText())
                        fontWeightBold()
                        text("积分记录")
                    }
                }
                // Reads logItems.size, so the record count updates whenever a load replaces or
                // appends records.
                Text { attr { applyCountAttr() } }
            }
            // Every scroll event goes to onListScroll, which decides when to fetch the next page.
            Scroller {
                attr { flex(1f) }
                event {
                    scroll { onListScroll(it) }
                }
                View {
                    attr {
                        margin(16f)
                        marginTop(12f)
                        padding(18f)
                        borderRadius(16f)
                        backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientMiddle(), 0.6f), ColorStop(ThemeColors.gradientEnd(), 1f))
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    View {
                        attr { flex(1f) }
                        Text { attr { fontSize(16f); color(ThemeColors.accent()); fontWeightBold(); text("看视频，赚积分") } }
                        // The hint and the button label both follow rewardReady, which only
                        // onRewardEvent and the refresh paths change.
                        Text { attr { marginTop(6f); fontSize(12f); color(Color(0xCCE6F4FF)); text(if (rewardReady) "广告已就绪，点击立即观看" else "广告加载中…") } }
                    }
                    View {
                        attr { paddingLeft(16f); paddingRight(16f); height(36f); borderRadius(18f); backgroundColor(Color(0x33FFFFFFL)); allCenter() }
                        Text { attr { fontSize(13f); color(ThemeColors.accent()); fontWeightBold(); text(if (rewardReady) "立即观看" else "等待中") } }
                    }
                    // The click is bound to the whole card. When the video is not ready yet,
                    // tapping starts another load instead of doing nothing.
                    event { click { onWatchVideoClicked() } }
                }
                // The empty hint needs a successful load (state 1) that returned zero records. A
                // failed load (state 2) shows neither this hint nor the list.
                vif({ loadState == 1 && logItems.isEmpty() }) {
                    View {
                        attr { marginTop(120f); allCenter() }
                        Text {
                            attr { fontSize(14f); color(ThemeColors.secondaryText()); text("暂无积分记录") }
                        }
                        Text {
                            attr {
                                marginTop(8f); fontSize(12f); color(ThemeColors.secondaryText()); text("观看激励视频即可获得积分")
                            }
                        }
                    }
                }
                vif({ loadState == 1 && !logItems.isEmpty() }) {
                    View { attr { applySpacerAttr() } }
                }
                // idx is the record's position in logItems, and the ad state lists are looked up
                // by that same position.
                vforIndex({ logItems }) { item, idx, _ ->
                    View {
                        attr { flexDirectionColumn() }
                        // ── 积分卡片主体 ──
                        View {
                            attr {
                                paddingLeft(14f)
                                paddingRight(14f)
                                paddingTop(12f)
                                paddingBottom(12f)
                                backgroundColor(ThemeColors.accent())
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                            // 渐变图标容器
                            View {
                                attr {
                                    size(44f, 44f)
                                    borderRadius(12f)
                                    backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientMiddle(), 1f))
                                    allCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(19f); color(ThemeColors.accent()); fontWeightBold()
                                        val src = item.source
                                        // Only "grab" and "order" get their own icon character.
                                        // "ad_reward", and any unrecognised source, fall through
                                        // to the same third character.
                                        text(if (src == "grab") "抓" else if (src == "order") "充" else "励")
                                    }
                                }
                            }
                            View {
                                attr {
                                    marginLeft(12f); flex(1f)
                                }
                                Text {
                                    attr {
                                        fontSize(15f); color(ThemeColors.primaryText()); fontWeightBold()
                                        val src = item.source
                                        // Unlike the icon, the label separates "ad_reward" from
                                        // unknown sources. Unknown sources get the generic change
                                        // label.
                                        val label = when (src) {
                                            "grab" -> "视频抓取消耗"
                                            "order" -> "订单充值"
                                            "ad_reward" -> "激励视频奖励"
                                            else -> "积分变动"
                                        }
                                        text(label)
                                    }
                                }
                                Text { attr { applyBizAttr(item, this) } }
                                // The order row appears only for "order" records with a non-empty
                                // bizId. Its copy label passes bizId to bridgeModule.writeText and
                                // posts a confirmation event.
                                vif({ val src = item.source; src == "order" && item.bizId.isNotEmpty() }) {
                                    Row {
                                        attr {
                                            marginTop(5f)
                                            flexDirectionRow()
                                            alignItemsCenter()
                                        }
                                        Text { attr { applyOrderNoAttr(item, this) } }
                                        Text { attr { applyCopyLabelAttr(this) }; event { click { bridgeModule.writeText(item.bizId); postEvent("订单号已复制") } } }
                                    }
                                }
                            }
                            // Copied into a local before the text builder, so applyPointsAttr gets
                            // the plain value.
                            val points = item.points
                            Text { attr { applyPointsAttr(points) } }
                        }
                        // ── 分割线 ──
                        View { attr { applyDividerAttr() } }
                        // ── 广告位（每 10 条后插入一个）──
                        vif({ (idx + 1) % 10 == 0 }) {
                            // 未失败时展示横幅广告，失败后改用原生模板广告
                            vif({ !isAdFailed(idx) }) {
                                // The enclosing condition (idx + 1) % 10 == 0 places a slot after
                                // records 10, 20 and so on (idx 9, 19). The banner shows until its
                                // error handler marks that index failed, and then the native view
                                // takes over.
                                addAdBannerView {
                                    attr {
                                        // Stays 0 until the receive handler sets it, so an empty
                                        // slot takes up no space.
                                        height(getAdHeight(idx))
                                        setPlace("common")
                                    }
                                    event {

                                        setAdReceiveHandler {
                                            // Sets this index to a fixed 56 on success.
                                            expandAdSlotHeight(idx)
                                        }
                                        // Sets the failed flag and resets the height to 0, which
                                        // swaps this slot over to the native view below.
                                        setAdErrorHandler { _, _ -> markAdFailed(idx) }
                                    }
                                }
                            }
                            vif({ isAdFailed(idx) }) {
                                addNativeExpressView {
                                    attr {
                                        // Starts at the 0 written by markAdFailed.
                                        height(getAdHeight(idx)) // 高度随广告回调更新
                                    }
                                    event {
                                        // Uses whatever height the native view reports, unlike the
                                        // banner's fixed 56.
                                        setOnAdReceive { height -> updateAdHeight(idx, height) }
                                        // A native error leaves the slot at height 0, so nothing
                                        // is shown.
                                        setOnAdError { _, _ -> }
                                    }
                                }
                            }
                        }
                    }
                }
                // Hidden for an empty list. Otherwise it shows while a page is loading, or once
                // the server reports no further pages.
                vif({ !logItems.isEmpty() && (loadingMore || !hasMore) }) {
                    Text {
                        attr {
                            marginTop(4f); marginBottom(16f); fontSize(12f); color(ThemeColors.secondaryText()); textAlignCenter(); text(if (loadingMore) "加载中…" else "没有更多了")
                        }
                    }
                }
            }
            // Added last, so the popup layer is drawn above the header and the scroller.
            buildPopup(this@PointsLogPage)
        }
    }

    private fun loadLogs() {
        showLoading()                       // loading indicator
        // Clearing hasMore stops onListScroll from starting a page load until this full reload
        // sets it again.
        hasMore = false; loadingMore = false
        GlobalScope.launch(Dispatchers.Main) {
            val json = AvcApi.pointsLogs()
            hideLoading()
            // A null response sets state 2 and posts the login prompt. logItems and the ad state
            // are left as they were.
            if (json != null) {
                val arr = json.optJSONArray("list")
                val list = mutableListOf<PointLog>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // Entries that are not JSON objects are skipped. Missing fields default to
                        // 0 or an empty string.
                        val o = arr.optJSONObject(i) ?: continue
                        list.add(PointLog(o.optLong("id", 0), o.optInt("points", 0), o.optString("source", ""), o.optString("bizId", ""), o.optLong("createdAt", 0)))
                    }
                }
                logItems.diffUpdate(list)
                // Every slot starts again as not failed with height 0, so slots that failed before
                // try the banner again after a reload.
                resetAdSlots(list.size)
                hasMore = json.optBoolean("hasMore", false)
                loadState = 1
            } else {
                loadState = 2
                postEvent("请先登录")
            }
        }
    }

    private fun loadMore() {
        // Returns early while a request is running, when there are no more pages, or before any
        // data exists, because an empty list has no cursor.
        if (!hasMore || loadingMore || logItems.isEmpty()) return
        loadingMore = true
        // For example, if the last loaded record has id 120, the request is pointsLogs(120).
        val lastId = logItems.last().id
        GlobalScope.launch(Dispatchers.Main) {
            val json = AvcApi.pointsLogs(lastId)
            // Cleared before parsing, so a failed request can be retried on the next scroll.
            // hasMore keeps its old value on failure.
            loadingMore = false
            if (json != null) {
                val arr = json.optJSONArray("list")
                var added = 0
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        logItems.add(PointLog(o.optLong("id", 0), o.optInt("points", 0), o.optString("source", ""), o.optString("bizId", ""), o.optLong("createdAt", 0)))
                        added++
                    }
                }
                // Only records actually appended are counted, skipped entries excluded, so both ad
                // state lists grow to exactly logItems.size.
                ensureAdSlots(added)
                hasMore = json.optBoolean("hasMore", false)
            } else postEvent("加载失败，请重试")
        }
    }

    fun onListScroll(params: ScrollParams) {
        // Fires within 200 of the bottom. For example, offsetY 1000 and viewHeight 800 give 1800,
        // which is at least 1950 − 200 = 1750, so it loads.
        if (hasMore && !loadingMore && params.offsetY + params.viewHeight >= params.contentHeight - 200f) {
            loadMore()
        }
    }

    // ── 广告位状态管理 ──
    fun isAdFailed(idx: Int): Boolean = idx < adFailedFlags.size && adFailedFlags[idx]

    /**
     * Indexes beyond the list, for example during a reload, read as height 0 instead of throwing.
     */
    internal fun getAdHeight(idx: Int): Float = if (idx < adHeights.size) adHeights[idx] else 0f

    /**
     * Bounds checks keep late callbacks for indexes a reload has removed from throwing.
     */
    fun markAdFailed(idx: Int) { if (idx < adFailedFlags.size) adFailedFlags[idx] = true; if (idx < adHeights.size) adHeights[idx] = 0f }

    /**
     * Rebuilds both lists at length n with default values, matching a freshly replaced logItems.
     */
    fun resetAdSlots(n: Int) {
        adFailedFlags.clear(); adFailedFlags.addAll(MutableList(n) { false })
        adHeights.clear(); adHeights.addAll(MutableList(n) { 0f })
    }

    fun ensureAdSlots(n: Int) {
        // Appends defaults in pairs, keeping both lists the same length as each other and as
        // logItems.
        repeat(n) { adFailedFlags.add(false); adHeights.add(0f) }
    }

    fun updateAdHeight(idx: Int, height: Float) {
        // Same bounds guard as markAdFailed, for native callbacks that arrive after a reload.
        if (idx < adHeights.size) adHeights[idx] = height
    }

    fun expandAdSlotHeight(idx: Int) {
        // The fixed banner height, used whatever size the banner really is.
        if (idx < adHeights.size) adHeights[idx] = 56f
    }

    // ── 激励视频 ──
    fun onWatchVideoClicked() {
        // rewardPending is set before showAd, so pageDidAppear can recognise the return even if
        // onClose never comes.
        if (rewardReady) { rewardPending = true; rewardModule.showAd() }
        else { postEvent("广告加载中，请稍后"); rewardModule.loadAd() }
    }

    private fun onRewardEvent(event: String, eventValue: String, rewardAmount: Int, code: String) {
        // Readiness only turns on with "onVideoCached" and turns off on close or error. Other
        // event names are ignored.
        when (event) {
            "onVideoCached" -> rewardReady = true
            "onReward"      -> claimReward(eventValue)
            "onClose"       -> { rewardPending = false; rewardReady = false; rewardModule.loadAd(); setPagerTimeout(this@PointsLogPage, 1500) { GlobalScope.launch(Dispatchers.Main) { SessionStore.fetchProfile(); loadLogs() } } }
            "onError"       -> rewardReady = false
        }
    }

    private fun claimReward(rewardId: String) {
        // When no reward id comes with the event, a random id is made, for example "c-ff" for 255.
        // A negative value keeps its sign, as in "c--ff".
        val finalId = rewardId.ifEmpty { "c-${Random.nextLong().toString(16)}" }
        GlobalScope.launch(Dispatchers.Main) {
            // The claim result is not read here; the list refresh comes from the close or reappear
            // path.
            AvcApi.rewardClaim(finalId)
        }
    }

    override fun created() {
        super.created()
        // The bridge is enabled before any view uses it, including the copy action on order rows.
        bridgeModule.setEnabled(true)
        loadLogs()
        // The listener is attached before loadAd, so the "onVideoCached" event for this first load
        // reaches onRewardEvent.
        rewardModule.setAdListener(::onRewardEvent)
        rewardModule.loadAd()
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        // Returns early unless a video was shown. Otherwise ordinary page appearances would reload
        // the list every time.
        if (!rewardPending) return
        rewardPending = false; rewardReady = false; rewardModule.loadAd()
        // Same delayed refresh as the onClose branch. Clearing rewardPending first stops it
        // running twice.
        setPagerTimeout(this, 1500) { GlobalScope.launch(Dispatchers.Main) { SessionStore.fetchProfile(); loadLogs() } }
    }

    internal fun applyOrderNoAttr(item: PointLog, a: TextAttr) {
        // Limited to one line and set to flex, so a long order number leaves room for the copy
        // label.
        a.flex(1f); a.fontSize(12f); a.color(ThemeColors.secondaryText()); a.lines(1)
        a.text("单号 ${item.bizId}")
    }

    internal fun applyBizAttr(item: PointLog, a: TextAttr) {
        a.marginTop(5f); a.fontSize(12f); a.color(ThemeColors.secondaryText())
        // createdAt is passed straight to TimeFormatter; a missing field arrives as 0.
        a.text(TimeFormatter.formatTime(item.createdAt))
    }

    private fun applyCopyLabelAttr(a: TextAttr) { a.marginLeft(8f); a.fontSize(12f); a.color(ThemeColors.accentText()); a.fontWeightBold(); a.text("复制") }

    private fun TextAttr.applyCountAttr() {
        marginRight(16f); fontSize(13f); color(ThemeColors.secondaryText()); text("共 ${logItems.size} 条")
    }

    private fun TextAttr.applyPointsAttr(points: Int) {
        // Zero and positive values are green, negatives red. Only positives get a "+" sign, so
        // zero shows as a plain green "0".
        fontSize(17f); color(if (points >= 0) Color(0xFF3BA776) else Color(0xFFE04A4A)); fontWeightBold()
        text(if (points > 0) "+$points" else "${points}")
    }

    private fun DivAttr.applySpacerAttr() { height(16f) }

    /**
     * A half-unit line between cards, drawn before any ad slot.
     */
    private fun DivAttr.applyDividerAttr() { height(0.5f); backgroundColor(Color(0xFFF0F1F4)) }

}
