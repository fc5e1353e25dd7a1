/*
 * Forwards download requests as JSON to the native module and turns each reply into a plain Kotlin
 * callback. Every call is a one-shot toNative, and the companion helpers read the replies with
 * defaults for missing fields. A null reply gives add calls code -1, task actions false, lists
 * empty and openStream two empty strings.
 */
package app.media2

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 下载 Native 模块（磁力与 http 直链），原生侧注册名为 "NativeTorrentModule"。
 * 方法名即原生侧据以分派的方法名。
 */
class TorrentModule : Module() {

    /**
     * The native side finds this module by this name, so it must match the name registered there.
     */
    override fun moduleName(): String = "NativeTorrentModule"

    /** 添加磁力任务，回调 (code, hash, msg)；code 0 为成功 */
    fun addMagnetDownload(magnet: String, callback: (Int, String, String) -> Unit) {
        val param = JSONObject().put("magnet", magnet)
        // Magnet and http additions share handleAdd, so both report (code, id, msg) the same way.
        toNative(false, "addMagnetDownload", param.toString(), { json -> handleAdd(callback, json) }, false)
    }

    /** 添加 http 直链任务，回调 (code, 任务 id, msg) */
    fun addHttpDownload(url: String, callback: (Int, String, String) -> Unit) {
        val param = JSONObject().put("url", url)
        // The second callback value comes from the reply's "id" field, just as it does for magnet
        // tasks.
        toNative(false, "addHttpDownload", param.toString(), { json -> handleAdd(callback, json) }, false)
    }

    /** 查询全部任务进度 */
    fun queryProgress(callback: (List<DownloadTaskItem>) -> Unit) {
        // Sends no params and returns every task; replies are parsed by parseTasks.
        toNative(false, "queryProgress", null, { json -> callback(parseTasks(json)) }, false)
    }

    /** 列出任务中的文件 */
    fun listFiles(id: String, callback: (List<DownloadFileItem>) -> Unit) {
        val param = JSONObject().put("id", id)
        toNative(false, "listFiles", param.toString(), { json -> callback(parseFiles(json)) }, false)
    }

    /**
     * Pause, resume and cancel all use taskAction, and each succeeds only when the reply holds
     * "ok": true.
     */
    fun pauseTask(id: String, callback: (Boolean) -> Unit) = taskAction("pauseTask", id, callback)

    fun resumeTask(id: String, callback: (Boolean) -> Unit) = taskAction("resumeTask", id, callback)

    fun cancelTask(id: String, callback: (Boolean) -> Unit) = taskAction("cancelTask", id, callback)

    /** 删除任务；deleteFiles 为 true 时同时删除已下载的文件 */
    fun removeTask(id: String, deleteFiles: Boolean, callback: (Boolean) -> Unit) {
        // deleteFiles is always sent, so the native side never has to guess a default.
        val param = JSONObject().put("id", id).put("deleteFiles", deleteFiles)
        toNative(false, "removeTask", param.toString(), { json -> callback(json?.optBoolean("ok") ?: false) }, false)
    }

    /** 为任务中的第 index 个文件开启边下边播，回调 (播放地址, msg)；失败时地址为空 */
    fun openStream(id: String, index: Int, callback: (String, String) -> Unit) {
        val param = JSONObject().put("id", id).put("index", index)
        // A reply without "url" gives an empty address, which callers read as failure; msg then
        // carries the reason.
        toNative(false, "openStream", param.toString(), { json ->
            callback(json?.optString("url", "") ?: "", json?.optString("msg", "") ?: "")
        }, false)
    }

    private fun taskAction(method: String, id: String, callback: (Boolean) -> Unit) {
        val param = JSONObject().put("id", id)
        toNative(false, method, param.toString(), { json -> callback(json?.optBoolean("ok") ?: false) }, false)
    }

    companion object {

        /**
         * A null reply gets a fixed message. A reply lacking "code" also reads as -1, so it counts
         * as a failure too.
         */
        private fun handleAdd(callback: (Int, String, String) -> Unit, json: JSONObject?) {
            if (json == null) {
                callback(-1, "", "下载模块无响应")
                return
            }
            callback(json.optInt("code", -1), json.optString("id", ""), json.optString("msg", ""))
        }

        private fun parseTasks(json: JSONObject?): List<DownloadTaskItem> {
            // A reply without a "tasks" array gives an empty list rather than an error.
            val arr = json?.optJSONArray("tasks") ?: return emptyList()
            val list = mutableListOf<DownloadTaskItem>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, so the list can be shorter than the
                // array.
                val t = arr.optJSONObject(i) ?: continue
                // Missing fields fall back to defaults: progress -1 (unknown), byte counts 0, text
                // "". isFinished reads the "finished" key. Example: {"id":"a","progress":0.5}
                // gives progress 0.5f, totalBytes 0 and isFinished false.
                list.add(
                    DownloadTaskItem(
                        id = t.optString("id", ""),
                        name = t.optString("name", ""),
                        kind = t.optString("kind", ""),
                        state = t.optString("state", ""),
                        progress = t.optDouble("progress", -1.0).toFloat(),
                        progressBytes = t.optLong("progressBytes", 0),
                        totalBytes = t.optLong("totalBytes", 0),
                        speedBytes = t.optLong("speedBytes", 0),
                        error = t.optString("error", ""),
                        filePath = t.optString("filePath", ""),
                        isFinished = t.optBoolean("finished", false),
                    )
                )
            }
            return list
        }

        private fun parseFiles(json: JSONObject?): List<DownloadFileItem> {
            // Same approach as parseTasks: a missing "files" array gives an empty list, and
            // entries that are not objects are skipped.
            val arr = json?.optJSONArray("files") ?: return emptyList()
            val list = mutableListOf<DownloadFileItem>()
            for (i in 0 until arr.length()) {
                val f = arr.optJSONObject(i) ?: continue
                list.add(DownloadFileItem(f.optString("path", ""), f.optLong("size", 0), f.optLong("progressBytes", 0)))
            }
            return list
        }
    }
}
