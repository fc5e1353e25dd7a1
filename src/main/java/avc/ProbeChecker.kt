/*
 * Runs a startup probe on a background coroutine. It reads the local version code, package name,
 * platform, and the Chrome container and script versions from native modules, sends them to
 * AvcApi.probe, and acts on the returned JSON. It first writes a 0/1 outdated flag through the
 * bridge module. After login it may show the first notice. Otherwise, or when that notice repeats,
 * it may show an update prompt at most once per process. All UI goes through the caller's onPrompt
 * callback, and native modules are looked up from the current pager at each use, with failures
 * falling back to defaults.
 */
package avc

import ak.core.AkCore
import app.ad.BridgeModule
import app.media2.NativeChromeModule
import app.media2.NativeEnvModule
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 启动探测：拉取版本与 notices，落后时按平台提示更新，并同步 App 落后标记。
 */
object ProbeChecker {

    // 一次 App 启动内最多弹一次更新提示
    private var updatePrompted = false
    // 上次弹出的通知（标题|内容），用于去重
    private var lastPromptKey = ""

    /**
     * onPrompt is invoked from inside the Dispatchers.IO coroutine, not on the caller's thread;
     * its third argument is a skip label, left empty when skipping is not offered, and its last is
     * the button action or null.
     */
    fun check(afterLogin: Boolean, onPrompt: (title: String, content: String, hint: String, btn: String, action: (() -> Unit)?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Any lookup or cast failure yields 0, which later disables the outdated
                // comparison.
                val versionCode = try {
                    (PagerManager.getCurrentPager().acquireModule("NativeEnvModule") as NativeEnvModule).getVersionCode()
                } catch (_: Throwable) { null } ?: 0
                val pkg = try {
                    (PagerManager.getCurrentPager().acquireModule("NativeEnvModule") as NativeEnvModule).getPackageName()
                } catch (_: Throwable) { null } ?: ""
                val platform = resolvePlatform()
                // Chrome 容器（rootfs）版本号与抓取脚本版本号；获取失败时为空
                val rootfsVersion = try {
                    (PagerManager.getCurrentPager().acquireModule("NativeChromeModule") as NativeChromeModule).getRootfsVersion()
                } catch (_: Throwable) { null } ?: ""
                val scriptVersion = try {
                    (PagerManager.getCurrentPager().acquireModule("NativeChromeModule") as NativeChromeModule).getGrabScriptVersion()
                } catch (_: Throwable) { null } ?: ""

                val result = AvcApi.probe(pkg, platform, versionCode, rootfsVersion, scriptVersion)
                if (!result.isSuccess) { logMessage("探测失败: 接口返回非成功状态"); return@launch }
                // A successful response without data ends the probe without touching the outdated
                // flag.
                val data = result.data ?: return@launch

                val app = data.optJSONObject("app")
                logMessage("探测成功: afterLogin=$afterLogin hasUpdate=${app?.optBoolean("hasUpdate") ?: false} force=${app?.optBoolean("forceUpdate") ?: false}")
                // 本机版本与最新版本比较，结果同步为 App 落后标记
                val latest = app?.optJSONObject("latest")
                val latestCode = latest?.optInt("versionCode") ?: 0
                // Both codes must be known: local 120 and latest 125 gives true, but a local 0 or
                // a missing latest versionCode always gives false.
                val outdated = latestCode > 0 && versionCode > 0 && latestCode > versionCode
                logMessage("版本比较: 本机=$versionCode 最新=$latestCode 落后=$outdated")
                markAppOutdated(outdated)

                // When afterLogin is false, notices are ignored; a notice that was shown
                // suppresses the update prompt for this probe, while a repeated notice returns
                // false so the update check still runs.
                if (afterLogin && showNoticeOnce(data, onPrompt)) return@launch

                if (app == null) return@launch
                if (app.optBoolean("hasUpdate") && !updatePrompted) {
                    // Set before showing, so later probes in the same process skip the prompt even
                    // if the user dismisses it or no prompt ends up shown.
                    updatePrompted = true
                    showUpdateNotice(app, onPrompt)
                } else if (app.optBoolean("hasUpdate")) {
                    logMessage("跳过更新提示: 本次启动已提示过")
                }
            } catch (t: Throwable) {
                logMessage("探测失败: " + t.message)
            }
        }
    }

    /** 通过桥接模块同步 App 是否落后于最新版本的标记 */
    private fun markAppOutdated(outdated: Boolean) {
        try {
            val bridge = PagerManager.getCurrentPager().acquireModule<BridgeModule>("HRBridgeModule")
            // The bridge stores a string, so readers of avc_app_outdated must compare against "1".
            bridge.setValue("avc_app_outdated", if (outdated) "1" else "0")
        } catch (t: Throwable) {
            logMessage("同步版本落后标记失败: " + t.message)
        }
    }

    /** 按平台弹出更新提示；Android 端在应用内下载安装 */
    private fun showUpdateNotice(app: JSONObject, onPrompt: (String, String, String, String, (() -> Unit)?) -> Unit) {
        val latest = app.optJSONObject("latest") ?: return
        val versionName = latest.optString("versionName")
        val changelog = latest.optString("changelog")
        val downloadUrl = latest.optString("downloadUrl")
        val forceUpdate = app.optBoolean("forceUpdate")

        val sb = StringBuilder()
        // With versionName 2.3.0, changelog "Fixes" and a forced update, the message has three
        // lines: the version, "Fixes", then the forced-update warning.
        sb.append("最新版本：v").append(if (versionName.isEmpty()) "未知" else versionName)
        if (changelog.isNotEmpty()) sb.append("\n").append(changelog)
        if (forceUpdate) sb.append("\n本次为强制更新，请尽快升级")
        val message = sb.toString()

        // Without a URL, every platform gets only an acknowledgement button with no action.
        if (downloadUrl.isEmpty()) {
            logMessage("更新提示(无下载地址): version=$versionName")
            onPrompt("发现新版本", message, "", "知道了", null)
            return
        }

        val md5 = latest.optString("md5")
        logMessage("更新提示: version=$versionName code=${latest.optInt("versionCode")} force=$forceUpdate md5=${md5.ifEmpty{"<none>"}} url=$downloadUrl")

        // 非 Android 平台：打开下载地址
        if (resolvePlatform() != "android") {
            // A forced update passes an empty skip label, so the user cannot decline.
            onPrompt("发现新版本", message, if (forceUpdate) "" else "跳过",
                "立即更新") { openDownloadUrl(downloadUrl) }
            return
        }

        // Android 端：应用内下载并安装，下载交给原生模块
        if (forceUpdate) {
            // 强制更新：自动开始下载，并提供「重新下载」
            onPrompt("发现新版本",
                "$message\n\n安装包正在自动下载，完成后请确认安装",
                "", "重新下载") { downloadApk(downloadUrl, md5) }
            logMessage("强制更新: 开始自动下载")
            // The download starts right after the prompt, without waiting for the user; the
            // prompt's button starts the same download again.
            downloadApk(downloadUrl, md5)
        } else {
            onPrompt("发现新版本",
                "$message\n\n点击「立即更新」将在应用内下载安装包",
                "跳过", "立即更新") { downloadApk(downloadUrl, md5) }
        }
    }

    /** 弹出首条通知，内容与上次相同则跳过；已弹出返回 true */
    private fun showNoticeOnce(data: JSONObject, onPrompt: (String, String, String, String, (() -> Unit)?) -> Unit): Boolean {
        val notice = firstNotice(data) ?: return false
        // Only the most recent key is remembered, so notices A, B, A on three probes are all
        // shown.
        val key = notice.optString("title") + "|" + notice.optString("content")
        if (key == lastPromptKey) return false
        lastPromptKey = key
        onPrompt(notice.optString("title", "提示"), notice.optString("content"), "", "知道了", null)
        return true
    }

    private fun firstNotice(data: JSONObject): JSONObject? {
        val arr = data.optJSONArray("notices") ?: return null
        if (arr.length() <= 0) return null
        // A first element that is not an object gives null, so no notice is shown.
        return try { arr.optJSONObject(0) } catch (t: Throwable) { null }
    }

    private fun logMessage(message: String) {
        // Messages are dropped when no extension module is registered.
        AkCore.extensionModule?.d("ProbeChecker", message)
    }

    private fun resolvePlatform(): String {
        // The mini-app check comes first, so it wins over Harmony; lookup failures count as false,
        // making "android" the default.
        val isMini = try {
            (PagerManager.getCurrentPager().acquireModule("NativeEnvModule") as NativeEnvModule).isMiniApp()
        } catch (_: Throwable) { null } == true
        if (isMini) return "miniprogram"
        val isOhos = try {
            (PagerManager.getCurrentPager().acquireModule("NativeEnvModule") as NativeEnvModule).isOhos()
        } catch (_: Throwable) { null } == true
        return if (isOhos) "harmony" else "android"
    }

    /** 调用原生模块下载安装；环境模块不可用时回退为打开下载地址 */
    private fun downloadApk(downloadUrl: String, md5: String) {
        val env = try {
            PagerManager.getCurrentPager().acquireModule("NativeEnvModule") as NativeEnvModule
        } catch (t: Throwable) {
            logMessage("获取环境模块失败: ${t.message}")
            null
        }
        // env is null only when the lookup or cast threw.
        if (env == null) {
            logMessage("环境模块不可用，回退浏览器下载")
            openDownloadUrl(downloadUrl)
            return
        }
        logMessage("调用原生下载: url=$downloadUrl")
        // md5 may be empty when the server sent none; it is passed through unchanged.
        env.downloadAndInstallApk(downloadUrl, md5)
    }

    /** 由原生模块打开下载地址 */
    private fun openDownloadUrl(downloadUrl: String) {
        // Failures are only logged, so the user gets no feedback.
        try {
            val env = PagerManager.getCurrentPager().acquireModule("NativeEnvModule") as NativeEnvModule
            env.openUrl(downloadUrl)
        } catch (t: Throwable) {
            logMessage("打开下载地址失败: ${t.message}")
        }
    }

    /**
     * MainPage calls this once consent is given. Every check reads its modules from the current
     * pager when it runs, so nothing has to be kept from the page.
     */
    fun attach(page: com.tencent.kuikly.core.pager.Pager) = Unit
}
