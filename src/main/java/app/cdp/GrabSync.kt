/*
 * Keeps the Python scripts under rootDir/usr/local/bin in step with a server-published gzip'd tar
 * package. syncIfStale asks fetchLatestInfo for the remote version and compares it with
 * resolveVersion, which picks the higher of the bundled asset version and the version recorded in
 * SharedPreferences. Only a strictly higher remote version triggers the download, size and digest
 * checks, and extraction through a cache staging directory into bin. The new version is written to
 * preferences only after extraction returns, so any exception leaves the earlier record in place,
 * and clearVersion drops that record.
 */
package app.cdp

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import avc.ServerEnv
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import kotlin.math.max
import org.json.JSONObject

/**
 * Grab 脚本自动同步。
 *
 * - 向服务端 /api/v3/avc/grab/scripts/latest 拉最新版本与 ossLink；远程版本号 > 本地才下包。
 * - 同步失败/未配置 → 不下包，沿用上次登记的版本。
 */
object GrabSync {

    /**
     * Built from the server's data object; missing strings come back empty and a missing size
     * becomes 0, which turns off the size check in downloadBytes.
     */
    data class LatestInfo(val version: String, val ossLink: String, val sign: String, val size: Long)
    /**
     * syncIfStale only ever sets state to SKIP, NONE, OK or FAILED; message repeats the logged
     * reason.
     */
    data class SyncResult(val state: String, val message: String)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("grab_scripts", Context.MODE_PRIVATE)

    /**
     * 启动同步入口：
     *   有版本号与 OSS 链接 → 远程版本号 > 本地才下包；否则返回 NONE。
     *   失败时返回 FAILED，不登记新版本。
     */
    fun syncIfStale(context: Context, rootDir: File): SyncResult {
        val binDir = File(rootDir, "usr/local/bin")
        /**
         * A missing deploy directory returns SKIP before any network request is made.
         */
        if (!binDir.isDirectory) {
            Log.w(TAG, "gsync: 部署目录不存在，跳过 ${binDir.absolutePath}")
            return SyncResult("SKIP", "bin 目录不存在")
        }
        return try {
            // Network or JSON errors from fetchLatestInfo are caught below and reported as FAILED.
            val info = fetchLatestInfo(ServerEnv.resolveBaseUrl(false))
            if (info == null) {
                val msg = "服务端未配置，走内置兜底"
                return SyncResult("NONE", msg)
            }
            if (info.version.isEmpty() || info.ossLink.isEmpty()) {
                Log.i(TAG, "gsync: 未配置版本或链接（version=${info.version}），走内置兜底")
                val msg = "服务端未配置，走内置兜底"
                return SyncResult("NONE", msg)
            }

            // 运行态版本取“内置版本与已登记版本中更高者”。
            val local = resolveVersion(context)
            Log.i(TAG, "gsync: 远程 v=${info.version} sign=${info.sign.take(12)} size=${info.size} 本地 v=$local")

            // 仅当远程版本号高于本地才覆盖安装；缺失（首装/未登记）= 本地 0，必然升级。
            if (compareVersionStrings(info.version, local) <= 0) {
                Log.i(TAG, "gsync: 本地 v=$local 不低于远程 v=${info.version}，跳过")
                val msg = "本地 v=$local 不低于远程 v=${info.version}"
                return SyncResult("SKIP", msg)
            }

            // Download, verification and extraction all happen inside the try, so a failure at any
            // step yields FAILED and the version is not recorded.
            val tar = downloadBytes(info.ossLink, info.size)
            Log.i(TAG, "gsync: 下载完成 bytes=${tar.size}")
            verifySign(tar, info.sign)
            val count = extractScripts(context, binDir, tar)
            // apply() writes asynchronously, and it is reached only after extractScripts has
            // returned.
            prefs(context).edit().putString(PREF_VERSION, info.version).apply()
            Log.i(TAG, "gsync: v=$local -> v=${info.version} scripts=$count")
            val msg = "v=$local -> v=${info.version} scripts=$count"
            SyncResult("OK", msg)
        } catch (e: Exception) {
            Log.w(TAG, "gsync: 同步失败（走内置兜底）${e.message}")
            SyncResult("FAILED", e.message ?: "同步失败")
        }
    }

    // 比较版本号：去掉前缀 v，按 . - _ + 分段逐段比较数字；非数字段与缺段均按 0 处理。
    private fun compareVersionStrings(a: String, b: String): Int {
        // Example: "v1.10" against "1.9" gives [1,10] and [1,9], so the second segment decides and
        // the result is 1. "1.2" against "1.2.0" returns 0, because the missing third segment
        // counts as 0.
        val left = parseVersion(a)
        val right = parseVersion(b)
        val count = max(left.size, right.size)
        for (i in 0 until count) {
            val x = left.getOrElse(i) { 0 }
            val y = right.getOrElse(i) { 0 }
            if (x != y) return if (x > y) 1 else -1
        }
        return 0
    }

    /**
     * A segment like "2rc" is not an integer and becomes 0, so "1.2rc" compares equal to "1.0"; an
     * empty string parses to [0].
     */
    private fun parseVersion(version: String): List<Int> =
        version.trim().removePrefix("v").split('.', '-', '_', '+').map { it.toIntOrNull() ?: 0 }

    // 清除已登记的版本号，下次同步时本地版本只按内置脚本计算。
    fun clearVersion(context: Context) {
        prefs(context).edit().remove(PREF_VERSION).apply()
    }

