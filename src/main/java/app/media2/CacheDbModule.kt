/*
 * Wraps a native SQLite bridge module. Each public method packs its arguments into a JSONObject,
 * sends the string form under a fixed native method name, and sends the native JSON reply to a
 * matching companion handler. The handlers turn a null reply or missing keys into neutral defaults
 * (0, empty string, empty list, null or false), and each handler calls its callback on every path.
 * Records are rebuilt field by field, either from the reply's "rows" array or from its top-level
 * keys. deleteDownloadResources is the only method that chains calls: it queries resources first,
 * then issues one delete per matching record.
 */
package app.media2

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * SQLite 缓存数据库 Native 模块
 *
 * 各方法通过 toNative 把参数以 JSON 字符串交给原生侧，
 * 传入的 method 字面量即原生侧据以分派的方法名。
 */
internal class CacheDbModule : Module() {

    /**
     * Identifies the native module that receives every toNative call in this class, so changing it
     * retargets all of them at once.
     */
    override fun moduleName(): String = "NativeSQLiteModule"

    /** 清空全部抓取缓存，回调影响行数 */
    fun clearAllGrabCache(callback: (Int) -> Unit = {}) {
        // No parameters are sent, so the native clear gets no filter. The count comes back under
        // the "affected" key.
        toNative(false, "clearAllGrabCache", null, { json -> handleClearAllResult(callback, json) }, false)
    }

    /** 插入一条工具结果记录，回调新行 id */
    fun insertResult(
        funcTitle: String,
        name: String,
        path: String,
        size: Long,
        kind: String,
        callback: (Long) -> Unit = {}
    ) {
        // These key names are the contract with the native insert. size is put as a Long, so file
        // sizes above the Int range are not truncated on the way out.
        val param = JSONObject().apply {
            put("funcTitle", funcTitle)
            put("name", name)
            put("path", path)
            put("size", size)
            put("kind", kind)
        }
        toNative(false, "insertResult", param.toString(), { json -> handleInsertResult(callback, json) }, false)
    }

    /** 分页查询工具结果记录，limit<=0 时不传分页参数 */
    fun queryResults(limit: Int = 0, offset: Int = 0, callback: (List<ToolResultRecord>) -> Unit) {
        // param stays null when limit is 0 or negative, so no paging keys are sent at all. For
        // example, queryResults() sends nothing, while queryResults(20, 40) sends
        // {"limit":20,"offset":40}.
        var param: JSONObject? = null
        if (limit > 0) {
            param = JSONObject().apply {
                put("limit", limit)
                // A negative offset is clamped to 0, so offset -5 is sent as 0. Note that paging
                // is only sent when limit is positive.
                put("offset", if (offset > 0) offset else 0)
            }
        }
        // param?.toString() passes a real null, not the text "null", when no paging was requested.
        toNative(false, "queryResults", param?.toString(), { json -> handleResultsResult(callback, json) }, false)
    }

    /** 删除一条工具结果记录，回调影响行数 */
    fun deleteResult(id: Long, callback: (Int) -> Unit) {
        // The id is the Long returned by insertResult through handleInsertResult.
        val param = JSONObject().apply { put("id", id) }
        toNative(false, "deleteResult", param.toString(), { json -> handleDeleteResult(callback, json) }, false)
    }

    /** 按原始链接查询单条抓取缓存；未命中时回调 null */
    fun queryGrabByOrigin(originUrl: String, callback: (GrabResultRecord?) -> Unit) {
        val param = JSONObject().apply { put("originUrl", originUrl) }
        // originUrl is also handed to the handler, because the reply fields read there do not
        // include it. The rebuilt record therefore carries the caller's URL.
        toNative(
            false,
            "queryGrabByOrigin",
            param.toString(),
            { json -> handleGrabByOriginResult(callback, originUrl, json) },
            false
        )
    }

    /** 按原始链接 upsert 一条抓取缓存，回调行 id */
    fun upsertGrabResult(
        originUrl: String,
        platform: String,
        title: String,
        cover: String,
        author: String,
        duration: Long,
        localPath: String,
        callback: (Long) -> Unit = {}
    ) {
        val param = JSONObject().apply {
            put("originUrl", originUrl)
            put("platform", platform)
            put("title", title)
            put("cover", cover)
            put("author", author)
            // duration is sent as a Long under the same key that handleGrabByOriginResult reads
            // back with optLong.
            put("duration", duration)
            put("localPath", localPath)
        }
        toNative(false, "upsertGrabResult", param.toString(), { json -> handleUpsertResult(callback, json) }, false)
    }

