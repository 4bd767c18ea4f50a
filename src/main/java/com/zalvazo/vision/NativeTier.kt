/*
 * Declares two tiers, which carry no data or behavior.
 */
package com.zalvazo.vision

enum class NativeTier {
    GEMINI_NANO,
    TEXT_AND_LABELS,
}
