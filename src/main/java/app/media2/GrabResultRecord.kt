package app.media2

/** 按原始链接缓存的一条抓取结果（见 CacheDbModule.queryGrabByOrigin） */
data class GrabResultRecord(
    val originUrl: String,
    val platform: String,
    val title: String,
    val cover: String,
    val author: String,
    val duration: Long,
    val localPath: String,
)
