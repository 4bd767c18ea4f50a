/*
 * Keeps the committed text plus the latest hypothesis, which each call replaces rather than
 * appends; finish folds it into the committed text. Blank or null words keep the previous
 * hypothesis.
 */
package com.zalvazo.speech

/** Live-dictation draft: frozen text plus the mutable partial, no reordering. */
class DictationDraft(base: String) {
    private var committed = base
    private var partial = ""

    val text: String get() = join(committed, partial)

    fun partial(words: String?): String {
        if (!words.isNullOrBlank()) partial = words
        return text
    }

    fun finish(words: String?): String {
        if (!words.isNullOrBlank()) partial = words
        return text.also {
            committed = it
            partial = ""
        }
    }

    companion object {
        /**
         * Trims only the base's trailing space: join("Hi  ", "there") gives "Hi there"; a blank
         * side returns the other unchanged.
         */
        fun join(base: String, words: String): String = when {
            words.isBlank() -> base
            base.isBlank() -> words
            else -> base.trimEnd() + " " + words
        }
    }
}
