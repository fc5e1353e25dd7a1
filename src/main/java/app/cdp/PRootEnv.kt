/*
 * Collects a read-only snapshot of whether PRoot can run on this device: the ABI list, the SELinux
 * mode, which bundled .so files in nativeLibraryDir exist and are executable, and whether a proot
 * binary answers --version. probe drives the flow. It calls prepareLibDir to copy talloc into
 * filesDir/proot_lib. It then calls runVersion on each candidate binary, with LD_LIBRARY_PATH
 * listing that directory ahead of nativeLibraryDir, and stops at the first success. The result
 * goes into Report, whose isSupported and describe summarise it. probeInBackground runs the whole
 * probe off the calling thread and logs the result.
 */
package app.cdp

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File

/**
 * PRootEnv — PRoot 运行环境探测工具.
 *
 * 说明:
 *   - proot 以 libproot.so / libprootloader.so 的形式放在 nativeLibraryDir, 探针直接执行其 --version.
 *   - libtalloc.so 先被复制到应用数据目录 (proot_lib), 再与 nativeLibraryDir 一起放进 LD_LIBRARY_PATH.
 */
object PRootEnv {

    /** 随 APK 分发的共享库清单 (探针会检查其是否存在且可执行). */
    val bundledLibs = listOf(
            "libproot.so",
            "libprootloader.so",
            "libtalloc.so",
            "libandroid-shmem.so"
    )

    /** 探针: 采集 PRoot 所需的只读环境快照. */
    fun probe(context: Context): Report {
        // Only the first, most preferred ABI is checked later by isSupported; the full list is
        // only logged.
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
        val abiList = Build.SUPPORTED_ABIS.joinToString(",")
        Log.i("PRootEnv", "probe: abi=$abi all=[$abiList]")

        // Reading the enforce file can fail; any failure yields null, which Report documents as
        // unreadable, and any content other than "1" counts as false.
        val selinux: Boolean? = try {
            "1" == File("/sys/fs/selinux/enforce").readText().trim()
        } catch (e: Exception) {
            null
        }

        val nativeLibDir = try {
            // A null nativeLibraryDir throws from !! and is caught, leaving an empty string that
            // skips the exec probe below.
            context.applicationInfo.nativeLibraryDir!!
        } catch (e: Exception) {
            Log.e("PRootEnv", "probe: 获取 nativeLibraryDir 失败", e)
            ""
        }

        val soPresent = bundledLibs.associateWith { soName ->
            val f = File(nativeLibDir, soName)
            f.exists() && f.canExecute()
        }

        var prootVersion = ""
        var prootExecOk = false
        var error: String? = null
        if (nativeLibDir.isNotEmpty()) {
            val libDir = prepareLibDir(context)
            // The loader variant is tried before libproot.so, and the loop breaks at the first
            // binary that exits 0 within the timeout.
            for (name in listOf("libprootloader.so", "libproot.so")) {
                val r = runVersion(File(nativeLibDir, name).absolutePath, "$libDir:$nativeLibDir")
                if (r.second == null) {
                    prootVersion = r.first
                    prootExecOk = true
                    // Clears failure text left by an earlier candidate, so a working fallback
                    // reports no error.
                    error = null
                    break
                }
                // Failures accumulate joined by " || ", e.g. two failures give "libprootloader.so:
                // exit=1 out=[x] || libproot.so: exit=timeout out=[]".
                error = (if (error == null) "" else "$error || ") + "$name: ${r.second}"
            }
        } else error = "nativeLibraryDir unavailable"

        return Report(
                abi = abi,
                sdkInt = Build.VERSION.SDK_INT,
                selinuxEnforcing = selinux,
                nativeLibDir = nativeLibDir,
                soPresent = soPresent,
                prootExecOk = prootExecOk,
                prootVersion = prootVersion,
                error = error,
        )
    }

