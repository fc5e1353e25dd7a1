/*
 * Pairs a file path with a display name for audio merging.
 */
package app.audio2

data class AudioMergeItem(val path: String, val name: String)
