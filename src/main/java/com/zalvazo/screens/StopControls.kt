package com.zalvazo.screens

import com.zalvazo.net.TripStop

/** How any one stop is moved and edited. */
internal class StopControls(
    val onEarlier: (TripStop) -> Unit,
    val onLater: (TripStop) -> Unit,
    val onToggle: (TripStop) -> Unit,
    val onRemove: (TripStop) -> Unit,
)
