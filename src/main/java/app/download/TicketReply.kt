/*
 * Holds one ticket reply: its sender code, text and creation time.
 */
package app.download

data class TicketReply(
    val sender: Int,
    val content: String,
    val createdAt: Long
)
