/*
 * Base page that the app's pages extend: it holds reactive state for a loading overlay and a
 * single alert dialog, and registers the native modules that acquireModule looks up by name. Views
 * read the observable fields, and the show and hide methods write them. showAlert and dismissAlert
 * share the alertEnter flag through timers, so a dismiss followed quickly by a new alert leaves
 * the dialog visible. nightMode is read once from the page params at creation and then follows
 * themeDidChanged.
 */
package app.ad

import ak.core.AkCoreModule
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import app.media2.CacheDbModule
import app.media2.FFmpegModule
import app.media2.FileModule
import app.media2.ModelModule
import app.media2.NativeChromeModule
import app.media2.NativeDeviceModule
import app.media2.NativeEnvModule
import app.media2.NativeMediaModule
import app.media2.PayModule
import app.media2.PermissionModule
import app.media2.RewardVideoAdModule
import app.media2.TorrentModule
import app.session.SessionStore

abstract class BasePager : Pager() {
    /**
     * Null means not yet read. isNightMode fills it on first use, and theme changes overwrite it.
     */
    var nightMode by observable<Boolean?>(ObservableThreadSafetyMode.NONE, null)
    internal var loadingShow by observable(ObservableThreadSafetyMode.NONE, false)
    internal var loadingText by observable(ObservableThreadSafetyMode.NONE, "加载中...")
    /**
     * alertShow controls whether the dialog exists, and alertEnter switches on a few milliseconds
     * later. Both use NONE thread safety, so write them from the page's own thread.
     */
    internal var alertShow by observable(ObservableThreadSafetyMode.NONE, false)
    internal var alertEnter by observable(ObservableThreadSafetyMode.NONE, false)
    internal var alertTitle by observable(ObservableThreadSafetyMode.NONE, "提示")
    internal var alertMessage by observable(ObservableThreadSafetyMode.NONE, "")
    internal var alertLeftBtn by observable(ObservableThreadSafetyMode.NONE, "取消")
    internal var alertRightBtn by observable(ObservableThreadSafetyMode.NONE, "确定")
    internal var alertDismissOnMask by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * Only showAlert writes these. Each call replaces both, and a callback left out becomes null.
     */
    var leftCallback: (() -> Unit)? = null
        private set
    var rightCallback: (() -> Unit)? = null
        private set

    override fun created() {
        super.created()
        // Runs once at creation so nightMode is filled from the page params.
        isNightMode()
        // Runs after isNightMode, so nightMode is already set when the result is sent.
        bridgeModule.sendResult(true)
    }

    /**
     * Each key is the name that acquireModule uses, so renaming a key breaks every lookup that
     * uses the old name.
     */
    override fun createExternalModules(): Map<String, Module> = hashMapOf(
        "HRBridgeModule" to BridgeModule(),
        "NativeRewardVideoADModule" to RewardVideoAdModule(),
        "NativeFFmpegModule" to FFmpegModule(),
        "NativeMediaModule" to NativeMediaModule(),
        "NativeFileModule" to FileModule(),
        "NativePermissionModule" to PermissionModule(),
        "NativeEnvModule" to NativeEnvModule(),
        "NativeSQLiteModule" to CacheDbModule(),
        "NativeChromeModule" to NativeChromeModule(),
        "NativePayModule" to PayModule(),
        "AkCoreModule" to AkCoreModule(),
        "NativeDeviceModule" to NativeDeviceModule(),
        "NativeTorrentModule" to TorrentModule(),
        "NativeModelModule" to ModelModule(),
    )

    override fun debugUIInspector(): Boolean = false

    fun isNetworkAvailable(): Boolean {
        return acquireModule<NativeEnvModule>("NativeEnvModule").isMiniApp()
    }

    override fun isNightMode(): Boolean {
        // The initial mode comes from the page params on first use
        if (nightMode == null) {
            nightMode = pageData.params.optBoolean("isNightMode")
        }
        // Cannot be null here, because the branch above fills nightMode when it is unset.
        return nightMode!!
    }

    /**
     * Returns false and shows a login prompt when there is no session, so callers should stop when
     * it returns false. Tapping "去登录" opens the "login" page with empty params.
     */
    fun ensureLoggedIn(): Boolean {
        if (SessionStore.loggedIn) {
            return true
        }
        showAlert(
            title = "请先登录",
            message = "登录后才能使用视频工具",
            leftBtnTitle = "取消",
            rightBtnTitle = "去登录",
            rightCallback = {
                acquireModule<RouterModule>("KRRouterModule").openPage("login", JSONObject())
            }
        )
        return false
    }

    fun showToast(content: String) {
        bridgeModule.showToast(content)
    }

    fun showLoading(text: String = "加载中...") {
        loadingText = text
        loadingShow = true
    }

    fun hideLoading() {
        loadingShow = false
    }

    fun postEvent(content: String) {
        bridgeModule.dispatchEvent(content)
    }
    fun closePage() {
        // Sends the close result before asking the router to close the page.
        bridgeModule.sendResult(ResultCodes.closeResult())
        acquireModule<RouterModule>("KRRouterModule").closePage()
    }

    override fun themeDidChanged(data: JSONObject) {
        super.themeDidChanged(data)
        nightMode = data.optBoolean("isNightMode")
    }

    /**
     * leftBtnTitle defaults to "", unlike the field's "取消", so an alert shows no left label unless
     * a caller passes one.
     */
    fun showAlert(
        title: String,
        message: String,
        leftBtnTitle: String = "",
        rightBtnTitle: String = "确定",
        dismissOnMask: Boolean = false,
        leftCallback: (() -> Unit)? = null,
        rightCallback: (() -> Unit)? = null
    ) {
        alertTitle = title
        alertMessage = message
        alertLeftBtn = leftBtnTitle
        alertRightBtn = rightBtnTitle
        alertDismissOnMask = dismissOnMask
        this.leftCallback = leftCallback
        this.rightCallback = rightCallback
        alertShow = true
        alertEnter = false
        // Shows the dialog in the "not entered" state first, then sets alertEnter on a 16 ms
        // timer, so the view sees the two states as separate changes.
        setPagerTimeout(16) {
            alertEnter = true
        }
    }

    fun dismissAlert() {
        alertEnter = false
        // Example: dismissAlert at 0 ms, then showAlert at 50 ms, sets alertEnter true at 66 ms.
        // The check at 200 ms finds it true and leaves alertShow on.
        setPagerTimeout(200) {
            // Hide only if the alert was not shown again in the meantime
            if (!alertEnter) {
                alertShow = false
            }
        }
    }

    /**
     * Changes only the text and does not open the overlay, unlike showLoading.
     */
    fun setLoadingText(text: String) {
        loadingText = text
    }

    companion object
}
