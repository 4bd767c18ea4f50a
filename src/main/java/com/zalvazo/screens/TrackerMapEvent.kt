package com.zalvazo.screens

/* What the map view reports. */
enum class TrackerMapEvent { LOADED, FAILED, TIMED_OUT }
