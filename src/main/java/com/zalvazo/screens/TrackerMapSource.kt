package com.zalvazo.screens

/* Which face is actually up. */
enum class TrackerMapSource { LIVE, PICTURE }
