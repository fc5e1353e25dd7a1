/*
 * A cache list row: a date header when isHeader, otherwise one cached item.
 */
package app.download

import app.media2.NativeMediaModule

data class CacheDisplayRow(
    val isHeader: Boolean,
    val headerDate: String = "",
    val item: NativeMediaModule.CacheItem? = null
)
