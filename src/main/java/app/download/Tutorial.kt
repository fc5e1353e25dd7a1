/*
 * Holds a tutorial's code, platform, steps and tip, plus optional aliases defaulting empty.
 */
package app.download

data class Tutorial(
    val code: String,
    val platform: String,
    val steps: List<String>,
    val tip: String,
    val aliases: List<String> = emptyList(),
)
