/*
 * Persists media records for a Kuikly render bridge in one SQLite file. Method names arrive as
 * strings, are routed to a handler, and each handler reads JSON params, runs its SQL synchronously
 * on the calling thread and answers through the callback with a map. All handlers share the lazily
 * built dbHelper. Two generations of tables live side by side: the older tool_result and
 * grab_result tables, and the unified resource table. Migration copies old rows into resource
 * once, and deleteResource keeps the old tables in step when a resource row goes away.
 */
package app.media

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * 媒体相关持久化桥接模块。
 * 承载工具结果、抓取结果与资源记录的落库及文件清理，所有 IO 在方法内同步完成。
 */
class MediaBridgeModule : KuiklyRenderBaseModule() {

    companion object

    /** 媒体库 SQLite 存储：工具结果、抓取结果、我的工具与资源表，一份 SQLite 文件 */
    class MediaDbHelper(context: Context) : SQLiteOpenHelper(context, "avc.db", null, 5) {

        /**
         * Builds all four tables for a fresh install at version 5. The resource table already
         * carries the four task columns here, so addResourceColumns is only needed on the upgrade
         * path.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE tool_result (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    func_title TEXT NOT NULL,
                    file_name TEXT NOT NULL,
                    file_path TEXT NOT NULL,
                    file_size INTEGER NOT NULL DEFAULT 0,
                    kind TEXT NOT NULL DEFAULT '',
                    created_at INTEGER NOT NULL
                )"""
            )
            createGrabResultTable(db)
            createMyToolsTable(db)
            createResourceTable(db)
        }

        /**
         * Each check stands alone, so an old database runs every later step in order. For example,
         * oldVersion 1 creates grab_result, my_tools and resource, migrates the old rows, and then
         * tries addResourceColumns, where every ALTER fails because resource was just created with
         * those columns. oldVersion 4 runs only the column step.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) createGrabResultTable(db)
            if (oldVersion < 3) createMyToolsTable(db)
            if (oldVersion < 4) {
                createResourceTable(db)
                // Must run after createResourceTable because it inserts into resource.
                migrateLegacyData(db)
            }
            // 低于 v5 的版本统一补齐任务状态相关列
            if (oldVersion in 1..4) addResourceColumns(db)
        }

        /**
         * Adds each column in its own statement. A failure for one column is swallowed and does
         * not stop the rest, which lets a table that already has some of the columns gain the
         * missing ones.
         */
        fun addResourceColumns(db: SQLiteDatabase) {
            val columns = listOf(
                "task_status TEXT NOT NULL DEFAULT ''",
                "progress_bytes INTEGER NOT NULL DEFAULT 0",
                "total_bytes INTEGER NOT NULL DEFAULT 0",
                "speed_bytes INTEGER NOT NULL DEFAULT 0"
            )
            for (column in columns) {
                try {
                    db.execSQL("ALTER TABLE resource ADD COLUMN $column")
                } catch (_: Exception) {
                    // 列已存在，忽略
                }
            }
        }

        /**
         * Uses IF NOT EXISTS so both onCreate and onUpgrade can call it on a database that already
         * has the table. The UNIQUE origin_url is what lets upsertGrabResult replace by URL.
         */
        fun createGrabResultTable(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS grab_result (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    origin_url TEXT NOT NULL UNIQUE,
                    platform TEXT NOT NULL DEFAULT '',
                    title TEXT NOT NULL DEFAULT '',
                    cover TEXT NOT NULL DEFAULT '',
                    author TEXT NOT NULL DEFAULT '',
                    duration INTEGER NOT NULL DEFAULT 0,
                    local_path TEXT NOT NULL DEFAULT '',
                    created_at INTEGER NOT NULL
                )"""
            )
        }

        /**
         * Holds one row per tool id. Sort is the position written by saveMyTools, and queryMyTools
         * orders by it.
         */
        fun createMyToolsTable(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS my_tools (
                    tool_id TEXT PRIMARY KEY NOT NULL,
                    sort INTEGER NOT NULL
                )"""
            )
        }

