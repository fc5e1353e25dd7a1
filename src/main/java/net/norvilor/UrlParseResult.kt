package net.norvilor

/**
 * Result of URL parsing operation.
 *
 * Contains the extracted URL, detected platform, and whether a URL was found.
 */
data class UrlParseResult(
    /**
     * The extracted URL, or empty string if no URL found.
     */
    val url: String,

    /**
     * The detected platform based on the URL.
     */
    val platform: Platform,

    /**
     * Whether a valid URL was found in the input.
     */
    val found: Boolean
)
