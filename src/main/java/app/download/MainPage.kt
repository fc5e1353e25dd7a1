/*
 * Hosts the app's three-tab main screen (home, tools, mine) and shows all of it only after privacy
 * consent. On creation the stored consent flag is checked. Until consent is given, only the dialog
 * renders. Once it is given, initAfterConsent reads the runtime environment, loads the user's tool
 * list, subscribes to tool-change and login/logout events and, in a mini-app runtime, fetches
 * remote tab config. Reactive fields such as selectedTab, showHomeTab and tabAnimKey decide which
 * content block, status-bar background and indicator position are shown. selectTab keeps these in
 * step with the paused state in ResultCodes and the bridge's home-hidden flag. Network calls run
 * in GlobalScope coroutines and hand their results back through pager timeouts.
 */
package app.download

import app.ad.BasePager
import app.ad.BridgeModule
import app.ad.BridgeModuleHelper
import app.ad.ResultCodes
import app.ad.buildPopup
import app.ad.setPagerTimeout
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.View
import app.session.ThemeColors
import app.session.SessionStore
import common.appTag
import ak.core.AkCore
import event.EventCenter
import event.EventType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.media2.CacheDbModule
import app.media2.NativeEnvModule
import avc.AvcApi
import avc.DeviceReporter
import avc.GlobalConfig
import avc.ProbeChecker
import avc.ServerEnv
import app.toolbox.buildMineContent
import app.toolbox.buildToolScroller
import app.toolbox.render
import app.audio2.CatalogTool
import app.audio2.VideoToolCatalog
import app.session.AppInfo

/**
 * Most fields are observable, so the attr and vif blocks that read them are re-evaluated when they
 * change; the tab builders receive this page and can reach the internal members.
 */
class MainPage : BasePager() {

    //  0=首页  1=工具箱  2=我的
    internal var selectedTab by observable(0)
    /**
     * Set only in initAfterConsent from NativeEnvModule; in a mini-app runtime the home tab stays
     * hidden until remote config sets showHomeTab.
     */
    internal var isMiniApp by observable(false)
    internal var isOhosRuntime by observable(false)
    internal var isHuaweiChannel by observable(false)
    /**
     * Tool ids in the user's order; when the database returns none, the catalog defaults are used
     * instead.
     */
    internal var myToolIds by observable(listOf<String>())
    /**
     * myToolIds resolved to catalog entries and split into rows of four for the grid.
     */
    internal val myToolRows by observableList<List<CatalogTool>>()
    internal var toolTabIndex by observable(0)
    internal var showHomeTab by observable(false)     // 后台 wxShowHome 控制首页 Tab 显隐
    internal var toolPoints by observable(ToolPointCosts())
    /**
     * Daily free uses; in a mini-app runtime this is replaced by the remote toolFreeDaily value,
     * clamped at zero.
     */
    internal var toolFreeDaily by observable(5)
    /**
     * Passed as the animation key for the tab indicator, so each increment lets the next position
     * change animate.
     */
    internal var tabAnimKey by observable(0)
    internal var tabUserTouched by observable(false)
    /**
     * Bumped on every login and logout event, so views that read it re-render after
     * SessionStore.refresh.
     */
    internal var loginTick by observable(0)
    internal var mineBannerVisible by observable(false)
    /**
     * Bumped after each mine-tab refresh, even when no profile was fetched.
     */
    internal var mineBannerReloadTick by observable(0)
    internal var mineRefreshState by observable(0)
    /**
     * Assigned by the privacy dialog's scroller; resetPrivacyScroll checks isInitialized because
     * its timer may fire before the ref is set.
     */
    internal lateinit var privacyScrollerRef: ViewRef<ScrollerView>
    internal var privacyDialogShow by observable(false)     // 隐私协议弹窗控制
    internal var privacyDialogEnter by observable(false)    // 隐私协议弹窗进入动画状态
    internal var privacyAgreed by observable(false)         // 用户是否已同意隐私协议

    /**
     * Looked up on every access, so each read uses whichever bridge is current at that moment.
     */
    private val storage: BridgeModule
        get() = BridgeModuleHelper.getCurrentBridge()

