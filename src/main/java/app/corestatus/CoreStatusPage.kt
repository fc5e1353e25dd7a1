/*
 * Shows the grab core state, the rootfs and script versions, the proot, initialization and
 * browser-engine flags, and lets the user force a reload. Static facts come from
 * NativeChromeModule in refreshInfo, while the live state arrives through watchRootfs only between
 * pageDidAppear and pageDidDisappear. Every module callback is applied through setPagerTimeout(0)
 * before it touches observables, and those observables drive the status text, the dot color, the
 * info rows and the warning line. A reload sets reloading, and only a failed reload call or a
 * later status of 2 or 3 from the watch clears it, so the button cannot start a second reload in
 * between.
 */
package app.corestatus

import app.ad.BasePager
import app.ad.buildPopup
import app.ad.setPagerTimeout
import app.media2.NativeChromeModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * 抓取核心管理（route "grabCoreManager"）：显示抓取核心的状态、版本与支持情况，可手动重载。
 * Core states from rootfsWatch: 0 preparing, 1 shown, 2 finished (probe = needs reload), 3 ready.
 */
class CoreStatusPage : BasePager() {
    /**
     * Created lazily on first use, which is the first refreshInfo call in created.
     */
    private val chrome by lazy { acquireModule<NativeChromeModule>("NativeChromeModule") }

    /**
     * Stays -1 until the first watch callback, which shows the waiting text and the accent color.
     */
    private var coreState by observable(-1)          // -1 未知（尚未回调）
    private var coreMsg by observable("")
    /**
     * Holds the probe flag of the latest status; true marks state 2 as a failure and shows the
     * warning line.
     */
    private var needReload by observable(false)
    /**
     * Guards reload against repeat taps and dims the button while set.
     */
    private var reloading by observable(false)
    private var rootfsVersion by observable("")
    private var scriptVersion by observable("")
    private var prootSupported by observable(false)
    private var rootfsInitialized by observable(false)
    private var chromeSupported by observable(false)
    private var chromeMsg by observable("")

    override fun created() {
        super.created()
        refreshInfo()
    }

    /**
     * Subscribes each time the page appears; pageDidDisappear unsubscribes, so statuses sent while
     * the page is hidden are never applied.
     */
    override fun pageDidAppear() {
        super.pageDidAppear()
        // Status is received only while the page is visible, as on the grab task page.
        chrome.watchRootfs { state, msg, probe -> setPagerTimeout(0) { applyStatus(state, msg, probe) } }
    }

    override fun pageDidDisappear() {
        super.pageDidDisappear()
        chrome.unwatchRootfs()
    }

    /**
     * Reads the versions and the two flags synchronously; the browser-engine check answers later
     * through its callback.
     */
    private fun refreshInfo() {
        rootfsVersion = chrome.getRootfsVersion()
        scriptVersion = chrome.getGrabScriptVersion()
        prootSupported = chrome.isProotSupported()
        rootfsInitialized = chrome.isRootfsInitialized()
        chrome.checkChromeSupported { ok, msg ->
            setPagerTimeout(0) {
                chromeSupported = ok
                chromeMsg = msg
            }
        }
    }

    /**
     * Only states 2 and 3 end a reload and re-read the versions and flags, which may have changed;
     * states 0 and 1 update only the text and flags.
     */
    private fun applyStatus(state: Int, msg: String, probe: Boolean) {
        coreState = state
        coreMsg = msg
        needReload = probe
        // A finished or ready core has new versions and flags to show.
        if (state == 2 || state == 3) {
            reloading = false
            refreshInfo()
        }
    }

    /**
     * A successful reload call leaves reloading true; the watch status that follows ends it
     * through applyStatus.
     */
    private fun reload() {
        if (reloading) return
        reloading = true
        coreMsg = "正在重载抓取核心…"
        chrome.reloadRootfs(true) { code, msg ->
            setPagerTimeout(0) {
                // Only a non-zero code is handled here, with a default message when the module
                // sends none.
                if (code != 0) {
                    reloading = false
                    coreMsg = msg.ifEmpty { "重载失败，请稍后重试" }
                }
            }
        }
    }

