package com.zalvazo.screens

/**
 * Produced by LocationShare.step; LISTEN wins over DENIED when both apply.
 */
enum class LocationShareStep {
    // Neither granted nor refused: ask for permission.
    PROMPT,

    // Permission granted.
    LISTEN,

    // Permission refused.
    DENIED,
}
