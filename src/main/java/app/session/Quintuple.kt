/*
 * Bundles a numeric year, month and day with string hour, minute and second.
 */
package app.session

data class Quintuple(
    val year: Long,
    val month: Long,
    val day: Long,
    val hh: String,
    val mi: String,
    val ss: String
)
