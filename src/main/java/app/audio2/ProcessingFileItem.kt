/*
 * Immutable record pairing a file name with an integer processing state.
 */
package app.audio2

data class ProcessingFileItem(
    val name: String,
    val state: Int,
)
