package app.download

/**
 * 缓存视频数据模型
 * @property id ID
 * @property platform 平台标识
 * @property title 视频标题
 * @property url URL
 * @property duration 时长
 * @property version 版本号
 * @property path 缓存文件路径
 */
data class CachedVideo(
    val id: Long,
    val platform: String,
    val title: String,
    val url: String,
    val duration: Int,
    val version: Int,
    val path: String
)
