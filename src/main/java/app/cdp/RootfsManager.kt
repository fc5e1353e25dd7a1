/*
 * Prepares the proot rootfs one call at a time and reports progress through a callback. prepare
 * probes proot first, then asks RootfsClient for the latest version. It downloads and unpacks the
 * archive into filesDir/rootfs when a download is forced, the version changed or the directory is
 * missing, and then syncs grab scripts through GrabSync. The saved version together with the
 * directory decides isInitialized, and state is left at READY or FAILED when prepare returns.
 * extractTar and field read tar headers by their fixed offsets in the 512-byte blocks of the tar
 * format.
 */
package app.cdp

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * RootfsManager — rootfs 状态与准备.
 *
 * prepare: 探测 proot → 查询最新 rootfs (RootfsClient) → 版本变化或目录缺失时下载并解包到 filesDir/rootfs
 * → 同步 grab 脚本 (GrabSync) → READY. 进度经 report(state, message, probe) 上报:
 * 0=准备中, 2=结束且 probe=需要重载, 3=就绪.
 */
object RootfsManager {

    enum class RootfsState { NONE, PREPARING, READY, FAILED }

    @Volatile
    private var state = RootfsState.NONE

    fun state(): RootfsState = state

    /** rootfs 已解包且登记过版本. */
    fun isInitialized(context: Context): Boolean =
            RootfsClient.getSavedVersion(context).isNotEmpty() && File(context.filesDir, "rootfs").isDirectory

    /** 准备 rootfs; [withDownload] 为 true 时即使版本未变也重新下载. */
    @Synchronized
    fun prepare(context: Context, host: String, withDownload: Boolean, report: (Int, String, Boolean) -> Unit) {
        state = RootfsState.PREPARING
        try {
            report(0, "proot 环境检测", false)
            val probe = PRootEnv.probe(context)
            Log.i("PRootEnv", "rootfs: probe ${probe.describe()}")
            // An unsupported proot ends with FAILED and state 2 with probe false, before any
            // network call or change on disk.
            if (!probe.isSupported) {
                state = RootfsState.FAILED
                report(2, "proot 不可用: ${probe.error ?: probe.abi}", false)
                return
            }
            val rootfsDir = File(context.filesDir, "rootfs")
            report(0, "检查 rootfs 版本", false)
            // Without the server a rootfs already in place is used as it is.
            val latest = try {
                RootfsClient.fetchLatest(host)
            } catch (e: Exception) {
                if (!isInitialized(context)) throw e
                Log.w("PRootEnv", "rootfs: 查询失败，沿用本地 ${e.message}")
                null
            }
            // Example: saved "3", latest "3" and the directory present skips the download unless
            // withDownload is true; a latest of "4" or a missing directory downloads. A null
            // latest (query failed on an initialized rootfs) never downloads.
            if (latest != null && (withDownload || latest.version != RootfsClient.getSavedVersion(context) || !rootfsDir.isDirectory)) {
                if (latest.ossLink.isEmpty()) throw RuntimeException("服务端未配置 rootfs")
                report(0, "下载 rootfs v${latest.version}", false)
                val archive = File(context.cacheDir, "rootfs.tar")
                download(latest.ossLink, archive)
                report(0, "解压 rootfs v${latest.version}", false)
                // The saved version is cleared before the old tree is deleted, so an extraction
                // that throws midway leaves isInitialized false rather than pointing at a
                // half-written rootfs.
                RootfsClient.saveVersion(context, "")
                rootfsDir.deleteRecursively()
                extractTar(FileInputStream(archive), rootfsDir)
                archive.delete()
                RootfsClient.saveVersion(context, latest.version)
            }
            report(0, "同步抓取脚本", false)
            val sync = GrabSync.syncIfStale(context, rootfsDir)
            Log.i("PRootEnv", "rootfs: grab scripts ${sync.state} ${sync.message}")
            state = RootfsState.READY
            report(3, "", false)
        } catch (e: Exception) {
            Log.w("PRootEnv", "rootfs: 准备失败 ${e.message}")
            state = RootfsState.FAILED
            report(2, "rootfs 准备失败: ${e.message}", true)
        }
    }

    /**
     * Streams the whole response body into the file, with a 15 s connect and 30 s read timeout;
     * the connection is closed even when the copy throws.
     */
    private fun download(url: String, to: File) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        try {
            to.parentFile?.mkdirs()
            conn.inputStream.use { input -> to.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
    }

    /** 解包 tar (gzip 压缩的也可) 到 [dest]: 目录, 普通文件 (保留可执行位) 与符号链接. */
    fun extractTar(input: InputStream, dest: File) {
        val root = dest.canonicalFile
        root.mkdirs()
        var stream: InputStream = BufferedInputStream(input)
        // Peeks at two bytes and rewinds, so gzip input is wrapped in GZIPInputStream and a plain
        // tar is read as it is.
        stream.mark(2)
        val gz = stream.read() == 0x1f && stream.read() == 0x8b
        stream.reset()
        if (gz) stream = GZIPInputStream(stream)
        stream.use { s ->
            val header = ByteArray(512)
            var longName: String? = null
            while (true) {
                // Stops at end of stream, a short header or an all-zero block, which marks the end
                // of the archive.
                if (s.readNBytes(header, 0, 512) < 512 || header.all { it.toInt() == 0 }) break
                // The size field is octal text: "00000001750" gives 1000, and an empty field gives
                // 0.
                val size = field(header, 124, 12).trim().ifEmpty { "0" }.toLong(8)
                val type = header[156].toInt().toChar()
                val body = s.readNBytes(size.toInt())
                // Skips the padding up to the next 512-byte boundary: a 1000-byte body skips 24
                // bytes, a 1024-byte body skips none.
                s.skipNBytes((512 - size % 512) % 512)
                val prefix = field(header, 345, 155)
                val name = longName ?: (if (prefix.isEmpty()) "" else "$prefix/") + field(header, 0, 100)
                longName = null
                // A type 'L' entry carries the full name of the next entry in its body; that name
                // replaces the header name once and is then cleared.
                if (type == 'L') { longName = String(body, Charsets.UTF_8).trimEnd('\u0000'); continue }
                val path = name.removePrefix("./").trimEnd('/')
                if (path.isEmpty()) continue
                val out = File(root, path).canonicalFile
                // Each entry's canonical path must lie under the destination root, otherwise the
                // whole extraction throws.
                if (!out.path.startsWith(root.path + File.separator)) throw RuntimeException("tar 路径越界: $name")
                // Only directories, symlinks and regular files are written; any other entry type
                // has already had its body read and is dropped.
                when (type) {
                    '5' -> out.mkdirs()
                    '2' -> {
                        out.parentFile?.mkdirs()
                        out.delete()
                        java.nio.file.Files.createSymbolicLink(out.toPath(), java.nio.file.Paths.get(field(header, 157, 100)))
                    }
                    '0', '\u0000' -> {
                        out.parentFile?.mkdirs()
                        out.writeBytes(body)
                        // The owner execute bit of the octal mode (for example "0000755") makes
                        // the file executable for every user.
                        if (field(header, 100, 8).trim().ifEmpty { "0" }.toInt(8) and 0b001_000_000 != 0) out.setExecutable(true, false)
                    }
                }
            }
        }
    }

    /**
     * Returns the text of a fixed-width header field up to its first NUL byte, or the full width
     * when there is none.
     */
    private fun field(header: ByteArray, offset: Int, length: Int): String {
        var end = offset
        while (end < offset + length && header[end].toInt() != 0) end++
        return String(header, offset, end - offset, Charsets.UTF_8)
    }
}