    /** 更新缓存文件路径，回调影响行数 */
    fun updateGrabCache(originUrl: String, localPath: String, callback: (Int) -> Unit = {}) {
        val param = JSONObject().apply {
            put("originUrl", originUrl)
            put("localPath", localPath)
        }
        // The affected-row count is read by the same "affected" pattern as the other update and
        // delete handlers.
        toNative(false, "updateGrabCache", param.toString(), { json -> handleUpdateCacheResult(callback, json) }, false)
    }

    /** 按本地文件路径删除抓取缓存，回调影响行数 */
    fun deleteCacheByPath(path: String, callback: (Int) -> Unit = {}) {
        val param = JSONObject().apply { put("path", path) }
        // The Kotlin name deleteCacheByPath maps to the native method clearGrabCacheByPath. It is
        // the string, not the Kotlin name, that must match the native side.
        toNative(
            false,
            "clearGrabCacheByPath",
            param.toString(),
            { json -> handleClearByPathResult(callback, json) },
            false
        )
    }

    /** 保存"我的工具"列表，回调是否成功 */
    fun saveMyTools(ids: List<String>, callback: (Boolean) -> Unit) {
        // Ids are copied into the JSONArray in list order, so an empty list sends {"ids":[]}.
        val idArray = JSONArray()
        for (id in ids) {
            idArray.put(id)
        }
        val param = JSONObject().apply { put("ids", idArray) }
        toNative(false, "saveMyTools", param.toString(), { json -> handleSaveMyToolsResult(callback, json) }, false)
    }

    /** 查询"我的工具"列表 */
    fun queryMyTools(callback: (List<String>) -> Unit) {
        // No parameters are sent. The reply's rows are reduced to their toolId strings by
        // handleMyToolsResult.
        toNative(false, "queryMyTools", null, { json -> handleMyToolsResult(callback, json) }, false)
    }

    /**
     * 写入或更新一条资源目录记录，回调记录 id
     */
    fun upsertResource(
        taskType: String,
        resourceType: String,
        resourceKey: String,
        fileName: String,
        displayName: String,
        localPath: String,
        cover: String = "",
        sourceUrl: String = "",
        platform: String = "",
        size: Long = 0L,
        width: Int = 0,
        height: Int = 0,
        savedToAlbum: Boolean = false,
        taskStatus: String = "",
        progressBytes: Long = 0L,
        totalBytes: Long = 0L,
        speedBytes: Long = 0L,
        touchUpdatedAt: Boolean = true,
        callback: (String) -> Unit = {}
    ) {
        // Every optional field is sent even at its default, so an empty cover or a zero size
        // reaches the native side as a value. The Boolean flags are encoded as 1 or 0 integers.
        val param = JSONObject().apply {
            put("taskType", taskType)
            put("resourceType", resourceType)
            put("resourceKey", resourceKey)
            put("fileName", fileName)
            put("displayName", displayName)
            put("localPath", localPath)
            put("cover", cover)
            put("sourceUrl", sourceUrl)
            put("platform", platform)
            put("size", size)
            put("width", width)
            put("height", height)
            // 1 or 0 here matches how handleResourcesResult decodes savedToAlbum, where only
            // exactly 1 reads back as true.
            put("savedToAlbum", if (savedToAlbum) 1 else 0)
            put("taskStatus", taskStatus)
            put("progressBytes", progressBytes)
            put("totalBytes", totalBytes)
            put("speedBytes", speedBytes)
            // touchUpdatedAt is only passed on as 1 or 0. Nothing in this class reads it.
            put("touchUpdatedAt", if (touchUpdatedAt) 1 else 0)
        }
        toNative(
            false,
            "upsertResource",
            param.toString(),
            { json -> handleResourceUpsertResult(callback, json) },
            false
        )
    }

