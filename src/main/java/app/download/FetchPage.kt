/*
 * Lets the user paste a share link or magnet link and turns it into a download or a grab.
 * handleInputLink checks the input text in a fixed order: a magnet link goes to a TorrentModule
 * magnet download, a direct http(s) .mp4 link goes to an HTTP download, and anything else needs a
 * login and a recognised platform link before it is handed to grabUrl. Each time the page appears
 * it reads the clipboard and offers the same three paths through an alert. The quota row (free
 * grabs left and point balance) is reloaded from AvcApi when the page appears, on pull-to-refresh,
 * when a grab succeeds and after a reward video closes. A first-visit guide runs before any of
 * this; the clipboard check only starts once the guide has been completed.
 */
package app.download

import app.ad.BasePager
import app.ad.buildPopup
import app.ad.bridgeModule
import app.ad.setPagerTimeout
import app.corestatus.grabUrl
import app.media2.NativeEnvModule
import app.media2.RewardVideoAdModule
import app.media2.TorrentModule
import app.session.SessionStore
import app.session.ThemeColors
import avc.AvcApi
import avc.GlobalConfig
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.RefreshViewState
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Refresh
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import event.EventCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.random.Random
import net.norvilor.Platform
import net.norvilor.UrlExtractor
import net.norvilor.UrlParseResult

/**
 * Page whose observable fields drive the vif sections and texts built in body; the plain private
 * fields hold flow flags that the UI never reads.
 */
class FetchPage : BasePager() {


    /**
     * Follows the Input text through textDidChange and is also set directly when a clipboard offer
     * is accepted; handleInputLink, getCurrentLinkInfo and the clipboard duplicate checks all read
     * it.
     */
    internal var url: String by observable(ObservableThreadSafetyMode.NONE, "")

    internal var bannerVisible: Boolean by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * Becomes true only after grabLocalQuote returns a JSON object while logged in, and gates the
     * whole quota block under the buttons.
     */
    internal var quoteVisible: Boolean by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * freeRemaining and quotePoints come from the "freeRemaining" and "points" keys of the quote
     * JSON, and each falls back to 0 when its key is absent.
     */
    internal var freeRemaining: Int by observable(ObservableThreadSafetyMode.NONE, 0)
    internal var quotePoints: Int by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Stays 10 until loadFreeGrabLimit replaces it. The daily-limit row shows only while this is
     * above 0, so a config value of 0, or a negative one that parseFreeGrabLimit clamps to 0,
     * hides the row.
     */
    internal var freeGrabLimit: Int by observable(ObservableThreadSafetyMode.NONE, 10)
    /**
     * Set once in created to the negation of the NativeEnvModule isOhos check; it controls the
     * core-management button in the header.
     */
    internal var coreEntryVisible: Boolean by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * guideVisible mounts the TutorialDialog layer. guideEnter is set false when the guide opens
     * and true on a 16 ms timer, so the dialog first renders with it false and then sees it
     * change.
     */
    internal var guideVisible: Boolean by observable(ObservableThreadSafetyMode.NONE, false)
    internal var guideEnter: Boolean by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * True after onVideoCached. It is cleared on onError, on onClose and on the pending-ad path in
     * pageDidAppear. It gates the earn-points button and decides whether claimRewardAd shows an ad
     * or only preloads one.
     */
    internal var rewardReady: Boolean by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Acquired lazily; the first use is in created, where setAdListener forces the lookup.
     */
    private val rewardVideoModule: RewardVideoAdModule by lazy {
        acquireModule<RewardVideoAdModule>("NativeRewardVideoADModule")
    }
    /**
     * Computed in created from the stored guide flag and read by the first pageDidAppear, which
     * resets it, so one page instance asks for the guide at most once.
     */
    private var guideNeeded: Boolean = false
    /**
     * Set just before showAd. pageDidAppear runs its post-ad refresh only while this is still
     * true, meaning onClose has not already cleared it.
     */
    private var rewardPending: Boolean = false
    /**
     * Captured by the Refresh ref callback; onPullRefresh uses it to end the refresh animation.
     */
    private var refreshRef: ViewRef<RefreshView>? = null
    /**
     * Id returned by EventCenter.addCustomListener, kept so pageWillDestroy can remove that same
     * listener.
     */
    private var grabSuccessListener = ""

