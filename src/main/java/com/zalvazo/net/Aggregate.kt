package com.zalvazo.net

import kotlinx.serialization.Serializable

/**
 * The cross-house aggregate: households, lists, events and threads,
 * each defaulting to empty when absent from the payload.
 */
@Serializable
data class Aggregate(
    val households: List<AggregateHousehold> = emptyList(),
    val lists: List<AggregateList> = emptyList(),
    val events: List<AggregateEvent> = emptyList(),
    val threads: List<AggregateThread> = emptyList(),
)