    /** 分页查询资源目录 */
    fun queryResources(
        taskType: String = "",
        resourceType: String = "",
        limit: Int = 0,
        offset: Int = 0,
        callback: (List<ResourceRecord>) -> Unit
    ) {
        // Unlike queryResults, the paging keys are always sent here, with limit passed as given,
        // including 0 or negative values. Only offset is clamped to 0. Empty taskType or
        // resourceType strings are also sent unchanged.
        val param = JSONObject().apply {
            put("taskType", taskType)
            put("resourceType", resourceType)
            put("limit", limit)
            put("offset", if (offset > 0) offset else 0)
        }
        toNative(false, "queryResources", param.toString(), { json -> handleResourcesResult(callback, json) }, false)
    }

    /** 删除资源目录记录；deleteFile 指示是否同时删除文件 */
    fun deleteResource(id: String, deleteFile: Boolean, callback: (Int) -> Unit) {
        val param = JSONObject().apply {
            put("id", id)
            put("deleteFile", if (deleteFile) 1 else 0)
        }
        toNative(
            false,
            "deleteResource",
            param.toString(),
            { json -> handleDeleteResourceResult(callback, json) },
            false
        )
    }

    /** 删除某个下载任务的资源目录记录（不删文件）；每删一条调用一次 onDeleted */
    fun deleteDownloadResources(taskId: String, onDeleted: () -> Unit = {}) {
        // Fetches records with taskType "download", an empty resourceType and the default limit 0,
        // then filters by taskId on this side. Each match gets its own deleteResource with
        // deleteFile false. onDeleted runs once per delete reply whatever the affected count is,
        // so two matches give two calls and no matches give none.
        queryResources("download", "") { list ->
            list.filter { it.taskId == taskId }.forEach { deleteResource(it.id, false) { _ -> onDeleted() } }
        }
    }

    /** 标记资源是否已保存到相册，回调影响行数 */
    fun markResourceSaved(taskType: String, localPath: String, saved: Boolean, callback: (Int) -> Unit = {}) {
        // saved is encoded as 1 or 0. The row is chosen by taskType together with localPath, not
        // by id.
        val param = JSONObject().apply {
            put("taskType", taskType)
            put("localPath", localPath)
            put("saved", if (saved) 1 else 0)
        }
        toNative(false, "markResourceSaved", param.toString(), { json -> handleMarkSavedResult(callback, json) }, false)
    }

    /**
     * The handlers sit in the companion and hold no module reference. Each takes the caller's
     * callback and the possibly null native reply.
     */
    companion object {

        private fun handleClearAllResult(callback: (Int) -> Unit, json: JSONObject?) {
            // A null reply and a missing "affected" key both report 0.
            callback(json?.optInt("affected", 0) ?: 0)
        }

        private fun handleInsertResult(callback: (Long) -> Unit, json: JSONObject?) {
            // A null reply or a missing "id" key yields 0, so callers see 0 whenever no id came
            // back.
            callback(json?.optLong("id", 0) ?: 0)
        }

        private fun handleResultsResult(callback: (List<ToolResultRecord>) -> Unit, json: JSONObject?) {
            if (json == null) {
                callback(emptyList())
                return
            }
            // A reply without a "rows" array is treated like a null reply and yields an empty
            // list.
            val rows = json.optJSONArray("rows") ?: run {
                callback(emptyList())
                return
            }
            val list = mutableListOf<ToolResultRecord>()
            for (i in 0 until rows.length()) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // rows. For example, rows [obj, 5, obj] yields two records.
                val item = rows.optJSONObject(i) ?: continue
                list.add(
                    ToolResultRecord(
                        id = item.optLong("id", 0),
                        funcTitle = item.optString("funcTitle", ""),
                        name = item.optString("name", ""),
                        path = item.optString("path", ""),
                        size = item.optLong("size", 0),
                        kind = item.optString("kind", ""),
                        createdAt = item.optLong("createdAt", 0)
                    )
                )
            }
            callback(list)
        }

        private fun handleDeleteResult(callback: (Int) -> Unit, json: JSONObject?) {
            callback(json?.optInt("affected", 0) ?: 0)
        }

