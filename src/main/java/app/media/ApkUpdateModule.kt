/*
 * Serves string-named calls from the Kuikly render layer. Most names return small environment
 * values inline, and downloadAndInstallApk starts an update flow. That flow checks the
 * unknown-sources grant in startUpdate, then moves the download to a new thread. downloadApk
 * writes under cacheDir/apk, checks the size and an optional MD5, then posts back through
 * mainHandler to prompt, install or fall back to the browser. Every dialog, toast and activity
 * start after the download goes through mainHandler, so the worker thread never touches UI
 * directly.
 */
package app.media

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import cn.calviria.app.avc.KRApplication
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/** APK 下载 + 校验 md5 + 拉起安装器 */
class ApkUpdateModule : KuiklyRenderBaseModule() {

    /**
     * Bound to the main looper, so work posted from the download thread runs on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Unknown names invoke the callback with code -1 and return its result: Unit, or null when no
     * callback was given.
     */
    override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? {
        return when (method) {
            "isOhos" -> false
            "buildChannel" -> "common"
            "isMiniApp" -> false
            "osVersion" -> android.os.Build.VERSION.RELEASE ?: ""
            "appVersion" -> runCatching {
                // runCatching is inline, so this bare return exits call itself with an empty
                // string rather than going through getOrDefault.
                val ctx = context ?: return ""
                ctx.packageManager.getPackageInfo(ctx.packageName, 0)?.versionName ?: ""
            }.getOrDefault("")
            "versionCode" -> runCatching {
                val ctx = context ?: return 0
                val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                if (info != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        // From API 28 the Long code is narrowed with toInt(), keeping only its low
                        // 32 bits; older releases read the deprecated Int field.
                        info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
                } else 0
            }.getOrDefault(0)
            "packageName" -> context?.packageName ?: ""
            "channel" -> app.ads.AdSettings.resolveChannel()
            "isDebug" -> false
            "openUrl" -> { openUrl(extractUrl(params)); true }
            "downloadAndInstallApk" -> {
                // Missing or malformed params parse to an empty object, so url and md5 become
                // empty strings. The call returns true at once, before any download finishes.
                val json = parseJson(params)
                startUpdate(json.optString("url"), json.optString("md5"))
                true
            }
            else -> callback?.invoke(mapOf("code" to -1, "message" to "方法不存在"))
        }
    }

    /** 优先使用应用级 Context，取不到时退回 KRApplication */
    fun getAppContext(): Context? {
        // The module context's application context wins; KRApplication.appContext() is used only
        // when there is no context or its applicationContext is null.
        val viewContext = context
        if (viewContext != null) viewContext.applicationContext?.let { return it }
        return KRApplication.appContext()
    }

    fun canInstallPackages(): Boolean {
        val ctx = context ?: return false
        // Below Android 8.0 there is no per-app grant, so this counts as allowed; from 8.0
        // canRequestPackageInstalls decides. It returns false with no context.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.packageManager.canRequestPackageInstalls()
    }

