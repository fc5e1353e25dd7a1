/*
 * Decides whether programmatically inserted text that is exactly one bracketed shortcode should be
 * rejected because the caller-supplied length function says it exceeds a positive maximum.
 */
package com.tencent.kuikly.core.render.android.expand.component

private val PROGRAMMATIC_SHORTCODE_REGEX = Regex("\\[[a-zA-Z0-9_\\-]+\\]")

fun shouldRejectProgrammaticShortcodeInputRequest(
    rawText: String,
    maxLength: Int?,
    selectionStart: Int,
    calculateProgrammaticLength: (String) -> Int?,
): Boolean {
    if (maxLength == null || maxLength <= 0 || selectionStart == -1) {
        return false
    }
    // The match covers the whole string, so "[smile_1]" is checked while "a[smile_1]" is never
    // rejected here.
    if (!rawText.matches(PROGRAMMATIC_SHORTCODE_REGEX)) {
        return false
    }
    // A null length never exceeds a positive limit.
    return (calculateProgrammaticLength(rawText) ?: 0) > maxLength
}
