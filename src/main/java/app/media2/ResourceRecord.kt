package app.media2

/** 资源目录中的一条记录（见 CacheDbModule.queryResources） */
data class ResourceRecord(
    val id: String,
    val taskType: String,
    val resourceType: String,
    val fileName: String,
    val displayName: String,
    val localPath: String,
    val cover: String,
    val sourceUrl: String,
    val platform: String,
    val size: Long,
    val width: Int,
    val height: Int,
    val savedToAlbum: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val taskStatus: String,
    val progressBytes: Long,
    val totalBytes: Long,
    val speedBytes: Long,
) {
    /** 下载任务 id：下载记录的 sourceUrl 写作 "dl-task:<id>"，其它记录为空 */
    val taskId: String
        get() = if (sourceUrl.startsWith("dl-task:")) sourceUrl.removePrefix("dl-task:") else ""
}