    fun startUpdate(url: String, expectedMd5: String) {
        val ctx = context
        if (url.isEmpty() || ctx == null) {
            // 无更新地址或无 Context：仅记录日志后结束
            logMessage("skip download: url empty or context null (url=$url)")
            return
        }
        logMessage("start update: url=$url expectedMd5=${expectedMd5.ifEmpty { "<none>" }}")
        // Without the grant the flow ends here and nothing is downloaded; the user must start the
        // update again after granting.
        if (!canInstallPackages()) {
            // 未获安装未知应用权限：打开系统授权页，失败则退回浏览器
            logMessage("no REQUEST_INSTALL_PACKAGES grant, open settings")
            val act = activity
            if (act != null) {
                try {
                    act.startActivity(Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${act.packageName}")))
                } catch (e: Exception) {
                    logMessage("open install settings failed: ${e.message}, fallback browser")
                    openUrl(url)
                }
            } else {
                openUrl(url)
            }
            return
        }
        showToastAsync("正在下载更新包…")
        // Each download gets its own timestamped file inside this directory.
        val updateDir = File(ctx.cacheDir, "apk")
        // Each call starts a separate plain thread, so two quick calls run two independent
        // downloads.
        Thread { downloadApk(updateDir, url, this, expectedMd5) }.start()
    }

    /**
     * Safe to call from the worker thread, because the dialog is built on the main looper.
     */
    fun promptInstall(apkFile: File) {
        mainHandler.post { showInstallDialog(apkFile) }
    }

    private fun showInstallDialog(apkFile: File) {
        val act = activity
        // With no activity to host a dialog, the install starts without asking. A dialog that
        // throws while building or showing takes the same direct path.
        if (act == null) {
            logMessage("activity null, install directly")
            installApk(apkFile)
            return
        }
        try {
            // The dialog is not cancelable, so the user must pick install or later; later keeps
            // the file on disk.
            AlertDialog.Builder(act)
                .setTitle("安装包已下载完成")
                .setMessage("是否立即安装新版本？")
                .setPositiveButton("立即安装") { _, _ ->
                    logMessage("user tap install")
                    installApk(apkFile)
                }
                .setNegativeButton("稍后") { _, _ ->
                    logMessage("user tap later, keep file=${apkFile.absolutePath}")
                    showToastAsync("可稍后在浏览器更新页重新下载")
                }
                .setCancelable(false)
                .show()
            logMessage("install dialog shown")
        } catch (e: Exception) {
            logMessage("show dialog failed: ${e.message}, install directly")
            installApk(apkFile)
        }
    }

    fun installApk(file: File) {
        // Posted even from the main thread, so the activity is read when the runnable runs; if it
        // is gone by then, only a toast is shown.
        mainHandler.post {
            val targetActivity = activity
            if (targetActivity == null) {
                showToastAsync("更新包已下载，请重新打开 App 完成安装")
                return@post
            }
            try {
                // The authority must match a FileProvider declared as packageName plus
                // ".fileprovider" whose paths cover cacheDir/apk. Otherwise getUriForFile throws
                // and the catch shows the error toast.
                val uri = FileProvider.getUriForFile(
                    targetActivity, "${targetActivity.packageName}.fileprovider", file)
                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The read grant lets the installer open the content URI.
                    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                targetActivity.startActivity(intent)
                logMessage("installer launched: ${file.absolutePath}")
            } catch (e: Exception) {
                logMessage("launch installer failed: ${e.message}")
                showToastAsync("无法调起安装器：${e.message}")
            }
        }
    }

    private fun showToastAsync(message: String) {
        mainHandler.post { showToast(message) }
    }

    private fun showToast(message: String) {
        // When no context is found, the toast is skipped without notice.
        val ctx = getAppContext() ?: return
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
    }

    /// adb logcat -s ApkUpdate
    private fun logMessage(message: String) {
        Log.d("ApkUpdate", message)
    }

    /**
     * Runs on the worker thread. Any exception, including a non-2xx status or a short file,
     * deletes the file, shows a toast and opens the URL in the browser. An MD5 mismatch takes the
     * same fallback without going through the catch.
     */
    private fun downloadApk(updateDir: File, url: String, module: ApkUpdateModule, expectedMd5: String) {
        val apkFile = File(updateDir, "update_${System.currentTimeMillis()}.apk")
        var connection: HttpURLConnection? = null
        try {
            if (!updateDir.exists()) updateDir.mkdirs()
            connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = true
            // Both values are in milliseconds: 30 s to connect, and 60 s per blocking read rather
            // than for the whole transfer.
            connection.connectTimeout = 30000
            connection.readTimeout = 60000
            connection.connect()
            logMessage("http ${connection.responseCode}, contentLength=${connection.contentLength}")
            // A non-2xx status is thrown so that it reaches the shared failure path in the catch.
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            connection.inputStream.use { input ->
                FileOutputStream(apkFile).use { output ->
                    input.copyTo(output)
                }
            }
            connection.disconnect()
            logMessage("downloaded ${apkFile.length()} bytes -> ${apkFile.absolutePath}")
            // Files under 1024 bytes are rejected as incomplete, whatever Content-Length said.
            if (apkFile.length() < 1024) {
                throw IOException("安装包不完整")
            }
            if (expectedMd5.isNotEmpty()) {
                val actualMd5 = computeMd5(apkFile)
                logMessage("md5 check: expected=${expectedMd5.trim().lowercase()} actual=$actualMd5")
                // The expected value is trimmed and compared ignoring case, so " ABC…" matches the
                // lowercase hex from computeMd5.
                if (!actualMd5.equals(expectedMd5.trim(), ignoreCase = true)) {
                    apkFile.delete()
                    logMessage("md5 mismatch, deleted apk, fallback browser")
                    showToastAsync("安装包校验失败，请在浏览器中重新下载")
                    // Posted to the main handler because openUrl starts an activity.
                    mainHandler.post { openUrl(url) }
                    return
                }
                logMessage("md5 verified")
            } else {
                // 服务器未下发 md5：跳过校验但仍安装
                logMessage("md5 not provided by server, skip check")
            }
            // Only a verified file, or any file when no md5 was sent, reaches the install prompt.
            promptInstall(apkFile)
        } catch (e: Exception) {
            logMessage("download failed: ${e.message}")
            apkFile.delete()
            showToastAsync("更新下载失败，请在浏览器中手动下载")
            mainHandler.post { openUrl(url) }
        } finally {
            connection?.disconnect()
        }
    }

    fun computeMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read: Int
            // The loop ends when read returns -1 at end of stream; it also stops on a 0 result.
            while (input.read(buffer).also { read = it } > 0) {
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 32 characters. For example, byte -1
        // formats as "ff" and 10 as "0a".
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    fun openUrl(url: String) {
        val act = activity
        // An empty url or a missing activity does nothing, and any start failure is swallowed.
        if (url.isNotEmpty() && act != null) {
            try {
                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(url))
                act.startActivity(intent)
            } catch (_: Exception) {}
        }
    }

    fun extractUrl(params: String?): String {
        return parseJson(params).optString("url")
    }

    fun parseJson(params: String?): JSONObject {
        // Null becomes "{}" and a parse failure gives an empty object, so callers always get a
        // JSONObject whose optString returns "" for a missing key.
        return try { JSONObject(params ?: "{}") } catch (_: Exception) { JSONObject() }
    }

    companion object
}
