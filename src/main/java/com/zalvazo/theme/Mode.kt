package com.zalvazo.theme

// The two chrome modes.
enum class Mode { HOUSEHOLD, CHAT }
