package com.zalvazo.screens

/* A place off a member's last report, in degrees. */
data class TrackerPin(
    val id: String,
    val name: String,
    /* The initial drawn on the member's marker. */
    val initial: String,
    val lat: Double,
    val lon: Double,
)