        /** 统一资源表：工具结果与抓取下载共用，各自字段留空 */
        fun createResourceTable(db: SQLiteDatabase) {
            // The id is a UUID string, while resource_key is the UNIQUE business key that
            // upsertResource looks up and that insertResource relies on to ignore duplicates.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS resource (
                    id TEXT PRIMARY KEY NOT NULL,
                    resource_key TEXT NOT NULL UNIQUE,
                    task_type TEXT NOT NULL DEFAULT '',
                    resource_type TEXT NOT NULL DEFAULT '',
                    file_name TEXT NOT NULL DEFAULT '',
                    display_name TEXT NOT NULL DEFAULT '',
                    local_path TEXT NOT NULL DEFAULT '',
                    cover TEXT NOT NULL DEFAULT '',
                    source_url TEXT NOT NULL DEFAULT '',
                    platform TEXT NOT NULL DEFAULT '',
                    file_size INTEGER NOT NULL DEFAULT 0,
                    width INTEGER NOT NULL DEFAULT 0,
                    height INTEGER NOT NULL DEFAULT 0,
                    saved_to_album INTEGER NOT NULL DEFAULT 0,
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL,
                    task_status TEXT NOT NULL DEFAULT '',
                    progress_bytes INTEGER NOT NULL DEFAULT 0,
                    total_bytes INTEGER NOT NULL DEFAULT 0,
                    speed_bytes INTEGER NOT NULL DEFAULT 0
                )"""
            )
            // Matches the created_at DESC ordering that queryResources always uses.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_resource_created ON resource (created_at DESC)")
        }

        /** 将老版两张表的历史记录迁移进 resource，老表保留 */
        fun migrateLegacyData(db: SQLiteDatabase) {
            // Columns are read by their position in this SELECT: 0 func_title, 1 file_name, 2
            // file_path, 3 file_size, 4 kind, 5 created_at.
            db.rawQuery(
                "SELECT func_title, file_name, file_path, file_size, kind, created_at FROM tool_result",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val path = c.getString(2) ?: ""
                    // Rows without a path cannot be keyed or measured, so they are skipped.
                    if (path.isEmpty()) continue
                    val fileName = c.getString(1) ?: ""
                    val kind = c.getString(4) ?: ""
                    val funcTitle = c.getString(0)
                    val size = c.getLong(3)
                    // The key is "tool:" plus the path, so two old rows with the same path
                    // collapse to the first one inserted. The display name falls back to the file
                    // name, and a stored size of zero or less is replaced by the size measured on
                    // disk.
                    insertResource(
                        db, "tool:$path", "tool",
                        detectMediaType(kind, fileName),
                        fileName,
                        if (funcTitle.isNullOrEmpty()) fileName else funcTitle,
                        path, "", "", "",
                        if (size > 0) size else measurePath(path),
                        c.getLong(5)
                    )
                }
            }
            // Only grab rows that still point at a file are migrated. Every one becomes a "video"
            // resource, and its size is always measured from disk.
            db.rawQuery(
                "SELECT origin_url, platform, title, cover, local_path, created_at FROM grab_result WHERE local_path != ''",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val path = c.getString(4) ?: ""
                    if (path.isEmpty()) continue
                    val originUrl = c.getString(0) ?: ""
                    // Takes the last path segment, e.g. "/data/x/clip.mp4" gives "clip.mp4". A
                    // path without '/' is returned whole.
                    val fileName = path.substringAfterLast('/')
                    // The key is the origin URL, or "grab:" plus the path when the URL is empty.
                    // The title falls back to the file name when it is null or empty.
                    insertResource(
                        db, originUrl.ifEmpty { "grab:$path" }, "grab", "video",
                        fileName,
                        c.getString(2)?.ifEmpty { fileName } ?: fileName,
                        path,
                        c.getString(3) ?: "",
                        originUrl,
                        c.getString(1) ?: "",
                        measurePath(path),
                        c.getLong(5)
                    )
                }
            }
        }

        /** 视频/音频/图片三态判定，优先走显式 kind，再回退扩展名 */
        fun detectMediaType(kind: String, fileName: String): String {
            // Example: kind "" with "Clip.JPG" gives extension "jpg", so the result is "image". A
            // name with no dot yields "" and falls through to "video", as does any unknown
            // extension.
            if (kind == "video" || kind == "audio" || kind == "image") return kind
            return when (fileName.substringAfterLast('.', "").lowercase()) {
                "png", "jpg", "jpeg", "webp", "gif", "bmp" -> "image"
                "mp3", "m4a", "aac", "wav", "ogg", "flac" -> "audio"
                else -> "video"
            }
        }

        /**
         * Writes one migrated row with a fresh UUID id. CONFLICT_IGNORE keeps an existing row with
         * the same resource_key unchanged. updated_at is set equal to created_at.
         */
        fun insertResource(
            db: SQLiteDatabase,
            resourceKey: String,
            taskType: String,
            resourceType: String,
            fileName: String,
            displayName: String,
            localPath: String,
            cover: String,
            sourceUrl: String,
            platform: String,
            fileSize: Long,
            createdAt: Long
        ) {
            db.insertWithOnConflict("resource", null, ContentValues().apply {
                put("id", UUID.randomUUID().toString())
                put("resource_key", resourceKey)
                put("task_type", taskType)
                put("resource_type", resourceType)
                put("file_name", fileName)
                put("display_name", displayName)
                put("local_path", localPath)
                put("cover", cover)
                put("source_url", sourceUrl)
                put("platform", platform)
                put("file_size", fileSize)
                put("saved_to_album", 0)
                put("created_at", createdAt)
                put("updated_at", createdAt)
                // 迁移记录标记为成功态，进度与体积对齐
                put("task_status", "success")
                put("progress_bytes", fileSize)
                put("total_bytes", fileSize)
                put("speed_bytes", 0L)
            }, SQLiteDatabase.CONFLICT_IGNORE)
        }

        /**
         * Returns the size of a file, or the sum of all files under a directory. A missing path or
         * any exception gives 0, so migration never fails on a bad path.
         */
        fun measurePath(path: String): Long {
            return try {
                val file = java.io.File(path)
                when {
                    !file.exists() -> 0L
                    file.isFile -> file.length()
                    else -> file.walkTopDown().filter { it.isFile }.sumOf { it.length() }
                }
            } catch (_: Exception) {
                0L
            }
        }
    }

    /**
     * Built on first use, and the non-null assertion throws if the module has no context at that
     * moment. The database file itself opens on the first readableDatabase or writableDatabase
     * call.
     */
    val dbHelper: MediaDbHelper by lazy { MediaDbHelper(context!!) }

    /**
     * Null, empty and malformed input all become an empty object, so each handler falls back to
     * its opt defaults instead of failing.
     */
    private fun parseJson(raw: String?): JSONObject {
        return if (raw.isNullOrEmpty()) JSONObject() else try {
            JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    /**
     * Each known name returns Unit after its handler has already invoked the callback. An unknown
     * name answers the callback with id -1 and returns whatever the callback returns.
     */
    override fun call(method: String, params: String?, callback: KuiklyRenderCallback?): Any? {
        when (method) {
            "insertResult" -> {
                insertResult(parseJson(params), callback)
                return Unit
            }
            "queryResults" -> {
                queryResults(parseJson(params), callback)
                return Unit
            }
            "deleteResult" -> {
                deleteResult(parseJson(params), callback)
                return Unit
            }
            "queryGrabByOrigin" -> {
                queryGrabByOrigin(parseJson(params), callback)
                return Unit
            }
            "upsertGrabResult" -> {
                upsertGrabResult(parseJson(params), callback)
                return Unit
            }
            "clearGrabCacheByPath" -> {
                clearGrabCacheByPath(parseJson(params), callback)
                return Unit
            }
            "clearAllGrabCache" -> {
                clearAllGrabCache(callback)
                return Unit
            }
            "updateGrabCache" -> {
                updateGrabCache(parseJson(params), callback)
                return Unit
            }
            "queryMyTools" -> {
                queryMyTools(callback)
                return Unit
            }
            "saveMyTools" -> {
                saveMyTools(parseJson(params), callback)
                return Unit
            }
            "upsertResource" -> {
                upsertResource(parseJson(params), callback)
                return Unit
            }
            "queryResources" -> {
                queryResources(parseJson(params), callback)
                return Unit
            }
            "deleteResource" -> {
                deleteResource(parseJson(params), callback)
                return Unit
            }
            "markResourceSaved" -> {
                markResourceSaved(parseJson(params), callback)
                return Unit
            }
        }
        return callback?.invoke(mapOf("id" to -1L))
    }

    /**
     * Writes only to tool_result, never to resource. Missing fields become "" or 0. The id sent
     * back is the new rowid, or -1 if the insert failed.
     */
    fun insertResult(json: JSONObject, callback: KuiklyRenderCallback?) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("func_title", json.optString("funcTitle", ""))
            put("file_name", json.optString("name", ""))
            put("file_path", json.optString("path", ""))
            put("file_size", json.optLong("size", 0L))
            put("kind", json.optString("kind", ""))
            put("created_at", System.currentTimeMillis())
        }
        val id = db.insert("tool_result", null, values)
        callback?.invoke(mapOf("id" to id))
    }

    fun queryResults(json: JSONObject, callback: KuiklyRenderCallback?) {
        // Paging applies only when limit is positive, and a negative offset is clamped to 0. For
        // example, limit 20 with offset -5 gives "20 OFFSET 0", while limit 0 returns every row
        // and ignores offset.
        val limit = json.optInt("limit", 0)
        val offset = if (limit > 0) json.optInt("offset", 0).coerceAtLeast(0) else 0
        val rows = ArrayList<Map<String, Any?>>()
        dbHelper.readableDatabase.query(
            "tool_result", null, null, null, null, null, "created_at DESC",
            if (limit > 0) "$limit OFFSET $offset" else null
        ).use { c ->
            while (c.moveToNext()) {
                rows.add(
                    mapOf(
                        "id" to c.getLong(c.getColumnIndexOrThrow("id")),
                        "funcTitle" to c.getString(c.getColumnIndexOrThrow("func_title")),
                        "name" to c.getString(c.getColumnIndexOrThrow("file_name")),
                        "path" to c.getString(c.getColumnIndexOrThrow("file_path")),
                        "size" to c.getLong(c.getColumnIndexOrThrow("file_size")),
                        "kind" to c.getString(c.getColumnIndexOrThrow("kind")),
                        "createdAt" to c.getLong(c.getColumnIndexOrThrow("created_at"))
                    )
                )
            }
        }
        callback?.invoke(mapOf("rows" to rows))
    }

    fun deleteResult(json: JSONObject, callback: KuiklyRenderCallback?) {
        // A missing id becomes 0, which matches no AUTOINCREMENT row, so affected comes back 0.
        val id = json.optLong("id", 0L)
        val db = dbHelper.writableDatabase
        val affected = db.delete("tool_result", "id = ?", arrayOf(id.toString()))
        callback?.invoke(mapOf("affected" to affected))
    }

    /** 以原始链接为键命中抓取缓存，文件已不存在则清空缓存路径并返回空串 */
    fun queryGrabByOrigin(json: JSONObject, callback: KuiklyRenderCallback?) {
        // An empty originUrl still runs the query and can match a row stored with an empty URL.
        // Because origin_url is UNIQUE, the ordering and limit of 1 see at most one row.
        val originUrl = json.optString("originUrl", "")
        var result: Map<String, Any> = mapOf("found" to 0)
        dbHelper.readableDatabase.query(
            "grab_result", null, "origin_url = ?", arrayOf(originUrl), null, null, "created_at DESC", "1"
        ).use { c ->
            if (c.moveToFirst()) {
                var localPath = c.getString(c.getColumnIndexOrThrow("local_path")) ?: ""
                // A stale path is cleared in the table, so later lookups also get "" without
                // checking the disk again. The other cached fields are still returned with found
                // 1.
                if (localPath.isNotEmpty() && !File(localPath).exists()) {
                    localPath = ""
                    dbHelper.writableDatabase.update(
                        "grab_result", ContentValues().apply { put("local_path", "") },
                        "origin_url = ?", arrayOf(originUrl)
                    )
                }
                result = mapOf(
                    "found" to 1,
                    "localPath" to localPath,
                    "platform" to (c.getString(c.getColumnIndexOrThrow("platform")) ?: ""),
                    "title" to (c.getString(c.getColumnIndexOrThrow("title")) ?: ""),
                    "cover" to (c.getString(c.getColumnIndexOrThrow("cover")) ?: ""),
                    "author" to (c.getString(c.getColumnIndexOrThrow("author")) ?: ""),
                    "duration" to c.getLong(c.getColumnIndexOrThrow("duration"))
                )
            }
        }
        callback?.invoke(result)
    }

    /**
     * Under CONFLICT_REPLACE an existing row with the same origin_url is deleted and a new one
     * inserted. The id changes, created_at resets to now, and fields left out of the JSON revert
     * to defaults. The result is the new rowid, or -1 on failure.
     */
    fun upsertGrabResult(json: JSONObject, callback: KuiklyRenderCallback?) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("origin_url", json.optString("originUrl", ""))
            put("platform", json.optString("platform", ""))
            put("title", json.optString("title", ""))
            put("cover", json.optString("cover", ""))
            put("author", json.optString("author", ""))
            put("duration", json.optLong("duration", 0L))
            put("local_path", json.optString("localPath", ""))
            put("created_at", System.currentTimeMillis())
        }
        val id = db.insertWithOnConflict(
            "grab_result", null, values, SQLiteDatabase.CONFLICT_REPLACE
        )
        callback?.invoke(mapOf("id" to id))
    }

    /**
     * Changes only local_path for the matching origin. The other metadata and created_at stay as
     * they are, and affected is 0 when no row has that URL.
     */
    fun updateGrabCache(json: JSONObject, callback: KuiklyRenderCallback?) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("local_path", json.optString("localPath", ""))
        }
        val affected = db.update("grab_result", values, "origin_url = ?", arrayOf(json.optString("originUrl", "")))
        callback?.invoke(mapOf("affected" to affected))
    }

    /**
     * Clears every row sharing the path, not just one. With an empty path, rows whose local_path
     * is already empty also match and are counted in affected.
     */
    fun clearGrabCacheByPath(json: JSONObject, callback: KuiklyRenderCallback?) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply { put("local_path", "") }
        val affected = db.update("grab_result", values, "local_path = ?", arrayOf(json.optString("path", "")))
        callback?.invoke(mapOf("affected" to affected))
    }

    fun clearAllGrabCache(callback: KuiklyRenderCallback?) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply { put("local_path", "") }
        // Counts only rows that actually had a path, so affected reports how many cache links were
        // dropped.
        val affected = db.update("grab_result", values, "local_path != ''", null)
        callback?.invoke(mapOf("affected" to affected))
    }

    /**
     * Returns ids in saved order. A null tool_id becomes "".
     */
    fun queryMyTools(callback: KuiklyRenderCallback?) {
        val rows = ArrayList<Map<String, String>>()
        dbHelper.readableDatabase.query(
            "my_tools", null, null, null, null, null, "sort ASC"
        ).use { c ->
            while (c.moveToNext()) {
                rows.add(mapOf("toolId" to (c.getString(c.getColumnIndexOrThrow("tool_id")) ?: "")))
            }
        }
        callback?.invoke(mapOf("rows" to rows))
    }

    /** 整表替换 my_tools，数组顺序写入 sort */
    fun saveMyTools(json: JSONObject, callback: KuiklyRenderCallback?) {
        // Keeps the first occurrence of each non-empty id, so sort stays contiguous from 0. For
        // example, ["a","","b","a"] is stored as a=0 and b=1. A missing "ids" array clears the
        // table.
        val ids = ArrayList<String>()
        val arr = json.optJSONArray("ids")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val id = arr.optString(i, "")
                if (id.isNotEmpty() && !ids.contains(id)) ids.add(id)
            }
        }
        // Opening the database sits inside the try, so an open failure is also reported as ok 0.
        try {
            val db = dbHelper.writableDatabase
            // The delete and all inserts commit together. If any step throws, endTransaction runs
            // without the success mark, so the previous list survives and the caller gets ok 0.
            db.beginTransaction()
            try {
                db.delete("my_tools", null, null)
                ids.forEachIndexed { index, id ->
                    db.insertWithOnConflict("my_tools", null, ContentValues().apply {
                        put("tool_id", id)
                        put("sort", index)
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            callback?.invoke(mapOf("ok" to 1))
        } catch (_: Exception) {
            callback?.invoke(mapOf("ok" to 0))
        }
    }

    /** 文件或目录的字节数，路径为空或不存在时为 0 */
    fun measureSize(path: String): Long {
        if (path.isEmpty()) return 0L
        val file = File(path)
        return when {
            !file.exists() -> 0L
            file.isFile -> file.length()
            else -> file.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        }
    }

    /** 插入或更新资源：resourceKey 命中则更新，否则新建 */
    fun upsertResource(json: JSONObject, callback: KuiklyRenderCallback?) {
        val db = dbHelper.writableDatabase
        val now = System.currentTimeMillis()
        val localPath = json.optString("localPath", "")
        val resourceKey = json.optString("resourceKey", "").ifEmpty { UUID.randomUUID().toString() }
        var size = json.optLong("size", 0L)
        // A size of zero or less is measured from localPath. For example, size 0 and a 1000-byte
        // file give file_size 1000.
        if (size <= 0L) size = measureSize(localPath)
        val savedToAlbum = json.optInt("savedToAlbum", 0) == 1
        var id = ""
        try {
            var oldSaved = false
            db.query(
                "resource", arrayOf("id", "saved_to_album"), "resource_key = ?", arrayOf(resourceKey),
                null, null, null, "1"
            ).use { c ->
                if (c.moveToFirst()) {
                    id = c.getString(0) ?: ""
                    oldSaved = c.getInt(1) == 1
                }
            }
            val values = ContentValues().apply {
                put("task_type", json.optString("taskType", ""))
                put("resource_type", json.optString("resourceType", ""))
                put("file_name", json.optString("fileName", ""))
                put("display_name", json.optString("displayName", ""))
                put("local_path", localPath)
                put("cover", json.optString("cover", ""))
                put("source_url", json.optString("sourceUrl", ""))
                put("platform", json.optString("platform", ""))
                put("file_size", size)
                put("width", json.optInt("width", 0))
                put("height", json.optInt("height", 0))
                put("task_status", json.optString("taskStatus", ""))
                put("progress_bytes", json.optLong("progressBytes", 0L))
                // A totalBytes of zero or less falls back to the size, so in the example above
                // total_bytes is also 1000.
                put("total_bytes", json.optLong("totalBytes", 0L).let { t -> if (t > 0) t else size })
                put("speed_bytes", json.optLong("speedBytes", 0L))
                // touchUpdatedAt 为 1（默认）时才刷新 updated_at
                if (json.optInt("touchUpdatedAt", 1) == 1) put("updated_at", now)
            }
            // A non-empty id here means the lookup found a row for this key.
            if (id.isNotEmpty()) {
                // 更新时已保存标记只会置位，不会被清除
                if (savedToAlbum && !oldSaved) values.put("saved_to_album", 1)
                db.update("resource", values, "id = ?", arrayOf(id))
            } else {
                // A new row always gets both timestamps set to now, so touchUpdatedAt has no
                // effect on insert.
                id = UUID.randomUUID().toString()
                values.apply {
                    put("id", id)
                    put("resource_key", resourceKey)
                    put("saved_to_album", if (savedToAlbum) 1 else 0)
                    put("created_at", now)
                    put("updated_at", now)
                }
                db.insertWithOnConflict("resource", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            callback?.invoke(mapOf("id" to id))
            // Returning here keeps the failure callback below from firing as well. That line runs
            // only after an exception.
            return
        } catch (_: Exception) {
        }
        callback?.invoke(mapOf("id" to ""))
    }

    fun queryResources(json: JSONObject, callback: KuiklyRenderCallback?) {
        val taskType = json.optString("taskType", "")
        val resourceType = json.optString("resourceType", "")
        val limit = json.optInt("limit", 0)
        // Same paging rule as queryResults: the offset counts only when limit is positive, and
        // negative offsets become 0.
        val offset = if (limit > 0) json.optInt("offset", 0).coerceAtLeast(0) else 0
        val selections = ArrayList<String>()
        val args = ArrayList<String>()
        // Filters are added only when non-empty, and args are appended in the same order as their
        // placeholders. For example, taskType "grab" alone gives "task_type = ?" with ["grab"],
        // and no filters means a null selection over all rows.
        if (taskType.isNotEmpty()) {
            selections.add("task_type = ?")
            args.add(taskType)
        }
        if (resourceType.isNotEmpty()) {
            selections.add("resource_type = ?")
            args.add(resourceType)
        }
        val rows = ArrayList<Map<String, Any?>>()
        dbHelper.readableDatabase.query(
            "resource", null,
            if (selections.isEmpty()) null else selections.joinToString(" AND "),
            if (args.isEmpty()) null else args.toTypedArray(),
            null, null, "created_at DESC",
            if (limit > 0) "$limit OFFSET $offset" else null
        ).use { c ->
            while (c.moveToNext()) {
                rows.add(
                    mapOf(
                        "id" to c.getString(c.getColumnIndexOrThrow("id")),
                        "taskType" to c.getString(c.getColumnIndexOrThrow("task_type")),
                        "resourceType" to c.getString(c.getColumnIndexOrThrow("resource_type")),
                        "fileName" to c.getString(c.getColumnIndexOrThrow("file_name")),
                        "displayName" to c.getString(c.getColumnIndexOrThrow("display_name")),
                        "localPath" to c.getString(c.getColumnIndexOrThrow("local_path")),
                        "cover" to c.getString(c.getColumnIndexOrThrow("cover")),
                        "sourceUrl" to c.getString(c.getColumnIndexOrThrow("source_url")),
                        "platform" to c.getString(c.getColumnIndexOrThrow("platform")),
                        "size" to c.getLong(c.getColumnIndexOrThrow("file_size")),
                        "width" to c.getInt(c.getColumnIndexOrThrow("width")),
                        "height" to c.getInt(c.getColumnIndexOrThrow("height")),
                        "savedToAlbum" to c.getInt(c.getColumnIndexOrThrow("saved_to_album")),
                        "createdAt" to c.getLong(c.getColumnIndexOrThrow("created_at")),
                        "updatedAt" to c.getLong(c.getColumnIndexOrThrow("updated_at")),
                        "taskStatus" to (c.getString(c.getColumnIndexOrThrow("task_status")) ?: ""),
                        "progressBytes" to c.getLong(c.getColumnIndexOrThrow("progress_bytes")),
                        "totalBytes" to c.getLong(c.getColumnIndexOrThrow("total_bytes")),
                        "speedBytes" to c.getLong(c.getColumnIndexOrThrow("speed_bytes"))
                    )
                )
            }
        }
        callback?.invoke(mapOf("rows" to rows))
    }

    /**
     * Matches by task type plus local path rather than id, so every row sharing that pair is
     * updated. The flag is written exactly as given, so unlike upsertResource it can clear a saved
     * mark. updated_at is always refreshed.
     */
    fun markResourceSaved(json: JSONObject, callback: KuiklyRenderCallback?) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("saved_to_album", json.optInt("saved", 0))
            put("updated_at", System.currentTimeMillis())
        }
        val affected = db.update(
            "resource", values, "task_type = ? AND local_path = ?",
            arrayOf(json.optString("taskType", ""), json.optString("localPath", ""))
        )
        callback?.invoke(mapOf("affected" to affected))
    }

    /** 删资源：可连带删物理文件，并同步清理老表中对应该文件的记录 */
    fun deleteResource(json: JSONObject, callback: KuiklyRenderCallback?) {
        // Path and type must be read before the row is deleted, since both drive the file and
        // old-table cleanup. An unknown id leaves the path empty, so only the no-op delete runs
        // and affected is 0.
        val id = json.optString("id", "")
        val removeFile = json.optInt("deleteFile", 0) == 1
        val db = dbHelper.writableDatabase
        var localPath = ""
        var taskType = ""
        db.query(
            "resource", arrayOf("local_path", "task_type"), "id = ?", arrayOf(id),
            null, null, null, "1"
        ).use { c ->
            if (c.moveToFirst()) {
                localPath = c.getString(0) ?: ""
                taskType = c.getString(1) ?: ""
            }
        }
        // The file is removed only when deleteFile is 1. The old-table cleanup below runs either
        // way.
        if (removeFile && localPath.isNotEmpty()) deleteRecursively(File(localPath))
        val affected = db.delete("resource", "id = ?", arrayOf(id))
        if (localPath.isNotEmpty()) {
            // Grab rows keep their metadata and only lose the cached path, while tool_result rows
            // for the same file are deleted outright. Other task types touch neither old table.
            if (taskType == "grab") {
                db.update(
                    "grab_result", ContentValues().apply { put("local_path", "") },
                    "local_path = ?", arrayOf(localPath)
                )
            } else if (taskType == "tool") {
                db.delete("tool_result", "file_path = ?", arrayOf(localPath))
            }
        }
        callback?.invoke(mapOf("affected" to affected))
    }

    /**
     * Directories are removed with their contents, and anything else with a single delete. The
     * boolean results are ignored and exceptions swallowed, so a partial removal goes unreported.
     */
    fun deleteRecursively(file: File) {
        try {
            if (file.isDirectory) file.deleteRecursively() else file.delete()
        } catch (_: Exception) {
            // 异常忽略，尽力清理
        }
    }
}
