/*
 * Immutable ticket summary: number, integer category and status, title, two Long timestamps.
 */
package app.download

data class TicketBrief(
    val ticketNo: String,
    val category: Int,
    val title: String,
    val status: Int,
    val createdAt: Long,
    val updatedAt: Long,
)
