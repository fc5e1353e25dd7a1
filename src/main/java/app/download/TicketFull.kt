/*
 * Full ticket record: category and status codes, text, contact details, relatedNo and creation
 * time.
 */
package app.download

data class TicketFull(
    val ticketNo: String,
    val category: Int,
    val title: String,
    val content: String,
    val contactName: String,
    val contactPhone: String,
    val email: String,
    val relatedNo: String,
    val status: Int,
    val createdAt: Long
)
