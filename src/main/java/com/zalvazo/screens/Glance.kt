package com.zalvazo.screens

import com.zalvazo.net.AggregateEvent
import com.zalvazo.net.AggregateList
import com.zalvazo.net.CallerIdentity
import com.zalvazo.net.Member

/**
 * The catch-up surface: the roster, who you are, and the aggregate lists and
 * events.
 */
data class Glance(
    val roster: List<Member> = emptyList(),
    val you: CallerIdentity? = null,
    val lists: List<AggregateList> = emptyList(),
    val events: List<AggregateEvent> = emptyList(),
)
