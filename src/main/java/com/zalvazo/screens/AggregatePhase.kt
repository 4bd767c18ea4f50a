package com.zalvazo.screens

/**
 * What the aggregate pane needs to render: no scope picked ([NoScope]), the merged load in flight
 * ([Loading]), the load failed ([Error]), it answered nothing ([Empty]), or it answered the merged
 * feed ([Populated]).
 */
sealed interface AggregatePhase {
    /**
     * Each phase has one constant tag. Only Error carries a payload; Populated holds no events
     * itself.
     */
    val name: String

    /** No Aggregate scope picked. */
    data object NoScope : AggregatePhase { override val name = "noScope" }

    /** Merged load in flight. */
    data object Loading : AggregatePhase { override val name = "loading" }

    /** The merged load failed. */
    data class Error(val message: String) : AggregatePhase { override val name = "error" }

    /** Answered, no events. */
    data object Empty : AggregatePhase { override val name = "empty" }

    /** Answered — the merged feed. */
    data object Populated : AggregatePhase { override val name = "populated" }
}
