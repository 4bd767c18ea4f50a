package com.zalvazo.screens

/** A grant section: its label, and whether it is structural and in safe mode. */
private data class GrantGroup(
    val label: String,
    val structural: Boolean,
    val safeMode: Boolean,
)