    /**
     * Builds a header row and a scroll area with pull-to-refresh holding the link card and two
     * info rows. The guide layer and buildPopup are added after the Scroller, so they come later
     * in the root view's children.
     */
    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Pushes all content below the status bar by its reported height.
                    paddingTop(this@FetchPage.pagerData.statusBarHeight)
                }

                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.white())
                        flexDirectionRow()
                        alignItemsCenter()
                    }


                    // Back button; the safe cast means a click does nothing if the pager is not a
                    // BasePager.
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

                        event {
                            click {


                                (this.pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary())
                            text("视频抓取")
                        }
                    }

                    // Flexible spacer that pushes the core-management button to the right edge of
                    // the header.
                    View {
                        attr {
                            flex(1f)
                        }
                    }

                    // Rendered only while coreEntryVisible is true; a click opens the
                    // "grabCoreManager" page with empty parameters.
                    vif({ this@FetchPage.coreEntryVisible }) {
                        Button {
                            attr {
                                height(28f)
                                marginRight(12f)
                                padding(12f)
                                borderRadius(14f)
                                backgroundColor(Color(0xFFEAF4FF))
                                titleAttr {
                                    text("核心管理")
                                    fontSize(12f)
                                    color(ThemeColors.accent())
                                    fontWeightBold()
                                }
                            }
                            event {
                                click {
                                    this@FetchPage.pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME)
                                        .openPage("grabCoreManager", JSONObject())
                                }
                            }
                        }
                    }
                }

                // Scroller with a Refresh header as its first child, which gives the list its
                // pull-to-refresh gesture.
                Scroller {
                    attr {
                        flex(1f)
                    }
                    Refresh {
                        ref {
                            this@FetchPage.refreshRef = it
                        }
                        event {
                            // Only the REFRESHING state starts a reload; other state changes are
                            // ignored. onPullRefresh ends the refresh itself after a fixed delay.
                            refreshStateDidChange { state ->
                                if (state == RefreshViewState.REFRESHING) {
                                    this@FetchPage.onPullRefresh()
                                }
                            }
                        }
                    }
                    View {
                        attr {
                            margin(16f)
                            padding(18f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.white())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Row {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    color(ThemeColors.textPrimary())
                                    fontWeightBold()
                                    text("抓取链接")
                                }
                            }
                            View {
                                attr {
                                    flex(1f)
                                }
                            }
                            Button {
                                attr {
                                    height(28f)
                                    padding(12f)
                                    borderRadius(14f)
                                    backgroundColor(Color(0xFFEAF4FF))
                                    titleAttr {
                                        text("抓取教程 ›")
                                        fontSize(12f)
                                        color(ThemeColors.accent())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        this@FetchPage.openTutorialPage()
                                    }
                                }
                            }
                        }
                        View {
                            attr {
                                marginTop(10f)
                                height(46f)
                                padding(12f)
                                borderRadius(10f)
                                backgroundColor(ThemeColors.subtle())
                            }
                            // The ref fills the lateinit inputRef that blur and setText go
                            // through. When accepting a clipboard offer, code sets url itself
                            // before calling setText, so it does not rely on textDidChange firing.
                            Input {
                                ref {
                                    this@FetchPage.inputRef = it
                                }
                                attr {
                                    flex(1f)
                                    fontSize(13f)
                                    color(ThemeColors.textPrimary())
                                    placeholder("粘贴视频分享链接（抖音/快手/小红书/B站等）或磁力链接")
                                    placeholderColor(ThemeColors.textSecondary())
                                }
                                event {
                                    textDidChange {
                                        this@FetchPage.url = it.text
                                    }
                                }
                            }
                        }
                        Row {
                            attr {
                                marginTop(16f)
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                            Button {
                                attr {
                                    width(96f)
                                    height(48f)
                                    marginRight(12f)
                                    borderRadius(24f)
                                    backgroundColor(ThemeColors.subtle())
                                    titleAttr {
                                        text("清空链接")
                                        fontSize(15f)
                                        color(ThemeColors.textSecondary())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        this@FetchPage.clearInput()
                                    }
                                }
                            }
                            // Main action button; all dispatch logic lives in handleInputLink.
                            Button {
                                attr {
                                    flex(1f)
                                    height(48f)
                                    borderRadius(24f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.accent(), 0f),
                                        ColorStop(ThemeColors.accentEnd(), 1f),
                                    )
                                    titleAttr {
                                        text("开始抓取")
                                        fontSize(16f)
                                        color(ThemeColors.white())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        this@FetchPage.handleInputLink()
                                    }
                                }
                            }
                        }
                        // Divider and quota row, shown only after a successful quote load.
                        vif({ this@FetchPage.quoteVisible }) {
                            View {
                                attr {
                                    marginTop(14f)
                                    height(0.5f)
                                    alignSelfStretch()
                                    backgroundColor(Color(0xFFEEEFF3))
                                }
                            }
                            Row {
                                attr {
                                    marginTop(12f)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                    alignSelfStretch()
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(ThemeColors.textSecondary())
                                        text("今日限免 ")
                                    }
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(ThemeColors.accent())
                                        fontWeightBold()
                                        text("${this@FetchPage.freeRemaining} 次")
                                    }
                                }
                                View {
                                    attr {
                                        flex(1f)
                                    }
                                }
                                Row {
                                    attr {
                                        flexDirectionRow()
                                        alignItemsCenter()
                                    }
                                    Text {
                                        attr {
                                            fontSize(12f)
                                            color(ThemeColors.textSecondary())
                                            text("积分余额 ")
                                        }
                                    }
                                    Text {
                                        attr {
                                            fontSize(12f)
                                            color(ThemeColors.accent())
                                            fontWeightBold()
                                            text(this@FetchPage.quotePoints.toString())
                                        }
                                    }
                                    // The click is attached to the whole balance row, label and
                                    // number together, and opens the "pointslog" page.
                                    event {
                                        click {
                                            this@FetchPage.pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME)
                                                .openPage("pointslog", JSONObject())
                                        }
                                    }
                                }
                                // The earn-points button appears only once a reward video is
                                // cached, so a click on it normally reaches the showAd branch of
                                // claimRewardAd.
                                vif({ this@FetchPage.rewardReady }) {
                                    Button {
                                        attr {
                                            height(22f)
                                            marginLeft(8f)
                                            padding(8f)
                                            borderRadius(11f)
                                            backgroundLinearGradient(
                                                Direction.TO_BOTTOM,
                                                ColorStop(ThemeColors.accent(), 0f),
                                                ColorStop(ThemeColors.accentEnd(), 1f),
                                            )
                                            titleAttr {
                                                text("看视频赚积分")
                                                fontSize(11f)
                                                color(ThemeColors.white())
                                                fontWeightBold()
                                            }
                                        }
                                        event {
                                            click {
                                                this@FetchPage.claimRewardAd()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Hidden when the free grab limit is 0. The number shown is the configured
                    // daily limit, not what remains today, which freeRemaining in the quota row
                    // holds.
                    vif({ this@FetchPage.freeGrabLimit > 0 }) {
                        Row {
                            attr {
                                marginLeft(16f)
                                marginRight(16f)
                                padding(12f)
                                borderRadius(12f)
                                backgroundColor(Color(0xFFEAF4FF))
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                            View {
                                attr {
                                    size(16f, 16f)
                                    borderRadius(8f)
                                    backgroundColor(ThemeColors.accent())
                                    allCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(11f)
                                        fontWeightBold()
                                        color(ThemeColors.white())
                                        text("i")
                                    }
                                }
                            }
                            View {
                                attr {
                                    flex(1f)
                                    marginLeft(9f)
                                }
                                Row {
                                    attr {
                                        flexDirectionRow()
                                        alignItemsCenter()
                                    }
                                    Text {
                                        attr {
                                            fontSize(12f)
                                            color(ThemeColors.textPrimary())
                                            text("每日免费抓取 ")
                                        }
                                    }
                                    Text {
                                        attr {
                                            fontSize(12f)
                                            color(ThemeColors.accent())
                                            fontWeightBold()
                                            text("${this@FetchPage.freeGrabLimit} 次")
                                        }
                                    }
                                }
                                Text {
                                    attr {
                                        marginTop(3f)
                                        fontSize(11f)
                                        lineHeight(16f)
                                        color(ThemeColors.textSecondary())
                                        text("次数不够时，可观看激励视频获取积分继续抓取")
                                    }
                                }
                            }
                        }
                    }
                    // Fixed help row listing the supported link kinds, with a second entry point
                    // to the tutorial page.
                    Row {
                        attr {
                            marginLeft(16f)
                            marginRight(16f)
                            marginTop(10f)
                            padding(12f)
                            borderRadius(12f)
                            backgroundColor(Color(0xFFF4F6F9))
                            flexDirectionRow()
                            alignItemsCenter()
                        }
                        View {
                            attr {
                                size(16f, 16f)
                                borderRadius(8f)
                                backgroundColor(ThemeColors.textSecondary())
                                allCenter()
                            }
                            Text {
                                attr {
                                    fontSize(11f)
                                    fontWeightBold()
                                    color(ThemeColors.white())
                                    text("?")
                                }
                            }
                        }
                        View {
                            attr {
                                flex(1f)
                                marginLeft(9f)
                            }
                            Text {
                                attr {
                                    fontSize(12f)
                                    lineHeight(17f)
                                    color(ThemeColors.textPrimary())
                                    text("支持主流短视频平台链接（抖音 / 快手 / 小红书 / B站等），也支持磁力链接下载")
                                }
                            }
                            Row {
                                attr {
                                    marginTop(4f)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                }

                                Text {
                                    attr {
                                        fontSize(11f)
                                        color(ThemeColors.textSecondary())
                                        text("链接从哪里复制？")
                                    }
                                }
                                Button {
                                    attr {
                                        marginLeft(4f)
                                        height(22f)
                                        padding(left = 8f, right = 8f)
                                        borderRadius(11f)
                                        backgroundColor(Color(0xFFEAF4FF))
                                        titleAttr {
                                            text("查看抓取教程 ›")
                                            fontSize(11f)
                                            color(ThemeColors.accent())
                                            fontWeightBold()
                                        }
                                    }
                                    event {
                                        click {
                                            this@FetchPage.openTutorialPage()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // First-visit guide layer
                vif({ this@FetchPage.guideVisible }) {
                    // Built inside the vif, so the dialog exists only while guideVisible is true;
                    // it is handed this page.
                    with(TutorialDialog) { showTutorial(this@FetchPage) }
                }
                buildPopup(this@FetchPage)
            }
        }
    }

    /**
     * Order matters: the guide decision and limit load come first, then the reward listener is set
     * before the first preload so that preload's events reach onRewardEvent, and finally the
     * grab-success listener is registered.
     */
    override fun created() {
        super.created()
        // Only the exact value "1", which dismissGuide writes, counts as seen; any other stored
        // value shows the guide again.
        guideNeeded = bridgeModule.getString("avc_fetch_guide_seen") != "1"
        loadFreeGrabLimit()
        coreEntryVisible = !pager.acquireModule<NativeEnvModule>("NativeEnvModule").isOhos()
        rewardVideoModule.setAdListener(::onRewardEvent)
        rewardVideoModule.preload()
        // Any grab success event reloads the quota, so the remaining count and balance change
        // after grabUrl completes elsewhere.
        grabSuccessListener = EventCenter.addCustomListener("avc.grab.success") {
            this.refreshQuote()
        }
    }

    override fun pageWillDestroy() {
        super.pageWillDestroy()
        // Uses the stored listener id; without this the closure would stay registered in
        // EventCenter after the page is gone.
        EventCenter.removeCustomListener("avc.grab.success", grabSuccessListener)
    }

    /**
     * Dispatches reward-video SDK callbacks by type. Only info is used, as the claim token for
     * onReward; code and extra are ignored, and unknown types fall through without effect.
     */
    private fun onRewardEvent(type: String, info: String, code: Int, extra: String) {
        when (type) {
            "onClose" -> {
                // After the ad closes, the page clears the flags and preloads the next ad. A 1500
                // ms timer then fetches the profile in the background and reloads the quota. The
                // claim from onReward runs in its own coroutine, so the delay gives it time but
                // does not wait for it.
                rewardPending = false
                rewardReady = false
                rewardVideoModule.preload()

                setPagerTimeout(this, 1500) {
                    GlobalScope.launch(Dispatchers.Default) {
                        SessionStore.fetchProfile()
                    }
                    this.refreshQuote()
                }
            }

            "onError" -> {
                rewardReady = false
            }

            "onVideoCached" -> {
                rewardReady = true
            }

            "onReward" -> {
                // The token arrives in info; claimReward supplies a random id when info is empty.
                claimReward(info)
            }
        }
    }

    /**
     * Runs on every appearance. The first visit only shows the guide; later visits refresh the
     * quota, check the clipboard and finish a reward flow whose close event never arrived.
     */
    override fun pageDidAppear() {
        super.pageDidAppear()
        // Returning here skips the quota load and the clipboard check on the guide's first
        // display. completeGuide starts the clipboard check itself; finishGuideAndOpenTutorial
        // leaves it to the next appearance.
        if (guideNeeded) {
            guideNeeded = false
            showGuideIfNeeded()
            return
        }
        // While the guide is still on screen, no quota refresh or clipboard alert is started on
        // top of it.
        if (guideVisible) return

        refreshQuote()

        startClipboardWatch()
        // Returning from a reward video that did not report its close event
        if (rewardPending) {
            // Same steps as the onClose branch. Because this only runs while rewardPending is
            // still set, the refresh happens here when this appearance comes before onClose has
            // cleared the flag.
            rewardPending = false
            rewardReady = false
            rewardVideoModule.preload()

            setPagerTimeout(this, 1500) {
                GlobalScope.launch(Dispatchers.Default) {
                    SessionStore.fetchProfile()
                }
                this.refreshQuote()
            }
        }
    }

    /**
     * Shows a toast and returns false when the mini-app check is true; both download paths call
     * this before touching TorrentModule.
     */
    fun ensureDownloadSupported(): Boolean {
        val env = pager.acquireModule<NativeEnvModule>("NativeEnvModule")
        if (env.isMiniApp()) {
            postEvent("当前端不支持下载任务")
            return false
        }
        return true
    }

    /**
     * Unlike platform grabs, magnet downloads need no login. The callback's middle argument is
     * ignored; only the code and message reach showTorrentResult.
     */
    private fun downloadMagnetLink(magnet: String) {
        if (!ensureDownloadSupported()) return
        val torrent = pager.acquireModule<TorrentModule>("NativeTorrentModule")
        torrent.addMagnetDownload(magnet) { code, _, msg ->
            showTorrentResult(code, msg, "磁力")
        }
    }

    /**
     * Same flow as the magnet path, but for a direct video URL through addHttpDownload, labelled
     * as a video task.
     */
    private fun downloadVideoLink(videoUrl: String) {
        if (!ensureDownloadSupported()) return
        val torrent = pager.acquireModule<TorrentModule>("NativeTorrentModule")
        torrent.addHttpDownload(videoUrl) { code, _, msg ->
            showTorrentResult(code, msg, "视频")
        }
    }

    /**
     * A code of 0 means the task was created and gives a two-button alert; any other code shows
     * the message, or a fallback text when the message is empty. kind is prefixed to the success
     * text.
     */
    private fun showTorrentResult(code: Int, msg: String, kind: String) {
        if (code == 0) {
            showAlert(
                "下载任务已创建",
                kind + "任务已在后台下载中。",
                "知道了",
                "查看下载",
            ) {
                // The right-hand button of the success alert opens the "resourceManager" page.
                pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME)
                    .openPage("resourceManager", JSONObject())
            }
        } else {
            showAlert(
                "下载任务创建失败",
                msg.ifEmpty { "请检查链接后重试" },
            )
        }
    }

    // Offers links found on the clipboard once per distinct clipboard text
    private fun startClipboardWatch() {
        // Reads the clipboard 300 ms after being called. The checks run in order: magnet, then
        // .mp4 link, then platform link. Each matching branch returns even when it shows no
        // prompt, so clipboard text holding a magnet never falls through to the later checks.
        setPagerTimeout(this, 300) {
            bridgeModule.readText { text ->
                val trimmed = text.trim()
                // Blank text and text that already triggered a prompt are ignored;
                // lastDetectedLink changes only when an alert is actually shown.
                if (trimmed.isEmpty() || trimmed == lastDetectedLink) return@readText

                val magnet = findMagnetLink(trimmed)
                if (magnet != null) {
                    // No prompt if the clipboard equals the current input or the input already
                    // contains the magnet. For example, with the input "magnet:?xt=urn:btih:ab12"
                    // and the clipboard "see magnet:?xt=urn:btih:ab12", the input contains the
                    // magnet, so nothing is offered.
                    if (trimmed != this.url && !this.url.contains(magnet)) {
                        lastDetectedLink = trimmed
                        this.showAlert(
                            "发现磁力链接",
                            "检测到磁力链接，是否粘贴并直接下载？",
                            "取消",
                            "粘贴下载",
                            rightCallback = {
                                this.url = trimmed
                                this.inputRef.view?.setText(trimmed)

                                this.handleInputLink()
                            },
                        )
                    }
                    return@readText
                }

                val videoUrl = findVideoUrl(trimmed)
                if (videoUrl != null) {
                    // Same duplicate rule for a direct video URL. Accepting the offer copies the
                    // whole clipboard text into the input, and handleInputLink then extracts the
                    // URL from it again.
                    if (trimmed != this.url && !this.url.contains(videoUrl)) {
                        lastDetectedLink = trimmed
                        this.showAlert(
                            "发现视频直链",
                            "检测到 .mp4 视频直链，是否粘贴并直接下载？",
                            "取消",
                            "粘贴下载",
                            rightCallback = {
                                this.url = trimmed
                                this.inputRef.view?.setText(trimmed)

                                this.handleInputLink()
                            },
                        )
                    }
                    return@readText
                }

                val linkResult = UrlExtractor.parseUrl(trimmed)
                // Only links that UrlExtractor both finds and assigns a known platform are offered
                // here.
                if (linkResult.found && linkResult.platform != Platform.UNKNOWN) {
                    // The isNotEmpty guard stops an empty input from counting as already
                    // containing the link, which would happen if linkResult.url were itself empty.
                    if (trimmed != this.url && !(this.url.isNotEmpty() && this.url.contains(
                            linkResult.url,
                        ))
                    ) {
                        lastDetectedLink = trimmed
                        this.showAlert(
                            "发现剪贴板链接",
                            "检测到" + linkResult.platform.label() + "视频链接，是否粘贴并抓取？",
                            "取消",
                            "粘贴抓取",
                            rightCallback = {
                                this.url = trimmed
                                this.inputRef.view?.setText(trimmed)
                                this.handleInputLink()
                            },
                        )
                    }
                    return@readText
                }
            }
        }
    }

    /**
     * Parses the current input afresh on each call; handleInputLink and openTutorialPage both use
     * it.
     */
    fun getCurrentLinkInfo(): UrlParseResult {
        return UrlExtractor.parseUrl(this.url)
    }

    /**
     * Does nothing if the guide is already showing. Otherwise it mounts the guide with guideEnter
     * false and flips it to true after 16 ms.
     */
    private fun showGuideIfNeeded() {
        if (this.guideVisible) return
        this.guideVisible = true
        this.guideEnter = false

        setPagerTimeout(this, 16) { this.guideEnter = true }
    }

    /**
     * Ignored unless the guide is showing. It records the guide as seen and starts the clipboard
     * check that pageDidAppear skipped on the first visit.
     */
    fun completeGuide() {
        if (!this.guideVisible) return
        dismissGuide()
        startClipboardWatch()
    }

    /**
     * Like completeGuide, but it goes to the tutorial page instead of checking the clipboard.
     */
    fun finishGuideAndOpenTutorial() {
        if (!this.guideVisible) return
        dismissGuide()
        this.openTutorialPage()
    }

    /**
     * Writing "1" makes created leave guideNeeded false on later page instances.
     */
    private fun dismissGuide() {
        this.guideVisible = false
        this.guideEnter = false
        bridgeModule.putString("avc_fetch_guide_seen", "1")
    }

    /**
     * Download checks come before the login check, so magnet and .mp4 links work while logged out;
     * only platform grabs call ensureLoggedIn.
     */
    fun handleInputLink() {

        // Takes focus off the input before any alert or navigation.
        this.inputRef.view?.blur()

        // For example, "看 magnet:?xt=urn:btih:ab12 下载" yields "magnet:?xt=urn:btih:ab12", which is
        // downloaded; the rest of the method is skipped.
        findMagnetLink(this.url)?.let {
            this.downloadMagnetLink(it)
            return
        }

        findVideoUrl(this.url)?.let {
            this.downloadVideoLink(it)
            return
        }
        if (!this.ensureLoggedIn()) return
        val result = this.getCurrentLinkInfo()
        // Only found is checked here, so a found link with an UNKNOWN platform still goes to
        // grabUrl, whereas the clipboard watcher offers only known platforms.
        if (!result.found) {
            postEvent("未识别到有效视频链接")
            return
        }
        // Passes the extracted URL, not the whole pasted text.
        grabUrl(this, result.url)
    }

    /**
     * Does nothing when the input is already empty; otherwise it clears both the observable and
     * the native input.
     */
    fun clearInput() {
        if (this.url.isEmpty()) return
        this.url = ""
        this.inputRef.view?.setText("")
    }

    /**
     * Uses the cached config at once when present. Otherwise it loads the config on the Default
     * dispatcher and applies the value in a 0 ms pager timer; a null load keeps the default of 10.
     */
    private fun loadFreeGrabLimit() {
        GlobalConfig.cachedConfig?.let {
            this.freeGrabLimit = parseFreeGrabLimit(it)
            return
        }
        GlobalScope.launch(Dispatchers.Default) {
            GlobalConfig.load()?.let { json ->
                setPagerTimeout(this@FetchPage, 0) {
                    this@FetchPage.freeGrabLimit = parseFreeGrabLimit(json)
                }
            }
        }
    }

    /**
     * Missing "pointsRule" or "freeGrabLimit" gives 10, and negatives are clamped to 0. For
     * example, -3 becomes 0, while 5 stays 5.
     */
    private fun parseFreeGrabLimit(json: JSONObject): Int {
        val points = json.optJSONObject("pointsRule")
        val limit = points?.optInt("freeGrabLimit", 10) ?: 10
        return if (limit < 0) 0 else limit
    }

    /**
     * When logged out, the quota block is hidden at once with no request. Otherwise grabLocalQuote
     * runs on the Default dispatcher and its result is applied in a 0 ms pager timer; a null
     * result hides the block.
     */
    fun refreshQuote() {
        if (!SessionStore.loggedIn) {
            this.quoteVisible = false
            return
        }
        GlobalScope.launch(Dispatchers.Default) {
            val json = AvcApi.grabLocalQuote()
            setPagerTimeout(this@FetchPage, 0) {
                if (json != null) {
                    this@FetchPage.freeRemaining = json.optInt("freeRemaining", 0)
                    this@FetchPage.quotePoints = json.optInt("points", 0)
                    this@FetchPage.quoteVisible = true
                } else {
                    this@FetchPage.quoteVisible = false
                }
            }
        }
    }

    /**
     * Without a cached ad, the user gets a toast and a new preload; the onVideoCached event later
     * enables the button.
     */
    fun claimRewardAd() {
        if (this.rewardReady) {
            // Set before showAd so pageDidAppear can finish the flow if the SDK never reports
            // onClose.
            this.rewardPending = true
            this.rewardVideoModule.showAd()
        } else {
            postEvent("广告加载中，请稍后")
            this.rewardVideoModule.preload()
        }
    }

    /**
     * Launches the claim without waiting for it or reading its result. The quota catches up
     * through the delayed refresh after the ad closes or the page reappears.
     */
    fun claimReward(token: String) {
        // Without a token from the ad SDK a random client id is claimed instead
        val actual = token.ifEmpty { "c-" + Random.nextLong().toString(16) }

        GlobalScope.launch(Dispatchers.Default) {
            AvcApi.rewardClaim(actual)
        }
    }

    /**
     * Reloads the quota and the profile in the background, then ends the refresh animation after a
     * fixed 600 ms, whether or not either request has finished.
     */
    fun onPullRefresh() {

        this.refreshQuote()
        GlobalScope.launch(Dispatchers.Default) {
            SessionStore.fetchProfile()
        }

        setPagerTimeout(this, 600) {
            this.refreshRef?.view?.endRefresh()
        }
    }

    /**
     * Sends the key of the platform parsed from the current input as "platform", so what the
     * tutorial page receives depends on what the user has typed.
     */
    fun openTutorialPage() {
        val params = JSONObject()
        params.put("platform", this.getCurrentLinkInfo().platform.key())
        pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("tutorial", params)
    }
    /**
     * Assigned by the Input ref while body is built. Kotlin throws
     * UninitializedPropertyAccessException if it is read before then, so it is only touched from
     * event handlers and timers that run after the UI exists.
     */
    private lateinit var inputRef: ViewRef<InputView>


    companion object {


        // Anchored at the start and case-insensitive, it needs "magnet:?xt=urn:" followed by two
        // alphanumeric segments. For example, "magnet:?xt=urn:btih:abc123&dn=x" matches, while
        // "magnet:?dn=x" does not.
        private val MAGNET_PATTERN: Regex = Regex(
            "^magnet:\\?xt=urn:[a-z0-9]+:[a-z0-9]+",
            RegexOption.IGNORE_CASE,
        )

        // Clipboard text already offered, shared by all page instances
        private var lastDetectedLink: String = ""

        // Looks only at the first "magnet:" in the text and extends it up to the first whitespace
        // or non-ASCII character (code 128 or above). If that candidate fails the pattern, the
        // result is null even when a later magnet in the text would pass.
        fun findMagnetLink(text: String): String? {
            val idx = text.indexOf("magnet:", ignoreCase = true)
            if (idx < 0) return null

            var end = idx
            while (end < text.length) {
                val c = text[end]
                if (c.isWhitespace() || c.code >= 128) break
                end++
            }
            val candidate = text.substring(idx, end)
            return if (MAGNET_PATTERN.containsMatchIn(candidate)) candidate else null
        }

        fun findVideoUrl(text: String): String? {
            var idx = 0
            while (idx < text.length) {

                val http = text.indexOf("http", idx, ignoreCase = true)
                if (http < 0) return null

                var end = http
                while (end < text.length) {
                    val c = text[end]
                    if (c.isWhitespace() || c.code >= 128) break
                    end++
                }
                val candidate = text.substring(http, end)
                val noQuery = candidate.substringBefore('?').substringBefore('#')
                if ((candidate.startsWith(
                        "http://",
                        ignoreCase = true,
                    ) || candidate.startsWith("https://", ignoreCase = true)) &&
                    noQuery.endsWith(".mp4", ignoreCase = true)
                ) {
                    return candidate
                }
                // Moving past the four letters of "http" keeps indexOf from finding the same
                // occurrence again; the loop ends with null once no "http" remains.
                idx = http + 4
            }
            return null
        }
    }
}
