/*
 * Describes one tool catalog entry and checks whether a filter category selects it, by primary
 * category or extra categories.
 */
package app.audio2

/**
 * 工具目录条目。
 *
 * [category] 是所属功能家族，[extraCategories] 是额外可见的筛选分区。
 */
data class CatalogTool(
    val id: String,
    val title: String,
    val desc: String,
    val icon: String,
    val category: String = "video",
    val extraCategories: List<String> = emptyList(),
    val ohos: Boolean = true,
    val miniApp: Boolean = true,
) {
    /**
     * True when c equals category or appears in extraCategories; e.g. "audio" matches a "video"
     * tool listing "audio" as extra.
     */
    fun matchesCategory(c: String) = c == category || c in extraCategories
}
