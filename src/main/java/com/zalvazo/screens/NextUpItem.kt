package com.zalvazo.screens

import com.zalvazo.net.AggregateEvent

/**
 * An event paired with its resolved `when` label. The `when` string takes part in
 * equals/hashCode.
 */
data class NextUpItem(val event: AggregateEvent, val `when`: String)