    // 隐私协议文案：鸿蒙（优量汇 HarmonyOS SDK）与 Android（优量汇、穿山甲）清单不同
    internal val privacyPolicyText: String
        get() = if (isOhosRuntime) {
            "我们仅在您同意后收集：手机号（注册登录，主动输入）、抓取记录与工具处理结果（功能使用时生成，本地保存并同步账号）、图片/音频素材（云端合成时主动上传）、设备型号/系统版本/应用版本/渠道/设备标识（鸿蒙 ODID，用于兼容适配、使用统计与积分鉴权，自动采集；取不到时使用本地随机串）。应用自身不读取 IMEI、Android ID、MAC 地址。\n\n广告 SDK（优量汇 HarmonyOS SDK）在广告请求时读取 OAID、IP、网络状态、设备型号与系统版本、屏幕参数、运营商，用于广告展示、归因与反作弊，频率不超过每 30 分钟 1 次；同意前不初始化、不收集信息，不同意将退出应用；完整收集清单、目的、方式、范围与 SDK 隐私政策见《隐私政策》。"
        } else {
            "我们仅在您同意后收集：手机号（注册登录，主动输入）、抓取记录与工具处理结果（功能使用时生成，本地保存并同步账号）、图片/音频素材（云端合成时主动上传）、设备型号/系统版本/应用版本/渠道/设备标识（Android ID，用于兼容适配、使用统计与积分鉴权，自动采集；取不到时使用本地随机串）。应用自身不读取 IMEI、IMSI、MAC 地址。\n\n广告 SDK（优量汇、穿山甲）在广告请求时读取 OAID、Android ID、IP、网络状态、设备型号与系统版本、应用安装列表、加速度传感器信息（用于识别设备姿态与广告互动，并进行反作弊校验），用于广告展示、归因与反作弊，频率不超过每 30 分钟 1 次；点击「同意并继续」前不初始化任何 SDK、不读取 Android ID 等设备标识，不同意将退出应用；完整收集清单、目的、方式、范围与 SDK 隐私政策见《隐私政策》。"
        }

    /**
     * Icon URIs are resolved once for the class and shared by all page instances.
     */
    companion object {
        val pageTag = appTag()
        fun pageTitle(): String = AppInfo.appName()
        private val homeTabIcon = ImageUri.commonAssets("tab_home.png").toUrl("")
        private val toolsTabIcon = ImageUri.commonAssets("tab_tools.png").toUrl("")
        private val mineTabIcon = ImageUri.commonAssets("tab_mine.png").toUrl("")
        private val homeTabIconActive = ImageUri.commonAssets("tab_home_g.png").toUrl("")
        private val toolsTabIconActive = ImageUri.commonAssets("tab_tools_g.png").toUrl("")
        private val mineTabIconActive = ImageUri.commonAssets("tab_mine_g.png").toUrl("")
    }

    override fun body(): ViewBuilder {
        return {
            buildContainer()
        }
    }

    override fun created() {
        super.created()
        // Consent counts only when the stored value equals "1" exactly; a missing or different
        // value shows the dialog.
        if (storage.getStorage("privacy_agreed_v1") != "1") {
            privacyDialogShow = true
            privacyDialogEnter = false
            // Enter starts false and flips after 16 ms, so the dialog first renders in its hidden
            // state and the change to true can animate in.
            setPagerTimeout(16) { enablePrivacyDialogEnter() }
            // After the entry animation has had time to run, the policy scroller is returned to
            // its top.
            setPagerTimeout(320) { resetPrivacyScroll() }
        } else {
            privacyAgreed = true
            initAfterConsent()
        }
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        // Handles a stored "1" that this instance has not yet acted on; once privacyAgreed is
        // true, later appearances skip this block and do not repeat initialization.
        if (!privacyAgreed && storage.getStorage("privacy_agreed_v1") == "1") {
            privacyDialogEnter = false
            privacyDialogShow = false
            privacyAgreed = true
            initAfterConsent()
        }
    }

