/*
 * Immutable value holding width, height, whole-second duration and format name.
 */
package app.download

data class ProbedMedia(
    val width: Int,
    val height: Int,
    val durationSec: Int,
    val formatName: String,
)
