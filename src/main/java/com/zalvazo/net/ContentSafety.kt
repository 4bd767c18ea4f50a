package com.zalvazo.net

import com.zalvazo.generated.ContentSafetyTerms

/**
 * Client-side display masking for the content preference. Each listed term found as a whole word is
 * replaced by bullets of the same length. Preference off = no-op: the text is returned unchanged.
 */
public object ContentSafety {
    /**
     * Letters, digits and underscore count as word characters, so a term inside a longer word
     * stays unmasked.
     */
    private val terms = Regex(
        "(?<![\\p{L}\\p{N}_])(?:${ContentSafetyTerms.words.joinToString("|") { Regex.escape(it) }})(?![\\p{L}\\p{N}_])",
        RegexOption.IGNORE_CASE,
    )

    // Code (inline or fenced) and links are passed through verbatim.
    private val protectedPattern = Regex("```[\\s\\S]*?(?:```|$)|`[^`\\n]*(?:`|$)|https?://[^\\s<>]+", RegexOption.IGNORE_CASE)

    public fun mask(text: String, enabled: Boolean): String {
        if (!enabled) return text
        val protectedRanges = protectedPattern.findAll(text).map { it.range }.toList()
        return terms.replace(text) { match ->
            if (protectedRanges.any { match.range.first <= it.last && match.range.last >= it.first }) {
                match.value
            } else {
                "•".repeat(match.value.length)
            }
        }
    }
}
