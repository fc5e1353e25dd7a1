package app.media2

/**
 * 一个下载任务（磁力或 http 直链）。state 为 "downloading"/"paused"/"error"/"finished" 等；
 * progress 为 0..1，未知时为 -1。
 */
data class DownloadTaskItem(
    val id: String,
    val name: String,
    val kind: String,
    val state: String,
    val progress: Float,
    val progressBytes: Long,
    val totalBytes: Long,
    val speedBytes: Long,
    val error: String,
    val filePath: String,
    val isFinished: Boolean,
)

/** 任务中的一个文件 */
data class DownloadFileItem(
    val path: String,
    val size: Long,
    val progressBytes: Long,
)