    /**
     * State 2 is shown as a failure when probe asked for a reload or proot is unsupported, and as
     * ready otherwise; for example (2, probe false, proot supported) reads "核心已就绪".
     */
    private fun statusText(): String = when (coreState) {
        0 -> "核心加载中"
        1 -> "核心加载成功"
        2 -> if (needReload || !prootSupported) "核心加载失败" else "核心已就绪"
        3 -> "核心正常"
        else -> "等待核心状态…"
    }

    /**
     * Uses the same rule as statusText, so the success color goes with states 1 and 3 and with a
     * successful state 2, and the error color with a failed one.
     */
    private fun statusColor(): Color = when (coreState) {
        1, 3 -> Color(0xFF3BA776)
        2 -> if (needReload || !prootSupported) Color(0xFFE65A4F) else Color(0xFF3BA776)
        else -> ThemeColors.accent()
    }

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
                    attr { height(52f); backgroundColor(ThemeColors.surface()); flexDirectionRow(); alignItemsCenter() }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                        }
                        event { click { ctx.closePage() } }
                    }
                    Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("核心管理") } }
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(20f); borderRadius(16f)
                            backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.cardShadow())
                        }
                        Row {
                            attr { flexDirectionRow(); alignItemsCenter() }
                            // The dot color and the label next to it both come from coreState,
                            // needReload and prootSupported.
                            View { attr { size(10f, 10f); borderRadius(5f); marginRight(10f); backgroundColor(ctx.statusColor()) } }
                            Text { attr { fontSize(16f); fontWeightBold(); color(ThemeColors.textPrimary()); text(ctx.statusText()) } }
                        }
                        Text {
                            attr {
                                marginTop(8f); fontSize(12f); lineHeight(18f); color(ThemeColors.textSecondary())
                                // An empty coreMsg falls back to a short description of the core.
                                text(ctx.coreMsg.ifEmpty { "抓取核心用于在本机解析视频链接，首次使用需准备环境。" })
                            }
                        }
                    }
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.cardShadow())
                        }
                        // Empty versions read as not installed, and an unavailable browser engine
                        // shows the module's message when it sent one.
                        infoRow("核心版本") { ctx.rootfsVersion.ifEmpty { "未安装" } }
                        infoRow("抓取脚本版本") { ctx.scriptVersion.ifEmpty { "未安装" } }
                        infoRow("运行环境") { if (ctx.prootSupported) "支持" else "不支持" }
                        infoRow("核心初始化") { if (ctx.rootfsInitialized) "已完成" else "未完成" }
                        infoRow("浏览器内核") { if (ctx.chromeSupported) "可用" else ctx.chromeMsg.ifEmpty { "不可用" } }
                    }
                    View {
                        attr { margin(16f); marginTop(0f) }
                        Button {
                            attr {
                                flex(1f); height(50f); borderRadius(25f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM,
                                    ColorStop(ThemeColors.gradientStart(), 0f),
                                    ColorStop(ThemeColors.gradientEnd(), 1f),
                                )
                                // Dimming is only visual; a tap during a reload still reaches
                                // reload, which returns at once.
                                opacity(if (ctx.reloading) 0.5f else 1f)
                                titleAttr {
                                    text(if (ctx.reloading) "重载中…" else "重新加载核心")
                                    fontSize(16f); color(ThemeColors.surface()); fontWeightBold()
                                }
                            }
                            event { click { ctx.reload() } }
                        }
                    }
                    // The warning line is in the tree only while needReload is true.
                    vif({ ctx.needReload }) {
                        Text {
                            attr {
                                margin(16f); marginTop(0f); fontSize(12f); color(Color(0xFFE65A4F)); textAlignCenter()
                                text("核心状态异常，建议重新加载")
                            }
                        }
                    }
                }
                buildPopup(this, ctx)
            }
        }
    }

    /** One label/value line; value is read in attr so it follows the observables. */
    private fun ViewContainer<*, *>.infoRow(label: String, value: () -> String) {
        // Label on the left, value right-aligned and taking the remaining width.
        Row {
            attr { paddingTop(10f); paddingBottom(10f); flexDirectionRow(); alignItemsCenter() }
            Text { attr { fontSize(13f); color(ThemeColors.textSecondary()); text(label) } }
            Text { attr { marginLeft(16f); flex(1f); fontSize(13f); color(ThemeColors.textPrimary()); textAlignRight(); text(value()) } }
        }
    }
}
