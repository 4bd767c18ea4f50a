package com.zalvazo.screens

/**
 * The states the "Clear record" flow can be in; [name] is a short
 * lowercase label for each state.
 */
public sealed interface ClearRecordStep {
    /**
     * Fixed for each state; Error reports "error" whatever its message.
     */
    public val name: String

    public data object Idle : ClearRecordStep {
        override val name: String get() = "idle"
    }

    public data object Working : ClearRecordStep {
        override val name: String get() = "working"
    }

    public data object Done : ClearRecordStep {
        override val name: String get() = "done"
    }

    /**
     * As a data class, two Errors with equal messages compare equal.
     */
    public data class Error(val message: String) : ClearRecordStep {
        override val name: String get() = "error"
    }
}
