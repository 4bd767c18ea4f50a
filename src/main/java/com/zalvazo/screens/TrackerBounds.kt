package com.zalvazo.screens

/** South, west, north and east edges of a geographic box. */
data class TrackerBounds(
    val south: Double,
    val west: Double,
    val north: Double,
    val east: Double,
)
