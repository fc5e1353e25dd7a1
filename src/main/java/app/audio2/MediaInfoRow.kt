/*
 * One labelled media-detail row, optionally flagged as a section header.
 */
package app.audio2

internal data class MediaInfoRow(val label: String, val value: String, val isHeader: Boolean = false)