    // 同意隐私协议后才读取环境信息、加载工具与订阅登录事件
    private fun initAfterConsent() {
        ServerEnv.initialize(this)
        val env = getPager().acquireModule<NativeEnvModule>("NativeEnvModule")
        // The three environment flags must be set before reloadMyTools, because both the default
        // tool ids and the catalog filter depend on them.
        isMiniApp = env.isMiniApp()
        isOhosRuntime = env.isOhos()
        isHuaweiChannel = env.getChannel().equals("huawei", ignoreCase = true)
        // A mini-app starts on the tools tab because showHomeTab defaults to false until remote
        // config arrives.
        if (isMiniApp) {
            selectedTab = 1
        }
        reloadMyTools()
        // Every later "myTools.changed" event re-queries the database and rebuilds the rows.
        EventCenter.addCustomListener("myTools.changed") { reloadMyTools() }
        ProbeChecker.attach(this)
        if (isMiniApp) {
            loadRemoteTabConfig()
        }
        SessionStore.refresh()
        if (SessionStore.loggedIn) {
            GlobalScope.launch(Dispatchers.Main) { SessionStore.fetchProfile() }
        }
        // Applies to the initial tab what selectTab applies on each switch: off home, ResultCodes
        // is paused and the bridge is told home is hidden.
        val offHome = selectedTab != 0
        ResultCodes.setPaused(offHome)
        getPager().acquireModule<BridgeModule>("HRBridgeModule").setHomeHidden(offHome)
        // On login the session is refreshed, loginTick bumped, the profile fetched asynchronously,
        // the device reported, and the remote dialog check re-run with afterLogin true.
        EventCenter.addListener(EventType.CoreLogin) {
            SessionStore.refresh()
            loginTick++
            GlobalScope.launch(Dispatchers.Main) { SessionStore.fetchProfile() }
            DeviceReporter.report()
            checkRemoteDialog(true)
        }
        // Logout only refreshes the session and bumps loginTick; no profile fetch, report or
        // dialog check follows.
        EventCenter.addListener(EventType.CoreLogout) {
            SessionStore.refresh()
            loginTick++
        }
        DeviceReporter.report()
        checkRemoteDialog(false)
    }

    private fun reloadMyTools() {
        // The result arrives in a callback, so myToolIds and myToolRows change when the query
        // completes, not when this method returns.
        getPager().acquireModule<CacheDbModule>("NativeSQLiteModule").queryMyTools { ids ->
            myToolIds = if (ids.isEmpty()) VideoToolCatalog.defaultToolIds(isOhosRuntime, isHuaweiChannel) else ids
            // Ids missing from the filtered catalog are dropped by mapNotNull; for example, six
            // ids with one unknown give five tools, in rows of 4 and 1.
            val tools = VideoToolCatalog.filterTools(isMiniApp, isOhosRuntime)
            // 按已选 id 顺序取出工具，每行 4 个
            myToolRows.diffUpdate(myToolIds.mapNotNull { id -> tools.firstOrNull { it.id == id } }.chunked(4))
        }
    }

    // ==================== UI ====================

    private fun ViewContainer<*, *>.buildContainer() {
        View {
            buildContent()
        }
        View {
            buildStatusBarOverlay()
        }
        View {
            buildDivider()
        }
        View {
            buildTabBar()
        }
        // The popup and the privacy dialog are added after all page layers.
        buildPopup(this@MainPage)
        renderPrivacyDialog(this@MainPage)
    }

    private fun DivView.buildDivider() {
        attr {
            styleDivider()
        }
    }

    private fun DivAttr.styleDivider() {
        height(0.5f)
        backgroundColor(Color(0xFFECEDF1L))
    }

    private fun DivView.buildTabBar() {
        attr {
            styleTabBar()
        }
        // The indicator is added before the tab items, so the items are laid out over it.
        View {
            buildTabIndicator()
        }
        // Only the home item passes true as its final argument.
        renderTabItem(this@MainPage, 0, "首页", homeTabIcon, homeTabIconActive, true)
        renderTabItem(this@MainPage, 1, "工具", toolsTabIcon, toolsTabIconActive)
        renderTabItem(this@MainPage, 2, "我的", mineTabIcon, mineTabIconActive)
        attr {
            animateIndicator()
        }
    }

    private fun DivAttr.styleTabBar() {
        height(64f)
        flexDirectionRow()
        backgroundColor(ThemeColors.surface)
    }

    private fun checkRemoteDialog(afterLogin: Boolean) {
        // ProbeChecker decides whether a dialog is needed and supplies its texts and right-button
        // action; display is then delayed 300 ms through showConfirmDialog.
        ProbeChecker.check(afterLogin) { title, message, leftBtn, rightBtn, onRight ->
            showConfirmDialog(title, message, leftBtn, rightBtn, onRight)
        }
    }

    private fun showConfirmDialog(title: String, message: String, leftBtn: String, rightBtn: String, onRight: (() -> Unit)?) {
        setPagerTimeout(300) { showDialogNow(title, message, leftBtn, rightBtn, onRight) }
    }

    private fun DivView.buildTabIndicator() {
        attr {
            styleTabIndicator()
        }
    }

    private fun showDialogNow(title: String, message: String, leftBtn: String, rightBtn: String, onRight: (() -> Unit)?) {
        showAlert(title, message, leftBtn, rightBtn, rightCallback = onRight)
    }