    /**
     * 把 talloc 库复制到应用数据目录 proot_lib (libtalloc.so 与 libtalloc.so.2).
     *
     * 目标已存在且大小相同则跳过. 任一步失败只记日志.
     *
     * @return 指向该目录的绝对路径 (用于 LD_LIBRARY_PATH).
     */
    fun prepareLibDir(context: Context): String {
        val compatLibDir = File(context.filesDir, "proot_lib")
        try {
            if (!compatLibDir.isDirectory) compatLibDir.mkdirs()
            val src = File(context.applicationInfo.nativeLibraryDir, "libtalloc.so")
            if (src.isFile) for (name in listOf("libtalloc.so", "libtalloc.so.2")) {
                val dst = File(compatLibDir, name)
                // Only length is compared, so a different file of the same size is not replaced;
                // both names receive identical copies of the one source.
                if (!dst.isFile || dst.length() != src.length())
                    src.copyTo(dst, overwrite = true)
            }
        } catch (e: Exception) {
            // Errors are swallowed and the path is still returned, so the caller puts it on
            // LD_LIBRARY_PATH even when the copy failed.
            Log.w("PRootEnv", "compatLib: ${e.message}")
        }
        return compatLibDir.absolutePath
    }

    /** 跑 {@code prootBin --version}, 返回 (首行输出, 错误细节或 null). */
    fun runVersion(prootBin: String, ldLibraryPath: String): Pair<String, String?> =
            try {
                val pb = ProcessBuilder(prootBin, "--version")
                pb.environment()["LD_LIBRARY_PATH"] = ldLibraryPath
                // Merging stderr into stdout means an error message printed by the binary becomes
                // the captured first line.
                pb.redirectErrorStream(true)
                val p = pb.start()
                val done = p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)
                // After 5 seconds without exit the process is destroyed and its output is not
                // read.
                if (!done) p.destroy()
                // Only the first line is kept; an exit with no output gives an empty string.
                val out = if (done) p.inputStream.bufferedReader().useLines { it.firstOrNull() ?: "" } else ""
                // exitValue is only called once waitFor reported completion, since it throws for a
                // process that is still running.
                val ok = done && p.exitValue() == 0
                if (ok) {
                    out.trim() to null
                } else {
                    "" to "exit=${if (done) p.exitValue() else "timeout"}" +
                            " out=[$out]"
                }
            } catch (e: Exception) {
                "" to e.message
            }

    /** PRoot 环境快照. */
    data class Report(
            val abi: String,
            val sdkInt: Int,
            /** true=Enforcing, false=Permissive, null=不可读. */
            val selinuxEnforcing: Boolean?,
            val nativeLibDir: String,
            val soPresent: Map<String, Boolean>,
            val prootExecOk: Boolean,
            val prootVersion: String,
            val error: String?,
    ) {
        /**
         * True only for an arm64* primary ABI, every bundled library present and executable, and a
         * successful version run; an empty map fails it.
         */
        val isSupported: Boolean
            get() =
                    abi.startsWith("arm64") &&
                            soPresent.isNotEmpty() &&
                            soPresent.values.all { it } &&
                            prootExecOk

        fun describe(): String =
                "supported=$isSupported abi=$abi sdk=$sdkInt selinux=${selinuxEnforcing ?: "unknown"} " +
                        "so=${soPresent.entries.joinToString(",") { "${it.key.substringAfter("lib").removeSuffix(".so")}=${it.value}" }} " +
                        "exec=$prootExecOk version=[$prootVersion] error=$error"
    }

    /** 在后台线程执行一次探测并打印调试信息. */
    fun probeInBackground(context: Context) {
        // The thread captures the application context rather than the caller's context.
        val app = context.applicationContext
        Thread {
            val report = probe(app)
            Log.i("PRootEnv", "probe: ${report.describe()}")
            Log.i("PRootEnv", "probe: nativeLibDir=${report.nativeLibDir}")
        }.start()
    }
}
