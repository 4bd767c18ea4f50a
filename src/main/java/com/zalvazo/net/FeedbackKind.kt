package com.zalvazo.net

// Lowercase wire values as sent to the server.
enum class FeedbackKind(val wire: String) {
    /**
     * `wire` is separate from the constant name, so renaming a constant leaves its wire value as
     * is.
     */
    BUG("bug"),
    FEATURE("feature"),
}
