package net.norvilor

/**
 * Extracts URLs from text and detects their platform.
 */
object UrlExtractor {

    /**
     * Regex pattern for extracting HTTP/HTTPS URLs from text.
     */
    private val URL_PATTERN = "https?://[A-Za-z0-9\\-._~:/?#@!$&'()*+,;=%]+".toRegex()

    /**
     * Trailing punctuation characters to trim from extracted URLs.
     */
    private val TRAILING_PUNCTUATION = charArrayOf('.', ',', ';')

    /**
     * Extract URL from input text that may contain additional content.
     *
     * @param text Input text potentially containing a URL.
     * @return Extracted URL, or null if no URL found.
     */
    fun extractUrl(text: String): String? {
        // Whitespace-only input returns null before the regex runs.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            return null
        }

        // Only the first match is used. A match stops at the first character outside the set, such
        // as a space, a quote or any non-ASCII character.
        val match = URL_PATTERN.find(trimmed)
        val rawUrl = match?.value ?: return null

        // Trim trailing punctuation that may be from surrounding text
        // e.g., "https://example.com." -> "https://example.com"
        val url = rawUrl.trimEnd(*TRAILING_PUNCTUATION)
        return url.takeIf { it.isNotEmpty() }
    }

    /**
     * Extract URL and detect platform from input text.
     *
     * Combines [extractUrl] and [Platform.fromUrl] to provide complete
     * URL parsing result with platform information.
     *
     * @param input Input text potentially containing a URL.
     * @return UrlParseResult with extracted URL and detected platform.
     */
    fun parseUrl(input: String): UrlParseResult {
        val extractedUrl = extractUrl(input)

        // Null and empty results both become found = false, with an empty url and
        // Platform.UNKNOWN.
        return if (extractedUrl.isNullOrEmpty()) {
            UrlParseResult(
                url = "",
                platform = Platform.UNKNOWN,
                found = false
            )
        } else {
            UrlParseResult(
                url = extractedUrl,
                platform = Platform.fromUrl(extractedUrl),
                found = true
            )
        }
    }
}
