/*
 * Immutable value holding four display strings for one fetched video.
 */
package app.download

data class FetchRecord(val title: String, val platform: String, val time: String, val status: String)
