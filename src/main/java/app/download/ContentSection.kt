/*
 * A titled block of content made of ordered paragraph strings.
 */
package app.download

data class ContentSection(val title: String, val paragraphs: List<String>)
