/*
 * One points entry carrying source, bizId, creation time and its own id.
 */
package app.download

data class PointLog(val id: Long, val points: Int, val source: String, val bizId: String, val createdAt: Long)