    // 运行态版本 = 内置 assets/grab/*.tar 版本号与已登记版本号中“更高者”；两者都缺失时为空串（比较时按 0 处理）。
    fun resolveVersion(context: Context): String {
        val registered = prefs(context).getString(PREF_VERSION, "").orEmpty()
        val bundled = findBundledVersion(context)
        if (registered.isEmpty()) return bundled
        if (bundled.isEmpty()) return registered
        // When the two versions compare equal, the registered value is returned.
        return if (compareVersionStrings(bundled, registered) > 0) bundled else registered
    }

    // 扫 assets/grab 下 avc-grab-scripts-<ver>.tar 取最高版本。
    private fun findBundledVersion(context: Context): String = try {
        // find() rather than a full match, so any asset name containing this pattern counts; the
        // captured version is digits and dots only.
        val re = Regex("avc-grab-scripts-(\\d+(?:\\.\\d+)*)\\.tar")
        val names = context.assets.list("grab") ?: emptyArray()
        names.mapNotNull { re.find(it)?.groupValues?.get(1) }
            .maxWithOrNull { a, b -> compareVersionStrings(a, b) } ?: ""
    } catch (_: Exception) {
        ""
    }

    fun fetchLatestInfo(host: String): LatestInfo? {
        val conn = URL("$host/api/v3/avc/grab/scripts/latest").openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.requestMethod = "GET"
        try {
            // On an HTTP error status, reading inputStream throws, and the exception propagates to
            // syncIfStale.
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // code≠1000 或 data 为空 → 视为未配置，返回 null（不是错误，不抛）。
            val code = json.optInt("code", -1)
            if (code != 1000) {
                Log.i(TAG, "gsync: 服务端未配置（code=$code msg=${json.optString("msg")}）")
                return null
            }
            val data = json.optJSONObject("data") ?: return null
            return LatestInfo(
                data.optString("version"),
                data.optString("ossLink"),
                data.optString("sign"),
                data.optLong("size", 0L),
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun downloadBytes(url: String, expectSize: Long): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.requestMethod = "GET"
        try {
            val bytes = conn.inputStream.use { it.readBytes() }
            // A size of 0 or less from the server skips this check.
            if (expectSize > 0 && bytes.size.toLong() != expectSize) {
                throw RuntimeException("size 不符 expect=$expectSize got=${bytes.size}")
            }
            return bytes
        } finally {
            conn.disconnect()
        }
    }

    // sign 长度=32 走 MD5，否则 SHA-256；sign 为空时不校验。
    private fun verifySign(bytes: ByteArray, sign: String) {
        if (sign.isEmpty()) return
        // Example: a 64-character sign selects SHA-256 and matches that algorithm's hex length;
        // any length other than 32 or 64 also uses SHA-256 and cannot match.
        val algo = if (sign.length == 32) "MD5" else "SHA-256"
        val digest = MessageDigest.getInstance(algo).digest(bytes)
        // 十六进制摘要与 sign 做大小写不敏感比较。
        val hex = digest.joinToString("") { "%02x".format(it) }
        if (!hex.equals(sign, ignoreCase = true)) throw RuntimeException("sign 校验失败 algo=$algo")
    }

    // 安全解包：tar 解到暂存 → 校验 grab.py → 逐文件原子覆盖 bin（.tmp 写入再 rename）。只覆盖 *.py，不动 grab.log。
    private fun extractScripts(context: Context, binDir: File, gz: ByteArray): Int {
        // The gzip layer is decompressed into a cache file first, and RootfsManager.extractTar
        // then reads the plain tar from it.
        val tarFile = File(context.cacheDir, "grab_sync.tar")
        val staging = File(context.cacheDir, "grab_sync")
        try {
            GZIPInputStream(ByteArrayInputStream(gz)).use { gin ->
                FileOutputStream(tarFile).use { out -> gin.copyTo(out) }
            }
            // Clears leftovers from an earlier run so that only this package's files are listed.
            staging.deleteRecursively()
            RootfsManager.extractTar(FileInputStream(tarFile), staging)
            // Only top-level entries in staging are listed, so scripts inside subdirectories are
            // ignored.
            val py = (staging.listFiles()?.toList() ?: emptyList())
                .filter { it.name.endsWith(".py") }
            if (py.none { it.name == GRAB_PY }) throw RuntimeException("包内缺 grab.py（坏包拒装）")

            // If a rename fails partway through, files already replaced stay new, and the
            // exception leads to FAILED without recording the version.
            py.sortedBy { it.name }.forEach { f -> writeFileAtomically(binDir, f.name, f.readBytes()) }

            // 全部覆盖完成后再清旧脚本：包内已不存在的脚本才会被真正删除。
            val names = py.map { it.name }.toSet()
            // Also removes any .py.tmp left behind by an interrupted write.
            binDir.listFiles()
                ?.filter { (it.name.endsWith(".py") && it.name !in names) || it.name.endsWith(".py.tmp") }
                ?.forEach { it.delete() }
            Log.i(TAG, "gsync: 覆盖脚本 ${py.size} 个: ${py.sortedBy { it.name }.joinToString(",") { it.name }}")
            return py.size
        } finally {
            tarFile.delete()
            staging.deleteRecursively()
        }
    }

    private fun writeFileAtomically(binDir: File, name: String, content: ByteArray) {
        val tmp = File(binDir, "$name.tmp")
        tmp.writeBytes(content)
        val target = File(binDir, name)
        // Between this delete and the rename, the script is briefly absent from bin.
        target.delete()
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw RuntimeException("rename 失败")
        }
        // ownerOnly=false makes the file executable for all users, not just the owner.
        target.setExecutable(true, false)
    }

    private const val TAG = "PRootEnv"
    private const val PREF_VERSION = "grab_scripts_version"
    private const val GRAB_PY = "grab.py"
}
