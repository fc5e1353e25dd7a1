/*
 * Pairs a colour's hex text with its integer value.
 */
package app.audio2

data class WmColor(val hex: String, val value: Int)
