/*
 * Immutable value record for one tool result, compared by all seven fields.
 */
package app.media2

data class ToolResultRecord(
    val id: Long,
    val funcTitle: String,
    val name: String,
    val path: String,
    val size: Long,
    val kind: String,
    val createdAt: Long,
)
