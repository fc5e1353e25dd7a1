package app.audio2

/** 合并队列项 */
data class MergeItem(
    val path: String,
    val name: String,
    val durationMs: Long
)