        private fun handleGrabByOriginResult(
            callback: (GrabResultRecord?) -> Unit,
            originUrl: String,
            json: JSONObject?
        ) {
            // Anything other than found equal to 1 counts as a miss, including a missing key or
            // found 0, and yields null.
            if (json == null || json.optInt("found", 0) != 1) {
                callback(null)
                return
            }
            callback(
                GrabResultRecord(
                    originUrl = originUrl,
                    platform = json.optString("platform", ""),
                    title = json.optString("title", ""),
                    cover = json.optString("cover", ""),
                    author = json.optString("author", ""),
                    duration = json.optLong("duration", 0),
                    localPath = json.optString("localPath", "")
                )
            )
        }

        /**
         * Same rule as handleInsertResult: a null reply or a missing "id" gives 0.
         */
        private fun handleUpsertResult(callback: (Long) -> Unit, json: JSONObject?) {
            callback(json?.optLong("id", 0) ?: 0)
        }

        private fun handleUpdateCacheResult(callback: (Int) -> Unit, json: JSONObject?) {
            callback(json?.optInt("affected", 0) ?: 0)
        }

        private fun handleClearByPathResult(callback: (Int) -> Unit, json: JSONObject?) {
            callback(json?.optInt("affected", 0) ?: 0)
        }

        private fun handleSaveMyToolsResult(callback: (Boolean) -> Unit, json: JSONObject?) {
            // Success needs both a reply and ok exactly 1. A null reply, ok 0 or ok 2 all report
            // false.
            callback(json != null && json.optInt("ok", 0) == 1)
        }

        private fun handleMyToolsResult(callback: (List<String>) -> Unit, json: JSONObject?) {
            if (json == null) {
                callback(emptyList())
                return
            }
            val tools = json.optJSONArray("rows") ?: run {
                callback(emptyList())
                return
            }
            val list = mutableListOf<String>()
            for (i in 0 until tools.length()) {
                // Non-object rows and rows whose toolId is null or empty are dropped. The
                // remaining ids keep the order of rows.
                val target = tools.optJSONObject(i)?.optString("toolId")
                if (!target.isNullOrEmpty()) {
                    list.add(target)
                }
            }
            callback(list)
        }

        private fun handleResourceUpsertResult(callback: (String) -> Unit, json: JSONObject?) {
            // The resource id is a String here, unlike the Long ids of the result and grab tables.
            // A missing id gives an empty string.
            callback(json?.optString("id", "") ?: "")
        }

        private fun handleResourcesResult(callback: (List<ResourceRecord>) -> Unit, json: JSONObject?) {
            if (json == null) {
                callback(emptyList())
                return
            }
            val rows = json.optJSONArray("rows") ?: run {
                callback(emptyList())
                return
            }
            val list = mutableListOf<ResourceRecord>()
            for (i in 0 until rows.length()) {
                // As in handleResultsResult, non-object entries are skipped rather than turned
                // into empty records.
                val item = rows.optJSONObject(i) ?: continue
                list.add(
                    ResourceRecord(
                        id = item.optString("id", ""),
                        taskType = item.optString("taskType", ""),
                        resourceType = item.optString("resourceType", ""),
                        fileName = item.optString("fileName", ""),
                        displayName = item.optString("displayName", ""),
                        localPath = item.optString("localPath", ""),
                        cover = item.optString("cover", ""),
                        sourceUrl = item.optString("sourceUrl", ""),
                        platform = item.optString("platform", ""),
                        size = item.optLong("size", 0),
                        width = item.optInt("width", 0),
                        height = item.optInt("height", 0),
                        savedToAlbum = item.optInt("savedToAlbum", 0) == 1,
                        createdAt = item.optLong("createdAt", 0),
                        updatedAt = item.optLong("updatedAt", 0),
                        taskStatus = item.optString("taskStatus", ""),
                        progressBytes = item.optLong("progressBytes", 0),
                        totalBytes = item.optLong("totalBytes", 0),
                        speedBytes = item.optLong("speedBytes", 0)
                    )
                )
            }
            callback(list)
        }

        private fun handleDeleteResourceResult(callback: (Int) -> Unit, json: JSONObject?) {
            // deleteResource and deleteDownloadResources both receive this count.
            // deleteDownloadResources ignores its value.
            callback(json?.optInt("affected", 0) ?: 0)
        }

        private fun handleMarkSavedResult(callback: (Int) -> Unit, json: JSONObject?) {
            callback(json?.optInt("affected", 0) ?: 0)
        }
    }
}
