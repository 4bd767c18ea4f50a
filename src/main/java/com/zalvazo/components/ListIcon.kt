package com.zalvazo.components

import com.zalvazo.net.AggregateList

/**
 * Pure list-icon logic: the fixed 16-emoji CHOICES palette, fallback
 * display, and the shared/role rule for whether an icon may change.
 */
object ListIcon {
    /** The fixed icon palette, split from one space-separated string. */
    val CHOICES: List<String> =
        "🛒 ✅ ⏰ 🎬 🧳 📚 🎁 🍳 🏠 🐶 🌱 💊 🧹 🎉 📝 📖"
            .split(" ")
            .filter(String::isNotEmpty)

    /** The fallback glyph shown when a list has no icon. */
    val FALLBACK: String = "📝"

    /** The list's icon for display — its own, or [FALLBACK] when absent/blank. */
    fun shown(icon: String?): String = if (icon.isNullOrBlank()) FALLBACK else icon

    /** True if an icon may be changed: the caller can write AND the list is not shared. */
    fun mayChange(list: AggregateList): Boolean = list.canWrite && !list.shared

    // ── single-emoji validation (codepoint based) ────────────────────────────
    //
    // Accept one keycap digit (0–9 / # / *) or one emoji element, optionally
    // suffixed with a single skin tone; reject another element's presence
    // (emoji ZWJ sequences count as one element) and text.

    private const val KEYCAP = 0x20E3
    private const val VS16 = 0xFE0F
    private const val ZWJ = 0x200D

    private fun isRegional(cp: Int): Boolean = cp in 0x1F1E6..0x1F1FF

    private fun isPictographic(cp: Int): Boolean =
        cp in 0x1F000..0x1FAFF ||
            cp in 0x2600..0x27BF ||
            cp in 0x2300..0x23FF ||
            cp in 0x2B00..0x2BFF ||
            cp in 0x2190..0x21FF ||
            cp in 0x25A0..0x25FF ||
            cp in 0x2900..0x297F ||
            cp in setOf(0x00A9, 0x00AE, 0x203C, 0x2049, 0x2122, 0x2139, 0x24C2,
                0x3030, 0x303D, 0x3297, 0x3299)

    /**
     * End index (exclusive) of one emoji element starting at [i], or null if
     * none.
     */
    private fun elementEnd(cps: IntArray, i: Int): Int? {
        if (i >= cps.size) return null
        val cp = cps[i]
        var j = i + 1
        return when {
            // regional-indicator pair (a flag)
            isRegional(cp) -> if (j < cps.size && isRegional(cps[j])) i + 2 else null
            // keycap sequence: base digit/#/* + optional VS16 + U+20E3
            cp in 0x30..0x39 || cp == 0x23 || cp == 0x2A -> {
                // VS16 is optional, so "1⃣" and "1️⃣" both pass; a bare digit has no keycap and is
                // rejected as text.
                if (j < cps.size && cps[j] == VS16) j++
                if (j < cps.size && cps[j] == KEYCAP) j + 1 else null
            }
            // a skin-tone modifier (U+1F3FB–U+1F3FF) cannot start an element
            isPictographic(cp) && (cp !in 0x1F3FB until 0x1F400) -> {
                // VS16 is taken before a skin tone, never after; a tone followed by VS16 leaves
                // the VS16 unread, so the whole string fails.
                if (j < cps.size && cps[j] == VS16) j++
                if (j < cps.size && cps[j] in 0x1F3FB until 0x1F400) j++
                // tag sequence: U+1F3F4 + tag characters + U+E007F
                if (cp == 0x1F3F4 && j < cps.size && cps[j] in 0xE0020..0xE007E) {
                    // A tag run must close with U+E007F, or the element is null.
                    while (j < cps.size && cps[j] in 0xE0020..0xE007E) j++
                    if (j < cps.size && cps[j] == 0xE007F) j + 1 else null
                } else j
            }
            else -> null
        }
    }

    /** End index of one element plus any ZWJ-joined elements, or null if malformed. */
    private fun sequenceEnd(cps: IntArray, i: Int): Int? {
        val first = elementEnd(cps, i) ?: return null
        var k = first
        while (k < cps.size && cps[k] == ZWJ) {
            // A trailing ZWJ with nothing valid after it makes the whole sequence null.
            k = elementEnd(cps, k + 1) ?: return null
        }
        return k
    }

    /** Returns the trimmed [text] if it is a single emoji element (codepoint based), else null. */
    fun single(text: String): String? {
        val trimmed = text.trim()
        // Codepoints, so a surrogate pair counts as one unit.
        val cps = trimmed.codePoints().toArray()
        // Empty or whitespace-only input ends up here.
        if (cps.isEmpty()) return null
        val end = sequenceEnd(cps, 0) ?: return null
        // Leftover codepoints mean a second element or text: "🛒🛒" ends at 1 of 2.
        return if (end == cps.size) trimmed else null
    }
}