    private fun DivAttr.styleTabIndicator() {
        // 用滑动胶囊指示当前选中 Tab，配合 translate 在各 tab 之间切换
        val tabCount = if (isHomeTabAvailable()) 3f else 2f
        // With a 375-wide page and three tabs, tabWidth is 125, and the left offset 125/2 - 52 =
        // 10.5 centres the 104-wide capsule under the first tab.
        val tabWidth = pagerData.pageViewWidth / tabCount
        val indicatorSize = 104f
        // Maps selectedTab to its visual slot, which differs when the home tab is hidden.
        val t = adjustTabIndex(selectedTab)
        positionAbsolute()
        size(indicatorSize, 54f)
        top(5f)
        left(tabWidth / 2 - indicatorSize / 2)
        borderRadius(27f)
        backgroundColor(Color(0x142B8CFFL))
        // The offset t * tabWidth is divided by indicatorSize, expressing it in multiples of the
        // capsule's own width; with t = 2 above this is 250/104, about 2.40.
        transform(Translate((t * tabWidth) / indicatorSize))
    }

    private fun DivAttr.animateIndicator() {
        // 胶囊位移带缓动动画，切换 Tab 时柔顺过渡
        animate(Animation.easeInOut(0.28f), tabAnimKey)
    }

    private fun DivView.buildContent() {
        attr {
            styleContent()
        }
        // Each condition also requires privacyAgreed, so no tab content is built before consent.
        vif({ isHomeContentVisible() }) { buildHomeContent() }
        vif({ isToolsContentVisible() }) { buildToolsContent() }
        vif({ isMineContentVisible() }) { buildMineTab() }
    }

    private fun DivAttr.styleContent() {
        flex(1f)
        paddingTop(pagerData.statusBarHeight)
        backgroundColor(ThemeColors.background)
    }

    // ==================== 首页 ====================

    private fun isHomeContentVisible() = privacyAgreed && selectedTab == 0 && isHomeTabAvailable()
    private fun ConditionView.buildHomeContent() {
        render(this@MainPage)
    }

    // ==================== 工具箱 ====================

    private fun isToolsContentVisible() = privacyAgreed && selectedTab == 1
    private fun ConditionView.buildToolsContent() {
        buildToolScroller(this@MainPage)
    }

    private fun isMineContentVisible() = privacyAgreed && selectedTab == 2
    private fun ConditionView.buildMineTab() {
        buildMineContent(this@MainPage)
    }

    // ==================== StatusBar Overlay ====================

    private fun DivView.buildStatusBarOverlay() {
        attr {
            styleStatusBarOverlay()
        }
    }

