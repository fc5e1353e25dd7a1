/*
 * Row model for a task list: either a date header or a task item.
 */
package app.audio2

internal data class TaskDisplayRow(
    val isHeader: Boolean,
    val headerDate: String = "",
    val item: TaskRow? = null,
)
