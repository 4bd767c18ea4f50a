package com.zalvazo.theme

/**
 * A handle to a single typography step. Components ask for a step
 * rather than a fontSize so the scale stays consistent across the app
 * and matches the mockup's intent.
 */
enum class TypeStep {
    /**
     * Each step needs a matching branch in tokenFor, whose when is exhaustive.
     */
    DISPLAY, DISPLAY_SM, TITLE, BODY, BODY_SM, LABEL, CAPTION, EYEBROW
}