    private fun DivAttr.styleStatusBarOverlay() {
        positionAbsolute()
        top(0f)
        left(0f)
        right(0f)
        height(pagerData.statusBarHeight)
        // Home and mine get a diagonal gradient behind the status bar; the tools tab gets a flat
        // fill in the page background colour.
        if (selectedTab == 0 || selectedTab == 2) {
            backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(ThemeColors.gradientStart, 0f),
                ColorStop(ThemeColors.gradientMiddle, 0.6f),
                ColorStop(ThemeColors.gradientEnd, 1f)
            )
        } else {
            backgroundLinearGradient(
                Direction.TO_RIGHT,
                ColorStop(ThemeColors.background, 0f),
                ColorStop(ThemeColors.background, 1f)
            )
        }
    }

    // ==================== 隐私协议弹窗 ====================

    private fun enablePrivacyDialogEnter() {
        privacyDialogEnter = true
    }

    private fun resetPrivacyScroll() {
        if (::privacyScrollerRef.isInitialized) {
            privacyScrollerRef.view?.setContentOffset(0f, 0f, false)
        }
    }

    private fun onPrivacyEnterDone() {
        // Runs 200 ms after agreeing; the dialog is removed only if enter is still false, so one
        // that re-entered in that window stays.
        if (!privacyDialogEnter) privacyDialogShow = false
    }

    internal fun onPrivacyAgree() {
        // The flag is stored first, so the next created or pageDidAppear check finds consent.
        storage.setStorage("privacy_agreed_v1", "1")
        privacyDialogEnter = false
        // Setting enter to false plays the exit; the view itself is dropped 200 ms later in
        // onPrivacyEnterDone.
        setPagerTimeout(200) { onPrivacyEnterDone() }
        privacyAgreed = true
        initAfterConsent()
    }

    /**
     * Nothing is stored on decline, so the dialog appears again on the next launch.
     */
    internal fun onPrivacyDisagree() {
        storage.exitApp()
    }

    internal fun openFetchPage() {
        getPager().acquireModule<RouterModule>("KRRouterModule").openPage("fetch", JSONObject())
    }

    internal fun openLoginPage() {
        getPager().acquireModule<RouterModule>("KRRouterModule").openPage("login", JSONObject())
    }

    internal fun selectTab(index: Int) {
        // 首页不可用时回退到工具 Tab
        val safeIndex = if (index == 0 && !isHomeTabAvailable()) 1 else index
        selectedTab = safeIndex
        tabAnimKey++   // 每次切换 Tab 都刷新动画键，驱动胶囊位移
        ResultCodes.setPaused(safeIndex != 0)
        getPager().acquireModule<BridgeModule>("HRBridgeModule").setHomeHidden(safeIndex != 0)
        if (safeIndex == 2 && SessionStore.loggedIn) {
            GlobalScope.launch(Dispatchers.Main) { SessionStore.fetchProfile() }  // 切换到我的页时刷新用户资料
        }
    }

    /**
     * With home hidden, selectedTab 2 maps to slot 1 and 1 maps to slot 0; index 0 is left as is.
     */
    private fun adjustTabIndex(i: Int): Int = if (!isHomeTabAvailable() && i != 0) i - 1 else i

    /**
     * Outside a mini-app runtime home is always available; inside one, only after remote config
     * enables it.
     */
    internal fun isHomeTabAvailable() = !isMiniApp || showHomeTab

    private fun loadRemoteTabConfig() {
        GlobalScope.launch(Dispatchers.Main) {
            val cfg = GlobalConfig.load()
            // If config or keys are missing, home stays hidden, every point cost is 0 and five
            // free uses per day remain.
            val show = cfg?.optBoolean("wxShowHome", false) ?: false
            val pts = cfg?.optJSONObject("toolPoints")
            val points = ToolPointCosts(
                pts?.optInt("audio", 0) ?: 0,
                pts?.optInt("watermark", 0) ?: 0,
                pts?.optInt("md5", 0) ?: 0,
                pts?.optInt("resize", 0) ?: 0,
                pts?.optInt("image2video", 0) ?: 0
            )
            val freeDaily = cfg?.optInt("toolFreeDaily", 5) ?: 5
            // The parsed values are applied from a pager timeout rather than directly inside the
            // coroutine.
            setPagerTimeout(0) { applyTabConfig(show, points, freeDaily) }
        }
    }

    private fun applyTabConfig(show: Boolean, pts: ToolPointCosts, freeDaily: Int) {
        showHomeTab = show
        toolPoints = pts
        toolFreeDaily = if (freeDaily < 0) 0 else freeDaily
        // The tab count can change with show, so the indicator's animation key is bumped.
        tabAnimKey++
        if (!show) {
            // When home is hidden, leave it if it is selected; when shown, jump to home unless
            // tabUserTouched is set.
            if (selectedTab == 0) selectTab(1)
        } else if (!tabUserTouched) {
            selectTab(0)
        }
    }

    /**
     * 「我的」下拉刷新：已登录时拉取用户资料，3 秒后结束刷新。
     */
    internal fun doMineRefresh(refresh: RefreshView) {
        GlobalScope.launch(Dispatchers.Main) {
            // Stays null when logged out, so applyProfileAndBump then only bumps the banner tick.
            var profileData: JSONObject? = null
            if (SessionStore.loggedIn) {
                profileData = AvcApi.profile()
            }
            val logger2 = AkCore.getExtensionModule()
            if (logger2 != null) {
                // Logged only when the extension module exists, with the profile cut to its first
                // 200 characters.
                logger2.d("MainPage", "doMineRefresh: loggedIn=${SessionStore.loggedIn}, profileData=${profileData?.toString()?.take(200) ?: "null"}")
            }
            setPagerTimeout(0) { applyProfileAndBump(profileData) }
            // The 3-second timer starts after the profile call returns, so the spinner lasts for
            // the fetch time plus three seconds.
            setPagerTimeout(3000) { refresh.endRefresh() }
        }
    }

    private fun applyProfileAndBump(profileData: JSONObject?) {
        if (profileData != null) SessionStore.applyProfile(profileData)
        // Bumped whether or not a profile came back.
        mineBannerReloadTick++
    }

    // Names the tab contents (app.toolbox) and VideoToolCatalog read these flags under.
    internal val ohosRuntime get() = isOhosRuntime
    internal val huaweiChannel get() = isHuaweiChannel
    /**
     * Returns the channel flag, not isOhosRuntime.
     */
    internal val isHarmonyChannel get() = isHuaweiChannel
    internal val miniAppRuntime get() = isMiniApp
}
